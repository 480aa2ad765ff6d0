/*
 * Drives the top-level menus of the MIDlet: startApp builds the shared WvImSession and the
 * commands, then showScreen picks a menu list according to WvImSession.loggedIn. The static
 * screenState is read by commandAction, handleResult, showError and showMessageNotice to decide
 * what a command or callback means, so every screen switch sets it before the next event can
 * arrive. Login runs through buildLoginScreen and two PromptScreen prompts into session.start().
 * Logout clears local stores, queues requests on the session and ends in logout(), which resets
 * screenState to 17 and redraws. The display, the session and the open screens are held in static
 * fields.
 */
package com.nokia.mid.appl.wvim2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatListForm;
import unnamed.ChatScreen;
import unnamed.ContactActionForm;
import unnamed.GroupScreen;
import unnamed.HistoryScreen;
import unnamed.Messages;
import unnamed.MessageParser;
import unnamed.PromptScreen;
import unnamed.RosterScreen;
import unnamed.ScreenHost;
import unnamed.SettingsScreen;
import unnamed.WvImSession;

public class IMClient extends MIDlet implements ScreenHost, CommandListener, Runnable {

	/**
	 * Request-type ids passed to PromptScreen, by which handleResult tells the address prompt (0)
	 * from the password prompt (1); the choice list uses 666 instead.
	 */
	private int addressPrompt = 0;
	private int passwordPrompt = 1;

	private List mainList = null;

	/**
	 * User from the last message notice; openCommand opens a ChatScreen for this user.
	 */
	private static String pendingUser;

	/**
	 * Current screen code, starting at 17; getDisplayable treats 17 as the point where the
	 * settings-based start menu may be shown, and commandAction only branches on 1, 2 and 12.
	 */
	public static int screenState = 17;
	/**
	 * Last chosen menu row, reapplied by getDisplayable only when it fits the list being shown.
	 */
	private int selectedIndex = 0;

	/**
	 * Set even when initialize throws, so a failed start is not retried by a later startApp.
	 */
	private boolean started = false;
	public static IMClient instance;

	public static RosterScreen rosterScreen = null;
	public static ChatListForm chatListForm = null;
	public static ChatScreen messageScreen;
	public static boolean loadingDone = false;
	public static Form loginForm;
	public static boolean menuVisible = true;
	private Command continueCommand;
	private Command backCommand;
	private Command exitCommand;
	public static Command closeCommand;
	public static Command openCommand;
	public static Display display;
	public static WvImSession session;

	private Thread workerThread;

	public void startApp() {

		if (!started) {
			initialize();
		}
	}

	/**
	 * Commands take their labels from Messages, so they are built after the settings and
	 * configuration are loaded. showScreen runs after activateSession because getDisplayable reads
	 * loggedIn. If any step throws, the remaining steps are skipped.
	 */
	private void initialize() {
		try {
			instance = this;
			display = Display.getDisplay(this);
			session = new WvImSession(this);
			SettingsScreen.rebuildSettings();
			session.loadConfiguration();
			backCommand = new Command(Messages.getString(92), Command.BACK, 2);
			exitCommand = new Command(Messages.getString(99), Command.EXIT, 2);
			continueCommand = new Command(Messages.getString(97), Command.SCREEN, 1);
			closeCommand = new Command(Messages.getString(94), Command.EXIT, 2);
			openCommand = new Command(Messages.getString(100), Command.OK, 2);
			RosterScreen.initStorage();
			WvImSession
					.loadResources(WvImSession.getBrand());

			menuVisible = true;

			session.activateSession();
			showScreen();

			// When activateSession leaves loggedIn set, polling and SMS receiving start without a
			// new login.
			if (WvImSession.loggedIn) {
				session.startPollThread();
				session.startSmsReceiver();
			}

		} catch (Exception exception) {
		}
		started = true;
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// quit calls this before notifyDestroyed, so presence is flushed on both exit paths.
		session.flushPresence();
	}

