/*
 * Walks alice through the HTTP log-in: its prompts and errors, the presence menu, the settings
 * lists and server settings, and then log-out followed by auto-login. The tests run in name order
 * on one phone and carry state between them. Auto-login is switched on in the first test and used
 * by the last, and the profile name changed there shows up on the final profile list. MENU and the
 * waiting helper at are shared with the other sign-in tests.
 */
package com.nokia.mid.appl.wvim2;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;

import imstub.ImServer;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** alice over HTTP: log-in prompts, presence menu, settings, log-out and auto-login. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
    /**
     * Expected main-menu text after log-in: the title, then each entry after a "|".
     */
    static final String MENU = "IM|Conversations|Contacts|Add contact|Create group|My presence|History"
            + "|Settings|Blocked contacts|Log out";

    /**
     * Starts the server and phone without logging in; the first test begins at the profile list.
     */
    @BeforeClass
    public static void up() throws Exception {
        ImServer server = new ImServer(0, 0, "stubs/users.txt");
        server.start();
        start(server.getHttpPort(), server.getSmsPort());
    }

    /** Waits for the screen after the last action (the display switches later), up to 40 s. */
    static String at(String expected) throws Exception {
        // Waits 300 ms, then tries three times, ignoring each failure; the fourth attempt's
        // failure ends the test.
        Thread.sleep(300);
        for (int i = 0; i < 3; i++) {
            try {
                return text(waitFor(expected));
            } catch (AssertionError slow) {
            }
        }
        return text(waitFor(expected));
    }

    @Test
    public void a_logInOverHttp() throws Exception {
        at("Select profile");
        choose("Local HTTP");
        at("IM|Log in");
        choose("Log in");
        at("User ID|");
        // An ID with a space is refused, and the prompt comes back with the typed ID kept.
        enter("al ice", "OK");
        assertEquals("null|Invalid user ID or password", at("Invalid"));
        at("User ID|al ice");
        enter("alice", "OK");
        at("Password|");
        // Cancel at the password returns to the user ID, still holding alice.
        press("Cancel");
        at("User ID|alice");
        enter("alice", "OK");
        at("Password|");
        enter("pear", "OK");
        assertEquals("null|Invalid user ID or password", at("Invalid"));
        press("OK");
        at("IM|Log in");
        choose("Settings");
        at("Auto-login");
        choose("Auto-login");
        at("Auto-login|Off|On");
        // Auto-login is switched on here and used in the log-out test.
        choose("On");
        at("Sort order");
        press("Back");
        at("IM|Log in");
        choose("Log in");
        at("User ID|alice");
        enter("alice", "OK");
        at("Password|");
        enter("apple", "OK");
        at("Connecting");
        assertEquals("null|Welcome, alice", at("Welcome"));
        assertEquals(MENU, at("Log out"));
    }

    @Test
    public void b_presenceMenu() throws Exception {
        String[] choices = {"Busy", "Appear offline", "Available"};
        for (int i = 0; i < 3; i++) {
            choose("My presence");
            // The list preselects the current presence: Available (0) first, then Busy (1) after
            // the first pass, then Appear offline (2); the last pass restores Available.
            at("My presence|Available|Busy|Appear offline");
            assertEquals(i, ((List) current()).getSelectedIndex());
            choose(choices[i]);
            assertEquals("null|" + choices[i], at("null|" + choices[i]));
            at("Log out");
        }
    }

    @Test
    public void c_settings() throws Exception {
        choose("Settings");
        at("Settings|Screen name|Auto-login|Sort order|Presence updates|Server settings");
        choose("Screen name");
        at("Screen name|");
        enter("Ali", "OK");
        at("Server settings");
        choose("Screen name");
        at("Screen name|Ali");
        press("Cancel");
        // Each setting is chosen, saved, then reopened to check that the chosen value is
        // preselected.
        String[][] lists = {{"Auto-login", "On"}, {"Sort order", "Online first"}, {"Presence updates", "Manual"}};
        for (String[] pick : lists) {
            at("Server settings");
            choose(pick[0]);
            at(pick[0] + "|");
            choose(pick[1]);
            assertEquals("null|Saved", at("Saved"));
            at("Server settings");
            choose(pick[0]);
            at(pick[0] + "|");
            assertEquals(pick[1], ((List) current()).getString(((List) current()).getSelectedIndex()));
            press("Back");
        }
        at("Server settings");
        choose("Server settings");
        at("Server settings|User ID|Password|Server URL|SMS number|Connection|Profile name");
        // Values shown per server setting; the password is masked.
        String[] shown = {"User ID|alice", "Password|********", "Server URL|http://localhost:", "SMS number|",
            "Connection|HTTP", "Profile name|Local HTTP"};
        for (String value : shown) {
            choose(value.substring(0, value.indexOf('|')));
            assertEquals(value, at(value).replaceAll("[0-9]+/$", ""));
            press("OK");
            at("Server settings|");
        }
        press("Back");
        at("Sort order");
        press("Back");
        assertEquals(MENU, at("Log out"));
    }

    @Test
    public void d_logOutThenAutoLogin() throws Exception {
        choose("Log out");
        at("Log out now?");
        press("OK");
        assertEquals("null|Logged out", at("Logged out"));
        at("Select profile");
        choose("Local HTTP");
        at("IM|Log in");
        choose("Settings");
        at("Server settings");
        choose("Server settings");
        at("Server settings|");
        choose("Profile name");
        at("Profile name|Local HTTP");
        // Renaming the profile changes the name on the profile list.
        enter("Home", "OK");
        assertEquals("null|Profile renamed", at("renamed"));
        at("Server settings|");
        press("Back");
        at("Sort order");
        press("Back");
        at("IM|Log in");
        choose("Log in");
        // With auto-login on, Log in connects without asking for ID or password.
        at("Connecting");
        assertEquals(MENU, at("Log out"));
        choose("Log out");
        at("Log out now?");
        press("OK");
        assertEquals("Select profile|Home|Local SMS", at("Select profile"));
    }
}
