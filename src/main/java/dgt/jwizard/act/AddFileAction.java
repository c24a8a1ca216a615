/*
 * Lets the user pick what to add to the document list, either several documents at once or one
 * folder. The private constructor means ALL_ACTIONS holds the only two choices. A caller shows
 * each label and then calls doSelectFiles on the chosen one.
 */
package dgt.jwizard.act;

import dgt.jwizard.ui.JWizard;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A way to add documents to the project's list: documents, several at once, or a whole folder.
 */
public class AddFileAction {

    public static final AddFileAction[] ALL_ACTIONS = {
        new AddFileAction("Documents", JFileChooser.FILES_ONLY),
        new AddFileAction("Folder", JFileChooser.DIRECTORIES_ONLY)
    };

    private final String label;
    private final int selectionMode;

    private AddFileAction(String label, int selectionMode) {
        this.label = label;
        this.selectionMode = selectionMode;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Ask for the files or the folder to add
     *
     * @return the picked files, or null when the choice is cancelled
     */
    public File[] doSelectFiles(JWizard mainWindow) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Add " + label);
        chooser.setFileSelectionMode(selectionMode);
        chooser.setMultiSelectionEnabled(selectionMode == JFileChooser.FILES_ONLY);
        if (chooser.showOpenDialog(mainWindow) != JFileChooser.APPROVE_OPTION) return null;
        // A folder choice comes back as a one-element array, so callers handle an array in both
        // modes.
        return chooser.isMultiSelectionEnabled() ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
    }
}
