/*
 * Toggles music from the Options menu and checks the private player field follows it. It then
 * stores faked progress and checks that Reset progress keeps everything when answered No. Answered
 * Yes, it must clear the fields, the saved game and the stored record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Music on and off; reset progress asks first, then clears records, solved marks and the saved game. */
public class OptionsTest
{
  /**
   * Read through Phone.field; it is expected to be set while music is on and null once it is off.
   */
  static Object player()
  {
    return Phone.field(MainCanvas.class, "player");
  }

  @Test
  public void optionsSwitchMusicAndResetProgress() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.choose("Options");
    Phone.waitFor("the options", () -> Phone.title().equals("Options"));
    assertArrayEquals(new String[]{"Music: off", "Reset progress"}, MainCanvas.currentMenu.items);

    Phone.press(Phone.FIRE);
    Phone.waitFor("music on", () -> MainCanvas.currentMenu.items[0].equals("Music: on") && player() != null);
    Phone.press(Phone.FIRE);
    Phone.waitFor("music off", () -> MainCanvas.currentMenu.items[0].equals("Music: off"));
    assertNull(player());

    // progress to lose
    PuzzleScreen.solvedBits[1] = 2046;
    PuzzleScreen.bestTimes[10] = 5000;
    PuzzleScreen.bestScores[10] = 8;
    // Writing the faked progress to record 3 lets the reload at the end show that the reset
    // reached storage, not only the fields.
    MainCanvas.saveRecord(3);

    Phone.choose("Reset progress");
    Phone.waitFor("are you sure?", () -> Phone.title().equals("Reset progress"));
    assertEquals("No", MenuTest.selected());
    // FIRE on the default No must leave the progress untouched.
    Phone.press(Phone.FIRE);
    Phone.waitFor("the options", () -> Phone.title().equals("Options"));
    assertEquals(2046, PuzzleScreen.solvedBits[1]);

    Phone.choose("Reset progress");
    Phone.waitFor("are you sure?", () -> Phone.title().equals("Reset progress"));
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu && MainCanvas.state == 10);
    assertEquals(0, PuzzleScreen.solvedBits[1]);
    assertEquals(0, PuzzleScreen.bestTimes[10]);
    assertFalse(PuzzleScreen.hasSavedState);
    // Reload from storage so the asserts below check the persisted copy.
    MainCanvas.loadRecord(3);
    assertEquals(0, PuzzleScreen.solvedBits[1]);
    assertEquals(0, PuzzleScreen.bestScores[10]);
  }
}
