/*
 * Checks that losing the display pauses the canvas, and that coming back shows an overlay which
 * one key clears. On the main menu the key returns to state 2 and keeps the selected item. In a
 * game the pause menu, state 11, waits underneath, and "continue" brings back the very same game
 * object.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class HideShowTest {
    /**
     * The canvas is reached through MainCanvas's static instance field.
     */
    static Object canvas() throws Exception {
        return Phone.get("MainCanvas", "instance");
    }

    static void waitForPaused(final boolean paused) throws Exception {
        // The hideNotify and showNotify names only label the wait in its timeout message. What is
        // tested is the canvas's paused field.
        Phone.waitFor(paused ? "hideNotify" : "showNotify", 5, new Phone.Check() {
            public boolean holds() throws Exception {
                // paused is read boxed, so equals compares it with the autoboxed argument.
                return Phone.get(canvas(), "paused").equals(paused);
            }
        });
    }

    static Display display() {
        return Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hidingShowsThePauseOverlayAndInAGameThePauseMenu() throws Exception {
        Phone.toMainMenu(false);
        // Moving to item 1 first lets the test check later that the overlay keeps the menu
        // selection.
        Phone.key(Phone.DOWN);
        // a call takes the display and the host pauses the MIDlet, then starts it again
        display().setCurrent(new Form("call"));
        waitForPaused(true);
        // pauseApp and then startApp reproduce the host's side of a call. After them the canvas
        // must still come back showing the overlay.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        waitForPaused(false);
        assertEquals(Boolean.TRUE, Phone.get("MainCanvas", "isPaused"));
        // SELECT only clears the overlay. It does not open the selected item, as the state and
        // menuIndex checks show.
        Phone.key(Phone.SELECT);
        assertEquals(Boolean.FALSE, Phone.get("MainCanvas", "isPaused"));
        assertEquals(2, Phone.appState());
        assertEquals(1, Phone.get("MainCanvas", "menuIndex"));
        // in a game the pause menu waits under the overlay
        Phone.key(Phone.UP);
        Object g = Phone.startGame(1);
        display().setCurrent(new Form("call"));
        waitForPaused(true);
        assertEquals(11, Phone.appState());
        // Here the canvas is made current again directly, without pauseApp and startApp, and the
        // overlay must still show.
        display().setCurrent((Displayable) canvas());
        waitForPaused(false);
        assertEquals(Boolean.TRUE, Phone.get("MainCanvas", "isPaused"));
        Phone.key(Phone.SELECT);
        assertEquals(Boolean.FALSE, Phone.get("MainCanvas", "isPaused"));
        assertEquals(11, Phone.appState());
        Phone.resume();
        assertSame(g, Phone.game());
    }
}
