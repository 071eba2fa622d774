/**
 * Sprite that turns to face the player and marks itself on contact. The constructor installs its
 * frame table, and initFrame copies attributes 16 and 17 into counters 5 and 6 before the base
 * setup. When the base class does not handle the tick and the state is 3 to 6, updateState picks
 * state 5 or 6 by comparing y with the player if attributes[15] is 2 or 3, otherwise 4 or 3 by
 * comparing x. It always returns false. checkContact sets FLAG_4 and FLAG_2000 on overlap with the
 * player or when Flags.values[counters[5]] is positive, and updateState clears FLAG_4 again once
 * apart if counters[6] is positive.
 */
public final class ChaserSprite extends Sprite
{
  private static short[][] frameTable = { { 2, 2, 0, 1 }, { 2, 2, 0, 1 }, new short[0], {3}, {4}, {5}, {6} };

  public ChaserSprite()
  {
    this.setFrames(frameTable);
  }

  public final void initFrame()
  {
    this.counters = new int[7];

    this.counters[5] = this.attributes[16];
    this.counters[6] = this.attributes[17];

    super.initFrame();
  }

  public final boolean updateState()
  {
    if ((!this.overlaps(World.player)) && (this.counters[6] > 0))
    {
      this.clearFlag(Sprite.FLAG_4);
    }

    if (!super.updateState())
    switch (this.attributes[3])
    {
      case 3:
      case 4:
      case 5:
      case 6:
        ChaserSprite sprite = this;

        int newState;

        if ((sprite.attributes[15] == 2) || (sprite.attributes[15] == 3))
        {
          if (sprite.attributes[9] > World.player.attributes[9])
          {
            newState = 5;
          }
          else
          {
            newState = 6;
          }
        }
        else if (sprite.attributes[8] > World.player.attributes[8])
        {
          newState = 4;
        }
        else
        {
          newState = 3;
        }

        if (sprite.prevState != newState)
        {
          sprite.setState((short) newState);
        }

        break;
    }

    return false;
  }

  public final void checkContact()
  {
    Sprite sprite = this;

    if (((sprite.counters[5] <= 0) || (Flags.values[sprite.counters[5]] <= 0)) && (!sprite.overlaps(World.player)))
    {
      return;
    }

    sprite.setFlag(Sprite.FLAG_4);

    sprite.setFlag(Sprite.FLAG_2000);
  }
}
