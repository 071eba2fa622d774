/**
 * Grid movement base for bodies. The committed position lives in attributes[8]/[9], while
 * posX/posY hold a scratch position that stepInDirection computes and that tryMove or checkContact
 * commits only after tile checks. Headings 0 and 1 decrease and increase x, 2 and 3 decrease and
 * increase y, 4–7 are the diagonals and 8–15 the in-between headings, each stepped from the speed
 * in counters[16] with cached components. During a check the mover's own cell on tile layer 2 is
 * cleared to -1, and the saved value is written back at wherever it ends up. setTarget starts a
 * scripted walk (state 4 with FLAG_7) that checkContact advances axis by axis, and updateState
 * counts down cooldown and runs onAiTick in state 3.
 */
public abstract class GridMover extends Body {
    protected int patience;
    protected int maxPatience;
    /**
     * Step components for diagonal and in-between headings, computed lazily by stepInDirection; -1
     * means not yet computed, and resetSpeed sets them back to -1.
     */
    private int stepSize = -1;
    private int diagSize = -1;
    private int diagStep = -1;
    /**
     * Destination of the scripted walk started by setTarget.
     */
    protected short targetX;
    protected short targetY;
    /**
     * Heading applied when the scripted walk ends.
     */
    private short targetHeading;
    /**
     * Blocked steps during the scripted walk; the walk ends when this reaches 4.
     */
    private int stuckCount;
    /**
     * Static, so every instance shares it: setTarget sets it to 1, and a finished scripted walk
     * sets it back to 0.
     */
    public static byte active = 0;
    /**
     * Decremented once per unconsumed updateState tick while above zero.
     */
    public byte cooldown = (byte) 0;
    /**
     * Optional Spawner that can veto a move in tryMove; setState drops it once its counters[13] no
     * longer matches World.level.
     */
    public Spawner blocker = null;

    /**
     * Runs only when the superclass does not consume the tick. cooldown counts down, and state 3
     * calls the subclass hook onAiTick and reports the tick as consumed.
     */
    public boolean updateState() {
        boolean consumed = super.updateState();
        if (!consumed) {
            if (cooldown > 0) {
                cooldown--;
            }
            switch (attributes[3]) {
                case 3:
                    onAiTick();
                    return true;
            }
        }
        return consumed;
    }

    /**
     * Advances the scripted walk one step per call, but only while FLAG_7 is set and the state is
     * 4.
     */
    public void checkContact() {
        super.checkContact();
        if (hasFlag(Sprite.FLAG_7)) {
            switch (attributes[3]) {
                case 4:
                    GridMover m = this;
                    // Closes x first and then y, so the path is an L. When the mover is already at
                    // the target, newDir stays 1.
                    int newDir = 1;
                    if (m.attributes[8] < m.targetX) {
                        newDir = 1;
                    } else if (m.attributes[8] > m.targetX) {
                        newDir = 0;
                    } else if (m.attributes[9] < m.targetY) {
                        newDir = 3;
                    } else if (m.attributes[9] > m.targetY) {
                        newDir = 2;
                    }
                    if (newDir != m.attributes[15]) {
                        m.setFrameAndApply((short) newDir);
                    }
                    // The heading is read back from attributes[15] after the optional
                    // setFrameAndApply.
                    short dir = m.attributes[15];
                    m.posX = m.attributes[8];
                    m.posY = m.attributes[9];
                    // The mover saves and clears its own layer-2 value so its cell cannot block
                    // its step. The value is written back at the final cell.
                    int prevAttr = TileMap.getAttribute((byte) 2, m.posX, m.posY);
                    TileMap.setTileAt((byte) 2, m.posX, m.posY, (byte) -1);
                    m.stepInDirection(dir);
                    // Clamps overshoot so the target is hit exactly: moving left from x 20 toward
                    // x 18 with speed 4 gives 16, which is raised to 18.
                    switch (dir) {
                        case 0:
                            if (m.posX < m.targetX) {
                                m.posX = m.targetX;
                                break;
                            }
                            break;
                        case 1:
                            if (m.posX > m.targetX) {
                                m.posX = m.targetX;
                                break;
                            }
                            break;
                        case 2:
                            if (m.posY < m.targetY) {
                                m.posY = m.targetY;
                                break;
                            }
                            break;
                        case 3:
                            if (m.posY > m.targetY) {
                                m.posY = m.targetY;
                                break;
                            }
                            break;
                    }
                    // A non-free tile keeps the old position and counts a stuck step; a free tile
                    // commits the new one.
                    if (TileMap.getTileKind(m.posX, m.posY) != 0) {
                        m.stuckCount++;
                        m.posX = m.attributes[8];
                        m.posY = m.attributes[9];
                    } else {
                        m.attributes[8] = m.posX;
                        m.attributes[9] = m.posY;
                    }
                    // Restored in either case, so the mover's cell is not left at -1.
                    TileMap.setTileAt((byte) 2, m.posX, m.posY, (byte) prevAttr);
                    // Ends on arrival or on the fourth blocked step: state 0, the requested final
                    // heading, FLAG_6 and FLAG_7 cleared, and the shared active flag reset.
                    if (m.stuckCount == 4 || (m.attributes[8] == m.targetX && m.attributes[9] == m.targetY)) {
                        m.setState((short) 0);
                        m.setFrameAndApply(m.targetHeading);
                        m.clearFlag(Sprite.FLAG_6);
                        if (m.hasFlag(Sprite.FLAG_7)) {
                            m.clearFlag(Sprite.FLAG_7);
                            active = (byte) 0;
                            return;
                        }
                        return;
                    }
                    return;
            }
        }
    }

