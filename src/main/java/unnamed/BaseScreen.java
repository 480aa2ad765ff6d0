package unnamed;

import com.nokia.mid.appl.wvim3.IMClient;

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
	implements ScreenCallback, CommandListener
{
	/**
	 * Creates a new screen.
	 **/
	public BaseScreen(IMClient client, ScreenCallback parent)
	{
		// If client is null, the exception is swallowed: client stays null and helper, display and
		// parent are left unset.
		try
		{
			this.client = client;
			this.helper = client.session;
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
	public void onInput(String input, int index, int verb, boolean selected)
	{
		AppUtil.setBusy(true);
	}
	/**
	 * A customizable place to get/handle the server's reply, if this was caused by one
	 **/
	public void onServerReply(boolean success, ProtocolMessage reply, int verb)
	{
	}
	/**
	 * Basic operation for screen reset.
	 **/
	public void restoreDisplay()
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
		// state is MAX_VALUE - 1 while the parent's screen is built and MAX_VALUE afterwards.
		state = Integer.MAX_VALUE - 1;
		display.setCurrent(AppUtil.alert(Strings.get(24), AlertType.ERROR), parent.getDisplayable());
		state = Integer.MAX_VALUE;
	}
	/**
	 * Causes the screen to be built; by default this is called by getDisplayable().
	 **/
	abstract protected void buildScreen();
	protected IMClient client;
	protected AppUtil helper;
	protected Display display;
	public int state = Integer.MIN_VALUE;
	protected Displayable screen;
	protected ScreenCallback parent;
	protected int selectedIndex = 0;
	protected Command backCommand;
	protected Command cancelCommand;
}
