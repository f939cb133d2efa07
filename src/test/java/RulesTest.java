/*
 * Each test writes the game's fields through position and lay, then calls one of the game's
 * methods directly, or resumes the game and presses keys. All tests share one game object, so
 * every test sets each field it relies on. Tests that resume the game pause it again at the end,
 * so the next test finds it paused.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The variants' rules on positions laid out in a running three-seat game, while it waits in its
 * pause menu; the game's own methods judge them. Trumps are suit 3.
 */
public class RulesTest {
    /**
     * These are the values of the game's mode field.
     */
    static final int SIMPLE = 0, THROW_IN = 1, TRANSFER = 2;
    /**
     * This one game, started once, is shared by every test in the class.
     */
    static Object g;

    @BeforeClass
    public static void startAndPause() throws Exception {
        Phone.toMainMenu(false);
        // The count is set before startGame so that the default start opens a three-seat game.
        Phone.set("MainCanvas", "playerCount", 3);
        g = Phone.startGame(11);
        // Pausing stops the game from acting while tests rewrite its fields.
        Phone.pause();
    }

    static int c(int rank, int suit) {
        return Phone.c(rank, suit);
    }

    /**
     * The attacker becomes currentPlayer, and the defender is the next seat, wrapping around three
     * seats: attacker 2 gives defender 0. turnsPlayed 1 marks a bout after the first.
     */
    static void position(int mode, int attacker, int active, int[][] hands, int[] attack, int[] cover, int discarded) throws Exception {
        Phone.set(g, "mode", mode);
        Phone.set(g, "currentPlayer", attacker);
        Phone.set(g, "nextPlayer", (attacker + 1) % 3);
        Phone.set(g, "activePlayer", active);
        Phone.set(g, "roundEnding", false);
        Phone.set(g, "turnsPlayed", 1);
        Phone.set(g, "subState", 0);
        Phone.set(g, "trumpValue", 3);
        Phone.lay(g, hands, attack, cover, discarded);
    }

    /**
     * Six cards of suit 1. As the defender's hand, they keep the "no more uncovered cards than the
     * defender holds" limit out of the way.
     */
    static final int[] SIX = {c(0, 1), c(1, 1), c(3, 1), c(4, 1), c(6, 1), c(7, 1)};

    @Test
    public void throwInsMatchARankOnTheTableWithinTheLimits() throws Exception {
        int[][] hands = {{c(2, 1), c(5, 2)}, SIX, {c(2, 2), c(4, 0)}};
        // With the table empty, any card may be played.
        position(THROW_IN, 0, 2, hands, new int[] {}, new int[] {}, 0);
        assertTrue(Phone.rule(g, "canPlayCard", c(4, 0)));
        // Once a six-rank... rank-2 card is on the table, only cards of rank 2 may be added, so
        // c(4, 0) is refused.
        position(THROW_IN, 0, 2, hands, new int[] {c(2, 0)}, new int[] {}, 0);
        assertTrue(Phone.rule(g, "canPlayCard", c(2, 2)));
        assertFalse(Phone.rule(g, "canPlayCard", c(4, 0)));
        // five cards before the first discard, six after it; more while the defender takes
        int[] five = {c(2, 0), c(3, 0), c(1, 0), c(6, 0), c(7, 0)};
        // Five attacks with no discard reach the limit. Setting roundEnding, which the take sets,
        // lifts it.
        position(THROW_IN, 0, 2, hands, five, new int[] {}, 0);
        assertFalse(Phone.rule(g, "canPlayCard", c(2, 2)));
        Phone.set(g, "roundEnding", true);
        assertTrue(Phone.rule(g, "canPlayCard", c(2, 2)));
        // After a discard the limit is six, so a sixth card is allowed but a seventh is not.
        position(THROW_IN, 0, 2, hands, five, new int[] {}, 1);
        assertTrue(Phone.rule(g, "canPlayCard", c(2, 2)));
        position(THROW_IN, 0, 2, hands, new int[] {c(2, 0), c(3, 0), c(1, 0), c(6, 0), c(7, 0), c(8, 0)}, new int[] {}, 1);
        assertFalse(Phone.rule(g, "canPlayCard", c(2, 2)));
        // never more uncovered cards than the defender holds
        position(THROW_IN, 0, 2, new int[][] {hands[0], {c(0, 1), c(1, 1)}, hands[2]}, new int[] {c(2, 0), c(3, 0)}, new int[] {}, 1);
        assertFalse(Phone.rule(g, "canPlayCard", c(2, 2)));
        position(THROW_IN, 0, 2, new int[][] {hands[0], {c(0, 1), c(1, 1), c(3, 1)}, hands[2]}, new int[] {c(2, 0), c(3, 0)}, new int[] {}, 1);
        assertTrue(Phone.rule(g, "canPlayCard", c(2, 2)));
    }