    public void setState(short state) {
        super.setState(state);
        if (this.blocker != null && this.blocker.counters[13] != World.level) {
            this.blocker = null;
        }
    }

    /**
     * Empty hook for subclasses, called from updateState in state 3.
     */
    public void onAiTick() {
    }

    /**
     * Resets stuckCount and sets FLAG_6, state 4 and FLAG_7; together these make checkContact
     * advance the walk on each call.
     */
    public final void setTarget(short x, short y, short heading, boolean arriveFlag) {
        this.targetX = x;
        this.targetY = y;
        this.targetHeading = heading;
        this.stuckCount = 0;
        setFlag(Sprite.FLAG_6);
        setState((short) 4);
        setFlag(Sprite.FLAG_7);
        active = (byte) 1;
    }

    /**
     * Attempts one step in dir from attributes[8]/[9]. It commits through setPosition and returns
     * true only if the step, or a sideways slide, lands on a free tile (kind 0) and no active
     * blocker rejects it. The starting layer-2 value is saved first because canStepTo clears that
     * cell, and it is written back at the final position whether or not the mover moved.
     */
    public final boolean tryMove(int dir) {
        int prevAttr = TileMap.getAttribute((byte) 2, this.posX = this.attributes[8], this.posY = this.attributes[9]);
        boolean moved = canStepTo(dir);
        if (!moved) {
            // blocked: try sliding sideways along the obstacle
            GridMover m = this;
            int[] straight = new int[]{m.attributes[8], m.attributes[9]};
            int[] stay = new int[]{m.attributes[8], m.attributes[9]};
            int tileSize = TileMap.getTileWidth();
            short atX = m.posX;
            short atY = m.posY;
            // The slide is chosen from the current heading in attributes[15] and measured from the
            // current position; stepSize is already cached because canStepTo ran stepInDirection.
            // For headings 0–3 it is a diagonal step of stepSize toward whichever side tile, one
            // tile width away, is free; heading 0, for example, tries down-left before up-left.
            // For 4–7 it is the vertical component alone by counters[16], or else the horizontal
            // one.
            switch (m.attributes[15]) {
                case 0:
                    if (TileMap.getTileKind(atX, atY + tileSize) == 0) {
                        straight[0] = straight[0] - m.stepSize;
                        straight[1] = straight[1] + m.stepSize;
                        break;
                    }
                    if (TileMap.getTileKind(atX, atY - tileSize) == 0) {
                        straight[0] = straight[0] - m.stepSize;
                        straight[1] = straight[1] - m.stepSize;
                    }
                    break;
                case 1:
                    if (TileMap.getTileKind(atX, atY + tileSize) == 0) {
                        straight[0] = straight[0] + m.stepSize;
                        straight[1] = straight[1] + m.stepSize;
                        break;
                    }
                    if (TileMap.getTileKind(atX, atY - tileSize) == 0) {
                        straight[0] = straight[0] + m.stepSize;
                        straight[1] = straight[1] - m.stepSize;
                    }
                    break;
                case 2:
                    if (TileMap.getTileKind(atX + tileSize, atY) == 0) {
                        straight[0] = straight[0] + m.stepSize;
                        straight[1] = straight[1] - m.stepSize;
                        break;
                    }
                    if (TileMap.getTileKind(atX - tileSize, atY) == 0) {
                        straight[0] = straight[0] - m.stepSize;
                        straight[1] = straight[1] - m.stepSize;
                    }
                    break;
                case 3:
                    if (TileMap.getTileKind(atX + tileSize, atY) == 0) {
                        straight[0] = straight[0] + m.stepSize;
                        straight[1] = straight[1] + m.stepSize;
                        break;
                    }
                    if (TileMap.getTileKind(atX - tileSize, atY) == 0) {
                        straight[0] = straight[0] - m.stepSize;
                        straight[1] = straight[1] + m.stepSize;
                    }
                    break;
                case 4:
                    if (TileMap.getTileKind(straight[0], straight[1] - tileSize) == 0) {
                        straight[1] = straight[1] - m.counters[16];
                        break;
                    }
                    if (TileMap.getTileKind(straight[0] - tileSize, straight[1]) == 0) {
                        straight[0] = straight[0] - m.counters[16];
                    }
                    break;
                case 5:
                    if (TileMap.getTileKind(straight[0], straight[1] - tileSize) == 0) {
                        straight[1] = straight[1] - m.counters[16];
                        break;
                    }
                    if (TileMap.getTileKind(straight[0] + tileSize, straight[1]) == 0) {
                        straight[0] = straight[0] + m.counters[16];
                    }
                    break;
                case 6:
                    if (TileMap.getTileKind(straight[0], straight[1] + tileSize) == 0) {
                        straight[1] = straight[1] + m.counters[16];
                        break;
                    }
                    if (TileMap.getTileKind(straight[0] - tileSize, straight[1]) == 0) {
                        straight[0] = straight[0] - m.counters[16];
                    }
                    break;
                case 7:
                    if (TileMap.getTileKind(straight[0], straight[1] + tileSize) == 0) {
                        straight[1] = straight[1] + m.counters[16];
                        break;
                    }
                    if (TileMap.getTileKind(straight[0] + tileSize, straight[1]) == 0) {
                        straight[0] = straight[0] + m.counters[16];
                    }
                    break;
                // For 8–15 the slide applies the same component offsets that stepInDirection uses
                // for that heading.
                case 8:
                    straight[0] = straight[0] - m.diagStep;
                    straight[1] = straight[1] - m.diagSize;
                    break;
                case 9:
                    straight[0] = straight[0] + m.diagStep;
                    straight[1] = straight[1] - m.diagSize;
                    break;
                case 10:
                    straight[0] = straight[0] - m.diagSize;
                    straight[1] = straight[1] - m.diagStep;
                    break;
                case 11:
                    straight[0] = straight[0] + m.diagSize;
                    straight[1] = straight[1] + m.diagStep;
                    break;
                case 12:
                    straight[0] = straight[0] - m.diagStep;
                    straight[1] = straight[1] + m.diagSize;
                    break;
                case 13:
                    straight[0] = straight[0] + m.diagStep;
                    straight[1] = straight[1] + m.diagSize;
                    break;
                case 14:
                    straight[0] = straight[0] + m.diagSize;
                    straight[1] = straight[1] - m.diagStep;
                    break;
                case 15:
                    straight[0] = straight[0] - m.diagSize;
                    straight[1] = straight[1] + m.diagStep;
                    break;
            }
            // Falls back to the current position when the slide target is not free, so moved
            // becomes true only if the position actually changed.
            int[] pick = TileMap.getTileKind(straight[0], straight[1]) == 0 ? straight : stay;
            this.posX = (short) pick[0];
            this.posY = (short) pick[1];
            if (!(this.posX == this.attributes[8] && this.posY == this.attributes[9])) {
                moved = true;
            }
        }
        // An active blocker can reject even a step onto a free tile.
        if (this.blocker != null && this.blocker.isActive() && !this.blocker.canMoveTo(this, this.posX, this.posY)) {
            moved = false;
        }
        // A rejected move resets the scratch position, so the saved layer-2 value goes back to the
        // starting cell.
        if (!moved) {
            this.posX = this.attributes[8];
            this.posY = this.attributes[9];
        } else {
            setPosition(this.posX, this.posY);
        }
        TileMap.setTileAt((byte) 2, this.posX, this.posY, (byte) prevAttr);
        return moved;
    }

