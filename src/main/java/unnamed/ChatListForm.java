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
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Form for managing the saved chat transcript list and opening individual histories.
public class ChatListForm extends BaseScreen {
	private List chatList;
	private String selectedJid;
	private Command closeCommand, openCommand, joinCommand, rejectCommand, optionsCommand;
	// list row actions used by input and confirmation prompts.
	private int optionOpen = 0, optionDelete = 1, optionAddContact = 2, optionBlock = 3;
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
		closeCommand = new Command(Messages.getString(94), Command.EXIT, 2);
		openCommand = new Command(Messages.getString(100), Command.OK, 2);
		joinCommand = new Command(Messages.getString(90), Command.OK, 2);
		rejectCommand = new Command(Messages.getString(101), Command.EXIT, 2);
		optionsCommand = new Command(Messages.getString(103), Command.SCREEN, 2);
		current = this;
	}

	// Builds the chat list from stored record boxes.
	private void loadChats() {
		int i = 0;
		boolean hasRows = false;
		screen = WvImSession.createList(WvImSession.getResource(33), null, backCommand, this);
		chatList = (List) screen;
		String[] stores = RecordStore.listRecordStores();
		// With no stores at all the list stays empty and storeNames stays null.
		if (stores == null) {
			return;
		}
		storeNames = new String[stores.length];
		while (stores.length > i) {
			String store = stores[i];
			// "INVI." has the same length as "CHAT.", so this cut yields the address for both
			// kinds of store.
			String address = RosterScreen.normalize(store.substring("CHAT.".length()));
			String title = RosterScreen.getTitle(address);
			if (store.startsWith("CHAT.")) {
				hasRows = true;
				if (isInOpenList(address)) {
					// append returns the new row index, so storeNames[row] always names the store
					// behind that row. Icon 1 marks chats in openChats, and icon 2 marks the rest.
					storeNames[chatList.append(title, WvImSession.getIcon((short) 1))] = store;
				} else {
					storeNames[chatList.append(title, WvImSession.getIcon((short) 2))] = store;
				}
			} else if (store.startsWith("INVI.")) {
				hasRows = true;
				storeNames[chatList.append(title, WvImSession.getIcon((short) 3))] = store;
			}
			++i;
		}
		// The options command is offered only when at least one chat or invitation row exists.
		if (hasRows) {
			screen.addCommand(optionsCommand);
		}
	}

	// Handles the close, open, join, reject and options commands.
	public void commandAction(Command command, Displayable displayable) {
		PromptScreen promptScreen;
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
		if (command == closeCommand) {
			showScreen();
		}
		if (command == rejectCommand) {
			// The invite id is read before clearInvites drops it. After that the GRPS store is
			// removed and a refusal is sent.
			String inviteId = GroupScreen.getInviteTarget(selectedJid);
			GroupScreen.clearInvites(selectedJid);
			ChatListForm.deleteStore(selectedJid, "GRPS.");
			client.session.enqueueRequest(WvImSession.buildInviteResponse(selectedJid, inviteId, WvImSession.userAddress, false), null, 0,
					false);
			display.setCurrent(WvImSession.createAlert(Messages.getString(7), AlertType.CONFIRMATION), getDisplayable());
		}
		if (command == joinCommand) {
			visible = false;
			String screenName = WvImSession.getScreenName();
			promptScreen = new PromptScreen(client, this);
			promptScreen.showTextInput(WvImSession.getResource(31), screenName, Messages.getString(97, null), TextField.URL, 20, false, null, 0,
					false, true);
			promptScreen.showScreen();
		}
		if (command == openCommand) {
			String title = RosterScreen.getTitle(selectedJid);
			ChatScreen chatScreen = new ChatScreen(client, this, selectedJid, title);
			visible = false;
			chatScreen.showScreen();
		}
		if (command == optionsCommand) {
			promptScreen = new PromptScreen(client, this);
			String address = RosterScreen.normalize(storeNames[selectedIndex].substring("CHAT.".length()));
			String title = RosterScreen.getTitle(address);
			// Group addresses get only the first two options, while contacts also
			// get two roster options.
			String[] options = address.indexOf('/') >= 0 ? (new String[] { Messages.getString(100), Messages.getString(113) })
					: (new String[] {
							Messages.getString(100),
							Messages.getString(113),
							WvImSession.getResource(20),
							WvImSession.getResource(19) });
			promptScreen.showList(title, options, 0, false, 1, false, null);
			promptScreen.showScreen();
		}
		if (command == List.SELECT_COMMAND) {
			openSelected();
		}
	}

	// Opens the selected chat, or shows the selected invitation.
	private void openSelected() {
		String store = storeNames[selectedIndex];
		String address = RosterScreen.normalize(store.substring("CHAT.".length()));
		String title = RosterScreen.getTitle(address);
		// Invitation rows open the invite form with the stored owner text, and other rows open the
		// transcript.
		if (store.startsWith("INVI.")) {
			showInvitation(address, GroupScreen.getInviteOwner(address));
		} else {
			ChatScreen chatScreen = new ChatScreen(client, this, address, title);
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
	public void showMessageNotice(String address, String sender) {
		// Notices with no sender name are dropped.
		if (WvImSession.isEmpty(sender)) {
			return;
		}
		// The notice interrupts only when this list is showing. Its close command reopens the list,
		// and open opens the chat.
		if (visible) {
			Form form = WvImSession.createTextForm(Messages.getString(74), "", Messages.getString(88, new String[] { sender }),
					closeCommand, this);
			form.addCommand(openCommand);
			display.setCurrent(form);
			selectedJid = address;
			// Cleared so that a further message does not replace this form.
			visible = false;
		}
	}

	// Shows a group invitation with commands to decline or join.
	public void showInvitation(String group, String text) {
		// Afterwards screenState is 15 and visible is false, so later invitations are only stored
		// and not shown.
		if (client.screenState == 2 || visible) {
			Form form = WvImSession.createTextForm(Messages.getString(71), group, "\r\n" + text, rejectCommand, this);
			form.addCommand(joinCommand);
			display.setCurrent(form);
			selectedJid = group;
			client.screenState = 15;
			visible = false;
		}
	}

	// Handles prompt results.
	public void handleResult(String value, int index, int resultCode, boolean confirmed) {
		int i = 0;
		// Join path: the text entered is used as the name in the group. An empty entry falls
		// through to showScreen.
		if (confirmed && resultCode == 0 && !WvImSession.isEmpty(value)) {
			display.setCurrent(WvImSession.createTextForm("", "", Messages.getString(105), null, this));
			// Read before clearInvites below drops the invite data.
			String inviteId = GroupScreen.getInviteTarget(selectedJid);
			client.session.enqueueRequest(WvImSession.buildInviteResponse(selectedJid, inviteId, value, true), null, 0, false);
			client.session.enqueueRequest(WvImSession.buildJoinGroup(selectedJid, value), this, 0, true);
			GroupScreen.setGroupMembership(selectedJid, value, true);
			GroupScreen.clearInvites(selectedJid);
		} else if (confirmed && resultCode == 1) {
			String store = storeNames[selectedIndex];
			String address = RosterScreen.normalize(store.substring("CHAT.".length()));
			// i is 1 for group addresses, which contain '/'.
			i = address.indexOf('/') >= 0 ? 1 : 0;
			if (index == optionAddContact) {
				// An address already in the roster is refused before the add form opens.
				if (RosterScreen.hasKey(address)) {
					display.setCurrent(WvImSession.createAlert(WvImSession.getResource(22), AlertType.ERROR), getDisplayable());
				} else {
					visible = false;
					new ContactActionForm(client, this, (short) 4, address, "").showScreen();
				}
			} else if (index == optionBlock) {
				ContactActionForm contactActionForm = new ContactActionForm(client, this, (short) 1, address,
						RosterScreen.getTitle(address));
				visible = false;
				contactActionForm.showScreen();
			} else if (index == optionDelete) {
				// For an invitation row, this option only deletes the invitation store.
				if (store.startsWith("INVI.")) {
					deleteStore(address, "INVI.");
					showScreen();
				} else {
					String request;
					// Groups also get a server request and lose their GRPS store before the
					// transcript is deleted.
					if (i != 0) {
						if (GroupScreen.isOwnGroup(address)) {
							request = WvImSession.buildDeleteGroup(address);
							client.session.enqueueRequest(request, null, 0, false);
						} else {
							request = WvImSession.buildLeaveGroup(address);
							client.session.enqueueRequest(request, null, 0, false);
						}
						deleteStore(address, "GRPS.");
					}
					clearChat(address);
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
	public static void receiveInvitation(String sender, String inviteId, String group, String text) {
		// Null text is stored as empty.
		if (text == null) {
			text = "";
		}
		// Stored before the UA-mode check, so the invitation is kept even when no form is shown.
		GroupScreen.setInvites(group, inviteId, text);
		if (WvImSession.isUaMode()) {
			return;
		}
		if (current != null) {
			current.showInvitation(group, text);
		} else if (IMClient.screenState == 2) {
			ChatListForm chatListForm = new ChatListForm(WvImSession.client, WvImSession.client);
			chatListForm.showInvitation(group, text);
		}
		// This alert is never displayed; its type is used only to play the warning sound.
		Alert alert = new Alert(null);
		alert.setType(AlertType.WARNING);
		alert.getType().playSound(IMClient.display);
	}

	// Stores an incoming chat line and updates the open chat if active.
	public static boolean deliverMessage(String address, String text, String sender) {
		String name = null;
		String line = null;
		// Null sender prefixes the text with the contact's title, or with ">" when useShortPrefix
		// is set. Empty sender keeps the text as is, and any other value prefixes it as the
		// sender, e.g. "Ann" and "hi" give "Ann:hi".
		if (sender == null) {
			name = RosterScreen.getTitle(address);
			String prefix = WvImSession.useShortPrefix ? ">" : RosterScreen.getTitle(address) + ":";
			line = prefix + text;
		} else if (sender.equals("")) {
			line = text;
		} else {
			name = sender;
			line = sender + ":" + text;
		}
		boolean saved = true;
		ChatScreen chatScreen = IMClient.messageScreen;
		// When a chat for this sender is already open, the line goes straight to it. Nothing is
		// saved in that case and true is returned.
		if (chatScreen != null && WvImSession.sameUser(chatScreen.address, address)) {
			chatScreen.receiveMessage(address, line);
		} else {
			// Marked before saving, so the list shows this chat with icon 1.
			setOpen(address, true);
			saved = saveChatMessage(address, line);
			if (IMClient.rosterScreen != null) {
				IMClient.rosterScreen.refreshItem(address);
			}
			if (WvImSession.isUaMode()) {
				if (current != null && visible) {
					current.showScreen();
				}
				// In UA mode a visible list is only refreshed; no form or chat is opened.
				return saved;
			}
			ChatScreen chat;
			// When the menu flag is set, the chat opens at once and the flag is reset.
			if (IMClient.menuVisible) {
				IMClient.menuVisible = false;
				chat = new ChatScreen(IMClient.instance, IMClient.instance, address, RosterScreen.getTitle(address));
				visible = false;
				chat.showScreen();
			} else if (IMClient.screenState == 2 || visible) {
				if (current == null) {
					IMClient.showMessageNotice(address, name);
				} else {
					current.showMessageNotice(address, name);
				}
			}
		}
		Alert alert = new Alert(null);
		alert.setType(AlertType.WARNING);
		alert.getType().playSound(IMClient.display);
		return saved;
	}

	// Trims transcripts if needed, then appends a line to the contact's chat store.
	public static boolean saveChatMessage(String address, String line) {
		// Runs before every append, so each saved line first scans all stores.
		trimChatStores();
		return writeRecord(address, line, "CHAT.");
	}

	// Appends one UTF line to the store with the given prefix.
	public static synchronized boolean writeRecord(String address, String line,
			String prefix) {
		DataOutputStream dataOutputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] bytes = null;
		boolean written = false;
		// A null or empty address writes nothing and returns false.
		if (address != null && address.length() > 0 && address != line) {
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore(storeName(prefix, address), true);
				byteArrayOutputStream = new ByteArrayOutputStream();
				dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				// writeUTF adds a 2-byte length. Text over 65535 encoded bytes throws, the catch
				// swallows it, and the method returns false.
				dataOutputStream.writeUTF(line);
				bytes = byteArrayOutputStream.toByteArray();
				recordStore.addRecord(bytes, 0, bytes.length);
				written = true;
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
		return written;
	}

	// Deletes all chat, group and invitation stores.
	public static synchronized void clearAllStores() {
		// The open list is emptied even when no stores exist.
		openChats.removeAllElements();
		String[] stores = RecordStore.listRecordStores();
		if (stores == null) {
			return;
		}
		int i = 0;
		while (stores.length > i) {
			String store = stores[i];
			if (store.startsWith("CHAT.") || store.startsWith("GRPS.") || store.startsWith("INVI.")) {
				try {
					// A store whose delete fails, for example one still open, is skipped and the
					// loop continues.
					RecordStore.deleteRecordStore(store);
				} catch (RecordStoreException recordStoreException) {
				}
			}
			++i;
		}
	}

	// Checks whether the stores with the given prefix plus the extra size stay within the limit.
	public static boolean hasRoomFor(String prefix, int limit, int extra) {
		int i = 0;
		int total = 0;
		String[] stores = RecordStore.listRecordStores();
		if (stores == null) {
			// With no stores, anything fits.
			return true;
		}
		while (stores.length > i) {
			if (stores[i].startsWith(prefix)) {
				RecordStore recordStore = null;
				try {
					recordStore = RecordStore.openRecordStore(stores[i], false);
					total += recordStore.getSize();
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
		// and 200 with limit = 1000 fit extra = 200 but not extra = 300.
		if (total + extra > limit) {
			return false;
		}
		return true;
	}

	// Deletes the chat transcript of a contact.
	public static void clearChat(String address) {
		deleteStore(address, "CHAT.");
	}

	// Deletes the store with the given prefix for a contact.
	public static synchronized void deleteStore(String address, String prefix) {
		if (address != null && address.length() > 0) {
			try {
				RecordStore.deleteRecordStore(storeName(prefix, address));
			} catch (RecordStoreException recordStoreException) {
			}
		}
	}

	// Loads chat history and marks the transcript as open.
	public static synchronized String[] loadChatHistory(String address) {
		setOpen(address, false);
		return readRecords(address, "CHAT.");
	}

	// Returns the size of a contact's chat store, or 0.
	public static int getStoreSize(String address) {
		int size = 0;
		RecordStore recordStore = null;
		try {
			// Opened without create, so a missing store throws and the size stays 0.
			recordStore = RecordStore.openRecordStore(storeName("CHAT.", address), false);
			if (recordStore != null) {
				size = recordStore.getSize();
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
		return size;
	}

	// Rewrites the largest transcript when it or all transcripts together grow too big.
	public static synchronized void trimChatStores() {
		boolean overLimit = false;
		int largestSize = 0;
		int totalSize = 0;
		String largest = "";
		String[] stores = RecordStore.listRecordStores();
		if (stores == null) {
			return;
		}
		int i = 0;
		while (stores.length > i) {
			if (stores[i].startsWith("CHAT.")) {
				RecordStore recordStore = null;
				try {
					recordStore = RecordStore.openRecordStore(stores[i], false);
					totalSize += recordStore.getSize();
					// The flag is set only for a new largest store. A store over the limit that is
					// not the largest implies an earlier one already was, so the flag ends true whenever
					// any transcript exceeds maxChatSize.
					if (recordStore.getSize() > largestSize) {
						largestSize = recordStore.getSize();
						largest = stores[i];
						if (recordStore.getSize() > WvImSession.maxChatSize) {
							overLimit = true;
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
		if (!overLimit && totalSize + 300 <= WvImSession.maxActive) {
			return;
		}
		// largest already holds the full store name, so the prefix is empty. All lines are read
		// before the delete, and the store is rebuilt from them.
		String[] lines = ChatListForm.readRecords(largest, "");
		ChatListForm.deleteStore(largest, "");
		if (lines != null) {
			int counted = 0;
			int index = lines.length - 1;
			while (index > -1) {
				// Lines are walked from the last record back, and one is appended only after more
				// than 300 counted bytes have been passed. Each line counts as its UTF-8 length
				// plus 60. Example: with 40-byte lines counting 100 each, the last four are not
				// written back.
				if (counted > 300) {
					ChatListForm.writeRecord(largest, lines[index], "");
				}
				try {
					counted += lines[index].getBytes("UTF-8").length + 60;
				} catch (UnsupportedEncodingException unsupportedEncodingException) {
				}
				--index;
			}
		}
	}

	// Reads all lines of a store; null when it is missing or empty.
	public static synchronized String[] readRecords(String address, String prefix) {
		String[] lines = null;
		// A null or empty address gives null without opening anything.
		if (address == null || address.length() <= 0) {
			return lines;
		}
		RecordStore recordStore = null;
		try {
			// Without create, a missing store throws, and the catch leaves the result null.
			recordStore = RecordStore.openRecordStore(storeName(prefix, address), false);
			if (recordStore == null) {
				return null;
			}
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			int count = recordEnumeration.numRecords();
			// An existing but empty store also gives null, not an empty array.
			if (count == 0) {
				return null;
			}
			lines = new String[count];
			int index = 0;
			while (recordEnumeration.hasNextElement()) {
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(recordEnumeration.nextRecordId()));
				DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				// A read failure midway leaves the remaining entries null.
				lines[index] = dataInputStream.readUTF();
				++index;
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
		return lines;
	}

	// Checks whether a store with the given prefix exists for the contact.
	public static boolean storeExists(String address, String prefix) {
		RecordStore recordStore = null;
		try {
			if (address == null || address.length() <= 0) {
				return false;
			}
			recordStore = RecordStore.openRecordStore(storeName(prefix, address), false);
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
	public void onServerReply(boolean replied, MessageParser reply, int actionCode) {
		ScreenHost screenHost;
		String status = null;
		if (reply != null) {
			status = reply.getStatus();
		}
		// Handles the reply to the buildJoinGroup request sent from handleResult for selectedJid.
		if (replied && WvImSession.isSuccessCode(status)) {
			ChatScreen chatScreen = new ChatScreen(client, this, selectedJid, RosterScreen.getTitle(selectedJid));
			visible = false;
			display.setCurrent(WvImSession.createAlert(Messages.getString(4, new String[] { RosterScreen.getTitle(selectedJid) }),
					AlertType.CONFIRMATION), chatScreen.getDisplayable());
			String group = selectedJid;
			// JU entries, when present, are recorded as group members with the flag false; empty
			// names are skipped.
			Object joined = reply.getAttribute("JU");
			if (joined != null) {
				Vector vector = (Vector) joined;
				int i = vector.size() - 1;
				while (i >= 0) {
					String member = (String) vector.elementAt(i);
					if (!member.equals("")) {
						GroupScreen.setGroupMembership(group, member, false);
					}
					--i;
				}
			}
			String welcome = (String) reply.getAttribute("WT");
			// WT text is delivered with an empty sender, so it is stored without a prefix.
			if (welcome != null && !welcome.equals("")) {
				ChatListForm.deliverMessage(group, welcome, "");
			}
		} else {
			// The error alert returns to the current list instance when there is one, otherwise to
			// the parent.
			screenHost = current != null ? current : parent;
			display.setCurrent(WvImSession.createAlert(Messages.getString(18, new String[] { status }), AlertType.ERROR), screenHost
					.getDisplayable());
		}
	}

	// Builds a record store name from prefix and address, cut to 32 characters.
	private static String storeName(String prefix, String address) {
		String name = prefix + WvImSession.stripDomain(address);
		// MIDP limits record store names to 32 characters. Addresses that match up to the cut
		// therefore share one store.
		if (name.length() > 32) {
			name = name.substring(0, 32);
		}
		return name;
	}

	public static boolean isInOpenList(String address) {
		// Keyed by stripDomain, so addresses that differ only in the part it removes share one
		// entry.
		return openChats.contains(WvImSession.stripDomain(address));
	}

	public static void setOpen(String address, boolean open) {
		boolean listed = isInOpenList(address);
		String key = WvImSession.stripDomain(address);
		// Adds only when absent, so the vector never holds duplicates.
		if (open && !listed) {
			openChats.addElement(key);
		} else if (!open && listed) {
			openChats.removeElement(key);
		}
	}
}
