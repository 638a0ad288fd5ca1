package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.Wand;
import ij.plugin.RoiScaler;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.FloodFiller;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A list of ROIs (the overlay of a result item), and static helpers on ROIs, overlays and binary
 * masks. Hyperstack positions are ImageJ's: 1-based, 0 meaning "all".
 */
public class ListOfRoi {

    private static final String STROKE_KEY = "StrokeWidth";
    /**
     * Never holds null: the constructors and both add methods drop null ROIs and null overlays.
     */
    private final ArrayList<Roi> rois = new ArrayList<>();

    public ListOfRoi() {
    }

    public ListOfRoi(Roi roi) {
        add(roi);
    }

    public ListOfRoi(Overlay overlay) {
        add(overlay);
    }

    public ListOfRoi(Roi[] array) {
        if (array != null)
            for (Roi r : array)
                add(r);
    }

    public void add(Roi roi) {
        if (roi != null)
            rois.add(roi);
    }

    public void add(Overlay overlay) {
        if (overlay != null)
            for (Roi r : overlay.toArray())
                add(r);
    }

    public ListOfRoi duplicate() {
        ListOfRoi l = new ListOfRoi();
        for (Roi r : rois)
            l.add((Roi) r.clone());
        return l;
    }

    public Overlay getOverlay() {
        Overlay o = new Overlay();
        for (Roi r : rois)
            o.add(r);
        return o;
    }

    /** Whether a ROI of channel c (or of all channels) contains the point. */
    public boolean contains(double x, double y, int c) {
        return contains(x, y, 0, 0, c);
    }

    public boolean contains(double x, double y, int z, int t, int c) {
        // Roi.containsPoint is false for any sub-pixel ROI (ImageJ 1.54p), so areas use their polygon
        for (Roi r : rois)
            if (isAt(r, c, z, t) && (r.isArea() ? r.getFloatPolygon().contains(x, y) : r.containsPoint(x, y)))
                return true;
        return false;
    }

    /** Whether a ROI of channel c (or of all channels) overlaps the polygon. */
    public boolean overlaps(DoublePolygon p, int c) {
        return overlaps(p, 0, 0, c);
    }

    public boolean overlaps(DoublePolygon p, int z, int t, int c) {
        for (Roi r : rois)
            if (isAt(r, c, z, t)) {
                DoublePolygon dp = new DoublePolygon(r);
                if (p.overlaps(dp) || dp.overlaps(p))
                    return true;
            }
        return false;
    }

    /** A position of 0, on either side, matches everything. */
    private static boolean isAt(Roi r, int c, int z, int t) {
        // Example: a ROI at channel 2 and z 0 matches c = 2 at any z, and a query with c = 0
        // matches it whatever its channel.
        return (c == 0 || r.getCPosition() == 0 || r.getCPosition() == c)
                && (z == 0 || r.getZPosition() == 0 || r.getZPosition() == z)
                && (t == 0 || r.getTPosition() == 0 || r.getTPosition() == t);
    }

    /**
     * Copies fit for Java serialization: ImageJ strokes do not serialize, so each copy carries its
     * stroke width as a property instead (restored by setStroke).
     */
    public Roi[] toArrayS() {
        Roi[] array = new Roi[rois.size()];
        for (int i = 0; i < array.length; i++) {
            Roi r = rois.get(i);
            Roi c = (Roi) r.clone();
            // The width is read from r, which keeps its stroke; only the copy has its stroke
            // cleared.
            c.setProperty(STROKE_KEY, Float.toString(r.getStrokeWidth()));
            c.setStroke(null);
            array[i] = c;
        }
        return array;
    }

    /** Gives back the stroke widths recorded by toArrayS. */
    public void setStroke() {
        for (Roi r : rois) {
            String w = r.getProperty(STROKE_KEY);
            if (w != null) {
                r.setStrokeWidth(Float.parseFloat(w));
                // The key is cleared once applied, so it does not travel on with the ROI.
                r.setProperty(STROKE_KEY, null);
            }
        }
    }

    // Static helpers /////////////////////////////////////////////////////////

    public static void copyOverlay(Overlay target, Overlay source) {
        if (target != null && source != null)
            for (Roi r : source.toArray())
                target.add(r);
    }

    /** Adds copies of the source ROIs, moved to the hyperstack position (c, z, t). */
    public static void copyOverlay(Overlay target, Overlay source, int c, int z, int t) {
        if (target != null && source != null)
            for (Roi r : source.toArray()) {
                // Moves a copy, so the ROIs of the source overlay keep their positions.
                Roi copy = (Roi) r.clone();
                copy.setPosition(c, z, t);
                target.add(copy);
            }
    }

