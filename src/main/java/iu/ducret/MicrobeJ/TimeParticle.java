package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.CurveFitter;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * One particle followed over time (a trajectory): at most one particle per frame (0-based stack
 * position) between start and end, gaps allowed. Built and edited by ListOfTimeParticle; its time
 * points (TimePoint) hold the per-frame motion values; lineageParent/lineageChilds make the cell
 * lineages (Lineage, ListOfLineage).
 */
public class TimeParticle implements Serializable, EditListItem {

    private static final long serialVersionUID = 1L;
    /**
     * Moving types used to link trajectories: too short to tell, mixed, moving, immobile.
     */
    private static final int MOVING_UNDEFINED = 0, MOVING_MIXED = 1, MOVING = 2, MOVING_NOT = 3;
    /**
     * Displacement types, indexes of the counts kept by ListOfTimeParticle (0: not classified);
     * moving and diffusing become confined (3 and 4) by adding 2.
     */
    private static final int TYPE_MOVING = 1, TYPE_DIFFUSING = 2, TYPE_IMMOBILE = 5, TYPE_MIXED = 6, TYPE_ROTATING = 7;

    /**
     * A fresh id per instance, also for split pieces, phases and sub-trajectories; particles keep
     * their time values under it (see removeParticle).
     */
    public final String id = UUID.randomUUID().toString();
    public String name;
    /**
     * lifeSpan = end - start, one less than the frame count; for frames 3, 4 and 7 it is 4 and the
     * per-frame arrays hold 5 entries.
     */
    public int start, end, lifeSpan;
    public int movingType;
    /** parent trajectory of a phase or of a sub-particle trajectory, null for a main one */
    public TimeParticle parent;
    public TimeParticle lineageParent;
    public ArrayList<TimeParticle> lineageChilds = new ArrayList<TimeParticle>();
    /** 1 for the first child of a division, 2 for the second, 0 for a root */
    public int childIndex;
    /** generation in the lineage (0 for its root) */
    public int lineageIndex;
    public String lineageName = "";
    /** positions from start to end (gaps interpolated), built by updateTemporalData */
    public Coordinate[] trajectory = new Coordinate[0];
    /** time point of each frame from start to end, null where the particle is missing */
    public TimePoint[] aTimePoint = new TimePoint[0];
    /** moving forward (true) or backward along the cell axis, set by the TimePoints */
    public boolean direction = true;

    /**
     * Keyed by frame; the sorted keys give start and end and let lowerEntry and higherEntry find
     * the neighbours of a gap.
     */
    private final TreeMap<Integer, Particle> particles = new TreeMap<Integer, Particle>();
    private Parameter parameters;
    private Property properties = new Property();
    private boolean active = true, visible = true, divisionActive = true, correctionActive = true;
    private int index, channel, typeDisplacement;
    private Color color;
    /**
     * Frames where a manual phase begins; addSubRun toggles them.
     */
    private final TreeSet<Integer> subRunBreaks = new TreeSet<Integer>();
    private ArrayList<TimeParticle> phases = new ArrayList<TimeParticle>();
    private ArrayList<TimeParticle> subTimeParticles = new ArrayList<TimeParticle>();
    /**
     * Keyed by table column id.
     */
    private final TreeMap<Integer, Object> editedValues = new TreeMap<Integer, Object>();
    /** true when particles or settings changed since the last updateTemporalData */
    private transient boolean changed = true;

    public TimeParticle(String name, Particle particle, Parameter parameters) {
        // The particle must not be null here; the four-argument form accepts null and gives an
        // empty trajectory.
        this(name, particle, parameters, particle.getPosition());
    }

    public TimeParticle(String name, Particle particle, Parameter parameters, int position) {
        this.name = name;
        // parameters must be assigned before set, because update computes the moving type from
        // them.
        this.parameters = parameters;
        set(position, particle);
    }

    /**
     * Takes frames from to to, both inclusive, sharing the same Particle objects; lineage,
     * properties, breaks and phases are not copied.
     */
    private TimeParticle(String name, TimeParticle source, int from, int to) {
        this.name = name;
        this.parameters = source.parameters;
        this.channel = source.channel;
        this.index = source.index;
        particles.putAll(source.particles.subMap(from, true, to, true));
        update();
    }

    /*---------------------------------------------------------------- particles ----*/

    public Particle get(int position) {
        return particles.get(position);
    }

    Particle getFirst() {
        return particles.isEmpty() ? null : particles.firstEntry().getValue();
    }

    public Particle getLast() {
        return particles.isEmpty() ? null : particles.lastEntry().getValue();
    }

    /**
     * Puts the particle at that frame (a null particle removes the frame).
     */
    public void set(int position, Particle particle) {
        if (particle == null) {
            particles.remove(position);
        } else if (position >= 0) {
            particles.put(position, particle);
        }
        update();
    }

    /**
     * Takes every particle of tp (linking tp after this trajectory).
     */
    public void set(TimeParticle tp) {
        if (tp != null && tp != this) {
            // Our particle at a frame both share is replaced by tp's; tp itself keeps all its
            // particles.
            particles.putAll(tp.particles);
            update();
        }
    }

    /**
     * Appends tp when it starts after this trajectory ends; its children become ours.
     */
    public boolean concatenate(TimeParticle tp) {
        // An empty trajectory has end -1, so it accepts any non-empty tp.
        if (tp == null || tp == this || tp.particles.isEmpty() || tp.start <= end) {
            return false;
        }
        set(tp);
        // Iterates over a copy because the loop removes children from tp.lineageChilds; they get
        // child indices in their order.
        for (TimeParticle c : new ArrayList<TimeParticle>(tp.lineageChilds)) {
            tp.lineageChilds.remove(c);
            addChild(c);
        }
        return true;
    }

