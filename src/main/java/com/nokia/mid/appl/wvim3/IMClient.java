/*
 * Runs the MIDlet's top-level menu and sends each screen's events to the right place by way of a
 * static `state` code that other classes also read and change. `startApp` runs `initialize` once;
 * it builds the shared `AppUtil` session and the commands, then shows the list from
 * `getDisplayable`, which sets `state` to 2 when logged in and to 1 when not. `commandAction`
 * branches on `state` and on the selected list index to open other screens, and those screens
 * report back through `onInput`, `onServerReply` and `showError`. Confirming logout in state 12
 * either starts `run` on a worker thread or sends a request with id 222, and both paths end in
 * `resetSession`.
 */
package com.nokia.mid.appl.wvim3;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.AppUtil;
import unnamed.ProfileScreen;
import unnamed.Strings;
import unnamed.NickActionScreen;
import unnamed.ScreenCallback;
import unnamed.ChatScreen;
import unnamed.ProtocolMessage;
import unnamed.InputScreen;
import unnamed.ChatListScreen;
import unnamed.ContactListScreen;
import unnamed.ContactScreen;
import unnamed.HistoryScreen;

public class IMClient extends MIDlet implements ScreenCallback, CommandListener, Runnable {
   /**
    * The prompt ids 0 and 1 are kept apart from 666, so `onInput` can tell the nick prompt, the
    * address prompt and the list choice apart by request id alone.
    */
   private int nickRequestId = 0;
   private int urlRequestId = 1;
   /**
    * The logged-in list is built once and reused, which keeps its selection; `getDisplayable`
    * clears it whenever the session is not logged in.
    */
   private List loggedInMenu = null;
   private static String currentId;
   /**
    * Starts at 17, which `getDisplayable` and `resetSession` treat as the fresh logged-out case
    * that may open the profile screen first.
    */
   public static int state = 17;
   /**
    * Remembered so that the menu reopens with the last chosen row selected.
    */
   private int selectedIndex = 0;
   /**
    * `startApp` is called again after each resume, so this flag keeps initialization to one run.
    */
   private boolean started = false;
   public static IMClient instance;
   public static ContactListScreen directoryScreen = null;
   public static ChatListScreen listScreen = null;
   public static ChatScreen sendScreen;
   public static boolean dirty = false;
   public static Form warningForm;
   public static boolean active = true;
   private Command confirmCommand;
   private Command backCommand;
   private Command exitCommand;
   public static Command backToMenuCommand;
   public static Command composeCommand;
   public static Display display;
   public static Command submitCommand;
   private Thread workerThread;
   public static AppUtil session;

   public void startApp() {
      if (!this.started) {
         this.initialize();
      }
   }

   private void initialize() {
      // Any exception is swallowed, and `started` is still set afterwards, so a failed start is
      // never retried.
      try {
         instance = this;
         display = Display.getDisplay(this);
         session = new AppUtil(this);
         ProfileScreen.syncSettings();
         session.open();
         // The second argument is the MIDP command type (1 SCREEN, 2 BACK, 4 OK, 7 EXIT), and the
         // third is its priority.
         this.backCommand = new Command(Strings.get(92), 2, 2);
         this.exitCommand = new Command(Strings.get(99), 7, 2);
         this.confirmCommand = new Command(Strings.get(97), 1, 1);
         backToMenuCommand = new Command(Strings.get(94), 7, 2);
         composeCommand = new Command(Strings.get(100), 4, 2);
         submitCommand = new Command("Send", 4, 1);
         ContactListScreen.allocate();
         AppUtil.init(AppUtil.getConfig());
         active = true;
         session.load();
         // The menu is shown before sync and timers start, so a stored login shows the logged-in
         // list at once.
         this.restoreDisplay();
         if (session.loggedIn) {
            session.startSync();
            session.startTimers();
         }
      } catch (Exception e) {
      }

      this.started = true;
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      session.close();
   }

   public void quit() {
      this.destroyApp(false);
      this.notifyDestroyed();
   }

