package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The lineages of a ListOfTimeParticle: one Lineage per root trajectory (one without a mother),
 * holding its descendants through the mother-daughter links of the trajectories.
 */
public class ListOfLineage implements Serializable {

    private static final long serialVersionUID = 1L;
    private final ListOfTimeParticle timeParticles;
    /**
     * updateLineage replaces this list with a new one instead of clearing it.
     */
    private ArrayList<Lineage> lineages = new ArrayList<Lineage>();

    public ListOfLineage(ListOfTimeParticle timeParticles) {
        this.timeParticles = timeParticles;
    }

    /**
     * Finds the divisions, then builds the lineages. A root trajectory starting after the first
     * frame becomes the daughter of the trajectory that holds its first position at the frame
     * before (or, without such, of the nearest one within the lineage distance and the deltaX /
     * deltaY window, taken along the mother's axis when the orientation mode asks for it). A
     * mother ends the frame before (lineage mode 0) or may go on (other modes), and has at most
     * two daughters.
     */
    public void setLineage() {
        TimeParticle[] list = timeParticles.toArray(true);
        ListOfTimeParticle.sort(list);
        for (TimeParticle d : list) {
            Particle first = d.getFirst();
            // Skipped when it already has a mother, is empty, or starts at frame 0.
            if (d.lineageParent != null || first == null || d.start == 0) {
                continue;
            }
            TrackingParameters t = d.getParameters().tracking;
            TimeParticle mother = null;
            double min = Double.MAX_VALUE;
            for (TimeParticle m : list) {
                // For a daughter starting at frame 10, mode 0 needs a mother ending at 9. Other
                // modes need one that started before 10 and ends at 9 or later.
                boolean timing = t.modeLineage == 0 ? m.end == d.start - 1 : m.start < d.start && m.end >= d.start - 1;
                Particle p = timing ? m.get(d.start - 1) : null;
                // A mother that already has two daughters takes no more.
                if (m == d || p == null || m.lineageChilds.size() >= 2) {
                    continue;
                }
                double dx = first.getX() - p.getX(), dy = first.getY() - p.getY();
                if (t.orientationLineageMode != 0) {
                    // The offset is rotated by the mother's orientation, given in degrees.
                    double a = Math.toRadians(p.getOrientation());
                    double rx = dx * Math.cos(a) - dy * Math.sin(a);
                    // Uses the unrotated dx, which is why the rotated x waits in rx.
                    dy = dx * Math.sin(a) + dy * Math.cos(a);
                    dx = rx;
                }
                double dist = Math.hypot(dx, dy);
                // A NaN distance sets no limit. The daughter's first point must then lie inside
                // the mother's outline.
                boolean near = Double.isNaN(t.distanceRawLineage) ? p.isInside(first.getX(), first.getY(), 0)
                        : dist <= t.distanceRawLineage && TimeParticle.accept(t.deltaXRawLineage, dx) && TimeParticle.accept(t.deltaYRawLineage, dy);
                // The nearest candidate wins. On a tie the first in sorted order stays.
                if (near && dist < min) {
                    min = dist;
                    mother = m;
                }
            }
            if (mother != null) {
                // Links made here count toward the two-daughter cap for daughters met later.
                mother.addChild(d);
            }
        }
        updateLineage();
    }

    /**
     * Builds the lineages again from the current mother-daughter links.
     */
    public void updateLineage() {
        lineages = new ArrayList<Lineage>();
        for (TimeParticle tp : timeParticles.toArray(true)) {
            // Only roots start a lineage, and a negative lifeSpan excludes a trajectory.
            if (tp.lineageParent == null && tp.lifeSpan >= 0) {
                lineages.add(new Lineage(tp.name, tp));
            }
        }
    }

    /**
     * Adds the mother-daughter links (the trajectories themselves are drawn by their list).
     */
    public Overlay setToOverlay(Overlay overlay) {
        overlay = overlay != null ? overlay : new Overlay();
        for (Lineage l : lineages) {
            l.root.setLinkerToOverlay(overlay, true);
        }
        return overlay;
    }

    public Result getResult(boolean addTimeParticle, boolean addParticleProperties) {
        // Titled after the first lineage, or "Lineage" when there is none.
        Result result = new Result(lineages.isEmpty() ? "Lineage" : lineages.get(0).getTitle(), MJ.getIcon("division"));
        for (Lineage l : lineages) {
            // Inactive lineages are left out of the result.
            if (l.isActive()) {
                l.setToResult(result, addTimeParticle, addParticleProperties);
            }
        }
        return result;
    }
}
