/*
 * Reusable prompt that shows a list, a text box or an OK/back form, and hands the answer to its
 * parent's handleResult along with the caller's result code. A caller builds it, calls one show
 * method to set the mode and build the screen, then calls showScreen. When a targetKey is given, a
 * chosen answer is written to that record instead of reaching the parent. Building the prompt
 * turns polling off. commandAction turns it on again, and off once more whenever the prompt stays
 * up.
 */
package unnamed;

import com.nokia.mid.appl.wvim2.IMClient;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PromptScreen extends BaseScreen {

    /**
     * Mode values compared in commandAction. The constructor sets mode to 0, which is MODE_LIST.
     */
    private int MODE_LIST = 0;

    private int MODE_TEXT = 1;
    private int MODE_CONFIRM = 2;
    private int mode;
    private String confirmText;
    /**
     * When true, the parent is shown after back, or after an answer that raises no alert. When
     * false, the parent's handleResult must choose the next screen.
     */
    private boolean backOnDone;
    private int resultCode;
    /**
     * When set, the stored value pre-fills the prompt and a chosen answer is saved there rather
     * than passed to handleResult.
     */
    private String targetKey;
    private boolean alertOnDone = false;
    private boolean rejectEmpty = false;
    private boolean validateInput = false;
    private Command okCommand;
    private Command altCommand;

    /**
     * With a targetKey, the index stored under it replaces selectedIndex, and parseIntOr is given
     * the passed index as its fallback.
     */
    public void showList(String title, String[] items, int selectedIndex, boolean alertOnDone, int resultCode, boolean backOnDone, String targetKey) {
        this.alertOnDone = alertOnDone;
        this.resultCode = resultCode;
        this.mode = MODE_LIST;
        this.backOnDone = backOnDone;
        this.selectedIndex = selectedIndex;
        this.targetKey = targetKey;
        if (this.targetKey != null) {
            this.selectedIndex = WvImSession.parseIntOr(WvImSession.readRecord(this.targetKey), this.selectedIndex);
        }
        this.screen = WvImSession.createList(title, items, this.backCommand, this);
    }

    /**
     * OK reports handleResult(null, 0, resultCode, true). The EXIT command labelled backLabel
     * takes the back path.
     */
    public void showConfirm(String title, String question, boolean alertOnDone, String confirmText, String okLabel, String backLabel, int resultCode, boolean backOnDone) {
        this.alertOnDone = alertOnDone;
        this.resultCode = resultCode;
        this.confirmText = confirmText;
        this.backOnDone = backOnDone;
        this.mode = MODE_CONFIRM;
        this.okCommand = new Command(okLabel, Command.SCREEN, 2);
        this.backCommand = new Command(backLabel, Command.EXIT, 2);
        this.screen = WvImSession.createTextForm(title, "", question, this.backCommand, this);
        this.screen.addCommand(this.okCommand);
    }

    /**
     * With rejectEmpty true, commandAction rejects an empty trimmed string. There is no alt command
     * and no targetKey.
     */
    public void showTextInput(String title, String defaultValue, String okLabel, int constraints, int maxLength, boolean alertOnDone, String confirmText, int resultCode, boolean backOnDone, boolean rejectEmpty) {
        this.rejectEmpty = rejectEmpty;
        showTextInput(title, defaultValue, okLabel, constraints, maxLength, alertOnDone, confirmText, resultCode, backOnDone, null, null);
    }

    /**
     * A record stored under targetKey wins over defaultValue. Only the default is truncated to
     * maxLength, since the TextBox constructor rejects initial text longer than its maximum size.
     * The back command is replaced by one labelled with message 93.
     */
    public void showTextInput(String title, String defaultValue, String okLabel, int constraints, int maxLength, boolean alertOnDone, String confirmText, int resultCode, boolean backOnDone, String altLabel, String targetKey) {
        this.alertOnDone = alertOnDone;
        this.resultCode = resultCode;
        this.mode = MODE_TEXT;
        this.confirmText = confirmText;
        this.backOnDone = backOnDone;
        this.targetKey = targetKey;
        String value = null;
        if (this.targetKey != null) {
            value = WvImSession.readRecord(this.targetKey);
        }
		if (value == null) {
			value = WvImSession.truncate(defaultValue, maxLength);
		}
        TextBox textBox = new TextBox(title, value, maxLength, constraints);
        this.screen = textBox;
        this.okCommand = new Command(okLabel, Command.SCREEN, 2);
        this.screen.addCommand(this.okCommand);
        if (altLabel != null) {
            this.altCommand = new Command(altLabel, Command.SCREEN, 2);
            this.screen.addCommand(this.altCommand);
        }
        this.backCommand = new Command(Messages.getString(93), Command.BACK, 2);
        this.screen.addCommand(this.backCommand);
        this.screen.setCommandListener(this);
    }

    /**
     * Address prompt: URL constraint, at most 50 characters, no confirmation alert. With
     * backOnDone false the parent picks the next screen. validateInput runs isValidAddress on the
     * trimmed text.
     */
    public void showValidatedInput(int resultCode, String defaultValue) {
        this.validateInput = true;
        showTextInput(WvImSession.getResource(32), defaultValue, Messages.getString(97), TextField.URL, 50, false, null, resultCode, false, false);
    }

    /**
     * Left empty because each show method builds this.screen itself.
     */
    protected void buildScreen() {
    }

    /**
     * Polling stays paused while the prompt is up, until commandAction re-enables it.
     */
    public PromptScreen(IMClient owner, ScreenHost parent) {
        super(owner, parent);
        this.mode = 0;
        this.backOnDone = true;
        this.rejectEmpty = false;
        this.backCommand = new Command(Messages.getString(92, null), Command.EXIT, 2);
        WvImSession.setPollEnabled(false);
    }

    @Override // unnamed.BaseScreen
    public void commandAction(Command cmd, Displayable d) {
        this.storage.resetPollInterval();
        System.gc();
        WvImSession.setPollEnabled(true);
        try {
            if (cmd == this.backCommand) {
                // Back always reports ok false with index 0 and a null value, before any
                // navigation happens.
                this.parent.handleResult(null, 0, this.resultCode, false);
                if (this.backOnDone) {
                    this.parent.showScreen();
                    return;
                }
                return;
            }
            if (this.mode == this.MODE_LIST && cmd == List.SELECT_COMMAND) {
                // On an empty list the index is -1, so List.getString throws
                // IndexOutOfBoundsException and the catch below re-shows this prompt.
                int index = ((List) d).getSelectedIndex();
                String value = ((List) d).getString(index);
                if (this.targetKey != null) {
                    WvImSession.writeRecord(this.targetKey, String.valueOf(index));
                } else {
                    this.parent.handleResult(value, index, this.resultCode, true);
                }
                if (this.alertOnDone) {
                    Alert alert = WvImSession.createAlert(Messages.getString(87), AlertType.CONFIRMATION);
                    this.display.setCurrent(alert, this.parent.getDisplayable());
                } else if (this.backOnDone) {
                    this.parent.showScreen();
                }
            }
            if (this.mode == this.MODE_TEXT && (cmd == this.okCommand || cmd == this.altCommand)) {
                String text = ((TextBox) d).getString().trim();
                if (this.validateInput && !WvImSession.isValidAddress(text)) {
                    Alert alert2 = WvImSession.createAlert(WvImSession.getResource(1), AlertType.ERROR);
                    this.display.setCurrent(alert2, getDisplayable());
                    WvImSession.setPollEnabled(false);
                } else if (text.length() > ((TextBox) d).getMaxSize() || (this.rejectEmpty && text.length() == 0)) {
                    WvImSession.setPollEnabled(false);
                } else {
                    if (this.targetKey != null) {
                        WvImSession.writeRecord(this.targetKey, text);
                    } else if (cmd == this.okCommand) {
                        this.parent.handleResult(text, 0, this.resultCode, true);
                    } else {
                        this.parent.handleResult(text, 1, this.resultCode, true);
                    }
                    if (this.alertOnDone) {
                        Alert alert3 = WvImSession.createAlert(this.confirmText, AlertType.CONFIRMATION);
                        this.display.setCurrent(alert3, this.parent.getDisplayable());
                    } else if (this.backOnDone) {
                        this.parent.showScreen();
                    }
                }
            }
            if (this.mode == this.MODE_CONFIRM && cmd == this.okCommand) {
                this.parent.handleResult(null, 0, this.resultCode, true);
                if (this.alertOnDone) {
                    Alert alert4 = WvImSession.createAlert(this.confirmText, AlertType.CONFIRMATION);
                    this.display.setCurrent(alert4, this.parent.getDisplayable());
                } else if (this.backOnDone) {
                    this.parent.showScreen();
                }
            }

        } catch (Throwable re) {
            WvImSession.setPollEnabled(false);
            this.showScreen();
        }
    }
}