   public void commandAction(Command command, Displayable displayable) {
      // Exit quits directly; every other command first pauses the session and clears `active`.
      if (command == this.exitCommand) {
         this.quit();
      } else {
         session.pause();
         active = false;
         String text;
         // In state 1, the indices follow the logged-out list order built in `getDisplayable`;
         // index 3 exists only when debugging is enabled.
         if (state == 1) {
            if (command == List.SELECT_COMMAND) {
               this.selectedIndex = ((List)displayable).getSelectedIndex();
               switch(this.selectedIndex) {
               case 0:
                  display.setCurrent(this.buildStartScreen());
                  break;
               case 1:
                  state = 14;
                  (new HistoryScreen(this, this)).restoreDisplay();
                  break;
               case 2:
                  (new ProfileScreen(this, this, 69)).restoreDisplay();
                  break;
               case 3:
                  if (session.debugEnabled) {
                     this.showDebugLog();
                  }
               }
            }

            // Setting 17 before redrawing lets `getDisplayable` offer the profile screen again.
            if (command == this.backCommand) {
               state = 17;
               this.restoreDisplay();
            }
         } else if (state == 12) {
            if (command == this.backCommand) {
               this.restoreDisplay();
            }

            if (command == this.confirmCommand) {
               // Local chats and contacts are cleared before the disconnect request is sent, and
               // the form built here shows while it runs.
               text = session.getString(13);
               display.setCurrent(session.createForm(text, "", session.getString(10), null, this));
               session.refreshPending = true;
               session.clearSession();
               ContactListScreen.clear();
               ChatListScreen.clearAllChats();
               if (!session.connected) {
                  String url = session.buildUrl("", session.baseUrl, "", "", true, true, false);
                  session.request(url, this, 0, false);
               }

               // The threaded path does its work in `run`; the other sends the request with id
               // 222, which `onServerReply` turns into `resetSession`.
               if (session.threaded) {
                  this.workerThread = new Thread(this);
                  this.workerThread.start();
               } else {
                  String request = session.getRequestString();
                  session.request(request, this, 222, true);
               }
            }
         } else if (state == 2 && command == List.SELECT_COMMAND) {
            this.selectedIndex = ((List)displayable).getSelectedIndex();
            switch(this.selectedIndex) {
            case 0:
               state = 13;
               if (listScreen == null) {
                  listScreen = new ChatListScreen(this, this);
               }

               listScreen.restoreDisplay();
               break;
            case 1:
               state = 10;
               session.setCurrentName(null);
               if (directoryScreen == null) {
                  directoryScreen = new ContactListScreen(this, this, false);
               } else {
                  directoryScreen.refresh();
               }

               directoryScreen.setSelectedRow(null);
               directoryScreen.restoreDisplay();
               break;
            case 2:
               (new NickActionScreen(this, this, (short)4, "", "")).restoreDisplay();
               break;
            case 3:
               state = 16;
               (new ContactScreen(this, this, null, null)).restoreDisplay();
               break;
            case 4:
               // The stored "UA" setting picks the preselected option; for example "1" preselects
               // the second entry, and choosing it reaches `onInput` with index 1 and request id
               // 666. A non-numeric value makes `parseShort` throw.
               InputScreen input = new InputScreen(this, this);
               short mode = 0;
               text = session.getSetting("UA");
               if (text != null) {
                  mode = Short.parseShort(text);
               }

               String[] options = new String[]{Strings.get(37), Strings.get(38), Strings.get(36)};
               input.showList(Strings.get(28), options, mode, false, 666, false, null);
               input.restoreDisplay();
               break;
            case 5:
               state = 14;
               (new HistoryScreen(this, this)).restoreDisplay();
               break;
            case 6:
               (new ProfileScreen(this, this, 69)).restoreDisplay();
               break;
            case 7:
               state = 10;
               (new ContactListScreen(this, this, true)).restoreDisplay();
               break;
            case 8:
               // Moving to 12 lets the next `confirmCommand` or `backCommand` on this form reach
               // the logout branch.
               state = 12;
               Form form = session.createForm(session.getString(13), "", session.getString(11), this.backCommand, this);
               form.addCommand(this.confirmCommand);
               display.setCurrent(form);
               break;
            case 9:
               if (session.debugEnabled) {
                  this.showDebugLog();
               }
            }
         }

         // These three checks run whatever the state, because these commands sit on forms opened
         // from several states.
         if (command == backToMenuCommand) {
            this.restoreDisplay();
         }

         // `currentId` comes from the last `showConfirm`, so composing only makes sense after that
         // call.
         if (command == composeCommand) {
            state = 18;
            (new ChatScreen(this, this, currentId, ContactListScreen.getLabel(currentId))).restoreDisplay();
         }

         if (command == submitCommand) {
            session.submit();
         }

      }
   }

   /**
    * Builds a form from the tail of the session's debug log; its submit command reaches
    * `session.submit()` through `commandAction`.
    */
   private void showDebugLog() {
      if (session.debugEnabled) {
         String log = session.debugLog.toString();
         // Show only the last 2000 characters of the log
         if (log.length() > 2000) {
            log = log.substring(session.debugLog.length() - 2000);
         }

         Form form = new Form("DebugLog");
         form.addCommand(backToMenuCommand);
         form.addCommand(submitCommand);
         form.setCommandListener(this);
         form.append(log);
         display.setCurrent(form);
      }

   }