    /**
     * Cuts after frame pos: [start..pos] and [pos+1..end]. A cut outside the trajectory gives one
     * piece, an empty trajectory none. The head keeps the name and the lineage parent, the tail
     * takes the children.
     */
    public TimeParticle[] split(int pos) {
        if (particles.isEmpty()) {
            return new TimeParticle[0];
        }
        // head is null when no particle lies at or before pos. Example: frames 2..9, split(5)
        // gives head 2..5 named "t" and tail 6..9 named "t'".
        TimeParticle head = particles.headMap(pos, true).isEmpty() ? null : new TimeParticle(name, this, start, pos);
        // tailMap excludes pos itself; the tail keeps the plain name only when there is no head.
        TimeParticle tail = particles.tailMap(pos, false).isEmpty() ? null : new TimeParticle(head != null ? name + "'" : name, this, pos + 1, end);
        TimeParticle first = head != null ? head : tail;
        TimeParticle last = tail != null ? tail : head;
        if (lineageParent != null) {
            // The parent's slot is replaced in place, so the order of its children stays the same.
            int i = lineageParent.lineageChilds.indexOf(this);
            if (i >= 0) {
                lineageParent.lineageChilds.set(i, first);
            }
            first.lineageParent = lineageParent;
            first.childIndex = childIndex;
        }
        // Children move to the last piece; this object's own lineage links are left as they were.
        for (TimeParticle c : lineageChilds) {
            c.lineageParent = last;
            last.lineageChilds.add(c);
        }
        if (head != null && tail != null) {
            return new TimeParticle[]{head, tail};
        }
        return new TimeParticle[]{first};
    }

    public void removeParticle(int pos) {
        Particle p = particles.remove(pos);
        if (p != null) {
            // Drops this trajectory's time values from the particle and reanalyses at once, unlike
            // set.
            p.timeProperties.remove(id);
            update();
            updateTemporalData(parameters);
        }
    }

    /**
     * Drops the particles that were destroyed in the source list; true if any was ours.
     */
    public boolean clearRemovedParticle(Particle[] destroyed) {
        boolean match = false;
        if (destroyed != null) {
            for (Particle d : destroyed) {
                // Each destroyed particle removes at most one frame of ours.
                if (d != null && particles.values().remove(d)) {
                    match = true;
                }
            }
        }
        if (match) {
            // Only start, end and the moving type are refreshed; trajectory and time points wait
            // for updateTemporalData.
            update();
        }
        return match;
    }

    /**
     * The particles from start to end, null where one is missing.
     */
    public Particle[] toArray() {
        // Slot k is frame start + k; an empty trajectory (lifeSpan -1) gives an empty array.
        Particle[] array = new Particle[Math.max(0, lifeSpan + 1)];
        for (Map.Entry<Integer, Particle> e : particles.entrySet()) {
            array[e.getKey() - start] = e.getValue();
        }
        return array;
    }

    /**
     * Frames, lifespan and moving type after a change; an empty trajectory has a lifespan of -1.
     */
    private void update() {
        changed = true;
        if (particles.isEmpty()) {
            // start 0 and end -1 give lifeSpan -1, so every loop of the form pos <= end runs zero
            // times.
            start = 0;
            end = -1;
        } else {
            start = particles.firstKey();
            end = particles.lastKey();
        }
        lifeSpan = end - start;
        movingType = getMovingType();
    }

    /**
     * Moving when every step between successive particles is above the moving threshold (or no
     * threshold is set), immobile when none is, mixed otherwise.
     */
    private int getMovingType() {
        if (particles.size() < 2) {
            return MOVING_UNDEFINED;
        }
        double threshold = parameters != null && parameters.tracking != null ? parameters.tracking.movingThresholdRaw : Double.NaN;
        if (Double.isNaN(threshold)) {
            // Without a threshold every trajectory of two or more particles counts as moving.
            return MOVING;
        }
        int moving = 0, steps = 0;
        Particle previous = null;
        for (Particle p : particles.values()) {
            if (previous != null) {
                // A step spans from one present particle to the next, so a gap counts as one step
                // whatever its length.
                steps++;
                if (Math.hypot(p.getX() - previous.getX(), p.getY() - previous.getY()) > threshold) {
                    moving++;
                }
            }
            previous = p;
        }
        // Example: 3 steps with 3 above the threshold give MOVING, with 0 give MOVING_NOT, with 1
        // give MOVING_MIXED.
        return moving == steps ? MOVING : moving == 0 ? MOVING_NOT : MOVING_MIXED;
    }

    /*---------------------------------------------------------------- tracking ----*/

    /**
     * Cost of linking tp (which starts later) after this trajectory: the distance between tp's
     * first particle and the position predicted for that frame, NaN when the link breaks a limit
     * of the parameters (distance, angle, acceleration, area or intensity ratio). Moving types 1,
     * 2 and 4 predict with the last velocity (reversed if asked), immobile ones (3) and others stay
     * in place.
     */
    public double getCoefficientCorrelation(TimeParticle tp, int mode, boolean reverse, TrackingParameters p) {
        if (tp == null || tp == this || tp.particles.isEmpty() || particles.isEmpty() || tp.start <= end) {
            return Double.NaN;
        }
        // dt is at least 1 here because tp starts after end.
        int dt = tp.start - end;
        Particle a = getLast(), b = tp.getFirst();
        // The particle before the last may lie several frames back; the velocity is per frame.
        // Example: x = 16 at frame 8 and 20 at frame 10 give vx = 2; tp starting at frame 13 (dt =
        // 3) is expected at x = 26.
        Map.Entry<Integer, Particle> before = particles.lowerEntry(end);
        double vx = 0, vy = 0;
        if (before != null) {
            int step = end - before.getKey();
            vx = (a.getX() - before.getValue().getX()) / step;
            vy = (a.getY() - before.getValue().getY()) / step;
        }
        double px = a.getX(), py = a.getY();
        if (mode == 1 || mode == 2 || mode == 4) {
            double s = reverse ? -dt : dt;
            px += vx * s;
            py += vy * s;
        }
        double d = Math.hypot(b.getX() - px, b.getY() - py);
        // distanceMax wins when set; if both are NaN there is no distance limit.
        double max = !Double.isNaN(p.distanceMax) ? p.distanceMax : p.distanceRaw.max;
        if (!Double.isNaN(max) && d > max) {
            return Double.NaN;
        }
        // Velocity of the linking step itself, per frame over the gap.
        double sx = (b.getX() - a.getX()) / dt, sy = (b.getY() - a.getY()) / dt;
        if (before != null) {
            // Angle and acceleration need two particles in this trajectory; a zero velocity on
            // either side skips the angle test.
            double v0 = Math.hypot(vx, vy), v1 = Math.hypot(sx, sy);
            // The cosine is clamped to [-1, 1] so rounding cannot make acos return NaN; the angle
            // is in radians, 0 to pi.
            if (v0 > 0 && v1 > 0 && !accept(p.angle, Math.acos(Math.max(-1, Math.min(1, (vx * sx + vy * sy) / (v0 * v1)))))) {
                return Double.NaN;
            }
            ImCalibration cal = p.getCalibration();
            // A change of velocity, not divided by dt; calibrated when a calibration exists, else
            // in pixels per frame.
            double acc = cal != null ? cal.getVelocity(v1) - cal.getVelocity(v0) : v1 - v0;
            if (!accept(p.acceleration, acc)) {
                return Double.NaN;
            }
        }
        // A zero area or intensity in a gives an infinite or NaN ratio, which accept lets through.
        if (!accept(p.area, b.getArea() / a.getArea()) || !accept(p.intensity, b.getIntensity() / a.getIntensity())) {
            return Double.NaN;
        }
        // Lower is a closer match to the prediction.
        return d;
    }

