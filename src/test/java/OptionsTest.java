/*
 * Cycles the player count and the game variant on the new-game options screen, reading the canvas
 * fields and menu labels after each press. It then starts a game and checks the table matches the
 * choices.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void playerCountAndVariantCycleAndStartTheTable() throws Exception {
        Phone.toMainMenu(false);
        Phone.key(Phone.SELECT);
        Phone.waitForState(17);
        Phone.key(Phone.DOWN);
        // Starting from two players, each SELECT steps the count 2, 3, 4 and back to 2, so four
        // presses end on 3.
        int[] counts = {3, 4, 2, 3};
        for (int i = 0; i < counts.length; i++) {
            Phone.key(Phone.SELECT);
            assertEquals(counts[i], Phone.get("MainCanvas", "playerCount"));
            assertEquals("ИГРОКОВ: " + counts[i], ((Object[]) Phone.get("MainCanvas", "menuItems"))[1].toString());
        }
        Phone.key(Phone.DOWN);
        String[] variants = {"ПЕРЕВОДНОЙ", "ПРОСТОЙ", "ПОДКИДНОЙ", "ПЕРЕВОДНОЙ"};
        for (int i = 0; i < variants.length; i++) {
            Phone.key(Phone.SELECT);
            // gameType steps 2, 0, 1, 2 with the labels beside it. It ends on 2, which the started
            // game must show as its mode.
            assertEquals((i + 2) % 3, Phone.get("MainCanvas", "gameType"));
            assertEquals(variants[i], ((Object[]) Phone.get("MainCanvas", "menuItems"))[2].toString());
        }
        // Two UPs return to item 0, whose SELECT starts the game.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        Phone.waitForState(3);
        Object g = Phone.waitForDeal();
        assertEquals(3, Phone.num(g, "playerCount"));
        assertEquals(2, Phone.num(g, "mode"));
        for (int p = 0; p < 3; p++) {
            assertEquals(6, Phone.hand(g, p).size());
        }
    }
}
