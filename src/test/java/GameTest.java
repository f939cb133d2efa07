/*
 * Plays one two-seat game, seeded with 7, from the deal to its end, acting for the human seat
 * through key presses only. The loop reads the game's state and subState on every turn, and it
 * acts only while no card is moving. It counts covers, takes and refills, which proves that each
 * of these paths came up at least once. It then checks the scores and walks the end screens back
 * to a fresh deal.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class GameTest {
    /**
     * The human seat plays a whole game through keys: it leads its first card, covers with a card
     * that beats the attack or takes, throws in what the game allows and passes otherwise.
     */
    @Test
    public void gamePlayedToItsEndAndDealtAnew() throws Exception {
        Phone.toMainMenu(false);
        Object g = Phone.startGame(7);
        assertEquals(6, Phone.hand(g, 0).size());
        assertEquals(6, Phone.hand(g, 1).size());
        int covers = 0, takes = 0, refills = 0;
        // This ten-minute ceiling makes the test fail instead of hanging if the game never reaches
        // FINISHED.
        long end = System.currentTimeMillis() + 600000;
        while (Phone.num(g, "state") != Phone.FINISHED) {
            assertTrue("game did not end", System.currentTimeMillis() < end);
            int state = Phone.num(g, "state"), sub = Phone.num(g, "subState");
            Vector hand = Phone.hand(g, 0), attack = Phone.table(g, 0), cover = Phone.table(g, 1);
            // While a card is animating, the state may be halfway through a change, so no key is
            // pressed until the table is still.
            if (!Phone.still(g)) {
                Thread.sleep(40);
            } else if (state == Phone.HUMAN_ATTACKS && sub == 1) {
                // An empty attack row while the deck still has cards means a new bout, and both
                // hands must already have been refilled for it.
                if (attack.isEmpty() && !((Vector) Phone.get(g, "deck")).isEmpty()) {
                    // a new bout while the deck lasts: both hands were refilled to six
                    assertTrue(hand.size() >= 6 && Phone.hand(g, 1).size() >= 6);
                    refills++;
                }
                // With the row empty, UP leads the selected card, which is the first one at the
                // start. Otherwise DOWN ends the attack.
                Phone.key(attack.isEmpty() ? Phone.UP : Phone.DOWN);
            } else if (state == Phone.HUMAN_DEFENDS && sub == 1) {
                // The trump suit is trumpValue % 4, the same rule Phone.card uses for suits. For
                // example, trumpValue 22 gives suit 2.
                int trump = Phone.num(g, "trumpValue") % 4, pick = -1;
                for (int i = 0; i < hand.size() && pick < 0; i++) {
                    // The cover row runs parallel to the attack row, so the first uncovered attack
                    // sits at index cover.size(). With two attacks and one cover, that is index 1.
                    if (((Boolean) Phone.call(hand.get(i), "beats", attack.get(cover.size()), trump)).booleanValue()) {
                        pick = i;
                    }
                }
                if (pick < 0) {
                    // With no card that beats the attack, DOWN takes the cards, and the game must
                    // then mark the round as ending.
                    Phone.key(Phone.DOWN);
                    assertTrue(((Boolean) Phone.get(g, "roundEnding")).booleanValue());
                    takes++;
                } else {
                    int covered = cover.size();
                    // select moves right pick times from the first card, and UP then lays that
                    // card on the uncovered attack. The cover row must grow by exactly one.
                    Phone.select(pick);
                    Phone.key(Phone.UP);
                    assertEquals(covered + 1, cover.size());
                    covers++;
                }
            } else if (state == Phone.THROW_IN && Phone.num(g, "activePlayer") == 0 && !hand.isEmpty()) {
                int pick = -1;
                for (int i = 0; i < hand.size() && pick < 0; i++) {
                    // The game's own canPlayCard decides which card may be added, and the first
                    // allowed card is used.
                    if (((Boolean) Phone.call(g, "canPlayCard", hand.get(i))).booleanValue()) {
                        pick = i;
                    }
                }
                if (pick >= 0 && !attack.isEmpty()) {
                    int attacks = attack.size();
                    Phone.select(pick);
                    Phone.key(Phone.UP);
                    assertEquals(attacks + 1, attack.size());
                } else {
                    Phone.key(Phone.DOWN);
                }
            } else {
                Thread.sleep(40);
            }
        }
        // The seed must produce at least one cover, one take and one refill, or this test proves
        // less than its name says.
        assertTrue("covers " + covers + ", takes " + takes, covers > 0 && takes > 0 && refills > 0);
        // Once the game is FINISHED, the test waits for subState 1. That is the step from which
        // GameEndTest.offerAndSend expects to start.
        Phone.waitForGame(Phone.FINISHED, 1, 20);
        int[] scores = (int[]) Phone.get(g, "scores");
        int loser = Phone.num(g, "loser");
        // The winner scores at least 1000. The loser's score lies between 100 and 999.
        assertTrue(scores[1 - loser] >= 1000 && scores[loser] >= 100 && scores[loser] < 1000);
        // A finished game must not leave a saved game for the menu to offer.
        assertFalse((Boolean) Phone.get("MainCanvas", "hasSavedGame"));
        // the score SMS offer, the name editor, the refused SMS, then "play again"
        GameEndTest.offerAndSend(new int[] {});
        GameEndTest.playAgain();
        // The new deal gives six cards again and resets the human's score to zero.
        assertEquals(6, Phone.hand(g, 0).size());
        assertEquals(0, ((int[]) Phone.get(g, "scores"))[0]);
    }
}