    /**
     * A limit accepts the value when it is not set (null, NaN value, or 0-0 for switched off).
     */
    static boolean accept(Range range, double value) {
        // NaN and infinite values always pass, so a division by zero never rejects a link.
        if (range == null || Double.isNaN(value) || Double.isInfinite(value) || (range.min == 0 && range.max == 0)) {
            return true;
        }
        return range.contains(value);
    }

    public boolean isDivisionActive() {
        return divisionActive;
    }

    public boolean isCorrectionActive() {
        return correctionActive;
    }

    /**
     * Division correction: looks at the active trajectories starting within tempMax frames after
     * this one ends, not farther than the distance limit from its last particle. A single one is
     * the same cell lost for a while: it is appended and dropped from the list (marked inactive).
     * Two are the daughters of a division and become its children.
     */
    public void correctLineage(ListOfTimeParticle list, int tempMax, TrackingParameters p) {
        Particle last = getLast();
        if (last == null) {
            return;
        }
        double max = !Double.isNaN(p.distanceMax) ? p.distanceMax : p.distanceRaw.max;
        ArrayList<TimeParticle> next = new ArrayList<TimeParticle>();
        for (TimeParticle tp : list.toArray()) {
            // Only trajectories with no lineage parent that are still divisionActive, starting in
            // the window (end, end + tempMax].
            if (tp != null && tp != this && tp.divisionActive && tp.start > end && tp.start <= end + tempMax && tp.lineageParent == null) {
                Particle f = tp.getFirst();
                // Measured from our last particle, without the velocity prediction used in
                // getCoefficientCorrelation.
                if (f != null && (Double.isNaN(max) || Math.hypot(f.getX() - last.getX(), f.getY() - last.getY()) <= max)) {
                    next.add(tp);
                }
            }
        }
        if (next.size() == 1) {
            TimeParticle tp = next.get(0);
            // tp keeps its particles; the flag alone keeps it from being offered again.
            if (concatenate(tp)) {
                tp.divisionActive = false;
            }
        } else if (next.size() == 2 && lineageChilds.isEmpty()) {
            addChild(next.get(0));
            addChild(next.get(1));
        }
    }

    /**
     * Overlap correction: an active trajectory that shares frames with this one and whose
     * particles lie within the distance limit of ours on all of them follows the same object
     * twice. Its other frames are taken over and it is marked inactive.
     */
    public void correctTimeOverlap(ListOfTimeParticle list, TrackingParameters p) {
        double max = !Double.isNaN(p.distanceMax) ? p.distanceMax : p.distanceRaw.max;
        for (TimeParticle tp : list.toArray()) {
            // Only trajectories sharing part of our time span and not yet merged.
            if (tp == null || tp == this || !tp.correctionActive || tp.start > end || tp.end < start) {
                continue;
            }
            int common = 0;
            boolean same = true;
            for (Map.Entry<Integer, Particle> e : tp.particles.entrySet()) {
                Particle q = particles.get(e.getKey());
                if (q != null) {
                    common++;
                    double d = Math.hypot(q.getX() - e.getValue().getX(), q.getY() - e.getValue().getY());
                    // Without a distance limit, tp's particle must lie inside ours instead; frames
                    // where only one of them has a particle are not tested.
                    same &= Double.isNaN(max) ? q.isInside(e.getValue().getX(), e.getValue().getY(), 0) : d <= max;
                }
            }
            // common > 0 is needed because same starts true.
            if (common > 0 && same) {
                for (Map.Entry<Integer, Particle> e : tp.particles.entrySet()) {
                    // At shared frames our particle is kept.
                    if (!particles.containsKey(e.getKey())) {
                        particles.put(e.getKey(), e.getValue());
                    }
                }
                // start and end may grow here, so later candidates are tested against the larger
                // trajectory.
                update();
                tp.correctionActive = false;
            }
        }
    }

