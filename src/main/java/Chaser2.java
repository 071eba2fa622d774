/*
 * An enemy that walks to the centre of its bounds, then roams, charges or attacks a target that it
 * re-acquires each tick while in states 0, 3, 5 and 10. initFrame copies tuning values from
 * attributes into counters and computes the home point. onAiTick walks home until arrived turns
 * true. After that, onIdle, onAiTick and updateState switch among roaming (3), states 5 and 10
 * when the target is within its ranges, and 11 and 12, which wait for the animation and return to
 * 0 or 3. onAttack either fires a projectile or strikes, depending on the shot count in
 * counters[62], and reloads shotsLeft from it when the animation ends.
 */
import javax.microedition.lcdui.Graphics;

public final class Chaser2 extends MovingSprite {
    private boolean arrived = false;
    private int homeX = 0;
    private int homeY = 0;
    /**
     * Passed to setFrames by the constructor: thirteen rows of four frame indices each.
     */
    private static short[][] FRAME_TABLE = {
            {3, 3, 4, 5},
            {3, 3, 4, 5},
            {3, 3, 4, 5},
            {6, 6, 7, 8},
            {6, 6, 7, 8},
            {9, 9, 10, 11},
            {0, 0, 1, 2},
            {3, 3, 4, 5},
            {12, 12, 13, 14},
            {6, 6, 7, 8},
            {6, 6, 7, 8},
            {15, 15, 16, 17},
            {18, 18, 19, 20}};

    /**
     * A fresh 64-slot counters array is allocated before super.initFrame and then filled from
     * attributes. The pairs 57/58 and 59/60 are the range arguments read by inChargeRange and
     * onIdle, 62 is the shot count read by onIdle and onAttack, and 16 is the step length used for
     * movement and for the arrival test. homeX and homeY become the midpoint of the clamped
     * bounds, which onAiTick walks to before arrived turns true.
     */
    public final void initFrame() {
        this.counters = new int[64];
        super.initFrame();
        this.counters[17] = this.attributes[39];
        this.counters[18] = this.attributes[40];
        this.counters[59] = this.attributes[32];
        this.counters[60] = this.attributes[31];
        this.counters[57] = this.attributes[30];
        this.counters[58] = this.attributes[29];
        this.counters[15] = this.attributes[26];
        // counters[16] is the working speed, reset from counters[15] by resetSpeed.
        this.counters[16] = this.counters[15];
        this.counters[61] = this.attributes[41];
        this.counters[5] = this.attributes[27];
        this.counters[6] = this.counters[5];
        this.counters[10] = this.attributes[28];
        this.counters[62] = this.attributes[42];
        this.counters[22] = this.attributes[35];
        this.counters[23] = this.attributes[34];
        this.counters[21] = this.attributes[33];
        this.counters[24] = this.attributes[37];
        this.counters[25] = this.attributes[38];
        this.counters[12] = this.attributes[36];
        this.counters[63] = this.attributes[20];
        this.initialized = true;
        short[] bounds = GameUtil.clampBounds(getBounds());
        this.homeX = GameUtil.midpoint(bounds[0], bounds[2]);
        this.homeY = GameUtil.midpoint(bounds[1], bounds[3]);
    }

    public Chaser2() {
        setFrames(Chaser2.FRAME_TABLE);
    }

