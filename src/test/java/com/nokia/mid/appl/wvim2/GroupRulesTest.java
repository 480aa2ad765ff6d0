/*
 * Checks the record-store rules of groups directly, without a server: the member list kept newest
 * first with the own name last, the latest invitation per group, and which groups count as the
 * user's own. The phone is only started so record stores are available, and the user name is set
 * by hand because own-name and own-group checks compare against it.
 */
package com.nokia.mid.appl.wvim2;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChatListForm;
import unnamed.GroupScreen;
import unnamed.WvImSession;

/** The group stores in RMS (newest record first) and the own-group rule. */
public class GroupRulesTest {

    @BeforeClass
    public static void startForRecordStores() throws Exception {
        // Ports 1 and 1 are given with no server started, as no test here logs in.
        Phone.start(1, 1);
        Phone.waitFor("Select profile");
        WvImSession.userName = "alice";
    }

    /**
     * Joins the group's records in stored order, newest first, or returns null when the group has
     * no store.
     */
    static String members(String group) {
        String[] all = ChatListForm.readRecords(group, "GRPS.");
        return all == null ? null : String.join(",", all);
    }

    @Test
    public void membershipKeepsOwnNameLastAndEachMemberOnce() {
        String g = "alice/rules";
        assertTrue(GroupScreen.removeFromGroup(g, "bob"));
        assertEquals("alice", GroupScreen.getScreenName(g));
        GroupScreen.setGroupMembership(g, "alice", true);
        GroupScreen.setGroupMembership(g, "bob", false);
        GroupScreen.setGroupMembership(g, "carol", false);
        // New members go in front, while the own name stays last.
        assertEquals("carol,bob,alice", members(g));
        GroupScreen.setGroupMembership(g, "Bob", false);
        // "Bob" replaces "bob" at the front rather than being added beside it, while "ALICE" is
        // taken as the own name and changes nothing.
        assertEquals("Bob,carol,alice", members(g));
        GroupScreen.setGroupMembership(g, "ALICE", false);
        assertEquals("Bob,carol,alice", members(g));
        assertTrue(GroupScreen.removeFromGroup(g, "CAROL"));
        // The own name cannot be removed, which is reported as false.
        assertFalse(GroupScreen.removeFromGroup(g, "alice"));
        assertEquals("Bob,alice", members(g));
        assertEquals("alice", GroupScreen.getScreenName(g));
        // Adding with the flag set leaves only that name in the store.
        GroupScreen.setGroupMembership(g, "ally", true);
        assertEquals("ally", members(g));
    }

    @Test
    public void invitationGivesItsTextAndIdUntilCleared() {
        String g = "bob/rules";
        // Without an invitation both getters give the empty string.
        assertEquals("", GroupScreen.getInviteOwner(g));
        GroupScreen.setInvites(g, "7", "join us");
        GroupScreen.setInvites(g, "8", "or here");
        // A second invitation replaces the first: getInviteOwner gives its text and
        // getInviteTarget its ID.
        assertEquals("or here", GroupScreen.getInviteOwner(g));
        assertEquals("8", GroupScreen.getInviteTarget(g));
        GroupScreen.clearInvites(g);
        assertEquals("", GroupScreen.getInviteTarget(g));
    }

    @Test
    public void ownGroupsAreThoseUnderTheOwnId() {
        assertTrue(GroupScreen.isOwnGroup("alice/party"));
        assertFalse(GroupScreen.isOwnGroup("bob/club"));
    }
}