    /**
     * Fills each missing frame with a point particle placed between its neighbours (slice and
     * frame following them), put in the source list without an event and marked INTERPOLATED.
     */
    public void correctMissingParticle(ListOfTimeParticle list) {
        // Nothing to fill with fewer than two particles or when every frame from start to end is
        // present.
        if (particles.size() < 2 || particles.size() == lifeSpan + 1) {
            return;
        }
        // start and end always hold particles, so every gap frame has both neighbours.
        for (int pos = start + 1; pos < end; pos++) {
            if (!particles.containsKey(pos)) {
                Map.Entry<Integer, Particle> l = particles.lowerEntry(pos), r = particles.higherEntry(pos);
                Particle a = l.getValue(), b = r.getValue();
                // Fraction of the way from the left neighbour: neighbours at frames 4 (x = 10) and
                // 7 (x = 16) put frame 5 at f = 1/3, x = 12.
                double f = (pos - l.getKey()) / (double) (r.getKey() - l.getKey());
                Particle p = list.particles.newParticle(a.getX() + (b.getX() - a.getX()) * f, a.getY() + (b.getY() - a.getY()) * f, pos);
                int step = pos - l.getKey();
                // A slice or frame that differs between the neighbours advances by step from a:
                // frames 4 and 7 give frame 6 for pos 6.
                p.setPosition(a.getSlice() == b.getSlice() ? a.getSlice() : a.getSlice() + step, a.getFrame() == b.getFrame() ? a.getFrame() : a.getFrame() + step);
                p.setChannel(a.getChannel());
                p.setCategory(Boundary.CATEGORY_ACCEPTED);
                p.setImage(a.getImage());
                p.set("INTERPOLATED", true);
                list.particles.put(pos, p);
                // A filled frame becomes the left neighbour of the next gap frame; the fill is
                // linear, so the positions are the same.
                particles.put(pos, p);
            }
        }
        update();
    }

    /*---------------------------------------------------------------- analysis ----*/

    public void updateTemporalData(Parameter parameter) {
        updateTemporalData(parameter, false);
        // Only active trajectories write their name and types into the time values.
        if (active) {
            setAssociation();
        }
    }

    /**
     * Builds the trajectory and the time points, then the values of the whole trajectory.
     *
     * @param eventOnly true to skip a trajectory unchanged since its last analysis with the same
     * parameters
     */
    public void updateTemporalData(Parameter parameter, boolean eventOnly) {
        // The parameters are compared by reference, not by content.
        if (eventOnly && !changed && parameter == parameters) {
            return;
        }
        // A null parameter keeps the current parameters.
        parameters = parameter != null ? parameter : parameters;
        changed = false;
        if (particles.isEmpty()) {
            trajectory = new Coordinate[0];
            aTimePoint = new TimePoint[0];
            return;
        }
        // Gap frames are interpolated between the nearest particles on each side.
        trajectory = new Coordinate[lifeSpan + 1];
        for (int pos = start; pos <= end; pos++) {
            Particle p = particles.get(pos);
            if (p != null) {
                trajectory[pos - start] = new Coordinate(p);
            } else {
                Map.Entry<Integer, Particle> l = particles.lowerEntry(pos), r = particles.higherEntry(pos);
                // f is the fraction from the left neighbour: neighbours at frames 4 and 8 give f =
                // 0.25 at frame 5.
                double f = (pos - l.getKey()) / (double) (r.getKey() - l.getKey());
                trajectory[pos - start] = l.getValue().getCoord().getCenter(r.getValue().getCoord(), f);
            }
        }
        // Built after the whole trajectory array, so it is complete when this trajectory is handed
        // to each TimePoint.
        aTimePoint = new TimePoint[lifeSpan + 1];
        for (int pos = start; pos <= end; pos++) {
            if (particles.get(pos) != null) {
                aTimePoint[pos - start] = new TimePoint(pos, this, lineageParent, parameters);
            }
        }
        // Types come before the colour, because the colour by type reads typeDisplacement.
        setDisplacementTypes();
        Color c = getTrajectoryColor();
        double distance = 0, velocity = 0;
        int n = 0;
        for (TimePoint tp : aTimePoint) {
            if (tp != null) {
                tp.setTrajectoryColor(c);
                // The mean velocity counts only points that have a distance.
                if (!Double.isNaN(tp.dist)) {
                    velocity += tp.velocity;
                    n++;
                }
            }
        }
        ImCalibration cal = getCalibration();
        for (int i = 1; i < trajectory.length; i++) {
            // Path length over every frame, interpolated gap frames included.
            distance += cal.getDistance(trajectory[i].getDist(trajectory[i - 1]));
        }
        properties.set("NAME", name);
        // Frames are stored 1-based.
        Value frame = new Value(start + 1);
        frame.set("start", start + 1);
        frame.set("end", end + 1);
        properties.set("FRAME", frame);
        properties.set("LIFESPAN", lifeSpan);
        properties.set("DURATION", new TimeValue(cal != null ? cal.getTime(lifeSpan) : lifeSpan));
        properties.set("COUNT", particles.size());
        properties.set("DISTANCE", distance);
        // Straight-line distance from the first to the last position.
        properties.setNotNaN("DISPLACEMENT", cal != null ? cal.getDistance(trajectory[0].getDist(trajectory[lifeSpan])) : trajectory[0].getDist(trajectory[lifeSpan]));
        properties.setNotNaN("VELOCITY", n > 0 ? velocity / n : Double.NaN);
        properties.set("DISPLACEMENT_TYPE", typeDisplacement);
        properties.set("CHANNEL", channel);
        // Run after the types, whose per-point values it sets alongside.
        if (parameters.tracking.msdActive) {
            setMSD();
        }
    }