    /**
     * Side effect: writes -1 into layer 2 at the current cell before stepping, so callers must
     * restore it afterwards, as tryMove does. The candidate is left in posX/posY. When
     * attributes[4] is 100 the tile check is skipped and the step always succeeds.
     */
    public final boolean canStepTo(int dir) {
        TileMap.setTileAt((byte) 2, this.attributes[8], this.attributes[9], (byte) -1);
        stepInDirection(dir);
        boolean ok = true;
        if (this.attributes[4] != 100) {
            ok = TileMap.getTileKind(this.posX, this.posY) == 0;
        }
        return ok;
    }

    /**
     * Restores the working speed and marks all three cached components stale, so the next
     * stepInDirection recomputes them. If counters[16] changes without this call, the old diagonal
     * sizes stay in use.
     */
    public final void resetSpeed() {
        this.counters[16] = this.counters[15];
        this.stepSize = -1;
        this.diagSize = -1;
        this.diagStep = -1;
    }

    /**
     * Computes a candidate into posX/posY from attributes[8]/[9] and commits nothing. Each axis
     * moves only if its result stays inside the map, and the axes are checked separately, so near
     * an edge a diagonal becomes a single-axis move: heading 4 at x 3 with stepSize 6 changes only
     * y.
     */
    public final void stepInDirection(int heading) {
        this.posX = this.attributes[8];
        this.posY = this.attributes[9];
        int speed = this.counters[16];
        int mapW = TileMap.getPixelWidth();
        int mapH = TileMap.getPixelHeight();
        this.counters[16] = speed;
        // components of the step for 45 and 22.5 degree headings
        if (this.stepSize < 0) {
            this.stepSize = ((speed * 1000) / 1414) + 1;
        }
        if (this.diagSize < 0) {
            this.diagSize = ((speed * 383) / 1000) + 1;
        }
        if (this.diagStep < 0) {
            this.diagStep = ((speed * 923) / 1000) + 1;
        }
        switch (heading) {
            case 0:
                // The comparisons are strict, so a coordinate stays at least 1 after a step: with
                // speed 4, a mover at x 4 cannot step left.
                if (this.posX > speed) {
                    this.posX -= speed;
                    return;
                }
                return;
            case 1:
                if (this.posX < mapW - speed) {
                    this.posX += speed;
                    return;
                }
                return;
            case 2:
                if (this.posY > speed) {
                    this.posY -= speed;
                    return;
                }
                return;
            case 3:
                if (this.posY < mapH - speed) {
                    this.posY += speed;
                    return;
                }
                return;
            case 4:
                if (this.posY > this.stepSize) {
                    this.posY -= this.stepSize;
                }
                if (this.posX > this.stepSize) {
                    this.posX -= this.stepSize;
                    return;
                }
                return;
            case 5:
                if (this.posX < mapW - this.stepSize) {
                    this.posX += this.stepSize;
                }
                if (this.posY > this.stepSize) {
                    this.posY -= this.stepSize;
                    return;
                }
                return;
            case 6:
                if (this.posX > this.stepSize) {
                    this.posX -= this.stepSize;
                }
                if (this.posY < mapH - this.stepSize) {
                    this.posY += this.stepSize;
                    return;
                }
                return;
            case 7:
                if (this.posX < mapW - this.stepSize) {
                    this.posX += this.stepSize;
                }
                if (this.posY < mapH - this.stepSize) {
                    this.posY += this.stepSize;
                    return;
                }
                return;
            case 8:
                if (this.posX > this.diagStep) {
                    this.posX -= this.diagStep;
                }
                if (this.posY > this.diagSize) {
                    this.posY -= this.diagSize;
                    return;
                }
                return;
            case 9:
                if (this.posX < mapW - this.diagStep) {
                    this.posX += this.diagStep;
                }
                if (this.posY > this.diagSize) {
                    this.posY -= this.diagSize;
                    return;
                }
                return;
            case 10:
                if (this.posX > this.diagSize) {
                    this.posX -= this.diagSize;
                }
                if (this.posY > this.diagStep) {
                    this.posY -= this.diagStep;
                    return;
                }
                return;
            case 11:
                if (this.posX < mapW - this.diagSize) {
                    this.posX += this.diagSize;
                }
                if (this.posY < mapH - this.diagStep) {
                    this.posY += this.diagStep;
                    return;
                }
                return;
            case 12:
                if (this.posX > this.diagStep) {
                    this.posX -= this.diagStep;
                }
                if (this.posY < mapH - this.diagSize) {
                    this.posY += this.diagSize;
                    return;
                }
                return;
            case 13:
                if (this.posX < mapW - this.diagStep) {
                    this.posX += this.diagStep;
                }
                if (this.posY < mapH - this.diagSize) {
                    this.posY += this.diagSize;
                    return;
                }
                return;
            case 14:
                if (this.posX < mapW - this.diagSize) {
                    this.posX += this.diagSize;
                }
                if (this.posY > this.diagStep) {
                    this.posY -= this.diagStep;
                    return;
                }
                return;
            case 15:
                if (this.posX > this.diagSize) {
                    this.posX -= this.diagSize;
                }
                if (this.posY < mapH - this.diagStep) {
                    this.posY += this.diagStep;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
