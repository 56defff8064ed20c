/*
 * Folder-only file chooser whose dialog blocks the whole application, is not forced on top, and
 * carries the cloud icon.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.utils.Utility;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Image;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class JCloudFolderChooser extends JFileChooser {

    public JCloudFolderChooser(String startLocation) {
        super(startLocation);
    }

    @Override
    protected JDialog createDialog(Component parent) {
        JDialog dialog = super.createDialog(parent);
        dialog.setAlwaysOnTop(false);
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        Image image = Utility.getCloudIcon();
        dialog.setIconImage(image);
        // Set each time a dialog is created, so directory-only mode overrides any earlier mode
        // whenever the chooser is shown.
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return dialog;
    }
}
