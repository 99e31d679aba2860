/*
 * Runs the front end of a full-screen MIDP game on a 176x208 canvas: logo, title, main menu,
 * new-or-continue choice, options, tabbed help, pause, a stage map, a car garage and a purchase
 * flow. A thread started by start() repaints about every 50 ms and moves GameData.frame through
 * 0..119, which the paint methods use for blinking and timers. keyPressed and keyReleased turn
 * device keys into the bit masks heldKeys and pressedKeys. Most paint methods read those masks
 * first, may call setState to change screen, and then draw. setState loads or drops images for
 * some states and always clears the keys, so a press does not carry into the next screen. Options,
 * player progress and the count of unlocked cars are kept as small byte records through
 * GameData.record under "option", "player" and "carmax".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Canvas implements CommandListener, Runnable
{
  /**
   * Logical screen size. The full-screen fills and the centring arithmetic come from these values:
   * width >> 1 is 88 and height >> 1 is 104.
   */
  private static final int SCREEN_WIDTH = 176;
  private static final int SCREEN_HEIGHT = 208;

  // Bit numbers in heldKeys / pressedKeys
  private static final byte KEY_NUM0 = 0;
  /**
   * Directions and fire use bits 10 to 14, set from getGameAction. Digits 0-9 use bits 0-9, star
   * uses 15 and pound uses 16. keyPressed and keyReleased write these shifts as literals, so a
   * change here must be repeated there.
   */
  private static final byte KEY_LEFT = 10;
  private static final byte KEY_UP = 11;
  private static final byte KEY_RIGHT = 12;
  private static final byte KEY_DOWN = 13;
  protected static final byte KEY_FIRE = 14;
  private static final byte KEY_STAR = 15;
  protected static final byte KEY_SOFTKEY1 = 17; // key code 21
  protected static final byte KEY_SOFTKEY2 = 18; // key code 22
  private static final byte KEY_SOFTKEY3 = 19; // key code 20

  // Screen states
  protected static final byte STATE_LOAD_RACE = 1;
  /**
   * Only STATE_MENU, STATE_PLAYING and STATE_BOSS_SELECT make setState load or release images. The
   * other values only select which screen is painted.
   */
  protected static final byte STATE_LOGO = 2;
  protected static final byte STATE_MENU = 3;
  protected static final byte STATE_PLAYING = 4;
  protected static final byte STATE_BOSS_SELECT = 5;
  protected static final byte STATE_HELP = 6;
  protected static final byte STATE_OPTIONS = 7;
  protected static final byte STATE_GARAGE = 8;
  protected static final byte STATE_PAUSE = 9;
  protected static final byte STATE_TITLE = 11;
  protected static final byte STATE_START_GAME = 12;
  protected static final byte STATE_RACE_INTRO = 13;
  protected static final byte STATE_PURCHASE = 18;

  /**
   * Guards the menu's continue entry. handleMenuSelect returns to STATE_PLAYING from entry 1 only
   * while this is true, and paintMenu draws frame 5 for that entry otherwise.
   */
  public boolean ready = false;
  public GameMIDlet midlet = null;
  public Font font;
  public byte state = 0;
  
  public long frameTime;
  public int heldKeys = 0; // Captures keys pressed/released events, if a bit is set, then its key is pressed.
  public int pressedKeys = 0; // Keeps track of keys pressed (to know which to clear,  but still honour key pressed)
  private Image logoImage = null;
  /**
   * Per-frame counter for the logo sequence. Step 0 loads the first logo, step 25 loads the
   * second, and 50 or more leaves for the title.
   */
  private byte logoStep = 0;
  
  public Image menuOverlay = null;
  private Image menuBackground = null;
  private Sprite menuWord = null;
  /**
   * Selected main-menu entry as handleMenuSelect reads it: 0 start, 1 continue, 2 options, 3 help,
   * 4 quit.
   */
  public byte menuIndex = 0;
  
  public byte loadStep = 0;
  
  public boolean raceLoaded = false;
  
  public byte bossIndex = 0;
  
  public byte playerScore = 0;
  public byte opponentScore = 0;
  public Image selectBack = null;
  public Image shopImage = null;
  public Sprite arrowSprite = null;
  public Sprite canMapSprite = null;
  public Sprite mapSprite = null;
  
  public Image bossImage = null;
  public Image playerImage = null;
  /**
   * On the start-game screen, true means the continue entry is highlighted and a saved record is
   * kept instead of fresh data.
   */
  public boolean continueSelected = false;
 
  // Garage
  public byte carIndex;
  /**
   * Frames left to show the garage's purchase result panel. A purchase attempt sets it to 40,
   * about two seconds at the 50 ms frame pace.
   */
  public byte messageTimer;
  public boolean purchaseOk = false;
  
  public byte listPage;
  public String[] listItems = null;
  public boolean dialogDone = false;
  /**
   * Frames left to show the locked-stage warning on the map. It is set to 40 when a locked stage
   * is confirmed.
   */
  public byte warningTimer = 0;
  /**
   * Four x,y anchors on the stage map: entries 0 to 2 are stages and entry 3 is the shop.
   * bossIndex picks the entry under the arrow. paintBossSelect also indexes this array by map
   * sprite frame and by playerData index minus 2.
   */
  public final int[][] menuPositions = {{65, 30}, {35, 125}, 
      {100, 110}, {130, 72}};

  /**
   * When true, the start screen replaces saved progress with fresh data even if continue is
   * chosen. paintStartGame sets it back to false.
   */
  public boolean newGame;
  /**
   * Instance field initialisers such as arrowImages run before this body, so that array already
   * exists when the arrows are drawn into it. If the option or car-count record is missing, a
   * one-element array is used instead, and its single byte starts at 0.
   */
  public GameScreen(GameMIDlet dlet)
  {
    midlet = dlet;
    
    
    this.setFullScreenMode(true);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
 
    
    if (!loadOptions())
    {
      GameData.options = new byte [1];
    }

    if (!loadCarMax()){
        GameData.carMax=new byte[1];
    }
    setState(STATE_LOGO);
    GameData.frame = 0;
    
    // Left and right arrow images for the tab bar
    for (int t = 0; t < 2; t++)
    {
      // Builds the two 5x9 tab arrows. For the left arrow, column t1 spans rows 4-t1 to 4+t1, so
      // it grows from a point at x 0 to full height at x 4. For the right arrow, column t1 spans
      // rows t1 to 8-t1, so it shrinks from full height to a point at x 4.
      arrowImages[t] = Image.createImage(5, 9);
      Graphics g = arrowImages[t].getGraphics();
      g.setColor(0xA3D39C);
      g.fillRect(0, 0, 5, 9);
      g.setColor(0);
      for (byte t1 = 0; t1 < 5; t1++)
      {
        if (t == 0)
        {
          g.drawLine(t1, 4 - t1, t1, 4 + t1);
        }
        else
        {
          g.drawLine(t1, t1, t1, 8 - t1);
        }
      }
    }
  }
  
  /**
   * The field is set before the switch so the new state is in place when the loaders run. Anything
   * loaded here stays until a release method drops it. STATE_PLAYING frees the map images. Keys
   * are cleared last so the key that caused the change does not act on the new screen.
   */
  public final void setState(byte state)
  {
    this.state = state;
    switch (state)
    {
      case STATE_MENU:
      	loadMenu();
      	break;
    	case STATE_PLAYING:
    		releaseBossSelect();
      	break;
    	case STATE_BOSS_SELECT:
      	loadBossSelect();
      	break;
      
      }
    
    clearKeys();
  }
  
 
  /**
   * Drops the menu image references so their memory can be reclaimed. loadMenu loads them again on
   * the next STATE_MENU.
   */
  private void releaseMenu()
  {
		menuBackground = null;
		menuWord = null;
	}

	/**
	 * Each resource loads only while its field is null, so repeated calls from setState and
	 * paintBossSelect do not reload it.
	 */
	private void loadMenu()
	{
		if (menuBackground == null)
		{
			menuBackground = GameData.loadImage("/menu.png");			
		}
		if (menuWord == null)
		{
			menuWord = new Sprite("/menuword.png", 6, 0, 0);
		}
	}
  
	/**
	 * Drops every map image. This is why paintBossSelect stops before drawing once the state has
	 * left the map.
	 */
	public final void releaseBossSelect()
	{
		shopImage = null;
		selectBack = null;
		canMapSprite = null;
		mapSprite = null;
		arrowSprite = null;
	}
	
	/**
	 * Lazy like loadMenu. paintGarage calls it directly before setState so the map is ready when
	 * the garage returns to it.
	 */
	public final void loadBossSelect()
	{
		if (selectBack == null)
		{
			selectBack = GameData.loadImage("/selectback.png");
		}
		if (shopImage == null)
		{
			shopImage = GameData.loadImage("/shop.png");
		}
		if (arrowSprite == null)
		{
			arrowSprite = new Sprite("/arrow.png", 3, 0, 0);
		}
		if (canMapSprite == null)
		{
			canMapSprite = new Sprite("/canmap.png", 2, 0, 0);
		}
		if (mapSprite == null)
		{
			mapSprite = new Sprite("/map.png", 3, 0, 0);
		}
	}
	
  // Shop
  public Image[] carImages = new Image[5];
  public Image[] cdImages = new Image[5];
  public Image shopBack;
  public Sprite showDownSprite;
  public Sprite showUpSprite;
  public Sprite numberSprite;
  
  /**
   * Nulls the shop images. It runs when leaving the garage, which then reloads the map with
   * loadBossSelect.
   */
  private void releaseShop()
  {
    // Remove clutter from previous screen (free memory)
    for (byte t = 0; t < carImages.length; t++)
    {
      carImages[t] = cdImages[t]= null;
    }

    
    shopBack = null;
    
    numberSprite = null;
    showDownSprite = null;
    showUpSprite = null;
  }
  
  /**
   * Unlike the map and menu loaders, this reloads everything on every call. The loop builds paths
   * from the index, so i = 3 loads "/car03.png" and "/cd3.png". Five of each are needed because
   * carIndex can reach carMax[0], which goes up to 4.
   */
  private void loadShop()
  {
    // Load the shop itself
    shopBack = GameData.loadImage("/shopback.png");
    // Load the car images
    for (int i=0;i<carImages.length;i++){
        carImages[i]=GameData.loadImage("/car0"+i+".png");
        cdImages[i]=GameData.loadImage("/cd"+i+".png");
    }
    numberSprite = new Sprite("/num.png", 10, 0, 0);
    showDownSprite = new Sprite("/showd.png", 2, 0, 0);
    showUpSprite = new Sprite("/showu.png", 2, 0, 0);
  }
  
  public final void releasePortraits()
  {
  	bossImage = null;
  	playerImage = null;
  }
  
  public final void loadPortraits()
  {
	  // Each image loads only while its field is null. After bossIndex changes, releasePortraits
	  // must run first or the previous boss image stays.
	  if (playerImage == null)
	  {
		  playerImage = GameData.loadImage("/player.png");
	  }
	  
	  if (bossImage == null)
	  {
		  // Boss images are numbered from 1, so bossIndex 0 loads "/boss1.png".
		  bossImage = GameData.loadImage("/boss" + (bossIndex + 1) + ".png");
	  }
  }
  
  /**
   * Purchase backend used by requestPurchase and paintPurchase. It starts null here, so it must be
   * assigned before the map's shop entry is confirmed while carMax[0] is below 4.
   */
  public static Burst shop = null;
  /**
   * Each call creates and stores a new thread. Any older thread's run loop then sees the field no
   * longer matches itself and ends after its current frame.
   */
  synchronized public final void start()
  {
    thread = new Thread(this);
    thread.start();
   
  }
  
  /**
   * Ends the loop by clearing the field, not by interrupting. The running thread exits at its next
   * check, after at most one wait of up to 50 ms.
   */
  synchronized public final void stop()
  {
    thread = null;
  }

  private volatile Thread thread;
  public void run()
  {
    // The loop compares against the thread captured here, so only the thread most recently stored
    // by start keeps running.
    Thread thisThread = Thread.currentThread();
    while (thisThread == thread)
    {
      // Any exception, including an interrupted wait, is swallowed, and the loop goes on to the
      // next frame.
      try
      {
        GameData.frame++;
        // The counter cycles through 0..119. Because 120 is a multiple of 4, frame % 4 and (frame
        // / 2) % 2 keep their rhythm across the wrap.
        if (GameData.frame == 120) GameData.frame = 0;
        
        // serviceRepaints blocks until the paint finishes, so the time measured covers the whole
        // frame. The wait below then tops the frame up to 50 ms.
        frameTime = System.currentTimeMillis();
        if (this.isShown())
        {
          repaint();
          serviceRepaints();
        }
        
        frameTime = System.currentTimeMillis() - frameTime;
        // Example: a 12 ms frame waits 38 ms. A frame of 50 ms or more only yields, so slow paints
        // lower the frame rate instead of piling up. The test also keeps the wait argument at 1 or
        // more, since wait(0) would block until notified.
        if (frameTime < 50L)
        {
          synchronized(this)
          {
             this.wait(50L - frameTime);
          }
        }
        else
        {
          Thread.yield();
        }
      }
      catch (Exception e)
      {
        // Do nothing
      }
    }
  }
  
  /**
   * Two independent switches. The first maps raw codes (softkeys 20 to 22, digits, star, pound).
   * The second maps the device's game action. One physical key can therefore set two bits when the
   * device gives a digit a game action.
   */
  public void keyPressed(int keyCode)
  {
    switch (keyCode)
    {
    case 20:
        heldKeys |= (1 << 19);
        break;
    case 21:
        heldKeys |= (1 << 17);
        break;
    case 22:
        heldKeys |= (1 << 18);
        break;
    case Canvas.KEY_NUM0:
    	
        heldKeys |= (1 << 0);
        break;
    case Canvas.KEY_NUM1:
        heldKeys |= (1 << 1);
        break;
    case Canvas.KEY_NUM2:
        heldKeys |= (1 << 2);
        break;
    case Canvas.KEY_NUM3:
        heldKeys |= (1 << 3);
        break;
    case Canvas.KEY_NUM4:
        heldKeys |= (1 << 4);
        break;
    case Canvas.KEY_NUM5:
        heldKeys |= (1 << 5);
        break;
    case Canvas.KEY_NUM6:
        heldKeys |= (1 << 6);
        break;
    case Canvas.KEY_NUM7:
        heldKeys |= (1 << 7);
        break;
    case Canvas.KEY_NUM8:
        heldKeys |= (1 << 8);
        break;
    case Canvas.KEY_NUM9:
        heldKeys |= (1 << 9);
        break;
        
    case Canvas.KEY_STAR:
        heldKeys |= (1 << 15);
        
        break;
        
    case Canvas.KEY_POUND:
        heldKeys |= (1 << 16);
      
        break;
        
    
        
    default:
    	break;
    }
    
    switch (getGameAction(keyCode))
    {
    case Canvas.UP:
        heldKeys |= (1 << 11);
        break;
    case Canvas.LEFT:
        heldKeys |= (1 << 10);
        break;
    case Canvas.RIGHT:
        heldKeys |= (1 << 12);
        break;
    case Canvas.DOWN:
        heldKeys |= (1 << 13);
        break;
    case Canvas.FIRE:
        heldKeys |= (1 << 14);
        break;
    default:
    	break;
    }
    
    // Copies the whole held mask, so every key still down is marked as freshly pressed again, not
    // only this one.
    pressedKeys = heldKeys;
  }
  
  /**
   * Clears only heldKeys. pressedKeys keeps the bit, so a key pressed and released between two
   * frames is still seen once.
   */
  public void keyReleased(int keyCode)
  {
    switch (keyCode)
    {
    case 20: heldKeys &= ~(1 << 19); break;
    case 21: heldKeys &= ~(1 << 17); break;
    case 22: heldKeys &= ~(1 << 18); break;
    case Canvas.KEY_NUM0: heldKeys &= ~(1 << 0); break;
    case Canvas.KEY_NUM1: heldKeys &= ~(1 << 1); break;
    case Canvas.KEY_NUM2: heldKeys &= ~(1 << 2); break;
    case Canvas.KEY_NUM3: heldKeys &= ~(1 << 3); break;
    case Canvas.KEY_NUM4: heldKeys &= ~(1 << 4); break;
    case Canvas.KEY_NUM5: heldKeys &= ~(1 << 5); break;
    case Canvas.KEY_NUM6: heldKeys &= ~(1 << 6); break;
    case Canvas.KEY_NUM7: heldKeys &= ~(1 << 7); break;
    case Canvas.KEY_NUM8: heldKeys &= ~(1 << 8); break;
    case Canvas.KEY_NUM9: heldKeys &= ~(1 << 9); break;
    case Canvas.KEY_STAR: heldKeys &= ~(1 << 15); break;
    case Canvas.KEY_POUND: heldKeys &= ~(1 << 16); break;
    
    default:
    	break;
    }
    
    switch (getGameAction(keyCode))
    {
    case Canvas.UP: heldKeys &= ~(1 << 11); break;
    case Canvas.LEFT: heldKeys &= ~(1 << 10); break;
    case Canvas.RIGHT: heldKeys &= ~(1 << 12); break;
    case Canvas.DOWN: heldKeys &= ~(1 << 13); break;
    case Canvas.FIRE: heldKeys &= ~(1 << 14); break;
    default:
    	break;
    }
  }
  
  // This handles key pressed events (just once). But it is not consumed, it will report as true until the key is released.
  public final boolean isKeyHeld(byte key)
  {
    // `>>>` binds tighter than `&`, so this tests bit `key`. The first call after a press returns
    // true and clears the pressed bit. Later calls stay true through heldKeys while the key is
    // down. Screens that call clearKeys every frame also zero heldKeys, so on those screens a held
    // key counts only once per keyPressed.
    if ((pressedKeys >>> key & 1) == 1)
    {
      pressedKeys &= ~(1 << key);
      return true;
    }
    
    if ((heldKeys >>> key & 1) == 1) return true;
    
    return false;
  }
  
  // This handles key pressed events (just once). But it is consumed, meaning future calls will report false.
  public final boolean consumeKey(byte key)
  {
    // Returns true only for a fresh press and clears the key from both masks. A key already
    // reported by isKeyHeld is false here even while it is still held.
    if ((pressedKeys >>> key & 1) == 1)
    {
      pressedKeys &= ~(1 << key);
      heldKeys &= ~(1 << key);
      return true;
    }
    
    return false;
  }

  /** Clear all keys */
  public final void clearKeys()
  {
    pressedKeys = 0;
    heldKeys = 0;
  }
  
  /** Help screen with four tabs: left and right switch tabs, up and down scroll the text */
  public final void drawTabMenu(Graphics g1)
  {
    // Expects currentItems to be set, as handleMenuSelect does before STATE_HELP. At most maxRows
    // lines are shown, 20 px apart, starting at scrollOffset.
    final short rightEdge = 171;
    final short bottomEdge = 203;
    int choiceWidth = 20;
    
    byte maxRows = 8;
    
    // The three softkeys and fire all leave help. The || stops at the first key found, so only
    // that key is consumed; clearKeys then wipes the rest.
    if (consumeKey(KEY_SOFTKEY1) || consumeKey(KEY_SOFTKEY3) || consumeKey(KEY_SOFTKEY2) || consumeKey(KEY_FIRE))
    {
      currentItems = null;
      clearKeys();
      setState(STATE_MENU);
      return;
    }

    if (consumeKey(KEY_LEFT))
    {
      // Left and right wrap tabIndex over the four tabs and restart the new list at its top. The
      // else chain handles only one of the four moves per frame.
      tabIndex--;
      if (tabIndex < 0) tabIndex = 3;
      scrollOffset = 0;
      currentItems = GameData.itemLists[tabIndex];
    }
    else if (consumeKey(KEY_RIGHT))
    {
      tabIndex++;
      if (tabIndex > 3) tabIndex = 0;
      scrollOffset = 0;
      currentItems = GameData.itemLists[tabIndex];
    }
    else if (isKeyHeld(KEY_UP))
    {
      if (scrollOffset > 0) scrollOffset--;
    }
    else if (isKeyHeld(KEY_DOWN))
    {
      // Scrolling stops when the last line reaches the last row. With 12 lines, scrollOffset stops
      // at 4.
      if (scrollOffset < (currentItems.length - maxRows)) scrollOffset++;
    }
      
    // Background
    g1.setColor(0xA3D39C);
    g1.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      
    // Tab
    short tabX1 = (short) (20 + tabIndex * choiceWidth - 5);
    // The selected tab's white box starts 5 px before its 20 px slot and is 74 px wide. For
    // example, tabIndex 2 gives tabX1 55 and tabX2 129.
    final short tabX2 = (short) (tabX1 + 64 + 10);
    g1.setColor(0xCDCDCD);
    g1.fillRect(20, 10, 124, 25);
    // White portion
    g1.setColor(0xffffff);
    g1.fillRect(tabX1, 5, tabX2 - tabX1, 25);	
    g1.fillRect(5, 30, 166, 173);

    // Scroll bar
    if (currentItems.length > maxRows)
    {
      // The thumb height splits the 164 px track into maxScroll + 1 steps: 12 lines give maxScroll
      // 4 and a 32 px thumb. At the last offset the thumb is pinned to the bottom edge, because 35
      // + 4 * 32 = 163 would end the thumb at 195 and leave a 4 px gap from the integer division.
      byte maxScroll = (byte) (currentItems.length - maxRows);
      byte itemHeight = (byte) (164 / (maxScroll + 1));
      g1.setColor(0xA7A7A7);
      g1.fillRect(162, 35, 6, 164);
      g1.setColor(0x00ffff);
      if (scrollOffset >= maxScroll)
      {
        g1.fillRect(162, 199 - itemHeight, 6, itemHeight);
      }
      else
      {
        g1.fillRect(162, 35 + scrollOffset * itemHeight, 6, itemHeight);
      }
    }
      
    // frame % 4 gives 0, 1, 2, 3, and 3 is folded back to 1. The arrows therefore move 0, 1, 2, 1
    // px and swing back and forth.
    int offset = GameData.frame % 4;
    if (offset >= 3) offset = 1;
      
    // Blinking arrows beside the tabs
    g1.drawImage(arrowImages[0], 3 + offset * 1, 15, 20);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT. The right arrow mirrors the left one, so both
    // move inward as offset grows.
    g1.drawImage(arrowImages[1], 161 - offset * 1, 15, 20);
    // --- Tab Edges
    // Top
    g1.setColor(0);
    g1.drawLine(tabX1, 5, tabX2, 5);
    g1.drawLine(tabX1, 5, tabX1, 30);
    g1.drawLine(tabX2, 5, tabX2, 30);
    // Left
    g1.drawLine(5, 30, tabX1, 30);
    // RIGHT
    g1.drawLine(tabX2, 30, rightEdge, 30);
      
    // Left
    if (tabIndex > 0)
    {
      g1.drawLine(20, 10, tabX1, 10);
    }
    // RIGHT
    if (tabIndex < 3)
    {
      g1.drawLine(tabX2, 10, 84 + 60, 10);
    }
        
    // Connect to top menu
    byte t = 0;
    // Dividers for the other tabs. Tabs left of the selected one sit at 20 + t * 20. Tabs right of
    // it are shifted 64 px because the selected tab is wider. For example, tabIndex 1 puts lines
    // at x 20, 124 and 144.
    while (true)
    {
      if (t >= 4) break;
      if (t < tabIndex) g1.drawLine(20 + t * choiceWidth, 10, 20 + t * choiceWidth, 30);
      else if (t > tabIndex) g1.drawLine(20 + 64 + t * choiceWidth, 10, 20 + 64 + t * choiceWidth, 30);
      t++;
    }
    g1.drawLine(5, 30, 5, bottomEdge);
    g1.drawLine(rightEdge, 30, rightEdge, bottomEdge);
    g1.drawLine(5, bottomEdge, rightEdge, bottomEdge);
    if (currentItems.length > maxRows)
    {
      g1.drawRect(161, 34, 7, 165);
    }
    g1.setColor(0xff0000);
    // The title is centred over the selected tab, 32 px into its slot.
    g1.drawString(menuTitles[tabIndex], 20 + tabIndex * choiceWidth + 32, 10, Graphics.TOP | Graphics.HCENTER);
      
    g1.setColor(0);
    // When the list is longer than the window, the window ends at scrollOffset + maxRows;
    // otherwise the whole list is drawn.
    byte endindex = (byte)(currentItems.length > maxRows ? scrollOffset + maxRows : currentItems.length);
    t = scrollOffset;
    byte itemIndex = 0;
    while (true)
    {
      if (t >= endindex || itemIndex >= maxRows) break;
      g1.drawString(currentItems[t], 13, 38 + itemIndex * 20, Graphics.TOP | Graphics.LEFT);
      itemIndex++;
      t++;
    }
  }  
  
  public void commandAction(Command command, Displayable displayable) {
  }
  
  /**
   * The platform calls this when the canvas leaves the display. Only a running race is moved to
   * the pause screen; every other state stays as it is.
   */
  public void hideNotify()
  {
    if (state == STATE_PLAYING)
    {
      setState(STATE_PAUSE);
    }
  }
  
  /**
   * Any key skips ahead: before step 25 it jumps to the second logo, and after that to the end.
   * Each logo image is loaded, drawn once on its own step and then dropped, so the steps in
   * between draw nothing here. Each phase lasts 25 frames, about 1.25 s at the frame pace.
   */
  public final void paintLogo(Graphics graphics)
  {
    if (pressedKeys != 0 || heldKeys != 0)
    {
      logoStep = logoStep < 25 ? (byte) 25 : (byte) 50;
      clearKeys();
    }
    
    // Frees the image and asks for garbage collection before the title loads its own image.
    if (logoStep >= 50)
    {
      if (logoImage != null)
      {
        logoImage = null;
        System.gc();
      }
      logoStep = 0;
      setState(STATE_TITLE);
      return;
    }
    
    switch (logoStep)
    {
    case 0: logoImage = GameData.loadImage("/logo_0.png"); break;
    case 25: logoImage = GameData.loadImage("/logo_1.png"); break;
    default: break;
    }
    
    if (logoImage != null)
    {
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.drawImage(logoImage, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.VCENTER | Graphics.HCENTER);
      logoImage = null;
    }
    logoStep++;
  }
  
  // Help screen
  public byte tabIndex = 0;
  /**
   * Help screen position. tabIndex 0..3 picks the entry in menuTitles and GameData.itemLists, and
   * scrollOffset is the first visible line. drawTabMenu wraps tabIndex over four values, so
   * menuTitles needs at least four entries.
   */
  public byte scrollOffset = 0;
  
  public Image[] arrowImages = new Image[2];
  
  // Help tab titles
  public String[] menuTitles = 
	  {
		  "游戏说明",
		  "游戏规则",
		  "操作说明",
		  "客服信息"
	  };
  
  /**
   * Lines of the help tab being shown. They are set from GameData.itemLists when help opens or the
   * tab changes, and cleared when help is left.
   */
  public String[] currentItems = null;
  
  // Purchasing
  public byte purchaseStep = 0;
  /**
   * returnState is where paintPurchase goes when it finishes. purchaseLevel indexes shop.owned and
   * chooses the offer text. purchaseStep is 0 for the offer, 1 while waiting for shop.done, and 2
   * for the result.
   */
  public byte returnState;
  public byte purchaseLevel;
  
  /**
   * Input is handled first. When it reports a screen change, the method returns before drawing,
   * because releaseMenu may have nulled menuBackground and menuWord, which the drawing code
   * dereferences.
   */
  public final void paintMenu(Graphics graphics)
  {
    if (handleMenuInput()) return;
    
    // Draw menu
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    graphics.drawImage(menuBackground, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.VCENTER | Graphics.HCENTER);
    
    graphics.setColor(0x404040);
    graphics.fillRect(0, 176, SCREEN_WIDTH, 19);
    // Without a running game the "continue" entry is drawn with frame 5
    menuWord.drawFrame( (!ready && menuIndex == 1)?5:menuIndex, graphics, (SCREEN_WIDTH >> 1) - (menuWord.width >> 1), 179);
  }
  
  private boolean handleMenuInput()
  {
    // Acts only on a fresh press, so holding a key does not keep moving the selection.
    if (pressedKeys == 0) return false;
    
    boolean skip = false;
    
    if (isKeyHeld(KEY_FIRE) || isKeyHeld(KEY_SOFTKEY2))
    {
      handleMenuSelect();
      // true tells paintMenu to stop drawing this frame because the screen changed. The continue
      // entry sets it only when it returns to a running game.
      if (menuIndex != 1 || ready) skip = true;
    }
    else if (isKeyHeld(KEY_LEFT) || isKeyHeld(KEY_UP))
    {
      // menuIndex is a signed byte, so decrementing 0 gives -1, which wraps to the last label.
      // With five labels, 0 goes to 4, and the increment branch wraps 4 back to 0.
      menuIndex--;
      if (menuIndex < 0) menuIndex = (byte)(GameData.menuLabels.length - 1);
    }
    else if (isKeyHeld(KEY_RIGHT) || isKeyHeld(KEY_DOWN))
    {
      menuIndex++;
      if (menuIndex == GameData.menuLabels.length) menuIndex = 0;
    }

    // Clearing here means each press moves or selects exactly once.
    clearKeys();
    return skip;
  }
  
  /**
   * Any fresh press opens the menu and drops the overlay. The overlay is loaded again if the title
   * is shown again.
   */
  public final void paintTitle(Graphics graphics)
  {
    if (pressedKeys != 0)
    {
      setState(STATE_MENU);
      menuOverlay = null;
      return;
    }

    if (menuOverlay == null) menuOverlay = GameData.loadImage("/menu.png");
    if (menuOverlay != null) graphics.drawImage(menuOverlay, 0, 0, Graphics.TOP | Graphics.LEFT);
    // (frame / 2) % 2 shows the prompt for two frames and hides it for two: frames 0 and 1 draw
    // it, frames 2 and 3 do not.
    if ((GameData.frame / 2) % 2 == 0)
    {
      GameData.drawText(graphics, GameData.text(11), SCREEN_WIDTH >> 1, 180, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
    }
  }
  
  /**
   * Cases that change screen return at once. Entry 1 without a running game, and entry 4, break
   * instead.
   */
  private void handleMenuSelect()
  {
    switch (menuIndex)
    {
      case 0: 
      	// Start a new game or continue a saved one
                releaseMenu();
                // && stops at the first false, so playerData[2] is not read when no saved record
                // exists. When the record does exist, loadPlayer also replaces GameData.playerData
                // with the saved bytes.
                continueSelected = loadPlayer() && GameData.playerData[2] != 0 && !newGame;
                setState(STATE_START_GAME);
                return;
            case 1:
                // Back to the running game
                if (ready){
                	releaseMenu();
                	setState(STATE_PLAYING);
                	return;
                }
                break;
            case 2:
                setState(STATE_OPTIONS);
                return;
            case 3:
                tabIndex = 0;
                scrollOffset = 0;
                currentItems = GameData.itemLists[tabIndex];
                setState(STATE_HELP);
                return;
            case 4:
                // Quit
                stop();
                midlet.exitGame();
                break;
            default:
                break;
    }
  }
  
  /**
   * Confirm saves whatever GameData.playerData the previous frame's tail left, then opens the map.
   * The tail runs every frame. With continue highlighted and a save present, it reloads the record
   * and keeps it; in every other case it installs fresh data. So the choice highlighted when the
   * key arrives decides what is saved.
   */
  public final void paintStartGame(Graphics graphics)
  {
   if (isKeyHeld(KEY_SOFTKEY2) || isKeyHeld(KEY_SOFTKEY3) || isKeyHeld(KEY_FIRE))
   {
	   savePlayer();
	   setState(STATE_BOSS_SELECT);
	   return;
   }
    if (isKeyHeld(KEY_DOWN) || isKeyHeld(KEY_UP))
    {
      continueSelected = !continueSelected;
    }
    else if (isKeyHeld(KEY_SOFTKEY1))
    {
      setState(STATE_MENU);
    }
    raceLoaded = false;
    
    clearKeys();
    GameData.drawBackdrop(graphics, 0);
    
    // The highlighted entry is drawn white and the other grey. The two rows sit at y 84 and 124.
    GameData.drawText(graphics, "新的开始", SCREEN_WIDTH >> 1, 42*2, !continueSelected?0xffffff:0x888888, continueSelected?0:0xFF8707, Graphics.TOP | Graphics.HCENTER);
    GameData.drawText(graphics, "继续游戏", SCREEN_WIDTH >> 1, (42+20)*2, continueSelected?0xffffff:0x888888, !continueSelected?0:0xFF8707, Graphics.TOP | Graphics.HCENTER);
    if (continueSelected)
    {
      if(loadPlayer()){
            // && binds tighter than ||. A save with no car chosen (playerData[0] == -1) and less
            // than 10 in playerData[1] is replaced by fresh data, as is any save while newGame is
            // set. 10 is the price of car 0 in paintGarage.
            if(newGame||GameData.playerData[0] == -1 && GameData.playerData[1] < 10){
                newGame=false;
                // Layout of progress bytes as this file uses them. Index 0 is the chosen car, -1
                // for none, which holds the map cursor on the shop. Index 1 is the funds spent in
                // the garage. Indices 2 to 4 are stages 0 to 2, where 0 means locked, 1 opens the
                // intro and 2 loads the race.
                GameData.playerData = new byte [] {-1, 14, 0, 0, 0, 0};
            }
            // bossIndex 3 puts the map cursor on the shop.
            bossIndex=3;
            return;
      }
    }    
    else
    {
        bossIndex=3;
        newGame=false;
    }
    // Fresh player data
    GameData.playerData = new byte [] {-1, 14, 0, 0, 0, 0};
  }
  
  /**
   * Confirm saves and returns to the menu. Left and right step options[0] within 0..2. The three
   * labels are drawn 30 px apart, with the chosen one in white.
   */
  public final void paintOptions(Graphics graphics)
  {
    if (isKeyHeld(KEY_SOFTKEY1) || isKeyHeld(KEY_SOFTKEY2) || isKeyHeld(KEY_FIRE))
    {
      saveOptions();
      setState(STATE_MENU);
      clearKeys();
      return;
    }
    
    if (isKeyHeld(KEY_LEFT))
    {
      GameData.options[0]--;
      // Decrementing from 0 takes the byte to -1, and the <= test puts it back to 0. The increment
      // branch clamps at 2 the same way.
      if (GameData.options[0] <= 0) GameData.options[0] = 0;
    }
    else if (isKeyHeld(KEY_RIGHT))
    {
      GameData.options[0]++;
      if (GameData.options[0] >= 2) GameData.options[0] = 2;
    }
    clearKeys();
    
    graphics.setColor(0);
    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  	graphics.setColor(0xFFFF00);
    graphics.drawString(GameData.text(27), SCREEN_WIDTH >> 1, 77, Graphics.TOP | Graphics.HCENTER);
    
    graphics.setColor(GameData.options[0] == 0 ? 0xffffff : 0x888888);
    graphics.drawString(GameData.text(28), (SCREEN_WIDTH >> 1) - 30, 107, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(GameData.options[0] == 1 ? 0xffffff : 0x888888);
    graphics.drawString(GameData.text(29), SCREEN_WIDTH >> 1, 107, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(GameData.options[0] == 2 ? 0xffffff : 0x888888);
    graphics.drawString(GameData.text(30), (SCREEN_WIDTH >> 1) + 30, 107, Graphics.TOP | Graphics.HCENTER);
    
    
  }
  
  /**
   * Returns true whenever the record exists, even if reading stops early. An empty record makes
   * the first readByte throw EOFException, which is swallowed and leaves options[0] at 0.
   */
  public static boolean loadOptions()
  {
    // The read form of GameData.record takes true and null and returns the stored bytes; null is
    // treated as no record. The save methods use the write form, which takes false and the bytes.
    byte[] record = GameData.record(true, null, "option");
    if (record != null)
    {
      GameData.options = new byte [1];
      
      try         
      {      
      	ByteArrayInputStream input = new ByteArrayInputStream(record);        
     		DataInputStream in = new DataInputStream(input);
        for (int i = 0; i < GameData.options.length; i++)
        {
          GameData.options[i] = in.readByte();
        }
        input.close();
        in.close();
      }
      catch (Exception e)
      {
      	// Ignore error
      }
      return true;
    }
    return false;
  }
  
  /**
   * Serialises options one byte each and hands the array to GameData.record for storage. Any
   * failure is swallowed, so a failed save is silent.
   */
  public static void saveOptions()
  {
    try         
    {      
    	ByteArrayOutputStream output = new ByteArrayOutputStream();        
  		DataOutputStream out = new DataOutputStream(output);
      for (int i = 0; i < GameData.options.length; i++)
      {
        out.writeByte(GameData.options[i]);
      }
      GameData.record(false, output.toByteArray(), "option");
      out.close();
      output.close();
    }
    catch (Exception e)
    {
    	// Ignore error
    }
  }
  
  /**
   * Reads up to six bytes into a new playerData. A shorter record leaves the remaining bytes at 0,
   * and true is still returned.
   */
  public static boolean loadPlayer()
  {
    
    byte[] record = GameData.record(true, null, "player");
    if (record != null)
    {
      GameData.playerData = new byte [6];
      
      try         
      {      
      	ByteArrayInputStream input = new ByteArrayInputStream(record);        
     		DataInputStream in = new DataInputStream(input);
        for (int i = 0; i < GameData.playerData.length; i++)
        {
          GameData.playerData[i] = in.readByte();
        }
        input.close();
        in.close();
      }
      catch (Exception e)
      {
      	// Ignore error
      }
      return true;
    }
    return false;
  }
  
  /**
   * Writes playerData in full, so its length sets the size of the saved record. Fresh data and
   * loadPlayer both use six bytes.
   */
  public static void savePlayer()
  {
   
    try         
    {      
    	ByteArrayOutputStream output = new ByteArrayOutputStream();        
  		DataOutputStream out = new DataOutputStream(output);
      for (int i = 0; i < GameData.playerData.length; i++)
      {
        out.writeByte(GameData.playerData[i]);
      }
      GameData.record(false, output.toByteArray(), "player");
      out.close();
      output.close();
    }
    catch (Exception e)
    {
    	// Ignore error
    }
  }
  
  /**
   * Softkey 1 goes back to the menu with the continue entry preselected; softkey 2 resumes the
   * race. The bottom labels match that: exit on the left, continue on the right. The pause label
   * blinks on even frames.
   */
  public final void paintPause(Graphics graphics)
  {
    if (isKeyHeld(KEY_SOFTKEY1))
    {
      // Exit
    	setState(STATE_MENU);
    	menuIndex = 1;
    }
    else if (isKeyHeld(KEY_SOFTKEY2))
    {
      // Carry on
      setState(STATE_PLAYING);
    }
    clearKeys();

    graphics.setColor(0xFFFFFF);
    graphics.fillRect((SCREEN_WIDTH >> 1) - 30, 62, 60, 20);
    graphics.fillRect(0, SCREEN_HEIGHT - 23, SCREEN_WIDTH, 1);
    graphics.setColor(0xBBBBBB);
    graphics.fillRect(0, SCREEN_HEIGHT - 22, SCREEN_WIDTH, 22);

    graphics.setColor(0);    
    if ((GameData.frame % 2) == 0) graphics.drawString("暂停中", SCREEN_WIDTH >> 1, 63, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("退出", 0, SCREEN_HEIGHT - 4, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("继续", SCREEN_WIDTH, SCREEN_HEIGHT - 4, Graphics.BOTTOM | Graphics.RIGHT);
  }
    /**
     * Confirming stage 0, 1 or 2 reads that stage's byte at playerData[bossIndex + 2]. A value of
     * 1 loads portraits and the first wrapped text page and opens the intro. A value of 2 drops
     * the map and loads the race. A value of 0 starts a 40-frame warning. The three cases differ
     * only in that index.
     */
    public final void paintBossSelect(Graphics graphics)
    {
        System.out.println(""+GameData.carMax[0]);
        if (isKeyHeld(KEY_SOFTKEY1) || isKeyHeld(KEY_FIRE) || isKeyHeld(KEY_SOFTKEY3))
        {
            savePlayer();
            switch (bossIndex){
                case 0:
                    if(GameData.playerData[2]==1){
                        loadPortraits();
                        dialogDone = false;
                        listPage = 0;
                        listItems = GameData.wrap(GameData.itemText(bossIndex, listPage), 9);
                        setState(STATE_RACE_INTRO);
                    }else if(GameData.playerData[2]==2){
                        releaseBossSelect();
                        setState(STATE_LOAD_RACE);
                    }else if(GameData.playerData[2]==0){
                        warningTimer = 40;
                    }
                    break;
                case 1:
                    if(GameData.playerData[3]==1){
                        loadPortraits();
                        dialogDone = false;
                        listPage = 0;
                        listItems = GameData.wrap(GameData.itemText(bossIndex, listPage), 9);
                        setState(STATE_RACE_INTRO);
                    }else if(GameData.playerData[3]==2){
                        releaseBossSelect();
                        setState(STATE_LOAD_RACE);
                    }else if (GameData.playerData[3]==0){
                        warningTimer = 40;
                    }
                    break;
                case 2:
                    if(GameData.playerData[4]==1){
                        loadPortraits();
                        dialogDone = false;
                        listPage = 0;
                        listItems = GameData.wrap(GameData.itemText(bossIndex, listPage), 9);
                        setState(STATE_RACE_INTRO);
                    }else if(GameData.playerData[4]==2){
                        releaseBossSelect();
                        setState(STATE_LOAD_RACE);
                    }else if(GameData.playerData[4]==0){
                        warningTimer = 40;
                    }
                     break;
                 // The map is dropped and the shop loaded before deciding, so the garage has its
                 // images whether it opens directly or after the purchase screen. With carMax[0]
                 // at 4 every car is unlocked. Otherwise level carMax[0] is offered, and
                 // requestPurchase goes straight to the garage if the shop already owns that
                 // level.
                 case 3:
                     // Shop
                     releaseBossSelect();
                    loadShop();
                    carIndex=0;
                    messageTimer=0;
                     // All cars unlocked: no purchase needed
                     if (GameData.carMax[0] == 4){
                    	 setState(STATE_GARAGE);
                     }
                     else{
                    	 requestPurchase(STATE_GARAGE, GameData.carMax[0]);
                     }
                     break;
            }
        }
        else if (isKeyHeld(KEY_SOFTKEY2))
        {
            // Back returns to the menu with the first entry selected.
            releaseBossSelect();
            loadMenu();
            setState(STATE_MENU);
            menuIndex = 0;
        }
        // With no car chosen the cursor stays on the shop. Otherwise right or up, and left or
        // down, cycle the cursor through 0..3.
        if (GameData.playerData[0]!=-1){
            if (isKeyHeld(KEY_RIGHT) || isKeyHeld(KEY_UP))
            {
                bossIndex = bossIndex < 3 ? (byte)(bossIndex + 1) : 0;
            }
            else
            {
                if (isKeyHeld(KEY_LEFT) || isKeyHeld(KEY_DOWN))
                {
                    bossIndex = bossIndex > 0 ? (byte)(bossIndex - 1) : 3;
                }
            }
        }else{
            bossIndex=3;
        }

        clearKeys();
        // Leaving the map released its images
        if (state != STATE_BOSS_SELECT) return;

        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(selectBack, 0, 0, 20);
        graphics.setColor(0xff0000);
        graphics.drawString("确定", 0, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", SCREEN_WIDTH, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(shopImage,menuPositions[3][0]-4,menuPositions[3][1]+10,20);

        if (warningTimer > 0)
        {
            warningTimer--;
            // Drawn on each frame while the timer runs, at y 188 near the bottom.
            GameData.drawText(graphics, "您还不能挑战本关", SCREEN_WIDTH >> 1, 47 * 4, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // frames is used to index menuPositions, so the map sprite must have at most 4 frames.
        for (int i = 0; i <mapSprite.frames; i++)
        {
            mapSprite.drawFrame(i, graphics, menuPositions[i][0],menuPositions[i][1]+10);
        }
        // Mark the stages the player may enter
        for (int i = 2; i < 5; i++)
        {
            if (GameData.playerData[i] != 0)
            {
                // i - 2 maps stage bytes 2..4 to map positions 0..2. The shop marker after the
                // loop is drawn whatever the progress.
                canMapSprite.draw( graphics,menuPositions[i - 2][0], menuPositions[i - 2][1]);
            }
        }
        canMapSprite.draw( graphics,menuPositions[3][0], menuPositions[3][1]);
        // The arrow sits 2 px left of and 8 px above the selected anchor.
        arrowSprite.draw(graphics, menuPositions[bossIndex][0]-2, menuPositions[bossIndex][1]-8);


    }
  /**
   * The price rises by 5 per car: car 0 costs 10, car 1 costs 15 and car 4 costs 30. Fresh funds
   * of 14 can buy car 0, leaving 4.
   */
  public final void paintGarage(Graphics graphics)
  {
        int carCost = (carIndex + 1) * 5 + 5;
        // Leaving saves progress, drops the shop images and reloads the map before switching. The
        // input below still runs this frame, and the state check after clearKeys skips the
        // drawing.
        if (isKeyHeld(KEY_NUM0) || isKeyHeld(KEY_SOFTKEY2))
        {
            savePlayer();
            releaseShop();
            loadBossSelect();
            setState(STATE_BOSS_SELECT);
        }
        if (isKeyHeld(KEY_UP))
        {
            carIndex = carIndex > 0 ? (byte)(carIndex - 1) : carIndex;
        }
        else
        {
            if (isKeyHeld(KEY_DOWN))
            {
                // Down stops at carMax[0], so only cars up to the unlocked count can be viewed or
                // bought.
                if (carIndex < GameData.carMax[0]){
                    carIndex = (byte)(carIndex + 1) ;
                }
            }
        }
        if (isKeyHeld(KEY_FIRE) || isKeyHeld(KEY_SOFTKEY1) || isKeyHeld(KEY_SOFTKEY3))
        {
            messageTimer = 40;
            // A successful buy deducts the price and makes carIndex the chosen car. If stage 0 is
            // still locked, it also unlocks stage 0 and moves the map cursor onto it.
            if (GameData.playerData[1] >= carCost)
            {
                purchaseOk = true;
                GameData.playerData[1] = (byte)(GameData.playerData[1] - carCost);
                GameData.playerData[0] = carIndex;
                if(GameData.playerData[2]==0){
                    GameData.playerData[2]=1;
                    bossIndex=0;
                }
            }
            else
            {
                purchaseOk = false;
            }
        }

        clearKeys();
        // Leaving the garage released its images
        if (state != STATE_GARAGE) return;
    	
        graphics.drawImage(shopBack, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xffffff);
        // GameData.itemText(4, ...) holds the garage texts: page 0 is the description, 1 the
        // success message and 2 the failure message. Each is wrapped and drawn 14 px per line.
        String[] description = GameData.wrap(GameData.itemText(4, 0), 5);
        byte t = 0;
        while (t < description.length)
        {
            graphics.drawString(description[t], 10, 95 + 14 + t * 14, 20);
            t++;
        }
        graphics.drawImage(cdImages[carIndex], 64, 18, 20);
        graphics.drawImage(carImages[carIndex], 36, 48, Graphics.VCENTER | Graphics.HCENTER);
        if (messageTimer > 0)
        {
            messageTimer--;
            if (purchaseOk)
            {
            		GameData.drawPanel(graphics,6,104, 85, 85, 0);
                graphics.setColor(0xffffff);
                description = GameData.wrap(GameData.itemText(4, 1), 5);
                t = 0;
                while (t < description.length)
                {
                    graphics.drawString(description[t], 10, 109 + 14 * t, 20);
                    t++;
                }
            }
            else
            {
            		GameData.drawPanel(graphics,6,104,  85, 85, 0);
                graphics.setColor(0xffffff);
                description = GameData.wrap(GameData.itemText(4, 2), 5);
                t = 0;
                while (t < description.length)
                {
                    graphics.drawString(description[t], 10, 109 + 14 * t, 20);
                    t++;
                }
            }

        }
        // Scroll hints for the unlocked cars
        switch (GameData.carMax[0])
        {
            // carMax[0] is the last index that can be selected. The first car shows only the down
            // hint, the last shows only the up hint, and cars in between show both. With carMax[0]
            // at 0, no hint is drawn.
            case 1:
                switch (carIndex)
                {
                    case 0:
                        showDownSprite.draw(graphics, 31, 80);
                        break;
                    case 1:
                        showUpSprite.draw(graphics, 31, 10);
                        break;
                }
                break;
            case 2:
                switch (carIndex)
                {
                    case 0:
                        showDownSprite.draw(graphics, 31, 80);
                        break;
                    case 2:
                        showUpSprite.draw(graphics, 31, 10);
                        break;
                    default:
                        showUpSprite.draw(graphics, 31, 10);
                        showDownSprite.draw(graphics, 31, 80);
                        break;
                }
                break;
            case 3:
                switch (carIndex)
                {
                    case 0:
                        showDownSprite.draw(graphics, 31, 80);
                        break;
                    case 3:
                        showUpSprite.draw(graphics, 31, 10);
                        break;
                    default:
                        showUpSprite.draw(graphics, 31, 10);
                        showDownSprite.draw(graphics, 31, 80);
                        break;
                }
                break;
            case 4:
                switch (carIndex)
                {
                    case 0:
                        showDownSprite.draw(graphics, 31, 80);
                        break;
                    case 4:
                        showUpSprite.draw(graphics, 31, 10);
                        break;
                    default:
                        showUpSprite.draw(graphics, 31, 10);
                        showDownSprite.draw(graphics, 31, 80);
                        break;
                }
                break;
            default:
                break;
        }

        // Funds are drawn as their digits followed by three fixed zeros, so 14 shows as 14000 and
        // 4 as 4000. Zero is drawn as a single 0 in the last digit slot, at x 95.
        if (GameData.playerData[1] == 0)
        {
            numberSprite.drawFrame(0, graphics, 95, 195);
        }
        else
        {
            if (GameData.playerData[1] / 10 > 0)
            {
                numberSprite.drawFrame( GameData.playerData[1] / 10,graphics, 59, 195);
            }
            numberSprite.drawFrame(GameData.playerData[1] % 10,graphics, 68, 195);
            for (int i = 0; i < 3; i++)
            {
                numberSprite.drawFrame(0, graphics, 77 + i * 9, 195);
            }
        }
  	
  }
  
  /**
   * Skips the purchase flow when shop.owned already has the level. Otherwise state is assigned
   * directly, so setState's loaders and clearKeys do not run; paintBossSelect clears the keys
   * after this call.
   */
  public final void requestPurchase(byte returnToState, byte levelSelected)
  {
  	if (shop.owned[levelSelected])
  	{
  		setState(returnToState);
  	}
  	else
  	{
  		// Go to purchase
  		returnState = returnToState;
  		state = STATE_PURCHASE;
  		purchaseStep = 0;
  		purchaseLevel = levelSelected;
  	}
  }
  
  /**
   * Clears to black on every frame, then acts on purchaseStep.
   */
  public final void paintPurchase(Graphics g)
  {
    
  	g.setColor(0x000000);
  	g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  	g.setColor(0xffffff);
  	
    switch (purchaseStep)
    {
    case 0:
      g.drawString("购买", 0, SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("不购买", SCREEN_WIDTH, SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.RIGHT);
  	
    	// Level 0 has its own offer text; levels 1 to 3 name the car level as purchaseLevel + 2.
    	// Softkey 1 calls shop.begin and moves to waiting. Softkey 2 leaves the switch and goes
    	// back to returnState, so declining still opens the garage with the cars already unlocked.
    	// Any other input returns and keeps the offer on screen.
    	switch (purchaseLevel)
    	{
    	case 0:
    		g.drawString("目前商店只有１级", SCREEN_WIDTH >> 1, 10, Graphics.TOP | Graphics.HCENTER);
    		g.drawString("车辆，您需要花１", SCREEN_WIDTH >> 1, 25, Graphics.TOP | Graphics.HCENTER);
    		g.drawString("元钱才能买到２级", SCREEN_WIDTH >> 1, 40, Graphics.TOP | Graphics.HCENTER);
    		g.drawString("车辆。", SCREEN_WIDTH >> 1, 55, Graphics.TOP | Graphics.HCENTER);
    		
    		if (isKeyHeld(KEY_SOFTKEY1))
    		{
    			purchaseStep = 1;
                shop.begin(purchaseLevel);
    			return;
    		}
    		else if (!isKeyHeld(KEY_SOFTKEY2))
    		{
    			return;
    		}
    		break;
    	case 1:
    	case 2:
    	case 3:
    		g.drawString("您需要花一元购买", SCREEN_WIDTH >> 1, 10, Graphics.TOP | Graphics.HCENTER);
    		g.drawString("才能在商店买到" + (purchaseLevel + 2), SCREEN_WIDTH >> 1, 25, Graphics.TOP | Graphics.HCENTER);
    		g.drawString("级的车辆。", SCREEN_WIDTH >> 1, 40, Graphics.TOP | Graphics.HCENTER);
    		if (isKeyHeld(KEY_SOFTKEY1))
    		{
    			purchaseStep = 1;
                shop.begin(purchaseLevel);
    			return;
    		}
    		else if (!isKeyHeld(KEY_SOFTKEY2))
    		{
    			return;
    		}
    		break;
    	default: return;
    	}
      // Purchase declined
      setState(returnState);
      return;
    case 1:
      g.drawString("购买中，请稍等", SCREEN_WIDTH >> 1, 30, Graphics.TOP | Graphics.HCENTER);
      // Polled on each frame. The outcome is read from shop.owned only after shop.finish has run.
      if (shop.done)
      {
        purchaseStep = 2;
        shop.finish();
      }
      break;
    case 2:
      String msg = shop.owned[purchaseLevel] ? "购买成功" : "购买失败";
      g.drawString(msg, SCREEN_WIDTH >> 1, 20, Graphics.TOP | Graphics.HCENTER);
      g.drawString("按'*'键继续", SCREEN_WIDTH >> 1, 60, Graphics.TOP | Graphics.HCENTER);
      // Only star leaves the result screen. On success carMax[0] grows by one and is saved, so one
      // more car can be selected: carMax[0] going from 0 to 1 makes cars 0 and 1 available.
      if (isKeyHeld(KEY_STAR))
      {
        if(shop.owned[purchaseLevel]){
            GameData.carMax[0]++;
            saveCarMax();
        }
        setState(returnState);
      }
      break;
    default:
      break;
    }
  }
    /**
     * Same pattern as loadOptions, for the single unlocked-car count. When the record is absent,
     * the constructor sets carMax to a new one-byte array, so carMax[0] is 0 and only car 0 is
     * available.
     */
    public static boolean loadCarMax(){
        byte[] record = GameData.record(true, null, "carmax");
        if (record != null)
        {
            GameData.carMax = new byte [1];

            try         
            {      
                    ByteArrayInputStream input = new ByteArrayInputStream(record);        
                    DataInputStream in = new DataInputStream(input);
                for (int i = 0; i < GameData.carMax.length; i++)
                {
                      GameData.carMax[i] = in.readByte();
                }
                input.close();
                in.close();
            }
            catch (Exception e)
            {
                    // Ignore error
            }
            return true;
        }
        return false;
    }
    /**
     * Writes carMax under "carmax". It is called after each successful purchase.
     */
    public static void saveCarMax(){
        try         
        {      
            ByteArrayOutputStream output = new ByteArrayOutputStream();        
            DataOutputStream out = new DataOutputStream(output);
            for (int i = 0; i < GameData.carMax.length; i++)
            {
            	out.writeByte(GameData.carMax[i]);
            }
            GameData.record(false, output.toByteArray(), "carmax");
            out.close();
            output.close();
        }
        catch (Exception e)
        {
            // Ignore error
        }
    }
    
}
