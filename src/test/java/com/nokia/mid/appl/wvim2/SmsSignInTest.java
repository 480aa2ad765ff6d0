/*
 * Signs bob in over the SMS profile, whose server settings show fixed values. The user ID set in
 * the first test is the one offered at log-in in the second, so the two must run in name order.
 */
package com.nokia.mid.appl.wvim2;

import static com.nokia.mid.appl.wvim2.SignInTest.MENU;
import static com.nokia.mid.appl.wvim2.SignInTest.at;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;

import imstub.ImServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** bob with the SMS profile: its locked server settings, log-in and log-out over SMS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsSignInTest {

    @BeforeClass
    public static void up() throws Exception {
        ImServer server = new ImServer(0, 0, "stubs/users.txt");
        server.start();
        // A fresh server and phone, starting at the profile list.
        start(server.getHttpPort(), server.getSmsPort());
    }

    @Test
    public void a_lockedServerSettings() throws Exception {
        at("Select profile");
        choose("Local SMS");
        at("IM|Log in");
        choose("Settings");
        at("Server settings");
        choose("Server settings");
        at("Server settings|User ID|Password|Server URL|SMS number|Connection|Profile name");
        // Values each locked setting shows; OK only returns to the settings list.
        String[] locked = {"SMS number|5550100", "Connection|SMS", "Profile name|Local SMS"};
        for (String value : locked) {
            choose(value.substring(0, value.indexOf('|')));
            assertEquals(value, at(value));
            press("OK");
            at("Server settings|");
        }
        choose("User ID");
        at("User ID|");
        // Stores bob as the user ID that the log-in prompt shows in the next test.
        enter("bob", "OK");
        at("Server settings|");
        press("Back");
        at("Sort order");
        press("Back");
    }

    @Test
    public void b_logInAndOutOverSms() throws Exception {
        at("IM|Log in");
        choose("Log in");
        at("User ID|bob");
        enter("bob", "OK");
        at("Password|");
        enter("banana", "OK");
        // Log-in over SMS passes through the same Connecting and Welcome screens as over HTTP and
        // ends on the same menu.
        at("Connecting");
        assertEquals("null|Welcome, bob", at("Welcome"));
        assertEquals(MENU, at("Log out"));
        choose("Log out");
        at("Log out now?");
        press("OK");
        assertEquals("null|Logged out", at("Logged out"));
        at("Select profile");
    }
}
