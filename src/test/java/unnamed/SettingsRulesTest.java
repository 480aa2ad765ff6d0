/*
 * Checks settings and sign-in rules in the started MIDlet: profile strings parsed by the private
 * SettingsScreen.fillList and rebuilt by buildSettingsString, stored setting values, formatted
 * texts, and how log-in reply statuses are judged and shown.
 */
package unnamed;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.appl.wvim2.IMClient;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the settings and sign-in: profile strings, stored values, texts, status codes. */
public class SettingsRulesTest {

    @BeforeClass
    public static void up() throws Exception {
        start(1, 1); // no server: only the record stores of a started MIDlet are used
        waitFor("Select profile");
    }

    /**
     * Reflection reaches the private static methods; the null receiver works because they are
     * static.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = SettingsScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static void fill(int mode, String profile, List list) throws Exception {
        call("fillList", new Class<?>[] {short.class, String.class, List.class}, (short) mode, profile, list);
    }

    @Test
    public void profileStringsRoundTrip() throws Exception {
        // The second of fourteen ';' fields becomes setting 175, and building again yields the
        // same string.
        String profile = "Work;bob;pw;http://x/;555;2;0;1;0;;1;0;0;1";
        fill(0, profile, null);
        assertEquals("bob", WvImSession.getSetting(175));
        assertEquals(profile, call("buildSettingsString", new Class<?>[0]));
        // Missing fields come back empty: two given fields plus twelve empty ones make thirteen
        // ';'.
        fill(0, "Short;carol", null);
        assertEquals("Short;carol;;;;;;;;;;;;", call("buildSettingsString", new Class<?>[0]));
        List names = new List("", List.IMPLICIT);
        // In mode 1 the first four ';' split entries and the fifth keeps the rest, so the list
        // reads a, b, c, d, "e;f" under an empty title.
        fill(1, "a;b;c;d;e;f", names);
        assertEquals("|a|b|c|d|e;f", text(names));
    }

    @Test
    public void passwordIsStoredMaskedAndClearedByNewAddress() throws Exception {
        // Deleting the store makes the first read below see no saved value.
        RecordStore.deleteRecordStore("wvim.115");
        assertNull(WvImSession.getSetting(115)); // none saved yet
        WvImSession.storeSetting(175, "carol");
        WvImSession.storeSetting(115, "cherry");
        assertEquals("cherry", WvImSession.getSetting(115));
        RecordStore store = RecordStore.openRecordStore("wvim.115", false);
        byte[] raw = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        // The raw record's string differs from the password, so it is stored in another form.
        assertNotEquals("cherry", new DataInputStream(new ByteArrayInputStream(raw)).readUTF());
        // Saving a new address clears the stored password to "".
        WvImSession.storeSetting(175, "dave");
        assertEquals("", WvImSession.getSetting(115));
    }

    @Test
    public void textsTakeTheirArguments() {
        assertEquals("Welcome, alice", WvImSession.formatResource(7, new String[] {"alice"}));
        // Ids 35 and 28 are expected to read "Err", with or without arguments.
        assertEquals("Err", WvImSession.formatResource(35, null));
        assertEquals("New message from bob", Messages.getString(88, new String[] {"bob"}));
        assertEquals("a: b (c)", Messages.getString(33, new String[] {"a", "b", "c"}));
        assertEquals("Err", Messages.getString(28));
    }

    @Test
    public void statusCodesOfALogInReply() throws Exception {
        // Codes 200 to 299 and a missing status count as success.
        assertTrue(WvImSession.isSuccessCode("200") && WvImSession.isSuccessCode("299") && WvImSession.isSuccessCode(null));
        assertFalse(WvImSession.isSuccessCode("300") || WvImSession.isSuccessCode("199"));
        String[][] refusals = {{"501", "Service not available"}, {"503", "Server error 503"},
            {"531", "Invalid user ID or password"}, {"404", "Operation failed"}};
        for (String[] refusal : refusals) {
            // The reply is fed straight to the session; the alert shows "null|" because its title
            // is null and text() prints it through String.valueOf.
            IMClient.session.onServerReply(true, new MessageParser("WV11RL1 SI= ST=" + refusal[0]), 667);
            assertEquals("null|" + refusal[1], text(waitFor(refusal[1])));
        }
    }
}
