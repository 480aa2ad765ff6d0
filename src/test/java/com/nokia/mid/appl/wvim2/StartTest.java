/*
 * Starts the MIDlet against ports 8790 and 8791, expects both local profiles in the picker, and
 * expects the logged-out menu after picking one.
 */
package com.nokia.mid.appl.wvim2;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void showsProfilePickerThenLoggedOutMenu() throws Exception {
        start(8790, 8791);
        assertEquals("Select profile|Local HTTP|Local SMS", text(waitFor("Select profile")));
        choose("Local SMS");
        assertEquals("IM|Log in|History|Settings", text(waitFor("Log in")));
    }
}
