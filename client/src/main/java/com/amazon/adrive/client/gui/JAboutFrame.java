/*
 * Shows a fixed-size, non-resizable about dialog: an HTML pane over a background image, filled
 * from a localized template with the version and two link targets, plus a close button. The
 * constructor places components at absolute positions and installs a default text. Each call to
 * setVisible rebuilds that text from the current login state before showing or hiding. When logged
 * in, the terms link comes from the latest terms fetched through the authorization manager;
 * otherwise the template's link markup is cut out. getInstance disposes any previous instance and
 * always builds a fresh one.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.common.UISetting;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.i18n.Images;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.localsvc.UrlLauncher;
import com.amazon.adrive.client.utils.Utility;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JAboutFrame extends JTaskBarDialog{

    /**
     * Mac gets slightly smaller window dimensions, 520x328 against 525x332 elsewhere; the absolute
     * bounds used below must fit inside both.
     */
    private static final Dimension frameSize = OS.isMac() ? new Dimension(520, 328) : new Dimension(525, 332);

    LocaleResource strResource = LocaleResource.getLocaleResource(LocaleResource.Type.STRING);

    LocaleResource linkResource = LocaleResource.getLocaleResource(LocaleResource.Type.LINK);

    private static final Logger logger = LoggerFactory.getLogger(JAboutFrame.class);

    /**
     * Resource path of the background image, resolved once when the class loads, from the image
     * locale resource.
     */
    private static final String RESOURCES_IMGS_ABOUT_BG_PNG = LocaleResource.getLocaleResource(LocaleResource.Type.IMAGE)
            .get(Images.AWING_ABOUT_BG);

    /**
     * Read-only HTML pane holding the about text; its document is cast to HTMLDocument below to
     * add a style rule.
     */
    JEditorPane dtrpnInfo = new JEditorPane(new HTMLEditorKit().getContentType(), "");

    /**
     * Substituted into the template both at construction and on every setVisible call.
     */
    final String version;

    /**
     * Private, so instances come only from getInstance.
     */
    private JAboutFrame(String version) {
        // A window close disposes the dialog (DISPOSE_ON_CLOSE below), and this hook then routes
        // through the overridden setVisible, which rebuilds the text.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent wEvt) {
                setVisible(false);
            }
        });
        this.version = version;
        URL imgUrl = LoginFormImpl.class.getResource(RESOURCES_IMGS_ABOUT_BG_PNG);
        // If the image is not found or can't be read, the default content pane stays and the
        // components are added to that instead.
        if (null != imgUrl) {
            try {
                BufferedImage bgImage = ImageIO.read(imgUrl);
                setContentPane(new JImageComponent(bgImage));
            }
            catch (IOException e) {
                logger.error("Can not load the backgroun image for login form", e);
            }

        }

        getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        setTitle(strResource.get(Strings.AWING_ABOUT_TITLE));
        setIconImage(Utility.getCloudIcon());
        // With a null layout each child needs explicit setBounds, or it has zero size and does not
        // appear.
        getContentPane().setLayout(null);

        dtrpnInfo.setOpaque(false);
        dtrpnInfo.setEditable(false);
        dtrpnInfo.setContentType("text/html");

        dtrpnInfo.setBounds(128, 129, 375, 116);
        getContentPane().add(dtrpnInfo);

        // Sets the body font family from the UI settings and a 13pt size for the HTML text.
        String bodyRule = "body {font-family: " + UISetting.FONT_NAME + "; font-size: 13pt;}";

        ((HTMLDocument) dtrpnInfo.getDocument()).getStyleSheet().addRule(bodyRule);

        // Default text with the version and both link placeholders; it is replaced whenever
        // setVisible runs.
        Map<String, String> substitutes = new HashMap<String, String>();
        substitutes.put("version", version);
        substitutes.put("TOULink", "http://www.amazon.com/gp/drive/tou");
        substitutes.put("TPLLink", "http://www.amazon.com/gp/drive/attribution");
        dtrpnInfo.setText(strResource.get(Strings.AWING_ABOUT_ABOUT, substitutes));

        dtrpnInfo.addHyperlinkListener(new HyperlinkListener() {

            @Override
            public void hyperlinkUpdate(HyperlinkEvent hle) {
                // Only clicks (ACTIVATED) act; hover enter and exit events are ignored.
                if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                    // The launcher is looked up from the singleton container on each click.
                    UrlLauncher urlLauncher = (UrlLauncher) SingletonContainer.getInstance().get(
                            Singleton.URLLAUNCHER);
                    // link to tpl
                    if (hle.getDescription().equals("http://www.amazon.com/gp/drive/attribution")) {
                        // A link whose description equals the TPLLink value opens the launcher's
                        // TPL URL. The href only selects the branch; the URL opened comes from the
                        // launcher, and nothing opens when it returns null.
                        String url = urlLauncher.getTPL();
                        if (null != url) {
                            urlLauncher.launch(url);
                        }
                        else {
                            logger.error("TPL should not be null");
                        }
                    }
                    // link to tou
                    else {
                        // Any other activated link is treated as the terms link and opens the
                        // launcher's TOU URL.
                        String url = urlLauncher.getTOU();
                        if (null != url) {
                            urlLauncher.launch(url);
                        }
                        else {
                            logger.error("TOU should not be null");
                        }
                    }
                }

            }
        });

        // Close only hides through the overridden setVisible; unlike the window's close control it
        // does not dispose the dialog.
        JButton btnClose = new JButton(strResource.get(Strings.AWING_BTN_TITLE_CLOSE));
        btnClose.setFont(new Font(UISetting.FONT_NAME, Font.PLAIN, UISetting.FONT_SIZE_BTN));
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });
        btnClose.setBounds(404, 264, 99, 30);
        getContentPane().add(btnClose);

        // Sized after all children are added, then centred on screen by passing a null reference
        // component.
        setSize(frameSize);
        setLocationRelativeTo(null);
    }

    @Override
    public void setVisible(boolean visible) {
        AuthorizationManager authM = (AuthorizationManager) SingletonContainer.getInstance().get(
                Singleton.AUTHORIZATIONMANAGER);
        Map<String, String> substitutes = new HashMap<String, String>();
        substitutes.put("version", version);
        substitutes.put("TPLLink", "http://www.amazon.com/gp/drive/attribution");
        // A null manager counts as logged out, as does any state other than LOGGED_IN.
        if (null != authM && authM.getState().equals(AuthorizationManager.State.LOGGED_IN)) {
            try {
                // If fetching the terms throws either caught exception, the previous text stays
                // and the dialog is still shown or hidden.
                TermsOfUse tou = authM.getLatestTos();
                substitutes.put("TOULink", tou.getUrl());
                String aboutText = strResource.get(Strings.AWING_ABOUT_ABOUT, substitutes);
                dtrpnInfo.setText(aboutText);
            }
            catch (CloudDriveException e) {
                logger.debug("CloudDriveException: ", e);
            }
            catch (InterruptedException e) {
                logger.debug("InterruptedException: ", e);
            }
        }
        else {
            String aboutText = strResource.get(Strings.AWING_ABOUT_ABOUT, substitutes);
            // Cuts from the first "<a" through the end of the last "</a>" (the +4 covers that
            // tag's length), so all links and any text between them go. For example, "v1 <a>A</a>
            // and <a>B</a>." becomes "v1 .".
            String lnkSubStr = aboutText.substring(aboutText.indexOf("<a"), aboutText.lastIndexOf("</a>") + 4);
            dtrpnInfo.setText(aboutText.replace(lnkSubStr, ""));
        }

        // Called last, so the text is in place before the window appears.
        super.setVisible(visible);
    }

    /**
     * Most recent dialog; replaced on every getInstance call.
     */
    private static JAboutFrame instance = null;

    private static final long serialVersionUID = 4973106585657485767L;

    /**
     * Synchronized, so concurrent callers are handled one at a time, each hiding and disposing the
     * previous dialog before storing a new one. Hiding runs the text rebuild in setVisible.
     * Returns a new dialog that is not yet visible.
     */
    public static synchronized JAboutFrame getInstance() {
        if (null != instance) {
            instance.setVisible(false);
            instance.dispose();
        }
        instance = new JAboutFrame(AmznCDConstants.STR_AWING_VERSION);
        return instance;
    }

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // A look-and-feel failure is ignored and the default look is kept.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
        }

        // Builds and shows the dialog on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    JAboutFrame frame = JAboutFrame.getInstance();
                    frame.setVisible(true);
                }
                catch (Exception e) {
                    logger.error("Can not create the About Frame", e);
                }
            }
        });
    }
}
