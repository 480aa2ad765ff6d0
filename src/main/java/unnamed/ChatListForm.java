package unnamed;

import com.nokia.mid.appl.wvim2.IMClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Form for managing the saved chat transcript list and opening individual histories.
public class ChatListForm extends BaseScreen {
	private List chatList;
	private String selectedJid;
	private Command viewCommand, detailsCommand, addCommand, removeCommand, clearHistoryCommand;
	// list row actions used by input and confirmation prompts.
	private int actionNone = 0, actionAccept = 1, actionBlock = 2, actionRemove = 3;
	private String[] storeNames;
	/**
	 * This is static, so every instance shares it. It is true only while a list built by
	 * buildScreen is on screen, and each switch away from the list clears it.
	 */
	private static boolean visible = false;
	/**
	 * Holds the last instance built or prepared. Static callers such as notifyUser and
	 * deliverMessage route their forms through it, and the back command clears it.
	 */
	private static ChatListForm current;
	/**
	 * Holds stripped addresses whose chats got lines saved since their history was last loaded.
	 * The vector starts with room for 2 and grows by 1.
	 */
	private static Vector openChats = new Vector(2, 1);

	// Creates conversation browser with chat history commands.
	public ChatListForm(IMClient owner, ScreenHost parent) {
		super(owner, parent);
		backCommand = new Command(Messages.getString(92), Command.BACK, 2);
		viewCommand = new Command(Messages.getString(94), Command.EXIT, 2);
		detailsCommand = new Command(Messages.getString(100), Command.OK, 2);
		addCommand = new Command(Messages.getString(90), Command.OK, 2);
		removeCommand = new Command(Messages.getString(101), Command.EXIT, 2);
		clearHistoryCommand = new Command(Messages.getString(103), Command.SCREEN, 2);
		current = this;
	}

	// Builds the chat list from stored record boxes.
	private void loadChats() {
		int i = 0;
		boolean bl = false;
		screen = WvImSession.createList(WvImSession.getResource(33), null, backCommand, this);
		chatList = (List) screen;
		String[] strings = RecordStore.listRecordStores();
		// With no stores at all the list stays empty and storeNames stays null.
		if (strings == null) {
			return;
		}
		storeNames = new String[strings.length];
		while (strings.length > i) {
			String string = strings[i];
			// "INVI." has the same length as "CHAT.", so this cut yields the address for both
			// kinds of store.
			String string2 = RosterScreen.normalize(string.substring("CHAT.".length()));
			String string3 = RosterScreen.getTitle(string2);
			if (string.startsWith("CHAT.")) {
				bl = true;
				if (isInOpenList(string2)) {
					// append returns the new row index, so storeNames[row] always names the store
					// behind that row. Icon 1 marks chats in openChats, and icon 2 marks the rest.
					storeNames[chatList.append(string3, WvImSession.getIcon((short) 1))] = string;
				} else {
					storeNames[chatList.append(string3, WvImSession.getIcon((short) 2))] = string;
				}
			} else if (string.startsWith("INVI.")) {
				bl = true;
				storeNames[chatList.append(string3, WvImSession.getIcon((short) 3))] = string;
			}
			++i;
		}
		// The clear command is offered only when at least one chat or invitation row exists.
		if (bl) {
			screen.addCommand(clearHistoryCommand);
		}
	}

