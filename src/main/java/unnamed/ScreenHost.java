package unnamed;

import javax.microedition.lcdui.Displayable;

/** Common interface for all display screens in the application. */
public interface ScreenHost {
    void showScreen();
    Displayable getDisplayable();
    /**
     * Receives the outcome of queued requests; handleResult receives prompt results.
     */
    void onContactChanged(boolean flag, MessageParser msg, int reqId);
    void handleResult(String result, int param, int param2, boolean confirmed);
}
