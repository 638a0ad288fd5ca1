/*
 * Keeps the particles associated with one parent particle, grouped into numbered slots. Each slot
 * is a PositionList with its own name, filter and particles. Particles enter through add,
 * addInside or addOutside, which test each candidate against the parent and, on success, record an
 * Association on the candidate before put stores it. Every change to the slots goes through
 * fireListChanged. That call clears the cached overlay and property values, recomputes the empty
 * flag and renumbers associations for slots 0 to indexMax. The static setInside, setOutside and
 * setAssociation methods do the same work per candidate across whole particle lists, through
 * Particle.setParticle.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.Overlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ListOfAssociation implements Serializable {

    /**
     * Particle every slot is measured against; add, addInside, addOutside and getLinker read its
     * calibration, shape or position without a null check, so it must be set before they run.
     */
    private Particle parent;
    /**
     * Slots indexed from 0, grown on demand by get(int) and possibly padded with null entries, so
     * every loop over it skips nulls.
     */
    private PositionList[] associations;
    /**
     * The empty flag caches isListEmpty() and is refreshed only by fireListChanged, so direct
     * edits to a PositionList leave it stale.
     */
    private boolean colocalization, empty;
    private double colocalizationThreshold;
    /**
     * Transient caches rebuilt lazily by getProperties and getOverlay and cleared by
     * fireListChanged; after deserialization they start null and are rebuilt on first use.
     */
    private transient AssociationPropertyValue properties;
    private transient Overlay overlay;
    /**
     * Highest slot index passed to add, addInside or addOutside, or -1 if none; it bounds the
     * loops in updateAssociationIndex, getProperties and getHalvesProperties and only ever grows.
     */
    private int indexMax = -1;
    /**
     * Labels in the same order as the filter modes 0, 1 and 2 handled by filterAssociation(int,
     * Parameter).
     */
    public static final String[] FILTER_ASSOCIATION = {"per Particle", "per Half", "per Side"};
    /**
     * Passed as a slot index to getList to select the particles of every slot together.
     */
    public static final int ALL_INDEX = -1;

    public ListOfAssociation() {
        this(null);
    }

    /**
     * Starts with no slots, so isEmpty is true and isActive is false until particles are added.
     */
    public ListOfAssociation(Particle parent) {
        this.parent = parent;
        associations = new PositionList[0];
        colocalization = false;
        colocalizationThreshold = 0;
        empty = true;
    }

    public void setParent(Particle parent) {
        this.parent = parent;
    }

    /**
     * Concatenates the slots in index order; a particle held by two slots appears twice.
     */
    public ArrayList<Particle> getList() {
        ArrayList<Particle> l = new ArrayList<Particle>();
        for (PositionList association : associations)
            if (association != null)
                l.addAll(association);
        return l;

    }

    /**
     * Drops null entries and particles whose isRelevant() is false; the input list is not
     * modified.
     */
    public ArrayList<Particle> keepRelevant(ArrayList<Particle> list) {
        ArrayList<Particle> newList = new ArrayList<>();
        for (Particle p : list)
            if (p != null && p.isRelevant())
                newList.add(p);
        return newList;
    }

    /**
     * Returns a new list, so callers can change it freely; an index at or past the end creates an
     * empty slot through get(int).
     */
    public ArrayList<Particle> getList(int index) {
        if (index == ALL_INDEX)
            return getList();
        ArrayList<Particle> l = new ArrayList<Particle>();
        l.addAll(get(index));
        return l;
    }

    /**
     * Keeps particles whose distance from the point (x, y) is strictly below maxDist, so one at
     * exactly maxDist is left out.
     */
    public ArrayList<Particle> getList(int index, double x, double y, double maxDist) {
        ArrayList<Particle> l = new ArrayList<Particle>();
        for (Particle p : get(index))
            if (p != null && p.getDistWith(x, y) < maxDist)
                l.add(p);
        return l;

    }

    /**
     * Falls back to the one-based slot number, so an unnamed slot 0 is called "1".
     */
    public String getListName(int index) {
        if (index >= 0 && index < associations.length && associations[index] != null) {
            String name = associations[index].getName();
            if (!name.isEmpty())
                return name;
        }
        return Integer.toString(index + 1);
    }

    /**
     * Returns the first slot, in index order, that contains p, or null.
     */
    public PositionList get(Particle p) {
        for (PositionList association : associations)
            if (association != null && association.contains(p))
                return association;
        return null;
    }

    /**
     * Lazily creates the slot so callers never get null. When the array is too short it grows to
     * index + 5 entries: asking for index 3 on an empty array gives length 8. The new list is
     * numbered index + 1, matching the one-based names of getListName. A negative index is not
     * accepted.
     */
    private PositionList get(int index) {
        if (index >= associations.length) {
            associations = Arrays.copyOf(associations, index + 5);
        }
        if (associations[index] == null) {
            associations[index] = new PositionList();
            associations[index].setIndex(index + 1);
        }
        return associations[index];
    }

    /**
     * Keeps the maximum, so adding to slot 1 after slot 4 leaves indexMax at 4.
     */
    public void setIndexMax(int index) {
        indexMax = Math.max(indexMax, index);
    }

    private Parameter getFilter(int index) {
        return get(index).getFilter();
    }

    private void setFilter(int index, Parameter filter) {
        get(index).setFilter(filter);
    }

    private void setName(int index, String name) {
        get(index).setName(name);
    }

    /**
     * Counts array capacity, including null and empty padding slots, not the slots in use; count()
     * gives the non-empty ones.
     */
    public int size() {
        return associations.length;
    }

    public int count() {
        int c = 0;
        for (PositionList association : associations)
            if (association != null && association.size() > 0)
                c++;
        return c;
    }

    /**
     * Reads the size through isNotNull first, so asking about a missing slot returns 0 without
     * creating it.
     */
    public int size(int index) {
        return isNotNull(index) ? get(index).size() : 0;
    }

    private boolean isNotNull(int index) {
        return index >= 0 && index < associations.length && associations[index] != null;
    }

    public boolean isActive() {
        return indexMax >= 0;
    }

    public boolean isEmpty() {
        return empty;
    }

    private boolean isListEmpty() {
        for (PositionList association : associations)
            if (association != null && association.size() > 0)
                return false;
        return true;
    }

    /**
     * Ignores a particle already in the slot, so no change is fired. A new particle is moved to
     * the parent's slice and frame so that it follows the parent in the stack.
     */
    public void put(int index, Particle p) {
        PositionList association = get(index);
        if (!association.contains(p)) {
            association.add(p);
            if (parent != null)
                p.setPosition(parent.getSlice(), parent.getFrame());
            fireListChanged();
        }
    }

    /**
     * Works like put(int, Particle), but fires a single change event after the whole array instead
     * of one per particle.
     */
    public void put(int index, Particle[] array) {
        PositionList association = get(index);
        boolean change = false;
        for (Particle part : array) {
            if (!association.contains(part)) {
                if (parent != null)
                    part.setPosition(parent.getSlice(), parent.getFrame());
                association.add(part);
                change = true;
            }
        }
        if (change)
            fireListChanged();
    }

    public void put(int index, ArrayList<Particle> list) {
        put(index, list.toArray(new Particle[0]));
    }

    /**
     * Copies slot by slot into the same indices; through toArray this also creates empty slots in
     * the source list.
     */
    public void put(ListOfAssociation list) {
        for (int i = 0; i < list.size(); i++)
            put(i, list.toArray(i));
    }

    /**
     * Fires a change event even when p was not in the slot.
     */
    public boolean remove(int index, Particle p) {
        boolean remove = get(index).remove(p);
        fireListChanged();
        return remove;
    }

    /**
     * Removes p from every slot that holds it and fires only when at least one removal succeeded.
     */
    public boolean remove(Particle p) {
        boolean remove = false;
        for (PositionList association : associations)
            if (association != null)
                remove |= association.remove(p);
        if (remove)
            fireListChanged();
        return remove;
    }

    public void clear() {
        for (int i = 0; i < size(); i++)
            clear(i);
    }

    /**
     * Removes each particle's association with the parent before emptying the slot, so particles
     * do not keep links to a parent that no longer lists them; a missing slot is left alone.
     */
    public void clear(int index) {
        if (isNotNull(index)) {
            removeAssociationWith(getList(index), parent);
            get(index).clear();
            fireListChanged();
        }
    }

    /**
     * Replaces a slot's content: the old particles lose their association with the parent first,
     * then the new list is evaluated by add.
     */
    public void set(int index, String name, ArrayList<Particle> particlesList, Parameter computationParameter) {
        clear(index);
        add(index, name, particlesList, computationParameter);
    }

    public void add(int index, String name, Particle particles, Parameter computationParameter) {
        if (particles != null)
            add(index, name, particles.getArrayList(), computationParameter);
    }

    /**
     * Name, filter and indexMax are recorded even for a null list, so the slot exists and is
     * counted by updateAssociationIndex. The three distances are converted from calibrated units
     * to raw pixels once, before the loop. For each particle the inside test chooses the inside or
     * outside mode and distance limit. The particle is kept only when the parent's computation
     * flags acceptance (element 2 equal to 1), adjustAssociation succeeds, and the resulting
     * Association passes the insideFilter.
     */
    public void add(int index, String name, ArrayList<Particle> particlesList, Parameter filter) {
        setName(index, name);
        setFilter(index, filter);
        setIndexMax(index);
        if (particlesList != null) {
            double insideTolerance = parent.getCalibration().getRawDistance(filter.association.insideTolerance);
            double maxInsideDist = parent.getCalibration()
                    .getRawDistance(filter.association.insideDistMax.floatValue());
            double maxOutsideDist = parent.getCalibration().getRawDistance(filter.association.outsideDistMax);
            for (Particle p : particlesList) {
                if (p != null) {
                    boolean inside = parent.isInside(p, insideTolerance);
                    double[] computation = parent.getAssociation(
                            inside ? filter.association.insideMode : filter.association.outsideMode, !inside, p,
                            inside ? maxInsideDist : maxOutsideDist, filter);
                    p.setInside(inside);
                    // Elements 0, 1, 4 and 5 of the computation array feed the Association built
                    // next; element 2 is the acceptance flag.
                    if (computation[2] == 1 && p.adjustAssociation(parent, inside, filter)) {
                        Association association = p.getAssociation(parent, "", inside, computation[0], computation[1],
                                computation[4], computation[5], filter.association.center, filter.association.bezierLinker);
                        if (p.fit(filter.association.insideFilter, association)) {
                            p.addAssociation(association);
                            put(index, p);
                        }
                    }
                }
            }
        }
    }

    public void addInside(int index, String name, Particle particles, Parameter filter) {
        if (particles != null)
            addInside(index, name, particles.getArrayList(), filter);
    }

    public void setInside(int index, String name, ArrayList<Particle> particlesList, Parameter filter) {
        clear(index);
        addInside(index, name, particlesList, filter);
    }

    /**
     * Unlike add, only relevant particles lying inside the parent, within the tolerance and
     * overlap rule, are tried, and the association is computed from the particle's side toward the
     * parent. A particle that passes computation but fails adjustAssociation has its category set
     * to 0 and is not stored.
     */
    public void addInside(int index, String name, ArrayList<Particle> particlesList, Parameter filter) {
        setName(index, name);
        setFilter(index, filter);
        setIndexMax(index);
        if (particlesList != null) {
            double insideTolerance = parent.getCalibration().getRawDistance(filter.association.insideTolerance);
            double maxInsideDist = parent.getCalibration()
                    .getRawDistance(filter.association.insideDistMax.floatValue());
            for (Particle p : particlesList) {
                if (p != null && p.isRelevant()
                        && parent.isInside(p, insideTolerance, filter.association.insideOverlap)) {
                    p.setInside(true);
                    double[] computation = p.getAssociation(filter.association.insideMode, false, parent, maxInsideDist,
                            filter);
                    if (computation[2] == 1) {
                        if (p.adjustAssociation(parent, true)) {
                            Association association = p.getAssociation(parent, "", true, computation[0], computation[1],
                                    computation[4], computation[5], filter.association.center,
                                    filter.association.bezierLinker);
                            if (p.fit(filter.association.insideFilter, association)) {
                                p.addAssociation(association);
                                put(index, p);
                            }
                        } else {
                            p.setCategory(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks every particle against the whole candidate list; non-legit particles receive null and
     * so get no candidates. With insideExclusive set, each candidate then drops shared
     * associations for this slot, so that it stays with a single particle.
     */
    public static void setInside(int index, String name, ArrayList<Particle> particlesList,
            ArrayList<Particle> insideList, Parameter filter) {
        for (Particle p : particlesList)
            if (p != null)
                p.setParticle(index, name, p.isLegit() ? insideList : null, filter, false);
        if (filter.association.insideExclusive)
            for (Particle p2 : insideList)
                if (p2 != null)
                    p2.removeSharedAssociation(index, true, filter);

    }

    public void addOutside(int index, String name, Particle particles, Parameter filter) {
        if (particles != null)
            addOutside(index, name, particles.getArrayList(), filter);
    }

    public void setOutside(int index, String name, ArrayList<Particle> particlesList, Parameter filter) {
        clear(index);
        addOutside(index, name, particlesList, filter);
    }

    /**
     * A NaN outside distance, once converted to raw units, disables the whole pass. The inside
     * tolerance is 0 here, so a candidate counts as outside as soon as the strict inside test
     * fails.
     */
    public void addOutside(int index, String name, ArrayList<Particle> particlesList, Parameter filter) {
        setName(index, name);
        setFilter(index, filter);
        setIndexMax(index);
        if (particlesList != null) {
            double maxOutsideDist = parent.getCalibration().getRawDistance(filter.association.outsideDistMax);
            if (!Double.isNaN(maxOutsideDist)) {
                double insideTolerance = 0;
                for (Particle p : particlesList) {
                    // A candidate already flagged inside is skipped only when insideExclusive is
                    // set. The around test with 1.5 times the limit is a cheaper prefilter before
                    // the full computation: a limit of 10 raw pixels screens candidates within 15.
                    if (p != null && p.isRelevant()
                            && (!p.isInside() || !filter.association.insideExclusive)
                            && !parent.isInside(p, insideTolerance, filter.association.insideOverlap)
                            && parent.around(p, maxOutsideDist * 1.5)) {
                        double[] computation = p.getAssociation(filter.association.outsideMode, true, parent,
                                maxOutsideDist, filter);
                        if (computation[2] == 1) {
                            Association association = p.getAssociation(parent, "", false, computation[0],
                                    computation[1], computation[4], computation[5], filter.association.center,
                                    filter.association.bezierLinker);
                            if (p.fit(filter.association.outsideFilter, association)) {
                                p.addAssociation(association);
                                put(index, p);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The relevance test decides which particles get candidates. After setParticle, exclusive
     * drops associations a candidate shares with other particles, and a disabled overlap removes
     * associations that overlap other particles in particlesList. The candidate loop runs only
     * when one of these rules applies.
     */
    public static void setOutside(int index, String name, ArrayList<Particle> particlesList,
            ArrayList<Particle> outsideList, Parameter filter) {
        for (Particle p : particlesList)
            if (p != null)
                p.setParticle(index, name, p.isRelevant() ? outsideList : null, filter, true);
        boolean exclusive = filter.association.outsideExclusive;
        boolean overlap = filter.association.outsideOverlap;

        if (exclusive || !overlap)
            for (Particle p2 : outsideList)
                if (p2 != null) {
                    if (exclusive)
                        p2.removeSharedAssociation(index, false, filter);
                    if (!overlap)
                        p2.removeOverlappingAssociation(index, particlesList);
                }

    }
    
    /**
     * Asks every stored particle to recompute its association with the parent; the slots
     * themselves are not changed.
     */
    public void updateAssociation() {
        for (PositionList association : associations)
            if (association != null)
                for (Particle p : association)
                    p.updateAssociation(parent);
    }

    /**
     * Runs, in order, the inside pass, the outside pass with the same candidate list, and the
     * count filter. The filter runs only when it is enabled and tracking is off or restricted to
     * the current slice. Each candidate is then settled, so this must come after the association
     * calls on that list.
     */
    public static void setAssociation(int index, String name, ArrayList<Particle> particlesList,
            ArrayList<Particle> insideList, Parameter computationParameter, Parameter trackingParameter) {
        if (computationParameter.association.inside)
            setInside(index, name, particlesList, insideList, computationParameter);
        if (computationParameter.association.outside)
            setOutside(index, name, particlesList, insideList, computationParameter);
        if (computationParameter.association.filter
                && (!trackingParameter.getB("TRACKING") || trackingParameter.getB("CURRENT_SLICE")))
            filterAssociation(index, particlesList, computationParameter);
        for (Particle p2 : insideList)
            if (p2 != null)
                p2.settleAssociation();
    }

    /**
     * Delegates to each particle's own filter for the slot; the list must not contain null
     * entries.
     */
    public static void filterAssociation(int index, ArrayList<Particle> particlesList, Parameter computationParameter) {
        for (Particle p : particlesList)
            p.filterAssociation(index, computationParameter);
    }

    /**
     * Caps how many particles a slot keeps by maxCount, based on a sort value. That value is the
     * named property when filterProperty is non-empty, otherwise the association's distance
     * correlation. The list is ordered by ListOfParticle.sort, and from the first maxCount on each
     * is unlinked from the parent and removed from the slot. Mode 0 caps the slot as a whole.
     * Modes 1 and 2 cap each pole or each side separately and need a parent skeleton with at least
     * one axis.
     */
    public void filterAssociation(int index, Parameter computationParameter) {
        if (parent != null && computationParameter != null && computationParameter.association.filter) {
            int mode = computationParameter.association.filterMode;
            int maxCount = computationParameter.association.filterMaxCount;
            String filterProperty = computationParameter.association.filterProperty;
            ArrayList<Particle> list = getList(index);
            boolean property = !filterProperty.isEmpty();
            switch (mode) {
                case 0: // per particle
                    if (list.size() > maxCount) {
                        for (Particle p : list) {
                            if (p != null) {
                                Association a = p.getAssociation(parent);
                                if (a != null) {
                                    if (property)
                                        p.setSortingValue(filterProperty);
                                    else
                                        p.setSortingValue(a.getDistCorrelation());
                                }
                            }
                        }
                        ListOfParticle.sort(list);
                        int count = 0;
                        // Every entry advances count, including those without an association to
                        // the parent, so those still take up places within maxCount.
                        for (Particle p : list.toArray(new Particle[0])) {
                            if (count >= maxCount) {
                                p.removeAssociationWith(parent);
                                remove(index, p);
                            }
                            count++;
                        }
                    }
                    break;
                case 1: // per half (pole)
                    if (parent.skeleton != null && parent.skeleton.getAxisCount() > 0) {
                        // Only particles with an association to the parent are ranked; with
                        // maxCount 2 and three particles at pole 0 plus one at pole 1, the total
                        // of 4 exceeds 2 and the third particle at pole 0 is removed.
                        ArrayList<Particle> filter = new ArrayList<Particle>();

                        for (Particle p : list) {
                            Association a = p.getAssociation(parent);
                            if (a != null) {
                                if (property)
                                    p.setSortingValue(filterProperty);
                                else
                                    p.setSortingValue(a.getDistCorrelation());
                                filter.add(p);
                            }
                        }
                        if (filter.size() > maxCount) {
                            ListOfParticle.sort(filter);
                            // The pole count comes from the skeleton, so a skeleton with a single
                            // pole caps only pole 0.
                            int poles = parent.getSkeleton().getPoleCount();

                            for (int j = 0; j < poles; j++) {
                                int count = 0;
                                for (Particle p : filter) {
                                    Association a = p.getAssociation(parent);
                                    if (a != null && a.indicePole == j) {
                                        if (count >= maxCount) {
                                            p.removeAssociationWith(parent);
                                            remove(index, p);
                                        }
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 2: // per side
                    if (parent.skeleton != null && parent.skeleton.getAxisCount() > 0) {
                        ArrayList<Particle> filter = new ArrayList<Particle>();
                        for (Particle p : list) {
                            if (p != null) {
                                Association a = p.getAssociation(parent);
                                if (a != null) {
                                    if (property)
                                        p.setSortingValue(filterProperty);
                                    else
                                        p.setSortingValue(a.getDistCorrelation());
                                    filter.add(p);
                                }
                            }
                        }
                        if (filter.size() > maxCount) {
                            ListOfParticle.sort(filter);

                            // Sides are fixed at two, indices 0 and 1, whatever the skeleton
                            // reports.
                            int sides = 2;
                            for (int j = 0; j < sides; j++) {
                                int count = 0;
                                for (Particle p : filter) {
                                    Association a = p.getAssociation(parent);
                                    if (a != null && a.indiceSide == j) {
                                        if (count >= maxCount) {
                                            p.removeAssociationWith(parent);
                                            remove(index, p);
                                        }
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                    break;

            }
        }
    }
    
    
    

    /**
     * Creates any missing slot up to the array length through getFilter, then applies each slot's
     * stored filter.
     */
    public void filterAssociation() {
        for (int i = 0; i < size(); i++)
            filterAssociation(i);
    }

    /**
     * Uses the filter stored by add, addInside or addOutside; a null filter makes the call do
     * nothing.
     */
    public void filterAssociation(int index) {
        filterAssociation(index, getFilter(index));
    }

    /**
     * Collects each slot particle's association with the parent, skipping particles that have
     * none, so the result may be shorter than the slot.
     */
    public ArrayList<Association> toAssociation(int index) {
        ArrayList<Association> list = new ArrayList<Association>();
        for (Particle p : getList(index)) {
            if (p != null) {
                Association a = p.getAssociation(parent);
                if (a != null)
                    list.add(a);
            }
        }
        return list;
    }

    public Particle[] toArray(int index) {
        return get(index).toArray(new Particle[0]);
    }

    /**
     * Sets the property on each particle's association with the parent, not on the slots.
     */
    public void setProperty(String property, Object value) {
        for (PositionList association : associations)
            if (association != null)
                for (Particle p : association)
                    p.setProperty(parent, property, value);
    }

    public Result getResult() {
        return setToResult(new Result(), false);
    }

    /**
     * Adds one Result per non-empty slot, keyed by the slot name and holding only particles
     * relevant to the parent. Two slots with the same name share a key, so the later one replaces
     * the earlier. With distance set, a name + "_dist" entry holds distances for every particle of
     * the slot, relevant or not.
     */
    public Result setToResult(Result result, boolean distance) {
        if (!isEmpty()) {
            for (PositionList association : associations) {
                if (association != null && association.size() > 0) {
                    String name = association.getName();
                    Result r = new Result(name, association.getIcon());
                    for (Particle p : association) {
                        if (p != null && p.isRelevant(parent)) {
                            p.setToResult(r, parent);
                        }
                    }
                    result.put(r.getName(), r);
                    if (distance) {
                        result.put(name + "_dist", ListOfParticle.getDistanceResult(association.toArray(), parent));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies the cached overlay into the given one, so the cache is not handed out to be changed
     * by the caller.
     */
    public Overlay setToOverlay(Overlay overlay) {
        ListOfRoi.copyOverlay(overlay, getOverlay());
        return overlay;
    }

    /**
     * Built once from particles visible relative to the parent and reused until fireListChanged
     * clears it.
     */
    public Overlay getOverlay() {
        if (overlay == null) {
            overlay = new Overlay();
            for (PositionList association : associations)
                if (association != null)
                    for (Particle p : association)
                        if (p != null && p.isVisible(parent))
                            p.setToOverlay(overlay, parent, false);
        }
        return overlay;
    }

    /**
     * Does nothing when there is no parent; otherwise each stored particle recomputes its own
     * colocalization.
     */
    public void setColocalization() {
        if (parent != null)
            for (PositionList association : associations)
                if (association != null)
                    for (Particle p : association)
                        if (p != null)
                            p.setColocalization();
    }

    /**
     * Compares every pair of slots once, i before j, so three slots give the pairs (0,1), (0,2)
     * and (1,2); with one slot or none, no pair is compared.
     */
    public void setColocalization(double minimumColocalization) {
        int s = size();
        if (s > 1) {
            for (int i = 0; i < s - 1; i++)
                for (int j = i + 1; j < s; j++)
                    ListOfParticle.setColocalization(toArray(i), toArray(j), minimumColocalization);
        }
    }

    /**
     * Unlinks each particle in the list from p; the list itself is left unchanged.
     */
    public static void removeAssociationWith(ArrayList<Particle> list, Particle p) {
        for (Particle p2 : list)
            if (p2 != null)
                p2.removeAssociationWith(p);
    }

    public void log() {
        IJ.log(this + " [" + size() + "]");
    }

    @Override
    public String toString() {
        // Shortens the default class@hash text by dropping the package prefix, for the log line
        // above.
        return super.toString().replace("iu.ducret.MicrobeJ.", "");
    }

    /**
     * Must follow every change to slot content: it clears both caches and the empty flag, and
     * renumbers associations for slots 0 to indexMax.
     */
    public void fireListChanged() {
        properties = null;
        overlay = null;
        empty = isListEmpty();
        updateAssociationIndex();
    }

    /**
     * Renumbers the associations of each slot up to indexMax separately; through toAssociation
     * this creates any missing slot in that range.
     */
    public void updateAssociationIndex() {
        if (indexMax >= 0)
            for (int i = 0; i <= indexMax; i++)
                Association.setAssociationIndex(toAssociation(i));
    }

    /**
     * Computed once from all relevant particles and cached until the next change. Per-slot
     * sub-values are added only when indexMax is at least 1, so a single slot 0 gives totals
     * alone; each sub-value takes its slot's name.
     */
    public AssociationPropertyValue getProperties() {
        if (properties == null) {
            properties = parent.getAssociationProperties(keepRelevant(getList(ALL_INDEX)));
            if (indexMax > 0) {
                ArrayList<AssociationPropertyValue> list = new ArrayList<AssociationPropertyValue>();
                for (int i = 0; i <= indexMax; i++) {
                    PositionList association = get(i);
                    if (association != null) {
                        AssociationPropertyValue p = parent.getAssociationProperties(keepRelevant(association));
                        p.setName(association.getName());
                        list.add(p);
                    }
                }
                properties.setSubPropertyValues(list.toArray(new AssociationPropertyValue[0]));
            }
        }
        return properties;
    }

    /**
     * Builds linker lines from each particle toward the parent's center (xc, yc); a polygon with
     * fewer than two points cannot form a line and is skipped.
     */
    public Overlay getLinker(int index) {
        ArrayList<Particle> list = getList(index);
        Overlay overlay = new Overlay();
        double xc = parent.getX();
        double yc = parent.getY();
        for (Particle p : list) {
            if (p != null) {
                DoublePolygon poly = p.getLinkPolygon(xc, yc);
                if (poly.npoints > 1)
                    overlay.add(poly.getRoi());
            }
        }
        return overlay;
    }

    /**
     * Returns the four rows of getHalvesValues as totals over all slots, each labelled "total".
     * When slots exist, each total gets one sub-count per slot up to indexMax, named after the
     * slot or its one-based number.
     */
    public AssociationCountValue[] getHalvesProperties(int indiceAxe) {
        float[][] computation = getHalvesValues(getList(ALL_INDEX), indiceAxe);
        AssociationCountValue[] values = new AssociationCountValue[computation.length];
        for (int i = 0; i < values.length; i++)
            values[i] = new AssociationCountValue("total", computation[i]);
        if (indexMax >= 0) {
            String[] names = new String[indexMax + 1];
            float[][][] list = new float[indexMax + 1][][];
            for (int i = 0; i <= indexMax; i++) {
                PositionList p = get(i);
                list[i] = getHalvesValues(p, indiceAxe);
                names[i] = p.getName().isEmpty() ? Integer.toString(i + 1) : p.getName();
            }
            for (int i = 0; i < values.length; i++) {
                AssociationCountValue[] subProperties = new AssociationCountValue[indexMax + 1];
                for (int j = 0; j <= indexMax; j++)
                    subProperties[j] = new AssociationCountValue(names[j], list[j][i]);
                values[i].setSubCount(subProperties);
            }
        }
        return values;
    }

    /**
     * Builds an empty count with one named child per entry; a null or empty name becomes the
     * one-based position, so {"A", ""} gives "A" and "2".
     */
    public static AssociationCountValue getHalfProperty(String[] names) {
        AssociationCountValue property = new AssociationCountValue("");
        AssociationCountValue[] values = new AssociationCountValue[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i] == null || names[i].isEmpty() ? Integer.toString(i + 1) : names[i];
            values[i] = new AssociationCountValue(name);
        }
        property.setSubCount(values);
        return property;
    }

    // rows 0-1: poles, rows 2-3: sides; columns: count, mean intensity, total intensity
    private float[][] getHalvesValues(ArrayList<Particle> list, int indiceAxe) {
        float[][] computation = new float[4][3];
        Geometry.fill(computation, 0.0F);
        for (Particle p : list) {
            Association a = p.getAssociation(parent);
            if (a != null && a.indiceAxis == indiceAxe) {
                computation[a.indicePole][0]++;
                computation[2 + a.indiceSide][0]++;
                computation[a.indicePole][2] += p.getIntensity();
                computation[2 + a.indiceSide][2] += p.getIntensity();
            }
        }
        for (int i = 0; i < 4; i++)
            computation[i][1] = computation[i][0] != 0 ? computation[i][2] / computation[i][0] : computation[i][2];
        return computation;
    }

    /**
     * These forwarding methods apply to every stored particle through getList, so a particle held
     * by two slots receives the call twice.
     */
    public void setImage(ImPlus image) {
        for (Particle p : getList())
            if (p != null)
                p.setImage(image);
    }

    public void setSignal(ImSignal signal) {
        for (Particle p : getList())
            if (p != null)
                p.setSignal(signal);
    }

    public void setPolarity() {
        for (Particle p : getList())
            if (p != null)
                p.setPolarity();
    }

    public void setType() {
        for (Particle p : getList())
            if (p != null)
                p.setType(parent);
    }
    
    

}
