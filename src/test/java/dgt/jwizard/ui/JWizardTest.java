/*
 * Tests the main window end to end: start-up settings, help and tool buttons, the document list,
 * SECEM, languages, and creating, browsing and opening projects. Each test drives the window
 * through the Ui helpers. It checks alerts, the message area, files under base and stubs.log,
 * whose lines show which commands were run. The main method is run in a child JVM, so a start-up
 * without a global config can be judged by its exit status.
 */
package dgt.jwizard.ui;

import static dgt.jwizard.ui.Ui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

/** The main window */
public class JWizardTest {

    /** Run in a child JVM by the test of a missing global config: answers the alert, then starts */
    public static void main(String[] args) throws Exception {
        // The alert holds up start-up, so a separate thread waits for it and prints its text to
        // standard output for the parent test to read.
        new Thread(() -> {
            try { System.out.println(alert()); } catch (Exception e) { }
        }).start();
        JWizard.main(args);
    }

    @Test(timeout = 60000)
    public void startLoadsSettingsAndUserSettings() throws Exception {
        fresh();
        // user-config.properties in the working folder supplies the project name shown in the
        // field.
        Files.write(new File("user-config.properties").toPath(), "project.name=XY-1234-56789\n".getBytes());
        // The extra pairs become global config entries. %HOME% is replaced by its environment
        // value, an unset variable stays as written, and a key starting with a semicolon is not
        // loaded.
        JWizard w = start(";skipped", "x", "paths.Videos", "%HOME%/videos", "helpButton.News", "%JWIZARD_UNSET%/News.pdf",
                "helpButton.Guide", "%JWIZARD_PRICE%/Guide.pdf");
        assertEquals("XY-1234-56789", w.fdProject.getText());
        assertEquals(System.getenv("HOME") + "/videos", w.GLOBAL_CONFIG.getProperty("paths.Videos"));
        assertEquals("%JWIZARD_UNSET%/News.pdf", w.GLOBAL_CONFIG.getProperty("helpButton.News"));
        assertEquals("a$b/Guide.pdf", w.GLOBAL_CONFIG.getProperty("helpButton.Guide"));
        assertNull(w.GLOBAL_CONFIG.getProperty(";skipped"));
        // With no saved languages, the target box shows FR.
        assertEquals("FR", w.traBox.getSelectedItem());
    }