	// Handles open, invitation, clear, remove, and add chat actions.
	public void commandAction(Command command, Displayable displayable) {
		PromptScreen promptScreen;
		String string;
		storage.resetPollInterval();
		if (chatList != null) {
			// The index is refreshed before any branch, so later prompt callbacks act on the row
			// chosen here.
			selectedIndex = chatList.getSelectedIndex();
		}
		if (command == backCommand) {
			visible = false;
			current = null;
			parent.showScreen();
		}
		if (command == viewCommand) {
			showScreen();
		}
		if (command == removeCommand) {
			// The invite target is read before clearInvites drops it. After that the GRPS store is
			// removed and a refusal is sent.
			String string2 = GroupScreen.getInviteTarget(selectedJid);
			GroupScreen.clearInvites(selectedJid);
			ChatListForm.deleteStore(selectedJid, "GRPS.");
			client.session.enqueueRequest(WvImSession.buildInviteResponse(selectedJid, string2, WvImSession.userAddress, false), null, 0,
					false);
			display.setCurrent(WvImSession.createAlert(Messages.getString(7), AlertType.CONFIRMATION), getDisplayable());
		}
		if (command == addCommand) {
			visible = false;
			String string3 = WvImSession.getScreenName();
			promptScreen = new PromptScreen(client, this);
			promptScreen.showTextInput(WvImSession.getResource(31), string3, Messages.getString(97, null), 4, 20, false, null, 0,
					false, true);
			promptScreen.showScreen();
		}
		if (command == detailsCommand) {
			string = RosterScreen.getTitle(selectedJid);
			ChatScreen chatScreen = new ChatScreen(client, this, selectedJid, string);
			visible = false;
			chatScreen.showScreen();
		}
		if (command == clearHistoryCommand) {
			promptScreen = new PromptScreen(client, this);
			String string4 = null;
			string = RosterScreen.normalize(storeNames[selectedIndex].substring("CHAT.".length()));
			string4 = RosterScreen.getTitle(string);
			// Char 47 is '/'. Group addresses get only the first two options, while contacts also
			// get two roster options.
			String[] stringArray = string.indexOf(47) >= 0 ? (new String[] { Messages.getString(100), Messages.getString(113) })
					: (new String[] {
							Messages.getString(100),
							Messages.getString(113),
							WvImSession.getResource(20),
							WvImSession.getResource(19) });
			promptScreen.showList(string4, stringArray, 0, false, 1, false, null);
			promptScreen.showScreen();
		}
		if (command == List.SELECT_COMMAND) {
			openSelected();
		}
	}

	// Opens the selected chat, or shows the selected invitation.
	private void openSelected() {
		String string = storeNames[selectedIndex];
		String string2 = RosterScreen.normalize(string.substring("CHAT.".length()));
		String string3 = RosterScreen.getTitle(string2);
		// Invitation rows open the invite form with the stored owner text, and other rows open the
		// transcript.
		if (string.startsWith("INVI.")) {
			showInvitation(string2, GroupScreen.getInviteOwner(string2));
		} else {
			ChatScreen chatScreen = new ChatScreen(client, this, string2, string3);
			visible = false;
			chatScreen.showScreen();
		}
	}

	// Builds the list and registers this screen as the visible chat list.
	protected void buildScreen() {
		loadChats();
		visible = true;
		current = this;
	}

	// Shows a new message notice while the chat list is visible.
	public void showInviteForm(String string, String string2) {
		// Notices with no sender name are dropped.
		if (WvImSession.isEmpty(string2)) {
			return;
		}
		// The notice interrupts only when this list is showing. Its view command reopens the list,
		// and details opens the chat.
		if (visible) {
			Form form = WvImSession.createTextForm(Messages.getString(74), "", Messages.getString(88, new String[] { string2 }),
					viewCommand, this);
			form.addCommand(detailsCommand);
			display.setCurrent(form);
			selectedJid = string;
			// Cleared so that a further message does not replace this form.
			visible = false;
		}
	}

	// Shows a group invitation with commands to decline or join.
	public void showInvitation(String string, String string2) {
		// Afterwards screenState is 15 and visible is false, so later invitations are only stored
		// and not shown.
		if (client.screenState == 2 || visible) {
			Form form = WvImSession.createTextForm(Messages.getString(71), string, "\r\n" + string2, removeCommand, this);
			form.addCommand(addCommand);
			display.setCurrent(form);
			selectedJid = string;
			client.screenState = 15;
			visible = false;
		}
	}

