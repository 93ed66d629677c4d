/*
 * Checks how ScriptRunner.parseScript steps through a stream of binary records, and where
 * GameScreen stores them: event cache slots, the stage start event, camera zones, actor paths and
 * the reward table. It also checks script tables built by loadScripts, and QTE and movement edge
 * cases. Each test builds its bytes with B, feeds them in, and checks the static fields the parser
 * fills. Many streams end with a reward record, so any earlier record read at the wrong length
 * shows up as wrong reward values. Every test depends on the reset in clean() because all this
 * state is static.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** ScriptRunner.parseScript record stream, GameScreen event slots, loadScripts and the script command sizes. */
public class ScriptRulesTest extends MidpRulesTest {

    /**
     * The values include a negative one and one above 255, so a reward read as unsigned or as
     * single bytes fails the check.
     */
    private static final int[] REWARD = {1, -2, 3, 400, 5, 6, 7, 8, 9, 10};

    /** Reward record 122 (10 shorts, 1 byte): parsed last, it shows the stream stayed in step. */
    private static B reward(B b) {
        // Type byte 122, ten 16-bit values, then a trailing byte; assertInStep checks that byte as
        // column 10.
        return b.u8(122).u16(REWARD).u8(11);
    }

    private static void assertInStep() {
        int[] r = GameScreen.rewardTable;
        for (int i = 0; i < REWARD.length; i++) {
            // Column i must equal REWARD[i] exactly; a shifted stream moves or cuts these values.
            assertEquals("reward column " + i, REWARD[i], r[i]);
        }
        assertEquals(11, r[10]);
    }

    /** Event record: type, id, then len-2 payload bytes. */
    private static B event(B b, int type, int id, int len) {
        // The len argument counts the 2-byte id plus payload, so the record is len bytes after its
        // type byte.
        b.u8(type).u16(id);
        for (int i = 2; i < len; i++) {
            // Payload byte values run from 2 to len-1, so a record's last byte equals len-1 and
            // shows whether it was cut short.
            b.u8(i);
        }
        return b;
    }

    @Before
    public void clean() {
        // Nulling the table means a test that never reaches a reward record cannot pass on data
        // left by an earlier test.
        GameScreen.rewardTable = null;
        GameScreen.initEventCache();
        // Mode 0 caches into the scene slots, which the tests below find starting at slot 50.
        GameScreen.eventCacheMode = 0;
        Display2.sprites = new Sprite[32];
    }

    @Test
    public void eventRecordsAreCachedWholeInSceneSlots() throws Exception {
        // type -> length after the type byte, as the data writer emits them
        int[][] events = {{60, 10}, {61, 6}, {62, 8}, {63, 16}, {65, 4}, {66, 8}, {67, 4}, {80, 3}, {81, 3},
            {82, 3}, {83, 4}, {112, 8}};
        B b = new B();
        for (int i = 0; i < events.length; i++) {
            event(b, events[i][0], 100 + i, events[i][1]);
        }
        ScriptRunner.parseScript(reward(b).bytes());
        assertInStep();
        byte[][] cache = (byte[][]) get(GameScreen.class, "eventCache");
        for (int i = 0; i < events.length; i++) {
            // The scene slots fill in record order, so the i-th event is found at slot 50+i.
            assertEquals("type " + events[i][0], 50 + i, GameScreen.findEvent(100 + i));
            byte[] e = cache[50 + i];
            assertEquals(events[i][0], e[0] & 0xff);
            // The cached copy is the type byte plus the len bytes after it. For type 63 with
            // length 16, that is 17 bytes.
            assertEquals("type " + events[i][0], events[i][1] + 1, e.length);
            assertEquals(events[i][1] - 1, e[e.length - 1]);
        }
    }

    @Test
    public void globalIdsLiveInGlobalSlotsSceneIdsInSceneSlots() {
        // In mode 1, only global id 1001 is found afterwards, at slot 0; scene id 5 from the same
        // stream is not.
        GameScreen.eventCacheMode = 1;
        ScriptRunner.parseScript(event(event(new B(), 60, 1001, 10), 61, 5, 6).bytes());
        GameScreen.eventCacheMode = 0;
        ScriptRunner.parseScript(event(event(new B(), 60, 1002, 10), 61, 6, 6).bytes());
        // In mode 0 the reverse holds: global id 1002 is not found, and scene id 6 is found at
        // slot 51.
        assertEquals(0, GameScreen.findEvent(1001));
        assertEquals(-1, GameScreen.findEvent(1002));
        assertEquals(-1, GameScreen.findEvent(5));
        assertEquals(51, GameScreen.findEvent(6));
        GameScreen.clearSceneEvents();
        assertEquals("an area change keeps the global events", 0, GameScreen.findEvent(1001));
        assertEquals(-1, GameScreen.findEvent(6));
    }

