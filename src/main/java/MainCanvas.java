/*
 * Runs the game's whole user interface on a 240 by 320 MIDP GameCanvas as a state machine. run()
 * ticks about every 75 ms, calls updateState for the current appState, and repaints through
 * paintState when a step has set repaintNeeded. Each screen steps through the shared stage
 * counter, and switchState resets stage to 0 so the next tick runs that screen's setup, rebuilds
 * the bottom labels and clears input. Key events become bit flags that are compared frame by frame
 * into pressed and released masks, while taps stay as coordinates and are mapped onto the menu,
 * text and softkey areas the last paint laid out. Images are byte slices of packed resource files,
 * and themes, styles, the player name and a saved game persist in one record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in instance, and nearly all state is static, so the static update,
 * paint and input helpers share it with the instance methods.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * Byte length of each packed resource file d0 to d5, used by loadImage to size the buffer a
     * file is read into; the theme backgrounds are whole files, so their slice sizes equal entries
     * 3 to 5.
     */
    private static final int[] resourceSizes = {42277, 25364, 30812, 32212, 35195, 30153};
    /**
     * pressedKeys holds flags that became set since the previous frame and clearedKeys those that
     * became clear; both are derived from currentKeys against previousKeys once per frame, in
     * paint or in run.
     */
    private static int pressedKeys = 0;
    private static int clearedKeys = 0;
    /**
     * currentKeys holds the flag of the last key reported by keyPressed or keyRepeated; it is
     * replaced rather than OR-ed, so only one held key is tracked.
     */
    private static int currentKeys = 0;
    private static int previousKeys = 0;
    /**
     * ignoredKeys collects flags released before any frame saw them down; when it is set, the next
     * frame clears currentKeys after computing the edges, so a quick tap still shows up as one
     * press.
     */
    private static int ignoredKeys = 0;
    /**
     * While above zero, key presses and repeats are dropped; run counts it down by one per pass.
     */
    private static int inputDelay = 0;
    /**
     * appState selects the screen handled by updateState and paintState, and -1 ends the run loop;
     * stage is that screen's step, with 0 meaning its setup has not run yet, so paintState draws
     * nothing.
     */
    private static int appState = 0;
    private static int stage = 0;
    /**
     * True while the canvas is hidden; run then skips update and paint entirely.
     */
    boolean paused = false;
    static boolean repaintNeeded = false;
    static String leftMessage = null;
    static String rightMessage = null;
    static MainCanvas instance;
    /**
     * Set by hideNotify unless an invite is being sent or suspendLocked is set; the paused overlay
     * is drawn while it holds, and checkResume clears it on the next key press or tap.
     */
    static boolean isPaused = false;
    /**
     * resourceData caches the bytes of one packed file at a time and resourceId names that file,
     * -1 meaning none; loadImage rereads only when a different id is asked for.
     */
    private static byte[] resourceData;
    private static int resourceId = -1;
    public static Image background;
    /**
     * Which themes and styles have been bought, index-aligned with the frames of themesImage and
     * stylesImage; entry 0 of each is open from the start, and both arrays are stored by
     * writeState.
     */
    static boolean[] unlockedThemes = {true, false, false};
    static boolean[] unlockedStyles = {true, false, false, false, false, false};
    static final int THEME_COUNT = unlockedThemes.length;
    static final int STYLE_COUNT = unlockedStyles.length;
    /**
     * currentTheme and currentStyle are the applied choices; selectedTheme and selectedStyle are
     * what the settings screen shows while browsing, and they are applied or copied back when that
     * screen closes.
     */
    static int currentTheme = 0;
    static int selectedTheme = 0;
    /**
     * Theme whose background image is loaded, so updateMainMenu rereads the background only after
     * a theme change.
     */
    static int loadedTheme = currentTheme;
    static int currentStyle = 0;
    static int selectedStyle = 0;
    /**
     * Edited one character at a time by handleNameEntry and stored in UTF form in the settings
     * record.
     */
    public static String playerName = StringTable.strings[23];
    boolean sendingInvite = false;
    /**
     * Like sendingInvite, keeps hideNotify from setting isPaused while true.
     */
    boolean suspendLocked = false;
    /**
     * When true, writeState also stores savedState, and the main menu's play item opens the resume
     * menu instead of the options menu.
     */
    static boolean hasSavedGame = false;
    /**
     * Copied into DurakGame.tutorialActive when a saved game is resumed; the first finished bout
     * takes one off. It starts at 1, like tutorialActive, so a resumed game shows the same hints.
     */
    static int tutorialsLeft = 1;
    GameScreen screen;
    /**
     * Raw bytes of a saved game, written after an int length by writeState and read back into a
     * new array by readState.
     */
    public static byte[] savedState;
    /**
     * Chosen on the intro screen and toggled in settings; writeState does not store it.
     */
    static boolean soundEnabled = true;
    public static Image bottomBar;
    public static Image titleImage;
    public static Image selectorImage;
    public static Image splashImage;
    public static Image arrowImage;
    public static Image stylesImage;
    public static Image themesImage;
    /**
     * Counts down by the frame time on the sound prompt screen; input is accepted only after it
     * drops to 0, and its negative value drives the blinking prompt.
     */
    public static int introTimer;
    static int menuIndex;
    /**
     * Labels for the current screen: menu items, the title drawn above y 20, and wrapped text
     * lines; each screen rebuilds them in its setup stage.
     */
    static BitmapFont[] menuItems;
    static BitmapFont titleLabel;
    static BitmapFont[] textLines;
    /**
     * firstTextLine is the first wrapped line shown; linesPerPage is 0 after showTextScreen, is
     * computed by drawTextLines on the next paint, and then serves as the paging step.
     */
    static int firstTextLine = 0;
    static int linesPerPage = 0;
    static BitmapFont leftLabel;
    static BitmapFont rightLabel;
    /**
     * State, stage and bottom labels saved by showPauseMenu, so the pause menu's continue item can
     * return to the game without rerunning its setup stage; -1 means nothing is saved.
     */
    int pausedAppState = -1;
    int pausedStage = -1;
    String pausedLeftMessage = null;
    String pausedRightMessage = null;
    int mainMenuIndex = 0;
    /**
     * Main menu labels built by initMenus; the site entry is present only when GMidlet.siteUrl is
     * set, which moves the exit entry from index 6 to 7.
     */
    static String[] menuStrings;
    int resumeMenuIndex = 0;
    /**
     * Item 0 continues into the game; item 1 leads to the confirmation screen that drops the saved
     * game.
     */
    static String[] resumeMenuItems = {StringTable.strings[15], StringTable.strings[16]};
    /**
     * Cycled by the options menu: playerCount runs 2, 3, 4 and back to 2, and gameType runs 0 to 2
     * and indexes the type names in refreshOptionsMenu.
     */
    static int playerCount = 2;
    static int gameType = 1;
    int optionsMenuIndex = 0;
    /**
     * Item 0 starts the game; items 1 and 2 are rewritten from playerCount and gameType by
     * refreshOptionsMenu.
     */
    static String[] optionsMenuItems = {"НАЧАТЬ", "ИГРОКОВ: 2", "ПОДКИДНОЙ"};
    int settingsMenuIndex = 0;
    static String[] settingsMenuItems = null;
    /**
     * Item 0 returns to the game; item 1 releases the game screen and goes back to the main menu.
     */
    static String[] pauseMenuItems = {StringTable.strings[15], StringTable.strings[18]};
    int pauseMenuIndex = 0;
    /**
     * Fill colors indexed by currentTheme, used for the background fallback, the text panel, the
     * name boxes and the phone field.
     */
    public static final int[] THEME_COLORS = {78337, 65842, 3277057};
    static int[] intBuffer = new int[10];
    BitmapFont keypadLabel;
    /**
     * Created once during the intro after the name is loaded; the settings screen takes the
     * payment message and number from it.
     */
    static SmsSender smsSender = null;
    /**
     * First int of the settings record; readState overwrites it with the stored value.
     */
    static int saveVersion = 3;
    /**
     * Starts 3000 ms below zero; the intro's stage 1 adds each frame's delta and moves on once it
     * passes 0.
     */
    int introDelay = -3000;
    boolean initialized = false;
    /**
     * Counts of still-locked choices found by the settings screen's stage 2; both zero means the
     * selection is applied without payment.
     */
    static int lockedThemes = 0;
    static int lockedStyles = 0;
    /**
     * Cleared before GMidlet opens a link and expected to be true afterwards; false sends the
     * network and registration screens back to the main menu.
     */
    static boolean networkOk = false;
    BitmapFont nameLabel;
    BitmapFont namePrompt;
    /**
     * nameCursor is the edited position; nameBoxX, nameBoxY, nameBoxStep and nameBoxHeight are the
     * box layout last drawn by drawNameEntry, which handleNameEntry uses to map taps.
     */
    int nameCursor = 0;
    int nameBoxX = 0;
    int nameBoxY = 0;
    int nameBoxStep = 0;
    int nameBoxHeight = 0;
    /**
     * Auto-repeat for held keys in name entry: repeatTimer sums frame time, and repeatDelay starts
     * at 300 ms and shrinks by 20 per repeat.
     */
    int repeatTimer = 0;
    int repeatDelay = 300;
    /**
     * Row pitch used by getPointerHit; it is built like the row step in drawMenuItems, but from
     * BitmapFont.lineHeightFor(0) rather than the first item's label, so taps line up with rows as
     * long as the two heights agree.
     */
    static int menuLineHeight = BitmapFont.lineHeightFor(0) + 8;
    /**
     * Time of the last accepted horizontal swipe, for the 300 ms limit in isSwipeLeft and
     * isSwipeRight.
     */
    static long lastSwipeTime;
    static long lastDragTime;
    /**
     * Layout of the last drawn menu, set by drawMenuItems: index of the first visible item and the
     * pixel span of the item rows, used to map taps onto items.
     */
    static int menuVisibleStart = 0;
    static int menuTop = 0;
    static int menuBottom = 320;
    /**
     * pointerX and pointerY hold the press point until release or resetKeys, -1 meaning no touch;
     * dragX and dragY hold the latest drag point.
     */
    static int pointerX = -1;
    static int pointerY = -1;
    static int dragX = -1;
    static int dragY = -1;
    /**
     * Minimum travel in pixels for a drag to count as a swipe.
     */
    static int swipeThreshold = 16;
    BitmapFont phonePrompt;
    BitmapFont phoneLabel;
    /**
     * Number typed on the phone screen, at most 16 characters; it starts as a plus sign.
     */
    String phoneNumber = "+";

    /**
     * init builds the menu labels and enters the intro state; nothing is drawn until run has
     * executed the intro's first stage.
     */
    MainCanvas() {
        super(false);
        this.setFullScreenMode(true);
        this.paused = false;
        instance = this;
        this.init();
    }

    /**
     * onHide runs first, while isPaused is still false, so sound is stopped and the game is
     * paused; only then is isPaused set, which keeps the later onShow from resuming on its own.
     */
    protected final void hideNotify() {
        this.onHide();
        if (!this.sendingInvite && !this.suspendLocked) {
            isPaused = true;
        }
    }

    protected final void showNotify() {
        this.onShow();
    }

    /**
     * Clears paused and, unless the player has not yet acknowledged a hide, resumes sound in menu
     * states (appState at least 1, but not the game or the pause menu) and resumes the game scene.
     * While isPaused is set it returns early, and checkResume calls it again after the first key
     * or tap.
     */
    public final void onShow() {
        if (this.paused) {
            this.paused = false;
            repaintNeeded = true;
        }
        if (SoundPlayer.isEnabled() && appState >= 1 && appState != 3 && appState != 11) {
            if (isPaused) {
                return;
            }
            SoundPlayer.resumeAll();
        }
        if (isPaused) {
            return;
        }
        this.resumeScene();
    }

    /**
     * Does nothing when already paused or when isPaused is set, so a second hide neither releases
     * sound twice nor pushes the pause menu again.
     */
    public final void onHide() {
        if (!this.paused) {
            if (isPaused) {
                return;
            }
            SoundPlayer.stopAll();
            SoundPlayer.releaseAll();
            this.paused = true;
            this.pauseScene();
        }
    }

    /**
     * Stops the sound and ends the run loop; the loop's tail saves the settings.
     */
    static void shutdown() {
        SoundPlayer.stopAll();
        appState = -1;
    }

    public static void clearRepaint() {
        repaintNeeded = false;
    }

    /**
     * Maps a key code to one bit so several keys can be tested with one mask: codes -1 to -7 and
     * -10 go to low bits, '1' to '9' to 0x100 to 0x10000, '0' to 0x20000, '*' to 0x40000 and '#'
     * to 0x80000. Codes -666 and -7 share flag 0x20, and unknown codes give 0, which matches no
     * mask.
     */
    private static int toKeyFlag(int keyCode) {
        switch (keyCode) {
            case -666:
                return 32;
            case -10:
                return 64;
            case -7:
                return 32;
            case -6:
                return 16;
            case -5:
                return 128;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    /**
     * Records the flag of the pressed key. If it matches the 0x30 flags (codes -6, -7, -666) that
     * the previous frame already held, pressedKeys and previousKeys are cleared so the next frame
     * sees a fresh press: -7 pressed again with previousKeys 0x20 yields pressedKeys 0x20 on the
     * next frame.
     */
    protected final void keyPressed(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        currentKeys = toKeyFlag(keyCode);
        if ((currentKeys & (previousKeys & 0x30)) != 0) {
            pressedKeys = 0;
            previousKeys = 0;
        }
    }

    /**
     * Repeats only refresh currentKeys; previousKeys already holds the same flag, so a repeat
     * creates no new press edge.
     */
    protected final void keyRepeated(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        currentKeys = toKeyFlag(keyCode);
    }

    /**
     * If a frame has already seen the key down, only its flag is removed from currentKeys.
     * Otherwise the flag goes into ignoredKeys, and the next frame first registers the press and
     * then drops currentKeys, so a press and release between two frames still counts once.
     */
    protected final void keyReleased(int keyCode) {
        if ((previousKeys & toKeyFlag(keyCode)) != 0) {
            currentKeys &= ~toKeyFlag(keyCode);
            return;
        }
        ignoredKeys |= toKeyFlag(keyCode);
    }

    /**
     * While isPaused, waits for any new key press or a touch. Then it clears isPaused, lets onShow
     * resume sound and scene, yields so playback can start, restarts menu music outside the game
     * and the pause menu, and clears the key masks so the waking press does nothing else.
     * repaintNeeded stays true on every paused frame so the overlay keeps being drawn.
     */
    private void checkResume() {
        if (isPaused) {
            if (pressedKeys != 0 || isPointerDown()) {
                isPaused = false;
                this.onShow();
                for (int p = 0; p < 50; p++) {
                    Thread.yield();
                }
                if (SoundPlayer.isEnabled() && appState >= 1 && appState != 3 && appState != 11) {
                    SoundPlayer.play(0);
                }
                currentKeys = 0;
                clearedKeys = 0;
                pressedKeys = 0;
            }
            repaintNeeded = true;
        }
    }

    /**
     * Draws a rounded box centered on the screen, two font lines plus 16 pixels high, with one
     * string ending just above y 160 and one starting just below it. For a font height of 14 the
     * box is 44 pixels high and starts at y 138.
     */
    private static void paintPausedOverlay(Graphics g) {
        if (isPaused) {
            g.setClip(0, 0, 240, 320);
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            int h = f.getHeight();
            // 16777215 is 0xFFFFFF, white.
            g.setColor(16777215);
            int boxHeight = h * 2 + 16;
            int top = 160 - boxHeight / 2;
            g.fillRoundRect(4, top, 232, boxHeight, 8, 8);
            g.setColor(8066);
            g.drawRoundRect(4, top, 232, boxHeight, 8, 8);
            g.setFont(f);
            g.setColor(16569093);
            g.drawString(StringTable.strings[52], 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(8066);
            g.drawString(StringTable.strings[0], 120, 162, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Each pass, while the canvas is shown, resumes from the paused overlay if asked, updates the
     * current state with the elapsed milliseconds, and either repaints or updates the key edge
     * masks, then sleeps so passes start at least 75 ms apart. While hidden it only yields.
     * Setting appState to -1 leaves the loop, saves settings and destroys the midlet.
     */
    public final void run() {
        appState = 0;
        stage = 0;
        long lastTime = System.currentTimeMillis();
        while (appState != -1) {
            if (inputDelay > 0) {
                inputDelay--;
            }
            // delta is the time since the previous pass including its sleep, so a 20 ms update
            // followed by 55 ms of sleep gives about 75.
            long delta = System.currentTimeMillis() - lastTime;
            lastTime = System.currentTimeMillis();
            if (!this.paused) {
                repaintNeeded = false;
                this.checkResume();
                this.updateState((int) delta);
                // The edge masks are computed in one place per pass: inside paint when a repaint
                // happens, in the else branch otherwise. Computing them in both would set
                // previousKeys twice and zero pressedKeys before the next update could see a
                // press.
                if (repaintNeeded) {
                    repaintNeeded = false;
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    pressedKeys = ~previousKeys & currentKeys;
                    clearedKeys = previousKeys & ~currentKeys;
                    previousKeys = currentKeys;
                    if (ignoredKeys != 0) {
                        currentKeys = 0;
                    }
                    ignoredKeys = 0;
                }
                Thread.yield();
                try {
                    // elapsed counts only this pass's update and paint, so the sleep tops the pass
                    // up to 75 ms; a pass longer than 75 ms does not sleep.
                    long elapsed = System.currentTimeMillis() - lastTime;
                    if (elapsed < 75L) {
                        Thread.sleep(75L - elapsed);
                    }
                } catch (Exception e) {
                }
                continue;
            }
            Thread.yield();
        }
        // Reached once appState is -1, from the exit screen or shutdown.
        saveSettings();
        Thread.yield();
        GMidlet.instance.destroyApp(true);
    }

    /**
     * Splits text into lines no wider than maxWidth in the given font, breaking at the last space,
     * at a newline, or inside a word when the line holds no space. Character widths are measured
     * once per distinct character. Returns null for null text and an empty array for empty text.
     */
    private static String[] wrapText(String text, int maxWidth, int fontIndex) {
        if (text == null) {
            return null;
        }
        // The Vector is sized from how many '0' glyphs fit in one line and grows by 10 as needed.
        Vector lines = new Vector(text.length() / (maxWidth / BitmapFont.charWidth('0', fontIndex)), 10);
        int lineWidth = 0;
        int lineStart = 0;
        int lastSpace = 0;
        int pos = 0;
        char[] chars = text.toCharArray();
        byte[] widths = new byte[chars.length];
        // character width cache, indexed by high byte and then low byte
        byte[][] widthCache = new byte[256][];
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            int high = ch >> 8;
            int low = ch & 0xff;
            byte[] row = widthCache[high];
            if (row == null) {
                widthCache[high] = row = new byte[256];
            }
            // A cached width of 0 means not yet measured, so characters whose width is 0 are
            // measured again each time.
            if (row[low] == 0) {
                row[low] = (byte) BitmapFont.charWidth(ch, fontIndex);
            }
            widths[i] = row[low];
        }
        while (pos < chars.length) {
            char ch = chars[pos];
            // A newline ends the line without being included; a trailing newline adds no empty
            // line, since lineStart then equals the text length.
            if (ch == '\n') {
                lines.addElement(new String(chars, lineStart, pos - lineStart));
                pos++;
                lastSpace = pos;
                lineStart = pos;
                lineWidth = 0;
                continue;
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            // The width includes the current character. Example with 6 pixels per character and
            // maxWidth 20 for "ab cd": the width reaches 24 at 'c', the last space is at 2, so
            // "ab" is emitted and the new line starts at 'c' with width 6.
            if ((lineWidth += widths[pos]) >= maxWidth) {
                // A space after lineStart means the line can break there; the space itself is
                // dropped.
                if (lastSpace != lineStart) {
                    lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
                    lastSpace = lineStart = lastSpace + 1;
                } else {
                    // punctuation is kept on the current line
                    if (pos + 1 < chars.length) {
                        // The line then stays over maxWidth, so the next character triggers the
                        // break again and the cut happens there.
                        if (chars[pos] == '.') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == ',') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == '!') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == '?') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == ')') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == ';') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == ':') {
                            pos++;
                            continue;
                        }
                    }
                    // A word longer than the line is cut before the current character, which
                    // becomes the first character of the next line.
                    lines.addElement(new String(chars, lineStart, pos - lineStart));
                    lineStart = pos;
                    lastSpace = pos;
                }
                // The new line's width is recounted from lineStart through pos, because the
                // characters after the break already belong to it.
                lineWidth = 0;
                for (int i = lineStart; i <= pos; i++) {
                    lineWidth += widths[i];
                }
                pos++;
                continue;
            }
            pos++;
        }
        // Adds whatever remains after the last break.
        if (lineStart < text.length()) {
            lines.addElement(new String(chars, lineStart, chars.length - lineStart));
        }
        String[] split = new String[lines.size()];
        for (int i = 0; i < split.length; i++) {
            split[i] = (String) lines.elementAt(i);
        }
        lines.removeAllElements();
        return split;
    }

    /**
     * Computes the key edges for this frame, then draws the current state and the paused overlay
     * unless the canvas is hidden. A pending ignoredKeys clears currentKeys after the edges, so a
     * quick tap is reported once.
     */
    public final void paint(Graphics g) {
        pressedKeys = ~previousKeys & currentKeys;
        clearedKeys = previousKeys & ~currentKeys;
        previousKeys = currentKeys;
        if (g != null) {
            g.setClip(0, 0, 240, 320);
            g.clipRect(0, 0, 240, 320);
            if (!this.paused) {
                this.paintState(g);
                paintPausedOverlay(g);
            }
        }
        if (ignoredKeys != 0) {
            currentKeys = 0;
        }
        ignoredKeys = 0;
    }

    /**
     * Reads record 1 of the settings store into the static fields, then calls saveSettings, which
     * rewrites the store from those fields, so a first run with an empty store leaves a record of
     * defaults. Any exception is only logged and leaves the fields read before it in place.
     */
    private static final void loadSettings() {
        System.out.println("loadParams");
        try {
            RecordStore r;
            // The store is closed before readState parses, since the record has already been
            // copied into a byte array.
            if ((r = RecordStore.openRecordStore("dur118", true)) != null && r.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(r.getRecord(1)));
                r.closeRecordStore();
                readState(dis);
                dis.close();
            } else {
                System.out.println(" empty RecordStore");
                r.closeRecordStore();
            }
            saveSettings();
        } catch (Exception e) {
            System.out.println("E:loadParams" + e.getMessage());
        }
    }

    /**
     * Serializes the fields with writeState into memory first, then deletes and recreates the
     * store and writes the bytes as its only record. Any exception ends the save and is only
     * logged.
     */
    public static final void saveSettings() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            writeState(dos);
            byte[] data = bos.toByteArray();
            dos.close();
            try {
                RecordStore.deleteRecordStore("dur118");
            } catch (Exception e) {
            }
            RecordStore r;
            if ((r = RecordStore.openRecordStore("dur118", true)) != null) {
                // After the delete the new store is normally empty, so addRecord creates record 1,
                // which loadSettings reads.
                if (r.getNumRecords() > 0) {
                    r.setRecord(1, data, 0, data.length);
                } else {
                    r.addRecord(data, 0, data.length);
                }
                r.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("E:saveParams" + e.getMessage());
        }
    }

    /**
     * Succeeds whenever the read did not throw, even if the file was shorter than the buffer.
     */
    private static boolean loadResource(byte[] out, String path) {
        if (readResource(out, path, 0) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Opens the named file at the root of the jar, skips off bytes in a loop because skip may skip
     * fewer, then reads until the buffer is full or the stream ends. Returns the number of bytes
     * read, or -1 on any exception, including the null stream of a missing file.
     */
    private static int readResource(byte[] out, String path, int off) {
        try {
            InputStream is = path.getClass().getResourceAsStream("/" + path);
            for (; off > 0; off = (int) (off - is.skip(off))) {
            }
            int total;
            int len;
            for (total = 0; total < out.length && (len = is.read(out, total, out.length - total)) >= 0; total += len) {
            }
            is.close();
            return total;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Decodes the image stored at offset for size bytes in the packed file named d followed by the
     * id. The whole file is read into resourceData and kept until another id is asked for, so
     * several images from one file cost one read, while alternating between files rereads each
     * time. Returns null if decoding fails.
     */
    public static final Image loadImage(int offset, int size, int id) {
        if (resourceId != id) {
            resourceData = null;
            resourceData = new byte[resourceSizes[id]];
            loadResource(resourceData, "d" + id);
            resourceId = id;
        }
        try {
            System.out.println("file:" + id + " loadImage2: " + offset + "|" + size + "MEM+FREE:" + Runtime.getRuntime().freeMemory());
            return Image.createImage(resourceData, offset, size);
        } catch (Exception e) {
            System.out.println("E loadImage2: " + offset + "|" + size);
            return null;
        }
    }

    /**
     * Takes no action for any command.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable != null && displayable.equals(this) && command != null) {
            return;
        }
    }

    /**
     * Builds the main menu labels, enters the intro state and prepares the keypad labels of the
     * phone entry screen: twelve characters, digits 0 to 9 at indexes 0 to 9, then a plus sign and
     * a delete sign.
     */
    private final void init() {
        initMenus();
        enterState(0);
        this.keypadLabel = new BitmapFont("0123456789+<", 0);
    }

    private static void enterState(int state) {
        switchState(state, null, null);
    }

    /**
     * Enters a state at stage 0, so its next update runs setup and paintState draws nothing until
     * then. It rebuilds the bottom labels from left and right (null hides a side), requests a
     * repaint, and clears keys and pointer so the input that chose the state is not seen by it.
     */
    private static void switchState(int state, String left, String right) {
        appState = state;
        stage = 0;
        repaintNeeded = true;
        setMessages(left, right);
        resetKeys();
    }

    /**
     * The site entry is inserted only if siteUrl was set when this runs; updateMainMenu shifts the
     * indexes to match.
     */
    private static void initMenus() {
        if (GMidlet.siteUrl != null) {
            menuStrings = new String[8];
            menuStrings[6] = StringTable.strings[17];
            menuStrings[7] = StringTable.strings[9];
        } else {
            menuStrings = new String[7];
            menuStrings[6] = StringTable.strings[9];
        }
        menuStrings[0] = StringTable.strings[1];
        menuStrings[1] = StringTable.strings[20];
        menuStrings[2] = StringTable.strings[4];
        menuStrings[3] = StringTable.strings[7];
        menuStrings[4] = StringTable.strings[8];
        menuStrings[5] = StringTable.strings[11];
    }

    /**
     * Only the game state has a scene to pause; it also switches to the pause menu, so returning
     * to the canvas lands there.
     */
    private void pauseScene() {
        if (appState == 3 && this.screen != null) {
            this.screen.pause();
            this.showPauseMenu();
        }
    }

    /**
     * Resumes only while the game itself is current; after a hide the pause menu is current, so
     * nothing resumes until the player picks continue.
     */
    private void resumeScene() {
        if (appState == 3 && this.screen != null) {
            this.screen.resume();
        }
    }

    /**
     * Record layout, which readState must mirror field for field: version int, one boolean per
     * theme, one per style, current theme and style ints, the player name in UTF, the saved-game
     * flag and, only if it is set, the saved bytes after an int length. Changing an array length
     * changes the layout, so earlier records would be misread.
     */
    private static void writeState(DataOutputStream out) throws IOException {
        out.writeInt(saveVersion);
        for (int i = 0; i < unlockedThemes.length; i++) {
            out.writeBoolean(unlockedThemes[i]);
        }
        for (int i = 0; i < unlockedStyles.length; i++) {
            out.writeBoolean(unlockedStyles[i]);
        }
        out.writeInt(currentTheme);
        out.writeInt(currentStyle);
        out.writeUTF(playerName);
        System.out.println("write>> savedGame = " + hasSavedGame);
        out.writeBoolean(hasSavedGame);
        if (hasSavedGame) {
            out.writeInt(savedState.length);
            for (int i = 0; i < savedState.length; i++) {
                out.writeByte(savedState[i]);
            }
        }
    }

    /**
     * Reads in writeState's order into the static fields; a record shorter than expected throws an
     * EOFException, which loadSettings catches after the fields before it were set.
     */
    private static void readState(DataInputStream in) throws IOException {
        saveVersion = in.readInt();
        for (int i = 0; i < unlockedThemes.length; i++) {
            unlockedThemes[i] = in.readBoolean();
        }
        for (int i = 0; i < unlockedStyles.length; i++) {
            unlockedStyles[i] = in.readBoolean();
        }
        currentTheme = in.readInt();
        currentStyle = in.readInt();
        playerName = in.readUTF();
        // This log line shows the flag's value from before the read below.
        System.out.println("read<< savedGame = " + hasSavedGame);
        hasSavedGame = in.readBoolean();
        if (hasSavedGame) {
            savedState = new byte[in.readInt()];
            for (int i = 0; i < savedState.length; i++) {
                savedState[i] = in.readByte();
            }
        }
    }

    /**
     * Dispatches one tick to the current state's update method; states with no entry, including
     * -1, do nothing. Any exception is printed and swallowed, so the loop keeps running with the
     * state as it was left.
     */
    private final void updateState(int delta) {
        try {
            switch (appState) {
                case 0:
                    this.updateIntro(delta);
                    break;
                case 1:
                    updateSoundPrompt(delta);
                    break;
                case 2:
                    this.updateMainMenu();
                    break;
                case 3:
                    this.updateGame(delta);
                    break;
                case 4:
                    this.updateResumeMenu();
                    break;
                case 6:
                    this.updateSettingsMenu();
                    break;
                case 8:
                    updateHelpScreen();
                    break;
                case 9:
                    updateAboutScreen();
                    break;
                case 10:
                    updateExitScreen();
                    break;
                case 11:
                    this.updatePauseMenu();
                    break;
                case 14:
                    updateRegistration();
                    break;
                case 15:
                    updateSiteScreen();
                    break;
                case 16:
                    this.updatePhoneEntry();
                    break;
                case 17:
                    this.updateOptionsMenu();
                    break;
                case 26:
                    updateNetworkScreen();
                    break;
                case 28:
                    this.updateConfirmScreen();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws nothing while stage is 0, because the state's setup has not yet created its labels and
     * images. After the state's own drawing the bottom labels are drawn over it.
     */
    private final void paintState(Graphics g) {
        try {
            if (stage == 0) {
                return;
            }
            switch (appState) {
                case 0:
                    this.paintIntro(g);
                    break;
                case 1:
                    paintSoundPrompt(g);
                    break;
                case 2:
                    this.paintMainMenu(g);
                    break;
                case 3:
                    this.paintGameScene(g);
                    break;
                case 4:
                    this.paintResumeMenu(g);
                    break;
                case 6:
                    this.paintSettingsMenu(g);
                    break;
                case 8:
                    this.paintHelpScreen(g);
                    break;
                case 9:
                    this.paintAboutScreen(g);
                    break;
                case 10:
                    this.paintExitScreen(g);
                    break;
                case 11:
                    this.paintPauseMenu(g);
                    break;
                case 14:
                    this.paintRegistration(g);
                    break;
                case 15:
                    this.paintSiteScreen(g);
                    break;
                case 16:
                    this.paintPhoneEntry(g);
                    break;
                case 17:
                    this.paintOptionsMenu(g);
                    break;
                case 26:
                    this.paintNetworkScreen(g);
                    break;
                case 28:
                    this.paintConfirmScreen(g);
                    break;
                default:
                    break;
            }
            if (stage != 0) {
                drawMessages(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the two bottom labels, which double as softkey captions; null hides a side. Old
     * labels are cleared before being dropped. The tap zones of isLeftSoftkeyPressed and
     * isRightSoftkeyPressed depend on these labels.
     */
    public static void setMessages(String left, String right) {
        if (leftLabel != null) {
            leftLabel.clear();
        }
        leftLabel = null;
        if (rightLabel != null) {
            rightLabel.clear();
        }
        rightLabel = null;
        leftMessage = left;
        rightMessage = right;
        if (leftMessage != null) {
            leftLabel = new BitmapFont(leftMessage, 1);
        }
        if (rightMessage != null) {
            rightLabel = new BitmapFont(rightMessage, 1);
        }
        repaintNeeded = true;
    }

    /**
     * Tiles the bar image along the bottom edge, except in the game, then draws the labels at x 2
     * and x 238. Their baseline centers a font 1 line in the bar: with a 24 pixel bar and a 14
     * pixel line, y is 320 - 5 = 315, and it never exceeds 319.
     */
    private static void drawMessages(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int y = Math.min(319, 320 - (getBarHeight() - BitmapFont.lineHeightFor(1)) / 2);
        if ((leftMessage != null || rightMessage != null) && bottomBar != null && appState != 3) {
            for (int x = 0; x < 240; x += bottomBar.getWidth()) {
                g.drawImage(bottomBar, x, 320, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (leftMessage != null && leftLabel != null) {
            leftLabel.drawText(g, 2, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightMessage != null && rightLabel != null) {
            rightLabel.drawText(g, 238, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Height of the bottom bar image, or twice a font 1 line while that image is not loaded or
     * after releaseImages has dropped it; the softkey tap zones use twice this value.
     */
    private static int getBarHeight() {
        if (bottomBar != null) {
            return bottomBar.getHeight();
        }
        return BitmapFont.lineHeightFor(1) * 2;
    }

    private void clearPausedState() {
        this.pausedAppState = -1;
        this.pausedStage = -1;
    }

    /**
     * Remembers the game's state, stage and labels, pauses the scene and switches to the pause
     * menu; updatePauseMenu restores them on continue.
     */
    public final void showPauseMenu() {
        this.pausedAppState = appState;
        this.pausedStage = stage;
        this.pausedLeftMessage = leftMessage;
        this.pausedRightMessage = rightMessage;
        this.pauseMenuIndex = 0;
        this.screen.pause();
        switchState(11, StringTable.strings[45], null);
    }

    /**
     * Stage 0 shows the first splash slice of file 0. Stage 1 runs one-time setup and holds for
     * about 3000 ms through introDelay. Stage 2 waits for a choice: the '5', -5 or -6 flags or a
     * left tap turn sound on, the 0x20 flag or a right tap turn it off, and then the sound prompt
     * state starts.
     */
    private final void updateIntro(int delta) {
        if (stage == 0) {
            repaintNeeded = true;
            stage++;
            splashImage = loadImage(0, 3471, 0);
            return;
        }
        if (stage == 1) {
            repaintNeeded = true;
            // One-time setup. loadSettings must run before createLabels and
            // SmsSender.setPlayerName so they see the stored name.
            if (!this.initialized) {
                titleLabel = new BitmapFont(StringTable.strings[76], 0);
                setMessages(StringTable.strings[50], StringTable.strings[51]);
                loadSettings();
                this.createLabels();
                smsSender = new SmsSender();
                SmsSender.setPlayerName(playerName);
                this.initialized = true;
            }
            this.introDelay += delta;
            if (this.introDelay > 0) {
                stage++;
                splashImage = null;
            }
            return;
        }
        // 0x10b0 is 0x1090 plus the 0x20 flag; 0x1090 covers '5', -5 and -6.
        if ((pressedKeys & 0x10b0) != 0 || isLeftSoftkeyPressed() || isRightSoftkeyPressed()) {
            if ((pressedKeys & 0x1090) == 0 && !isLeftSoftkeyPressed()) {
                soundEnabled = false;
            } else {
                soundEnabled = true;
            }
            switchState(1, null, null);
            titleLabel = null;
            repaintNeeded = true;
        }
    }

    /**
     * Input is ignored for the first 1000 ms of the prompt, then any key or tap opens the main
     * menu. introTimer keeps falling so paintSoundPrompt can blink the prompt.
     */
    private static void updateSoundPrompt(int delta) {
        if (stage == 0) {
            splashImage = null;
            // This second slice comes from file 0, which the intro has already cached, so no
            // reread happens.
            splashImage = loadImage(3471, 30294, 0);
            introTimer = 1000;
            repaintNeeded = true;
            stage++;
            return;
        }
        if (stage == 1) {
            // Stage 1 does not return, so the timer below starts counting in the same tick.
            SoundPlayer.init();
            if (soundEnabled) {
                SoundPlayer.enable();
                SoundPlayer.play(0);
            } else {
                SoundPlayer.disable();
            }
            titleLabel = new BitmapFont(StringTable.strings[0], 0);
            repaintNeeded = true;
            stage++;
        }
        if ((introTimer -= delta) > 0) {
            return;
        }
        repaintNeeded = true;
        if (pressedKeys != 0 || isPointerDown()) {
            switchState(2, StringTable.strings[45], null);
            splashImage = null;
            titleLabel = null;
            System.gc();
        }
    }

    /**
     * Drops the bottom bar and title images before the game starts; updateMainMenu reloads them
     * when they are null, and until then getBarHeight uses its font fallback.
     */
    private static void releaseImages() {
        bottomBar = null;
        titleImage = null;
    }

    /**
     * Stage 0 loads the menu images that are missing and the background for currentTheme, then
     * builds the labels. Later ticks move the selection by keys or taps and act on a confirm key,
     * a left tap or a tap on an item.
     */
    private final void updateMainMenu() {
        if (stage == 0) {
            SoundPlayer.play(0);
            if (bottomBar == null) {
                // Loads are grouped by file: the bar from file 0, the next three from file 1, then
                // the background, which is a whole file (3, 4 or 5 by theme) read at offset 0 with
                // its full size.
                bottomBar = loadImage(33765, 114, 0);
            }
            if (titleImage == null) {
                titleImage = loadImage(23613, 1153, 1);
            }
            if (arrowImage == null) {
                arrowImage = loadImage(25197, 167, 1);
            }
            if (selectorImage == null) {
                selectorImage = loadImage(24766, 431, 1);
            }
            if (background == null || loadedTheme != currentTheme) {
                background = null;
                switch (currentTheme) {
                    case 1:
                        background = loadImage(0, 35195, 4);
                        break;
                    case 2:
                        background = loadImage(0, 30153, 5);
                        break;
                    default:
                        background = loadImage(0, 32212, 3);
                        break;
                }
                loadedTheme = currentTheme;
            }
            titleLabel = new BitmapFont(StringTable.strings[10], 0);
            setMenu(menuStrings, this.mainMenuIndex);
            setMessages(StringTable.strings[45], null);
            repaintNeeded = true;
            stage++;
            return;
        }
        handleMenuInput();
        boolean pointerSelected = false;
        int hit;
        // A tap on an item selects and confirms it in the same tick.
        if ((hit = getPointerHit()) >= 0 && hit < menuItems.length) {
            menuIndex = hit;
            pointerSelected = true;
        }
        if ((pressedKeys & 0x1090) != 0 || isLeftSoftkeyPressed() || pointerSelected) {
            int choice = menuIndex;
            this.mainMenuIndex = choice;
            int item = choice;
            // without a site entry the last item is shifted by one
            if (choice >= 6 && GMidlet.siteUrl == null) {
                item++;
            }
            // Items map to states: 0 play (resume menu if a saved game exists, else options), 1
            // phone entry, 2 network screen, 3 settings, 4 help, 5 about, 6 registration, 7 exit
            // screen.
            switch (item) {
                case 0:
                    if (!hasSavedGame) {
                        switchState(17, null, null);
                        break;
                    }
                    switchState(4, StringTable.strings[45], StringTable.strings[47]);
                    break;
                case 1:
                    switchState(16, null, StringTable.strings[47]);
                    break;
                case 2:
                    switchState(26, null, StringTable.strings[47]);
                    break;
                case 3:
                    switchState(6, StringTable.strings[48], StringTable.strings[47]);
                    break;
                case 4:
                    switchState(8, null, StringTable.strings[47]);
                    break;
                case 5:
                    switchState(9, null, StringTable.strings[47]);
                    break;
                case 6:
                    switchState(14, null, null);
                    break;
                case 7:
                    switchState(10, StringTable.strings[50], StringTable.strings[51]);
                    break;
                default:
                    break;
            }
            repaintNeeded = true;
        }
    }

    /**
     * Confirm ends the program: switchState(-1) stops the run loop, which then saves settings and
     * destroys the midlet. Back returns to the main menu.
     */
    private static void updateExitScreen() {
        if (stage == 0) {
            showTextScreen(StringTable.strings[9], StringTable.strings[77]);
            setMessages(StringTable.strings[50], StringTable.strings[51]);
            stage++;
            return;
        }
        handleScrollInput(textLines, linesPerPage);
        if ((pressedKeys & 0x1090) != 0 || isLeftSoftkeyPressed()) {
            SoundPlayer.stopAll();
            resetInput();
            switchState(-1, null, null);
        }
        if ((pressedKeys & 0x20) != 0 || isRightSoftkeyPressed()) {
            resetInput();
            switchState(2, StringTable.strings[45], null);
        }
    }

    /**
     * The help text is five strings joined by newlines, which wrapText turns into forced line
     * breaks.
     */
    private static void updateHelpScreen() {
        if (stage == 0) {
            showTextScreen(StringTable.strings[8], StringTable.strings[80] + "\n" + StringTable.strings[81] + "\n" + StringTable.strings[82] + "\n" + StringTable.strings[83] + "\n" + StringTable.strings[84] + "\n");
            setMessages(null, StringTable.strings[47]);
            stage++;
            return;
        }
        handleScrollInput(textLines, linesPerPage);
        if ((pressedKeys & 0x20) != 0 || isRightSoftkeyPressed()) {
            resetInput();
            switchState(2, StringTable.strings[45], null);
        }
    }

    /**
     * The about text includes GMidlet.version after its label string.
     */
    private static void updateAboutScreen() {
        if (stage == 0) {
            showTextScreen(StringTable.strings[11], StringTable.strings[85] + "\n" + StringTable.strings[86] + " " + GMidlet.version + "\n" + StringTable.strings[88]);
            setMessages(null, StringTable.strings[47]);
            stage++;
            return;
        }
        handleScrollInput(textLines, linesPerPage);
        if ((pressedKeys & 0x20) != 0 || isRightSoftkeyPressed()) {
            resetInput();
            switchState(2, StringTable.strings[45], null);
        }
    }

    /**
     * Settings as a stage machine: 1 browses, 2 checks whether the chosen theme or style is still
     * locked, 3 to 6 ask for, send and report a purchase SMS, 100 applies the selection and 200
     * discards it. Leaving with no change returns straight to the main menu.
     */
    private final void updateSettingsMenu() {
        switch (stage) {
            case 0:
                lockedThemes = 0;
                lockedStyles = 0;
                selectedTheme = currentTheme;
                selectedStyle = currentStyle;
                stage++;
                repaintNeeded = true;
                this.settingsMenuIndex = 0;
                titleLabel = new BitmapFont(StringTable.strings[7], 0);
                settingsMenuItems = new String[3];
                // Both preview strips come from file 1, styles first and then themes, each holding
                // one frame per choice side by side.
                stylesImage = loadImage(0, 10615, 1);
                themesImage = loadImage(10615, 12998, 1);
                this.refreshSettingsMenu();
                return;
            case 1: {
                handleMenuInput();
                boolean pointerSelected = false;
                int hit;
                if ((hit = getPointerHit()) >= 0 && hit < menuItems.length) {
                    menuIndex = hit;
                    pointerSelected = true;
                }
                // 0x389c accepts '4', '5', '6', -3, -4, -5 and -6, so sideways keys change a value
                // as well as confirm keys.
                if ((pressedKeys & 0x389c) != 0 || isLeftSoftkeyPressed() || pointerSelected) {
                    this.settingsMenuIndex = menuIndex;
                    switch (menuIndex) {
                        case 0:
                            soundEnabled = !soundEnabled;
                            if (soundEnabled) {
                                SoundPlayer.enable();
                                SoundPlayer.play(0);
                                break;
                            }
                            SoundPlayer.stopAll();
                            SoundPlayer.disable();
                            break;
                        case 1:
                            // 0x3098 ('5', '6', -4, -5, -6) steps forward; any other trigger, such
                            // as '4', -3, a left tap or a tap on the item, steps back. Stepping
                            // back from theme 0 wraps to THEME_COUNT - 1, which is 2.
                            if ((pressedKeys & 0x3098) != 0) {
                                if (++selectedTheme >= THEME_COUNT) {
                                    selectedTheme = 0;
                                }
                                break;
                            }
                            if (--selectedTheme < 0) {
                                selectedTheme = THEME_COUNT - 1;
                            }
                            break;
                        case 2:
                            if ((pressedKeys & 0x3098) != 0) {
                                if (++selectedStyle >= STYLE_COUNT) {
                                    selectedStyle = 0;
                                }
                                break;
                            }
                            if (--selectedStyle < 0) {
                                selectedStyle = STYLE_COUNT - 1;
                            }
                            break;
                        default:
                            break;
                    }
                    this.refreshSettingsMenu();
                    // resetKeys also clears the pointer, so one tap changes a value once.
                    resetKeys();
                }
                if ((pressedKeys & 0x20) == 0 && !isRightSoftkeyPressed()) {
                    break;
                }
                // Back with the applied values unchanged leaves at once; otherwise stage 2 decides
                // whether payment is needed.
                if (selectedTheme == currentTheme && selectedStyle == currentStyle) {
                    switchState(2, StringTable.strings[45], null);
                    resetKeys();
                    return;
                }
                stage++;
                return;
            }
            case 2:
                // count the selections that still have to be bought
                if (!unlockedThemes[selectedTheme]) {
                    lockedThemes++;
                }
                if (!unlockedStyles[selectedStyle]) {
                    lockedStyles++;
                }
                if (lockedThemes == 0 && lockedStyles == 0) {
                    stage = 100;
                    return;
                }
                stage++;
                return;
            case 3:
                // Asks for confirmation and shows the cost returned by SmsSender.getCost.
                showTextScreen("СМС", "Изменить оформление! \nСтоимость сообщения: " + SmsSender.getCost());
                setMessages(StringTable.strings[53], StringTable.strings[46]);
                stage++;
                return;
            case 4:
                // Back discards the selection and confirm moves on to sending; resetKeys keeps the
                // second check from seeing the same input.
                if ((pressedKeys & 0x20) != 0 || isRightSoftkeyPressed()) {
                    stage = 200;
                    resetKeys();
                }
                if ((pressedKeys & 0x1090) == 0 && !isLeftSoftkeyPressed()) {
                    break;
                }
                stage++;
                resetKeys();
                return;
            case 5:
                // Only a successful send unlocks both selected entries, applies them and saves at
                // once; a failed send leaves the counts set, so stage 6 leads to discarding.
                if (GMidlet.sendSms(SmsSender.getNumber(), smsSender.getMessage())) {
                    showTextScreen("СМС", "Сообщение отправлено");
                    lockedThemes = 0;
                    lockedStyles = 0;
                    unlockedThemes[selectedTheme] = true;
                    unlockedStyles[selectedStyle] = true;
                    currentStyle = selectedStyle;
                    currentTheme = selectedTheme;
                    saveSettings();
                } else {
                    showTextScreen("СМС", "Ошибка передачи");
                }
                setMessages(StringTable.strings[54], null);
                stage++;
                return;
            case 6:
                if ((pressedKeys & 0x1090) == 0 && !isLeftSoftkeyPressed()) {
                    break;
                }
                // After a successful send the counts are zero and stage 100 finds nothing left to
                // change.
                if (lockedThemes == 0 && lockedStyles == 0) {
                    stage = 100;
                } else {
                    stage = 200;
                }
                resetKeys();
                return;
            case 100:
                // apply the selection
                if (currentStyle != selectedStyle || currentTheme != selectedTheme) {
                    currentStyle = selectedStyle;
                    currentTheme = selectedTheme;
                    saveSettings();
                }
                switchState(2, StringTable.strings[45], null);
                return;
            case 200:
                // discard the selection
                selectedStyle = currentStyle;
                selectedTheme = currentTheme;
                switchState(2, StringTable.strings[45], null);
                break;
            default:
                break;
        }
    }

    /**
     * Item 0 shows the sound state from soundEnabled; the theme and style items keep fixed
     * captions while the previews show the choice. Does nothing before stage 0 has created the
     * array.
     */
    private void refreshSettingsMenu() {
        if (settingsMenuItems != null) {
            settingsMenuItems[0] = StringTable.strings[12] + " " + StringTable.strings[soundEnabled ? 13 : 14];
            settingsMenuItems[1] = StringTable.strings[22];
            settingsMenuItems[2] = StringTable.strings[21];
            setMenu(settingsMenuItems, this.settingsMenuIndex);
            repaintNeeded = true;
        }
    }

    /**
     * Stage 0 frees the menu images, stops sound, collects garbage, creates the GameScreen and
     * waits 200 ms. Each later tick passes the frame time and the three key masks to the screen
     * and requests a repaint.
     */
    private final void updateGame(int delta) {
        if (stage == 0) {
            releaseImages();
            SoundPlayer.stopAll();
            System.gc();
            Thread.yield();
            this.screen = new GameScreen(this);
            stage++;
            repaintNeeded = true;
            this.keyReleased(pressedKeys);
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            return;
        }
        if (this.screen != null) {
            this.screen.handleInput(delta, currentKeys, pressedKeys, clearedKeys);
            repaintNeeded = true;
        }
    }

    /**
     * Stages 0 and 1 show the splash centered on white; from stage 2 the background (a theme color
     * fill while no background image is loaded) and the title label.
     */
    private final void paintIntro(Graphics g) {
        if (stage < 2) {
            g.setColor(16777215);
            g.setClip(0, 0, 240, 320);
            g.clipRect(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            if (splashImage != null) {
                g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            paintBackground(g);
            if (splashImage != null) {
                g.drawImage(splashImage, 120, 80, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (titleLabel != null) {
                titleLabel.drawText(g, 120, 160, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Example of the blink test: introTimer -1250 leaves a remainder of -250, inside the window,
     * so the prompt shows; -1500 leaves -500, so it is hidden. Java's remainder keeps the sign of
     * the negative timer.
     */
    private static void paintSoundPrompt(Graphics g) {
        if (splashImage != null) {
            g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        // blinking prompt once the timer has run out
        if (introTimer < 0 && introTimer % 1000 > -300 && titleLabel != null) {
            titleLabel.drawText(g, 120, 240, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * The menu fills the space between the title image and the bottom bar. bottomBar is
     * dereferenced here, and it is loaded in updateMainMenu's stage 0, which runs before this
     * because paintState skips stage 0.
     */
    private final void paintMainMenu(Graphics g) {
        paintBackground(g);
        int top = 0;
        if (titleImage != null) {
            int y = BitmapFont.lineHeightFor(0) / 2;
            g.drawImage(titleImage, 120, y, Graphics.HCENTER | Graphics.TOP);
            top = y + titleImage.getHeight();
        }
        drawMenuBlock(g, top, 320 - getBarHeight() - bottomBar.getHeight() + 2);
    }

    private final void paintExitScreen(Graphics g) {
        paintFrame(g);
    }

    private void paintHelpScreen(Graphics g) {
        paintFrame(g);
    }

    private void paintAboutScreen(Graphics g) {
        paintFrame(g);
    }

    /**
     * Shows the menu above a preview: the selected frame of themesImage, clipped from a strip of
     * THEME_COUNT frames, with the selected style frame centered over it except while the theme
     * row is selected. For a 300 pixel strip each frame is 100 wide, and theme 2 is drawn shifted
     * 200 pixels left. From stage 2 the SMS text panel is drawn instead.
     */
    private final void paintSettingsMenu(Graphics g) {
        if (stage < 2) {
            paintBackground(g);
            paintTitle(g);
            drawMenuBlock(g, 22, 280 - themesImage.getHeight());
            int stripWidth = themesImage.getWidth() / THEME_COUNT;
            int stripHeight = themesImage.getHeight();
            int x = 120 - stripWidth / 2;
            int y = 320 - stripHeight - getBarHeight() - 20;
            g.setClip(x, y, stripWidth, stripHeight);
            g.drawImage(themesImage, x - selectedTheme * stripWidth, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
            g.setColor(15639581);
            g.drawRect(x, y, stripWidth, stripHeight);
            int styleWidth = stylesImage.getWidth() / STYLE_COUNT;
            int styleHeight = stylesImage.getHeight();
            int styleX = x + (stripWidth - styleWidth) / 2;
            int styleY = y + (stripHeight - styleHeight) / 2;
            if (menuIndex != 1) {
                g.setClip(styleX, styleY, styleWidth, styleHeight);
                g.drawImage(stylesImage, styleX - selectedStyle * styleWidth, styleY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            paintFrame(g);
        }
        g.setClip(0, 0, 240, 320);
    }

    private final void paintGameScene(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (this.screen != null) {
            this.screen.paint(g);
        }
    }

    /**
     * Builds one font-0 label per item. The index is not range-checked here; handleMenuInput
     * corrects it.
     */
    private static void setMenu(String[] items, int selectedIndex) {
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i] = null;
            }
            menuItems = null;
        }
        menuItems = new BitmapFont[items.length];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = new BitmapFont(items[i], 0);
        }
        menuIndex = selectedIndex;
    }

    /**
     * Drops the title and wrapped text labels; showTextScreen calls it before building new ones,
     * and screens call it when leaving.
     */
    public static void resetInput() {
        titleLabel = null;
        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }
            textLines = null;
        }
    }

    /**
     * Wraps text into font 1 labels. The wrap width is 220 pixels less the splash width while a
     * splash image is held, because paintFrame shifts the text right by half that width. Paging
     * restarts at the first line.
     */
    public static void showTextScreen(String title, String text) {
        resetInput();
        if (title != null) {
            titleLabel = new BitmapFont(title, 0);
        }
        String[] split = wrapText(text, 220 - (splashImage != null ? splashImage.getWidth() : 0), 1);
        textLines = new BitmapFont[split.length];
        for (int i = 0; i < textLines.length; i++) {
            textLines[i] = new BitmapFont(split[i], 1);
        }
        firstTextLine = 0;
        linesPerPage = 0;
    }

    /**
     * Moves menuIndex with wraparound: 0x201 ('2' or code -1) goes up and 0x8002 ('8' or -2) goes
     * down. An out-of-range index, as setMenu may leave, is reset to 0 first. Taps outside the
     * rows are consumed by clearing the pointer, so a held touch moves one step only, and taps in
     * a softkey zone are left for the caller.
     */
    private static void handleMenuInput() {
        if (menuItems == null) {
            return;
        }
        if (menuIndex < 0 || menuIndex >= menuItems.length) {
            menuIndex = 0;
        }
        if ((pressedKeys & 0x201) != 0) {
            if (--menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
            repaintNeeded = true;
        } else if ((pressedKeys & 0x8002) != 0) {
            if (++menuIndex > menuItems.length - 1) {
                menuIndex = 0;
            }
            repaintNeeded = true;
        }
        if (pointerX >= 0 && pointerY >= 0) {
            if (!isLeftSoftkeyPressed() && !isRightSoftkeyPressed()) {
                // a tap above or below the menu moves the selection
                if (pointerY < menuTop) {
                    if (--menuIndex < 0) {
                        menuIndex = menuItems.length - 1;
                    }
                    repaintNeeded = true;
                    pointerY = -1;
                    pointerX = -1;
                    return;
                }
                if (pointerY > menuBottom) {
                    if (++menuIndex > menuItems.length - 1) {
                        menuIndex = 0;
                    }
                    repaintNeeded = true;
                    pointerY = -1;
                    pointerX = -1;
                }
            }
        }
    }

    /**
     * Pages the wrapped text by whole pages and does nothing when everything fits on the first
     * page. Example with 25 lines and 10 per page: down goes 0, 10, 20 and stops since 30 is not
     * below 25; up goes back to 10, then 0. Until drawTextLines has set linesPerPage, the page
     * size is 0 and paging does not move.
     */
    private static void handleScrollInput(BitmapFont[] lines, int pageSize) {
        if (lines == null) {
            return;
        }
        if (firstTextLine == 0 && firstTextLine + pageSize >= lines.length) {
            return;
        }
        if ((pressedKeys & 0x201) != 0) {
            firstTextLine -= pageSize;
            if (firstTextLine < 0) {
                firstTextLine = 0;
            }
            repaintNeeded = true;
        } else if ((pressedKeys & 0x8002) != 0 && firstTextLine + pageSize < lines.length) {
            firstTextLine += pageSize;
            repaintNeeded = true;
        }
        if (pointerX >= 0 && pointerY >= 0) {
            if (!isLeftSoftkeyPressed() && !isRightSoftkeyPressed()) {
                // upper half of the screen pages up, lower half pages down
                if (pointerY < 160) {
                    firstTextLine -= pageSize;
                    if (firstTextLine < 0) {
                        firstTextLine = 0;
                    }
                    repaintNeeded = true;
                    pointerY = -1;
                    pointerX = -1;
                    return;
                }
                if (pointerY >= 160) {
                    if (firstTextLine + pageSize < lines.length) {
                        firstTextLine += pageSize;
                    }
                    repaintNeeded = true;
                    pointerY = -1;
                    pointerX = -1;
                }
            }
        }
    }

    private static void drawMenuBlock(Graphics g, int top, int bottom) {
        drawMenuItems(g, top, bottom);
    }

    /**
     * Shows as many items as fit between top and bottom with 8 pixels between rows, centers the
     * block vertically and keeps the selection near the middle. Example: 8 items, room for 5,
     * menuIndex 6 gives first = 4, which is pulled back to 3 so items 3 to 7 fill the window. The
     * selected item gets the selector's left half before it and its right half after it.
     */
    private static void drawMenuItems(Graphics g, int top, int bottom) {
        if (menuItems == null) {
            return;
        }
        int step = menuItems[0].getLineHeight() + 8;
        int visible;
        if ((visible = (bottom - top + 8) / step) > menuItems.length) {
            visible = menuItems.length;
        }
        // The block is step * visible - 8 high because the last row has no gap after it.
        int y = top + (bottom - top - (step * visible - 8)) / 2;
        int first;
        if ((first = Math.max(0, menuIndex - visible / 2)) + visible >= menuItems.length) {
            first = menuItems.length - visible;
        }
        int halfLine = menuItems[0].getLineHeight() / 2;
        // Stored for getPointerHit and handleMenuInput, which map taps onto this layout.
        menuVisibleStart = first;
        menuTop = y;
        menuBottom = y + step * visible;
        for (int i = 0; i < visible; i++) {
            menuItems[i + first].drawText(g, 120, y, Graphics.HCENTER | Graphics.TOP);
            if (i + first == menuIndex) {
                int selectorY = y + halfLine - selectorImage.getHeight() / 2;
                int leftX = 120 - menuItems[i + first].getTextWidth() / 2 - selectorImage.getWidth() / 2 - selectorImage.getWidth() / 4;
                g.setClip(leftX, selectorY, selectorImage.getWidth() / 2, selectorImage.getHeight());
                g.drawImage(selectorImage, leftX, selectorY, Graphics.TOP | Graphics.LEFT);
                int rightX = 120 + menuItems[i + first].getTextWidth() / 2 + selectorImage.getWidth() / 4;
                g.setClip(rightX, selectorY, selectorImage.getWidth() / 2, selectorImage.getHeight());
                g.drawImage(selectorImage, rightX - selectorImage.getWidth() / 2, selectorY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
            }
            y += step;
        }
        // The arrows show whether items lie above or below the window.
        drawScrollArrows(g, first > 0, first >= 0 && first < menuItems.length - visible, 0);
    }

    /**
     * arrowImage holds the up arrow in its left half and the down arrow in its right half; with
     * both needed the whole image is drawn, otherwise it is clipped to one half. The arrows sit
     * just above the bottom bar, lifted by extraOffset and shifted right by half the splash width;
     * bottomBar must be loaded.
     */
    private static void drawScrollArrows(Graphics g, boolean up, boolean down, int extraOffset) {
        g.setClip(0, 0, 240, 320);
        if (!up && !down || arrowImage == null) {
            return;
        }
        int offsetY = 320 - arrowImage.getHeight() - bottomBar.getHeight() - 1 - extraOffset;
        int halfWidth = splashImage != null ? splashImage.getWidth() >> 1 : 0;
        if (up && down) {
            g.drawImage(arrowImage, 120 + halfWidth, offsetY, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // the arrow image holds both arrows side by side
        int cropWidth = arrowImage.getWidth() / 2;
        g.setClip(120 + halfWidth - cropWidth / 2, offsetY, cropWidth, arrowImage.getHeight());
        g.drawImage(arrowImage, 120 + halfWidth - cropWidth / 2 - (up ? 0 : cropWidth), offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Text screens: panel, title and the wrapped lines between just below the title and y 280,
     * centered on the text column.
     */
    private final void paintFrame(Graphics g) {
        if (stage == 0) {
            return;
        }
        this.paintPanel(g);
        drawTextLines(g, 120 + (splashImage != null ? splashImage.getWidth() >> 1 : 0), 22 + BitmapFont.lineHeightFor(0), 280, Graphics.HCENTER);
    }

    /**
     * Draws one page starting at firstTextLine. linesPerPage is computed once from the first
     * paint's bounds, the page is centered in them, and a short text is centered further: with top
     * 40, bottom 280 and 16 pixel lines the page holds 15 lines, and 5 lines start at y 40 + 80 =
     * 120.
     */
    public static void drawTextLines(Graphics g, int x, int top, int bottom, int anchor) {
        if (textLines != null && textLines[0] != null) {
            int lineHeight = textLines[0].getLineHeight();
            if (linesPerPage == 0) {
                linesPerPage = (bottom - top) / lineHeight;
            }
            int y = top + ((bottom - top - linesPerPage * lineHeight) >> 1);
            if (textLines.length < linesPerPage) {
                y += (linesPerPage - textLines.length) * lineHeight / 2;
            }
            for (int line = firstTextLine, count = 0; line < textLines.length && count < linesPerPage; line++, count++) {
                if (textLines[line] != null) {
                    // The vertical anchor is always TOP. Of the caller's anchor only the horizontal
                    // bits are kept.
                    textLines[line].drawText(g, x, y, Graphics.TOP | (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) & anchor);
                }
                y += lineHeight;
            }
            drawScrollArrows(g, firstTextLine > 0, firstTextLine >= 0 && firstTextLine < textLines.length - linesPerPage, 3);
        }
    }

    private final void paintPanel(Graphics g) {
        paintBackground(g);
        paintTitle(g);
        // The panel runs from y 22 to above the bottom bar. Two black outlines one pixel apart
        // give a shadowed edge around the theme color fill.
        int panelHeight = 298 - getBarHeight() - 4;
        g.setColor(0);
        g.drawRoundRect(4, 22, 232, panelHeight, 4, 4);
        g.drawRoundRect(5, 23, 232, panelHeight, 4, 4);
        g.setColor(THEME_COLORS[currentTheme]);
        g.fillRoundRect(5, 23, 230, panelHeight - 2, 4, 4);
        g.setColor(15845713);
        g.drawRoundRect(5, 23, 230, panelHeight - 2, 4, 4);
    }

    private static void paintTitle(Graphics g) {
        if (titleLabel != null) {
            titleLabel.drawText(g, 120, 20, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Falls back to a fill with the theme color while no background image is loaded, as during the
     * intro.
     */
    static void paintBackground(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(THEME_COLORS[currentTheme]);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Reached from the resume menu's second item. Confirm drops the saved-game flag and opens the
     * options menu for a new game; back returns to the resume menu.
     */
    private final void updateConfirmScreen() {
        if (stage == 0) {
            showTextScreen(StringTable.strings[16], StringTable.strings[75]);
            setMessages(StringTable.strings[50], StringTable.strings[51]);
            stage++;
            return;
        }
        handleScrollInput(textLines, linesPerPage);
        if ((pressedKeys & 0x1090) != 0 || isLeftSoftkeyPressed()) {
            resetInput();
            clearSavedGame();
            switchState(17, null, null);
        }
        if ((pressedKeys & 0x20) != 0 || isRightSoftkeyPressed()) {
            resetInput();
            switchState(4, StringTable.strings[45], null);
        }
    }

    private final void paintConfirmScreen(Graphics g) {
        paintFrame(g);
    }

    /**
     * Only the flag is cleared; savedState keeps its bytes, but writeState no longer stores them
     * and the play item opens the options menu.
     */
    private static void clearSavedGame() {
        hasSavedGame = false;
    }

    /**
     * Rewrites the player count and game type captions and rebuilds the labels, keeping
     * optionsMenuIndex as the selection.
     */
    private void refreshOptionsMenu() {
        String[] gameTypes = {"ПРОСТОЙ", "ПОДКИДНОЙ", "ПЕРЕВОДНОЙ"};
        optionsMenuItems[1] = "ИГРОКОВ: " + playerCount;
        optionsMenuItems[2] = gameTypes[gameType];
        setMenu(optionsMenuItems, this.optionsMenuIndex);
    }

    /**
     * Item 0 starts the game; items 1 and 2 cycle the player count (2 to 4) and the game type (0
     * to 2). Back resets the selection to the first item and returns to the main menu.
     */
    private final void updateOptionsMenu() {
        if (stage == 0) {
            stage++;
            titleLabel = new BitmapFont(StringTable.strings[1], 0);
            this.refreshOptionsMenu();
            setMessages(StringTable.strings[45], StringTable.strings[47]);
            resetKeys();
            return;
        }
        handleMenuInput();
        boolean pointerSelected = false;
        int hit;
        if ((hit = getPointerHit()) >= 0 && hit < menuItems.length) {
            menuIndex = hit;
            pointerSelected = true;
        }
        if ((pressedKeys & 0x20) == 0 && !isRightSoftkeyPressed()) {
            if ((pressedKeys & 0x1090) != 0 || isLeftSoftkeyPressed() || pointerSelected) {
                // resetKeys clears the pointer, so a tap cycles a value only once.
                resetKeys();
                this.optionsMenuIndex = menuIndex;
                switch (menuIndex) {
                    case 0:
                        switchState(3, null, null);
                        break;
                    case 1:
                        if (++playerCount > 4) {
                            playerCount = 2;
                        }
                        this.refreshOptionsMenu();
                        break;
                    case 2:
                        if (++gameType > 2) {
                            gameType = 0;
                        }
                        this.refreshOptionsMenu();
                        break;
                    default:
                        break;
                }
                repaintNeeded = true;
            }
            return;
        }
        this.optionsMenuIndex = 0;
        switchState(2, StringTable.strings[45], null);
    }

    private final void paintOptionsMenu(Graphics g) {
        paintMenuFrame(g);
    }

    /**
     * Item 0 enters the game state; any later item asks for confirmation in state 28. Back returns
     * to the main menu. The selection restarts at item 0 on each entry.
     */
    private final void updateResumeMenu() {
        if (stage == 0) {
            this.resumeMenuIndex = 0;
            stage++;
            titleLabel = new BitmapFont(StringTable.strings[1], 0);
            setMenu(resumeMenuItems, this.resumeMenuIndex);
            setMessages(StringTable.strings[45], StringTable.strings[47]);
            return;
        }
        handleMenuInput();
        boolean pointerSelected = false;
        int hit;
        if ((hit = getPointerHit()) >= 0 && hit < menuItems.length) {
            menuIndex = hit;
            pointerSelected = true;
        }
        if ((pressedKeys & 0x20) == 0 && !isRightSoftkeyPressed()) {
            if ((pressedKeys & 0x1090) != 0 || isLeftSoftkeyPressed() || pointerSelected) {
                this.resumeMenuIndex = menuIndex;
                if (menuIndex >= 1) {
                    switchState(28, StringTable.strings[50], StringTable.strings[51]);
                } else {
                    switchState(3, null, null);
                }
                repaintNeeded = true;
            }
            return;
        }
        switchState(2, StringTable.strings[45], null);
    }

    private final void paintResumeMenu(Graphics g) {
        paintMenuFrame(g);
    }

    /**
     * Continue restores the state, stage and labels saved by showPauseMenu, so the game goes on at
     * its saved stage instead of rerunning setup, and resumes scene and sound. The other item and
     * back both release the GameScreen and go to the main menu.
     */
    private final void updatePauseMenu() {
        if (stage == 0) {
            SoundPlayer.stopAll();
            this.pauseMenuIndex = 0;
            titleLabel = new BitmapFont(StringTable.strings[52], 0);
            setMenu(pauseMenuItems, this.pauseMenuIndex);
            setMessages(StringTable.strings[45], StringTable.strings[57]);
            stage++;
            repaintNeeded = true;
            return;
        }
        handleMenuInput();
        boolean pointerSelected = false;
        int hit;
        if ((hit = getPointerHit()) >= 0 && hit < menuItems.length) {
            menuIndex = hit;
            pointerSelected = true;
        }
        if ((pressedKeys & 0x20) == 0 && !isRightSoftkeyPressed()) {
            if ((pressedKeys & 0x1090) != 0 || isLeftSoftkeyPressed() || pointerSelected) {
                this.pauseMenuIndex = menuIndex;
                switch (this.pauseMenuIndex) {
                    case 0:
                        appState = this.pausedAppState;
                        stage = this.pausedStage;
                        this.clearPausedState();
                        repaintNeeded = true;
                        this.screen.resume();
                        setMessages(this.pausedLeftMessage, this.pausedRightMessage);
                        SoundPlayer.resumeAll();
                        break;
                    default:
                        this.screen.release();
                        this.screen = null;
                        repaintNeeded = true;
                        switchState(2, StringTable.strings[45], null);
                        this.clearPausedState();
                        break;
                }
                repaintNeeded = true;
            }
            return;
        }
        this.screen.release();
        this.screen = null;
        this.clearPausedState();
        switchState(2, StringTable.strings[45], null);
    }

    private final void paintPauseMenu(Graphics g) {
        paintMenuFrame(g);
    }

    /**
     * Used by the options, resume and pause menus: background, title, and the items between y 2
     * and 280.
     */
    private final void paintMenuFrame(Graphics g) {
        paintBackground(g);
        paintTitle(g);
        drawMenuBlock(g, 2, 280);
    }

    /**
     * Stage 0 blocks in openSite, and networkOk must be true afterwards or the menu returns. Stage
     * 1 falls through to 2, so input is handled in the same frame the text appears.
     */
    private static void updateRegistration() {
        switch (stage) {
            case 0:
                resetKeys();
                networkOk = false;
                GMidlet.instance.openSite();
                resetKeys();
                if (!networkOk) {
                    switchState(2, StringTable.strings[45], null);
                    return;
                }
                stage++;
                return;
            case 1:
                showTextScreen(null, StringTable.strings[72]);
                setMessages(null, StringTable.strings[53]);
                stage++;
                repaintNeeded = true;
                // falls through
            case 2:
                handleScrollInput(textLines, linesPerPage);
                if ((pressedKeys & 0x20) != 0 || isRightSoftkeyPressed()) {
                    resetInput();
                    resetKeys();
                    stage++;
                    return;
                }
                break;
            // Stage 3 opens the site again and shows the address from GMidlet.siteUrl.
            case 3:
                GMidlet.instance.openSite();
                showTextScreen(StringTable.strings[17], StringTable.strings[73] + GMidlet.siteUrl);
                setMessages(null, StringTable.strings[47]);
                stage++;
                repaintNeeded = true;
                return;
            case 4:
                handleScrollInput(textLines, linesPerPage);
                if ((pressedKeys & 0x20) == 0 && !isRightSoftkeyPressed()) {
                    break;
                }
                resetInput();
                resetKeys();
                switchState(2, null, null);
                break;
            default:
                break;
        }
    }

    private final void paintRegistration(Graphics g) {
        paintFrame(g);
    }

    /**
     * nameLabel is later updated in place by handleNameEntry through setText.
     */
    private void createLabels() {
        this.nameLabel = new BitmapFont(playerName, 0);
        this.namePrompt = new BitmapFont(StringTable.strings[33], 0);
    }

    /**
     * One tick of name editing, returning true when the name is confirmed by a '5', -5 or -6 flag
     * or a left tap. '4' or -3 and '6' or -4 move the cursor with wraparound; '2' or -1 and '8' or
     * -2 step the character with prevDigitChar and nextDigitChar. Geometry comes from
     * drawNameEntry, which must have drawn once, because nameBoxStep is 0 before that.
     */
    final boolean handleNameEntry(int delta) {
        boolean pointerIdle = true;
        boolean pointerAbove = false;
        boolean pointerBelow = false;
        if (pointerX != -1 || pointerY != -1) {
            pointerIdle = false;
        }
        if (pointerY > 0 && pointerY < 320 - getBarHeight()) {
            // Example: with nameBoxX 78 and a step of 14, a tap at x 110 gives column 2; the
            // column is clamped to the name's last index.
            int column = Math.max(0, (pointerX - this.nameBoxX) / this.nameBoxStep);
            column = Math.min(playerName.length() - 1, column);
            // A tap on another column only moves the cursor; only a tap on the cursor's column,
            // above or below its box, steps the character.
            if (this.nameCursor != column) {
                this.nameCursor = column;
            } else if (pointerY < this.nameBoxY) {
                pointerAbove = true;
            } else if (pointerY > this.nameBoxY + this.nameBoxHeight) {
                pointerBelow = true;
            }
        }
        // With nothing pressed, held or touched, the repeat timing resets, so the next press
        // starts from the full 300 ms delay.
        if (pressedKeys == 0 && currentKeys == 0 && pointerIdle) {
            this.repeatTimer = 0;
            this.repeatDelay = 300;
            return false;
        }
        this.repeatTimer += delta;
        if ((pressedKeys & 0x804) != 0 && --this.nameCursor < 0) {
            this.nameCursor = playerName.length() - 1;
        }
        if ((pressedKeys & 0x2008) != 0 && ++this.nameCursor > playerName.length() - 1) {
            this.nameCursor = 0;
        }
        // held keys repeat with a shrinking delay
        if (pointerAbove && this.repeatTimer > this.repeatDelay || (pressedKeys & 0x201) != 0
                || (currentKeys & 0x201) != 0 && this.repeatTimer > this.repeatDelay) {
            char[] chars = playerName.toCharArray();
            chars[this.nameCursor] = BitmapFont.prevDigitChar(chars[this.nameCursor]);
            playerName = new String(chars);
            this.nameLabel.setText(playerName);
            this.repeatTimer = 0;
            // A fresh press changes the character at once; while held, the next change comes after
            // repeatDelay, which drops 300, 280, 260 and stops decreasing at 100. At 75 ms per
            // tick the first repeat comes after four ticks.
            if (this.repeatDelay > 100) {
                this.repeatDelay -= 20;
            }
        } else if (pointerBelow && this.repeatTimer > this.repeatDelay || (pressedKeys & 0x8002) != 0
                || (currentKeys & 0x8002) != 0 && this.repeatTimer > this.repeatDelay) {
            char[] chars = playerName.toCharArray();
            chars[this.nameCursor] = BitmapFont.nextDigitChar(chars[this.nameCursor]);
            playerName = new String(chars);
            this.nameLabel.setText(playerName);
            this.repeatTimer = 0;
            if (this.repeatDelay > 100) {
                this.repeatDelay -= 20;
            }
        }
        if ((pressedKeys & 0x1090) == 0 && !isLeftSoftkeyPressed()) {
            return false;
        }
        System.out.println("STATISTIC_NAME=" + playerName);
        return true;
    }

    /**
     * Draws six character boxes centered on x 120, charWidth + 4 apart, and records their geometry
     * for handleNameEntry. Example: a 'W' width of 10 gives a step of 14 and a first box at 120 -
     * 42 = 78. The cursor box gets a white outline, an up arrow above and a down arrow below from
     * the two halves of arrowImage, and outlined boxes above and below that mark the tap areas for
     * stepping.
     */
    final void drawNameEntry(Graphics g) {
        this.paintPanel(g);
        int boxHeight = BitmapFont.lineHeightFor(0) + 2;
        int charWidth = BitmapFont.charWidth('W', 0);
        int x = 120 - (charWidth + 4) * 3;
        this.namePrompt.drawText(g, 119, 80, Graphics.HCENTER | Graphics.BOTTOM);
        int y = 80 + 2 * boxHeight;
        this.nameBoxX = x;
        this.nameBoxY = y;
        this.nameBoxStep = charWidth + 4;
        this.nameBoxHeight = boxHeight;
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 6; i++) {
            g.setColor(THEME_COLORS[currentTheme]);
            g.fillRect(x - 1, y - 1, charWidth + 2, boxHeight + 2);
            g.setColor(i == this.nameCursor ? 16777215 : 15845713);
            g.drawRect(x - 1, y - 1, charWidth + 2, boxHeight + 2);
            if (i == this.nameCursor) {
                int arrowX = x + charWidth / 2 - arrowImage.getWidth() / 4;
                g.setClip(arrowX, y - 1 - 4 - arrowImage.getHeight(), arrowImage.getWidth() / 2, arrowImage.getHeight());
                g.drawImage(arrowImage, arrowX, y - 1 - 4 - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.setClip(arrowX, y + 2 + boxHeight + 4, arrowImage.getWidth() / 2, arrowImage.getHeight());
                g.drawImage(arrowImage, arrowX - arrowImage.getWidth() / 2, y + 2 + boxHeight + 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawRect(x - 1, y - 1 - boxHeight, charWidth + 2, boxHeight);
                g.drawRect(x - 1, y - 1 + boxHeight + 2, charWidth + 2, boxHeight);
            }
            this.nameLabel.drawCharAt(g, i, x + charWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            x += charWidth + 4;
        }
    }

    /**
     * Stage is advanced before GMidlet.scoreUrl is opened, so after a successful open the next
     * tick shows the text; without networkOk the main menu returns. Stage 2 repaints every tick
     * and leaves on back.
     */
    private static void updateNetworkScreen() {
        switch (stage) {
            case 0:
                stage++;
                resetKeys();
                networkOk = false;
                GMidlet.instance.openUrl(GMidlet.scoreUrl);
                resetKeys();
                if (!networkOk) {
                    switchState(2, StringTable.strings[45], null);
                    return;
                }
                break;
            case 1:
                showTextScreen(null, StringTable.strings[72]);
                setMessages(null, StringTable.strings[53]);
                stage++;
                repaintNeeded = true;
                return;
            case 2:
                repaintNeeded = true;
                handleScrollInput(textLines, linesPerPage);
                if ((pressedKeys & 0x20) == 0 && !isRightSoftkeyPressed()) {
                    break;
                }
                resetInput();
                switchState(2, null, null);
                break;
            default:
                break;
        }
    }

    private void paintNetworkScreen(Graphics g) {
        paintFrame(g);
    }

    private final void paintSiteScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        paintFrame(g);
    }

    /**
     * Sets GMidlet.siteUrl from the string table before showing the text. Confirm goes to
     * registration and back to the exit screen.
     */
    private static void updateSiteScreen() {
        if (stage == 0) {
            GMidlet.siteUrl = StringTable.strings[103];
            showTextScreen(StringTable.strings[100], StringTable.strings[102]);
            setMessages(StringTable.strings[50], StringTable.strings[51]);
            stage++;
            repaintNeeded = true;
            return;
        }
        handleScrollInput(textLines, linesPerPage);
        repaintNeeded = true;
        if ((pressedKeys & 0x1090) != 0 || isLeftSoftkeyPressed()) {
            switchState(14, null, null);
        }
        if ((pressedKeys & 0x20) != 0 || isRightSoftkeyPressed()) {
            switchState(10, StringTable.strings[50], StringTable.strings[51]);
        }
    }

    /**
     * Maps a tap inside the rows drawn by drawMenuItems to an item index, or -1. Example: menuTop
     * 100, 24 pixel rows, first visible item 3 and a tap at y 160 give 60 / 24 = 2, so item 5.
     * Callers still compare the result with the item count, because the bottom edge is inclusive.
     */
    private static int getPointerHit() {
        if (pointerX >= 0 && pointerY >= 0) {
            if (pointerY >= menuTop && pointerY <= menuBottom) {
                return (pointerY - menuTop) / menuLineHeight + menuVisibleStart;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Only the press point is stored; it stays put during a drag, so the swipe tests compare it
     * with the drag point.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected final void pointerReleased(int x, int y) {
        pointerY = -1;
        pointerX = -1;
        dragY = -1;
        dragX = -1;
    }

    protected final void pointerDragged(int x, int y) {
        lastDragTime = System.currentTimeMillis();
        dragX = x;
        dragY = y;
    }

    /**
     * Clears the key masks and the pointer but keeps previousKeys, so the next frame reports any
     * flag it held as released.
     */
    static void resetKeys() {
        clearedKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
        pointerY = -1;
        pointerX = -1;
        dragY = -1;
        dragX = -1;
    }

    /**
     * True when a drag within the last second ended more than swipeThreshold pixels above the
     * press point and moved more vertically than sideways. Example: press at y 200, drag to y 170
     * with 5 pixels of sideways travel: 30 > 16 and 30 > 5, so it is a swipe up.
     */
    static boolean isSwipeUp() {
        if (System.currentTimeMillis() - lastDragTime > 1000L) {
            return false;
        }
        if (pointerY > 0 && dragY > 0 && dragY < pointerY && pointerY - dragY > swipeThreshold
                && Math.abs(pointerY - dragY) > Math.abs(pointerX - dragX)) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of isSwipeUp for a drag that ends below the press point.
     */
    static boolean isSwipeDown() {
        if (System.currentTimeMillis() - lastDragTime > 1000L) {
            return false;
        }
        if (pointerY > 0 && dragY > 0 && dragY > pointerY && dragY - pointerY > swipeThreshold
                && Math.abs(pointerY - dragY) > Math.abs(pointerX - dragX)) {
            return true;
        }
        return false;
    }

    /**
     * Horizontal swipes are also rate-limited: a swipe within 300 ms of the last accepted one
     * returns false without updating lastSwipeTime.
     */
    static boolean isSwipeLeft() {
        if (System.currentTimeMillis() - lastDragTime > 1000L) {
            return false;
        }
        boolean swiped;
        if (swiped = pointerX > 0 && dragX > 0 && dragX < pointerX && pointerX - dragX > swipeThreshold
                && Math.abs(pointerX - dragX) > Math.abs(pointerY - dragY)) {
            // at most one horizontal swipe every 300 ms
            if (Math.abs(System.currentTimeMillis() - lastSwipeTime) < 300L) {
                return false;
            }
            lastSwipeTime = System.currentTimeMillis();
        }
        return swiped;
    }

    /**
     * Mirror of isSwipeLeft for a drag that ends to the right of the press point, under the same
     * 300 ms limit.
     */
    static boolean isSwipeRight() {
        if (System.currentTimeMillis() - lastDragTime > 1000L) {
            return false;
        }
        boolean swiped;
        if (swiped = pointerX > 0 && dragX > 0 && dragX > pointerX && dragX - pointerX > swipeThreshold
                && Math.abs(pointerX - dragX) > Math.abs(pointerY - dragY)) {
            if (Math.abs(System.currentTimeMillis() - lastSwipeTime) < 300L) {
                return false;
            }
            lastSwipeTime = System.currentTimeMillis();
        }
        return swiped;
    }

    /**
     * Edges count as inside, so the hit box spans width + 1 by height + 1 pixels.
     */
    static boolean isPointerIn(int x, int y, int width, int height) {
        if (pointerX >= 0 && pointerY >= 0) {
            if (pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isPointerDown() {
        if (pointerX >= 0 && pointerY >= 0) {
            return true;
        }
        return false;
    }

    /**
     * The left tap zone is twice the bar height tall at the bottom left. Outside the game it is 80
     * pixels wide or the label width if wider; in the game it is 1.2 times the label width capped
     * at 80, so a 50 pixel label gives 60. Without a left label it is 80.
     */
    static boolean isLeftSoftkeyPressed() {
        int zoneHeight = getBarHeight() * 2;
        int zoneWidth = 80;
        if (leftMessage != null && leftLabel != null) {
            if (appState != 3) {
                zoneWidth = Math.max(80, leftLabel.getTextWidth());
            } else {
                zoneWidth = Math.min(80, leftLabel.getTextWidth() * 6 / 5);
            }
        }
        if (pointerX >= 0 && pointerX < zoneWidth && pointerY > 320 - zoneHeight) {
            return true;
        }
        return false;
    }

    /**
     * Same zone at the bottom right, ending at x 240 inclusive.
     */
    static boolean isRightSoftkeyPressed() {
        int zoneHeight = getBarHeight() * 2;
        int zoneWidth = 80;
        if (rightMessage != null || rightLabel != null) {
            if (appState != 3) {
                zoneWidth = Math.max(80, rightLabel.getTextWidth());
            } else {
                zoneWidth = Math.min(80, rightLabel.getTextWidth() * 6 / 5);
            }
        }
        if (pointerX >= 240 - zoneWidth && pointerX <= 240 && pointerY > 320 - zoneHeight) {
            return true;
        }
        return false;
    }

    /**
     * Invite flow: stage 0 shows an explanation, 1 waits for confirm or back, 2 edits a number of
     * up to 16 characters with keys or the on-screen keypad, 3 sends the invite SMS once, and 4
     * shows the result until back. Back at stages 1, 2 and 4 returns to the main menu.
     */
    private void updatePhoneEntry() {
        if (stage == 0) {
            showTextScreen(StringTable.strings[20], StringTable.strings[62]);
            setMessages(StringTable.strings[50], StringTable.strings[47]);
            repaintNeeded = true;
            stage++;
            return;
        }
        handleScrollInput(textLines, linesPerPage);
        if (stage == 1) {
            if ((pressedKeys & 0x20) == 0 && !isRightSoftkeyPressed()) {
                if ((pressedKeys & 0x1090) != 0 || isLeftSoftkeyPressed()) {
                    resetKeys();
                    this.phonePrompt = new BitmapFont(StringTable.strings[65], 0);
                    this.phoneNumber = "+";
                    this.phoneLabel = new BitmapFont(this.phoneNumber, 0);
                    stage++;
                    repaintNeeded = true;
                }
                return;
            }
            switchState(2, null, null);
            return;
        }
        if (stage == 2) {
            // '*' and '#' delete the last character
            if ((pressedKeys & 0xc0000) != 0 && this.phoneNumber.length() > 0) {
                this.phoneNumber = this.phoneNumber.substring(0, this.phoneNumber.length() - 1);
                repaintNeeded = true;
            }
            // 0x3ff00 covers the ten digit flags; the '0' key types a plus sign instead of 0 when
            // the number is empty.
            if (this.phoneNumber.length() < 16 && (pressedKeys & 0x3ff00) != 0) {
                if ((pressedKeys & 0x20000) != 0) {
                    if (this.phoneNumber.length() == 0) {
                        this.phoneNumber = this.phoneNumber + "+";
                    } else {
                        this.phoneNumber = this.phoneNumber + "0";
                    }
                } else if ((pressedKeys & 0x100) != 0) {
                    this.phoneNumber = this.phoneNumber + "1";
                } else if ((pressedKeys & 0x200) != 0) {
                    this.phoneNumber = this.phoneNumber + "2";
                } else if ((pressedKeys & 0x400) != 0) {
                    this.phoneNumber = this.phoneNumber + "3";
                } else if ((pressedKeys & 0x800) != 0) {
                    this.phoneNumber = this.phoneNumber + "4";
                } else if ((pressedKeys & 0x1000) != 0) {
                    this.phoneNumber = this.phoneNumber + "5";
                } else if ((pressedKeys & 0x2000) != 0) {
                    this.phoneNumber = this.phoneNumber + "6";
                } else if ((pressedKeys & 0x4000) != 0) {
                    this.phoneNumber = this.phoneNumber + "7";
                } else if ((pressedKeys & 0x8000) != 0) {
                    this.phoneNumber = this.phoneNumber + "8";
                } else if ((pressedKeys & 0x10000) != 0) {
                    this.phoneNumber = this.phoneNumber + "9";
                }
                repaintNeeded = true;
                // resetKeys after each digit makes one press type one character.
                resetKeys();
            }
            if (pointerX != -1 && pointerY != -1 && pointerY < 320 - getBarHeight()) {
                int rowHeight = BitmapFont.lineHeightFor(0) + 2;
                // Keypad geometry shared with paintPhoneEntry: key width is the smaller of four
                // '4' widths and 464 / 13 = 35, and keyWidth * 12 / 2 is one row of six, so with
                // 35 the row starts at x (240 - 210) / 2 = 15. A tap maps to its column plus six
                // per row: keys 0 to 9 type digits, key 0 or 10 on an empty number types a plus
                // sign, key 10 otherwise types nothing, and higher keys delete.
                int keyWidth = Math.min(2 * BitmapFont.charWidth('4', 0) * 2, 464 / (this.keypadLabel.getLength() + 1));
                int left = (240 - keyWidth * this.keypadLabel.getLength() / 2) / 2;
                int keypadTop = 160 + 2 * rowHeight;
                if (pointerX >= left && pointerX <= left + keyWidth * (this.keypadLabel.getLength() / 2)
                        && pointerY >= keypadTop && pointerY <= keypadTop + 2 * rowHeight) {
                    // on-screen keypad: two rows of six keys
                    int key;
                    if ((key = Math.max(0, (pointerX - left) / keyWidth) + (pointerY - keypadTop) / rowHeight * 6) <= 10
                            && this.phoneNumber.length() < 16) {
                        if (this.phoneNumber.length() == 0 && (key == 0 || key == 10)) {
                            this.phoneNumber = this.phoneNumber + "+";
                        } else if (key < 10) {
                            this.phoneNumber = this.phoneNumber + key;
                        }
                    } else if (key > 10 && this.phoneNumber.length() > 0) {
                        this.phoneNumber = this.phoneNumber.substring(0, this.phoneNumber.length() - 1);
                    }
                    pointerX = -1;
                    pointerY = -1;
                    repaintNeeded = true;
                    resetKeys();
                }
            }
            // The label is rebuilt only when something changed this tick.
            if (repaintNeeded) {
                this.phoneLabel.setText(this.phoneNumber);
            }
            if ((pressedKeys & 0x20) == 0 && !isRightSoftkeyPressed()) {
                // Confirm here takes only the -6 flag or a left tap, not the usual 0x1090 set,
                // because its '5' flag types a digit on this screen; an empty number is not sent.
                if (this.phoneNumber.length() > 0 && ((pressedKeys & 0x10) != 0 || isLeftSoftkeyPressed())) {
                    showTextScreen(StringTable.strings[20], StringTable.strings[69]);
                    stage++;
                    setMessages(null, null);
                    repaintNeeded = true;
                    resetKeys();
                }
                return;
            }
            switchState(2, null, null);
            return;
        }
        if (stage == 3) {
            // sendingInvite is held during the send, so a hide while it runs does not raise the
            // paused overlay, and a tick while it is set does nothing.
            if (!this.sendingInvite) {
                this.sendingInvite = true;
                if (GMidlet.sendSms(this.phoneNumber, StringTable.strings[63] + GMidlet.inviteUrl)) {
                    showTextScreen(StringTable.strings[20], StringTable.strings[64]);
                } else {
                    showTextScreen(StringTable.strings[20], StringTable.strings[71]);
                }
                this.sendingInvite = false;
                repaintNeeded = true;
                setMessages(null, StringTable.strings[58]);
                stage++;
                resetKeys();
            }
            return;
        }
        if (stage == 4 && ((pressedKeys & 0x20) != 0 || isRightSoftkeyPressed())) {
            switchState(2, null, null);
        }
    }

    /**
     * At stage 2 draws the prompt, a field wide enough for 16 '0' glyphs holding the number, and
     * the twelve keypad keys in two rows of six with the same geometry as updatePhoneEntry; other
     * stages show the text panel.
     */
    private void paintPhoneEntry(Graphics g) {
        this.paintPanel(g);
        if (stage == 2) {
            int rowHeight = BitmapFont.lineHeightFor(0) + 2;
            int fieldWidth = BitmapFont.charWidth('0', 0) * 16 + 6 + 2;
            int fieldX = 120 - fieldWidth / 2 - 2;
            this.phonePrompt.drawText(g, fieldX, 158, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(THEME_COLORS[currentTheme]);
            g.fillRect(fieldX, 159, fieldWidth - 2, rowHeight + 2);
            g.setColor(15845713);
            g.drawRect(fieldX, 159, fieldWidth - 2, rowHeight + 2);
            this.phoneLabel.drawText(g, fieldX + 1, 160, Graphics.TOP | Graphics.LEFT);
            g.setColor(15845713);
            int keyWidth = Math.min(2 * BitmapFont.charWidth('4', 0) * 2, 464 / (this.keypadLabel.getLength() + 1));
            int left = (240 - keyWidth * this.keypadLabel.getLength() / 2) / 2;
            int x = left;
            int y = 160 + 2 * rowHeight;
            for (int i = 0; i < this.keypadLabel.getLength(); i++) {
                g.drawRect(x + 1, y - 1, keyWidth - 2, rowHeight + 2);
                this.keypadLabel.drawCharAt(g, i, x + keyWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                // After the sixth key the second row starts below the first.
                if (i == 5) {
                    y += rowHeight + 2;
                    x = left;
                } else {
                    x += keyWidth;
                }
            }
        } else {
            paintFrame(g);
        }
    }
}