    @Test
    public void missingGlobalConfigAlertsAndExits() throws Exception {
        File dir = new File("no-config");
        dir.mkdirs();
        // The child runs in an empty folder with the same class path and the stubs property, and
        // its combined output goes to out.txt.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dstubs=" + STUBS, "-cp",
                System.getProperty("java.class.path"), JWizardTest.class.getName()).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        // Exit status 1 shows the program stops after the alert instead of opening the window.
        assertEquals(1, p.waitFor());
        String out = read(new File(dir, "out.txt"));
        assertTrue(out, out.contains("Cannot load global config"));
    }

    @Test
    public void helpButtonsOpenTheirFileOrSayNotConfigured() throws Exception {
        // An absent property and an empty one give the same alert.
        JWizard w = fresh("helpButton.Guide", null, "helpButton.News", "");
        click(w, "Guide");
        assertEquals("Property not configured: helpButton.Guide", alert());
        click(w, "News");
        assertEquals("Property not configured: helpButton.News", alert());
        click(w, "Quick Guide");
        assertEquals("Cannot load " + new File(base, "help/QuickGuide.pdf"), alert());
    }

    @Test
    public void statsRenamesTheFirstStatsFileAndOpensIt() throws Exception {
        JWizard w = fresh();
        w.fdProject.setText("Q");
        click(w, "Stats");
        // With no stats file in project Q, the path OTStats_Q.xlsx is still passed to excel /s.
        waitUntil(() -> log().contains("excel /s " + new File(base, "projects/Q/OTStats_Q.xlsx")));
        file("projects/P/OTStats_old.xlsx", "stats");
        w.fdProject.setText("P");
        click(w, "Stats");
        File stats = new File(base, "projects/P/OTStats_P.xlsx");
        waitUntil(() -> log().contains("excel /s " + stats));
        // The existing stats file is renamed to OTStats_<project>.xlsx and keeps its content.
        assertEquals("stats", read(stats));
    }

    private static String log() {
        // Before anything has run, the log may not exist, so a read failure counts as an empty
        // log.
        try { return read(new File("stubs.log")); } catch (Exception e) { return ""; }
    }

    @Test
    public void videosListsTheFolderAndPlaysTheSelection() throws Exception {
        JWizard w = fresh();
        click(w, "Videos");
        assertEquals("Videos directory not found (" + new File(base, "videos") + ")", alert());
        File video = file("videos/demo.mp4", "");
        click(w, "Videos");
        // The videos dialog is told apart from other dialogs by the JList it holds.
        JDialog dlg = (JDialog) window(x -> x instanceof JDialog && find(x, JList.class, c -> true) != null);
        JList<?> list = find(dlg, JList.class, c -> true);
        assertEquals(1, list.getModel().getSize());
        edt(() -> list.setSelectedIndex(0));
        click(dlg, "View");
        waitUntil(() -> log().contains("vlc " + video));
        w.GLOBAL_CONFIG.remove("paths.Videos");
        click(w, "Videos");
        assertEquals("Videos directory not set !!!", alert());
    }

    @Test
    public void addDocumentsOnceTicksSecemAndNamesTheProject() throws Exception {
        JWizard w = fresh();
        // The file name XY-1234-56789_v2 should give the project name XY-1234-56789, and SECEM
        // should be ticked once a file under Sensitive is added. doc is added twice but counts
        // once.
        File doc = file("in/XY-1234-56789_v2.docx", "a"), secret = file("Sensitive/b.docx", "b");
        click(w, "Add");
        // The run button stays disabled while no project has been created.
        assertFalse(w.runOtButton.isEnabled());
        JDialog add = (JDialog) dialog("Select add method");
        click(add, "Documents");
        choose(doc, secret);
        click(add, "Documents");
        choose(doc);
        waitUntil(() -> w.documentsListBox.getModel().getSize() == 2);
        assertTrue(w.secemOption.isSelected());
        assertEquals("XY-1234-56789", w.fdProject.getText());
        assertTrue(read(new File("user-config.properties")).contains("project.name=XY-1234-56789"));
        // With the name field cleared, adding a folder names the project after the user followed
        // by a dash, and the folder counts as one entry.
        edt(() -> w.fdProject.setText(""));
        click(add, "Folder");
        choose(new File(base, "in"));
        waitUntil(() -> w.documentsListBox.getModel().getSize() == 3);
        assertTrue(w.fdProject.getText().startsWith(System.getProperty("user.name") + "-"));
        click(add, "Cancel");
    }

    @Test
    public void removeDropsTheSelectedDocuments() throws Exception {
        JWizard w = fresh();
        DefaultListModel<File> model = (DefaultListModel<File>) w.documentsListBox.getModel();
        edt(() -> {
            for (String n : new String[] { "a", "b", "c" }) model.addElement(new File(n));
            w.documentsListBox.setSelectedIndices(new int[] { 0, 2 });
        });
        click(w, "Remove");
        assertEquals(Arrays.asList(new File("b")), Arrays.asList(model.toArray()));
    }

    @Test
    public void secemOptionShowsTheFlagInBothRevisionPanels() throws Exception {
        JWizard w = fresh();
        JLabel tra = find(panel(w, "Translator"), JLabel.class, c -> "SECEM".equals(c.getText()));
        JLabel rev = find(panel(w, "Reviser"), JLabel.class, c -> "SECEM".equals(c.getText()));
        // The SECEM label in each revision panel stays hidden until the option is ticked.
        assertFalse(tra.isVisible() || rev.isVisible());
        click(w, "SECEM");
        assertTrue(tra.isVisible() && rev.isVisible());
    }

    @Test
    public void languagesAreSavedAndRestored() throws Exception {
        JWizard w = fresh();
        edt(() -> { w.srcBox.setSelectedItem("DE"); w.traBox.setSelectedItem("EN"); });
        // A language change is saved at once, and a second start reads both languages back.
        assertTrue(read(new File("user-config.properties")).contains("lang.tra=EN"));
        JWizard again = start();
        assertEquals("DE", again.srcBox.getSelectedItem());
        assertEquals("EN", again.traBox.getSelectedItem());
    }

    @Test
    public void createMakesAnOmegatProjectWithTheDocuments() throws Exception {
        JWizard w = fresh();
        // A blank name is refused. With a name, the run button, disabled beforehand, must end up
        // enabled, and both the listed file and the folder tree must land in source.
        click(panel(w, "Projects"), "Create/Update");
        assertEquals("Cannot create a 'blank' project !!!", alert());
        File doc = file("in/a.docx", "a");
        file("folder/sub/b.docx", "b");
        edt(() -> {
            w.fdProject.setText("P");
            w.runOtButton.setEnabled(false);
            ((DefaultListModel<File>) w.documentsListBox.getModel()).addElement(doc);
            ((DefaultListModel<File>) w.documentsListBox.getModel()).addElement(new File(base, "folder"));
        });
        click(panel(w, "Projects"), "Create/Update");
        File proj = new File(base, "projects/P");
        assertTrue(read(new File(proj, "omegat.project")).contains("<source_lang>EN</source_lang>"));
        assertTrue(read(new File(proj, "omegat.project")).contains("<target_lang>FR</target_lang>"));
        assertEquals("b", read(new File(proj, "source/folder/sub/b.docx")));
        assertEquals("a", read(new File(proj, "source/a.docx")));
        assertTrue(new File(proj, "omegat").isDirectory() && new File(proj, "tm").isDirectory());
        assertTrue(w.runOtButton.isEnabled());
    }

    @Test
    public void browseProjectChecksTheProjectThenOpensIt() throws Exception {
        JWizard w = fresh();
        click(panel(w, "Projects"), "Browse");
        assertEquals("Cannot browse a 'blank' project !!!", alert());
        w.fdProject.setText("P");
        click(panel(w, "Projects"), "Browse");
        assertEquals("Project 'P' does not exist yet !!!", alert());
        new File(base, "projects/P").mkdirs();
        click(panel(w, "Projects"), "Browse");
        // Once the checks pass, the message area shows the browsing notice even though opening the
        // folder then fails.
        assertEquals("Cannot access to " + new File(base, "projects/P"), alert());
        assertEquals("Browsing project \"P\" ...", w.msgArea.getText());
    }

    @Test
    public void openRunsOmegatOnceAtATime() throws Exception {
        File omegat = new File("omegat-standin");
        // The script writes its arguments to omegat.args and sleeps two seconds, which leaves time
        // for a second Open while it runs.
        Files.write(omegat.toPath(), "#!/bin/sh\necho \"$@\" > omegat.args\nsleep 2\n".getBytes());
        omegat.setExecutable(true);
        JWizard w = fresh("exe.omegat", omegat.getAbsolutePath());
        click(w, "Open");
        assertEquals("Cannot OPEN a 'blank' project !!!", alert());
        w.fdProject.setText("P");
        click(w, "Open");
        assertEquals("Project P does not exist yet !!!", alert());
        file("projects/P/source/a.txt", "a");
        click(w, "Open");
        assertEquals("File 'omegat.project' does not exist: Create or Update before !!!", alert());
        file("projects/P/omegat.project", "<omegat/>");
        click(w, "Open");
        // OmegaT.sock exists while the program runs, and a second Open during that time is
        // refused.
        waitUntil(() -> new File("OmegaT.sock").exists());
        click(w, "Open");
        assertEquals("OmegaT is running : close it before opening another project ...", alert());
        waitUntil(() -> !new File("OmegaT.sock").exists());
        // The program gets the project folder as its only argument.
        assertEquals(new File(base, "projects/P") + "\n", read(new File("omegat.args")));
    }
}
