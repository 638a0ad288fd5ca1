package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.Prefs;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartFrame;
import org.jfree.chart.JFreeChart;

/**
 * Shared helpers: icons shipped with the plug-in, messages to the ImageJ status bar and log (and
 * to the log tab of the open TrackJ and main windows), the escape flag that stops long runs, the
 * default settings file, and the colours of the look.
 */
public class MJ {

    /**
     * The settings file the main window and MicrobeJ_r read when no other one is given.
     */
    public static final String INI_PATH = Prefs.getPrefsDir() + File.separator + "MicrobeJ.ini";
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    public static final Color BACKGROUND = new Color(238, 238, 238);
    public static final Color BORDER = new Color(160, 160, 160);
    public static final Color BORDER_RAISED = new Color(90, 140, 200);
    private static final String ICON_FOLDER = "/iu/ducret/MicrobeJ/";
    /**
     * Also caches the blank icon of a missing resource, so the resource is not looked up again.
     */
    private static final HashMap<String, ImageIcon> ICONS = new HashMap<>();
    private static TrackJ trackJ;
    private static MicrobeJPanel microbeJ;
    private static boolean log = true;
    /**
     * Volatile because it is set from the interface and read by a running analysis on another
     * thread.
     */
    private static volatile boolean escape;

    private MJ() {
    }

    // <editor-fold desc="icons">
    /**
     * The icon shipped as name.png beside the classes; a blank 16x16 icon when there is none.
     */
    public static ImageIcon getIcon(String name) {
        synchronized (ICONS) {
            ImageIcon icon = ICONS.get(name);
            if (icon == null) {
                URL url = MJ.class.getResource(ICON_FOLDER + name + ".png");
                icon = url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
                ICONS.put(name, icon);
            }
            return icon;
        }
    }

    /**
     * The small icon of the kind of a value, shown beside it in the column menus.
     */
    public static Icon getTypeIcon(Object value) {
        String type;
        if (value instanceof Boolean) {
            type = "type_boolean";
        } else if (value instanceof Number) {
            type = "type_number";
        } else if (value instanceof Color) {
            type = "type_color";
        } else if (value instanceof String) {
            type = "type_text";
        } else if (value instanceof Headable || value instanceof Property) {
            type = "type_object";
        } else if (value != null && value.getClass().isArray()) {
            type = "type_array";
        } else {
            type = "type_mini";
        }
        return getIcon(type);
    }

    public static ImageIcon getLoadingIcon() {
        return getIcon("loading");
    }
    // </editor-fold>

    // <editor-fold desc="messages">
    public static boolean isDevMode() {
        return IJ.debugMode;
    }

    /**
     * Switches the copy of messages to the ImageJ log on or off (errors are always logged).
     */
    public static void initLog(boolean active) {
        log = active;
    }

    /**
     * Records the open TrackJ window (null when it closes): it receives the messages and the
     * loading state.
     */
    public static void initTrackJ(TrackJ frame) {
        trackJ = frame;
    }

    /**
     * Records the panel of the open main window (null when it closes): it receives the messages.
     */
    public static void initMicrobeJ(MicrobeJPanel panel) {
        microbeJ = panel;
    }

    public static void showStatus(String message) {
        IJ.showStatus(message);
    }

    public static void showWarning(String message) {
        IJ.showStatus(message);
        // Empty or null warnings still reach the status bar and the log tabs, but not the ImageJ
        // log.
        if (log && message != null && !message.isEmpty()) {
            IJ.log("MicrobeJ warning: " + message);
        }
        addStatus(new Status(message, Status.WARNING));
    }

    public static void showError(String message) {
        IJ.showStatus(message);
        // Errors go to the log even when initLog(false) was called.
        IJ.log("MicrobeJ error: " + message);
        addStatus(new Status(message, Status.ERROR));
    }

    private static void addStatus(Status status) {
        // Read once into a local, so a window closing between the null check and the call cannot
        // clear the field under it.
        TrackJ frame = trackJ;
        if (frame != null) {
            frame.addStatus(status);
        }
        MicrobeJPanel panel = microbeJ;
        if (panel != null) {
            panel.addStatus(status);
        }
    }

    /**
     * Shows or hides the busy sign of the TrackJ window; without one, the status bar says so.
     */
    public static void loadingState(boolean loading) {
        TrackJ frame = trackJ;
        if (frame != null) {
            frame.setLoadingState(loading);
        } else {
            IJ.showStatus(loading ? "Loading..." : "");
        }
    }

    /**
     * In dev mode, shows an intermediate chart or panel of an analysis (or logs any other item).
     */
    public static void addDebugItems(Object item) {
        if (!isDevMode() || item == null) {
            return;
        }
        if (item instanceof JFreeChart) {
            ChartFrame frame = new ChartFrame("Debug", (JFreeChart) item);
            frame.pack();
            frame.setVisible(true);
        } else if (item instanceof Component) {
            JFrame frame = new JFrame("Debug");
            frame.add((Component) item);
            frame.pack();
            frame.setVisible(true);
        } else {
            IJ.log("MicrobeJ debug: " + item);
        }
    }

    public static String d2s(double value) {
        return IJ.d2s(value, 3, 9);
    }
    // </editor-fold>

    // <editor-fold desc="escape and memory">
    /**
     * Asks the running analysis to stop at its next check.
     */
    public static void setEscape() {
        escape = true;
    }

    /**
     * True once after setEscape or the ImageJ escape key; reading it clears both.
     */
    public static boolean escapePressed() {
        // Consumes the request: a second call returns false until escape is pressed again.
        if (escape || IJ.escapePressed()) {
            escape = false;
            IJ.resetEscape();
            return true;
        }
        return false;
    }

    public static void clearMemory() {
        System.gc();
        IJ.showStatus(IJ.freeMemory());
    }
    // </editor-fold>

    // <editor-fold desc="look">
    public static void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            showError("MJ.setLookAndFeel: " + e);
        }
    }

    /**
     * Asks for a file (to save to or to open), with the given extensions; the extension of the
     * chosen filter is added to a new file name that has none of them. Returns "" when cancelled.
     */
    public static String showFileChooser(String title, String defaultPath, String[] extensions) {
        // defaultPath must not be null; an empty one opens the default folder.
        JFileChooser chooser = new JFileChooser(defaultPath.isEmpty() ? null : new File(defaultPath));
        chooser.setDialogTitle(title);
        for (String ext : extensions) {
            chooser.addChoosableFileFilter(new FileNameExtensionFilter(title + " (*." + ext + ")", ext));
        }
        // Index 0 is the chooser's own "All Files" filter, so this selects the first given
        // extension; extensions must not be empty.
        chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
        if (chooser.showDialog(IJ.getInstance(), "OK") != JFileChooser.APPROVE_OPTION) {
            return "";
        }
        String path = chooser.getSelectedFile().getPath();
        // An existing file is returned as is, whatever its extension.
        boolean known = new File(path).exists();
        for (String e : extensions) {
            known |= path.toLowerCase().endsWith("." + e);
        }
        if (known) {
            return path;
        }
        FileFilter filter = chooser.getFileFilter();
        // Example: "data" with the csv filter chosen becomes "data.csv". With "All Files" chosen,
        // the first extension is used.
        return path + "." + (filter instanceof FileNameExtensionFilter ? ((FileNameExtensionFilter) filter).getExtensions()[0] : extensions[0]);
    }
    // </editor-fold>
}