   /**
    * Sets state 3 and clears chats. If the configured flag is set, the stored nick (key 175)
    * matches and a stored address (key 114) exists, it skips both prompts and returns the state 6
    * warning form. Otherwise it starts the nick prompt, and `onInput` continues from there.
    */
   private Displayable buildStartScreen() {
      state = 3;
      ChatListScreen.clearAllChats();
      String nick = session.getText(175);
      String address;
      if (isConfigured() && session.matches(nick)) {
         address = session.getText(114);
         if (!session.isEmpty(address)) {
            session.selectedAddress = address;
            state = 6;
            warningForm = session.createPrompt(session.getString(0), session.getMessage((short)99), null, this);
            warningForm.append(session.getString(6));
            session.saveState();
            return warningForm;
         }
      }

      InputScreen input = new InputScreen(this, this);
      input.showValidatedInput(this.nickRequestId, nick);
      return input.getDisplayable();
   }

   /**
    * The flag is keyed by the string "172" and defaults to false, so an unset value counts as not
    * configured.
    */
   public static boolean isConfigured() {
      return AppUtil.getFlag(String.valueOf(172), false);
   }

   /**
    * The session state is reset before the menu is rebuilt, so `getDisplayable` sees the current
    * login status.
    */
   public void restoreDisplay() {
      session.resetState(true);
      display.setCurrent(this.getDisplayable());
   }

   /**
    * Builds the menu from the login status: the cached logged-in list (state 2) or a fresh
    * logged-out list (state 1). On the logged-out path it drops the cached menu and screens, so
    * the next login rebuilds them.
    */
   public Displayable getDisplayable() {
      List list = null;
      String title = session.getString(14);
      if (session.loggedIn) {
         if (this.loggedInMenu == null) {
            list = new List(title, 3);
            list.addCommand(this.exitCommand);
            list.setCommandListener(this);
            list.append(session.getString(34), null);
            list.append(session.getString(3), null);
            list.append(session.getString(20), null);
            list.append(Strings.get(44), null);
            list.append(Strings.get(28), null);
            list.append(Strings.get(29), null);
            list.append(Strings.get(49), null);
            list.append(Strings.get(26), null);
            list.append(session.getString(13), null);
            if (session.debugEnabled) {
               list.append("[DumpLog]", null);
            }

            this.loggedInMenu = list;
         } else {
            list = this.loggedInMenu;
         }

         state = 2;
      } else {
         this.loggedInMenu = null;
         directoryScreen = null;
         listScreen = null;
         // From state 17, the profile screen is shown in place of the list when
         // `ProfileScreen.hasSingleEntry()` is false.
         if (state == 17 && !ProfileScreen.hasSingleEntry()) {
            ProfileScreen profile = new ProfileScreen(this, this, 71);
            state = 1;
            return profile.getDisplayable();
         }

         list = new List(title, 3);
         list.addCommand(this.backCommand);
         list.setCommandListener(this);
         list.append(session.getString(0), null);
         list.append(Strings.get(29), null);
         list.append(Strings.get(49), null);
         if (session.debugEnabled) {
            list.append("[DumpLog]", null);
         }

         state = 1;
      }

      // The bounds check stops an index from the longer logged-in list being applied to the
      // shorter one; for example, 8 is ignored on a list of 3 or 4 rows.
      if (this.selectedIndex > -1 && this.selectedIndex < list.size()) {
         list.setSelectedIndex(this.selectedIndex, true);
      }

      return list;
   }

   /**
    * During logout (state 12), any error ends the session. Otherwise it shows an alert over the
    * menu, adding the detail in parentheses only when it is not empty; for example "Failed" and
    * "404" give "Failed (404)".
    */
   public void showError(String message, String detail) {
      if (state == 12) {
         this.resetSession(true);
      } else {
         state = 1;
         display.setCurrent(session.createAlert(null, message + (!session.isEmpty(detail) ? " (" + detail + ")" : ""), null, AlertType.ERROR, -2), this.getDisplayable());
      }

   }

   public void showConfirmation() {
      // Resets the menu position to row 0 and shows the formatted session message over the
      // logged-in menu.
      state = 2;
      this.selectedIndex = 0;
      String message = session.format(7, new String[]{session.messageText});
      display.setCurrent(session.createAlert(null, message, null, AlertType.CONFIRMATION, 1500), this.getDisplayable());
   }

