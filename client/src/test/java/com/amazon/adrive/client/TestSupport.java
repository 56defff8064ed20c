/*
 * Helpers shared by the tests that run the whole program. They start it in-process, send HTTP GETs
 * to its fixed local address, poll for conditions, lay out files, and find and press Swing
 * components in its windows. A test calls startService first, or runs main in a separate process,
 * then uses get, upload and the wait helpers, and calls signIn followed by acceptTerms once the
 * sign-in form appears. Every wait goes through waitFor, which polls every 50 ms for about 30 s.
 * The cloud folder comes from the StandIn.cloudRoot property, and the account's folder inside it
 * is named after EMAIL.
 */
package com.amazon.adrive.client;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.gui.LoginFormImpl;
import com.amazon.adrive.client.gui.TOSFormImpl;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.localsvc.AWingLocalService;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Drives the running program as a user and the web page would: HTTP requests to the local service
 * and clicks on its windows.
 */
public final class TestSupport {
    /**
     * Also names the account's folder under the cloud root, as cloud() and RestartTest rely on.
     */
    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "secret";

    private TestSupport() {
    }

    /** Deletes a folder with all it holds. */
    public static void delete(File file) throws IOException {
        if (file.exists()) {
            // Reverse path order deletes children before their parents, so each folder is already
            // empty when its turn comes. A delete that fails is ignored.
            Files.walk(file.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /**
     * Starts the program as its main method does, on a new home, preferences and cloud, and waits
     * until the service answers.
     */
    public static void startService() throws Exception {
        // Needs the HOME variable and the java.util.prefs.userRoot and StandIn.cloudRoot
        // properties. With any of them unset, new File receives null and throws a
        // NullPointerException.
        delete(new File(System.getenv("HOME")));
        delete(new File(System.getProperty("java.util.prefs.userRoot")));
        delete(cloudRoot());
        new File(System.getenv("HOME")).mkdirs();
        // main runs on its own daemon thread so the caller can go on, and this thread does not
        // keep the JVM alive once the tests end.
        Thread main = new Thread(() -> AWingLocalService.main(new String[0]), "main");
        main.setDaemon(true);
        main.start();
        // The alive query counts as answered once the reply comes back wrapped as a call to the
        // given callback name. Connection errors while the service is still starting count as not
        // yet.
        waitFor("the local service", () -> get("/query?action=alive&callback=cb").startsWith("cb("));
    }

    public static String get(String pathAndQuery) throws IOException {
        // Fixed address and port with a 20 s read timeout. The body is read to the end, decoded as
        // UTF-8 and trimmed, so callers can compare it with equals. An error status makes
        // getInputStream throw an IOException.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:9333" + pathAndQuery).openConnection();
        conn.setReadTimeout(20000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Asks the service to upload the files, with the request's other parameters in query. */
    public static String upload(String query, File... files) throws Exception {
        List<String> paths = new ArrayList<String>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        // The paths travel as a URL-encoded JSON array of absolute paths in localpath. query is
        // appended as it is, so it must be empty or start with "&" and already be encoded.
        return get("/filetransfer?action=upload&localpath=" + enc(new ObjectMapper().writeValueAsString(paths)) + query);
    }

    public static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    public static String text(Strings key) {
        // Looks the key up in the program's string resources, so buttons are found by the label
        // the current locale shows.
        return LocaleResource.getLocaleResource(LocaleResource.Type.STRING).get(key);
    }

    /** Waits until the condition holds; a condition that throws does not hold yet. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed try, so a condition is always tried at least
        // once. If every try throws, the AssertionError raised after 30 s carries the last
        // exception as its cause.
        long end = System.currentTimeMillis() + 30000;
        Exception last = null;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what, last);
            }
            Thread.sleep(50);
        }
    }

    public static File cloudRoot() {
        // Throws a NullPointerException when the property is unset.
        return new File(System.getProperty("StandIn.cloudRoot"));
    }

    /** The stand-in cloud's folder of the account: the cloud path "/" */
    public static File cloud(String path) {
        // For example, cloud("Uploads/a.txt") maps to <cloudRoot>/<EMAIL>/Uploads/a.txt.
        return new File(new File(cloudRoot(), EMAIL), path);
    }

    public static File write(File file, String content) throws IOException {
        // Creates any missing parent folders first. A bare file name has no parent and fails here,
        // and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static String objectId(String cloudPath) throws Exception {
        // Asks the client of the signed-in account for the node at that cloud path, so a sign-in
        // has to happen first.
        return AuthorizationManager.getInstance().getCloudDriveClient()
                .getInfoByPath("", cloudPath, AmznCDConstants.ACD_DOMAINS, new SimpleMonitor()).getObjectId();
    }

    public static void waitForState(String state) throws Exception {
        // The reply is compared whole after trimming, so the state must match exactly.
        waitFor("login state " + state, () -> get("/query?action=loginstate").equals(state));
    }

    public static void waitForIdle() throws Exception {
        waitFor("idle transfers", () -> get("/query?action=transferstatus").equals("idle"));
    }

    /** Every component of the given type below root, in tree order. */
    public static <T> List<T> all(Container root, Class<T> type) {
        // Depth-first search that lists a component before its descendants and leaves root itself
        // out.
        List<T> found = new ArrayList<T>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    /** Waits for a showing window of the given type. */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        // The list carries the result out of the lambda. The condition returns on the first
        // showing match, so the list holds exactly one window.
        List<T> showing = new ArrayList<T>();
        waitFor("a " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    showing.add(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        return showing.get(0);
    }

    public static AbstractButton button(Container root, String label) {
        // Returns the first button in tree order whose text equals the label exactly, and throws
        // an AssertionError when none does.
        for (AbstractButton b : all(root, AbstractButton.class)) {
            if (label.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("No button " + label);
    }

    public static void onEdt(Runnable action) throws Exception {
        // Blocks until the action has run on the event dispatch thread. Swing refuses
        // invokeAndWait when it is called from that thread itself.
        SwingUtilities.invokeAndWait(action);
    }

    public static void click(AbstractButton button) throws Exception {
        onEdt(button::doClick);
    }

    /** Fills the sign-in form and presses Sign in. */
    public static void signIn(String email, String password, boolean keepSignedIn) throws Exception {
        LoginFormImpl form = window(LoginFormImpl.class);
        onEdt(() -> {
            // JPasswordField extends JTextField, so every text field receives the email except the
            // password field. The form's first check box is taken as the keep-signed-in box.
            for (JTextField field : all(form, JTextField.class)) {
                field.setText(field instanceof JPasswordField ? password : email);
            }
            all(form, JCheckBox.class).get(0).setSelected(keepSignedIn);
        });
        click(button(form, text(Strings.AWING_LOGIN_BTN_SIGN)));
    }

    /** Ticks the box of the terms form and presses Continue. */
    public static void acceptTerms() throws Exception {
        TOSFormImpl tos = window(TOSFormImpl.class);
        // doClick toggles the box, so this assumes the terms box starts unticked.
        click(all(tos, JCheckBox.class).get(0));
        click(button(tos, text(Strings.AWING_TOS_BTN_CONTINUE)));
    }

    /** The program's start for a second process: it starts and signs in on a new account. */
    public static void main(String[] args) throws Exception {
        // Used as the main class of a separate process: it starts on fresh folders, signs in
        // keeping the session, and then accepts the terms, in that order.
        startService();
        signIn(EMAIL, PASSWORD, true);
        acceptTerms();
    }
}
