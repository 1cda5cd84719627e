import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The tutorial's own menu restarts it and leaves it for the main menu. */
public class TutorialMenuTest
{
  @Test
  public void theTutorialMenuRestartsAndLeaves() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.choose("Tutorial");
    TutorialTest.read(130);
    TutorialTest.read(131);

    TutorialTest.openMenu();
    Phone.choose("Restart");
    TutorialTest.read(130);

    TutorialTest.openMenu();
    Phone.choose("Main menu");
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu && MainCanvas.state == 10);
    assertFalse(PuzzleScreen.tutorialMode);
  }
}
