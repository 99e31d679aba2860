import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet as the phone does, under MicroEmulator's headless mode, and drives the
 * DragRace it shows with keys and frames. The game's own frame thread is stopped, so each frame
 * runs here as GameScreen.run() does.
 */
public class Phone
{
  public static final int SOFT1 = 21;
  public static final int SOFT2 = 22;

  public MIDlet midlet;
  public DragRace game;
  private Graphics screen;

  public Phone() throws Exception
  {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        "--device", "phone/device.xml", "GameMIDlet"});
    // The MIDlet starts on the emulator's own thread
    for (int wait = 0; game == null && wait < 100; wait++)
    {
      Thread.sleep(50);
      midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet instanceof GameMIDlet && Display.getDisplay(midlet).getCurrent() instanceof DragRace)
      {
        game = (DragRace) Display.getDisplay(midlet).getCurrent();
      }
    }
    game.stop();
    screen = Image.createImage(176, 208).getGraphics();
    Thread.sleep(120);
  }

  /** One frame, as run() does it */
  public void frame()
  {
    GameData.frame++;
    if (GameData.frame == 120) GameData.frame = 0;
    game.paint(screen);
  }

  public void frames(int n)
  {
    for (int i = 0; i < n; i++) frame();
  }

  /** A tap shorter than a frame, the frame that sees it, then one more as a hand is never quicker */
  public void tap(int keyCode)
  {
    game.keyPressed(keyCode);
    game.keyReleased(keyCode);
    frames(2);
  }

  /**
   * A tap whose frame draws with the screen's own method and not through paint, which swallows
   * exceptions, so one thrown while drawing fails the test
   */
  public void tapInto(int keyCode, Consumer<Graphics> screenPaint)
  {
    game.keyPressed(keyCode);
    game.keyReleased(keyCode);
    screenPaint.accept(screen);
    frame();
  }

  /** Through both logos and the title to the main menu */
  public void toMenu()
  {
    tap(Canvas.KEY_NUM1);
    tap(Canvas.KEY_NUM1);
    tap(Canvas.KEY_NUM1);
  }

  /** From the main menu through new/continue to the stage map */
  public void toMap()
  {
    fire();
    fire();
  }

  /** Runs frames until the screen leaves state, at most limit of them */
  public void framesWhile(int state, int limit)
  {
    for (int i = 0; i < limit && game.state == state; i++) frame();
  }

  public int key(int gameAction)
  {
    return game.getKeyCode(gameAction);
  }

  public void fire()
  {
    tap(key(Canvas.FIRE));
  }
}
