import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Glu-Screen-Mode: a landscape game on this portrait screen asks to rotate the phone. */
public class ScreenModeTest
{
  @Test
  public void theWrongShapeShowsTheRotateMessage() throws Exception
  {
    Phone.start("Glu-Screen-Mode: landscape");
    Image screen = Phone.screen();
    int lit = 0;
    for (int y = 90; y < 130; y++)
    {
      for (int x = 0; x < 176; x++)
      {
        lit += Phone.pixel(screen, x, y) == 0xFFFFFF ? 1 : 0;
      }
    }
    assertTrue("the message", lit > 20);
    assertEquals(0, Phone.pixel(screen, 88, 20));

    // the game waits: keys do nothing
    Phone.press(Phone.FIRE);
    assertEquals("Enable music?", Phone.title());
    assertEquals(10, MainCanvas.state);
  }
}
