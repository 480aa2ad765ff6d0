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
	private String selectedName;
	private javax.microedition.lcdui.Form entryForm;

	public HistoryScreen(com.nokia.mid.appl.wvim3.IMClient client, ScreenCallback parent)
	{
		super(client, parent);
		backCommand = new javax.microedition.lcdui.Command(Strings.get(92), javax.microedition.lcdui.Command.EXIT, 2);
		deleteCommand = new javax.microedition.lcdui.Command(Strings.get(0), javax.microedition.lcdui.Command.OK, 2);
		openCommand = List.SELECT_COMMAND;
		renameCommand = new javax.microedition.lcdui.Command(Strings.get(115), javax.microedition.lcdui.Command.OK, 2);
		closeCommand = new javax.microedition.lcdui.Command(Strings.get(92), javax.microedition.lcdui.Command.EXIT, 2);
	}
	private void loadHistory()
	{
		screen = AppUtil.newList(Strings.get(29), null, backCommand, this);
		historyList = (List) screen;
		boolean exists = false;
		String[] list = RecordStore.listRecordStores();
		if (list == null) return;
		String actual;
		for (int i = 0; list.length > i; i++)
		{
			if (list[i].startsWith("HIST."))
			{
				// Strips the five-character "HIST." prefix and converts the rest back to the shown
				// name.
				actual = ChatListScreen.escapeName(list[i].substring(5), false);
				historyList.append(actual, null);
				exists = true;
			}
		}
	}
	public void commandAction(Command commandReceived, Displayable screenSource)
	{
		helper.setSubTask();
		// Read before dispatch, so delete acts on the row that is still selected after an entry is
		// opened.
		selectedIndex = historyList.getSelectedIndex();
		if (commandReceived == backCommand)
			parent.restoreDisplay();
		if (commandReceived == closeCommand)
			restoreDisplay();
		if (commandReceived == deleteCommand)
		{
			if (selectedIndex != -1)
			{
				ChatListScreen.deleteStore(historyList.getString(selectedIndex), "HIST.");
				display.setCurrent(AppUtil.alert(Strings.get(108), AlertType.CONFIRMATION), getDisplayable());
			}
			else
				restoreDisplay();
		}
		if (commandReceived == openCommand)
		{
			Command commands[] = 
			{
				deleteCommand, renameCommand, closeCommand};
			selectedName = historyList.getString(historyList.getSelectedIndex());
			entryForm = AppUtil.newForm(selectedName, null, commands, this);
			String[] entries = ChatListScreen.readRecords(selectedName, "HIST.");
			if (entries != null)
			{
				// Records are appended last first.
				for (int i = (entries.length - 1); i != -1; i--)
				{
					entryForm.append(entries[i]);
				}
			}
			display.setCurrent(entryForm);
		}
		if (commandReceived == renameCommand)
		{
			InputScreen input = new InputScreen(client, this);
			// Verb 0 routes the new name to onInput. It is limited to 15 characters with URL
			// input.
			input.showTextPrompt(Strings.get(118), selectedName, Strings.get(97), TextField.URL, 15, false, null, 0, false, true);
			input.restoreDisplay();
		}
	}
	protected void buildScreen()
	{
		loadHistory();
	}
	public void onInput(String textEntered, int index, int verb, boolean acceptAction)
	{
		if (verb == 0)
		{
			if (acceptAction && (textEntered != null))
			{
				// A rename to an existing name is refused, so no other store is overwritten.
				if (ChatListScreen.storeExists(textEntered, "HIST."))
				{
					display.setCurrent(AppUtil.alert(Strings.get(16), AlertType.ERROR), getDisplayable());
				}
				else
				{
					// The old store is deleted before the copy. The copy is taken from the form's
					// items, not from the old store.
					ChatListScreen.deleteStore(selectedName, "HIST.");
					for (int i = 0; i < entryForm.size(); i++)
					{
						// The cast relies on the form holding only strings appended in
						// commandAction.
						StringItem item = (StringItem) entryForm.get(i);
						ChatListScreen.writeRecord(textEntered, item.getText(), "HIST.");
					}
					int index2 = historyList.getSelectedIndex();
					// Updates the row in place, so the selection is kept.
					historyList.set(index2, textEntered, null);
					display.setCurrent(AppUtil.alert(Strings.get(109), AlertType.CONFIRMATION), screen);
				}
			}
			else
				restoreDisplay();
		}
		AppUtil.setBusy(true);
	}
}
