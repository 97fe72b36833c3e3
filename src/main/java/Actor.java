/**
 * Runs a fixed pool of 25 moving sprites whose motion, animation and hit boxes come from the
 * shared SpriteTables.actorTypes rows. loadAssets must run first: it builds the pool and loads
 * frame images and animations. spawn takes the first inactive slot, fills it from three table rows
 * chosen by type, registers it with DOSMidlet and enters state 0. Each frame, updateAll ages every
 * active actor and steps its animation. It then recomputes the position from the age and a
 * spawn-time base point, in 16.16 fixed point, using the motion kind in frameData[0]. drawAll
 * renders the actors. readInto and hit feed collision handling, and setState moves each actor from
 * 0 (spawned) through 2 (moving) to 4 (destroyed, slot freed).
 */
public final class Actor implements Animation {

    boolean active;
    /**
     * Position in 16.16 fixed point; drawAll and readInto shift it right by 16 to get whole
     * pixels.
     */
    private int posX;
    private int posY;
    /**
     * Position at the start of the current update; with the new position it forms the segment
     * passed to DOSMidlet.checkCollision.
     */
    private int prevX;
    private int prevY;
    private int velX;
    /**
     * Velocities are per 1000 units of age: the motion code multiplies them by age and divides by
     * 1000.
     */
    private int velY;
    private int facing;
    /**
     * Time since the last state change, summed from DOSMidlet.clampedDelta and zeroed by setState;
     * positions are computed from it directly rather than stepped.
     */
    int age;
    private int state;
    /**
     * Packed animation position returned by SpriteData.stepFrame; readInto gets the frame number
     * from it with SpriteData.unpackIndex.
     */
    private int frameTime;
    /**
     * -1 means no animation is chosen; drawAll skips such actors and updateAll does not step them.
     */
    private int animIndex;
    private boolean drawn;
    private int health;
    private int bobOffset;
    private int bobPhase;
    private int cooldown;
    /**
     * Divisor of age in the wave motion, so it must be nonzero for a kind-1 actor in state 2.
     */
    private int period;
    private int amplitude;
    private int scale;
    /**
     * Returned by isGone; spawn clears it, while init and state 4 set it.
     */
    private boolean visible;
    /**
     * Spawn point; every motion formula adds its age-based offset to this point.
     */
    private int baseX;
    private int baseY;
    /**
     * Bit mask of 1, 2, 4 and 8 kept by setState and returned by getLiveZones.
     */
    private int flags;
    private int param;
    /**
     * -1 means destruction spawns no particle effects; any other value is passed to
     * ParticleEffect.createAt.
     */
    int target;
    /**
     * When true, updateAll tests the movement segment for collisions each frame.
     */
    public boolean finished;
    public int type;
    private int[] frameInfo;
    int[] frameData;
    private int[] hitBoxes;
    public static SpriteData[] anims;
    public static SpriteFrames[] images;
    /**
     * Slots are reused: an actor with active false is free for spawn.
     */
    public static Actor[] pool;
    public static boolean assetsLoaded;

    Actor() {
        init();
    }

    /**
     * Scales the offset to the target so its length equals speed. Long arithmetic keeps dx * dx
     * from overflowing an int, and a zero distance gives zero velocity instead of a division by
     * zero.
     */
    public final void setVelocityTowards(int targetX, int targetY, int speed) {
        long dx = (long) targetX - posX;
        long dy = (long) targetY - posY;
        long dist;
        if ((dist = DOSMidlet.sqrt((dx * dx >> 16) + (dy * dy >> 16))) != 0L) {
            velX = (int) ((dx * speed) / dist);
            velY = (int) ((dy * speed) / dist);
        } else {
            velX = 0;
            velY = 0;
        }
    }

    /**
     * The products are shifted right by 16, so DOSMidlet.cos and sin act as 16.16 fractions of
     * speed.
     */
    public final void setVelocityPolar(int heading, int speed) {
        velX = (int) (((long) DOSMidlet.cos(heading) * speed) >> 16);
        velY = (int) (((long) DOSMidlet.sin(heading) * speed) >> 16);
    }

    /**
     * Sets the wave bob size and its multiplier, and fixes the period at 900; the second argument
     * is ignored.
     */
    public final void setMotion(int amplitude, int unused, int scale) {
        this.scale = scale;
        period = 900;
        this.amplitude = amplitude;
    }

