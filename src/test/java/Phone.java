import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game's jar in MicroEmulator's Headless host, with the SMS stand-in, and plays it
 * through the host's keys and taps. Game state is read through the MIDlet's own class loader.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = 42, POUND = 35;
    /** What the MIDlet and the host printed to either stream, in UTF-8 whatever the locale. */
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static Object midlet;

    /** Starts the MIDlet, or starts it anew with fresh classes, and waits for its canvas. */
    static void start() throws Exception {
        File jar = new File("target/durak-1.0.0.jar");
        if (midlet == null) {
            System.setOut(tee(System.out));
            System.setErr(tee(System.err));
            Headless.main(new String[] {"--impl", "PhoneSms", jar.getAbsolutePath()});
        } else {
            // what the host's launcher does on Start: the suite anew, with fresh classes
            Method common = Common.class.getDeclaredMethod("getInstance");
            common.setAccessible(true);
            ((Common) common.invoke(null)).initMIDlet(true);
        }
        Object old = midlet;
        for (int i = 0; i < 200 && (midlet == old || get("MainCanvas", "instance") == null); i++) {
            Object current = MIDletBridge.getCurrentMIDlet();
            if (current != null && current.getClass().getName().equals("GMidlet")) {
                midlet = current;
            }
            Thread.sleep(50);
        }
    }

    private static PrintStream tee(final PrintStream real) throws Exception {
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                real.write(b);
                out.write(b);
            }

            public void write(byte[] b, int off, int len) {
                real.write(b, off, len);
                out.write(b, off, len);
            }
        }, true, "UTF-8");
    }

    static Class type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of one of the game's classes. */
    static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    /** A field of one of the game's objects. */
    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int appState() throws Exception {
        return ((Integer) get("MainCanvas", "appState")).intValue();
    }

    static int stage() throws Exception {
        return ((Integer) get("MainCanvas", "stage")).intValue();
    }

    /** Presses a key until the game has sampled it, then releases it and gives it a frame. */
    static void key(int code) throws Exception {
        Method flag = type("MainCanvas").getDeclaredMethod("toKeyFlag", int.class);
        flag.setAccessible(true);
        int bit = ((Integer) flag.invoke(null, code)).intValue();
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        for (int i = 0; i < 50 && (((Integer) get("MainCanvas", "previousKeys")).intValue() & bit) == 0; i++) {
            Thread.sleep(20);
        }
        display.keyReleased(code);
        Thread.sleep(160);
    }

    static void tap(int x, int y) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        Thread.sleep(160);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        Thread.sleep(160);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to the given seconds for the check; fails with the message if it never holds. */
    static void waitFor(String what, int seconds, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !check.holds(); Thread.sleep(40)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    static void waitForState(final int state) throws Exception {
        waitFor("state " + state, 20, new Check() {
            public boolean holds() throws Exception {
                return appState() == state && stage() > 0;
            }
        });
    }

    /** Everything printed since the mark. */
    static String printed(int mark) throws Exception {
        byte[] all = out.toByteArray();
        return new String(all, mark, all.length - mark, "UTF-8");
    }

    static int mark() {
        return out.size();
    }

    /** The main menu's exit, answered yes; waits for the MIDlet to end. */
    static void exit() throws Exception {
        menu(7, 10);
        key(SOFT_LEFT);
        waitFor("the MIDlet to end", 10, new Check() {
            public boolean holds() throws Exception {
                return get("GMidlet", "instance") == null;
            }
        });
    }

    /** Moves the main menu's selection down to the item and opens it. */
    static void menu(int item, int state) throws Exception {
        while (((Integer) get("MainCanvas", "menuIndex")).intValue() != item) {
            key(DOWN);
        }
        key(SELECT);
        if (state >= 0) {
            waitForState(state);
        }
    }

    /** From the start to the main menu: intro, then the sound prompt answered yes or no. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        waitFor("intro", 20, new Check() {
            public boolean holds() throws Exception {
                return appState() == 0 && stage() == 2;
            }
        });
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitForState(1);
        Thread.sleep(1100);
        key(SELECT);
        waitForState(2);
    }

    // --- the table (DurakGame) ---

    static final int DEAL = 0, HUMAN_ATTACKS = 2, COMPUTER_DEFENDS = 3, HUMAN_DEFENDS = 4,
            THROW_IN = 5, FINISH_ROUND = 6, FINISHED = 7;

    static Object game() throws Exception {
        Object screen = get(get("MainCanvas", "instance"), "screen");
        return screen == null ? null : get(screen, "level");
    }

    static int num(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    static java.util.Vector hand(Object g, int seat) throws Exception {
        return ((java.util.Vector[]) get(g, "hands"))[seat];
    }

    static java.util.Vector table(Object g, int row) throws Exception {
        return ((java.util.Vector[]) get(g, "table"))[row];
    }

    /** The game's card of that value (suit value % 4, rank value / 4). */
    static Object card(Object g, int value) throws Exception {
        return ((Object[]) get(g, "cards"))[value];
    }

    static boolean still(Object g) throws Exception {
        return !((Boolean) call(g, "anyCardAnimating")).booleanValue();
    }

    /** Waits until no card moves and the game waits in the state and step. */
    static void waitForGame(final int state, final int subState, int seconds) throws Exception {
        waitFor("game state " + state + "/" + subState, seconds, new Check() {
            public boolean holds() throws Exception {
                Object g = game();
                return g != null && num(g, "state") == state && num(g, "subState") == subState && still(g);
            }
        });
    }

    /** From the main menu: new-game options, then start with the defaults. */
    static Object startGame(long seed) throws Exception {
        set("DurakGame", "random", new java.util.Random(seed));
        key(SELECT);
        waitForState(17);
        key(SELECT);
        waitForState(3);
        return waitForDeal();
    }

    /** Waits until the cards are dealt and still, and returns the game. */
    static Object waitForDeal() throws Exception {
        waitFor("the deal", 60, new Check() {
            public boolean holds() throws Exception {
                Object g = game();
                return g != null && num(g, "state") != DEAL && still(g);
            }
        });
        return game();
    }

    /** The values of the cards in a pile. */
    static java.util.Vector values(java.util.Vector cards) throws Exception {
        java.util.Vector values = new java.util.Vector();
        for (Object card : cards) {
            values.add(get(card, "value"));
        }
        return values;
    }

    /** "To the main menu" in the pause menu of a running game. */
    static void leaveGame() throws Exception {
        pause();
        key(DOWN);
        key(SELECT);
        waitForState(2);
    }

    /** From the main menu, with a saved game: "play", then "continue"; returns the game. */
    static Object resumeSaved() throws Exception {
        key(SELECT);
        waitForState(4);
        key(SELECT);
        waitForState(3);
        waitFor("the saved game", 10, new Check() {
            public boolean holds() throws Exception {
                return game() != null;
            }
        });
        return game();
    }

    /** Selects the card at that index of the human's hand (the first is selected at the start). */
    static void select(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            key(RIGHT);
        }
    }

    /** Opens the pause menu of a running game. */
    static void pause() throws Exception {
        key(SOFT_RIGHT);
        waitForState(11);
    }

    /** "Continue" in the pause menu. */
    static void resume() throws Exception {
        key(SELECT);
        waitForState(3);
    }

    /**
     * Lays out a position while the game is paused: the hands, the attack and cover rows (card
     * values), and as many cards in the discard pile; the rest of the cards form the deck.
     */
    static void lay(Object g, int[][] hands, int[] attack, int[] cover, int discarded) throws Exception {
        java.util.Vector deck = (java.util.Vector) get(g, "deck"), discard = (java.util.Vector) get(g, "discard");
        java.util.Vector[] rows = {table(g, 0), table(g, 1)};
        int[][] lists = {attack, cover};
        java.util.Vector all = new java.util.Vector();
        for (int v = 0; v < 36; v++) {
            all.add(card(g, v));
        }
        deck.clear();
        discard.clear();
        for (int i = 0; i < 2; i++) {
            rows[i].clear();
            for (int v : lists[i]) {
                rows[i].add(card(g, v));
                all.remove(card(g, v));
            }
        }
        for (int p = 0; p < hands.length; p++) {
            hand(g, p).clear();
            for (int v : hands[p]) {
                hand(g, p).add(card(g, v));
                all.remove(card(g, v));
            }
        }
        for (int i = 0; i < discarded; i++) {
            discard.add(all.remove(0));
        }
        deck.addAll(all);
        set(g, "activeCard", null);
    }

    static boolean rule(Object g, String name, int value) throws Exception {
        return ((Boolean) call(g, name, card(g, value))).booleanValue();
    }

    /** The card value of a rank (0 is six, 8 is ace) and a suit. */
    static int c(int rank, int suit) {
        return rank * 4 + suit;
    }

    static String text() throws Exception {
        StringBuffer b = new StringBuffer();
        Object[] lines = (Object[]) get("MainCanvas", "textLines");
        for (int i = 0; lines != null && i < lines.length; i++) {
            b.append(lines[i]).append(' ');
        }
        return b.toString();
    }

    static String string(int index) throws Exception {
        return ((String[]) get("StringTable", "strings"))[index];
    }
}
