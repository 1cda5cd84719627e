/*
 * With Glu-Locale multi, the first menu lists the languages. Choosing the second must make the
 * music question, the main menu title and its first item appear in German.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Glu-Locale multi: the language menu from multi.dat loads the chosen texts. */
public class LanguageTest
{
  @Test
  public void theChosenLanguageIsLoaded() throws Exception
  {
    Phone.start("Glu-Locale: multi");
    assertArrayEquals(new String[]{"English", "Deutsch"}, MainCanvas.currentMenu.items);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor("enable music?", () -> Phone.title().equals("Musik einschalten?"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("the title screen", () -> MainCanvas.state == 2);
    // '0' maps to no game action, so it acts as "any key" to leave the title screen.
    Phone.press('0');
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu && MainCanvas.state == 10);
    assertEquals("Hauptmenü", Phone.title());
    assertEquals("Spielen", MainCanvas.mainMenu.items[0]);
  }
}