	public void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			quit();
			return;
		}
		// Every command except exit resets the poll interval and clears menuVisible before
		// screenState decides how the command is handled.
		session.resetPollInterval();
		menuVisible = false;
		// Screen 1 is the logged-out list from getDisplayable, whose rows 0 to 2 are login,
		// history and settings.
		if (screenState == 1) {
			if (command == List.SELECT_COMMAND) {
				selectedIndex = ((List) displayable).getSelectedIndex();
				switch (selectedIndex) {
				case 0:
					display.setCurrent(buildLoginScreen());
					break;
				case 1:
					screenState = 14;
					new HistoryScreen(this, this).showScreen();
					break;
				case 2:
					new SettingsScreen(this, this, 69).showScreen();
					break;
				}
			}
			if (command == backCommand) {
				screenState = 17;
				showScreen();
			}
		} else if (screenState == 12) {
			// Screen 12 is the confirmation form from row 8 of the main list: back returns to the
			// menu, and continue starts the logout.
			if (command == backCommand) {
				showScreen();
			}
			if (command == continueCommand) {
				display.setCurrent(WvImSession.createTextForm(
						WvImSession.getResource(13), "",
						WvImSession.getResource(10), null, this));
				// Local stores are cleared before the logout request goes out. The session itself
				// ends later, in run() or when the reply with action code 222 reaches
				// onServerReply.
				WvImSession.shutdown = true;
				session.clearContactList();
				RosterScreen.clearStore();
				ChatListForm.clearAllStores();
				// Unless presence updates are suppressed, a not-available status is queued first,
				// with action code 0 so that no reply handling follows.
				if (!WvImSession.suppressPresenceUpdates) {
					String request = WvImSession.buildUpdatePacket("",
							WvImSession.STATUS_NOT_AVAILABLE, "", "", true,
							true, false);
					session.enqueueRequest(request, this, 0, false);
				}

				// With this session flag set, the logout packet is sent by SMS from run() on a
				// worker thread; otherwise the logout request is queued with code 222, and its
				// reply reaches onServerReply.
				if (WvImSession.aolMode) {
					workerThread = new Thread(this);
					workerThread.start();
				} else {
					String request = WvImSession.buildLogoutRequest();
					session.enqueueRequest(request, this, 222, true);
				}
			}
		} else if (screenState == 2 && command == List.SELECT_COMMAND) {
			// Screen 2 is the logged-in main list; the index maps to the nine rows appended in
			// getDisplayable, in the same order.
			selectedIndex = ((List) displayable).getSelectedIndex();
			switch (selectedIndex) {
			case 0:
				screenState = 13;
				// The chat list and roster are kept in static fields and reused until
				// getDisplayable drops them after logout.
				if (chatListForm == null) {
					chatListForm = new ChatListForm(this, this);
				}
				chatListForm.showScreen();
				break;
			case 1:
				screenState = 10;
				WvImSession.requestPresence(null);
				if (rosterScreen == null) {
					rosterScreen = new RosterScreen(this, this, false);
				} else {
					rosterScreen.reload();
				}
				rosterScreen.setSelectedKey(null);
				rosterScreen.showScreen();
				break;
			case 2: 
				new ContactActionForm(this, this, (short) 4, "", "")
						.showScreen();
				break;
			case 3: 
				screenState = 16;
				new GroupScreen(this, this, null, null).showScreen();
				break;
			case 4: 
				PromptScreen prompt = new PromptScreen(this, this);
				// The index saved under the UA record in handleResult preselects the list, and 0
				// is used when none is stored; 666 routes the answer to handleResult.
				String uaCode = WvImSession.readRecord("UA");
				short ua = uaCode != null ? Short.parseShort(uaCode) : 0;
				prompt
						.showList(Messages.getString(27),
								new String[] {
										Messages.getString(37),
										Messages.getString(38),
										Messages.getString(36) }, ua, false,
								666, false, null);
				prompt.showScreen();
				break;
			case 5: 
				screenState = 14;
				new HistoryScreen(this, this).showScreen();
				break;
			case 6:
				new SettingsScreen(this, this, 69).showScreen();
				break;
			case 7: 
				screenState = 10;
				new RosterScreen(this, this, true).showScreen();
				break;
			case 8: 
				// Setting 12 makes the continue command on this form reach the logout branch
				// above.
				screenState = 12;
				Form form = WvImSession.createTextForm(WvImSession
						.getResource(13), "", WvImSession
						.getResource(11), backCommand, this);
				form.addCommand(continueCommand);
				display.setCurrent(form);
				break;
			}
		}
		// Close and open belong to the form from showMessageNotice and are checked whatever
		// screenState holds.
		if (command == closeCommand) {
			showScreen();
		}
		if (command == openCommand) {
			screenState = 18;
			new ChatScreen(this, this, pendingUser, RosterScreen
					.getTitle(pendingUser)).showScreen();
		}
	}

	/**
	 * Sets screenState to 3 so that cancelling the password prompt returns here through
	 * handleResult. Returns either the waiting form while session.start() runs, or the address
	 * prompt.
	 */
	private Displayable buildLoginScreen() {
		String address;
		screenState = 3;
		ChatListForm.clearAllStores();
		address = WvImSession.getSetting(175);
		// Auto-login skips both prompts only when the saved address is valid and a non-empty password
		// was stored. Otherwise the address prompt opens prefilled with the saved value.
		if (isAutoLoginEnabled() && WvImSession.isValidAddress(address)) {
			String storedPassword = WvImSession.getSetting(115);
			if (!WvImSession.isEmpty(storedPassword)) {
				WvImSession.password = storedPassword;
				screenState = 6;
				loginForm = WvImSession.createForm(WvImSession
						.getResource(0), WvImSession
						.getIcon((short) 99), null, this);
				loginForm.append(WvImSession
						.getResource(6));
				session.start();
				return loginForm;
			}
		}
		PromptScreen prompt = new PromptScreen(this, this);
		prompt.showValidatedInput(addressPrompt, address);
		return prompt.getDisplayable();
	}

	public static boolean isAutoLoginEnabled() {
		// The flag is a boolean record keyed by the string "172", read with false passed as the
		// default.
		return WvImSession.getFlagRecord(String.valueOf(172),
				false);
	}

	public void showScreen() {
		WvImSession.setPollEnabled(true);
		display.setCurrent(getDisplayable());
	}

	/**
	 * Sets screenState to match the list it returns: 2 for the cached nine-row main list, or 1 for
	 * the three-row logged-out list. The logged-out path drops the cached main list, roster and
	 * chat list, so they are built again after the next login.
	 */
	public Displayable getDisplayable() {
		String title;
		List screen;
		title = WvImSession.getResource(14);
		if (WvImSession.loggedIn) {
			if (mainList == null) {
				screen = new List(title, Choice.IMPLICIT);
				screen.addCommand(this.exitCommand);
				screen.setCommandListener(this);
				screen.append(WvImSession.getResource(34), null);
				screen.append(WvImSession.getResource(3), null);
				screen.append(WvImSession.getResource(20), null);
				screen.append(Messages.getString(44), null);
				screen.append(Messages.getString(27), null);
				screen.append(Messages.getString(29), null);
				screen.append(Messages.getString(49), null);
				screen.append(Messages.getString(25), null);
				screen.append(WvImSession.getResource(13), null);
				mainList = screen;
			} else {
				screen = mainList;
			}
			screenState = 2;
			// selectedIndex may come from the other list, so it is range-checked; row 7 of the
			// main list is ignored on the three-row list.
			if (selectedIndex > -1 && selectedIndex < screen.size()) {
				screen.setSelectedIndex(selectedIndex, true);
			}
			return screen;
		} else {
			mainList = null;
			rosterScreen = null;
			chatListForm = null;
			// Only at state 17, and only when isSingleEntry() is false, the settings menu with id
			// 71 is returned in place of the plain list, still with screenState 1.
			if (screenState == 17 && !SettingsScreen.isSingleEntry()) {
				SettingsScreen settingsMenu = new SettingsScreen(this, this,
						71);
				screenState = 1;
				return settingsMenu.getDisplayable();
			}
			screen = new List(title, Choice.IMPLICIT);
			screen.addCommand(backCommand);
			screen.setCommandListener(this);
			screen.append(WvImSession.getResource(0), null);
			screen.append(Messages.getString(29), null);
			screen.append(Messages.getString(49), null);
			screenState = 1;
			if (selectedIndex > -1 && selectedIndex < screen.size()) {
				screen.setSelectedIndex(selectedIndex, true);
			}
			return screen;
		}
	}

	/**
	 * In state 12 an error ends the session locally. Otherwise the alert appends a non-empty code
	 * in parentheses, so "Failed" with code "404" shows "Failed (404)", and then returns to the
	 * menu.
	 */
	public void showError(String errorMessage, String errorCode) {
		if (screenState == 12) {
			logout(true);
		} else {
			screenState = 1;
			display.setCurrent(WvImSession
					.createTimedAlert(
							null,
							errorMessage
									+ (WvImSession.isEmpty(errorCode) ? "" : new StringBuffer()
											.append(" (").append(errorCode)
											.append(")").toString()), null,
							AlertType.ERROR, -2), getDisplayable());
		}
	}

	public void showWelcome() {
		// Selection resets to the first row, and the alert (timeout 1500) leads to the main list.
		screenState = 2;
		selectedIndex = 0;
		display.setCurrent(WvImSession
				.createTimedAlert(
						null,
						WvImSession.formatResource(7,
								new String[] { WvImSession.userAddress }),
						null, AlertType.CONFIRMATION, 1500), getDisplayable());
	}

	/**
	 * Code 222 is the logout reply and logs out whatever replied holds. Codes 333 to 335 answer
	 * the choice list sent in handleResult. On success each code shows a confirmation, and 333 and
	 * 334 also queue an available status.
	 */
	public void onServerReply(boolean replied, MessageParser packet,
			int actionCode) {
		if (actionCode == 222) {
			logout(true);
		} else if (actionCode == 333 || actionCode == 334
				|| actionCode == 335) {
			String response = packet.getStatus();
			if (replied && WvImSession.isSuccessCode(response)) {
				String message = "";
				switch (actionCode) {
				case 333:
					message = Messages.getString(37);
					session
							.enqueueRequest(WvImSession.buildUpdatePacket("",
									WvImSession.STATUS_AVAILABLE, "", "",
									true, true, true), null, 0, false);
					break;
				case 334:
					message = Messages.getString(38);
					session
							.enqueueRequest(WvImSession.buildUpdatePacket("",
									WvImSession.STATUS_AVAILABLE, "", "",
									true, true, true), null, 0, false);
					break;
				default:
					message = Messages.getString(36);
				}
				display.setCurrent(WvImSession.createAlert(message,
						AlertType.CONFIRMATION), getDisplayable());
			} else {
				display.setCurrent(WvImSession.createAlert(Messages
						.getString(23), AlertType.ERROR), getDisplayable());
			}
		}
	}

	/**
	 * loggedIn is cleared before getDisplayable runs, so it builds the logged-out menu, and
	 * screenState 17 allows the settings variant of that menu.
	 */
	private void logout(boolean clearRoster) {
		rosterScreen = null;
		WvImSession.setSessionId(null);
		WvImSession.loggedIn = false;
		session.resetSession(clearRoster);
		selectedIndex = 0;
		screenState = 17;
		display.setCurrent(WvImSession.createAlert(WvImSession
				.getResource(12), AlertType.CONFIRMATION), getDisplayable());
	}

	/**
	 * Acts only while the main list (state 2) is shown and displayName is non-empty. It stores
	 * user for openCommand, moves to state 15 and uses session.client as the listener.
	 */
	public static void showMessageNotice(String user, String displayName) {
		if (screenState != 2) {
			return;
		}
		if (WvImSession.isEmpty(displayName)) {
			return;
		}
		pendingUser = user;
		screenState = 15;
		String title = Messages.getString(74);
		String body = Messages.getString(88,
				new String[] { displayName });
		Form form = WvImSession.createTextForm(title, "", body,
				closeCommand, session.client);
		form.addCommand(openCommand);
		display.setCurrent(form);
	}

	/**
	 * A cancel from the password prompt while still in state 3 goes back to buildLoginScreen,
	 * which may show the address prompt again; any other cancel returns to the menu.
	 */
	public void handleResult(String value, int index, int requestType,
			boolean confirmed) {
		if (!confirmed) {
			if (screenState == 3 && requestType == passwordPrompt) {
				display.setCurrent(buildLoginScreen());
			} else {
				showScreen();
			}
			return;
		}
		if (requestType == 666 && confirmed && value != null) {
			String request = "";
			int responseType = 0;
			// Choice index 0, 1 and anything else map to action codes 333, 334 and 335, which
			// onServerReply reports on.
			switch (index) {
			case 0:
				request = WvImSession.buildCapabilityRequest();
				responseType = 333;
				break;
			case 1:
				request = WvImSession.buildDataRequest();
				responseType = 334;
				break;
			default:
				request = WvImSession.buildUpdatePacket("",
						WvImSession.STATUS_NOT_AVAILABLE, "", "", false,
						true, false);
				responseType = 335;
			}
			session.enqueueRequest(request, this, responseType, true);
			// Saving the index lets the list in commandAction preselect the same row next time.
			WvImSession.writeRecord("UA", String
					.valueOf(index));
			display.setCurrent(WvImSession.createTextForm("", "",
					Messages.getString(105), null, this));
		}
		// The first prompt (addressPrompt) stores the address and asks for the second value, which
		// returns with passwordPrompt.
		if (this.addressPrompt == requestType) {
			WvImSession.storeSetting(175, value);
			PromptScreen prompt = new PromptScreen(this, this);
			prompt.showTextInput(Messages.getString(121), null,
					Messages.getString(97, null), TextField.PASSWORD, 50, false, null,
					this.passwordPrompt, false, false);
			prompt.showScreen();
		}
		if (this.passwordPrompt == requestType) {
			WvImSession.password = value;
			screenState = 6;
			loginForm = WvImSession
					.createForm(WvImSession.getResource(0), WvImSession
							.getIcon((short) 99), null,
							this);
			loginForm.append(WvImSession.getResource(6));
			display.setCurrent(loginForm);
			// The value is stored only with auto-login on, so buildLoginScreen can skip the
			// prompts next time.
			if (isAutoLoginEnabled()) {
				WvImSession.storeSetting(115,
						WvImSession.password);
			}
			// The login form stays current while session.start() uses the stored address and
			// password.
			session.start();
		}
	}

	/**
	 * Body of the worker thread started by the logout branch. It waits 250 ms, sends the logout
	 * packet by SMS and ignores send failures, then calls logout(false). It resets the session
	 * again with true unless loggedIn has been set since.
	 */
	public void run() {
		try {
			try {
				Thread.sleep(250L);
			} catch (Exception exception) {
			}
			String packet = WvImSession.buildLogoutRequest();
			try {
				session.sendSms(packet);
			} catch (Exception smsError) {
			}
			logout(false);
			if (!WvImSession.loggedIn) {
				session.resetSession(true);
			}
		} catch (Exception err) {
		}
	}

}