    /**
     * The target is refreshed only in states 0, 3, 5 and 10, and before the superclass runs. The
     * local switch for 10, 11 and 12 runs only when super.updateState did not consume the tick.
     */
    public final boolean updateState() {
        if (isState((short) 0) || isState((short) 3) || isState((short) 5) || isState((short) 10)) {
            this.target = findTarget();
        }
        if (!super.updateState()) {
            switch (this.attributes[3]) {
                case 10:
                    Chaser2 c = this;
                    // Faces the target on the first tick of the charge and again whenever the
                    // animation goes idle. In between, the heading in attributes[15] stays fixed,
                    // so the charge runs straight.
                    if (c.tickCount == 1 || c.isIdle()) {
                        c.setFrameAndApply(c.directionTo(c.target, 0));
                    }
                    boolean moved = c.tryMove(c.attributes[15]);
                    // The charge ends through state 11 as soon as the target leaves charge range
                    // or tryMove reports no movement, for example against a wall.
                    if (!c.inChargeRange() || !moved) {
                        c.setState((short) 11);
                    }
                    return true;
                case 11:
                    // State 11 waits for the animation to finish and then returns to 0; state 12
                    // below does the same but returns to 3.
                    Enemy e = this;
                    if (e.isIdle()) {
                        e.setState((short) 0);
                    }
                    return true;
                case 12:
                    Enemy e2 = this;
                    if (e2.isIdle()) {
                        e2.setState((short) 3);
                    }
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * An attack is chosen only after arriving home. A target inside the 59/60 range gives state 5.
     * Otherwise a target in charge range gives 5 when shots are configured (counters[62] > 0), or
     * 10 to charge. Every other case falls through to state 3.
     */
    public final void onIdle() {
        if (this.arrived) {
            Chaser2 c = this;
            if (GameUtil.inRange(DirectionTable.angleAt(c.attributes[15]), c.attributes[8], c.attributes[9], c.counters[59], c.counters[60], c.target.attributes[8], c.target.attributes[9])) {
                setState((short) 5);
                return;
            } else if (inChargeRange()) {
                if (this.counters[62] > 0) {
                    setState((short) 5);
                } else {
                    setState((short) 10);
                }
                return;
            }
        }
        setState((short) 3);
    }

    /**
     * Before arrival it steps toward home each tick. arrived becomes true only when both axis
     * distances are below the step length counters[16]: with a step of 4, an offset of (3, 2)
     * counts as arrived but (4, 0) does not. After arrival it charges when the target is in range,
     * or, when idle, takes one step on a heading from randomInt(4) and sets wanderDelay to 10.
     */
    public final void onAiTick() {
        if (!this.arrived) {
            setFrameAndApply(directionTo(this.homeX, this.homeY, 0));
            tryMove(this.attributes[15]);
            this.arrived = Math.abs(this.homeX - this.attributes[8]) < this.counters[16] && Math.abs(this.homeY - this.attributes[9]) < this.counters[16];
        } else if (inChargeRange()) {
            setState((short) 10);
        } else if (isIdle()) {
            setFrameAndApply((short) GameUtil.randomInt(4));
            tryMove(this.attributes[15]);
            this.wanderDelay = 10;
        }
    }

    /**
     * After the superclass starts a path, state 11 is forced so the enemy drops back to 0 once
     * idle, and the frame is set to face the player.
     */
    public final void beginPath() {
        super.beginPath();
        setState((short) 11);
        setFrameIndex(directionTo(World.player, 0));
    }

    /**
     * frameOffset[1] advances by the tick rate only while not stopped and the rate is positive. On
     * the action frame the enemy faces the target and then either shoots or strikes. When the
     * animation ends, shotsLeft is reloaded from counters[62] and state 12 leads back to 3.
     */
    public final void onAttack() {
        super.onAttack();
        if (!isStopped() && getTickRate() > 0) {
            this.frameOffset[1] += getTickRate();
        }
        if (isActionFrame()) {
            faceTarget(this.target);
            if (this.counters[62] > 0) {
                short[] targetPos = spawnPoint();
                // Angle from the spawn point to the target's position with 18 subtracted from its
                // y. It is passed to the projectile as is and also reduced through sectorFor and
                // mapDirection for another argument.
                int angle = GameUtil.angleOf(this.target.attributes[8] - targetPos[0], (this.target.attributes[9] - 18) - targetPos[1]);
                Projectile.spawn(null, 5, this.attributes[6], Projectile.mapDirection(DirectionTable.sectorFor(angle, 2)) + 21, -1, targetPos[0], targetPos[1], 0, 0, angle, 13, this.counters[17] + this.counters[19], this, false);
            } else {
                strike(target);
            }
        }
        if (isIdle()) {
            this.shotsLeft = (short) this.counters[62];
            setState((short) 12);
        }
    }

    /**
     * knockBack runs on every tick. Once past the first tick and idle, the enemy returns to state
     * 0 and pathTimer is zeroed.
     */
    public final void onRecover() {
        knockBack();
        if (tickCount > 1 && isIdle()) {
            setState((short) 0);
            this.pathTimer = 0;
        }
    }

    /**
     * Writes -1 into tile layer 2 at the final position, the same value GridMover writes to vacate
     * a cell.
     */
    public final void onEnd() {
        super.onEnd();
        TileMap.setTileAt((byte) 2, this.attributes[8], this.attributes[9], (byte) -1);
    }

    public final SpriteAnimation drawSprite(Graphics g, int x, int y) {
        SpriteAnimation anim = super.drawSprite(g, x, y);
        return anim;
    }

    /**
     * Same test as the first check in onIdle but with the counters[57]/[58] pair and the angle of
     * the current heading. It dereferences target, so a target must already be set.
     */
    private boolean inChargeRange() {
        return GameUtil.inRange(DirectionTable.angleAt(this.attributes[15]), this.attributes[8], this.attributes[9], this.counters[57], this.counters[58], this.target.attributes[8], this.target.attributes[9]);
    }

}
