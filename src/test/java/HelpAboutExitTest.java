/*
 * Walks the Help topics, checking that each page's text matches its entry in MainCanvas.strings
 * and that scrolling stops near the end. It then checks that the About page shows the game name
 * and version. Exit is tried twice: once declined, leaving the game running, then confirmed, which
 * clears MainCanvas.running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Three help topics as text pages that scroll, About with the JAD's version, Exit asks first. */
public class HelpAboutExitTest
{
  @Test
  public void helpAboutAndExit() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    Phone.choose("Help");
    Phone.waitFor("the help topics", () -> Phone.title().equals("Help"));
    assertArrayEquals(new String[]{"Rules", "Controls", "Scoring"}, MainCanvas.currentMenu.items);
    // The Scoring page is expected to be two string entries joined together.
    String[] texts = {MainCanvas.strings[111], MainCanvas.strings[112], MainCanvas.strings[114] + MainCanvas.strings[120]};
    String[] topics = {"Rules", "Controls", "Scoring"};
    for (int topic = 0; topic < 3; topic++)
    {
      Phone.choose(topics[topic]);
      Phone.waitFor("a text page", () -> MainCanvas.currentMenu.kind == 2);
      assertEquals(texts[topic], Phone.page());
      // down scrolls a line at a time until the last three lines show
      int lines = MainCanvas.currentMenu.size();
      assertTrue(lines > 3);
      // One down press per line overshoots on purpose; the index must clamp at lines minus 3. For
      // example, 10 lines stop at 7, and one up gives 6.
      for (int i = 0; i < lines; i++)
      {
        Phone.press(Phone.DOWN);
      }
      assertEquals(lines - 3, MainCanvas.currentMenu.selectedIndex);
      Phone.press(Phone.UP);
      assertEquals(lines - 4, MainCanvas.currentMenu.selectedIndex);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitFor("the help topics", () -> Phone.title().equals("Help"));
    }
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu);

    Phone.choose("About");
    Phone.waitFor("about", () -> Phone.title().equals("About"));
    assertEquals("Puzzle Challenge Deluxe Version 1.0.0", Phone.page());
    Phone.press(Phone.SOFT_RIGHT);

    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu);
    Phone.choose("Exit");
    Phone.waitFor("are you sure?", () -> Phone.title().equals("Exit"));
    assertEquals("No", MenuTest.selected());
    // FIRE on the default No returns to the main menu without ending the game.
    Phone.press(Phone.FIRE);
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu);
    assertTrue(MainCanvas.running);

    Phone.choose("Exit");
    Phone.waitFor("are you sure?", () -> Phone.title().equals("Exit"));
    // UP moves the selection from No to Yes before confirming.
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the end", () -> !MainCanvas.running);
    assertFalse(MainCanvas.running);
  }
}
