/*
 * Lists the file transfer manager's failed uploads and failed downloads in two tabbed tables, each
 * backed by its own ErrorTableModel. One window is shared through getInstance, and its tables stay
 * empty until refresh copies the manager's current error lists into both models. Each tab's clear
 * button and each row's popup menu change the manager first and then call refresh, because the
 * models hold copies and never see the manager's changes on their own. The name column draws a
 * system file icon cached per extension, and the size column goes through formatSize.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants.CtrlTaskId;
import com.amazon.adrive.client.common.UISetting;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;
import com.amazon.adrive.client.task.FileTask;
import com.amazon.adrive.client.task.TransferTask;
import com.amazon.adrive.client.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Errors window: one tab for failed uploads and one for failed downloads, each listing the errored
 * tasks of the file transfer manager with their name, size, error and date.
 */
public class JErrorsFrame extends JTaskBarDialog {
    private static final long serialVersionUID = -3265384806283510473L;
    private static final Logger logger = LoggerFactory.getLogger(JErrorsFrame.class);
    private static final LocaleResource strResource = LocaleResource.getLocaleResource(LocaleResource.Type.STRING);
    private static final Font TABLE_FONT = new Font(UISetting.FONT_NAME, Font.PLAIN, UISetting.FONT_SIZE_SMALL);

    /**
     * The one window, built lazily in getInstance under the class lock and kept from then on.
     */
    private static JErrorsFrame instance = null;

    private final ErrorTableModel uploadErrors = new ErrorTableModel();
    private final ErrorTableModel downloadErrors = new ErrorTableModel();

    /**
     * Synchronized so two callers arriving together cannot both construct a frame; later calls
     * return the same window with whatever rows it last loaded.
     */
    public static synchronized JErrorsFrame getInstance() {
        if (null == instance) {
            instance = new JErrorsFrame();
        }
        return instance;
    }

    private JErrorsFrame() {
        setTitle(strResource.get(Strings.AWING_TITLE));
        setIconImage(Utility.getCloudIcon());
        // Closing hides the window instead of disposing it, so the shared instance can be shown
        // again with its tables and listeners intact.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(UISetting.FONT_BTN);
        tabs.addTab(strResource.get(Strings.AWING_ERROR_TAB_HEADER_UPLOAD_ERROR),
                createTab(CtrlTaskId.Upload, uploadErrors, Strings.AWING_ERROR_BTN_CLEAR_UPLOAD_ERROR));
        tabs.addTab(strResource.get(Strings.AWING_ERROR_TAB_HEADER_DOWNLOAD_ERROR),
                createTab(CtrlTaskId.Download, downloadErrors, Strings.AWING_ERROR_BTN_CLEAR_DOWNLOAD_ERROR));
        getContentPane().add(tabs, BorderLayout.CENTER);

        setSize(620, 360);
        setLocationRelativeTo(null);
    }