    @Test
    public void stageRecordNamesTheStartEvent() {
        // Stage record type 2 carries 42 among its values; 42 is the id of the second event below,
        // which lands in slot 51.
        B b = new B().u8(2, 0).u16(7, 42, 0);
        event(event(b, 61, 41, 6), 60, 42, 10);
        ScriptRunner.parseScript(b.bytes());
        assertEquals(51, GameScreen.startEventSlot);
    }

    @Test
    public void cameraZoneRecordHasBoundsAndATriggerRelativeToThem() throws Exception {
        // Record type 8 with zone id 9, bounds (10,20,300,200) and trigger values (5,6,50,60).
        B b = new B().u8(8).u8(3).u16(9, 10, 20, 300, 200, 5, 6, 50, 60);
        ScriptRunner.parseScript(reward(b).bytes());
        assertInStep();
        assertEquals(1, get(GameScreen.class, "cameraZoneCount"));
        assertEquals(9, ((int[]) get(GameScreen.class, "cameraZoneIds"))[0]);
        assertArrayEquals(new int[]{10, 20, 300, 200}, ((int[][]) get(GameScreen.class, "cameraZoneBounds"))[0]);
        // The trigger's x and y are offsets from the bounds' x and y (10+5=15, 20+6=26), while its
        // size 50x60 is kept as given.
        assertArrayEquals(new int[]{15, 26, 50, 60}, ((int[][]) get(GameScreen.class, "cameraZoneTriggers"))[0]);
    }

    @Test
    public void pathKeepsItsPointsAndAnEffectWithoutSpriteHasNone() throws Exception {
        // Both sprite slots hold one Sprite object, so loading slot 16 also fills slot 15.
        Display2.sprites[15] = Display2.sprites[16] = new Sprite();
        Display2.sprites[16].load(CollisionRulesTest.sprite(4), 0);
        Actor.resetAll();
        // Actor 5 starts the path, and each 22 record adds a point (30,40,2), then (50,60,3).
        B b = new B().u8(21).u16(5, 10, 20).u8(1).u16(0, 0).u8(22).u16(30, 40, 2).u8(22).u16(50, 60, 3);
        // Actor 6 gets sprite byte 0xff, read as -1, which means no sprite.
        b.u8(24).u16(6, 70, 80).u8(0xff).u16(1, 0, 0, 0);
        ScriptRunner.parseScript(reward(b).bytes());
        assertInStep();
        int[] p = Actor.findByIdLayer0(5).params;
        assertEquals("points", 2, p[0]);
        // Each point takes three params after the count: x and y in fixed point, and its third
        // value as written.
        assertArrayEquals(new int[]{GameScreen.toFixed(30), GameScreen.toFixed(40), 2, GameScreen.toFixed(50),
            GameScreen.toFixed(60), 3}, java.util.Arrays.copyOfRange(p, 1, 7));
        assertNull("sprite byte -1: no sprite", Actor.findByIdLayer0(6).renderer);
    }

    @Test
    public void moveWithoutSpeedOrDurationArrivesInOneStep() {
        Actor a = Actor.createAndInsert(11, 0, new int[]{GameScreen.toFixed(40), GameScreen.toFixed(40), 0});
        // Speed 0 and duration 0 make a single moveStep reach the target whatever frameDelta is.
        a.setTarget(100, 60, 0, 0);
        Display2.frameDelta = 50;
        assertTrue(a.moveStep());
        assertEquals(100, a.getScreenX());
        assertEquals(60, a.getScreenY());
    }

    @Test
    public void qteKeyWithoutAnIconStillSucceedsAndEnds() throws Exception {
        CollisionRulesTest.loadMap(CollisionRulesTest.CODES, CollisionRulesTest.W, CollisionRulesTest.H);
        CollisionRulesTest.hero(40, 24);
        Display2.sprites[20] = Display2.sprites[16];
        // Limit 5000 ms; 20 frames of 50 ms cover only 1000 ms, so ending inside the loop proves
        // success and not timeout.
        GameScreen.startQte(11, 0, 0, 5000, 0, 0, 0);            // key 11 (*) has no icon
        for (int t = 0; t < 20 && GameScreen.isQteActive(); t++) {
            Display2.clearKeys();
            if (t == 2) {
                // Raw key 16 is pressed only in the third frame and released right after each
                // latch, giving one latched press.
                call(Display2.class, null, "rawPressed", 16);
            }
            call(Display2.class, null, "latchKeys");
            call(Display2.class, null, "rawReleased", 16);
            GameScreen.frameTime = Display2.frameDelta = 50;
            call(GameScreen.class, null, "updateQte");
        }
        assertFalse("succeeded and ended long before the 5 s ran out", GameScreen.isQteActive());
    }

