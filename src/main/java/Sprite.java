/*
 * Runs a fixed pool of 45 map objects, such as enemies, shops and portals, plus the portal-warp
 * sequence they share. spawn claims a free slot, loads its graphics through loadType and binds the
 * slot to three consecutive rows of ResourceTables.entryTable: animation table, parameters and
 * hitboxes. Each tick updateAll first advances any scripted move and then calls update. update
 * steps the animation frames and runs a state machine chosen by params[0]; setState applies each
 * state's entry actions and picks the animation. Positions are 16.16 fixed point, and the contact
 * bits in flags are set by outside calls (touch, hit) and cleared at the end of every update. A
 * separate static phase machine (setPhase, updatePhase, drawPhaseEffects) animates a warp between
 * portalA and portalB.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Sprite implements Animation {
	/**
	 * Row entryTable[type*3]: element 0 indexes spriteFrames, and the rest are (state, spriteData
	 * index) pairs read by updateAnim and loadType.
	 */
	private int[] animTable;
	/**
	 * Row entryTable[type*3+1], the same array for every sprite of this type; params[0] selects
	 * the behaviour run by setState and update, and params[1] is starting health.
	 */
	int[] params;
	/**
	 * Records of 8 ints: animation, zone, first and last frame index, then top, left, right and
	 * bottom offsets in pixels, read by readInto.
	 */
	private int[] hitboxes;
	public int type;
	public boolean active = false;
	/**
	 * 16.16 fixed point; paint and readInto shift right by 16 to get pixels.
	 */
	public int posX;
	public int posY;
	/**
	 * Position copied at the start of each updateAll tick, so tracking particles from
	 * spawnHitEffects follow this sprite.
	 */
	private int[] lastPos = new int[2];
	/**
	 * +1 or -1; paint treats any positive value as facing right.
	 */
	private int direction;
	private int state;
	private int stateTime;
	/**
	 * Per-tick contact bits (1, 2, 4, 8, 0x10) written by touch, hit and outside code, read by the
	 * behaviours in update and cleared when update ends.
	 */
	public int flags;
	private int waitTime;
	public int minX;
	public int maxX;
	/**
	 * Zone mask built by setFlag in setState and exposed through getLiveZones.
	 */
	public int collisionFlags;
	/**
	 * Packed frame value produced by SpriteData.stepFrame and decoded by unpackMode and
	 * unpackIndex.
	 */
	private int frame;
	/**
	 * -1 means no animation, and paint then draws nothing.
	 */
	private int anim = -1;
	private boolean visible;
	private int health;
	private int waveAmplitude;
	private int baseY;
	/**
	 * Milliseconds of immunity after a hit that does not kill; hit only applies damage while this
	 * is 0.
	 */
	private int hurtTimer;
	private int jumpStartX;
	private int jumpStartY;
	private boolean inactive;
	/**
	 * Move endpoints are whole pixels; updateAll shifts them by 16 when writing posX and posY.
	 */
	private int moveStartX;
	private int moveStartY;
	private int targetX;
	private int targetY;
	private int moveTime;
	private int moveDuration;
	/**
	 * 0 interpolates by plain integer division, 1 by DOSMidlet.fixedDiv.
	 */
	private int moveEasing;
	private boolean moving;
	Actor effect;
	public int value;
	int dropChance;
	/**
	 * Index of a frame set loaded once in init and used to draw overlay animations.
	 */
	static int sharedFrames;
	private int overlayAnim;
	private int overlayFrame;
	public static Sprite[] sprites;
	public static SpriteData[] spriteData;
	/**
	 * Indexed by ResourceTables.resourceIds position; entries stay null until loadType fills them.
	 */
	public static SpriteFrames[] spriteFrames;
	private static boolean scaled;
	// triples of value, level index and room index
	public static int[] collected;
	public static int killCount;
	public static SpriteFrames burstFrames;
	public static SpriteData burstData;
	public static Sprite portalA;
	public static Sprite portalB;
	/**
	 * Warp phase: 0 idle, 1 burst around the player, 2 camera glide to the other portal, 3 burst
	 * arriving at it.
	 */
	private static int phase;
	private static int phaseTime;
	private static Sprite portalTarget;
	public static int[] cameraTarget;
	public static int[] particleFrames;
	public static int[] particleSpeed;
	public static int[] particleDelay;
	/**
	 * Reset by updateAll each tick and set again only by a portal in state 3 or 4 during that
	 * tick.
	 */
	public static boolean portalActive;

	Sprite() {
		type = -1;
		overlayAnim = -1;
		value = 0;
	}

	/**
	 * Registers the sprite with DOSMidlet and runs one update right after entering state 0, so a
	 * frame and an animation are set before the first paint.
	 */
	public final void activate() {
		active = true;
		DOSMidlet.register(2, this);
		setState(0);
		update();
	}

	/**
	 * Special sprites always draw with transform 0; other sprites use transform 4 when facing
	 * left. The overlay is drawn before the main animation, so it sits beneath it.
	 */
	public final void paint() {
		int framesIndex = animTable[0];
		SpriteFrames frames = spriteFrames[framesIndex];
		int current = anim;

		if (active && current != -1 && frames != null) {
			SpriteData data = spriteData[current];
			int facing = direction > 0 ? 0 : 4;
			int screenX = (posX >> 16) - DOSMidlet.cameraX;
			int screenY = (posY >> 16) - DOSMidlet.cameraY;
			int transform = isSpecial() ? 0 : facing;

			if (visible) {
				if (overlayAnim > 0) {
					spriteData[overlayAnim].drawFrames(overlayFrame, spriteFrames[sharedFrames], screenX, screenY, transform);
				}

				data.drawFrames(frame, frames, screenX, screenY, transform);
			}
		}
	}

	/**
	 * Puts every behaviour-6 slot into state 5 when open and into state 2 otherwise; freed slots
	 * are skipped by the null check on params.
	 */
	public static void refreshShops(boolean open) {
		for (int i = 0; i < sprites.length; i++) {
			Sprite sprite = sprites[i];
			if (sprite.params != null && sprite.params[0] == 6) {
				if (open) {
					sprite.setState(5);
				} else {
					sprite.setState(2);
				}
			}
		}
	}

	/**
	 * The destination is the other portal, and any sprite that is not portalB sends the warp to
	 * portalB. Input state is zeroed so keys held while entering the portal do not act after the
	 * warp.
	 */
	private void beginWarp() {
		setPhase(1);

		portalTarget = this == portalB ? portalA : portalB;
		portalActive = false;

		GameCanvas.keysPressed = 0;
		GameCanvas.keysHeld = 0;
		GameCanvas.keysReleased = 0;
	}

	private static boolean isFireHeld() {
		return DOSMidlet.inputEnabled && DOSMidlet.isKeyDown(DOSMidlet.fireKey, DOSMidlet.fireKeyAlt);
	}

	private static boolean hasAmmo() {
		return DOSMidlet.inventory[6][2] > 0;
	}

	/**
	 * Converts the parameter and hitbox rows of every type in place, once per run because of the
	 * scaled guard. Index i = 1, 4, 7 and so on is each type's params row, and i + 1 is its hitbox
	 * row. Fields 6, 7 and 26 become 16.16 speeds scaled by 3.2; for example 10 → 320 → 20971520 →
	 * 2097152, which is 32 px per second. Fields 13 and 14 become 16.16 offsets.
	 */
	static void scaleTables() {
		if (scaled) {
			return;
		}

		for (int i = 1; i < ResourceTables.entryTable.length; i += 3) {
			int[] table = ResourceTables.entryTable[i];
			table[6] = ((table[6] << 5) << 16) / 10;
			table[7] = ((table[7] << 5) << 16) / 10;
			table[26] = ((table[26] << 5) << 16) / 10;
			table[13] = (table[13] << 5) / 32 << 16;
			table[14] = (table[14] << 5) / 32 << 16;
			// (v << 5) / 32 returns in-range values unchanged, for example 7 → 224 → 7 and -7 →
			// -224 → -7.
			table[4] = (table[4] << 5) / 32;
			table[5] = (table[5] << 5) / 32;
			table[17] = (table[17] << 5) / 32;
			table[18] = (table[18] << 5) / 32;

			int[] boxes = ResourceTables.entryTable[i + 1];
			for (int j = 0; j < boxes.length; j += 8) {
				boxes[j + 5] = (boxes[j + 5] << 5) / 32;
				boxes[j + 6] = (boxes[j + 6] << 5) / 32;
				boxes[j + 4] = (boxes[j + 4] << 5) / 32;
				boxes[j + 7] = (boxes[j + 7] << 5) / 32;
			}
		}

		scaled = true;
	}

	// picks the animation mapped to the current state
	private void updateAnim() {
		// -2 marks a state with no mapping, which keeps the current animation. The loop does not
		// break, so if a state appears twice the last pair wins.
		int next = -2;
		for (int i = 1; i < animTable.length; i += 2) {
			if (animTable[i] == state) {
				next = animTable[i + 1];
			}
		}
		// Re-entering a state whose animation is already playing leaves the frame alone, unless
		// anim was first reset to -1 as setState does for state 0.
		if (next != -2 && next != anim) {
			// Frame 1 restarts the new animation; stepFrame and unpackMode read this packed value.
			frame = 1;
			anim = next;
		}
	}

	/**
	 * Interpolation happens in updateAll, and moving turns false once duration milliseconds have
	 * passed.
	 */
	private void setMove(int fromX, int fromY, int toX, int toY, int duration, int easing) {
		moveStartX = fromX;
		moveStartY = fromY;
		targetX = toX;
		targetY = toY;
		moveTime = 0;

		moveDuration = duration;
		moveEasing = easing;

		moving = true;
	}

	private void createEffect() {
		// The offset in params[13] is flipped by direction, so the effect appears on the facing
		// side, and it carries getDamage(0).
		effect = Actor.spawn(params[15], posX + params[13] * direction, posY + params[14], direction,
				0, 1, getDamage(0));
	}

	public final boolean isEffectFinished() {
		return effect == null || !effect.active;
	}

	/**
	 * params[6] is a 16.16 speed per second. For example, 2097152 (32 px/s) over 50 ms moves
	 * 104857 units, about 1.6 px. Equal bounds keep the sprite still. The position may pass a
	 * bound by one step before the direction flips.
	 */
	private void bounce() {
		int speed = (params[6] * DOSMidlet.clampedDelta) / 1000;
		if (minX != maxX) {
			posX += direction * speed;
		}
		if (posX < minX) {
			direction = 1;
			return;
		}
		if (posX > maxX) {
			direction = -1;
		}
	}

	private void spawnHitEffects() {
		if (isSpecial()) {
			return;
		}
		ParticleEffect.createTracking(-10, -40, 10, 0, lastPos, 0, 1, 0);
		if (dropChance > 0) {
			ParticleEffect.createTracking(-10, -40, 10, 0, lastPos, 0, 1, 25);
		}
	}

	public final void setFlag(int mask, boolean set) {
		if (set) {
			collisionFlags |= mask;
		} else {
			collisionFlags &= ~mask;
		}
	}

	public final void turnAround() {
		// 327680 is 5 px in 16.16, so the sprite turns only once it has passed the player by more
		// than 5 px.
		int range = 327680;
		if (direction == 1) {
			if (posX > DOSMidlet.playerX + range) {
				direction = -1;
			}
		} else if (direction == -1) {
			if (posX < DOSMidlet.playerX - range) {
				direction = 1;
			}
		}
	}

	public final boolean isSpecial() {
		return params[28] == 1;
	}

	public final boolean isShop() {
		return params[0] == 6;
	}

	/**
	 * Loads the frame set named by element 0 and each non-negative animation index at even
	 * positions from 2. idFlagPairs holds two entries per animation index. Exceptions pass to the
	 * caller; spawn turns them into null.
	 */
	public static void loadType(int type) throws IOException {
		int[] table = ResourceTables.entryTable[type * 3];
		int framesIndex = table[0];
		spriteFrames[framesIndex] = GameCanvas.loadAnimation(ResourceTables.resourceIds[framesIndex], false);
		for (int i = 2; i < table.length; i += 2) {
			int dataIndex = table[i];
			if (dataIndex >= 0) {
				spriteData[dataIndex] = SpriteData.load(
						ResourceTables.idFlagPairs[dataIndex << 1],
						ResourceTables.idFlagPairs[(dataIndex << 1) + 1]);
			}
		}
	}

	private boolean hasCollected() {
		// In game mode 1 nothing counts as collected, and setState also records nothing in that
		// mode.
		if (DOSMidlet.gameMode == 1) {
			return false;
		}

		int level = DOSMidlet.levelIndex;
		int room = DOSMidlet.roomIndex;
		for (int i = 0; i < collected.length; i += 3) {
			if (collected[i + 1] == level && collected[i + 2] == room
					&& collected[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the first slot whose type is -1; coordinates arrive in pixels and are stored as 16.16.
	 * Returns null when every slot is taken or loading fails. The slot is not active until the
	 * caller calls activate.
	 */
	public static Sprite spawn(int type, int x, int y, int minX, int maxX) {
		for (int slot = 0; slot < sprites.length; slot++) {
			if (sprites[slot].type == -1) {
				try {
					loadType(type);
				} catch (Exception e) {
					return null;
				}

				Sprite sprite = sprites[slot];
				sprite.type = type;
				sprite.posX = x << 16;
				sprite.posY = y << 16;
				sprite.minX = minX << 16;
				sprite.maxX = maxX << 16;
				sprite.direction = 1;
				sprite.animTable = ResourceTables.entryTable[type * 3];
				sprite.params = ResourceTables.entryTable[type * 3 + 1];
				sprite.hitboxes = ResourceTables.entryTable[type * 3 + 2];
				sprite.dropChance = sprite.params[32];

				if (sprite.isSpecial()) {
					sprite.overlayFrame = 1;
					int overlay = -1;
					// the animation paired with marker 99 is drawn as an overlay
					for (int i = 1; i < sprite.animTable.length; i += 2) {
						// Marker 99 only picks the overlay animation; updateAnim would also match
						// it if a state ever equalled 99.
						if (sprite.isSpecial() && sprite.animTable[i] == 99) {
							overlay = sprite.animTable[i + 1];
							break;
						}
					}
					sprite.overlayAnim = overlay;
				}

				return sprites[slot];
			}
		}
		return null;
	}

	public static void updateAll() {
		// Cleared before the loop so the flag reflects only portals that are open in this tick.
		portalActive = false;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].active) {
				Sprite sprite = sprites[i];
				sprite.lastPos[0] = sprite.posX;
				sprite.lastPos[1] = sprite.posY;

				if (sprite.moving) {
					sprite.moveTime += DOSMidlet.clampedDelta;
					// Snapping to the target on the last step avoids rounding leftovers from the
					// interpolation.
					if (sprite.moveTime >= sprite.moveDuration) {
						sprite.posX = sprite.targetX << 16;
						sprite.posY = sprite.targetY << 16;

						sprite.moving = false;
					} else {
						int dx = sprite.targetX - sprite.moveStartX;
						int dy = sprite.targetY - sprite.moveStartY;
						int progress = 0;

						switch (sprite.moveEasing) {
						case 0:
							// progress is a 16.16 fraction of the move. For example, 250 ms of
							// 1000 gives 16384, or 0.25, and dx = 40 px adds 655360, which is 10
							// px.
							progress = (sprite.moveTime << 16) / sprite.moveDuration;
							break;
						case 1:
							progress = (int) DOSMidlet.fixedDiv((long) (sprite.moveTime << 16),
									(long) (sprite.moveDuration << 16));
							break;
						default:
							break;
						}

						sprite.posX = (sprite.moveStartX << 16) + dx * progress;
						sprite.posY = (sprite.moveStartY << 16) + dy * progress;
					}
				}

				sprite.update();
			}
		}
	}

	/**
	 * Shops are drawn in their own pass, separate from the tagged groups drawn by drawByTag.
	 */
	public static void drawStatic() {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].active && sprites[i].isShop()) {
				sprites[i].paint();
			}
		}
	}

	/**
	 * Draws non-shop sprites whose params[35] equals tag, so each layer pass picks its own group.
	 */
	public static void drawByTag(int tag) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].active && !sprites[i].isShop()
					&& sprites[i].params[35] == tag) {
				sprites[i].paint();
			}
		}
	}

	public static void resetAll() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].clear();
		}
	}

	/**
	 * type -1 hands the slot back to spawn, and inactive makes isGone report true until state 0 is
	 * entered again.
	 */
	private void clear() {
		moving = false;
		active = false;
		inactive = true;
		anim = -1;
		type = -1;
		overlayAnim = -1;
		collisionFlags = 0;
		frame = 0;
		state = -1;
		flags = 0;
		params = null;
		animTable = null;
		hitboxes = null;
	}

	/**
	 * Runs in four stages: exit actions of the previous state, entry actions shared by all
	 * behaviours, entry actions for params[0], and finally storing the state, resetting stateTime
	 * and choosing the animation.
	 */
	void setState(int newState) {
		int previous = this.state;

		switch (previous) {
		case 1:
			// Leaving the dying state restores visibility after its blinking.
			visible = true;
			break;
		default:
			break;
		}

		if (params != null) {
			switch (params[0]) {
			case 1:
				switch (previous) {
				case 0:
					// Behaviour 1 leaving its wait state: starts 224 px (14680064) behind the
					// player on the side it will fly from, clamped to between -32 px and 1504 px,
					// with its wave centred a random number of pixels from the player's height.
					if (!DOSMidlet.hasRoomLeft()) {
						direction = -1;
					}
					if (!DOSMidlet.hasRoomRight()) {
						direction = 1;
					}

					if (direction == 1) {
						posX = DOSMidlet.playerX - 14680064;
					} else {
						posX = DOSMidlet.playerX + 14680064;
					}

					if (posX < -2097152) {
						posX = -2097152;
					}
					if (posX > 98566144) {
						posX = 98566144;
					}

					baseY = DOSMidlet.playerY
							+ (DOSMidlet.random(params[4], params[5]) << 16);
					waveAmplitude = DOSMidlet.random(params[10], params[11]);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}

		switch (newState) {
		case 0:
			inactive = false;
			DOSMidlet.register(2, this);
			setFlag(1, false);
			setFlag(2, false);
			setFlag(4, false);
			setFlag(8, false);

			// Health is refilled each time state 0 is entered, which is also how a respawn
			// restores it.
			health = params[1];

			visible = true;
			// Forces updateAnim to restart state 0's animation even if it is already showing.
			anim = -1;
			break;

		case 1:
			setFlag(1, false);
			setFlag(2, false);
			setFlag(4, false);
			setFlag(8, false);

			moving = false;
			break;
		default:
			break;
		}

		switch (params[0]) {
		case 1:
			switch (newState) {
			case 0:
				direction = DOSMidlet.random(0, 1) == 0 ? -1 : 1;
				waitTime = DOSMidlet.random(params[8], params[9]);
				break;
			case 2:
			case 3:
				setFlag(1, true);
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (newState) {
			case 0:
				posX = DOSMidlet.random(minX, maxX);
				waitTime = DOSMidlet.random(params[8], params[9]);

				setFlag(1, false);
				setFlag(2, false);
				break;

			case 1:
				setFlag(1, false);
				setFlag(2, false);
				break;
			case 2:
				setFlag(1, false);
				setFlag(2, true);
				break;
			case 3:
			case 4:
				setFlag(1, true);
				setFlag(2, true);
				break;
			case 5:
				setFlag(1, false);
				setFlag(2, true);
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (newState) {
			case 0:
				posX = DOSMidlet.random(minX, maxX);
				break;
			case 2:
				setFlag(1, true);
				setFlag(4, true);
				setFlag(8, true);
				setFlag(2, true);
				waitTime = DOSMidlet.random(params[8], params[9]);
				break;
			case 3:
				turnAround();
				setFlag(2, false);
				break;
			case 4:
				setFlag(2, false);
				break;
			case 6:
				turnAround();
				setFlag(2, false);
				break;
			case 7:
				setFlag(2, true);
				break;
			case 8:
			case 9:
				turnAround();
				break;
			case 10:
				createEffect();
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (newState) {
			case 2:
				waitTime = DOSMidlet.random(params[8], params[9]);
				turnAround();
				break;
			case 3:
				turnAround();
				// Dives to params[20] px behind the player in the facing direction and params[21]
				// px below, over params[24] ms with easing 1.
				setMove(posX >> 16, posY >> 16, (DOSMidlet.playerX >> 16) - params[20] * direction,
						(DOSMidlet.playerY >> 16) + params[21], params[24], 1);
				break;
			case 8:
				setMove(posX >> 16, posY >> 16,
						(posX >> 16) + -((params[22] - params[20]) * direction),
						(posY >> 16) + (params[23] - params[21]), params[25], 0);
				break;
			case 10:
				turnAround();
				break;
			case 11:
				createEffect();
				break;
			default:
				break;
			}
			break;
		case 5:
			switch (newState) {
			case 0:
				posX = DOSMidlet.random(minX, maxX);
				break;
			case 2:
				setFlag(4, true);
				setFlag(1, true);
				setFlag(2, true);
				break;
			case 3:
				// The wait before jumping is re-rolled into params[16], which is the row shared by
				// all sprites of this type.
				params[16] = DOSMidlet.random(500, 1000);
				turnAround();
				jumpStartX = posX;
				jumpStartY = posY;
				// At either end of its range the jump always heads back inward, whatever
				// turnAround chose.
				if (posX == minX) {
					direction = 1;
					break;
				}
				if (posX == maxX) {
					direction = -1;
				}
				break;
			default:
				break;
			}
			break;
		case 6:
			switch (newState) {
			case 2:
				setFlag(1, true);
				break;
			case 3: {
				if (DOSMidlet.gameMode != 1) {
					int level = DOSMidlet.levelIndex;
					int room = DOSMidlet.roomIndex;
					int itemValue = value;
					if (!hasCollected()) {
						// Records the purchase in the first triple whose value is 0; when all 30
						// are taken nothing is recorded.
						for (int i = 0; i < collected.length; i += 3) {
							if (collected[i] == 0) {
								collected[i] = itemValue;
								collected[i + 1] = level;
								collected[i + 2] = room;
								break;
							}
						}
					}
				}

				setFlag(1, true);
				break;
			}
			case 4:
				setFlag(1, false);
				break;
			case 5:
				setFlag(1, true);
				break;
			default:
				break;
			}
			break;
		case 7:
			switch (newState) {
			case 2:
			case 3:
			case 4:
			case 5:
				setFlag(4, true);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		this.state = newState;
		stateTime = 0;

		updateAnim();
	}

	private void update() {
		// Time-based counters use clampedDelta, the per-tick milliseconds from DOSMidlet.
		hurtTimer -= DOSMidlet.clampedDelta;
		if (hurtTimer < 0) {
			hurtTimer = 0;
		}

		stateTime += DOSMidlet.clampedDelta;

		// Special sprites animate at double speed, and while dying (state 1) the main animation is
		// frozen.
		int step = isSpecial() ? DOSMidlet.clampedDelta << 1
				: DOSMidlet.clampedDelta;

		if (anim != -1 && state != 1) {
			frame = spriteData[anim].stepFrame(frame, step);
		}

		if (overlayAnim != -1) {
			overlayFrame = spriteData[overlayAnim].stepFrame(overlayFrame, step);
		}

		switch (state) {
		case 1:
			// blink while dying, then respawn or free the slot
			if (stateTime < 500) {
				visible = !visible;
				break;
			}
			// params[29] == 1 makes the sprite respawn in state 0; otherwise the slot is freed and
			// the behaviour code below is skipped.
			if (params[29] == 1) {
				setState(0);
				break;
			}
			clear();
			return;
		default:
			break;
		}

		switch (params[0]) {
		case 1: {
			switch (state) {
			case 0:
				if (stateTime > waitTime) {
					setState(2);
				}
				break;
			case 2:
			case 3:
				// Leaving the level, past its width or 64 px to the left of 0, ends the flight.
				if (direction == 1 ? posX > DOSMidlet.levelWidth << 16 : posX < -4194304) {
					if (params[29] == 1) {
						setState(0);
						break;
					}
					clear();
				}
				break;
			default:
				break;
			}

			switch (state) {
			case 2:
			case 3: {
				// The angle runs 0 to 359 over a period of params[12] ms; for example, params[12]
				// = 2000 and stateTime 2500 give 90.
				int angle = stateTime % params[12] * 360 / params[12];
				int sin = DOSMidlet.sin(angle);

				posX += direction * params[6] * DOSMidlet.clampedDelta / 1000;
				posY = baseY + waveAmplitude * sin;

				// The state is assigned directly instead of through setState, so stateTime keeps
				// counting across the wave; the first half-period uses state 2 and the second uses
				// state 3.
				state = angle >= 0 && angle < 180 ? 2 : 3;
				updateAnim();
				break;
			}
			default:
				break;
			}
			break;
		}
		case 2: {
			switch (state) {
			case 0:
				// Waits until either end of its range lies inside the view and the random wait has
				// passed.
				if ((minX > DOSMidlet.viewLeft && minX < DOSMidlet.viewRight
						|| maxX > DOSMidlet.viewLeft && maxX < DOSMidlet.viewRight)
						&& stateTime > waitTime) {
					setState(2);
				}
				break;
			case 1:
				if (stateTime > 500) {
					setState(0);
				}
				break;
			case 2:
				// Advances when SpriteData.unpackMode reports 0 for the packed frame.
				if (SpriteData.unpackMode(frame) == 0) {
					setState(3);
				}
				break;
			case 3:
				if (posX >= minX && posX <= maxX && SpriteData.unpackMode(frame) != 0) {
					break;
				}
				setState(5);
				break;
			case 5:
				if (SpriteData.unpackMode(frame) == 0) {
					setState(0);
				}
				break;
			default:
				break;
			}

			switch (state) {
			case 3: {
				turnAround();
				int speed = params[6] * DOSMidlet.clampedDelta / 1000;
				posX += speed * direction;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 3: {
			switch (state) {
			case 0:
				setState(2);
				break;
			case 2:
				// params[27] bit 1 enables the slide attack (states 5 to 7), and bit 2 enables the
				// effect attack (states 8 to 10).
				if ((flags & 1) != 0 && ((params[27] & 1) != 0 || (params[27] & 2) != 0)) {
					setState(3);
				}
				break;
			case 3:
				if ((flags & 2) != 0) {
					setState(4);
				}
				if ((flags & 1) == 0) {
					setState(2);
				}
				break;
			case 4:
				// With both attacks enabled the choice is random, each with odds of 1 in 2.
				if ((params[27] & 1) != 0 && (params[27] & 2) != 0 && stateTime > waitTime) {
					setState(DOSMidlet.random(0, 1) == 0 ? 5 : 8);
					break;
				}
				if ((params[27] & 1) != 0 && stateTime > waitTime) {
					setState(5);
					break;
				}
				if ((params[27] & 2) != 0 && stateTime > waitTime) {
					setState(8);
				}
				break;
			case 5:
				setState(6);
				break;
			case 6:
				if (SpriteData.unpackMode(frame) == 0) {
					setState(7);
				}
				break;
			case 7:
				if (stateTime > 1000) {
					setState(3);
				}
				break;
			case 8:
				setState(9);
				break;
			case 9:
				if (SpriteData.unpackMode(frame) == 0) {
					setState(10);
				}
				break;
			case 10:
				// Returns to patrol once the effect is gone or the random wait from state 2 has
				// run out.
				if (SpriteData.unpackMode(frame) == 0 && (isEffectFinished() || stateTime > waitTime)) {
					setState(2);
				}
				break;
			default:
				break;
			}

			switch (state) {
			case 2:
				bounce();
				break;
			case 3:
				bounce();
				break;
			case 4:
				bounce();
				break;
			case 7: {
				// slide that slows down over one second
				long slide = (long) (params[6] * 3 * DOSMidlet.clampedDelta / 1000)
						* (((1000 - stateTime) << 16) / 1000) >> 16;
				posX += direction * (int) slide;

				if (posX < minX) {
					posX = minX;
					break;
				}
				if (posX > maxX) {
					posX = maxX;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 4: {
			switch (state) {
			case 0:
				setFlag(4, true);
				setFlag(1, true);
				setFlag(2, true);
				// Remembers the hover height that state 2 drifts back to at params[26] per second.
				baseY = posY;
				// falls through
			case 13:
				setState(2);
				break;
			case 2:
				if ((flags & 1) != 0 && stateTime > waitTime) {
					setState(3);
				}
				break;
			case 3:
				if (!moving) {
					setState(5);
				}
				break;
			case 5:
				if ((params[27] & 1) != 0 && (params[27] & 2) != 0) {
					setState(DOSMidlet.random(0, 1) == 0 ? 6 : 9);
					break;
				}
				if ((params[27] & 1) != 0) {
					setState(6);
					break;
				}
				if ((params[27] & 2) != 0) {
					// With only the effect attack enabled, waits until the previous effect is gone
					// or the wait has run out.
					if (!isEffectFinished() && stateTime <= waitTime) {
						break;
					}
					setState(9);
					break;
				}
				setState(2);
				break;
			case 6:
				setState(7);
				break;
			case 7:
				if (SpriteData.unpackMode(frame) == 0) {
					setState(8);
				}
				break;
			case 8:
				if (!moving) {
					setState(12);
				}
				break;
			case 9:
				setState(10);
				break;
			case 10:
				if (SpriteData.unpackMode(frame) == 0) {
					setState(11);
				}
				break;
			case 11:
				if (SpriteData.unpackMode(frame) == 0) {
					setState(12);
				}
				break;
			case 12:
				setState(13);
				break;
			default:
				break;
			}

			switch (state) {
			case 2: {
				int speed = params[26] * DOSMidlet.clampedDelta / 1000;
				if (posY > baseY) {
					posY -= speed;
					if (posY < baseY) {
						posY = baseY;
					}
					break;
				}
				if (posY < baseY) {
					posY += speed;
					if (posY > baseY) {
						posY = baseY;
					}
				}
				break;
			}
			case 3:
				// For the first 400 ms of a dive the target keeps following the player, provided
				// at least one attack bit is set.
				if ((params[27] & 1) == 0 && (params[27] & 2) == 0 || stateTime >= 400) {
					break;
				}
				targetX = (DOSMidlet.playerX >> 16) + -(params[20] * direction);
				targetY = (DOSMidlet.playerY >> 16) + params[21];
				break;
			default:
				break;
			}
			break;
		}
		case 5: {
			switch (state) {
			case 0:
				setState(2);
				break;
			case 2:
				if ((flags & 1) != 0) {
					setState(3);
				}
				break;
			case 3:
				if (stateTime > params[16]) {
					setState(4);
				}
				break;
			case 4:
			case 5:
				// On landing the position snaps to exactly params[18] px from the jump start,
				// removing rounding from the arc.
				if (stateTime > params[19]) {
					posX = jumpStartX + (direction * params[18] << 16);
					posY = jumpStartY;
					setState(2);
				}
				break;
			default:
				break;
			}

			switch (state) {
			case 4:
			case 5: {
				// progress is a 16.16 fraction of the params[19] ms jump, and the angle runs 0 to
				// 180. At the halfway point (32768) the angle is 90, so the state turns to 5, the
				// second half of the arc.
				int progress = (stateTime << 16) / params[19];
				int angle = (progress * 180) >> 16;

				posX = jumpStartX + direction * progress * params[18];
				posY = jumpStartY - DOSMidlet.sin(angle) * params[17];

				state = angle >= 0 && angle < 90 ? 4 : 5;
				updateAnim();
				break;
			}
			default:
				break;
			}

			if (posX < minX) {
				posX = minX;
			}
			if (posX > maxX) {
				posX = maxX;
			}
			break;
		}
		case 6: {
			switch (state) {
			case 0:
				// Shops whose item was bought earlier in this level and room go straight to state
				// 4.
				if (hasCollected()) {
					setState(4);
					break;
				}
				setState(2);
				break;
			case 2:
				// Needs bit 4 from touch plus the action key in the same tick; without enough
				// coins only a price hint is shown.
				if ((flags & 4) != 0 && DOSMidlet.actionPressed && DOSMidlet.gameMode != 1) {
					if (DOSMidlet.getCoins() >= value) {
						if (!DOSMidlet.isMenuBusy()) {
							DOSMidlet.askPurchase(value);
							setState(6);
						}
					} else {
						DOSMidlet.showPriceHint(posX);
					}
				}
				break;
			case 3:
				if (SpriteData.unpackMode(frame) == 0) {
					setState(4);
				}
				break;
			case 5:
				if (SpriteData.unpackMode(frame) == 0) {
					setState(2);
				}
				break;
			case 6:
				// State 6 holds until the confirmation dialog has closed, then either completes
				// the sale (state 3) or returns to state 2 with the price hint.
				if (!DOSMidlet.isConfirmPending()) {
					if (DOSMidlet.isConfirmAccepted()) {
						setState(3);
					} else if (DOSMidlet.isConfirmDeclined()) {
						setState(2);
						DOSMidlet.showPriceHint(posX);
					}
				}
				break;
			default:
				break;
			}
			break;
		}
		case 7: {
			switch (state) {
			case 0:
				setState(2);
				break;
			case 2:
				// Opens when the player touches the portal (bit 1), inventory[6][2] is positive
				// and fire is held.
				if ((flags & 1) != 0 && hasAmmo() && isFireHeld()) {
					setState(3);
				}
				break;
			case 3:
				portalActive = true;
				if (SpriteData.unpackMode(frame) == 0) {
					setState(4);
					break;
				}
				// 0x8008 is a key mask taken from GameCanvas.keysHeld; holding it with fire while
				// touching the portal starts the warp.
				if ((flags & 1) != 0 && (GameCanvas.keysHeld & 0x8008) != 0 && hasAmmo() && isFireHeld()) {
					setState(5);
					beginWarp();
				}
				break;
			case 4:
				portalActive = true;
				if ((flags & 1) != 0 && (GameCanvas.keysHeld & 0x8008) != 0 && hasAmmo() && isFireHeld()) {
					setState(5);
					beginWarp();
					break;
				}
				// The portal stays open only while touched with fire held; otherwise it closes
				// through state 5.
				if ((flags & 1) != 0 && isFireHeld()) {
					break;
				}
				setState(5);
				break;
			case 5:
				if (SpriteData.unpackMode(frame) == 0) {
					setState(2);
				}
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}

		// Every contact bit must be set again before the next update, or the behaviours treat it
		// as absent.
		flags &= ~1;
		flags &= ~2;
		flags &= ~4;
		flags &= ~8;
		flags &= ~0x10;
	}

	public final boolean isGone() {
		return inactive;
	}

	public final int getDamage(int which) {
		switch (which) {
		case 0:
			return params[2];
		case 1:
			return params[3];
		default:
			return 0;
		}
	}

	public final void touch() {
		flags |= 4;
	}

	public final int getLiveZones() {
		return collisionFlags;
	}

	/**
	 * Writes top, left, right and bottom in pixels for the first box matching the current
	 * animation, zone and frame index. For a left-facing sprite the x offsets are negated and
	 * swapped, so left stays below right. For example, px 100 with offsets -8 and 12 gives 92..112
	 * facing right and 88..108 facing left.
	 */
	public final boolean readInto(int[] box, int offset, int zone) {
		for (int i = 0; i < hitboxes.length; i += 8) {
			int boxZone = hitboxes[i + 1];
			int boxAnim = hitboxes[i];
			if (boxZone == zone && boxAnim == anim) {
				int first = hitboxes[i + 2];
				int last = hitboxes[i + 3];
				int current = SpriteData.unpackIndex(frame);
				if (current >= first && current <= last) {
					int px = posX >> 16;
					int py = posY >> 16;
					if (direction == 1) {
						box[offset] = py + hitboxes[i + 4];
						box[offset + 1] = px + hitboxes[i + 5];
						box[offset + 2] = px + hitboxes[i + 6];
						box[offset + 3] = py + hitboxes[i + 7];
					} else {
						box[offset] = py + hitboxes[i + 4];
						box[offset + 1] = px - hitboxes[i + 6];
						box[offset + 2] = px - hitboxes[i + 5];
						box[offset + 3] = py + hitboxes[i + 7];
					}
					return true;
				}
			}
		}
		return false;
	}

	public final void hit(int damage) {
		if (isShop()) {
			return;
		}

		if (hurtTimer == 0) {
			health -= damage;

			if (!isSpecial()) {
				// Damage text always shows at least 1, 40 px above the sprite.
				DOSMidlet.spawnText(3, Math.max(1, damage), posX >> 16, (posY >> 16) - 40);
			}

			if (health <= 0) {
				if (!isSpecial()) {
					DOSMidlet.addScore(params[34]);

					killCount++;
				}

				// Killing the tracked enemy while killCount is 1 resets all actors and drops the
				// reference.
				if (this == DOSMidlet.trackedEnemy && killCount == 1) {
					Actor.resetAll();

					DOSMidlet.trackedEnemy = null;
				}

				setState(1);

				spawnHitEffects();

				if (isSpecial()) {
					ParticleEffect.createAt(-10, -10, 10, 0, posX, posY, 24);
				} else {
					ParticleEffect.createAt(-10, -40, 10, 0, posX, posY, 9);
				}

				int itemKind = -1;
				int itemVariant = -1;
				int roll = DOSMidlet.random(1, 99);

				int chance = dropChance;

				if (DOSMidlet.difficulty == 3) {
					chance <<= 1;
				}

				// The roll of 1 to 99 must fall below the drop chance, doubled on difficulty 3,
				// plus a third of stat 5.
				if (roll < chance + (DOSMidlet.getStat(5) / 3)) {
					// params[33] from 1 to 12 maps to kind (p - 1) / 4 + 3 and variant (p - 1) %
					// 4; for example, 7 gives kind 4 and variant 2. Any other value leaves the
					// variant at -1, so no item drops.
					switch (params[33]) {
					case 1:
					case 2:
					case 3:
					case 4:
						itemKind = 3;
						break;
					case 5:
					case 6:
					case 7:
					case 8:
						itemKind = 4;
						break;
					case 9:
					case 10:
					case 11:
					case 12:
						itemKind = 5;
						break;
					default:
						break;
					}

					switch (params[33]) {
					case 1:
					case 5:
					case 9:
						itemVariant = 0;
						break;
					case 2:
					case 6:
					case 10:
						itemVariant = 1;
						break;
					case 3:
					case 7:
					case 11:
						itemVariant = 2;
						break;
					case 4:
					case 8:
					case 12:
						itemVariant = 3;
						break;
					default:
						break;
					}
				}

				// Game mode 1 drops neither coins nor items.
				if (DOSMidlet.gameMode != 1) {
					if (isSpecial()) {
						DOSMidlet.spawnCoins(params[30], params[31],
								posX + params[13], posY + params[14]);
					} else {
						DOSMidlet.spawnCoins(params[30], params[31], posX, posY
								- (32 * 65536));
					}
				} else {
					itemVariant = -1;
				}

				if (itemVariant != -1) {
					DOSMidlet.spawnItem(itemKind, itemVariant, posX, posY - (32 * 65536));
				}

			} else {
				spawnHitEffects();

				hurtTimer = 300;
			}
		}

		// Behaviours 4 and 5 get every contact bit on each hit, including hits during hurtTimer,
		// so their next update reacts as if touched, for example by jumping or attacking.
		if (params[0] == 4 || params[0] == 5) {
			flags |= 8;
			flags |= 1;
			flags |= 4;
			flags |= 2;
		}
	}

	/**
	 * Applies exit actions for the current phase and entry actions for the next. Leaving phase 2
	 * or 3 focuses the camera 17 px above the destination portal.
	 */
	static void setPhase(int next) {
		switch (phase) {
		case 2:
			DOSMidlet.inputEnabled = true;

			DOSMidlet.setFocus(portalTarget.posX, portalTarget.posY - (17 * 65536));
			DOSMidlet.setPlayerPose(0, 1);

			DOSMidlet.velocityX = 0;
			DOSMidlet.velocityY = 0;
			break;
		case 3:
			DOSMidlet.setFocus(portalTarget.posX, portalTarget.posY - (17 * 65536));
			DOSMidlet.endTransition();
			break;
		default:
			break;
		}

		switch (next) {
		case 0:
			DOSMidlet.warping = false;

			// The tick rate is restored only if it is still the value phase 1 set.
			if (DOSMidlet.tickRate == 50) {
				DOSMidlet.setTickRate(10);
			}

			break;
		case 1:
			DOSMidlet.warping = true;
			DOSMidlet.setTickRate(50);
			for (int i = 0; i < particleFrames.length; i++) {
				int count = burstData.getCount();

				particleFrames[i] = burstData.packedStart(DOSMidlet.random(0, count - 1));
				// Outward speeds of 384 to 512 px per second in 16.16, with start delays of 100 to
				// 200 ms.
				particleSpeed[i] = DOSMidlet.random(25165824, 33554432);
				particleDelay[i] = DOSMidlet.random(100, 200);
			}

			cameraTarget[0] = DOSMidlet.playerX;
			cameraTarget[1] = DOSMidlet.playerY;

			// The camera follows cameraTarget, which updatePhase moves during phase 2.
			DOSMidlet.setCameraTarget(cameraTarget, 0, 1, 1);

			break;
		case 3:
			for (int i = 0; i < particleFrames.length; i++) {
				int count = burstData.getCount();
				particleFrames[i] = burstData.packedStart(DOSMidlet.random(0, count - 1));
			}
			for (int i = 0; i < particleDelay.length; i++) {
				particleDelay[i] = -1;
			}

			// spread the delays over random free slots
			for (int i = 0; i < particleDelay.length; i++) {
				// Delays 0, 100, 200 and so on go to random slots. A taken slot falls back to the
				// first free one, and as there are as many delays as slots, every slot gets
				// exactly one.
				int slot = DOSMidlet.random(0, (particleDelay.length - 1));
				int delay = i * 100;
				if (particleDelay[slot] != -1) {
					for (int j = 0; j < particleDelay.length; j++) {
						if (particleDelay[j] == -1) {
							particleDelay[j] = delay;
							break;
						}
					}
				} else {
					particleDelay[slot] = delay;
				}
			}

			break;
		default:
			break;
		}

		phase = next;
		phaseTime = 0;
	}

	static void updatePhase() {
		phaseTime += DOSMidlet.clampedDelta;

		switch (phase) {
		case 1:
			// Phase 1 lasts 1000 ms and phase 2 lasts 800 ms.
			if (phaseTime > 1000) {
				setPhase(2);
			}
			break;
		case 2:
			if (phaseTime > 800) {
				setPhase(3);
			}
			break;
		case 3: {
			boolean done = true;

			for (int i = 0; i < particleDelay.length; i++) {
				// Phase 3 ends only when every particle has passed its delay plus 200 ms plus the
				// 1100 ms flight.
				if (phaseTime - particleDelay[i] - 200 < 1100) {
					done = false;
				}
			}
			if (done) {
				setPhase(0);
			}

			break;
		}
		default:
			break;
		}

		switch (phase) {
		case 1:
		case 3:
			for (int i = 0; i < particleFrames.length; i++) {
				particleFrames[i] = burstData.stepFrame(particleFrames[i], DOSMidlet.clampedDelta);
			}
			break;
		case 2: {
			int startX = DOSMidlet.playerX;
			int startY = DOSMidlet.playerY;
			int endX = portalTarget.posX;
			int endY = portalTarget.posY - (16 * 65536);

			// t is used as a 16.16 fraction: it multiplies a whole-pixel difference that is added
			// to fixed-point positions, gliding the camera from player to portal.
			int t = (int) DOSMidlet.fixedDiv(phaseTime, 800L);

			int dx = ((endX >> 16) - (startX >> 16)) * t;
			int dy = ((endY >> 16) - (startY >> 16)) * t;
			cameraTarget[0] = startX + dx;
			cameraTarget[1] = startY + dy;
			return;
		}
		default:
			break;
		}
	}

	static void drawPhaseEffects() {
		switch (phase) {
		case 1:
			// Ten particles at 36 degree steps fly out from two columns beside the player, and the
			// loops assume each particle array holds at least 10 entries.
			for (int i = 0; i < 10; i++) {
				int angle = i * 360 / 10;
				int elapsed = phaseTime - particleDelay[i] < 0 ? 0 : phaseTime - particleDelay[i];
				int offsetX = (int) (((long) DOSMidlet.cos(angle) * particleSpeed[i] >> 16) * elapsed / 1000L);
				int offsetY = (int) (((long) DOSMidlet.sin(angle) * particleSpeed[i] >> 16) * elapsed / 1000L);
				int startX;
				if (i % 2 == 0) {
					startX = DOSMidlet.playerX - 262144;
				} else {
					startX = DOSMidlet.playerX + 524288;
				}
				int startY = 699050 + DOSMidlet.playerY + 524288 * (i / 2);
				int drawX = startX + offsetX - DOSMidlet.viewLeft;
				// 2097152 lifts every particle 32 px.
				int drawY = startY + offsetY - DOSMidlet.viewTop - 2097152;
				int transform = angle > 90 && angle < 270 ? 4 : 0;

				burstData.drawFrames(particleFrames[i], burstFrames, drawX >> 16, drawY >> 16, transform);
			}
			return;
		case 3:
			for (int i = 0; i < 10; i++) {
				int remaining = 1100 - phaseTime;
				// Each particle's remaining distance shrinks over 1100 ms once its delay has
				// passed, so the burst closes in on the destination portal.
				int clamped = remaining + particleDelay[i] > 1100 ? 1100 : remaining + particleDelay[i];
				int progress = (int) DOSMidlet.fixedDiv(clamped, 1100L);

				int angle = i * 360 / 10;
				int offsetX = (int) (320L * DOSMidlet.cos(angle) * progress >> 16);
				int offsetY = (int) (320L * DOSMidlet.sin(angle) * progress >> 16);

				int drawX = portalTarget.posX + offsetX - DOSMidlet.viewLeft;
				int drawY = portalTarget.posY + offsetY - DOSMidlet.viewTop - 2097152;
				int shiftedX;
				if (i % 2 == 0) {
					shiftedX = drawX + 262144;
				} else {
					shiftedX = drawX - 524288;
				}
				int shiftedY = drawY + (524288 * (i / 2) - 1048576);
				int transform = angle > 90 && angle < 270 ? 0 : 4;

				burstData.drawFrames(particleFrames[i], burstFrames, shiftedX >> 16, shiftedY >> 16, transform);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Must read fields in the same order writeState writes them: kill count, then level, room and
	 * value for each triple.
	 */
	public static void readState(DataInputStream stream) throws IOException {
		killCount = stream.readInt();

		for (int i = 0; i < collected.length; i += 3) {
			collected[i + 1] = stream.readByte();
			collected[i + 2] = stream.readByte();
			collected[i] = stream.readByte();
		}
	}

	public static void writeState(DataOutputStream stream) throws IOException {
		stream.writeInt(killCount);

		// Each field is stored in one byte, so only values from -128 to 127 come back unchanged
		// after readByte.
		for (int i = 0; i < collected.length; i += 3) {
			stream.writeByte(collected[i + 1]);
			stream.writeByte(collected[i + 2]);
			stream.writeByte(collected[i]);
		}
	}

	/**
	 * Must run before spawn: it creates the 45 empty slots and 30 collected triples, and preloads
	 * frame set 69 and types 26 and 0; load failures are ignored.
	 */
	public static void init() {
		sprites = new Sprite[45];

		killCount = 0;

		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite();
		}

		collected = new int[30 * 3];

		spriteFrames = new SpriteFrames[ResourceTables.resourceIds.length];
		spriteData = new SpriteData[ResourceTables.idFlagPairs.length / 2];

		sharedFrames = 69;

		try {
			spriteFrames[sharedFrames] = GameCanvas.loadAnimation(ResourceTables.resourceIds[sharedFrames], false);
			loadType(26);
			loadType(0);
		} catch (Exception e) {
		}
	}
}