    /**
     * Classifies each time point (when the parameters ask for it): immobile (or rotating) when its
     * step is below the moving threshold, else moving when it keeps its direction (turn below 90
     * degrees) or diffusing; with the advanced classification, confined when the positions within
     * filterDelta frames stay inside the confinement radius. The trajectory takes the type of its
     * points, or mixed when they differ.
     */
    private void setDisplacementTypes() {
        TrackingParameters t = parameters.tracking;
        // Reset on each analysis so a type from earlier settings does not remain.
        typeDisplacement = 0;
        for (int i = 0; i < aTimePoint.length; i++) {
            TimePoint tp = aTimePoint[i];
            if (tp == null) {
                continue;
            }
            tp.typeDisplacement = 0;
            // The first point has no previous step; type 0 leaves the trajectory type unaffected.
            if (!t.typeDisplacement || i == 0 || Double.isNaN(t.movingRaw)) {
                continue;
            }
            // i >= 1 here, and the trajectory array has no gaps, so the previous position always
            // exists.
            double step = trajectory[i].getDist(trajectory[i - 1]);
            int type;
            if (step <= t.movingRaw) {
                // Rotating only when the rotation range has a positive minimum and the absolute
                // orientation falls in it.
                type = t.rotation.min > 0 && accept(t.rotation, Math.abs(tp.orientation)) ? TYPE_ROTATING : TYPE_IMMOBILE;
            } else {
                // A NaN change of direction counts as moving.
                type = Double.isNaN(tp.changeDirection) || tp.changeDirection < Math.PI / 2 ? TYPE_MOVING : TYPE_DIFFUSING;
                // The window spans filterDelta frames on each side, at least 1.
                if (t.typeDisplacementAdvanced && !Double.isNaN(t.confinementRaw) && getRadius(i, Math.max(1, t.filterDelta)) <= t.confinementRaw) {
                    type += 2;
                }
            }
            tp.typeDisplacement = type;
            // Example: point types 1, 1 and 5 give TYPE_MIXED (6).
            typeDisplacement = typeDisplacement == 0 || typeDisplacement == type ? type : TYPE_MIXED;
        }
    }

    /**
     * Mean squared displacement for the lags from 1 to the maximum lag (within the trajectory),
     * kept as MSD_lag with the raw-data option. The slope of its log-log curve gives the MSD type
     * of the time points: moving from 1.5, confined (diffusing confined) up to 0.5, else
     * diffusing; lags with no displacement are left out of the fit.
     */
    private void setMSD() {
        ImCalibration cal = getCalibration();
        // At most length - 1 lags; a deltaMSD of 0 or less gives no lags.
        int n = Math.min(parameters.tracking.deltaMSD, trajectory.length - 1), k = 0;
        double[] lags = new double[trajectory.length], msd = new double[trajectory.length];
        // Old MSD_ values go first, so a shorter lag range leaves no stale columns.
        properties.keys().stream().filter(key -> key.startsWith("MSD_")).forEach(properties::remove);
        for (int lag = 1; lag <= n; lag++) {
            double sum = 0;
            // Every pair lag frames apart counts: 5 positions at lag 2 give pairs (0,2), (1,3),
            // (2,4), divided by 3.
            for (int i = 0; i + lag < trajectory.length; i++) {
                double d = cal.getDistance(trajectory[i].getDist(trajectory[i + lag]));
                sum += d * d;
            }
            double value = sum / (trajectory.length - lag);
            if (parameters.tracking.msdResult) {
                properties.set("MSD_" + lag, value);
            }
            // Zero values are left out because their log is not finite.
            if (value > 0) {
                lags[k] = Math.log(lag);
                msd[k++] = Math.log(value);
            }
        }
        // A line needs at least two points; params[1] is taken as the slope of log MSD against log
        // lag.
        CurveFitter fit = k > 1 ? Fit.getFitter(Arrays.copyOf(lags, k), Arrays.copyOf(msd, k), 1) : null;
        double slope = fit != null ? fit.getParams()[1] : Double.NaN;
        // Too few points give type 0; one type is given to every time point.
        int type = Double.isNaN(slope) ? 0 : slope >= 1.5 ? TYPE_MOVING : slope <= 0.5 ? TYPE_DIFFUSING + 2 : TYPE_DIFFUSING;
        for (TimePoint tp : aTimePoint) {
            if (tp != null) {
                tp.typeDisplacementMSD = type;
            }
        }
    }

    /**
     * Largest distance to their mean of the positions within delta frames of i.
     */
    private double getRadius(int i, int delta) {
        // The window is clipped at the ends: i = 1, delta = 3, length 10 use positions 0 to 4.
        int l = Math.max(0, i - delta), r = Math.min(trajectory.length - 1, i + delta);
        double mx = 0, my = 0;
        for (int k = l; k <= r; k++) {
            mx += trajectory[k].x;
            my += trajectory[k].y;
        }
        mx /= r - l + 1;
        my /= r - l + 1;
        double max = 0;
        for (int k = l; k <= r; k++) {
            max = Math.max(max, trajectory[k].getDist(mx, my));
        }
        return max;
    }

    /**
     * The displacement type at a frame, or of the whole trajectory for a negative frame.
     */
    public int getTypeDisplacement(int position) {
        if (position < 0) {
            return typeDisplacement;
        }
        int i = position - start;
        // A frame outside the trajectory or without a particle gives 0.
        return i >= 0 && i < aTimePoint.length && aTimePoint[i] != null ? aTimePoint[i].typeDisplacement : 0;
    }

    private Color getTrajectoryColor() {
        TrackingParameters t = parameters.tracking;
        if (t.typeTrajectoryColor == 1 && typeDisplacement > 0) {
            Color[] c = {t.colorTrajectory1, t.colorTrajectory2, t.colorTrajectory3, t.colorTrajectory4, t.colorTrajectory5, t.colorTrajectory6, t.colorTrajectory7};
            // typeDisplacement runs from 1 to 7 here, matching the seven colours.
            return c[typeDisplacement - 1];
        }
        // A stored colour is reused while colorTrajectoryR is on, so reanalysis keeps it.
        color = color != null && t.colorTrajectoryR ? color : t.getColorTrajectory();
        return color;
    }

    /*---------------------------------------------------------------- phases ----*/

    public ArrayList<TimeParticle> getPhases() {
        return phases;
    }

    /**
     * Toggles a manual phase break at frame start (a new phase begins there) and, when end lies
     * after start, after frame end too, so that [start..end] is a phase of its own.
     */
    public void addSubRun(int start, int end) {
        // Toggling twice with the same frames removes the break again.
        toggle(start);
        if (end > start) {
            // The break goes after end so frame end stays in the phase.
            toggle(end + 1);
        }
        updateSubRun();
    }

    private void toggle(int pos) {
        if (!subRunBreaks.remove(pos)) {
            subRunBreaks.add(pos);
        }
    }

