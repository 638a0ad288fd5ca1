package iu.ducret.MicrobeJ;

import java.io.Serializable;

import javax.swing.ImageIcon;

/**
 * One tool of an edit tool bar or of a multi-action button: its icon, its tooltip and the key that
 * triggers it from the image ("" for none).
 */
public class EditTool implements Serializable {

    private final ImageIcon icon;
    private final String toolTip;
    private final String key;

    public EditTool(String iconName, String toolTip, String key) {
        this(MJ.getIcon(iconName), toolTip, key);
    }

    public EditTool(ImageIcon icon, String toolTip, String key) {
        this.icon = icon;
        // Null becomes "", so isKey and getToolTipText never see null.
        this.toolTip = toolTip != null ? toolTip : "";
        this.key = key != null ? key : "";
    }

    public ImageIcon getIcon() {
        return icon;
    }

    public String getToolTip() {
        return toolTip;
    }

    /**
     * Whether the typed character triggers this tool; keys are matched case-insensitively.
     */
    public boolean isKey(char c) {
        // Only a one-character key can match. A longer key still shows in the tooltip but never
        // triggers the tool.
        return key.length() == 1 && Character.toUpperCase(key.charAt(0)) == Character.toUpperCase(c);
    }

    /**
     * The tooltip followed by its key, e.g. "Join The Particle [J]".
     */
    public String getToolTipText() {
        // For example, ("Join", "J") gives "Join [J]". A tool without a key gets no brackets.
        return key.isEmpty() ? toolTip : toolTip + " [" + key + "]";
    }
}
