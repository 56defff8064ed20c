package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.common.UISetting;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.i18n.Images;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.message.WindowMessage;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.utils.Utility;
import com.amazon.adrive.client.worker.FileTransferWorker;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDragDropPanel extends JPanel {
    private static final long serialVersionUID = 1953327520540268066L;

    private static final Logger logger = LoggerFactory.getLogger(JDragDropPanel.class);

    private final EnumMap<ImageIndex, ImageIcon> images = new EnumMap<ImageIndex, ImageIcon>(ImageIndex.class);

    LocaleResource imgResource = LocaleResource.getLocaleResource(LocaleResource.Type.IMAGE);
    LocaleResource strResource = LocaleResource.getLocaleResource(LocaleResource.Type.STRING);
    String baseFontName = UISetting.FONT_NAME;
    String strUploading = strResource.get(Strings.AWING_DND_UPLOADING);

    static private Map<String, Border> borders = new HashMap<String, Border>();

    static private String CONFIRM_BORDER = "ConfirmBorder";
    static private String IMAGE_BORDER = "ImageBorder";
    static private String INFO_BORDER = "InfoBorder";

    static{
        if (OS.isMac()) {
            borders.put(CONFIRM_BORDER, new EmptyBorder(13,0,2,0));
            borders.put(IMAGE_BORDER, new EmptyBorder(0, 9, 0, 9));
            borders.put(INFO_BORDER, new EmptyBorder(2,1,12,1));
        } else {
            borders.put(CONFIRM_BORDER, new EmptyBorder(8,0,6,0));
            borders.put(IMAGE_BORDER, new EmptyBorder(1,1,1,1));
            borders.put(INFO_BORDER, new EmptyBorder(2,1,10,1));
        }
    }

    final JLabel lblImg = new JLabel("");

    public JDragDropPanel() {
        // Load images
        loadImages();

        // Load strings.
        Map<String, String> substitutes = new HashMap<String, String>();
        substitutes.put("trayIcon", JDragDropPanel.class.getResource(imgResource.get(Images.AWING_DRAGDROP_TRAY_ICON)).toString());
        substitutes.put("imgStyle", "style=''");
        // Substituted into the localized click message; clicking its link posts a highlight
        // message for the app icon.
        substitutes.put("linkStyle", "style='color:#0066cc; text-decoration:none'}");
        final String strInfo = strResource.get(Strings.AWING_DND_CLICK_MSG, substitutes);

        // Initialize panel.
        this.setLayout(new BorderLayout(0, 0));

        final JLabel lblConfirmation = new JLabel("  ");
        lblConfirmation.setVerticalAlignment(SwingConstants.BOTTOM);
        lblConfirmation.setVerticalTextPosition(SwingConstants.BOTTOM);
        lblConfirmation.setBorder(borders.get(CONFIRM_BORDER));

        lblConfirmation.setHorizontalAlignment(SwingConstants.CENTER);
        lblConfirmation.setFont(new Font(baseFontName, Font.BOLD, 14));
        add(lblConfirmation, BorderLayout.NORTH);

        lblImg.setBorder(borders.get(IMAGE_BORDER));
        lblImg.setHorizontalAlignment(SwingConstants.CENTER);
        lblImg.setIconTextGap(0);
        lblImg.setRequestFocusEnabled(false);
        // images must already be filled by loadImages, which the constructor calls first; the
        // width read for the body rule also depends on it.
        lblImg.setIcon(images.get(ImageIndex.IDLE));
        add(lblImg, BorderLayout.CENTER);

        final JEditorPane dtrpnInfo = new JEditorPane();
        dtrpnInfo.setAlignmentY(5.0f);
        dtrpnInfo.setBorder(new EmptyBorder(0, 0, 5, 0));
        dtrpnInfo.setContentType("text/html");
        // The body width follows the drop image width, plus 20 on Mac, so the info text wraps to
        // the width of the image above it.
        final String bodyRule = "body {font-family: " + baseFontName + "; font-size: 12pt; width:" + (images.get(ImageIndex.DROP).getIconWidth() + (OS.isMac() ? 20 : 0)) + "}";
        ((HTMLDocument)dtrpnInfo.getDocument()).getStyleSheet().addRule(bodyRule);
        dtrpnInfo.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent hle) {
                // Only a click (ACTIVATED) triggers the message; hover enter and exit events are
                // ignored.
                if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())){
                    Postman postman = (Postman) (SingletonContainer.getInstance().get(Singleton.POSTMANWORKER));
                    WindowMessage winMsg= new WindowMessage(WindowMessage.Type.APPICON, WindowMessage.Event.HighLight);
                    postman.sendMessage(winMsg);
                }
            }
        });
        dtrpnInfo.setEditable(false);
        dtrpnInfo.setOpaque(false);
        dtrpnInfo.setText(strInfo);
        add(dtrpnInfo, BorderLayout.SOUTH);

        setDropTarget();

        // Polls the transfer service once a second on the Swing event thread, so the label can be
        // updated directly here; the 10 ms initial delay makes the first check happen almost at
        // once.
        Timer timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileTransferManager.State serviceState = getServiceState();
                if (serviceState.equals(FileTransferManager.State.InProgress)) {
                    TaskInfo uploadInfo = getUploadProgress();
                    // The label is only switched to the uploading text while files are pending or
                    // running; when the state is InProgress with zero such files, the previous
                    // text is left unchanged.
                    if (uploadInfo.getFileCount(TaskInfo.Status.PENDING) + uploadInfo.getFileCount(TaskInfo.Status.RUNNING) > 0) {
                        lblConfirmation.setText(strUploading);
                    }
                } else {
                    lblConfirmation.setText("   ");
                }
            }
        });
        timer.setInitialDelay(10);
        timer.start();

        try {
            Transferable clipboard = this.getToolkit().getSystemClipboard().getContents(this);
            if (null != clipboard) {
                clipboard.getTransferDataFlavors();
            }
        } catch (IllegalStateException e) {
            // Another program holds the clipboard; the panel works without it.
            logger.debug("The clipboard is not available", e);
        }
    }

    /**
     * Set drop target for the whole panel
     */
    private void setDropTarget() {
        // The whole panel accepts drops; entering shows the highlight image and leaving restores
        // the idle one.
        this.setDropTarget(new DropTarget(this, new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                lblImg.setIcon(images.get(ImageIndex.DROP));
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
                lblImg.setIcon(images.get(ImageIndex.IDLE));
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                // The drop is accepted before its data is read, as the data transfer API expects.
                dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                Transferable trf = dtde.getTransferable();
                DataFlavor[] flavors = trf.getTransferDataFlavors();
                // Some sources return no flavors from the Transferable itself, so the event's
                // current flavors are used as a fallback.
                flavors = flavors != null && flavors.length != 0 ? flavors : dtde.getCurrentDataFlavors();
                assert flavors != null : "Flavors should not be null. Something shoud be dropped into the window";

                final DataFlavor winFlavor = DataFlavor.javaFileListFlavor;
                DataFlavor otherFlavor = null;
                try {
                    // Sources that offer no Java file list provide a "text/uri-list" read as text;
                    // if this flavor cannot be built it stays null and only the file-list flavor
                    // can match.
                    otherFlavor = new DataFlavor("text/uri-list;class=java.io.Reader");
                } catch (ClassNotFoundException e) {
                    logger.error("Can't find the data flavor class", e);
                }

                List<String> fileList = new ArrayList<String>();
                try {
                    for (DataFlavor dataFlavor : flavors) {
                        if (dataFlavor.equals(winFlavor)) {
                            // Win can drag all the selected files
                            List<File> files = (List<File>) trf.getTransferData(dataFlavor);
                            assert files != null : "Dropped files should not be null";
                            for (File file : files) {
                                fileList.add(file.getAbsolutePath());
                            }
                        } else if (dataFlavor.equals(otherFlavor)) {
                            // The URI list is URL-encoded and needs decoding.
                            try (BufferedReader reader = new BufferedReader(dataFlavor.getReaderForText(trf))) {
                                for (String line = reader.readLine(); line != null; line = reader
                                        .readLine()) {
                                    // Paths arrive URL-encoded, so for example "%20" becomes a
                                    // space before the path is used; a plus sign stays as it is.
                                    line = URLDecoder.decode(line.replace("+", "%2B"), "UTF8");
                                    // Sometimes the return path will be "file:localhostuser/xxx/....",
                                    // So we need to remove that redudant part.
                                    String fileName = line.substring(7);
                                    if (fileName.startsWith("localhost")) {
                                        // Drops a leading "localhost" host name (9 characters) so
                                        // the remaining text is the absolute path.
                                        fileName = fileName.substring(9);
                                    }
                                    assert fileName != null : "File name should not be null";
                                    fileList.add(fileName);
                                }
                            }
                        } else {
                            continue;
                        }
                        // Only the first recognised flavor is read; without this break the same
                        // files would be added again when the source offers both a file list and a
                        // URI list.
                        break;  // Break the loop.
                    }
                } catch (Exception e) {
                    logger.error("Can't get the drop list", e);
                } finally {
                    // Runs in finally so the drag source is always told the drop finished, the
                    // upload is started with any paths gathered before a failure, and the icon is
                    // reset even when reading the data threw.
                    dtde.dropComplete(true);
                    uploadFilesToCloud(fileList);
                    lblImg.setIcon(images.get(ImageIndex.IDLE));
                }

            }
        }));
    }

    private void loadImages() {
        images.put(ImageIndex.IDLE, new ImageIcon(Utility.loadImage(imgResource.get(Images.AWING_DRAGDROP_IDLE))));
        images.put(ImageIndex.DROP, new ImageIcon(Utility.loadImage(imgResource.get(Images.AWING_DRAGDROP_HIGHLIGHT))));
    }

    /**
     * Upload the given files.
     */
    protected void uploadFilesToCloud(List<String> fileList) {
        ObjectMapper mapper = new ObjectMapper();
        logger.debug("Upload file list: {}", fileList);
        if (fileList.isEmpty()) {
            return;
        }
        try {
            String jsonFilePaths = mapper.writeValueAsString(fileList);
            logger.debug("FileNames: {}", jsonFilePaths);
            final Map<String, String> paras = new HashMap<String, String>();
            paras.put(AmznCDConstants.STR_CD_LS_ACTION, AmznCDConstants.STR_CD_LS_FT_UPLOAD);
            paras.put(AmznCDConstants.STR_TOKEN, OS.getCurrentUserName());
            paras.put(AmznCDConstants.STR_CD_LS_LOCAL_PATH, jsonFilePaths);
            // Create worker and then proces.
            final FileTransferWorker worker = (FileTransferWorker) (SingletonContainer.getInstance().get(Singleton.FILETRANSFERWORKER));
            
            Thread uploader = new Thread(new Runnable(){
                @Override
                public void run() {
                    // Each drop starts its own thread, all calling the same shared worker
                    // instance.
                    worker.process(paras);
                }
            });
            uploader.start();
        } catch (Exception e) {
            logger.error("Convert file names to json String.", e);
        }

    }
    
    /**
     * If the transfer manager is not registered, the service is reported as InActive, which clears
     * the confirmation label.
     */
    private FileTransferManager.State getServiceState() {
        FileTransferManager fileTransferManager = (FileTransferManager) (SingletonContainer.getInstance().get(Singleton.FILETRANSFERMANAGER));
        if (fileTransferManager != null) {
            return fileTransferManager.getState();
        }
        return FileTransferManager.State.InActive;
    }
    
    /**
     * Without a transfer manager, an empty upload TaskInfo is returned.
     */
    private TaskInfo getUploadProgress() {
        FileTransferManager fileTransferManager = (FileTransferManager) (SingletonContainer.getInstance().get(Singleton.FILETRANSFERMANAGER));
        if (fileTransferManager != null) {
            return fileTransferManager.getStatus(AmznCDConstants.CtrlTaskId.Upload.toString());
        }
        return new TaskInfo.Builder(AmznCDConstants.CtrlTaskId.Upload.toString()).build();
    }

    /**
     * Keys for the two drop-area images; the stored int value is not used for the lookups in this
     * class.
     */
    private static enum ImageIndex {
        IDLE(0), DROP(1);

        private final int value;

        private ImageIndex(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }
}
