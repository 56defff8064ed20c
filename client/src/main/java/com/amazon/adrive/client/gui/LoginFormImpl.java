/*
 * Shows a Swing sign-in window that collects an email and password, links the device through
 * DeviceMasterAuthClient on a worker thread, and hands the outcome to a caller blocked in
 * getAuthToken. The constructor places every component at absolute positions on a null layout, and
 * showErrors then moves the email, password and checkbox rows up or down depending on which error
 * labels are visible. The submit button checks the input, disables itself and starts the login
 * thread. On success that thread stores the token and puts true on a shared queue, while cancel or
 * closing the window puts false. Failures never touch the queue: they show an error on the event
 * thread and re-enable submit, so the caller keeps waiting.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.auth.LoginForm;
import com.amazon.adrive.client.common.UISetting;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.i18n.Images;
import com.amazon.adrive.client.i18n.Links;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.utils.Utility;
import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.account.auth.DeviceMasterAuthClient;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.net.AbstractHttpClient;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LoginFormImpl is an implementation of LoginForm.
 * It will ask user to enter email and password. It will communicate with
 * the <code>AuthClient</code> to achieve the authentication.
 */
public class LoginFormImpl extends JOnTopFrame implements LoginForm {

    private static final long serialVersionUID = -5042528525374159566L;
    private static final Logger logger = LoggerFactory.getLogger(LoginFormImpl.class);
    /**
     * Resource lookups are static, so every form instance shares the same string, image and link
     * tables.
     */
    private static final LocaleResource strResource = LocaleResource.getLocaleResource(LocaleResource.Type.STRING);
    private static final LocaleResource imgResource = LocaleResource.getLocaleResource(LocaleResource.Type.IMAGE);
    private static final LocaleResource linkResource = LocaleResource.getLocaleResource(LocaleResource.Type.LINK);

    //text box SHOULD NOT accept more than this number of characters.
    private final int EMAIL_MAX_LEN = 254;

    //Big sized Font
    private final Font BIG_FONT = new Font(UISetting.FONT_NAME, Font.PLAIN, UISetting.FONT_SIZE_15);
    private final Font SMALL_FONT = new Font(UISetting.FONT_NAME, Font.PLAIN, UISetting.FONT_SIZE_13);

    //device information and authentication token
    private final DeviceId devId;
    private final String devName;
    /**
     * Written by the login thread before it puts true on synQueue and read by getAuthToken after
     * taking that value, so the queue hand-off orders the write before the read. Failure paths
     * reset it to null.
     */
    private AuthClient.AuthTokenObject adpToken = null;

    //blocking queue for user interaction
    private final BlockingQueue<Boolean> synQueue = new LinkedBlockingQueue<Boolean>();

    //UI components that are used for input/interacting with user
    private JButton btnSubmit;
    private final JCheckBox chkKeepMeSignIn;
    private final JTextField txtEmail;
    private final JPasswordField txtPassword;
    /**
     * Busy indicator, visible exactly while the submit button is disabled (see
     * setSubmitButtonEnabled).
     */
    private final JLabel lblSpanWindow;
    private final JLabel lblErrPassword;
    /**
     * Sign-in error shown above the fields. Its height drives where showErrors places the email
     * row.
     */
    private final JLabelFixedWidth lblAuthErr;
    private final JLabel lblErrEmail;
    private final JLabel lblEmail;
    private final JLabel lblPassword;
    private JButton btnCancel;

    /**
     * Alpha is the fourth argument. ErrBackground is white at alpha 0x80, about half transparent,
     * so the background image shows through the error labels.
     */
    private enum UxColors {
        ErrForeground(0x90, 0x00, 0x00, 0xFF),
        ErrBackground(0xFF, 0xFF, 0xFF, 0x80),
        TxtBoxBackground(0xAB, 0xAB, 0xAB, 0x00);

        final Color color;

        UxColors(int r, int g, int b, int alpha) {
            color = new Color(r, g, b, alpha);
        }

        public Color getColor() {
            return color;
        }
    }

    /**
     * The column count equals the character limit, so the field's preferred width is sized for the
     * full limit.
     */
    public class JTextFieldLimited extends JTextField {

