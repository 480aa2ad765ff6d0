/*
 * Manages a group chat's member list, the steps to create a group, and inviting contacts to it,
 * keeping per-group records in ChatListForm stores under the "GRPS." and "INVI." prefixes. With an
 * empty groupPath, showScreen starts creation. handleResult takes the group name (ACTION_EDIT),
 * then the user's screen name (ACTION_SET_NAME), and sends the create request. On success,
 * onServerReply records membership and opens a ChatScreen. Otherwise the list shows the stored
 * entries, and its menu leads to a sorted contact pick and an invite text, or to removing the
 * selected entry.
 */
package unnamed;

import com.nokia.mid.appl.wvim2.IMClient;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class GroupScreen extends BaseScreen {

    /**
     * Action codes handed to each PromptScreen and to enqueueRequest. handleResult and
     * onServerReply compare against them in independent if blocks, so all six values must stay
     * distinct.
     */
    private int ACTION_EDIT = 0;

    private int ACTION_SET_NAME = 1;
    private int ACTION_SELECT_MEMBER = 2;
    private int ACTION_ADD_MEMBER = 3;
    private int ACTION_CLOSE = 4;
    private int ACTION_MENU = 5;
    private Command addCommand;
    /**
     * Group address used as the key of the membership store and as the target of every group
     * request. An empty value means the group is yet to be created, and ACTION_EDIT sets it from
     * the entered name.
     */
    private String groupPath;
    private String screenName;
    private String groupTitle;
    /**
     * Roster key picked under ACTION_SELECT_MEMBER, read later by ACTION_ADD_MEMBER as the single
     * invitee.
     */
    private String selectedMember;
    private List memberList;
    /**
     * Sized to WvImSession.maxContacts and filled by RosterScreen.sortKeys each time the contact
     * pick is opened.
     */
    private int[] contactSlots;

    /**
     * Case-sensitive substring test: true whenever WvImSession.userName occurs anywhere in the
     * address.
     */
    public static boolean isOwnGroup(String address) {
        return address.indexOf(WvImSession.userName) >= 0;
    }

    /**
     * Invite stores hold the two records written by setInvites: index 0 is the owner and index 1
     * is the target. An absent store gives an empty string.
     */
    public static String getInviteOwner(String storageKey) {
        String[] data = splitInvite(storageKey);
        return data != null ? data[0] : "";
    }

    public static String getInviteTarget(String storageKey) {
        String[] data = splitInvite(storageKey);
        return data != null ? data[1] : "";
    }

    public static void clearInvites(String storageKey) {
        ChatListForm.deleteStore(storageKey, "INVI.");
    }

    /**
     * Clearing first leaves the store with just these two records, the owner written before the
     * target.
     */
    public static void setInvites(String storageKey, String owner, String target) {
        clearInvites(storageKey);
        ChatListForm.writeRecord(storageKey, owner, "INVI.");
        ChatListForm.writeRecord(storageKey, target, "INVI.");
    }

    private static String[] splitInvite(String storageKey) {
        return ChatListForm.readRecords(storageKey, "INVI.");
    }

    /**
     * The last record is the user's own screen name in the group. An absent or empty store gives
     * WvImSession.userName.
     */
    public static String getScreenName(String storageKey) {
        String[] data = splitGroups(storageKey);
        if (data == null || data.length <= 0) {
            return WvImSession.userName;
        }
        return data[data.length - 1];
    }

    /**
     * Returns true when the caller may append groupName, meaning no store exists or the name did
     * not match the last entry. Names compare case-insensitively. For example, with entries [Bob,
     * alice, Me], "ALICE" makes the loop write Me and then Bob, and the method returns true. With
     * "me", the last entry matches, so it is still written and false comes back.
     */
    public static boolean removeFromGroup(String storageKey, String groupName) {
        String[] data = splitGroups(storageKey);
        if (data == null) {
            return true;
        }
        boolean success = true;
        // The store is deleted before the loop, so any entry the loop does not write back is gone.
        ChatListForm.deleteStore(storageKey, "GRPS.");
        String groupNameLower = groupName.toLowerCase();
        // Rewrite the store, dropping matching entries except the last one
        for (int i = data.length - 1; i >= 0; i--) {
            boolean write = false;
            if (!data[i].toLowerCase().equals(groupNameLower)) {
                write = true;
            } else if (i == data.length - 1) {
                write = true;
                success = false;
            }
            if (write) {
                ChatListForm.writeRecord(storageKey, data[i], "GRPS.");
            }
        }
        return success;

    }

    /**
     * When startNew is false, the name is written only if removeFromGroup allows it. A name equal
     * to the last entry is therefore kept once and not added a second time.
     */
    public static void setGroupMembership(String storageKey, String groupName, boolean startNew) {
        boolean write = true;
        if (startNew) {
            ChatListForm.deleteStore(storageKey, "GRPS.");
        } else {
            write = removeFromGroup(storageKey, groupName);
        }
        if (write) {
            ChatListForm.writeRecord(storageKey, groupName, "GRPS.");
        }
    }

    private static String[] splitGroups(String address) {
        return ChatListForm.readRecords(address, "GRPS.");
    }

    /**
     * A null title becomes empty, so the group-name re-prompt and buildCreateGroup always get a
     * string.
     */
    public GroupScreen(IMClient owner, ScreenHost parent, String groupPath, String groupTitle) {
        super(owner, parent);
        this.groupPath = groupPath;
        this.groupTitle = groupTitle;
        if (this.groupTitle == null) {
            this.groupTitle = "";
        }
        this.contactSlots = new int[WvImSession.maxContacts];
        this.addCommand = new Command(Messages.getString(98), Command.SCREEN, 2);
        this.backCommand = new Command(Messages.getString(92), Command.BACK, 2);
    }

    /**
     * Called on every showScreen, so the list is rebuilt from the current GRPS store each time. A
     * null groupPath gives an empty list with no add command.
     */
    protected void buildScreen() {
        this.screen = WvImSession.createList(Messages.getString(50), null, this.backCommand, this);
        this.memberList = (List) this.screen;
        if (this.groupPath == null) {
            return;
        }
        String[] data = splitGroups(this.groupPath);
        this.memberList.addCommand(this.addCommand);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                this.memberList.append(data[i], null);
            }
        }
    }

    /**
     * When groupPath is empty, the list built above is not shown. Creation begins instead with a
     * group-name prompt whose answer returns as ACTION_EDIT.
     */
    public void showScreen() {
        buildScreen();
        if (WvImSession.isEmpty(this.groupPath)) {
            PromptScreen prompt = new PromptScreen(this.client, this);
            prompt.showTextInput(Messages.getString(118), null, Messages.getString(97), TextField.URL, 10, false, null, this.ACTION_EDIT, false, true);
            prompt.showScreen();
            return;
        }
        this.display.setCurrent(getDisplayable());
    }

    @Override // unnamed.BaseScreen
    public void commandAction(Command cmd, Displayable d) {
        this.storage.resetPollInterval();
        if (this.memberList != null) {
            // The selection is captured before dispatch. On an empty list it is -1, which limits
            // the menu below to its first entry.
            this.selectedIndex = this.memberList.getSelectedIndex();
        }
        if (cmd == this.backCommand) {
			IMClient.messageScreen = null;
			this.parent.showScreen();
            return;
        }
        if (cmd == this.addCommand || cmd == List.SELECT_COMMAND) {
            PromptScreen prompt = new PromptScreen(this.client, this);
            String[] list = {Messages.getString(61), Messages.getString(60)};
            // Only the first entry is offered unless it is the user's group and a member is selected.
            // Index 1 is removal in the ACTION_MENU handler.
            if (!isOwnGroup(this.groupPath) || this.selectedIndex == -1) {
                list = new String[]{Messages.getString(61)};
            }
            prompt.showList(Messages.getString(50), list, 0, false, this.ACTION_MENU, false, null);
            prompt.showScreen();
        }
    }

    /**
     * Each PromptScreen calls this with the action code it was given, and ok false means the user
     * backed out. One call runs only the block whose code matches.
     */
    public void handleResult(String value, int index, int actionCode, boolean ok) {
        if (actionCode == this.ACTION_ADD_MEMBER) {
            if (ok && value != null) {
                String[] members = {this.selectedMember};
                // The invite carries the entered text, the one picked member and screenName.
                String data = WvImSession.buildInviteRequest(this.groupPath, value, members, this.screenName);
                this.client.session.enqueueRequest(data, this, this.ACTION_ADD_MEMBER, false);
                String byeText = Messages.getString(67, new String[]{RosterScreen.getTitle(this.selectedMember)});
                // A notice built from message 67 and the invitee's title is passed to
                // ChatListForm.deliverMessage for this group.
                ChatListForm.deliverMessage(this.groupPath, byeText, "");
            } else {
                showScreen();
            }
            // Polling was turned off when the PromptScreen was built, so it is switched back on
            // here.
            WvImSession.setPollEnabled(true);
        }
        if (actionCode == this.ACTION_EDIT) {
            if (ok && value != null) {
                this.groupTitle = value;
                // groupPath is set before the create request so onServerReply records
                // membership under it.
                this.groupPath = WvImSession.buildListAddress(value, false);
                PromptScreen prompt = new PromptScreen(this.client, this);
                String defValue = WvImSession.getScreenName();
                prompt.showTextInput(WvImSession.getResource(31), defValue, Messages.getString(97, null), TextField.URL, 20, false, null, this.ACTION_SET_NAME, false, true);
                prompt.showScreen();
            } else {
                this.parent.showScreen();
            }
        }
        if (actionCode == this.ACTION_SET_NAME) {
            if (ok && value != null) {
                this.screenName = value;
                if (WvImSession.isEmpty(this.screenName)) {
                    this.screenName = WvImSession.userName;
                }
                String data2 = WvImSession.buildCreateGroup(this.groupPath, this.screenName, this.groupTitle);
                // Tagged ACTION_EDIT so onServerReply treats the reply as group creation. The
                // waiting form stays up until then.
                this.client.session.enqueueRequest(data2, this, this.ACTION_EDIT, true);
                this.display.setCurrent(WvImSession.createTextForm("", "", Messages.getString(105), null, this));
                WvImSession.setPollEnabled(true);
            } else {
                // Backing out of the screen-name prompt returns to the group-name prompt,
                // pre-filled with the last title.
                PromptScreen prompt2 = new PromptScreen(this.client, this);
                prompt2.showTextInput(Messages.getString(118), this.groupTitle, Messages.getString(97), TextField.URL, 10, false, null, this.ACTION_EDIT, false, true);
                prompt2.showScreen();
            }
        }
        if (actionCode == this.ACTION_SELECT_MEMBER) {
            if (ok && value != null) {
                // index is a position in the sorted names, and contactSlots maps it back to a roster
                // key. The array must not be re-sorted between showing the list and the pick.
                this.selectedMember = RosterScreen.keyAt(this.contactSlots[index]);
                // When sameUser matches against WvImSession.userName, no invite prompt is shown and
                // the list returns.
                if (!WvImSession.sameUser(WvImSession.userName, this.selectedMember)) {
                    PromptScreen prompt3 = new PromptScreen(this.client, this);
                    prompt3.showTextInput(Messages.getString(120), null, Messages.getString(104), TextField.ANY, 100, true, Messages.getString(110), this.ACTION_ADD_MEMBER, true, false);
                    prompt3.showScreen();
                } else {
                    showScreen();
                }
            } else {
                showScreen();
            }
            WvImSession.setPollEnabled(true);
        }
        if (actionCode == this.ACTION_MENU) {
            if (ok) {
                if (index == 0) {
                    PromptScreen prompt4 = new PromptScreen(this.client, this);
                    // sortKeys fills contactSlots and returns how many slots are valid. names[i]
                    // is the title at contactSlots[i], so list position i matches slot i.
                    int count = RosterScreen.sortKeys(this.contactSlots);
                    String[] names = new String[count];
                    for (int i = 0; i < count; i++) {
                        names[i] = RosterScreen.getTitleAt(this.contactSlots[i]);
                    }
                    prompt4.showList(WvImSession.getResource(3), names, 0, false, this.ACTION_SELECT_MEMBER, false, null);
                    prompt4.showScreen();
                } else {
                    // Removal uses the list's current selection. The local store is updated before
                    // sending, and the request has no listener for its reply. The last entry, the
                    // own name, stays stored, so no removal is sent for it.
                    String name = this.memberList.getString(this.memberList.getSelectedIndex());
                    boolean removed = removeFromGroup(this.groupPath, name);
                    String data3 = WvImSession.buildRemoveUser(this.groupPath, name);
                    if (removed) {
                        this.client.session.enqueueRequest(data3, null, 0, false);
                    }
                    // The confirmation appears whether or not the removal request was sent.
                    Alert alert = WvImSession.createAlert(Messages.getString(60), AlertType.CONFIRMATION);
                    this.display.setCurrent(alert, getDisplayable());
                }
            } else {
                showScreen();
            }
        }
    }

    @Override // unnamed.BaseScreen
    public void onServerReply(boolean replied, MessageParser packet, int actionCode) {
        if (replied) {
            String status = packet.getStatus();
            // The numeric code only picks the message text. Whether the reply failed is decided by
            // isSuccessCode on the raw status.
            int code = WvImSession.parseIntOr(status, 200);
            if (!WvImSession.isSuccessCode(status)) {
                if (actionCode == this.ACTION_EDIT || actionCode == this.ACTION_ADD_MEMBER) {
                    // A failed create shows message 14 and the alert returns to the parent. A
                    // failed invite shows message 17 and returns to a new ChatScreen on the group.
                    // For example, an invite failing with 405 switches to message 21 and still
                    // returns to the chat.
                    int messageId = 14;
                    ScreenHost screen = this.parent;
                    if (actionCode == this.ACTION_ADD_MEMBER) {
                        messageId = 17;
                        screen = new ChatScreen(this.client, this.client, this.groupPath, RosterScreen.getTitle(this.groupPath));
                    }
                    switch (code) {
                        case 403:
                        case 405:
                        case 501:
                        case 505:
                        case 506:
                            messageId = 21;
                            break;
                        default:
                            break;
                    }
                    Alert alert = WvImSession.createAlert(Messages.getString(messageId, new String[]{status}), AlertType.ERROR);
                    this.display.setCurrent(alert, screen.getDisplayable());
                    return;
                }
                showError();
                return;
            }
            if (actionCode == this.ACTION_EDIT) {
                // Membership is recorded only after success. startNew leaves screenName as the
                // store's only entry.
                setGroupMembership(this.groupPath, this.screenName, true);
                ChatScreen chat = new ChatScreen(this.client, this.client, this.groupPath, RosterScreen.getTitle(this.groupPath));
                Alert alert2 = WvImSession.createAlert(Messages.getString(3), AlertType.CONFIRMATION);
                this.display.setCurrent(alert2, chat.getDisplayable());
                return;
            }
            // Success for any other code, such as ACTION_ADD_MEMBER, needs no further step.
            return;
        }
        showError();
    }
}
