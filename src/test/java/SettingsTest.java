/*
 * Drives the emulated phone through the settings screen with Phone key presses and checks game
 * state read from fields of MainCanvas and SoundPlayer. The test toggles sound, then tries to buy
 * the locked next theme twice through buyNextTheme: first unpaid, so the send fails and the theme
 * stays locked, then with PhoneSms.paid set, so the SMS goes out and the theme is applied.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SettingsTest {
    @After
    public void unpaid() {
        // paid is static, so without this reset premium numbers would keep being accepted in every
        // later test.
        PhoneSms.paid = false;
    }

    static void openSettings() throws Exception {
        Phone.menu(3, 6);
    }

    /** Opens the settings and steps the theme with the key. */
    static void stepTheme(int key) throws Exception {
        openSettings();
        Phone.key(Phone.DOWN);
        Phone.key(key);
    }

    /** Picks the next theme and leaves; a locked one is offered for a paid SMS, which is sent. */
    static String buyNextTheme() throws Exception {
        stepTheme(Phone.RIGHT);
        // Stepping right from theme 0 must land on theme 1, the locked one this helper buys.
        assertEquals(1, Phone.get("MainCanvas", "selectedTheme"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the SMS offer", 5, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.stage() == 4;
            }
        });
        // The mark is taken just before sending, so printed(mark) holds only this send's console
        // output, including the "SMS to" line when it succeeds.
        int mark = Phone.mark();
        Phone.key(Phone.SELECT);
        Phone.waitFor("the SMS result", 5, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.stage() == 6;
            }
        });
        String shown = Phone.text();
        Phone.key(Phone.SELECT);
        Phone.waitForState(2);
        // Screen text and console output are joined so that a single contains check can look at
        // both.
        return shown + Phone.printed(mark);
    }

    @Test
    public void soundTogglesAndALockedThemeIsUnlockedOnlyByAPaidSms() throws Exception {
        Phone.toMainMenu(true);
        openSettings();
        // toMainMenu(true) left sound on, so this first SELECT turns it off (volume 0) and the
        // second turns it back on at 90.
        Phone.key(Phone.SELECT);
        assertEquals(Boolean.FALSE, Phone.get("MainCanvas", "soundEnabled"));
        assertEquals(0, Phone.get("SoundPlayer", "volume"));
        Phone.key(Phone.SELECT);
        assertEquals(90, Phone.get("SoundPlayer", "volume"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(2);

        String unpaid = buyNextTheme();
        assertTrue(unpaid, unpaid.contains("Ошибка передачи"));
        // After the failed send, theme 1 is neither unlocked nor applied.
        assertFalse(((boolean[]) Phone.get("MainCanvas", "unlockedThemes"))[1]);
        assertEquals(0, Phone.get("MainCanvas", "currentTheme"));

        PhoneSms.paid = true;
        String paid = buyNextTheme();
        assertTrue(paid, paid.contains("Сообщение отправлено") && paid.contains("SMS to 4449: rib"));
        assertTrue(((boolean[]) Phone.get("MainCanvas", "unlockedThemes"))[1]);
        assertEquals(1, Phone.get("MainCanvas", "currentTheme"));
        assertEquals(1, Phone.get("MainCanvas", "loadedTheme"));

        // the free theme and then the unlocked one are applied without an SMS, and saved
        int mark = Phone.mark();
        stepTheme(Phone.LEFT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(2);
        assertEquals(0, Phone.get("MainCanvas", "currentTheme"));
        stepTheme(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(2);
        assertEquals(1, Phone.get("MainCanvas", "currentTheme"));
        // The mark covers both switches, so no "SMS to" line shows that picking a free or already
        // unlocked theme sends nothing.
        assertFalse(Phone.printed(mark).contains("SMS to"));
        // After a restart the unlocked theme and the current theme must persist, while the style
        // flags keep their defaults.
        Phone.toMainMenu(false);
        assertTrue(((boolean[]) Phone.get("MainCanvas", "unlockedThemes"))[1]);
        assertFalse(((boolean[]) Phone.get("MainCanvas", "unlockedStyles"))[1]);
        assertEquals(1, Phone.get("MainCanvas", "currentTheme"));
        assertEquals(0, Phone.get("MainCanvas", "currentStyle"));
    }
}
