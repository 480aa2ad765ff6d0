/*
 * Checks that a session stored by one run of the phone is resumed by the next run, without a new
 * log-in. The phone runs twice as a child JVM through this class's main, both runs sharing one
 * temporary home directory that holds the file record stores. The parent compares the "SHOWN"
 * lines each run prints and reads the stub server's verbose log, which it captures from
 * System.out.
 */
package com.nokia.mid.appl.wvim2;

import static com.nokia.mid.appl.wvim2.SignInTest.MENU;
import static com.nokia.mid.appl.wvim2.SignInTest.at;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imstub.ImServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * A restart is a new JVM: each run is a child process with file record stores in one home
 * directory, and ends when the MIDlet quits (--quit).
 */
public class ResumeTest {

    @Test
    public void restartResumesStoredSession() throws Exception {
        // The server's verbose log goes to standard output, so it is captured here and restored in
        // the finally block.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        ImServer server = new ImServer(0, 0, "stubs/users.txt");
        server.setVerbose(true);
        server.start();
        Path home = Files.createTempDirectory("home");
        try {
            // The first run logs in and quits, leaving only the menu printed.
            assertEquals("SHOWN " + MENU + "\n", run(home, server, "login"));
            // Clears the first run's log so that only the resume run's requests are checked.
            log.reset();
            // The second run starts straight at the menu; after log-out the profile list follows.
            assertEquals("SHOWN " + MENU + "\nSHOWN Select profile|Local HTTP|Local SMS\n", run(home, server, "resume"));
            String protocol = log.toString("UTF-8");
            // The resumed session must send a WV11PO request, and must send it before its first
            // WV11OR.
            assertTrue(protocol, protocol.indexOf("http <- WV11PO") > -1);
            assertTrue(protocol, protocol.indexOf("http <- WV11PO") < protocol.indexOf("http <- WV11OR"));
        } finally {
            System.setOut(out);
            server.stop();
        }
    }

    /** Runs the phone in a new JVM; returns what it printed, once it has quit. */
    private static String run(Path home, ImServer server, String step) throws Exception {
        // Each step writes its output to its own file in the shared home directory.
        File output = home.resolve(step + ".txt").toFile();
        // Same Java and classpath, with user.home pointing at the shared directory so both runs
        // use the same record stores.
        Process phone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), ResumeTest.class.getName(), "" + server.getHttpPort(),
                "" + server.getSmsPort(), step)
                .redirectErrorStream(true).redirectOutput(output).start();
        // Fails if the phone is still running after 120 s.
        assertTrue(step + " did not quit", phone.waitFor(120, TimeUnit.SECONDS));
        String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // The run must exit with 0, so it has to end through the MIDlet quitting; reaching
        // System.exit(3) makes it fail, and the printed text becomes the failure message.
        assertEquals(printed, 0, phone.exitValue());
        // Drops every line that does not start with SHOWN, in multiline mode.
        return printed.replaceAll("(?m)^(?!SHOWN).*\n", "");
    }

    /** The phone: logs in and quits from the menu, or (resume) starts, polls, logs out and quits. */
    public static void main(String[] args) throws Exception {
        String jad = descriptor();
        Path copy = Files.createTempFile("phone", ".jad");
        // Points the descriptor's HTTP address at the stub server's port, replacing
        // localhost:8790.
        Files.write(copy, jad.replace("localhost:8790", "localhost:" + args[0]).getBytes(StandardCharsets.UTF_8));
        System.setProperty("sms.gateway", "localhost:" + args[1]);
        System.setProperty("java.awt.headless", "true");
        // Runs the emulator without a display, with file record stores, quitting when the MIDlet
        // ends.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--quit", "--propertiesjad",
            copy.toString(), IMClient.class.getName()});
        if (args[2].equals("login")) {
            at("Select profile");
            choose("Local HTTP");
            at("IM|Log in");
            choose("Log in");
            at("User ID|");
            enter("alice", "OK");
            at("Password|");
            enter("apple", "OK");
            System.out.println("SHOWN " + at("Log out"));
            press("Exit");
        } else {
            // A resumed session shows the IM menu without any log-in prompts.
            System.out.println("SHOWN " + text(waitFor("IM|")));
            // Leaves the resumed session running for 8 s before logging out.
            Thread.sleep(8000);
            choose("Log out");
            at("Log out now?");
            press("OK");
            System.out.println("SHOWN " + at("Select profile"));
            press("Exit");
        }
        // Only reached if the MIDlet has not ended the JVM within 5 s.
        Thread.sleep(5000);
        System.exit(3);
    }
}
