/*
 * Drives RosterScreen's static contact table: slots are allocated by key and given title, enabled
 * flag, note and blocked flag; sortKeys orders slot indexes by the stored ORD value; saveAll and
 * loadAll move the whole table through the record CL.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

/** The contact table's order and its record "CL" (RMS needs the started MIDlet). */
public class RosterRulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(8790, 8791);
        Phone.waitFor("Select profile");
    }

    /**
     * sortKeys fills the array with slot indexes and returns how many it wrote; the copy keeps
     * just those.
     */
    static int[] order() {
        int[] order = new int[WvImSession.maxContacts];
        int[] used = new int[RosterScreen.sortKeys(order)];
        System.arraycopy(order, 0, used, 0, used.length);
        return used;
    }

    @Test
    public void sortKeysByTitleOrOnlineFirst() {
        RosterScreen.initStorage();
        RosterScreen.allocateSlot("x0");
        RosterScreen.allocateSlot("x1");
        // "gap" takes slot 2 and is removed, so the expected orders skip index 2 and show empty
        // slots are left out.
        RosterScreen.allocateSlot("gap");
        RosterScreen.allocateSlot("x3");
        RosterScreen.remove("gap");
        RosterScreen.setTitle("x0", "bob");
        RosterScreen.setEnabled("x0", true);
        RosterScreen.setTitle("x1", "Ann");
        RosterScreen.setTitle("x3", "ann");
        // ORD "0" orders by title: Ann (1), ann (3), bob (0).
        WvImSession.writeRecord("ORD", "0");
        assertArrayEquals(new int[] {1, 3, 0}, order());
        // ORD "1" puts the enabled x0 first, then 1 and 3.
        WvImSession.writeRecord("ORD", "1");
        assertArrayEquals(new int[] {0, 1, 3}, order());
    }

    @Test
    public void saveAllThenLoadAllRestoresContacts() {
        RosterScreen.initStorage();
        RosterScreen.allocateSlot("ann");
        RosterScreen.setTitle("ann", "Ann");
        RosterScreen.setEnabled("ann", true);
        RosterScreen.setNote("ann", WvImSession.STATUS_DISCREET);
        RosterScreen.allocateSlot("bob");
        RosterScreen.setBlocked("bob", true);
        RosterScreen.saveAll();
        // initStorage empties the table, so ann is absent until loadAll reads the record back.
        RosterScreen.initStorage();
        assertFalse(RosterScreen.hasKey("ann"));
        RosterScreen.loadAll();
        assertEquals("Ann", RosterScreen.getTitle("ann"));
        assertTrue(RosterScreen.isEnabled("ann"));
        assertEquals(WvImSession.STATUS_DISCREET, RosterScreen.getNote("ann"));
        // bob was given no title, so his key comes back as the title.
        assertEquals("bob", RosterScreen.getTitle("bob"));
        assertFalse(RosterScreen.isEnabled("bob"));
        assertTrue(RosterScreen.isBlocked("bob"));
    }

    @Test
    public void loadAllStopsAtBrokenBlockEndOrFullTable() {
        int max = WvImSession.maxContacts;
        try {
            // Each block holds key, title, T or F, and a fourth field, split by \n and ended by
            // \r\n; the one-line "broken" block stops loading, so b is never read.
            WvImSession.writeRecord("CL", "a\nA\nT\nn\r\nbroken\r\nb\nB\nF\nn\r\n");
            RosterScreen.initStorage();
            RosterScreen.loadAll();
            assertTrue(RosterScreen.hasKey("a"));
            assertFalse(RosterScreen.hasKey("b"));
            // The last block lacks its closing \r\n, so b is not loaded.
            WvImSession.writeRecord("CL", "a\nA\nT\nn\r\nb\nB\nF\nn");
            RosterScreen.initStorage();
            RosterScreen.loadAll();
            assertTrue(RosterScreen.hasKey("a"));
            assertFalse(RosterScreen.hasKey("b"));
            // With room for two, a and b load, c is dropped and the table reports full.
            WvImSession.maxContacts = 2;
            WvImSession.writeRecord("CL", "a\nA\nT\nn\r\nb\nB\nF\nn\r\nc\nC\nF\nn\r\n");
            RosterScreen.initStorage();
            RosterScreen.loadAll();
            assertTrue(RosterScreen.hasKey("b"));
            assertFalse(RosterScreen.hasKey("c"));
            assertTrue(RosterScreen.isFull());
        } finally {
            WvImSession.maxContacts = max;
        }
    }
}
