/*
 * Drives a running game through the harness by pressing keys, holding directions until a condition
 * holds, and polling game fields by name and screen pixels, then asserts what each stage-0 feature
 * (and stage 2's objects) should leave behind. The static helpers build on each other:
 * closeStartDialog starts a game and dismisses the opening dialog, toCutScene then walks into the
 * trigger band, and skipCutScene and toChoice continue from there. Each test therefore reaches its
 * starting point by replaying the same inputs from the beginning. Timeouts on every wait bound how
 * long a test can hang.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 12-31 of jobs.md §3: playing stage 0 (area 0: dialog, cut-scene, choice, QTE, crate, enemies), and stage 2's objects. */
public class JobStageTest extends GameHarness {

    @Before
    public void start() {
        // fresh() runs before every test, and each test then builds its own starting point through
        // the helpers below.
        fresh();
    }

    static void closeStartDialog() {
        newGame();
        // Waits for dialog state 2 before pressing FIRE, so the press lands on an open dialog. It
        // then waits for the dialog to go, so callers start with the hero free to move.
        waitUntil("start dialog open", 5000, () -> z("GameScreen.hasDialog()") && i("GameScreen.dialogState") == 2);
        press(FIRE);
        waitUntil("dialog closed", 5000, () -> !z("GameScreen.hasDialog()"));
    }

    /** Walks up into the trigger band: the cut-scene (script 30) starts. */
    static void toCutScene() {
        closeStartDialog();
        // The 8000 ms bound caps the walk north toward the trigger band.
        holdUntil(UP, 8000, () -> z("GameScreen.isAnimating()"));
    }

    static void skipCutScene() {
        toCutScene();
        // Waits for the skip flag before SOFT_L, then waits on GameHarness::free, so callers
        // continue only after the scene has released control.
        waitUntil("skip offered", 5000, () -> z("GameScreen.scriptSkipRequested"));
        press(SOFT_L);
        waitUntil("scene over", 5000, GameHarness::free);
    }

    /** Waits for the choice at the end of the cut-scene. */
    static void toChoice() {
        toCutScene();
        // The choice counts as shown only when its text ids exist and the dialog has reached state
        // 2, the same open state that closeStartDialog waits for.
        waitUntil("choice", 10000, () -> get("GameScreen.choiceTextIds") != null && i("GameScreen.dialogState") == 2);
    }

    @Test
    public void job02LoadingScreen() {
        press(FIRE);                                   // New game: stage load with the bar
        // Lambdas may capture only effectively final locals, so the array holds the results.
        // seen[0] is the largest progress sampled, and seen[1] and seen[2] latch to 1 once their
        // colour has been seen.
        int[] seen = new int[3];
        waitUntil("stage loaded", 20000, () -> {
            // Samples only while loading with type 1, the bar style. The wait ends when
            // screenState reaches 4.
            if (i("GameScreen.screenState") == 3 && i("GameScreen.loadingType") == 1) {
                seen[0] = Math.max(seen[0], i("GameScreen.loadingProgress"));
                seen[1] |= pixel(120, 284) == 0xFFFFFF ? 1 : 0;           // bar outline (sprites[15] at 120,290)
                seen[2] |= pixel(21, 290) == 0x3C8CE6 ? 1 : 0;            // bar fill
            }
            return i("GameScreen.screenState") == 4;
        });
        // The largest sampled progress must exceed 8, so at least one reading came mid-load.
        assertTrue("progress", seen[0] > 8);
        assertEquals("bar outline", 1, seen[1]);
        assertEquals("bar fill", 1, seen[2]);
    }

    @Test
    public void job12EnterStage() {
        newGame();
        assertEquals(0, i("GameScreen.currentStage"));
        // A new game puts the hero on stage 0 at (160, 440) with a checkpoint snapshot taken.
        assertEquals(160, hx());
        assertEquals(440, hy());
        assertNotNull("checkpoint snapshot", get("GameScreen.snapshotData"));
        waitUntil("start event: dialog", 5000, () -> z("GameScreen.hasDialog()"));
        assertEquals(251, dialogText());
    }

