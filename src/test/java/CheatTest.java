/*
 * Starts with cheats enabled and checks that the About page carries a build name. In pack 1's
 * picture browser it types 1 3 9 and waits for solvedBits[2] to reach 2046. It then plays with
 * Phone.play(3, 44), types 1 7 9 and expects the result screen with selection 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Glu-Cheats-Enable: 1 3 9 marks a pack solved, 1 7 9 solves a puzzle, About shows the build. */
public class CheatTest
{
  @Test
  public void cheatsSolveAndAboutShowsTheBuild() throws Exception
  {
    Phone.start("Glu-Cheats-Enable: true");
    Phone.toMainMenu();
    Phone.choose("About");
    Phone.waitFor("about", () -> Phone.title().equals("About"));
    assertTrue(Phone.page().contains("$Name: PUZZCHALLDLX_20100813"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu);

    Phone.openPack(1);
    Phone.waitFor("the picture browser", () -> MainCanvas.state == 100 && PuzzleScreen.screenState == 14);
    Phone.type("139");
    Phone.waitFor("the pack solved", () -> PuzzleScreen.solvedBits[2] == 2046);

    Phone.play(3, 44);
    Phone.type("179");
    Phone.waitFor("the result", () -> PuzzleScreen.screenState == 4);
    assertEquals(3, PuzzleScreen.selectedIndex);
  }
}
