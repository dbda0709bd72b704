/*
 * With the locale set to de-DE before start, the game picks language 1, and German strings appear
 * in lookups, the cell panel and the help footer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {
	@Test
	public void aGermanPhoneGetsGermanLabelsOnTheMapAndInTheCellPanel() throws Exception {
		System.setProperty("microedition.locale", "de-DE");
		Phone.start("http://localhost:1/scoreservice.php?a=");
		assertEquals(1, GameScreen.selectedLanguage);
		assertEquals("Menü", TextRenderer.getString("0"));
		// An unknown key gives null, not a fallback text.
		assertNull(TextRenderer.getString("no such key"));
		Phone.openCell(0);
		assertEquals("Noch nicht gewonnen", Game.screen.menuLabels.elementAt(0));
		assertEquals("Gesamtpunkte", Game.screen.menuLabels.elementAt(1));
		Phone.press(Phone.SOFT_LEFT);
		Phone.chooseMenuRow("Hilfe");
		assertTrue(Game.screen.footerText.startsWith("Ziele mit links und rechts, schieße mit Feuer."));
	}
}
