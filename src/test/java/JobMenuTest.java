/*
 * Runs the game in the GameHarness emulator and checks the main menu end to end: the boot trace,
 * focus movement between menu actor ids, the sound and vibration toggles, cheat key sequences,
 * stage select locks, the help, about and more-games pages, exit, and full-version handling at
 * boot. Tests drive input with press, read game fields through string paths (i, z, get) and wait
 * on conditions with timeouts. Persistence is checked by reading bytes of the saved record, where
 * r[2] is sound, r[4] vibration, r[7] the unlocked stage, r[9] the full-version flag, and stats
 * sit 4 bytes apart from byte 12.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1, 3-11, 38 and 40 of jobs.md §3: start-up, the main menu and its pages, options, cheats. */
public class JobMenuTest extends GameHarness {

    @Before
    public void start() {
        // Every test assumes the state fresh() leaves: the main menu with New game (103) focused
        // and no stage unlocked, as job01 and job07 check.
        fresh();
    }

    /** Focuses the main-menu item id by walking down the list (from New game). */
    static void focusItem(int id) {
        // The walk is capped at 12 presses, so an unreachable id fails the assertEquals instead of
        // looping forever. Because focus wraps, any item in a shorter list is reached.
        for (int k = 0; k < 12 && focus() != id; k++) {
            press(DOWN);
        }
        assertEquals(id, focus());
    }