    @Test
    public void job22Dialog() {
        newGame();
        waitUntil("dialog open", 5000, () -> i("GameScreen.dialogState") == 2);
        // Holding RIGHT for 400 ms while the dialog is open must leave x at 160.
        hold(RIGHT, 400);                              // the world is frozen
        assertEquals(160, hx());
        press(FIRE);
        // After the dialog closes, the next event shows text 252 as the message.
        waitUntil("closed, next event runs", 5000, () -> !z("GameScreen.hasDialog()")
            && text(252).equals(get("GameScreen.messageText")));
    }

    @Test
    public void job24TimedMessage() {
        closeStartDialog();
        waitUntil("message", 3000, () -> "Find the exit!".equals(get("GameScreen.messageText")));
        hold(RIGHT, 300);                              // it does not block the game
        // Any x past 160 shows the hero moved while the message was still up.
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
        // First steps down to y 440 or more, so the following hold starts against the wall row.
        holdUntil(DOWN, 3000, () -> hy() >= 440);
        int y = hy();
        hold(DOWN, 600);                               // the wall row stops the hero
        // y may not go back up and must stay below 464.
        assertTrue("blocked at " + hy(), hy() < 464 && hy() >= y);
    }

    @Test
    public void job14Shoot() {
        closeStartDialog();
        // Ammo is read from hero.animFrames[0][3]. A FIRE away from objects must raise count(90)
        // and lower ammo by exactly one.
        int ammo = i("GameScreen.hero.animFrames[0][3]");
        press(FIRE);
        waitUntil("bullet", 2000, () -> count(90) > 0);
        assertEquals(ammo - 1, i("GameScreen.hero.animFrames[0][3]"));
    }

    @Test
    public void job16Grenade() {
        closeStartDialog();
        // The grenade count sits in hero.animFrames[1][2]. Key '0' throws one, so the count must
        // drop by exactly one.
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
        // The scene must end within 1000 ms of the skip. A null choiceTextIds shows the choice was
        // passed over too, and the camera must follow the hero again.
        waitUntil("scene ended at once", 1000, () -> !z("GameScreen.isAnimating()"));
        assertNull("fast-forward skips the choice", get("GameScreen.choiceTextIds"));
        assertEquals(get("GameScreen.hero"), get("GameScreen.cameraTarget"));
    }

    @Test
    public void job27Letterbox() {
        toCutScene();
        // Fade mode 1 plus black pixels at rows 3 and 316 means both bars are drawn.
        waitUntil("bars", 3000, () -> i("GameScreen.fadeMode") == 1 && pixel(120, 3) == 0 && pixel(120, 316) == 0);
        waitUntil("choice", 10000, () -> get("GameScreen.choiceTextIds") != null);
    }

    @Test
    public void job29ScreenShake() {
        toCutScene();
        // shake[6] turns positive at some point during the cut-scene.
        waitUntil("shake", 5000, () -> i("GameScreen.shake[6]") > 0);
    }

    @Test
    public void job23Choice() {
        toChoice();
        // DOWN moves the selection from option 0 to option 1.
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
        // In QTE state 2, UP advances qteIndex from 0 to 1. An unchanged y shows that UP fed the
        // QTE and did not move the hero.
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
        // Actor 5 is the cut-scene trigger. It must be flagged dead after the skip, and crossing
        // back through the band (below y 420, then above 340) must not start the scene again.
        assertTrue("one-shot trigger gone", gone(5));
        holdUntil(DOWN, 3000, () -> hy() > 420);
        holdUntil(UP, 3000, () -> hy() < 340);
        assertFalse(z("GameScreen.isAnimating()"));
    }

    /** Walks from the cut-scene point to (x, y): first across, then up or down. */
    static void walk(int x, int y) {
        // Each leg stops within 3 px of the target. The route is horizontal first, then vertical,
        // so both legs of that L-shape must be clear. Each leg is bounded at 8000 ms.
        holdUntil(x > hx() ? RIGHT : LEFT, 8000, () -> Math.abs(hx() - x) <= 3);
        holdUntil(y > hy() ? DOWN : UP, 8000, () -> Math.abs(hy() - y) <= 3);
    }

