/*
 * Runs a fixed pool of 24 particle effects: each keeps rows of particles in 16.16 fixed point that
 * spawn inside a rectangle offset by a base point, move under speed, gravity and drift, step their
 * sprite animations and are drawn relative to the camera. loadResources must run first, because it
 * builds the pool, the 25 frame sets and the 8 images that each particle reaches through row
 * columns [6] and [7]. createAt or createTracking claims an idle slot and calls init, which reads
 * per-type stats and definitions from MonsterTables. update then spawns, moves and retires
 * particles and moves the effect from spawning to finishing to idle, where release drops its
 * arrays. Static helpers update or paint the whole pool, by group layer, or only type-22 effects.
 */
import java.io.IOException;

/**
 * Pooled particle effect. Each particle row holds: [0] x and [1] y (16.16 fixed point),
 * [2] x speed, [3] y speed, [4] animation frame, [5] status (0 free, 1 alive, 2 homing),
 * [6] frame set, [7] image, [8..12] effect-specific timers and anchors.
 * The effect state is 0 while spawning, 1 while finishing and 2 when idle.
 */
public final class ParticleEffect
implements Animation {
    /**
     * Sizes pool, sourceCoords and sourceIndices alike; when all 24 slots are busy, both create
     * methods return null.
     */
    private static final int POOL_SIZE = 24;
    /**
     * Slots are reused in place; each instance's slot field holds its own index here, which
     * initParticle and readInto use to reach the per-slot static tables.
     */
    private static ParticleEffect[] pool;
    public static SpriteFrames[] images;
    /**
     * Indexed by particle column [6]; the 25 sets are loaded from consecutive pairs of
     * spriteTable.
     */
    private static SpriteData[] frameSets;
    /**
     * Per-slot reference to the caller's coordinate array, read again on every spawn and every
     * readInto call, so the effect follows whatever the owner writes into it.
     */
    private static int[][] sourceCoords;
    /**
     * Per-slot pair of positions into sourceCoords: [0] for x, [1] for y.
     */
    private static int[][] sourceIndices;
    /**
     * Holds 25 pairs of (id, flag), 50 entries in all, passed pairwise to SpriteData.load.
     */
    public static final int[] spriteTable;
    /**
     * Loaded in order into images, so a particle's column [7] (0 to 7) selects the image with the
     * matching position here.
     */
    private static final int[] imageIds = { 16778142, 16778143, 16778144, 16778145, 16778146, 16778148, 16778149, 16778151 };
    private int top;
    private int left;
    private int right;
    private int bottom;
    private int originX;
    private int originY;
    /**
     * Area width and height already shifted into 16.16, so they can be added directly to particle
     * coordinates.
     */
    private int spanX;
    private int spanY;
    /**
     * driftX is added to originX on each move, and gravity to each particle's y speed, both scaled
     * by DOSMidlet.timeScale.
     */
    private int driftX;
    private int gravity;
    private int particleCount;
    /**
     * Accumulates DOSMidlet.clampedDelta while the effect runs; the spawn rate and the duration
     * limit are both measured against it.
     */
    private int elapsed;
    private int spawnInterval;
    private int duration;
    /**
     * 0 ends spawning once elapsed passes duration; 1 ends it once spawnedCount reaches maxCount.
     */
    private int loopMode;
    private int maxCount;
    private int spawnedCount;
    private int aliveCount;
    private int effectType;
    /**
     * Taken from params[5]: 0 retires particles when their animation ends, 1 runs the zigzag and
     * homing timers of type 26.
     */
    private int stepDelay;
    private int state;
    private int slot;
    /**
     * Layer number used by paintLayers, which only draws groups 0 to 3.
     */
    private int group;
    private int[] params;
    private int[][] particles;
    /**
     * Stored by setExtra and reported by getDamage(0).
     */
    private int extra;
    private boolean paused;
    private boolean fromTable;

    /**
     * Starts idle (state 2) so findFreeSlot can hand the instance out.
     */
    private ParticleEffect() {
        this.state = 2;
    }

    /**
     * Must run before any create, update or paint call, since they all dereference pool.
     * sourceIndices gets its pairs now, while sourceCoords entries are filled per slot by
     * createTracking.
     */
    public static void loadResources() throws IOException {
        ParticleEffect.pool = new ParticleEffect[ParticleEffect.POOL_SIZE];
        int index = 0;
        while (index < ParticleEffect.POOL_SIZE) {
            ParticleEffect.pool[index] = new ParticleEffect();
            ++index;
        }
        ParticleEffect.frameSets = new SpriteData[25];
        int setIndex = 0;
        while (setIndex < 25) {
            // Set n reads the pair at entries 2n and 2n+1; for example set 11 uses entries 22 and
            // 23.
            ParticleEffect.frameSets[setIndex] = SpriteData.load(ParticleEffect.spriteTable[setIndex << 1], ParticleEffect.spriteTable[(setIndex << 1) + 1]);
            ++setIndex;
        }
        ParticleEffect.images = new SpriteFrames[8];
        int imageIndex = 0;
        while (imageIndex < 8) {
            ParticleEffect.images[imageIndex] = GameCanvas.loadAnimation(ParticleEffect.imageIds[imageIndex], false);
            ++imageIndex;
        }
        ParticleEffect.sourceCoords = new int[ParticleEffect.POOL_SIZE][];
        ParticleEffect.sourceIndices = new int[ParticleEffect.POOL_SIZE][2];
    }

    /**
     * Linear scan that returns the lowest idle slot, or -1 when every slot is spawning or
     * finishing.
     */
    private static int findFreeSlot() {
        int found = -1;
        int index = 0;
        while (index < ParticleEffect.POOL_SIZE) {
            if (ParticleEffect.pool[index].state == 2) {
                found = index;
                break;
            }
            ++index;
        }
        return found;
    }

    /**
     * Shift binds looser than subtraction, so the span is (right - left) << 16; for example left
     * -10 and right 30 give 40 << 16 = 2621440. The create methods set slot, origin and fromTable
     * before calling this, because type 18 places particles here and initParticle reads them.
     */
    private void init(int left, int top, int right, int bottom, int effectType) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.spanX = this.right - this.left << 16;
        this.spanY = this.bottom - this.top << 16;
        this.effectType = effectType;
        int[] effectStats = MonsterTables.effectStats[this.effectType];
        this.params = MonsterTables.effectDefs[this.effectType];
        this.paused = false;
        this.group = effectStats[7];
        this.loopMode = effectStats[0];
        this.maxCount = effectStats[1];
        this.duration = effectStats[2];
        this.spawnInterval = effectStats[3];
        this.gravity = effectStats[4];
        this.driftX = effectStats[5];
        this.particleCount = effectStats[6];
        // Starting elapsed at one spawnInterval makes elapsed / spawnInterval at least 1 on the
        // first update, so at least one particle can spawn at once.
        this.elapsed = this.spawnInterval;
        this.aliveCount = 0;
        this.spawnedCount = 0;
        // Fresh rows of 13 ints each time, matching the column layout in the class comment.
        this.particles = new int[this.particleCount][13];
        this.stepDelay = this.params[5];
        // Type 18 fills every row at creation, so the whole field exists from the start; other
        // types mark rows free (status 0) and let update spawn them over time.
        if (this.effectType == 18) {
            int index = 0;
            while (index < this.particleCount) {
                this.initParticle(index);
                ++index;
            }
        } else {
            int index = 0;
            while (index < this.particleCount) {
                this.particles[index][4] = 0;
                this.particles[index][5] = 0;
                ++index;
            }
        }
        // Left idle here; the create methods switch the state to 0 only after init has finished.
        this.state = 2;
    }

    public final void attach(int unused) {
        // Registers this effect with DOSMidlet under kind 1; the argument plays no part.
        DOSMidlet.register(1, this);
    }

    /**
     * Base point comes from originX and originY, in 16.16, fixed except for the drift that
     * moveParticles adds.
     */
    public static ParticleEffect createAt(int left, int top, int right, int bottom, int originX, int originY, int effectType) {
        int freeSlot = ParticleEffect.findFreeSlot();
        if (freeSlot == -1) {
            return null;
        }
        ParticleEffect.pool[freeSlot].originX = originX;
        ParticleEffect.pool[freeSlot].originY = originY;
        ParticleEffect.pool[freeSlot].fromTable = false;
        ParticleEffect.pool[freeSlot].slot = freeSlot;
        ParticleEffect.pool[freeSlot].init(left, top, right, bottom, effectType);
        ParticleEffect.pool[freeSlot].state = 0;
        return ParticleEffect.pool[freeSlot];
    }

    /**
     * Base point is read from coords[xIndex] and coords[yIndex] each time it is needed, so the
     * effect follows the array's owner.
     */
    public static ParticleEffect createTracking(int left, int top, int right, int bottom, int[] coords, int xIndex, int yIndex, int effectType) {
        int freeSlot = ParticleEffect.findFreeSlot();
        if (freeSlot == -1) {
            return null;
        }
        ParticleEffect.sourceCoords[freeSlot] = coords;
        ParticleEffect.sourceIndices[freeSlot][0] = xIndex;
        ParticleEffect.sourceIndices[freeSlot][1] = yIndex;
        ParticleEffect.pool[freeSlot].fromTable = true;
        ParticleEffect.pool[freeSlot].slot = freeSlot;
        ParticleEffect.pool[freeSlot].init(left, top, right, bottom, effectType);
        ParticleEffect.pool[freeSlot].state = 0;
        return ParticleEffect.pool[freeSlot];
    }

    private void initParticle(int index) {
        // Picks the frame set (column [6]) and image (column [7]) from the effect type; types not
        // listed leave both columns as they are.
        switch (this.effectType) {
            case 3:
            case 19:
            case 28: {
                this.particles[index][6] = 1;
                this.particles[index][7] = 0;
                break;
            }
            case 7:
            case 10:
            case 32: {
                this.particles[index][6] = 2;
                this.particles[index][7] = 1;
                break;
            }
            case 4:
            case 29:
            case 31: {
                this.particles[index][6] = 3;
                this.particles[index][7] = 1;
                break;
            }
            case 8:
            case 11: {
                this.particles[index][6] = 4;
                this.particles[index][7] = 2;
                break;
            }
            case 5:
            case 30:
            case 33: {
                this.particles[index][6] = 5;
                this.particles[index][7] = 2;
                break;
            }
            case 12:
            case 15: {
                this.particles[index][6] = 6;
                this.particles[index][7] = 3;
                break;
            }
            case 13:
            case 16:
            case 22:
            case 27: {
                this.particles[index][6] = 7;
                this.particles[index][7] = 3;
                break;
            }
            case 14:
            case 17:
            case 36: {
                this.particles[index][6] = 8;
                this.particles[index][7] = 3;
                break;
            }
            case 25:
            case 35: {
                this.particles[index][6] = 9;
                this.particles[index][7] = 3;
                break;
            }
            case 6:
            case 9:
            case 20:
            case 21:
            case 24: {
                this.particles[index][6] = 0;
                this.particles[index][7] = 0;
                break;
            }
            case 0:
            case 1:
            case 2:
            case 23: {
                this.particles[index][6] = 10;
                this.particles[index][7] = 4;
                break;
            }
            case 18: {
                // Frame set is 11 plus DOSMidlet.random(0, 8), so type 18 particles use sets from
                // 11 upward; placement mode 3 below sorts 11 to 19 into three speed classes.
                this.particles[index][6] = 11 + DOSMidlet.random(0, 8);
                this.particles[index][7] = 6;
                break;
            }
            case 34: {
                this.particles[index][6] = 24;
                this.particles[index][7] = 7;
                break;
            }
            case 26: {
                this.particles[index][6] = 20 + DOSMidlet.random(0, 2);
                this.particles[index][7] = 5;
                break;
            }
        }
        int baseX;
        int baseY;
        // Same base-point choice as readInto: tracked array entries or the stored origin.
        if (ParticleEffect.pool[this.slot].fromTable) {
            baseX = ParticleEffect.sourceCoords[this.slot][ParticleEffect.sourceIndices[this.slot][0]];
            baseY = ParticleEffect.sourceCoords[this.slot][ParticleEffect.sourceIndices[this.slot][1]];
        }
        else {
            baseX = ParticleEffect.pool[this.slot].originX;
            baseY = ParticleEffect.pool[this.slot].originY;
        }
        // params[0] chooses the placement mode, and with it which other columns get set.
        switch (this.params[0]) {
            case 0: {
                // Mode 0 starts at the centre of the area, with x and y speeds drawn from
                // params[1..2] and params[3..4].
                this.particles[index][0] = baseX + (this.left << 16) + (this.spanX >> 1);
                this.particles[index][1] = baseY + (this.top << 16) + (this.spanY >> 1);
                this.particles[index][2] = DOSMidlet.random(this.params[1], this.params[2]);
                this.particles[index][3] = DOSMidlet.random(this.params[3], this.params[4]);
                this.particles[index][4] = 1;
                this.particles[index][5] = 1;
                break;
            }
            case 1: {
                // Mode 1 starts at a random x across the area on its bottom edge (top plus spanY),
                // with no speed.
                this.particles[index][0] = baseX + (DOSMidlet.random(this.left, this.right) << 16);
                this.particles[index][1] = baseY + (this.top << 16) + this.spanY;
                this.particles[index][2] = 0;
                this.particles[index][3] = 0;
                this.particles[index][4] = 1;
                this.particles[index][5] = 1;
                break;
            }
            case 2: {
                final int[] bounds = new int[4];
                // Mode 2 measures frame 0 of the particle's sprite and uses its width and height
                // as insets, so the random position stays that far from each edge.
                ParticleEffect.frameSets[this.particles[index][6]].computeBounds(ParticleEffect.images[this.particles[index][7]], 0, bounds, 0);
                final int width = Math.abs(bounds[2] - bounds[0]);
                final int height = Math.abs(bounds[3] - bounds[1]);
                this.particles[index][0] = baseX + (this.left << 16) + DOSMidlet.random(width, this.spanX - width);
                this.particles[index][1] = baseY + (this.top << 16) + DOSMidlet.random(height, this.spanY - height);
                this.particles[index][2] = 0;
                this.particles[index][3] = 0;
                this.particles[index][4] = 1;
                this.particles[index][5] = 1;
                break;
            }
            case 3: {
                // 4194304 is a 64-pixel margin in 16.16 fixed point
                this.particles[index][0] = DOSMidlet.random(this.left << 16, (this.left << 16) + this.spanX + 4194304);
                this.particles[index][1] = DOSMidlet.random(this.top << 16, (this.top << 16) + this.spanY + 4194304);
                this.particles[index][2] = 0;
                this.particles[index][4] = 1;
                this.particles[index][5] = 1;
                this.particles[index][10] = this.particles[index][0];
                this.particles[index][11] = DOSMidlet.random(0, 360);
                // Sets 11–13, 14–16 and 17–19 take their fall speed from params 6, 7 or 8 and
                // their sway amplitude from params 9, 10 or 11. Each branch counts the spawn
                // itself and returns, skipping the shared counters at the end.
                switch (this.particles[index][6]) {
                    case 11:
                    case 12:
                    case 13: {
                        this.particles[index][3] = this.params[6];
                        this.particles[index][8] = this.params[9];
                        ++this.spawnedCount;
                        ++this.aliveCount;
                        return;
                    }
                    case 14:
                    case 15:
                    case 16: {
                        this.particles[index][3] = this.params[7];
                        this.particles[index][8] = this.params[10];
                        ++this.spawnedCount;
                        ++this.aliveCount;
                        return;
                    }
                    case 17:
                    case 18:
                    case 19: {
                        this.particles[index][3] = this.params[8];
                        this.particles[index][8] = this.params[11];
                        ++this.spawnedCount;
                        ++this.aliveCount;
                        return;
                    }
                    default: {
                        ++this.spawnedCount;
                        ++this.aliveCount;
                        return;
                    }
                }
            }
            case 4: {
                // Mode 4 picks a random point in the area and keeps it in [10] and [11] as anchors
                // for hopping and homing.
                this.particles[index][0] = DOSMidlet.random(baseX + (this.left << 16), baseX + (this.left << 16) + this.spanX);
                this.particles[index][10] = this.particles[index][0];
                this.particles[index][1] = DOSMidlet.random(baseY + (this.top << 16), baseY + (this.top << 16) + this.spanY);
                this.particles[index][11] = this.particles[index][1];
                // Column [12] is a countdown to homing that grows by 200 per row in the first
                // quarter, 120 in the second, then 70. With 8 rows: rows 0–1 get 0 and 200, rows
                // 2–3 get 320 and 440, rows 4–7 get 510, 580, 650 and 720. Later quarters start
                // from an earlier row's value, so the sequence holds when rows are placed in index
                // order.
                if (index < this.particles.length >> 2) {
                    this.particles[index][12] = index * 200;
                }
                else if (index < this.particles.length >> 1) {
                    this.particles[index][12] = this.particles[(this.particles.length >> 2) - 1][12] + (index - ((this.particles.length >> 2) - 1)) * 120;
                }
                else {
                    this.particles[index][12] = this.particles[(this.particles.length >> 1) - 1][12] + (index - ((this.particles.length >> 1) - 1)) * 70;
                }
                // Horizontal speed from params[1..2] with a random sign; [9] is the hop period
                // from params[6..7], and [8] starts at a random point inside it, so the hops are
                // out of step.
                this.particles[index][2] = DOSMidlet.random(this.params[1], this.params[2]);
                if (DOSMidlet.random(0, 1) == 0) {
                    this.particles[index][2] = -this.particles[index][2];
                }
                this.particles[index][3] = 0;
                this.particles[index][9] = DOSMidlet.random(this.params[6], this.params[7]);
                this.particles[index][8] = DOSMidlet.random(0, this.particles[index][9]);
                this.particles[index][4] = 1;
                this.particles[index][5] = 1;
                // moveParticles advances every live row of this effect and the drift, not only the
                // new one.
                this.moveParticles();
                break;
            }
        }
        ++this.spawnedCount;
        ++this.aliveCount;
    }

    public final int getLiveZones() {
        return 2;
    }

    /**
     * Writes top, left, right and bottom in pixels at offset, only for kind 2 while spawning; a
     * base x of 100 << 16 with left -8 gives 92 at offset + 1.
     */
    public final boolean readInto(final int[] bounds, final int offset, final int kind) {
        if (kind == 2 && this.state != 2 && this.state != 1) {
            int baseX;
            int baseY;
            if (ParticleEffect.pool[this.slot].fromTable) {
                baseX = ParticleEffect.sourceCoords[this.slot][ParticleEffect.sourceIndices[this.slot][0]];
                baseY = ParticleEffect.sourceCoords[this.slot][ParticleEffect.sourceIndices[this.slot][1]];
            }
            else {
                baseX = ParticleEffect.pool[this.slot].originX;
                baseY = ParticleEffect.pool[this.slot].originY;
            }
            bounds[offset] = (baseY >> 16) + this.top;
            bounds[offset + 1] = (baseX >> 16) + this.left;
            bounds[offset + 2] = (baseX >> 16) + this.right;
            bounds[offset + 3] = (baseY >> 16) + this.bottom;
            return true;
        }
        return false;
    }

    public final void hit(final int damage) {
    }

    /**
     * Only index 0 carries a value, the one given to setExtra.
     */
    public final int getDamage(final int which) {
        if (which == 0) {
            return this.extra;
        }
        return 0;
    }

    public final void touch() {
    }

    public final void setExtra(final int extra) {
        this.extra = extra;
    }

    /**
     * True once idle, whether the effect finished on its own or was stopped.
     */
    public final boolean isGone() {
        return this.state == 2;
    }

    /**
     * Order per call: advance time, move, step animations, spawn, run the retire or timer rules,
     * then check state changes. Idle or negative states do nothing.
     */
    public final void update() {
        if (this.state < 0 || this.state == 2) {
            return;
        }
        this.elapsed += DOSMidlet.clampedDelta;
        // Rows are null after release, so a released effect stops here.
        if (this.particles == null) {
            return;
        }
        this.moveParticles();
        int index = 0;
        while (index < this.particleCount) {
            if (this.particles[index][5] == 1 || this.particles[index][5] == 2) {
                // The packed value stored in [4] is what unpackMode later reads to decide that a
                // stepDelay-0 particle is done.
                this.particles[index][4] = ParticleEffect.frameSets[this.particles[index][6]].stepFrame(this.particles[index][4], DOSMidlet.clampedDelta);
            }
            ++index;
        }
        if (this.state == 0) {
            int toSpawn = 0;
            if (this.aliveCount < this.particleCount) {
                // Spawns enough to catch up with one particle per interval, capped by free rows.
                // Interval 100, elapsed 350, spawned 2 and 2 of 5 alive give min(3 − 2, 3) = 1. An
                // interval of 0 fills all free rows at once.
                toSpawn = (this.spawnInterval == 0) ? (this.particleCount - this.aliveCount) : Math.min(this.elapsed / this.spawnInterval - this.spawnedCount, this.particleCount - this.aliveCount);
                // Count-limited effects stop at maxCount: with maxCount 6, 5 spawned and 3 due,
                // only 1 spawns.
                if (this.loopMode == 1 && this.maxCount < toSpawn + this.spawnedCount) {
                    toSpawn = this.maxCount - this.spawnedCount;
                }
            }
            int freeIndex = 0;
            while (freeIndex < this.particleCount) {
                // Fills free rows lowest index first; a zero or negative toSpawn spawns nothing.
                if (this.particles[freeIndex][5] == 0 && toSpawn > 0) {
                    this.initParticle(freeIndex);
                    if (--toSpawn == 0) {
                        break;
                    }
                }
                ++freeIndex;
            }
        }
        switch (this.stepDelay) {
            case 0: {
                int aliveIndex = 0;
                while (aliveIndex < this.particleCount) {
                    // Only status 1 rows retire here, and each retirement lowers aliveCount so the
                    // spawn step can refill the row.
                    if (this.particles[aliveIndex][5] == 1 && SpriteData.unpackMode(this.particles[aliveIndex][4]) == 0) {
                        this.particles[aliveIndex][5] = 0;
                        --this.aliveCount;
                    }
                    ++aliveIndex;
                }
                break;
            }
            case 1: {
                // Timer rules apply to type 26 only; other types with stepDelay 1 keep their
                // particles until release.
                if (this.effectType == 26) {
                    // While finishing, every row's countdown [12] runs down. When it goes negative
                    // the particle switches to set 23 and homes over 800, 600 or 400 ms by
                    // quarter, starting from its current position. It leaves aliveCount at once
                    // and its row frees when [8] passes [9].
                    if (this.state == 1) {
                        int current = 0;
                        while (current < this.particleCount) {
                            this.particles[current][8] += DOSMidlet.clampedDelta;
                            this.particles[current][12] -= DOSMidlet.clampedDelta;
                            if (this.particles[current][5] == 1) {
                                if (this.particles[current][12] < 0) {
                                    // switch to homing towards the target
                                    this.particles[current][5] = 2;
                                    this.particles[current][4] = 1;
                                    this.particles[current][6] = 23;
                                    this.particles[current][8] = 0;
                                    int homingTime;
                                    if (current < this.particles.length >> 2) {
                                        homingTime = 800;
                                    }
                                    else if (current < this.particles.length >> 1) {
                                        homingTime = 600;
                                    }
                                    else {
                                        homingTime = 400;
                                    }
                                    this.particles[current][9] = homingTime;
                                    this.particles[current][2] = 0;
                                    this.particles[current][3] = 0;
                                    this.particles[current][10] = this.particles[current][0];
                                    this.particles[current][11] = this.particles[current][1];
                                    --this.aliveCount;
                                }
                                else if (this.particles[current][8] > this.particles[current][9]) {
                                    this.particles[current][2] = -this.particles[current][2];
                                    this.particles[current][8] = 0;
                                }
                            }
                            else if (this.particles[current][5] == 2 && this.particles[current][8] > this.particles[current][9]) {
                                this.particles[current][5] = 0;
                            }
                            ++current;
                        }
                        break;
                    }
                    // While spawning only the zigzag timer runs; the homing countdown is frozen.
                    int current = 0;
                    while (current < this.particleCount) {
                        if (this.particles[current][5] == 1) {
                            this.particles[current][8] += DOSMidlet.clampedDelta;
                            if (this.particles[current][8] > this.particles[current][9]) {
                                this.particles[current][2] = -this.particles[current][2];
                                this.particles[current][8] = 0;
                            }
                        }
                        ++current;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Ends spawning by time (loopMode 0) or by count (loopMode 1); for other loopMode values
        // only beginFinish or stop moves the effect on.
        if (this.state == 0) {
            switch (this.loopMode) {
                case 0: {
                    if (this.elapsed > this.duration) {
                        this.state = 1;
                        return;
                    }
                    break;
                }
                case 1: {
                    if (this.spawnedCount >= this.maxCount) {
                        this.state = 1;
                    }
                    break;
                }
            }
            return;
        }
        if (this.state == 1) {
            // A finishing effect spawns nothing and goes idle once every row is free; release then
            // drops its arrays.
            int freeCount = 0;
            int current = 0;
            while (current < this.particles.length) {
                if (this.particles[current][5] == 0) {
                    ++freeCount;
                }
                ++current;
            }
            if (freeCount == this.particles.length) {
                this.state = 2;
                this.release();
            }
        }
    }

    public final void paint() {
        // Draws live (status 1) and homing (status 2) rows while spawning or finishing.
        if (this.state == 0 || this.state == 1) {
            if (this.particles == null) {
                return;
            }
            int index = 0;
            while (index < this.particleCount) {
                if (this.particles[index][5] == 1 || this.particles[index][5] == 2) {
                    if (this.effectType == 18) {
                        // wrap particles around the camera inside the area plus a 64-pixel margin
                        final int wrapX = (DOSMidlet.cameraX << 16) % (this.spanX + 4194304);
                        final int wrapY = (DOSMidlet.cameraY << 16) % (this.spanY + 4194304);
                        final int drawX = this.originX + (this.spanX + this.particles[index][0] - wrapX) % (this.spanX + 4194304);
                        final int drawY = this.originY + (this.spanY + this.particles[index][1] - wrapY) % (this.spanY + 4194304);
                        if (this.originX < drawX && drawX < this.originX + this.spanX && this.originY < drawY && drawY < this.originY + this.spanY) {
                            ParticleEffect.frameSets[this.particles[index][6]].drawFrames(this.particles[index][4], ParticleEffect.images[this.particles[index][7]], drawX >> 16, drawY >> 16, 0);
                        }
                    }
                    else {
                        // Other types are stored in world space and made screen-relative by
                        // subtracting the camera.
                        final int screenX = (this.particles[index][0] >> 16) - DOSMidlet.cameraX;
                        final int screenY = (this.particles[index][1] >> 16) - DOSMidlet.cameraY;
                        ParticleEffect.frameSets[this.particles[index][6]].drawFrames(this.particles[index][4], ParticleEffect.images[this.particles[index][7]], screenX, screenY, 0);
                    }
                }
                ++index;
            }
        }
    }

    /**
     * Each step multiplies timeScale by a 16.16 value and shifts right by 16; if timeScale is 1 <<
     * 16, a step equals the stored speed.
     */
    private void moveParticles() {
        // Drift moves only the base point, which new spawns and the type-18 draw window use;
        // particles already placed are not moved by it.
        this.originX += (int)(DOSMidlet.timeScale * this.driftX >> 16);
        int index = 0;
        while (index < this.particles.length) {
            if (this.effectType != 26 && this.particles[index][5] == 1) {
                this.particles[index][3] += (int)(DOSMidlet.timeScale * this.gravity >> 16);
                final int stepX = (int)(DOSMidlet.timeScale * this.particles[index][2] >> 16);
                final int stepY = (int)(DOSMidlet.timeScale * this.particles[index][3] >> 16);
                this.particles[index][0] += stepX;
                this.particles[index][1] += stepY;
                // Type 18 replaces x with anchor [10] plus amplitude [8] >> 16 times a cosine, so
                // only vertical motion builds up. [9] counts scaled time, and with period 400 a
                // [9] of 100 gives angle 90 before adding the phase [11].
                if (this.effectType == 18) {
                    final int period = this.params[12];
                    this.particles[index][9] += (int)DOSMidlet.timeScale;
                    final int angle = this.particles[index][9] % period * 360 / period;
                    this.particles[index][0] = this.particles[index][10] + (this.particles[index][8] >> 16) * DOSMidlet.cos((angle + this.particles[index][11]) % 360);
                }
            }
            else if (this.effectType == 26 && this.particles[index][5] == 1) {
                final int stepX = (int)(DOSMidlet.timeScale * this.particles[index][2] >> 16);
                // Hop height follows sin of 180·[8]/[9], peaking when [8] is half of [9]; y is the
                // anchor [11] minus params[11] times that sine, and gravity is not applied.
                final int sine = DOSMidlet.sin(180 * this.particles[index][8] / this.particles[index][9]);
                final int lift = this.params[11] * sine;
                this.particles[index][0] += stepX;
                this.particles[index][1] = this.particles[index][11] - lift;
            }
            else if (this.effectType == 26 && this.particles[index][5] == 2) {
                // Homing interpolates from the anchors shifted down to pixels toward
                // DOSMidlet.targetX and targetY (aiming 20 above targetY), with [8] elapsed out of
                // [9].
                this.particles[index][0] = DOSMidlet.lerp(this.particles[index][10] >> 16, DOSMidlet.targetX >> 16, this.particles[index][8], this.particles[index][9]);
                this.particles[index][1] = DOSMidlet.lerp(this.particles[index][11] >> 16, (DOSMidlet.targetY >> 16) - 20, this.particles[index][8], this.particles[index][9]);
            }
            ++index;
        }
    }

    private void release() {
        // Idle plus null arrays make update and paint return early, and findFreeSlot can hand the
        // slot out again.
        this.state = 2;
        this.particles = null;
        this.params = null;
    }

    public final void pause(final boolean paused) {
        // Stores the flag that paintLayers compares against.
        this.paused = paused;
    }

    public final void beginFinish() {
        // Stops spawning; particles already alive play out, and update releases the effect once
        // every row is free.
        this.state = 1;
    }

    public final void stop() {
        // Goes idle at once, dropping all particles without letting them finish.
        this.release();
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Updates only type-22 effects.
     */
    public static void updateOverlays(final int mode) {
        int index = 0;
        while (index < ParticleEffect.POOL_SIZE) {
            if (ParticleEffect.pool[index].effectType == 22) {
                ParticleEffect.pool[index].update();
            }
            ++index;
        }
    }

    /**
     * Draws groups 0 to 3 in order, so higher groups appear on top.
     */
    public static void paintLayers(final boolean paused) {
        int layer = 0;
        while (layer < 4) {
            if (ParticleEffect.pool[layer].paused == paused) {
                int index = 0;
                while (index < ParticleEffect.POOL_SIZE) {
                    if (ParticleEffect.pool[index].group == layer) {
                        ParticleEffect.pool[index].paint();
                    }
                    ++index;
                }
            }
            ++layer;
        }
    }

    /**
     * Paints only type-22 effects.
     */
    public static void paintOverlays(final int mode) {
        int index = 0;
        while (index < ParticleEffect.POOL_SIZE) {
            if (ParticleEffect.pool[index].effectType == 22) {
                ParticleEffect.pool[index].paint();
            }
            ++index;
        }
    }

    /**
     * Returns every slot to idle, for example when all effects must vanish at once.
     */
    public static void releaseAll() {
        int index = 0;
        while (index < ParticleEffect.POOL_SIZE) {
            ParticleEffect.pool[index].release();
            ++index;
        }
    }

    public final void setDriftX(final int driftX) {
        this.driftX = driftX;
    }

    /**
     * Updates every slot; idle and released ones return at once.
     */
    public static void updateAll() {
        int index = 0;
        while (index < ParticleEffect.POOL_SIZE) {
            ParticleEffect.pool[index].update();
            ++index;
        }
    }

    static {
        // Pairs of (id, flag) for SpriteData.load, one pair per frame set, in frame-set order.
        spriteTable = new int[] { 16777553, 0, 16777554, 0, 16777555, 0, 16777556, 0, 16777557, 0, 16777558, 0, 16777562, 0, 16777559, 0, 16777560, 0, 16777561, 0, 16777563, 0, 16777579, 1, 16777580, 1, 16777581, 1, 16777576, 1, 16777577, 1, 16777578, 1, 16777573, 1, 16777574, 1, 16777575, 1, 16777569, 1, 16777570, 1, 16777571, 1, 16777572, 0, 16777583, 0 };
    }
}
