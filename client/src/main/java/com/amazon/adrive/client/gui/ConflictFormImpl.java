/*
 * Dialog that asks the user how to handle a name conflict and hands the choice back to a waiting
 * thread. promptConflictResolution clears a shared flag, brings the single dialog forward, then
 * sleeps in 10 ms steps until one of four button handlers stores a ConflictResolution and sets the
 * flag. The stored result is OVERWRITE, NONE for skip, RENAME, or null for cancel. Closing the
 * window clicks Cancel, so it also yields null. The result and the flag are static volatile
 * fields, so writes made by the handler thread are visible to the waiting thread.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.UISetting;
import com.amazon.adrive.client.i18n.Images;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.LocaleResource.Type;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.utils.Utility;
import com.amazon.clouddrive.device.client.ConflictResolution;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConflictFormImpl extends JTaskBarDialog {
    private static final Logger logger = LoggerFactory.getLogger(ConflictFormImpl.class);
    private static ConflictFormImpl instance = null;
    /**
     * Written by a button handler before the flag is raised, and read by promptConflictResolution
     * only after the flag turns true.
     */
    private static volatile ConflictResolution conflictRes = null;
    /**
     * Cleared at the start of every prompt, so an earlier answer cannot end a new wait.
     */
    private static volatile boolean conflictResolutionSetFlag = false;
    private String fontName = UISetting.FONT_NAME;
    LocaleResource strResource = LocaleResource.getLocaleResource(LocaleResource.Type.STRING);
    private JButton btnOverwrite;
    private JButton btnSkip;
    private JButton btnRename;
    private JButton btnCancel;

    /**
     * Create the dialog.
     */
    protected ConflictFormImpl(){
        // Routing the close box through btnCancel gives dismissal a single code path; without it,
        // closing the window would never set the flag and the waiting thread would keep sleeping.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent arg0) {
                btnCancel.doClick();
            }
            @Override
            public void windowOpened(WindowEvent arg0) {
                // The constructor makes the dialog always-on-top so that it first opens above
                // other windows; once it has opened, it drops that setting and no longer stays
                // above them.
                setAlwaysOnTop(false);
            }
        });
        setTitle(strResource.get(Strings.AWING_TITLE));
        setIconImage(Utility.getCloudIcon());
        setBounds(100, 100, 435, 450);
        SpringLayout springLayout = new SpringLayout();
        getContentPane().setLayout(springLayout);
        // Add white background color
        final JPanel whitePanel = new JPanel();
        springLayout.putConstraint(SpringLayout.NORTH, whitePanel, 0, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, whitePanel, 0, SpringLayout.WEST, getContentPane());
        // The white panel fills the content pane except for a 46-pixel strip at the bottom, where
        // btnCancel sits 10 pixels above the edge with a height of 29.
        springLayout.putConstraint(SpringLayout.SOUTH, whitePanel, -46, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, whitePanel, 0, SpringLayout.EAST, getContentPane());
        whitePanel.setBackground(Color.WHITE);
        getContentPane().add(whitePanel);
        // With no layout manager, every child below is placed by setBounds, or by setLocation plus
        // setSize; a component given no size would stay zero-sized and invisible.
        whitePanel.setLayout(null);


        // Add the application icon
        JLabel lblIcon = new JLabel("");
        lblIcon.setBounds(10, 15, 48, 48);
        springLayout.putConstraint(SpringLayout.NORTH, lblIcon, 24, SpringLayout.NORTH, whitePanel);
        springLayout.putConstraint(SpringLayout.WEST, lblIcon, 82, SpringLayout.WEST, whitePanel);
        springLayout.putConstraint(SpringLayout.EAST, lblIcon, -10, SpringLayout.EAST, whitePanel);
        whitePanel.add(lblIcon);
        lblIcon.setIcon(new ImageIcon(ConflictFormImpl.class.getResource(LocaleResource.getLocaleResource(LocaleResource.Type.IMAGE).get(
                Images.AWING_CNFLCT_APP_ICON_48))));

        JLabel lblDescription = new JLabel(strResource.get(Strings.AWING_CONFLICT_STR_DESCRIPTION));
        lblDescription.setVerticalAlignment(SwingConstants.TOP);
        lblDescription.setBounds(76, 11, 353, 66);
        whitePanel.add(lblDescription);
        lblDescription.setHorizontalAlignment(SwingConstants.LEFT);
        lblDescription.setFont(new Font(fontName, Font.PLAIN, UISetting.FONT_SIZE_15));

        /**************************************** Resolution material **************************************************************/
        JLabel lblActionPrompt = new JLabel(strResource.get(Strings.AWING_CONFLICT_STR_ACTION_PROMPT));
        lblActionPrompt.setFont(new Font(fontName, Font.PLAIN, UISetting.FONT_SIZE_13));
        lblActionPrompt.setBounds(76, 91, 316, 20);
        whitePanel.add(lblActionPrompt);
        btnOverwrite = new JButton(strResource.get(Strings.AWING_CONFLICT_BTN_REPLACE));
        btnOverwrite.setHorizontalAlignment(SwingConstants.LEFT);
        btnOverwrite.setFont(new Font(fontName, Font.PLAIN, UISetting.FONT_SIZE_13));
        // TODO: check if x coordinate of this is too hard-coded
        btnOverwrite.setLocation(76, 122);
        btnOverwrite.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Each handler stores the choice, hides the dialog and only then sets the flag.
                // Because conflictRes is written before conflictResolutionSetFlag, the waiting
                // thread reads the new choice once it sees true.
                conflictRes = ConflictResolution.OVERWRITE;
                getInstance().setVisible(false);
                conflictResolutionSetFlag = true;
                logger.debug("ConflictResolution is set to be OVERWRITE");
            }
        });

        JLabel lblOverwriteDescription = new JLabel(strResource.get(Strings.AWING_CONFLICT_STR_OVERWRITE_DESCRIPTION));
        lblOverwriteDescription.setFont(new Font(fontName, Font.PLAIN, UISetting.FONT_SIZE_13));
        lblOverwriteDescription.setForeground(Color.GRAY);
        lblOverwriteDescription.setBounds(100, 154, 292, 34);
        whitePanel.add(lblOverwriteDescription);
        lblOverwriteDescription.setHorizontalAlignment(SwingConstants.CENTER);

        btnSkip = new JButton(strResource.get(Strings.AWING_CONFLICT_BTN_SKIP));
        btnSkip.setHorizontalAlignment(SwingConstants.LEFT);
        btnSkip.setFont(new Font(fontName, Font.PLAIN, UISetting.FONT_SIZE_13));
        // TODO: y coordinate too hard-coded
        btnSkip.setLocation(76, 202);
        btnSkip.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                conflictRes = ConflictResolution.NONE;
                getInstance().setVisible(false);
                conflictResolutionSetFlag = true;
                logger.debug("ConflictResolution is set to be NONE (SKIP)");
            }
        });

        JLabel lblSkipDescription = new JLabel(strResource.get(Strings.AWING_CONFLICT_STR_SKIP_DESCRIPTION));
        lblSkipDescription.setFont(new Font(fontName, Font.PLAIN, UISetting.FONT_SIZE_13));
        lblSkipDescription.setForeground(Color.GRAY);
        lblSkipDescription.setBounds(100, 234, 292, 30);
        whitePanel.add(lblSkipDescription);
        lblSkipDescription.setHorizontalAlignment(SwingConstants.CENTER);

        btnRename = new JButton(strResource.get(Strings.AWING_CONFLICT_BTN_KEEP));
        btnRename.setHorizontalAlignment(SwingConstants.LEFT);
        btnRename.setFont(new Font(fontName, Font.PLAIN, UISetting.FONT_SIZE_13));
        // TODO: y coordinate too hard-coded
        btnRename.setLocation(76, 282);
        btnRename.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                conflictRes = ConflictResolution.RENAME;
                getInstance().setVisible(false);
                conflictResolutionSetFlag = true;
                logger.debug("ConflictResolution is set to be RENAME");
            }
        });

        // The three choice buttons all get one width, taken from the widest label plus 50 pixels;
        // for labels measuring 80, 95 and 120 pixels, each button becomes 170 by 30. This runs
        // after the fonts are set, because the measured width depends on the font metrics.
        FontMetrics btnFontMetrics = btnSkip.getFontMetrics(btnSkip.getFont());
        int maxW = Utility.getTextWidth(btnSkip.getText(), btnFontMetrics);
        maxW = Math.max(maxW, Utility.getTextWidth(btnRename.getText(), btnFontMetrics));
        maxW = Math.max(maxW, Utility.getTextWidth(btnOverwrite.getText(), btnFontMetrics));
        btnSkip.setSize(new Dimension(maxW + 50, 30));
        btnRename.setSize(new Dimension(maxW + 50, 30));
        btnOverwrite.setSize(new Dimension(maxW + 50, 30));

        whitePanel.add(btnRename);
        whitePanel.add(btnSkip);
        whitePanel.add(btnOverwrite);

        JLabel lblRenameDescription = new JLabel(strResource.get(Strings.AWING_CONFLICT_STR_RENAME_DESCRIPTION));
        lblRenameDescription.setFont(new Font(fontName, Font.PLAIN, UISetting.FONT_SIZE_13));
        lblRenameDescription.setForeground(Color.GRAY);
        lblRenameDescription.setBounds(100, 314, 292, 51);
        whitePanel.add(lblRenameDescription);
        lblRenameDescription.setHorizontalAlignment(SwingConstants.CENTER);
        /*******************************************************************************************************************/

        btnCancel = new JButton(strResource.get(Strings.AWING_CONFLICT_BTN_CANCEL));
        btnCancel.setFont(new Font(fontName, Font.PLAIN, UISetting.FONT_SIZE_13));
        springLayout.putConstraint(SpringLayout.EAST, btnCancel, -10, SpringLayout.EAST, getContentPane());
        // Cancel is sized from its own label plus 40 pixels, with a height of 29; SpringLayout
        // reads this preferred size, unlike the null-layout buttons above.
        btnCancel.setPreferredSize(new Dimension(Utility.getTextWidth(btnCancel.getText(),
                btnCancel.getFontMetrics(btnCancel.getFont())) + 40, 29));
        springLayout.putConstraint(SpringLayout.SOUTH, btnCancel, -10, SpringLayout.SOUTH, getContentPane());
        btnCancel.setDisplayedMnemonicIndex(1);
        btnCancel.setMnemonic(KeyEvent.VK_ENTER);
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Null signals a cancel, which callers receive in the same form as an interrupted
                // wait.
                conflictRes = null;
                getInstance().setVisible(false);
                conflictResolutionSetFlag = true;
                logger.debug("ConflictResolution is set to be null (User Cancelled)");
            }
        });
        getContentPane().add(btnCancel);

        this.setResizable(false);
        this.setLocationRelativeTo(null); // Place it at the middle of the screen
        this.setAlwaysOnTop(true);
        this.setVisible(false);
    }

    /**
     * Creates the dialog on the first call and returns the same one afterward, so its buttons and
     * handlers are built only once.
     */
    public static ConflictFormImpl getInstance(){
        if (instance == null){
            instance = new ConflictFormImpl();
        }
        return instance;
    }

    /**
     * Blocks the calling thread until the user picks an option, so it must not run on the Swing
     * event thread, which has to stay free to deliver the button clicks. An interruption while
     * waiting returns null, the same as a cancel.
     */
    public static ConflictResolution promptConflictResolution() {
        conflictResolutionSetFlag = false;
        getInstance().setOnTop();
        while(!conflictResolutionSetFlag){
            try {
                // Polls every 10 ms; because the flag is volatile, each check sees a write made by
                // the event thread.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return conflictRes;
    }

    /**
     * Launch the application.
     */
    public static void main(final String[] args) {
        // For tests
        getInstance().setVisible(true);
    }
}
