/*
 * Tests the Translator and Reviser revision panels: sending a project for revision, fetching one
 * and sending a revised one back. Each test lays out folders under base, clicks through the Ui
 * helpers, and checks results on disk, in alerts and in the message area.
 */
package dgt.jwizard.ui;

import static dgt.jwizard.ui.Ui.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;

import org.junit.Test;

/** The revision panel */
public class RevisionTest {

    /**
     * The revision copy is named <project>_For-Revision-<user>, so the expected paths depend on
     * the login name.
     */
    private static final String USER = System.getProperty("user.name");

    @Test
    public void translatorSendMirrorsTheProjectUnderItsNameAndFillsItsDraft() throws Exception {
        JWizard w = fresh();
        file("projects/P/omegat.project", "<omegat/>");
        file("projects/P/target/doc.docx", "d");
        file("projects/P/omegat/project_save.tmx", "<tmx/>");
        file("projects/P/omegat/last_entry.properties", "x");
        // Another translator's project waiting for revision must be left untouched.
        File waiting = file("to-revise/Q_For-Revision-colleag/omegat.project", "<omegat/>");
        File dest = new File(base, "to-revise/P_For-Revision-" + USER);
        // A stale file in the destination checks that the copy mirrors the project and drops what
        // the project lacks.
        file("to-revise/P_For-Revision-" + USER + "/old.txt", "removed by the mirror");
        w.fdProject.setText("P");
        click(panel(w, "Translator"), "Send");
        Window dlg = window(x -> x instanceof JDialog && find(x, JList.class, c -> true) != null);
        click(dlg, "Send");
        waitUntil(() -> !dlg.isShowing());
        assertTrue(waiting.exists());
        // project_save.tmx is exported as doc.tmx, after the target document. The copy then holds
        // it in tm/auto/draft and in export-omegat/processed.
        assertEquals("<tmx/>", read(new File(base, "projects/P/export-omegat/doc.tmx")));
        assertEquals("<tmx/>", read(new File(dest, "tm/auto/draft/doc.tmx")));
        assertTrue(new File(dest, "export-omegat/processed/doc.tmx").exists());
        assertTrue(new File(dest, "omegat.project").exists() && new File(dest, "omegat/project_save.tmx").exists());
        // last_entry.properties is not carried into the copy.
        assertFalse(new File(dest, "omegat/last_entry.properties").exists() || new File(dest, "old.txt").exists());
        assertEquals("Project P_For-Revision-" + USER + " for Revision sent ...", w.msgArea.getText());
    }

    @Test
    public void translatorSendStopsOnAnIncompleteProject() throws Exception {
        JWizard w = fresh();
        w.fdProject.setText("P");
        click(panel(w, "Translator"), "Send");
        // The checks run in order: omegat.project, the omegat folder, files in target, then
        // project_save.tmx. Each step of the test supplies one missing piece to reach the next
        // alert.
        assertEquals("Cannot send for Revision the opened P project!", alert());
        file("projects/P/omegat.project", "<omegat/>");
        click(panel(w, "Translator"), "Send");
        assertEquals("Omegat_save not found!", alert());
        new File(base, "projects/P/omegat").mkdirs();
        new File(base, "projects/P/target").mkdirs();
        click(panel(w, "Translator"), "Send");
        assertEquals("No Target Files", alert());
        file("projects/P/target/doc.docx", "d");
        click(panel(w, "Translator"), "Send");
        assertEquals("project_save.tmx do not exist, you have never saved your project", alert());
    }

    @Test
    public void getCopiesAProjectUnderTheProjectName() throws Exception {
        JWizard w = fresh();
        file("revised/R/omegat.project", "<omegat/>");
        file("revised/R/target/a.docx", "a");
        w.fdProject.setText("P");
        click(panel(w, "Translator"), "Get");
        // Get starts its chooser in revised for the Translator panel and in to-revise for the
        // Reviser panel. It copies the chosen project under the name in the field.
        assertEquals(new File(base, "revised"), choose(new File(base, "revised/R")));
        waitUntil(() -> new File(base, "projects/P/target/a.docx").exists());
        assertEquals("Now you can open the Project P", w.msgArea.getText());
        File notProject = file("to-revise/X/a.docx", "a").getParentFile();
        click(panel(w, "Reviser"), "Get");
        assertEquals(new File(base, "to-revise"), choose(notProject));
        // The chosen folder holds no omegat.project and is refused.
        assertEquals(notProject + " is not a valid OmegaT Project !", alert());
    }

    @Test
    public void reviserSendCopiesTheFieldsProjectUnderTheOfferedName() throws Exception {
        JWizard w = fresh();
        file("projects/P_For-Revision-abc1234/omegat.project", "<omegat/>");
        new File(base, "revised").mkdirs();
        w.fdProject.setText("P_For-Revision-abc1234");
        click(panel(w, "Reviser"), "Send");
        // The offered name is P_Revised-<user>, and answering the input with null must open no
        // folder chooser.
        assertEquals("P_Revised-" + USER, answer("Input", null));
        // An empty task on the event thread lets pending events run before the windows are
        // checked.
        edt(() -> { });
        for (Window x : Window.getWindows()) assertFalse(x.isShowing() && find(x, JFileChooser.class, c -> true) != null);
        click(panel(w, "Reviser"), "Send");
        String name = answer("Input", "P_Revised-" + USER);
        assertEquals(new File(base, "revised"), choose(new File(base, "revised")));
        waitUntil(() -> new File(base, "revised/" + name + "/omegat.project").exists());
    }

    @Test
    public void browseOpensTheRevisionFolders() throws Exception {
        JWizard w = fresh();
        click(panel(w, "Translator"), "Browse");
        assertEquals("Cannot access to " + new File(base, "to-revise"), alert());
        click(panel(w, "Reviser"), "Browse");
        assertEquals("Cannot access to " + new File(base, "revised"), alert());
    }
}