    @Test
    public void job15Melee() {
        skipCutScene();
        walk(250, 346);                                // just below the crate (250,330)
        Object crate = actor(4);
        // Health and ammo are read before the press. Health must fall while ammo stays the same,
        // so FIRE next to the crate is a blow.
        int hp = i2(crate, "health");
        int ammo = i("GameScreen.hero.animFrames[0][3]");
        press(FIRE);
        waitUntil("crate hit", 2000, () -> i2(crate, "health") < hp);
        assertEquals("a blow, not a shot", ammo, i("GameScreen.hero.animFrames[0][3]"));
    }

    @Test
    public void job19CrateAndPickup() {
        skipCutScene();
        walk(250, 346);
        Object crate = actor(4);
        // At most four blows, stopping early once health reaches 0. frames(6) spaces the presses.
        for (int k = 0; k < 4 && i2(crate, "health") > 0; k++) {
            press(FIRE);
            frames(6);
        }
        // A broken crate must leave two type-16 actors.
        waitUntil("two drops", 3000, () -> count(16) == 2);
        waitUntil("hero idle", 3000, () -> i("GameScreen.hero.state") == 0);
        // String.valueOf turns a null message into "null", so the test never calls a method on
        // null. At most 12 short steps are tried.
        for (int k = 0; k < 12 && !String.valueOf(get("GameScreen.messageText")).endsWith("picked up"); k++) {
            hold(UP, 150);                             // short steps: drops are picked up while standing on them
            frames(3);
        }
        waitUntil("pickup message", 3000, () -> String.valueOf(get("GameScreen.messageText")).endsWith("picked up"));
        // Fewer than two type-16 actors with bit 4 of stateBits clear means at least one drop was
        // taken.
        assertTrue("the drop is gone", actors().stream().filter(a -> i2(a, "type") == 16 && (i2(a, "stateBits") & 4) == 0).count() < 2);
    }

    @Test
    public void job17GrabObject() {
        closeStartDialog();
        holdUntil(LEFT, 8000, () -> hx() <= 80);
        // From x 80 or less, the hero walks up until effectActive, and the icon must use animation
        // 83.
        holdUntil(UP, 4000, () -> z("GameScreen.hero.effectActive"));   // next to the gun (80,400): the icon shows
        assertEquals(83, i("GameScreen.hero.effect.getAnimation()"));
        Object gun = actor(8);
        press('*');
        // '*' grabs the gun (hero state 6). RIGHT turns it to anim 1 and puts the hero at x 60,
        // which is 20 px left of the gun at x 80.
        waitUntil("grabbed", 2000, () -> i("GameScreen.hero.state") == 6);
        press(RIGHT);                                  // turns the gun
        assertEquals("facing right", 1, i2(get2(gun, "renderer"), "anim"));
        assertEquals("hero behind it", 60, hx());
        // Holding FIRE until state 7 with anim 5 is a shot to the right, and the wait for state 6
        // is the return after it.
        holdUntil(FIRE, 2000, () -> i("GameScreen.hero.state") == 7 && i2(get2(gun, "renderer"), "anim") == 5);
        waitUntil("fired", 2000, () -> i("GameScreen.hero.state") == 6);
        press(UP);                                     // facing up: the hero stands 25 px below it, still holding it
        assertEquals("facing up", 0, i2(get2(gun, "renderer"), "anim"));
        // Facing up, the firing anim is 4.
        holdUntil(FIRE, 2000, () -> i("GameScreen.hero.state") == 7 && i2(get2(gun, "renderer"), "anim") == 4);
        waitUntil("fired up", 2000, () -> i("GameScreen.hero.state") == 6);
        press('*');
        waitUntil("released", 2000, () -> i("GameScreen.hero.state") == 0);
        // Releasing returns the hero to state 0 and steps him back below y 425.
        assertTrue("stepped back: " + hy(), hy() > 425);
    }

