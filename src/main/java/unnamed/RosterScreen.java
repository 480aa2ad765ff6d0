package unnamed;

import com.nokia.mid.appl.wvim2.IMClient;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Contact list screen for both the contacts and the blocked contacts views.
 * Wraps a native LCDUI List and delegates command handling.
 */
public class RosterScreen extends BaseScreen implements CommandListener {

    /**
     * True when this screen lists the blockedList field entries; false when it lists every occupied
     * contact slot sorted by sortKeys.
     */
    private boolean blockedView = false;
    private boolean isEmpty = false;
    private boolean offerBlock = false;

    private List list;

    private int removeIndex;
    private int blockIndex;
    private int chatIndex;
    private int addressIndex;
    private int infoIndex;
    private int watchIndex;
    private int refreshIndex;
    private int addIndex;

    private Command unblockCommand;
    private Command menuCommand;

    /**
     * Parallel arrays indexed by contact slot, each sized to WvImSession.maxContacts by
     * initStorage. A slot is free when its keys entry is null.
     */
    private static String[] keys;
    private static boolean[] enabled;
    /**
     * Row position of a slot in the all-contacts list, or -1 when the slot has no row. It is only
     * written when the flag is false.
     */
    private static int[] rowIndex;
    private static String[] titles;
    private static String[] notes;
    private static String[] tags;
    private static boolean[] loaded;
    /**
     * Separated field lists mirrored to settings 25 and 63. Entries are stored without the domain
     * part.
     */
    private static StringBuffer blockedList;
    private static StringBuffer watchList;


    /** Finds the slot of a key; falls back to the first slot whose key names the same user. */
    public static int indexOfKey(String key) {
        // An exact match returns at once. Otherwise the first slot that names the same user is
        // kept, and -1 is returned when neither exists.
        int fallback = -1;
        for (int i = 0; WvImSession.maxContacts > i; i++) {
            String entry = keys[i];
            if (entry == null) continue;
            if (entry.equals(key)) return i;
            if (fallback == -1 && WvImSession.sameUser(key, entry)) fallback = i;
        }
        return fallback;
    }

    /** Returns the canonical stored form of a user-supplied address, if present. */
    public static String normalize(String key) {
        int index = indexOfKey(key);
        // An unknown key comes back unchanged, so callers always get a usable address.
        return index != -1 ? keys[index] : key;
    }

    public static String keyAt(int index) {
        return keys[index];
    }

    public static boolean isEnabled(String key) {
        int index = indexOfKey(key);
        return index != -1 && enabled[index];
    }

    public static String getNote(String key) {
        int index = indexOfKey(key);
        return index != -1 ? notes[index] : "";
    }

    public static void clearStore() {
        WvImSession.writeRecord("CL", "");
    }

