package com.nokia.mid.appl.wvim2;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;

import imstub.ImServer;

import org.junit.Test;

import unnamed.Peer;

/**
 * Chat over the SMS bearer: texts over 128 bytes go out in lettered parts, each piece within 116
 * UTF-8 bytes (two-byte letters included), and the parts the server sends come back joined.
 */
public class SmsSplitTest {

    @Test
    public void longMessagesSplitAndJoinOverSms() throws Exception {
        ImServer server = new ImServer(0, 0, "stubs/users.txt");
        server.start();
        Peer bob = new Peer(server, "bob", "banana");
        start(server.getHttpPort(), server.getSmsPort());
        logIn("Local SMS", "alice", "apple");
        slow("Log out");
        choose("Contacts");
        for (int i = 0; i < 200 && !text(current()).equals("Contacts"); i++) {
            Thread.sleep(50);
        }
        press("Options");
        waitFor("Chat with address");
        choose("Chat with address");
        waitFor("User ID");
        enter("bob", "OK");
        waitFor("bob|null");
        String out = "Parts go out lettered: " + new String(new char[80]).replace((char) 0, (char) 228) + " end";
        press("Write");
        enter(out, "Send");
        assertEquals(out, bob.waitFor("NM").getAttribute("MC"));
        String in = "Back in parts: " + new String(new char[200]).replace((char) 0, (char) 246) + " end";
        bob.request("SM", "DE=F UI=wv:alice MC=\"" + in + "\"");
        waitFor("bob:" + in);
    }
}
