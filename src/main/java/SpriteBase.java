/**
 * Holds an Enemy link and a cell array. The constructor calls the subclass's setup().
 */
public abstract class SpriteBase
{
  public Enemy parent;

  public int[] cells = null;

  public SpriteBase()
  {
    setup();
  }

  protected abstract void setup();
}
