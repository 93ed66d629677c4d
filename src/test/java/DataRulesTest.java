/*
 * Tests Display2's pack reader, text tables, text formatting and record store directly, on packs
 * built with pack(...). Each test checks both the data that is present and the empty results for
 * absent ids, closed packs or missing packs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Display2 packs, text tables and the record store, with the contract's byte formats. */
public class DataRulesTest extends MidpRulesTest {

    @Test
    public void packEntriesAreReadInOrderWithTheirTypes() throws Exception {
        // The entries are typed 0, 1 and 2 and read in reverse order, and lastResourceType follows
        // each read.
        byte[] a = {1, 2, 3}, b = {}, c = {9, 8, 7, 6, 5};
        String p = pack("rules-pack.bin", new int[]{0, 1, 2}, a, b, c);
        Display2.openPack(p);
        assertArrayEquals(c, Display2.loadResource(2));
        assertEquals(2, Display2.lastResourceType);
        assertArrayEquals(b, Display2.loadResource(1));
        assertEquals(1, Display2.lastResourceType);
        assertArrayEquals(a, Display2.loadResource(0));
        assertEquals(0, Display2.lastResourceType);
        Display2.closePack();
    }

    @Test
    public void absentEntriesAreEmptyNeverNull() throws Exception {
        Display2.openPack(pack("rules-pack1.bin", null, new byte[]{4}));
        // An index past the last entry and -1 both give an empty array, not null.
        assertEquals(0, Display2.loadResource(1).length);
        assertEquals(0, Display2.loadResource(-1).length);
        Display2.closePack();
        assertEquals("closed pack", 0, Display2.loadResource(0).length);
        Display2.openPack("/no-such-pack.png");
        assertEquals("missing pack", 0, Display2.loadResource(0).length);
    }

    @Test
    public void commonIdsFromZeroLevelIdsFrom251() throws Exception {
        // Three tables: entry 0 as common, entries 1 and 2 as level tables. With level entry 2, id
        // 251 is "M0". Id 2 is past the two common strings and 252 is past the level table, so
        // both give "".
        String p = pack("rules-text.bin", null, table("zero", "caf\u00e9 \u20ac"), table("L0", "L1"), table("M0"));
        Display2.loadTextTables(p, 0, 2);
        assertEquals("zero", Display2.getString(0));
        assertEquals("UTF-8", "caf\u00e9 \u20ac", Display2.getString(1));
        assertEquals("M0", Display2.getString(251));
        assertEquals("", Display2.getString(2));
        assertEquals("", Display2.getString(252));
        assertEquals("", Display2.getString(-1));
        // Swapping roles makes entry 1 common and entry 0 the level table, so 251 now reads
        // "zero".
        Display2.loadTextTables(p, 1, 0);
        assertEquals("L1", Display2.getString(1));
        assertEquals("zero", Display2.getString(251));
        // The two-argument form loads only the common table, so level ids return "".
        Display2.loadTextTables(p, 0);
        assertEquals("common-only load drops the level table", "", Display2.getString(251));
    }

    @Test
    public void dialogTextIdsKeepTheirTable() throws Exception {
        // events carry text ids as getString takes them: common 0..250, level 251..
        Display2.loadTextTables(pack("rules-text2.bin", null, table("c0", "c1"), table("l0")), 0, 1);
        // mapTextId leaves id 1 in the common table and 251 in the level table.
        assertEquals("c1", Display2.getString(GameScreen.mapTextId(1)));
        assertEquals("l0", Display2.getString(GameScreen.mapTextId(251)));
    }

    @Test
    public void formatTextFillsThePlaceholderOrAppends() {
        // %s is replaced by the value; without a placeholder the value is appended.
        assertEquals("Version 1.0.2 ok", Display2.formatText("Version %s ok", "1.0.2"));
        assertEquals("Version 1.0.2", Display2.formatText("Version ", "1.0.2"));
    }

    @Test
    public void recordStoreKeepsOneRecordUnderTheFixedName() throws Exception {
        // The store is wiped first so the initial load returns null. The second save replaces the
        // first, leaving one store, "Program", with one record.
        wipeRecords();
        assertNull(Display2.loadRecord(""));
        Display2.saveRecord("", new byte[]{1, 2, 3});
        Display2.saveRecord("", new byte[]{4, 5});
        assertArrayEquals(new byte[]{4, 5}, Display2.loadRecord(""));
        assertArrayEquals(new String[]{"Program"}, javax.microedition.rms.RecordStore.listRecordStores());
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("Program", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }
}
