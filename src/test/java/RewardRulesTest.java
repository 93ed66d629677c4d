/*
 * Builds a minimal game state before each test: a new hero with zeroed frame and parameter arrays,
 * a fixed reward table, empty results, stage 0 with nothing unlocked, and zeroed player stats. The
 * tests call the private finishStage(102) by reflection with chosen counts and check the derived
 * sums, money, saved record and unlocking. The last test runs initStage for each stage and checks
 * the bonus rate it picks.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** finishStage(102): results, money cap, stats stored, unlocking; initStage: the stage bonus rate bands. */
public class RewardRulesTest extends MidpRulesTest {

    private Unit hero;

    @Before
    public void stage() throws Exception {
        // Wipes the record stores so loadRecord reads only this test's save.
        wipeRecords();
        Actor.resetAll();
        hero = new Unit();
        hero.animFrames = new int[3][6];
        hero.params = new int[30];
        GameScreen.hero = hero;
        // reward row: [1] per-kill factor, [2] bonus, [3] base, [4..6] stage bonus rates by stage band
        GameScreen.rewardTable = new int[]{0, 50, 3, 1000, 10, 20, 30, 0, 0, 0, 5};
        GameScreen.resultValues = new int[7];
        GameScreen.fullVersion = true;
        GameScreen.currentStage = 0;
        GameScreen.unlockedStage = 0;
        set(GameScreen.class, "playerStats", new int[12]);
    }

    /**
     * Sets the three counted results, the stage rate and the hero bonus, then finishes the stage.
     * finishStage derives r[2], r[4], r[6] and the total r[0] from these.
     */
    private void finish(int r1, int r3, int r5, int rate, int bonus) throws Exception {
        int[] r = GameScreen.resultValues;
        r[1] = r1;
        r[3] = r3;
        r[5] = r5;
        GameScreen.stageBonusRate = rate;
        hero.bonus = bonus;
        call(GameScreen.class, null, "finishStage", 102);
    }

    @Test
    public void resultsAreSummedIntoMoneyAndSaved() throws Exception {
        hero.money = 500;
        finish(4, 7, 2, 20, 3);
        int[] r = GameScreen.resultValues;
        // r[2] = 4 × rewardTable[1] (50) = 200, r[4] = 7 × rate 20 = 140, and r[6] = 2 × bonus 3 =
        // 6. The total is 1000 + 346 = 1346, so money goes from 500 to 1846.
        assertEquals(4 * 50, r[2]);
        assertEquals(7 * 20, r[4]);
        assertEquals(2 * 3, r[6]);
        assertEquals(1000 + 200 + 140 + 6, r[0]);
        assertEquals(500 + r[0], hero.money);
        int[] stats = (int[]) get(GameScreen.class, "playerStats");
        assertEquals("stats stored, shop opened", 1, stats[0]);
        assertEquals(hero.money, stats[8]);
        byte[] d = Display2.loadRecord("");
        // Bytes 44..47 are 12 + 4 × 8, the little-endian money stat. The top byte is left signed.
        assertEquals(hero.money, d[44] & 0xff | (d[45] & 0xff) << 8 | (d[46] & 0xff) << 16 | d[47] << 24);
        assertEquals("debrief menu", 102, ControllerLayer.mode);
        assertEquals("back to the menu through loading", 4, GameScreen.loadingType);
    }

    @Test
    public void negativeTotalCountsAsZero() throws Exception {
        hero.money = 500;
        // 5 × -300 = -1500, so the total is 1000 - 1500 = -500. That is counted as 0 and money
        // stays 500.
        finish(0, 0, 5, 0, -300);
        assertEquals(0, GameScreen.resultValues[0]);
        assertEquals(500, hero.money);
    }

    @Test
    public void moneyIsNotAddedPastTheCap() throws Exception {
        // 2147482000 + base 1000 lands exactly on the cap and is added. From 2147482001 the sum
        // would pass the cap by one, so nothing is added.
        hero.money = 2147483000 - 1000;
        finish(0, 0, 0, 0, 0);
        assertEquals("reaching the cap exactly is allowed", 2147483000, hero.money);
        hero.money = 2147483000 - 999;
        finish(0, 0, 0, 0, 0);
        assertEquals(2147483000 - 999, hero.money);
    }

    @Test
    public void clearingTheFrontierStageUnlocksTheNext() throws Exception {
        // Finishing the stage equal to unlockedStage raises it by one, and record byte 7 stores
        // the new value.
        GameScreen.currentStage = 2;
        GameScreen.unlockedStage = 2;
        finish(0, 0, 0, 0, 0);
        assertEquals(3, GameScreen.unlockedStage);
        assertEquals(3, Display2.loadRecord("")[7]);
        GameScreen.currentStage = 1;
        finish(0, 0, 0, 0, 0);
        assertEquals("replaying an earlier stage unlocks nothing", 3, GameScreen.unlockedStage);
        GameScreen.currentStage = 5;
        GameScreen.unlockedStage = 5;
        finish(0, 0, 0, 0, 0);
        // The second finish sees unlockedStage 6 for stage 5, so it stays at 6.
        finish(0, 0, 0, 0, 0);
        assertEquals("last stage: 6 at most", 6, GameScreen.unlockedStage);
    }

    @Test
    public void stageBonusRateFollowsTheStageBand() throws Exception {
        // Stages 0–3 use rewardTable[4] (10), stages 4–5 use [5] (20), and stage 6 uses [6] (30).
        int[] expected = {10, 10, 10, 10, 20, 20, 30};
        // initStage runs here with an empty 32-slot sprite array.
        Display2.sprites = new Sprite[32];
        for (int stage = 0; stage < expected.length; stage++) {
            GameScreen.currentStage = stage;
            GameScreen.initStage();
            assertEquals("stage " + stage, expected[stage], GameScreen.stageBonusRate);
            // resultBonus takes 3, which is rewardTable[2].
            assertEquals(3, GameScreen.resultBonus);
            assertArrayEquals("results reset", new int[7], GameScreen.resultValues);
        }
    }
}
