/*
 * Creates the game world and the intro screen on the first start only, and keeps the midlet and
 * world in static fields that other code reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
  public static CMIDlet instance;

  public static World gameState;

  public CMIDlet()
  {
    CMIDlet.instance = this;
  }

  public void startApp()
  {
    // A later startApp call, such as a resume after pauseApp, finds the world already set and
    // builds nothing new.
    if (CMIDlet.gameState == null)
    {
      CMIDlet.gameState = World.createInstance();
      new IntroCanvas();
    }
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    CMIDlet.instance.notifyDestroyed();
    CMIDlet.instance = null;
    CMIDlet.gameState = null;
  }

  public static final void showCanvas(Canvas canvas)
  {
    // Needs instance to be set, so it only works between construction and destroyApp.
    Display.getDisplay(CMIDlet.instance).setCurrent(canvas);
  }
}