    /** Bytes skipActionArgs passes over for command c. */
    private static int skipSize(int c) {
        // A zeroed 64-byte buffer at position 0 makes the read position after skipping equal to
        // the argument size of c.
        GameScreen.setReadBuffer(new byte[64], 0);
        GameScreen.skipActionArgs(c);
        int n = GameScreen.getReadPosition();
        // Restores the previous read buffer so later reads in the test are not affected.
        GameScreen.restoreReadBuffer();
        return n;
    }

    @Test
    public void scriptTableIsIndexedByIdAndActions() {
        // script 7: a camera action (type 1) and an actor action (type 2, 2 extra bytes); script 9: one action
        B b = new B().u8(2).u16(7).u8(2).u16(9).u8(1);
        // Each of these three lines writes one action, in order: script 7's two actions, then
        // script 9's one.
        b.u8(1, 0).u16(2).u16(0).u8(2).u8(11).u16(1, 2).u8(46).u16(3).u16(5).u8(0);
        b.u8(2, 1).u16(77).u16(1).u16(0).u8(1).u8(21).u16(4, 5);
        b.u8(0, 0).u16(1).u16(3).u8(3).u8(61).zeros(22).u8(56).u8(89).zeros(20);
        byte[] data = b.bytes();
        GameScreen.loadScripts(data);
        // findScript gives the table index by id, and -1 for an id not present.
        assertEquals(1, GameScreen.findScript(9));
        assertEquals(0, GameScreen.findScript(7));
        assertEquals(-1, GameScreen.findScript(8));
        // Script 9's actions start at index 2 because script 7 owns actions 0 and 1.
        assertEquals(2, GameScreen.getActionOffset(1));
        assertEquals(3, GameScreen.actionCount);
        int[] types = {1, 2, 0};
        int at = 7;
        for (int i = 0; i < 3; i++) {
            assertEquals("action " + i + " offset", at, GameScreen.actionOffsets[i]);
            assertEquals(types[i], GameScreen.actionTypes[i]);
            // Each action must start where the previous one ends, so a wrong length breaks the
            // next offset.
            at += GameScreen.actionLengths[i];
        }
        assertEquals("actions cover the data", data.length, at);
    }

    @Test
    public void runningACommandReadsWhatSkippingItPassesOver() throws Exception {
        int[] pos = {GameScreen.toFixed(40), GameScreen.toFixed(40), 0};
        Actor actor = Actor.createAndInsert(11, 0, pos);
        actor.setSprite(new Sprite());
        actor.renderer.getSprite().load(CollisionRulesTest.sprite(4), 0);
        actor.params = new int[30];
        call(GameScreen.class, null, "resetDialogs");
        // Dialogs, result values and the font sprite in slot 5 are set up so commands that use
        // them can run outside a real stage.
        GameScreen.resultValues = new int[7];
        Display2.sprites[5] = new Sprite();
        Display2.sprites[5].load("/jy.png");
        for (boolean ff : new boolean[]{false, true}) {
            for (int c = 1; c < 100; c++) {
                int n = skipSize(c);
                // not run: unknown commands, and those that leave the stage, save or call the MIDlet (57 vibrates)
                if (c == 58 || c >= 79 && c <= 92 && c != 82 && c != 86 && c != 89 || c == 57 && !ff
                        || n == 0 && c != 56 && c != 63 && c != 77) {
                    continue;
                }
                // A one-script, one-action table with a single command c, its n zero argument
                // bytes, and trailing bytes after them.
                B b = new B().u8(1).u16(1).u8(1).u8(0, 0).u16(2).u16(0).u8(1).u8(c).zeros(n).u16(10).u8(0);
                GameScreen.loadScripts(b.bytes());
                GameScreen.actionPositions[0] = 8;
                GameScreen.actionActorIndex[0] = 0;
                GameScreen.scriptActors[0] = actor;
                GameScreen.frameTime = 0;
                GameScreen.scriptFastForward = ff;
                try {
                    // The finally block turns fast-forward off even when the command throws, so it
                    // does not leak into later iterations or tests.
                    ScriptRunner.runActorScript(0, 0);
                } finally {
                    GameScreen.scriptFastForward = false;
                }
                // After one command, the position must sit just past the command byte and the n
                // bytes that skipActionArgs measured, so running and skipping agree on every
                // command's size.
                assertEquals("command " + c + (ff ? " fast-forward" : ""), 8 + 2 + 1 + 1 + n, GameScreen.actionPositions[0]);
            }
        }
    }
}