        private static final long serialVersionUID = -1451724275089942357L;

        public JTextFieldLimited(int limit) {
            super(new FixedLengthPlainDocument(limit), "", limit);
        }
    }

    private class FixedLengthPlainDocument extends PlainDocument {

        private static final long serialVersionUID = -4856664897011848897L;
        private final int limit;

        public FixedLengthPlainDocument(int limit) {
            super();
            this.limit = limit;
        }

        /**
         * Rejects an insert whole when it would push the length past the limit, instead of
         * truncating it. With limit 254 and 250 characters present, pasting 10 characters inserts
         * nothing, while pasting 4 fills the field exactly.
         */
        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if (str == null) {
                return;
            }
            if ((getLength() + str.length()) <= limit) {
                super.insertString(offs, str, a);
            }
        }
    }

    private class JLabelFixedWidth extends JLabel {
        private static final long serialVersionUID = 8119607311944602934L;
        int fixedWidth = 100;

        public JLabelFixedWidth(int width) {
            super();
            fixedWidth = width;
        }

        /**
         * Resizes the label to its preferred size while keeping its current location. Call it
         * after setText so the bounds match the newly wrapped text.
         */
        public void pack() {
            final Dimension dim = getPreferredSize();
            setBounds(getLocation().x, getLocation().y, dim.width, dim.height);
        }

        /**
         * Wraps the text in an HTML body with a CSS pixel width, which makes the Swing HTML
         * renderer wrap long messages at that width instead of widening the label.
         */
        public void setFixedWidthText(String text, int width) {
            final String html1 = "<html><body  style=' width: ";
            final String html2 = "px'>";
            final String html3 = "</body></html>";
            String str = html1 + width + html2 + text + html3;
            super.setText(str);

        }

        /**
         * Routes every plain setText through the HTML wrapper, so callers get wrapping at
         * fixedWidth without building markup themselves.
         */
        @Override
        public void setText(String text) {
            setFixedWidthText(text, fixedWidth);
        }

        public void setFixedWidth(int width) {
            fixedWidth = width;
        }
    }

    /**
     * Shared by the initial label text and two failure paths of the login thread.
     */
    private final String strErrWrongEmailPassword = strResource.get(Strings.AWING_LOGIN_ERR_MSG_WRONG_EMAIL_PASSWORD);

    /**
     * Initializes the login form.
     * 
     * @param deviceId the device identifier
     * @param deviceName The name the device to be displayed by cloudDrive
     */
    public LoginFormImpl(DeviceId deviceId, String deviceName) {
        //Sets the name of the jframe
        this.setName("loginFrame");
        this.setIconImage(Utility.getCloudIcon());
        // Windows gets a slightly larger frame (452x406 instead of 445x400). Later code reads
        // getWidth() from these bounds to right-align the buttons and links, so this must run
        // first.
        this.setBounds(OS.isWindows() ? new Rectangle(100, 100, 452, 406) : new Rectangle(100, 100, 445, 400));

        //Adds the background to the login form
        URL imgUrl = LoginFormImpl.class.getResource(imgResource.get(Images.AWING_LOGIN_BACKGROUND));
        // When the image resource is missing or cannot be read, the default content pane stays,
        // and the form still works without a background.
        if (imgUrl != null) {
            try {
                final BufferedImage bgImage = ImageIO.read(imgUrl);
                this.setContentPane(new JImageComponent(bgImage));
            } catch (IOException e) {
                logger.error("Can not load the background image for login form", e);
            }
        }

        // Closing the window counts as a cancel: it puts false so a caller blocked in getAuthToken
        // throws LoginCancelledException.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                logger.debug("Sign in window is closing : {}", e.toString());
                try {
                    synQueue.put(false);
                } catch (InterruptedException ie) {
                    logger.debug("Cancel has been interrupted, ignored", e);
                }
            }

            // The constructor sets always-on-top so the window first appears above others. The
            // flag is dropped once the window is open so other windows can cover it later.
            @Override
            public void windowOpened(WindowEvent e) {
                logger.debug("Sign in window is opening.");
                // show this window at background
                LoginFormImpl.this.setAlwaysOnTop(false);

                // focus to e-mail input textbox
                txtEmail.requestFocusInWindow();
            }

        });

        devId = deviceId;
        devName = deviceName;

        setTitle(strResource.get(Strings.AWING_TITLE));
        // A null layout means every component needs explicit setBounds, and showErrors does all
        // later repositioning by hand.
        getContentPane().setLayout(null);

        // Must run before the busy indicator is placed, because that indicator's x is derived from
        // the button positions, and before the key listeners can call btnSubmit.doClick.
        createSubmitAndCancelBtns();

        //Email Textbox
        txtEmail = new JTextFieldLimited(EMAIL_MAX_LEN);
        txtEmail.setFont(this.BIG_FONT);
        txtEmail.setBounds(122, 168, 240, 25);
        this.getContentPane().add(txtEmail);
        // Enter in the email field runs the submit action synchronously through doClick, including
        // validation.
        txtEmail.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent kEvt) {
                if (txtEmail.isFocusOwner()) {
                    if (kEvt.getKeyCode() == KeyEvent.VK_ENTER) {
                        btnSubmit.doClick();
                    }
                }
            }
        });
        txtEmail.setBackground(new Color(238, 238, 238));

        //Busy indicator shown while signing in
        lblSpanWindow = new JLabel("");
        // Sits 50 pixels left of whichever button is leftmost, on the button row (y 340). With
        // buttons at x 222 and 332, the indicator lands at x 172.
        lblSpanWindow.setBounds(Math.min(btnSubmit.getX(), btnCancel.getX()) - 50, 340, 32, 32);
        lblSpanWindow.setVisible(false);
        this.getContentPane().add(lblSpanWindow);
        lblSpanWindow.setIcon(new ImageIcon(LoginFormImpl.class.getResource(imgResource.get(Images.AWING_LOGIN_SPAN))));

        //label for authentication error
        lblAuthErr = new JLabelFixedWidth(270);
        lblAuthErr.setOpaque(true);
        lblAuthErr.setFont(this.BIG_FONT);
        // Setting the text and then calling pack sizes the label to the message wrapped at 270
        // pixels. The label starts hidden, because clearAllErrors runs at the end of the
        // constructor.
        lblAuthErr.setText(strErrWrongEmailPassword);
        lblAuthErr.setVerticalTextPosition(SwingConstants.TOP);
        lblAuthErr.setBackground(UxColors.ErrBackground.getColor());
        lblAuthErr.setForeground(UxColors.ErrForeground.getColor());
        lblAuthErr.setIcon(new ImageIcon(LoginFormImpl.class.getResource(imgResource.get(Images.AWING_LOGIN_ERR_ICON_32))));
        lblAuthErr.setVerticalAlignment(SwingConstants.TOP);
        lblAuthErr.setLocation(30, 135);
        lblAuthErr.pack();
        this.getContentPane().add(lblAuthErr);

        //Label Email
        lblEmail = new JLabel(strResource.get(Strings.AWING_LOGIN_LBL_EMAIL));
        lblEmail.setFont(this.BIG_FONT);
        lblEmail.setBounds(10, 180, 109, 20);
        this.getContentPane().add(lblEmail);
        lblEmail.setForeground(Color.WHITE);
        lblEmail.setHorizontalAlignment(SwingConstants.RIGHT);

        //label for error message
        lblErrEmail = new JLabel(strResource.get(Strings.AWING_LOGIN_ERR_MSG_NO_EMAIL));
        lblErrEmail.setBorder(new LineBorder(new Color(128, 128, 128), 1, true));
        lblErrEmail.setOpaque(true);
        lblErrEmail.setFont(SMALL_FONT);
        lblErrEmail.setForeground(UxColors.ErrForeground.getColor());
        lblErrEmail.setBackground(UxColors.ErrBackground.getColor());
        this.getContentPane().add(lblErrEmail);
        lblErrEmail.setIcon(new ImageIcon(LoginFormImpl.class.getResource(imgResource.get(Images.AWING_LOGIN_ERR_ICON_16))));

        //Password label.   
        lblPassword = new JLabel(strResource.get(Strings.AWING_LOGIN_LBL_PASSWORD));
        lblPassword.setVerticalTextPosition(SwingConstants.TOP);
        lblPassword.setFont(this.BIG_FONT);
        lblPassword.setForeground(Color.WHITE);
        lblPassword.setBounds(10, 212, 109, 20);
        this.getContentPane().add(lblPassword);
        lblPassword.setHorizontalAlignment(SwingConstants.RIGHT);

        lblErrPassword = new JLabel(strResource.get(Strings.AWING_LOGIN_ERR_MSG_NO_PASSWORD));
        lblErrPassword.setBorder(new LineBorder(new Color(128, 128, 128), 1, true));
        lblErrPassword.setOpaque(true);
        lblErrPassword.setFont(SMALL_FONT);
        lblErrPassword.setBackground(UxColors.ErrBackground.getColor());
        lblErrPassword.setForeground(UxColors.ErrForeground.getColor());
        this.getContentPane().add(lblErrPassword);
        lblErrPassword.setIcon(new ImageIcon(LoginFormImpl.class.getResource(imgResource.get(Images.AWING_LOGIN_ERR_ICON_16))));
        /*
         * force lblErrEmail and lblErrPassword have the same length  
         */
        int maxW = 240;
        FontMetrics errLblFtMetrics = lblErrEmail.getFontMetrics(lblErrEmail.getFont());
        maxW = Math.max(maxW, Utility.getTextWidth(lblErrEmail.getText(), errLblFtMetrics) + 30);
        maxW = Math.max(maxW, Utility.getTextWidth(lblErrPassword.getText(), errLblFtMetrics) + 30);
        // These y positions are provisional. showErrors recomputes every y and collapses hidden
        // labels to zero height.
        lblErrEmail.setBounds(129, 194, maxW, 25);
        lblErrPassword.setBounds(129, 232, maxW, 25);

        //Keep me signed in label.
        chkKeepMeSignIn = new JCheckBox(strResource.get(Strings.AWING_LOGIN_CKB_KEEP_ME_SIGN_IN));
        chkKeepMeSignIn.setFont(this.BIG_FONT);
        chkKeepMeSignIn.setOpaque(false);
        chkKeepMeSignIn.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        chkKeepMeSignIn.setToolTipText(strResource.get(Strings.AWING_LOGIN_CKB_KEEP_ME_SIGN_IN_TOOLTIP));
        chkKeepMeSignIn.setForeground(Color.WHITE);

        //Adjust the check box so that the text in it will not be clipped
        final int chkW = Utility.getTextWidth(chkKeepMeSignIn.getText(), chkKeepMeSignIn.getFontMetrics(chkKeepMeSignIn.getFont())) + 40;
        chkKeepMeSignIn.setBounds(129, 242, chkW, 25);
        this.getContentPane().add(chkKeepMeSignIn);

        // Keep me signed in defaults to on, which is what rememberCredentials reports unless the
        // user unticks it.
        chkKeepMeSignIn.setSelected(true);

        JHyperlinkLabel hprlnklblCreateAnAmazon = new JHyperlinkLabel(null, null);
        getContentPane().add(hprlnklblCreateAnAmazon);
        hprlnklblCreateAnAmazon.setForeground(Color.WHITE);
        hprlnklblCreateAnAmazon.setFont(SMALL_FONT);
        hprlnklblCreateAnAmazon.setLink(linkResource.get(Links.AWING_CREATE_ACCOUNT));
        hprlnklblCreateAnAmazon.setText(strResource.get(Strings.AWING_LOGIN_LBL_CREATE_ACCOUNT));

        //Adjust the location of the label so that the text in it will not be clipped
        FontMetrics lnkFontMetrics = hprlnklblCreateAnAmazon.getFontMetrics(hprlnklblCreateAnAmazon.getFont());
        int width = Utility.getTextWidth(hprlnklblCreateAnAmazon.getText(), lnkFontMetrics);
        // Right-aligns the create-account link 25 pixels from the frame's right edge, using its
        // measured text width.
        hprlnklblCreateAnAmazon.setBounds(getWidth() - width - 25, 307, width, 16);

        JHyperlinkLabel hprlnklblForgotYourPassword = new JHyperlinkLabel(null, null);
        getContentPane().add(hprlnklblForgotYourPassword);
        hprlnklblForgotYourPassword.setHorizontalAlignment(SwingConstants.LEFT);
        hprlnklblForgotYourPassword.setForeground(Color.WHITE);
        hprlnklblForgotYourPassword.setFont(SMALL_FONT);
        hprlnklblForgotYourPassword.setLink(linkResource.get(Links.AWING_FORGET_PASSWORD));
        hprlnklblForgotYourPassword.setText(strResource.get(Strings.AWING_LOGIN_LBL_FORGET_PASSWORD));

        //Adjust the location of the label so that the text in it will not be clipped
        width = Utility.getTextWidth(hprlnklblForgotYourPassword.getText(), lnkFontMetrics);
        // The forgot-password link is placed 10 pixels left of the create-account link on the same
        // row. It is measured with the first link's font metrics, which matches because both links
        // use SMALL_FONT.
        hprlnklblForgotYourPassword.setBounds(hprlnklblCreateAnAmazon.getX() - width - 10, hprlnklblCreateAnAmazon.getY(), width, 16);

        //Password textbox.
        txtPassword = new JPasswordField();
        // Its x of 129 is the reference column. showErrors moves the email field and both field
        // error labels to this x.
        txtPassword.setBounds(129, 210, 240, 25);
        txtPassword.setBackground(new Color(238, 238, 238));
        getContentPane().add(txtPassword);
        txtPassword.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent kEvt) {
                if (txtPassword.isFocusOwner()) {
                    if (kEvt.getKeyCode() == KeyEvent.VK_ENTER) {
                        btnSubmit.doClick();
                    }
                }
            }
        });
        //reset all errors
        clearAllErrors();
        setResizable(false);
        // Centering uses the final frame size, so it must follow setBounds.
        this.setLocationRelativeTo(null);
        this.setAlwaysOnTop(true);
        showErrors();
    }

    private void createSubmitAndCancelBtns() {
        btnSubmit = new JButton(strResource.get(Strings.AWING_LOGIN_BTN_SIGN));
        btnSubmit.setOpaque(false);
        btnSubmit.setFont(UISetting.FONT_BTN);
        btnSubmit.setDisplayedMnemonicIndex(1);
        btnSubmit.setMnemonic(KeyEvent.VK_ENTER);
        getContentPane().add(btnSubmit);

        btnCancel = new JButton(strResource.get(Strings.AWING_LOGIN_BTN_CANCEL));
        btnCancel.setOpaque(false);
        btnCancel.setFont(UISetting.FONT_BTN);
        getContentPane().add(btnCancel);

        // forces the btnSubmit and btnscancel have the same width
        FontMetrics fontMetrics = btnSubmit.getFontMetrics(btnSubmit.getFont());
        final int whiteSpace = 40;
        // Both buttons take the wider of the two text widths plus 40, so localized captions of
        // different lengths still give equal buttons.
        int width = Utility.getTextWidth(btnSubmit.getText(), fontMetrics) + whiteSpace;
        width = Math.max(width, Utility.getTextWidth(btnCancel.getText(), fontMetrics) + whiteSpace);

        int height = 30;
        // With a 452-pixel Windows frame and 100-pixel buttons, the right slot starts at x 332 and
        // the left at x 222, 10 pixels apart.
        Rectangle right = new Rectangle(getWidth() - width - 20, 340, width, height); // 20: white space
        Rectangle left = new Rectangle(right.x - width - 10, right.y, width, height);// 10: white space
        // On Windows the sign-in button takes the left slot and cancel the right; on other systems
        // the order is swapped.
        btnSubmit.setBounds(OS.isWindows() ? left : right);
        btnCancel.setBounds(OS.isWindows() ? right : left);

        //Login action. Login if the username and the password are correct
        btnSubmit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent aEv) {
                // Old errors are cleared and the busy state is shown first, so a second attempt
                // starts from a clean layout.
                clearAllErrors();
                setSubmitButtonEnabled(false);
                //email text box must not be empty.
                if (txtEmail.getText().equals("")) {
                    lblErrEmail.setVisible(true);
                }

                //password text box must not be empty
                if (txtPassword.getPassword().length == 0) {
                    lblErrPassword.setVisible(true);
                }

                //Stop here if any input is missing
                if (lblErrEmail.isVisible() || lblErrPassword.isVisible()) {
                    setSubmitButtonEnabled(true);
                    return;
                }

                // User input are all ok, continue with authentication
                Thread loginThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Credentials creds = new AccountCredentials(txtEmail.getText(), (new String(
                                    txtPassword.getPassword())), devId.getDeviceType(), devId.getDeviceSerialNumber(),
                                    devName);
                            // The token is assigned before true is queued, so getAuthToken returns
                            // this token and not a stale value.
                            adpToken = DeviceMasterAuthClient.getInstance().linkDevice(creds);
                            synQueue.put(true);
                        } catch (AuthClient.AuthenticationFailedException ie) {
                            adpToken = null;
                            showAuthError(strErrWrongEmailPassword);
                            logger.debug("Authentication failed", ie);
                        } catch (AbstractHttpClient.HttpClientException ie) {
                            adpToken = null;
                            showAuthError(strResource.get(Strings.AWING_LOGIN_ERR_MSG_UNABLE_SIGN));
                            logger.debug("Authentication failed: network errors", ie);
                        } catch (InterruptedException ie) {
                            adpToken = null;
                            showAuthError(strErrWrongEmailPassword);
                            logger.debug("Authentication failed: logging in interrupted", ie);
                        }
                    }
                });
                loginThread.start();
            }
        });

        //Cancel action
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent aEv) {
                try {
                    // Each cancel click queues another false. Values a caller has not taken stay
                    // in the queue and are returned by later getAuthToken calls.
                    synQueue.put(false);
                } catch (InterruptedException e) {
                    logger.debug("Cancel has been interrupted, ignored", e);
                }
            }
        });
    }

    /**
     * Shows the sign-in error on the event thread and enables the submit button again
     */
    private void showAuthError(final String message) {
        // Called from the login thread, so the label changes are posted to the event thread rather
        // than made directly.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                lblAuthErr.setText(message);
                lblAuthErr.setVisible(true);
                // pack() must follow setText so the bounds fit the new wrapped HTML text.
                // showErrors then reads the new height when setSubmitButtonEnabled calls it.
                lblAuthErr.pack();
                setSubmitButtonEnabled(true);
            }
        });
    }

    /**
     * disable/enable the submit button of the login dialog
     * @param enabled true to enable submit button, false otherwise 
     */
    protected void setSubmitButtonEnabled(boolean enabled) {
        // The busy icon shows while the button is disabled.
        btnSubmit.setEnabled(enabled);
        lblSpanWindow.setVisible(!enabled);
        // Relayout is needed because clearAllErrors or showAuthError may have changed which labels
        // are visible.
        showErrors();
    }

    /**
     * reset all errors of the login dialog
     */
    public void clearAllErrors() {
        lblAuthErr.setVisible(false);
        lblErrEmail.setVisible(false);
        lblErrPassword.setVisible(false);
    }

    /**
     * drive UI layout, set UI component position, and display errors at specific position 
     */
    public void showErrors() {
        // A hidden auth error counts as zero height, so the fields move up into its space.
        Rectangle aeBound = lblAuthErr.getBounds();
        aeBound.setSize((int) aeBound.getWidth(), (int) (lblAuthErr.isVisible() ? aeBound.getHeight() : 0));

        // The label sits at y 135. With no errors, emailTop is 135 + 0 + 40 = 175. If both field
        // errors show, the gap shrinks to 20, giving 155, so the extra rows still fit. With the
        // auth error visible, emailTop is 135 plus its packed height plus 20.
        final int emailTop = (int) (aeBound.getY() + aeBound.getHeight() + ((lblAuthErr.isVisible()) ? 20 : ((lblErrEmail
                .isVisible() && lblErrPassword.isVisible()) ? 20 : 40)));

        Rectangle emlblBound = lblEmail.getBounds();
        emlblBound.setLocation((int) emlblBound.getX(), emailTop);
        lblEmail.setBounds(emlblBound);

        Rectangle emtxtBound = txtEmail.getBounds();
        // Text fields sit 4 pixels above their labels' tops to line up the baselines, and the
        // email field takes the password field's x so the two columns match.
        emtxtBound.setLocation(txtPassword.getX(), emailTop - 4);
        txtEmail.setBounds(emtxtBound);

        Rectangle emErrBound = lblErrEmail.getBounds();
        emErrBound.setLocation(txtPassword.getX(), txtEmail.getY() + txtEmail.getHeight() + 5);
        // A hidden error label is given zero height, so the rows below close up. Continuing the
        // no-error example, this label sits at 171 + 25 + 5 = 201 with height 0.
        emErrBound.setSize(lblErrEmail.getWidth(), lblErrEmail.isVisible() ? 25 : 0);
        lblErrEmail.setBounds(emErrBound);

        // Uses the height just set. With no email error, pwdTop is 201 + 0 + 5 = 206; a visible
        // 25-pixel error gives 201 + 25 + 8 = 234.
        final int pwdTop = (int) (emErrBound.getY() + lblErrEmail.getHeight() + (lblErrEmail.isVisible() ? 8 : 5));

        Rectangle pwdlblBound = lblPassword.getBounds();
        pwdlblBound.setLocation((int) pwdlblBound.getX(), pwdTop);
        lblPassword.setBounds(pwdlblBound);

        Rectangle pwdtxtBound = txtPassword.getBounds();
        pwdtxtBound.setLocation((int) pwdtxtBound.getX(), pwdTop - 4);
        txtPassword.setBounds(pwdtxtBound);

        Rectangle pwdErrBound = lblErrPassword.getBounds();
        pwdErrBound.setLocation(txtPassword.getX(), txtPassword.getY() + txtPassword.getHeight() + 5);
        pwdErrBound.setSize(lblErrPassword.getWidth(), lblErrPassword.isVisible() ? 25 : 0);
        lblErrPassword.setBounds(pwdErrBound);

        Rectangle kpMeBound = chkKeepMeSignIn.getBounds();
        // The checkbox sits directly under the password error label, or at its collapsed
        // zero-height position (y 232 in the no-error example).
        kpMeBound.setLocation((int) kpMeBound.getX(), lblErrPassword.getY() + lblErrPassword.getHeight());
        chkKeepMeSignIn.setBounds(kpMeBound);

        // Any relayout moves focus away from the cancel button to the sign-in button.
        if (btnCancel.isFocusOwner()) {
            btnSubmit.requestFocus();
        }
    }

    /**
     * Gets the authentication information
     * 
     * @return the authentication token object
     */
    @Override
    public AuthClient.AuthTokenObject getAuthToken() throws LoginForm.LoginCancelledException {
        //refresh
        LoginFormImpl.this.repaint();

        //focus
        setOnTop();
        txtEmail.requestFocusInWindow();

        Boolean isLoggedIn = null;
        
        // take blocks and returns a non-null value, so the loop body runs once. An interrupt while
        // waiting is reported as a cancelled login.
        while (null == isLoggedIn) {
            try {
                isLoggedIn = this.synQueue.take();
            } catch (InterruptedException e) {
                logger.error("Interrupted", e);
                throw new LoginCancelledException();
            }
        }

        // False from cancel or window closing becomes LoginCancelledException, and only true
        // returns the token.
        if (!isLoggedIn) {
            throw new LoginCancelledException();
        }
        
        return this.adpToken;
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.adrive.client.auth.LoginForm#rememberCredentials()
     */
    @Override
    public boolean rememberCredentials() {
        // Read by the caller after getAuthToken returns. The checkbox starts selected, so the
        // default answer is true.
        return chkKeepMeSignIn.isSelected();
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.adrive.client.auth.LoginForm#hideLoginForm()
     */
    @Override
    public void hideLoginForm() {
        // Releases the window. The caller is expected to invoke this after getAuthToken returns,
        // since a successful login leaves the form open with submit disabled.
        dispose();
    }

    /*
     * for debug
     */
    public static void main(String[] args) {
        try {
            // Any look-and-feel failure is ignored, and Swing keeps its default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        }

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built on the event thread with no device id or name, which is enough to view
                    // the layout.
                    final JFrame frame = new LoginFormImpl(null, null);
                    frame.setVisible(true);
                } catch (Exception e) {
                    logger.error("Can't load the loginForm", e);
                }
            }
        });
    }
}
