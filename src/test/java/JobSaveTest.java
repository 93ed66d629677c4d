import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 37 and 39 of jobs.md §3: saved progress across a restart, sound playback. */
public class JobSaveTest extends GameHarness {

    @Before
    public void start() {
        fresh();
    }

    @Test
    public void job37ProgressSurvivesRestart() {
        // Vibration is switched on before the game, so the stage-clear save carries it.
        JobMenuTest.focusItem(106);
        press(FIRE);                                   // vibration on (saved)
        JobMenuTest.focusItem(103);
        JobShopTest.inGame();
        JobMenuTest.cheat("#13");                      // stage clear: stats, unlock, bonus saved
        // Waiting for the results dialog means the stats are read after the clear was applied.
        waitUntil("results", 20000, () -> i("GameScreen.screenState") == 6 && i("ControllerLayer.mode") == 102
            && i("GameScreen.dialogState") == 2);
        int money = i("GameScreen.playerStats[8]");
        assertTrue(money > 100000);
        restart();                                     // quit and start again: the record is read at boot
        assertEquals(1, i("GameScreen.unlockedStage"));
        assertEquals(money, i("GameScreen.playerStats[8]"));
        assertEquals(1, i("GameScreen.playerStats[0]"));
        assertTrue(z("GameScreen.bonusGranted"));
        assertFalse("vibration is forced off at boot", z("GameScreen.vibrateOn"));
        // With a stage cleared in the saved record, focus starts on Continue after boot.
        assertEquals(102, focus());                    // Continue is open
        press(FIRE);
        waitUntil("stage 2", 20000, () -> i("GameScreen.screenState") == 4 && get("GameScreen.hero") != null);
        assertEquals(1, i("GameScreen.currentStage"));
        assertEquals(money, i("GameScreen.hero.money"));  // applyStats from the saved stats
    }

    @Test
    public void job39SoundPlayback() {
        JobMenuTest.focusItem(105);
        press(FIRE);                                   // sound on: music 0 looped
        waitUntil("menu music", 3000, () -> i("GameScreen.currentMusic") == 0 && z("GameScreen.musicLooping"));
        JobMenuTest.focusItem(103);
        press(FIRE);
        waitUntil("area music 3 once", 20000, () -> i("GameScreen.screenState") == 4
            && i("GameScreen.currentMusic") == 3 && !z("GameScreen.musicLooping"));
        waitUntil("start dialog", 5000, () -> i("GameScreen.dialogState") == 2);
        press(FIRE);
        waitUntil("playing", 5000, () -> !z("GameScreen.hasDialog()"));
        press(FIRE);                                   // a shot: effect 4 stops the music
        waitUntil("shot sound", 3000, () -> i("GameScreen.currentEffect") == 4);
        // The shot's effect replaces the music, so no music id remains.
        assertEquals(-1, i("GameScreen.currentMusic"));
        press(SOFT_R);                                 // pause stops all sound
        waitUntil("paused", 5000, () -> z("GameScreen.paused") && get("GameScreen.soundPlayer") == null);
    }
}
