/*
 * Provides a small, non-resizable drop window that the user drags by its panel, with its position
 * and visibility stored in per-user preferences for this package. Pressing on the panel records
 * the pointer and window positions, dragging moves the window by the pointer's offset, and
 * releasing saves the position. On construction the saved position is read back and clamped to the
 * screen's usable bounds, or the window is centred if none is saved. Closing saves the position
 * and a hidden state, and the first close also posts a one-time tip message. display decides
 * whether to show the window from the stored visibility.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.message.WindowMessage;
import com.amazon.adrive.client.utils.Utility;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDragDropFrame extends JTaskBarDialog implements MouseListener, MouseMotionListener {

    /**
     * Preference keys; their values persist across runs through the preferences node below.
     */
    private static final String LOCATION_Y = "locationY";

    private static final String LOCATION_X = "locationX";

    /**
     * Whether the window was last shown; read by display(true).
     */
    private static final String VISIBLE_BEFORE = "visibleBefore";

    /**
     * Reads as true until the first close writes false.
     */
    private static final String FIRST_TIME = "firstTime";

    private static final long serialVersionUID = -1219259226363721367L;

    private static final Logger logger = LoggerFactory.getLogger(JDragDropFrame.class);

    // save last drag and drop frame location
    private final Preferences prefs = Preferences.userNodeForPackage(JDragDropFrame.class);

    public JDragDropFrame() {
        JPanel panel = new JDragDropPanel();
        setContentPane(panel);
        // Hidden rather than disposed on close, so the same instance can be shown again through
        // display.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // The frame listens to its own panel, so drags on the panel move the window.
        panel.addMouseListener(this);
        panel.addMouseMotionListener(this);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent wEvt) {
                saveLocation();
                saveVisibleState(false);
                // A missing key reads as true, so the tip goes out on the first close and never
                // again once false is flushed.
                boolean firstTime = prefs.getBoolean(FIRST_TIME, true);
                // make sure the tip is only shown once
                if (firstTime) {
                    prefs.putBoolean(FIRST_TIME, false);
                    Postman postman = (Postman) SingletonContainer.getInstance().get(Singleton.POSTMANWORKER);
                    // Sent through the postman worker as a drag-and-drop Hide event carrying the
                    // localized close message.
                    postman.sendMessage(new WindowMessage(WindowMessage.Type.DRAGANDDROP, WindowMessage.Event.Hide, "",
                            LocaleResource.getLocaleResource(LocaleResource.Type.STRING).get(Strings.AWING_DND_CLOSE_MSG)));

                    try {
                        prefs.flush();
                    }
                    catch (BackingStoreException e) {
                        logger.error("Can't save first time tag", e);
                    }
                }
            }
        });

        setTitle(LocaleResource.getLocaleResource(LocaleResource.Type.STRING).get(Strings.AWING_TITLE));
        setIconImage(Utility.getCloudIcon());

        // Read before pack, which is why getPreviousLocation sizes by the preferred size.
        Point previousLoc = getPreviousLocation();
        if (null != previousLoc) {
            setLocation(previousLoc);
        }
        else {
            setLocationRelativeTo(null);
        }

        getContentPane().setPreferredSize(panel.getPreferredSize());
        pack();
        setResizable(false);
    }

    private Point getPreviousLocation() {

        Point previousLocation = null;
        // MIN_VALUE marks a missing key; a stored MIN_VALUE would also read as missing.
        int x = prefs.getInt(LOCATION_X, Integer.MIN_VALUE);
        int y = prefs.getInt(LOCATION_Y, Integer.MIN_VALUE);

        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
            // no saved location
        }
        else {
            // check if out of range or not
            x = x < 0 ? 0 : x;
            // Negative coordinates are raised to 0.
            y = y < 0 ? 0 : y;

            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Rectangle bounds = env.getMaximumWindowBounds();

            // Uses the window's preferred size, as it is not packed yet. The point is clamped so
            // the right and bottom edges stay inside the bounds.
            Dimension size = getPreferredSize();
            // With bounds of 1280x800 and a preferred size of 300x200, a saved x of 1100 becomes
            // 980 and a saved y of 700 becomes 600.
            x = x > bounds.width - size.width ? bounds.width - size.width : x;
            y = y > bounds.height - size.height ? bounds.height - size.height : y;

            previousLocation = new Point(x, y);
        }

        return previousLocation;
    }

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    /**
     * Drag state: isInMove is set on press; pressedLocation and originalLocation are the pointer
     * and window screen positions at that press.
     */
    boolean isInMove = false;
    Point pressedLocation = null;
    Point originalLocation = new Point(0, 0);

    @Override
    public void mousePressed(MouseEvent e) {
        // Every press arms a move, so a plain click also saves the location on release.
        isInMove = true;
        pressedLocation = e.getLocationOnScreen();
        originalLocation = getLocationOnScreen();

    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (isInMove) {
            isInMove = false;
            // save to prefs
            saveLocation();
        }
    }

    private void saveLocation() {
        // Also refreshes originalLocation from the current window position. Each save is flushed
        // at once rather than left to the preferences implementation.
        originalLocation = getLocationOnScreen();
        prefs.putInt(LOCATION_X, originalLocation.x);
        prefs.putInt(LOCATION_Y, originalLocation.y);
        logger.debug("Saved window location: {}", originalLocation.toString());
        try {
            prefs.flush();
        }
        catch (BackingStoreException bEx) {
            logger.error("Can't flush prefs", bEx);
        }

    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // move my window.
        Point curLocation = e.getLocationOnScreen();
        // Example: pressed at (500,300) with the window at (400,250), a pointer now at (520,310)
        // moves the window to (420,260). This relies on mousePressed having set pressedLocation.
        int movedX = curLocation.x - pressedLocation.x;
        int movedY = curLocation.y - pressedLocation.y;
        setLocation(originalLocation.x + movedX, originalLocation.y + movedY);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * set the window to be visible or not
     * 
     * @param asPreviousState please pass true if you want to display this window
     *        as previous state; otherwise, pass false.
     */
    public void display(boolean asPreviousState) {
        // With true, the window shows only if the stored visible state is true (default false);
        // with false, it always shows.
        if (asPreviousState) {
            boolean displayedBefore = prefs.getBoolean(VISIBLE_BEFORE, false);
            if (displayedBefore) {
                forceVisible();
            }
        }
        else {
            forceVisible();
        }
    }

    private void forceVisible() {
        // setOnTop comes from the superclass; the visible flag is stored right after, so a later
        // display(true) shows the window again.
        this.setOnTop();
        saveVisibleState(true);
    }

    private void saveVisibleState(boolean visible) {
        prefs.putBoolean(VISIBLE_BEFORE, visible);
        try {
            prefs.flush();
        }
        catch (BackingStoreException e) {
            logger.error("Can't save the visible state", e);
        }
    }

    public static void main(String[] args) {

        // Standalone launch; a look-and-feel failure is logged and the default look is kept.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            logger.error("Can't load the look and feel", e);
        }
        // Builds the window and brings it on top on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    OnTopWindow frame = new JDragDropFrame();
                    frame.setOnTop();
                }
                catch (Exception e) {
                    logger.error("Can't load the upload window", e);
                }
            }
        });

    }
}