    @Test
    public void simpleLetsOnlyTheAttackerAddOneCardBeforeAnyCover() throws Exception {
        int[][] hands = {{c(2, 1), c(5, 2)}, SIX, {c(2, 2), c(4, 0)}};
        // In the simple variant the attacker, active seat 0, may add a matching rank to a single
        // attack, and the bout may be finished.
        position(SIMPLE, 0, 0, hands, new int[] {c(2, 0)}, new int[] {}, 1);
        assertTrue(Phone.rule(g, "canPlayCard", c(2, 1)));
        assertTrue((Boolean) Phone.call(g, "canFinishRound"));
        // Another seat, active seat 2, may not add cards.
        position(SIMPLE, 0, 2, hands, new int[] {c(2, 0)}, new int[] {}, 1);
        assertFalse(Phone.rule(g, "canPlayCard", c(2, 2)));
        // A second attack card already on the table stops further adds, and so does the first
        // cover.
        position(SIMPLE, 0, 0, hands, new int[] {c(2, 0), c(2, 3)}, new int[] {}, 1);
        assertFalse(Phone.rule(g, "canPlayCard", c(2, 1)));
        position(SIMPLE, 0, 0, hands, new int[] {c(2, 0)}, new int[] {c(3, 1)}, 1);
        assertFalse(Phone.rule(g, "canPlayCard", c(2, 1)));
        assertFalse((Boolean) Phone.call(g, "canFinishRound"));
    }

    @Test
    public void aHigherCardOfTheSuitOrATrumpBeats() throws Exception {
        // Traced with trump suit 3: a rank-5 card of suit 0 beats rank 2 of the same suit, while
        // rank 1 does not. An ace of suit 1 cannot beat suit 0. A trump six beats an ace of suit
        // 0, but not the other way round. A higher trump beats a lower one.
        assertTrue(beats(c(5, 0), c(2, 0)));
        assertFalse(beats(c(1, 0), c(2, 0)));
        assertFalse(beats(c(8, 1), c(2, 0)));
        assertTrue(beats(c(0, 3), c(8, 0)));
        assertFalse(beats(c(8, 0), c(0, 3)));
        assertTrue(beats(c(1, 3), c(0, 3)));
    }

    static boolean beats(int card, int attack) throws Exception {
        // beats takes the attacked card and the trump suit, here 3.
        return (Boolean) Phone.call(Phone.card(g, card), "beats", Phone.card(g, attack), 3);
    }

