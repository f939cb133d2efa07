import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class GameEndTest {
    @After
    public void unpaid() {
        PhoneSms.paid = false;
    }

    /**
     * Lays out the computer's last cards, the human defending, and lets the game finish it; the
     * seat left with cards, or else the defender, is the one marked.
     */
    static Object finish(Object g, int[] computer, int marked) throws Exception {
        Phone.pause();
        Phone.lay(g, new int[][] {{}, computer}, new int[] {}, new int[] {}, 0);
        ((java.util.Vector) Phone.get(g, "deck")).clear();
        Phone.set(g, "nextPlayer", 0);
        Phone.set(g, "state", Phone.FINISH_ROUND);
        Phone.set(g, "subState", 3);
        Phone.resume();
        Phone.waitForGame(Phone.FINISHED, 1, 20);
        assertEquals(marked, Phone.num(g, "loser"));
        return g;
    }

    /** From the finished game's scores to the sent or refused score SMS; returns what it printed. */
    static String offerAndSend(int[] nameKeys) throws Exception {
        Phone.key(Phone.SELECT);
        Phone.waitForGame(Phone.FINISHED, 2, 5);
        assertTrue(Phone.text().contains((String) Phone.get("GMidlet", "paymentText")));
        Phone.key(Phone.SELECT);
        Phone.waitForGame(Phone.FINISHED, 21, 5);
        for (int code : nameKeys) {
            Phone.key(code);
        }
        int mark = Phone.mark();
        Phone.key(Phone.SELECT);
        Phone.waitForGame(Phone.FINISHED, 4, 10);
        return Phone.printed(mark) + Phone.text();
    }

    /** From the SMS result, "play again" and its answer; waits for the new deal. */
    static void playAgain() throws Exception {
        Phone.key(Phone.SELECT);
        Phone.waitForGame(Phone.FINISHED, 5, 5);
        Phone.key(Phone.SELECT);
        Phone.waitForDeal();
    }

    @Test
    public void scoreSmsIsRefusedUnpaidAndSentPaidWithTheEditedName() throws Exception {
        Phone.toMainMenu(false);
        Object g = finish(Phone.startGame(9), new int[] {Phone.c(3, 0)}, 1);
        int score = ((int[]) Phone.get(g, "scores"))[0];
        assertTrue(score >= 1000);
        String refused = offerAndSend(new int[] {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.RIGHT, Phone.LEFT});
        assertEquals("OMAYER", Phone.get("MainCanvas", "playerName"));
        assertFalse(refused.contains("SMS to"));
        assertTrue(refused.contains("Ошибка передачи"));
        // play again, then finish the new game with every hand empty and the SMS paid
        playAgain();
        PhoneSms.paid = true;
        finish(g, new int[] {}, 0);
        score = ((int[]) Phone.get(g, "scores"))[0];
        String sent = offerAndSend(new int[] {});
        assertTrue(sent, sent.contains("SMS to 4449: rib OMAYER " + score));
        assertTrue(sent.contains("Сообщение отправлено"));
        // the name is kept over a restart
        Phone.leaveGame();
        Phone.exit();
        Phone.toMainMenu(false);
        assertEquals("OMAYER", Phone.get("MainCanvas", "playerName"));
    }
}
