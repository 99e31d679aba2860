/*
 * Stand-in for the operator's billing service, which can't be had here. Every request is
 * answered unpaid: done becomes true and owned stays false. Only a test's own call sets owned.
 */
public class Burst
{
  /** One per purchase level, 0 to 3 */
  public boolean[] owned = new boolean[4];
  /** The request has been answered */
  public boolean done = false;

  public Burst(GameScreen screen)
  {
  }

  public void begin(int level)
  {
    done = true;
  }

  public void finish()
  {
    done = false;
  }
}
