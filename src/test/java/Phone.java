import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertTrue;

/** Starts the game as the phone does (Main in MicroEmulator's headless host) and presses its keys. */
final class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int STAR = '*', POUND = '#';

  /** what the host was asked to open with platformRequest */
  static final Vector requests = new Vector();

  /** Starts Main with the shipped JAD, each extra line ("Key: value") added, and waits for the first menu. */
  static void start(String... jadLines) throws Exception
  {
    File jad = File.createTempFile("puzzle", ".jad");
    jad.deleteOnExit();
    FileWriter out = new FileWriter(jad);
    String shipped = new String(Files.readAllBytes(Paths.get("target/puzzle.jad")), "UTF-8");
    for (String line : jadLines)
    {
      // a setting given here replaces the shipped one
      shipped = shipped.replaceAll("(?m)^" + line.substring(0, line.indexOf(':') + 1) + ".*\n", "");
      out.write(line + "\n");
    }
    out.write(shipped);
    out.close();

    Message.addListener(new MessageListener()
    {
      public void showMessage(int level, String title, String text, Throwable throwable)
      {
        if (text.startsWith("MIDlet requests"))
        {
          requests.addElement(text.substring(text.indexOf(": ") + 2));
        }
      }
    });
    Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad.getPath(), "Main"});
    waitFor("the first menu", () -> MainCanvas.state == 10 && MainCanvas.currentMenu != null);
    canvas = (MainCanvas) Display.getDisplay(MainCanvas.midlet).getCurrent();
  }

  /** From "enable music?" (answered no) through the title screen to the main menu. */
  static void toMainMenu() throws Exception
  {
    waitFor("enable music?", () -> title().equals(MainCanvas.strings[57]));
    press(FIRE);
    waitFor("the title screen", () -> MainCanvas.state == 2);
    press('0');
    waitFor("the main menu", () -> MainCanvas.state == 10 && MainCanvas.currentMenu == MainCanvas.mainMenu);
  }

  static String title()
  {
    return MainCanvas.currentMenu == null ? "" : MainCanvas.currentMenu.title;
  }

  /** Presses a key and lets the game take it. */
  static void press(int key) throws InterruptedException
  {
    hold(key, 40);
  }

  /** A static field of the game's, private or not, as it stands. */
  static Object field(Class<?> game, String name)
  {
    try
    {
      Field field = game.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  static int frames()
  {
    return (Integer) field(MainCanvas.class, "frameCount");
  }

  /** Waits until the game has ended the frame it is in and run one more (ten seconds at most, none while it is hidden or ended). */
  static void nextFrames() throws InterruptedException
  {
    int frame = frames();
    for (int i = 0; i < 500 && MainCanvas.running && !MainCanvas.suspended && frames() < frame + 2; i++)
    {
      Thread.sleep(20);
    }
  }

  /** Holds a key this long (from 100 ms on, two whole frames of the game at least), then lets the game take the release. */
  static void hold(int key, int millis) throws InterruptedException
  {
    int frame = frames();
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    Thread.sleep(millis);
    for (int i = 0; millis >= 100 && i < 500 && frames() < frame + 3; i++)
    {
      Thread.sleep(20);
    }
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    nextFrames();
  }

  static void type(String digits) throws InterruptedException
  {
    for (int i = 0; i < digits.length(); i++)
    {
      press(digits.charAt(i));
    }
  }

  /** Selects the item of the current menu with this text (moving down to it) with fire. */
  static void choose(String item) throws InterruptedException
  {
    for (int i = 0; !MainCanvas.currentMenu.items[MainCanvas.currentMenu.selectedIndex].startsWith(item); i++)
    {
      assertTrue("no item " + item, i < 20);
      press(DOWN);
    }
    press(FIRE);
  }

  interface Condition
  {
    boolean holds() throws Exception;
  }

  /** Waits until the condition holds, then lets the frame that made it hold end, so that no next key is lost. */
  static void waitFor(String what, Condition condition) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds())
    {
      assertTrue("waited for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    nextFrames();
  }

  /** the game's canvas, as the display showed it at the start */
  static MainCanvas canvas;

  /** The screen as the next frame draws it. */
  static Image screen()
  {
    Image image = Image.createImage(176, 220);
    canvas.paint(image.getGraphics());
    canvas.paint(image.getGraphics());
    return image;
  }

  static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  // the puzzle cursor, as the test moved it since solution() read it from the game
  static int col;
  static int row;

  /** The solution of a 1.pak puzzle entry, [col][row], read as the game reads it. */
  static boolean[][] solution(int entry) throws IOException
  {
    java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(MainCanvas.loadResource(65536 + entry)));
    int size = in.readShort();
    boolean[][] cells = new boolean[size][size];
    for (int r = 0; r < size; r++)
    {
      short bits = in.readShort();
      for (int c = 0; c < size; c++)
      {
        cells[c][r] = (bits & 1 << c) != 0;
      }
    }
    col = (Integer) field(PuzzleScreen.class, "cursorCol");
    row = (Integer) field(PuzzleScreen.class, "cursorRow");
    return cells;
  }

  static void moveTo(int c, int r) throws InterruptedException
  {
    for (; col < c; col++) press(RIGHT);
    for (; col > c; col--) press(LEFT);
    for (; row < r; row++) press(DOWN);
    for (; row > r; row--) press(UP);
  }

  static void fill(int c, int r) throws InterruptedException
  {
    moveTo(c, r);
    hold(STAR, 120);
  }

  /** Fills every cell of the solution, or every cell but the last. */
  static void solve(boolean[][] cells, boolean all) throws InterruptedException
  {
    int last = -1;
    for (int i = 0; i < cells.length * cells.length; i++)
    {
      if (cells[i % cells.length][i / cells.length]) last = i;
    }
    for (int i = 0; i < cells.length * cells.length; i++)
    {
      if (cells[i % cells.length][i / cells.length] && (all || i != last)) fill(i % cells.length, i / cells.length);
    }
  }

  /** Main menu -> Play -> the pack shown at this place of the list -> its picture browser. */
  static void openPack(int place) throws Exception
  {
    choose(MainCanvas.strings[4]);
    pickPack(place);
  }

  /** In the puzzle list: the pack at this place. */
  static void pickPack(int place) throws Exception
  {
    waitFor("the puzzle list", () -> MainCanvas.currentMenu == MainCanvas.levelListMenu);
    while (MainCanvas.levelListMenu.selectedIndex != place)
    {
      press(MainCanvas.levelListMenu.selectedIndex < place ? DOWN : UP);
    }
    press(FIRE);
  }

  /** From the browser: this picture of this 1.pak entry, no hint, up to its board. Returns its solution. */
  static boolean[][] play(int picture, int entry) throws Exception
  {
    openPicture(picture, false);
    waitFor("the board", () -> PuzzleScreen.screenState == 2 && MainCanvas.state == 100);
    return solution(entry);
  }

  /** The lines of the current text page, joined. */
  static String page()
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < MainCanvas.currentMenu.items.length; i++)
    {
      text.append(i == 0 ? "" : " ").append(MainCanvas.currentMenu.items[i]);
    }
    return text.toString();
  }

  /** From the browser: the picture at this place, answering the hint question no (or yes). */
  static void openPicture(int picture, boolean hint) throws Exception
  {
    waitFor("the picture browser", () -> MainCanvas.state == 100 && PuzzleScreen.screenState == 14);
    // the browser opens at the picture picked last
    for (int i = PuzzleScreen.selectedIndex; i < picture; i++) press(RIGHT);
    press(FIRE);
    waitFor("use a hint?", () -> MainCanvas.currentMenu == MainCanvas.startMenu && MainCanvas.state == 10);
    if (hint) press(UP);
    press(FIRE);
  }
}
