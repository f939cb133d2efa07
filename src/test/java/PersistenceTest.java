import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class PersistenceTest {
    static void exit() throws Exception {
        Phone.menu(7, 10);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to end", 10, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.get("GMidlet", "instance") == null;
            }
        });
    }

    @Test
    public void aSavedGameSurvivesARestartAndANewGameDropsItOnlyWhenConfirmed() throws Exception {
        Phone.toMainMenu(false);
        Object g = Phone.startGame(5);
        Vector hand = new Vector();
        for (Object card : Phone.hand(g, 0)) {
            hand.add(Phone.get(card, "value"));
        }
        int trump = Phone.num(g, "trumpSuit");
        Phone.pause();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitForState(2);
        exit();
        Phone.toMainMenu(false);
        assertEquals(Boolean.TRUE, Phone.get("MainCanvas", "hasSavedGame"));
        Phone.key(Phone.SELECT);
        Phone.waitForState(4);
        Phone.key(Phone.SELECT);
        Phone.waitForState(3);
        Phone.waitFor("the saved game", 10, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.game() != null;
            }
        });
        g = Phone.game();
        assertEquals(trump, Phone.num(g, "trumpSuit"));
        Vector resumed = new Vector();
        for (Object card : Phone.hand(g, 0)) {
            resumed.add(Phone.get(card, "value"));
        }
        assertEquals(hand, resumed);
        // "new game" over the saved one: "no" keeps it, "yes" drops it
        Phone.pause();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitForState(2);
        Phone.key(Phone.SELECT);
        Phone.waitForState(4);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitForState(28);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(4);
        assertEquals(Boolean.TRUE, Phone.get("MainCanvas", "hasSavedGame"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitForState(28);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForState(17);
        assertEquals(Boolean.FALSE, Phone.get("MainCanvas", "hasSavedGame"));
    }
}
