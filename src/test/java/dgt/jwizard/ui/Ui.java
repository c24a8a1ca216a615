/*
 * Helpers that let UI tests run the real wizard: fresh and start write a global config and launch
 * JWizard.main, server starts a stubs source file as a separate Java process, and the rest find
 * and drive Swing components. fresh sets the static base that file and the tests resolve paths
 * against, so it must run first. Everything touching components goes through the event dispatch
 * thread via edt. window, dialog, answer and choose poll through waitUntil, so a test can wait for
 * windows that later events show.
 */
package dgt.jwizard.ui;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/** Drives the wizard's real windows; the tests run in target/work. */
class Ui {
    /**
     * Needs the stubs system property; without it new File(null) throws and the class cannot load.
     */
    static final File STUBS = new File(System.getProperty("stubs"));
    static File base;

    /** A new folder for the settings' paths, no user settings, then start */
    static JWizard fresh(String... settings) throws Exception {
        base = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "t").toFile();
        // Removes state an earlier test left in the working directory, so every run starts without
        // user settings.
        for (String f : new String[] { "user-config.properties", "OmegaT.sock", "stubs.log" }) new File(f).delete();
        return start(settings);
    }

    /** The repo's global-config.properties with its folders under base, changed by key-value pairs (null unsets), then JWizard.main */
    static JWizard start(String... settings) throws Exception {
        // Disposes the previous run's windows so the window lookup below finds the new JWizard.
        for (Window w : Window.getWindows()) edt(w::dispose);
        // Moves the config's home folder under base and makes values starting with stubs/ point
        // into STUBS.
        String text = read(new File(STUBS, "../global-config.properties")).replace("%HOME%/jwizard", base.getPath())
                .replace("=stubs/", "=" + STUBS + "/");
        Properties p = new Properties();
        p.load(new StringReader(text));
        // Settings come as key, value pairs; a null value removes the key, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2)
            if (settings[i + 1] == null) p.remove(settings[i]); else p.setProperty(settings[i], settings[i + 1]);
        try (OutputStream out = new FileOutputStream("global-config.properties")) {
            p.store(out, null);
        }
        edt(() -> JWizard.main(new String[0]));
        return (JWizard) window(w -> w instanceof JWizard);
    }

    /** Starts a server of stubs/ on a free port of localhost as the README says; gives its port */
    static int server(java.util.List<Process> started, String source, String... args) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so the server process can
        // bind it.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs the source file directly with this JVM's java launcher, passing the port first,
        // then args.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), new File(STUBS, source).getPath(), "" + port));
        cmd.addAll(java.util.Arrays.asList(args));
        // inheritIO shows the server's output with the test output; the caller's list holds the
        // process so it can be destroyed later.
        started.add(new ProcessBuilder(cmd).inheritIO().start());
        // Retries a connection every 100 ms; once 30 s have passed, the last connection error is
        // thrown.
        for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
            try (java.net.Socket s = new java.net.Socket("localhost", port)) {
                return port;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    static File file(String path, String content) throws Exception {
        File f = new File(base, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        // A missing file reads as an empty string instead of throwing.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), UTF_8) : "";
    }

    static void edt(Runnable r) throws Exception {
        // invokeAndWait throws an Error when called on the event thread, so the runnable then runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeAndWait(r);
    }

    static void click(Container root, String text) throws Exception {
        // Matches the exact button text; with no match b is null and click(b) throws
        // NullPointerException.
        click(find(root, AbstractButton.class, c -> text.equals(c.getText())));
    }

    static void click(AbstractButton b) throws Exception {
        // doClick is posted rather than waited on; if it opens a modal dialog, the empty task
        // still runs in that dialog's event loop, so click returns and the test can answer the
        // dialog. Otherwise the click's handlers have finished when click returns.
        SwingUtilities.invokeLater(b::doClick);
        edt(() -> { });
    }

    /** Waits for the condition, read on the event thread once the events before it are done */
    static void waitUntil(BooleanSupplier done) throws Exception {
        boolean[] ok = new boolean[1];
        // Every 50 ms for up to 20 s; the condition is checked before the deadline, so one that
        // turns true late still passes.
        for (long end = System.currentTimeMillis() + 20000; !ok[0]; Thread.sleep(50)) {
            edt(() -> ok[0] = done.getAsBoolean());
            if (!ok[0] && System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /**
     * Depth-first in component order, a container before its children; owned windows are not
     * searched.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) return type.cast(c);
            T found = c instanceof Container ? find((Container) c, type, p) : null;
            if (found != null) return found;
        }
        return null;
    }

    static JComponent panel(Container root, String title) {
        return find(root, JComponent.class, c -> c.getBorder() instanceof TitledBorder && title.equals(((TitledBorder) c.getBorder()).getTitle()));
    }

    static Window window(Predicate<Window> p) throws Exception {
        Window[] found = new Window[1];
        waitUntil(() -> {
            // Among several matching windows in one poll, the last one listed is kept.
            for (Window w : Window.getWindows()) if (w.isShowing() && p.test(w)) found[0] = w;
            return found[0] != null;
        });
        return found[0];
    }

    static Window dialog(String title) throws Exception {
        return window(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()));
    }

    /** Answers the option pane titled title; gives its message, or an input's proposed value */
    static String answer(String title, Object value) throws Exception {
        // Waits for the titled dialog to contain a JOptionPane, since the dialog can appear before
        // its content.
        JOptionPane pane = find(window(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle())
                && find(w, JOptionPane.class, c -> true) != null), JOptionPane.class, c -> true);
        // For an input pane this is its proposed value, otherwise the message; String.valueOf
        // turns null into "null".
        String shown = String.valueOf(pane.getWantsInput() ? pane.getInitialSelectionValue() : pane.getMessage());
        edt(() -> {
            if (pane.getWantsInput()) pane.setInputValue(value);
            // Setting the value closes the option pane's dialog; an input pane gets value as its
            // input and is confirmed with OK_OPTION.
            pane.setValue(pane.getWantsInput() ? JOptionPane.OK_OPTION : value);
        });
        return shown;
    }

    static String alert() throws Exception {
        return answer("alert", JOptionPane.OK_OPTION);
    }

    /** Picks the files in the file chooser that is shown, or cancels it when none are given; gives the folder it opened in */
    static File choose(File... files) throws Exception {
        JFileChooser fc = find(window(w -> find(w, JFileChooser.class, c -> true) != null), JFileChooser.class, c -> true);
        // Read before any selection, so it is the folder the chooser opened in.
        File opened = fc.getCurrentDirectory();
        edt(() -> {
            if (files.length == 0) fc.cancelSelection();
            else {
                // Without multi-selection only the first given file is picked.
                if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(files); else fc.setSelectedFile(files[0]);
                fc.approveSelection();
            }
        });
        return opened;
    }
}
