/*
 * Runs a scripted step for an enemy. checkContact tests a trigger each tick until it marks the
 * sprite finished, then beginPath starts up to three parts. These are an effect drawn through the
 * shared Sprite.sharedEffect in onFrame, a wait in drawSprite for the sprite's own animation to
 * reach its last frame, and a walk along a tile path in state 9, driven by updateState from
 * DataTables.seqEdges and indexTable. Bits in stateFlags record that the effect and the animation
 * are done, and tryFinishStep ends the step once both are set. initFrame must run first, because
 * every other method reads counters 0x30 to 0x38.
 */
import javax.microedition.lcdui.Graphics;

public abstract class MovingSprite extends Enemy
{
  /**
   * -1 means no countdown. Triggers 1 and 4 load it, and checkContact counts it down to zero.
   */
  private int pauseTicks = -1;

  /**
   * Once true, checkContact stops testing triggers. onRemoved and isFinished read it.
   */
  private boolean finished = false;

  /**
   * True while drawSprite waits for the image set from counters[0x35] to reach its last frame.
   */
  private boolean awaitingAnimation = false;
  private boolean effectPlaying = false;

  /**
   * Bank returned by the latest sharedEffect render, checked on the next frame.
   */
  private SpriteAnimation effectBank = null;
  // bit 0: effect step done, bit 1: animation step done
  private int stateFlags = 0;

  /**
   * Makes sure the path is set up at most once for each instance.
   */
  private boolean pathStarted = false;
  /**
   * Layout: [0] segment, [1] segment count, [2] passes left, [3] point, [4] indexTable row, [5]
   * and [6] tile-centre origin, [7] and [8] step per tick, [9] done flag, [10] image at start,
   * [11] image for the segment.
   */
  private short[] pathData;

  public void initFrame()
  {
    super.initFrame();

    // 0x30 is the trigger kind, 0x31 the finish mode, 0x32 (50) the wait ticks or flag index, 0x33
    // (51) the id of a watched sprite, 0x35 the image, 0x36 and 0x37 the effect bank and frame,
    // and 0x38 the path id (negative for none).
    this.counters[0x30] = this.attributes[0x10];
    this.counters[0x31] = this.attributes[0x11];
    this.counters[0x32] = this.attributes[0x12];
    this.counters[0x33] = this.attributes[0x13];
    this.counters[0x34] = this.attributes[0x14];
    this.counters[0x35] = this.attributes[0x15];
    this.counters[0x36] = this.attributes[0x16];
    this.counters[0x37] = this.attributes[0x17];
    this.counters[0x38] = this.attributes[0x18];
  }

  public SpriteAnimation drawSprite(Graphics g, int x, int y)
  {
    SpriteAnimation bank = super.drawSprite(g, x, y);

    if (this.awaitingAnimation)
    {
      MovingSprite sprite = this;
      SpriteAnimation targetBank = sprite.getActiveAnimation();

      // A null bank counts as done, so a sprite with no animation cannot stall the step.
      if (((targetBank != null) && (targetBank.isAtLast(sprite.counters[0x35], sprite.frameOffset))) || (targetBank == null))
      {
        sprite.awaitingAnimation = false;

        sprite.stateFlags |= 0x2;

        sprite.tryFinishStep();
      }
    }

    return bank;
  }

  private boolean tryFinishStep()
  {
    // The step finishes only when both bits are set, meaning the effect and the animation are
    // both done.
    if (this.stateFlags == 0x3)
    {
      // Finish mode 1 runs only once, because FLAG_2000 guards it. It returns the sprite to state
      // 0. The method still returns true on every later call.
      if ((this.counters[0x31] == 1) && (!this.hasFlag(Sprite.FLAG_2000)))
      {
        this.setFlag(Sprite.FLAG_4);

        this.setFlag(Sprite.FLAG_2000);
        this.setState((short) 0);
      }

      return true;
    }

    return false;
  }

  public void beginPath()
  {
    // The effect needs both bank 0x36 and frame 0x37 to be non-negative. If either is negative, the
    // effect bit is set at once so it cannot block the finish.
    this.effectPlaying = ((this.counters[0x36] >= 0) && (this.counters[0x37] >= 0) && ((this.stateFlags & 0x1) == 0));

    if (!this.effectPlaying)
    {
      this.stateFlags |= 0x1;
    }

    // The wait starts only when an image index is given and the animation bit is clear. setImage
    // shows that image for drawSprite to watch.
    this.awaitingAnimation = ((this.counters[0x35] >= 0) && ((this.stateFlags & 0x2) == 0));

    if (this.awaitingAnimation)
    {
      this.setImage((short) this.counters[0x35]);
      this.setFlag(Sprite.FLAG_4);
    }
    else
    {
      this.stateFlags |= 0x2;
    }

    if ((!pathStarted) && (this.counters[0x38] >= 0))
    {
      int pathId = this.counters[0x38];
      MovingSprite sprite = this;

      if (sprite.pathData == null)
      {
        // Allocated once and reused by every later setupPath call.
        sprite.pathData = new short[0xc];
      }

      sprite.setupPath(pathId, 0, 1);
      // The number of passes is read from column 1 of the current segment's entry, and only when
      // the path starts.
      sprite.pathData[2] = DataTables.seqEdges[pathId][sprite.pathData[0]][1];

      sprite.pathData[9] = 0;
      sprite.pathData[10] = sprite.attributes[7];

      // State 9 passes movement to updateState.
      sprite.setState((short) 0x9);

      pathStarted = true;
    }
  }

