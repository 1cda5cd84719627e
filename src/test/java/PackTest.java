/*
 * Plays and solves all ten pictures of the first pack, passing each result screen. It then checks
 * the pack's solved mask, and that the puzzle list marks the finished pack with a trailing star
 * while the next pack stays unmarked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A pack whose ten pictures are solved is marked in the puzzle list. */
public class PackTest
{
  @Test
  public void aSolvedPackIsMarkedInTheList() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.openPack(0);
    for (int picture = 0; picture < 10; picture++)
    {
      Phone.solve(Phone.play(picture, 151 + picture), true);
      Phone.waitFor("the result", () -> PuzzleScreen.screenState == 4);
      // FIRE on the result screen leaves it before the next picture is played.
      Phone.press(Phone.FIRE);
    }
    assertEquals(2046, PuzzleScreen.solvedBits[0]);

    Phone.waitFor("the picture browser", () -> PuzzleScreen.screenState == 14);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the puzzle list", () -> MainCanvas.currentMenu == MainCanvas.levelListMenu);
    assertEquals("Starter *", MainCanvas.levelListMenu.items[0]);
    assertEquals("Shapes", MainCanvas.levelListMenu.items[1]);
  }
}
