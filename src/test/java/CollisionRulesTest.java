/*
 * Checks GameScreen's collision map against small hand-built packs. loadMap writes layer-4 codes
 * into a pack, loads the collision tiles for area 0 and closes the pack; the @Before reloads the
 * 6x4 CODES grid for every test. The tests probe the bits each code yields, which tiles block a
 * walker body, and blockedDirection results. After building a hero from a record stream, they also
 * check that walking stops at walls and that the melee scan keeps at most ten creatures. Ticks are
 * simulated by hand with 50 ms frame times.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** GameScreen collision map: layer-4 codes -> bits, hasCollision / isBlocked / blockedDirection, walls stop the hero. */
public class CollisionRulesTest extends MidpRulesTest {

    /**
     * Tile (c,r) is CODES[r * W + c]; for example index 6 is column 0, row 1, code 255.
     */
    static final int W = 6, H = 4;
    /** layer 4 (collision codes), row-major. */
    static final int[] CODES = {
        1, 2, 3, 4, 5, 6,
        255, 0, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1,
        3, 1, 1, 1, 1, 255};

    /** Opens a tile pack for area 0 with layers 0, 1 and 4 of W x H and loads it like loading step 14. */
    static void loadMap(int[] codes, int w, int h) throws Exception {
        // The size entry holds width and height as u16; floor tiles are all zero.
        byte[] size = new B().u16(w, h).bytes();
        byte[] floor = new byte[w * h];
        byte[] col = new byte[w * h];
        for (int i = 0; i < col.length; i++) {
            col[i] = (byte) codes[i];
        }
        byte[] none = {};
        // Entries come in threes per layer: size, tiles, then an empty entry. Layers 2 and 3 are
        // all empty, so only layers 0, 1 and 4 hold a w x h grid.
        Display2.openPack(pack("rules-map.bin", null, size, floor, none, size, floor, none, none, none, none,
                none, none, none, size, col, none));
        Display2.sprites = new Sprite[32];
        Actor.resetAll();
        GameScreen.currentArea = 0;
        GameScreen.loadCollisionTiles();
        // The pack is closed only after loadCollisionTiles has read it.
        Display2.closePack();
    }

    @Before
    public void map() throws Exception {
        loadMap(CODES, W, H);
    }

    /**
     * Rebuilds the collision mask by probing each of the 8 bits alone. For example, code 4 gives
     * 67, which is bits 0, 1 and 6.
     */
    private static int bits(int c, int r) {
        int v = 0;
        for (int b = 0; b < 8; b++) {
            v |= GameScreen.hasCollision(c, r, 1 << b) ? 1 << b : 0;
        }
        return v;
    }

    @Test
    public void codesBecomeCollisionBits() {
        // Each pair is {code, expected mask}. Codes 0 and 1 both give 0, and 255 gives only bit 0.
        int[][] codeBits = {{1, 0}, {2, 66}, {3, 32}, {4, 67}, {5, 81}, {6, 4}, {255, 1}, {0, 0}};
        for (int[] cb : codeBits) {
            int i = 0;
            // Finds the first tile holding the code and turns its index into column i % W and row
            // i / W; code 255 is at index 6, which is (0,1).
            while ((CODES[i] & 0xff) != cb[0]) {
                i++;
            }
            assertEquals("code " + cb[0], cb[1], bits(i % W, i / W));
        }
        // Replaces layer 4 with a 1x1 grid whose only byte is -1, and getTile reads it back as
        // 255.
        Animation.loadLayer(4, new B().u16(1, 1).bytes(), new byte[]{-1}, new byte[0], null, 0, 16, 0, 0);
        assertEquals("an empty tile inside the map", 255, Animation.getTile(4, 0, 0));
        // Cells at a negative index or at the width or height report no collision, even for mask
        // 255, which covers all 8 bits.
        assertFalse("outside the map", GameScreen.hasCollision(-1, 0, 255));
        assertFalse(GameScreen.hasCollision(W, 0, 255));
        assertFalse(GameScreen.hasCollision(0, H, 255));
    }

    @Test
    public void everyCodeButFloorBlocksWalking() {
        // Samples each tile centre at c*16+8. Only codes 0 and 1 let the walker pass; every other
        // code blocks, including 6, whose mask is only bit 4.
        for (int i = 0; i < CODES.length; i++) {
            int c = i % W, r = i / W;
            boolean floor = CODES[i] == 1 || CODES[i] == 0;
            assertEquals("tile " + c + "," + r + " code " + CODES[i], !floor, GameScreen.isBlocked(c * 16 + 8, r * 16 + 8));
        }
    }

    @Test
    public void walkerBodySpansEightPixelsLeftUpAndSevenRightDown() {
        // The body spans x-8..x+7 and y-8..y+7. At (24,24) that is 16..31 on both axes, all inside
        // tile (1,1), code 0. At x 23 it reaches x 15, which is column 0, row 1, code 255.
        assertFalse(GameScreen.isBlocked(24, 24));
        assertTrue("left edge reaches the wall at x<16", GameScreen.isBlocked(23, 24));
        assertFalse(GameScreen.isBlocked(40, 24));
        assertTrue("top edge reaches row 0", GameScreen.isBlocked(40, 23));
        assertFalse(GameScreen.isBlocked(72, 40));
        assertFalse(GameScreen.isBlocked(73, 40));
        assertFalse(GameScreen.isBlocked(72, 41));
        // At (73,41) the body reaches x 80 and y 48, which is column 5, row 3, code 255; one pixel
        // less on either axis stays on floor.
        assertTrue("bottom-right corner reaches the wall at 5,3", GameScreen.isBlocked(73, 41));
    }

