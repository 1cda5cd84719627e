import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Choose a pack and a picture, play without a hint, solve it; the record is kept. */
public class PuzzleTest
{
  @Test
  public void solvingAPictureShowsTheResultAndKeepsTheRecord() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.openPack(1);
    assertEquals("Shapes", MainCanvas.strings[15 + PuzzleScreen.levelIndex]);
    boolean[][] note = Phone.play(8, 49);

    Phone.solve(note, false);
    assertFalse(PuzzleScreen.resultShown);
    Phone.solve(note, true);
    Phone.waitFor("the result", () -> PuzzleScreen.screenState == 4);
    assertEquals(8, PuzzleScreen.bestScores[28]);
    int time = PuzzleScreen.bestTimes[28];
    assertTrue(time > 0);
    assertEquals(2 << 8, PuzzleScreen.solvedBits[2]);

    // what the next start reads back from the record store
    PuzzleScreen.bestTimes[28] = 0;
    PuzzleScreen.bestScores[28] = 0;
    PuzzleScreen.solvedBits[2] = 0;
    MainCanvas.loadRecord(3);
    assertEquals(time, PuzzleScreen.bestTimes[28]);
    assertEquals(8, PuzzleScreen.bestScores[28]);
    assertEquals(2 << 8, PuzzleScreen.solvedBits[2]);

    Phone.press(Phone.FIRE);
    Phone.waitFor("the picture browser", () -> PuzzleScreen.screenState == 14);
  }
}
