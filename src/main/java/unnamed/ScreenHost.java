package unnamed;

import javax.microedition.lcdui.Displayable;

/** Common interface for all display screens in the application. */
public interface ScreenHost {
    void showScreen();
    Displayable getDisplayable();
    /**
     * Receives the outcome of queued requests; handleResult receives prompt results.
     */
    void onServerReply(boolean replied, MessageParser reply, int actionCode);
    void handleResult(String value, int index, int resultCode, boolean confirmed);
}
