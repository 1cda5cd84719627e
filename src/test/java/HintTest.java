import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** "yes" to the hint: the spinning cursor picks a row and a column, they are revealed, score -2. */
public class HintTest
{
  @Test
  public void aHintRevealsARowAndAColumnForTwoPoints() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.openPack(1);
    // true answers yes to the hint.
    Phone.openPicture(8, true);
    Phone.waitFor("the spinning cursor", () -> PuzzleScreen.screenState == 7);
    Phone.waitFor("the revealed lines", () -> PuzzleScreen.screenState == 2);
    assertFalse(PuzzleScreen.isBoardEmpty());

    // Picture 8 of pack 1 is puzzle entry 49.
    Phone.solve(Phone.solution(49), true);
    Phone.waitFor("the result", () -> PuzzleScreen.screenState == 4);
    // The score of 8 loses 2 for the hint.
    assertEquals(8 - 2, PuzzleScreen.bestScores[28]);
  }
}
