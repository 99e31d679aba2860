/*
 * Plays each menu job through a Phone's key taps and frames, then checks DragRace's public fields,
 * the shared GameData arrays and what is saved in the "player", "option" and "carmax" record
 * stores. Each test gets a new Phone from start, and tests that need a saved game write a player
 * record before reaching the menu. continueToStage0 and race chain the steps from the menu,
 * through the stage map, to the end of a race.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** One test for each job the game offers, played through its keys */
public class GameJobsTest
{
  /**
   * The values of game.state that the tests compare against.
   */
  static final int LOADING = 1, LOGO = 2, MENU = 3, PLAYING = 4, MAP = 5, HELP = 6, OPTIONS = 7,
      GARAGE = 8, PAUSE = 9, TITLE = 11, NEW_OR_CONTINUE = 12, DIALOG = 13, LOSE = 14, PURCHASE = 18;
  /**
   * The record a new game writes: car -1 (none), money 14, the three stage states 0 and the last
   * byte 0, in GameData.playerData's layout.
   */
  static final byte[] FRESH = {-1, 14, 0, 0, 0, 0};

  Phone phone;
  DragRace game;
  /**
   * Looked up through the game's getKeyCode, so the tests use the device's own mapping of the
   * arrow keys.
   */
  int up, down, left, right;

  @Before
  public void start() throws Exception
  {
    phone = new Phone();
    game = phone.game;
    up = phone.key(Canvas.UP);
    down = phone.key(Canvas.DOWN);
    left = phone.key(Canvas.LEFT);
    right = phone.key(Canvas.RIGHT);
  }

  static void savePlayer(byte... data)
  {
    // A write replaces whatever record was saved before.
    GameData.record(false, data, "player");
  }

  static byte[] savedPlayer()
  {
    // Gives null when nothing has been saved under "player".
    return GameData.record(true, null, "player");
  }

  /** From the main menu with a saved record, "continue" to the map and onto stage 0 */
  void continueToStage0()
  {
    // With a saved record, toMap's second fire takes continue, so playerData comes from the
    // record.
    phone.toMap();
    assertEquals(MAP, game.state);
    // The assertion fixes that, for the records these tests save, one right tap lands on stage 0.
    phone.tap(right);
    assertEquals(0, game.bossIndex);
    phone.fire();
  }

  /** Runs a race already loading or in its countdown to its end, braking at the band when asked */
  void race(boolean brake)
  {
    // A race passes through LOADING first, and at most 100 frames are allowed before it must be
    // PLAYING.
    phone.framesWhile(LOADING, 100);
    assertEquals(PLAYING, game.state);
    // playerY falls toward playerFinishY, so this waits for the car to reach its braking point
    // before firing.
    while (brake && game.playerY > game.playerFinishY)
    {
      phone.frame();
    }
    if (brake)
    {
      phone.fire();
      assertEquals(1, game.playerPhase);
    }
    // Runs at most 1000 more frames, until the screen leaves PLAYING at the race's end.
    phone.framesWhile(PLAYING, 1000);
  }

  @Test
  public void startShowsTwoLogosThenTitleThenMenuOnAKey()
  {
    // The logos last past 40 frames, and the title is showing by frame 51. The title then waits
    // for any key, here 7.
    assertEquals(LOGO, game.state);
    phone.frames(40);
    assertEquals(LOGO, game.state);
    phone.frames(11);
    assertEquals(TITLE, game.state);
    phone.frames(10);
    assertEquals(TITLE, game.state);
    phone.tap(Canvas.KEY_NUM7);
    assertEquals(MENU, game.state);
  }

  @Test
  public void menuMovesAndWrapsAndContinueWaitsForARace()
  {
    phone.toMenu();
    assertEquals(0, game.menuIndex);
    // The menu has five entries, so up from 0 wraps to 4 and down wraps back to 0.
    phone.tap(up);
    assertEquals(4, game.menuIndex);
    phone.tap(down);
    assertEquals(0, game.menuIndex);
    // Index 1 is continue, and firing it before any race has started leaves the menu showing.
    phone.tap(down);
    phone.fire();
    assertEquals(1, game.menuIndex);
    assertEquals(MENU, game.state);
  }

