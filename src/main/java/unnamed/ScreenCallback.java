/*
 * Callback contract for screens: redisplay, expose the displayable, take server replies and prompt
 * results.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public abstract interface ScreenCallback
{
  public abstract void restoreDisplay();

  public abstract Displayable getDisplayable();

  public abstract void onServerReply(boolean accepted,
    ProtocolMessage message, int type);

  public abstract void onInput(String input, int cursor,
    int choice, boolean ok);
}
