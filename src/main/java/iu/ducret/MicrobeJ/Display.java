/*
 * Reads the overlay drawing settings from a Property into final DisplayColor fields, one per drawn
 * feature, plus the point type and size. Each getDC call passes a key, a default colour and a
 * default active flag. A null property is replaced by an empty one, which gives default settings.
 * Some fields depend on fields read earlier, so the order of the reads in the constructor matters.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

public class Display implements Serializable {

    public final DisplayColor boundary;
    public final DisplayColor label;
    public final DisplayColor accessory;
    public final DisplayColor mainAxis;
    public final DisplayColor longAxis;
    public final DisplayColor shortAxis;
    public final DisplayColor longSubAxis;
    public final DisplayColor transAxis;
    public final DisplayColor side1;
    public final DisplayColor side2;
    public final DisplayColor pole1;
    public final DisplayColor pole2;
    public final DisplayColor rawBoundary;
    public final DisplayColor convexHull;
    public final DisplayColor concentricAxis;
    public final DisplayColor link;
    public final DisplayColor rejected;
    public final DisplayColor rejectedTransparent;
    public final DisplayColor bond;
    // point type properties
    public final int pointType;
    public final int pointSize;

    /**
     * Uses an empty property, so every setting takes its default.
     */
    public Display() {
        this(new Property());
    }

    public Display(Property property) {
        final Property p = property != null ? property : new Property();
        // overlay label
        label = p.getDC("LABEL_COLOR", Color.GREEN, true);
        label.name = p.getS("LABEL", "");
        // A label is drawn only if label text is set; an empty LABEL turns it off even when
        // LABEL_COLOR is active.
        label.active &= label.name.length() > 0;
        label.offset = p.getI("LABEL_OFFSET", 2);
        // The stored LABEL_FONT is cast, so a value that is not a Font throws ClassCastException.
        label.font = (Font) p.get("LABEL_FONT", Font.decode("SansSerif"));
        // overlay boundary
        boundary = p.getDC("COLOR_BOUNDARY", new Color(178, 255, 102), true);
        boundary.thickness = p.getD("COLOR_BOUNDARY_THICKNESS", 0.0);
        // overlay main axis
        mainAxis = p.getDC("MAIN_AXIS", Color.cyan, false);
        // overlay long axis
        longAxis = p.getDC("LONG_AXIS", Color.orange, true);
        // overlay short axis
        shortAxis = p.getDC("SHORT_AXIS", Color.yellow, false);
        // overlay transversal axis
        transAxis = p.getDC("TRANS_AXIS", Color.cyan, false);
        // Defaults to the long axis colour, so longAxis must be read before this line.
        longSubAxis = p.getDC("LONG_SUBAXIS", longAxis.color, false);
        // overlay sides
        side1 = p.getDC("SIDE_1", Color.green, false);
        side2 = p.getDC("SIDE_2", Color.green, false);
        // overlay poles
        pole1 = p.getDC("POLE_1", Color.yellow, false);
        pole2 = p.getDC("POLE_2", Color.magenta, false);
        // overlay accessory
        accessory = p.getDC("COLOR_ACCESSORY", Color.cyan, true);
        // overlay raw boundary
        rawBoundary = p.getDC("COLOR_BOUNDARY_RAW", Color.yellow, false);
        // overlay convex hull
        convexHull = p.getDC("CONVEX_HULL", Color.yellow, false);
        // overlay concentric axis
        concentricAxis = p.getDC("CONCENTRIC_AXIS", Color.yellow, false);
        // overlay linker
        link = p.getDC("LINKER", Color.blue, true);
        // overlay rejected
        rejected = p.getDC("REJECTED", Color.pink, true);
        // overlay rejected (transparent)
        rejectedTransparent = new DisplayColor(rejected.getColor(100), true);
        // bond
        bond = p.getDC("BOND", new Color(102, 178, 255, 100), true);
        // point type
        pointType = p.getI("POINT_TYPE", 0);
        pointSize = p.getI("POINT_SIZE", 1);
    }
}
