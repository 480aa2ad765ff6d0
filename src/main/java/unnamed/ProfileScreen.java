/*
 * Shows a menu of stored profiles and their settings, driven by a state number: 69 is the main
 * menu, 71 the profile picker, 72 the field list of the active profile and 73 a two-item submenu.
 * buildScreen makes the List for the current state. commandAction sends Back to handleCommand and
 * selections to handleSelect, which opens InputScreen prompts whose answers come back through
 * onInput. Each profile is one ';'-separated record under "NSI.X.n"; the active one, named by
 * "ANS", is spread over the fourteen field keys returned by settingKey. Switching profiles writes
 * the fields back into the old record before the new one is loaded.
 */
package unnamed;

import com.nokia.mid.appl.wvim3.IMClient;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ProfileScreen extends BaseScreen
{
  /**
   * Mode read from setting "NSL", default 1. With 2, state 72 lists only its first two entries;
   * with 1, every field except fields 1 and 2 is read-only.
   */
  private short nslMode;
  private InputScreen promptDialog;
  /**
   * Alert that the next restoreDisplay shows once over this screen, then drops.
   */
  private Alert pendingAlert;

  public ProfileScreen(IMClient client, ScreenCallback callback, int state)
  {
    super(client, callback);
    this.nslMode = 1;
    this.nslMode = (short) AppUtil.getInt("NSL", this.nslMode);
    this.state = state;

    // The picker gets an EXIT-type command (type 7) labelled from string 99, which handleCommand
    // treats as quitting the client; every other state gets a BACK-type command (type 2).
    if (state == 71)
    {
      this.backCommand = new Command(Strings.get(99, null), 7, 2);
    }
    else
    {
      this.backCommand = new Command(Strings.get(92, null), 2, 2);
    }

  }

  public void restoreDisplay()
  {
    Displayable d = getDisplayable();

    if (this.pendingAlert == null)
    {
      display.setCurrent(this.screen);
    }
    else
    {
      display.setCurrent(this.pendingAlert, this.screen);
      this.pendingAlert = null;
    }
  }

  public void commandAction(Command command, Displayable d)
  {
    // The helper is committed before any command is handled, including commands this method
    // ignores.
    this.helper.commit();

    if (command != null)
    {
      if (command == this.backCommand)
      {
        handleCommand();
      }
      else if (command == List.SELECT_COMMAND)
      {
        handleSelect();
      }
    }
  }

  public void onInput(String input, int cursor, int choice, boolean ok)
  {
    // The prompt's choice value becomes the new state even when the prompt was cancelled.
    this.state = choice;

    if (ok)
    {
      if (choice == 72)
      {
        boolean done = false;
        String current = AppUtil.getSetting(settingKey(0));

        // Rename of the active profile: field 0 is written first, then the old name is replaced in
        // the name list under key "25", at its first whole match. If the old name is not
        // found, field 0 keeps the new value and the error is still shown.
        if ((!AppUtil.isEmpty(current)) && (storeSetting((short) 0, input)))
        {
          String key = String.valueOf(25);
          String list = AppUtil.getSetting(key);
          // Wrapping both strings in ';' matches only a whole name, and the offset equals the
          // name's start in the list: for "A;B;C" and current "B", ";B;" is at 2 in ";A;B;C;",
          // which gives "A;" + input + ";C".
          int pos = (";" + list + ";").indexOf(";" + current + ";");

          if (pos > -1)
          {
            StringBuffer buffer = new StringBuffer(list.substring(0, pos));
            buffer.append(input);
            buffer.append(list.substring(pos + current.length()));
            done = AppUtil.putSetting(key, buffer.toString());
          }

        }

        if (done)
        {
          display.setCurrent(AppUtil.makeAlert(Strings.get(9),
            AlertType.CONFIRMATION), getDisplayable());
        }
        else
        {
          showError();
        }

      }

    }
    else
    {
      // Cancelling just shows this screen again.
      restoreDisplay();
    }

  }

  /**
   * Runs only while "ANS" is unset: copies every "NS-n" entry into its own
   * "NSI.X.n" record, builds the ';'-separated name list and stores the
   * default values.
   */
  public static void syncSettings()
  {
    String check = AppUtil.getSetting("ANS");

    if (check == null)
    {
      // Index of the entry to activate, from "NS-Def" with default 0; if there are fewer entries
      // than that, this loop leaves "ANS" unset.
      int savedSel = AppUtil.readInt("NS-Def", 0);
      String name = null;
      String entry = null;
      StringBuffer favs = new StringBuffer();
      int index = 0;
      boolean loop = true;

      while (loop)
      {
        String suffix = String.valueOf(index);
        entry = AppUtil.getSetting(new StringBuffer().append("NS-").append(
          suffix).toString(), "");

        if (AppUtil.isEmpty(entry))
        {
          // Drops the last character of the collected names before storing them under key "25";
          // with no entries at all, an empty list is stored.
          favs.setLength(Math.max(favs.length() - 1, 0));
          AppUtil.putSetting(String.valueOf(25), favs.toString());
          AppUtil.putSetting("STN", "0");
          AppUtil.putSetting("PU", "1");
          AppUtil.putSetting("PA", "1");
          String flag = "0";

          // Key "172" gets "1" only when AppUtil.getBoolean reports AutoLogin as true.
          if (AppUtil.getBoolean("AutoLogin", false))
          {
            flag = "1";
          }

          AppUtil.putSetting(String.valueOf(172), flag);
          AppUtil.putSetting("ORD", AppUtil.getSetting("DefaultSortOrder", ""));
          loop = false;
          continue;
        }

        int pipe = entry.indexOf(';');

        if (pipe > -1)
        {
          // An entry that starts with ';' has no name, so its index becomes the name and is
          // prefixed to the record: "NS-2" holding ";x" is stored as "2;x" under the name "2". An
          // entry with no ';' is all name.
          if (pipe > 0)
          {
            name = entry.substring(0, pipe);
          }
          else
          {
            name = suffix;
            entry = new StringBuffer().append(name).append(entry).toString();
          }

        }
        else
        {
          name = entry;
        }

        AppUtil.appendSetting(favs, name, false);
        // The record is written before saveSelection, so the switch below loads the record just
        // stored.
        storeNickAddress(suffix, entry);

        if (index == savedSel)
        {
          saveSelection(index);
        }

        index++;
      }

    }

  }

  public static boolean hasSingleEntry()
  {
    // True when stored string 25 contains no ';', that is, at most one name; an empty string also
    // counts as single.
    String pref = AppUtil.getStoredString(25);
    int marker = pref.indexOf(';');

    return -1 == marker;
  }

  protected void buildScreen()
  {
    List mainMenu = null;

    if (this.screen != null)
    {
      this.screen.removeCommand(this.backCommand);
    }

    switch (this.state)
    {
      case 71:
        // The picker is built only when online; it has at most five rows, and the highlighted row
        // comes from "ANS", default 0.
        if (!AppUtil.offline)
        {
          mainMenu = new List(Strings.get(25), 3);
          fillList((short) 1, AppUtil.getSetting(String.valueOf(25)), mainMenu);
          this.selectedIndex = AppUtil.parseIntOr(AppUtil.getSetting("ANS"), 0);
        }

        break;

      case 72:
        mainMenu = new List(Strings.get(27), 3);
        mainMenu.append(AppUtil.getStringRes(5), null);
        mainMenu.append(Strings.get(114), null);

        // Mode 2 keeps only the first two entries. The string-39 entry also needs restricted to be
        // off, and its absence shifts the later row numbers that handleSelect maps.
        if (this.nslMode != 2)
        {
          mainMenu.append(Strings.get(48), null);
          mainMenu.append(Strings.get(65), null);

          if (!AppUtil.restricted)
          {
            mainMenu.append(Strings.get(39), null);
          }

          mainMenu.append(Strings.get(62), null);
        }

        break;

      case 73:
        mainMenu = new List(Strings.get(57), 3);
        mainMenu.append(Strings.get(58), null);
        mainMenu.append(Strings.get(53), null);
        break;

      default:
        mainMenu = new List(Strings.get(49), 3);
        mainMenu.append(AppUtil.getStringRes(4), null);
        mainMenu.append(AppUtil.getStringRes(2), null);
        mainMenu.append(Strings.get(64), null);
        mainMenu.append(Strings.get(58), null);
        mainMenu.append(Strings.get(27), null);
        // Any unknown state is normalized to 69, the main menu.
        this.state = 69;
    }

    mainMenu.addCommand(this.backCommand);
    mainMenu.setCommandListener(this);
    this.screen = mainMenu;
  }

  private void handleCommand()
  {
    // Back from 73 or 72 returns to the main menu with row 3 or 4 highlighted, and from 71 it
    // quits. From the main menu, the sentinel Integer.MAX_VALUE makes this screen hand over to its
    // parent.
    if (this.state == 73)
    {
      this.state = 69;
      this.selectedIndex = 3;
    }
    else if (this.state == 71)
    {
      this.client.quit();
    }
    else if (this.state == 72)
    {
      this.state = 69;
      this.selectedIndex = 4;
    }
    else
    {
      this.state = 2147483647;
    }

    if (this.state != 2147483647)
    {
      restoreDisplay();
    }
    else
    {
      String text = "";

      // Stored string 114 is rewritten with its own value when the client is configured and
      // cleared otherwise, before the parent is shown again.
      if (IMClient.isConfigured())
      {
        text = AppUtil.getStoredString(114);
      }

      AppUtil.putStoredString(114, text);
      this.parent.restoreDisplay();
    }

  }

  private void handleSelect()
  {
    List mainMenu = (List) this.screen;
    int choice = mainMenu.getSelectedIndex();
    this.selectedIndex = choice;
    int type = -1;
    int mode = 0;
    String value = null;
    int kind = -1;
    int capacity = -1;
    int helpId = -1;
    boolean withClear = false;
    String prefix = null;
    boolean enabled = true;
    String settingKey = null;
    String[] vals = null;

    if (this.state == 71)
    {
      // Picking a profile saves the current fields, records the choice and loads the new record;
      // the confirmation shows the picked name over the parent.
      saveSelection(choice);
      this.helper.reset();
      this.state = 69;
      display.setCurrent(AppUtil.makeAlert(mainMenu.getString(choice),
        AlertType.CONFIRMATION), this.parent.getDisplayable());
    }
    else if (this.state == 72)
    {
      int index;

      // Maps the visible row to a field index. With restricted on, row 4 is the string-62 entry,
      // so it maps to field 0, as row 5 does when the string-39 entry is present.
      switch (choice)
      {
        case 0:
          index = 1;
          break;

        case 1:
          index = 2;
          break;

        case 2:
          index = 3;
          break;

        case 3:
          index = 4;
          break;

        case 4:
          index = 5;

          if (AppUtil.restricted)
          {
            index = 0;
          }

          break;

        case 5:
          index = 0;
          break;

        default:
          index = 1;
      }

      settingKey = settingKey(index);

      // Field 0 opened while online has no setting key, so withClear stays false, and it shows its
      // current value disabled.
      if (index == 0)
      {
        type = 83;
        kind = 4;
        capacity = 80;

        if (!AppUtil.offline)
        {
          settingKey = null;
          value = AppUtil.getSetting(settingKey(0));
          enabled = false;
        }

      }
      else if (index == 1)
      {
        type = 175;
        kind = 4;
        capacity = 50;
        helpId = 87;
      }
      else if (index == 2)
      {
        type = 120;
        kind = 65536;
        capacity = 50;
        helpId = 111;
      }
      else if (index == 3)
      {
        type = 80;
        kind = 4;
        capacity = 255;
        helpId = 106;
      }
      else if (index == 4)
      {
        type = 84;
        kind = 3;
        capacity = 25;
        helpId = 112;
      }
      else if (index == 5)
      {
        mode = 1;
        type = 39;
        vals = new String[]{
          Strings.get(41), Strings.get(40), Strings.get(47)
        };
      }

      if (type == 175)
      {
        prefix = AppUtil.getStringRes(32);
      }
      else if (type != -1)
      {
        prefix = Strings.get(type);
      }

      boolean flag = false;

      // Offline, every field is read-only, and in mode 1 only fields 1 and 2 stay editable; a
      // read-only field is shown in an info alert instead of a prompt.
      if (AppUtil.offline)
      {
        flag = true;
      }
      else if ((this.nslMode == 1) && (index != 1) && (index != 2))
      {
        flag = true;
      }

      if (!flag)
      {
        withClear = settingKey != null;
        this.promptDialog = new InputScreen(this.client, this);

        if (mode == 0)
        {
          this.promptDialog.showTextPromptKeyed(prefix, value,
            Strings.get(97), kind, capacity, enabled,
            helpId != -1 ? Strings.get(helpId) : null, this.state,
            withClear, null, settingKey);
        }
        else
        {
          this.promptDialog.showList(prefix, vals, 0, enabled, this.state,
            withClear, settingKey);
        }

        this.promptDialog.restoreDisplay();
      }
      else
      {
        String existing = AppUtil.getSetting(settingKey(index));

        // For the list field, the stored number is shown as its label, so "1" shows the second of
        // the three strings; a value that fails to parse or is out of range is shown raw. Kind
        // 65536 values are masked.
        if (mode != 0)
        {
          try
          {
            existing = vals[Integer.parseInt(existing)];
          }
          catch (IndexOutOfBoundsException e)
          {
          }
          catch (NumberFormatException e)
          {
          }
        }
        else if (kind == 65536)
        {
          existing = "********";
        }

        display.setCurrent(AppUtil.makeAlert(prefix, existing, null,
          AlertType.INFO, -2), getDisplayable());
      }

    }
    else
    {
      // Main-menu rows: 0 edits "SN"; 1, 2 and 3 offer two-option lists stored under "172", "ORD"
      // and "PU"; and 4 opens the field list at its first row.
      if (choice == 5)
      {
        this.state = 69;
        restoreDisplay();
      }

      if (choice == 3)
      {
        type = 58;
        vals = new String[]{
          Strings.get(55), Strings.get(56)
        };
        settingKey = "PU";
        this.promptDialog = new InputScreen(this.client, this);
        this.promptDialog.showList(Strings.get(type), vals, 0, true, this.state,
          true, settingKey);
        this.promptDialog.restoreDisplay();
      }

      if (choice == 0)
      {
        this.promptDialog = new InputScreen(this.client, this);
        this.promptDialog.showTextPromptKeyed(AppUtil.getStringRes(31), null,
          Strings.get(97), 4, 20, true, AppUtil.getStringRes(26), 0,
          true, null, "SN");
        this.promptDialog.restoreDisplay();
      }

      if (choice == 2)
      {
        this.promptDialog = new InputScreen(this.client, this);
        this.promptDialog.showList(Strings.get(64), new String[]{
          Strings.get(42), Strings.get(43)
        }, 0, true, 0, true, "ORD");
        this.promptDialog.restoreDisplay();
      }

      if (choice == 1)
      {
        this.promptDialog = new InputScreen(this.client, this);
        this.promptDialog.showList(AppUtil.getStringRes(2), new String[]{
          AppUtil.getStringRes(24), AppUtil.getStringRes(25)
        }, 0, true, 0, true, String.valueOf(172));
        this.promptDialog.restoreDisplay();
      }

      if (choice == 4)
      {
        this.state = 72;
        this.selectedIndex = 0;
        restoreDisplay();
      }

    }

  }

  private static void saveSelection(int index)
  {
    // Without this first step, the load below would overwrite unsaved changes to the current
    // profile's fields.
    saveActiveNick();
    AppUtil.putSetting("ANS", String.valueOf(index));
    refreshActiveNick();
  }

  private static void refreshActiveNick()
  {
    // An empty or missing record leaves the fields as they are, because fillList does nothing on
    // an empty list.
    String activeNickKey = AppUtil.getSetting("ANS");

    if (!AppUtil.isEmpty(activeNickKey))
    {
      fillList((short) 0, AppUtil.getSetting(new StringBuffer().append(
        "NSI.X.").append(activeNickKey).toString()), null);
    }

  }

  private static boolean saveActiveNick()
  {
    boolean ok = false;
    String key = AppUtil.getSetting("ANS");

    if (!AppUtil.isEmpty(key))
    {
      String settings = buildSettingsString();
      // Returns false when no profile is active or the write fails.
      ok = storeNickAddress(key, settings);
    }

    return ok;
  }

  private static boolean storeNickAddress(String key, String settings)
  {
    boolean ok = false;

    if (key != null)
    {
      String k = new StringBuffer().append("NSI.X.").append(key).toString();
      ok = AppUtil.putSetting(k, settings != null ? settings : "");
    }

    return ok;
  }

  /**
   * Splits a ';'-separated list. Type 0 stores the parts as settings
   * (missing trailing parts are cleared), any other type appends them to
   * the given menu.
   */
  private static void fillList(short type, String list, List menu)
  {
    // For type 0, "a;b;c" writes fields 0 to 2 and clears 3 to 13, while "a;" stops after field 0
    // and clears 1 to 13.
    if (!AppUtil.isEmpty(list))
    {
      int itemCount = 0;

      if (type == 0)
      {
        itemCount = 13;
      }
      else
      {
        if (menu == null)
        {
          return;
        }

        itemCount = 4;
      }

      short index = 0;
      String remaining = list;
      boolean finished = false;

      while (!finished)
      {
        int pos = remaining.indexOf(';');

        // Once the index reaches the cap, the rest of the string, separators included, becomes the
        // last item, so a menu gets at most five rows.
        if ((pos > -1) && (index < itemCount))
        {
          String entry = "";

          if (pos > 0)
          {
            entry = remaining.substring(0, pos);
          }

          appendEntry(type, entry, index, menu);

          if (pos < remaining.length() - 1)
          {
            remaining = remaining.substring(pos + 1);
            index += 1;
            finished = index > itemCount;
          }
          else
          {
            finished = true;
          }

        }
        else
        {
          appendEntry(type, remaining, index, menu);
          finished = true;
        }

      }

      if ((index < itemCount) && (type == 0))
      {
        for (short i = (short) (index + 1); i < itemCount + 1; i = (short) (i + 1))
        {
          appendEntry(type, "", i, menu);
        }

      }

    }

  }

  private static void appendEntry(short type, String entry, short index,
    List menu)
  {
    if (type == 0)
    {
      storeSetting(index, entry);
    }
    else
    {
      menu.append(entry, null);
    }

  }

  private static boolean storeSetting(short field, String value)
  {
    boolean ok = false;

    // Fields outside 0 to 13 have no key and are not written.
    if ((field >= 0) && (field <= 13))
    {
      ok = AppUtil.putSetting(settingKey(field), value != null
        ? value
        : "");
    }

    return ok;
  }

  private static String buildSettingsString()
  {
    StringBuffer buffer = new StringBuffer();

    // Joins all fourteen fields in settingKey order, the layout that fillList type 0 splits back;
    // only the last call passes true.
    for (short i = 0; i < 14; i = (short) (i + 1))
    {
      AppUtil.appendSetting(buffer, AppUtil.getSetting(settingKey(i)),
        i >= 13);
    }

    return buffer.toString();
  }

  /**
   * Indexes outside 0 to 13 return null.
   */
  private static String settingKey(int index)
  {
    String key = null;

    switch (index)
    {
      case 0:
        key = String.valueOf(62);
        break;

      case 1:
        key = String.valueOf(175);
        break;

      case 2:
        key = String.valueOf(114);
        break;

      case 3:
        key = String.valueOf(80);
        break;

      case 4:
        key = String.valueOf(84);
        break;

      case 5:
        key = String.valueOf(39);
        break;

      case 6:
        key = "AB";
        break;

      case 7:
        key = "NSL";
        break;

      case 8:
        key = "DBW";
        break;

      case 9:
        key = "DCL";
        break;

      case 10:
        key = "SSN";
        break;

      case 11:
        key = "SPU";
        break;

      case 12:
        key = "AOL";
        break;

      case 13:
        key = "SCH";
    }

    return key;
  }
}
