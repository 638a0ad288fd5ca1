/*
 * Base view panel that ties a Result to a Property of display settings and lets those settings
 * outlive the window, through serialization, XML, drag-and-drop and file drops. A panel sits
 * either alone in a JFrame or nested under a parent panel, and the window's content is always an
 * OverlayPanel that wraps whatever getComponent returns. Layout changes such as split, remove,
 * release or clear build a new panel and hand the OverlayPanel over to it, so the window shows the
 * new view without being rebuilt. The parameters map is the shared state: size, location,
 * resolution, names and CLASS_NAME are written into it, and getResultSubPanel later rebuilds the
 * matching subclass from it by reflection. Image export renders the overlay's component into a
 * PNG, JPEG or SVG scaled by the RESOLUTION parameter.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.MenuBar;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResultSubPanel implements Serializable, Xmlable, DataListener, EditItem, WindowListener, DropperListener, DragGestureListener, DragSourceListener, ActionListener {

    /**
     * Window that hosts this panel when it is top-level; for nested panels it is copied from the
     * replaced panel, and isShowing asks the parent chain first.
     */
    protected transient JFrame parentFrame; // !! Transient !!
    /**
     * Settings map for this view; fields such as name and active are mirrors of its NAME and
     * ACTIVE keys, and setters write both.
     */
    protected Property parameters;
    protected transient Result result; // !! Transient !!
    protected transient ResultModel resultModel;
    protected String name;
    protected String resultName;
    protected String resultFullName;
    protected boolean active;
    /**
     * Containing panel when this one is nested in a split layout; null for a top-level panel,
     * which then owns parentFrame itself.
     */
    protected ResultSubPanel parent;

    private transient DragSource source; // !! Transient !!
    private transient OverlayPanel overlayPanel;
    /**
     * True when the panel was built without a Property; getMenuLayout and releasePanel use it to
     * tell a placeholder from a real view.
     */
    private boolean empty;

    private static final long serialVersionUID = 1L;

    public ResultSubPanel(Property prop) {
        this(null, prop);
    }

    public ResultSubPanel(Result r) {
        this(r, null);
    }

    /**
     * The incoming Property is duplicated, so later set calls on this panel act on its own map
     * rather than on the caller's. Passing a null prop marks the panel empty and starts from a
     * blank Property.
     */
    public ResultSubPanel(Result r, Property prop) {
        empty = prop == null;
        parameters = prop != null ? prop.duplicate() : new Property();

        name = parameters.getS("NAME");
        active = parameters.getB("ACTIVE", true);
        // fire is false because the panel is still being constructed and should not call update
        // yet.
        setResult(r, false);
        // A stored result name not found under r leaves the panel on r itself.
        if (result == null) {
            result = r;
        }
    }

    public ResultSubPanel duplicate() {
        return new ResultSubPanel(result, parameters);
    }

    public final void setResult(Result r) {
        setResult(r, true);
    }

    public final void setResult(Result r, boolean fire) {
        // Looks the stored RESULT_FULLNAME up under r, so a saved layout can point at a child
        // result of the one passed in; a null r clears result, resultModel and the names taken
        // from the result.
        result = r != null ? r.getResultByFullName(parameters.getS("RESULT_FULLNAME")) : null;
        // When no result is found, the names already stored in parameters are kept, so a saved
        // layout keeps its labels even with no data loaded.
        resultName = result != null ? result.getName() : parameters.getS("RESULT_NAME");
        resultFullName = result != null ? result.getName(true) : parameters.getS("RESULT_FULLNAME");
        resultModel = result != null ? result.getModel() : null;
        // set panel data with new result
        parameters.set("RESULT_NAME", resultName);
        parameters.set("RESULT_FULLNAME", resultFullName);
        // refresh the panel if requested
        fireResultChanged(fire);
    }

    public void fireResultChanged() {
        fireResultChanged(true);
    }

    /**
     * With update false nothing is redrawn; update here does nothing and returns false, so a
     * refresh only has effect where update is overridden.
     */
    public void fireResultChanged(boolean update) {
        if (update) {
            update();
        }
    }

    /**
     * Registration is separate from setResult, so the caller decides when this panel begins to
     * receive dataChanged calls; it is a no-op while resultModel is null.
     */
    public void setDataListener() {
        if (resultModel != null) {
            resultModel.addDataListener(this);
        }
    }

    public void removeDataListener() {
        if (resultModel != null) {
            resultModel.removeDataListener(this);
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean b) {
        active = b;
        parameters.set("ACTIVE", Boolean.valueOf(b));
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public void dataChanged() {
        update();
    }

    public boolean update() {
        return false;
    }

    public Property getParameters() {
        return parameters;
    }

    /**
     * Window size and location are recorded only while the panel is showing, so a hidden panel
     * keeps the geometry it had stored before. CLASS_NAME is always set, and
     * getResultSubPanel(Result, Property) uses it to rebuild the same subclass.
     */
    public Property getFinalParameters() {
        if (isShowing()) {
            Dimension dim = getWindowSize();
            parameters.set("WIDTH", dim.width);
            parameters.set("HEIGHT", dim.height);
            Point loc = getWindowLocation();
            parameters.set("X_LOCATION", loc.x);
            parameters.set("Y_LOCATION", loc.y);
        }
        parameters.set("CLASS_NAME", this.getClass().getName());
        return parameters;
    }

    public Result getResult() {
        return result;
    }

    public ResultModel getResultModel() {
        return resultModel;
    }

    public Component getComponent() {
        return getPanel();
    }

    /**
     * Created on first use and bound to this panel; setPanel installs the drop handler, drag
     * recognizer and current component.
     */
    public OverlayPanel getOverlayPanel() {
        if (overlayPanel == null) {
            overlayPanel = new OverlayPanel();
            overlayPanel.setPanel(this);
        }
        return overlayPanel;
    }

    /**
     * A null panel simply detaches the overlay; a non-null one is rebound to this panel and
     * refreshed with this panel's component.
     */
    public void setOverlayPanel(OverlayPanel panel) {
        overlayPanel = panel;
        if (overlayPanel != null) {
            overlayPanel.setPanel(this);
        }
    }

    public void updateOverlayPanel() {
        if (overlayPanel != null) {
            overlayPanel.updatePanel();
        }
    }

    /**
     * Moves this panel's overlay, and with it the window content, to the other panel, then leaves
     * this one without an overlay, so the same OverlayPanel is never bound to two panels.
     */
    public void replaceOverlayPanel(ResultSubPanel panel) {
        if (panel != null) {
            panel.setOverlayPanel(overlayPanel);
            setOverlayPanel(null);
        }
    }

    public JPanel getPanel() {
        return getPanel(-1, -1);
    }

    /**
     * The size hints are not used here; the result is a white placeholder whose right-click menu
     * offers the layout actions.
     */
    public JPanel getPanel(int w, int h) {
        JPanel emptyPanel = new EmptyPanel(this);
        emptyPanel.setBackground(Color.white);
        return emptyPanel;
    }

    /**
     * Resolution acts as a plain multiplier, with 0 or below meaning 1. For example 800x500 at
     * RESOLUTION 2 gives a 1600x1000 image drawn under a 2x scale, so the content is laid out at
     * 800x500 but rendered with twice the pixels.
     */
    public BufferedImage getImage() {
        int width = getWidth();
        int height = getHeight();
        int res = getResolution();
        double factor = res > 0 ? res : 1;
        int w = (int) Math.round(width * factor);
        int h = (int) Math.round(height * factor);
        double scaleW = (double) w / width;
        double scaleH = (double) h / height;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        AffineTransform save = g2.getTransform();
        // The original transform is saved first and restored after drawing, so the scale applies
        // only to this render.
        g2.transform(AffineTransform.getScaleInstance(scaleW, scaleH));
        draw(g2, w, h);
        g2.setTransform(save);
        g2.dispose();
        return image;
    }

    /**
     * Uses the same size and scale as getImage, but the drawing goes into an SVG graphics and
     * comes back as SVG markup text.
     */
    public String getSvgImage() {
        int width = getWidth();
        int height = getHeight();
        int res = getResolution();
        double factor = res > 0 ? res : 1;
        int w = (int) Math.round(width * factor);
        int h = (int) Math.round(height * factor);
        double scaleW = (double) w / width;
        double scaleH = (double) h / height;
        SVGGraphics2D g2 = new SVGGraphics2D(w, h);
        AffineTransform save = g2.getTransform();
        g2.transform(AffineTransform.getScaleInstance(scaleW, scaleH));
        draw(g2, w, h);
        g2.setTransform(save);
        String svg = g2.getSVGElement();
        return svg;
    }

    /**
     * The format is picked from the file name suffix; any other suffix writes nothing but still
     * returns the path. An IOException is reported and gives null.
     */
    public File saveImage(File path) {
        try {
            String filePath = path.getName();
            if (filePath.endsWith(".png")) {
                saveBufferedImageAsPNG(path, getImage());
            } else if (filePath.endsWith(".svg")) {
                saveElementAsSVG(path, getSvgImage());
            } else if (filePath.endsWith(".jpg")) {
                saveBufferedImageAsJPEG(path, getImage());
            }
            return path;
        } catch (IOException e) {
            MJ.showError("ResultSubPanel.saveImage: " + e);
        }
        return null;
    }

// <editor-fold defaultstate="collapsed" desc="Preview">
    public boolean isShowing() {
        // A nested panel has no frame of its own, so visibility is taken from the top of the
        // parent chain.
        if (parent != null) {
            return parent.isShowing();
        }
        return parentFrame != null && parentFrame.isShowing();
    }

    public void setParentFrame(JFrame f) {
        parentFrame = f;
    }

    public JFrame getParentFrame() {
        return parentFrame;
    }

    /**
     * Builds a fresh frame every call and puts the overlay panel, not the raw component, inside it
     * so that later layout changes can swap its content.
     */
    public void show() {
        parentFrame = new JFrame();
        parentFrame.setIconImage(MJ.getIcon("icone_graph").getImage());
        parentFrame.setTitle(name);
        parentFrame.getContentPane().add(getOverlayPanel());
        MenuBar menuBar = getMenuBar();
        if (menuBar != null) {
            parentFrame.setMenuBar(menuBar);
        }

        // pack gives a default size first; stored values override it only when both numbers are
        // non-zero, so for example a saved X_LOCATION of 0 leaves the frame at its default place.
        parentFrame.pack();
        int w = parameters.getI("WIDTH", 0);
        int h = parameters.getI("HEIGHT", 0);
        int x = parameters.getI("X_LOCATION", 0);
        int y = parameters.getI("Y_LOCATION", 0);

        if (w != 0 && h != 0) {
            parentFrame.setSize(w, h);
        }
        if (x != 0 && y != 0) {
            parentFrame.setLocation(x, y);
        }

        parentFrame.setResizable(parameters.getB("RESIZABLE", true));
        parentFrame.setVisible(true);

        // The listener is added after the frame is shown; windowClosing then calls close to
        // unregister the panel from its result.
        parentFrame.addWindowListener(this);
    }

    public void close() {
        // The panel is removed from its result only when that result has a template.
        if (result != null && result.getResultTemplate() != null) {
            result.removePanel(this);
        }
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
        close();
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="File">
    public ArrayList<File> save(String path) {
        return save(path, "");
    }

    /**
     * The default writes nothing and returns an empty list of files.
     */
    public ArrayList<File> save(String path, String name) {
        return new ArrayList();
    }

    public File getPath(String path, String name, String extension) {
        return getPath(path, name, -1, extension);
    }

    public File getPath(String path, String name, int i) {
        return getPath(path, name, i, "");
    }

    /**
     * Builds and returns a path, creating missing parent folders. With an empty name the file sits
     * directly under path as getFullName plus the index: path "/out", index 2, extension "png",
     * full name "Cells.Plot" gives "/out/Cells.Plot2.png". With a name, the dots of resultFullName
     * become folders followed by a folder for this panel's name: "Exp.Cells", panel "Plot", name
     * "hist", no index, extension ".csv" gives "/out/Exp/Cells/Plot/hist.csv".
     */
    public File getPath(String path, String name, int i, String extension) {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        if (!path.endsWith(File.separator)) {
            sb.append(File.separator);
        }
        String n;
        if (name.isEmpty()) {
            n = getFullName();
        } else {
            String dir = resultFullName.replace(".", File.separator);
            sb.append(dir);
            if (!dir.endsWith(File.separator)) {
                sb.append(File.separator);
            }
            sb.append(getName());
            sb.append(File.separator);
            n = name;
        }
        sb.append(n);
        // A negative index means no number is appended.
        if (i >= 0) {
            sb.append(i);
        }
        // The extension is appended unless the given name already ends with it, and a dot is added
        // only when the extension lacks one.
        if (!extension.isEmpty() && !name.endsWith(extension)) {
            if (!extension.startsWith(".")) {
                sb.append(".");
            }
            sb.append(extension);
        }
        File f = new File(sb.toString());
        mkdir(f.getParentFile());
        return f;
    }

    /**
     * Creates the missing ancestors first by recursion, then the folder itself; an existing or
     * null folder is left as it is.
     */
    public static void mkdir(File f) {
        if (f != null && !f.exists()) {
            File parent = f.getParentFile();
            mkdir(parent);
            f.mkdir();
        }
    }

    public static int getScreenResolution() {
        return Toolkit.getDefaultToolkit().getScreenResolution();
    }

    /**
     * Converts a target dpi into a multiplier over the screen dpi: 300 on a 96 dpi screen gives
     * 3.125. Zero or below gives 1.
     */
    public static double getFactorResolution(int reso) {
        double factor = 1;
        if (reso > 0) {
            factor = (double) reso / getScreenResolution();
        }
        return factor;
    }

    public static void saveElementAsSVG(File path, String svg) throws IOException {
        try {
            SVGUtils.writeToSVG(path, svg);
        } catch (IOException e) {
            MJ.showError("ResultSubPanel.saveComponentAsSVG>" + e);
        }
    }

    /**
     * The stream is closed in finally, so the file handle is released even when encoding fails.
     */
    public static void saveBufferedImageAsPNG(File path, BufferedImage image) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            out.write(ChartUtilities.encodeAsPNG(image));
        } finally {
            out.close();
        }
    }

    public static void saveBufferedImageAsJPEG(File path, BufferedImage image) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            // The JPEG writer refuses an alpha channel, so the image is drawn on white first.
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);
            ChartUtilities.writeBufferedImageAsJPEG(out, rgb);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the table as comma-separated lines, each ended by a newline; a null model or a write
     * failure gives null, the failure with an error shown.
     */
    public static File saveDataModel(DefaultTableModel tableModel, File file) {
        if (tableModel != null) {
            ArrayList<String> lines = MicrobeJTable.getLines(tableModel, ",");
            try {
                FileWriter fw = new FileWriter(file);
                for (String line : lines) {
                    fw.write(line + "\n");
                }
                fw.flush();
                fw.close();
                return file;
            } catch (IOException e) {
                MJ.showError("SaveTemplate.TableModel: " + e);
            }
        }
        return null;
    }
