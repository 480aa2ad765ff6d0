package javax.microedition.lcdui;

import com.nokia.mid.appl.wvim2.IMClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import org.microemu.app.Headless;

/**
 * Test driver: starts the MIDlet in MicroEmulator's headless runner, as the phone does, with memory
 * record stores, and acts through the shown screen's commands. It sits in this package to reach the
 * commands and listener that MIDP keeps package-private.
 */
public final class Phone {

    /** Starts the MIDlet with the shipped descriptor, its server port replaced by the given ones. */
    public static void start(int httpPort, int smsPort) throws Exception {
        System.setProperty("sms.gateway", "localhost:" + smsPort);
        start(descriptor().replace("localhost:8790", "localhost:" + httpPort));
    }

    /** The shipped descriptor's text. */
    public static String descriptor() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/jad/IMClient.jad")), StandardCharsets.UTF_8);
    }

    /** Starts the MIDlet with that descriptor text. */
    public static void start(String jad) throws Exception {
        Path copy = Files.createTempFile("phone", ".jad");
        Files.write(copy, jad.getBytes(StandardCharsets.UTF_8));
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", copy.toString(),
                IMClient.class.getName()});
    }

    public static Displayable current() {
        return IMClient.display.getCurrent();
    }

    /** Every text the screen shows: title, list entries, form items, alert or text box text. */
    public static String text(Displayable screen) {
        StringBuilder all = new StringBuilder(String.valueOf(screen.getTitle()));
        if (screen instanceof List) {
            for (int i = 0; i < ((List) screen).size(); i++) {
                all.append('|').append(((List) screen).getString(i));
            }
        } else if (screen instanceof Form) {
            for (int i = 0; i < ((Form) screen).size(); i++) {
                Item item = ((Form) screen).get(i);
                all.append('|').append(item.getLabel());
                if (item instanceof StringItem) {
                    all.append(((StringItem) item).getText());
                }
            }
        } else if (screen instanceof Alert) {
            all.append('|').append(((Alert) screen).getString());
        } else if (screen instanceof TextBox) {
            all.append('|').append(((TextBox) screen).getString());
        }
        return all.toString();
    }

    /** Waits up to ten seconds for a screen showing the text, and returns it. */
    public static Displayable waitFor(String expected) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable screen = current();
            if (screen != null && text(screen).contains(expected)) {
                return screen;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen shows \"" + expected + "\"; showing: "
                + (current() == null ? null : text(current())));
    }

    /** waitFor with room for the poll rounds a request waits in the outbox: up to fifty seconds. */
    public static Displayable slow(String expected) throws InterruptedException {
        for (int i = 0;; i++) {
            try {
                return waitFor(expected);
            } catch (AssertionError e) {
                if (i == 4) {
                    throw e;
                }
            }
        }
    }

    /** Picks the profile and logs in with the address and password, as a user does. */
    public static void logIn(String profile, String user, String password) throws InterruptedException {
        waitFor("Select profile");
        choose(profile);
        waitFor("Log in");
        choose("Log in");
        waitFor("User ID");
        enter(user, "OK");
        waitFor("Password");
        enter(password, "OK");
    }

    /** Fires the shown screen's command with that label; an alert's label "OK" dismisses it. */
    public static void press(String label) {
        Displayable screen = current();
        Vector commands = screen.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                screen.getCommandListener().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text(screen));
    }

    /** Moves the shown list's highlight to the entry, as the arrow keys do, and returns the list. */
    public static List select(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                return list;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + text(list));
    }

    /** Picks the entry of the shown list, as the select key does. */
    public static void choose(String entry) {
        List list = select(entry);
        list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
    }

    /** Types the text into the text box once it shows, and fires the command with that label. */
    public static void enter(String value, String label) throws InterruptedException {
        for (int i = 0; !(current() instanceof TextBox) && i < 200; i++) {
            Thread.sleep(50);
        }
        ((TextBox) current()).setString(value);
        press(label);
    }
}