	// Handles prompt results.
	public void handleResult(String string, int id, int selection, boolean back) {
		int i = 0;
		// Join path: the text entered is used as the name in the group. An empty entry falls
		// through to showScreen.
		if (back && selection == 0 && !WvImSession.isEmpty(string)) {
			display.setCurrent(WvImSession.createTextForm("", "", Messages.getString(105), null, this));
			// Read before clearInvites below drops the invite data.
			String string2 = GroupScreen.getInviteTarget(selectedJid);
			client.session.enqueueRequest(WvImSession.buildInviteResponse(selectedJid, string2, string, true), null, 0, false);
			client.session.enqueueRequest(WvImSession.buildJoinGroup(selectedJid, string), this, 0, true);
			GroupScreen.setGroupMembership(selectedJid, string, true);
			GroupScreen.clearInvites(selectedJid);
		} else if (back && selection == 1) {
			String string2 = storeNames[selectedIndex];
			String string3 = RosterScreen.normalize(string2.substring("CHAT.".length()));
			// i is 1 for group addresses, which contain '/'.
			i = string3.indexOf(47) >= 0 ? 1 : 0;
			if (id == actionBlock) {
				// An address already in the roster is refused before the add form opens.
				if (RosterScreen.hasKey(string3)) {
					display.setCurrent(WvImSession.createAlert(WvImSession.getResource(22), AlertType.ERROR), getDisplayable());
				} else {
					visible = false;
					new ContactActionForm(client, this, (short) 4, string3, "").showScreen();
				}
			} else if (id == actionRemove) {
				ContactActionForm contactActionForm = new ContactActionForm(client, this, (short) 1, string3,
						RosterScreen.getTitle(string3));
				visible = false;
				contactActionForm.showScreen();
			} else if (id == actionAccept) {
				// For an invitation row, this option only deletes the invitation store.
				if (string2.startsWith("INVI.")) {
					deleteStore(string3, "INVI.");
					showScreen();
				} else {
					String string4;
					// Groups also get a server request and lose their GRPS store before the
					// transcript is deleted.
					if (i != 0) {
						if (GroupScreen.isNestedGroup(string3)) {
							string4 = WvImSession.buildDeleteGroup(string3);
							client.session.enqueueRequest(string4, null, 0, false);
						} else {
							string4 = WvImSession.buildLeaveGroup(string3);
							client.session.enqueueRequest(string4, null, 0, false);
						}
						deleteStore(string3, "GRPS.");
					}
					clearChat(string3);
					display.setCurrent(
							WvImSession.createAlert(Messages.getString(2), AlertType.CONFIRMATION),
							getDisplayable());
				}
			} else {
				openSelected();
			}
		} else {
			showScreen();
		}
	}

	// Stores an incoming conference invitation.
	public static void notifyUser(String string, String string2, String string3, String string4) {
		// Null text is stored as empty.
		if (string4 == null) {
			string4 = "";
		}
		// Stored before the UA-mode check, so the invitation is kept even when no form is shown.
		GroupScreen.setInvites(string3, string2, string4);
		if (WvImSession.isUaMode()) {
			return;
		}
		if (current != null) {
			current.showInvitation(string3, string4);
		} else if (IMClient.screenState == 2) {
			ChatListForm chatListForm = new ChatListForm(WvImSession.client, WvImSession.client);
			chatListForm.showInvitation(string3, string4);
		}
		// This alert is never displayed; its type is used only to play the warning sound.
		Alert alert = new Alert(null);
		alert.setType(AlertType.WARNING);
		alert.getType().playSound(IMClient.display);
	}

