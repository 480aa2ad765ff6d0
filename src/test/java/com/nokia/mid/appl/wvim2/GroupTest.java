/*
 * Drives group chats end to end: alice creates a group, invites and removes bob, accepts and
 * rejects bob's invitations, and finally deletes the conversations. The tests run in name order on
 * one logged-in phone, and bob's peer plays the other side by sending requests and reading what
 * alice's phone sent him. Screens change late and alerts come and go, so the helpers retry
 * commands and wait out alerts rather than acting at once.
 */
package com.nokia.mid.appl.wvim2;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import imstub.ImServer;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatListForm;
import unnamed.Peer;

/** Groups: alice on the phone, bob as the peer; alice's contact list holds Bob. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupTest {
    static ImServer server;
    static Peer bob;

    @BeforeClass
    public static void up() throws Exception {
        server = new ImServer(0, 0, "stubs/users.txt");
        server.start();
        // Prepares alice's contact list on the server with Bob in it, then ends that session so
        // the phone can log in as alice.
        Peer alice = new Peer(server, "alice", "apple");
        alice.request("CL", "CL=wv:alice/~IM1.0_subscriptions-1 CP=((DE,T))");
        alice.request("LM", "CL=wv:alice/~IM1.0_subscriptions-1 AN=((Bob,wv:bob))");
        alice.request("OR", "");
        start(server.getHttpPort(), server.getSmsPort());
        logIn("Local HTTP", "alice", "apple");
        slow("Create group");
        Thread.sleep(4000); // the log-in's last replies show the menu again
        bob = new Peer(server, "bob", "banana");
    }

    /** Presses the command once a screen offers it, after any alert has gone. */
    static void pressOn(String label) throws Exception {
        // Sleeps while an alert is up, otherwise tries the press and retries every 50 ms. The
        // counter advances on every pass but is only checked after a failed press, which is
        // rethrown at the 600th pass.
        for (int i = 0;; i++) {
            if (current() instanceof Alert) {
                Thread.sleep(500);
                continue;
            }
            try {
                press(label);
                return;
            } catch (AssertionError e) {
                if (i == 600) throw e;
                Thread.sleep(50);
            }
        }
    }

    static void members(String shown) throws Exception {
        Thread.sleep(1000); // a chat that just got a line is brought back to front after its text is set
        // Opens the member list of the chat now showing; the expected text lists members after the
        // title.
        pressOn("Group members");
        assertEquals("Group members" + shown, text(waitFor("Group members")));
    }

    @Test
    public void a_createInviteChatRemove() throws Exception {
        choose("Create group");
        waitFor("Group name");
        enter("Party", "OK");
        assertEquals("Screen name|alice", text(waitFor("Screen name")));
        press("OK");
        slow("Group created");
        // A new group lists only its creator.
        members("|alice");
        press("Add");
        waitFor("Invite contact");
        choose("Invite contact");
        waitFor("Bob");
        choose("Bob");
        waitFor("Invitation message");
        enter("come along", "Send");
        waitFor("Invitation sent");
        // bob receives the invitation with the typed message.
        assertEquals("come along", bob.waitFor("IU").getAttribute("IR"));
        bob.request("UI", "II=1 AC=T");
        bob.request("JG", "GI=wv:alice/party SN=((bobby,wv:alice/party))");
        pressOn("Back");
        // Group notices are added to the chat newest first.
        slow("bobby joined\nBob accepted the invitation\nInvitation sent to Bob");
        bob.request("SM", "GI=wv:alice/party MC=hello");
        slow("bobby:hello");
        Thread.sleep(1000); // the chat is brought back to front after its text is set
        press("Write");
        waitFor("bobby:hello|");
        enter("hi all", "Send");
        assertEquals("hi all", bob.waitFor("NM").getAttribute("MC"));
        bob.request("LU", "GI=wv:alice/party");
        slow("bobby left");
        // After bobby leaves, only alice is listed again.
        members("|alice");
        press("Back");
        waitFor("bobby left");
        bob.request("JG", "GI=wv:alice/party SN=((bobby,wv:alice/party))");
        slow("bobby joined\nbobby left");
        members("|bobby|alice");
        select("alice"); // the own name stays in the group: no removal is sent for it
        press("Add");
        waitFor("Remove member");
        choose("Remove member");
        // Choosing Remove member on the own name leaves the list unchanged.
        waitFor("Group members|bobby|alice");
        select("bobby");
        press("Add");
        // In the own group a member can be invited or removed, unlike in someone else's group
        // below.
        assertEquals("Group members|Invite contact|Remove member", text(waitFor("Invite contact")));
        choose("Remove member");
        // The removal reaches bob's peer as a message with status 403.
        assertEquals("403", bob.waitFor("UL").getStatus());
        slow("Group members|alice");
        String joined = "GI=wv:alice/party SN=((bobby,wv:alice/party))";
        // When bob joins again only alice is reported as joined, which shows bobby is no longer a
        // member.
        assertEquals("[alice]", bob.request("JG", joined).get(0).getAttribute("JU").toString());
        bob.request("LU", "GI=wv:alice/party");
    }

    @Test
    public void b_acceptOrRejectInvitation() throws Exception {
        // Leaves the group chat and the conversation that held it, back to the conversations list.
        pressOn("Back");
        waitFor("alice/party");
        pressOn("Back");
        waitFor("Conversations");
        bob.request("CG", "GI=wv:bob/club GP=((NM,Club),(TO,Club)) JG=T SN=((bobby,wv:bob/club))");
        bob.request("IR", "II=7 IT=GR UI=(wv:alice) GI=wv:bob/club IR=\"join us\"");
        assertEquals("Group invitation|bob/club\r\njoin us", text(slow("Group invitation")));
        press("Join");
        assertEquals("Screen name|alice", text(waitFor("Screen name")));
        press("OK");
        // Joining opens the chat, showing the group's topic as its first line.
        assertEquals("bob/club|nullClub\n", text(slow("bob/club|")));
        // bob sees the acceptance and alice's join.
        assertEquals("T", bob.waitFor("RI").getAttribute("AC"));
        assertEquals("[alice]", bob.waitFor("GG").getAttribute("JU").toString());
        members("|bobby|alice");
        press("Add");
        // In a group owned by someone else only inviting is offered.
        assertEquals("Group members|Invite contact", text(waitFor("Invite contact")));
        press("Back");
        waitFor("Group members|bobby|alice");
        press("Back");
        waitFor("nullClub");
        bob.request("CG", "GI=wv:bob/den GP=((NM,Den),(TO,Den)) JG=T SN=((bobby,wv:bob/den))");
        bob.request("IR", "II=8 IT=GR UI=(wv:alice) GI=wv:bob/den IR=\"or here\"");
        while (!ChatListForm.storeExists("bob/den", "INVI.")) {
            Thread.sleep(100); // kept, not shown, while the chat is up
        }
        press("Back");
        // The pending invitation is listed among the conversations.
        assertEquals("Conversations|alice/party|bob/den|bob/club", text(waitFor("bob/den")));
        choose("bob/den");
        assertEquals("Group invitation|bob/den\r\nor here", text(waitFor("Group invitation")));
        press("Reject");
        waitFor("Invitation rejected");
        assertEquals("F", bob.waitFor("RI").getAttribute("AC"));
    }

    @Test
    public void c_refusedCreateAndDeleteConversations() throws Exception {
        // The rejected invitation is gone from the list, leaving the two joined groups.
        assertEquals("Conversations|alice/party|bob/club", text(waitFor("Conversations|")));
        press("Back");
        waitFor("Create group");
        choose("Create group");
        waitFor("Group name");
        enter("Party", "OK");
        waitFor("Screen name");
        press("OK");
        // The server refuses to create the group again, and the refusal code is shown.
        slow("Group not created (801)");
        // Counts the stored lines of the group's conversation so the loop below can wait for bob's
        // join notice to be added.
        int lines = ChatListForm.readRecords("alice/party", "CHAT.").length;
        bob.request("JG", "GI=wv:alice/party SN=((bobby,wv:alice/party))");
        while (ChatListForm.readRecords("alice/party", "CHAT.").length == lines) {
            Thread.sleep(200); // the notice is kept in the conversation
        }
        while (current() instanceof Alert) {
            Thread.sleep(200); // the alert goes back to the menu
        }
        choose("Conversations");
        waitFor("Conversations|alice");
        delete("alice/party", "Conversations|bob/club");
        // Deleting the own group reaches bob with status 800.
        assertEquals("800", bob.waitFor("UL").getStatus());
        delete("bob/club", "Conversations");
        // Deleting a joined group makes alice leave it, which bob sees.
        assertEquals("[alice]", bob.waitFor("GG").getAttribute("LU").toString());
    }

    /** Deletes the conversation through its options, and sees the list left. */
    static void delete(String entry, String left) throws Exception {
        // Selects the entry, waits out the alert after deleting, then checks the remaining list
        // exactly.
        select(entry);
        press("Options");
        waitFor("Delete");
        choose("Delete");
        slow("Conversation deleted");
        while (current() instanceof Alert) {
            Thread.sleep(200);
        }
        assertEquals(left, text(waitFor(left)));
    }
}
