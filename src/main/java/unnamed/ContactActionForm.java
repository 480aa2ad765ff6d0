/*
 * Runs one contact action (1 block, 2 unblock, 3 remove, 4 add) through prompts, then sends a
 * server request and applies the reply to the roster. The constructor picks the confirmation text,
 * and showScreen opens a confirmation, or an address input for adding. handleResult gets each
 * prompt result. For adding, the entered address is stored and a nickname is asked for. A
 * confirmed result with code 0 builds the request and queues it with this screen as the reply
 * target. onServerReply then updates the roster and shows an alert, relying on the contact and
 * nickname fields set earlier.
 */
package unnamed;

import com.nokia.mid.appl.wvim2.IMClient;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

// Runs one contact action through a prompt and sends the matching request.
public class ContactActionForm extends BaseScreen {
    /**
     * Action code chosen by the caller; the constructor, showScreen and both callbacks branch on
     * it, and values outside 1 to 4 build no request.
     */
    private short action = 0;
    private String contact;
    /**
     * Set in handleResult for adding and read again in onServerReply once the server answers.
     */
    private String nickname = "";
    private String prompt = "";

    // Store prompt text and wait for the generic prompt screen callback.
    public ContactActionForm(IMClient owner, ScreenHost parent, short action, String contact, String message) {
        super(owner, parent);
        this.action = action;
        this.contact = contact;
        String[] args = {message};
        if (this.action == 1) {
            prompt = Messages.getString(85, args);
        }
        if (this.action == 2) {
            prompt = Messages.getString(86, args);
        }
        if (this.action == 3) {
            prompt = WvImSession.formatResource(15, args);
        }
        // Adding keeps the prompt empty, because showScreen asks for an address instead of showing
        // a confirmation.
        if (this.action == 4) {
        }
    }

    // Command handling is left to the prompt screen shown by this action.
    public void commandAction(Command command, Displayable displayable) {
    }

    // This action has no list of its own.
    protected void buildScreen() {
    }

    // Shows the confirmation, or the address input when adding a contact.
    public void showScreen() {
        if (action != 4) {
            PromptScreen p = new PromptScreen(client, this);
            p.showConfirm("", prompt, false, null, Messages.getString(97, null), Messages.getString(92, null), 0, false);
            p.showScreen();
        } else {
            // A full roster stops the add before any prompt and shows the error over the parent
            // screen.
            if (RosterScreen.isFull()) {
                display.setCurrent(WvImSession.createAlert(WvImSession.getResource(21), AlertType.ERROR), parent.getDisplayable());
                return;
            }
            PromptScreen p = new PromptScreen(client, this);
            p.showValidatedInput(2, contact);
            p.showScreen();
        }
    }

    // Applies the server reply to the roster and reports the result.
    public void onServerReply(boolean replied, MessageParser response, int actionCode) {
        if (replied) {
            String error = response.getStatus();
            int code = WvImSession.parseIntOr(error, 200);
            // && binds tighter than ||, so a 531 status counts as success only when removing; the
            // contact is then dropped locally as well.
            if (WvImSession.isSuccessCode(error) || action == 3 && code == 531) {
                String message = "";
                if (action == 1) {
                    RosterScreen.setBlocked(contact, true);
                    message = Messages.getString(5, new String[]{contact});
                }
                if (action == 2) {
                    RosterScreen.setBlocked(contact, false);
                    message = Messages.getString(6, new String[]{contact});
                }
                if (action == 3) {
                    RosterScreen.remove(contact);
                    message = WvImSession.formatResource(27, new String[]{contact});
                    WvImSession.presenceChanged = true;
                }
                if (action == 4) {
                    RosterScreen.allocateSlot(contact);
                    RosterScreen.setTitle(contact, nickname);
                    WvImSession.requestPresence(contact);
                    message = WvImSession.formatResource(28, new String[]{nickname});
                    WvImSession.presenceChanged = true;
                }
                RosterScreen roster = null;
                // Reloads the parent roster when the action started from it, otherwise the shared
                // roster screen, and reselects the contact in either case.
                if (parent instanceof RosterScreen) {
                    roster = (RosterScreen) parent;
                } else {
                    roster = IMClient.rosterScreen;
                }
                if (roster != null) {
                    roster.reload();
                    roster.setSelectedKey(contact);
                }
                display.setCurrent(WvImSession.createAlert(message, AlertType.CONFIRMATION), parent.getDisplayable());
                return;
            }
            // When adding, status 531 gets its own error alert instead of the generic error.
            if (action == 4 && code == 531) {
                display.setCurrent(WvImSession.createAlert(WvImSession.getResource(1), AlertType.ERROR), parent.getDisplayable());
                return;
            }
        }
        // Reached when no reply arrived, or when the status is neither success nor one of the 531
        // cases handled above.
        showError();
    }

    // Sends the request for the action, or asks for a nickname for the entered address.
    public void handleResult(String input, int index, int resultCode, boolean ok) {
        if (ok) {
            // Result code 0 sends the request. Any other confirmed result carries an entered address.
            if (resultCode == 0) {
                String command = null;
                if (action == 1) {
                    command = WvImSession.buildBlockEntry(true, true, contact);
                }
                if (action == 2) {
                    command = WvImSession.buildBlockEntry(true, false, contact);
                }
                if (action == 3) {
                    command = WvImSession.buildListUpdate("RemoveNickList", WvImSession.getContactList(), "", contact);
                }
                if (action == 4) {
                    nickname = input;
                    // The duplicate check is repeated here because the address may have been typed
                    // in the address input rather than passed in.
                    if (RosterScreen.hasKey(contact)) {
                        display.setCurrent(WvImSession.createAlert(WvImSession.getResource(22), AlertType.ERROR), parent
                                .getDisplayable());
                        return;
                    }
                    command = WvImSession.buildListUpdate("AddNickList", WvImSession.getContactList(), nickname, contact);
                }
                // The command stays null only for an action code outside 1 to 4, and then the
                // parent is shown again without sending anything.
                if (command != null) {
                    // Passing this as the owner routes the reply to onServerReply, while a waiting
                    // form covers the screen meanwhile.
                    client.session.enqueueRequest(command, this, 0, true);
                    display.setCurrent(WvImSession.createTextForm("", "", Messages.getString(105), null, this));
                } else {
                    parent.showScreen();
                }
                // Polling is switched back on in both the confirm path and the cancel path.
                WvImSession.setPollEnabled(true);
            } else {
                // The normalized address replaces the contact, so the nickname step and the later
                // reply both act on it; its current title prefills the nickname input.
                contact = WvImSession.normalizeAddress(input);
                PromptScreen p = new PromptScreen(client, this);
                p.showTextInput(Messages.getString(81), RosterScreen.getTitle(contact), Messages.getString(97), TextField.URL, 20, false, null, 0, false, true);
                p.showScreen();
            }
        } else {
            parent.showScreen();
            WvImSession.setPollEnabled(true);
        }
    }
}
