package iu.ducret.MicrobeJ;

import ij.gui.OvalRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of a skeleton: the bone ends (start 0 or end 1 of each bone) that meet there, and its
 * position, the mean of these ends.
 */
public class AxisNode implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final double RADIUS = 1.5;
    private final ArrayList<Bone> bones = new ArrayList<>();
    private final ArrayList<Integer> ends = new ArrayList<>();
    private double x, y;

    void add(Bone b, int end) {
        bones.add(b);
        ends.add(end);
    }

    /** Number of bone ends meeting here. */
    public int size() {
        return bones.size();
    }

    /** Number of those that carry an axis. */
    public int count() {
        int c = 0;
        for (Bone b : bones)
            if (b.getAxis() != null)
                c++;
        return c;
    }

    /** Places the node at the mean of the bone ends, to be called once the bones are in image coordinates. */
    public void setCoord() {
        double sx = 0, sy = 0;
        for (int i = 0; i < bones.size(); i++) {
            DoublePolygon p = bones.get(i).getDoublePolygon();
            // End 0 takes the first point of the path and any other end takes the last.
            int k = ends.get(i) == 0 ? 0 : p.npoints - 1;
            sx += p.xpoints[k];
            sy += p.ypoints[k];
        }
        // The node must have at least one bone end: with none, x and y become NaN (0/0).
        x = sx / bones.size();
        y = sy / bones.size();
    }

    /** A small circle on the node, at the 0-based stack position. */
    public Roi getRoi(int position, Color color) {
        // The oval's box is 2 * RADIUS = 3 pixels wide and centred on (x, y).
        Roi r = new OvalRoi(x - RADIUS, y - RADIUS, 2 * RADIUS, 2 * RADIUS);
        r.setStrokeColor(color);
        // ImageJ positions start at 1, so stack position 0 becomes 1.
        r.setPosition(position + 1);
        return r;
    }
}
