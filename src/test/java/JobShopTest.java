/*
 * Covers the pause menu, quitting to the main menu, and browsing and buying in the shop. The
 * static helpers inGame, pause and openShop bring the game to a known screen and wait for it;
 * other tests such as JobSaveTest reuse inGame. screenState is 4 in play, 5 in the shop and 6 on
 * the menu or pause screens.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 32, 34, 35 and 36 of jobs.md §3: pause menu, quitting to the menu, the shop. */
public class JobShopTest extends GameHarness {

    @Before
    public void start() {
        fresh();
    }

    /**
     * Starts a new game, dismisses the start dialog with FIRE, then waits until no dialog is up
     * and the game is not busy, so later keys reach gameplay.
     */
    static void inGame() {
        newGame();
        waitUntil("start dialog", 5000, () -> i("GameScreen.dialogState") == 2);
        press(FIRE);
        waitUntil("playing", 5000, () -> !z("GameScreen.hasDialog()") && !z("GameScreen.busy"));
    }

    /**
     * Right soft pauses; the wait ends with Resume (502) focused and the menu settled.
     */
    static void pause() {
        press(SOFT_R);
        waitUntil("pause menu", 5000, () -> i("GameScreen.screenState") == 6 && focus() == 502);
        waitMenu();
    }

    /**
     * Opens the shop from main-menu item 107 and waits until the screen delay has run out before
     * any shop key is sent.
     */
    static void openShop() {
        JobMenuTest.focusItem(107);
        press(FIRE);
        waitUntil("shop", 5000, () -> i("GameScreen.screenState") == 5 && i("Display2.screenDelay") <= 0);
        frames(2);
    }

    @Test
    public void job32PauseAndResume() {
        inGame();
        pause();
        assertTrue(z("GameScreen.paused"));
        assertTrue(shown(501));
        press(FIRE);                                   // Resume
        waitUntil("resumed", 5000, () -> i("GameScreen.screenState") == 4 && !z("GameScreen.paused"));
        assertFalse(shown(502));
        // pauseApp and startApp stand for a phone interruption; after the return the game must be
        // on the pause menu again.
        ctx.getMIDletAccess().pauseApp();              // a phone interruption
        frames(0);
        sleep(300);
        try {
            // startApp declares checked exceptions, so they are rethrown unchecked to fail the
            // test.
            ctx.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        waitUntil("paused by the interruption", 5000, () -> i("GameScreen.screenState") == 6 && focus() == 502);
    }

    @Test
    public void job34QuitToMainMenu() {
        inGame();
        pause();
        // Five downs move from Resume (502) to Main menu (507).
        for (int k = 0; k < 5; k++) {
            press(DOWN);
        }
        assertEquals(507, focus());
        press(FIRE);                                   // Main menu: finishStage(101)
        waitUntil("main menu", 20000, () -> i("GameScreen.screenState") == 6 && i("ControllerLayer.mode") == 101 && shown(103));
        waitMenu();
        // Leaving through the pause menu stores no stats and unlocks nothing, unlike a stage
        // clear.
        assertEquals(0, i("GameScreen.playerStats[0]"));   // no stats stored
        assertEquals(0, i("GameScreen.unlockedStage"));
    }

    @Test
    public void job35ShopBrowse() {
        openShop();
        press(DOWN);
        assertEquals(1, i("GameScreen.shopSelection"));
        // Both ups wrap, 1 → 0 → 3, so the shop has four entries; the next DOWN wraps 3 → 0, which
        // is Weapons.
        press('2', '2');                               // 2 = up, wraps
        assertEquals(3, i("GameScreen.shopSelection"));
        press(DOWN);
        press(FIRE);                                   // Weapons
        assertEquals(0, i("GameScreen.shopCategory"));
        // Because every item is both owned and locked here, FIRE below opens no confirmation and
        // confirmState stays -1.
        assertTrue("before the first clear all is owned and locked", z("GameScreen.itemLocked") && z("GameScreen.itemOwned"));
        press(RIGHT);
        assertEquals(1, i("GameScreen.shopItemIndex"));
        assertEquals(2, i("GameScreen.shopItem[0]"));                             // SMG
        assertTrue(get("GameScreen.shopText").toString().contains(text(i("GameScreen.shopItem[1]"))));
        // LEFT wraps too, 1 → 0 → 4, so the weapon list has five items.
        press(LEFT, LEFT);
        assertEquals(4, i("GameScreen.shopItemIndex"));
        press(FIRE);                                   // nothing to buy
        assertEquals(-1, i("GameScreen.confirmState"));
        // The first right soft leaves the category (-1); the second leaves the shop for the menu.
        press(SOFT_R);
        assertEquals(-1, i("GameScreen.shopCategory"));
        press(SOFT_R);
        waitUntil("back to the menu", 5000, () -> i("GameScreen.screenState") == 6);
    }

    @Test
    public void job36ShopBuy() {
        newGame();
        waitUntil("start dialog", 5000, () -> i("GameScreen.dialogState") == 2);
        press(FIRE);
        waitUntil("playing", 5000, () -> !z("GameScreen.hasDialog()"));
        // Clearing the stage earns the money to spend; the bonus dialog is then dismissed and Main
        // menu (307) chosen.
        JobMenuTest.cheat("#13");                      // clear the stage: the shop opens
        waitUntil("bonus dialog", 20000, () -> i("GameScreen.screenState") == 6 && i("GameScreen.dialogState") == 2);
        press(FIRE);
        waitMenu();
        press(DOWN);
        assertEquals(307, focus());
        press(FIRE);                                   // Main menu
        waitUntil("main menu", 5000, () -> shown(103));
        waitMenu();
        // The money is read before buying so the 1000 price can be checked as an exact drop.
        int money = i("GameScreen.playerStats[8]");
        openShop();
        press(FIRE);                                   // Weapons
        press(RIGHT);                                  // SMG, 1000
        assertFalse(z("GameScreen.itemLocked") || z("GameScreen.itemOwned"));
        press(FIRE);
        assertEquals(0, i("GameScreen.confirmState"));
        // The confirmation opens on No (0); one DOWN moves to Yes.
        assertEquals("No is the default", 0, i("GameScreen.confirmChoice"));
        press(DOWN);
        press(FIRE);                                   // Yes
        waitUntil("purchased dialog", 3000, () -> z("GameScreen.hasDialog()") && dialogText() == 139);
        assertEquals(money - 1000, i("GameScreen.playerStats[8]"));
        // Stat 2 becomes 2 both in memory and in the record at byte 12 + 4·2 = 20.
        assertEquals(2, i("GameScreen.playerStats[2]"));
        assertEquals(2, record()[12 + 4 * 2]);
        assertTrue(z("GameScreen.itemOwned"));
    }
}
