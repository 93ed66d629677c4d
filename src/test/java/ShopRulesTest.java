/*
 * Checks which shop items GameScreen.refreshShopItem marks as owned and which as locked, per
 * category. Setup fills five weapon rows and fifteen upgrade rows, then installs a stats array as
 * playerStats. Each test changes entries of that same array, and runs the private refresh for each
 * item index via reflection. It reads the two flags back as one of four state names. Tests cover
 * weapons, armour and max-HP tiers, which open one at a time, items owned by an exact stat value,
 * and all items before the first clear.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** GameScreen.refreshShopItem: which shop items are owned and which are locked. */
public class ShopRulesTest extends MidpRulesTest {

    /**
     * The same array object is installed as playerStats, so writes to it in a test are what
     * refreshShopItem sees.
     */
    private int[] stats;

    @Before
    public void tables() throws Exception {
        for (int id = 1; id <= 5; id++) {
            GameScreen.setWeaponRow(new int[]{id, 10 + id, 20 + id, 5 * id, 100 * id, id, 0, 2, 30, 0, 0}, id);
        }
        // upgrade rows {level/type, name, desc, value, price, preview}: 0-4 armour, 5-9 max HP, 10-14 items
        for (int i = 0; i < 5; i++) {
            GameScreen.setUpgradeRow(new int[]{i + 1, 0, 0, i + 1, 100, 0}, i);
            GameScreen.setUpgradeRow(new int[]{i + 1, 0, 0, 100 + 20 * i, 100, 0}, i + 5);
            // Item rows use types 10 to 14; row 12 has the value -1, which stats[3] = -1 later
            // matches.
            GameScreen.setUpgradeRow(new int[]{10 + i, 0, 0, i == 2 ? -1 : 7 + i, 100, 0}, i + 10);
        }
        stats = new int[12];
        // A nonzero stats[0] counts as the first clear being done; with 0, every item is owned and
        // locked.
        stats[0] = 1;
        set(GameScreen.class, "playerStats", stats);
    }

    /** {owned, locked} of item index of category cat. */
    private String state(int cat, int index) throws Exception {
        set(GameScreen.class, "shopCategory", cat);
        set(GameScreen.class, "shopItemIndex", index);
        call(GameScreen.class, null, "refreshShopItem");
        boolean owned = (Boolean) get(GameScreen.class, "itemOwned");
        boolean locked = (Boolean) get(GameScreen.class, "itemLocked");
        // Each item maps to exactly one of four names, so a wrong flag in either direction fails
        // the comparison.
        return owned && locked ? "owned+locked" : owned ? "owned" : locked ? "locked" : "buyable";
    }

    private void expect(int cat, String... states) throws Exception {
        for (int i = 0; i < states.length; i++) {
            assertEquals("category " + cat + " item " + i, states[i], state(cat, i));
        }
    }

    @Test
    public void weaponsAreBoughtInOrder() throws Exception {
        // With two weapons, weapons 1 and 2 are owned, 3 is the next one for sale, and 4 and 5
        // stay locked.
        stats[2] = 2;
        expect(0, "owned", "owned", "buyable", "locked", "locked");
    }

    @Test
    public void armourLevelsAreBoughtInOrder() throws Exception {
        stats[6] = 1;
        expect(1, "owned", "buyable", "locked", "locked", "locked");
        stats[6] = 0;
        expect(1, "buyable", "locked", "locked", "locked", "locked");
    }

    @Test
    public void maxHpTiersFollowTheCurrentMaximum() throws Exception {
        // A maximum of 120 covers the 100 and 120 tiers, so 140 is buyable; at 90 even the 100
        // tier is only buyable.
        stats[1] = 120;
        expect(2, "owned", "owned", "buyable", "locked", "locked");
        stats[1] = 90;
        expect(2, "buyable", "locked", "locked", "locked", "locked");
    }

    @Test
    public void itemsAreOwnedWhileTheirStatHasTheirValueAndNeverLocked() throws Exception {
        // types 10..14 -> playerStats 9, 10, 3, 5, 11
        stats[9] = 7;
        // Row 11's value is 8, so stat 0 leaves it buyable; the others equal their row's value
        // (-1, 10, 11) and show as owned.
        stats[10] = 0;
        stats[3] = -1;
        stats[5] = 10;
        stats[11] = 11;
        expect(3, "owned", "buyable", "owned", "owned", "owned");
        stats[9] = 8;
        expect(3, "buyable");
    }

    @Test
    public void beforeTheFirstClearEverythingIsOwnedAndLocked() throws Exception {
        stats[0] = 0;
        for (int cat = 0; cat < 4; cat++) {
            expect(cat, "owned+locked", "owned+locked", "owned+locked", "owned+locked", "owned+locked");
        }
    }
}
