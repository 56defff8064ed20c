/*
 * Shows a fixed four-page introductory tour in a dialog, with Previous/Next buttons and a page
 * counter under a per-page background image and HTML text. The constructor loads localized
 * strings, text positions and images into 1-based arrays, lays out every component with absolute
 * bounds, and then calls refreshPage, which re-reads all per-page state from the curPage index.
 * Button clicks change curPage and call refreshPage again. Finish hides the tour and brings up the
 * drag-and-drop frame. start() resets the tour to page 1 and is the way to show it again, because
 * curPage is otherwise kept between showings.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.AuthorizationManager.State;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.common.UISetting;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.i18n.Images;
import com.amazon.adrive.client.i18n.Links;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.LocaleResource.Type;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.localsvc.UrlLauncher;
import com.amazon.adrive.client.utils.Utility;
import com.amazon.adrive.client.worker.QueryWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JTourFrame extends JTaskBarDialog {
    private static final Logger logger = LoggerFactory.getLogger(JTourFrame.class);
    
    private static final long serialVersionUID = -7585660743191699111L;
    
    /**
     * Page arrays below are sized NUM_OF_TOUR_PAGES + 1 so that index 0 is an unused placeholder
     * and page n reads index n.
     */
    private static final int NUM_OF_TOUR_PAGES = 4;

    private static final LocaleResource strResource = LocaleResource.getLocaleResource(LocaleResource.Type.STRING);
    private static final LocaleResource linkResource = LocaleResource.getLocaleResource(LocaleResource.Type.LINK);
    
    // need to construct after locale loaded
    private String []mainTourInfos = null;
    /**
     * Only the width and height (420x104) stay fixed; refreshPage overwrites x and y from
     * mainInfoLoc on every page change.
     */
    private Rectangle mainTourInfoLoc = new Rectangle(18, 55, 420, 104);
    
    private Rectangle minorTourInfoLoc = new Rectangle(215, 170, 210, 129);
    private Rectangle iPhotoInfoLoc = new Rectangle(18, 220, 420, 100);
    private Point[] mainInfoLoc = new Point[NUM_OF_TOUR_PAGES+1];
    
    private String[] minorTourInfos = null;
    
    /**
     * Static and filled by index, so index 0 holds an empty icon and indexes 1 to 4 hold the page
     * backgrounds in page order.
     */
    private static final List<ImageIcon> bgImgs = new ArrayList<ImageIcon>();
    
    private static final String strNext = strResource.get(Strings.AWING_TOUR_BTN_NEXT);
    private static final String strPrevious = strResource.get(Strings.AWING_TOUR_BTN_PREVIOUS);
    private static final String strFinish = strResource.get(Strings.AWING_TOUR_BTN_FINISH);
    
    private static JTourFrame instance = null;
    
    /**
     * Lazily creates the single shared tour frame; synchronized so two callers cannot each build
     * one.
     */
    public static synchronized JTourFrame getInstance(){
        if(instance == null){
            instance = new JTourFrame();
        }
        return instance;
    }
    
    /**
     * Must run before any component reads mainTourInfos, minorTourInfos, mainInfoLoc or bgImgs,
     * which is why the constructor calls it first.
     */
    void initStringsAndImages(){
        // init mainInfo locations
        LocaleResource uiStyle = LocaleResource.getLocaleResource(LocaleResource.Type.UISTYLE);
        for (int i = 1; i <= NUM_OF_TOUR_PAGES; i++) {
            // Each page's text origin comes from UI-style keys built from the page number, e.g.
            // page 2 reads the keys ending in tour2_maininfo_x and tour2_maininfo_y; a missing or
            // non-numeric value makes parseInt throw and aborts construction.
            mainInfoLoc[i] = new Point(Integer.parseInt(uiStyle.get("adrive_copeland_awing_tour" + i + "_maininfo_x")), 
                    Integer.parseInt(uiStyle.get("adrive_copeland_awing_tour" + i + "_maininfo_y")));
        }

        Map<String, String> args = new HashMap<>();
        UrlLauncher urlLauncher = (UrlLauncher) SingletonContainer.getInstance().get(Singleton.URLLAUNCHER);
        
        args.put("clouddriveLink", urlLauncher.getMarketUrlFromUsURL(linkResource
                .get(Links.AWING_CLOUD_DRIVE_WEBPAGE)));
        args.put("marketplaceAsUrl", urlLauncher.getMarketBaseUrl());
        // Page 4 text is built here with market-specific links, but refreshPage4 rebuilds it on
        // each visit to page 4 so the links reflect the launcher's current market.
        mainTourInfos = new String[] { 
                "", 
                strResource.get(Strings.AWING_TOUR_MAIN_PAGE1),
                strResource.get(Strings.AWING_TOUR_MAIN_PAGE2), 
                strResource.get(Strings.AWING_TOUR_MAIN_PAGE3),
                strResource.get(Strings.AWING_TOUR_MAIN_PAGE4, args) 
                };
            
        // The same map is reused for the minor texts, so it is cleared first to drop the link
        // arguments.
        args.clear();
        args.put("trayIcon", JDragDropPanel.class.getResource(LocaleResource.getLocaleResource(LocaleResource.Type.IMAGE)
                .get(Images.AWING_DRAGDROP_TRAY_ICON)).toString());
        
        args.put("imgStyle", "style=''");
        // Only index 1 (the Mac page-1 note) and index 3 (the Windows page-3 note) carry text; the
        // other slots are empty strings.
        minorTourInfos = new String[] { 
                "", 
                strResource.get(Strings.AWING_TOUR_MINOR_PAGE1, args),
                "",
                strResource.get(Strings.AWING_TOUR_MINOR_PAGE3, args),
                "" 
                };

        // init bg images
        String []paths = LocaleResource.getLocaleResource(LocaleResource.Type.IMAGE).get(Images.AWING_TOUR_BG).trim().split(";");
        
        // Paths are separated by semicolons and must list at least four entries; path i-1 becomes
        // the background for page i.
        bgImgs.add(0, new ImageIcon());
        for(int i=1; i<=NUM_OF_TOUR_PAGES; i++){
            ImageIcon bgImg = new ImageIcon(JTourFrame.class.getResource(paths[i-1]));
            bgImgs.add(i, bgImg);
        }
    }

    private JTourFrame() {
        initStringsAndImages();
        
        // Closing the window only hides it, so the singleton and its components stay reusable by a
        // later start().
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent wEvt) {
                JTourFrame.this.setVisible(false);
            }
        });

        setMaximumSize(new Dimension(460, 460));
        setPreferredSize(new Dimension(460, 460));
        setSize(OS.isMac() ? new Dimension(450, 400) : new Dimension(453, 408));
        setResizable(false);
        setTitle(strResource.get(Strings.AWING_TITLE));
        setIconImage(Utility.getCloudIcon());
        // A null layout means every child below is placed with explicit setBounds coordinates.
        getContentPane().setLayout(null);
        
        ActionListener actionListener = new ButtonActionListener();
        HTMLEditorKit htmlEditor = new HTMLEditorKit();
        
        dtrpnMainInfo = new JEditorPane(htmlEditor.getContentType(),"");
        dtrpnMainInfo.setContentType("text/html");
        String bodyRule = "body {font-family: " + UISetting.FONT_NAME
                + "; font-size: 15pt; vertical-align:bottom}";
        ((HTMLDocument) dtrpnMainInfo.getDocument()).getStyleSheet()
                .addRule(bodyRule);
        
        JPanel panel = new JPanel();
        panel.setBorder(new MatteBorder(1, 0, 0, 0, (Color) Color.LIGHT_GRAY));
        panel.setBounds(0, 333, 458, 49);
        getContentPane().add(panel);
        panel.setLayout(null);

        btnPrevious = new JButton(strPrevious);
        btnPrevious.setMinimumSize(new Dimension(100, 23));
        btnPrevious.setMargin(new Insets(2, 2, 2, 2));
        panel.add(btnPrevious);
        btnPrevious.setFont(UISetting.FONT_BTN);
        
        btnNext = new JButton(strNext);
        btnNext.setMinimumSize(new Dimension(100, 23));
        btnNext.setMargin(new Insets(2, 2, 2, 2));
        panel.add(btnNext);
        btnNext.setFont(UISetting.FONT_BTN);

        // The widest of the three button captions plus 10 pixels of padding is used for both
        // buttons, so the width does not change when Next turns into Finish.
        int width = getBtnWdith() + 10;
        // Buttons are right-aligned inside the 458-pixel-wide footer: Next ends 20 pixels from the
        // right edge and Previous sits 5 pixels to its left.
        btnNext.setBounds(panel.getWidth()-20-width, 9, width, 29); 
        btnPrevious.setBounds(btnNext.getBounds().x-5-width, 9, width, 29);         
        
        lblPageNum = new JLabel("1 of 4");
        lblPageNum.setBounds(10, 16, 61, 15);
        panel.add(lblPageNum);
        lblPageNum.setFont(UISetting.FONT_BTN);       
        
        btnNext.addActionListener(actionListener);
        btnPrevious.addActionListener(actionListener);
        
        dtrpnMainInfo.setOpaque(false);
        dtrpnMainInfo.setEditable(false);
        dtrpnMainInfo.setText("Test");
        dtrpnMainInfo.setBounds(mainTourInfoLoc);
        getContentPane().add(dtrpnMainInfo);
        
        // Activated links in the main text open in the system browser through the shared
        // UrlLauncher.
        dtrpnMainInfo.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent hle) {
                if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                    ((UrlLauncher) SingletonContainer.getInstance().get(Singleton.URLLAUNCHER))
                            .launch(hle.getURL().toString());
                }
            }
        });

        // the dtrpnAddition is shown in page 3 on Windows for describing the notification area icons
        dtrpnAddition = new JEditorPane();
        dtrpnAddition.setContentType("text/html");
        dtrpnAddition.setAutoscrolls(false);
        dtrpnAddition.setAlignmentY(Component.BOTTOM_ALIGNMENT);

        String bodyRule1 = "body {font-family: " + UISetting.FONT_NAME + "; font-size: " + 13 + "pt;}";
        ((HTMLDocument) dtrpnAddition.getDocument()).getStyleSheet().addRule(bodyRule1);

        dtrpnAddition.setOpaque(false);

        dtrpnAddition.setEditable(false);
        dtrpnAddition.setText(minorTourInfos[NUM_OF_TOUR_PAGES - 1]);          
        dtrpnAddition.setBounds(minorTourInfoLoc);

        // The BorderLayout SOUTH slot pins the note text to the bottom of its rectangle, so
        // shorter text still ends at the same baseline.
        JPanel panel1 = new JPanel(new BorderLayout());
        panel1.setOpaque(false);
        panel1.setBounds(minorTourInfoLoc);
        getContentPane().add(panel1);
        panel1.add(dtrpnAddition, BorderLayout.SOUTH);
        
        // Links in the page-3 note open the Windows notification-area settings, using the older
        // control-panel entry point on XP and the control.exe canonical name on later versions.
        dtrpnAddition.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent hle) {
                if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                    Runtime rt = Runtime.getRuntime();
                    try {
                        if (OS.isXP()) {
                            rt.exec("rundll32.exe shell32.dll,Options_RunDLL 1");
                        } else {
                            rt.exec("control.exe /name Microsoft.NotificationAreaIcons");
                        }
                    }
                    catch (IOException e) {
                        logger.error("Error when lauch the Notification Setting Window", e);
                    }
                }
            }
        });

        // the iPhotoInfoLabel is shown in page 1 on Mac
        iPhotoInfoLabel = new JEditorPane();
        iPhotoInfoLabel.setContentType("text/html");
        iPhotoInfoLabel.setAutoscrolls(false);
        iPhotoInfoLabel.setAlignmentY(Component.BOTTOM_ALIGNMENT);

        String bodyRule2 = "body {font-family: " + UISetting.FONT_NAME + "; font-size: " + 13 + "pt;}";
        ((HTMLDocument) iPhotoInfoLabel.getDocument()).getStyleSheet().addRule(bodyRule2);

        iPhotoInfoLabel.setOpaque(false);

        iPhotoInfoLabel.setEditable(false);
        iPhotoInfoLabel.setText(minorTourInfos[1]);          
        iPhotoInfoLabel.setBounds(iPhotoInfoLoc);

        // This wrapper gives the Mac page-1 note the same bottom alignment as the Windows note.
        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.setBounds(iPhotoInfoLoc);
        panel2.setOpaque(false);
        getContentPane().add(panel2);
        panel2.add(iPhotoInfoLabel, BorderLayout.SOUTH);

        // set background
        lblBgImg = new JLabel("");
        lblBgImg.setHorizontalAlignment(SwingConstants.LEFT);
        lblBgImg.setVerticalAlignment(SwingConstants.TOP);
        lblBgImg.setIcon(bgImgs.get(NUM_OF_TOUR_PAGES - 1));
        lblBgImg.setBounds(0, 0, 448, 338);
        getContentPane().add(lblBgImg);
        
        setLocationRelativeTo(null);
        
        // curPage is already 1 here, because Java runs all field initializers, including the one
        // declared further down, before the constructor body.
        refreshPage();
    }
    
    /**
     * Starts from the Previous button's 100-pixel minimum width and grows it to the widest
     * rendered caption, measured with that button's font; both buttons must exist before this is
     * called.
     */
    private int getBtnWdith() {
        int maxWidth = btnPrevious.getMinimumSize().width;
        FontMetrics fontMetrics = btnPrevious.getFontMetrics(btnPrevious.getFont());
        String[] strs = { strNext, strPrevious, strFinish };
        for (String str : strs) {
            maxWidth = Math.max(maxWidth, Utility.getTextWidth(str, fontMetrics));
        }
        return maxWidth;
    }
    
    /**
     * Rebuilds everything that depends on curPage. Previous is disabled only on page 1, and Next
     * reads Finish only on the last page.
     */
    private void refreshPage(){
        assert((curPage>=1)&&(curPage<=NUM_OF_TOUR_PAGES));
        
        refreshTourText();
        
        btnPrevious.setEnabled(true);
        btnNext.setEnabled(true);
        // Switching the caption also switches which branch of ButtonActionListener handles the
        // click, because the listener matches on the action command text.
        btnNext.setText(curPage==NUM_OF_TOUR_PAGES?strFinish:strNext);
        if(curPage==1){
            btnPrevious.setEnabled(false);
        }
        
        lblBgImg.setIcon(bgImgs.get(curPage));
        
        Map<String, String> pageNums = new HashMap<String, String>();
        pageNums.put("curPage", "" + curPage);
        pageNums.put("totalPage", "" + NUM_OF_TOUR_PAGES);
        String pageNumRepresentation = strResource.get(Strings.AWING_TOUR_PAGE_NUM, pageNums);

        lblPageNum.setText(pageNumRepresentation);
        
        dtrpnMainInfo.setText(mainTourInfos[curPage]);
        // For example, on page 2 the main text rectangle moves to the page-2 coordinates read in
        // initStringsAndImages while keeping its 420x104 size.
        mainTourInfoLoc.x = mainInfoLoc[curPage].x;
        mainTourInfoLoc.y = mainInfoLoc[curPage].y;
        dtrpnMainInfo.setBounds(mainTourInfoLoc);
        
        // The Windows notification note appears only on page 3 and the Mac note only on page 1; on
        // every other page both are hidden.
        dtrpnAddition.setVisible((OS.isWindows() && (curPage == NUM_OF_TOUR_PAGES - 1))); 
        iPhotoInfoLabel.setVisible(OS.isMac() && (curPage == 1)); 

        validate();
    }
    
    /**
     * Only pages 1 and 4 have dynamic text; pages 2 and 3 keep the strings loaded at construction.
     */
    private void refreshTourText(){
        if(curPage == 1){
            refreshPage1();
        }
        
        if(curPage == NUM_OF_TOUR_PAGES){
            refreshPage4();
        }
    }
    
    private void refreshPage4() {
        Map<String, String> args = new HashMap<>();
        UrlLauncher urlLauncher = (UrlLauncher) SingletonContainer.getInstance().get(Singleton.URLLAUNCHER);
        
        args.put("clouddriveLink", urlLauncher.getMarketUrlFromUsURL(linkResource
                .get(Links.AWING_CLOUD_DRIVE_WEBPAGE)));
        args.put("marketplaceAsUrl", urlLauncher.getMarketBaseUrl());
        mainTourInfos[NUM_OF_TOUR_PAGES] = strResource.get(Strings.AWING_TOUR_MAIN_PAGE4, args);
    }
    
    /**
     * Asks the query worker for storage info and treats "{}" as not yet available. The loop makes
     * at most 10 calls (retry counts 0 to 9), sleeping 100 ms after each empty reply, and stops
     * early if interrupted.
     */
    private void refreshPage1(){
        Map<String, String> paras = new HashMap<String, String>();     
        paras.put(AmznCDConstants.STR_CD_LS_ACTION, AmznCDConstants.STORAGE_QUERY_ACTION);
        String storage = "{}";
        int retry = 0;
        while(storage.equals("{}") && retry++ < 10){
            storage = ((QueryWorker)SingletonContainer.getInstance().get(Singleton.QUERYWORKER)).process(paras);
            logger.debug("User current storage info: {}", storage);
                    
            if(storage.equals("{}")){
                try{
                    Thread.sleep(100);
                }
                catch(InterruptedException e){
                    logger.warn("This sleep is for retrying get user storage");
                    break;
                }
            }
        }
        
        // Computed in int arithmetic; 1024^3 = 1073741824 still fits below Integer.MAX_VALUE
        // before it is widened to long.
        final long oneGB = 1024 * 1024 * 1024;
        Long totalSpace = null;
        
        ObjectMapper mapper = new ObjectMapper();
        try {
			Map<String, String> userStorage = mapper.readValue(storage,
					new TypeReference<Map<String, String>>() {
					});
			// Integer division truncates to whole GiB, e.g. "5368709120" bytes gives 5. A missing
			// key, bad JSON or non-numeric value throws, and the catch leaves totalSpace null.
			totalSpace = Long.parseLong(userStorage.get("totalSpace")) / oneGB;
		} catch (Exception e) {
            logger.warn("Convert user storage to map is wrong, no storage information will be displayed.");
		}

        AuthorizationManager authM = (AuthorizationManager)SingletonContainer.getInstance()
            .get(Singleton.AUTHORIZATIONMANAGER);

        // Falls back to the short page-1 text when storage is unknown, no authorization manager is
        // registered, or the user is not logged in.
        if (null == totalSpace || authM == null || !authM.getState().equals(State.LOGGED_IN)) {
            mainTourInfos[1] = strResource.get(Strings.AWING_TOUR_MAIN_PAGE1_SHORT);
        } else {
            NumberFormat formatter = NumberFormat.getInstance();
            Map<String, String> substitutes = new HashMap<String, String>();
            substitutes.put("totalSpace", formatter.format(totalSpace));
            // Allows 2000 photos per full 5 GB, using integer division: 5 GB gives 2000, while 7
            // GB also gives 2000 because 7/5 is 1.
            substitutes.put("numOfAllowedPhotos",
                    formatter.format(totalSpace / 5 * 2000));
            mainTourInfos[1] = strResource.get(Strings.AWING_TOUR_MAIN_PAGE1, substitutes);
        }
    }

    /**
     * Resets to the first page and refreshes before raising the window, so a reopened tour never
     * resumes on the page where it was left.
     */
    public void start(){
        curPage = 1;
        refreshPage();
        
        validate();
        setOnTop();
    }
    
    /**
     * Current 1-based page; refreshPage asserts it stays within 1 to NUM_OF_TOUR_PAGES.
     */
    private int curPage = 1;
    
    private class ButtonActionListener implements ActionListener{
        public void actionPerformed(ActionEvent evt){
            // Actions are identified by button caption, so the three localized captions must
            // differ from one another.
            if (evt.getActionCommand().equals(strPrevious)) {
                curPage--;
            } else if(evt.getActionCommand().equals(strNext)){
                curPage++;
            } else if(evt.getActionCommand().equals(strFinish)){
                JTourFrame.this.setVisible(false);
                JDragDropFrame dragdropFrame = (JDragDropFrame)SingletonContainer.getInstance().get(Singleton.DRAGANDDROPFRAME);
                dragdropFrame.display(false);
                dragdropFrame.setOnTop();
            }
            
            refreshPage();
        }
    }

    private final JButton btnNext;
    private final JButton btnPrevious;

    private final JLabel lblPageNum;
    private final JLabel lblBgImg;
    private final JEditorPane dtrpnMainInfo;
    private final JEditorPane dtrpnAddition;
    private final JEditorPane iPhotoInfoLabel;

    /**
     * Builds and shows a new frame on the Swing event thread with the system look and feel,
     * separately from getInstance; a failed look-and-feel switch keeps the default.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            //do nothing
        }
        
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    JTourFrame frame = new JTourFrame();
                    frame.setVisible(true);
                } catch (Exception e) {
                  logger.error("Can not initialize the tour window", e); 
                }
            }
        });
    }
}