    public final void setVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }

    public final void followPlayer(int speed) {
        setVelocityTowards(DOSMidlet.playerX, DOSMidlet.playerY, speed);
    }

    private void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    /**
     * Replaces any earlier pool with 25 fresh inactive actors. It loads one image set per sprite
     * id and one animation per pair of animationSteps entries.
     */
    public static void loadAssets() {
        pool = new Actor[25];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Actor();
        }
        images = new SpriteFrames[SpriteTables.spriteIds.length];
        anims = new SpriteData[SpriteTables.animationSteps.length / 2];
        // An exception stops loading at that point, and the later entries stay null.
        try {
            for (int i = 0; i < SpriteTables.spriteIds.length; i++) {
                images[i] = GameCanvas.loadAnimation(SpriteTables.spriteIds[i], false);
            }

            for (int i = 0; i < SpriteTables.animationSteps.length; i += 2) {
                anims[i / 2] = SpriteData.load(SpriteTables.animationSteps[i], SpriteTables.animationSteps[i + 1]);
            }
        } catch (Exception e) {
        }
        // The type tables are static and are rewritten in place, so the flag stops the
        // conversion from being applied a second time on a later load.
        if (!assetsLoaded) {
            // Rows 2, 5, 8 and so on are the hit-box rows that spawn assigns; each box is 8 ints,
            // and entries 4 to 7 are the offsets readInto adds to the position.
            for (int i = 2; i < SpriteTables.actorTypes.length; i += 3) {
                int[] boxes = SpriteTables.actorTypes[i];
                for (int k = 0; k < boxes.length; k += 8) {
                    boxes[k + 4] = (boxes[k + 4] << 5) / 32;
                    boxes[k + 7] = (boxes[k + 7] << 5) / 32;
                    boxes[k + 5] = (boxes[k + 5] << 5) / 32;
                    boxes[k + 6] = (boxes[k + 6] << 5) / 32;
                }
            }
            assetsLoaded = true;
        }
    }

    /**
     * Returns null when all 25 slots are active; otherwise the first free slot is reset and
     * returned.
     */
    public static Actor spawn(int type, int x, int y, int facing, int unused, int side, int param) {
        int freeSlot;
        for (freeSlot = 0; freeSlot < pool.length; freeSlot++) {
            if (!pool[freeSlot].active) {
                break;
            }
        }

        if (freeSlot == pool.length) {
            return null;
        }

        Actor result = pool[freeSlot];
        result.type = type;
        result.facing = facing;
        result.posX = x;
        result.posY = y;
        result.prevX = x;
        result.prevY = y;
        result.baseX = x;
        result.baseY = y;
        result.visible = false;
        result.animIndex = -1;
        result.param = param;
        result.target = -1;
        result.finished = false;
        // Each type owns three consecutive rows: frame info, motion data and hit boxes.
        result.frameInfo = SpriteTables.actorTypes[type * 3];
        result.frameData = SpriteTables.actorTypes[type * 3 + 1];
        result.hitBoxes = SpriteTables.actorTypes[type * 3 + 2];
        // frameData holds motion kind, speed, heading, amplitude and period at indexes 0 to 4.
        result.period = result.frameData[4];
        result.amplitude = result.frameData[3];
        result.scale = 1;
        int heading = result.frameData[2];
        // Multiplying by facing (1 or -1) mirrors the horizontal speed. For example, a cosine of
        // 65536 and speed 10 give 655360, which becomes 20971520 after the shift by 5 and 2097152
        // after the division by 10, or 32 pixels in 16.16.
        result.velX = (DOSMidlet.cos(heading) * result.frameData[1] << 5) / 10 * result.facing;
        result.velY = (DOSMidlet.sin(heading) * result.frameData[1] << 5) / 10;
        // For the thrown kind, the side overrides the table velocity: side 1 aims horizontally at
        // the player, side 0 follows the player's facing, and both start with a strong move toward
        // smaller y.
        if (result.frameData[0] == 2) {
            if (side == 1) {
                result.velX = DOSMidlet.playerX - result.posX;
                result.velY = -(320 << 16);
            } else if (side == 0) {
                result.velX = 128 * DOSMidlet.playerFacing << 16;
                result.velY = -(320 << 16);
            }
        }
        DOSMidlet.register(side, result);
        result.active = true;
        // Called last, because it reads frameInfo to pick the state-0 animation and resets health,
        // flags and age.
        result.setState(0);
        return result;
    }

    public static void updateAll() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].active) {
                Actor actor = pool[i];
                actor.age += DOSMidlet.clampedDelta;
                actor.prevX = actor.posX;
                actor.prevY = actor.posY;
                if (actor.animIndex != -1 && actor.state != 4) {
                    actor.frameTime = anims[actor.animIndex].stepFrame(actor.frameTime, DOSMidlet.clampedDelta);
                }
                // A state-0 actor stays in place until cooldown is zero or below, then switches to
                // state 2.
                if (actor.cooldown > 0) {
                    actor.cooldown -= DOSMidlet.clampedDelta;
                }
                switch(actor.state) {
                    case 0:
                        break;
                    case 2:
                        // leave once past the far edge or outside the view
                        if ((actor.facing == 1 ? actor.posX > 115343360 : actor.posX < -25165824)
                            || !(actor.posX >= DOSMidlet.viewLeft - (320 << 16)
                            && actor.posY >= DOSMidlet.viewTop - (64 << 16)
                            && actor.posX <= DOSMidlet.viewRight + (320 << 16)
                            && actor.posY <= DOSMidlet.viewBottom + (64 << 16)))
                        {
                            actor.setState(4);
                        }
                        break;
                    case 4:
                        break;
                }

                // Motion kind: 0 stays still, 1 travels straight with a sine bob, 2 travels with
                // an added age-squared fall in y, and 3 travels with an age-squared pull against
                // facing in x.
                switch (actor.frameData[0]) {
                    case 0:
                        break;
                    case 1:                                    // WAVE movement
                        switch(actor.state) {
                            case 0:
                                if (actor.cooldown <= 0) {
                                    actor.setState(2);
                                }
                                break;
                        }
                        switch(actor.state) {
                            case 2:
                                // Offsets come from total age, so rounding does not build up
                                // across frames; for example, velX of 32 << 16 at age 500 gives 16
                                // pixels.
                                long dx = ((long) actor.velX * actor.age) / 1000L;
                                long dy = ((long) actor.velY * actor.age) / 1000L;
                                // Maps age onto degrees over one period; with period 900 and age
                                // 450, the angle is 180.
                                int angle = 360 * (actor.age % actor.period) / actor.period;

                                actor.bobPhase = 0;

                                // The bob is amplitude times the 16.16 sine, shifted back down;
                                // the later multiply by scale uses 1 unless setMotion changed it.
                                actor.bobOffset = (int) (((long) actor.amplitude * DOSMidlet.sin(angle)) >> 16);
                                actor.posX = actor.baseX + (int) dx;
                                actor.posY = actor.baseY + (int) dy + actor.bobOffset * actor.scale;
                        }
                        break;
                    case 2:
                        switch(actor.state) {
                            case 0:
                                if (actor.cooldown <= 0) {
                                    actor.setState(2);
                                }
                                break;
                        }
                        switch(actor.state) {
                            case 2:
                                actor.posX = (int) (((long) actor.velX * actor.age) / 1000L) + actor.baseX;
                                actor.posY = actor.baseY + (int) (((long) actor.velY * actor.age) / 1000L);
                                // Long arithmetic keeps age squared from overflowing; at age 1000
                                // the term is 22937500, about 350 pixels.
                                actor.posY += (int) ((45875L * actor.age * actor.age) / 2000L);
                                break;
                        }
                        break;
                    case 3:
                        switch(actor.state) {
                            case 0:
                                if (actor.cooldown <= 0) {
                                    actor.setState(2);
                                }
                                break;
                        }
                        switch(actor.state) {
                            case 2:
                                // Subtracted from x, so the pull opposes facing; at age 1000 it is
                                // 15291666, about 233 pixels.
                                long pull = (45875L * actor.age * actor.age / 3000L) * actor.facing;
                                actor.posX = (int) (((long) actor.velX * actor.age) / 1000L) + actor.baseX;
                                actor.posX -= (int) pull;
                                actor.posY = (int) (((long) actor.velY * actor.age) / 1000L) + actor.baseY;
                                break;
                        }
                }

                // A checkCollision result of 2 snaps the actor to DOSMidlet.collisionY and
                // destroys it.
                if (actor.finished && DOSMidlet.checkCollision(
                    actor.prevX, actor.prevY, actor.posX, actor.posY) == 2) {
                    actor.posY = DOSMidlet.collisionY;
                    actor.setState(4);
                }
            }
        }
    }

    public static void drawAll() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].active) {
                Actor actor = pool[i];
                // State-0 actors have not started moving and are not drawn.
                if (actor.state == 0 || actor.animIndex == -1) {
                    continue;
                }
                // Mirror mode 4 is passed to drawFrames for any facing that is not positive.
                int mirrorMode = actor.facing > 0 ? 0 : 4;
                if (actor.drawn) {
                    anims[actor.animIndex].drawFrames(actor.frameTime, images[actor.frameInfo[0]],
                        (actor.posX >> 16) - DOSMidlet.cameraX, (actor.posY >> 16) - DOSMidlet.cameraY, mirrorMode);
                }
            }
        }
    }

    /**
     * Calls init directly, not setState, so no destruction effects are spawned.
     */
    public static void resetAll() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].active) {
                pool[i].init();
            }
        }
    }

    private void init() {
        active = false;
        visible = true;
        posX = -(64) << 16;
        posY = -(64) << 16;
        prevX = -(64) << 16;
        prevY = -(64) << 16;
        // State -1 makes sure the next setState never sees a previous state 4.
        state = -1;
    }


    // States: 0 spawned, 2 moving, 4 destroyed
    void setState(int newState) {
        // Leaving state 4 turns drawing back on; this happens when spawn reuses a destroyed slot.
        switch (state) {
            case 4:
                drawn = true;
                break;
        }
        switch (newState) {
            case 0:
                setFlag(
                    1,
                    false);
                setFlag(
                    2,
                    false);
                setFlag(
                    4,
                    false);
                setFlag(
                    8,
                    false);
                // Health 1 means any positive damage passed to hit destroys the actor.
                health = 1;
                drawn = true;
                frameTime = 1;
                break;
            case 2:
                setFlag(
                    1,
                    true);
                setFlag(
                    2,
                    true);
                break;
            case 4:
                visible = true;
                // Freeing the slot here also stops updateAll and drawAll from handling this actor
                // from the next pass on.
                active = false;
                setFlag(
                    1,
                    false);
                setFlag(
                    2,
                    false);
                setFlag(
                    4,
                    false);
                setFlag(
                    8,
                    false);
                // Spawns two effects at the final position, drifting with the horizontal velocity:
                // one of kind target and one of kind 20.
                if (target != -1) {
                    ParticleEffect effect;
                    (effect = ParticleEffect.createAt(-10, -40, 10, 0, posX, posY, target)).setDriftX(velX);
                    effect.setExtra(param);
                    effect.attach(1);
                    (effect = ParticleEffect.createAt(-10, -40, 10, 0, posX, posY, 20)).setDriftX(velX);
                    effect.setExtra(param);
                    effect.attach(1);
                }
                break;
        }

        state = newState;
        age = 0;
        int animType = -1;
        // frameInfo[0] is the image index used by drawAll; (state, animation) pairs follow from
        // index 1, and the last matching pair wins.
        for (int i = 1; i < frameInfo.length; i += 2) {
            if (frameInfo[i] ==
                state) {
                animType = frameInfo[i + 1];
            }
        }
        // The animation restarts only when it changes, so re-entering a state with the same
        // animation keeps the current frame.
        if (animType != -1 && animType != animIndex) {
            frameTime = 1;
            animIndex = animType;
        }
    }

    public final boolean isGone() {
        return visible;
    }

    /**
     * Only kind 0 carries damage, which is the spawn param.
     */
    public final int getDamage(int which) {
        switch (which) {
            case 0:
                return param;
            default:
                return 0;
        }
    }

    public final void touch() {
    }

    public final int getLiveZones() {
        return flags;
    }

    /**
     * Uses the first box that matches the collision type, the current animation and a frame range
     * containing the current frame. When none match, it returns false and leaves into unchanged.
     */
    public final boolean readInto(int[] into, int offset, int collisionType) {
        boolean gotData = false;
        for (int i = 0; i < hitBoxes.length; i += 8) {
            int gotType = hitBoxes[i + 1];
            int animation = hitBoxes[i];
            if (gotType != collisionType || animation != animIndex) {
                continue;
            }
            int firstFrame = hitBoxes[i + 2];
            int lastFrame = hitBoxes[i + 3];
            int currentFrame = SpriteData.unpackIndex(frameTime);
            if (currentFrame < firstFrame || currentFrame > lastFrame) {
                continue;
            }
            gotData = true;
            int x = posX >> 16;
            int y = posY >> 16;
            // When mirrored, entries 5 and 6 are swapped and subtracted so left stays below right.
            // At x 100 with offsets -5 and 10, facing 1 gives 95 to 110 and otherwise 90 to 105.
            if (facing == 1) {
                into[offset] = y + hitBoxes[i + 4];
                into[offset + 1] = x + hitBoxes[i + 5];
                into[offset + 2] = x + hitBoxes[i + 6];
                into[offset + 3] = y + hitBoxes[i + 7];
            } else {
                into[offset] = y + hitBoxes[i + 4];
                into[offset + 1] = x - hitBoxes[i + 6];
                into[offset + 2] = x - hitBoxes[i + 5];
                into[offset + 3] = y + hitBoxes[i + 7];
            }
            break;
        }
        return gotData;
    }

    public final void hit(int damage) {
        health -= damage;
        // A destroyed actor also leaves a ParticleEffect of kind 6 at its position.
        if (health <= 0) {
            setState(4);
            ParticleEffect.createAt(-8, -8, 8, 8, posX, posY, 6);
        }
    }
}
