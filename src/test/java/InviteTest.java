/*
 * Drives the invite screen: it types a number with phone keys and with taps on the on-screen
 * keypad, then sends it. The host's printed "SMS to" line shows the invite went to the typed
 * number with the invite text and URL. A second pass deletes the number down to nothing and shows
 * that sending is then refused.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InviteTest {
    /** Taps the on-screen keypad: keys 0-5 on the first row, 6-9, '+' and delete on the second. */
    static void tapKey(int index) throws Exception {
        // Keys sit in columns 35 px wide starting at x 15, and in rows 22 px tall starting at y
        // 204. The tap hits the key's centre. For example, index 10 is column 4, row 1, which
        // gives (172, 237).
        Phone.tap(15 + index % 6 * 35 + 17, 204 + index / 6 * 22 + 11);
    }

    static String number() throws Exception {
        return (String) Phone.get(Phone.get("MainCanvas", "instance"), "phoneNumber");
    }

    /**
     * This helper expects the invite screen in state 16 to be open already, and waits until it
     * reaches stage 2.
     */
    static void openNumberEntry() throws Exception {
        Phone.key(Phone.SELECT);
        Phone.waitFor("number entry", 5, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.appState() == 16 && Phone.stage() == 2;
            }
        });
    }

    @Test
    public void aTypedNumberGetsTheInviteAndAnEmptyOneCannotBeSent() throws Exception {
        Phone.toMainMenu(false);
        Phone.menu(1, 16);
        assertTrue(Phone.text().startsWith(Phone.string(62).substring(0, 10)));
        openNumberEntry();
        assertEquals("+", number());
        // These are the character codes of the digits 7, 9, 1 and 6, which the number field
        // appends.
        for (int code : new int[] {55, 57, 49, 54}) {
            Phone.key(code);
        }
        assertEquals("+7916", number());
        // Pressed together, STAR and POUND take away two digits, turning "+7916" into "+79".
        Phone.key(Phone.STAR);
        Phone.key(Phone.POUND);
        assertEquals("+79", number());
        tapKey(5);
        // Index 10 is the '+' key, and pressing it leaves "+795" unchanged.
        tapKey(10);
        assertEquals("+795", number());
        // Index 11 deletes the 5. The digits 1 and 0 then give "+7910".
        tapKey(11);
        tapKey(1);
        tapKey(0);
        assertEquals("+7910", number());
        int mark = Phone.mark();
        // SOFT_LEFT sends the SMS, and the wait ends on the result, stage 4.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the result", 10, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.stage() == 4;
            }
        });
        String invite = Phone.string(63) + Phone.get("GMidlet", "inviteUrl");
        // The expected invite text is string 63 followed by GMidlet's inviteUrl. It must appear in
        // the host's SMS line for this number.
        assertTrue(Phone.printed(mark), Phone.printed(mark).contains("SMS to +7910: " + invite));
        assertEquals(Phone.string(64), Phone.text().trim());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(2);

        // The menu still has the invite item selected, so SELECT opens it again.
        Phone.key(Phone.SELECT);
        Phone.waitForState(16);
        openNumberEntry();
        // Deleting the lone "+" leaves an empty number.
        tapKey(11);
        assertEquals("", number());
        mark = Phone.mark();
        // With an empty number, neither SOFT_LEFT nor SELECT leaves stage 2, and nothing is sent.
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SELECT);
        assertEquals(2, Phone.stage());
        assertFalse(Phone.printed(mark).contains("SMS to"));
    }
}
