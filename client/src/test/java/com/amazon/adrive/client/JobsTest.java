/*
 * Drives one running program end to end through its local HTTP requests and its Swing windows, one
 * job of the program per test. NAME_ASCENDING runs the tests by method name, so job08b falls
 * between job08 and job09, and later jobs build on what earlier ones leave behind: the account
 * signed in by job03 and job04, the files uploaded in job05 that later downloads pick by object
 * id, and the drag-and-drop window opened in job07 that job12 and job17 use. start empties the
 * work folder and starts the service once for the whole class.
 */
package com.amazon.adrive.client;

import static com.amazon.adrive.client.TestSupport.*;
import static org.junit.Assert.*;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.gui.ConflictFormImpl;
import com.amazon.adrive.client.gui.JAboutFrame;
import com.amazon.adrive.client.gui.JDragDropFrame;
import com.amazon.adrive.client.gui.JErrorsFrame;
import com.amazon.adrive.client.gui.JInfoPane;
import com.amazon.adrive.client.gui.JStatusFrame;
import com.amazon.adrive.client.gui.JTourFrame;
import com.amazon.adrive.client.gui.LoginFormImpl;
import com.amazon.adrive.client.gui.TOSFormImpl;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.localfolder.LocalFolderManagerImpl;
import com.amazon.adrive.client.localsvc.UrlLauncher;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.utils.Encryptor;
import com.amazon.adrive.client.worker.PostmanWorker;

