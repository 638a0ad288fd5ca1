package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Roi;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;

/**
 * Shows an EditList as a table and keeps the table, the selection drawn on the images and the
 * clicks made on those images in step. Only an active panel listens to the images, so that two
 * panels on the same images (detection and tracking) do not both react.
 */
public class EditListPanel extends JPanel implements DataListener {

    protected EditList list;
    protected EditListTableModel model;
    protected final ListTable table;
    /**
     * The image last clicked (or set), and the ROI it held at that moment.
     */
    protected ImagePlus activeImage;
    /**
     * The ROI found when activeImage was set or clicked; getActiveRoi prefers the image's current
     * ROI over it.
     */
    protected Roi activeRoi;
    private boolean active, loading;
    private final JTabbedPane tabs;
    private ParameterPanel parameterPanel;
    private final MouseAdapter overlayListener;
    private final KeyListener keyListener;
    /**
     * Image coordinates of the last mouse press on a canvas, used when the mouse is released. null
     * before the first press.
     */
    private Point2D.Double startPosition;

    /**
     * The table of the panel: it selects rows from the objects they show.
     */
    public class ListTable extends MicrobeJTable {

        public ListTable(EditListTableModel model) {
            super(model);
        }

        public void selectRows(Object[] objects) {
            selectRows(model.getRowsIndex(objects));
        }

        public void selectRow(Object object) {
            selectRows(new Object[]{object});
        }

        /**
         * Selects the given row indexes and scrolls to the first one.
         */
        public void selectRows(int[] rows) {
            clearSelection();
            for (int row : rows) {
                // Indexes outside the table are skipped; scrolling happens only when the first
                // index is valid.
                if (row >= 0 && row < getRowCount()) {
                    addRowSelectionInterval(row, row);
                }
            }
            if (rows.length > 0 && rows[0] >= 0 && rows[0] < getRowCount()) {
                scrollRectToVisible(getCellRect(rows[0], 0, true));
            }
        }

        /**
         * Selects the row of the item being edited on the image.
         */
        public void editRow(int row) {
            selectRows(new int[]{row});
        }

        /**
         * Redraws the row of an item whose values changed.
         */
        public void validRow(Object object) {
            int row = model.getRowIndex(object);
            // An index at or beyond the row count is not redrawn.
            if (row < model.getRowCount()) {
                model.fireTableRowsUpdated(row, row);
            }
        }

        public void deleteSelection() {
            int[] rows = getSelectedRows();
            // The indexes are read before clearing, so the rows removed are the ones that were
            // selected.
            clearSelection();
            model.removeRow(rows);
        }
    }

