/*
 * Tests Display2's key handling by feeding raw MIDP key codes to a reflectively built Canvas
 * subclass and then ending a game tick with clearKeys followed by latchKeys. Each test then reads
 * the latched result through getKey, isKeyPressed (new this tick) and keyHeld. Key state lives on
 * the Display2 class, so every test must start from an empty latch.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Display2 input: MIDP key codes -> game codes 1..19, and the per-tick press/hold latch. */
public class InputRulesTest extends MidpRulesTest {

    /**
     * The Canvas whose key callbacks are invoked; its getKeyCode also turns game actions into this
     * device's raw codes.
     */
    private Canvas surface;

    @Before
    public void surface() throws Exception {
        // getDeclaredConstructor plus setAccessible reaches the no-argument constructor whatever
        // its visibility.
        java.lang.reflect.Constructor<?> c = Class.forName("Display2$Surface").getDeclaredConstructor();
        c.setAccessible(true);
        surface = (Canvas) c.newInstance();
        // Clearing, latching and clearing again drops any press left over from an earlier test, so
        // nothing starts out new or held.
        Display2.clearKeys();
        tick();
        Display2.clearKeys();
    }

    private void press(int raw) throws Exception {
        // keyPressed is protected in Canvas, so the inherited call helper invokes it reflectively,
        // looking it up on Canvas.class.
        call(Canvas.class, surface, "keyPressed", raw);
    }

    private void release(int raw) throws Exception {
        call(Canvas.class, surface, "keyReleased", raw);
    }

    /** End of one game tick and start of the next (Display2.run: clear one-shot keys, latch new presses). */
    private void tick() throws Exception {
        // Clearing must come before latching: the other order would wipe the presses this tick has
        // just latched.
        Display2.clearKeys();
        call(Display2.class, null, "latchKeys");
    }

    /**
     * Gives a full tap, then one tick; the result is -1 when nothing was latched, as in the
     * unknown-key case.
     */
    private int gameKey(int raw) throws Exception {
        press(raw);
        release(raw);
        tick();
        return Display2.getKey();
    }

    @Test
    public void midpCodesMapToGameCodes() throws Exception {
        for (int d = 0; d <= 9; d++) {
            // KEY_NUM0..KEY_NUM9 are consecutive, so digit d maps to 6 + d; for example, '5' gives
            // 11, which the tap test uses.
            assertEquals("digit " + d, 6 + d, gameKey(Canvas.KEY_NUM0 + d));
        }
        assertEquals(16, gameKey(Canvas.KEY_STAR));
        assertEquals(17, gameKey(Canvas.KEY_POUND));
        assertEquals("left soft", 18, gameKey(-6));
        assertEquals("right soft", 19, gameKey(-7));
        int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
        for (int i = 0; i < actions.length; i++) {
            // Game actions map in array order to 1..5, from UP = 1 to FIRE = 5.
            assertEquals("game action " + actions[i], i + 1, gameKey(surface.getKeyCode(actions[i])));
        }
        assertEquals("unknown key", -1, gameKey('q'));
    }

    @Test
    public void mapKeyOverridesTheDefaultAndReplacesItsOwnEntry() throws Exception {
        try {
            // The second mapping of the same raw code must replace the first; finally restores 7,
            // which is the default for digit 1 (6 + 1).
            Display2.mapKey(false, Canvas.KEY_NUM1, 5);
            assertEquals(5, gameKey(Canvas.KEY_NUM1));
            Display2.mapKey(false, Canvas.KEY_NUM1, 4);
            assertEquals(4, gameKey(Canvas.KEY_NUM1));
        } finally {
            Display2.mapKey(false, Canvas.KEY_NUM1, 7);
        }
    }

    @Test
    public void tapBetweenTicksCountsOnceAsPressedAndHeld() throws Exception {
        press(Canvas.KEY_NUM5);
        release(Canvas.KEY_NUM5);
        tick();
        assertTrue(Display2.isKeyPressed(11));
        assertTrue("a tap shorter than a tick is still held in that tick", Display2.keyHeld(11));
        // Only 11 is set; 5 is FIRE's game code and must not light up.
        assertFalse(Display2.isKeyPressed(5));
        tick();
        assertFalse(Display2.isKeyPressed(11));
        assertFalse(Display2.keyHeld(11));
        assertEquals(-1, Display2.getKey());
    }

    @Test
    public void heldKeyIsNewOnlyInItsFirstTick() throws Exception {
        int up = surface.getKeyCode(Canvas.UP);
        press(up);
        press(Canvas.KEY_STAR);
        tick();
        assertTrue(Display2.isKeyPressed(1));
        // Both keys are new in the same tick: getKey reports the last one (STAR, 16), while UP
        // still counts as pressed.
        assertEquals("getKey is the last new key", 16, Display2.getKey());
        release(Canvas.KEY_STAR);
        tick();
        // UP is still down, so it is held but no longer new; the released STAR is neither.
        assertFalse(Display2.isKeyPressed(1));
        assertTrue(Display2.keyHeld(1));
        assertFalse(Display2.keyHeld(16));
        assertEquals(-1, Display2.getKey());
        release(up);
        tick();
        assertFalse(Display2.keyHeld(1));
    }
}
