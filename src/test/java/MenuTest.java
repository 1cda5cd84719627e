import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Up and down move and wrap, fire or the left soft key selects, the right soft key goes back. */
public class MenuTest
{
  static String selected()
  {
    return MainCanvas.currentMenu.items[MainCanvas.currentMenu.selectedIndex];
  }

  @Test
  public void menusMoveSelectAndGoBack() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    assertEquals("Play", selected());
    Phone.press(Phone.UP);
    assertEquals("Exit", selected());
    Phone.press(Phone.DOWN);
    assertEquals("Play", selected());
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals("Options", selected());

    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor("the options", () -> Phone.title().equals("Options"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu);
    assertEquals("Play", selected());
  }
}
