/*
 * With Glu-Ignore-Notify set, the test covers the canvas with a form and then shows it again while
 * the opening music question is up. Both the state (10) and the title must come back unchanged.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Glu-Ignore-Notify: hiding and showing the game does not pause it. */
public class IgnoreNotifyTest
{
  @Test
  public void interruptionsAreIgnored() throws Exception
  {
    Phone.start("Glu-Ignore-Notify: true");
    Display display = Display.getDisplay(MainCanvas.midlet);
    display.setCurrent(new Form("Incoming call"));
    Phone.waitFor("the call", () -> !Phone.canvas.isShown());
    display.setCurrent(Phone.canvas);
    Phone.waitFor("the game shown again", () -> Phone.canvas.isShown());
    assertEquals(10, MainCanvas.state);
    assertEquals("Enable music?", Phone.title());
  }
}
