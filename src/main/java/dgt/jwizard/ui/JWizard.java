/*
 * Builds and runs the main window of a project wizard: a fixed-layout frame where the user gathers
 * documents, names a project, picks source and target languages, and then opens, inspects or sends
 * the project. The constructor loads a required global properties file, substituting %NAME%
 * environment variables in its values, and an optional per-user properties file. It then wires
 * each button to a private handler. Handlers read GLOBAL_CONFIG for folders and executables and
 * record user choices in PERSO_CONFIG, rewriting user-config.properties in the working directory
 * when a language changes or a project name is derived. Opening a project starts an external
 * process and keeps a lock file in the working directory until that process ends, which blocks a
 * second launch.
 */
package dgt.jwizard.ui;

import dgt.jwizard.act.AddFileAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.openide.awt.Mnemonics;

/**
 * Uses an absolute (null) layout, so every component is placed by fixed pixel bounds inside a 950
 * by 670 window; the widget fields are public so other classes given this frame can read them.
 */
public class JWizard extends JFrame {

    /**
     * Shared background for the content pane, the side panels and the labels, so they blend into
     * one surface.
     */
    public final static Color DEFAULT_BACKGROUND = new Color(140, 180, 232);

    /**
     * If the global configuration cannot be loaded, the constructor exits the JVM, so the window
     * never appears.
     */
    public static void main(String[] argv) {
        new JWizard().setVisible(true);
    }

    /**
     * Holds the global settings after environment substitution; keys whose name starts with ";"
     * are dropped and never reach this object.
     */
    public Properties GLOBAL_CONFIG = new Properties();
    /**
     * Remembered user choices (project.name, lang.src, lang.tra); stays empty when the user file
     * is missing, and the constructor then falls back to defaults.
     */
    public Properties PERSO_CONFIG = new Properties();

