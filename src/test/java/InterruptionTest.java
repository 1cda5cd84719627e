/*
 * Hides the canvas mid-puzzle behind a form. The game must enter state 4 and set suspended. After
 * the canvas is shown again, one key press must restore the same board and move startTime forward
 * by the paused time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** A call hides the game; "press any key" brings back the same board, the break not counted. */
public class InterruptionTest
{
  @Test
  public void aCallPausesThePuzzle() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.openPack(0);
    Phone.play(0, 151);
    Phone.fill(2, 2);
    long start = PuzzleScreen.startTime;

    Display display = Display.getDisplay(MainCanvas.midlet);
    display.setCurrent(new Form("Incoming call"));
    Phone.waitFor("the pause", () -> MainCanvas.state == 4 && MainCanvas.suspended);
    Thread.sleep(1500);
    display.setCurrent(Phone.canvas);
    Phone.waitFor("the game shown again", () -> !MainCanvas.suspended);
    // Showing the canvas clears suspended, but state 4 holds until a key is pressed.
    assertEquals(4, MainCanvas.state);

    Phone.press(Phone.FIRE);
    Phone.waitFor("the board", () -> MainCanvas.state == 100);
    // The 1500 ms hidden must be added to startTime; the check allows 100 ms less.
    assertTrue(PuzzleScreen.startTime - start >= 1400);
    assertFalse(PuzzleScreen.isBoardEmpty());
    assertEquals(2, PuzzleScreen.screenState);
  }
}
