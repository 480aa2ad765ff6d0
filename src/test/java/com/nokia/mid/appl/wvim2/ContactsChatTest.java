/*
 * Exercises alice's contacts, one-to-one chat, saved history, conversations, blocking and status
 * alerts through the phone UI, with bob and carol as peer clients of the same stub server. The
 * tests run in name order and share one login, so each test starts on the screen the previous one
 * left and relies on the data it created. For example, carol's message in the chat test is what
 * makes her conversation store exist in the conversations test. Helpers wrap the common steps of
 * polling for a screen and opening an entry's options menu.
 */
package com.nokia.mid.appl.wvim2;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import imstub.ImServer;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatListForm;
import unnamed.Peer;
import unnamed.RosterScreen;
import unnamed.WvImSession;

/** Contacts, chat, conversations and history, as alice on the phone with bob and carol as peers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsChatTest {
    /**
     * One stub server for the whole class; the phone is started against the ports it reports, and
     * the peers talk to it directly.
     */
    static ImServer server;
    /**
     * bob is replaced by a new peer in the status-alert test, after his old session has sent its
     * offline request.
     */
    static Peer bob, carol;

    /**
     * Logs in once for all tests and waits for the main menu, found by its "Log out" entry, before
     * any test runs.
     */
    @BeforeClass
    public static void up() throws Exception {
        server = new ImServer(0, 0, "stubs/users.txt");
        server.start();
        bob = new Peer(server, "bob", "banana");
        carol = new Peer(server, "carol", "cherry");
        start(server.getHttpPort(), server.getSmsPort());
        logIn("Local HTTP", "alice", "apple");
        slow("Log out");
    }

    /** Selects the entry of the shown list and opens the options menu on it. */
    static void options(String entry, String option) throws Exception {
        // The options menu acts on the selected entry, so the entry must be selected first.
        select(entry);
        press("Options");
        // The options screen is titled by the entry, so the choice is made only once that screen
        // is shown.
        shown(entry + "|");
        choose(option);
    }

    /** Waits for a screen whose text starts with the prefix. */
    static Displayable shown(String prefix) throws Exception {
        // Polls up to 300 times at 50 ms, about 15 s; the null check covers the moment before any
        // screen is current.
        for (int i = 0; i < 300 && !(current() != null && text(current()).startsWith(prefix)); i++) {
            Thread.sleep(50);
        }
        // Compares only as many characters as the prefix has, so a screen with a longer text still
        // matches, and a shorter text fails with its whole text in the message.
        assertEquals(prefix, text(current()).substring(0, Math.min(prefix.length(), text(current()).length())));
        return current();
    }

    static void menu() throws Exception {
        // From a list one Back returns to the main menu, which is recognised by its "Log out"
        // entry.
        press("Back");
        waitFor("Log out");
    }

    @Test
    public void a_addContactRefusingListedAndFull() throws Exception {
        // Adds bob as Bobby, then tries "BOB": the test expects the nickname Bobby to be offered
        // and the add refused, so user IDs match regardless of case.
        choose("Add contact");
        waitFor("User ID");
        enter("bob", "OK");
        waitFor("Nickname");
        enter("Bobby", "OK");
        slow("Bobby added");
        waitFor("Log out");
        choose("Contacts");
        waitFor("Contacts|Bobby");
        options("Bobby", "Add contact");
        waitFor("User ID");
        enter("BOB", "OK");
        waitFor("Nickname|Bobby");
        enter("Bob", "OK");
        waitFor("Already in contacts");
        waitFor("Contacts|Bobby");
        // Fills slots x1 to x(maxContacts-1), so with Bobby the list holds exactly maxContacts;
        // with maxContacts of 3 that is x1, x2 and Bobby. The next add must then be refused.
        for (int i = 1; i < WvImSession.maxContacts; i++) {
            RosterScreen.allocateSlot("x" + i);
        }
        options("Bobby", "Add contact");
        // The alert's expected text begins with "null" because it has no title.
        assertEquals("null|Contact list is full", text(waitFor("full")));
        // Frees the same slots again so later tests see only Bobby.
        for (int i = 1; i < WvImSession.maxContacts; i++) {
            RosterScreen.remove("x" + i);
        }
        waitFor("Contacts|Bobby");
    }

    @Test
    public void b_chatSendAndReceiveOpen() throws Exception {
        // carol writes to alice before any chat is open; this creates the carol conversation that
        // the conversations test waits for.
        carol.request("SM", "DE=F UI=wv:alice MC=yo");
        choose("Bobby");
        waitFor("Bobby|null");
        press("Write");
        enter("hello bob", "Send");
        waitFor("alice:hello bob");
        assertEquals("hello bob", bob.waitFor("NM").getAttribute("MC"));
        bob.request("SM", "DE=F UI=wv:alice MC=\"hi alice\"");
        // Chat lines are listed newest first, each ended by a newline.
        assertEquals("Bobby|nullBobby:hi alice\nalice:hello bob\n", text(slow("Bobby:hi alice")));
    }

    @Test
    public void c_receiveElsewhereNoticeOpensChat() throws Exception {
        press("Back");
        waitFor("Contacts|Bobby");
        menu();
        bob.request("SM", "DE=F UI=wv:alice MC=later");
        // With the main menu showing, an incoming message raises a notice instead of opening the
        // chat.
        slow("New message from Bobby");
        press("Open");
        // The chat opens with the new line above the older ones.
        waitFor("Bobby:later\nBobby:hi alice");
    }

    @Test
    public void d_saveChatToHistory() throws Exception {
        press("Save");
        // The proposed name is the nickname in lower case plus a counter, so the first save offers
        // bobby_1 and the next offers bobby_2.
        waitFor("Name|bobby_1");
        press("Save");
        waitFor("Chat saved");
        waitFor("Bobby|null");
        press("Save");
        waitFor("Name|bobby_2");
        // Typing the name that is already saved must be refused, leaving the chat open.
        enter("bobby_1", "Save");
        waitFor("Name already in use");
        waitFor("Bobby|null");
        // Writes a 3990-character record of x's into a HIST. store named full, so the next save
        // finds no room; the store is deleted again right after.
        ChatListForm.writeRecord("full", new String(new char[3990]).replace('\0', 'x'), "HIST.");
        press("Save");
        waitFor("No room to save");
        ChatListForm.deleteStore("full", "HIST.");
        waitFor("Bobby|null");
    }

    @Test
    public void e_historyOpenRenameDelete() throws Exception {
        menu();
        choose("History");
        waitFor("History|bobby_1");
        choose("bobby_1");
        // The saved chat keeps the three lines in the order they had on the chat screen.
        waitFor("bobby_1|nullBobby:later\nBobby:hi alice\nalice:hello bob");
        press("Rename");
        waitFor("Name|bobby_1");
        // Keeping the same name on rename counts as a name in use.
        press("OK");
        waitFor("Name already in use");
        waitFor("History|bobby_1");
        choose("bobby_1");
        waitFor("bobby_1|null");
        press("Rename");
        waitFor("Name|bobby_1");
        enter("talk", "OK");
        waitFor("Renamed");
        assertEquals("History|talk", text(shown("History|")));
        choose("talk");
        waitFor("talk|nullBobby:later");
        press("Delete");
        waitFor("Deleted");
        // After the only entry is deleted, the list text is just its title.
        assertEquals("History", text(shown("History")));
        menu();
    }

    @Test
    public void f_conversationsIconsAddBlockDelete() throws Exception {
        // Waits up to 15 s for the CHAT. store that carol's earlier message creates, because the
        // list is built from stored conversations.
        for (int i = 0; i < 300 && !ChatListForm.storeExists("carol", "CHAT."); i++) {
            Thread.sleep(50);
        }
        choose("Conversations");
        List list = (List) shown("Conversations|");
        assertEquals(2, list.size());
        // Row order is not fixed here, so carol's row is looked up and each row is checked for its
        // own icon.
        int carolRow = list.getString(0).equals("carol") ? 0 : 1;
        assertSame(WvImSession.getIcon((short) 1), list.getImage(carolRow));
        assertSame(WvImSession.getIcon((short) 2), list.getImage(1 - carolRow));
        // Adding from a conversation fills in the peer's ID, so OK accepts it as shown.
        options("carol", "Add contact");
        waitFor("User ID|carol");
        press("OK");
        waitFor("Nickname|carol");
        enter("Ann", "OK");
        slow("Ann added");
        shown("Conversations|");
        options("Bobby", "Block");
        waitFor("Block Bobby?");
        press("OK");
        slow("bob blocked");
        shown("Conversations|");
        // carol's conversation is now listed under her new nickname Ann.
        options("Ann", "Delete");
        waitFor("Conversation deleted");
        assertEquals("Conversations|Bobby", text(shown("Conversations|")));
        menu();
    }

    @Test
    public void g_blockedListUnblocks() throws Exception {
        choose("Blocked contacts");
        waitFor("Blocked contacts|Bobby");
        press("Unblock");
        waitFor("Unblock Bobby?");
        press("OK");
        slow("bob unblocked");
        assertEquals("Blocked contacts", text(shown("Blocked contacts")));
        menu();
    }

    @Test
    public void h_watchAlertsWhenOffline() throws Exception {
        // Bobby is both subscribed and blocked-then-unblocked by now; the toggling checks that the
        // alert can be switched on and off before it is left on.
        choose("Contacts");
        waitFor("Contacts|Ann|Bobby");
        options("Bobby", "Status alert");
        waitFor("Status alert on");
        shown("Contacts|");
        options("Bobby", "Stop status alert");
        waitFor("Status alert off");
        shown("Contacts|");
        options("Bobby", "Status alert");
        waitFor("Status alert on");
        // bob's session ending must raise the alert naming Bobby as offline.
        bob.request("OR", "");
        slow("Bobby\nStatus: offline");
        // A new peer brings bob back online for the sort test, and carol's session is ended so she
        // is offline.
        bob = new Peer(server, "bob", "banana");
        carol.request("OR", "");
        shown("Contacts|");
        menu();
    }

    @Test
    public void i_sortOnlineFirst() throws Exception {
        choose("Settings");
        waitFor("Sort order");
        choose("Sort order");
        waitFor("Online first");
        choose("Online first");
        waitFor("Saved");
        shown("Settings|");
        menu();
        // Waits up to 30 s, 600 polls of 50 ms, until the roster has bob enabled and carol not, so
        // the online-first order is decided.
        for (int i = 0; i < 600 && !(RosterScreen.isEnabled("bob") && !RosterScreen.isEnabled("carol")); i++) {
            Thread.sleep(50);
        }
        choose("Contacts");
        // Online first puts Bobby above Ann, and his row carries icon 4.
        List list = (List) waitFor("Contacts|Bobby|Ann");
        assertSame(WvImSession.getIcon((short) 4), list.getImage(0));
    }

    @Test
    public void j_removeAndChatWithAddress() throws Exception {
        options("Ann", "Remove");
        waitFor("Remove Ann?");
        press("OK");
        slow("carol removed");
        waitFor("Contacts|Bobby");
        options("Bobby", "Chat with address");
        waitFor("User ID");
        enter("carol", "OK");
        // A chat with an address that is not a contact is titled by the plain ID, and "Add to
        // contacts" starts the add with that ID filled in.
        waitFor("carol|null");
        press("Add to contacts");
        waitFor("User ID|carol");
    }
}
