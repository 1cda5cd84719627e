import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The full-screen canvas under MainCanvas: platform operations, key mapping, interruptions
public abstract class GameBase extends Canvas
{

  public static final int defaultWidth = 176;
  public static final int defaultHeight = 220;

  // bitmap fonts are not used: the phone's fonts draw all text
  public static boolean useEmbeddedFonts = false;
  public static int[] fontFlags = new int[6];

  /**
   * This is the last canvas constructed. control(1, text) sets its title.
   */
  private static GameBase canvas;

  public GameBase()
  {
    canvas = this;
    setFullScreenMode(true);
  }

  // 0 start-up, 1 stop the music, 2 restart pending music (0 while none plays)
  public static int control(int op)
  {
    if (op == 1)
    {
      MainCanvas.stopMusic();
    }
    else if (op == 2)
    {
      // Returns 1 when ensureMusic reports true, otherwise 0.
      return MainCanvas.ensureMusic() ? 1 : 0;
    }
    return 0;
  }

  // 3 plays track n
  public static void control(int op, int n)
  {
    if (op == 3)
    {
      MainCanvas.playMusic(n);
    }
  }

  // 0 asks the platform to open a URL, 1 names the game
  public static void control(int op, String text) throws Exception
  {
    if (op == 0)
    {
      MainCanvas.midlet.platformRequest(text);
    }
    else if (op == 1)
    {
      canvas.setTitle(text);
    }
  }

  public void paint(Graphics g)
  {
  }

  /**
   * This sets frameDue as well as suspended. showNotify clears only suspended, so frameDue stays
   * set on return.
   */
  protected void hideNotify()
  {
    MainCanvas.suspended = true;
    MainCanvas.frameDue = true;
  }

  protected void showNotify()
  {
    MainCanvas.suspended = false;
  }

  // The key bit of a key code: 1 up, 2 down, 4 left, 8 right, 16 fire, 64/128 soft keys,
  // 256/512/1024/2048 diagonals, 4096 zoom, 16384 fill, 32 any other key
  public int mapKey(int keyCode)
  {
    // Exact key codes are tried before game actions, so the number keys keep their own bits even
    // where the phone maps them to game actions. Soft keys are accepted with either sign.
    switch (keyCode)
    {
      case -6:
      case 6:
        return 64;
      case -7:
      case 7:
        return 128;
      case KEY_NUM1:
        return 256;
      case KEY_NUM3:
        return 512;
      case KEY_NUM7:
        return 1024;
      case KEY_NUM9:
        return 2048;
      case KEY_NUM2:
        return 1;
      case KEY_NUM8:
        return 2;
      case KEY_NUM4:
        return 4;
      case KEY_NUM6:
        return 8;
      case KEY_NUM5:
        return 16;
      case KEY_POUND:
        return 4096;
      case KEY_STAR:
        return 16384;
      default:
        break;
    }

    // Other keys fall back to the phone's game action. A key with no action gives 32.
    switch (getGameAction(keyCode))
    {
      case UP:
        return 1;
      case DOWN:
        return 2;
      case LEFT:
        return 4;
      case RIGHT:
        return 8;
      case FIRE:
        return 16;
      default:
        return 32;
    }
  }
}
