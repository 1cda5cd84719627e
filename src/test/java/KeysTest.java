import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Soft key and key settings: where the soft key icons stand, soft key codes, translated keys. */
public class KeysTest
{
  /**
   * This is the default placeholder colour that Packer gives art without a colour.
   */
  static final int ICON = 0xC0C0C0;

  @Test
  public void softKeyAndKeySettingsApply() throws Exception
  {
    Phone.start("Glu-Use-Double-Buffer: true", "Glu-Softkey-Reverse: true", "Glu-Softkeys-Position: left", "Glu-OK-Offset: 10", "Glu-BACK-Offset: 20",
        "Glu-Left-Key-Code: 21", "Glu-Right-Key-Code: 22", "Glu-Key-Trans: 48 -1");

    // the select icon, reversed, down the left side: 10 above the bottom instead of at it
    Image screen = Phone.screen();
    // On the 176x220 screen, (5, 200) lies in the left icon. (5, 215) and (170, 215) must not show
    // the icon.
    assertEquals(ICON, Phone.pixel(screen, 5, 200));
    assertNotEquals(ICON, Phone.pixel(screen, 5, 215));
    assertNotEquals(ICON, Phone.pixel(screen, 170, 215));

    // key 0 acts as up, key 21 as the left soft key (select), key 22 as the right one (back)
    assertEquals("No", MenuTest.selected());
    // Key-Trans maps code 48, the '0' key, so it moves up.
    Phone.press('0');
    assertEquals("Yes", MenuTest.selected());
    Phone.press(Phone.DOWN);
    // Codes 21 and 22 stand for the left and right soft keys.
    Phone.press(21);
    Phone.waitFor("the title screen", () -> MainCanvas.state == 2);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu && MainCanvas.state == 10);
    Phone.choose("Options");
    Phone.waitFor("the options", () -> Phone.title().equals("Options"));
    Phone.press(22);
    Phone.waitFor("the main menu", () -> MainCanvas.currentMenu == MainCanvas.mainMenu);
  }
}