	// Stores an incoming chat line and updates the open chat if active.
	public static boolean deliverMessage(String string, String string2, String string3) {
		Object object = null;
		String string4 = null;
		Object object2 = null;
		// Null string3 prefixes the text with the contact's title, or with ">" when showChannels
		// is set. Empty string3 keeps the text as is, and any other value prefixes it as the
		// sender, e.g. "Ann" and "hi" give "Ann:hi".
		if (string3 == null) {
			string4 = RosterScreen.getTitle(string);
			String string5 = WvImSession.useShortPrefix ? ">" : RosterScreen.getTitle(string) + ":";
			object2 = string5 + string2;
		} else if (string3.equals("")) {
			object2 = string2;
		} else {
			string4 = string3;
			object2 = string3 + ":" + string2;
		}
		boolean bl = true;
		ChatScreen chatScreen = IMClient.messageScreen;
		// When a chat for this sender is already open, the line goes straight to it. Nothing is
		// saved in that case and true is returned.
		if (chatScreen != null && WvImSession.sameUser(chatScreen.address, string)) {
			chatScreen.receiveMessage(string, (String) object2);
		} else {
			// Marked before saving, so the list shows this chat with icon 1.
			setOpen(string, true);
			bl = saveChatMessage(string, (String) object2);
			if (IMClient.rosterScreen != null) {
				IMClient.rosterScreen.refreshItem(string);
			}
			if (WvImSession.isUaMode()) {
				if (current != null && visible) {
					current.showScreen();
				}
				// In UA mode a visible list is only refreshed; no form or chat is opened.
				return bl;
			}
			ChatScreen chatScreen2;
			// When the menu flag is set, the chat opens at once and the flag is reset.
			if (IMClient.menuVisible) {
				IMClient.menuVisible = false;
				chatScreen2 = new ChatScreen(IMClient.instance, IMClient.instance, string, RosterScreen.getTitle(string));
				visible = false;
				chatScreen2.showScreen();
			} else if (IMClient.screenState == 2 || visible) {
				if (current == null) {
					IMClient.showMessageNotice(string, string4);
				} else {
					current.showInviteForm(string, string4);
				}
			}
		}
		Alert alert = new Alert(null);
		alert.setType(AlertType.WARNING);
		alert.getType().playSound(IMClient.display);
		return bl;
	}

	// Trims transcripts if needed, then appends a line to the contact's chat store.
	public static boolean saveChatMessage(String string, String string2) {
		// Runs before every append, so each saved line first scans all stores.
		trimChatStores();
		return writeRecord(string, string2, "CHAT.");
	}

	// Appends one UTF line to the store with the given prefix.
	public static synchronized boolean writeRecord(String string, String string2,
			String string3) {
		DataOutputStream dataOutputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] byArray = null;
		boolean bl = false;
		// A null or empty address writes nothing and returns false.
		if (string != null && string.length() > 0 && string != string2) {
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore(storeName(string3, string), true);
				byteArrayOutputStream = new ByteArrayOutputStream();
				dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				// writeUTF adds a 2-byte length. Text over 65535 encoded bytes throws, the catch
				// swallows it, and the method returns false.
				dataOutputStream.writeUTF(string2);
				byArray = byteArrayOutputStream.toByteArray();
				recordStore.addRecord(byArray, 0, byArray.length);
				bl = true;
				byteArrayOutputStream.close();
				dataOutputStream.close();
				dataOutputStream = null;
				byteArrayOutputStream = null;
			} catch (Exception exception) {
			} finally {
				try {
					// If opening failed, recordStore is null and the resulting exception is
					// swallowed here.
					recordStore.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}
		return bl;
	}

	// Deletes all chat, group and invitation stores.
	public static synchronized void clearAllStores() {
		// The open list is emptied even when no stores exist.
		openChats.removeAllElements();
		String[] stringArray = RecordStore.listRecordStores();
		if (stringArray == null) {
			return;
		}
		int i = 0;
		while (stringArray.length > i) {
			String string = stringArray[i];
			if (string.startsWith("CHAT.") || string.startsWith("GRPS.") || string.startsWith("INVI.")) {
				try {
					// A store whose delete fails, for example one still open, is skipped and the
					// loop continues.
					RecordStore.deleteRecordStore(string);
				} catch (RecordStoreException recordStoreException) {
				}
			}
			++i;
		}
	}

	// Checks whether the stores with the given prefix plus the extra size stay within the limit.
	public static boolean hasRoomFor(String string, int n2, int n3) {
		int i = 0;
		int n4 = 0;
		String[] stringArray = RecordStore.listRecordStores();
		if (stringArray == null) {
			// With no stores, anything fits.
			return true;
		}
		while (stringArray.length > i) {
			if (stringArray[i].startsWith(string)) {
				RecordStore recordStore = null;
				try {
					recordStore = RecordStore.openRecordStore(stringArray[i], false);
					n4 += recordStore.getSize();
				} catch (Exception exception) {
				} finally {
					try {
						recordStore.closeRecordStore();
					} catch (Exception ignored) {
					}
				}
			}
			++i;
		}
		// Stores that fail to open count as 0, and an exact fit is allowed. Example: stores of 600
		// and 200 with n2 = 1000 fit n3 = 200 but not n3 = 300.
		if (n4 + n3 > n2) {
			return false;
		}
		return true;
	}