   /**
    * Id 222 ends a logout. Ids 333 and 334 also send a follow-up request to `hostName` with no
    * callback, while 335 only confirms. A failure or an invalid status text gives an error alert,
    * and all other ids are ignored.
    */
   public void onServerReply(boolean success, ProtocolMessage reply, int requestId) {
      if (requestId == 222) {
         this.resetSession(true);
      } else if (requestId == 333 || requestId == 334 || requestId == 335) {
         String status = reply.getStatusText();
         if (success && AppUtil.isValid(status)) {
            String text = "";
            String confirmation;
            switch(requestId) {
            case 333:
               confirmation = Strings.get(37);
               session.request(session.buildUrl("", session.hostName, "", "", true, true, true), null, 0, false);
               break;
            case 334:
               confirmation = Strings.get(38);
               session.request(session.buildUrl("", session.hostName, "", "", true, true, true), null, 0, false);
               break;
            default:
               confirmation = Strings.get(36);
            }

            display.setCurrent(AppUtil.createAlert(confirmation, AlertType.CONFIRMATION), this.getDisplayable());
         } else {
            display.setCurrent(AppUtil.createAlert(Strings.get(24), AlertType.ERROR), this.getDisplayable());
         }
      }

   }

   private void resetSession(boolean notify) {
      // Dropping the contact screen and setting state 17 means the next `getDisplayable` starts
      // from the logged-out path with row 0 selected.
      directoryScreen = null;
      session.clearName((String)null);
      session.loggedIn = false;
      session.logout(notify);
      this.selectedIndex = 0;
      state = 17;
      display.setCurrent(session.createAlert(session.getString(12), AlertType.CONFIRMATION), this.getDisplayable());
   }

   /**
    * Static so that other screens can call it; it acts only from the logged-in menu with a
    * non-empty nick. It stores `id` for the compose command and moves to state 15.
    */
   public static void showConfirm(String id, String nick) {
      if (state == 2) {
         if (!session.isEmpty(nick)) {
            currentId = id;
            state = 15;
            String title = Strings.get(74);
            String message = Strings.get(88, new String[]{nick});
            Command command = backToMenuCommand;
            Form form = session.createForm(title, "", message, command, session.midlet);
            form.addCommand(composeCommand);
            display.setCurrent(form);
         }
      }
   }

   public void onInput(String value, int index, int requestId, boolean accepted) {
      // The three request-id checks are independent `if` blocks, so more than one can run for one
      // input.
      if (accepted) {
         String text;
         int replyId;
         if (requestId == 666 && accepted && value != null) {
            text = "";
            replyId = 0;
            String url;
            // Index 0 uses the login URL with reply 333, 1 the register URL with 334, and any
            // other index builds a URL from `baseUrl` with 335.
            switch(index) {
            case 0:
               url = session.getLoginUrl();
               replyId = 333;
               break;
            case 1:
               url = session.getRegisterUrl();
               replyId = 334;
               break;
            default:
               replyId = 335;
               url = session.buildUrl("", session.baseUrl, "", "", false, true, false);
            }

            session.request(url, this, replyId, true);
            // The choice is saved as "UA" so that the next visit to menu row 4 preselects it.
            AppUtil.setSetting("UA", String.valueOf(index));
            Form form = AppUtil.createForm("", "", Strings.get(105), null, this);
            display.setCurrent(form);
         }

         if (this.nickRequestId == requestId) {
            // The nick is stored under key 175, the key that `buildStartScreen` compares against
            // next time.
            AppUtil.saveSetting(175, value);
            InputScreen input = new InputScreen(this, this);
            input.showTextPrompt(Strings.get(120), null, Strings.get(97, null), 65536, 50, false, null, this.urlRequestId, false, false);
            input.restoreDisplay();
         }

         if (this.urlRequestId == requestId) {
            session.selectedAddress = value;
            state = 6;
            warningForm = session.createPrompt(session.getString(0), session.getMessage((short)99), null, this);
            warningForm.append(session.getString(6));
            display.setCurrent(warningForm);
            if (isConfigured()) {
               // The address is kept under key 114 only when the configured flag is set, so only
               // then can `buildStartScreen` skip the prompts.
               AppUtil.saveSetting(114, session.selectedAddress);
            }

            session.saveState();
         }

      } else {
         // Cancelling the address prompt during start (state 3) goes back to the start screen,
         // which asks for the nick again; any other cancel returns to the menu.
         if (state == 3 && this.urlRequestId == requestId) {
            display.setCurrent(this.buildStartScreen());
         } else {
            this.restoreDisplay();
         }

      }
   }

   /**
    * Runs on the worker thread that the logout confirm starts. It waits 250 ms, processes the
    * request string and ignores any failure, then resets without notifying. It calls
    * `logout(true)` only if `session.loggedIn` is still false after that.
    */
   public void run() {
      try {
         Thread.currentThread();

         try {
            Thread.sleep(250L);
         } catch (Exception e) {
         }

         String request = session.getRequestString();

         try {
            session.process(request);
         } catch (Exception e) {
         }

         this.resetSession(false);
         if (!session.loggedIn) {
            session.logout(true);
         }
      } catch (Exception e) {
      }

   }
}
