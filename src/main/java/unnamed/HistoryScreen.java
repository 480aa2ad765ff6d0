/*
 * Lists the record stores whose names start with "HIST." as conversations, opens one into a form
 * of its entries, and deletes or renames it. One commandAction serves both the list and the entry
 * form. Opening a row sets selectedName and entryForm, and renaming needs both: handleResult
 * deletes the old store and writes the form's texts under the new name.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * History screen for browsing, deleting and renaming stored conversations.
 **/
public class HistoryScreen
	extends BaseScreen
{
	private javax.microedition.lcdui.List historyList;
	private javax.microedition.lcdui.Command deleteCommand;
	private javax.microedition.lcdui.Command openCommand;
	private javax.microedition.lcdui.Command renameCommand;
	private javax.microedition.lcdui.Command closeCommand;
	/**
	 * Set when a row is opened; rename reads this and entryForm, so it works only from an opened
	 * entry.
	 */
	private String selectedName;
	private javax.microedition.lcdui.Form entryForm;

	public HistoryScreen(com.nokia.mid.appl.wvim2.IMClient client, ScreenHost parent)
	{
		super(client, parent);
		backCommand = new Command(Messages.getString(92), Command.EXIT, 2);
		deleteCommand = new Command(Messages.getString(113), Command.OK, 2);
		// Selecting a list row therefore triggers the open branch.
		openCommand = List.SELECT_COMMAND;
		renameCommand = new Command(Messages.getString(116), Command.OK, 2);
		closeCommand = new Command(Messages.getString(92), Command.EXIT, 2);
	}
	private void loadHistory()
	{
		screen = WvImSession.createList(Messages.getString(29), null, backCommand, this);
		historyList = (List) screen;
		String[] list = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet owns no record stores.
		if (list == null) return;
		String actual;
		for (int i = 0; list.length > i; i++)
		{
			if (list[i].startsWith("HIST."))
			{
				// Strips the five-character "HIST." prefix; the rest is the shown name.
				actual = list[i].substring(5);
				historyList.append(actual, null);
			}
		}
	}
	public void commandAction(Command commandReceived, Displayable screenSource)
	{
		storage.resetPollInterval();
		// Saved so that getDisplayable reselects the row after the list is rebuilt.
		selectedIndex = historyList.getSelectedIndex();
		if (commandReceived == backCommand)
			parent.showScreen();
		if (commandReceived == closeCommand)
			showScreen();
		if (commandReceived == deleteCommand)
		{
			if (selectedIndex != -1)
			{
				ChatListForm.deleteStore(historyList.getString(selectedIndex), "HIST.");
				// getDisplayable rebuilds the list from the record stores, so the deleted name is
				// gone after the alert.
				display.setCurrent(WvImSession.createAlert(Messages.getString(108), AlertType.CONFIRMATION), getDisplayable());
			}
			else
				showScreen();
		}
		if (commandReceived == openCommand)
		{
			Command commands[] = 
			{
				deleteCommand, renameCommand, closeCommand};
			selectedName = historyList.getString(historyList.getSelectedIndex());
			entryForm = WvImSession.createItemForm(selectedName, null, commands, this);
			String[] entries = ChatListForm.readRecords(selectedName, "HIST.");
			if (entries != null)
			{
				// Entries are added from the last record read to the first.
				for (int i = (entries.length - 1); i != -1; i--)
				{
					entryForm.append(entries[i]);
				}
			}
			display.setCurrent(entryForm);
		}
		if (commandReceived == renameCommand)
		{
			PromptScreen input = new PromptScreen(client, this);
			// Code 0 routes the new name to handleResult. It is limited to 15 characters with URL
			// input.
			input.showTextInput(Messages.getString(119), selectedName, Messages.getString(97), TextField.URL, 15, false, null, 0, false, true);
			input.showScreen();
		}
	}
	protected void buildScreen()
	{
		loadHistory();
	}
	public void handleResult(String textEntered, int index, int resultCode, boolean acceptAction)
	{
		if (resultCode == 0)
		{
			if (acceptAction && (textEntered != null))
			{
				// If a store with the new name exists, nothing is changed and an error is shown.
				if (ChatListForm.storeExists(textEntered, "HIST."))
				{
					display.setCurrent(WvImSession.createAlert(Messages.getString(15), AlertType.ERROR), getDisplayable());
				}
				else
				{
					// Entries are copied from entryForm, not read again, so deleting the old store
					// first loses nothing. Each String appended to the form became a StringItem,
					// so the cast holds.
					ChatListForm.deleteStore(selectedName, "HIST.");
					for (int i = 0; i < entryForm.size(); i++)
					{
						StringItem item = (StringItem) entryForm.get(i);
						ChatListForm.writeRecord(textEntered, item.getText(), "HIST.");
					}
					int index2 = historyList.getSelectedIndex();
					// The row is renamed in place, which keeps the selection.
					historyList.set(index2, textEntered, null);
					display.setCurrent(WvImSession.createAlert(Messages.getString(109), AlertType.CONFIRMATION), screen);
				}
			}
			else
				showScreen();
		}
		// Polling is turned back on for every result code.
		WvImSession.setPollEnabled(true);
	}
}
