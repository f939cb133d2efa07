/*
 * A game left for the menu must survive an exit and a restart with fresh classes, coming back with
 * the same trump and hand. Choosing "new game" over it asks first: "no" keeps the save, "yes"
 * drops it.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class PersistenceTest {
    @Test
    public void aSavedGameSurvivesARestartAndANewGameDropsItOnlyWhenConfirmed() throws Exception {
        Phone.toMainMenu(false);
        Object g = Phone.startGame(5);
        Vector hand = Phone.values(Phone.hand(g, 0));
        int trump = Phone.num(g, "trumpValue");
        Phone.leaveGame();
        Phone.exit();
        Phone.toMainMenu(false);
        assertEquals(Boolean.TRUE, Phone.get("MainCanvas", "hasSavedGame"));
        g = Phone.resumeSaved();
        assertEquals(trump, Phone.num(g, "trumpValue"));
        assertEquals(hand, Phone.values(Phone.hand(g, 0)));
        // "new game" over the saved one: "no" keeps it, "yes" drops it
        Phone.leaveGame();
        // SELECT opens the play choices, state 4, and DOWN moves to the second item, which leads
        // to the state 28 question.
        Phone.key(Phone.SELECT);
        Phone.waitForState(4);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitForState(28);
        // SOFT_RIGHT answers no, returning to state 4 with the save kept.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(4);
        assertEquals(Boolean.TRUE, Phone.get("MainCanvas", "hasSavedGame"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitForState(28);
        // SOFT_LEFT answers yes, going on to the options, state 17, with the save dropped.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForState(17);
        assertEquals(Boolean.FALSE, Phone.get("MainCanvas", "hasSavedGame"));
    }
}
