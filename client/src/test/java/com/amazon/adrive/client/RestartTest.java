/*
 * Runs the program twice as separate JVMs that share one home, preferences folder and cloud folder
 * under target/restart. The test checks that uploads queued while paused before a clean shutdown
 * come back in the next process, which signs in without a form, and that each lands in the cloud
 * exactly once. The first process runs TestSupport's main, which signs in with the keep-signed-in
 * box ticked, and the test then drives it over the local HTTP service. The second process runs the
 * service's own main. Each process must exit before the test goes on, since the helpers query one
 * fixed local address.
 */
package com.amazon.adrive.client;

import static com.amazon.adrive.client.TestSupport.*;
import static org.junit.Assert.*;

import com.amazon.adrive.client.localsvc.AWingLocalService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Quitting with transfers pending and starting again, as separate processes of the program.
 */
public class RestartTest {
    /**
     * Made absolute because these paths are passed to child processes as command-line properties
     * and as the HOME variable.
     */
    private static final File base = new File("target/restart").getAbsoluteFile();
    private static final File home = new File(base, "home");
    private static final File cloud = new File(base, "cloud");

    private static Process start(Class<?> mainClass, String log, String bytesPerSecond) throws IOException {
        // Reuses this JVM's java binary and the test class path: surefire's when run by Maven,
        // otherwise this JVM's own. It points user.home, the preferences root and the StandIn
        // properties at the shared folders.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Duser.home=" + home, "-Djava.util.prefs.userRoot=" + new File(base, "prefs"),
                "-DStandIn.cloudRoot=" + cloud, "-DStandIn.bytesPerSecond=" + bytesPerSecond, mainClass.getName());
        // HOME is set as well, because TestSupport.startService deletes and recreates the folder
        // named by the HOME variable, not by user.home.
        builder.environment().put("HOME", home.getPath());
        builder.redirectErrorStream(true);
        // Standard error is merged into standard output, so each process leaves one log file under
        // base.
        builder.redirectOutput(new File(base, log));
        return builder.start();
    }

    /**
     * A shutdown that takes longer than 30 s, or an exit status other than 0, fails the test.
     */
    private static void shutdown(Process process) throws Exception {
        get("/control?action=shutdown");
        assertTrue("the process ends", process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    @Test
    public void pendingTransfersFinishOnceAfterTheNextStartSignsInByItself() throws Exception {
        // Starts from empty folders so that nothing recorded by an earlier run can be restored.
        delete(base);
        home.mkdirs();
        File work = new File(base, "work");
        // At 2 KiB a second each upload lasts 2 s, so an upload handed over twice runs twice.
        File one = write(new File(work, "one.txt"), new String(new char[4096]).replace('\0', '1'));
        File two = write(new File(work, "two.txt"), new String(new char[4096]).replace('\0', '2'));
        File uploads = new File(cloud, EMAIL + "/Uploads");

        // First start: sign in with "keep me signed in", pause, upload and quit.
        Process first = start(TestSupport.class, "first.log", "0");
        try {
            waitForState("logged_in");
            get("/control?action=pause&taskid=all");
            // The transfers were paused first, so both files stay queued as PENDING rather than
            // starting.
            upload("", one, two);
            waitFor("two pending uploads", () -> get("/query?action=progress&taskid=upload").contains("\"PENDING\":2"));
            // The recorder commits within a second.
            Thread.sleep(1500);
            // destroyForcibly in the finally block only matters when something before it failed
            // and the process is still alive.
            shutdown(first);
        } finally {
            first.destroyForcibly();
        }
        // Nothing reached the cloud during the first run, so every file found later was uploaded
        // by the second process.
        assertFalse(new File(uploads, "one.txt").exists());

        // Next start: no sign-in form; the pending uploads are restored and done once each.
        Process second = start(AWingLocalService.class, "second.log", "2048");
        try {
            waitForState("logged_in");
            waitFor("the restored uploads", () -> new File(uploads, "one.txt").exists() && new File(uploads, "two.txt").exists());
            waitForIdle();
            // Extra time after idle lets anything still being written appear before the folder is
            // listed.
            Thread.sleep(500);
            String[] names = uploads.list();
            // File.list returns names in no fixed order, so they are sorted before the exact
            // comparison.
            Arrays.sort(names);
            assertArrayEquals(new String[] { "one.txt", "two.txt" }, names);
            shutdown(second);
        } finally {
            second.destroyForcibly();
        }
    }
}