// </editor-fold>

    public MenuBar getMenuBar() {
        return null;
    }

    public JFrame getWindow() {
        return parentFrame;
    }

    public Dimension getWindowSize() {
        // With no frame the size and location fall back to zero, which show treats as not set.
        return parentFrame != null ? parentFrame.getSize() : new Dimension(0, 0);
    }

    public Point getWindowLocation() {
        return parentFrame != null ? parentFrame.getLocation() : new Point(0, 0);
    }

    public void setWindowResizable(boolean b) {
        parameters.set("RESIZABLE", Boolean.valueOf(b));
        if (parentFrame != null) {
            parentFrame.setResizable(b);
        }
    }

    /**
     * Stores the size even with no frame, so a later show opens the window at that size.
     */
    public void setWindowSize(Dimension dim) {
        parameters.set("WIDTH", dim.width);
        parameters.set("HEIGHT", dim.height);
        if (parentFrame != null) {
            parentFrame.setSize(dim);
        }
    }

    public void setWindowLocation(Point loc) {
        parameters.set("X_LOCATION", loc.x);
        parameters.set("Y_LOCATION", loc.y);
        if (parentFrame != null) {
            parentFrame.setLocation(loc);
        }
    }

    public Dimension getDimension() {
        return new Dimension(getWidth(), getHeight());
    }

    /**
     * Uses the overlay's width less its margin on both sides: 810 with OFFSET 5 gives 800. Until
     * the overlay is wider than both margins together, for example before layout when it is 0, the
     * stored WIDTH or 800 is used; getHeight follows the same rule with HEIGHT and 500.
     */
    public int getWidth() {
        return (overlayPanel != null && overlayPanel.getWidth() > (2 * OverlayPanel.OFFSET)) ? overlayPanel.getWidth() - (2 * OverlayPanel.OFFSET) : parameters.getI("WIDTH", 800);
    }

    public int getHeight() {
        return (overlayPanel != null && overlayPanel.getHeight() > (2 * OverlayPanel.OFFSET)) ? overlayPanel.getHeight() - (2 * OverlayPanel.OFFSET) : parameters.getI("HEIGHT", 500);
    }

    public String getType() {
        return "default";
    }

    public Icon getIcon() {
        return MJ.getIcon(getType().toLowerCase());
    }

    public String getName() {
        return name;
    }

    /**
     * Joins result name and panel name with a dot, for example "Cells" and "Plot" give
     * "Cells.Plot"; an empty result name gives just "Plot". resultName must not be null here.
     */
    public String getFullName() {
        StringBuilder fullName = new StringBuilder();
        fullName.append(resultName);
        if (resultName.length() > 0) {
            fullName.append(".");
        }
        fullName.append(name);
        return fullName.toString();
    }

    public String getFullName(int win) {
        return getFullName() + win;
    }

    public void setName(String n) {
        parameters.set("NAME", n);
        name = n;
    }

    /**
     * Example: result "Cells" and panel "Plot" give "Cells[Plot]"; with no result name only the
     * panel name is returned.
     */
    public String getExtendedName() {
        return resultName != null && resultName.length() > 0 ? resultName + "[" + name + "]" : name;
    }

    public String getHeadingString(String[] headings) {
        StringBuilder sb = new StringBuilder();
        if (headings.length > 0) {
            if (headings.length < 5) {
                sb.append(getHeading(headings[0]));
                for (int i = 1; i < headings.length; i++) {
                    sb.append(";");
                    sb.append(getHeading(headings[i]));
                }
            } else {
                sb.append("all");
            }
        }
        return sb.toString();
    }

    public String getHeading(String heading) {
        // "@item" stands for the current result's name; with no result the text is returned as it
        // is.
        if ("@item".equals(heading) && result != null) {
            return result.getName();
        }
        return heading;
    }

    public DefaultMutableTreeNode getTreeNode() {
        return new DefaultMutableTreeNode(this);
    }

    public DefaultMutableTreeNode getIconTreeNode() {
        return new IconNode(getName(), getIcon());
    }

    /**
     * Refreshes geometry and class name in parameters before default serialization, because the
     * frame, result, model, overlay and drag source are transient and are not written.
     */
    private void writeObject(ObjectOutputStream o) throws IOException {
        getFinalParameters();
        o.defaultWriteObject();
    }

    // <editor-fold defaultstate="collapsed" desc="Xmlable">
    @Override
    public Element getElement(Document dom) {
        // getFinalParameters is used so the XML carries the current window geometry and the class
        // name needed to rebuild the panel.
        return XmlParser.getPropertyBasedElement(dom, this, getFinalParameters());
    }

    @Override
    public Object getObject(Element element) {
        return XmlParser.getPropertyBasedObject(element);
    }

    // </editor-fold>
    public static String getLabelAxis(String s) {
        // Capitalizes the first letter and lowercases the rest, so "LENGTH" gives "Length"; null
        // or a single character gives "".
        return s != null && s.length() > 1 ? Character.toString(s.charAt(0)).toUpperCase() + s.substring(1).toLowerCase() : "";
    }

    /**
     * Finds the shared leading dot-separated parts of names such as "a.b.c" and "a.b.d", which
     * give "a.b." with the trailing dot kept. Null, empty and "*none*" entries are ignored, but a
     * name with no dot, or a name whose part count differs from the entry just before it, gives
     * "".
     */
    public static String getCommonAncestor(String[] s) {
        String[][] ss = new String[s.length][];
        int max = 0;
        for (int i = 0; i < s.length; i++) {
            ss[i] = new String[0];
            if (s[i] != null && !s[i].isEmpty() && !s[i].equals("*none*")) {
                ss[i] = s[i].split("\\.");
                max = Math.max(max, ss[i].length);
                if (ss[i].length <= 1 || (i > 0 && ss[i].length != ss[i - 1].length)) {
                    return "";
                }
            }
        }
        String ancestor = "";
        // Parts are compared position by position against the first name; when every part matches
        // in all names the loop ends and "" is returned, so identical names have no ancestor.
        for (int i = 0; i < max; i++) {
            for (int j = 1; j < ss.length; j++) {
                if (ss[j] != null && ss[j].length > 0 && !ss[0][i].equals(ss[j][i])) {
                    return ancestor;
                }
            }
            ancestor += ss[0][i] + ".";
        }
        return "";
    }

    /**
     * Merges every visible .csv file in the folder, apart from the output file, into
     * path/output.csv. Any existing output is deleted first so the append-mode writer starts from
     * an empty file.
     */
    public static void mergeCsv(String path, String output) throws IOException {
        String csv = ".csv";
        File outputFile = new File(path.endsWith(File.separator) ? path + output + csv : path + File.separator + output + csv);

        // make a list of all the csv files in the directory
        ArrayList<File> inputFileList = new ArrayList();
        File[] files = (new File(path)).listFiles();
        String outputName = outputFile.getName();
        // The merge order is whatever listFiles gives, which Java does not guarantee to be sorted.
        for (File f : files) {
            if (f != null && f.exists() && !f.isHidden() && f.isFile()) {
                String fn = f.getName();
                if (fn.endsWith(csv) && !(outputName.equals(fn))) {
                    inputFileList.add(f);
                }
            }
        }
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            outputFile.createNewFile();
        } catch (IOException ex) {
        }
        Iterator<File> it = inputFileList.iterator();
        BufferedWriter outputWriter = new BufferedWriter(new FileWriter(outputFile.getPath(), true));
        int fileCount = 0;
        while (it.hasNext()) {
            File inputFile = it.next();
            BufferedReader reader = new BufferedReader(new FileReader(inputFile));
            int lineCount = 0;
            String line;
            // read from the input file and write to the output file, skipping the header of all but the first file
            while ((line = reader.readLine()) != null) {
                // The first line of every file after the first is skipped, so three files that
                // each begin with a header give one header followed by all their data rows.
                if (fileCount > 0 && lineCount == 0) {
                } else {
                    outputWriter.write(line);
                    outputWriter.newLine();
                }
                lineCount++;
            }
            reader.close();
            fileCount++;
        }
        outputWriter.close();
    }

    @Override
    public String[][] getEditModel() {
        // Two empty rows: this panel exposes no editable fields, and setEditModel below ignores
        // its input.
        return new String[2][0];
    }

    @Override
    public void setEditModel(String[] in) {

    }

    /**
     * Joins with ";": {"a", "b"} gives "a;b", one element is returned unchanged, and an empty
     * array gives "". toArray performs the reverse split.
     */
    public static String toString(String[] in) {
        if (in.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < in.length; i++) {
                sb.append(in[i]);
                if (i < in.length - 1) {
                    sb.append(";");
                }
            }
            return sb.toString();
        } else if (in.length > 0) {
            return in[0];
        }
        return "";
    }

    public static String[] toArray(String in) {
        if (in.contains(";")) {
            return in.split(";");
        }
        return new String[]{in};
    }

    public static String toString(int in) {
        return Integer.toString(in);
    }

    /**
     * Booleans are stored as "1" or "0"; toBoolean treats only "1" as true, so null or any other
     * text is false.
     */
    public static String toString(boolean in) {
        return in ? "1" : "0";
    }

    public static boolean toBoolean(String in) {
        return "1".equals(in);
    }

    /**
     * Panels match when their names match and their parameters match apart from RESULT_FULLNAME,
     * so the same view shown on two different results counts as identical. A null name never
     * matches.
     */
    public boolean isIdentical(ResultSubPanel panel) {
        if (panel == null || name == null || !name.equals(panel.getName()) || !parameters.isIdentical(panel.parameters, new String[]{"RESULT_FULLNAME"})) {
            return false;
        }
        return true;
    }

    public void setParentResulPanel(ResultSubPanel p) {
        parent = p;
    }

    public ResultSubPanel getParentResultPanel() {
        return parent;
    }

    /**
     * Follows parent links upward and returns the outermost panel, or this one when it has no
     * parent.
     */
    public ResultSubPanel getTopParentResulPanel() {
        return parent != null ? parent.getTopParentResulPanel() : this;
    }

    public ResultSubPanel[] getSubResultPanels() {
        return getSubResultPanels(false);
    }

    public ResultSubPanel[] getSubResultPanels(boolean top) {
        return new ResultSubPanel[0];
    }

    /**
     * Puts a new empty panel on the same result in this panel's place; a nested panel asks its
     * parent to make the swap.
     */
    public void clearPanel() {
        ResultSubPanel panel = new ResultSubPanel(result, null);
        if (parent != null) {
            parent.replaceSubPanel(this, panel);
        } else {
            replaceSubPanel(this, panel);
        }
    }

    /**
     * A nested panel applies the value to each panel the top panel reports with
     * getSubResultPanels(true), so every view in one window exports at the same resolution.
     */
    public void setResolution(int reso) {
        if (parent != null) {
            ResultSubPanel top = getTopParentResulPanel();
            ResultSubPanel[] panels = top.getSubResultPanels(true);
            for (ResultSubPanel panel : panels) {
                panel.setR(reso);
            }
        } else {
            this.setR(reso);
        }
    }

    public void setR(int reso) {
        parameters.set("RESOLUTION", reso);
    }

    /**
     * 0 means no scaling in getImage and getSvgImage.
     */
    public int getResolution() {
        return parameters.getI("RESOLUTION", 0);
    }

    /**
     * Only a real panel inside a split can be released: a copy is registered with the result as
     * its own view, and an empty placeholder takes its place in the split.
     */
    public void releasePanel() {
        if (!empty && parent != null) {
            int w = getWidth();
            int h = getHeight();
            ResultSubPanel panel = duplicate();
            // The window size is the content size plus both overlay margins plus fixed extra
            // pixels, for example 800x500 gives 830x550.
            panel.setWindowSize(new Dimension(w + (2 * OverlayPanel.OFFSET) + 14 + 6, h + (2 * OverlayPanel.OFFSET) + 34 + 6));
            if (result != null) {
                result.addPanel(panel);
            }
            parent.replaceSubPanel(this, new ResultSubPanel(result, null));
        }
    }

    /**
     * Only acts inside a ResultSplitPanel: the whole split is replaced by its other side, by the
     * split's own parent when it has one and otherwise by this panel.
     */
    public void removePanel() {
        if (parent != null && parent instanceof ResultSplitPanel) {
            ResultSplitPanel pr = (ResultSplitPanel) parent;
            ResultSubPanel parentParent = parent.getParentResultPanel();
            if (parentParent != null) {
                parentParent.replaceSubPanel(parent, pr.getOtherPanel(this));
            } else {
                replaceSubPanel(parent, pr.getOtherPanel(this));
            }
        }
    }

    /**
     * The new split gets a duplicate of this panel as its left side; at top level the result is
     * also told that the split now takes this panel's place.
     */
    public void splitPanel(int type) {
        Property prop = new Property();
        prop.set("SPLIT_TYPE", type);
        ResultSplitPanel panel = new ResultSplitPanel(result, prop);
        panel.setLeftResultPanel(duplicate());
        if (parent != null) {
            parent.replaceSubPanel(this, panel);
        } else {
            replaceSubPanel(this, panel);
            if (result != null) {
                result.switchPanel(this, panel);
            }
        }
    }

    /**
     * Copies the old panel's parent and frame to the new one and moves this panel's overlay onto
     * it, which refreshes the window content. Null panels or a new panel equal to this one leave
     * everything unchanged.
     */
    public void replaceSubPanel(ResultSubPanel oldPanel, ResultSubPanel newPanel) {
        if (oldPanel != null && newPanel != null && !equals(newPanel)) {
            replaceOverlayPanel(newPanel);
            newPanel.setParentResulPanel(oldPanel.getParentResultPanel());
            newPanel.setParentFrame(oldPanel.getParentFrame());
        }
    }

    // <editor-fold defaultstate="collapsed" desc="DropperListener">
    @Override
    public void loadFile(String[] paths) {
        if (paths != null && paths.length > 0) {
            ResultSubPanel panel = getResultSubPanel(Property.load(paths[0]));
            if (parent != null) {
                parent.replaceSubPanel(this, panel);
            } else {
                replaceSubPanel(this, panel);
            }
        }
    }

    @Override
    public void setStatus(String s) {

    }

    // </editor-fold>
    public ResultSubPanel getResultSubPanel(Property parameters) {
        Result r = null;
        if (result != null) {
            String name = parameters.getS("RESULT_FULLNAME", "");
            if (!name.isEmpty()) {
                r = result.getResultByFullName(name);
            }
        }
        return getResultSubPanel(r != null ? r : result, parameters);
    }

    /**
     * Rebuilds the subclass named by CLASS_NAME through its public (Result, Property) constructor.
     * A missing or "*none*" class name, or any reflection failure, which is reported, yields an
     * empty base panel on the same result.
     */
    public static ResultSubPanel getResultSubPanel(Result result, Property parameters) {
        String className = parameters.getS("CLASS_NAME");
        if (className != null && !className.endsWith("*none*")) {
            try {
                Class clazz = getResultSubPanelClass(className);
                if (clazz != null) {
                    Constructor ctor = clazz.getConstructor(Class.forName("iu.ducret.MicrobeJ.Result"), Class.forName("iu.ducret.MicrobeJ.Property"));
                    return (ResultSubPanel) ctor.newInstance(new Object[]{result, parameters});
                }
            } catch (ClassNotFoundException e) {
                MJ.showError("getResultSubPanel.get: " + e);
            } catch (NoSuchMethodException e) {
                MJ.showError("getResultSubPanel.get: " + e);
            } catch (InstantiationException e) {
                MJ.showError("getResultSubPanel.get: " + e);
            } catch (IllegalAccessException e) {
                MJ.showError("getResultSubPanel.get: " + e);
            } catch (InvocationTargetException e) {
                MJ.showError("getResultSubPanel.get: " + e);
            } catch (IllegalArgumentException e) {
                MJ.showError("getResultSubPanel.get: " + e);
            }
        }
        return new ResultSubPanel(result);
    }

    public static Class getResultSubPanelClass(String type) {
        if (type != null && !type.isEmpty()) {
            try {
                return Class.forName(type);
            } catch (ClassNotFoundException e) {
                MJ.showError("ResultSubPanel.get: " + e);
                return null;
            }
        }
        return null;
    }

