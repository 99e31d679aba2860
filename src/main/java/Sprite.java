import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames side by side. refX, refY is the point of a frame that lands on
 * the x, y it is drawn at.
 */
public final class Sprite
{
  private Image image;
  public int frames;
  /** One frame's width */
  public int width;
  private int height;
  private int refX;
  private int refY;

  public Sprite(String file, int frames, int refX, int refY)
  {
    image = GameData.loadImage(file);
    this.frames = frames;
    width = image.getWidth() / frames;
    height = image.getHeight();
    this.refX = refX;
    this.refY = refY;
  }

  /** Draws one frame, leaving the caller's clip alone. */
  public void drawFrame(int frame, Graphics g, int x, int y)
  {
    g.drawRegion(image, frame * width, 0, width, height, 0, x - refX, y - refY, Graphics.TOP | Graphics.LEFT);
  }

  /** Draws the frame the frame counter has reached, so multi-frame pieces animate. */
  public void draw(Graphics g, int x, int y)
  {
    drawFrame(GameData.frame % frames, g, x, y);
  }
}
