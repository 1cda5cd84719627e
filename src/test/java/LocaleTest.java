import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Glu-Locale xx: the game starts with /xx.dat. */
public class LocaleTest
{
  @Test
  public void theJadLocaleIsLoaded() throws Exception
  {
    Phone.start("Glu-Locale: de");
    assertEquals("Musik einschalten?", Phone.title());
    assertEquals("Nein", MenuTest.selected());
  }
}
