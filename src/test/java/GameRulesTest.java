/*
 * Checks the rules the job tests rest on: a race's result and money, random's bounds, wrap, and a
 * record read after repeated writes. finishRace enters a race, then overwrites money, scores and
 * gameState so that one key applies the result without racing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules the jobs rest on */
public class GameRulesTest
{
  /** Sets the two cars' scores at the end of a stage 0 race and lets a key apply the result */
  static void finishRace(Phone phone, int playerScore, int opponentScore, int money)
  {
    DragRace game = phone.game;
    phone.fire();
    phone.framesWhile(GameJobsTest.LOADING, 100);
    assertEquals(GameJobsTest.PLAYING, game.state);
    GameData.playerData[1] = (byte) money;
    // gameState 2 makes the next key apply the scores that were just set.
    game.gameState = 2;
    game.playerScore = (byte) playerScore;
    game.opponentScore = (byte) opponentScore;
    phone.tap(Canvas.KEY_NUM1);
    assertEquals(GameJobsTest.MAP, game.state);
  }

  @Test
  public void lowerScoreLosesEqualDrawsHigherWinsWithTheMoneyRules() throws Exception
  {
    Phone phone = new Phone();
    GameJobsTest.savePlayer((byte) 0, (byte) 14, (byte) 2, (byte) 0, (byte) 0, (byte) 0);
    phone.toMenu();
    phone.toMap();
    phone.tap(phone.key(Canvas.RIGHT));

    // Lower score loses: 1 - 2 would give -1, and money stays at 0.
    finishRace(phone, -2, 3, 1);
    assertEquals(0, GameData.result);
    assertEquals(0, GameData.playerData[1]);

    finishRace(phone, -2, -2, 20);
    assertEquals(1, GameData.result);
    assertEquals(20, GameData.playerData[1]);
    assertEquals(0, GameData.playerData[3]);

    // Higher score wins: 97 + 5 = 102 is held at 99, stage 0 is marked won and the record is
    // saved.
    finishRace(phone, 4, -2, 97);
    assertEquals(2, GameData.result);
    assertEquals(99, GameData.playerData[1]);
    assertEquals(1, GameData.playerData[3]);
    assertArrayEquals(GameData.playerData, GameData.record(true, null, "player"));
  }

  @Test
  public void randomStaysWithinItsBoundsInEitherOrder()
  {
    for (int i = 0; i < 500; i++)
    {
      // The bounds are reversed here, and both ends are inclusive.
      int late = GameData.random(-20, -70);
      assertTrue(late >= -70 && late <= -20);
      int early = GameData.random(-30, 80);
      assertTrue(early >= -30 && early <= 80);
    }
  }

  @Test
  public void wrapSplitsAtTheGivenWidth()
  {
    // Twelve characters at width 5 give lines of 5, 5 and 2.
    assertArrayEquals(new String[] {"上下键选车", "确定键购买", "按0"}, GameData.wrap("上下键选车确定键购买按0", 5));
    assertArrayEquals(new String[] {"刹车"}, GameData.wrap("刹车", 9));
  }

  @Test
  public void aRecordReadsBackWhatWasLastWrittenAndAnUnwrittenOneIsNull() throws Exception
  {
    // The Phone starts the emulator with its in-memory record store.
    new Phone();
    GameData.record(false, new byte[] {1, 2}, "rules");
    GameData.record(false, new byte[] {3}, "rules");
    assertArrayEquals(new byte[] {3}, GameData.record(true, null, "rules"));
    assertNull(GameData.record(true, null, "never"));
  }
}
