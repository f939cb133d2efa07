import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuContinuesOrLeavesAndTheMenuOffersToResume() throws Exception {
        Phone.toMainMenu(false);
        Object g = Phone.startGame(3);
        Vector hand = new Vector(Phone.hand(g, 0));
        Phone.pause();
        Phone.resume();
        assertSame(g, Phone.game());
        assertEquals(hand, Phone.hand(g, 0));
        Phone.pause();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitForState(2);
        assertNull(Phone.game());
        Phone.key(Phone.SELECT);
        Phone.waitForState(4);
        Phone.key(Phone.SELECT);
        Phone.waitForState(3);
        Phone.waitFor("the saved game", 10, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.game() != null;
            }
        });
        Object resumed = Phone.game();
        assertNotSame(g, resumed);
        assertEquals(hand.size(), Phone.hand(resumed, 0).size());
        for (int i = 0; i < hand.size(); i++) {
            assertEquals(Phone.num(hand.get(i), "value"), Phone.num(Phone.hand(resumed, 0).get(i), "value"));
        }
    }
}
