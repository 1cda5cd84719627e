/*
 * Six font slots are built from the phone's proportional face, each with a style, size and colour
 * taken from parallel tables indexed by slot. init must run before draw or the measure methods. It
 * fills the font array and caches each slot's line height and the width of 'W'. draw sets font and
 * colour together, so a slot always paints in its own colour.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Six font slots drawn with the phone's own fonts, each in its own colour
public final class TextRenderer
{

  public static int[] heights = new int[6];
  public static int[] widths = new int[6];

  private static Font[] fonts = new Font[6];

  // 0..2 light text on dark screens, 3 and 4 dark text, 5 the clue of a finished line
  private static final int[] colors = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000, 0x000000, 0x909090 };
  private static final int[] styles = { Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD };
  private static final int[] sizes = { Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_SMALL };

  public static void init()
  {
    for (int i = 0; i < 6; i++)
    {
      loadFont(i);
    }
  }

  /**
   * The slot must be 0 to 5; any other index throws from the array lookups.
   */
  public static void loadFont(int font)
  {
    fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, styles[font], sizes[font]);
    heights[font] = fonts[font].getHeight();
    widths[font] = fonts[font].charWidth('W');
  }

  public static void draw(int font, Graphics g, String text, int x, int y, int anchor)
  {
    g.setFont(fonts[font]);
    g.setColor(colors[font]);
    g.drawString(text, x, y, anchor);
  }

  public static int measure(int font, String text)
  {
    return fonts[font].stringWidth(text);
  }

  public static int measureChars(int font, String text, int start, int length)
  {
    return fonts[font].substringWidth(text, start, length);
  }
}
