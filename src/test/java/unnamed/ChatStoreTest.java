/*
 * Exercises ChatListForm's static record-store helpers: reading a contact's records, measuring
 * free room under a store-name prefix, and trimming chat stores to the limits held in WvImSession.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The chat and history record stores (RMS needs the started MIDlet; it enumerates newest first). */
public class ChatStoreTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(8790, 8791);
        Phone.waitFor("Select profile");
    }

    static String text(int length, char c) {
        return new String(new char[length]).replace('\0', c);
    }

    @Test
    public void readRecordsNewestFirstOrNull() throws Exception {
        // An empty name and a store never created both give null rather than an empty array.
        assertNull(ChatListForm.readRecords("", "CHAT."));
        assertNull(ChatListForm.readRecords("none", "CHAT."));
        // A store that exists but holds no record also gives null.
        RecordStore.openRecordStore("CHAT.empty", true).closeRecordStore();
        assertNull(ChatListForm.readRecords("empty", "CHAT."));
        ChatListForm.writeRecord("pat", "one", "CHAT.");
        // The record written for "pat@other" is expected in the same store as "pat", with the
        // newer one first.
        ChatListForm.writeRecord("pat@other", "two", "CHAT.");
        assertArrayEquals(new String[] {"two", "one"}, ChatListForm.readRecords("pat", "CHAT."));
    }

    @Test
    public void hasRoomForCountsStoresOfThePrefix() {
        assertTrue(ChatListForm.hasRoomFor("HIST.", 1000, 1000));
        // The HIST. texts total 796 characters, near 800 with their keys, so 200 more fits in 1000
        // and 300 does not; the 500-character GRPS. record must not count, or even 200 would fail.
        ChatListForm.writeRecord("a", text(598, 'a'), "HIST.");
        ChatListForm.writeRecord("b", text(198, 'b'), "HIST.");
        ChatListForm.writeRecord("c", text(500, 'c'), "GRPS.");
        assertTrue(ChatListForm.hasRoomFor("HIST.", 1000, 200));
        assertFalse(ChatListForm.hasRoomFor("HIST.", 1000, 300));
    }

    @Test
    public void trimChatStoresDropsOldestLinesOfLargest() {
        // The limits are static and shared, so they are saved here and restored in finally.
        int chatSize = WvImSession.maxChatSize, active = WvImSession.maxActive;
        try {
            for (int i = 0; i < 10; i++) {
                // Each record is its digit plus 39 dashes, so its first character tells which
                // write it was.
                ChatListForm.writeRecord("big", i + text(39, '-'), "CHAT.");
            }
            ChatListForm.writeRecord("small", "hi", "CHAT.");
            ChatListForm.trimChatStores();
            assertEquals(10, ChatListForm.readRecords("big", "CHAT.").length);
            WvImSession.maxChatSize = 400;
            // At 400, the newest six (9 down to 4) are expected to stay and 0 to 3 to go.
            ChatListForm.trimChatStores();
            String[] kept = ChatListForm.readRecords("big", "CHAT.");
            assertEquals(6, kept.length);
            assertEquals('9', kept[0].charAt(0));
            assertEquals('4', kept[5].charAt(0));
            // The small store is left whole.
            assertArrayEquals(new String[] {"hi"}, ChatListForm.readRecords("small", "CHAT."));
            WvImSession.maxChatSize = chatSize;
            WvImSession.maxActive = 300;
            ChatListForm.trimChatStores();
            assertEquals(2, ChatListForm.readRecords("big", "CHAT.").length);
        } finally {
            WvImSession.maxChatSize = chatSize;
            WvImSession.maxActive = active;
        }
    }
}