    @Test
    public void job18CoverAndVault() {
        skipCutScene();
        walk(88, 372);
        boolean[] vault = {false};
        // The |= latches vault[0] once state 15 is seen. The hold ends only after a vault has been
        // seen and y is below 250.
        holdUntil(UP, 4000, () -> (vault[0] |= i("GameScreen.hero.state") == 15) && hy() < 250);
        // x between 48 and 128 shows the hero crossed within that column rather than walking round
        // the row.
        assertTrue(hx() > 48 && hx() < 128);           // went over the cover row (y 256..271), not round it
    }

    @Test
    public void job20EnemiesHurtTheHero() {
        skipCutScene();
        walk(160, 250);                                // in sight of the guard (90,200)
        // Any drop of hero health below 100 within 15 s counts as a hit.
        waitUntil("hit by enemy fire", 15000, () -> i("GameScreen.hero.health") < 100);
    }

    @Test
    public void job21DeathAndRevive() {
        skipCutScene();
        walk(180, 170);                                // guard and turret both in range
        // Up to 120 s for the game over menu: screenState 6 with focus 602.
        waitUntil("game over menu", 120000, () -> i("GameScreen.screenState") == 6 && focus() == 602);
        assertEquals(0, i("GameScreen.hero.health"));
        waitMenu();
        press(FIRE);                                   // Revive
        waitUntil("back in the game", 5000, () -> i("GameScreen.screenState") == 4);
        // Reviving sets health to hero.params[3], and resultValues[5] is 1 after this single
        // revive.
        assertEquals(i("GameScreen.hero.params[3]"), i("GameScreen.hero.health"));
        assertEquals(1, i("GameScreen.resultValues[5]"));
    }

    @Test
    public void job28CameraZone() {
        skipCutScene();
        // -1 means no camera zone is active.
        assertEquals(-1, i("GameScreen.activeCameraZone"));
        walk(160, 150);                                // into the top room's trigger (0,0,320,160)
        waitUntil("zone active", 3000, () -> i("GameScreen.activeCameraZone") == 0);
        // Camera Y shifted right by 8 must be 0, which means the raw value is below 256.
        waitUntil("view inside the zone", 3000, () -> i("Display2.cameraY") >> 8 == 0);
    }

    @Test
    public void job31ChangeArea() {
        skipCutScene();
        // Holding UP from the skip point reaches the exit, which starts loading (screenState 3).
        holdUntil(UP, 10000, () -> i("GameScreen.screenState") == 3);
        assertEquals(1, i("GameScreen.currentArea"));
        assertEquals(1, i("GameScreen.loadingStyle"));    // stage 0: the bar
        waitUntil("area 1", 10000, () -> i("GameScreen.screenState") == 4 && get("GameScreen.hero") != null);
        // Area 1 puts the hero at (120, 280) and shows text 260.
        assertEquals(120, hx());
        assertEquals(280, hy());
        assertEquals(text(260), get("GameScreen.messageText"));
    }