  @Test
  public void newGameGivesTheFreshRecordAndContinueKeepsASavedOne()
  {
    phone.toMenu();
    phone.toMap();
    // The new-game path sets playerData and saves it in the same step.
    assertArrayEquals(FRESH, GameData.playerData);
    assertArrayEquals(FRESH, savedPlayer());

    byte[] saved = {0, 30, 1, 0, 0, 0};
    savePlayer(saved);
    // SOFT2 leaves the map for the menu, whose index is still 0. The fire that follows reaches
    // new-or-continue with continue preselected now that a record is saved.
    phone.tap(Phone.SOFT2);
    assertEquals(MENU, game.state);
    phone.fire();
    assertEquals(NEW_OR_CONTINUE, game.state);
    assertTrue(game.continueSelected);
    phone.fire();
    assertEquals(MAP, game.state);
    assertArrayEquals(saved, GameData.playerData);
  }

  @Test
  public void stageMapWarnsOfALockedStageKeepsACarlessPlayerAtTheShopAndGoesBack()
  {
    phone.toMenu();
    phone.toMap();
    // With no car, one right from the map's starting index lands on 3.
    phone.tap(right);
    assertEquals(3, game.bossIndex);

    // Car 0 with stage 0's state at 1 and stage 1's at 0. Firing on stage 1 keeps the map and
    // starts the warning timer.
    savePlayer((byte) 0, (byte) 14, (byte) 1, (byte) 0, (byte) 0, (byte) 0);
    phone.tap(Phone.SOFT2);
    phone.toMap();
    phone.tap(right);
    phone.tap(right);
    assertEquals(1, game.bossIndex);
    phone.fire();
    assertEquals(MAP, game.state);
    assertTrue(game.warningTimer > 0);

    // tapInto paints the boss select directly, so an exception thrown while drawing fails the
    // test.
    phone.tapInto(Phone.SOFT2, game::paintBossSelect);
    assertEquals(MENU, game.state);
  }

  @Test
  public void garageSellsCarZeroForTenOpensStageZeroAndSavesOnLeaving()
  {
    phone.toMenu();
    phone.toMap();
    // Firing on a stage with no car opens the purchase offer, and SOFT2 there goes on to the
    // garage.
    phone.fire();
    phone.tap(Phone.SOFT2);
    assertEquals(GARAGE, game.state);

    // Buying car 0 takes 10 from 14, sets the car and stage 0's state, but the saved record stays
    // FRESH until the garage is left.
    phone.fire();
    assertArrayEquals(new byte[] {0, 4, 1, 0, 0, 0}, GameData.playerData);
    assertArrayEquals(FRESH, savedPlayer());

    // Only 4 is left, so a second purchase fails and the money stays.
    phone.fire();
    assertFalse(game.purchaseOk);
    assertEquals(4, GameData.playerData[1]);

    // Leaving the garage returns to stage 0 on the map and saves playerData.
    phone.tapInto(Phone.SOFT2, game::paintGarage);
    assertEquals(MAP, game.state);
    assertEquals(0, game.bossIndex);
    assertArrayEquals(GameData.playerData, savedPlayer());
  }

