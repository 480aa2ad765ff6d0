/*
 * Shows a list of a contact's stored groups and runs the add, invite and group-removal steps as a
 * chain of prompts. Static helpers keep per-contact records under two headers through
 * ChatListScreen's record functions, and group changes delete the whole store and write it back.
 * Each prompt returns its action code to onInput, which moves on to the next step: nickname
 * (ACTION_EDIT), then a second text (ACTION_ADD), then a request sent under ACTION_EDIT whose
 * reply onServerReply handles. The fields contactId, nickname, inputText and selectedItem carry
 * values from one step to the next.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Contact screen for adding a contact, managing its groups and sending invites.
 **/
public class ContactScreen
	extends BaseScreen
{
	/**
	 * Header for the two invisibility values kept for each contact.
	 */
	private static final String HEADER_INVISIBLE = "INVI.";
	/**
	 * Header for a contact's group names; getGroupName treats the last record read as the current
	 * group.
	 */
	private static final String HEADER_GROUPS = "GRPS.";
	/**
	 * Action codes passed to prompts and send calls and returned to onInput and onServerReply; a
	 * send under ACTION_EDIT is the add-contact request.
	 */
	private int ACTION_EDIT = 0;
	private int ACTION_ADD = 1;
	private int ACTION_REMOVE = 2;
	private int ACTION_INVITE = 3;
	private int ACTION_DELETE = 4;
	private int ACTION_MENU = 5;
	/**
	 * Index of the first menu item, the contact picker; also used as the preselected row of every
	 * list this screen shows.
	 */
	private final int defaultIndex = 0;
	private final int altIndex = 1;
	private String contactId;
	private String nickname;
	private String inputText;
	private String selectedItem;
	/**
	 * Filled by sortedIndices in the menu step, so that row n of the contact picker maps to
	 * itemIndexes[n] when ACTION_REMOVE comes back.
	 */
	private int[] itemIndexes;
	private javax.microedition.lcdui.List groupList;
	private javax.microedition.lcdui.Command openCommand;

	/**
		 * Checks for group separators in a contact ID.
		 */
	public static boolean containsSeparator(String contact)
	{
		// A separator at position 0 also counts, because indexOf returns 0 there.
		return (contact.indexOf(AppUtil.SEPARATOR) >= 0);
	}	
	/**
	 * Gets the first stored invisibility value.
	 **/
	public static String getInvisibleFirst(String contact)
	{
		String[] items = splitInvisible(contact);
		// Without stored records the result is the empty string.
		if (items != null) return items[0];
		return "";
	}
	/**
	 * Gets the second stored invisibility value.
	 **/
	public static String getInvisibleSecond(String contact)
	{
		String[] items = splitInvisible(contact);
		if (items != null) return items[1];
		return "";
	}
	/**
	 * Clears the invisibility settings from a contact.
	 **/
	public static void clearInvisible(String contact)
	{
		ChatListScreen.deleteStore(contact, HEADER_INVISIBLE);
	}
	/**
	 * Replaces the stored invisibility values with the given two.
	 **/
	public static void setInvisible(String contact, String first, String second)
	{
		// Clearing first means the store holds only these two values, not these added to earlier
		// ones.
		clearInvisible(contact);
		ChatListScreen.writeRecord(contact, first, HEADER_INVISIBLE);
		ChatListScreen.writeRecord(contact, second, HEADER_INVISIBLE);
	}
	/**
	 * Reads the stored invisibility values for a contact.
	 **/
	private static String[] splitInvisible(String contact)
	{
		return ChatListScreen.readRecords(contact, HEADER_INVISIBLE);
	}
	/**
	 * Gets the last stored group name for a contact, or the separator if there is none.
	 */
	public static String getGroupName(String contact)
	{
		// The separator is returned when there are no records or the array is empty.
		String name = AppUtil.SEPARATOR;
		String[] parts = splitGroup(contact);
		if (parts != null)
			if (parts.length > 0)
				name = parts[parts.length - 1];
		return name;
	}
	/**
	 * Removes a group from a contact's stored groups, unless it is the last stored one.
	 * @return False if the group is the last stored one.
	 */
	public static boolean removeFromGroup(String contact, String group)
	{
		boolean isAny = true;
		// Null groups means nothing is deleted or written, and the result is true.
		String[] groups = splitGroup(contact);
		if (groups != null)
		{
			// The whole store is dropped, and every kept group is written back one by one from the
			// last index down. The match ignores case. Example: groups A, B, C with group "b"
			// writes C and then A and returns true. With group "c", C is the last entry, so it is
			// written anyway and the result is false.
			ChatListScreen.deleteStore(contact, HEADER_GROUPS);
			String target = group.toLowerCase();
			String current;
			for (int i = groups.length - 1; i >= 0; i--)
			{
				boolean write = false;
				current = groups[i].toLowerCase();
				if (!current.equals(target))
					write = true;
				else if (i == groups.length - 1)
				{
					write = true;
					isAny = false;
				}
				if (write)
					ChatListScreen.writeRecord(contact, groups[i], HEADER_GROUPS);
			}
		}
		return isAny;
	}
	/**
	 * Stores a group for a given ID; with resetFirst all other groups are dropped.
	 */
	public static void setGroup(String contact, String group, boolean resetFirst)
	{
		// With resetFirst the store ends up holding only this group. Otherwise earlier copies are
		// removed, and when the group was already last, removeFromGroup keeps it and returns
		// false, so it is not written twice.
		boolean accept = true;
		if (resetFirst)
			ChatListScreen.deleteStore(contact, HEADER_GROUPS);
		else
			accept = removeFromGroup(contact, group);
		if (accept)
			ChatListScreen.writeRecord(contact, group, HEADER_GROUPS);
	}
	/**
	 * Reads the stored group names for a contact.
	 */
	private static String[] splitGroup(String contact)
	{
		return ChatListScreen.readRecords(contact, HEADER_GROUPS);
	}
	public ContactScreen(com.nokia.mid.appl.wvim3.IMClient client, ScreenCallback parent, String currentId, String currentName)
	{
		super(client, parent);
		this.contactId = currentId;
		this.nickname = currentName;
		// A null name becomes "" so that the later prompts and buildRequest always get a string.
		if (nickname == null)
			nickname = "";
		itemIndexes = new int[AppUtil.MAX_CONTACTS];
		openCommand = new javax.microedition.lcdui.Command(Strings.get(98), javax.microedition.lcdui.Command.SCREEN, 2);
		backCommand = new javax.microedition.lcdui.Command(Strings.get(92), javax.microedition.lcdui.Command.BACK, 2);
	}
	protected void buildScreen()
	{
		// The list is created again on each call, so groupList always refers to the list on
		// screen. With a null contactId it stays empty.
		screen = AppUtil.newList(Strings.get(50), null, backCommand, this);
		groupList = (List) screen;
		if (contactId == null) return;
		String[] groups = splitGroup(contactId);
		if (groups != null)
		{
			for (int i = 0; i < groups.length; i++)
				groupList.append(groups[i], null);
		}
	}
	public void restoreDisplay()
	{
		// Runs first so that groupList exists even when the nickname prompt is shown instead of
		// the list.
		buildScreen();
		if (AppUtil.isBlank(contactId))
		{
			InputScreen input = new InputScreen(client, this);
			input.showTextPrompt(Strings.get(117), null, Strings.get(97), 4, 10, false, null, ACTION_EDIT, false, true);
			input.restoreDisplay();
		}
		else
			display.setCurrent(getDisplayable());
	}
	public void commandAction(Command commandReceived, Displayable screenSource)
	{
		helper.setSubTask();
		// Saved so that getDisplayable reselects the row after a rebuild; it is -1 when the list
		// is empty.
		if (groupList != null) selectedIndex = groupList.getSelectedIndex();
		if (commandReceived == backCommand)
		{
			client.sendScreen = null;
			parent.restoreDisplay();
			return;
		}
		if ((commandReceived == openCommand) || (commandReceived == List.SELECT_COMMAND))
		{
			InputScreen input = new InputScreen(client, this);
			String[] items = null;
			// The second item (remove from group) is offered only when contactId has a separator
			// and a row is selected, so index 1 can reach the menu step only in that case.
			if ((!containsSeparator(contactId)) || (selectedIndex == -1))
			{
				items = new String[] 
				{ Strings.get(61)};
			}
			else
			{
				items = new String[] 
				{ Strings.get(61), Strings.get(60)};
			}
			input.showList(Strings.get(50), items, defaultIndex, false, ACTION_MENU, false, null);
			input.restoreDisplay();
		}
	}
	public void onInput(String textEntered, int index, int verb, boolean acceptAction)
	{
		if (verb == ACTION_INVITE)
		{
			// The invite names the contact picked in the ACTION_REMOVE step and is sent under
			// ACTION_INVITE, so a failure reply opens that contact's chat with an error. The local
			// note goes into contactId's conversation.
			if (acceptAction && (textEntered != null))
			{
				String ids[] = 
				{ selectedItem};
				String query = AppUtil.buildInvite(contactId, textEntered, ids, inputText);
				client.session.send(query, this, ACTION_INVITE, false);
				String message;
				message = Strings.format(67, new String[] 
				{ ContactListScreen.getLabel(selectedItem)}
				);
				ChatListScreen.handleIncoming(contactId, message, "");
			}
			else
				restoreDisplay();
			// Runs on both accept and cancel.
			AppUtil.setBusy(true);
		}
		if (verb == ACTION_EDIT)
		{
			if (acceptAction && (textEntered != null))
			{
				// nickname keeps the raw text while contactId gets the normalized form. The next
				// prompt is prefilled with a new request id, holds up to 20 characters and returns
				// as ACTION_ADD.
				nickname = textEntered;
				contactId = AppUtil.normalizeId(textEntered, false);
				String query = AppUtil.newRequestId();
				InputScreen input = new InputScreen(client, this);
				input.showTextPrompt(AppUtil.titleFor(31), query, Strings.format(97, null), 4, 20, false, null, ACTION_ADD, false, true);
				input.restoreDisplay();
			}
			else
				parent.restoreDisplay();
		}
		if (verb == ACTION_ADD)
		{
			if (acceptAction && (textEntered != null))
			{
				inputText = textEntered;
				// A blank answer becomes the separator, so the group stored after the reply is
				// never blank.
				if (AppUtil.isBlank(inputText))
					inputText = AppUtil.SEPARATOR;
				String query = AppUtil.buildRequest(contactId, inputText, nickname);
				// Sent under ACTION_EDIT so that the reply stores inputText as the only group and
				// opens the chat. Cancel goes back to the nickname prompt with the nickname filled
				// in.
				client.session.send(query, this, ACTION_EDIT, true);
				display.setCurrent(AppUtil.alert("", "", Strings.get(105), null, this));
				AppUtil.setBusy(true);
			}
			else
			{
				InputScreen input = new InputScreen(client, this);
				input.showTextPrompt(Strings.get(117), nickname, Strings.get(97), 4, 10, false, null, ACTION_EDIT, false, true);
				input.restoreDisplay();
			}
		}
		if (verb == ACTION_REMOVE)
		{
			if (acceptAction && (textEntered != null))
			{
				// index is the picker row, and itemIndexes turns it into the contact position.
				// Keys that contain the separator get no invite and only show the group list
				// again.
				selectedItem = ContactListScreen.keyAt(itemIndexes[index]);
				if (AppUtil.containsText(AppUtil.SEPARATOR, selectedItem))
					restoreDisplay();
				else
				{
					InputScreen input = new InputScreen(client, this);
					// This prompt allows up to 100 characters and returns as ACTION_INVITE.
					input.showTextPrompt(Strings.get(119), null, Strings.get(104), 0, 100, true, Strings.get(110), ACTION_INVITE, true, false);
					input.restoreDisplay();
				}
			}
			else
				restoreDisplay();
			AppUtil.setBusy(true);
		}
		if (verb == ACTION_MENU)
		{
			if (acceptAction)
			{
				if (index == defaultIndex)
				{
					InputScreen input = new InputScreen(client, this);
					// Options are built in itemIndexes order, so the row chosen later maps back
					// through the same array.
					int count = ContactListScreen.sortedIndices(itemIndexes);
					String[] options = new String[count];
					for (int n = 0; n < count; n++)
						options[n] = ContactListScreen.nameAt(itemIndexes[n]);
					input.showList(AppUtil.titleFor(3), options, defaultIndex, false, ACTION_REMOVE, false, null);
					input.restoreDisplay();
				}
				else
				{
					// This is the remove-group item, so a row was selected when the menu opened.
					String text = groupList.getString(groupList.getSelectedIndex());
					// The local store is updated before the request is sent. A null callback means
					// no onServerReply follows. The last stored group stays, so no removal is sent for it.
					boolean removed = removeFromGroup(contactId, text);
					String query = AppUtil.buildRemove(contactId, text);
					if (removed)
						client.session.send(query, null, 0, false);
					display.setCurrent(AppUtil.alert(Strings.get(60), AlertType.CONFIRMATION), getDisplayable());
				}
			}
			else
				restoreDisplay();
		}
	}
	public void onServerReply(boolean success, ProtocolMessage reply, int verb)
	{
		// A failed exchange always ends in the generic error alert.
		if (success)
		{
			String status = reply.getStatusText();
			int statusCode = AppUtil.parseStatus(status, 200);
			// An OK reply to anything other than ACTION_EDIT does nothing.
			if (AppUtil.isOk(status))
			{
				if (verb == ACTION_EDIT)
				{
					ChatScreen chat;
					setGroup(contactId, inputText, true);
					chat = new ChatScreen(client, client, contactId, ContactListScreen.getLabel(contactId));
					display.setCurrent(AppUtil.alert(Strings.get(4), AlertType.CONFIRMATION), chat.getDisplayable());
				}
			}
			else if ((verb == ACTION_EDIT) || (verb == ACTION_INVITE))
			{
				ScreenCallback next;
				int messageId;
				ChatScreen chat;
				next = null;
				// An invite failure goes on to the contact's chat with message 18. An add failure
				// goes back to the parent with message 15.
				if (verb == ACTION_INVITE)
				{
					messageId = 18;
					chat = new ChatScreen(client, client, contactId, ContactListScreen.getLabel(contactId));
					next = chat;
				}
				else
				{
					messageId = 15;
					next = parent;
				}
				// The cases fall through, so every listed code uses message 22. Example: an add
				// rejected with 405 shows message 22, and one rejected with 404 keeps 15.
				switch (statusCode)
				{
				case 403:
				case 405:
				case 501:
				case 505:
				case 506:
					messageId = 22;
				}
				display.setCurrent(AppUtil.alert(Strings.format(messageId, new String[] 
				{ status}), AlertType.ERROR), next.getDisplayable());
			}
			else
			{
				showError();
			}
		}
		else
		{
			showError();
		}
	}
}
