/*
 * Shows one conversation as a Form that holds a single text item, newest message first.
 * buildScreen loads the saved history once and adds the commands that fit the peer. Outgoing text
 * goes through handleResult and incoming text through receiveMessage; both pass through
 * showMessage, which saves the message and prepends it. commandAction opens child screens with
 * this screen as their parent, and those prompts answer back through handleResult with a context
 * code. The active flag and IMClient.messageScreen track whether this screen should come back to
 * the front when a message arrives.
 */
package unnamed;

import com.nokia.mid.appl.wvim2.IMClient;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Conversation screen for one peer. An address containing '/' is treated as a group: it gets the
 * members command instead of add-contact/block, and its own messages are labelled with the group
 * name.
 */
public class ChatScreen extends BaseScreen
{
    /**
     * Context codes given to each PromptScreen and matched in handleResult to tell a compose
     * answer (0) from a history-name answer (1).
     */
    private int inputType = 0;
    private int historyInputType = 1;
    private String title;
    public String address;
    /**
     * Cleared before any child screen opens so that receiveMessage does not pull this screen over
     * it; set again by buildScreen and handleResult.
     */
    private boolean active = false;
    /**
     * Starts as the title, then becomes the first stored history line, then each message shown; it
     * is handed to the compose prompt.
     */
    private String lastMessage;
    private Command cmdCompose;
    private Command cmdHistory;
    private Command cmdAddContact;
    private Command cmdBlock;
    private Command cmdMembers;

    public ChatScreen(IMClient client, ScreenHost parent, String otherId,
        String otherName)
    {
        super(client, parent);
        this.address = otherId;
        this.title = otherName;
        this.lastMessage = title;
        this.backCommand = new Command(Messages.getString(92),
            Command.BACK, 2);
        this.cmdCompose = new Command(Messages.getString(46),
            Command.OK, 2);
        this.cmdHistory = new Command(Messages.getString(102),
            Command.SCREEN, 2);
        this.cmdAddContact = new Command(Messages.getString(91),
            Command.SCREEN, 2);
        this.cmdBlock = new Command(WvImSession.getResource(19), Command.SCREEN, 2);
        this.cmdMembers = new Command(Messages.getString(50),
            Command.SCREEN, 2);
    }

    // ========================================================================

    protected void buildScreen()
    {
        // Runs on every build call, not only the first, so returning to this screen re-arms
        // message pop-up.
        active = true;
        // The form and its history are built only once; later calls only re-register this screen.
        if (this.screen == null)
        {
            if (IMClient.rosterScreen != null)
                IMClient.rosterScreen.releaseList();
            String[] lines = ChatListForm.loadChatHistory(address);
            StringBuffer sb = new StringBuffer();
            if (lines != null && lines.length > 0)
            {
                // The first stored line becomes lastMessage; the whole history is joined with
                // newlines into one block.
                lastMessage = lines[0];
                for (int i = 0; i < lines.length; i++)
                {
                    sb.append(lines[i]);
                    sb.append('\n');
                }
                lines = null;
            }
            this.screen = WvImSession.createForm(title, null, backCommand, this);
            this.screen.addCommand(backCommand);
            this.screen.addCommand(cmdCompose);
            this.screen.addCommand(cmdHistory);
            if (address.indexOf('/') >= 0)
                this.screen.addCommand(cmdMembers);
            else
            {
                // For a single peer, add-contact appears only when the address is not yet in the
                // roster, and block only when it is not already blocked.
                if (!RosterScreen.hasKey(address))
                    this.screen.addCommand(cmdAddContact);
                if (!RosterScreen.isBlocked(address))
                    this.screen.addCommand(cmdBlock);
            }
            // Passing the history as newMsg shows it as-is without saving it again.
            showMessage(sb.toString(), null);
        }
        // Published so other code can reach the open conversation; the back command clears it.
        IMClient.messageScreen = this;
    }

    // ========================================================================

    public void receiveMessage(String from, String body)
    {
        // The sender is ignored, so any sender label must already be inside body.
        showMessage(null, body);
        if (this.active)
            this.showScreen();
    }

    // ========================================================================

    protected void showMessage(String newMsg, String body)
    {
        // With newMsg set, the text replaces the form content unchanged and nothing is saved.
        // Otherwise body is saved, put on top of the current text, and the result is cut to
        // maxChatSize, which drops the oldest tail. Example: with a limit of 10, "hi" over "old
        // text" gives "hi\nold text" (11 chars), which is cut to "hi\nold tex".
        Form form = (Form) this.screen;
        String msgs;
        if (newMsg != null)
            msgs = newMsg;
        else
        {
            lastMessage = body;
            ChatListForm.saveChatMessage(this.address, this.lastMessage);
            // newest message goes on top of the existing conversation text
            StringBuffer sb = new StringBuffer(body);
            sb.append('\n');
            // Must run before delete(0), because it reads the item that is about to be replaced.
            sb.append(this.getHeaderText());
            if (sb.length() > WvImSession.maxChatSize)
                sb.setLength(WvImSession.maxChatSize);
            msgs = sb.toString();
        }
        // Keeps the form at exactly one item, which getHeaderText relies on.
        if (form.size() > 0)
            form.delete(0);
        form.append(msgs);
    }

    // ========================================================================