    /**
     * Record layout per occupied slot is key, title and T/F, each ending in "\n", then the note
     * ending in "\r\n". Tags and loaded flags are not stored. Nothing is written before
     * initStorage has run.
     */
    public static void saveAll() {
        if (keys != null) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null) {
                    buf.append(keys[i] + '\n');
                    buf.append(titles[i] + '\n');
                    buf.append((enabled[i] ? "T" : "F") + '\n');
                    buf.append(notes[i] + "\r\n");
                }
            }
            WvImSession.writeRecord("CL", buf.toString());
        }
    }

    public static void loadAll() {
        String raw = WvImSession.readRecord("CL");
        // A missing record is treated like an empty one, which loads no contacts.
        if (raw == null) raw = "";

        // the blocked and status alert lists come from the settings
        blockedList = new StringBuffer();
        String blocked = WvImSession.getSetting(25);
        if (!WvImSession.isEmpty(blocked)) {
            blockedList.append(blocked);
        }
        watchList = new StringBuffer();
        String watched = WvImSession.getSetting(63);
        if (!WvImSession.isEmpty(watched)) {
            watchList.append(watched);
        }

        // Blocks end at "\r\n". The loop stops at the first empty block or when no terminator
        // follows, so trailing text without "\r\n" is ignored.
        int pos = 0;
        int end = raw.indexOf("\r\n", pos);
        while (end > pos) {
            String block = raw.substring(pos, end);
            String key = null;
            String title = null;
            String tag = null;
            String note = null;

            try {
                int s = 0;
                // A block with fewer than three "\n" makes substring throw. The catch then stops
                // loading, and the slots filled before it are kept.
                int e = block.indexOf("\n", s);
                key = block.substring(s, e);
                s = e + 1;
                e = block.indexOf("\n", s);
                title = block.substring(s, e);
                s = e + 1;
                e = block.indexOf("\n", s);
                tag = block.substring(s, e);
                note = block.substring(e + 1);

                // Slots are appended to the current table without a duplicate check. When the
                // table is full, loading stops and the remaining blocks are dropped.
                int idx = allocateSlot(key);
                if (idx == -1) return;
                titles[idx] = title;
                enabled[idx] = (tag != null && tag.equals("T"));
                notes[idx] = note;
                loaded[idx] = true;
            } catch (Exception ex) {
                return;
            }

            pos = end + 2;
            end = raw.indexOf("\r\n", pos);
        }
    }

    public static void setTitle(String key, String value) {
        int index = indexOfKey(key);
        if (index != -1) titles[index] = value;
    }

    public static String getTitle(String key) {
        int index = indexOfKey(key);
        String result = null;
        if (index != -1) result = titles[index];
        // A missing slot or an empty title falls back to the key itself, so the result is never
        // empty for a non-empty key.
        if (WvImSession.isEmpty(result)) result = key;
        return result;
    }

    public static String getTitleAt(int index) {
        // -1 from a failed lookup yields "" instead of an index error.
        return (index != -1) ? titles[index] : "";
    }

    public static void setBlocked(String key, boolean flag) {
        saveList(blockedList, 25, key, flag);
    }

    public static boolean isBlocked(String key) {
        return listContains(blockedList, key);
    }

    public static void setWatched(String key, boolean flag) {
        saveList(watchList, 63, key, flag);
    }

    public static boolean isWatched(String key) {
        return listContains(watchList, key);
    }

    private static void saveList(StringBuffer buf, int setting, String key, boolean flag) {
        if (!WvImSession.isEmpty(key)) {
            // Matching uses the user part only, so the same user under two domains shares one
            // entry.
            String user = WvImSession.stripDomain(key);
            // Removing before the conditional append keeps at most one entry per user, whatever
            // the flag.
            WvImSession.removeField(buf, user);
            if (flag) WvImSession.appendField(buf, user, false);

            if (IMClient.rosterScreen != null) IMClient.rosterScreen.refreshItem(user);
            // The row is refreshed before the setting is written, and the setting receives the
            // whole list each time.
            WvImSession.storeSetting(setting, buf.toString());
        }
    }

    private static boolean listContains(StringBuffer buf, String key) {
        return WvImSession.indexOfField(buf, WvImSession.stripDomain(key)) != -1;
    }

    public static void setNote(String key, String value) {
        int index = indexOfKey(key);
        if (index != -1) notes[index] = value;
    }

    public static void setTag(String key, String value) {
        int index = indexOfKey(key);
        if (index != -1) tags[index] = value;
    }

    public static boolean hasKey(String key) {
        return indexOfKey(key) != -1;
    }

    /** True when every slot in the contact table is occupied. */
    public static boolean isFull() {
        // An empty table never counts as full, but a maxContacts of 0 does.
        boolean full = true;
        for (int i = 0; i < WvImSession.maxContacts; i++) {
            if (keys[i] == null) {
                full = false;
                break;
            }
        }
        return full;
    }

    public static void setEnabled(String key, boolean value) {
        int index = indexOfKey(key);
        if (index != -1) enabled[index] = value;
    }

    /** Sets the loaded flag of a key. */
    public static void setLoaded(String key, boolean value) {
        int index = indexOfKey(key);
        if (index != -1) loaded[index] = value;
    }

    /** Marks every contact not yet loaded as loaded and refreshes its row on the shown screen. */
    public static void notifyPending() {
        RosterScreen focused = IMClient.rosterScreen;
        for (int i = 0; i < WvImSession.maxContacts; i++) {
            // Only slots not yet loaded are touched, so a second call refreshes nothing.
            if (keys[i] != null && !loaded[i]) {
                loaded[i] = true;
                if (focused != null) focused.refreshItem(keys[i]);
            }
        }
    }

    /** Allocate the contact table with empty slots and zeroed stores. */
    public static void initStorage() {
        // Must run before any other static member is used. It also clears blockedList and watchList
        // until loadAll refills them.
        int max = WvImSession.maxContacts;
        keys = new String[max];
        enabled = new boolean[max];
        rowIndex = new int[max];
        titles = new String[max];
        notes = new String[max];
        tags = new String[max];
        loaded = new boolean[max];
        blockedList = new StringBuffer();
        watchList = new StringBuffer();
    }

    /** Bind a fresh slot to the given key and return the slot index, or -1 when the table is full. */
    public static int allocateSlot(String key) {
        int slot = -1;
        for (int i = 0; WvImSession.maxContacts > i; i++) {
            // The first free slot wins and every field is reset, because a slot freed by remove
            // keeps its old values.
            if (keys[i] == null) {
                keys[i] = key;
                enabled[i] = false;
                // -1 marks the slot as having no row until fillList appends one.
                rowIndex[i] = -1;
                titles[i] = "";
                notes[i] = WvImSession.STATUS_NOT_AVAILABLE;
                tags[i] = "";
                loaded[i] = false;
                slot = i;
                break;
            }
        }
        return slot;
    }

    /** Free a contact slot and clear its status alert flag. */
    public static void remove(String key) {
        int index = indexOfKey(key);
        if (index != -1) {
            // The alert flag is cleared while the key still resolves. Afterwards indexOfKey can no
            // longer find the slot.
            setWatched(key, false);
            keys[index] = null;
        }
    }

    public static String buildInfo(String key, boolean include, String label) {
        StringBuffer buf = new StringBuffer(getTitle(key) + "\n");
        String status;
        if (include) {
            status = Messages.getString(78);
        } else {
            status = Messages.getString(77);
        }
        // The status text is Messages 78 when include is true and 77 otherwise.
        buf.append(Messages.getString(69, new String[] { status }));
        return buf.toString();
    }

    public static String buildDetails(String key, boolean include, String label, String kind) {
        StringBuffer buf = new StringBuffer(buildInfo(key, include, label));
        // The extra line is only added when include is true.
        if (include) {
            buf.append('\n');
            buf.append(Messages.getString(33, new String[] { WvImSession.getResource(5), key, getMenuLabel(kind) }));
        }
        return buf.toString();
    }

    /**
     * Repaints the list entry associated with the given key.
     * No-ops if the key is unknown or the screen hasn't been created yet.
     */
    public synchronized void refreshItem(String key) {
        List displayed = list;
        if (displayed != null) {
            int index = indexOfKey(key);
            if (index == -1) return;
            // rowIndex can be -1 or point past the end of a rebuilt list, so it is bounds-checked.
            // Only the icon changes, and the row text is reused.
            if (rowIndex[index] >= 0 && rowIndex[index] < displayed.size()) {
                displayed.set(rowIndex[index], displayed.getString(rowIndex[index]), getIcon(key));
            }
        }
    }


    public RosterScreen(IMClient parentClient, ScreenHost parentScreen, boolean blockedView) {
        super(parentClient, parentScreen);
        this.blockedView = blockedView;
        // menuCommand stays unset for the blocked view, so that view never offers the options
        // menu.
        if (!blockedView) menuCommand = new Command(Messages.getString(103), Command.SCREEN, 2);
        backCommand = new Command(Messages.getString(92), Command.EXIT, 2);
        unblockCommand = new Command(Messages.getString(89), Command.SCREEN, 2);

        buildList(blockedView);
    }

    private void buildList(boolean blockedView) {
        // title + command set (depends on view type and emptiness)
        if (blockedView) {
            list = WvImSession.createList(Messages.getString(25), null, backCommand, this);
        } else {
            list = WvImSession.createList(WvImSession.getResource(3), null, backCommand, this);
        }

        // fillList appends to the List just created above, so rows never accumulate across
        // rebuilds.
        isEmpty = fillList(blockedView);

        // The unblock command needs a row to act on and is added only for a non-empty blocked list.
        // The options menu is added in every case when the flag is false.
        if (!isEmpty) {
            if (blockedView) list.addCommand(unblockCommand);
            if (!blockedView) list.addCommand(menuCommand);
        } else if (!blockedView) {
            list.addCommand(menuCommand);
        }
    }

    /** Rebuild the list from current contact state. */
    public void reload() {
        buildList(blockedView);
    }

    /** Set the selected index by looking up the contact's visual row. */
    public void setSelectedKey(String key) {
        selectedIndex = -1;
        if (key != null) {
            int idx = indexOfKey(key);
            // Yields -1 when the key is unknown or its slot has no row, which leaves the list's
            // own selection in place.
            if (idx != -1) selectedIndex = rowIndex[idx];
        }
    }

    /**
     * Fills order with the occupied slots sorted by title and returns their count.
     *
     * With the "ORD" setting, enabled contacts come first and each group
     * is sorted by title.
     */
    public static int sortKeys(int[] order) {
        // order must hold at least maxContacts entries. Titles are compared raw, so empty titles
        // sort first, before getTitle's fallback applies.
        boolean onlineFirst = WvImSession.getFlagRecord("ORD", false);
        int n = 0;
        for (int i = 0; i < WvImSession.maxContacts; i++) {
            if (keys[i] != null) {
                order[n] = i;
                n++;
            }
        }
        // Bubble sort with early exit. Equal pairs are never swapped, so ties keep slot order. For
        // example, with ORD set, enabled "b" and disabled "a" give the order b, a; without ORD
        // they give a, b.
        for (int pass = 0; pass < n - 1; pass++) {
            boolean swapped = false;
            for (int j = 0; j < n - pass - 1; j++) {
                boolean outOfOrder = false;
                int curIdx = order[j];
                int nxtIdx = order[j + 1];
                boolean curOnline = enabled[curIdx];
                boolean nxtOnline = enabled[nxtIdx];

                // With ORD set, a disabled contact before an enabled one is swapped, and titles
                // are only compared within the same enabled state.
                if (onlineFirst && !curOnline && nxtOnline) {
                    outOfOrder = true;
                } else if (!onlineFirst || curOnline == nxtOnline) {
                    if (WvImSession.compareIgnoreCase(titles[curIdx], titles[nxtIdx]) > 0) {
                        outOfOrder = true;
                    }
                }

                if (outOfOrder) {
                    order[j] = nxtIdx;
                    order[j + 1] = curIdx;
                    swapped = true;
                }
            }
            if (!swapped) break;
        }
        return n;
    }

    /** Populate the list from current contact state. */
    private synchronized boolean fillList(boolean blockedView) {
        boolean isEmpty = true;
        if (!blockedView) {
            int[] order = new int[WvImSession.maxContacts];
            int n = sortKeys(order);
            for (int i = 0; n > i; i++) {
                int idx = order[i];
                if (keys[idx] != null) {
                    rowIndex[idx] = list.append(getTitle(keys[idx]), getIcon(keys[idx]));
                    isEmpty = false;
                }
            }
        } else if (blockedList.length() > 0) {
            // blockedList is a ';'-separated field list
            String src = blockedList.toString();
            String label = null;
            int start = -1;
            int end = src.indexOf(';');

            while (end > -1 && end < src.length()) {
                label = src.substring(start + 1, end);
                list.append(getTitle(label), WvImSession.getIcon((short) 9));
                isEmpty = false;
                start = end;
                end = src.indexOf(';', end + 1);
            }
        }
        return isEmpty;
    }

    /**
     * Rebuilds the list if it was released, then makes it the screen.
     */
    protected void buildScreen() {
        // releaseList drops the List, and it is rebuilt only when it is next shown.
        if (list == null) reload();
        screen = list;
    }

    public final void showScreen() {
        super.showScreen();
    }

    public final void releaseList() {
        list = null;
        screen = null;
    }


    public void commandAction(Command command, Displayable source) {
        // Any command resets the poll interval before anything else, even if handling then fails.
        storage.resetPollInterval();
        try {
            selectedIndex = list.getSelectedIndex();
            String key = null;
            String label = null;

            // A selection of -1 leaves key and label null, which the empty-list menu tolerates.
            if (selectedIndex > -1) {
                if (!blockedView) {
                    // contacts view: row index -> contact key
                    for (int i = 0; WvImSession.maxContacts > i; i++) {
                        if (rowIndex[i] == selectedIndex && keys[i] != null) {
                            key = keys[i];
                            label = titles[i];
                            break;
                        }
                    }
                } else {
                    // blocked view: map the shown title back to its key
                    label = list.getString(selectedIndex);
                    // Without a slot whose title matches, the shown text itself is used as the
                    // key.
                    key = label;
                    for (int i = 0; i < WvImSession.maxContacts; i++) {
                        if (!WvImSession.isEmpty(titles[i]) && titles[i].equals(label) && !WvImSession.isEmpty(keys[i])) {
                            key = keys[i];
                            break;
                        }
                    }
                }
            }

            // ---- options menu ----
            if (command == menuCommand) {
                PromptScreen prompt = new PromptScreen(client, this);
                String[] options;

                String blockLabel;
                // The index fields map menu positions to actions for handleResult, and -1 marks an
                // action as absent. An empty list offers only two entries.
                if (isEmpty) {
                    options = new String[] { Messages.getString(117), WvImSession.getResource(20) };
                    removeIndex = -1;
                    blockIndex = -1;
                    chatIndex = -1;
                    addressIndex = 0;
                    infoIndex = -1;
                    watchIndex = -1;
                    refreshIndex = -1;
                    addIndex = 1;
                } else {
                    if (isWatched(key)) {
                        blockLabel = Messages.getString(59);
                    } else {
                        blockLabel = Messages.getString(63);
                    }
                    String historyLabel;
                    if (isBlocked(key)) {
                        historyLabel = Messages.getString(89);
                        // offerBlock chooses the ContactActionForm mode used by blockIndex in
                        // handleResult.
                        offerBlock = false;
                    } else {
                        historyLabel = WvImSession.getResource(19);
                        offerBlock = true;
                    }
                    chatIndex = 0;
                    infoIndex = 1;
                    watchIndex = 2;
                    blockIndex = 3;
                    addIndex = 4;

                    if (WvImSession.matchRecord("PU", "0", true)) {
                        // one more entry depending on the "PU" setting
                        options = new String[] { WvImSession.getResource(18), WvImSession.getResource(17), blockLabel, historyLabel, WvImSession.getResource(20), WvImSession.getResource(16), Messages.getString(117), Messages.getString(66) };
                        removeIndex = 5;
                        addressIndex = 6;
                        // Index 7 can only be chosen when the eighth option is present.
                        refreshIndex = 7;
                    } else {
                        options = new String[] { WvImSession.getResource(18), WvImSession.getResource(17), blockLabel, historyLabel, WvImSession.getResource(20), WvImSession.getResource(16), Messages.getString(117) };
                        removeIndex = 5;
                        addressIndex = 6;
                        refreshIndex = 7;
                    }
                }
                prompt.showList(label, options, 0, false, 1, false, null);
                prompt.showScreen();

            } else if (command == unblockCommand) {
                new ContactActionForm(client, this, (short) 2, key, label).showScreen();

            } else if (command == backCommand) {
                parent.showScreen();

            } else if (command == List.SELECT_COMMAND && !blockedView) {
                new ChatScreen(client, this, key, label).showScreen();
                // Opening a chat changes the icon, because open chats outrank the loaded state.
                refreshItem(key);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Determines the icon for a contact based on its current state.
     *
     * Priority: blocked, open chat, then the loaded state with the enabled,
     * status alert and note values.
     */
    private Image getIcon(String key) {
        // Icon 0 is used for keys that are unknown or not yet loaded. The blocked check comes
        // first and overrides everything else.
        int icon = 0;
        if (isBlocked(key)) {
            icon = 9;
        } else if (ChatListForm.isInOpenList(key)) {
            icon = 1;
        } else {
            int index = indexOfKey(key);
            if (index != -1 && loaded[index]) {
                if (enabled[index]) {
                    if (isWatched(key)) {
                        icon = 7;
                    } else if (WvImSession.STATUS_DISCREET.equals(notes[index])) {
                        icon = 5;
                    } else {
                        icon = 4;
                    }
                } else if (isWatched(key)) {
                    icon = 8;
                } else {
                    icon = 6;
                }
            }
        }
        return WvImSession.getIcon((short) icon);
    }

    private static String getMenuLabel(String kind) {
        // An empty or unrecognised kind falls back to Messages 12.
        int menuKey = 12;
        if (!WvImSession.isEmpty(kind)) {
            if (kind.equals("MP"))      menuKey = 11;
            else if (kind.equals("CO")) menuKey = 10;
            else if (kind.equals("PD")) menuKey = 13;
            else if (kind.equals("CL")) menuKey = 9;
        }
        return Messages.getString(menuKey);
    }

    /**
     * Handles the user's selection from the options menu.
     */
    public void handleResult(String value, int index, int resultCode, boolean confirmed) {
        // Result code 0 is the address prompt, and 1 is the options menu. Any other result, or a
        // declined menu, returns to this screen.
        if (resultCode == 0) {
            if (confirmed) {
                String addr = WvImSession.normalizeAddress(value);
                new ChatScreen(client, this, addr, getTitle(addr)).showScreen();
            } else {
                showScreen();
            }
        } else if (resultCode == 1 && confirmed) {
            String label = null;
            String key = null;
            boolean isOnline = false;
            String status = null;
            String menuType = null;
            ScreenHost menu = null;

            // Slot details are only resolved in the all-contacts view. In the blocked view key
            // stays null.
            if (selectedIndex > -1 && !blockedView) {
                for (int i = 0; WvImSession.maxContacts > i; i++) {
                    if (rowIndex[i] == selectedIndex && keys[i] != null) {
                        key = keys[i];
                        label = titles[i];
                        isOnline = enabled[i];
                        status = notes[i];
                        menuType = tags[i];
                        break;
                    }
                }
            }

            if (index == blockIndex) {
                if (offerBlock) {
                    menu = new ContactActionForm(client, this, (short) 1, key, label);
                } else {
                    menu = new ContactActionForm(client, this, (short) 2, key, label);
                }

            } else if (index == infoIndex) {
                String info = buildDetails(key, isOnline, status, menuType);
                display.setCurrent(WvImSession.createTimedAlert(WvImSession.getResource(17), info, null, AlertType.INFO, -2), list);

            } else if (index == watchIndex) {
                boolean watch = false;
                String request;
                // This toggles the status alert. The request is queued before the local flag
                // changes, and the alert uses message 1 for turning it on and 0 for turning it off.
                if (isWatched(key)) {
                    request = WvImSession.buildUnsubscribePresence(key);
                } else {
                    request = WvImSession.buildSubscribePresence(key);
                    watch = true;
                }
                IMClient.session.enqueueRequest(request, null, 0, false);
                display.setCurrent(WvImSession.createAlert(watch ? Messages.getString(1, null) : Messages.getString(0, null), AlertType.CONFIRMATION), getDisplayable());
                setWatched(key, watch);

            } else if (index == refreshIndex) {
                String request = WvImSession.buildGetPresence("");
                // This screen receives the reply in onServerReply, and the current screenMode
                // travels with the request.
                IMClient.session.enqueueRequest(request, this, screenMode, true);
                display.setCurrent(WvImSession.createTextForm(null, "", Messages.getString(105), null, this));

            } else if (index == chatIndex) {
                menu = new ChatScreen(client, this, key, label);

            } else if (index == addressIndex) {
                PromptScreen prompt = new PromptScreen(client, this);
                prompt.showValidatedInput(0, "");
                menu = prompt;

            } else if (index == addIndex) {
                menu = new ContactActionForm(client, this, (short) 4, "", "");

            } else if (index == removeIndex) {
                menu = new ContactActionForm(client, this, (short) 3, key, label);
            }

            if (menu != null) {
                menu.showScreen();
                // Refreshed after showing the chat, whose open state changes this contact's icon.
                if (index == chatIndex) refreshItem(key);
            }

        } else {
            showScreen();
        }

        // Polling is re-enabled on every path, including cancelled prompts.
        WvImSession.setPollEnabled(true);
    }

    /**
     * Handles the response to a presence request; shows an error when it failed.
     */
    public void onServerReply(boolean replied, MessageParser resp, int actionCode) {
        if (replied) {
            // A reply that arrives but carries a non-success status shows nothing.
            if (WvImSession.isSuccessCode(resp.getStatus())) {
                IMClient.session.handlePresenceList(resp);
                display.setCurrent(WvImSession.createAlert(WvImSession.getResource(9), AlertType.INFO), getDisplayable());
            }
        } else {
            showError();
        }
    }
}