    public static void setPosition(Overlay overlay, int c, int z, int t) {
        if (overlay != null)
            for (Roi r : overlay.toArray())
                r.setPosition(c, z, t);
    }

    /** The ROI scaled by res about the origin, then moved by (dx, dy); null for a null roi. */
    public static Roi getRoi(Roi roi, int dx, int dy, int res) {
        if (roi == null)
            return null;
        // Scaled about the origin, not the centre. Example: res 2 puts a ROI at (10, 5) at (20,
        // 10), and dx = 3 then moves it to (23, 10). The clone when res is 1 leaves the caller's
        // ROI untouched.
        Roi r = res != 1 ? RoiScaler.scale(roi, res, res, false) : (Roi) roi.clone();
        if (dx != 0 || dy != 0)
            r.setLocation(r.getXBase() + dx, r.getYBase() + dy);
        return r;
    }

    /**
     * The ROI in the frame of a crop starting offX, offY pixels before the bounds, drawn at scale:
     * x becomes (x - bounds.x + offX) * scale.
     */
    public static Roi scale(Roi roi, Rectangle bounds, int offX, int offY, double scale) {
        if (roi == null)
            return null;
        DoublePolygon dp = new DoublePolygon(roi);
        // Example: bounds.x = 100, offX = 5, scale 2 maps x = 110 to (110 - 100 + 5) * 2 = 30.
        dp.translate(offX - bounds.x, offY - bounds.y);
        dp.scale(scale);
        Roi r = dp.getRoi();
        r.setName(roi.getName());
        return r;
    }

    /** Contours traced on a mask drawn at s mask pixels per image pixel, back in image pixels. */
    public static ContourRoi[] scale(ContourRoi[] rois, double s) {
        ContourRoi[] out = new ContourRoi[rois.length];
        for (int i = 0; i < rois.length; i++)
            out[i] = rois[i] != null ? rois[i].scale(s) : null;
        return out;
    }

    /**
     * Contours traced on a mask at scale s, back to image pixels: divided by s, shifted by (dx,
     * dy) and put at the 0-based stack position.
     */
    public static ContourRoi[] translate(ContourRoi[] rois, int dx, int dy, double s, int position) {
        ContourRoi[] out = new ContourRoi[rois.length];
        for (int i = 0; i < rois.length; i++)
            if (rois[i] != null) {
                out[i] = rois[i].translate(dx, dy, s);
                // ImageJ stack positions are 1-based, so position 0 becomes slice 1.
                out[i].setPosition(position + 1);
            }
        return out;
    }

    /** Top-left corner of the processor's ROI (the place of a crop in its image), else (0, 0). */
    public static Point getOrigin(ImageProcessor ip) {
        Rectangle r = ip != null ? ip.getRoi() : null;
        // With no ROI set, the processor's ROI is the whole image, so the origin is (0, 0).
        return r != null ? new Point(r.x, r.y) : new Point(0, 0);
    }

    /**
     * Binary mask (255 inside) of the ROI minus its holes, in the frame of the ROI bounds, drawn
     * at scale and padded by pad pixels on every side.
     */
    public static ImageProcessor getMask(Roi roi, Roi[] holes, double scale, int pad) {
        if (roi == null)
            return null;
        Rectangle b = roi.getBounds();
        // Example: width 10, scale 2.5 and pad 2 give ceil(25) + 4 = 29 columns.
        ByteProcessor mask = new ByteProcessor((int) Math.ceil(b.width * scale) + 2 * pad, (int) Math.ceil(b.height * scale) + 2 * pad);
        mask.setValue(255);
        mask.fill(getLocalRoi(roi, b, scale, pad));
        if (holes != null) {
            mask.setValue(0);
            for (Roi h : holes)
                if (h != null)
                    mask.fill(getLocalRoi(h, b, scale, pad));
        }
        // The mask is returned with no ROI, because getContourRoi limits tracing to a processor's
        // ROI.
        mask.resetRoi();
        return mask;
    }

    private static Roi getLocalRoi(Roi roi, Rectangle b, double scale, int pad) {
        DoublePolygon dp = new DoublePolygon(roi);
        // The order matters: move to the bounds origin, then scale, then pad. The pad is in mask
        // pixels and is not scaled.
        dp.translate(-b.x, -b.y);
        dp.scale(scale);
        dp.translate(pad, pad);
        return dp.getRoi();
    }

    public static ContourRoi[] getContourRoi(ImageProcessor ip) {
        return getContourRoi(ip, false, false);
    }