    public void clearSubRun() {
        subRunBreaks.clear();
        phases = new ArrayList<TimeParticle>();
        for (TimePoint tp : aTimePoint) {
            if (tp != null) {
                tp.setPhase(null);
            }
        }
    }

    /**
     * Cuts the trajectory into phases at the manual breaks and, when sub-run detection is on,
     * where the displacement type changes; phases shorter than the sub-run lifespan join the
     * previous one. Each phase is analysed as a trajectory whose parent is this one.
     */
    public void updateSubRun() {
        // Rebuilt on each call; earlier phase objects are dropped.
        phases = new ArrayList<TimeParticle>();
        if (parameters == null || particles.isEmpty() || (subRunBreaks.isEmpty() && !parameters.tracking.subRun)) {
            return;
        }
        // Breaks at start or after end are dropped; with start == end, subSet would throw because
        // start + 1 > end.
        TreeSet<Integer> breaks = new TreeSet<Integer>(start < end ? subRunBreaks.subSet(start + 1, true, end, true) : new TreeSet<Integer>());
        if (parameters.tracking.subRun) {
            int minLength = Math.max(1, parameters.tracking.subRunLifeSpan);
            int from = start, current = 0;
            for (int pos = start; pos <= end; pos++) {
                int type = getTypeDisplacement(pos);
                if (type > 0) {
                    // Frames of type 0 are skipped; a break needs a type change and at least
                    // minLength frames since the last automatic break. With minLength 3, types 1,
                    // 1, 2 from frame 0 give no break at frame 2.
                    if (current > 0 && type != current && pos - from >= minLength) {
                        breaks.add(pos);
                        from = pos;
                    }
                    current = type;
                }
            }
        }
        if (breaks.isEmpty()) {
            return;
        }
        int from = start, k = 1;
        // end + 1 closes the last phase.
        breaks.add(end + 1);
        for (int b : breaks) {
            // A stretch without particles gives no phase and does not use a number, so names stay
            // consecutive.
            if (!particles.subMap(from, true, b - 1, true).isEmpty()) {
                TimeParticle phase = new TimeParticle(name + "_" + (k++), this, from, b - 1);
                // parent is set before the analysis.
                phase.parent = this;
                phase.updateTemporalData(parameters);
                phases.add(phase);
                for (int pos = from; pos < b; pos++) {
                    // b never exceeds end + 1, so pos - start stays inside aTimePoint.
                    if (aTimePoint[pos - start] != null) {
                        aTimePoint[pos - start].setPhase(phase);
                    }
                }
            }
            from = b;
        }
    }

    /**
     * Follows the particles of the sub-list whose parent is one of ours (e.g. the spots of a cell):
     * at each frame a sub-particle extends the sub-trajectory ending nearest to it, else it starts a
     * new one.
     */
    public void setSubTimeParticle(ListOfParticle subList) {
        subTimeParticles = new ArrayList<TimeParticle>();
        Parameter p = subList.getParameters();
        for (Map.Entry<Integer, Particle> e : particles.entrySet()) {
            // Sub-trajectories that have no particle yet at this frame; each takes at most one per
            // frame.
            ArrayList<TimeParticle> open = new ArrayList<TimeParticle>();
            for (TimeParticle tp : subTimeParticles) {
                // Frames run in ascending order, so end < frame excludes those extended at this
                // frame.
                if (tp.end < e.getKey()) {
                    open.add(tp);
                }
            }
            for (Particle s : subList.toArray(e.getKey())) {
                // Only sub-particles whose parent is our particle at that frame, compared by
                // reference.
                if (s == null || s.getParent() != e.getValue()) {
                    continue;
                }
                TimeParticle nearest = null;
                // No distance limit; sub-particles claim the nearest open trajectory in the order
                // subList returns them.
                double min = Double.MAX_VALUE;
                for (TimeParticle tp : open) {
                    double d = Math.hypot(tp.getLast().getX() - s.getX(), tp.getLast().getY() - s.getY());
                    if (d < min) {
                        min = d;
                        nearest = tp;
                    }
                }
                if (nearest != null) {
                    nearest.set(e.getKey(), s);
                    open.remove(nearest);
                } else {
                    TimeParticle tp = new TimeParticle(name + "_" + s.getParticlePrefix() + (subTimeParticles.size() + 1), s, p, e.getKey());
                    tp.parent = this;
                    subTimeParticles.add(tp);
                }
            }
        }
        // Analysed once every frame is collected.
        for (TimeParticle tp : subTimeParticles) {
            tp.updateTemporalData(p);
        }
        properties.set("SUB_COUNT", subTimeParticles.size());
    }

    /*---------------------------------------------------------------- lineage ----*/

    public void addChild(TimeParticle child) {
        if (child != null && child != this && !lineageChilds.contains(child)) {
            // A child has one parent; it is first taken from its former one, whose other children
            // keep their indices.
            if (child.lineageParent != null) {
                child.lineageParent.lineageChilds.remove(child);
            }
            lineageChilds.add(child);
            child.lineageParent = this;
            // 1 for the first child added, 2 for the second.
            child.childIndex = lineageChilds.size();
        }
    }

    /**
     * This trajectory and all its descendants, parents before children.
     */
    public ArrayList<TimeParticle> getLineage() {
        ArrayList<TimeParticle> list = new ArrayList<TimeParticle>();
        list.add(this);
        for (TimeParticle c : lineageChilds) {
            list.addAll(c.getLineage());
        }
        return list;
    }

    /**
     * Numbers the generations from this one down and names each trajectory by its path from the
     * root (e.g. "tb1-tb4-tb9").
     */
    public void setDivisionIndex(int index) {
        lineageIndex = index;
        // Generation 0 shows only its own name even when it has a lineage parent.
        lineageName = (lineageParent != null && index > 0 ? lineageParent.lineageName + "-" : "") + name;
        for (TimeParticle c : lineageChilds) {
            c.setDivisionIndex(index + 1);
        }
    }

