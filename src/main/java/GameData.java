import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import java.util.Random;

/**
 * The game's shared data, saved records, texts and drawing helpers.
 */
public final class GameData
{
  private static final int SCREEN_WIDTH = 176;
  private static final int SCREEN_HEIGHT = 208;

  /** Car (-1 for none), money, the three stage states and the last byte. */
  public static byte[] playerData = null;
  /** [0] is the difficulty, 0 to 2. */
  public static byte[] options = null;
  /** [0] is the highest garage car unlocked. */
  public static byte[] carMax = null;
  public static int frame = 0;
  /** Last race: 0 lost, 1 draw, 2 won. */
  public static int result = 0;

  private static final Random rand = new Random();

  public static final String[] menuLabels = {"开始游戏", "继续游戏", "游戏设置", "游戏帮助", "退出游戏"};

  /** Portrait of each dialog page per stage: the boss (stage + 1), then the player (0); 9 ends it. */
  public static final byte[][] storyScript = {{1, 0, 9}, {2, 0, 9}, {3, 0, 9}};

  /** The help tabs: how to play, rules, controls, service. */
  public static final String[][] itemLists =
  {
    {
      "比赛开始后，",
      "赛车自动加速。",
      "到白色刹车带",
      "时按5键刹车，",
      "刹车越晚停得",
      "越近越好，但",
      "冲到终点线还",
      "没停稳就会撞车。"
    },
    {
      "赢一场奖5000元，",
      "输一场扣2000元。",
      "撞车会毁掉赛车，",
      "钱不够买新车时",
      "游戏就失败了。",
      "赢了老板就能",
      "挑战下一关。",
      "商店里的车越好",
      "价钱越高，1级车",
      "10000元。"
    },
    {
      "方向键：选择",
      "5键：确定/刹车",
      "左软键：暂停",
      "右软键：返回",
      "0键：离开商店",
      "*键：购买后继续"
    },
    {
      "如有问题，",
      "请联系您的",
      "运营商客服。"
    }
  };

  /** The dialog texts of stages 0 to 2: the boss, the player, the boss after a loss and after a win. */
  private static final String[][] stageTexts =
  {
    {"新来的？敢和我比刹车吗？", "比就比，谁怕谁！", "就这水平？回去再练练吧！", "好小子，下一关等着你！"},
    {"听说你赢了我手下？", "下一个就轮到你了！", "就这点本事？再练练吧！", "不错，去找我们老大吧！"},
    {"我是这条街最快的车手。", "今天我就要赢过你！", "差得远呢，换辆好车吧！", "你赢了，你才是真正的车王！"}
  };

  /** The garage: its description, after a purchase, and money too short. */
  private static final String[] garageTexts = {"上下键选车确定键购买按0键返回", "购买成功！快去比赛", "金钱不足，无法购买！"};

  public static String text(int index)
  {
    switch (index)
    {
      case 11: return "请按任意键";
      case 27: return "难度选择";
      case 28: return "简单";
      case 29: return "普通";
      case 30: return "困难";
      default: return "";
    }
  }

  public static String itemText(int stage, int page)
  {
    if (stage == 4)
    {
      return garageTexts[page];
    }
    return stageTexts[stage][page];
  }

  public static Image loadImage(String file)
  {
    try
    {
      return Image.createImage(file);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** Text with a one-pixel outline. */
  public static void drawText(Graphics g, String text, int x, int y, int colour, int outlineColour, int anchor)
  {
    g.setColor(outlineColour);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(colour);
    g.drawString(text, x, y, anchor);
  }

  public static void drawBackdrop(Graphics g, int colour)
  {
    drawPanel(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, colour);
  }

  public static void drawPanel(Graphics g, int x, int y, int w, int h, int colour)
  {
    g.setColor(colour);
    g.fillRect(x, y, w, h);
  }

  /** Lines of at most n characters. */
  public static String[] wrap(String text, int n)
  {
    String[] lines = new String[(text.length() + n - 1) / n];
    for (int i = 0; i < lines.length; i++)
    {
      lines[i] = text.substring(i * n, Math.min(text.length(), (i + 1) * n));
    }
    return lines;
  }

  /**
   * Reads or writes the record store called name. A read gives the stored bytes, or null when
   * there are none; a write stores data in place of the old.
   */
  public static byte[] record(boolean read, byte[] data, String name)
  {
    RecordStore store = null;
    try
    {
      if (read)
      {
        store = RecordStore.openRecordStore(name, false);
        return store.getNumRecords() == 0 ? null : store.getRecord(1);
      }
      try
      {
        RecordStore.deleteRecordStore(name);
      }
      catch (Exception e)
      {
        // Nothing stored yet
      }
      store = RecordStore.openRecordStore(name, true);
      store.addRecord(data, 0, data.length);
      return data;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (Exception e)
        {
          // Ignore error
        }
      }
    }
  }

  /** A whole number between a and b inclusive, in either order. */
  public static int random(int a, int b)
  {
    int low = Math.min(a, b);
    return low + Math.abs(rand.nextInt() % (Math.abs(a - b) + 1));
  }
}