    /**
     * Builds one tab: a table over the given model, its icon renderer and row menu, and a clear
     * button whose operation picks which of the manager's error lists it empties.
     */
    private JPanel createTab(final CtrlTaskId operation, final ErrorTableModel model, Strings clearLabel) {
        final JTable table = new JTable(model);
        table.setFont(TABLE_FONT);
        table.getTableHeader().setFont(TABLE_FONT);
        table.setRowHeight(22);
        table.setFillsViewportHeight(true);
        // The name column shows the system icon of the file type beside the name. Looking an icon
        // up makes a temporary file, so each extension's icon is kept rather than made on every paint.
        table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;
            // Filled on the first paint of each extension and never emptied; it belongs to this
            // one renderer, so each tab keeps its own map.
            private final Map<String, Icon> icons = new HashMap<String, Icon>();

            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                String name = String.valueOf(value);
                // lastIndexOf gives -1 when there is no dot, so the whole name becomes the key:
                // "b.txt" gives "txt", "README" gives "README", and "archive." gives the empty
                // string.
                String extension = name.substring(name.lastIndexOf('.') + 1);
                // containsKey rather than a null test, so a null icon from the look-up is cached
                // too and not fetched again on the next paint.
                if (!icons.containsKey(extension)) {
                    icons.put(extension, Utility.getSystemFileIcon(name));
                }
                label.setIcon(icons.get(extension));
                return label;
            }
        });
        // The menu reads this table's selection and this model's rows, so each tab needs a menu of
        // its own.
        table.setComponentPopupMenu(createRowMenu(table, model));

        JButton btnClear = new JButton(strResource.get(clearLabel));
        btnClear.setFont(UISetting.FONT_BTN);
        btnClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Removes only the errors of this tab's operation; the manager's other list is
                // left alone.
                FileTransferManagerImpl.getInstance().removeAllErrorTasks(operation);
                // Needed because the models hold copies; without it the cleared rows would stay on
                // screen.
                refresh();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnClear);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * The menu of a row: the row under the pointer is selected when the menu opens, and each item
     * acts on the selected row.
     */
    private JPopupMenu createRowMenu(final JTable table, final ErrorTableModel model) {
        final JPopupMenu menu = new JPopupMenu();
        JMenuItem openFile = new JMenuItem(strResource.get(Strings.AWING_ERROR_MENU_OPEN_THIS_FILE));
        openFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // getTask turns an empty selection (-1) into null, so the item does nothing when
                // no row is chosen.
                TransferTask task = model.getTask(table.getSelectedRow());
                if (null != task) {
                    try {
                        // Opens the task's local path with the desktop's default program; a
                        // missing file gives IOException and a desktop without this action gives a
                        // RuntimeException, and both are only logged.
                        Desktop.getDesktop().open(new File(task.getLocalPath()));
                    } catch (IOException | RuntimeException e) {
                        logger.error("Can't open {}", task.getLocalPath(), e);
                    }
                }
            }
        });
        JMenuItem clearError = new JMenuItem(strResource.get(Strings.AWING_ERROR_MENU_CLEAR_THIS_ERROR));
        clearError.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                TransferTask task = model.getTask(table.getSelectedRow());
                if (null != task) {
                    FileTransferManagerImpl.getInstance().removeTaskById(task.getTaskId());
                    refresh();
                }
            }
        });
        JMenuItem aboutError = new JMenuItem(strResource.get(Strings.AWING_ERROR_MENU_ABOUT_THIS_ERROR));
        aboutError.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                TransferTask task = model.getTask(table.getSelectedRow());
                if (null != task) {
                    JOptionPane.showMessageDialog(JErrorsFrame.this, task.getErrorInfo().errorType.getErrDesc(),
                            task.getErrorInfo().errorType.getErrTitle(), JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        menu.add(openFile);
        menu.add(clearError);
        menu.add(aboutError);
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                // getMousePosition is null when the pointer is outside the table, as when the menu
                // is opened from the keyboard; then row stays -1 and the current selection is
                // kept. rowAtPoint also gives -1 below the last row.
                Point pointer = table.getMousePosition();
                int row = null == pointer ? -1 : table.rowAtPoint(pointer);
                if (row >= 0) {
                    table.setRowSelectionInterval(row, row);
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
        });
        return menu;
    }

    /**
     * Reloads both tables from the file transfer manager.
     */
    public void refresh() {
        // Each call replaces a model's whole list with a copy of the manager's list for that
        // operation.
        uploadErrors.setTasks(FileTransferManagerImpl.getInstance().getErrors(CtrlTaskId.Upload));
        downloadErrors.setTasks(FileTransferManagerImpl.getInstance().getErrors(CtrlTaskId.Download));
    }

    /**
     * Sizes in bytes, or in KB, MB or GB with one decimal from 1024 bytes up.
     */
    static String formatSize(long bytes) {
        // Example: 1536 bytes gives 1536 / 1024 = 1.5, printed as "1.5" with the KB unit; 1048576
        // gives 1024.0, divided once more to "1.0" MB; 1023 stays in bytes with no decimal.
        Strings[] units = { Strings.AWING_UNIT_FILE_SIZE_KILOBYTES, Strings.AWING_UNIT_FILE_SIZE_MEGABYTES,
                Strings.AWING_UNIT_FILE_SIZE_GIGABYTES };
        if (bytes < 1024) {
            return bytes + " " + strResource.get(Strings.AWING_UNIT_FILE_SIZE_BYTES);
        }
        double size = bytes / 1024.0;
        int unit = 0;
        // The loop stops at the last unit, so very large sizes stay in GB: 2^41 bytes prints as
        // 2048.0 GB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // String.format uses the default locale, so the decimal mark may be a comma.
        return String.format("%.1f %s", size, strResource.get(units[unit]));
    }

    private static class ErrorTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        /**
         * The order of these headers must match the cases of getValueAt: name, size, error, date.
         */
        private static final Strings[] COLUMNS = { Strings.AWING_ERROR_TABLE_HEADER_NAME,
                Strings.AWING_ERROR_TABLE_HEADER_SIZE, Strings.AWING_ERROR_TABLE_HEADER_ERROR,
                Strings.AWING_ERROR_TABLE_HEADER_DATE };

        private List<TransferTask> tasks = new ArrayList<TransferTask>();

        void setTasks(List<TransferTask> tasks) {
            // Keeps a copy so later changes to the caller's list cannot change the rows;
            // fireTableDataChanged then makes the table reread every row.
            this.tasks = new ArrayList<TransferTask>(tasks);
            fireTableDataChanged();
        }

        /**
         * Bounds-checked look-up for the menu actions: -1 or a row past the end gives null instead
         * of an exception.
         */
        TransferTask getTask(int row) {
            return (row >= 0 && row < tasks.size()) ? tasks.get(row) : null;
        }

        @Override
        public int getRowCount() {
            return tasks.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return strResource.get(COLUMNS[column]);
        }

        @Override
        public Object getValueAt(int row, int column) {
            // No bounds check here; the table only asks for rows below getRowCount.
            TransferTask task = tasks.get(row);
            switch (column) {
            case 0:
                // Only the last path element is shown, so "/home/u/dir/b.txt" shows as "b.txt".
                return new File(task.getLocalPath()).getName();
            case 1:
                // Folders have no size of their own.
                return task instanceof FileTask ? formatSize(((FileTask) task).getFileSize()) : "";
            case 2:
                return task.getErrorInfo().errorType.getErrTitle();
            // Column 3, the error date, in the default locale's date and time style.
            default:
                return DateFormat.getDateTimeInstance().format(task.getErrorInfo().errorDate);
            }
        }
    }
}
