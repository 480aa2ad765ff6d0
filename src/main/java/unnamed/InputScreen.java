/*
 * Serves as one reusable input screen that runs as a choice list, a text prompt or a yes/no
 * confirmation. The caller first calls one of the show methods, which sets the mode fields and
 * builds the matching screen, and then displays it. commandAction reads the answer and either
 * passes it to the parent through onInput(text, index, code, accepted) or, when a store key is
 * set, saves it with AppUtil.storeValue instead. Afterwards it either shows a confirmation alert
 * over the parent or restores the parent's display, depending on the flags that the show method
 * set.
 */
package unnamed;

import com.nokia.mid.appl.wvim3.IMClient;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class InputScreen extends BaseScreen
{
    /**
     * When true, a successful answer shows a confirmation alert over the parent instead of just
     * restoring it.
     */
    private boolean showResult = false;
    /**
     * Caller-chosen code, handed back as onInput's third argument so the parent can tell which
     * prompt answered.
     */
    private int resultIndex = 0;
    /**
     * Mode values are instance fields, and commandAction compares mode against them.
     */
    private int MODE_LIST = 0;
    private int MODE_TEXT = 1;
    private int MODE_CONFIRM = 2;
    private int MODE_INFO = 3;
    private int mode = MODE_LIST;
    private String successMessage;
    /**
     * Whether the parent's display is restored after a back command or a finished answer.
     */
    private boolean closeOnDone = true;
    /**
     * When set, list and text answers are saved under this key and are not passed to onInput; the
     * back command still calls onInput.
     */
    private String storeKey;
    /**
     * Set only by the constructor and the ten-argument showTextPrompt; the eleven-argument
     * overload keeps whatever value it already had.
     */
    private boolean requireNonEmpty;
    private boolean validateInput = false;
    private Command cmdOk;
    private Command cmdAlt;

    /**
     * Parameters map onto fields as follows: win becomes the initial selection, exitAfter becomes
     * showResult, fromStore becomes closeOnDone and confirm becomes storeKey. A value stored under
     * that key overrides the selection through clampIndex.
     */
    public void showList(String title, String[] items, int win,
        boolean exitAfter, int code, boolean fromStore, String confirm)
    {
        this.showResult = exitAfter;
        this.resultIndex = code;
        this.mode = MODE_LIST;
        this.closeOnDone = fromStore;
        this.selectedIndex = win;
        this.storeKey = confirm;
        if (this.storeKey != null)
        {
            String stored = AppUtil.lookupKey(this.storeKey);
            this.selectedIndex = AppUtil.clampIndex(stored, this.selectedIndex);
        }
        this.screen = AppUtil.createList(title, items, this.backCommand, this);
    }

    /**
     * Replaces the back command with an EXIT command carrying the caller's label; OK is added next
     * to it.
     */
    public void showConfirm(String title, String prompt, boolean asResult,
        String successMsg, String cmdOkLabel, String cmdBackLabel, int code,
        boolean returning)
    {
        this.showResult = asResult;
        this.resultIndex = code;
        this.successMessage = successMsg;
        this.closeOnDone = returning;
        this.mode = MODE_CONFIRM;
        this.cmdOk = new Command(cmdOkLabel, Command.SCREEN, 2);
        this.backCommand = new Command(cmdBackLabel, Command.EXIT, 2);
        this.screen = AppUtil.createConfirm(title, "", prompt, this.backCommand,
            this);
        this.screen.addCommand(this.cmdOk);
    }

    public void showTextPrompt(String title, String prompt, String cmdOkLabel,
        int inputType, int maxLen, boolean asResult, String successMsg, int code,
        boolean returning, boolean requireNonEmpty)
    {
        // Sets the non-empty rule, then delegates with no alternate command and no store key.
        this.requireNonEmpty = requireNonEmpty;
        this.showTextPrompt(title, prompt, cmdOkLabel, inputType, maxLen,
            asResult, successMsg, code, returning, null, null);
    }

    public void showTextPrompt(String title, String prompt, String cmdOkLabel,
        int inputType, int maxLen, boolean asResult, String successMsg, int code,
        boolean returning, String cmdAltLabel, String storeKey)
    {
        this.validateInput = false;
        this.showResult = asResult;
        this.resultIndex = code;
        this.mode = MODE_TEXT;
        this.successMessage = successMsg;
        this.closeOnDone = returning;
        this.storeKey = storeKey;
        // The starting text is the stored value under storeKey when there is one, otherwise
        // AppUtil.defaultText of the prompt and maxLen.
        String value = null;
        if (this.storeKey != null)
        {
            value = AppUtil.lookupKey(this.storeKey);
        }
        if (value == null)
        {
            value = AppUtil.defaultText(prompt, maxLen);
        }
        // The TextBox is built directly, unlike the list and confirm screens, so the command
        // listener is set here at the end.
        this.screen = new TextBox(title, value, maxLen, inputType);
        this.cmdOk = new Command(cmdOkLabel, Command.SCREEN, 2);
        this.screen.addCommand(this.cmdOk);
        if (cmdAltLabel != null)
        {
            this.cmdAlt = new Command(cmdAltLabel, Command.SCREEN, 2);
            this.screen.addCommand(this.cmdAlt);
        }
        // Text mode uses a BACK command with its own label, replacing the constructor's EXIT one.
        this.backCommand = new Command(Strings.get(93),
            Command.BACK, 2);
        this.screen.addCommand(this.backCommand);
        this.screen.setCommandListener(this);
    }

    /**
     * Uses a fixed title and OK label, constraint 4 and at most 50 chars, with no alert and no
     * restore. validateInput must be set after the call, because the delegate resets it to false.
     */
    public void showValidatedInput(int code, String initialValue)
    {
        this.showTextPrompt(AppUtil.getResource(32), initialValue, Strings.get(
            97), 4, 50, false, null, code, false, false);
        this.validateInput = true;
    }

    // ========================================================================

    public InputScreen(IMClient parent, ScreenCallback back)
    {
        super(parent, back);
        this.requireNonEmpty = false;
        // Default back command for list mode; confirm and text modes replace it.
        this.backCommand = new Command(Strings.get(92, null),
            Command.EXIT, 2);

        AppUtil.setBusy(false);
    }

    // ========================================================================

    protected void buildScreen()
    {
    }

    // ========================================================================

    public void commandAction(Command cmd, Displayable d)
    {
        // Every command first notifies the helper, runs the collector and marks the app busy; the
        // paths that stay on this screen clear the busy mark again.
        helper.onUserAction();
        System.gc();
        AppUtil.setBusy(true);
        try
        {
            if (cmd == this.backCommand)
            {
                // Back always reports a null text, index 0 and not-accepted, even in stored-key
                // mode.
                this.parent.onInput(null, 0, this.resultIndex, false);
                if (this.closeOnDone)
                    this.parent.restoreDisplay();
                return;
            }
            if (this.mode == this.MODE_LIST && cmd == List.SELECT_COMMAND)
            {
                int index = ((List) d).getSelectedIndex();
                String resText = ((List) d).getString(index);
                if (this.storeKey != null)
                {
                    // In stored-key mode the list index, not its text, is saved as a string.
                    AppUtil.storeValue(this.storeKey, String.valueOf(index));
                } else
                {
                    this.parent.onInput(resText, index, this.resultIndex, true);
                }
                if (this.showResult)
                    display.setCurrent(AppUtil.createAlert(Strings.get(
                        87), AlertType.CONFIRMATION), this.parent.
                        getDisplayable());
                else if (this.closeOnDone)
                    this.parent.restoreDisplay();
            }
            if (this.mode == this.MODE_TEXT && (cmd == this.cmdOk || cmd ==
                this.cmdAlt))
            {
                // The answer is trimmed before any check or delivery.
                String resText = ((TextBox) d).getString().trim();
                // Only showValidatedInput turns this check on; a failure shows an error alert and
                // stays on the prompt.
                if (this.validateInput && !AppUtil.isValidInput(resText))
                {
                    display.setCurrent(AppUtil.createAlert(AppUtil.
                        getResource(1), 
                        AlertType.ERROR), this.getDisplayable());
                    AppUtil.setBusy(false);
                } else if (resText.length() > ((TextBox) d).getMaxSize() ||
                    (this.requireNonEmpty && resText.length() == 0))
                {
                    AppUtil.setBusy(false);
                } else
                {
                    if (this.storeKey != null)
                    {
                        AppUtil.storeValue(this.storeKey, resText);
                    } else
                    {
                        // The second onInput argument tells the buttons apart: 0 for OK and 1 for
                        // the alternate command.
                        if (cmd == this.cmdOk)
                            this.parent.onInput(resText, 0, this.resultIndex,
                                true);
                        else
                            this.parent.onInput(resText, 1, this.resultIndex,
                                true);
                    }
                    if (this.showResult)
                        display.setCurrent(AppUtil.createAlert(this.successMessage,
                            AlertType.CONFIRMATION), this.parent.getDisplayable());
                    else if (this.closeOnDone)
                        this.parent.restoreDisplay();
                }
            }
            if (this.mode == this.MODE_CONFIRM && cmd == this.cmdOk)
            {
                // Confirmation reports only acceptance: null text, index 0.
                this.parent.onInput(null, 0, this.resultIndex, true);
                if (this.showResult)
                    display.setCurrent(AppUtil.createAlert(this.successMessage,
                        AlertType.CONFIRMATION), this.parent.getDisplayable());
                else if (this.closeOnDone)
                    this.parent.restoreDisplay();
            }
        } catch (Throwable t)
        {
            // Any error during handling clears the busy mark and returns to this screen.
            AppUtil.setBusy(false);
            this.restoreDisplay();
        }
    }
}
