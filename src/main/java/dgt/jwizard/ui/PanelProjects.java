/*
 * Builds the Projects box of the main window and turns the document list into an OmegaT project.
 * Create/Update reads the project name, both language boxes and the document list from the main
 * window. It writes the folder layout and omegat.project under the configured projects path, then
 * copies the documents into source. It then turns the run button green and enables it. Browse and
 * TeamBase hand over to the main window and to a new TeambaseWindow.
 */
package dgt.jwizard.ui;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;

/**
 * <p> Projects panel of the JWizard main window </p>
 *
 * <p> Creates or updates the OmegaT project, browses it and opens its TeamBase memories </p>
 */
public class PanelProjects extends JPanel {

    /* Main window; its project field and Open button are built after this panel */
    private JWizard mainWindow;

    public PanelProjects(JWizard mainWindow) {
        this.mainWindow = mainWindow;
        setBorder(new TitledBorder("Projects"));
        // With a null layout, every button sits where the Rectangle given to createButton puts it,
        // so moving one means editing its bounds.
        setLayout(null);
        setBackground(JWizard.DEFAULT_BACKGROUND);

        SwingUtils.createButton(this, "&Create/Update", "Create or update the project with the listed documents",
                new Rectangle(5, 30, 135, 25), null, ev -> CreateProject());
        SwingUtils.createButton(this, "&Browse", "Browse the project folder", new Rectangle(5, 60, 135, 25), null,
                ev -> mainWindow.BrowseProject());
        SwingUtils.createButton(this, "Team&Base", "TeamBase shared memories", new Rectangle(5, 90, 135, 25), null,
                ev -> new TeambaseWindow(mainWindow).setVisible(true));
    }

    /**
     * Make paths.OmegaTprojetsPath/project an OmegaT project holding the listed documents
     */
    private void CreateProject() {
        // trim() makes a name of only spaces count as blank; a blank name would otherwise point
        // projDir at the projects folder itself.
        String name = mainWindow.fdProject.getText().trim();
        if (name.length() == 0) {
            JOptionPane.showMessageDialog(null, "Cannot create a 'blank' project !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        File projDir = new File(mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + name);
        try {
            // mkdirs leaves existing folders alone, which lets the same button update a project it
            // created before.
            for (String dir : new String[] { "source", "target", "tm", "glossary", "dictionary", "omegat" })
                new File(projDir, dir).mkdirs();
            // The project file is rewritten on every run, so languages changed since creation are
            // picked up on update.
            try (PrintWriter out = new PrintWriter(new File(projDir, "omegat.project"), "UTF-8")) {
                out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
                out.println("<omegat>");
                out.println("  <project version=\"1.0\">");
                // Each folder entry is written as __DEFAULT__, and the folders made above carry
                // OmegaT's standard names.
                for (String dir : new String[] { "source_dir", "target_dir", "tm_dir", "glossary_dir", "glossary_file", "dictionary_dir" })
                    out.println("    <" + dir + ">__DEFAULT__</" + dir + ">");
                // The language codes are written as the boxes show them, for example EN and FR.
                out.println("    <source_lang>" + mainWindow.srcBox.getSelectedItem() + "</source_lang>");
                out.println("    <target_lang>" + mainWindow.traBox.getSelectedItem() + "</target_lang>");
                out.println("    <sentence_seg>true</sentence_seg>");
                out.println("    <support_default_translations>true</support_default_translations>");
                out.println("    <remove_tags>false</remove_tags>");
                out.println("  </project>");
                out.println("</omegat>");
            }
            File source = new File(projDir, "source");
            ListModel<File> docs = mainWindow.documentsListBox.getModel();
            for (int i = 0; i < docs.getSize(); i++) {
                File f = docs.getElementAt(i);
                // A listed folder is copied as a subfolder of source with its tree. A file goes
                // straight into source, so a later file with the same name replaces an earlier
                // one.
                if (f.isDirectory()) SwingUtils.copyDirectory(f, new File(source, f.getName()));
                else Files.copy(f.toPath(), new File(source, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            mainWindow.msgArea.setText("Project " + name + " created/updated with " + docs.getSize() + " document(s) in " + projDir);
            // The run button becomes usable only after a project has been written.
            mainWindow.runOtButton.setBackground(new Color(0, 204, 0));
            mainWindow.runOtButton.setEnabled(true);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
        }
    }
}