    /**
     * Outlines of the particles (8-connected non-zero pixels) of a binary mask, limited to the
     * processor's ROI when one is set. Particles touching the image border are flagged on edge,
     * and dropped with excludeOnEdges. Without includeHoles, the holes of each particle are traced
     * and attached to it.
     */
    public static ContourRoi[] getContourRoi(ImageProcessor ip, boolean excludeOnEdges, boolean includeHoles) {
        if (ip == null)
            return new ContourRoi[0];
        int w = ip.getWidth(), h = ip.getHeight();
        ImageProcessor source = ip;
        ImageProcessor roiMask = ip.getMask();
        Rectangle rr = ip.getRoi();
        // A copy is needed only when the ROI is smaller than the image or is not a rectangle.
        if (rr.width < w || rr.height < h || roiMask != null) {
            // pixels outside the processor's ROI count as background
            source = new ByteProcessor(w, h);
            for (int y = rr.y; y < rr.y + rr.height; y++)
                for (int x = rr.x; x < rr.x + rr.width; x++)
                    if (ip.getf(x, y) != 0 && (roiMask == null || roiMask.get(x - rr.x, y - rr.y) != 0))
                        source.set(x, y, 255);
        }
        int[] label = Voronoi.label(source);
        FloatProcessor labels = new FloatProcessor(w, h);
        int count = 0;
        for (int i = 0; i < label.length; i++) {
            labels.setf(i, label[i]);
            count = Math.max(count, label[i]);
        }
        // Indexed by label, from 0 to the highest label; label 0 is background.
        boolean[] done = new boolean[count + 1];
        ArrayList<ContourRoi> list = new ArrayList<>();
        // Tracing the label image with lower = upper = l outlines particle l alone, even where it
        // touches another particle.
        Wand wand = new Wand(labels);
        for (int i = 0; i < label.length; i++) {
            int l = label[i];
            if (l == 0 || done[l])
                continue;
            done[l] = true;
            // the first pixel met is on the top row of the particle: the wand traces its outside
            wand.autoOutline(i % w, i / w, l, l, Wand.EIGHT_CONNECTED);
            ContourRoi roi = new ContourRoi(java.util.Arrays.copyOf(wand.xpoints, wand.npoints), java.util.Arrays.copyOf(wand.ypoints, wand.npoints), wand.npoints, Roi.TRACED_ROI);
            Rectangle b = roi.getBounds();
            // Example: bounds starting at x = 0, or ending at x = w, count as touching the border.
            boolean edge = b.x <= 0 || b.y <= 0 || b.x + b.width >= w || b.y + b.height >= h;
            if (edge && excludeOnEdges)
                continue;
            roi.setOnEdge(edge);
            if (!includeHoles) {
                Roi[] holes = getHoles(roi, label, l, w);
                if (holes.length > 0)
                    roi.setHoles(holes);
            }
            list.add(roi);
        }
        return list.toArray(new ContourRoi[0]);
    }

    /** Outlines of the pixels inside the particle outline that are not of the particle. */
    private static Roi[] getHoles(Roi outline, int[] label, int l, int w) {
        Rectangle b = outline.getBounds();
        ImageProcessor inside = outline.getMask();
        ByteProcessor holes = new ByteProcessor(b.width, b.height);
        boolean any = false;
        for (int y = 0; y < b.height; y++)
            for (int x = 0; x < b.width; x++)
                if ((inside == null || inside.get(x, y) != 0) && label[(y + b.y) * w + x + b.x] != l) {
                    holes.set(x, y, 255);
                    any = true;
                }
        if (!any)
            return new Roi[0];
        ArrayList<Roi> list = new ArrayList<>();
        Wand wand = new Wand(holes);
        for (int y = 0; y < b.height; y++)
            for (int x = 0; x < b.width; x++)
                if (holes.get(x, y) == 255) {
                    // Four-connected, the complement of the eight-connected particles, so
                    // background touching only at corners forms separate holes.
                    wand.autoOutline(x, y, 255, 255, Wand.FOUR_CONNECTED);
                    int[] xs = new int[wand.npoints], ys = new int[wand.npoints];
                    for (int k = 0; k < wand.npoints; k++) {
                        // The wand traces in the local frame of b; this moves the points back to
                        // image coordinates.
                        xs[k] = wand.xpoints[k] + b.x;
                        ys[k] = wand.ypoints[k] + b.y;
                    }
                    ContourRoi hole = new ContourRoi(xs, ys, wand.npoints, Roi.TRACED_ROI);
                    list.add(hole);
                    // clear the traced hole so that it is not traced again
                    holes.setValue(0);
                    // Fills the traced hole with 0, four-connected like the trace.
                    new FloodFiller(holes).fill(x, y);
                }
        return list.toArray(new Roi[0]);
    }
}
