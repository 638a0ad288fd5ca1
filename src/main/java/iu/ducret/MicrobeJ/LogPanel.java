package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The Log tab: the status messages of the analyses, warnings and errors coloured. Messages added
 * while the tab is hidden are kept and shown by updatePanel.
 */
public class LogPanel extends JPanel {

    /**
     * The full record of messages; the list model shows a leading part of it.
     */
    private final ArrayList<Status> statuses = new ArrayList<>();
    private final DefaultListModel<Status> listModel = new DefaultListModel<>();
    private final JList<Status> list;

    public LogPanel(MicrobeJFrame parent) {
        super(new BorderLayout());
        list = new JList<>(listModel);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
                if (!isSelected && value instanceof Status) {
                    int type = ((Status) value).getType();
                    c.setForeground(type == Status.ERROR ? Color.RED : type == Status.WARNING ? new Color(200, 120, 0) : Color.BLACK);
                }
                return c;
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    /**
     * Keeps the status; a null status is ignored.
     */
    public synchronized void add(Status status) {
        // May be called from analysis threads; nothing is shown until updatePanel.
        if (status != null) {
            statuses.add(status);
        }
    }

    public void addAndUpdate(Status status) {
        add(status);
        updatePanel();
    }

    /**
     * Shows the statuses not shown yet and scrolls to the last one.
     */
    public synchronized void updatePanel() {
        // Resumes from the model size, which works because the model only ever grows from statuses
        // and both are cleared together.
        for (int i = listModel.getSize(); i < statuses.size(); i++) {
            listModel.addElement(statuses.get(i));
        }
        if (listModel.getSize() > 0) {
            list.ensureIndexIsVisible(listModel.getSize() - 1);
        }
    }

    /**
     * Drops the kept statuses when the window closes.
     */
    public synchronized void close() {
        statuses.clear();
        listModel.clear();
    }
}
