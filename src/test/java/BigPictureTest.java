import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A big-picture pack shows its 3x3 grid of parts; a part is played and marked solved. */
public class BigPictureTest
{
  /**
   * Pack 6 opens on the 3x3 grid of parts, screen state 12.
   */
  @Test
  public void aPartOfABigPictureIsPlayedFromItsGrid() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.openPack(6);
    Phone.waitFor("the 3x3 grid", () -> PuzzleScreen.screenState == 12);
    // String id 15 + levelIndex names the pack.
    assertEquals("Big picture 1", MainCanvas.strings[15 + PuzzleScreen.levelIndex]);

    // the middle part is picked first
    Phone.press(Phone.FIRE);
    Phone.waitFor("use a hint?", () -> MainCanvas.currentMenu == MainCanvas.startMenu && MainCanvas.state == 10);
    // The selection starts on index 4, the centre of the 3x3 grid.
    assertEquals(4, PuzzleScreen.selectedIndex);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the board", () -> PuzzleScreen.screenState == 2 && MainCanvas.state == 100);
    // Part i of this picture is puzzle entry 161 + i.
    Phone.solve(Phone.solution(161 + 4), true);

    Phone.waitFor("the result", () -> PuzzleScreen.screenState == 4);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the 3x3 grid", () -> PuzzleScreen.screenState == 12);
    // After part 4 is solved its entry is 2 << 4 = 32.
    assertEquals(2 << 4, PuzzleScreen.solvedBits[4]);
  }
}
