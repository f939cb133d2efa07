/*
 * Checks the start sequence through Phone.toMainMenu: answering yes to the sound prompt enables
 * sound at volume 90 and shows an eight-item main menu whose first and last labels equal
 * Phone.string(1) and Phone.string(9).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void introSoundPromptAndMainMenuWithEightItems() throws Exception {
        Phone.toMainMenu(true);
        assertEquals(Boolean.TRUE, Phone.get("MainCanvas", "soundEnabled"));
        assertEquals(90, Phone.get("SoundPlayer", "volume"));
        Object[] items = (Object[]) Phone.get("MainCanvas", "menuItems");
        assertEquals(8, items.length);
        assertEquals(Phone.string(1), items[0].toString());
        assertEquals(Phone.string(9), items[7].toString());
        // started anew and answered no, the sound stays off
        Phone.toMainMenu(false);
        assertEquals(Boolean.FALSE, Phone.get("MainCanvas", "soundEnabled"));
        assertEquals(0, Phone.get("SoundPlayer", "volume"));
    }
}
