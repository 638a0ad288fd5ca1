/*
 * Holds the trajectories (TimeParticle objects) built from one ListOfParticle and rebuilds them by
 * frame-to-frame tracking. set() wraps each relevant particle in a one-frame trajectory, and
 * findTimeParticle with findPairs links them greedily by lowest correlation coefficient. Optional
 * division, gap-closing, overlap and filter passes refine the result before analyzeTimeParticle
 * computes per-trajectory data. Editing methods (concatenate, join, flip, split, link, merge)
 * reshape trajectories, and changes reach registered ListListener objects through fireListChanged
 * or, for display-only edits, fireListOverlayChanged. Batch operations switch on the silent flag,
 * keep its previous value, restore it and then fire a single event.
 */
package iu.ducret.MicrobeJ;

import com.jmatio.types.MLInt16;
import com.jmatio.types.MLStructure;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ListOfTimeParticle implements Serializable, Cloneable, EditList {

    /**
     * Silent flag; while true, fireListChanged and fireListOverlayChanged do nothing. It is set
     * through setSilent, which returns the old value so nested batches restore it correctly.
     */
    private boolean isSilent;
    /**
     * Live trajectory list. It is transient, so writeObject copies it into timeParticleTemp and
     * readObject rebuilds it from that array.
     */
    public transient ArrayList<TimeParticle> timeParticle = new ArrayList<TimeParticle>();
    /**
     * Source particles. The constructor replaces null with an empty ListOfParticle, so this is
     * never null; parameters, titles and tracking input are all read from it.
     */
    public final ListOfParticle particles;
    /**
     * Counter behind automatic names: setName resets it and numbers every trajectory, and add with
     * an empty title continues from where it stopped.
     */
    public AtomicInteger nTimeParticle = new AtomicInteger(0);
    /**
     * Number of frames, copied from the particle list by set and loadParticle; it bounds the
     * tracking loops and the per-frame count arrays returned through slice().
     */
    public int nbPosition;
    public int channel, index;
    /**
     * Read by setListToResult for the TIMETYPE columns, starting at index 1.
     */
    public int[] typeCount;
    public String[] typeCriterium;
    /**
     * Overall displacement-type counts filled by setDisplacementTypeCount: slot 0 holds the number
     * of active trajectories, slots 1 to 7 the trajectories of each overall type.
     */
    public int[] displacementTypeCount;
    /**
     * Per-frame counts indexed by frame: totalCount[0] counts every trajectory, totalCount[1] only
     * active ones spanning the frame, and sDisplacementTypeCount[i] mirrors displacementTypeCount
     * for frame i. sTypeCount is read by setListToResult.
     */
    public int[][] totalCount, sTypeCount, sDisplacementTypeCount;
    /**
     * Set when particles are added after tracking (event types 1 and 3), so
     * checkFlagParticleChanged can offer to retrack; cleared by reset or by a No answer.
     */
    private boolean flagParticleListChanged;
    /**
     * Lineage built by link or setLineage; when present, getOverlay draws it and getResult returns
     * its table instead of the per-trajectory one.
     */
    public ListOfLineage lineage;
    public transient ParameterPanel pParameters;
    private transient EditListTableModel editModel;
    private transient ArrayList<ListListener> listListener;
    /**
     * Serialization snapshot of timeParticle, refreshed on every write.
     */
    public TimeParticle[] timeParticleTemp;

    /**
     * Channel and index are copied once here; later changes on the particle list are not followed
     * unless setChannel or setIndex is called.
     */
    public ListOfTimeParticle(ListOfParticle particle) {
        this.particles = particle != null ? particle : new ListOfParticle();
        this.channel = particles.getChannel();
        this.index = particles.getIndex();
    }

    /**
     * Fires a list event unless silent, which is why set() and reset() call it inside a silent
     * block.
     */
    public void clear() {
        timeParticle.clear();
        fireListChanged();
    }

    public boolean isEmpty() {
        return timeParticle.isEmpty();
    }

    /**
     * Counts through a fresh array copy, so the result equals the number of entries, null ones
     * included.
     */
    public int size() {
        return toArray().length;
    }

    public int slice() {
        return nbPosition;
    }

    /**
     * An empty title gets an automatic name: "t", the lowercased first letter of the particle list
     * title and the next counter value, e.g. list "Bacteria" with the counter at 5 gives "tb6".
     * The new trajectory starts at frame position and is appended and announced.
     */
    public TimeParticle add(String title, Particle particle, int position) {
        title = title.length() == 0 ? "t" + particles.getTitle().substring(0, 1).toLowerCase() + (nTimeParticle.incrementAndGet()) : title;
        TimeParticle tp = new TimeParticle(title, particle, getParameters(), position);
        add(tp);
        return tp;
    }

    /**
     * Null is ignored and no event is fired.
     */
    public void add(TimeParticle timeParticle) {
        if (timeParticle != null) {
            this.timeParticle.add(timeParticle);
            fireListChanged();
        }
    }

    /**
     * A null array is ignored; null elements inside the array are added as they are.
     */
    public void add(TimeParticle[] timeParticle) {
        if (timeParticle != null) {
            this.timeParticle.addAll(Arrays.asList(timeParticle));
            fireListChanged();
        }
    }

    /**
     * Indexes into a snapshot of the list; out-of-range indices return null instead of throwing.
     */
    public TimeParticle get(int i) {
        TimeParticle[] timeParticle = this.toArray();
        return i >= 0 && i < timeParticle.length ? timeParticle[i] : null;
    }

    public void remove(int i) {
        remove(get(i));
    }

    public void remove(TimeParticle timeParticle) {
        remove(timeParticle, false);
    }

    /**
     * When removeParticle is true, the trajectory's particles are also removed from the source
     * particle list; otherwise only the trajectory goes.
     */
    public void remove(TimeParticle timeParticle, boolean removeParticle) {
        if (removeParticle) {
            particles.remove(timeParticle.toArray());
        }
        this.timeParticle.remove(timeParticle);
        fireListChanged();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Compares with equals over a snapshot; returns 0 both for the first trajectory and when none
     * matches.
     */
    public int getIndex(TimeParticle timeParticle) {
        TimeParticle[] timeParticles = this.toArray();
        for (int i = 0; i < timeParticles.length; i++) {
            if (timeParticles[i] != null && timeParticles[i].equals(timeParticle)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Collects the index of every trajectory whose isInside accepts the point at the given frame;
     * the array is trimmed to the number of hits and may be empty.
     */
    public int[] getIndex(double x, double y, double z, int position) {
        TimeParticle[] timeParticles = this.toArray();
        int[] index = new int[timeParticles.length];
        int n = 0;
        for (int i = 0; i < timeParticles.length; i++) {
            if (timeParticles[i] != null && timeParticles[i].isInside(x, y, z, position)) {
                index[n] = i;
                n++;
            }
        }
        return Arrays.copyOf(index, n);
    }

    public void sort() {
        sort(timeParticle);
    }

    /**
     * Orders by start frame ascending, in place. It is static so the tracking code can sort
     * working lists as well as the live one.
     */
    public static void sort(ArrayList<TimeParticle> timeParticle) {
        Collections.sort(timeParticle, new Comparator<TimeParticle>() {
            @Override
            public int compare(TimeParticle o1, TimeParticle o2) {
                if (o1 != null && o2 != null) {
                    return new Integer(o1.start).compareTo(new Integer(o2.start));
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * Array form of the same ordering; concatenate, flip and link rely on it sorting their
     * argument array in place.
     */
    public static void sort(TimeParticle[] timeParticle) {
        Arrays.sort(timeParticle, new Comparator<TimeParticle>() {
            @Override
            public int compare(TimeParticle o1, TimeParticle o2) {
                if (o1 != null && o2 != null) {
                    return new Integer(o1.start).compareTo(new Integer(o2.start));
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * The earliest-starting trajectory absorbs each later one that starts after its end, and
     * absorbed ones are removed from the list. Example: 0-5, 3-9 and 8-12 sort in that order; 3-9
     * overlaps and is left alone, while 8-12 starts after frame 5 and is concatenated if
     * TimeParticle.concatenate accepts it. The survivor's temporal data and sub-runs are then
     * recomputed and one event fires. Arrays of zero or one element are returned unchanged.
     */
    public TimeParticle[] concatenate(TimeParticle[] timeParticles) {
        if (timeParticles.length > 1) {
            boolean silent = setSilent(true);
            sort(timeParticles);
            for (int i = 1; i < timeParticles.length; i++) {
                if (timeParticles[i].start > timeParticles[0].end) {
                    if (timeParticles[0].concatenate(timeParticles[i])) {
                        remove(timeParticles[i]);
                    }
                }
            }
            timeParticles[0].updateTemporalData(getParameters());
            timeParticles[0].updateSubRun();
            setSilent(silent);
            fireListChanged();
            return new TimeParticle[]{timeParticles[0]};
        } else {
            return timeParticles;
        }

    }

    /**
     * Combines trajectories covering exactly the same frames into one, frame by frame, using
     * ListOfParticle.join on the particles each holds at that frame. Non-concurrent input returns
     * null and a single trajectory is returned as is. With merged true the inputs are replaced by
     * the result in one silent batch; with merged false the result is returned without being
     * added.
     */
    public TimeParticle join(TimeParticle[] timeParticles, boolean merged) {
        if (timeParticles.length > 1) {
            if (isConcurrent(new ArrayList<TimeParticle>(Arrays.asList(timeParticles)))) {
                // isConcurrent guarantees every trajectory shares this start and end, so the first
                // one's span covers them all.
                int start = timeParticles[0].start;
                int end = timeParticles[0].end;
                TimeParticle divisionTp = null;
                Particle[] particle = new Particle[timeParticles.length];
                for (int pos = start; pos <= end; pos++) {
                    for (int i = 0; i < timeParticles.length; i++) {
                        particle[i] = timeParticles[i].get(pos);
                    }
                    // Frames where join yields nothing are skipped, so the result can start later
                    // than start. The first non-null particle creates the trajectory, and later
                    // ones are set into it.
                    Particle divisionParticle = particles.join(pos, particle);
                    if (divisionParticle != null) {
                        if (divisionTp != null) {
                            divisionTp.set(pos, divisionParticle);
                        } else {
                            divisionTp = new TimeParticle("", divisionParticle, getParameters(), pos);
                        }
                    }
                }
                // If no frame could be joined, divisionTp stays null, the inputs stay in the list
                // and null is returned.
                if (divisionTp != null && merged) {
                    boolean silent = setSilent(true);
                    for (TimeParticle tp : timeParticles) {
                        remove(tp);
                    }
                    add(divisionTp);
                    setSilent(silent);
                    fireListChanged();
                }
                return divisionTp;
            } else {
                return null;
            }
        } else if (timeParticles.length == 1) {
            return timeParticles[0];
        } else {
            return null;
        }
    }

    /**
     * Builds one trajectory spanning from the earliest start to the latest end of the inputs,
     * without touching any list. Each frame's particles from the trajectories covering it go to
     * ListOfParticle.merge, and the first merged particle is kept. Example: 0-4 and 3-8 give a
     * span of 0-8, where frames 3 and 4 offer two particles to merge and the others one each.
     * Fewer than two inputs return null.
     */
    public static TimeParticle merge(TimeParticle[] timeParticles, Parameter parameter) {
        if (timeParticles.length > 1) {
            int start = Integer.MAX_VALUE;
            int end = 0;
            for (TimeParticle tp : timeParticles) {
                if (tp != null) {
                    start = Math.min(tp.start, start);
                    end = Math.max(tp.end, end);
                }
            }
            TimeParticle mergedTp = null;
            ArrayList<Particle> tmpParticle = new ArrayList<Particle>();
            for (int pos = start; pos <= end; pos++) {
                tmpParticle.clear();
                for (TimeParticle tp : timeParticles) {
                    if (pos >= tp.start && pos <= tp.end) {
                        Particle p = tp.get(pos);
                        if (p != null) {
                            tmpParticle.add(p);
                        }
                    }
                }
                if (tmpParticle.size() > 0) {
                    Particle[] mergedParticle = ListOfParticle.merge(tmpParticle.toArray(new Particle[0]));
                    if (mergedParticle != null && mergedParticle.length > 0) {
                        if (mergedTp != null) {
                            mergedTp.set(pos, mergedParticle[0]);
                        } else {
                            mergedTp = new TimeParticle("", mergedParticle[0], parameter, pos);
                        }
                    }
                }
            }
            return mergedTp;
        } else {
            return null;
        }
    }

    /**
     * Swaps the tails of two trajectories at a frame. pos is decremented first, so splits happen
     * at pos - 1; a pos below 1 or a null input returns the sorted pair untouched. If the first
     * ends no later than the second starts, the pair is handed to concatenate instead.
     */
    public TimeParticle[] flip(TimeParticle tp1, TimeParticle tp2, int pos) {
        TimeParticle[] timeParticle = new TimeParticle[2];
        timeParticle[0] = tp1;
        timeParticle[1] = tp2;
        sort(timeParticle);
        pos--;
        if (pos >= 0 && timeParticle[0] != null && timeParticle[1] != null) {
            if (timeParticle[0].end <= timeParticle[1].start) {
                return concatenate(timeParticle);
            } else {
                // tmpTp[i][0] holds the head and tmpTp[i][1] the tail of trajectory i after
                // splitting.
                TimeParticle[][] tmpTp = new TimeParticle[2][2];
                for (int i = 0; i < timeParticle.length; i++) {
                    TimeParticle[] newTp = timeParticle[i].split(pos);
                    if (newTp.length == 2) {
                        tmpTp[i][0] = newTp[0];
                        tmpTp[i][1] = newTp[1];
                    } else if (newTp.length == 1) {
                        // A single piece counts as the tail when it starts after the split frame,
                        // otherwise as the head; e.g. with split frame 5, a piece starting at 6
                        // fills slot 1.
                        int j = newTp[0].start > pos ? 1 : 0;
                        tmpTp[i][j] = newTp[0];
                    } else if (newTp.length == 0) {
                        return timeParticle;
                    }
                }
                boolean silent = setSilent(true);
                // The head of trajectory i is joined to the tail of the other one (j). If they
                // cannot be concatenated, the tail is stored as a separate result in slot 2 + i.
                timeParticle = Arrays.copyOf(timeParticle, 4);
                for (int i = 0; i < 2; i++) {
                    int j = i == 0 ? 1 : 0;
                    // The original is removed before the pieces are added back, so the list never
                    // holds both.
                    remove(timeParticle[i]);
                    if (tmpTp[i][0] != null) {
                        timeParticle[i] = tmpTp[i][0];
                        if (!timeParticle[i].concatenate(tmpTp[j][1])) {
                            timeParticle[2 + i] = tmpTp[j][1];
                        }
                    } else {
                        timeParticle[i] = tmpTp[j][1];
                    }
                }
                // Empty result slots are skipped; every piece gets fresh temporal data before it
                // is added.
                for (TimeParticle tp : timeParticle) {
                    if (tp != null) {
                        tp.updateTemporalData(getParameters());
                        add(tp);
                    }
                }
                setSilent(silent);
                fireListChanged();
                // Drops the empty slots, so the caller receives only real trajectories.
                timeParticle = toArray(timeParticle);
            }
        }
        return timeParticle;
    }

    /**
     * Removes the particle at frame pos from each given trajectory in one silent batch; none of
     * the trajectories is removed from the list here.
     */
    public TimeParticle[] removeParticle(TimeParticle[] timeParticle, int pos) {
        boolean silent = setSilent(true);
        for (TimeParticle tp : timeParticle) {
            tp.removeParticle(pos);
        }
        setSilent(silent);
        fireListChanged();
        return timeParticle;
    }

    /**
     * Deletes the given trajectories and their particles from the source list in one silent batch.
     */
    public TimeParticle[] removeAllParticle(TimeParticle[] timeParticle, int pos) {
        boolean silent = setSilent(true);
        for (TimeParticle tp : timeParticle) {
            remove(tp, true);
        }
        setSilent(silent);
        fireListChanged();
        return timeParticle;
    }

    /**
     * Only display changes, so only an overlay event fires; the z value is stored as its decimal
     * text.
     */
    public TimeParticle[] setFlag(TimeParticle[] timeParticle, int zIndex, int zValue, Color color) {
        for (TimeParticle tp : timeParticle) {
            tp.setFlag(zIndex, Integer.toString(zValue), color);
        }
        fireListOverlayChanged();
        return timeParticle;
    }

    /**
     * Trajectories with no particle at pos are skipped.
     */
    public TimeParticle[] switchZPosition(TimeParticle[] timeParticle, int pos) {
        for (TimeParticle tp : timeParticle) {
            Particle p = tp.get(pos);
            if (p != null) {
                p.switchZPosition();
            }
        }
        fireListOverlayChanged();
        return timeParticle;
    }

    /**
     * Sub-run bounds are passed on as given, and only an overlay event follows.
     */
    public TimeParticle[] addSubRun(TimeParticle[] timeParticle, int start, int end) {
        for (TimeParticle tp : timeParticle) {
            tp.addSubRun(start, end);
        }
        fireListOverlayChanged();
        return timeParticle;
    }

    /**
     * Splits every given trajectory at pos and returns all pieces in input order, firing one event
     * for the whole batch.
     */
    public TimeParticle[] split(TimeParticle[] timeParticle, int pos) {
        boolean silent = setSilent(true);
        ArrayList<TimeParticle> timeParticles = new ArrayList<TimeParticle>();
        for (TimeParticle tp : timeParticle) {
            TimeParticle[] splittedTp = split(tp, pos);
            timeParticles.addAll(new ArrayList<TimeParticle>(Arrays.asList(splittedTp)));
        }
        setSilent(silent);
        fireListChanged();
        return timeParticles.toArray(new TimeParticle[0]);
    }

    /**
     * Replaces the trajectory with its pieces; sub-runs are cleared and temporal data recomputed
     * because both belonged to the whole trajectory. Events fire per change unless the caller has
     * silenced the list.
     */
    public TimeParticle[] split(TimeParticle timeParticle, int pos) {
        TimeParticle[] splittedTp = timeParticle.split(pos);
        remove(timeParticle);
        for (TimeParticle tp : splittedTp) {
            tp.clearSubRun();
            tp.updateTemporalData(getParameters());
            add(tp);
        }
        return splittedTp;
    }

    /**
     * Builds parent-child links from the selection sorted by start. Two trajectories starting
     * together become siblings: the one lacking a parent joins the other's parent. Two consecutive
     * ones, where the second starts at the first end + 1, become parent and child. Three, e.g.
     * 0-9, 10-20 and 10-15, form a division with the first as parent. The lineage is rebuilt and
     * true returned whenever the array is non-empty, even if no rule matched.
     */
    public boolean link(TimeParticle[] timeParticle) {
        if (timeParticle.length > 0) {
            sort(timeParticle);
            if (timeParticle.length == 2) {
                if (timeParticle[0].start == timeParticle[1].start) {
                    if (timeParticle[0].lineageParent != null && timeParticle[1].lineageParent == null) {
                        timeParticle[0].lineageParent.addChild(timeParticle[1]);
                    } else if (timeParticle[0].lineageParent == null && timeParticle[1].lineageParent != null) {
                        timeParticle[1].lineageParent.addChild(timeParticle[0]);
                    }
                } else if (timeParticle[1].start == timeParticle[0].end + 1) {
                    timeParticle[0].addChild(timeParticle[1]);
                }
            } else if (timeParticle.length == 3) {
                if (timeParticle[1].start == timeParticle[0].end + 1 && timeParticle[1].start == timeParticle[2].start) {
                    timeParticle[0].addChild(timeParticle[1]);
                    timeParticle[0].addChild(timeParticle[2]);
                }
            }
            lineage = lineage != null ? lineage : new ListOfLineage(this);
            lineage.updateLineage();
            fireListOverlayChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when, after sorting by start, each trajectory starts after the previous one ends, e.g.
     * 0-4 then 5-9 but not 0-4 then 4-9. Sorts the caller's list in place; empty and single lists
     * count as continuous.
     */
    public static boolean isContinuous(ArrayList<TimeParticle> timeParticle) {
        sort(timeParticle);
        TimeParticle previous = null;
        for (TimeParticle tp : timeParticle) {
            if (previous != null && tp.start <= previous.end) {
                return false;
            }
            previous = tp;
        }
        return true;
    }

    /**
     * True when all trajectories share the same start and end; an empty or single list counts as
     * concurrent. Sorts the caller's list in place.
     */
    public static boolean isConcurrent(ArrayList<TimeParticle> timeParticle) {
        sort(timeParticle);
        TimeParticle previous = null;
        for (TimeParticle tp : timeParticle) {
            if (previous != null && (tp.start != previous.start || tp.end != previous.end)) {
                return false;
            }
            previous = tp;
        }
        return true;
    }

    /**
     * For example, a particle list titled "Bacteria" gives "Trajectories_b".
     */
    public String getTitle() {
        String one = particles != null ? particles.getTitle().substring(0, 1).toLowerCase() : "";
        return "Trajectories_" + one;
    }

    /**
     * Every index gets the same title.
     */
    public String getTitle(int index) {
        return getTitle();
    }

    /**
     * True as soon as one trajectory has at least one phase.
     */
    public boolean containSubRun() {
        for (TimeParticle tp : toArray()) {
            if (tp != null && tp.getPhases().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads without linking: each relevant particle becomes its own one-frame trajectory. The
     * initial clear fires an event unless the list is already silent.
     */
    public void loadParticle(ListOfParticle listOfParticle) {
        this.clear();
        nbPosition = listOfParticle.getNPosition();
        boolean silent = setSilent(true);
        for (Particle p : listOfParticle.toArray()) {
            if (p != null && p.isRelevant()) {
                add(new TimeParticle("", p, getParameters()));
            }
        }
        setSilent(silent);
        fireListChanged();
    }

    /**
     * Full retracking from the source particles, run silently with one event at the end. Returns
     * false when there are no particles or when the user aborts a tracking pass with Escape; the
     * silent state is restored on each of those exits.
     */
    public boolean set() {
        if (particles != null && particles.size() > 0) {
            boolean silent = setSilent(true);
            this.clear();
            nbPosition = particles.getNPosition();
            Parameter parameters = getParameters();
            TrackingParameters trackingParameters = parameters.tracking;
            // Mode 1 links one moving type at a time (0, 2 and 3); any other mode links in one
            // pass with type 4, which matches every moving type.
            int[] movingType = trackingParameters.mode == 1 ? new int[]{0, 2, 3} : new int[]{4};
            if (!findTimeParticle(particles, movingType, false, getParameters().tracking)) {
                // The previous silent state is restored before this early return.
                setSilent(silent);
                return false;
            }
            if (trackingParameters.angle.min > 0) {
            }
            // Division correction only runs in mode 0.
            if (trackingParameters.mode == 0 && trackingParameters.timeDivision) {
                divisionTimeParticle(trackingParameters);
            }
            // Gap closing links trajectory ends to starts up to timeCorrectionDelta frames later,
            // with timeCorrectionDistance as the distance limit; the limit is reset to NaN
            // afterwards.
            if (trackingParameters.timeCorrection && trackingParameters.timeCorrectionDelta >= 1) {
                trackingParameters.setRawDistanceMax(trackingParameters.timeCorrectionDistance);
                if (trackingParameters.mode == 1) {
                    // Mode 1 runs a forward and a mirrored pass with all criteria first. If any of
                    // the four time-correction switches is off, it repeats both passes with those
                    // criteria disabled and then re-enables all four.
                    boolean[] reverse = {false, true};
                    for (boolean rev : reverse) {
                        if (!findTimeParticle(1, trackingParameters.timeCorrectionDelta, movingType, rev, trackingParameters)) {
                            setSilent(silent);
                            return false;
                        }
                    }
                    if (!trackingParameters.timeCorrectionAngle || !trackingParameters.timeCorrectionAcceleration || !trackingParameters.timeCorrectionArea || !trackingParameters.timeCorrectionIntensity) {
                        trackingParameters.angle.setActive(trackingParameters.timeCorrectionAngle);
                        trackingParameters.acceleration.setActive(trackingParameters.timeCorrectionAcceleration);
                        trackingParameters.area.setActive(trackingParameters.timeCorrectionArea);
                        trackingParameters.intensity.setActive(trackingParameters.timeCorrectionIntensity);
                        for (boolean rev : reverse) {
                            if (!findTimeParticle(1, trackingParameters.timeCorrectionDelta, movingType, rev, trackingParameters)) {
                                setSilent(silent);
                                return false;
                            }
                        }
                        trackingParameters.angle.setActive(true);
                        trackingParameters.acceleration.setActive(true);
                        trackingParameters.area.setActive(true);
                        trackingParameters.intensity.setActive(true);
                    }
                } else {
                    // In other modes only area and intensity can be relaxed, and the overlap
                    // correction runs while they are relaxed.
                    if (!trackingParameters.timeCorrectionArea || !trackingParameters.timeCorrectionIntensity) {
                        trackingParameters.area.setActive(trackingParameters.timeCorrectionArea);
                        trackingParameters.intensity.setActive(trackingParameters.timeCorrectionIntensity);
                        if (!findTimeParticle(1, trackingParameters.timeCorrectionDelta, movingType, false, trackingParameters)) {
                            setSilent(silent);
                            return false;
                        }
                        if (trackingParameters.timeCorrectionOverlap) {
                            overlappingTimeParticle(trackingParameters);
                        }
                        trackingParameters.area.setActive(true);
                        trackingParameters.intensity.setActive(true);
                    } else if (!findTimeParticle(1, trackingParameters.timeCorrectionDelta, movingType, false, trackingParameters)) {
                        setSilent(silent);
                        return false;
                    }
                }
                trackingParameters.setDistanceMax(Double.NaN);
            }
            // This filter uses only the lifespan and frame ranges; the criterion filter waits for
            // analyzeTimeParticle, after temporal data are recomputed.
            if (trackingParameters.filter) {
                applyFilter(trackingParameters, false);
            }
            // Naming runs after filtering, so the numbers run consecutively over the surviving
            // trajectories.
            setName();
            setChannel(channel);
            analyzeTimeParticle(parameters);
            setSilent(silent);
            fireListChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only sub-lists whose own tracking is active are matched against the trajectories.
     */
    public void updateSubTimeParticle() {
        for (ListOfParticle subList : particles.getSubParticleLists()) {
            if (subList != null && subList.getParameters().tracking.isActive()) {
                setSubTimeParticle(subList);
            }
        }
    }

    public void analyzeTimeParticle() {
        analyzeTimeParticle(getParameters());
    }

    /**
     * Temporal data and sub-runs are computed before the criterion filter, so typing, displacement
     * counts, polarity, association, flags and lineage only see trajectories that survived it.
     * Ends with an overlay event only.
     */
    public void analyzeTimeParticle(Parameter parameter) {
        updateTemporalData(parameter, true, true);
        setSubRun(true);
        updateSubTimeParticle();
        if (parameter.tracking.filter) {
            applyFilter(parameter.tracking, true);
        }
        if (parameter.tracking.type) {
            setType(parameter.tracking);
        }
        setDisplacementTypeCount();
        if (parameter.tracking.timePolarityActive) {
            setPolarity(true, parameter.tracking.timePolarityMode == 0);
        }
        setAssociation(true);
        if (parameter.tracking.flag) {
            setFlag(parameter);
        }
        if (parameter.tracking.lineage) {
            setLineage();
        }
        fireListOverlayChanged();
    }

    /**
     * Builds tracking settings from the parameter's properties, with the angle bounds zeroed when
     * angle is false and the acceleration bounds zeroed when acceleration is false.
     */
    public TrackingParameters getTrackingParameters(Parameter parameter, boolean angle, boolean acceleration) {
        Property property = new Property(parameter);
        if (!angle) {
            property.set("ANGLE_MIN", 0);
            property.set("ANGLE_MAX", 0);
        }
        if (!acceleration) {
            property.set("ACCELERATION_MIN", 0);
            property.set("ACCELERATION_MAX", 0);
        }
        return new TrackingParameters(property, parameter.calibration);
    }

    /**
     * Returns one single-frame trajectory for each relevant particle at frame pos.
     */
    public ArrayList<TimeParticle> getTimeParticle(ListOfParticle particle, int pos) {
        ArrayList<TimeParticle> timeParticle = new ArrayList<TimeParticle>();
        for (Particle p : particle.toArray(pos)) {
            if (p != null && p.isRelevant()) {
                timeParticle.add(new TimeParticle("", p, getParameters()));
            }
        }
        return timeParticle;
    }

    public ArrayList<TimeParticle> getTimeParticleEndingAt(ArrayList<TimeParticle> timeParticle, int pos, int mode) {
        return getTimeParticleEndingAt(timeParticle, pos, mode, false);
    }

    /**
     * Selects trajectories ending exactly at pos whose moving type matches mode; mode 2 also
     * accepts types 0 and 1, and mode 4 accepts any type. Iterates over a copy so that, with
     * remove true, matches can be taken out of the list during the loop.
     */
    public ArrayList<TimeParticle> getTimeParticleEndingAt(ArrayList<TimeParticle> timeParticle, int pos, int mode, boolean remove) {
        ArrayList<TimeParticle> selectedTp = new ArrayList<TimeParticle>();
        for (TimeParticle tp : timeParticle.toArray(new TimeParticle[0])) {
            if (tp.end == pos && (tp.movingType == mode || (mode == 2 && (tp.movingType == 0 || tp.movingType == 1)) || mode == 4)) {
                selectedTp.add(tp);
                if (remove) {
                    timeParticle.remove(tp);
                }
            }
        }
        return selectedTp;
    }

    public ArrayList<TimeParticle> getTimeParticleStartingAt(ArrayList<TimeParticle> timeParticle, int pos, int mode) {
        return getTimeParticleStartingAt(timeParticle, pos, mode, false);
    }

    public ArrayList<TimeParticle> getTimeParticleStartingAt(ArrayList<TimeParticle> timeParticle, int pos, int mode, boolean remove) {
        return getTimeParticleStartingAt(timeParticle, pos, pos, mode, remove);
    }

    /**
     * Same matching on start frames within startPos..endPos inclusive, e.g. 11..13 for frame 10
     * with deltas 1 and 3.
     */
    public ArrayList<TimeParticle> getTimeParticleStartingAt(ArrayList<TimeParticle> timeParticle, int startPos, int endPos, int mode, boolean remove) {
        ArrayList<TimeParticle> selectedTp = new ArrayList<TimeParticle>();
        for (TimeParticle tp : timeParticle.toArray(new TimeParticle[0])) {
            if (tp.start >= startPos && tp.start <= endPos && (tp.movingType == mode || (mode == 2 && (tp.movingType == 0 || tp.movingType == 1)) || mode == 4)) {
                selectedTp.add(tp);
                if (remove) {
                    timeParticle.remove(tp);
                }
            }
        }
        return selectedTp;
    }

    /**
     * Frame-by-frame linking. previousTp holds the open trajectories. At each step the particles
     * of frame i + 1 are offered, type by type, to the trajectories ending at i, and findPairs
     * removes each consumed candidate from currentTp. Trajectories whose end is still i are then
     * closed into the main list, and unclaimed new ones stay open. With three frames, the steps
     * link 0 to 1 and 1 to 2, then everything still open is added. Escape returns false with only
     * the closed trajectories stored.
     */
    public boolean findTimeParticle(ListOfParticle particle, int[] movingType, boolean mirror, TrackingParameters trackingParameters) {
        ArrayList<TimeParticle> previousTp = getTimeParticle(particle, 0);
        for (int i = 0; i < nbPosition - 1; i++) {
            MJ.showStatus("Tracking: " + (i + 1) + "/" + nbPosition);
            ArrayList<TimeParticle> currentTp = getTimeParticle(particle, i + 1);
            if (i < nbPosition - 1) {
                for (int type : movingType) {
                    findPairs(getTimeParticleEndingAt(previousTp, i, type), currentTp, trackingParameters, type, mirror);
                }
            }
            timeParticle.addAll(getTimeParticleEndingAt(previousTp, i, 4, true));
            previousTp.addAll(currentTp);
            IJ.showProgress(i, nbPosition - 1);
            if (MJ.escapePressed()) {
                MJ.showStatus("Tracking aborted");
                IJ.showProgress(1, 1);
                return false;
            }
        }
        timeParticle.addAll(previousTp);
        MJ.showStatus("");
        return true;
    }

    /**
     * Gap-closing pass over the existing list. For each frame i and type, trajectories ending at i
     * are paired with trajectories of any type starting between i + shortPosDiff and i +
     * longPosDiff. Candidates are taken out of the list first, and those left unlinked are put
     * back. mirror lets modes 1 and 2 also try the reversed orientation.
     */
    public boolean findTimeParticle(int shortPosDiff, int longPosDiff, int[] movingType, boolean mirror, TrackingParameters trackingParameters) {
        for (int i = 0; i < nbPosition; i++) {
            MJ.showStatus("Tracking: " + (i + 1) + "/" + nbPosition);
            for (int type : movingType) {
                ArrayList<TimeParticle> previousTp = getTimeParticleEndingAt(timeParticle, i, type);
                ArrayList<TimeParticle> currentTp = getTimeParticleStartingAt(timeParticle, i + shortPosDiff, i + longPosDiff, 4, true);
                findPairs(previousTp, currentTp, trackingParameters, type, mirror);
                timeParticle.addAll(currentTp);
            }
            IJ.showProgress(i, nbPosition);
            if (MJ.escapePressed()) {
                MJ.showStatus("Tracking aborted");
                IJ.showProgress(1, 1);
                return false;
            }
        }
        MJ.showStatus("");
        return true;
    }

    /**
     * Each division-active trajectory, in start order, runs correctLineage with this list under
     * the division distance limit. Afterwards every trajectory no longer division-active is
     * removed. Always returns true, and the distance limit is reset to NaN.
     */
    public boolean divisionTimeParticle(TrackingParameters trackingParameters) {
        sort(timeParticle);
        TimeParticle[] timeParticleArray = toArray();
        int nTp = 0, nTPTotal = timeParticleArray.length;
        int tempMax = trackingParameters.timeDivisionDelta;
        trackingParameters.setRawDistanceMax(trackingParameters.timeDivisionDistance);
        for (TimeParticle tp : timeParticleArray) {
            MJ.showStatus("Division Correction: " + nTp++ + "/" + nTPTotal);
            if (tp != null && tp.isDivisionActive()) {
                tp.correctLineage(this, tempMax, trackingParameters);
            }
        }
        // Takes a new snapshot instead of reusing the first array, so the removal sees the list as
        // correctLineage left it.
        for (TimeParticle tp : toArray()) {
            if (!tp.isDivisionActive()) {
                remove(tp);
            }
        }
        trackingParameters.setDistanceMax(Double.NaN);
        MJ.showStatus("");
        return true;
    }

    /**
     * Same pattern as divisionTimeParticle, using correctTimeOverlap, the correction distance
     * limit and isCorrectionActive.
     */
    public boolean overlappingTimeParticle(TrackingParameters trackingParameters) {
        sort(timeParticle);
        TimeParticle[] timeParticleArray = toArray();
        int nTp = 0, nTPTotal = timeParticleArray.length;
        trackingParameters.setRawDistanceMax(trackingParameters.timeCorrectionDistance);
        for (TimeParticle tp : timeParticleArray) {
            MJ.showStatus("Overlapping Correction: " + nTp++ + "/" + nTPTotal);
            if (tp != null && tp.isCorrectionActive()) {
                tp.correctTimeOverlap(this, trackingParameters);
            }
        }
        for (TimeParticle tp : toArray()) {
            if (!tp.isCorrectionActive()) {
                remove(tp);
            }
        }
        trackingParameters.setDistanceMax(Double.NaN);
        MJ.showStatus("");
        return true;
    }

    /**
     * The first list holds the trajectories to extend and the second the candidates; linked
     * candidates are removed from the second list.
     */
    public void findPairs(ArrayList<TimeParticle> currentTp, ArrayList<TimeParticle> previousTp, TrackingParameters parameters, int mode, boolean mirror) {
        boolean[] reverse = {false, true};
        // Two orientations are tried only for mirrored modes 1 and 2.
        int l = mirror && (mode == 1 || mode == 2) ? 2 : 1;
        Correlation c = new Correlation();
        if (currentTp.size() > 0 && previousTp.size() > 0) {
            for (TimeParticle tp1 : currentTp) {
                for (int i = 0; i < l; i++) {
                    for (TimeParticle tp2 : previousTp) {
                        // Each pair is scored once: the reversed orientation is computed only when
                        // the forward one gave NaN. NaN coefficients are never recorded, so such
                        // pairs cannot link.
                        if (!c.contains(tp1, tp2)) {
                            double coeff = tp1.getCoefficientCorrelation(tp2, mode, reverse[i], parameters);
                            if (!Double.isNaN(coeff)) {
                                c.add(tp1, tp2, coeff);
                            }
                        }
                    }
                }
            }
            // Greedy one-to-one matching by lowest coefficient. Example: A-X 0.2, A-Y 0.5, B-X 0.3
            // and B-Y 0.9; A-X links first, which drops A-Y and B-X, and then B-Y links.
            if (!c.isEmpty()) {
                c.sort();
                Pair pair;
                do {
                    pair = c.getFirstPair();
                    if (pair != null) {
                        // valids appends the candidate into the trajectory being extended;
                        // dropping the candidate from its list keeps the caller from also storing
                        // it as a separate trajectory.
                        TimeParticle linkedTp = pair.valids();
                        c.removeAll(pair);
                        previousTp.remove(linkedTp);
                    }
                } while (pair != null);
            }
        }
    }

    /**
     * Besides the channel, every trajectory also takes this list's index.
     */
    public void setChannel(int channel) {
        for (TimeParticle tp : this.toArray()) {
            if (tp != null) {
                tp.setChannel(channel);
                tp.setIndex(getIndex());
            }
        }
    }

    /**
     * Renumbers from 1 in list order, e.g. "tb1" and "tb2" for a list titled "Bacteria", and
     * resets the counter that add uses.
     */
    public void setName() {
        nTimeParticle = new AtomicInteger(0);
        String prefix = "t" + particles.getTitle().substring(0, 1).toLowerCase();
        for (TimeParticle tp : this.toArray()) {
            if (tp != null) {
                tp.setName(prefix + (nTimeParticle.incrementAndGet()));
            }
        }
    }

    private void applyFilter(TrackingParameters trackingParameters) {
        applyFilter(trackingParameters, false);
    }

    /**
     * Rebuilds the list only when a lifespan or frame range is restricted or the criterion
     * applies; otherwise nothing changes and no event fires. Kept trajectories need lifespan,
     * start and end within their ranges, must fit the criterion when it applies, and null entries
     * are dropped.
     */
    private void applyFilter(TrackingParameters trackingParameters, boolean applyCriterion) {
        if (trackingParameters != null) {
            applyCriterion = applyCriterion && trackingParameters.criterium.isActive();
            if (trackingParameters.lifespan.isNotMax() || trackingParameters.frameStart.isNotMax() || trackingParameters.frameEnd.isNotMax() || applyCriterion) {
                TimeParticle[] timeParticleArray = toArray();
                timeParticle.clear();
                for (TimeParticle tp : timeParticleArray) {
                    if (tp != null) {
                        if (trackingParameters.lifespan.contains(tp.lifeSpan) && trackingParameters.frameStart.contains(tp.start) && trackingParameters.frameEnd.contains(tp.end)) {
                            if (!applyCriterion || tp.fit(trackingParameters.criterium)) {
                                timeParticle.add(tp);
                            }
                        }
                    }
                }
                fireListChanged();
            }
        }
    }

    /**
     * Sequential phase detection; the status counter counts null slots too.
     */
    public void setSubRun2(boolean activeTpOnly) {
        TimeParticle[] timeParticleArray = toArray(activeTpOnly);
        int tpTotal = timeParticleArray.length;
        int count = 1;
        String nameCpy = getTitle();
        for (TimeParticle t : timeParticleArray) {
            if (t != null) {
                t.updateSubRun();
            }
            MJ.showStatus(nameCpy + " Phase Detection :" + (count++) + "/" + tpTotal);
        }
        MJ.showStatus("");
    }

    /**
     * Parallel version. Threads share the index counter ai, so each trajectory is taken by exactly
     * one thread, while aj counts completed ones for progress. startAndJoin returns once all
     * threads finish. Trajectories are updated concurrently, so updateSubRun must not rely on
     * mutable state shared between trajectories.
     */
    public void setSubRun(boolean activeTrOnly) {
        final TimeParticle[] timeParticleArray = toArray(activeTrOnly);
        final int tpTotal = timeParticleArray.length;
        final String nameCpy = getTitle();
        final AtomicInteger ai = new AtomicInteger(0);
        final AtomicInteger aj = new AtomicInteger(1);
        MultiThread t = new MultiThread();
        for (int ithread = 0, j = t.threads.length; ithread < j; ithread++) {
            t.threads[ithread] = new Thread() {
                {
                    setPriority(Thread.NORM_PRIORITY);
                }

                @Override
                public void run() {
                    for (int i = ai.getAndIncrement(); i < tpTotal; i = ai.getAndIncrement()) {
                        TimeParticle t = timeParticleArray[i];
                        if (t != null) {
                            t.updateSubRun();
                            int done = aj.getAndIncrement();
                            // j is the number of threads MultiThread provides.
                            MJ.showStatus(nameCpy + " overlay (" + j + " CPUs) :" + done + "/" + tpTotal);
                            IJ.showProgress(done, tpTotal);
                        }
                    }
                }
            };
        }
        t.startAndJoin();
        MJ.showStatus("");
        IJ.showProgress(100, 100);
    }

    public void setPolarity(boolean activeTrOnly, boolean mode) {
        for (TimeParticle t : toArray(activeTrOnly)) {
            if (t != null) {
                t.setPolarity(mode);
            }
        }
    }

    public void setAssociation(boolean activeTrOnly) {
        for (TimeParticle t : toArray(activeTrOnly)) {
            if (t != null) {
                t.setAssociation();
            }
        }
    }

    public Overlay setToOverlay() {
        return setToOverlay(new Overlay());
    }

    public Overlay setToOverlay(Overlay overlay) {
        return setToOverlay(overlay, true);
    }

    public Overlay setToOverlay(boolean mask) {
        return setToOverlay(new Overlay(), getParameters(), mask);
    }

    public Overlay setToOverlay(Overlay overlay, boolean drawMask) {
        return setToOverlay(overlay, getParameters(), drawMask);
    }

    /**
     * Builds a new overlay and copies its content into the given one, which is created when null.
     */
    public Overlay setToOverlay(Overlay overlay, Parameter parameter, boolean drawMask) {
        overlay = overlay != null ? overlay : new Overlay();
        ListOfRoi.copyOverlay(overlay, getOverlay(parameter, drawMask));
        return overlay;
    }

    /**
     * Draws only active trajectories, then the lineage on top when one exists.
     */
    public Overlay getOverlay(Parameter parameter, boolean drawMask) {
        Overlay overlay = new Overlay();
        TimeParticle[] timeParticle = toArray(true);
        String nameCpy = getTitle();
        int timeParticleTotal = timeParticle.length;
        int count = 0;
        for (TimeParticle t : timeParticle) {
            t.setToOverlay(overlay, parameter, drawMask);
            MJ.showStatus(nameCpy + " overlay :" + (count++ + 1) + "/" + timeParticleTotal);
            IJ.showProgress(count, timeParticleTotal);
        }
        MJ.showStatus("");
        IJ.showProgress(100, 100);
        if (lineage != null) {
            lineage.setToOverlay(overlay);
        }
        return overlay;
    }

    /**
     * Replaces the image's overlay with a freshly built one that includes masks.
     */
    public void setOverlayTo(ImPlus image) {
        image.getImagePlus().setOverlay(setToOverlay());
    }

    public void setOverlayTo(ImagePlus image) {
        image.setOverlay(setToOverlay());
    }

    public void updateTemporalData() {
        updateTemporalData(getParameters());
    }

    public void updateTemporalData(Parameter parameter) {
        updateTemporalData(parameter, true, true);
    }

    /**
     * Covers active trajectories only. Each one first fills its missing frames from this list,
     * then recomputes its data.
     */
    public void updateTemporalData(Parameter parameter, boolean checkMissing, boolean eventOnly) {
        TimeParticle[] timeParticle = toArray(true);
        String nameCpy = getTitle();
        int timeParticleTotal = timeParticle.length;
        int i = 0;
        for (TimeParticle tp : timeParticle) {
            MJ.showStatus(nameCpy + " analysis :" + (i++ + 1) + "/" + timeParticleTotal);
            IJ.showProgress(i, timeParticleTotal);
            tp.correctMissingParticle(this);
            tp.updateTemporalData(parameter, eventOnly);

        }
        MJ.showStatus("");
        IJ.showProgress(100, 100);
    }

    public Result setToResult(Result resultsTable) {
        return setToResult(resultsTable, true);
    }

    public Result setToResult(Result resultsTable, boolean ntpOnly) {
        resultsTable.add(getResult(ntpOnly));
        return resultsTable;
    }

    public Result getResult() {
        return getResult(true);
    }

    /**
     * When a lineage exists, its table replaces the per-trajectory one. Otherwise each trajectory,
     * active or not, adds its rows.
     */
    public Result getResult(boolean ntpOnly) {
        if (lineage != null) {
            return lineage.getResult(true, true);
        }
        Result resultsTable = new Result(getTitle(getIndex()), getIcon());
        String nameCpy = getTitle();
        TimeParticle[] timeParticle = toArray();
        int timeParticleTotal = timeParticle.length;
        int tpId = 0;
        for (TimeParticle tp : timeParticle) {
            MJ.showStatus(nameCpy + " result :" + (tpId + 1) + "/" + timeParticleTotal);
            tp.setToResult(resultsTable, ntpOnly);
            tpId++;
        }
        MJ.showStatus("");
        IJ.showProgress(100, 100);
        return resultsTable;
    }

    public Result setListToResult() {
        Result resultsTable = new Result();
        setListToResult(resultsTable);
        return resultsTable;
    }

    /**
     * Adds one summary row. A negative nSlice marks the whole-movie row ("total"); otherwise the
     * frame is shown 1-based. When totalTp is negative, tpTypeCount[0] is used instead. The named
     * columns read indices 0 to 6 of tpTypeCount, so it needs at least seven entries; TIMETYPE
     * columns start at index 1 of tpMovingTypeCount.
     */
    public void setListToResult(Result resultsTable, int totalTp, int nSlice, int[] tpTypeCount, int[] tpMovingTypeCount) {
        Data data = new Data();
        data.set("TOTAL", totalTp < 0 && tpTypeCount != null ? tpTypeCount[0] : totalTp);
        data.set("A_Slice", nSlice < 0 ? "total" : Integer.toString(nSlice + 1));
        if (tpTypeCount != null && tpTypeCount.length > 0) {
            data.set("TOTAL_RELEVANT", tpTypeCount[0]);
            data.set("MOVING", tpTypeCount[1]);
            data.set("DIFFUSING", tpTypeCount[2]);
            data.set("MOVING_CONFINED", tpTypeCount[3]);
            data.set("DIFFUSING_CONFINED", tpTypeCount[4]);
            data.set("IMMOBILE", tpTypeCount[5]);
            data.set("MIXED", tpTypeCount[6]);
        }
        if (tpMovingTypeCount != null && tpMovingTypeCount.length > 0) {
            for (int i = 1; i < tpMovingTypeCount.length; i++) {
                data.set("TIMETYPE" + i, tpMovingTypeCount[i]);
            }
        }
        resultsTable.add(data);
    }

    /**
     * Adds a "total" row, then one row per frame, e.g. three frames give rows "total", "1", "2"
     * and "3". Displacement counts fill the named columns and type counts the TIMETYPE ones.
     * Per-frame TOTAL comes from totalCount[0] and shows -1 before setDisplacementTypeCount has
     * run.
     */
    public void setListToResult(Result resultsTable) {
        setListToResult(resultsTable, size(), -1, displacementTypeCount, typeCount);
        for (int i = 0; i < slice(); i++) {
            setListToResult(resultsTable,
                    totalCount != null ? totalCount[0][i] : -1, i,
                    sDisplacementTypeCount != null ? sDisplacementTypeCount[i] : null,
                    sTypeCount != null ? sTypeCount[i] : null);
        }
    }

    /**
     * Each trajectory is matched against one tracked sub-list.
     */
    private void setSubTimeParticle(ListOfParticle subList) {
        TimeParticle[] timeParticle = toArray();
        for (TimeParticle tp : timeParticle) {
            tp.setSubTimeParticle(subList);
        }
    }

    public void setProperty(String title, Object value) {
        setProperty(title, value, false);
    }

    /**
     * checkExisting is passed through to each trajectory.
     */
    public void setProperty(String title, Object value, boolean checkExisting) {
        for (TimeParticle tp : toArray()) {
            if (tp != null) {
                tp.setProperty(title, value, checkExisting);
            }
        }
    }

    /**
     * nth counts only active type definitions, so indices stay dense; e.g. active, inactive,
     * active gives 0 and 1.
     */
    public void setType(TrackingParameters trackingParameters) {
        int i = 0, nth = 0;
        for (TypeParameters typeParameters : trackingParameters.types) {
            if (typeParameters.isActive()) {
                setType(nth, typeParameters);
                nth++;
            }
            i++;
        }
    }

    /**
     * Inactive and null entries are skipped.
     */
    public void setType(int nth, TypeParameters parameters) {
        for (TimeParticle tp : toArray()) {
            if (tp != null && tp.isActive()) {
                tp.setType(nth, parameters);
            }
        }
    }

    /**
     * Flags come from the tracking settings and are applied to active trajectories.
     */
    public void setFlag(Parameter parameter) {
        setFlag(parameter.tracking.flagTitles, parameter.tracking.flagCriteria, parameter.tracking.flagColors);
    }

    public void setFlag(String[] titles, Criteria[] criteria, Color[] colors) {
        for (TimeParticle tp : toArray()) {
            if (tp != null && tp.isActive()) {
                tp.setFlag(titles, criteria, colors);
            }
        }
    }

    /**
     * Recounts from scratch. Overall: slot 0 counts active trajectories, and the slot of each
     * one's overall type (1 to 7) is incremented; a type of 0 or less only adds to slot 0. Per
     * frame i: totalCount[0][i] counts every entry, while totalCount[1][i] and slot 0 count active
     * trajectories spanning i, together with the slot of the type at i. An active trajectory 2-4
     * adds to frames 2, 3 and 4 only. Type values must stay below 8.
     */
    public void setDisplacementTypeCount() {
        displacementTypeCount = new int[8];
        Arrays.fill(displacementTypeCount, 0);
        sDisplacementTypeCount = new int[slice()][displacementTypeCount.length];
        totalCount = new int[2][slice()];
        for (TimeParticle tp : toArray()) {
            if (tp != null && tp.isActive()) {
                displacementTypeCount[0]++;
                int type = tp.getTypeDisplacement(-1);
                if (type > 0) {
                    displacementTypeCount[type]++;
                }
            }
        }
        for (int i = 0; i < slice(); i++) {
            Arrays.fill(sDisplacementTypeCount[i], 0);
            for (TimeParticle tp : toArray()) {
                totalCount[0][i]++;
                if (tp != null && i >= tp.start && i <= tp.end && tp.isActive()) {
                    totalCount[1][i]++;
                    sDisplacementTypeCount[i][0]++;
                    sDisplacementTypeCount[i][tp.getTypeDisplacement(i)]++;
                }
            }
        }
    }

    /**
     * Logs this object, then each trajectory with its position in the list.
     */
    public void log() {
        IJ.log(">" + this);
        log(this.toString(), timeParticle);
    }

    public static void log(String title, ArrayList<TimeParticle> timeParticle) {
        IJ.log(">" + title);
        int i = 0;
        for (TimeParticle tp : timeParticle) {
            IJ.log(i + ">" + tp.toString());
            i++;
        }
    }

    public TimeParticle[] toArray() {
        return toArray(false);
    }

    /**
     * With activeTpOnly, null and inactive entries are left out; otherwise the copy keeps
     * everything. Either way callers get a new array, so changing the list while looping over it
     * does not disturb the loop.
     */
    public TimeParticle[] toArray(boolean activeTpOnly) {
        if (activeTpOnly) {
            ArrayList<TimeParticle> timeParticle = new ArrayList<TimeParticle>();
            for (TimeParticle tp : this.timeParticle) {
                if (tp != null && tp.isActive()) {
                    timeParticle.add(tp);
                }
            }
            return timeParticle.toArray(new TimeParticle[0]);
        } else {
            return this.timeParticle.toArray(new TimeParticle[0]);
        }
    }

    public TimeParticle[] toArray(int pos) {
        return toArray(pos, false);
    }

    /**
     * A negative pos means no frame filter. For pos of 0 or more, only active trajectories
     * covering pos are returned, whatever activeOnly says.
     */
    public TimeParticle[] toArray(int pos, boolean activeOnly) {
        if (pos < 0) {
            return toArray(activeOnly);
        } else {
            ArrayList<TimeParticle> selectedObject = new ArrayList<TimeParticle>();
            for (TimeParticle tp : toArray()) {
                if (tp != null && tp.isActive() && pos >= tp.start && pos <= tp.end) {
                    selectedObject.add(tp);
                }
            }
            return selectedObject.toArray(new TimeParticle[0]);
        }
    }

    /**
     * Keeps only TimeParticle instances; nulls and other objects are dropped.
     */
    public static TimeParticle[] toArray(Object[] objects) {
        ArrayList<TimeParticle> selectedObject = new ArrayList<TimeParticle>();
        for (Object o : objects) {
            if (o instanceof TimeParticle) {
                selectedObject.add((TimeParticle) o);
            }
        }
        return selectedObject.toArray(new TimeParticle[0]);
    }

    /**
     * Refreshes the snapshot just before default serialization so it matches the live list.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        timeParticleTemp = toArray();
        out.defaultWriteObject();
    }

    /**
     * Rebuilds the transient list from the snapshot. Listeners, the edit model and the parameter
     * panel are transient and start out null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.timeParticle = new ArrayList<TimeParticle>(Arrays.asList(timeParticleTemp));
    }

    public PanelTreeNode getPanelTree() {
        return new PanelTreeNode(getTitle(getIndex()), getEditPanel(false), getIcon());
    }

    public EditListPanel getEditPanel(boolean parentIsListOfParticle) {
        return new EditListOfTimeParticlePanel(this, parentIsListOfParticle);
    }

    /**
     * Loads the icon resource stored beside this class.
     */
    public Icon getIcon() {
        return new ImageIcon(getClass().getResource("TimeParticle.gif"));
    }

    @Override
    public ImPlus[] getImages() {
        return getParameters().getImages();
    }

    public Parameter getParameters() {
        return getParameters(false);
    }

    /**
     * refresh is passed to the particle list, which owns the parameters.
     */
    public Parameter getParameters(boolean refresh) {
        return particles.getParameters(refresh);
    }

    /**
     * Pushes refreshed parameters into active trajectories only.
     */
    public void updateParameters() {
        Parameter parameter = getParameters(true);
        for (TimeParticle tp : timeParticle) {
            if (tp != null && tp.isActive()) {
                tp.setParameters(parameter);
            }
        }
    }

    @Override
    public ParameterPanel getParametersPanel(ParentPanel parent) {
        // Creates a new panel on each call and keeps it for updateParametersPanel.
        pParameters = new TimeParticlePanel(null);
        pParameters.setParameters(getParameters());
        return pParameters;
    }

    @Override
    public void updateParametersPanel() {
        // Does nothing until getParametersPanel has created the panel.
        if (pParameters != null) {
            pParameters.getParameters(getParameters());
        }
    }

    public void setParameters(Property property) {
        particles.setParameters(property);
    }

    public boolean isFlagParticleActive() {
        return flagParticleListChanged;
    }

    @Override
    public void reset() {
        // Retracks from scratch. updateParametersPanel runs first, interpolated particles are
        // removed and set() runs, all silently. Then this list and the particle list each fire one
        // event.
        flagParticleListChanged = false;
        boolean silent = setSilent(true);
        updateParametersPanel();
        clear();
        if (particles != null) {
            particles.removeInterpolated();
            set();
        }
        setSilent(silent);
        fireListChanged();
        if (particles != null) {
            particles.fireListChanged(new ListParticleChangedEvent());
        }
    }

    /**
     * Images outside these parameters get an empty overlay; editMode decides whether masks are
     * drawn.
     */
    @Override
    public Overlay getImOverlay(ImPlus image, boolean editMode) {
        return getParameters().contains(image) ? getOverlay(getParameters(), editMode) : new Overlay();
    }

    /**
     * Only active trajectories are exposed.
     */
    public Object[] toObjectArray() {
        return toArray(true);
    }

    public Object[] toObjectArray(int pos) {
        return toArray(pos, true);
    }

    /**
     * Each removal fires its own event, and true is returned in every case.
     */
    public boolean removeAndUpdate(Object[] object) {
        for (Object o : object) {
            if (o instanceof TimeParticle) {
                remove((TimeParticle) o);
            }
        }
        return true;
    }

    /**
     * Applies to every trajectory, active or not, without firing an event.
     */
    public void setActive(boolean active) {
        for (TimeParticle tp : toArray()) {
            if (tp != null) {
                tp.setActive(active);
            }
        }
    }

    /**
     * Returns the live list, not a copy, so edits made through it fire no event.
     */
    @Override
    public ArrayList<? extends EditListItem> getListItem() {
        return timeParticle;
    }

    @Override
    public void updateChildList() {
    }

    /**
     * Created once and registered as a listener, so table views follow list events.
     */
    @Override
    public EditListTableModel getModel() {
        if (editModel == null) {
            editModel = new EditListTableModel(this);
            addListListener(editModel);
        }
        return editModel;
    }

    public void addListListener(ListListener listListener) {
        if (this.listListener == null) {
            this.listListener = new ArrayList<ListListener>();
        }
        this.listListener.add(listListener);
    }

    public void removeListListener(ListListener listListener) {
        if (this.listListener != null) {
            this.listListener.remove(listListener);
        }
    }

    /**
     * Skipped while silent, and nothing is queued, so a silent batch must fire once itself when
     * done.
     */
    public void fireListChanged() {
        if (!isSilent() && listListener != null) {
            for (ListListener listener : listListener) {
                listener.listChanged();
            }
        }
    }

    /**
     * Display-only counterpart of fireListChanged, with the same silent rule.
     */
    public void fireListOverlayChanged() {
        if (!isSilent() && listListener != null) {
            for (ListListener listener : listListener) {
                listener.listOverlayChanged();
            }
        }
    }

    /**
     * Reacts to edits of the source particles silently, then fires once. Types 1 and 3 add
     * relevant, untracked particles as one-frame trajectories named "tb" plus a number starting at
     * size() + 1, e.g. "tb11" when ten exist, and set the retrack flag. Type 2 strips destroyed
     * particles and removes trajectories whose lifeSpan becomes negative. Type 5 clears the list,
     * and other types change nothing.
     */
    public void fireParticleListChanged(ListParticleChangedEvent event) {
        if (this.particles != null) {
            boolean silent = setSilent(true);
            switch (event.getType()) {
                case 1:
                case 3:
                    int i = size() + 1;
                    for (Particle p : event.getParticles()) {
                        if (p != null && p.isRelevant() && !p.isTracked()) {
                            TimeParticle tempTP = new TimeParticle("tb" + (i++), p, getParameters());
                            tempTP.updateTemporalData(getParameters());
                            add(tempTP);
                        }
                    }
                    flagParticleListChanged = true;
                    break;
                case 2:
                    Particle[] destroyedParticle = event.getParticles(true);
                    for (TimeParticle tp : toArray()) {
                        if (tp != null) {
                            tp.clearRemovedParticle(destroyedParticle);
                            if (tp.lifeSpan < 0) {
                                remove(tp);
                            }
                        }
                    }
                    break;
                case 5:
                    this.clear();
                    break;
            }
            setSilent(silent);
            fireListChanged();
        }
    }

    /**
     * Returns the previous value so callers can restore it. A nested batch that finds true
     * restores true, leaving the final event to the outer batch.
     */
    public boolean setSilent(boolean silent) {
        boolean isSilent = this.isSilent;
        this.isSilent = silent;
        return isSilent;
    }

    public boolean isSilent() {
        return isSilent;
    }

    @Override
    public void addObject(Object object) {
        if (object instanceof TimeParticle) {
            add((TimeParticle) object);
        }
    }

    /**
     * Removes directly from the list and fires once, only if something was removed.
     */
    @Override
    public void removeObject(ArrayList<Object> selection) {
        boolean listChanged = false;
        for (Object o : selection) {
            if (o instanceof TimeParticle) {
                listChanged |= timeParticle.remove((TimeParticle) o);
            }
        }
        if (listChanged) {
            fireListChanged();
        }
    }

    /**
     * Replaces any existing lineage with a freshly built one.
     */
    public void setLineage() {
        lineage = new ListOfLineage(this);
        lineage.setLineage();
    }

    /**
     * For example, "ListOfTimeParticle@" followed by the hash code and "[12]" for twelve
     * trajectories.
     */
    @Override
    public String toString() {
        return super.toString().replace("iu.ducret.MicrobeJ.", "") + "[" + size() + "]";
    }

    /**
     * Asks whether to retrack after particle edits. Yes retracks and returns false, No clears the
     * flag and returns false, and Cancel or closing the dialog returns true. With no pending edits
     * it returns false.
     */
    public boolean checkFlagParticleChanged() {
        if (particles != null && isFlagParticleActive()) {
            int state = JOptionPane.showConfirmDialog(IJ.getInstance(), "Some modifications had been made in " + particles.getTitle() + ". Do you want to re-track them?", "Tracking", JOptionPane.YES_NO_CANCEL_OPTION);
            switch (state) {
                case JOptionPane.NO_OPTION:
                    flagParticleListChanged = false;
                    break;
                case JOptionPane.YES_OPTION:
                    reset();
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Exports a 1 by n struct named "cells", one element per trajectory, with int16 fields "frame"
     * (1-based position) and "object" (matlabIndex). Null particles are skipped and both arrays
     * trimmed together, so the fields stay aligned. Values are cast to short and must fit the
     * int16 range.
     */
    public MLStructure getMatLabStructure() {
        TimeParticle[] timeParticle = toArray();
        MLStructure mlParticles = new MLStructure("cells", new int[]{1, timeParticle.length});
        for (int i = 0; i < timeParticle.length; i++) {
            Particle[] particle = timeParticle[i].toArray();
            short[] frame = new short[particle.length], index = new short[particle.length];
            int k = 0;
            for (int j = 0; j < particle.length; j++) {
                if (particle[j] != null) {
                    frame[k] = (short) (particle[j].getPosition() + 1);
                    index[k] = (short) particle[j].matlabIndex;
                    k++;
                }
            }
            frame = Arrays.copyOf(frame, k);
            index = Arrays.copyOf(index, k);
            mlParticles.setField("frame", new MLInt16("frame", frame, frame.length), i);
            mlParticles.setField("object", new MLInt16("object", index, index.length), i);
        }
        return mlParticles;
    }

    @Override
    public FormatTable getFormat() {
        return new FormatTable();
    }

    /**
     * Candidate link between a trajectory to extend (tp1) and a candidate (tp2), ordered by
     * ascending coefficient.
     */
    class Pair implements Comparable {

        private final TimeParticle tp1, tp2;
        private final double coeff;

        public Pair(TimeParticle tp1, TimeParticle tp2, double coeff) {
            this.tp1 = tp1;
            this.tp2 = tp2;
            this.coeff = coeff;
        }

        /**
         * Appends tp2 into tp1 and returns tp2 so the caller can drop it from the candidates.
         */
        public TimeParticle valids() {
            tp1.set(tp2);
            return tp2;
        }

        public boolean contains(TimeParticle tp1, TimeParticle tp2) {
            if (tp1 != null && tp2 != null) {
                return tp1.equals(this.tp1) && tp2.equals(this.tp2);
            } else {
                return false;
            }
        }

        /**
         * True when tp is either member of this pair; removeAll uses this to discard every pair
         * sharing a trajectory.
         */
        public boolean contains(TimeParticle tp) {
            if (tp != null) {
                return tp.equals(this.tp1) || tp.equals(this.tp2);
            } else {
                return false;
            }
        }

        /**
         * Two pairs count as equal when they share the first or the second trajectory, not
         * necessarily both.
         */
        @Override
        public boolean equals(Object pair) {
            if (pair instanceof Pair) {
                return ((Pair) pair).tp1.equals(tp1) || ((Pair) pair).tp2.equals(tp2);
            }
            return false;
        }

        /**
         * Ascending by coefficient, so Correlation.sort puts the lowest first; a non-Pair argument
         * compares as smaller.
         */
        @Override
        public int compareTo(Object pair) {
            if (pair instanceof Pair) {
                if (coeff < ((Pair) pair).coeff) {
                    return -1;
                }
                if (coeff > ((Pair) pair).coeff) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        }

        @Override
        public String toString() {
            return coeff + " : " + tp1 + " / " + tp2;
        }
    }

    /**
     * Holds the scored pairs of one findPairs call.
     */
    class Correlation {

        private ArrayList<Pair> pair;

        public Correlation() {
            pair = new ArrayList<Pair>();
        }

        public void add(TimeParticle tp1, TimeParticle tp2, double coeff) {
            add(new Pair(tp1, tp2, coeff));
        }

        public void add(Pair p) {
            pair.add(p);
        }

        public boolean isEmpty() {
            return pair.isEmpty();
        }

        public void remove(Pair p) {
            pair.remove(p);
        }

        /**
         * Keeps only the pairs that share no trajectory with p, so p itself is dropped too.
         */
        public void removeAll(Pair p) {
            ArrayList<Pair> selectedPair = new ArrayList<Pair>();
            for (Pair pair : pair) {
                if (!pair.contains(p.tp1) && !pair.contains(p.tp2)) {
                    selectedPair.add(pair);
                }
            }
            pair = selectedPair;
        }

        /**
         * Exact match on both trajectories through Pair.contains(tp1, tp2), unlike contains(Pair),
         * which uses the looser equals.
         */
        public boolean contains(TimeParticle tp1, TimeParticle tp2) {
            for (Pair c : pair) {
                if (c.contains(tp1, tp2)) {
                    return true;
                }
            }
            return false;
        }

        public void sort() {
            Collections.sort(pair);
        }

        public Pair getFirstPair() {
            if (pair.size() > 0) {
                return pair.get(0);
            } else {
                return null;
            }
        }

        public boolean contains(Pair p) {
            return pair.contains(p);
        }

        /**
         * Logs this object and then every pair.
         */
        public void log() {
            IJ.log(">>" + this);
            for (Pair p : pair) {
                IJ.log(">" + p);
            }
        }
    }

}