    /**
     * The trajectories of the lineage and, in the lineage colour, a link from each mother's last
     * particle to the first particle of each daughter at the daughter's first frame.
     */
    public void setLineageToOverlay(Overlay overlay) {
        setToOverlay(overlay, getParameters(), false);
        setLinkerToOverlay(overlay, false);
        for (TimeParticle c : lineageChilds) {
            c.setLineageToOverlay(overlay);
        }
    }

    /**
     * Only the mother-daughter links, of the whole lineage below when asked.
     */
    void setLinkerToOverlay(Overlay overlay, boolean descendants) {
        Particle last = getLast();
        for (TimeParticle c : lineageChilds) {
            Particle first = c.getFirst();
            if (last != null && first != null) {
                Line line = new Line(last.getX(), last.getY(), first.getX(), first.getY());
                line.setStrokeColor(getParameters().tracking.lineageLinkerColor);
                // Overlay positions are 1-based; the link shows at the daughter's first frame.
                line.setPosition(c.start + 1);
                overlay.add(line);
            }
            if (descendants) {
                c.setLinkerToOverlay(overlay, true);
            }
        }
    }

    /*---------------------------------------------------------------- settings ----*/

    public void setPolarity(boolean forward) {
        Particle[] array = toArray();
        Particle reference = null;
        for (int k = 0; k < array.length; k++) {
            // Each particle takes its polarity from the previous present particle in the chosen
            // direction; the first one has no reference.
            Particle p = array[forward ? k : array.length - 1 - k];
            if (p != null) {
                if (reference != null) {
                    p.setPolarity(reference);
                }
                reference = p;
            }
        }
    }

    /**
     * Stores in the time values of every particle the trajectory it belongs to and its
     * displacement types at that frame (by step and by MSD).
     */
    public void setAssociation() {
        for (TimePoint tp : aTimePoint) {
            // Time points without a property are skipped.
            Property p = tp != null ? tp.getProperty() : null;
            if (p != null) {
                p.set("trajectory", name);
                p.set("displacement_type", tp.typeDisplacement);
                p.set("displacement_type_MSD", tp.typeDisplacementMSD);
            }
        }
    }

    /**
     * Flags the time points that fit each criterion with its title (or number) and colour.
     */
    public void setFlag(String[] titles, Criteria[] criteria, Color[] colors) {
        for (TimePoint tp : aTimePoint) {
            if (tp == null) {
                continue;
            }
            for (int k = 0; criteria != null && k < criteria.length; k++) {
                if (criteria[k] != null && criteria[k].isActive() && tp.fit(criteria[k])) {
                    // An empty or missing title gives the 1-based criterion number; a missing
                    // colour gives null.
                    Flag flag = new Flag(titles != null && k < titles.length && titles[k] != null && titles[k].length() > 0 ? titles[k] : Integer.toString(k + 1),
                            colors != null && k < colors.length ? colors[k] : null);
                    // A point already carrying that flag does not get it twice.
                    if (!tp.flags.contains(flag)) {
                        tp.flags.add(flag);
                    }
                }
            }
        }
    }

    /**
     * Adds the flag at that frame, or removes it if it is there.
     */
    public void setFlag(int position, String label, Color color) {
        int i = position - start;
        if (i >= 0 && i < aTimePoint.length && aTimePoint[i] != null) {
            Flag flag = new Flag(label, color);
            if (!aTimePoint[i].flags.remove(flag)) {
                aTimePoint[i].flags.add(flag);
            }
        }
    }

    /**
     * Stores the type given by the type settings as TYPE (first settings) or TYPE_label.
     */
    public void setType(int nth, TypeParameters typeParameters) {
        int type = typeParameters.getType(getProperty());
        // getType is 0-based, so the stored type is type + 1; labels are looked up from 1.
        String label = typeParameters.getLabel(nth + 1);
        String key = label.isEmpty() ? "TYPE" : "TYPE_" + label.toUpperCase();
        properties.set(key, Particle.getTypeValue(type + 1, typeParameters.getTitle(type), typeParameters.getColor(type)));
    }

    public void setProperty(String title, Object value) {
        setProperty(title, value, false);
    }

    /**
     * @param checkExisting true to keep a value already stored under that title
     */
    public void setProperty(String title, Object value, boolean checkExisting) {
        if (!checkExisting || properties.get(title) == null) {
            properties.set(title, value);
        }
    }

    public Parameter getParameters() {
        return parameters;
    }

    public void setParameters(Parameter parameters) {
        this.parameters = parameters;
        // Needed because the next update skips a trajectory whose flag is clear and whose
        // parameters are the same object.
        changed = true;
    }

    public ImCalibration getCalibration() {
        return parameters != null ? parameters.getCalibration() : null;
    }

    public void setName(String name) {
        this.name = name;
        properties.set("NAME", name);
    }