    /**
     * Group 1 is the variable name between two percent signs, one or more word characters long; in
     * "%HOME%/projects", group 1 is HOME.
     */
    protected static final Pattern PTN_ENV_VAR = Pattern.compile("\\%(\\w+)\\%", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Construct JWizard
     */
    public JWizard() {

        // The title carries the version string supplied by SwingUtils.
        super("OmegaT Project Wizard "+SwingUtils.version());

        // Any failure to open or parse this file shows an error and ends the program with status
        // 1, because the later steps depend on its keys.
        try (FileInputStream in = new FileInputStream("global-config.properties")) {
            Properties GLOBAL_CONFIG_tmp = new Properties();
            GLOBAL_CONFIG_tmp.load(in);

            // substitute environment variables
            for (Object key : GLOBAL_CONFIG_tmp.keySet()) {
                // Keys beginning with ";" are skipped, so they are not copied into GLOBAL_CONFIG
                // at all.
                if (key.toString().startsWith(";")) continue;
                // Only the value is substituted, never the key. An undefined variable keeps its
                // %NAME% text, and a value is taken as it is, "$" and "\\" included.
                Matcher envMatch = PTN_ENV_VAR.matcher(GLOBAL_CONFIG_tmp.getProperty(key.toString()));
                // Example: with HOME set to /home/a, the value "%HOME%/p" becomes "/home/a/p";
                // every occurrence in one value is replaced in a single pass.
                StringBuffer sb = new StringBuffer();
                while (envMatch.find()) envMatch.appendReplacement(sb, Matcher.quoteReplacement(System.getenv().getOrDefault(envMatch.group(1), envMatch.group())));
                envMatch.appendTail(sb);
                // Values are copied from the temporary object into GLOBAL_CONFIG one key at a
                // time, so only substituted values end up in the field.
                GLOBAL_CONFIG.setProperty(key.toString(), sb.toString());
            }
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Cannot load global config. Cannot work.", "alert", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // The user file is optional; any read failure is ignored, and the defaults applied below
        // take over.
        try (FileInputStream in = new FileInputStream("user-config.properties")) {
            PERSO_CONFIG.load(in);
        }
        catch (Exception e) {
        }

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The bounds fix the frame size first, so the centering step below can use getSize.
        setBounds(0, 0, 950, 670);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // On a 1920 by 1080 screen the window lands at x = 960 - 475 = 485 and y = 540 - 335 =
        // 205.
        setLocation(dim.width / 2 - this.getSize().width / 2, dim.height / 2 - this.getSize().height / 2);

        Container pane = this.getContentPane();
        pane.setBackground(DEFAULT_BACKGROUND);
        // With no layout manager, a component without explicit bounds has zero size, which is why
        // each component below gets setBounds.
        pane.setLayout(null);

        // The help buttons look up their file path only when clicked, through openFile, so a
        // missing key produces an error at click time rather than at startup.
        SwingUtils.createButton(pane, "&Quick Guide", "Project Wizard help", new Rectangle(795, 0, 125, 20),
                Color.GREEN, openFile("helpButton.Helpfile"));
        SwingUtils.createButton(pane, "Gui&de", "Guide", new Rectangle(720, 0, 75, 20),
                null, openFile("helpButton.Guide"));
        SwingUtils.createButton(pane, "Other Gui&des", "Other documents and guides", new Rectangle(645, 0, 75, 20),
                null, openFile("helpButton.OtherGuides"));
        SwingUtils.createButton(pane, "Ne&ws", "What's New in DGT OmegaT", new Rectangle(570, 0, 75, 20),
                new Color(255, 255, 102), openFile("helpButton.News"));
        // Stats and Videos go to the handlers further down, which build their paths from
        // GLOBAL_CONFIG and the current project name.
        SwingUtils.createButton(pane, "Stats", "Current Project Statistics", new Rectangle(495, 0, 75, 20),
                null, ev -> ViewStats());
        SwingUtils.createButton(pane, "Videos", "Demo Videos", new Rectangle(420, 0, 75, 20),
                null, ev -> Videos());
        
        // Groups the Add and Remove buttons that edit the document list under a titled border.
        JPanel panDocuments = new JPanel();
        pane.add(panDocuments);
        panDocuments.setBounds(10, 15, 95, 90);
        panDocuments.setBackground(DEFAULT_BACKGROUND);
        panDocuments.setBorder(new TitledBorder("Documents"));

        SwingUtils.createButton(panDocuments, "&Add", "Add documents to project document list",
                new Rectangle(20, 30, 75, 25), null, ev -> AddFile());
                
        SwingUtils.createButton(panDocuments, "&Remove", "Remove documents from project document list",
                new Rectangle(20, 60, 75, 25), null, ev -> SwingUtils.RemoveFromJList(this, documentsListBox));

        // The model is a DefaultListModel of File; AddFile and Upload cast the model back to that
        // class to add to it or clear it.
        documentsListBox = new JList<File>(new DefaultListModel<>());
        pane.add(documentsListBox);
        documentsListBox.setBounds(165, 30, 610, 450);
        
        // When selected, Upload is refused and ViewStats looks in the _SECEM subfolder; AddFile
        // selects it automatically but never clears it.
        secemOption = new JCheckBox("SECEM");
        pane.add(secemOption);
        secemOption.setBounds(20, 150, 75, 20);
        secemOption.setBackground(DEFAULT_BACKGROUND);
        secemOption.setToolTipText("SECEM mode (no backup)");
        secemOption.setSelected(false);

        // The projects panel receives this frame as its constructor argument.
        JPanel panProjects = new PanelProjects(this);
        pane.add(panProjects);
        panProjects.setBounds(10, 205, 145, 280);
        panProjects.setBackground(DEFAULT_BACKGROUND);

        // Kept in a field so AddFile can grey out and disable it while documents are being added.
        runOtButton = SwingUtils.createButton(pane, "&Open", "Open selected project", new Rectangle(20, 500, 75, 25),
                new Color(0, 204, 0), ev -> StartOmegaT());
        
        PanelRevision panRevision = new PanelRevision(this);
        pane.add(panRevision);
        panRevision.setBounds(785, 25, 135, 320);

        // Every change event of the checkbox model calls toggleSecem on both the translator and
        // the revisor sub-panels of the revision panel.
        secemOption.addChangeListener(ev -> {
            panRevision.panRevTranslator.toggleSecem();
            panRevision.panRevRevisor.toggleSecem();
        });

        JPanel panEuramis = new JPanel();
        pane.add(panEuramis);
        panEuramis.setBounds(785, 355, 135, 100);
        panEuramis.setBackground(DEFAULT_BACKGROUND);
        panEuramis.setBorder(new TitledBorder("Euramis/Tradesk"));
        // This panel has a null layout, so the Rectangle given for the Send button positions it
        // directly.
        panEuramis.setLayout(null);
        SwingUtils.createButton(panEuramis, "Send", "Send to Tradesk - Euramis",
                new Rectangle(10, 18, 95, 25), null, ev -> Upload());

        JLabel lbProject = new JLabel();
        Mnemonics.setLocalizedText(lbProject, "&Project");
        pane.add(lbProject);
        lbProject.setBounds(115, 495, 50, 25);
        lbProject.setBackground(DEFAULT_BACKGROUND);

        fdProject = new JTextField();
        pane.add(fdProject);
        fdProject.setBounds(175, 495, 400, 25);
        fdProject.setToolTipText("Project name");
        // Restores the last project name so the user can reopen it without typing.
        if (PERSO_CONFIG.getProperty("project.name") != null) fdProject.setText(PERSO_CONFIG.getProperty("project.name"));

        JLabel srcLabel = new JLabel();
        Mnemonics.setLocalizedText(srcLabel, "&Source");
        pane.add(srcLabel);
        srcLabel.setBackground(DEFAULT_BACKGROUND);
        srcLabel.setBounds(620, 495, 50, 25);

        // The comma-separated languages.list fills both boxes, each from its own split array; when
        // no language is remembered, EN and FR are preselected.
        srcBox = new JComboBox<>(GLOBAL_CONFIG.getProperty("languages.list").split(","));
        pane.add(srcBox);
        srcBox.setBounds(680, 495, 50, 25);
        srcBox.setToolTipText("Select Source language");
        if (PERSO_CONFIG.getProperty("lang.src") != null) srcBox.setSelectedItem(PERSO_CONFIG.getProperty("lang.src"));
        else srcBox.setSelectedItem("EN");

        JLabel traLabel = new JLabel();
        Mnemonics.setLocalizedText(traLabel, "&Target");
        pane.add(traLabel);
        traLabel.setBackground(DEFAULT_BACKGROUND);
        traLabel.setBounds(770, 495, 50, 25);

        traBox = new JComboBox<>(GLOBAL_CONFIG.getProperty("languages.list").split(","));
        pane.add(traBox);
        traBox.setBounds(820, 495, 50, 25);
        traBox.setToolTipText("Select Target language");
        if (PERSO_CONFIG.getProperty("lang.tra") != null) traBox.setSelectedItem(PERSO_CONFIG.getProperty("lang.tra"));
        else traBox.setSelectedItem("FR");

        // The listeners are added after the initial selections, so restoring remembered values
        // does not rewrite the user file at startup.
        srcBox.addItemListener(ev -> setPropValue(srcBox, "lang.src"));
        traBox.addItemListener(ev -> setPropValue(traBox, "lang.tra"));

        // A read-only status area that the handlers overwrite with their latest message.
        msgArea = new JTextArea();
        pane.add(msgArea);
        msgArea.setBounds(10, 540, 900, 70);
        msgArea.setEditable(false);
        msgArea.setBackground(new Color(157, 197, 249));
    }

    /**
     * Return to the calling dialog or frame the direction to open a specific
     * document
     *
     * @param propName a String The kind of document to open
     *
     * @return an ActionListener
     *
     */
    private ActionListener openFile(String propName) {
        // The lookup happens on each click, so edits to GLOBAL_CONFIG made after startup take
        // effect; an unset key and an empty value both produce the same "not configured" error.
        return (ev) -> {
            String fileName = GLOBAL_CONFIG.getProperty(propName);
            if (fileName == null) JOptionPane.showMessageDialog(null, "Property not configured: " + propName, "alert", JOptionPane.ERROR_MESSAGE);
            else if (fileName.length() == 0) JOptionPane.showMessageDialog(null, "Property not configured: " + propName, "alert", JOptionPane.ERROR_MESSAGE);
            else try{ Desktop.getDesktop().open(new File(fileName)); }
            catch (Exception e) {JOptionPane.showMessageDialog(null, "Cannot load " + fileName, "alert", JOptionPane.ERROR_MESSAGE); }
        } ;
    }

    /**
     * Store the selected item of a combo box (source or target language)
     * in the user configuration
     *
     * @param box a JComboBox The source or target language box
     * @param propName a String The name of this property
     *
     */
    private void setPropValue(JComboBox box, String propName) {
        // The whole PERSO_CONFIG is written over user-config.properties each time; write errors
        // are ignored, so the choice then lives only in memory.
        PERSO_CONFIG.setProperty(propName, box.getSelectedItem().toString());
        try (FileOutputStream out = new FileOutputStream("user-config.properties")) {
            PERSO_CONFIG.store(out, "");
        } catch (Exception e) {
        }
    }

    /**
     * Store the state of a checkbox in the user configuration
     *
     * @param box a JCheckBox The checkbox
     * @param propName a String The name of this property
     *
     */
    private void setPropValue(JCheckBox box, String propName) {
        // Stores the checkbox state as the text "true" or "false" and rewrites the whole user
        // file, in the same way as the combo-box overload.
        PERSO_CONFIG.setProperty(propName, (box.isSelected() ? "true" : "false"));
        try (FileOutputStream out = new FileOutputStream("user-config.properties")) {
            PERSO_CONFIG.store(out, "");
        } catch (Exception e) {
        }
    }

    /**
     * Open the current project folder in the desktop file browser
     */
    void BrowseProject() {
        // A null, empty or all-space project name is refused before any path is built.
        if (fdProject.getText() == null || fdProject.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Cannot browse a 'blank' project !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The folder is the projects root plus the trimmed name: a root of "D:\proj" and a name of
        // " ABC " give "D:\proj\ABC".
        File path = new File(GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + fdProject.getText().trim());
        if (!path.exists()) {
            JOptionPane.showMessageDialog(null, "Project '" + fdProject.getText() + "' does not exist yet !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        msgArea.setText("Browsing project \"" + fdProject.getText() + "\" ...");
        try {
            // Opens the folder with the desktop's default handler; any failure, including an
            // unsupported desktop, is reported as an access error.
            Desktop.getDesktop().open(path);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Cannot access to " + path, "alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Add files or folder to this project
     */
    private void AddFile() {
        // The run button is disabled before the add dialog opens.
        runOtButton.setBackground(new Color(191, 191, 191));
        runOtButton.setEnabled(false);
        // ask method
        JDialog dlgAdd = new JDialog(this, "Select add method");
        // Modal, so setVisible(true) at the end blocks until the dialog is hidden; the action
        // buttons do not close it, so the user can add documents several times and then press
        // Cancel.
        dlgAdd.setModal(true);
        dlgAdd.getContentPane().setLayout(new BoxLayout(dlgAdd.getContentPane(), BoxLayout.Y_AXIS));
        // One button is built for each AddFileAction in ALL_ACTIONS, labelled with that action's
        // getLabel.
        for (AddFileAction action : AddFileAction.ALL_ACTIONS) {
            JButton btn = new JButton(action.getLabel());
            dlgAdd.getContentPane().add(btn);
            btn.addActionListener(ev -> {
                File[] selected = action.doSelectFiles(JWizard.this);
                // A null result from doSelectFiles leaves the list and the project name unchanged.
                if (selected == null) return;
                // is a folder containing SECEM files ?
                for (File f : selected) {
                    // This is a case-sensitive substring test on the whole path, so a file under a
                    // folder such as "C:\Sensitive\a.docx" turns SECEM mode on.
                    if (f.getPath().contains("Sensitive")) {
                        JWizard.this.secemOption.setSelected(true);
                        break;
                    }
                }
                // add file(s) to list
                DefaultListModel<File> model = (DefaultListModel<File>) JWizard.this.documentsListBox.getModel();
                StringBuffer message = new StringBuffer("Added document(s): \n");
                for (File f : selected) {
                    // avoid adding twice
                    if (!model.contains(f)){
                        model.addElement(f);
                        message.append(f.toString()).append("\n");
                    }
                }
                // Only newly added files are listed; when every selected file was already present,
                // just the heading is shown.
                JWizard.this.msgArea.setText(message.toString());
                // A project name is derived only when the field is blank, so a name the user typed
                // is never replaced.
                if (JWizard.this.fdProject.getText() == null || JWizard.this.fdProject.getText().trim().length() == 0) {
                    // Matches word characters, a hyphen, four digits, a hyphen and five digits; a
                    // file named "ABC-1234-56789.docx" yields the name "ABC-1234-56789".
                    Pattern DGT_PROJ = Pattern.compile("(\\w+-\\d{4}-\\d{5})");
                    for (File f : selected) {
                        Matcher mProj = DGT_PROJ.matcher(f.getName());
                        if (mProj.find()) {
                            JWizard.this.fdProject.setText(mProj.group(1));
                            JWizard.this.PERSO_CONFIG.setProperty("project.name", mProj.group(1));
                            try (FileOutputStream out = new FileOutputStream("user-config.properties")) {
                                JWizard.this.PERSO_CONFIG.store(out, "");
                            } catch (Exception e) {
                            }
                            // The first selected file whose name matches wins, and returning here
                            // skips the user-and-time fallback below.
                            return;
                        }
                    }
                    // default project name is 'user' and date-time
                    JWizard.this.fdProject.setText(System.getProperty("user.name") + "-"
                            + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
                    JWizard.this.PERSO_CONFIG.setProperty("project.name", JWizard.this.fdProject.getText());
                    try (FileOutputStream out = new FileOutputStream("user-config.properties")) {
                        JWizard.this.PERSO_CONFIG.store(out, "");
                    } catch (Exception e) {
                    }
                }
            });
        }
        // The empty label spaces the action buttons apart from Cancel.
        dlgAdd.getContentPane().add(new JLabel());
        JButton btnCancel = new JButton("Cancel");
        dlgAdd.getContentPane().add(btnCancel);
        btnCancel.addActionListener(ev -> dlgAdd.setVisible(false));
        // pack replaces the 100 by 100 size with the preferred size, but the top-left corner stays
        // at the centre of the main frame.
        dlgAdd.setBounds(this.getX() + this.getWidth() / 2, this.getY() + this.getHeight() / 2, 100, 100);
        dlgAdd.pack();
        dlgAdd.setVisible(true);
    }

    /**
     * Send selected project to Tradesk - Euramis
     */
    private void Upload() {
        // SECEM projects and blank names are refused before the document list is touched.
        if (secemOption.isSelected()) {
            JOptionPane.showMessageDialog(null, "You are translating a SECEM project!!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (fdProject.getText() == null || fdProject.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Cannot send a 'blank' project !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The count is read before the list is cleared on the next line, so it reports how many
        // documents were queued.
        msgArea.setText("" + documentsListBox.getModel().getSize() + " file(s) will be sent to TRADESK");
        ((DefaultListModel) documentsListBox.getModel()).removeAllElements();

        // The upload window receives this frame as its constructor argument.
        new EuramisWindow(this).setVisible(true);
    }

    /**
     * View current project statistics
     */
    private void ViewStats() {
        String dst = GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath");
        // With SECEM on, a root of "P" and a name of "X" give the folder "P/_SECEM/X" and the
        // stats file "OTStats_X.xlsx".
        if (secemOption.isSelected()) dst += File.separator + "_SECEM";
        dst += File.separator + fdProject.getText().trim();
        File destDir = new File(dst);
        File statsFile = new File(destDir, "OTStats_" + fdProject.getText().trim() + ".xlsx");
        // If the expected stats file is absent, the first OTStats_*.xlsx found in the project
        // folder, when there is one, is renamed to the expected name.
        if (!statsFile.exists() && destDir.isDirectory()) {
            // When no file has the expected name, the first OTStats_*.xlsx listed in the folder is
            // renamed to that name before being opened.
            for (File f : destDir.listFiles()) {
                if (f.getName().startsWith("OTStats_") && f.getName().endsWith(".xlsx")) {
                    f.renameTo(statsFile);
                    break;
                }
            }
        }
        try {
            // The array form of exec passes the program, "/s" and the file path as separate
            // arguments without shell splitting; an unset executable key makes exec throw, and
            // that error is shown in the dialog below.
            Runtime.getRuntime().exec(new String[] { GLOBAL_CONFIG.getProperty("exe.Excel"), "/s", statsFile.toString() });
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Could not open " + statsFile + " : \n" + e.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * View demo videos
     */
    private void Videos() {
        // An unset or blank videos path is refused before any file access.
        if (GLOBAL_CONFIG.getProperty("paths.Videos") == null || GLOBAL_CONFIG.getProperty("paths.Videos").trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Videos directory not set !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        File videosDir = new File(GLOBAL_CONFIG.getProperty("paths.Videos"));
        if (!videosDir.exists() || !videosDir.isDirectory()) {
            JOptionPane.showMessageDialog(null, "Videos directory not found (" + videosDir + ")", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // dialog
        JDialog videosDlg = new JDialog(this, false);
        videosDlg.setBounds(this.getX() + this.getWidth() / 2, this.getY() + this.getHeight() / 2, 350, 230);
        videosDlg.getContentPane().setLayout(new BorderLayout());
        final JList<Path> videosList = new JList<Path>(new DefaultListModel<Path>());
        videosDlg.add(videosList, BorderLayout.NORTH);
        // The glob "*.*" matches only names containing a dot, and each entry is shown relative to
        // the videos folder; listing errors are ignored, leaving the list partly filled or empty.
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(videosDir.toPath(), "*.*")) {
            for (Path p : dirStream) {
                ((DefaultListModel<Path>) videosList.getModel()).addElement(videosDir.toPath().relativize(p));
            }
        } catch (Exception e) {
        }
        JButton btnView = new JButton("View");
        videosDlg.getContentPane().add(btnView, BorderLayout.SOUTH);
        // With nothing selected, getSelectedValue returns null; the exception that follows is
        // caught and reported like a launch failure.
        btnView.addActionListener(ev -> {
            try {
                Runtime.getRuntime().exec(new String[] { GLOBAL_CONFIG.getProperty("exe.vlc"),
                        new File(videosDir, videosList.getSelectedValue().toString()).toString() });
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Could not open " + videosList.getSelectedValue() + " : \n"
                        + e.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
            }
        });
        videosDlg.setVisible(true);
    }

    /**
     * Call OmegaT for this project
     */
    private void StartOmegaT() {
        // The checks run in order: blank name, missing project folder, missing omegat.project
        // file, then an existing lock file; the first one that fails stops the launch.
        if (fdProject.getText() == null || fdProject.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Cannot OPEN a 'blank' project !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        File projDir = new File(GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + fdProject.getText().trim());
        if (!projDir.exists()) {
            JOptionPane.showMessageDialog(null, "Project " + fdProject.getText() + " does not exist yet !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!new File(projDir, "omegat.project").exists()) {
            JOptionPane.showMessageDialog(null, "File 'omegat.project' does not exist: Create or Update before !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The lock file path is relative to the working directory, so only one launch at a time is
        // possible from the same directory.
        if (new File("OmegaT.sock").exists()) {
            JOptionPane.showMessageDialog(null, "OmegaT is running : close it before opening another project ...", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The name is stored in memory only; it reaches the file the next time PERSO_CONFIG is
        // written.
        PERSO_CONFIG.setProperty("project.name", fdProject.getText());
        msgArea.setText("Opening OmegaT Project ...");
        final LinkedList<String> omegatCmd = new LinkedList<>();
        // When an executable is configured, the command is just that program plus the project
        // folder; otherwise the JAVA_HOME branch below builds the command.
        omegatCmd.add(GLOBAL_CONFIG.getProperty("exe.omegat"));
        if (omegatCmd.get(0) == null || omegatCmd.get(0).trim().length() == 0)
        { // try %JAVA_HOME%
            omegatCmd.set(0, System.getenv().get("JAVA_HOME"));
            if (omegatCmd.get(0) == null || omegatCmd.get(0).trim().length() == 0)
            {
                JOptionPane.showMessageDialog(null,
                        "Cannot run OmegaT:\nEither set JAVA_HOME environment variable\nor 'exe.omegat' in global-config.properties",
                        "alert", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Appends a Windows-style path with backslashes to JAVA_HOME.
            omegatCmd.set(0, omegatCmd.get(0) + "\\bin\\javaw.exe");
            // Defaults to 50; a missing value, a non-number or a number outside the byte range
            // leaves 50 in place.
            byte percent = 50;
            try {percent = Byte.parseByte(GLOBAL_CONFIG.getProperty("omegat.memuse"));} catch(Exception e){}
            // Dividing by 100.0 keeps the division in floating point: with a 4 GiB maximum heap
            // and 50 percent, mem is 2147483648 bytes, so useMiB is 2048 and both flags read
            // 2048M.
            double mem = Runtime.getRuntime().maxMemory() * (percent / 100.0);
            int useMiB = (int) (mem / 1024.0 / 1024.0);
            omegatCmd.add("-Xmx" + useMiB + "M");
            omegatCmd.add("-Xms" + useMiB + "M");
            String config = GLOBAL_CONFIG.getProperty("paths.OmegaTConfig");
            // The config-folder option is added only when the setting is non-blank.
            if (config != null && config.trim().length() > 0)
                omegatCmd.add("--config-dir=" + config);
        }
        // The project folder is always the last argument, in both branches.
        omegatCmd.add(projDir.toString());
        try {
            final Process proc = Runtime.getRuntime().exec(omegatCmd.toArray(new String[0]));
            // The child's output and error pipes are closed on this side at once, so none of its
            // output is read.
            proc.getInputStream().close();
            proc.getErrorStream().close();
            // The thread creates the empty lock file, polls every 5 seconds while the process is
            // alive, and deletes the lock file afterwards even if an exception occurred.
            new Thread(() -> {
                try {
                    // Create lock file
                    try (FileOutputStream fos = new FileOutputStream("OmegaT.sock")) {
                    }
                    // wait until OmegaT ends
                    while (proc.isAlive())
                        proc.waitFor(5000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }
                // Remove lock file
                new File("OmegaT.sock").delete();
            }).start();
        } catch (Exception e) {
            // When exec fails, the thread never starts, so no lock file is created.
            JOptionPane.showMessageDialog(null, e.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The documents queued for the project; Upload empties it.
     */
    public JList<File> documentsListBox;
    /**
     * The project name that BrowseProject, StartOmegaT, ViewStats and Upload use, trimmed where a
     * folder path is built from it.
     */
    public JTextField fdProject;
    public JTextArea msgArea;
    /**
     * Raw JComboBox types; the constructor fills both with the strings from languages.list.
     */
    public JComboBox srcBox;
    public JComboBox traBox;
    /**
     * The SECEM mode toggle, read by Upload and ViewStats and set by AddFile.
     */
    public JCheckBox secemOption;
    /**
     * The Open button, which AddFile disables.
     */
    public JButton runOtButton;
}
