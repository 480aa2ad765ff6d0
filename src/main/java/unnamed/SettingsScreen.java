/*
 * Presents the IM client's settings menus as implicit Lists and keeps per-account settings in
 * WvImSession records. Each account is a ';'-separated string of fourteen fields, stored under
 * "NSI.|." followed by its index. Record "ANS" holds the active index, and the active account's
 * fields are unpacked into fourteen slot records named by settingKey. screenMode picks the List
 * that buildScreen builds and how onSelect routes a selection: it either switches mode and
 * re-shows, or opens a PromptScreen whose outcome returns through handleResult. rebuildSettings
 * seeds the account records from application properties while no account is selected yet.
 */
package unnamed;

import com.nokia.mid.appl.wvim2.IMClient;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class SettingsScreen extends BaseScreen {
    /**
     * Read once in the constructor from the "NSL" record (slot 7 in settingKey), defaulting to 1.
     * With 1, every mode 72 slot except 1 and 2 is read-only; with 2, mode 72 offers only its
     * first two items.
     */
    private short nslSetting;
    /**
     * The PromptScreen opened by the latest selection; each edit creates a new one.
     */
    private PromptScreen editor;
    /**
     * Alert that the next showScreen puts in front of the list, then clears.
     */
    private Alert pendingAlert;

    /**
     * Mode 71 gets a Command of type 7 (Command.EXIT) and every other mode type 2 (Command.BACK),
     * both at priority 2; goBack answers mode 71 by quitting the client.
     */
    public SettingsScreen(final IMClient client, final ScreenHost parent, final int mode) {
        super(client, parent);
        this.nslSetting = 1;
        nslSetting = (short)WvImSession.getIntRecord("NSL", nslSetting);
        this.screenMode = mode;
        if (mode == 71) {
            this.backCommand = new Command(Messages.getString(99, null), 7, 2);
        }
        else {
            this.backCommand = new Command(Messages.getString(92, null), 2, 2);
        }
    }
    
    public void showScreen() {
        // The returned Displayable is ignored; screen is read right after, so this call has to
        // come first.
        this.getDisplayable();
        if (pendingAlert == null) {
            this.display.setCurrent(screen);
        }
        else {
            // Display shows the alert and then screen once it is dismissed; clearing pendingAlert
            // makes it appear only once.
            this.display.setCurrent(pendingAlert, screen);
            pendingAlert = null;
        }
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
        // Every command, recognised or not, restarts the poll interval before it is dispatched.
        this.storage.resetPollInterval();
        if (command != null) {
            if (command == this.backCommand) {
                this.goBack();
            }
            else if (command == List.SELECT_COMMAND) {
                this.onSelect();
            }
        }
    }
    
    /**
     * resultCode becomes the new screenMode, so an editor opened with code 0 returns to the top
     * list because buildScreen turns unknown modes into 69. Only a confirmed result with code 72
     * does work here, the slot 0 rename; a cancelled result re-shows the list, and other confirmed
     * results change nothing else.
     */
    public void handleResult(final String value, final int choice, final int resultCode, final boolean confirmed) {
        this.screenMode = resultCode;
        if (confirmed) {
            if (resultCode == 72) {
                boolean renamed = false;
                // Read before storeSetting overwrites slot 0, because this old value is the name
                // searched for in the list.
                final String oldName = WvImSession.readRecord(settingKey(0));
                // Renaming the active entry also replaces its name in the entry list
                if (!WvImSession.isEmpty(oldName) && storeSetting((short)0, value)) {
                    final String listKey = String.valueOf(24);
                    final String names = WvImSession.readRecord(listKey);
                    // Only the first whole name that matches is replaced. If the old name is not
                    // found, slot 0 keeps the new value but the error is shown.
                    final int index = (";" + names + ";").indexOf(";" + oldName + ";");
                    if (index > -1) {
                        final StringBuffer sb = new StringBuffer(names.substring(0, index));
                        sb.append(value);
                        sb.append(names.substring(index + oldName.length()));
                        renamed = WvImSession.writeRecord(listKey, sb.toString());
                    }
                }
                if (renamed) {
                    this.display.setCurrent(WvImSession.createAlert(Messages.getString(8), AlertType.CONFIRMATION), this.getDisplayable());
                }
                else {
                    this.showError();
                }
            }
        }
        else {
            this.showScreen();
        }
    }
    
    /**
     * Runs only while record "ANS" is absent. It reads properties NS-0, NS-1, … until one is
     * empty, stores each string as that index's account record and collects the names for record
     * "24". The account whose index equals property NS-Def is selected as soon as it is stored.
     * The empty property ends the loop and writes the list and the default records.
     */
    public static void rebuildSettings() {
        if (WvImSession.readRecord("ANS") == null) {
            final int intProperty = WvImSession.getIntProperty("NS-Def", 0);
            final StringBuffer sb = new StringBuffer();
            int i = 0;
            while (true) {
                final String value = String.valueOf(i);
                String stringProperty = WvImSession.getStringProperty(new StringBuffer().append("NS-").append(value).toString(), "");
                if (WvImSession.isEmpty(stringProperty)) {
                    // Drops the buffer's final character; Math.max keeps the length at zero when
                    // no entry was read.
                    sb.setLength(Math.max(sb.length() - 1, 0));
                    WvImSession.writeRecord(String.valueOf(24), sb.toString());
                    WvImSession.writeRecord("STN", "0");
                    WvImSession.writeRecord("PU", "1");
                    WvImSession.writeRecord("PA", "1");
                    String s2 = "0";
                    if (WvImSession.getBooleanProperty("AutoLogin", false)) {
                        s2 = "1";
                    }
                    // Record "172" gets "1" or "0" from the AutoLogin boolean property.
                    WvImSession.writeRecord(String.valueOf(172), s2);
                    WvImSession.writeRecord("ORD", WvImSession.getStringProperty("DefaultSortOrder", ""));
                    return;
                }
                // 59 is ';'. The account name is the text before the first ';', or the whole
                // string when it has none.
                final int index = stringProperty.indexOf(59);
                String s3;
                if (index > -1) {
                    if (index > 0) {
                        s3 = stringProperty.substring(0, index);
                    }
                    else {
                        // Entry without a name: its index is used as the name
                        s3 = value;
                        // Example: at index 2 the property ";x;y" becomes "2;x;y", so the stored
                        // record also starts with its name.
                        stringProperty = new StringBuffer().append(s3).append(stringProperty).toString();
                    }
                }
                else {
                    s3 = stringProperty;
                }
                WvImSession.appendField(sb, s3, false);
                // Stored before selectAccount so that loadSelectedAccount can find this record.
                storeAccount(value, stringProperty);
                if (i == intProperty) {
                    // If NS-Def matches no index, no account is selected here and "ANS" stays
                    // unset, so a later call rebuilds again.
                    selectAccount(i);
                }
                ++i;
            }
        }
    }
    
    public static boolean isSingleEntry() {
        // True when the list in setting 24 contains no ';', meaning one name or none.
        return -1 == WvImSession.getSetting(24).indexOf(59);
    }
    
    protected void buildScreen() {
        List screen2 = null;
        if (this.screen != null) {
            // Detaches back from the old List so it sits only on the replacement.
            this.screen.removeCommand(this.backCommand);
        }
        switch (this.screenMode) {
            case 71: {
                if (!WvImSession.loggedIn) {
                    screen2 = new List(Messages.getString(24), 3);
                    // One item per account name; fillList appends at most five in list mode.
                    fillList((short)1, WvImSession.readRecord(String.valueOf(24)), screen2);
                    // Highlights the active account; a missing or non-numeric "ANS" gives position
                    // 0.
                    this.selectedIndex = WvImSession.parseIntOr(WvImSession.readRecord("ANS"), 0);
                    break;
                }
                break;
            }
            case 73: {
                screen2 = new List(Messages.getString(57), 3);
                screen2.append(Messages.getString(58), null);
                screen2.append(Messages.getString(53), null);
                break;
            }
            case 72: {
                screen2 = new List(Messages.getString(26), 3);
                screen2.append(WvImSession.getResource(5), null);
                screen2.append(Messages.getString(115), null);
                // With nslSetting 2 only the first two items exist, which onSelect maps to slots 1
                // and 2.
                if (this.nslSetting != 2) {
                    screen2.append(Messages.getString(48), null);
                    screen2.append(Messages.getString(65), null);
                    if (!WvImSession.lockBearer) {
                        screen2.append(Messages.getString(39), null);
                    }
                    screen2.append(Messages.getString(62), null);
                    break;
                }
                break;
            }
            default: {
                screen2 = new List(Messages.getString(49), 3);
                screen2.append(WvImSession.getResource(4), null);
                screen2.append(WvImSession.getResource(2), null);
                screen2.append(Messages.getString(64), null);
                screen2.append(Messages.getString(58), null);
                screen2.append(Messages.getString(26), null);
                // Any unknown mode, such as 0 coming back through handleResult, is turned into 69
                // here.
                this.screenMode = 69;
                break;
            }
        }
        screen2.addCommand(this.backCommand);
        screen2.setCommandListener(this);
        this.screen = screen2;
    }
    
    /**
     * Modes 73 and 72 return to mode 69 with position 3 or 4 highlighted, mode 71 quits the
     * client, and any other mode leaves for the parent, with Integer.MAX_VALUE as the marker for
     * that case.
     */
    private void goBack() {
        if (this.screenMode == 73) {
            this.screenMode = 69;
            this.selectedIndex = 3;
        }
        else if (this.screenMode == 71) {
            this.client.quit();
        }
        else if (this.screenMode == 72) {
            this.screenMode = 69;
            this.selectedIndex = 4;
        }
        else {
            this.screenMode = Integer.MAX_VALUE;
        }
        if (this.screenMode != Integer.MAX_VALUE) {
            this.showScreen();
        }
        else {
            // On leaving, setting 115 is blanked unless auto-login is enabled, in which case its
            // current value is written back unchanged.
            String empty = "";
            if (IMClient.isAutoLoginEnabled()) {
                empty = WvImSession.getSetting(115);
            }
            WvImSession.storeSetting(115, empty);
            this.parent.showScreen();
        }
    }
    
    /**
     * Acts on the highlighted position of whichever List screenMode built, so the mappings below
     * must follow buildScreen's item order.
     */
    private void onSelect() {
        final List list = (List)this.screen;
        final int selectedIndex = list.getSelectedIndex();
        this.selectedIndex = selectedIndex;
        int titleId = -1;
        String[] choices = null;
        if (this.screenMode == 71) {
            // Saves the outgoing account's slots, switches "ANS" and loads the chosen account
            // before loadBrand runs.
            selectAccount(selectedIndex);
            this.storage.loadBrand();
            this.screenMode = 69;
            // The confirmation shows the chosen name, followed by the parent's screen rather than
            // this list.
            this.display.setCurrent(WvImSession.createAlert(list.getString(selectedIndex), AlertType.CONFIRMATION), this.parent.getDisplayable());
        }
        else if (this.screenMode == 72) {
            int slot = 0;
            // Positions follow buildScreen's order for mode 72. With lockBearer the bearer item
            // (39) is hidden, so position 4 is then the slot 0 item.
            switch (this.selectedIndex) {
                case 0: {
                    slot = 1;
                    break;
                }
                case 1: {
                    slot = 2;
                    break;
                }
                case 2: {
                    slot = 3;
                    break;
                }
                case 3: {
                    slot = 4;
                    break;
                }
                case 4: {
                    slot = 5;
                    if (WvImSession.lockBearer) {
                        slot = 0;
                        break;
                    }
                    break;
                }
                case 5: {
                    slot = 0;
                    break;
                }
                default: {
                    slot = 1;
                    break;
                }
            }
            String settingKey = settingKey(slot);
            int listChoice = 0;
            boolean alertOnDone = true;
            String defaultValue = null;
            int constraints = -1;
            int confirmId = -1;
            int maxLength = -1;
            // Slot 0 while logged out gets no record key and is pre-filled with its current value.
            // The new name therefore goes through handleResult's code 72 branch, since screenMode
            // is 72 here, which stores it and renames it in the list.
            if (slot == 0) {
                titleId = 83;
                constraints = TextField.URL;
                maxLength = 80;
                if (!WvImSession.loggedIn) {
                    settingKey = null;
                    defaultValue = WvImSession.readRecord(settingKey(0));
                    alertOnDone = false;
                }
            }
            else if (slot == 1) {
                titleId = 175;
                constraints = TextField.URL;
                maxLength = 50;
                confirmId = 87;
            }
            else if (slot == 2) {
                titleId = 121;
                constraints = TextField.PASSWORD;
                maxLength = 50;
                confirmId = 111;
            }
            else if (slot == 3) {
                titleId = 80;
                constraints = TextField.URL;
                maxLength = 255;
                confirmId = 106;
            }
            else if (slot == 4) {
                titleId = 84;
                constraints = TextField.PHONENUMBER;
                maxLength = 25;
                confirmId = 112;
            }
            else if (slot == 5) {
                // Slot 5 picks one of three options through showList instead of a text field.
                listChoice = 1;
                titleId = 39;
                choices = new String[] { Messages.getString(41), Messages.getString(40), Messages.getString(47) };
            }
            String resource;
            // Slot 1's title comes from getResource(32) instead of Messages.
            if (titleId == 175) {
                resource = WvImSession.getResource(32);
            }
            else {
                resource = ((titleId != -1) ? Messages.getString(titleId) : null);
            }
            // Read-only when logged in, or when the setting is locked for this entry
            int readOnly = 0;
            if (WvImSession.loggedIn) {
                readOnly = 1;
            }
            else if (this.nslSetting == 1 && slot != 1 && slot != 2) {
                readOnly = 1;
            }
            if (readOnly == 0) {
                // False only for slot 0 while logged out, the one case with no key.
                final boolean backOnDone = settingKey != null;
                this.editor = new PromptScreen(this.client, this);
                if (listChoice == 0) {
                    this.editor.showTextInput(resource, defaultValue, Messages.getString(97), constraints, maxLength, alertOnDone, (confirmId != -1) ? Messages.getString(confirmId) : null, this.screenMode, backOnDone, null, settingKey);
                }
                else {
                    this.editor.showList(resource, choices, 0, alertOnDone, this.screenMode, backOnDone, settingKey);
                }
                this.editor.showScreen();
            }
            else {
                // Read-only slots show their stored value in a timed info alert over this list.
                String shown = WvImSession.readRecord(settingKey(slot));
                if (listChoice != 0) {
                    try {
                        // The stored value is an index into choices; a null, non-numeric or
                        // out-of-range value is shown as stored.
                        shown = choices[Integer.parseInt(shown)];
                    }
                    catch (IndexOutOfBoundsException ex) {}
                    catch (NumberFormatException ex2) {}
                }
                else if (constraints == TextField.PASSWORD) {
                    // Only slot 2 uses TextField.PASSWORD, and its value is never displayed.
                    shown = "********";
                }
                this.display.setCurrent(WvImSession.createTimedAlert(resource, shown, null, AlertType.INFO, -2), this.getDisplayable());
            }
        }
        else {
            // Any mode other than 71 and 72 arrives here, so these positions refer to whichever of
            // those lists is showing.
            if (this.selectedIndex == 5) {
                this.screenMode = 69;
                this.showScreen();
            }
            if (this.selectedIndex == 3) {
                this.editor = new PromptScreen(this.client, this);
                this.editor.showList(Messages.getString(58), new String[] { Messages.getString(55), Messages.getString(56) }, 0, true, this.screenMode, true, "PU");
                this.editor.showScreen();
            }
            if (this.selectedIndex == 0) {
                this.editor = new PromptScreen(this.client, this);
                // The "SN" and "ORD" editors return with code 0 and the "PU" editor with the
                // current mode; code 0 becomes mode 69 in buildScreen.
                this.editor.showTextInput(WvImSession.getResource(31), null, Messages.getString(97), TextField.URL, 20, true, WvImSession.getResource(26), 0, true, null, "SN");
                this.editor.showScreen();
            }
            if (this.selectedIndex == 2) {
                this.editor = new PromptScreen(this.client, this);
                this.editor.showList(Messages.getString(64), new String[] { Messages.getString(42), Messages.getString(43) }, 0, true, 0, true, "ORD");
                this.editor.showScreen();
            }
            if (this.selectedIndex == 1) {
                this.editor = new PromptScreen(this.client, this);
                this.editor.showList(WvImSession.getResource(2), new String[] { WvImSession.getResource(24), WvImSession.getResource(25) }, 0, true, 0, true, String.valueOf(172));
                this.editor.showScreen();
            }
            if (this.selectedIndex == 4) {
                // Opens the mode 72 sub-list with its first item highlighted.
                this.screenMode = 72;
                this.selectedIndex = 0;
                this.showScreen();
            }
        }
    }
    
    private static void selectAccount(final int n) {
        // Order matters: saving after the "ANS" write would file the outgoing slots under the new
        // account.
        saveAllSettings();
        WvImSession.writeRecord("ANS", String.valueOf(n));
        loadSelectedAccount();
    }
    
    private static void loadSelectedAccount() {
        final String record = WvImSession.readRecord("ANS");
        // An empty "ANS" loads nothing; an empty account record also leaves the slots as they are,
        // since fillList ignores empty input.
        if (!WvImSession.isEmpty(record)) {
            fillList((short)0, WvImSession.readRecord(new StringBuffer().append("NSI.|.").append(record).toString()), null);
        }
    }
    
    /**
     * Returns false when no account is active or the write fails.
     */
    private static boolean saveAllSettings() {
        boolean storeAccount = false;
        final String record = WvImSession.readRecord("ANS");
        if (!WvImSession.isEmpty(record)) {
            storeAccount = storeAccount(record, buildSettingsString());
        }
        return storeAccount;
    }
    
    private static boolean storeAccount(final String s, final String s2) {
        boolean writeRecord = false;
        // A null index writes nothing, and a null value is stored as "".
        if (s != null) {
            writeRecord = WvImSession.writeRecord(new StringBuffer().append("NSI.|.").append(s).toString(), (s2 != null) ? s2 : "");
        }
        return writeRecord;
    }
    
    // Splits a ';'-separated string; mode 0 stores the fields as settings, otherwise appends them to the list
    private static void fillList(final short n, final String str, final List list) {
        // Mode 0 fills 14 slots: extra fields all stay together in slot 13, and slots after the
        // last field are written as "". Example: "a;b" gives slot 0 "a", slot 1 "b" and slots 2 to
        // 13 "". List mode appends at most five items.
        if (!WvImSession.isEmpty(str)) {
            int n3;
            if (n == 0) {
                n3 = 13;
            }
            else {
                if (list == null) {
                    return;
                }
                n3 = 4;
            }
            short n4 = 0;
            String rest = str;
            boolean done = false;
            while (!done) {
                final int index = rest.indexOf(59);
                if (index > -1 && n4 < n3) {
                    addItem(n, (index > 0) ? rest.substring(0, index) : "", n4, list);
                    // A trailing ';' ends the loop without an empty final field; in mode 0 the
                    // padding below still clears the later slots.
                    if (index < rest.length() - 1) {
                        rest = rest.substring(index + 1);
                        ++n4;
                        done = n4 > n3;
                        continue;
                    }
                    done = true;
                    continue;
                }
                addItem(n, rest, n4, list);
                done = true;
            }
            if (n4 < n3 && n == 0) {
                for (short n8 = (short)(n4 + 1); n8 < n3 + 1; ++n8) {
                    addItem(n, "", n8, list);
                }
            }
        }
    }
    
    private static void addItem(final short n, final String s, final short n2, final List list) {
        if (n == 0) {
            storeSetting(n2, s);
        }
        else {
            list.append(s, null);
        }
    }
    
    private static boolean storeSetting(final short n, final String s) {
        boolean writeRecord = false;
        // Slots outside 0 to 13 are ignored and return false; a null value is stored as "".
        if (n >= 0 && n <= 13) {
            writeRecord = WvImSession.writeRecord(settingKey(n), (s != null) ? s : "");
        }
        return writeRecord;
    }
    
    /**
     * Joins the 14 slot records in order, with the flag true only for slot 13; saveAllSettings
     * stores this string and loadSelectedAccount splits it back.
     */
    private static String buildSettingsString() {
        final StringBuffer sb = new StringBuffer();
        for (short n = 0; n < 14; ++n) {
            WvImSession.appendField(sb, WvImSession.readRecord(settingKey(n)), n >= 13);
        }
        return sb.toString();
    }
    
    // Record key of the setting at the given slot
    private static String settingKey(final int n) {
        // Slots outside 0 to 13 give null. Slots 0 to 5 are the ones edited through mode 72.
        String s = null;
        switch (n) {
            case 0: {
                s = String.valueOf(62);
                break;
            }
            case 1: {
                s = String.valueOf(175);
                break;
            }
            case 2: {
                s = String.valueOf(115);
                break;
            }
            case 3: {
                s = String.valueOf(80);
                break;
            }
            case 4: {
                s = String.valueOf(84);
                break;
            }
            case 5: {
                s = String.valueOf(39);
                break;
            }
            case 6: {
                s = "AB";
                break;
            }
            case 7: {
                s = "NSL";
                break;
            }
            case 8: {
                s = "DBW";
                break;
            }
            case 9: {
                s = "DCL";
                break;
            }
            case 10: {
                s = "SSN";
                break;
            }
            case 11: {
                s = "SPU";
                break;
            }
            case 12: {
                s = "AOL";
                break;
            }
            case 13: {
                s = "SCH";
                break;
            }
        }
        return s;
    }
}
