import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Every wrong fill costs a point; at 0 the puzzle is lost and the browser comes back. */
public class GameOverTest
{
  @Test
  public void wrongFillsDownToZeroLoseThePuzzle() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.openPack(0);
    boolean[][] plus = Phone.play(0, 151);

    // the plus leaves 16 cells empty; a 5x5 puzzle starts with 9 points
    int wrong = 0;
    // Only cells outside the plus are filled, and the loop stops after 9 of them. The puzzle must
    // not be lost before the ninth.
    for (int i = 0; i < 25 && wrong < 9; i++)
    {
      // plus is indexed by column, then row.
      if (!plus[i % 5][i / 5])
      {
        assertFalse("lost after " + wrong + " mistakes", PuzzleScreen.outOfLives);
        Phone.fill(i % 5, i / 5);
        wrong++;
      }
    }
    Phone.waitFor("the game over message", () -> PuzzleScreen.screenState == 5);
    // A lost puzzle leaves nothing recorded for pack 0.
    assertEquals(0, PuzzleScreen.solvedBits[0]);

    Phone.press(Phone.FIRE);
    Phone.waitFor("the picture browser", () -> PuzzleScreen.screenState == 14 && !PuzzleScreen.outOfLives);
  }
}
