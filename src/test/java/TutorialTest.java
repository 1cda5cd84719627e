import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The guided 5x5 puzzle, its steps in order, its warning on a wrong move, its own menu. */
public class TutorialTest
{
  /** Reads the text of this step to its end, page by page with fire. */
  static void read(int text) throws Exception
  {
    Phone.waitFor("text " + text, () -> MainCanvas.currentMenu == MainCanvas.tutorialMenu && Phone.page().equals(MainCanvas.strings[text]));
    while (MainCanvas.currentMenu.size() - MainCanvas.currentMenu.selectedIndex > 2)
    {
      Phone.press(Phone.FIRE);
    }
    Phone.press(Phone.FIRE);
  }

  static void cross(int col, int row) throws Exception
  {
    Phone.moveTo(col, row);
    Phone.hold(Phone.FIRE, 150);
  }

  static void openMenu() throws Exception
  {
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the tutorial menu", () -> MainCanvas.state == 10 && !MainCanvas.currentMenu.compact);
  }

  @Test
  public void theTutorialWalksItsStepsInOrder() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.choose("Tutorial");
    read(130);
    Phone.solution(65733 - 65536);

    openMenu();
    assertArrayEquals(new String[]{"Continue", "Restart", "Options", "Help", "Main menu"}, MainCanvas.currentMenu.items);
    Phone.choose("Continue");
    read(131);
    read(132);
    read(133);

    // the middle column, with one wrong fill first
    Phone.fill(0, 2);
    read(140);
    read(133);
    Phone.fill(2, 2);
    Phone.fill(2, 1);
    Phone.fill(2, 0);
    Phone.fill(2, 3);
    Phone.fill(2, 4);
    read(134);

    // the middle row
    Phone.fill(0, 2);
    Phone.fill(1, 2);
    Phone.fill(3, 2);
    Phone.fill(4, 2);
    read(135);
    read(136);

    // the crosses
    int[] empty = {0, 0, 1, 0, 3, 0, 4, 0, 0, 1, 4, 1, 0, 3, 1, 3, 3, 3, 4, 3, 0, 4, 4, 4};
    for (int i = 0; i < empty.length; i += 2)
    {
      cross(empty[i], empty[i + 1]);
    }
    read(137);
    read(138);

    // the last fills
    Phone.fill(1, 1);
    Phone.fill(1, 4);
    Phone.fill(3, 1);
    Phone.fill(3, 4);
    read(139);
    Phone.waitFor("the end of the tutorial", () -> MainCanvas.currentMenu == MainCanvas.gameMenu);
    assertEquals(2, PuzzleScreen.screenState);
  }
}
