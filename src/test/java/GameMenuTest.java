import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu: continue, restart, save and quit then resume, back to the puzzle list. */
public class GameMenuTest
{
  static void openGameMenu() throws Exception
  {
    Phone.press(Phone.SOFT_RIGHT);
    // The game menu is up only once state is 10.
    Phone.waitFor("the game menu", () -> MainCanvas.currentMenu == MainCanvas.gameMenu && MainCanvas.state == 10);
  }

  static void answerNoToTheHint() throws Exception
  {
    Phone.waitFor("use a hint?", () -> MainCanvas.currentMenu == MainCanvas.startMenu && MainCanvas.state == 10);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the board", () -> PuzzleScreen.screenState == 2 && MainCanvas.state == 100);
  }

  @Test
  public void theGameMenuContinuesRestartsSavesAndLeaves() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.openPack(0);
    Phone.play(0, 151);
    Phone.fill(2, 2);
    assertFalse(PuzzleScreen.isBoardEmpty());

    // continue: the time in the menu does not count
    long start = PuzzleScreen.startTime;
    openGameMenu();
    assertArrayEquals(new String[]{"Continue", "Save and quit", "Restart", "Options", "Help", "Puzzle list"}, MainCanvas.gameMenu.items);
    Thread.sleep(1500);
    Phone.choose("Continue");
    Phone.waitFor("the board", () -> MainCanvas.state == 100);
    // The bound of 1400 leaves a margin below the 1500 ms sleep.
    assertTrue(PuzzleScreen.startTime - start >= 1400);
    assertFalse(PuzzleScreen.isBoardEmpty());

    // restart: a fresh board
    openGameMenu();
    Phone.choose("Restart");
    answerNoToTheHint();
    assertTrue(PuzzleScreen.isBoardEmpty());

    // save and quit, then resume the same board and time
    Phone.solution(151);
    Phone.fill(2, 1);
    openGameMenu();
    Phone.choose("Save and quit");
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu && MainCanvas.state == 10);
    // A saved game turns the first main-menu item into "Resume".
    assertEquals("Resume", MainCanvas.mainMenu.items[0]);
    long elapsed = PuzzleScreen.savedElapsed;
    long before = System.currentTimeMillis();
    Phone.choose("Resume");
    Phone.waitFor("the board", () -> PuzzleScreen.screenState == 2 && MainCanvas.state == 100);
    assertFalse(PuzzleScreen.isBoardEmpty());
    assertEquals(0, PuzzleScreen.levelIndex);
    // the clock goes on from the saved time, from the moment of the resume
    assertTrue(System.currentTimeMillis() - PuzzleScreen.startTime >= elapsed);
    // startTime was set no earlier than elapsed before the resume.
    assertTrue(PuzzleScreen.startTime + elapsed >= before);

    // back to the puzzle list asks first
    openGameMenu();
    Phone.choose("Puzzle list");
    Phone.waitFor("the question", () -> MainCanvas.currentMenu.subtitles != null);
    // Leaving for the list defaults to "No". FIRE on it returns to the game menu.
    assertEquals("No", MainCanvas.currentMenu.items[MainCanvas.currentMenu.selectedIndex]);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the game menu", () -> MainCanvas.currentMenu == MainCanvas.gameMenu);
    Phone.choose("Puzzle list");
    Phone.waitFor("the question", () -> MainCanvas.currentMenu.subtitles != null);
    // UP selects "Yes".
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the picture browser", () -> PuzzleScreen.screenState == 14 && MainCanvas.state == 100);
  }
}