    protected String getHeaderText()
    {
        // Returns the whole conversation text, not just a heading; it needs item 0 to be a
        // StringItem.
        return ((StringItem) ((Form) this.screen).get(0)).getText();
    }

    // ========================================================================

    public void commandAction(Command cmd, Displayable d)
    {
        // Any command on this screen resets the poll interval.
        storage.resetPollInterval();
        if (cmd == backCommand)
        {
            IMClient.messageScreen = null;
            this.active = false;
            this.parent.showScreen();
        } else if (cmd == cmdCompose)
        {
            this.active = false;
            PromptScreen prompt = new PromptScreen(client, this);
            prompt.showTextInput(this.lastMessage, null,
                Messages.getString(104),
                TextField.ANY, 256, false, null,
                this.inputType, true, true);
            prompt.showScreen();
        } else if (cmd == cmdHistory)
        {
            // Saving needs room in the history store for this conversation's size; without room an
            // error alert is shown and this screen stays active.
            if (!ChatListForm.hasRoomFor("HIST.", WvImSession.maxHistory,
                ChatListForm.getStoreSize(this.address)))
            {
                display.setCurrent(WvImSession.createAlert(Messages.getString(
                    16),AlertType.ERROR),
                    this.getDisplayable());
                return;
            }
            this.active = false;
            PromptScreen prompt = new PromptScreen(client, this);
            // The suggested name is at most 13 chars plus "_" and a digit, which fits the 15-char
            // limit.
            prompt.showTextInput(Messages.getString(119),
                makeHistoryName(this.title), Messages.getString(102),
                TextField.URL, 15, false, null, historyInputType, false, true);
            prompt.showScreen();
        } else if (cmd == cmdMembers)
        {
            this.active = false;
            (new GroupScreen(client, this, this.address, this.title)).
                showScreen();
        } else if (cmd == cmdAddContact)
        {
            this.active = false;
            (new ContactActionForm(client, this, (short) 4,
                this.address, "")).showScreen();
        } else if (cmd == cmdBlock)
        {
            this.active = false;
            (new ContactActionForm(client, this,
                (short) 1, this.address, "")).showScreen();
        }
    }

    // ========================================================================

    public void handleResult(String input, int vkey, int ctx, boolean doAction)
    {
        // The message is queued to the server and then echoed locally at once, without waiting for
        // the reply. The prefix is the group screen name plus ":" in a group, "<" for a single
        // peer when useShortPrefix is on, and otherwise the user's address plus ":". Example: "hi"
        // to a single peer with the short prefix on shows "<hi".
        if (ctx == inputType && doAction && input != null)
        {
            String request = WvImSession.buildSendMessage(WvImSession.userAddress, this.address, input);
            IMClient.session.enqueueRequest(request, this, 0, false);
            boolean isGroup = false;
            String myName = WvImSession.userAddress;
            if (this.address.indexOf('/') >= 0)
            {
                isGroup = true;
                myName = GroupScreen.getScreenName(this.address);
            }
            showMessage(null, (isGroup || !WvImSession.useShortPrefix ?
                myName + ":" : "<") + input);
        }
        if(ctx == historyInputType)
        {
            if(doAction && input != null)
            {
                // An existing name is refused with an alert; otherwise the full conversation text
                // is written under that name with the "HIST." prefix.
                if(ChatListForm.storeExists(input, "HIST."))
                    display.setCurrent(WvImSession.createAlert(Messages.getString(15),
                        AlertType.ERROR), this.getDisplayable());
                else
                {
                    ChatListForm.writeRecord(input, this.getHeaderText(),
                        "HIST.");
                    display.setCurrent(WvImSession.createAlert(Messages.getString(107),
                        AlertType.CONFIRMATION), this.getDisplayable());
                }
            } else
                this.showScreen();
        }
        // Runs for every result, cancelled ones included, re-enabling polling and pop-up.
        WvImSession.setPollEnabled(true);
        this.active = true;
    }

    // ========================================================================

    public void onServerReply(boolean success, MessageParser reply, int sid)
    {
        // A null reply gives a null status. A transport success whose status is not a success code
        // shows that status in an error alert, and a transport failure goes to showError.
        String errMsg = reply != null ? reply.getStatus() : null;
        if (success)
        {
            if (!WvImSession.isSuccessCode(errMsg))
                display.setCurrent(
                    WvImSession.createAlert(Messages.getString(20, new String[]
            {
                errMsg
            }), AlertType.ERROR), this.getDisplayable());
        } else
            showError();
    }

    // ========================================================================

    // Picks a history record name not yet in use, numbered _1 to _9.
    private String makeHistoryName(String loginId)
    {
        // Drops everything up to and including '/', so a group uses only its last part. The base
        // is capped at 13 chars, and if all nine suffixes are taken the bare base is returned.
        loginId = WvImSession.normalizeAddress(loginId);
        int p = loginId.indexOf('/');
        if (p != -1)
            loginId = loginId.substring(p + 1);
        if (loginId.length() > 13)
            loginId = loginId.substring(0, 13);
        for (int i = 1; i < 10; i++)
        {
            String tryName = loginId + '_' + Integer.toString(i);
            if (!ChatListForm.storeExists(tryName, "HIST."))
                return tryName;
        }
        return loginId;
    }
}
