/*
 * Keeps a fixed-size contact table in parallel static arrays (key, name, flag, value, label,
 * loaded state, list row) and shows it as an LCDUI List, either every contact sorted or only
 * favorites. Static methods find entries by exact key or by the first similar key, save and load
 * the table as one string under "CL", and keep favorite and blocked keys in two buffers stored as
 * settings 26 and 63. allocate must run before any lookup, load or addKey, because every array is
 * null until then. A screen instance records each contact's list row in listRows, then turns
 * commands and menu choices into chat, details, block, favorite, edit and add actions.
 */
package unnamed;

import com.nokia.mid.appl.wvim3.IMClient;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ContactListScreen extends BaseScreen implements CommandListener {
  /**
   * True when this screen lists only favorites; fixed by the constructor and reused by refresh.
   */
  private boolean favoritesOnly = false;
  private boolean listEmpty = false;
  /**
   * Set in commandAction from the selected contact's favorite state, so that onInput knows whether
   * the favorite item means add (mode 1) or remove (mode 2).
   */
  private boolean addingFavorite = false;
  private List contactList;
  /**
   * Menu positions of each action in the list built by commandAction; -1 means the action is
   * absent, which no chosen index can match.
   */
  private int editItem;
  private int favoriteItem;
  private int chatItem;
  private int inputItem;
  private int detailsItem;
  private int blockItem;
  private int requestItem;
  private int addItem;
  private int reservedItem;
  private Command favoriteCommand;

  /**
   * An exact key match is returned at once, otherwise the first slot whose key AppUtil.isSimilar
   * accepts is returned, or -1. For example, if slot 2 is similar and slot 5 is equal, the loop
   * keeps going past 2 and returns 5. Free slots (null keys) are skipped.
   */
  public static int findIndex(String s) {
    int i = -1;
    for (int k = 0; k < AppUtil.maxEntries; k++) {
      String s1 = keys[k];
      if(s1 == null)
        continue;
      if(s1.equals(s))
        return k;
      if(i == -1 && AppUtil.isSimilar(s, s1))
        i = k;
    }

    return i;
  }

  /**
   * Returns the stored spelling of the key, which can differ from s when the match was only
   * similar.
   */
  public static String resolveKey(String s) {
    int i = findIndex(s);
    if(i != -1)
      return keys[i];
    else
      return s;
  }

  public static String keyAt(int i) {
    return keys[i];
  }

  public static boolean isEnabled(String s) {
    int i = findIndex(s);
    if(i != -1)
      return flags[i];
    else
      return false;
  }

  public static String getValue(String s) {
    int i = findIndex(s);
    if(i != -1)
      return values[i];
    else
      return "";
  }

  /**
   * Erases only the stored record; the in-memory table is left as it is.
   */
  public static void clear() {
    AppUtil.saveString("CL", "");
  }

  /**
   * Each occupied slot becomes key LF name LF T or F LF value CRLF. For example, key a, name Ann,
   * flag set, value x gives "a\nAnn\nT\nx\r\n". Free slots are skipped.
   */
  public static void save() {
    if(keys == null)
      return;
    StringBuffer stringbuffer = new StringBuffer();
    for (int i = 0; i < keys.length; i++)
      if(keys[i] != null) {
        stringbuffer.append(keys[i] + '\n');
        stringbuffer.append(names[i] + '\n');
        stringbuffer.append((flags[i] ? "T" : "F") + '\n');
        stringbuffer.append(values[i] + "\r\n");
      }

    AppUtil.saveString("CL", stringbuffer.toString());
  }

  /**
   * Appends records to the current table through addKey, so allocate should come first. Fresh
   * favorite and blocked buffers are filled from settings 26 and 63.
   */
  public static void load() {
    String s = AppUtil.loadString("CL");
    if(s == null)
      s = "";
    favoritesBuffer = new StringBuffer();
    String s1 = AppUtil.readSetting(26);
    if(!AppUtil.isBlank(s1))
      favoritesBuffer.append(s1);
    blockedBuffer = new StringBuffer();
    s1 = AppUtil.readSetting(63);
    if(!AppUtil.isBlank(s1))
      blockedBuffer.append(s1);
    // Records end with CRLF; fields inside a record (key, name, flag, value) are separated by LF
    int j = 0;
    int l;
    // The loop ends when no CRLF remains (indexOf gives -1) or at an empty record, where the CRLF
    // sits right at j.
    for (l = s.indexOf("\r\n", j); l > j; l = s.indexOf("\r\n", j)) {
      String s2 = s.substring(j, l);
      j = 0;
      int i1 = 0;
      try {
        j = 0;
        i1 = s2.indexOf("\n", j);
        String s3 = s2.substring(j, i1);
        j = i1 + 1;
        i1 = s2.indexOf("\n", j);
        String s4 = s2.substring(j, i1);
        j = i1 + 1;
        i1 = s2.indexOf("\n", j);
        String s5 = s2.substring(j, i1);
        // The value is everything after the third LF, so it may itself contain LF characters.
        String s6 = s2.substring(i1 + 1);
        int k = addKey(s3);
        // The table is full, so the remaining records are dropped.
        if(k == -1)
          break;
        names[k] = s4;
        flags[k] = s5 != null && s5.equals("T");
        values[k] = s6;
        // Loaded entries count as loaded, so iconFor shows their state rather than icon 0.
        loaded[k] = true;
      }
      catch (Exception exception) {
        break;
      }
      j = l + 2;
    }

  }

  public static void setName(String s, String s1) {
    int i = findIndex(s);
    if(i != -1)
      names[i] = s1;
  }

  /**
   * Falls back to the key itself when the contact is unknown or its name is blank.
   */
  public static String getLabel(String s) {
    int i = findIndex(s);
    String s1 = null;
    if(i != -1)
      s1 = names[i];
    if(AppUtil.isBlank(s1))
      s1 = s;
    return s1;
  }

  /**
   * Index -1 gives ""; any other index is read directly from names.
   */
  public static String nameAt(int i) {
    if(i != -1)
      return names[i];
    else
      return "";
  }

  public static void setFavorite(String s, boolean flag) {
    updateStore(favoritesBuffer, 26, s, flag);
  }

  public static boolean isFavorite(String s) {
    return containsKey(favoritesBuffer, s);
  }

  public static void setBlocked(String s, boolean flag) {
    updateStore(blockedBuffer, 63, s, flag);
  }

  public static boolean isBlocked(String s) {
    return containsKey(blockedBuffer, s);
  }

  /**
   * A blank key is ignored. The key is encoded before it goes into the buffer and before the
   * directory screen's row for it is refreshed, and then the whole buffer is written to setting i.
   */
  private static void updateStore(StringBuffer stringbuffer, int i, String s, boolean flag) {
    if(AppUtil.isBlank(s))
      return;
    String s1 = AppUtil.encodeKey(s);
    AppUtil.appendKey(stringbuffer, s1);
    if(flag)
      AppUtil.appendValue(stringbuffer, s1, false);
    if(IMClient.directoryScreen != null)
      IMClient.directoryScreen.updateItem(s1);
    AppUtil.storeBuffer(i, stringbuffer.toString());
  }

  /**
   * Looks up the encoded form, matching how updateStore writes keys.
   */
  private static boolean containsKey(StringBuffer stringbuffer, String s) {
    return AppUtil.indexOfEntry(stringbuffer, AppUtil.encodeKey(s)) != -1;
  }

  public static void setValue(String s, String s1) {
    int i = findIndex(s);
    if(i != -1)
      values[i] = s1;
  }

  public static void setLabel(String s, String s1) {
    int i = findIndex(s);
    if(i != -1)
      labels[i] = s1;
  }

  public static boolean contains(String s) {
    return findIndex(s) != -1;
  }

  /**
   * True only when none of the first maxEntries slots is free.
   */
  public static boolean isFull() {
    boolean flag = false;
    for (int i = 0; i < AppUtil.maxEntries; i++)
      if(keys[i] == null) {
        flag = true;
        break;
      }

    return !flag;
  }

  public static void setEnabled(String s, boolean flag) {
    int i = findIndex(s);
    if(i != -1)
      flags[i] = flag;
  }

  public static void setLoaded(String s, boolean flag) {
    int i = findIndex(s);
    if(i != -1)
      loaded[i] = flag;
  }

  /**
   * Marks every occupied, not yet loaded slot as loaded and refreshes its row, so its icon moves
   * from 0 to its real state.
   */
  public static void notifyUnloaded() {
    ContactListScreen contactlistscreen = IMClient.directoryScreen;
    for (int i = 0; i < AppUtil.maxEntries; i++)
      if(keys[i] != null && !loaded[i]) {
        loaded[i] = true;
        if(contactlistscreen != null)
          contactlistscreen.updateItem(keys[i]);
      }

  }

  /**
   * Replaces every array, discarding all entries; both buffers stay empty until load runs.
   */
  public static void allocate() {
    keys = new String[AppUtil.maxEntries];
    flags = new boolean[AppUtil.maxEntries];
    listRows = new int[AppUtil.maxEntries];
    names = new String[AppUtil.maxEntries];
    values = new String[AppUtil.maxEntries];
    labels = new String[AppUtil.maxEntries];
    loaded = new boolean[AppUtil.maxEntries];
    favoritesBuffer = new StringBuffer();
    blockedBuffer = new StringBuffer();
  }

  /**
   * Takes the first free slot and resets its fields. A row of -1 means the entry is not shown yet.
   * There is no duplicate check, and the result is -1 when the table is full.
   */
  public static int addKey(String s) {
    for (int i = 0; i < AppUtil.maxEntries; i++)
      if(keys[i] == null) {
        keys[i] = s;
        flags[i] = false;
        listRows[i] = -1;
        names[i] = "";
        values[i] = AppUtil.emptyValue;
        labels[i] = "";
        loaded[i] = false;
        return i;
      }

    return -1;
  }

  /**
   * The blocked state is cleared while the key is still in the table, so the directory row refresh
   * inside setBlocked can still find it. The other arrays keep stale values until addKey reuses
   * the slot.
   */
  public static void removeKey(String s) {
    int i = findIndex(s);
    if(i != -1) {
      setBlocked(s, false);
      keys[i] = null;
    }
  }

  /**
   * The first line is the contact's label; the second formats text 'E' with text 'N' when flag is
   * set and 'M' otherwise.
   */
  public static String buildSummary(String s, boolean flag, String s1) {
    StringBuffer stringbuffer = new StringBuffer(getLabel(s) + "\n");
    String s2;
    if(flag)
      s2 = Strings.get('N');
    else
      s2 = Strings.get('M');
    stringbuffer.append(Strings.format('E', new String[] {
      s2
    }));
    return stringbuffer.toString();
  }

  /**
   * When flag is set, a further line formats text '!' with text 5, the key, and the label that
   * labelFor picks for s2.
   */
  public static String buildDetails(String s, boolean flag, String s1, String s2) {
    StringBuffer stringbuffer = new StringBuffer(buildSummary(s, flag, s1));
    if(flag) {
      stringbuffer.append('\n');
      stringbuffer.append(Strings.format('!', new String[] {
        AppUtil.getText(5), s, labelFor(s2)
      }));
    }
    return stringbuffer.toString();
  }

  /**
   * Only the icon changes; the row text is kept. Keys with no valid row, such as those never
   * appended or shown in favorites mode, are ignored.
   */
  public synchronized void updateItem(String s) {
    List list = contactList;
    if(list == null)
      return;
    int i = findIndex(s);
    if(i == -1 || listRows[i] < 0 || listRows[i] >= list.size())
      return;
    else {
      list.set(listRows[i], list.getString(listRows[i]), iconFor(s));
      return;
    }
  }

  /**
   * In favorites-only mode baseCommand is never created. Command type 7 is EXIT and type 1 is
   * SCREEN.
   */
  public ContactListScreen(IMClient wvim, ScreenCallback screencallback, boolean flag) {
    super(wvim, screencallback);
    favoritesOnly = flag;
    if(!favoritesOnly)
      baseCommand = new Command(Strings.get('g'), 1, 2);
    okCommand = new Command(Strings.get('\\'), 7, 2);
    favoriteCommand = new Command(Strings.get('Y'), 1, 2);
    buildList(flag);
  }

  /**
   * Builds a new List each time, so refresh discards the old rows. An empty full list offers
   * baseCommand, and a non-empty favorites list offers favoriteCommand.
   */
  private void buildList(boolean flag) {
    if(flag)
      contactList = AppUtil.createList(Strings.get('\032'), (String[]) null, okCommand, this);
    else
      contactList = AppUtil.createList(AppUtil.getText(3), (String[]) null, okCommand, this);
    listEmpty = populateList(flag);
    if(listEmpty) {
      if(!flag)
        contactList.addCommand(baseCommand);
    }
    else if(flag)
      contactList.addCommand(favoriteCommand);
  }

  public void refresh() {
    buildList(favoritesOnly);
  }

  /**
   * Becomes -1 when s is null or unknown; otherwise it is the contact's current list row.
   */
  public void setSelectedRow(String s) {
    selectedIndex = -1;
    if(s != null) {
      int i = findIndex(s);
      if(i != -1) {
        selectedIndex = listRows[i];
        return;
      }
    }
  }

  /**
   * Fills ai with the occupied slot indexes, so ai needs maxEntries cells, and returns how many
   * there are.
   */
  public static int sortedIndices(int ai[]) {
    boolean flag = AppUtil.readBoolean("ORD", false);
    int i = 0;
    for (int j = 0; j < AppUtil.maxEntries; j++)
      if(keys[j] != null)
        ai[i++] = j;

    // Bubble sort by name; with "ORD" set, flagged entries come first
    for (int k = 0; k < i - 1; k++) {
      boolean flag1 = false;
      for (int i1 = 0; i1 < i - k - 1; i1++) {
        boolean flag2 = false;
        int j1 = ai[i1];
        int k1 = ai[i1 + 1];
        boolean flag3 = flags[j1];
        boolean flag4 = flags[k1];
        if(flag && !flag3 && flag4)
          flag2 = true;
        else
        if(!flag || flag3 == flag4){
          if(AppUtil.compareText(names[j1], names[k1]) > 0)
            flag2 = true;
        }
        if(flag2) {
          ai[i1] = k1;
          ai[i1 + 1] = j1;
          flag1 = true;
        }
      }

      // A pass with no swaps means the order is final.
      if(!flag1)
        break;
    }

    return i;
  }

  /**
   * Returns true when nothing was appended. In full mode each contact's row is stored in listRows;
   * in favorites mode rows are not recorded, so updateItem and setSelectedRow cannot find them.
   */
  private synchronized boolean populateList(boolean flag) {
    boolean flag1 = true;
    if(!flag) {
      int ai[] = new int[AppUtil.maxEntries];
      int i = sortedIndices(ai);
      for (int j = 0; i > j; j++) {
	        int k = ai[j];
	        if(keys[k] != null)
	        {
	          listRows[k] = contactList.append(getLabel(keys[k]), iconFor(keys[k]));
	          flag1 = false;
	        }
	      }
    } else if(favoritesBuffer.length() > 0) {
      String s = favoritesBuffer.toString();
      String s1 = null;
      int l = -1;
      int i1;
      // Splits the favorites buffer on ';' and shows each piece's label with icon 9. Text after
      // the last ';' is not shown.
      for (i1 = s.indexOf(';'); i1 > -1 && i1 < s.length(); i1 = s.indexOf(';', i1 + 1)) {
        s1 = s.substring(l + 1, i1);
        contactList.append(getLabel(s1), AppUtil.iconById((short) 9));
        flag1 = false;
        l = i1;
      }

    }
    return flag1;
  }

  protected void buildScreen() {
    if(contactList == null)
      refresh();
    screen = contactList;
  }

  public final void restoreDisplay() {
    super.restoreDisplay();
  }

  /**
   * Drops the list, so the next buildScreen rebuilds it.
   */
  public final void release() {
    contactList = null;
    screen = null;
  }

  public void commandAction(Command command, Displayable displayable) {
    helper.notifyActivity();
    try {
      // In full mode the row maps back to a key through listRows. In favorites mode the row text
      // is a label, which is matched to a name to find the key; if no name matches, the text
      // itself is used as the key.
      selectedIndex = contactList.getSelectedIndex();
      String s = null;
      String s1 = null;
      if(selectedIndex > -1)
        if(!favoritesOnly) {
          for (int i = 0; AppUtil.maxEntries > i; i++)
            if(listRows[i] == selectedIndex && keys[i] != null) {
              s = keys[i];
              s1 = names[i];
              break;
            }

        } else
        {
          s1 = contactList.getString(selectedIndex);
          s = s1;
          for (int j = 0; j < AppUtil.maxEntries; j++) {
	          if(!AppUtil.isBlank(names[j]) && names[j].equals(s1) && !AppUtil.isBlank(keys[j]))
	          {
	            s = keys[j];
	            break;
	          }
	        }

        }

      // SELECT in full mode opens the action menu, as does baseCommand.
      if(command == baseCommand || command == List.SELECT_COMMAND && !favoritesOnly) {
        InputScreen inputscreen = new InputScreen(wvim, this);
        Object obj = null;
        // An empty list gets a two-item menu: input at 0 and add at 1.
        if(listEmpty) {
          obj = (new String[] {
            Strings.get('t'), AppUtil.getText(20)
          });
          reservedItem = -1;
          editItem = -1;
          favoriteItem = -1;
          chatItem = -1;
          inputItem = 0;
          detailsItem = -1;
          blockItem = -1;
          requestItem = -1;
          addItem = 1;
        } else {
          String s2 = null;
          String s3 = null;
          if(isBlocked(s))
            s2 = Strings.get(';');
          else
            s2 = Strings.get('?');
          if(isFavorite(s)) {
            s3 = Strings.get('Y');
            addingFavorite = false;
          } else {
            s3 = AppUtil.getText(19);
            addingFavorite = true;
          }
          chatItem = 0;
          detailsItem = 1;
          blockItem = 2;
          favoriteItem = 3;
          addItem = 4;
          // With "PU" set, the menu gains an eighth item at index 7, which is requestItem.
          if(AppUtil.readBoolean("PU", "0", true)) {
            obj = (new String[] {
              AppUtil.getText(18), AppUtil.getText(17), s2, s3, AppUtil.getText(20), AppUtil.getText(16), Strings.get('t'), Strings.get('B')
            });
            reservedItem = -1;
            editItem = 5;
            inputItem = 6;
            requestItem = 7;
          } else {
            obj = (new String[] {
              AppUtil.getText(18), AppUtil.getText(17), s2, s3, AppUtil.getText(20), AppUtil.getText(16), Strings.get('t')
            });
            reservedItem = -1;
            editItem = 5;
            inputItem = 6;
            requestItem = 7;
          }
        }
        inputscreen.showList(s1, ((String []) (obj)), 0, false, 1, false, null);
        inputscreen.restoreDisplay();
      } else
      if(command == favoriteCommand || command == List.SELECT_COMMAND && favoritesOnly)
        ((ScreenCallback) (new NickActionScreen(wvim, this, (short) 2, s, s1))).restoreDisplay();
      else
      if(command == okCommand)
        parent.restoreDisplay();
      else
      if(command == List.SELECT_COMMAND && !favoritesOnly)
      {
    	  ScreenCallback sc = new ChatScreen(wvim, this, s, s1);
        ((ScreenCallback)sc).restoreDisplay();
        updateItem(s);
      }
    }
    catch (Exception exception) {
    }
  }

  /**
   * Icons in priority order: favorite 9, open chat 1, unknown or not loaded 0. Flagged entries get
   * blocked 7, a value equal to AppUtil.defaultValue 5, otherwise 4. Unflagged entries get blocked
   * 8, otherwise 6.
   */
  private Image iconFor(String s) {
    short word0 = 0;
    if(isFavorite(s))
      word0 = 9;
    else
    if(ChatListScreen.isOpen(s))
      word0 = 1;
    else {
      int i = findIndex(s);
      if(i == -1 || !loaded[i])
        word0 = 0;
      else
      if(flags[i]) {
        if(isBlocked(s))
          word0 = 7;
        else
        if(AppUtil.defaultValue.equals(values[i]))
          word0 = 5;
        else
          word0 = 4;
      } else
      if(isBlocked(s))
        word0 = 8;
      else
        word0 = 6;
    }
    return AppUtil.iconById(word0);
  }

  /**
   * Maps MP, CO, PD and CL to text ids 12, 11, 14 and 10; a blank or any other code gives 13.
   */
  private static String labelFor(String s) {
    int i = 13;
    if(!AppUtil.isBlank(s))
      if(s.equals("MP"))
        i = 12;
      else
      if(s.equals("CO"))
        i = 11;
      else
      if(s.equals("PD"))
        i = 14;
      else
      if(s.equals("CL"))
        i = 10;
    return Strings.get(i);
  }

  /**
   * With j of 0 and flag set, a chat opens for the trimmed name; with j of 1 and flag set, i is
   * matched against the menu positions; every other case returns to this screen. Each path ends
   * with AppUtil.commit(true).
   */
  public void onInput(String s, int i, int j, boolean flag) {
    if(j == 0)
      if(flag) {
        String s1 = AppUtil.trimName(s);
        (new ChatScreen(wvim, this, s1, getLabel(s1))).restoreDisplay();
      } else {
        restoreDisplay();
      }
    else
    if(j == 1 && flag) {
      String s2 = null;
      String s3 = null;
      boolean flag1 = false;
      String s4 = null;
      String s5 = null;
      ScreenCallback screencallback1 = null;
      // The contact comes from the row selectedIndex held when the menu was opened. In favorites
      // mode it is not looked up, so s2 stays null.
      if(selectedIndex > -1 && !favoritesOnly) {
        for (int k = 0; AppUtil.maxEntries > k; k++)
          if(listRows[k] == selectedIndex && keys[k] != null) {
            s2 = keys[k];
            s3 = names[k];
            flag1 = flags[k];
            s4 = values[k];
            s5 = labels[k];
            break;
          }

      }
      if(i == favoriteItem) {
        if(addingFavorite)
        {
        	screencallback1 = new NickActionScreen(wvim, this, (short) 1, s2, s3);
        }
        else
        {
        	screencallback1 = new NickActionScreen(wvim, this, (short) 2, s2, s3);
        }
      } else
      if(i == detailsItem)
      {
          String s10 = buildDetails(s2, flag1, s4, s5);
          display.setCurrent(AppUtil.createAlert(AppUtil.getText(17), s10, null, AlertType.INFO, -2), contactList);
      }
      else
      if(i == blockItem) {
        // Toggles the blocked state. A blocked contact gets the formatName message and is
        // unblocked; otherwise the getStatusLabel message is sent and the contact is blocked. The
        // local state changes only after the message is sent.
        boolean flag2 = false;
        String s7;
        if(isBlocked(s2))
        {
        	s7 = AppUtil.formatName(s2);
        }
        else
        {
        	flag2 = true;
          s7 = AppUtil.getStatusLabel(s2);
        }
        wvim.session.sendMessage(s7, null, 0, false);
        String s9;
        if(flag2)
        {
        	s9 = Strings.format('\002', null);
        }
        else
        {
        	s9 = Strings.format('\001', null);
        }
        display.setCurrent(AppUtil.createAlert(s9, AlertType.CONFIRMATION), getDisplayable());
        setBlocked(s2, flag2);
      } else
      if(i == requestItem) {
        String s8 = AppUtil.buildPrompt("");
        // This screen is passed as the reply handler, so the answer arrives in onServerReply.
        wvim.session.sendMessage(s8, this, state, true);
        display.setCurrent(AppUtil.createTextForm(null, "", Strings.get('i'), null, this));
      } else
      if(i == chatItem)
      {
        screencallback1 = new ChatScreen(wvim, this, s2, s3);
      }
      else
      if(i == inputItem) {
        InputScreen inputscreen = new InputScreen(wvim, this);
        inputscreen.showValidatedInput(0, "");
        screencallback1 = inputscreen;
      } else
      if(i == addItem)
      {
        screencallback1 = new NickActionScreen(wvim, this, (short) 4, "", "");
      }
      else
      if(i == editItem)
      {
    	  screencallback1 = new NickActionScreen(wvim, this, (short) 3, s2, s3);
      }
      if(screencallback1 != null) {
        screencallback1.restoreDisplay();
        // Opening a chat changes the isOpen result that iconFor checks, so the row is refreshed.
        if(i == chatItem)
          updateItem(s2);
      }
    } else {
      restoreDisplay();
    }
    AppUtil.commit(true);
  }

  /**
   * Only a reply with a success status is handed to the session and confirmed with an alert. A
   * failed exchange shows an error, and an unsuccessful status shows nothing.
   */
  public void onServerReply(boolean flag, ProtocolMessage protocolmessage, int i) {
    if(flag) {
      if(AppUtil.isSuccess(protocolmessage.getStatusText())) {
        wvim.session.handleReply(protocolmessage);
        display.setCurrent(AppUtil.createAlert(AppUtil.getText(9), AlertType.INFO), getDisplayable());
      }
    } else
    {
      showError();
    }
  }

  /**
   * A null key marks a free slot; every other array is indexed by the same slot.
   */
  private static String keys[];

  private static boolean flags[];

  /**
   * The List row for each slot, or -1 when the slot is not shown.
   */
  private static int listRows[];

  private static String names[];

  private static String values[];

  private static String labels[];

  private static boolean loaded[];

  /**
   * Favorite keys in encoded form; populateList reads them as ';'-terminated pieces.
   */
  private static StringBuffer favoritesBuffer;

  private static StringBuffer blockedBuffer;
}