import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.HyperlinkEvent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of the program, run in order against one running program, as a user and the web
 * page would use it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Every local file the tests write lives under this absolute folder, which start deletes first
     * so each run begins empty.
     */
    private static final File work = new File("target/work").getAbsoluteFile();
    /**
     * One mapper, shared by the selection builder and the JSON answers read back.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @BeforeClass
    public static void start() throws Exception {
        delete(work);
        startService();
    }

    /**
     * Builds the selection JSON of a download request from ids to take, a query, and ids to leave
     * out; HashMap key order is not fixed, which a JSON object doesn't need.
     */
    private static String selection(List<String> inclusionIds, String query, List<String> exclusionIds) throws Exception {
        Map<String, Object> selection = new java.util.HashMap<String, Object>();
        selection.put("inclusionIds", inclusionIds);
        selection.put("exclusionIds", exclusionIds);
        selection.put("query", query);
        return mapper.writeValueAsString(selection);
    }

    /**
     * Every double quote becomes the HTML entity &#34; before URL-encoding, so this request
     * carries the plain selection in that form; job08 also sends an encrypted form.
     */
    private static void downloadPlain(String selectionJson) throws Exception {
        get("/filetransfer?action=downloadselection&selection=" + enc(selectionJson.replace("\"", "&#34;")));
    }

    /**
     * Waits for a showing dialog that holds a JFileChooser and returns the first one found; the
     * list carries it out of the lambda, which can't assign a local.
     */
    private static JDialog chooserDialog() throws Exception {
        List<JDialog> found = new ArrayList<JDialog>();
        waitFor("a file chooser", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JFileChooser.class).isEmpty()) {
                    found.add((JDialog) w);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    @Test
    public void job01_startAnswersAlive() throws Exception {
        // The alive answer wraps the version string in a call to the given callback name.
        assertEquals("cb(\"1.4.0\");", get("/query?action=alive&callback=cb"));
    }

    @Test
    public void job02_signInFormShowsItsErrors() throws Exception {
        LoginFormImpl form = window(LoginFormImpl.class);
        click(button(form, text(Strings.AWING_LOGIN_BTN_SIGN)));
        List<String> shown = new ArrayList<String>();
        for (JLabel label : all(form, JLabel.class)) {
            if (label.isVisible()) {
                shown.add(label.getText());
            }
        }
        assertTrue(shown.contains(text(Strings.AWING_LOGIN_ERR_MSG_NO_EMAIL)));
        assertTrue(shown.contains(text(Strings.AWING_LOGIN_ERR_MSG_NO_PASSWORD)));

        signIn(EMAIL, "wrong", false);
        waitFor("the authentication error", () -> {
            for (JLabel label : all(form, JLabel.class)) {
                if (label.isVisible() && label.getText().contains(text(Strings.AWING_LOGIN_ERR_MSG_WRONG_EMAIL_PASSWORD))) {
                    return true;
                }
            }
            return false;
        });
        assertEquals("logging_in", get("/query?action=loginstate"));
    }

    @Test
    public void job03_termsOfUseOnNewAccount() throws Exception {
        // Cancelling the terms signs the account out and no cloud root is made; on the second
        // attempt the continue button stays disabled until acceptTerms, and only then does the
        // state become logged_in with a root folder.
        signIn(EMAIL, PASSWORD, false);
        click(button(window(TOSFormImpl.class), text(Strings.AWING_TOS_BTN_CANCEL)));
        waitForState("logged_out");
        assertFalse(cloud("/").exists());

        get("/control?action=login");
        signIn(EMAIL, PASSWORD, false);
        TOSFormImpl tos = window(TOSFormImpl.class);
        AbstractButton proceed = button(tos, text(Strings.AWING_TOS_BTN_CONTINUE));
        assertFalse(proceed.isEnabled());
        acceptTerms();
        waitForState("logged_in");
        assertTrue(cloud("/").isDirectory());
        assertTrue(get("/query?action=storage").contains("\"totalSpace\":5368709120"));
        // The latest of the marketplace's terms is the one accepted.
        assertEquals("2013-01-15", AuthorizationManager.getInstance().getCloudDriveClient().getAcceptedTermsOfUse("", null));
    }

    @Test
    public void job04_signOutAndInAgain() throws Exception {
        get("/control?action=logout");
        waitForState("logged_out");
        assertEquals("{}", get("/query?action=storage"));

        get("/control?action=login");
        signIn(EMAIL, PASSWORD, false);
        waitForState("logged_in");
        for (Window w : Window.getWindows()) {
            assertFalse("terms asked again", w instanceof TOSFormImpl && w.isShowing());
        }
    }

    @Test
    public void job05_uploadFilesAndFolders() throws Exception {
        File a = write(new File(work, "a.txt"), "alpha");
        File dir = new File(work, "dir");
        write(new File(dir, "b.txt"), "beta");
        write(new File(dir, "sub/c.txt"), "gamma");
        new File(dir, "empty").mkdirs();

        // An empty cloud path puts both items under /Uploads, as the waits below check; the empty
        // folder must arrive as a folder.
        upload("", a, dir);
        waitFor("the uploads", () -> cloud("/Uploads/dir/sub/c.txt").exists() && cloud("/Uploads/a.txt").exists());
        waitForIdle();
        assertEquals("beta", read(cloud("/Uploads/dir/b.txt")));
        assertTrue(cloud("/Uploads/dir/empty").isDirectory());

        // A name already there asks what to do; keep both stores the upload under a new name.
        upload("&cloudpath=/Uploads", a);
        click(button(window(ConflictFormImpl.class), text(Strings.AWING_CONFLICT_BTN_KEEP)));
        waitFor("the renamed upload", () -> cloud("/Uploads/a (2).txt").exists());

        write(a, "alpha 2");
        // With conflicts=overwrite no form is shown and a.txt is replaced; the last assertion
        // checks that no third copy was made instead.
        upload("&cloudpath=/Uploads&conflicts=overwrite", a);
        waitFor("the replaced file", () -> read(cloud("/Uploads/a.txt")).equals("alpha 2"));
        waitForIdle();
        assertFalse(cloud("/Uploads/a (3).txt").exists());
    }

    @Test
    public void job06_uploadPicker() throws Exception {
        File d = write(new File(work, "d.txt"), "delta");
        get("/control?action=showuploadpicker&cloudpath=/Picked");
        JFileChooser chooser = all(chooserDialog(), JFileChooser.class).get(0);
        onEdt(() -> {
            chooser.setSelectedFiles(new File[] { d });
            chooser.approveSelection();
        });
        waitFor("the picked file in /Picked", () -> cloud("/Picked/d.txt").exists());
    }

    @Test
    public void job07_dragAndDropWindow() throws Exception {
        File big = new File(work, "big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength makes a 1048576-byte file without writing its content.
            file.setLength(1024 * 1024);
        }
        // Set only around this drop and cleared in finally, so later jobs run without it.
        System.setProperty("StandIn.bytesPerSecond", "262144");
        try {
            get("/control?action=showdragdrop");
            JDragDropFrame frame = window(JDragDropFrame.class);
            JPanel panel = (JPanel) frame.getContentPane();
            // The panel's private uploadFilesToCloud is called by reflection with a list of one
            // absolute path.
            Method drop = panel.getClass().getDeclaredMethod("uploadFilesToCloud", List.class);
            drop.setAccessible(true);
            drop.invoke(panel, Collections.singletonList(big.getAbsolutePath()));
            // The uploading notice must appear on the panel before the whole file reaches
            // /Uploads.
            waitFor("the uploading notice", () -> {
                for (JLabel label : all(panel, JLabel.class)) {
                    if (text(Strings.AWING_DND_UPLOADING).equals(label.getText())) {
                        return true;
                    }
                }
                return false;
            });
            waitFor("the dropped file in /Uploads", () -> cloud("/Uploads/big.bin").length() == 1024 * 1024);
        } finally {
            System.clearProperty("StandIn.bytesPerSecond");
        }
        waitForIdle();
    }

    @Test
    public void job08_downloadSelection() throws Exception {
        File downloads = new File(work, "downloads");
        downloads.mkdirs();
        // Downloads go to a fresh folder so names from other jobs don't collide.
        LocalFolderManagerImpl.getInstance().setSaveToFolder(downloads.getAbsolutePath());
        String json = selection(Arrays.asList(objectId("/Uploads/a.txt"), objectId("/Uploads/dir")), "",
                Collections.<String>emptyList());

        downloadPlain(json);
        waitFor("the downloaded files", () -> new File(downloads, "dir/sub/c.txt").exists()
                && new File(downloads, "a.txt").exists());
        assertEquals("beta", read(new File(downloads, "dir/b.txt")));
        waitForIdle();

        // The same selection encrypted with the upper-cased root object id, padded to whole blocks.
        StringBuilder padded = new StringBuilder(json);
        // Spaces are added until the length is a multiple of 16: a 100-character selection gets 12
        // spaces and becomes 112.
        while (padded.length() % 16 != 0) {
            padded.append(' ');
        }
        String key = AuthorizationManager.getInstance().getRootObjectId().toUpperCase();
        get("/filetransfer?action=downloadselection&selection=" + enc(Encryptor.encrypt(key, padded.toString())));
        // The same a.txt is taken again into the same folder, so the second copy is named "a
        // (2).txt"; its text is the "alpha 2" written in job05.
        waitFor("the second copy", () -> new File(downloads, "a (2).txt").exists());
        assertEquals("alpha 2", read(new File(downloads, "a (2).txt")));
    }

    @Test
    public void job08b_selectionQueryLessExclusions() throws Exception {
        File downloads = new File(work, "query-downloads");
        downloads.mkdirs();
        LocalFolderManagerImpl.getInstance().setSaveToFolder(downloads.getAbsolutePath());
        // dir holds b.txt, sub and empty, so a query for its files matches only b.txt, and
        // excluding b.txt leaves nothing: the folder must stay empty.
        String query = "from object where parentObjectId='" + objectId("/Uploads/dir") + "' and type=FILE";
        downloadPlain(selection(Collections.<String>emptyList(), query, Arrays.asList(objectId("/Uploads/dir/b.txt"))));
        Thread.sleep(1000);
        waitForIdle();
        assertArrayEquals(new String[0], downloads.list());

        // Without the type filter the query also matches the folders sub and empty, which arrive
        // with their content, while b.txt is still left out.
        downloadPlain(selection(Collections.<String>emptyList(),
                "from object where parentObjectId='" + objectId("/Uploads/dir") + "'", Arrays.asList(objectId("/Uploads/dir/b.txt"))));
        waitFor("the query's folders", () -> new File(downloads, "sub/c.txt").exists() && new File(downloads, "empty").isDirectory());
        waitForIdle();
        assertFalse(new File(downloads, "b.txt").exists());
    }

    @Test
    public void job09_downloadFolder() throws Exception {
        File chosen = new File(work, "chosen");
        chosen.mkdirs();
        get("/control?action=pickdldir");
        JFileChooser chooser = all(chooserDialog(), JFileChooser.class).get(0);
        onEdt(() -> {
            chooser.setSelectedFile(chosen);
            chooser.approveSelection();
        });
        waitFor("the chosen download folder", () -> get("/query?action=dldir").equals(chosen.getAbsolutePath()));
    }

    @Test
    public void job10_pauseResumeCancel() throws Exception {
        File e = write(new File(work, "e.txt"), "epsilon");
        get("/control?action=pause&taskid=all");
        waitFor("paused", () -> get("/query?action=transferstatus").equals("paused"));
        upload("&cloudpath=/Paused", e);
        Thread.sleep(1000);
        assertFalse(cloud("/Paused/e.txt").exists());
        get("/control?action=resume&taskid=all");
        waitFor("the resumed upload", () -> cloud("/Paused/e.txt").exists());
        waitForIdle();

        File f = write(new File(work, "f.txt"), "phi");
        get("/control?action=pause&taskid=all");
        waitFor("paused", () -> get("/query?action=transferstatus").equals("paused"));
        upload("&cloudpath=/Paused", f);
        // PENDING at 1 shows the upload was queued before cancel; after cancel the file never
        // arrives and the upload entry counts no files.
        waitFor("the pending upload", () -> get("/query?action=progress&taskid=upload").contains("\"PENDING\":1"));
        get("/control?action=cancel&taskid=all");
        waitForIdle();
        Thread.sleep(1000);
        assertFalse(cloud("/Paused/f.txt").exists());
        TaskInfo upload = TaskInfo.jsonString2List(get("/query?action=progress&taskid=upload")).get(0);
        assertEquals(0, upload.getTotalFileCount());
    }

    @Test
    public void job11_progress() throws Exception {
        File g = write(new File(work, "g.txt"), "gamma gamma");
        upload("&cloudpath=/Progress", g);
        waitFor("the upload", () -> cloud("/Progress/g.txt").exists());
        waitForIdle();
        // The taskid list upload:download yields one entry per id, in that order.
        List<TaskInfo> infos = TaskInfo.jsonString2List(get("/query?action=progress&taskid=upload:download"));
        assertEquals(2, infos.size());
        assertEquals("upload", infos.get(0).getTaskId());
        assertEquals("download", infos.get(1).getTaskId());
        assertEquals(1, infos.get(0).getFileCount(TaskInfo.Status.FINISHED));
        // The finished byte count equals the file's length, 11 bytes for "gamma gamma", and with
        // nothing left the time remaining is -1.
        assertEquals(g.length(), infos.get(0).getByteCount(TaskInfo.Status.FINISHED));
        assertEquals(-1, infos.get(0).getTimeRemaining());
    }

    @Test
    public void job12_messagesToThePage() throws Exception {
        // Clears queued messages so only this job's events are read below.
        PostmanWorker.getInstance().clearMessages();
        // The drag-and-drop window's link points the page at the program's icon.
        JEditorPane link = all(window(JDragDropFrame.class).getContentPane(), JEditorPane.class).get(0);
        // Activating the drag-and-drop window's link with a null URL must queue the icon highlight
        // message checked at the end.
        onEdt(() -> link.fireHyperlinkUpdate(new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null)));
        upload("&cloudpath=/Poll", write(new File(work, "h.txt"), "eta"));
        waitFor("the upload", () -> cloud("/Poll/h.txt").exists());
        waitForIdle();
        List<Object> events = new ArrayList<Object>();
        long started;
        while (true) {
            // started is reset before each poll, so after the break it holds the start of the poll
            // that answered TimeOut; that poll must have waited at least 4500 ms.
            started = System.currentTimeMillis();
            Map<?, ?> message = mapper.readValue(get("/poll"), Map.class);
            if ("TimeOut".equals(message.get("owner"))) {
                break;
            }
            // Each message adds two entries, "type event" and its text, so both forms can be
            // searched.
            events.add(message.get("type") + " " + message.get("event"));
            events.add(message.get("message"));
        }
        assertTrue(System.currentTimeMillis() - started >= 4500);
        assertTrue(events.toString(), events.contains("UPLOAD SCHEDULED"));
        assertTrue(events.toString(), events.contains("UPLOAD COMPLETED"));
        assertTrue(events.toString(), events.contains(text(Strings.AWING_APPICON_HIGHLIGHT_MSG)));
    }

    @Test
    public void job13_storage() throws Exception {
        // The storage answer names the signed-in account and the same total seen in job03.
        Map<?, ?> storage = mapper.readValue(get("/query?action=storage"), Map.class);
        assertEquals(EMAIL, storage.get("customerId"));
        assertEquals(5368709120L, ((Number) storage.get("totalSpace")).longValue());
    }

    @Test
    public void job14_photoLibraryEvents() throws Exception {
        // Three images are written through cloud(...) into two folders; the events answer must
        // group the names by folder, June with two and Holiday with one, in that order.
        write(cloud("/Pictures Library/June/IMG_1.jpg"), "1");
        write(cloud("/Pictures Library/June/IMG_2.jpg"), "2");
        write(cloud("/Pictures Library/Holiday/IMG_3.jpg"), "3");
        Map<?, ?> events = mapper.readValue(get("/query?action=iphotoevents&librarypath=/Pictures%20Library"), Map.class);
        assertEquals(2, events.size());
        assertEquals(new ArrayList<Object>(Arrays.asList("IMG_1.jpg", "IMG_2.jpg")), new ArrayList<Object>((List<?>) events.get("June")));
        assertEquals(Arrays.asList("IMG_3.jpg"), events.get("Holiday"));
    }

    @Test
    public void job15_errorsWindow() throws Exception {
        // A failed upload past the quota, and a failed download whose temporary file can't be made.
        long used = Files.walk(cloud("/").toPath()).mapToLong(path -> path.toFile().isFile() ? path.toFile().length() : 0).sum();
        System.setProperty("StandIn.quotaBytes", String.valueOf(used + 10));
        File downloads = new File(work, "failing");
        // A folder is made where the download's b.txt.tmp would go; the error expected for it is
        // the file-not-found title.
        new File(downloads, "b.txt.tmp").mkdirs();
        LocalFolderManagerImpl.getInstance().setSaveToFolder(downloads.getAbsolutePath());
        try {
            // 1536 'x' characters, which the errors window shows as 1536 / 1024 = 1.5 KB.
            upload("&cloudpath=/Full", write(new File(work, "full.txt"), new String(new char[1536]).replace('\0', 'x')));
            downloadPlain(selection(Arrays.asList(objectId("/Uploads/dir/b.txt")), "", Collections.<String>emptyList()));
            waitFor("two errors", () -> {
                List<TaskInfo> infos = TaskInfo.jsonString2List(get("/query?action=progress&taskid=upload:download"));
                return infos.get(0).getFileCount(TaskInfo.Status.ERRORED) == 1
                        && infos.get(1).getFileCount(TaskInfo.Status.ERRORED) == 1;
            });
        } finally {
            System.clearProperty("StandIn.quotaBytes");
        }

        get("/control?action=showerrors");
        JErrorsFrame frame = window(JErrorsFrame.class);
        // Tables come in tab order: uploads first, downloads second.
        List<JTable> tables = all(frame.getContentPane(), JTable.class);
        JTable uploads = tables.get(0);
        JTable downloadErrors = tables.get(1);
        assertEquals(1, uploads.getRowCount());
        assertEquals("full.txt", uploads.getValueAt(0, 0));
        assertEquals("1.5 KB", uploads.getValueAt(0, 1));
        assertEquals(text(Strings.AWING_ERR_OVER_QUOTA), uploads.getValueAt(0, 2));
        assertFalse(((String) uploads.getValueAt(0, 3)).isEmpty());
        assertEquals(1, downloadErrors.getRowCount());
        assertEquals("b.txt", downloadErrors.getValueAt(0, 0));
        assertEquals(text(Strings.AWING_ERR_FILE_NOT_FOUND), downloadErrors.getValueAt(0, 2));

        // The clear button empties only the upload table; the download row is then selected
        // directly, since the row menu acts on the selection and only selects a row under the
        // pointer.
        click(button(frame.getContentPane(), text(Strings.AWING_ERROR_BTN_CLEAR_UPLOAD_ERROR)));
        assertEquals(0, uploads.getRowCount());
        onEdt(() -> downloadErrors.setRowSelectionInterval(0, 0));
        click(button(downloadErrors.getComponentPopupMenu(), text(Strings.AWING_ERROR_MENU_CLEAR_THIS_ERROR)));
        assertEquals(0, downloadErrors.getRowCount());
    }

    @Test
    public void job16_aboutWindow() throws Exception {
        get("/control?action=showabout");
        JAboutFrame about = window(JAboutFrame.class);
        String info = all(about.getContentPane(), JEditorPane.class).get(0).getText();
        assertTrue(info, info.contains("1.4.0"));
        assertTrue(info, info.contains("http://www.amazon.com/gp/drive/tou"));
    }

    @Test
    public void job17_tour() throws Exception {
        get("/control?action=showtour");
        JTourFrame tour = window(JTourFrame.class);
        List<JLabel> labels = all(tour.getContentPane(), JLabel.class);
        JEditorPane mainInfo = all(tour.getContentPane(), JEditorPane.class).get(0);
        waitFor("page 1", () -> labels.stream().anyMatch(l -> "1 of 4".equals(l.getText())));
        assertTrue(mainInfo.getText(), mainInfo.getText().contains("5 GB"));
        AbstractButton next = button(tour.getContentPane(), text(Strings.AWING_TOUR_BTN_NEXT));
        for (int i = 0; i < 3; i++) {
            click(next);
        }
        assertTrue(labels.stream().anyMatch(l -> "4 of 4".equals(l.getText())));
        assertEquals(text(Strings.AWING_TOUR_BTN_FINISH), next.getText());
        click(button(tour.getContentPane(), text(Strings.AWING_TOUR_BTN_PREVIOUS)));
        assertTrue(labels.stream().anyMatch(l -> "3 of 4".equals(l.getText())));
        click(next);
        click(next);
        assertFalse(tour.isShowing());
        assertTrue(window(JDragDropFrame.class).isShowing());
    }

    @Test
    public void job18_openWebPages() throws Exception {
        // Captures UrlLauncher's log4j messages through a temporary appender at DEBUG, removed in
        // finally.
        List<String> logged = Collections.synchronizedList(new ArrayList<String>());
        Logger log = Logger.getLogger(UrlLauncher.class);
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        log.addAppender(appender);
        log.setLevel(Level.DEBUG);
        // The marketplace host property is set only for this request, so the logged help address
        // must use that host.
        System.setProperty("ADriveService.marketPlaceAsUrl.prod", "www.amazon.de");
        try {
            get("/control?action=launchurl&urlname=help");
            waitFor("the help address", () -> logged.contains("open url: http://www.amazon.de/gp/drive/help?nodeId=200896830"));
        } finally {
            System.clearProperty("ADriveService.marketPlaceAsUrl.prod");
            log.removeAppender(appender);
        }
    }

    @Test
    public void job19_progressWindow() throws Exception {
        // The real account name is saved here and restored in finally after the test sets its own.
        String userName = System.getProperty("user.name");
        get("/control?action=showprogress");
        JStatusFrame frame = window(JStatusFrame.class);
        waitFor("the status frame", () -> !all(frame.getContentPane(), JInfoPane.class).isEmpty());
        JInfoPane uploads = all(frame.getContentPane(), JInfoPane.class).get(0);
        waitFor("the upload progress", () -> all(uploads, JLabel.class).get(0).getText().startsWith("Uploading Files:"));
        // An account name with a space, as on many desktops
        System.setProperty("user.name", "Test User");
        try {
            // Each pair is a button name and the transfer status it must lead to: pause to paused,
            // resume to progress, cancel to idle.
            for (String[] action : new String[][] { { "pause", "paused" }, { "resume", "progress" }, { "cancel", "idle" } }) {
                for (JButton b : all(frame.getContentPane(), JButton.class)) {
                    // Buttons are found by component name, not by their text.
                    if (action[0].equals(b.getName())) {
                        click(b);
                    }
                }
                waitFor(action[1], () -> get("/query?action=transferstatus").equals(action[1]));
            }
        } finally {
            System.setProperty("user.name", userName);
        }
    }
}