    public EditListPanel(EditList list, boolean active) {
        super(new BorderLayout());
        this.list = list;
        // With no list, an empty model stands in, so the panel never works on a null model.
        this.model = list != null ? list.getModel() : new EditListTableModel(null);
        table = new ListTable(model);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                selectionChanged(e.getValueIsAdjusting());
            }
        });
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JTableHeader header = (JTableHeader) e.getSource();
                int column = header.columnAtPoint(e.getPoint());
                // A right click opens the column menu; any other click sorts by that column.
                if (column >= 0 && SwingUtilities.isRightMouseButton(e)) {
                    getColumnMenu(column).show(header, e.getX(), e.getY());
                } else if (column >= 0) {
                    model.sort(model.getHeading(column));
                }
            }
        });
        overlayListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                ImageCanvas canvas = getCanvas(e);
                if (canvas != null) {
                    // Converted from screen to image coordinates, so zoom and scrolling are taken
                    // into account.
                    startPosition = new Point2D.Double(canvas.offScreenXD(e.getX()), canvas.offScreenYD(e.getY()));
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                ImageCanvas canvas = getCanvas(e);
                if (canvas != null) {
                    // Acting on release means a ROI drawn by dragging is complete before items are
                    // searched.
                    overlayEvent(canvas.getImage(), e);
                }
            }
        };
        keyListener = new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                // keyTyped gives the character, which keyAction compares with the delete keys.
                keyAction(e.getKeyChar());
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        };
        tabs = new JTabbedPane();
        tabs.addTab("List", new JScrollPane(table));
        add(tabs, BorderLayout.CENTER);
        model.addDataListener(this);
        setParametersPanel();
        // Called last, once the model and settings tab exist, because it attaches the image
        // listeners to the model.
        setActive(active);
    }

    /**
     * The menu of a column: the sub-values of its value (SHAPE.length), each shown as a column
     * when picked, then the column actions and the save of the table as shown.
     */
    private JPopupMenu getColumnMenu(int column) {
        final Heading heading = model.getHeading(column);
        final String label = heading.getLabel();
        // The sub-value menu comes from the value in the first row. An empty table offers only the
        // column actions.
        Object value = model.getRowCount() > 0 ? model.getValueAt(0, column) : null;
        // The command is the sub-key, appended to the column formula, e.g. "SHAPE" + "." +
        // "length".
        JPopupMenu menu = value instanceof Headable ? ((Headable) value).getJPopupMenu((ActionEvent e) -> showColumn(heading.getFormula() + "." + e.getActionCommand())) : new JPopupMenu();
        menu.addSeparator();
        menu.add("Hide column").addActionListener((ActionEvent e) -> model.setColumnVisible(label, false));
        menu.add("Show all columns").addActionListener((ActionEvent e) -> model.showAllColumns());
        menu.add("Collapse all columns").addActionListener((ActionEvent e) -> model.collapseAllColumns());
        final JCheckBoxMenuItem select = new JCheckBoxMenuItem("Select column", heading.isSelected());
        select.addActionListener((ActionEvent e) -> model.setColumnSelected(label, select.isSelected()));
        menu.add(select);
        menu.add("Show selected columns only").addActionListener((ActionEvent e) -> model.setSelectedColumnVisible(true));
        menu.add("Hide selected columns").addActionListener((ActionEvent e) -> model.setSelectedColumnVisible(false));
        menu.add("Remove selected columns").addActionListener((ActionEvent e) -> model.removeSelectedColumn());
        menu.add("Rename column...").addActionListener((ActionEvent e) -> {
            String name = JOptionPane.showInputDialog(this, "Column name", label);
            // A cancelled dialog (null) or an empty name leaves the column as it is.
            if (name != null && !name.isEmpty()) {
                model.renameColumn(label, name, heading.getFormula());
            }
        });
        menu.add("Save as CSV...").addActionListener((ActionEvent e) -> {
            String path = MJ.showFileChooser("Table", "", new String[]{"csv"});
            // An empty path saves nothing. Only the table of the active label is written.
            if (!path.isEmpty()) {
                ResultSubPanel.saveDataModel(model.getTableModel(model.getActiveLabel()), new File(path));
            }
        });
        return menu;
    }

    /**
     * Shows the column of that key: added when the model has none, shown again when hidden.
     */
    private void showColumn(String key) {
        model.addHeading(key);
        Heading heading = model.findRawHeading(key);
        // Used without a null check, so key must have a heading once addHeading has run.
        heading.setHidden(false);
        heading.setActive(true);
        model.setActiveHeading();
    }

    private static ImageCanvas getCanvas(MouseEvent e) {
        return (e.getSource() instanceof ImageCanvas) ? (ImageCanvas) e.getSource() : null;
    }

    /**
     * Whether the settings panel of the list is shown beside the table.
     */
    public boolean isParameterActive() {
        // Always true here; a subclass may override it to leave out the settings tab.
        return true;
    }

    private void setParametersPanel() {
        if (parameterPanel != null) {
            // The old tab is removed first so there is only one "Settings" tab. The title must
            // match the one added below.
            tabs.remove(tabs.indexOfTab("Settings"));
            parameterPanel = null;
        }
        if (list != null && isParameterActive()) {
            parameterPanel = list.getParametersPanel(null);
            if (parameterPanel != null) {
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(new JScrollPane(parameterPanel), BorderLayout.CENTER);
                JButton apply = new JButton("Apply");
                apply.setToolTipText("Applies the settings and rebuilds the list");
                apply.addActionListener((ActionEvent e) -> applyParameters());
                panel.add(apply, BorderLayout.SOUTH);
                tabs.addTab("Settings", panel);
            }
        }
    }

    /**
     * Writes the settings panel into the list and rebuilds the list with them.
     */
    private void applyParameters() {
        // Ignored while the list is loading.
        if (list != null && !loading) {
            list.updateParametersPanel();
            list.reset();
        }
    }

    public void setList(EditList list) {
        boolean wasActive = active;
        // Deactivated first so the image listeners leave the old model; the previous state is then
        // restored on the new one.
        setActive(false);
        model.removeDataListener(this);
        this.list = list;
        this.model = list != null ? list.getModel() : new EditListTableModel(null);
        model.addDataListener(this);
        table.setModel(model);
        setParametersPanel();
        setActive(wasActive);
        // The tools are reset as for no selection.
        updateTools(0);
    }

    /**
     * An active panel draws its list on the images and listens to their mouse and keys.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            model.setOverlaySelectionListener(overlayListener);
            model.setKeyActionListener(keyListener);
            model.setOverlayVisible(true);
        } else {
            model.removeOverlayListener();
            model.removeKeyListener();
            model.setOverlayVisible(false);
        }
    }

    public void setImage(ImPlus image) {
        activeImage = image != null ? image.getImagePlus() : null;
        // A null image clears both the image and its ROI.
        activeRoi = activeImage != null ? activeImage.getRoi() : null;
        // The settings panel enables its controls for the channels of the image.
        if (parameterPanel instanceof ImageChangedListener) {
            ((ImageChangedListener) parameterPanel).setImage(image);
        }
    }

    /**
     * The values shown depend on the calibration: the table is redrawn.
     */
    public void setCalibration(ImCalibration calibration) {
        // The calibration is not stored; the table is only redrawn.
        model.fireTableDataChanged();
    }

    public void setParameters(Property parameters) {
        if (parameters != null) {
            model.setProperties(parameters);
            model.fireHeadingChanged();
            setParametersPanel();
        }
    }

    public void setLoadingState(boolean loading) {
        this.loading = loading;
        table.setEnabled(!loading);
        // While loading, the tools are updated as if nothing were selected.
        updateTools(loading ? 0 : table.getSelectedRowCount());
    }

    public boolean isLoading() {
        return loading;
    }

    public void close() {
        // The listeners are detached before the model is closed.
        setActive(false);
        model.removeDataListener(this);
        model.close();
    }

    @Override
    public void dataChanged() {
        updateTools(table.getSelectedRowCount());
    }

    private void selectionChanged(boolean adjusting) {
        int[] rows = table.getSelectedRows();
        // A selection the model already holds is not sent back to it.
        if (!Arrays.equals(rows, model.getSelectedRows())) {
            model.setSelectedRow(rows, !adjusting);
        }
        // The selected items are passed on even when the rows are unchanged, with the adjusting
        // flag.
        model.selectItem(model.getObject(rows), adjusting);
        updateTools(rows.length);
    }

    /**
     * Called when the selection changes, with the number of selected rows.
     */
    public void updateTools(int status) {
        // status is unused here; a subclass that enables tools by selection size overrides this.
        revalidate();
    }

    /**
     * A key typed on an image of the list.
     */
    public void keyAction(char key) {
        // keyChar is compared with key codes: VK_DELETE (0x7F) and VK_BACK_SPACE ('\b') equal the
        // characters those keys type.
        if (key == KeyEvent.VK_DELETE || key == KeyEvent.VK_BACK_SPACE) {
            table.deleteSelection();
        }
    }

    private void overlayEvent(ImagePlus image, MouseEvent e) {
        // Clicks made while loading are ignored.
        if (loading || image == null) {
            return;
        }
        activeImage = image;
        activeRoi = image.getRoi();
        // With no recorded press, the origin is used.
        Point2D.Double start = startPosition != null ? startPosition : new Point2D.Double();
        // A drawn area (any ROI but a point) selects the items inside it. Otherwise the items are
        // found at the pressed position.
        DoublePolygon item = (activeRoi != null && activeRoi.getType() != Roi.POINT)
                ? new DoublePolygon(activeRoi)
                : new DoublePolygon(new double[]{start.x}, new double[]{start.y});
        // the items hold 0-based positions
        int[] rows = model.getRowsIndex(image, item, image.getSlice() - 1, image.getFrame() - 1, image.getChannel() - 1, e.isShiftDown());
        OverlaySelectionEvent event = new OverlaySelectionEvent(image, e, start, model.getObject(rows), rows);
        // The default handler selects the rows and consumes the event. A subclass tool may consume
        // it first to keep the selection unchanged.
        handleOverlayEvent(event);
        // a click that no tool of a subclass took selects the items there
        if (!event.isConsumed()) {
            table.selectRows(rows);
        }
    }

    /**
     * By default a click on the image selects the items found there.
     */
    public void handleOverlayEvent(OverlaySelectionEvent e) {
        if (!e.isConsumed()) {
            table.selectRows(e.getSelectedItemIndex());
            e.consume();
        }
    }

    /**
     * Adds the ROI of the active image to the list.
     */
    public void addItem() {
        Roi roi = getActiveRoi();
        if (roi != null && list != null) {
            list.addObject(roi);
            // The ROI is removed from the image once added, so it is not added twice.
            clearActiveRoi();
        }
    }

    public Object[] getSelectedObject() {
        return model.getObject(table.getSelectedRows());
    }

    public Roi getActiveRoi() {
        // Without an image, the ROI stored at the last click or setImage is returned.
        return activeImage != null ? activeImage.getRoi() : activeRoi;
    }

    public void clearActiveRoi() {
        if (activeImage != null) {
            activeImage.deleteRoi();
        }
        activeRoi = null;
    }

    /**
     * The 0-based stack index of the active image.
     */
    public int getActivePosition() {
        // getCurrentSlice is the 1-based position in the whole stack (channel, slice and frame
        // together). Returns 0 when there is no image.
        return activeImage != null ? activeImage.getCurrentSlice() - 1 : 0;
    }

    public int getActiveSlice() {
        return activeImage != null ? activeImage.getSlice() - 1 : 0;
    }

    public int getActiveFrame() {
        return activeImage != null ? activeImage.getFrame() - 1 : 0;
    }
}