// <editor-fold defaultstate="collapsed" desc="Drag'n'Drop">
    public DragSource getDragSource() {
        if (source == null) {
            source = new DragSource();
        }
        return source;
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        // The panel's current settings, geometry included, are stored with storeTemp and the
        // returned string is what gets dragged; an empty string starts no drag. source is the
        // DragSource made by getDragSource when the overlay was bound.
        String data = getFinalParameters().storeTemp();
        if (!data.isEmpty()) {
            Transferable transferable = new LinkTransferable(data);
            source.startDrag(dge, DragSource.DefaultMoveDrop, transferable, this);
        }
    }

    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionchanged(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragExit(DragSourceEvent dse) {
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

    /**
     * Carries the dragged string and offers it as a plain string flavor.
     */
    static class LinkTransferable implements Transferable {

        private final String data;

        public LinkTransferable(String d) {
            data = d;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            // isDataFlavorSupported accepts every flavor, so the same string is returned whatever
            // flavor is asked for.
            if (isDataFlavorSupported(flavor)) {
                return data;
            }
            throw new UnsupportedFlavorException(flavor);
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return true;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.stringFlavor};
        }
    }
    // </editor-fold>

    public class EmptyPanel extends JPanel implements MouseListener {

        private final ResultSubPanel parent;

        private JPopupMenu popup;

        /**
         * The popup menu is built once here, so its Remove entry reflects whether the panel had a
         * parent at that moment.
         */
        public EmptyPanel(ResultSubPanel result) {
            parent = result;
            setMenu();
            addMouseListener(this);
        }

        public final void setMenu() {
            popup = new JPopupMenu();
            popup.add(parent.getMenuLayout());
        }

        /**
         * The popup is checked on both press and release because platforms differ in which of the
         * two mouse events is the popup trigger.
         */
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger() && popup != null) {
                displayPopupMenu(e.getX(), e.getY());
            }
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger() && popup != null) {
                displayPopupMenu(e.getX(), e.getY());
            }
        }

        public void displayPopupMenu(int x, int y) {
            popup.show(this, x, y);
        }
    }

    /**
     * Window content that frames the panel's component with a fixed margin, accepts file drops and
     * starts drags from that margin.
     */
    public class OverlayPanel extends JPanel {

        ResultSubPanel parent;

        /**
         * Margin in pixels on each side; getWidth, getHeight and releasePanel subtract or add it
         * twice.
         */
        public final static int OFFSET = 5;

        private DragSource dragsource;
        private Component component;

        public OverlayPanel() {

        }

        /**
         * Existing mouse listeners are removed first because each rebind adds a new drag gesture
         * recognizer, and the old ones would otherwise keep firing for the previous panel.
         */
        public final void setPanel(ResultSubPanel result) {
            parent = result;
            MouseMotionListener[] mouseMotionlisteners = getMouseMotionListeners();
            for (MouseMotionListener mouseMotionlistener : mouseMotionlisteners) {
                this.removeMouseMotionListener(mouseMotionlistener);
            }
            MouseListener[] mouseListeners = getMouseListeners();
            for (MouseListener mouseListener : mouseListeners) {
                this.removeMouseListener(mouseListener);
            }
            setTransferHandler(new FileDropper(parent));

            // The drag source belongs to the panel, so the gesture is delivered to that panel's
            // dragGestureRecognized.
            dragsource = (DragSource) parent.getDragSource();
            dragsource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, parent);

            updatePanel();
        }

        /**
         * Replaces the content with a fresh component from the bound panel; a split pane gets no
         * margin so nested splits fill the space. The hand cursor marks the margin as the drag
         * area, and the component keeps the default cursor.
         */
        public final void updatePanel() {
            removeAll();
            if (parent != null) {
                component = parent.getComponent();
                int offset = component instanceof JSplitPane ? 0 : OFFSET;
                setBackground(Color.WHITE);
                setCursor(new Cursor(Cursor.HAND_CURSOR));
                component.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                // Fixed gaps on both sides with the component free to grow up to Short.MAX_VALUE
                // keep the margin constant while the component fills the rest.
                GroupLayout layout = new GroupLayout(this);
                setLayout(layout);
                layout.setHorizontalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(offset, offset, offset)
                                        .addComponent(component, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGap(offset, offset, offset))
                );
                layout.setVerticalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(offset, offset, offset)
                                        .addComponent(component, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGap(offset, offset, offset))
                );
            }
        }

        public Component getComponent() {
            return component;
        }
    }

    /**
     * w and h are not used here: the overlay's current component paints itself at its own size
     * under whatever transform the caller set.
     */
    public void draw(Graphics2D g2, int w, int h) {
        getOverlayPanel().getComponent().paint(g2);
    }

    // <editor-fold defaultstate="collapsed" desc="JFreeChart">
    public static BufferedImage getBufferedImage(JFreeChart chart, int width, int height, double factor) {
        double w = width * factor;
        double h = height * factor;
        double wd = width;
        double hd = height;
        boolean zoom = factor != 1;
        double scaleW = w / wd;
        double scaleH = h / hd;
        BufferedImage image = new BufferedImage((int) w, (int) h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        if (zoom) {
            AffineTransform save = g2.getTransform();
            g2.transform(AffineTransform.getScaleInstance(scaleW, scaleH));
            chart.draw(g2, new Rectangle2D.Double(0, 0, wd, hd), null, null);
            g2.setTransform(save);
            g2.dispose();
        } else {
            chart.draw(g2, new Rectangle2D.Double(0, 0, wd, hd), null, null);
            g2.dispose();
        }
        return image;
    }

// </editor-fold>
    public JMenu getMenuLayout() {
        JMenu menu = new JMenu("Layout");
        JMenuItem itemSplitH = new JMenuItem("Split Vertical      ", MJ.getIcon("splitPanelV"));
        itemSplitH.setActionCommand("SPLIT_VERTICAL");
        itemSplitH.addActionListener(this);
        menu.add(itemSplitH);
        JMenuItem itemSplitV = new JMenuItem("Split Horizontal      ", MJ.getIcon("splitPanelH"));
        itemSplitV.setActionCommand("SPLIT_HORIZONTAL");
        itemSplitV.addActionListener(this);
        menu.add(itemSplitV);
        JMenuItem itemCopy = new JMenuItem("Copy      ", MJ.getIcon("clipboard_mini"));
        itemCopy.setActionCommand("COPY_LAYOUT");
        itemCopy.addActionListener(this);
        menu.add(itemCopy);
        JMenuItem itemSave = new JMenuItem("Save as      ", MJ.getIcon("file_mini"));
        itemSave.setActionCommand("SAVE_LAYOUT");
        itemSave.addActionListener(this);
        menu.add(itemSave);
        if (getParentResultPanel() != null) {
            if (!empty) {
                JMenuItem itemRevert = new JMenuItem("Remove      ", MJ.getIcon("sub_panel_mini"));
                itemRevert.setActionCommand("RELEASE_PANEL");
                itemRevert.addActionListener(this);
                menu.add(itemRevert);
            } else {
                JMenuItem itemRevert = new JMenuItem("Remove      ", MJ.getIcon("remove"));
                itemRevert.setActionCommand("REMOVE_PANEL");
                itemRevert.addActionListener(this);
                menu.add(itemRevert);
            }
        }
        return menu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("SPLIT_VERTICAL".equals(cmd)) {
            splitPanel(JSplitPane.VERTICAL_SPLIT);
        } else if ("SPLIT_HORIZONTAL".equals(cmd)) {
            splitPanel(JSplitPane.HORIZONTAL_SPLIT);
        } else if ("REMOVE_PANEL".equals(cmd)) {
            removePanel();
        } else if ("RELEASE_PANEL".equals(cmd)) {
            releasePanel();
        } else if ("SAVE_LAYOUT".equals(cmd)) {
            // Save and copy always render the outermost panel, so the image holds the whole window
            // layout and not only the clicked part.
            ResultSubPanel top = getTopParentResulPanel();
            if (top != null) {
                String[] ext = {"svg", "jpg", "png"};
                String path = MJ.showFileChooser("Image", "", ext);
                if (path != null && !path.isEmpty()) {
                    top.saveImage(new File(path));
                }
            }
        } else if ("COPY_LAYOUT".equals(cmd)) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ResultChartPanel.ImageTransferable(getTopParentResulPanel().getImage()), null);
        }
    }
}