    @Test
    public void transferNeedsTheVariantTheFirstRankNoCoverAndANextDefenderWhoCanCover() throws Exception {
        int[][] hands = {{c(5, 2)}, {c(2, 1), c(5, 0)}, {c(6, 2), c(7, 2)}};
        // Seat 1 defends against c(2, 0). Its c(2, 1) matches the rank and may transfer, while its
        // c(5, 0) does not.
        position(TRANSFER, 0, 0, hands, new int[] {c(2, 0)}, new int[] {}, 1);
        assertTrue(Phone.rule(g, "canTransfer", c(2, 1)));
        assertFalse(Phone.rule(g, "canTransfer", c(5, 0)));
        // The same position in the throw-in variant refuses the transfer.
        Phone.set(g, "mode", THROW_IN);
        assertFalse(Phone.rule(g, "canTransfer", c(2, 1)));
        // With a second attack of another rank on the table, the transfer is refused.
        position(TRANSFER, 0, 0, hands, new int[] {c(2, 0), c(4, 0)}, new int[] {}, 1);
        assertFalse(Phone.rule(g, "canTransfer", c(2, 1)));
        // Once a cover lies on the table, even a same-rank card cannot transfer.
        position(TRANSFER, 0, 0, new int[][] {{c(5, 2), c(4, 2)}, {c(2, 1), c(2, 2), c(5, 0)}, {c(6, 2), c(7, 2)}}, new int[] {c(2, 0)}, new int[] {c(3, 0)}, 1);
        assertFalse(Phone.rule(g, "canTransfer", c(2, 2)));
        // the computer defender transfers, but not in the first bout
        position(TRANSFER, 0, 0, hands, new int[] {c(2, 0)}, new int[] {}, 1);
        // With turnsPlayed 1, the computer at seat 1 transfers. The attack row grows to two, seat
        // 1 becomes the attacker and seat 2 the defender.
        Phone.call(g, "autoDefend");
        assertEquals(2, Phone.table(g, 0).size());
        assertEquals(1, Phone.num(g, "currentPlayer"));
        assertEquals(2, Phone.num(g, "nextPlayer"));
        position(TRANSFER, 0, 0, hands, new int[] {c(2, 0)}, new int[] {}, 1);
        // With turnsPlayed 0, the same hand covers with c(5, 0) instead of transferring.
        Phone.set(g, "turnsPlayed", 0);
        Phone.call(g, "autoDefend");
        assertEquals(1, Phone.table(g, 0).size());
        assertEquals(Phone.card(g, c(5, 0)), Phone.table(g, 1).get(0));
    }

    @Test
    public void theComputerCoversWithTheLowestCardOfTheSuitBeforeATrumpOrTakes() throws Exception {
        int[][] hands = {{c(0, 0)}, {c(0, 3), c(6, 0), c(5, 0), c(1, 2)}, {c(6, 2), c(7, 2)}};
        // Against c(2, 0), the suit's lowest higher card, c(5, 0), is chosen over c(6, 0). c(1, 1)
        // has no suit-1 answer, so the trump c(0, 3) covers it.
        position(THROW_IN, 0, 0, hands, new int[] {c(2, 0), c(1, 1)}, new int[] {}, 1);
        Phone.call(g, "autoDefend");
        assertEquals(Phone.card(g, c(5, 0)), Phone.table(g, 1).get(0));
        assertEquals(Phone.card(g, c(0, 3)), Phone.table(g, 1).get(1));
        assertFalse((Boolean) Phone.get(g, "roundEnding"));
        position(THROW_IN, 0, 0, hands, new int[] {c(8, 0)}, new int[] {}, 1);
        // Setting trumpValue 1 after position makes suit 1 the trump. Seat 1 holds no suit-1 card
        // and nothing higher than the ace of suit 0, so it takes. The game moves to THROW_IN for
        // the others to add cards.
        Phone.set(g, "trumpValue", 1);
        Phone.call(g, "autoDefend");
        assertTrue(Phone.table(g, 1).isEmpty());
        assertTrue((Boolean) Phone.get(g, "roundEnding"));
        assertEquals(Phone.THROW_IN, Phone.num(g, "state"));
    }

    @Test
    public void theNextAttackerFollowsTheAttackerOrSkipsADefenderWhoTook() throws Exception {
        int[][] hands = {{c(0, 0)}, {c(1, 0)}, {c(2, 0)}};
        // If the defender did not take, it attacks next, seat 1. If it took, seat 2 attacks. A
        // defender with an empty hand is skipped, again giving seat 2.
        assertEquals(1, nextAttacker(hands, false));
        assertEquals(2, nextAttacker(hands, true));
        assertEquals(2, nextAttacker(new int[][] {{c(0, 0)}, {}, {c(2, 0)}}, false));
    }

    static int nextAttacker(int[][] hands, boolean took) throws Exception {
        // finishRound is called directly from subState 4, and the attacker it picks is read from
        // currentPlayer.
        position(THROW_IN, 0, 0, hands, new int[] {}, new int[] {}, 1);
        Phone.set(g, "roundEnding", took);
        Phone.set(g, "subState", 4);
        Phone.call(g, "finishRound");
        return Phone.num(g, "currentPlayer");
    }

