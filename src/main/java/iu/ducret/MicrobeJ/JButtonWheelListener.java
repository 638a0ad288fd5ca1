package iu.ducret.MicrobeJ;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JButton;

/**
 * Makes a button hold several tools: the mouse wheel steps through them (the button takes the
 * icon and tooltip of the current one) and a click runs action with the index of the current one.
 */
public abstract class JButtonWheelListener implements MouseWheelListener {

    private final JButton button;
    private final EditTool[] tools;
    /**
     * Index of the current tool, kept within 0..tools.length-1.
     */
    private int index;

    public JButtonWheelListener(JButton button, EditTool[] tools) {
        this.button = button;
        this.tools = tools;
        show();
        // The click passes the index current at click time.
        button.addActionListener(e -> action(index));
    }

    public abstract void action(int index);

    private void show() {
        if (tools.length > 0) {
            if (tools[index].getIcon() != null)
                button.setIcon(tools[index].getIcon());
            // An empty tooltip leaves the button's previous tooltip in place.
            if (!tools[index].getToolTip().isEmpty())
                button.setToolTipText(tools[index].getToolTipText());
        }
    }

    /**
     * One step down goes to the next tool, one step up to the previous one, wrapping around.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // The wheel is ignored on a disabled button or with fewer than two tools.
        if (button.isEnabled() && tools.length > 1 && e.getWheelRotation() != 0) {
            // Any rotation moves exactly one step. floorMod wraps upward moves: with 3 tools, up
            // from 0 gives 2.
            index = Math.floorMod(index + (e.getWheelRotation() > 0 ? 1 : -1), tools.length);
            show();
        }
    }
}
