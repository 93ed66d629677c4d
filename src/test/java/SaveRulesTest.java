/*
 * Checks the save record that GameScreen.saveGame writes, byte by byte, and how the boot phase
 * reads one back. A valid record is restored and saved again with the full-version flag set. A
 * record that is one byte short or has the wrong first byte is dropped: stats reset and a fresh
 * record is written. boot() gets a GameScreen without running its constructor and runs phase 0 of
 * screen state 1 on it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** GameScreen save record: 2748 bytes, magic 6, revision 8, flags at 2/4/7/9/11, playerStats int32 LE at 12..59. */
public class SaveRulesTest extends MidpRulesTest {

    private int[] stats;

    @Before
    public void clean() throws Exception {
        wipeRecords();
        // This is the same static array that saveGame writes out.
        stats = (int[]) get(GameScreen.class, "playerStats");
    }

    private static int int32(byte[] d, int at) {
        // The top byte is not masked, so the sign survives: ff ff ff ff reads as -1.
        return d[at] & 0xff | (d[at + 1] & 0xff) << 8 | (d[at + 2] & 0xff) << 16 | d[at + 3] << 24;
    }

    private void flags(boolean sound, boolean vibrate, int unlocked, boolean full, boolean bonus) throws Exception {
        GameScreen.soundOn = sound;
        GameScreen.vibrateOn = vibrate;
        GameScreen.unlockedStage = unlocked;
        GameScreen.fullVersion = full;
        set(GameScreen.class, "bonusGranted", bonus);
    }

    @Test
    public void saveGameWritesTheLayout() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Stat 8 sits near the money cap and stat 3 is -1, to check the sign. The others are
            // 1000 × i + 7, for example 5007 for i = 5.
            stats[i] = i == 8 ? 2147483000 : i == 3 ? -1 : 1000 * i + 7;
        }
        flags(true, false, 3, true, false);
        GameScreen.saveGame();
        byte[] d = Display2.loadRecord("");
        assertEquals(2748, d.length);
        assertEquals(6, d[0]);
        assertEquals(8, d[1]);
        // Bytes 2..11 hold sound at 2, vibrate at 4, unlocked stage at 7, full version at 9 and
        // bonus at 11. Every other byte is 0.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 3, 0, 1, 0, 0}, java.util.Arrays.copyOfRange(d, 2, 12));
        for (int i = 0; i < 12; i++) {
            assertEquals("playerStats[" + i + "]", stats[i], int32(d, 12 + 4 * i));
        }
        // Every byte from 60 to the end must be zero.
        for (int i = 60; i < d.length; i++) {
            assertEquals("byte " + i, 0, d[i]);
        }
        flags(false, true, 5, false, true);
        GameScreen.saveGame();
        d = Display2.loadRecord("");
        assertArrayEquals(new byte[]{0, 0, 1, 0, 0, 5, 0, 0, 0, 1}, java.util.Arrays.copyOfRange(d, 2, 12));
    }

    /** Runs phase 0 of screen state 1 (boot) on a GameScreen made without its MIDP constructor. */
    private void boot() throws Exception {
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        // allocateInstance makes the object without calling a constructor, and theUnsafe is read
        // through the static field helper.
        Object screen = unsafe.getMethod("allocateInstance", Class.class).invoke(get(unsafe, "theUnsafe"), GameScreen.class);
        set(GameScreen.class, "screenState", 1);
        call(GameScreen.class, screen, "runScreen", 0);
        stats = (int[]) get(GameScreen.class, "playerStats");
    }

    private byte[] record(int length, int magic, int unlocked, int money) {
        // The record is the magic byte, 8, and ten flag bytes with the unlocked stage at index 7,
        // then nine int32 stats ending with money as stats[8] at byte 44. Zeros pad it from byte
        // 48 to the requested length.
        byte[] d = new B().u8(magic, 8, 0, 0, 0, 0, 0, unlocked, 0, 0, 0, 0).i32(1, 150, 2, 3, 40, 0, 1, 0, money)
                .zeros(length - 48).bytes();
        return d;
    }

    @Test
    public void bootRestoresAValidRecordAndResavesItAsFullVersion() throws Exception {
        Display2.saveRecord("", record(2748, 6, 4, 12345));
        boot();
        assertEquals(4, GameScreen.unlockedStage);
        assertEquals(12345, stats[8]);
        assertEquals(150, stats[1]);
        byte[] d = Display2.loadRecord("");
        // The saved record has 0 at byte 9, so a 1 here shows boot rewrote it as the full version.
        assertEquals(1, d[9]);
        assertEquals(12345, int32(d, 12 + 4 * 8));
    }

    @Test
    public void bootRejectsShortOrUnmarkedRecords() throws Exception {
        // One record is one byte short at 2747 bytes, and the other has magic 5.
        int[][] bad = {{2747, 6}, {2748, 5}};
        for (int[] b : bad) {
            // Preset to 3, so a reset to 0 is visible.
            GameScreen.unlockedStage = 3;
            Display2.saveRecord("", record(b[0], b[1], 4, 12345));
            boot();
            String what = "length " + b[0] + " magic " + b[1];
            assertEquals(what, 0, GameScreen.unlockedStage);
            assertArrayEquals(what, new int[12], stats);
            byte[] d = Display2.loadRecord("");
            // The rejected record is replaced by a new 2748-byte record with magic 6.
            assertEquals(what, 2748, d.length);
            assertEquals(what, 6, d[0]);
        }
    }
}
