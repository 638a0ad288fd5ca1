package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
 * The table of the result and list panels: small font, alternate rows shaded, rows selectable by
 * block, and export of its model as separated text lines.
 */
public class MicrobeJTable extends JTable {

    private static final Color ROW_SHADE = new Color(240, 244, 248);

    public MicrobeJTable(TableModel model) {
        super(model);
        setFont(new Font("Tahoma", Font.PLAIN, 11));
        getTableHeader().setFont(new Font("Tahoma", Font.BOLD, 11));
        setRowHeight(18);
        setAutoCreateRowSorter(false);
        // Columns keep their widths instead of being fitted to the table width.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setGridColor(new Color(220, 220, 220));
    }

    @Override
    public java.awt.Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int column) {
        // The renderer is shared by all cells, so the background is set on every call. Even rows
        // are reset to the table colour, or the shade of an odd row would carry over. Selected
        // rows keep the selection colour.
        java.awt.Component c = super.prepareRenderer(renderer, row, column);
        if (!isRowSelected(row)) {
            c.setBackground(row % 2 == 0 ? getBackground() : ROW_SHADE);
        }
        return c;
    }

    /**
     * The header line followed by one line per row, the cells joined by separator. A null cell
     * gives an empty field; a cell holding the separator is quoted.
     */
    public static ArrayList<String> getLines(TableModel model, String separator) {
        ArrayList<String> lines = new ArrayList<>();
        int columns = model.getColumnCount();
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < columns; c++) {
            if (c > 0) {
                sb.append(separator);
            }
            // Column names go through the same quoting as the cells.
            sb.append(toField(model.getColumnName(c), separator));
        }
        lines.add(sb.toString());
        for (int r = 0; r < model.getRowCount(); r++) {
            sb = new StringBuilder();
            for (int c = 0; c < columns; c++) {
                if (c > 0) {
                    sb.append(separator);
                }
                Object value = model.getValueAt(r, c);
                sb.append(toField(value != null ? value.toString() : "", separator));
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    private static String toField(String s, String separator) {
        if (s == null) {
            return "";
        }
        // A field holding the separator or a quote is wrapped in quotes, with inner quotes
        // doubled: a"b,c with "," gives "a""b,c". An empty separator turns quoting off.
        if (!separator.isEmpty() && (s.contains(separator) || s.contains("\""))) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }
}
