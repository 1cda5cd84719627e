import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Trial edition: demo menu, limits screen, only packs 1 and 3 open, the games limit, buying. */
public class DemoTest
{
  @Test
  public void theTrialEditionKeepsItsLimits() throws Exception
  {
    // The time limit of 60000 ms shows as 60 seconds.
    Phone.start("Glu-Demo-Enabled: true", "Glu-Demo-URL: http://localhost/buy", "Glu-Demo-Game-Limit: 1",
        "Glu-Demo-Play-Limit: 5", "Glu-Demo-Time-Limit: 60000");
    Phone.toMainMenu();
    assertEquals("Trial version", Phone.title());
    assertArrayEquals(new String[]{"Buy full game", "Play", "Tutorial", "Options", "Help", "About", "Exit"}, MainCanvas.mainMenu.items);

    Phone.choose("Play");
    Phone.waitFor("the limits", () -> MainCanvas.currentMenu.kind == 2);
    String limits = Phone.page();
    assertTrue(limits, limits.contains("Remaining: 60 seconds. 1 games. 5 plays."));

    // the packs other than the first two in the list are closed
    Phone.press(Phone.FIRE);
    // A closed pack shows a notice and leaves the menu state at 10.
    Phone.pickPack(2);
    Phone.waitFor("the notice", () -> MainCanvas.hintVisible);
    assertEquals(10, MainCanvas.state);
    // Key 0 dismisses the notice.
    Phone.press('0');
    assertFalse(MainCanvas.hintVisible);

    // in the second pack only the first five pictures
    Phone.pickPack(1);
    Phone.waitFor("the picture browser", () -> MainCanvas.state == 100 && PuzzleScreen.screenState == 14);
    // The second pack in the list is level 2.
    assertEquals(2, PuzzleScreen.levelIndex);
    // Five moves right reach the sixth picture, past the five that are open.
    for (int i = 0; i < 5; i++) Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the notice", () -> MainCanvas.hintVisible);
    assertEquals(14, PuzzleScreen.screenState);
    Phone.press('0');
    Phone.press(Phone.SOFT_RIGHT);

    // one game, then the trial is over
    Phone.pickPack(0);
    // With a game limit of 1, finishing this puzzle ends the trial.
    Phone.solve(Phone.play(0, 151), true);
    Phone.waitFor("the result", () -> PuzzleScreen.screenState == 4);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the end of the trial", () -> Phone.title().equals("Trial over"));

    // buy: asks, then the platform opens the URL and the game ends
    Phone.press(Phone.FIRE);
    Phone.waitFor("buy now?", () -> Phone.title().equals("Buy the full game now?"));
    Phone.choose("Yes");
    // The game stops, and the URL request may arrive after that.
    Phone.waitFor("the end", () -> !MainCanvas.running);
    Phone.waitFor("the platform request", () -> Phone.requests.contains("http://localhost/buy"));
  }
}
