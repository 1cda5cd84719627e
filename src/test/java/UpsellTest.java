/*
 * Starts the game with upsell settings in its JAD, checks that the main menu gains a "Get full
 * version" item, answers its question no (back to the main menu) and then yes, after which the
 * game ends and the URL reaches the host.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Upsell: a "get full version" item asks, then asks the platform to open its URL. */
public class UpsellTest
{
  @Test
  public void getFullVersionAsksThenOpensTheUrl() throws Exception
  {
    // Each line replaces the shipped JAD setting of the same key.
    Phone.start("Glu-Upsell-Enabled: true", "Glu-Wap-Type: 2", "Glu-Upsell-URL: http://localhost/full");
    Phone.toMainMenu();
    assertArrayEquals(new String[]{"Play", "Tutorial", "Get full version", "Options", "Help", "About", "Exit"}, MainCanvas.mainMenu.items);

    Phone.choose("Get full version");
    Phone.waitFor("get it now?", () -> Phone.title().equals("Get the full version now?"));
    Phone.choose("No");
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu);

    Phone.choose("Get full version");
    Phone.waitFor("get it now?", () -> Phone.title().equals("Get the full version now?"));
    Phone.choose("Yes");
    Phone.waitFor("the end", () -> !MainCanvas.running);
    // The requests list is filled from the host's "MIDlet requests" messages.
    Phone.waitFor("the platform request", () -> Phone.requests.contains("http://localhost/full"));
  }
}
