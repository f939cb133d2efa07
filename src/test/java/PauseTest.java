/*
 * A pause followed by continue must leave the same game with the same hand. Leaving for the menu
 * drops the game, and resuming the saved game rebuilds it as a new object with the same hand.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuContinuesOrLeavesAndTheMenuOffersToResume() throws Exception {
        Phone.toMainMenu(false);
        Object g = Phone.startGame(3);
        // Card values are compared rather than card objects, because the restored game has objects
        // of its own.
        Vector hand = Phone.values(Phone.hand(g, 0));
        Phone.pause();
        Phone.resume();
        assertSame(g, Phone.game());
        assertEquals(hand, Phone.values(Phone.hand(g, 0)));
        Phone.leaveGame();
        assertNull(Phone.game());
        Object resumed = Phone.resumeSaved();
        assertNotSame(g, resumed);
        assertEquals(hand, Phone.values(Phone.hand(resumed, 0)));
    }
}