	// Deletes the chat transcript of a contact.
	public static void clearChat(String string) {
		deleteStore(string, "CHAT.");
	}

	// Deletes the store with the given prefix for a contact.
	public static synchronized void deleteStore(String string, String string2) {
		if (string != null && string.length() > 0) {
			try {
				RecordStore.deleteRecordStore(storeName(string2, string));
			} catch (RecordStoreException recordStoreException) {
			}
		}
	}

	// Loads chat history and marks the transcript as open.
	public static synchronized String[] loadChatHistory(String string) {
		setOpen(string, false);
		return readRecords(string, "CHAT.");
	}

	// Returns the size of a contact's chat store, or 0.
	public static int getStoreSize(String string) {
		int n2 = 0;
		RecordStore recordStore = null;
		try {
			// Opened without create, so a missing store throws and the size stays 0.
			recordStore = RecordStore.openRecordStore(storeName("CHAT.", string), false);
			if (recordStore != null) {
				n2 = recordStore.getSize();
			}
		} catch (Exception exception) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException recordStoreException) {
			}
		}
		return n2;
	}

	// Rewrites the largest transcript when it or all transcripts together grow too big.
	public static synchronized void trimChatStores() {
		boolean bl = false;
		int n2 = 0;
		int n3 = 0;
		String string = "";
		String[] stringArray = RecordStore.listRecordStores();
		if (stringArray == null) {
			return;
		}
		int i = 0;
		while (stringArray.length > i) {
			if (stringArray[i].startsWith("CHAT.")) {
				RecordStore recordStore = null;
				try {
					recordStore = RecordStore.openRecordStore(stringArray[i], false);
					n3 += recordStore.getSize();
					// The flag is set only for a new largest store. A store over the limit that is
					// not the largest implies an earlier one already was, so bl ends true whenever
					// any transcript exceeds maxChatSize.
					if (recordStore.getSize() > n2) {
						n2 = recordStore.getSize();
						string = stringArray[i];
						if (recordStore.getSize() > WvImSession.maxChatSize) {
							bl = true;
						}
					}
				} catch (Exception exception) {
				} finally {
					try {
						recordStore.closeRecordStore();
					} catch (Exception ignored) {
					}
				}
			}
			++i;
		}
		// Nothing is rewritten while no transcript exceeds maxChatSize and the total plus 300
		// stays within maxActive. Example: with maxActive 5000, a total of 4700 is left alone, but
		// 4701 triggers a rewrite.
		if (!bl && n3 + 300 <= WvImSession.maxActive) {
			return;
		}
		// string already holds the full store name, so the prefix is empty. All lines are read
		// before the delete, and the store is rebuilt from them.
		String[] stringArray2 = ChatListForm.readRecords(string, "");
		ChatListForm.deleteStore(string, "");
		if (stringArray2 != null) {
			int n4 = 0;
			int i2 = stringArray2.length - 1;
			while (i2 > -1) {
				// Lines are walked from the last record back, and one is appended only after more
				// than 300 counted bytes have been passed. Each line counts as its UTF-8 length
				// plus 60. Example: with 40-byte lines counting 100 each, the last four are not
				// written back.
				if (n4 > 300) {
					ChatListForm.writeRecord(string, stringArray2[i2], "");
				}
				try {
					n4 += stringArray2[i2].getBytes("UTF-8").length + 60;
				} catch (UnsupportedEncodingException unsupportedEncodingException) {
				}
				--i2;
			}
		}
	}

	// Reads all lines of a store; null when it is missing or empty.
	public static synchronized String[] readRecords(String string, String string2) {
		String[] stringArray = null;
		// A null or empty address gives null without opening anything.
		if (string == null || string.length() <= 0) {
			return stringArray;
		}
		RecordStore recordStore = null;
		try {
			// Without create, a missing store throws, and the catch leaves the result null.
			recordStore = RecordStore.openRecordStore(storeName(string2, string), false);
			if (recordStore == null) {
				return null;
			}
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			int n2 = recordEnumeration.numRecords();
			// An existing but empty store also gives null, not an empty array.
			if (n2 == 0) {
				return null;
			}
			stringArray = new String[n2];
			int n3 = 0;
			while (recordEnumeration.hasNextElement()) {
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(recordEnumeration.nextRecordId()));
				DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				// A read failure midway leaves the remaining entries null.
				stringArray[n3] = dataInputStream.readUTF();
				++n3;
			}
		} catch (Exception exception) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException recordStoreException) {
			}
		}
		return stringArray;
	}

	// Checks whether a store with the given prefix exists for the contact.
	public static boolean storeExists(String string, String string2) {
		RecordStore recordStore = null;
		try {
			if (string == null || string.length() <= 0) {
				return false;
			}
			recordStore = RecordStore.openRecordStore(storeName(string2, string), false);
			// A missing store throws here, so the catch returns false.
			return recordStore != null;
		} catch (Exception ignored) {
			return false;
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException recordStoreException) {
			}
		}
	}

	// Handles the reply to a group join request.
	public void onServerReply(boolean bl, MessageParser messageParser, int n2) {
		ScreenHost screenHost;
		String string = null;
		if (messageParser != null) {
			string = messageParser.getStatus();
		}
		// Handles the reply to the buildJoinGroup request sent from handleResult for selectedJid.
		if (bl && WvImSession.isSuccessCode(string)) {
			ChatScreen chatScreen = new ChatScreen(client, this, selectedJid, RosterScreen.getTitle(selectedJid));
			visible = false;
			display.setCurrent(WvImSession.createAlert(Messages.getString(4, new String[] { RosterScreen.getTitle(selectedJid) }),
					AlertType.CONFIRMATION), chatScreen.getDisplayable());
			String string2 = selectedJid;
			// JU entries, when present, are recorded as group members with the flag false; empty
			// names are skipped.
			Object obj = messageParser.getAttribute("JU");
			if (obj != null) {
				Vector vector = (Vector) obj;
				int i = vector.size() - 1;
				while (i >= 0) {
					String string3 = (String) vector.elementAt(i);
					if (!string3.equals("")) {
						GroupScreen.setGroupMembership(string2, string3, false);
					}
					--i;
				}
			}
			String string4 = (String) messageParser.getAttribute("WT");
			// WT text is delivered with an empty sender, so it is stored without a prefix.
			if (string4 != null && !string4.equals("")) {
				ChatListForm.deliverMessage(string2, string4, "");
			}
		} else {
			// The error alert returns to the current list instance when there is one, otherwise to
			// the parent.
			screenHost = current != null ? current : parent;
			display.setCurrent(WvImSession.createAlert(Messages.getString(18, new String[] { string }), AlertType.ERROR), screenHost
					.getDisplayable());
		}
	}

	// Builds a record store name from prefix and address, cut to 32 characters.
	private static String storeName(String string, String string2) {
		String string3 = string + WvImSession.stripDomain(string2);
		// MIDP limits record store names to 32 characters. Addresses that match up to the cut
		// therefore share one store.
		if (string3.length() > 32) {
			string3 = string3.substring(0, 32);
		}
		return string3;
	}

	public static boolean isInOpenList(String string) {
		// Keyed by stripDomain, so addresses that differ only in the part it removes share one
		// entry.
		return openChats.contains(WvImSession.stripDomain(string));
	}

	public static void setOpen(String string, boolean bl) {
		boolean bl2 = isInOpenList(string);
		String string2 = WvImSession.stripDomain(string);
		// Adds only when absent, so the vector never holds duplicates.
		if (bl && !bl2) {
			openChats.addElement(string2);
		} else if (!bl && bl2) {
			openChats.removeElement(string2);
		}
	}
}