  @Test
  public void nextCarLevelIsOfferedThroughBillingWhichAnswersUnpaid()
  {
    phone.toMenu();
    phone.toMap();
    phone.tapInto(phone.key(Canvas.FIRE), game::paintBossSelect);
    assertEquals(PURCHASE, game.state);
    assertEquals(0, game.purchaseLevel);
    phone.tap(Phone.SOFT2);
    assertEquals(GARAGE, game.state);

    // Back to the map and into the offer again. SOFT1 sends the request, which the Burst stub
    // answers unpaid at once, so step 2 is reached with owned[0] still false. Star then returns to
    // the garage with carMax and the "carmax" record untouched.
    phone.tap(Phone.SOFT2);
    phone.fire();
    phone.tap(Phone.SOFT1);
    assertEquals(2, game.purchaseStep);
    assertFalse(GameScreen.shop.owned[0]);
    phone.tap(Canvas.KEY_STAR);
    assertEquals(GARAGE, game.state);
    assertEquals(0, GameData.carMax[0]);
    assertNull(GameData.record(true, null, "carmax"));

    phone.tap(Phone.SOFT2);
    phone.fire();
    // The key is pressed without a tap's two frames, and one frame passes before level 0 is marked
    // owned, so the next frames see a paid answer. Star then raises carMax to 1 and saves it.
    game.keyPressed(Phone.SOFT1);
    game.keyReleased(Phone.SOFT1);
    phone.frame();
    GameScreen.shop.owned[0] = true;
    phone.frames(2);
    phone.tap(Canvas.KEY_STAR);
    assertEquals(GARAGE, game.state);
    assertEquals(1, GameData.carMax[0]);
    assertArrayEquals(new byte[] {1}, GameData.record(true, null, "carmax"));
  }

  @Test
  public void storyDialogShowsItsPagesThenLoadsTheRace()
  {
    savePlayer((byte) 0, (byte) 14, (byte) 1, (byte) 0, (byte) 0, (byte) 0);
    phone.toMenu();
    continueToStage0();
    assertEquals(DIALOG, game.state);
    // Each dialog page is wrapped at 9 characters. Stage 0 shows the boss's page, then the
    // player's, then loads the race.
    assertArrayEquals(GameData.wrap(GameData.itemText(0, 0), 9), game.listItems);
    phone.fire();
    assertEquals(DIALOG, game.state);
    assertArrayEquals(GameData.wrap(GameData.itemText(0, 1), 9), game.listItems);
    phone.fire();
    assertEquals(LOADING, game.state);
    phone.framesWhile(LOADING, 100);
    assertEquals(PLAYING, game.state);
    assertTrue(game.ready);
  }

  @Test
  public void raceCountsDownBrakesAtTheBandAppliesTheResultOrCrashes()
  {
    // Money 50 and stage 0's state 2.
    savePlayer((byte) 0, (byte) 50, (byte) 2, (byte) 0, (byte) 0, (byte) 0);
    phone.toMenu();
    continueToStage0();
    phone.framesWhile(LOADING, 100);
    // Car 0 against stage 0 brakes 280 above the stop line at 45
    assertEquals(325, game.playerFinishY);
    // After loading, gameState is 3 for 26 frames and turns 1 on the next frame.
    phone.frames(26);
    assertEquals(3, game.gameState);
    phone.frame();
    assertEquals(1, game.gameState);

    race(true);
    assertEquals(3, game.playerPhase);
    assertEquals(0, game.playerSpeed);
    assertEquals(MAP, game.state);
    // The test reads the result rather than fixing it: money moves by -2, 0 or +5 for a loss, a
    // draw or a win, and stage 0 is marked 1 only on a win.
    int[] change = {-2, 0, 5};
    assertEquals(50 + change[GameData.result], GameData.playerData[1]);
    assertEquals(0, GameData.playerData[0]);
    assertEquals(GameData.result == 2 ? 1 : 0, GameData.playerData[3]);
    assertArrayEquals(GameData.playerData, savedPlayer());

    byte money = GameData.playerData[1];
    assertEquals(0, game.bossIndex);
    // The second race runs without braking. The crash (phase 2) loses the car but not the money,
    // returns the map to index 3 and saves at once.
    phone.tapInto(phone.key(Canvas.FIRE), game::paintBossSelect);
    race(false);
    assertEquals(2, game.playerPhase);
    assertEquals(MAP, game.state);
    assertEquals(3, game.bossIndex);
    assertEquals(-1, GameData.playerData[0]);
    assertEquals(money, GameData.playerData[1]);
    assertArrayEquals(GameData.playerData, savedPlayer());
  }

