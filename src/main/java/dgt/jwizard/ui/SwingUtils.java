/*
 * Static helpers shared by the windows: reading the build version, creating buttons with
 * mnemonics, removing selected list entries and copying folder trees. None of them keeps state.
 * The button and list helpers change Swing components, so Swing's rule of calling them on the
 * event thread applies.
 */
package dgt.jwizard.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;

import org.openide.awt.Mnemonics;

/**
 * Helpers shared by the wizard windows.
 */
public class SwingUtils {

    /**
     * The program's version, as pom.xml states it (jwizard.properties is filtered by Maven).
     */
    public static String version() {
        Properties prop = new Properties();
        // A missing resource makes load fail on a null stream; that failure is swallowed like an
        // unreadable file, and the default is returned.
        try (InputStream in = SwingUtils.class.getResourceAsStream("/jwizard.properties")) {
            prop.load(in);
        } catch (Exception e) {
        }
        return prop.getProperty("version", "");
    }

    /**
     * Create a button, the "&" of its label marking its mnemonic, and add it to the container.
     *
     * @param background the background colour, or null to keep the default one
     */
    public static JButton createButton(Container parent, String label, String tooltip, Rectangle bounds, Color background, ActionListener listener) {
        JButton btn = new JButton();
        Mnemonics.setLocalizedText(btn, label);
        btn.setToolTipText(tooltip);
        btn.setBounds(bounds);
        if (background != null) btn.setBackground(background);
        btn.addActionListener(listener);
        parent.add(btn);
        return btn;
    }

    /**
     * Remove the selected entries of a list
     */
    public static void RemoveFromJList(Component parent, JList<?> list) {
        // The cast requires the list to be backed by a DefaultListModel. With nothing selected,
        // the loop does nothing.
        DefaultListModel<?> model = (DefaultListModel<?>) list.getModel();
        // Example: with indices 0 and 2 of a, b, c selected, index 2 is removed first, then 0,
        // leaving b.
        int[] selected = list.getSelectedIndices();
        // from the last one, so that the indices of the others stay valid
        for (int i = selected.length - 1; i >= 0; i--) model.remove(selected[i]);
    }

    /**
     * Copy a folder tree; files already in the destination are replaced.
     */
    public static void copyDirectory(File src, File dst) throws IOException {
        Path from = src.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Each walked path is placed under dst by its path relative to src, and src itself
                // relativizes to empty, giving dst. Files.walk visits a folder before its
                // contents, so each target folder exists before files are copied into it.
                Path to = dst.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
