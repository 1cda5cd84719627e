import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Loading, "enable music?", the title screen and "press any key", the main menu. */
public class StartTest
{
  @Test
  public void startReachesTheMainMenu() throws Exception
  {
    Phone.start();
    assertEquals("Enable music?", Phone.title());
    assertArrayEquals(new String[]{"Yes", "No"}, MainCanvas.currentMenu.items);

    Phone.toMainMenu();
    assertEquals("Main menu", Phone.title());
    assertArrayEquals(new String[]{"Play", "Tutorial", "Options", "Help", "About", "Exit"}, MainCanvas.mainMenu.items);
  }
}