  @Test
  public void crashWithTooLittleMoneyLosesItAllAndStartsAfresh()
  {
    // With money 4, the crash leads to the lose screen. A key from there returns to the menu with
    // ready false and the save reset to FRESH.
    savePlayer((byte) 0, (byte) 4, (byte) 2, (byte) 0, (byte) 0, (byte) 0);
    phone.toMenu();
    continueToStage0();
    race(false);
    assertEquals(LOSE, game.state);
    phone.tap(Canvas.KEY_NUM1);
    assertEquals(MENU, game.state);
    assertFalse(game.ready);
    assertArrayEquals(FRESH, savedPlayer());
  }

  @Test
  public void pauseAndMenuFromARaceBothReturnToIt()
  {
    savePlayer((byte) 0, (byte) 14, (byte) 2, (byte) 0, (byte) 0, (byte) 0);
    phone.toMenu();
    continueToStage0();
    phone.framesWhile(LOADING, 100);
    phone.frames(40);
    int y = game.playerY;

    // SOFT1 pauses, so playerY stays frozen over 10 frames, and SOFT2 resumes the race.
    phone.tap(Phone.SOFT1);
    assertEquals(PAUSE, game.state);
    phone.frames(10);
    assertEquals(y, game.playerY);
    phone.tap(Phone.SOFT2);
    assertEquals(PLAYING, game.state);

    // SOFT2 during a race opens the menu on continue. Firing it returns to the race, which keeps
    // moving.
    phone.tap(Phone.SOFT2);
    assertEquals(MENU, game.state);
    assertEquals(1, game.menuIndex);
    y = game.playerY;
    phone.tapInto(phone.key(Canvas.FIRE), game::paintMenu);
    assertEquals(PLAYING, game.state);
    assertTrue(game.playerY < y);
  }

  @Test
  public void optionsKeepTheDifficultyWithinItsChoicesAndANewStartLoadsIt()
  {
    phone.toMenu();
    phone.tap(down);
    phone.tap(down);
    phone.fire();
    assertEquals(OPTIONS, game.state);
    // Left at 0 stays at 0 and three rights stop at 2. The final choice of 1 is saved as {1} under
    // "option", and a new DragRace built with options cleared reads it back.
    phone.tap(left);
    assertEquals(0, GameData.options[0]);
    phone.tap(right);
    phone.tap(right);
    phone.tap(right);
    assertEquals(2, GameData.options[0]);
    phone.tap(left);
    phone.fire();
    assertEquals(MENU, game.state);
    assertArrayEquals(new byte[] {1}, GameData.record(true, null, "option"));

    GameData.options = null;
    new DragRace((GameMIDlet) phone.midlet);
    assertEquals(1, GameData.options[0]);
  }

  @Test
  public void helpChangesTabsAndScrollsALongOne()
  {
    phone.toMenu();
    // Up twice from 0 wraps to help at 3.
    phone.tap(up);
    phone.tap(up);
    phone.fire();
    assertEquals(HELP, game.state);
    // Left from tab 0 wraps to 3, and two rights give tab 1.
    phone.tap(left);
    assertEquals(3, game.tabIndex);
    phone.tap(right);
    phone.tap(right);
    assertEquals(1, game.tabIndex);
    // Tab 1 has 10 lines, so three downs stop at 10 - 8 = 2, and up goes back to 1.
    phone.tap(down);
    phone.tap(down);
    phone.tap(down);
    assertEquals(GameData.itemLists[1].length - 8, game.scrollOffset);
    phone.tap(up);
    assertEquals(GameData.itemLists[1].length - 9, game.scrollOffset);
    phone.tap(Phone.SOFT2);
    assertEquals(MENU, game.state);
  }

  @Test
  public void quitEndsTheMidlet()
  {
    phone.toMenu();
    // Up from 0 wraps to quit, and firing it ends the MIDlet, so the bridge no longer reports it
    // as current.
    phone.tap(up);
    phone.fire();
    assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