  public final void onFrame()
  {
    super.onFrame();

    MovingSprite sprite = this;

    if (sprite.effectPlaying)
    {
      if (Sprite.sharedEffect == null)
      {
        // One object serves every moving sprite, so bank and frame are overwritten before each
        // render.
        Sprite.sharedEffect = new SpriteObject();
      }

      Sprite.sharedEffect.bankIndex = sprite.counters[0x36];
      Sprite.sharedEffect.frameIndex = sprite.counters[0x37];

      // effectBank comes from the previous frame's render, so completion is detected one frame
      // after the last frame is drawn.
      if (sprite.effectBank != null && sprite.effectBank.isAtLast(sprite.counters[0x37], Sprite.sharedEffect.getFrameData()))
      {
        sprite.setFlag(Sprite.FLAG_4);
        sprite.effectPlaying = false;
        sprite.stateFlags |= 0x1;
        sprite.tryFinishStep();
        return;
      }

      // Drawn at the sprite's world position minus the camera offset.
      Sprite.sharedEffect.renderAt(
        sprite.attributes[8] - Camera.getCameraX(),
        sprite.attributes[9] - Camera.getCameraY());

      sprite.effectBank = Sprite.sharedEffect.getBank();
    }
  }

  public boolean updateState()
  {
    if (!super.updateState())
    {
      switch (this.attributes[0x3])
      {
        case 9:
          MovingSprite sprite = this;

          if (sprite.pathData != null)
          {
            // Switches to the current segment's image whenever it differs.
            if (sprite.attributes[7] != sprite.pathData[11])
            {
              sprite.setImage(sprite.pathData[11]);
            }

            short[][] indexTable = DataTables.indexTable;

            int passed = 0;

            // The target is the origin plus the offset pair at point index pathData[3]. For
            // example, point 2 reads row entries 4 and 5.
            int curX = sprite.pathData[5] + indexTable[sprite.pathData[4]][sprite.pathData[3] << 1];
            int curY = sprite.pathData[6] + indexTable[sprite.pathData[4]][(sprite.pathData[3] << 1) + 1];

            int startTileX = curX / TileMap.getTileWidth();
            int startTileY = curY / TileMap.getTileHeight();

            short oldX = sprite.attributes[8];
            short oldY = sprite.attributes[9];

            // lift the sprite off its tile while it moves, then put it back at the new spot
            int tileType = TileMap.getAttribute((byte) 2, oldX, oldY);
            TileMap.setTileAt((byte) 2, oldX, oldY, (byte) -1);

            sprite.attributes[8] += sprite.pathData[7];
            sprite.attributes[9] += sprite.pathData[8];

            // A tile of non-zero kind blocks the move, so the sprite stays where it was.
            if (TileMap.getTileKind(sprite.attributes[8], sprite.attributes[9]) != 0)
            {
              sprite.attributes[8] = oldX;
              sprite.attributes[9] = oldY;
            }

            TileMap.setTileAt((byte) 2, sprite.attributes[8], sprite.attributes[9], (byte) tileType);

            int endTileX = sprite.attributes[8] / TileMap.getTileWidth();
            int endTileY = sprite.attributes[9] / TileMap.getTileHeight();

            // The point counts as reached once the sprite stands in the target's tile. For
            // example, with a tile width of 16, a target at x 40 and a sprite at x 35 are both in
            // tile 2.
            passed = (endTileX == startTileX && endTileY == startTileY) ? 1 : 0;

            if (passed != 0)
            {
              // Each point takes two row entries. After the last point, a pass is used up. Once no
              // passes are left, the next segment starts, or done is set after the last segment.
              // Restarts begin at point 1.
              int count = indexTable[sprite.pathData[4]].length >> 1;

              if (sprite.pathData[3] + 1 >= count)
              {
                if (--sprite.pathData[2] <= 0)
                {
                  if (sprite.pathData[0] + 1 >= sprite.pathData[1])
                  {
                    sprite.pathData[9] = 1;
                  }
                  else
                  {
                    sprite.setupPath(sprite.counters[0x38], sprite.pathData[0] + 1, 1);
                  }
                }
                else
                {
                  sprite.setupPath(sprite.counters[0x38], sprite.pathData[0], 1);
                }
              }
              else
              {
                sprite.setupPath(sprite.counters[0x38], sprite.pathData[0], sprite.pathData[3] + 1);
              }
            }

            // Done takes effect only once the sprite is idle. It then drops the path id and
            // returns to state 0.
            if ((sprite.pathData[9] == 1) && (sprite.isIdle()))
            {
              sprite.counters[0x38] = -1;
              sprite.setState((short) 0);
            }
          }

          // State 9 is always handled here, so it never falls through to the caller.
          return true;
      }

      return false;
    }

    return true;
  }