    @Test
    public void job33StageClear() {
        skipCutScene();
        holdUntil(UP, 10000, () -> i("GameScreen.screenState") == 3);
        waitUntil("area 1", 10000, () -> i("GameScreen.screenState") == 4 && get("GameScreen.hero") != null
            && i("Display2.screenDelay") <= 0);
        holdUntil(UP, 10000, () -> i("GameScreen.screenState") != 4);   // the END flag: finishStage(102)
        waitUntil("results", 10000, () -> i("GameScreen.screenState") == 6 && shown(302));
        // Clearing the stage sets mode 102 and raises unlockedStage from 0 to 1.
        assertEquals(102, i("ControllerLayer.mode"));
        assertEquals(1, i("GameScreen.unlockedStage"));
        assertTrue("first clear bonus dialog", z("GameScreen.hasDialog()"));
        assertEquals(161, dialogText());
        int reward = i("GameScreen.resultValues[0]");
        // The reward is 5000 + 100 × resultValues[1]; for example, 2 gives 5200. playerStats[8]
        // must equal the reward plus 100000.
        assertEquals(5000 + 100 * i("GameScreen.resultValues[1]"), reward);
        assertEquals(reward + 100000, i("GameScreen.playerStats[8]"));
        // Record byte 7 holds the unlocked stage and byte 11 holds bonusGranted. The little-endian
        // int at 12 + 4 × 8 = 44 is playerStats[8].
        byte[] r = record();
        assertEquals(1, r[7]);
        assertEquals(1, r[11]);                         // bonusGranted
        assertEquals(reward + 100000, java.nio.ByteBuffer.wrap(r, 12 + 4 * 8, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
    }

    /** True while the highlight pass (grey to white) shows at (dx,dy) from actor id's screen position. */
    static boolean highlighted(int id, int dx, int dy) {
        Object a = actor(id);
        int p = pixel(i2(a, "screenX") + dx, i2(a, "screenY") + dy);
        // Grey means red, green and blue are equal, with blue at 0xAA or more. For example,
        // 0xAAAAAA passes, while 0xA0A0A0 and 0xFFFF00 fail.
        return p >> 16 == (p & 0xFF) && (p >> 8 & 0xFF) == (p & 0xFF) && (p & 0xFF) >= 0xAA;
    }

    /** True once actor id has died (die() sets flag 4). */
    static boolean gone(int id) {
        return (i2(actor(id), "stateBits") & 4) != 0;
    }

    @Test
    public void job30Stage2ObjectTriggersAndPickups() {
        // The cheat, taken from the menu test, must raise unlockedStage to 5.
        JobMenuTest.cheat("#1379");
        waitUntil("unlocked", 3000, () -> i("GameScreen.unlockedStage") == 5);
        press(FIRE);                                   // Continue (focused by the cheat): stage index 1
        waitUntil("stage 2", 20000, () -> i("GameScreen.screenState") == 4 && get("GameScreen.hero") != null
            && i("Display2.screenDelay") <= 0);
        // sprites[18] and [26] load only in some stages (isSpriteNeeded): the shared rows must not use them
        assertNull(get("GameScreen.sprites[18]"));
        // Column 0 of each of the first four stageTable rows is a sprite index, and every one of
        // those sprites must be loaded.
        for (int r = 0; r < 4; r++) {
            assertNotNull(get("GameScreen.sprites[" + i("GameScreen.stageTable[" + r + "][0]") + "]"));
        }
        // Actors 12 (the crate) and 15 (the intel) are probed at their own offsets until both show
        // grey.
        waitUntil("crate and intel drawn highlighted", 3000, () -> highlighted(12, -13, -13) && highlighted(15, -8, -7));
        // The stage starts with camera zone 0 active.
        assertEquals(0, i("GameScreen.activeCameraZone"));
        hold(UP, 1500);
        // After 1.5 s of UP the hero must still be below y 176.
        assertTrue("the crate blocks the gap: " + hy(), hy() > 176);
        holdUntil(DOWN, 3000, () -> hy() >= 240);
        walk(40, 240);                                 // trigger 13: event 67 removes the crate
        waitUntil("crate gone", 2000, () -> gone(12));
        int grenades = i("GameScreen.hero.animFrames[1][2]");
        for (int id : new int[]{14, 15}) {             // grenades at (80,208), intel at (168,208)
            walk(id == 14 ? 80 : 168, 230);
            // At most 12 short steps per pickup, stopping as soon as the actor is flagged dead.
            for (int k = 0; k < 12 && !gone(id); k++) {
                hold(UP, 120);
                frames(3);
            }
            assertTrue("pickup " + id + " taken", gone(id));
        }
        // Grenades must have risen, and resultValues[1] is 1 after these pickups.
        assertTrue(i("GameScreen.hero.animFrames[1][2]") > grenades);
        assertEquals(1, i("GameScreen.resultValues[1]"));
        walk(200, 240);                                // trigger 16: event 65 drops the camera zone
        // The zone count must fall to 0 and the active zone to -1.
        waitUntil("zone dropped", 2000, () -> i("GameScreen.cameraZoneCount") == 0 && i("GameScreen.activeCameraZone") == -1);
        walk(128, 200);
        // Getting above y 150 shows the hero passed where the crate blocked him before.
        holdUntil(UP, 3000, () -> hy() < 150);         // through the gap where the crate stood
    }
}
