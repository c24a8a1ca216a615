/*
 * Tests the Euramis/Tradesk send window through its buttons, its finalize list and the files it
 * leaves under base. Each test gets a main window from fresh() or start() and opens the send
 * window with Send. It then checks the list, the alerts, the message area and the copied files.
 * The server test starts TradeskServer in a child process and records it in servers, so
 * stopServers ends it after each test.
 */
package dgt.jwizard.ui;

import static dgt.jwizard.ui.Ui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/** The Euramis/Tradesk window */
public class EuramisTest {

    private final List<Process> servers = new ArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(Process::destroy);
    }

    private static EuramisWindow send(JWizard w) throws Exception {
        click(panel(w, "Euramis/Tradesk"), "Send");
        // The click does not return the window it opens, so the window is looked up by type among
        // the open windows.
        return (EuramisWindow) window(x -> x instanceof EuramisWindow);
    }

    private static List<Object> list(EuramisWindow e) {
        return Arrays.asList(((DefaultListModel<?>) e.finalizeListBox.getModel()).toArray());
    }

    @Test
    public void sendIsRefusedForSecemAndBlankNameElseListsTheTargetFiles() throws Exception {
        JWizard w = fresh();
        click(panel(w, "Euramis/Tradesk"), "Send");
        assertEquals("Cannot send a 'blank' project !!!", alert());
        w.fdProject.setText("P");
        // SECEM is a toggle: this click sets the flag that blocks sending, and the next click
        // clears it.
        click(w, "SECEM");
        click(panel(w, "Euramis/Tradesk"), "Send");
        assertEquals("You are translating a SECEM project!!!", alert());
        click(w, "SECEM");
        // A file in the project's target folder is what the send window lists. The test then
        // checks that opening that window empties the main document list.
        File doc = file("projects/P/target/a.docx", "a");
        ((DefaultListModel<File>) w.documentsListBox.getModel()).addElement(doc);
        assertEquals(Arrays.asList(doc), list(send(w)));
        assertEquals(0, w.documentsListBox.getModel().getSize());
    }

    @Test
    public void filesListAddRemoveAndClear() throws Exception {
        JWizard w = fresh();
        File a = file("projects/P/target/a.docx", "a"), b = file("projects/P/target/b.docx", "b");
        w.fdProject.setText("P");
        EuramisWindow e = send(w);
        click(e, "Clear");
        assertTrue(list(e).isEmpty());
        click(e, "Add");
        // Add starts its chooser in the target folder. Choosing a again with b does not duplicate
        // a, and the empty choose() adds nothing, so the list settles at two. Removing the first
        // entry then leaves only b.
        assertEquals(a.getParentFile(), choose(a));
        choose(b, a);
        choose();
        waitUntil(() -> list(e).size() == 2);
        edt(() -> e.finalizeListBox.setSelectedIndex(0));
        click(e, "Remove");
        assertEquals(Arrays.asList(b), list(e));
    }

    @Test
    public void toEuramisCopiesToAlignmentAndDossiersThenMovesToSent() throws Exception {
        JWizard w = fresh();
        file("projects/P/Euramis/shpo-2012-00445-01-00-EN-FRA-00.tmx", "t1");
        file("projects/P/Euramis/other.tmx", "t2");
        // The destination folders exist beforehand. A file named after a dossier reference goes to
        // that dossier's pret and final folders, and any other file goes to the plain pret and
        // final folders.
        for (String dir : new String[] { "euramis", "dossiers/shpo/shpo-2012-00445/pret", "dossiers/shpo/shpo-2012-00445/final", "dossiers/pret", "dossiers/final" })
            new File(base, dir).mkdirs();
        w.fdProject.setText("P");
        click(send(w), "To Euramis");
        String user = System.getProperty("user.name").toUpperCase();
        // Example from the expected names: shpo-2012-00445-01-00-EN-FRA-00.tmx becomes
        // SAVE_<USER>_shpo-2012-004450100-EN-FR-EXP.tmx in euramis, and ...-EN-FRA-00-EN-FR.tmx in
        // the dossier folders. other.tmx only gains the SAVE_<USER>_ prefix.
        assertEquals("t1", read(new File(base, "euramis/SAVE_" + user + "_shpo-2012-004450100-EN-FR-EXP.tmx")));
        assertEquals("t1", read(new File(base, "dossiers/shpo/shpo-2012-00445/pret/shpo-2012-00445-01-00-EN-FRA-00-EN-FR.tmx")));
        assertEquals("t1", read(new File(base, "dossiers/shpo/shpo-2012-00445/final/shpo-2012-00445-01-00-EN-FRA-00-EN-FR.tmx")));
        assertEquals("t2", read(new File(base, "euramis/SAVE_" + user + "_other.tmx")));
        assertEquals("t2", read(new File(base, "dossiers/pret/other.tmx")));
        assertEquals("t2", read(new File(base, "dossiers/final/other.tmx")));
        // Both sources end up in a sent subfolder of the project's Euramis folder.
        assertEquals(2, new File(base, "projects/P/Euramis/sent").list().length);
        assertEquals("2 file(s) sent to Euramis", w.msgArea.getText());
    }

    @Test
    public void toTradeskByFileAddsThenReplacesOnlyOnYes() throws Exception {
        JWizard w = fresh("Tradesk.method", "file");
        File doc = file("projects/P/target/shpo-2012-00445-10-00-RO-RE-00.xlsx", "v1");
        File sent = new File(base, "tradesk/shpo-2012-00445/" + doc.getName());
        w.fdProject.setText("P");
        EuramisWindow e = send(w);
        click(e, "To TRAdesk");
        assertEquals("v1", read(sent));
        file("projects/P/target/" + doc.getName(), "v2");
        click(e, "To TRAdesk");
        // Sending a file that is already there asks first: No keeps the old copy and Yes replaces
        // it.
        answer("Ext: Send to TRADESK", JOptionPane.NO_OPTION);
        assertEquals("v1", read(sent));
        click(e, "To TRAdesk");
        answer("Ext: Send to TRADESK", JOptionPane.YES_OPTION);
        waitUntil(() -> w.msgArea.getText().equals(doc.getName() + " has been replaced into TRADESK"));
        assertEquals("v2", read(sent));
    }

    @Test
    public void toTradeskByServerAddsThenFindsAndReplaces() throws Exception {
        fresh();
        File store = new File(base, "tradesk-store");
        // The server keeps dossiers under tradesk-store and is given the credentials u and p. With
        // http.secure true they are sent, while turning it off at the end makes the call fail with
        // HTTP 401.
        int port = server(servers, "TradeskServer.java", store.getPath(), "u", "p");
        JWizard w = start("Tradesk.method", "server", "http.secure", "true", "http.CATproxy.url", "http://localhost:" + port + "/tradesk",
                "http.CATproxy.user", "u", "http.CATproxy.pass", "p");
        File doc = file("projects/P/target/shbm-2008-03001-00-00-FR-CU-00.docx", "v1");
        w.fdProject.setText("P");
        EuramisWindow e = send(w);
        click(e, "To TRAdesk");
        waitUntil(() -> store.list().length == 1);
        File dir = store.listFiles()[0];
        assertEquals("v1", read(new File(dir, doc.getName())));
        file("projects/P/target/" + doc.getName(), "v2");
        click(e, "To TRAdesk");
        answer("Ext: Send to TRADESK", JOptionPane.YES_OPTION);
        waitUntil(() -> w.msgArea.getText().startsWith("Replacing"));
        assertEquals("v2", read(new File(dir, doc.getName())));
        assertEquals(1, store.list().length);
        // notes.docx has no dossier reference, so once the prompt for the file already sent is
        // answered No, it is refused with an alert.
        edt(() -> ((DefaultListModel<File>) e.finalizeListBox.getModel()).addElement(new File("notes.docx")));
        click(e, "To TRAdesk");
        answer("Ext: Send to TRADESK", JOptionPane.NO_OPTION);
        assertEquals("Not a valid Tradesk dossier name: notes.docx", alert());
        w.GLOBAL_CONFIG.setProperty("http.secure", "false");
        click(send(w), "To TRAdesk");
        assertTrue(alert().startsWith("HTTP 401"));
    }
}
