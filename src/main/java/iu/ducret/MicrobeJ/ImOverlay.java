package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;
import java.awt.Color;
import java.util.ArrayList;

/**
 * An ImageJ overlay that tells its listeners when rois are added or removed, unless it is silent.
 */
public class ImOverlay extends Overlay {

    private final ArrayList<OverlayListener> listeners = new ArrayList<OverlayListener>();
    private boolean silent;

    public void addOverlayListener(OverlayListener listener) {
        listeners.add(listener);
    }

    /** A silent overlay changes without telling its listeners, who are told once it speaks again. */
    public void setSilent(boolean silent) {
        boolean wasSilent = this.silent;
        this.silent = silent;
        // Only the change from silent to speaking fires: one notice covers every change made while
        // silent. Going silent fires nothing.
        if (wasSilent && !silent) {
            fireOverlayChanged();
        }
    }

    private void fireOverlayChanged() {
        // While silent, add, remove and clear change the rois without any notice.
        if (!silent) {
            for (OverlayListener l : listeners) {
                l.overlayChanged();
            }
        }
    }

    @Override
    public void add(Roi roi) {
        super.add(roi);
        fireOverlayChanged();
    }

    @Override
    public void remove(Roi roi) {
        super.remove(roi);
        fireOverlayChanged();
    }

    @Override
    public void remove(int index) {
        super.remove(index);
        fireOverlayChanged();
    }

    @Override
    public void clear() {
        super.clear();
        fireOverlayChanged();
    }

    /** Adds a copy of each roi to target. */
    public void copyToOverlay(Overlay target) {
        copyToOverlay(target, -1);
    }

    /** Adds a copy of each roi to target, its colours made translucent with alpha (0-255; -1 keeps them). */
    public void copyToOverlay(Overlay target, int alpha) {
        for (Roi roi : toArray()) {
            // Clones, so later changes to a copy's colours leave this overlay's rois as they were.
            Roi r = (Roi) roi.clone();
            if (alpha >= 0) {
                r.setStrokeColor(withAlpha(roi.getStrokeColor(), alpha));
                // A roi without fill is left unfilled instead of getting a translucent fill.
                if (roi.getFillColor() != null) {
                    r.setFillColor(withAlpha(roi.getFillColor(), alpha));
                }
            }
            target.add(r);
        }
    }

    /** A new overlay holding a copy of each roi of source (empty for none). */
    public static Overlay copy(Overlay source) {
        // A null source gives an empty overlay, never null.
        return source != null ? source.duplicate() : new Overlay();
    }

    /**
     * Adds to target a copy of each roi of source drawn in the inverse of its colour, with the given
     * alpha, and with the given stroke width when it is above 0 (a selection drawn over the rest).
     */
    public static void copyOverlayInv(Overlay target, Overlay source, double strokeWidth, int alpha) {
        // source must not be null.
        for (Roi roi : source.toArray()) {
            Roi r = (Roi) roi.clone();
            Color c = roi.getStrokeColor() != null ? roi.getStrokeColor() : Roi.getColor();
            // Each RGB component is inverted: (255, 200, 0) becomes (0, 55, 255). Any alpha of the
            // original is replaced.
            r.setStrokeColor(withAlpha(new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue()), alpha));
            if (strokeWidth > 0) {
                r.setStrokeWidth(strokeWidth);
            }
            target.add(r);
        }
    }

    private static Color withAlpha(Color c, int alpha) {
        // A null colour falls back to the ImageJ default roi colour.
        Color b = c != null ? c : Roi.getColor();
        return new Color(b.getRed(), b.getGreen(), b.getBlue(), alpha);
    }
}
