package unnamed;

import com.nokia.mid.appl.wvim2.IMClient;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Root class for presentation screens.
 **/
public abstract class BaseScreen
	implements ScreenHost, CommandListener
{
	/**
	 * Creates a new screen.
	 **/
	public BaseScreen(IMClient client, ScreenHost parent)
	{
		// If client is null, the exception is swallowed: client stays null and storage, display and
		// parent are left unset.
		try
		{
			this.client = client;
			this.storage = client.session;
			this.display = client.display;
			this.parent = parent;
		}
		catch (Exception ex)
		{
			return;
		}
	}
	/**
	 * A customizable place to do input stuff. 
	 **/
	public void handleResult(String input, int index, int resultCode, boolean confirmed)
	{
		WvImSession.setPollEnabled(true);
	}
	/**
	 * A customizable place to get/handle the server's reply, if this was caused by one
	 **/
	public void onServerReply(boolean replied, MessageParser reply, int actionCode)
	{
	}
	/**
	 * Basic operation for screen reset.
	 **/
	public void showScreen()
	{
		display.setCurrent(getDisplayable());
		// getDisplayable rebuilds the screen, so old content can be collected.
		System.gc();
	}
	/**
	 * A shortcut to buildScreen() for embedding in other screens.
	 **/
	public Displayable getDisplayable()
	{
		// The screen is rebuilt on every call.
		buildScreen();
		if (screen instanceof List)
		{
			List list2 = (List) screen;
			int count = list2.size();
			// The saved selection is restored only when it lies within the rebuilt list.
			if ((count > 0) && (selectedIndex > -1))
			{
				if (selectedIndex < count)
					list2.setSelectedIndex(selectedIndex, true);
			}
		}
		System.gc();
		return screen;
	}
	/**
	 * Alerts the user that an error has occurred.
	 **/
	protected void showError()
	{
		// screenMode is MAX_VALUE - 1 while the parent's screen is built and MAX_VALUE afterwards.
		screenMode = Integer.MAX_VALUE - 1;
		display.setCurrent(WvImSession.createAlert(Messages.getString(23), AlertType.ERROR), parent.getDisplayable());
		screenMode = Integer.MAX_VALUE;
	}
	/**
	 * Causes the screen to be built; by default this is called by getDisplayable().
	 **/
	abstract protected void buildScreen();
	protected IMClient client;
	protected WvImSession storage;
	protected Display display;
	public int screenMode = Integer.MIN_VALUE;
	protected Displayable screen;
	protected ScreenHost parent;
	protected int selectedIndex = 0;
	protected Command backCommand;
	protected Command cancelCommand;
}
