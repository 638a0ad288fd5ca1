/*
 * Wraps a JFreeChart ChartPanel for a ResultChart. Construction registers the panel with the
 * ResultChart, adds that chart as mouse and component listener, and sets zooming on both axes. It
 * then installs a popup menu. The menu's copy, save and properties commands are handled by the
 * ResultChart, and every other command falls through to ChartPanel. ImageTransferable carries an
 * image to the system clipboard.
 */
package iu.ducret.MicrobeJ;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class ResultChartPanel extends ChartPanel implements ActionListener {

    private final boolean zoomable;
    private final ResultChart resultChart;
    private final JFreeChart chart;

    public ResultChartPanel(ResultChart resultChart, JFreeChart chart, boolean zoomable) {
        super(chart);
        this.resultChart = resultChart;
        this.chart = chart;
        this.zoomable = zoomable;
        setResultChart();
    }

    public ResultChartPanel(ResultChart resultChart, JFreeChart chart, boolean zoomable, int w, int h) {
        // Preferred size is 50 pixels under w by h, the minimum draw size is 200 by 200, and the
        // maximum draw size is 70 under: w = 600 gives 550 and 530. This is followed by no
        // buffering, then the properties, copy, save, print, zoom and tooltip flags all on.
        super(chart, w - 50, h - 50, 200, 200, w - 70, h - 70, false, true, true, true, true, true);
        this.resultChart = resultChart;
        this.chart = chart;
        this.zoomable = zoomable;
        setResultChart();
    }

    /**
     * Final because both constructors call it before any subclass could be ready. With no
     * ResultChart, the panel still gets its zoom settings and menu.
     */
    public final void setResultChart() {
        if (this.resultChart != null) {
            this.resultChart.addChartPanel(this);
            addChartMouseListener(this.resultChart);
            addComponentListener(this.resultChart);
        }
        setDomainZoomable(this.zoomable);
        setRangeZoomable(this.zoomable);
        setMenu();
    }

    /**
     * Replaces ChartPanel's default popup; each item sends its action command back to
     * actionPerformed.
     */
    public void setMenu() {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem copy = new JMenuItem("Copy          ", MJ.getIcon("clipboard_mini"));
        copy.setActionCommand("COPY");
        copy.addActionListener(this);
        menu.add(copy);
        JMenuItem saveAs = new JMenuItem("Save as       ", MJ.getIcon("file_mini"));
        saveAs.setActionCommand("SAVE_AS");
        saveAs.addActionListener(this);
        menu.add(saveAs);
        // The layout submenu is added only when a result chart is present.
        if (this.resultChart != null) {
            menu.add(this.resultChart.getMenuLayout());
        }
        menu.add(new JHeaderSeparator());
        JMenuItem zoomReset = new JMenuItem("Reset Zoom       ", MJ.getIcon("zoomReset"));
        // ChartPanel's own zoom-reset command, which reaches super.actionPerformed through the
        // last branch.
        zoomReset.setActionCommand("ZOOM_RESET_BOTH");
        zoomReset.addActionListener(this);
        menu.add(zoomReset);
        menu.add(new JHeaderSeparator());
        JMenuItem properties = new JMenuItem("Properties          ", MJ.getIcon("parameters_mini"));
        properties.setActionCommand("PROPERTIES");
        properties.addActionListener(this);
        menu.add(properties);
        setPopupMenu(menu);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if ("PROPERTIES".equals(command)) {
            this.resultChart.showProperties();

        } else if ("COPY".equals(command) || "COPY_SINGLE".equals(command)) {
            try {
                ImageTransferable imageTransferable = null;
                if (!"COPY_SINGLE".equals(command)) {
                    // The clipboard image comes from ResultChart.getImage, not from painting this
                    // panel.
                    imageTransferable = new ImageTransferable(this.resultChart.getImage());
                }
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imageTransferable, null);
            } catch (Exception ex) {
            }

        } else if ("SAVE_AS".equals(command) || "SAVE_SINGLE".equals(command)) {
            final String choice = MJ.showFileChooser("Image", "", new String[] {"svg", "png"});
            // A null or empty choice means nothing is saved.
            if (choice != null && !choice.isEmpty() && !"SAVE_SINGLE".equals(command)) {
                this.resultChart.saveImage(new File(choice));
            }

        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * Offers a single image under the standard image flavor only.
     */
    static class ImageTransferable implements Transferable {

        private final Image image;

        public ImageTransferable(Image image) {
            this.image = image;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (isDataFlavorSupported(flavor)) {
                return this.image;
            }
            throw new UnsupportedFlavorException(flavor);
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Compared by identity with the shared imageFlavor constant.
            return flavor == DataFlavor.imageFlavor;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {DataFlavor.imageFlavor};
        }
    }
}
