/*
 * Runs the trial with a 2000 ms time limit and starts a puzzle until the Trial over screen appears
 * in state 10. Backing out and choosing Play again must lead straight back to that screen, with
 * icon 3 on its menu, so the expiry persists.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Trial edition: the time limit ends a puzzle with the expiry screen, which stays. */
public class DemoTimeTest
{
  @Test
  public void theTimeLimitEndsTheTrial() throws Exception
  {
    Phone.start("Glu-Demo-Enabled: true", "Glu-Demo-URL: http://localhost/buy", "Glu-Demo-Time-Limit: 2000");
    Phone.toMainMenu();
    Phone.choose("Play");
    Phone.waitFor("the limits", () -> MainCanvas.currentMenu.kind == 2);
    Phone.press(Phone.FIRE);
    Phone.pickPack(0);
    Phone.play(0, 151);
    Phone.waitFor("the end of the trial", () -> Phone.title().equals("Trial over") && MainCanvas.state == 10);

    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu);
    Phone.choose("Play");
    Phone.waitFor("the end of the trial", () -> Phone.title().equals("Trial over"));
    assertEquals(3, MainCanvas.currentMenu.icon);
  }
}
