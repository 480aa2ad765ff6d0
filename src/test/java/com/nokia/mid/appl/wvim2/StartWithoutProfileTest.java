/*
 * Starts from the shipped descriptor with its profile entries removed and still expects the
 * logged-out menu.
 */
package com.nokia.mid.appl.wvim2;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A descriptor that names no profile (no NS-n). */
public class StartWithoutProfileTest {

    @Test
    public void showsLoggedOutMenu() throws Exception {
        // (?m) lets ^ match at each line start and \R takes the line break, so whole NS- lines go.
        start(descriptor().replaceAll("(?m)^NS-.*\\R", ""));
        assertEquals("IM|Log in|History|Settings", text(waitFor("Log in")));
    }
}
