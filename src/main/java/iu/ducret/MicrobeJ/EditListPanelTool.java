package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * An EditListPanel with a bar of edit tools above the table. Tool i is run as toolAction(i + 1),
 * by its button or by its key typed on an image; updateTools enables the tools from the number of
 * selected rows.
 */
public abstract class EditListPanelTool extends EditListPanel {

    private EditTool[] tools;
    private JButton[] buttons;
    private final JPanel toolBar;
    private final JButton addButton;
    private boolean addState;

    public EditListPanelTool(EditList list, boolean active) {
        super(list, active);
        tools = new EditTool[0];
        buttons = new JButton[0];
        // The tool bar sits above the table. Its buttons are rebuilt by initTools; until then it
        // is empty.
        toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        addButton = newButton(new EditTool("add", "Adds the selection of the image to the list", "A"));
        addButton.addActionListener(e -> addItem());
        // Hidden until setAddState(true).
        addButton.setVisible(false);
        add(toolBar, BorderLayout.NORTH);
    }

    private JButton newButton(EditTool tool) {
        JButton button = new JButton(tool.getIcon());
        button.setToolTipText(tool.getToolTipText());
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setFocusable(false);
        button.setUI(new MicrobeJButtonUI());
        return button;
    }

    /**
     * Builds the tool bar from the tools, in their order.
     */
    public final void initTools(EditTool[] tools) {
        this.tools = tools;
        toolBar.removeAll();
        // removeAll also dropped the add button, so it is added again after the tools.
        buttons = new JButton[this.tools.length];
        for (int i = 0; i < this.tools.length; i++) {
            // The loop index is not effectively final, so a copy is captured. Tool i runs as
            // toolAction(i + 1).
            final int key = i + 1;
            buttons[i] = newButton(this.tools[i]);
            buttons[i].addActionListener(e -> toolAction(key));
            toolBar.add(buttons[i]);
        }
        toolBar.add(addButton);
        toolBar.revalidate();
    }

    public JButton getTool(int index) {
        return buttons[index];
    }

    /**
     * Tools are only built after the list panel, which may already report a selection: until
     * then there is nothing to enable.
     */
    public void setToolActive(int index, boolean active) {
        if (buttons != null && index >= 0 && index < buttons.length) {
            // A tool is never enabled while the panel is loading, whatever the selection.
            buttons[index].setEnabled(active && !isLoading());
        }
    }

    public boolean isToolActive(int index) {
        return buttons != null && index >= 0 && index < buttons.length && buttons[index].isEnabled();
    }

    /**
     * Shows the button that adds the ROI of the image as a new item.
     */
    public void setAddState(boolean state) {
        addState = state;
        addButton.setVisible(state);
    }

    /**
     * Runs tool key (1 for the first tool).
     */
    public abstract void toolAction(int key);

    @Override
    public void updateTools(int status) {
        // addButton is still null if this runs before the constructor has assigned it.
        if (addButton != null) {
            addButton.setEnabled(addState && list != null && !isLoading());
        }
        super.updateTools(status);
    }

    /**
     * The key of an active tool runs it; other keys go to the table.
     */
    @Override
    public void keyAction(char key) {
        // The first tool whose key matches and whose button is enabled wins. A matching but
        // disabled tool falls through to the add key and then to the table.
        for (int i = 0; tools != null && i < tools.length; i++) {
            if (tools[i].isKey(key) && isToolActive(i)) {
                toolAction(i + 1);
                return;
            }
        }
        // "A" adds only when no active tool already claimed it.
        if (addState && Character.toUpperCase(key) == 'A') {
            addItem();
            return;
        }
        super.keyAction(key);
    }
}
