import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 12-16, 18-31 of jobs.md §3: playing stage 0 (area 0: dialog, cut-scene, choice, QTE, crate, enemies). */
public class JobStageTest extends GameHarness {

    @Before
    public void start() {
        fresh();
    }

    static void closeStartDialog() {
        newGame();
        waitUntil("start dialog open", 5000, () -> z("GameScreen.hasDialog()") && i("GameScreen.dialogState") == 2);
        press(FIRE);
        waitUntil("dialog closed", 5000, () -> !z("GameScreen.hasDialog()"));
    }

    /** Walks up into the trigger band: the cut-scene (script 30) starts. */
    static void toCutScene() {
        closeStartDialog();
        holdUntil(UP, 8000, () -> z("GameScreen.isAnimating()"));
    }

    static void skipCutScene() {
        toCutScene();
        waitUntil("skip offered", 5000, () -> z("GameScreen.scriptSkipRequested"));
        press(SOFT_L);
        waitUntil("scene over", 5000, GameHarness::free);
    }

    /** Waits for the choice at the end of the cut-scene. */
    static void toChoice() {
        toCutScene();
        waitUntil("choice", 10000, () -> get("GameScreen.choiceTextIds") != null && i("GameScreen.dialogState") == 2);
    }

    @Test
    public void job02LoadingScreen() {
        press(FIRE);                                   // New game: stage load with the bar
        int[] seen = new int[3];
        waitUntil("stage loaded", 20000, () -> {
            if (i("GameScreen.screenState") == 3 && i("GameScreen.loadingType") == 1) {
                seen[0] = Math.max(seen[0], i("GameScreen.loadingProgress"));
                seen[1] |= pixel(120, 284) == 0xFFFFFF ? 1 : 0;           // bar outline (sprites[15] at 120,290)
                seen[2] |= pixel(21, 290) == 0x3C8CE6 ? 1 : 0;            // bar fill
            }
            return i("GameScreen.screenState") == 4;
        });
        assertTrue("progress", seen[0] > 8);
        assertEquals("bar outline", 1, seen[1]);
        assertEquals("bar fill", 1, seen[2]);
    }

    @Test
    public void job12EnterStage() {
        newGame();
        assertEquals(0, i("GameScreen.currentStage"));
        assertEquals(160, hx());
        assertEquals(440, hy());
        assertNotNull("checkpoint snapshot", get("GameScreen.snapshotData"));
        waitUntil("start event: dialog", 5000, () -> z("GameScreen.hasDialog()"));
        assertEquals(251, i("GameScreen.dialogTextIds[0]"));
    }

    @Test
    public void job22Dialog() {
        newGame();
        waitUntil("dialog open", 5000, () -> i("GameScreen.dialogState") == 2);
        hold(RIGHT, 400);                              // the world is frozen
        assertEquals(160, hx());
        press(FIRE);
        waitUntil("closed, next event runs", 5000, () -> !z("GameScreen.hasDialog()")
            && text(252).equals(get("GameScreen.messageText")));
    }

    @Test
    public void job24TimedMessage() {
        closeStartDialog();
        waitUntil("message", 3000, () -> "Find the exit!".equals(get("GameScreen.messageText")));
        hold(RIGHT, 300);                              // it does not block the game
        assertTrue(hx() > 160);
        waitUntil("message expired", 5000, () -> get("GameScreen.messageText") == null);
    }

    @Test
    public void job13MoveHero() {
        closeStartDialog();
        hold(RIGHT, 500);
        int x = hx();
        assertTrue("moved right: " + x, x > 170);
        hold('4', 500);                                // 4 = left
        assertTrue(hx() < x);
        holdUntil(DOWN, 3000, () -> false == false && hy() >= 440);
        int y = hy();
        hold(DOWN, 600);                               // the wall row stops the hero
        assertTrue("blocked at " + hy(), hy() < 464 && hy() >= y);
    }

    @Test
    public void job14Shoot() {
        closeStartDialog();
        int ammo = i("GameScreen.hero.animFrames[0][3]");
        press(FIRE);
        waitUntil("bullet", 2000, () -> count(90) > 0);
        assertEquals(ammo - 1, i("GameScreen.hero.animFrames[0][3]"));
    }

    @Test
    public void job16Grenade() {
        closeStartDialog();
        int g = i("GameScreen.hero.animFrames[1][2]");
        assertTrue(g > 0);
        press('0');
        waitUntil("grenade thrown", 2000, () -> i("GameScreen.hero.animFrames[1][2]") == g - 1);
    }

    @Test
    public void job26SkipCutScene() {
        toCutScene();
        waitUntil("skip offered", 5000, () -> z("GameScreen.scriptSkipRequested"));
        press(SOFT_L);
        waitUntil("scene ended at once", 1000, () -> !z("GameScreen.isAnimating()"));
        assertNull("fast-forward skips the choice", get("GameScreen.choiceTextIds"));
        assertEquals(get("GameScreen.hero"), get("GameScreen.cameraTarget"));
    }

    @Test
    public void job27Letterbox() {
        toCutScene();
        waitUntil("bars", 3000, () -> i("GameScreen.fadeMode") == 1 && pixel(120, 3) == 0 && pixel(120, 316) == 0);
        waitUntil("choice", 10000, () -> get("GameScreen.choiceTextIds") != null);
    }

    @Test
    public void job29ScreenShake() {
        toCutScene();
        waitUntil("shake", 5000, () -> i("GameScreen.shake[6]") > 0);
    }

    @Test
    public void job23Choice() {
        toChoice();
        press(DOWN);
        assertEquals(1, i("GameScreen.choiceSelection"));
        press(FIRE);                                   // "Sneak past" -> event 12
        waitUntil("sneak message", 5000, () -> text(259).equals(get("GameScreen.messageText")));
        assertFalse(z("GameScreen.isQteActive()"));
    }

    @Test
    public void job25QuickTimeEvent() {
        toChoice();
        press(FIRE);                                   // "Fight" -> QTE: UP then FIRE
        waitUntil("qte", 5000, () -> i("GameScreen.qteState") == 2);
        int y = hy();
        press(UP);
        assertEquals(1, i("GameScreen.qteIndex"));
        assertEquals("controls are off", y, hy());
        press(FIRE);
        waitUntil("success event", 5000, () -> text(257).equals(get("GameScreen.messageText")));
    }

    @Test
    public void job30TouchTriggerRunsOnce() {
        skipCutScene();
        assertTrue("one-shot trigger gone", (i2(actor(5), "stateBits") & 4) != 0);
        holdUntil(DOWN, 3000, () -> hy() > 420);
        holdUntil(UP, 3000, () -> hy() < 340);
        assertFalse(z("GameScreen.isAnimating()"));
    }
}
