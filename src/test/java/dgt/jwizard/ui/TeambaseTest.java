/*
 * Checks the TeambaseWindow of project P, pair EN to FR, against a MemrestServer.java process
 * whose memories are plain folders in a temporary store. The tests cover listing, connecting,
 * read/write mode, disconnecting and deleting. Every test first calls open, which sets store, w
 * and, through fresh, Ui.base; tm, file and the clicks on w rely on these. A linked memory is
 * checked through the properties file the window keeps for it under projects/P/tm.
 */
package dgt.jwizard.ui;

import static dgt.jwizard.ui.Ui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** The TeamBase window against the memrest replacement */
public class TeambaseTest {

    /**
     * Each server process a test starts; stopServer destroys them after every test, so none
     * outlives its test.
     */
    private final List<Process> servers = new ArrayList<>();
    /**
     * Folder the server keeps memories in, as pair/name subfolders such as EN-FR/legal.
     */
    private File store;
    private JWizard w;

    @After
    public void stopServer() {
        servers.forEach(Process::destroy);
    }

    /** The TeamBase window of project P, EN to FR, with these owned memories and these memories on a new server */
    private TeambaseWindow open(String owned, String... memories) throws Exception {
        // A new store per call inside the working directory, so tests never see each other's
        // memories.
        store = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "memrest").toFile();
        // An argument such as EN-FR/legal becomes a folder, which the server counts as an existing
        // memory of that pair.
        for (String m : memories) new File(store, m).mkdirs();
        int port = server(servers, "MemrestServer.java", store.getPath());
        w = fresh("teambase.memrest.server", "http://localhost:" + port + "/memrest");
        new File(base, "projects/P/tm").mkdirs();
        // Null leaves ownedMemories unset; the delete test passes gone so that memory appears in
        // the owned list.
        if (owned != null) w.PERSO_CONFIG.setProperty("ownedMemories", owned);
        w.fdProject.setText("P");
        click(panel(w, "Projects"), "TeamBase");
        return (TeambaseWindow) window(x -> x instanceof TeambaseWindow);
    }

    /**
     * Lists, fields and buttons are told apart only by x coordinate (3, 5, 209, 353, 559, 703), so
     * a layout change breaks these lookups; the first depth-first match wins.
     */
    private static <T extends java.awt.Component> T at(TeambaseWindow t, Class<T> type, int x) {
        return find(t, type, c -> c.getX() == x);
    }

    /**
     * legal gives projects/P/tm/legal-EN-FR.properties; with no file the Properties stay empty and
     * getProperty gives null.
     */
    private static Properties tm(String name) throws Exception {
        Properties p = new Properties();
        File f = new File(base, "projects/P/tm/" + name + "-EN-FR.properties");
        if (f.exists()) p.load(new java.io.StringReader(read(f)));
        return p;
    }

    @Test
    public void listsTheSharedMemoriesOfThePair() throws Exception {
        TeambaseWindow t = open(null, "EN-FR/legal", "EN-FR/tech", "DE-EN/other");
        // Compared as sets since the server lists folders in no fixed order; DE-EN/other belongs
        // to another pair and must be absent.
        assertEquals(new HashSet<>(Arrays.asList("legal", "tech")),
                new HashSet<>(Arrays.asList(((DefaultListModel<?>) at(t, JList.class, 3).getModel()).toArray())));
    }

    @Test
    public void connectCreatesAnUnknownMemoryAndFollowsTheMode() throws Exception {
        TeambaseWindow t = open(null, "EN-FR/legal");
        edt(() -> at(t, JTextField.class, 5).setText("newmem"));
        click(t, "Connect To Shared");
        // An unknown name is created on the server before it is linked, and the new link defaults
        // to update=true.
        assertTrue(new File(store, "EN-FR/newmem").isDirectory());
        assertEquals("newmem", tm("newmem").getProperty("name"));
        assertEquals("true", tm("newmem").getProperty("update"));
        // The mode button toggles to Read, so the next connection, to the existing legal, is
        // written with update=false.
        click(t, "Read/Write");
        assertEquals("Read", at(t, AbstractButton.class, 209).getText());
        edt(() -> at(t, JTextField.class, 5).setText("legal"));
        click(t, "Connect To Shared");
        assertEquals("false", tm("legal").getProperty("update"));
        // Only newmem, which this window created, is recorded as owned; Properties.store ends
        // lines with the platform separator.
        assertTrue(read(new File("user-config.properties")).contains("ownedMemories=newmem" + System.lineSeparator()));
    }

    @Test
    public void linkedMemoryModeButtonFlipsUpdate() throws Exception {
        TeambaseWindow t = open(null);
        file("projects/P/tm/legal-EN-FR.properties", "name=legal\nupdate=true\n");
        // The link file was written after the first window opened, so a second window is opened to
        // read it and told apart from t.
        click(panel(w, "Projects"), "TeamBase");
        TeambaseWindow t2 = (TeambaseWindow) window(x -> x instanceof TeambaseWindow && x != t);
        JList<?> linked = at(t2, JList.class, 353);
        assertEquals(Arrays.asList("legal"), Arrays.asList(((DefaultListModel<?>) linked.getModel()).toArray()));
        edt(() -> linked.setSelectedIndex(0));
        AbstractButton mode = at(t2, AbstractButton.class, 559);
        click(mode);
        assertEquals("Read", mode.getText());
        assertEquals("false", tm("legal").getProperty("update"));
        click(mode);
        assertEquals("true", tm("legal").getProperty("update"));
        click(t2, "Disconnect From Shared");
        assertFalse(new File(base, "projects/P/tm/legal-EN-FR.properties").exists());
        assertEquals("Disconnected from TeamBase memory legal", w.msgArea.getText());
    }

    @Test
    public void deleteDropsTheMemoryThenDisconnectsOrShowsTheCause() throws Exception {
        TeambaseWindow t = open("gone", "EN-FR/gone");
        file("projects/P/tm/gone-EN-FR.properties", "name=gone\n");
        JList<?> owned = at(t, JList.class, 703);
        edt(() -> owned.setSelectedIndex(0));
        click(t, "Delete shared memory");
        assertFalse(new File(store, "EN-FR/gone").exists());
        assertFalse(new File(base, "projects/P/tm/gone-EN-FR.properties").exists());
        // The memory is already gone from the server, so the second delete fails and the alert
        // shows the cause taken from the server's reply.
        click(t, "Delete shared memory");
        assertEquals("no memory gone", alert());
    }
}
