/*
 * Keeps a list of settings-file templates, and the selected entry is the template in use.
 * Selection changes, adds, removals, enabling and loaded settings all go through
 * fireTemplateChanged. It tells the listeners only when the effective template (null while
 * disabled) differs by reference from the last one sent. getParameters and setParameters save and
 * restore the list paths and the selected index.
 */
package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The Templates tab: a list of settings files; the selected one is the template applied to the
 * analysis and is sent to the TemplateChangedListeners whenever it changes. The list is stored
 * as TEMPLATE_PATHS and the selection as TEMPLATE_INDEX.
 */
public class TemplatePanel extends JPanel {

    private final MicrobeJFrame parent;
    private final DefaultListModel<Template> listModel = new DefaultListModel<>();
    private final JList<Template> list;
    private final JButton addButton, removeButton;
    private final ArrayList<TemplateChangedListener> listeners = new ArrayList<>();
    private boolean enabled = true;
    /**
     * The template last sent to the listeners, compared by reference so that repeated events
     * notify only once.
     */
    private Template current;

    public TemplatePanel(MicrobeJFrame parent) {
        super(new BorderLayout());
        this.parent = parent;
        list = new JList<>(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            // Events that are still adjusting are skipped, so a single selection change notifies
            // once.
            if (!e.getValueIsAdjusting()) {
                fireTemplateChanged();
            }
        });
        addButton = new JButton("Add");
        addButton.setToolTipText("Adds a settings file as template");
        addButton.addActionListener(e -> {
            String path = MJ.showFileChooser("Template", "", new String[]{"xml", "txt", "ini"});
            // The parent is marked template-active only when the file was actually added.
            if (path != null && !path.isEmpty() && addTemplate(path)) {
                parent.setTemplateActive(true);
            }
        });
        removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> removeSelectedTemplate());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(addButton);
        buttons.add(removeButton);
        add(buttons, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        refreshControls(true);
    }

    public void addTemplateChangedListener(TemplateChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds and selects the settings file at path; a file that holds no settings is refused.
     */
    public boolean addTemplate(String path) {
        Template template = new Template(path);
        // A file that yields no settings is refused here, so an added template is always active.
        if (template.getParameters().isEmpty()) {
            MJ.showError("No settings found in " + path);
            return false;
        }
        for (int i = 0; i < listModel.getSize(); i++) {
            // The same path replaces the entry with a freshly read Template. Reselecting the same
            // index may raise no selection event, so the change is fired explicitly; the new
            // object differs from current, so listeners receive it.
            if (listModel.get(i).getPath().equals(template.getPath())) {
                listModel.set(i, template);
                list.setSelectedIndex(i);
                fireTemplateChanged();
                return true;
            }
        }
        listModel.addElement(template);
        // Selecting a new index raises the selection event, which fires the change.
        list.setSelectedIndex(listModel.getSize() - 1);
        return true;
    }

    private void removeSelectedTemplate() {
        int index = list.getSelectedIndex();
        if (index >= 0) {
            listModel.remove(index);
            // Keeps the selection at the same position, or moves it to the new last entry; an
            // empty list gives -1.
            list.setSelectedIndex(Math.min(index, listModel.getSize() - 1));
            fireTemplateChanged();
        }
    }

    public Template getTemplate() {
        // A disabled panel reports no template, even with an entry selected.
        return enabled ? list.getSelectedValue() : null;
    }

    /**
     * Whether the panel is switched on and a template holding settings is selected.
     */
    public boolean isActive() {
        Template t = getTemplate();
        return t != null && t.isActive();
    }

    private void fireTemplateChanged() {
        Template t = getTemplate();
        if (t != current) {
            current = t;
            for (TemplateChangedListener listener : listeners) {
                listener.setTemplate(t);
            }
        }
        // refreshControls checks current again, but current already equals getTemplate here, so
        // there is no recursion.
        refreshControls(enabled);
    }

    public void refreshControls(boolean enabled) {
        this.enabled = enabled;
        list.setEnabled(enabled);
        addButton.setEnabled(enabled);
        removeButton.setEnabled(enabled && list.getSelectedIndex() >= 0);
        // Enabling or disabling switches getTemplate between null and the selected entry, and
        // listeners are told of the difference.
        if (current != getTemplate()) {
            fireTemplateChanged();
        }
    }

    public void setParameters(Property parameters) {
        Property p = parameters != null ? parameters : new Property();
        Object paths = p.get("TEMPLATE_PATHS", new String[0]);
        // The paths may be stored as an array or as one string, which is converted to an array.
        String[] array = paths instanceof String[] ? (String[]) paths : ResultSubPanel.toArray(Property.toString(paths));
        listModel.clear();
        for (String path : array) {
            if (path != null && !path.isEmpty()) {
                // Unlike addTemplate, a file without settings is kept here; isActive then reports
                // false while it is selected.
                listModel.addElement(new Template(path));
            }
        }
        int index = p.getI("TEMPLATE_INDEX", -1);
        // An index of -1 or one beyond the restored list clears the selection.
        if (index >= 0 && index < listModel.getSize()) {
            list.setSelectedIndex(index);
        } else {
            list.clearSelection();
        }
        fireTemplateChanged();
    }

    public Property getParameters(Property parameters) {
        String[] paths = new String[listModel.getSize()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = listModel.get(i).getPath();
        }
        parameters.set("TEMPLATE_PATHS", paths);
        // With nothing selected this stores -1, which setParameters reads back as no selection.
        parameters.set("TEMPLATE_INDEX", list.getSelectedIndex());
        return parameters;
    }
}