  public void checkContact()
  {
    super.checkContact();

    MovingSprite sprite = this;

    // Once both bits are set, triggers are no longer tested.
    if (sprite.tryFinishStep())
    {
      return;
    }

    if (sprite.finished)
    {
      return;
    }

    if (sprite.pauseTicks > 0)
    {
      sprite.pauseTicks--;

      if (sprite.pauseTicks <= 0)
      {
        sprite.finished = true;
      }

      return;
    }

    // The trigger kinds are: 0 finishes at once, 1 waits for the watched sprite (kind 98) to reach
    // state 3, 2 waits until the sprite is on screen, 3 waits until the watched sprite is dead, 4
    // waits a number of ticks, 5 waits until a flag is non-negative, and 6 never finishes.
    switch (sprite.counters[0x30])
    {
      case 0:
        sprite.finished = true;
        break;

      case 1:
        MovingSprite awaited = (MovingSprite) World.getSprite(sprite.counters[51]);

        if ((awaited == null) || (World.objectKinds[awaited.attributes[0]] != 98) || (awaited.attributes[3] != 3))
        {
          break;
        }

        if (sprite.counters[50] > 0)
        {
          // A positive wait defers finishing to the countdown above.
          sprite.pauseTicks = (short) sprite.counters[50];
        }
        else
        {
          sprite.finished = true;
        }
        break;

      case 2:
        if (GameUtil.boxesOverlap(Camera.getViewBounds(), sprite.getBounds()))
        {
          sprite.finished = true;
        }
        break;

      case 3:
        MovingSprite watched = (MovingSprite) World.getSprite(sprite.counters[51]);

        if ((watched != null) && (watched.hasFlag(Sprite.FLAG_DEAD)))
        {
          sprite.finished = true;
        }
        break;

      case 4:
        sprite.pauseTicks = sprite.counters[50];
        // A wait of zero or less finishes at once, as in case 1.
        if (sprite.pauseTicks <= 0)
        {
          sprite.finished = true;
        }
        break;

      case 5:
        if (Flags.values[sprite.counters[50]] >= 0)
        {
          sprite.finished = true;
        }
        break;

      case 6:
        sprite.finished = false;
        break;
    }

    if (sprite.finished)
    {
      // This runs only in the call where a trigger sets finished, because later calls return early
      // above.
      sprite.beginPath();
    }
  }

  public void onRemoved()
  {
    super.onRemoved();

    // A sprite removed while idle and unfinished counts as finished. It resets World.elapsedTime
    // and lets the current Spawner try to finish.
    if ((this.isIdle()) && (!this.finished))
    {
      this.finished = true;

      World.elapsedTime = 0L;

      if (Spawner.current != null)
      {
        Spawner.current.tryFinish();
      }
    }

    // Sprite.sharedEffect is a shared static that is cleared here, so the next moving sprite creates a
    // fresh one.
    Sprite.sharedEffect = null;
  }

  public final boolean isFinished()
  {
    return this.finished;
  }

  private void setupPath(int path, int segmentIndex, int pointIndex)
  {
    this.pathData[1] = (short) DataTables.seqEdges[path].length;
    this.pathData[0] = (short) segmentIndex;
    this.pathData[4] = DataTables.seqEdges[path][this.pathData[0]][0];
    this.pathData[3] = (short) pointIndex;

    // Snaps to the centre of the sprite's tile. For example, with a tile width of 16, x 37 gives
    // 2*16+8 = 40.
    this.pathData[5] = (short) ((this.attributes[8] / TileMap.getTileWidth()) *
      TileMap.getTileWidth() + (TileMap.getTileWidth() >> 1));

    this.pathData[6] = (short) ((this.attributes[9] / TileMap.getTileHeight()) * 
      TileMap.getTileHeight() + (TileMap.getTileHeight() >> 1));

    int testX = this.pathData[5] + DataTables.indexTable[this.pathData[4]][this.pathData[3] << 1];
    int testY = this.pathData[6] + DataTables.indexTable[this.pathData[4]][(this.pathData[3] << 1) + 1];

    // Faces the sprite toward the target point before the step vector is computed.
    short direction = this.directionTo(testX, testY, 0);

    // A direction of 15 leaves the frame unchanged.
    if (direction != 15)
    {
      this.setFrameAndApply(direction);
    }

    // The target is snapped to its tile centre, so the heading aims at the centre.
    testX = ((testX / TileMap.getTileWidth()) * TileMap.getTileWidth() + (TileMap.getTileWidth() >> 1));
    testY = ((testY / TileMap.getTileHeight()) * TileMap.getTileHeight() + (TileMap.getTileHeight() >> 1));

    int angle = GameUtil.angleOf(testX - this.attributes[8], -(testY - this.attributes[9]));

    this.pathData[7] = (short) (GameUtil.polarX(this.counters[0x10], angle));
    this.pathData[8] = (short) (-GameUtil.polarY(this.counters[0x10], angle));

    // Column 2 of the segment entry is the image shown while walking it.
    this.pathData[11] = DataTables.seqEdges[this.counters[0x38]][this.pathData[0]][2];
  }
}