    @Test
    public void theAttackerDrawsFirstAndTheDefenderLast() throws Exception {
        // seat 1 attacked seat 2; two cards are left in the deck
        int[][] hands = {{c(0, 0), c(1, 0), c(2, 0), c(3, 0), c(4, 0)}, {c(0, 1), c(1, 1), c(2, 1), c(3, 1), c(4, 1)},
                {c(0, 2), c(1, 2), c(2, 2), c(3, 2), c(4, 2)}};
        // 36 cards minus 15 in the hands and 19 discarded leaves 2 in the deck. Attacker seat 1
        // draws first, then seat 0, and defender seat 2 gets none.
        position(THROW_IN, 1, 1, hands, new int[] {}, new int[] {}, 19);
        Phone.set(g, "subState", 2);
        Phone.call(g, "finishRound");
        assertEquals(6, Phone.hand(g, 1).size());
        assertEquals(6, Phone.hand(g, 0).size());
        assertEquals(5, Phone.hand(g, 2).size());
    }

    @Test
    public void theDealSetsOutTheCardsOnACircleAroundTheCentre() throws Exception {
        Phone.set(g, "subState", 0);
        // deal places card i at 10·i degrees on a circle of radius 320 around (120, 160), to
        // within 4 px. For example, card 9 is at 90°, which is (120, 480).
        Phone.call(g, "deal");
        for (int i = 0; i < 36; i++) {
            double angle = Math.toRadians(10 * i);
            assertEquals(120 + 320 * Math.cos(angle), Phone.num(Phone.card(g, i), "x"), 4);
            assertEquals(160 + 320 * Math.sin(angle), Phone.num(Phone.card(g, i), "y"), 4);
        }
    }

    /** Resumes the game in that state, its first step taken, and presses the keys. */
    static void play(int state, int... keys) throws Exception {
        // The state is written while the game is paused. The keys are pressed only once the game
        // has reached step 1 of that state.
        Phone.set(g, "state", state);
        Phone.resume();
        Phone.waitForGame(state, 1, 10);
        for (int code : keys) {
            Phone.key(code);
        }
    }

    @Test
    public void theHumanThrowsInWithTheLeftSoftKeyWhileCardsMayBeAdded() throws Exception {
        int[][] hands = {{c(2, 1), c(7, 2)}, SIX, {c(6, 2), c(7, 1)}};
        position(THROW_IN, 0, 0, hands, new int[] {c(2, 0)}, new int[] {c(5, 0)}, 1);
        play(Phone.THROW_IN);
        // A tap at (10, 315) is what the test name calls the left soft key, and it throws in the
        // selected c(2, 1) as the second attack.
        Phone.tap(10, 315);
        assertEquals(Phone.card(g, c(2, 1)), Phone.table(g, 0).get(1));
        // Pausing again leaves the shared game paused for the next test.
        Phone.pause();
    }

    @Test
    public void theHumanDefenderWhoCoveredAllAtTheLimitCanOnlyPass() throws Exception {
        int[][] hands = {{c(8, 1), c(7, 2)}, SIX, {c(6, 2), c(7, 1)}};
        int[] attack = {c(0, 0), c(1, 0), c(2, 0), c(3, 0), c(4, 0)};
        // Attacker seat 2 makes seat 0, the human, the defender. Five attacks, all covered and
        // with no discard, reach the limit.
        position(THROW_IN, 2, 2, hands, attack, new int[] {c(5, 0), c(6, 0), c(7, 0), c(8, 0), c(0, 3)}, 0);
        int mark = Phone.mark();
        // UP adds nothing: the cover row stays at five and the hand at two.
        play(Phone.HUMAN_DEFENDS, Phone.UP);
        assertEquals(5, Phone.table(g, 1).size());
        assertEquals(2, Phone.hand(g, 0).size());
        // DOWN passes, and the bout ends by clearing the attack row.
        Phone.key(Phone.DOWN);
        Phone.waitFor("the bout to end", 10, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.table(g, 0).isEmpty();
            }
        });
        // Nothing printed during the bout may contain an exception.
        assertFalse(Phone.printed(mark).contains("Exception"));
        Phone.pause();
    }
}