    @Test
    public void coverTileDirection() {
        // Each case is {column, row, expected result} for mask 32 at the tile centre; (3,3)
        // expects -1.
        int[][] cases = {{2, 0, 0}, {3, 0, 4112}, {1, 0, 8256}, {2, 1, 1028}, {0, 2, 2304}, {3, 3, -1}};
        for (int[] c : cases) {
            assertEquals("at " + c[0] + "," + c[1], c[2], GameScreen.blockedDirection(c[0] * 16 + 8, c[1] * 16 + 8, 32));
        }
    }

    /** Sprite with one 16x16 frame (body rect 0 and hit rect 1 centred) and n one-frame animations. */
    static byte[] sprite(int n) {
        // Follows Sprite.load's layout: "SP", flags 0 (no colour table), 0 atlases, 1 frame and n
        // animations. The frame has one module at sx 0, sy 0, 16x16, offset -8,-8, flip 0, and two
        // rectangles -8,-8,16,16.
        B b = new B().u8('S', 'P', 0, 0).u16(1, n).u8(1).u16(0, 0, 16, 16, -8, -8).u8(0).u8(2).u16(-8, -8, 16, 16, -8, -8, 16, 16);
        for (int i = 0; i < n; i++) {
            // Each animation is one aframe: frame 0, 100 ms, offset 0,0, no flip.
            b.u8(1).u16(0, 100, 0, 0).u8(0);
        }
        return b.bytes();
    }

    /** Builds the hero as a level record stream does (record 2 names it, record 4 places it at x,y). */
    static Unit hero(int x, int y) {
        // Weapon rows 1 and 11, upgrade rows 0..16, the reward table and sprite slot 16 are all
        // filled before parseScript builds the hero.
        for (int id : new int[]{1, 11}) {
            GameScreen.setWeaponRow(new int[]{id, 0, 0, 0, 0, 0, 0, 2, 30, 0, 0}, id);
        }
        for (int i = 0; i < 17; i++) {
            GameScreen.setUpgradeRow(new int[]{i, 0, 0, 100, 0, 0}, i);
        }
        GameScreen.rewardTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5};
        Display2.sprites[16] = new Sprite();
        Display2.sprites[16].load(sprite(100), 0);
        GameScreen.initEventCache();
        // Record 2 carries 7, 0xffff and 0; record 4 carries 7, x and y.
        ScriptRunner.parseScript(new B().u8(2, 0).u16(7, 0xffff, 0).u8(4).u16(7, x, y).u8(0, 0, 0, 0, 0, 0).u16(0).bytes());
        return GameScreen.hero;
    }

    private static void key(String what, int k) throws Exception {
        call(Display2.class, null, what, k);
    }

    /** Holds game key k for the given ticks of 50 ms; returns the hero's x after each tick. */
    private static int[] walk(Unit hero, int k, int ticks) throws Exception {
        int[] xs = new int[ticks];
        key("rawPressed", k);
        for (int t = 0; t < ticks; t++) {
            // Each tick clears the keys, latches the still-pressed raw key, fixes both frame times
            // at 50 ms, resets updated and calls update once.
            Display2.clearKeys();
            call(Display2.class, null, "latchKeys");
            GameScreen.frameTime = 50;
            Display2.frameDelta = 50;
            hero.updated = false;
            hero.update();
            xs[t] = hero.getScreenX();
        }
        key("rawReleased", k);
        return xs;
    }

    @Test
    public void wallsStopTheWalkingHero() throws Exception {
        // A 10x3 floor map with code 255 at column 6, row 1, which covers x 96..111.
        int[] codes = new int[10 * 3];
        java.util.Arrays.fill(codes, 1);
        codes[10 + 6] = 255;
        loadMap(codes, 10, 3);
        Unit hero = hero(40, 24);
        GameScreen.controlEnabled = true;
        // Key 4 walks right for 30 ticks. The body's right edge x+7 must stay below 96, so the
        // walk ends at 88, where 88+7 = 95.
        int[] right = walk(hero, 4, 30);
        assertTrue("walks", right[5] > 50);
        for (int x : right) {
            assertTrue("enters the wall at x 96..111: " + x, x + 7 < 96);
        }
        assertEquals("stops flush against the wall", 88, right[29]);
        // Key 3 walks back left until the body's left edge x-8 reaches 0, at x 8; y stays 24.
        int[] left = walk(hero, 3, 30);
        assertEquals("stops at the map edge", 8, left[29]);
        assertEquals(24, hero.getScreenY());
    }

    @Test
    public void meleeScanCollectsCreaturesInReachPastTheMarkerAndAtMostTen() throws Exception {
        Unit hero = hero(40, 24);
        Display2.sprites[20] = Display2.sprites[16];
        // The marker sits at (40,20) in fixed point, and the 12 creatures sit at x 40, y 30..41,
        // all beside the hero.
        int[] pos = {GameScreen.toFixed(40), GameScreen.toFixed(20), 0};
        Actor marker = Actor.createAndInsert(30, 0, pos);
        marker.setSprite(Display2.sprites[16]);
        marker.setAnimFrame(0, -1);
        marker.computeCollisionBox();
        for (int i = 0; i < 12; i++) {
            pos[1] = GameScreen.toFixed(30 + i);
            Creature.createAndInsert(12, 0, pos).activate();
        }
        for (int t = 0; t < 2; t++) {                              // the second scan meets the marker shown (anim 83)
            hero.updated = false;
            hero.update();
        }
        // Twelve creatures were placed, but the count stops at 10.
        assertEquals(10, get(Unit.class, "nearbyCount"));
    }
}
