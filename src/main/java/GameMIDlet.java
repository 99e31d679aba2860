/*
 * Builds one DragRace for this MIDlet on the first startApp, shows it and calls its start on every
 * startApp, while exitGame ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
  private DragRace game = null;

  protected void startApp()
  {
    if (game == null)
    {
      game = new DragRace(this);
    }
    Display.getDisplay(this).setCurrent(game);
    game.start();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  /** Called by the menu's quit entry */
  public void exitGame()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}
