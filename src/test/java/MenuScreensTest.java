/*
 * Covers the main menu items that leave the game's own flow. Rating and site hand their URLs to
 * the host. Rules scroll page by page. The about screen shows the version, and exit asks first,
 * then writes the settings.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuScreensTest {
    static void back() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(2);
    }

    /** Opens the main menu's item and waits for the host to be asked to open the page. */
    static void handsToTheHost(int item, final String url) throws Exception {
        // The mark is taken before the item opens, so only output printed after it is searched for
        // the host's URL line.
        final int mark = Phone.mark();
        // -1 skips the state wait. The check below instead expects the menu, state 2, to be back.
        Phone.menu(item, -1);
        Phone.waitFor("the host's browser", 5, new Phone.Check() {
            public boolean holds() throws Exception {
                // url names a static field of GMidlet, and its value must appear in the host's
                // URL-handling line.
                return Phone.appState() == 2 && Phone.printed(mark).contains("handle the following URL: " + Phone.get("GMidlet", url));
            }
        });
    }

    @Test
    public void ratingAndSiteHandTheirPagesToTheHost() throws Exception {
        Phone.toMainMenu(false);
        handsToTheHost(2, "scoreUrl");
        handsToTheHost(6, "siteUrl");
    }

    @Test
    public void rulesAndAboutPageUpAndDown() throws Exception {
        Phone.toMainMenu(false);
        Phone.menu(4, 8);
        // The pause gives the canvas time to lay the rules out into textLines before they are
        // read.
        Thread.sleep(300);
        assertTrue(Phone.text().startsWith(Phone.string(80).substring(0, 20)));
        // text() adds a space after each line, so a phrase split across lines gets a double space,
        // which is folded here.
        assertTrue(Phone.text().replace("  ", " ").contains("ПЕРЕВОДНОЙ:"));
        int page = (Integer) Phone.get("MainCanvas", "linesPerPage");
        // There must be more lines than one page holds, or the scroll checks below prove nothing.
        assertTrue(page > 0 && ((Object[]) Phone.get("MainCanvas", "textLines")).length > page);
        // DOWN moves down one whole page, so firstTextLine equals linesPerPage. UP returns it to
        // 0.
        Phone.key(Phone.DOWN);
        assertEquals(page, Phone.get("MainCanvas", "firstTextLine"));
        Phone.key(Phone.UP);
        assertEquals(0, Phone.get("MainCanvas", "firstTextLine"));
        back();
        Phone.menu(5, 9);
        assertEquals("1.0.0", Phone.get("GMidlet", "version"));
        // The about text must contain string 86, then the version and a space.
        assertTrue(Phone.text(), Phone.text().contains(Phone.string(86) + " 1.0.0 "));
        back();
    }

    @Test
    public void exitAsksThenSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Phone.toMainMenu(false);
        // Exit is opened and declined with back, and the main menu must return.
        Phone.menu(7, 10);
        back();
        int mark = Phone.mark();
        Phone.exit();
        // Exiting with yes writes the settings, and the printout must show savedGame stored as
        // false.
        assertTrue(Phone.printed(mark).contains("write>> savedGame = false"));
    }
}
