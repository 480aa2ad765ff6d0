/*
 * Runs one action on a nick, chosen by the action type given at construction: 1 and 2 call
 * setFavorite with true and false, 3 removes the nick with removeKey, and 4 adds it under a new
 * name. restoreDisplay opens the first prompt, which is a confirmation for types 1 to 3 and a
 * validated input for type 4. onInput turns the answer into a server command and sends it with
 * this screen as the reply handler. onServerReply then updates ContactListScreen's static data,
 * refreshes a list screen and shows a confirmation over the parent. Cancelling a prompt returns to
 * the parent screen.
 */
package unnamed;

import com.nokia.mid.appl.wvim3.IMClient;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class NickActionScreen extends BaseScreen
{
  /**
   * Action selector from 1 to 4; any other value gets no prompt text and builds no command, so
   * confirming just returns to the parent.
   */
  private short actionType;
  private String nick;
  /**
   * Name typed by the user for action 4; onInput sets it before the request is sent, and it is
   * used again when the reply arrives.
   */
  private String newNick;
  private String promptText;

  public NickActionScreen(IMClient client, ScreenCallback callback,
    short actionType, String nick, String displayName)
  {
    super(client, callback);
    this.actionType = 0;
    this.newNick = "";
    this.promptText = "";
    this.actionType = actionType;
    this.nick = nick;
    String[] params = new String[]{
      displayName
    };

    // Prompt text for the confirmation; action 4 gets none because it asks for input instead.
    if (this.actionType == 1)
    {
      this.promptText = Strings.get(85, params);
    }

    if (this.actionType == 2)
    {
      this.promptText = Strings.get(86, params);
    }

    if (this.actionType == 3)
    {
      this.promptText = AppUtil.formatString(15, params);
    }

    if (this.actionType == 4);
  }

  public void commandAction(Command command, Displayable d)
  {
  }

  protected void buildScreen()
  {
  }

  public void restoreDisplay()
  {
    if (this.actionType != 4)
    {
      InputScreen prompt = new InputScreen(this.client, this);
      prompt.showConfirm("", this.promptText, false, null, Strings.get(97, null), Strings.get(92, null), 0, false);

      prompt.restoreDisplay();
    }
    else if (ContactListScreen.isFull())
    {
      // Action 4 stops before any prompt when ContactListScreen reports it is full, and shows an
      // error over the parent.
      display.setCurrent(AppUtil.makeAlert(AppUtil.getStringRes(21),
        AlertType.ERROR), this.parent.getDisplayable());
    }
    else
    {
      InputScreen prompt = new InputScreen(this.client, this);
      prompt.showValidatedInput(2, this.nick);

      prompt.restoreDisplay();
    }

  }

  public void onServerReply(boolean accepted, ProtocolMessage message, int type)
  {
    if (accepted)
    {
      String code = message.getStatusText();
      // A status text that does not parse as a number counts as 200, so for such text only the
      // isSuccess check can match.
      int status = AppUtil.parseIntOr(code, 200);

      // Removal also succeeds on status 531: a status text of "531" with action 3 still deletes
      // the key locally and shows the confirmation.
      if ((AppUtil.isSuccess(code)) || ((this.actionType == 3) &&
        (status == 531)))
      {
        String text = "";

        if (this.actionType == 1)
        {
          ContactListScreen.setFavorite(this.nick, true);
          text = Strings.get(6, new String[]{
            this.nick
          });
        }

        if (this.actionType == 2)
        {
          ContactListScreen.setFavorite(this.nick, false);
          text = Strings.get(7, new String[]{
            this.nick
          });
        }

        if (this.actionType == 3)
        {
          ContactListScreen.removeKey(this.nick);
          text = AppUtil.formatString(27, new String[]{
            this.nick
          });
          AppUtil.dataChanged = true;
        }

        if (this.actionType == 4)
        {
          ContactListScreen.addKey(this.nick);
          ContactListScreen.setName(this.nick, this.newNick);
          AppUtil.registerNick(this.nick);
          text = AppUtil.formatString(28, new String[]{
            this.newNick
          });
          AppUtil.dataChanged = true;
        }

        ContactListScreen list = null;

        // Refreshes the parent when it is a contact list, otherwise the shared directory screen,
        // and reselects the nick's row; with neither present only the alert is shown.
        if (this.parent instanceof ContactListScreen)
        {
          list = (ContactListScreen) this.parent;
        }
        else
        {
          list = IMClient.directoryScreen;
        }

        if (list != null)
        {
          list.refresh();
          list.setSelectedRow(this.nick);
        }

        display.setCurrent(AppUtil.makeAlert(text, AlertType.CONFIRMATION),
          this.parent.getDisplayable());

        return;
      }if ((this.actionType == 4) && (status == 531))
      {
        // For an add, status 531 gets its own error text; for action 1, status 501 shows an error
        // that includes the raw status text. Every other reply, and any reply not accepted, falls
        // through to showError.
        display.setCurrent(AppUtil.makeAlert(AppUtil.getStringRes(1),
          AlertType.ERROR), this.parent.getDisplayable());

        return;
      }if ((this.actionType == 1) && (status == 501))
      {
        display.setCurrent(AppUtil.makeAlert(Strings.get(22, new String[]{
            code
          }), AlertType.ERROR), this.parent.getDisplayable());

        return;
      }
    }

    showError();
  }

  public void onInput(String input, int act, int response, boolean accepted)
  {
    if (accepted)
    {
      // Response 0 confirms the action: one command is built for the type, sent with this screen
      // as the reply handler, and a waiting alert stays up until the reply comes.
      if (response == 0)
      {
        String command = null;

        if (this.actionType == 1)
        {
          command = AppUtil.buildNickCommand(true, true, this.nick);
        }

        if (this.actionType == 2)
        {
          command = AppUtil.buildNickCommand(true, false, this.nick);
        }

        if (this.actionType == 3)
        {
          command = AppUtil.buildServerCommand("RemoveNickList", AppUtil.getAccount(), "", this.nick);
        }

        if (this.actionType == 4)
        {
          this.newNick = input;

          // Before an add is sent, a nick already known to ContactListScreen is refused with an
          // error and nothing is sent.
          if (ContactListScreen.contains(this.nick))
          {
            display.setCurrent(AppUtil.makeAlert(AppUtil.getStringRes(22),
              AlertType.ERROR), this.parent.getDisplayable());

            return;
          }

          command = AppUtil.buildServerCommand("AddNickList", AppUtil.getAccount(), this.newNick, this.nick);
        }

        if (command != null)
        {
          IMClient.session.send(command, this, 0, true);
          display.setCurrent(AppUtil.makeAlert("", "", Strings.get(105), null, this));
        }
        else
        {
          this.parent.restoreDisplay();
        }

        AppUtil.setBusy(true);
      }
      else
      {
        // Any other response carries a nick typed by the user. It is normalized and stored, and a
        // second prompt, seeded with that nick's current label, asks for the name, with this
        // screen as its callback.
        this.nick = AppUtil.normalize(input);
        InputScreen prompt = new InputScreen(this.client, this);
        prompt.showTextPrompt(Strings.get(81), ContactListScreen.getLabel(this.nick),
          Strings.get(97), 4, 20, false, null, 0, false, true);

        prompt.restoreDisplay();
      }

    }
    else
    {
      this.parent.restoreDisplay();
      AppUtil.setBusy(true);
    }

  }
}