    public void setChannel(int channel) {
        this.channel = channel;
        properties.set("CHANNEL", channel);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTitle() {
        Particle p = getFirst();
        return "Trajectories_" + (p != null ? p.getParticlePrefix() : "");
    }

    public Icon getIcon() {
        // Loaded from the resource next to this class on every call.
        return new ImageIcon(TimeParticle.class.getResource("TimeParticle.gif"));
    }

    /*---------------------------------------------------------------- results and overlays ----*/

    /**
     * Adds a row with the values of the trajectory and, if asked, a sub-result with one row per
     * time point.
     */
    public void setToResult(Result results, boolean addTimePoints) {
        Data data = new Data(properties);
        data.setImage(parameters.getImage());
        data.setOverlay(getItemOverlay());
        if (addTimePoints) {
            Result points = new Result(name, getIcon());
            for (TimePoint tp : aTimePoint) {
                if (tp != null) {
                    // A point with a particle shows that particle's values as seen from this
                    // trajectory.
                    Data point = new Data(tp.particle != null ? tp.particle.getProperties(this) : tp.properties);
                    // the motion values of the time point join those of its particle
                    point.add(tp.properties);
                    points.add(point);
                }
            }
            Result sub = new Result();
            sub.put(name, points);
            results.add(data, sub);
        } else {
            results.add(data);
        }
    }

    public Overlay setToOverlay(Overlay overlay) {
        return setToOverlay(overlay, getParameters(), true);
    }

    /**
     * Draws, frame by frame, the trajectory so far (when its colour is on), the vectors, labels
     * and flags of the time points, the sub-particle trajectories and, with drawMask, the outline
     * of the particles.
     */
    public Overlay setToOverlay(Overlay overlay, Parameter parameter, boolean drawMask) {
        // A null overlay is replaced by a new one, so callers must use the returned overlay.
        overlay = overlay != null ? overlay : new Overlay();
        if (drawMask) {
            for (Particle p : particles.values()) {
                p.setToOverlay(overlay);
            }
        }
        DoublePolygon path = new DoublePolygon(PolygonRoi.POLYLINE);
        for (TimePoint tp : aTimePoint) {
            if (tp == null) {
                continue;
            }
            // Both branches extend path, so each later point draws the trajectory up to its frame.
            if (parameter.tracking.trajectory) {
                ListOfRoi.copyOverlay(overlay, tp.getTrajectoryOverlay(path));
            } else {
                tp.setToTrajectory(path);
            }
            ListOfRoi.copyOverlay(overlay, tp.getOverlay());
            if (tp.flags.size() > 0) {
                ListOfRoi.copyOverlay(overlay, tp.getFlagOverlay(null));
            }
        }
        for (TimeParticle tp : subTimeParticles) {
            // Sub-trajectories draw with their own parameters.
            tp.setToOverlay(overlay, tp.getParameters(), drawMask);
        }
        return overlay;
    }

    /*---------------------------------------------------------------- location ----*/

    /**
     * True when the particle at that frame contains the point (z < 0: any slice).
     */
    public boolean isInside(double x, double y, double z, int position) {
        Particle p = particles.get(position);
        // A particle with a negative slice counts for every slice; z is truncated to an int.
        return p != null && (z < 0 || p.getSlice() < 0 || p.getSlice() == (int) z) && p.isInside(x, y, 0);
    }

    public boolean contains(double x, double y, int position) {
        for (Particle p : particles.values()) {
            if (p.isPresent(position) && p.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(double x, double y, int t, int slice, int channel) {
        for (Particle p : particles.values()) {
            if (p.contains(x, y, t, slice, channel)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOverlapped(DoublePolygon polygon, int position) {
        for (Particle p : particles.values()) {
            if (p.isOverlapped(polygon, position)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOverlapped(DoublePolygon polygon, int t, int slice, int channel) {
        for (Particle p : particles.values()) {
            if (p.isOverlapped(polygon, t, slice, channel)) {
                return true;
            }
        }
        return false;
    }

    /*---------------------------------------------------------------- EditListItem ----*/

    @Override
    public boolean fit(Criteria criterion) {
        return properties.fit(criterion);
    }

    @Override
    public boolean isItemActive() {
        return active;
    }

    @Override
    public boolean setItemActive(boolean active) {
        // This local is not the changed field used for analysis.
        boolean changed = this.active != active;
        this.active = active;
        return changed;
    }

    @Override
    public void setItemVisible(boolean show) {
        visible = show;
    }

    @Override
    public boolean isItemVisible() {
        return visible;
    }

    /**
     * True when one of the particles belongs to the object of that id.
     */
    @Override
    public boolean isChildOf(String objId) {
        for (Particle p : particles.values()) {
            if (p.isChildOf(objId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> keys() {
        return properties.keys();
    }

    /**
     * A value typed in the table for a column; it is shown instead of the computed one.
     */
    @Override
    public void setValueAt(int id, Object val) {
        if (val == null) {
            // A null clears the edit so the computed value shows again.
            editedValues.remove(id);
        } else {
            editedValues.put(id, val);
        }
    }

    @Override
    public Object getValueAt(int id, Heading headline) {
        Object value = editedValues.get(id);
        // The edited value comes first, then the stored property, then the value the heading
        // computes.
        value = value != null ? value : properties.get(headline.getLabel());
        return value != null ? value : headline.getValue(null, new Data(properties));
    }

    @Override
    public ImPlus[] getImages() {
        return parameters != null ? parameters.getImages() : new ImPlus[0];
    }

    @Override
    public Overlay getItemOverlay() {
        return setToOverlay(new Overlay(), getParameters(), false);
    }

    @Override
    public Overlay setItemToOverlay(Overlay overlay) {
        return setToOverlay(overlay, getParameters(), true);
    }

    /**
     * The trajectory with the outline of its particles in the selection colour.
     */
    @Override
    public Overlay setSelectedItemToOverlay(Overlay overlay) {
        overlay = setToOverlay(overlay, getParameters(), false);
        for (Particle p : particles.values()) {
            if (p.getRoi() != null) {
                // A clone, so the particle's own roi keeps its colour and position; positions are
                // 1-based.
                Roi r = (Roi) p.getRoi().clone();
                r.setStrokeColor(Roi.getColor());
                r.setPosition(p.getPosition() + 1);
                overlay.add(r);
            }
        }
        return overlay;
    }

    @Override
    public boolean contains(ImPlus ip) {
        return parameters != null && parameters.contains(ip);
    }

    @Override
    public boolean contains(ImagePlus ip) {
        return parameters != null && parameters.contains(ip);
    }

    /**
     * Selected when one of its particles is.
     */
    @Override
    public boolean isItemSelected(int z, int t, int resolution, DoublePolygon polygon) {
        for (Particle p : particles.values()) {
            if (p.isItemSelected(z, t, resolution, polygon)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isItemSelected(int z, int t, int resolution, double x, double y) {
        for (Particle p : particles.values()) {
            if (p.isItemSelected(z, t, resolution, x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void set(String key, Object object) {
        properties.set(key, object);
    }

    @Override
    public Object get(String key) {
        return properties.get(key);
    }

    @Override
    public Property getProperty() {
        return properties;
    }

    @Override
    public String toString() {
        return name;
    }
}