    static void cheat(String keys) {
        // Each character is pressed as its raw key code, so "#1379" is five separate key presses.
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    @Test
    public void job01StartUp() {
        // boot (loading type 0) -> splash controller 2 in menu mode 104 -> menu load -> main menu
        String t = String.join(" ", bootTrace);
        // The trace must show these entries in this order and end in 6/104/102 or 6/104/103; other
        // entries may sit between them.
        assertTrue(t, t.matches(".*3/104/0.* 6/104/2 .*3/(0|104)/0.* 6/104/10[23]"));
        assertTrue(z("GameScreen.fullVersion"));
        assertNotNull(get("Display2.sprites[5]"));                 // the font
        assertEquals("New game", text(9));
        byte[] r = record();                                          // saved at boot
        // The record is fixed at 2748 bytes, and byte 9 is 1 because boot forces the full version
        // (see job40).
        assertEquals(2748, r.length);
        assertEquals(6, r[0]);
        assertEquals(1, r[9]);
        assertTrue(shown(103) && shown(110) && !shown(202));
        assertEquals(103, focus());
    }

    @Test
    public void job03SoundOnOff() {
        focusItem(105);
        // The label is checked through a pixel snapshot of its area, which must differ a few
        // frames after the toggle.
        int[] before = region(60, 160, 120, 14);
        press(FIRE);
        waitUntil("sound on", 3000, () -> z("GameScreen.soundOn"));
        assertEquals(1, record()[2]);
        frames(3);
        assertFalse("label shows On", java.util.Arrays.equals(before, region(60, 160, 120, 14)));
        press(FIRE);
        waitUntil("sound off", 3000, () -> !z("GameScreen.soundOn"));
        assertEquals(0, record()[2]);
    }

    @Test
    public void job04VibrationOnOff() {
        focusItem(106);
        press(FIRE);
        waitUntil("vibration on", 3000, () -> z("GameScreen.vibrateOn"));
        assertEquals(1, record()[4]);
        // Turning vibration on does not touch the sound flag, so the two toggles are independent.
        assertFalse(z("GameScreen.soundOn"));
        press(FIRE);
        waitUntil("vibration off", 3000, () -> !z("GameScreen.vibrateOn"));
        assertEquals(0, record()[4]);
    }

    @Test
    public void job05MenuNavigation() {
        press(DOWN);
        assertEquals(104, focus());
        press('8');                                    // 8 = down
        assertEquals(105, focus());
        // press takes several keys in turn: two ups move from 105 back to 103.
        press('2', UP);                                // 2 = up
        assertEquals(103, focus());
        press(UP);                                     // wraps past the greyed Continue to Exit
        assertEquals(112, focus());
        press(DOWN, DOWN);                             // wraps past Continue to Stage select
        assertEquals(104, focus());
        press(SOFT_L);                                 // left soft = select
        waitUntil("stage select", 3000, () -> focus() == 202 && shown(201));
        assertFalse(shown(103));
        press(SOFT_R);                                 // right label: back
        waitUntil("main menu", 3000, () -> shown(103) && !shown(202));
    }

    @Test
    public void job06NewGameResetsProgress() {
        // The unlock cheat sets unlockedStage to 5, so the reset to 0 in memory and in r[7] proves
        // that New game clears progress.
        cheat("#1379");
        waitUntil("unlocked", 3000, () -> i("GameScreen.unlockedStage") == 5);
        focusItem(103);
        press(FIRE);                                   // New game
        waitUntil("stage 0", 20000, () -> i("GameScreen.screenState") == 4);
        assertEquals(0, i("GameScreen.unlockedStage"));
        assertEquals(0, i("GameScreen.currentStage"));
        byte[] r = record();
        assertEquals(0, r[7]);
        // Stat k sits at byte 12 + 4k: here clips (stat 3) at byte 24 and ammo (stat 4) at byte
        // 28.
        assertEquals(2, r[12 + 4 * 3]);                // clips 2
        assertEquals(40, r[12 + 4 * 4]);               // ammo 40
    }

    @Test
    public void job07Continue() {
        assertEquals(103, focus());
        press(UP);
        assertEquals("Continue is skipped before a clear", 112, focus());
        cheat("#1379");
        waitUntil("unlocked", 3000, () -> i("GameScreen.unlockedStage") == 5);
        focusItem(103);
        // After the unlock, Continue (102) lies between Exit and New game and starts stage 1.
        press(UP);                                     // Continue is open now
        assertEquals(102, focus());
        press(FIRE);
        waitUntil("next stage", 20000, () -> i("GameScreen.screenState") == 4);
        assertEquals(1, i("GameScreen.currentStage"));
    }

    @Test
    public void job08StageSelectAndLocks() {
        focusItem(104);
        press(FIRE);
        waitUntil("stage select", 3000, () -> focus() == 202);
        press(DOWN);
        // DOWN cannot leave 202 while the next stage is locked.
        assertEquals("stage 2 locked", 202, focus());
        press(SOFT_R);
        waitUntil("main menu", 3000, () -> shown(103));
        cheat("#1379");
        waitUntil("unlocked", 3000, () -> i("GameScreen.unlockedStage") == 5);
        focusItem(104);
        press(FIRE);
        waitUntil("stage select", 3000, () -> focus() == 202);
        press(DOWN, DOWN, DOWN);
        // The stage focus id is 202 plus the stage index, so 205 loads currentStage 3.
        assertEquals(205, focus());
        press(FIRE);
        waitUntil("stage 3 loaded", 20000, () -> i("GameScreen.screenState") == 4 && get("GameScreen.hero") != null);
        assertEquals(3, i("GameScreen.currentStage"));
    }

    @Test
    public void job09HelpAndAbout() {
        focusItem(108);
        press(FIRE);
        waitUntil("help page", 3000, () -> shown(402));
        // The help actor, found by id 402 on layer 1, holds string 80 in its text field.
        assertEquals(text(80), get2(call("Actor.findByIdLayer1", 402), "text"));
        press(SOFT_R);
        waitUntil("back", 3000, () -> shown(103) && !shown(402));
        focusItem(109);
        press(FIRE);
        waitUntil("about page", 3000, () -> shown(452));
        String about = (String) get2(call("Actor.findByIdLayer1", 452), "text");
        assertTrue(about, about.startsWith("Program 1.0.0"));   // formatted with MIDlet-Version
        // the credits scroll out, then the page closes by itself (script 12)
        waitUntil("credits scrolled out", 60000, () -> !shown(452) && shown(103));
    }

    @Test
    public void job10MoreGames() {
        focusItem(110);
        press(FIRE);
        waitUntil("more games page", 3000, () -> focus() == 471 && shown(471));
        // The platform request is detected through the harness's errors capture.
        waitUntil("URL handed to the phone", 3000, () -> errors.indexOf("http://portal.example/gamecms/go/jpgd") >= 0);
        assertFalse(shown(103));
        // The page returns to the menu by itself, with no key pressed.
        waitUntil("back to the menu", 15000, () -> shown(103) && !shown(471));
    }

    @Test
    public void job11Exit() {
        press(UP);
        assertEquals(112, focus());
        // The loop thread is fetched before Exit so its liveness can still be checked after the
        // game stops.
        Object loop = get("Display2.loopThread");
        down(FIRE);                                    // Exit: op 88, destroyApp + notifyDestroyed
        waitUntil("loop stopped", 3000, () -> !((Thread) loop).isAlive());
        assertFalse(z("Display2.running"));
    }

    @Test
    public void job38CheatCodes() {
        cheat("#1379");                                // menu: unlock all stages
        waitUntil("unlock message", 3000, () -> text(75).equals(get("GameScreen.messageText")));
        assertEquals(5, i("GameScreen.unlockedStage"));
        assertEquals(5, record()[7]);
        cheat("#99");                                  // FPS overlay: a black bar over the top
        assertTrue(z("GameScreen.showFps"));
        frames(2);
        // With the overlay on, pixel (120, 2) reads 0.
        assertEquals(0, pixel(120, 2));
        press(FIRE);                                   // Continue (focused by the cheat): stage 1
        // The cheat keys are only sent once the dialog is gone and screenDelay has run out.
        waitUntil("in game", 20000, () -> i("GameScreen.screenState") == 4 && !z("GameScreen.hasDialog()") && i("Display2.screenDelay") <= 0);
        cheat("#13");                                  // finish the stage now
        waitUntil("results", 20000, () -> i("GameScreen.screenState") == 6 && i("ControllerLayer.mode") == 102);
        assertEquals(1, record()[12]);                 // stats stored: the shop opens
    }

    @Test
    public void job40FullVersionForcedAtBoot() throws Exception {
        byte[] r = record();
        // Byte 9 at 0 marks a trial save and byte 7 opens stage 3. The save is written to record 1
        // of the "Program" store before restarting.
        r[9] = 0;                                      // a trial save with stage 3 open
        r[7] = 3;
        javax.microedition.rms.RecordStore rs = org.microemu.MIDletBridge.getRecordStoreManager().openRecordStore("Program", false);
        rs.setRecord(1, r, 0, r.length);
        rs.closeRecordStore();
        restart();
        assertTrue(z("GameScreen.fullVersion"));
        assertEquals(1, record()[9]);
        assertEquals(3, i("GameScreen.unlockedStage"));
        focusItem(104);                                // entries 2..3 open (no trial lock at index >= 2)
        press(FIRE);
        waitUntil("stage select", 3000, () -> focus() == 202);
        // Four downs stop at 205 (stage 3), since stage 4 stays locked with unlockedStage 3.
        press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(205, focus());
    }
}
