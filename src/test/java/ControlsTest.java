import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The controls: zoom, crosses dragged and erased, diagonal keys, a held key repeating. */
public class ControlsTest
{
  /** a diagonal key, then a fill where the cursor should be */
  static void diagonal(char key, int dc, int dr) throws Exception
  {
    // press alone does not move Phone's own cursor record, so it is moved here to match the
    // diagonal.
    Phone.press(key);
    Phone.col += dc;
    Phone.row += dr;
  }

  @Test
  public void crossMoveRepeatAndZoom() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    // a 10x10 board zooms in with # and back out with # again
    Phone.openPack(1);
    Phone.play(0, 41);
    // A 10x10 board uses 8-pixel cells, and zoom switches it to 13.
    assertEquals(8, PuzzleScreen.cellWidth);
    Phone.press(Phone.POUND);
    Phone.waitFor("zoomed in", () -> PuzzleScreen.cellWidth == 13);
    Phone.press(Phone.POUND);
    Phone.waitFor("zoomed out", () -> PuzzleScreen.cellWidth == 8);

    // back to the list, to the 5x5 plus
    GameMenuTest.openGameMenu();
    Phone.choose("Puzzle list");
    Phone.waitFor("the question", () -> MainCanvas.currentMenu.subtitles != null);
    // The question starts on "No", and UP selects "Yes".
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the picture browser", () -> PuzzleScreen.screenState == 14 && MainCanvas.state == 100);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.pickPack(0);
    Phone.play(0, 151);

    // fire held while moving crosses the empty cells of the top row; held on a cross it erases
    Phone.moveTo(0, 0);
    // Fire is pressed and released by hand so that it stays down across the move. press would
    // release it at once.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
    Phone.nextFrames();
    Phone.press(Phone.RIGHT);
    Phone.nextFrames();
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.FIRE);
    Phone.nextFrames();
    assertFalse(PuzzleScreen.isBoardEmpty());
    // Holding fire for 150 ms on a cross erases it, both here and after the step back left.
    Phone.hold(Phone.FIRE, 150);
    Phone.press(Phone.LEFT);
    Phone.hold(Phone.FIRE, 150);
    assertTrue(PuzzleScreen.isBoardEmpty());

    // the plus filled with the diagonal keys 7 9 3 and a held up key, which repeats up to the top row
    Phone.fill(2, 2);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.UP);
    // The cursor row is private and is read by reflection.
    Phone.waitFor("the top row", () -> (Integer) Phone.field(PuzzleScreen.class, "cursorRow") == 0);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.UP);
    Phone.nextFrames();
    // The held key moved the cursor without Phone knowing, so its row is reset to match.
    Phone.row = 0;
    Phone.fill(2, 0);
    Phone.fill(2, 1);
    // Key 7 is down-left, 9 down-right and 3 up-right.
    diagonal('7', -1, 1);
    Phone.fill(1, 2);
    Phone.fill(0, 2);
    diagonal('9', 1, 1);
    diagonal('9', 1, 1);
    Phone.fill(2, 4);
    Phone.fill(2, 3);
    diagonal('3', 1, -1);
    Phone.fill(3, 2);
    Phone.fill(4, 2);
    Phone.waitFor("the result", () -> PuzzleScreen.screenState == 4);
  }
}
