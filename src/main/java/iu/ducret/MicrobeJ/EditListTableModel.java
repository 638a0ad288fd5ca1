/*
 * Presents the items of an EditList as a read-only Swing table and draws those items onto
 * per-model overlays of the list's images. Two layers of state are kept. The raw layer holds every
 * item, every image and every heading ever added; deleted headings stay in the array so their
 * positions remain valid as value indices. The active layer is derived from it: rows are items
 * flagged active, and columns are headings that are active, not hidden and not deleted. setRawData
 * rebuilds everything from the list, setActiveData rebuilds rows and overlays, and
 * setActiveHeading rebuilds columns. Table column numbers index activeHeading, and
 * Heading.getIndex maps them back to raw positions.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Overlay;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.JPopupMenu;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * Table model whose ListListener callbacks let the owning list request a rebuild of rows only,
 * overlays only, or everything.
 */
@SuppressWarnings({"rawtypes", "unchecked", "serial"})
public class EditListTableModel extends AbstractTableModel implements ListListener {

    // Columns as displayed; a table column number indexes this array, and each heading's getIndex
    // gives its position in rawHeading.
    private Heading[] activeHeading;
    // Rows as displayed: the active subset of rawData, in list order or in sortingHeading order
    // when a sort has been applied.
    private EditListItem[] activeData;
    // Distinct images carrying at least one visible active item at the last setActiveData, so the
    // next rebuild knows which overlays to clear.
    private ImPlus[] activeImage;
    // Every item of the list, active or not; entries may be null, which most loops skip.
    private ArrayList<? extends EditListItem> rawData;
    // Every heading ever added, with no null slots because addColumns strips them. Removed columns
    // are only marked deleted, so a heading's index always equals its slot here.
    private Heading[] rawHeading;
    // All images of the list; mouse and key listeners are attached to these, not only to the
    // active ones.
    private ImPlus[] rawImPlus;
    // Label arrays filled by setRawLabel from the columns' first values and sorted by label; they
    // feed the menus and getObjectLabel.
    private String[] rawImageLabel;
    private ObjectLabel[] rawImage;
    private String[] rawProfileLabel;
    private ObjectLabel[] rawProfile;
    private String[] rawObjectLabel;
    private String[] rawObjectLabelExtended;
    private ObjectLabel[] rawObject;
    private final EditList editList;
    private boolean isOverlayVisible, isAssociationActive, isShapeActive, isProfileActive;
    // Random key for this model's overlay on each image, so every lookup through getOverlay(id)
    // reaches the overlay this model drew into.
    private final String id;
    // Table row numbers into activeData. Cleared whenever activeData is rebuilt or sorted, because
    // the numbers would then point at other items.
    private int[] selectedRows;
    private final ArrayList<DataListener> dataListener;
    private MouseListener overlaySelectionListener;
    private KeyListener keyActionListener;
    private SelectionListener objectSelectionListener;
    private final Property properties;
    // Heading of the last sort; setActiveData reapplies it so a rebuild keeps the rows in the same
    // order.
    private transient Heading sortingHeading;
    // Pseudo column label; findRawHeading turns it into a heading with index -1, whose cell values
    // are the items themselves.
    public static final String ITEM_LABEL = "@item";

    // Fills every array with an empty one before loading, so that setRawData's helpers can iterate
    // the old images and check rawHeading.length without meeting null. With a null editList,
    // setRawData does nothing and only these defaults are set.
    public EditListTableModel(EditList editList) {
        this.id = UUID.randomUUID().toString();
        this.editList = editList;
        rawData = new ArrayList();
        rawHeading = new Heading[0];
        rawImPlus = new ImPlus[0];
        activeImage = new ImPlus[0];
        activeHeading = new Heading[0];
        selectedRows = new int[0];
        isOverlayVisible = true;
        dataListener = new ArrayList();
        properties = new Property();
        isAssociationActive = false;
        isShapeActive = false;
        isProfileActive = false;
        setRawData();
    }

    // Images are replaced first so that the overlays drawn by setActiveData land on the current
    // images. Headings are collected before setRawLabel, which reads rawHeading by position.
    public final void setRawData() {
        if (editList != null) {
            rawData = editList.getListItem();
            setRawImage();
            setRawHeading();
            setActiveData();
            setRawLabel();
        }
    }

    public void addDataListener(DataListener listener) {
        dataListener.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListener.remove(listener);
    }

    // Rows and overlays are rebuilt without asking the list to update its child list; headings
    // stay untouched.
    @Override
    public void listUpdated() {
        setActiveData(false);
    }

    // Full reload: images, headings, rows and labels.
    @Override
    public void listChanged() {
        setRawData();
    }

    @Override
    public void listOverlayChanged() {
        setActiveData();
    }

    // Attaches the listener to the current images immediately; setRawImage also attaches it to
    // images loaded later.
    public void setOverlaySelectionListener(MouseListener listener) {
        overlaySelectionListener = listener;
        setOverlayListener();
    }

    public void setKeyActionListener(KeyListener listener) {
        keyActionListener = listener;
        setKeyListener();
    }

    public void setObjectSelectionListener(SelectionListener listener) {
        objectSelectionListener = listener;
    }

    // The outgoing images lose this model's overlay and listeners before rawImPlus is replaced;
    // after the swap, they could no longer be reached.
    private void setRawImage() {
        resetOverlay(rawImPlus);
        removeOverlayListener(rawImPlus);
        removeKeyListener(rawImPlus);
        rawImPlus = editList != null ? editList.getImages() : new ImPlus[0];
        setOverlayListener(rawImPlus);
        setKeyListener(rawImPlus);
    }

    // Collects the union of keys of all non-null items. The set drops duplicates, so the order is
    // unspecified. The headings are created not hidden and then merged, so keys already known
    // reuse their existing heading.
    private void setRawHeading() {
        final Set<String> heading = new HashSet<>();
        for (EditListItem data : rawData) {
            if (data != null) {
                for (String h : data.keys()) {
                    heading.add(h);
                }
            }
        }
        setRawHeading(toHeading(heading.toArray(new String[0]), false));
    }

    // Headings made here are hidden, so columns registered only for value lookups, as in
    // getValues, do not appear among the active columns. The result lines up with the input: known
    // labels come back as their raw heading with its raw index, and new ones are appended.
    public Heading[] setRawHeading(String[] heading) {
        return setRawHeading(toHeading(heading, true));
    }

    private Heading[] setRawHeading(String[] heading, boolean active) {
        return setRawHeading(toHeading(heading, active));
    }

    // When headings already exist, each input entry is replaced in place by its raw match and
    // unmatched ones are appended; addColumns sets the index on those same objects, so the
    // returned array carries valid indices. Example: with AREA at raw slot 3 and 7 slots in all,
    // {AREA, NEW} returns AREA with index 3 and NEW with index 7. When no headings exist yet, a
    // copy of rawHeading is returned, which lines up with the input only if the input holds no
    // null entries.
    public Heading[] setRawHeading(Heading[] heading) {
        if (rawHeading.length > 0) {
            final ArrayList<Heading> toAdd = new ArrayList();
            for (int h = 0; h < heading.length; h++) {
                if (heading[h] != null) {
                    final Heading headFound = findRawHeading(heading[h]);
                    if (headFound != null) {
                        heading[h] = headFound;
                    } else {
                        toAdd.add(heading[h]);
                    }
                }
            }
            addColumns(toAdd.toArray(new Heading[0]));
            return heading;
        }
        addColumns(heading);
        return Arrays.copyOf(rawHeading, rawHeading.length);
    }

    // Adds the heading without hiding it; an existing heading with that label is reused.
    public void addHeading(String heading) {
        setRawHeading(new String[]{heading}, false);
    }

    // Deleted headings are left out, so these positions do not match getIndex values.
    public Heading[] getRawHeading() {
        final ArrayList<Heading> list = new ArrayList();
        for (Heading head : rawHeading) {
            if (!head.isDeleted()) {
                list.add(head);
            }
        }
        return list.toArray(new Heading[0]);
    }

    // Compares the heading's label against each raw heading's getHeading(); deleted headings are
    // included.
    public boolean rawHeadingContains(Heading heading) {
        return rawHeadingContains(heading.getLabel());
    }

    public boolean rawHeadingContains(String heading) {
        for (Heading head : rawHeading) {
            if (heading.equals(head.getHeading())) {
                return true;
            }
        }
        return false;
    }

    // Classifies every listable column by the type of its first non-null value across all raw
    // items. Columns whose values are all null are skipped. The three flags are reset first and
    // then recomputed.
    public void setRawLabel() {
        final Set<ObjectLabel> image = new HashSet<>(), object = new HashSet<>(), profile = new HashSet<>();
        final Set<String> extended = new HashSet<>();
        isAssociationActive = false;
        isShapeActive = false;
        isProfileActive = false;
        for (Heading head : rawHeading) {
            if (head.isListeable()) {
                final String headLabel = head.getLabel();
                final Object value = getFirstValueAt(head.getIndex());
                final ObjectLabel label = new ObjectLabel(headLabel, value);
                // The order of the instanceof checks decides the group: image values first, then
                // profiles, then Property, then Headable, then any other non-null value.
                if (value instanceof ImProcessor || value instanceof ProcessorValue) {
                    image.add(label);
                } else if (value instanceof ProfileValue) {
                    profile.add(label);
                    isProfileActive = true;
                } else if (value instanceof Property) {
                    // Only Value and TextValue properties become a menu entry, but the child keys
                    // of every Property go into the extended label list.
                    if ((value instanceof Value) || (value instanceof TextValue)) {
                        object.add(label);
                        extended.add(headLabel);
                    }
                    extended.addAll(((Property) value).keys(headLabel, true));
                } else if (value instanceof Headable) {
                    object.add(label);
                    extended.add(headLabel);
                    extended.addAll(((Headable) value).keys(headLabel, true));
                    // Each later association or shape column overwrites the flag, so the last such
                    // column in rawHeading decides it.
                    if (value instanceof AssociationValue) {
                        isAssociationActive = ((AssociationValue) value).isLocationActive();
                    }
                    if (value instanceof ShapeValue) {
                        isShapeActive = ((ShapeValue) value).isShapeActive();
                    }
                } else if (value != null) {
                    object.add(label);
                    extended.add(headLabel);
                }
            }
        }
        // Each group is sorted by label, which keeps menus and label arrays in alphabetical order.
        final ArrayList<ObjectLabel> imageList = new ArrayList(image);
        Collections.sort(imageList);
        rawImageLabel = toString(imageList);
        rawImage = imageList.toArray(new ObjectLabel[0]);
        final ArrayList<ObjectLabel> profileList = new ArrayList(profile);
        Collections.sort(profileList);
        rawProfileLabel = toString(profileList);
        rawProfile = profileList.toArray(new ObjectLabel[0]);
        final ArrayList<ObjectLabel> objectList = new ArrayList(object);
        Collections.sort(objectList);
        rawObjectLabel = toString(objectList);
        rawObject = objectList.toArray(new ObjectLabel[0]);
        final ArrayList<String> extendedList = new ArrayList(extended);
        Collections.sort(extendedList);
        rawObjectLabelExtended = extendedList.toArray(new String[0]);
    }

    public boolean isAssociationActive() {
        return isAssociationActive;
    }

    public boolean isShapeActive() {
        return isShapeActive;
    }

    public boolean isProfileActive() {
        return isProfileActive;
    }

    public void setActiveData() {
        setActiveData(false);
    }

    // Rebuilds rows and overlays from rawData. Active items are numbered from 0 in list order
    // before any sort, so an item's index reflects its list position, not its display row. Each
    // visible active item draws itself onto each of its images. The selection is cleared because
    // row numbers change, the stored sort is reapplied, and fireDataChanged repaints and notifies
    // listeners. When updateChildList is true, the list is told before activeData is replaced.
    public void setActiveData(boolean updateChildList) {
        final ArrayList<EditListItem> active = new ArrayList();
        int index = 0;
        // Clears the images drawn last time; otherwise items deactivated or hidden since then
        // would stay drawn.
        resetOverlay(activeImage);
        final Set<ImPlus> uniquePlus = new HashSet<>();
        for (EditListItem item : rawData) {
            if (item != null) {
                if (item.isItemActive()) {
                    item.setIndex(index++);
                    active.add(item);
                    // An item hidden from the overlay still counts as an active row; it is only
                    // left undrawn.
                    if (isOverlayVisible && item.isItemVisible()) {
                        final ImPlus[] plusItems = item.getImages();
                        if (plusItems != null) {
                            for (ImPlus plus : plusItems) {
                                if (plus != null) {
                                    uniquePlus.add(plus);
                                    // Draws the item into this model's overlay on that image,
                                    // looked up by id.
                                    item.setItemToOverlay(plus.getOverlay(id, true));
                                }
                            }
                        }
                    }
                }
            }
        }
        if (updateChildList) {
            editList.updateChildList();
        }
        activeData = active.toArray(new EditListItem[0]);
        resetSelectedRows();
        // Uses isAscendingOrder, not switchSortingOrder, so a rebuild keeps the current direction
        // instead of reversing it.
        if (sortingHeading != null) {
            Arrays.sort(activeData, new ItemComparator(sortingHeading, sortingHeading.isAscendingOrder()));
        }
        activeImage = uniquePlus.toArray(new ImPlus[0]);
        if (isOverlayVisible) {
            setOverlay(activeImage);
        }
        fireDataChanged();
    }

    // The parameter shadows the field, so callers choose which images to clear. Both this model's
    // overlay and the selection overlay are emptied.
    private void resetOverlay(ImPlus[] activeImage) {
        if (activeImage != null) {
            for (ImPlus plus : activeImage) {
                if (plus != null) {
                    (plus.getOverlay(id)).clear();
                    plus.setOverlaySelected(new Overlay(), false);
                }
            }
        }
    }

    private void setOverlay(ImPlus[] activeImage) {
        if (activeImage != null) {
            for (ImPlus plus : activeImage) {
                if (plus != null) {
                    plus.getOverlay(id);
                }
            }
        }
    }

    // Acts on all raw images, not only the active ones.
    public void toggleOverlay() {
        toggleOverlay(rawImPlus);
    }

    private void toggleOverlay(ImPlus[] image) {
        if (image != null) {
            for (ImPlus plus : image) {
                if (plus != null) {
                    plus.toggleOverlay();
                }
            }
        }
    }

    private void setOverlayListener() {
        setOverlayListener(rawImPlus);
    }

    private void setOverlayListener(ImPlus[] image) {
        if (image != null) {
            for (ImPlus plus : image) {
                if (plus != null) {
                    plus.addMouseListener(overlaySelectionListener);
                }
            }
        }
    }

    private void setKeyListener() {
        setKeyListener(rawImPlus);
    }

    private void setKeyListener(ImPlus[] image) {
        if (image != null) {
            for (ImPlus plus : image) {
                if (plus != null) {
                    plus.addKeyListener(keyActionListener);
                }
            }
        }
    }

    // Removes this model's overlays and listeners from every raw image; it should run before the
    // model is discarded.
    public void close() {
        resetOverlay(rawImPlus);
        removeOverlayListener(rawImPlus);
        removeKeyListener(rawImPlus);
    }

    public void removeOverlayListener() {
        removeOverlayListener(rawImPlus);
    }

    private void removeOverlayListener(ImPlus[] image) {
        if (image != null) {
            for (ImPlus plus : image) {
                if (plus != null) {
                    plus.removeMouseListener(overlaySelectionListener);
                }
            }
        }
    }

    public void removeKeyListener() {
        removeKeyListener(rawImPlus);
    }

    private void removeKeyListener(ImPlus[] image) {
        if (image != null) {
            for (ImPlus plus : image) {
                if (plus != null) {
                    plus.removeKeyListener(keyActionListener);
                }
            }
        }
    }

    private void setOverlay() {
        setOverlay(true);
    }

    // Builds a fresh selection overlay for each showing active image from the selected rows whose
    // items are visible and lie on that image. Images that are not showing are skipped and keep
    // their previous selection overlay. The inform flag is passed on to setOverlaySelected.
    private void setOverlay(boolean inform) {
        for (ImPlus plus : activeImage) {
            if (plus != null && plus.isShowing() && isOverlayVisible) {
                final Overlay overlay = new Overlay();
                if (selectedRows != null) {
                    for (int row : selectedRows) {
                        final EditListItem data = getDataAt(row);
                        if (data != null) {
                            if (data.isItemVisible() && data.contains(plus)) {
                                data.setSelectedItemToOverlay(overlay);
                            }
                        }
                    }
                }
                if (inform) {
                    plus.setOverlaySelected(overlay, true);
                } else {
                    plus.setOverlaySelected(overlay, false);
                }
            }
        }
    }

    // Turning overlays on redraws through setActiveData, which also clears the row selection;
    // turning them off clears the overlays on all raw images.
    public void setOverlayVisible(boolean visible) {
        isOverlayVisible = visible;
        if (visible) {
            setActiveData();
        } else {
            resetOverlay(rawImPlus);
        }
    }

    // A null image yields a new empty Overlay that is not attached to anything.
    public Overlay getOverlay(ImPlus image) {
        return image != null ? image.getOverlay(id, true) : new Overlay();
    }

    public ImPlus[] getActiveImages() {
        return Arrays.copyOf(activeImage, activeImage.length);
    }

    // The temporary array is sized for every raw heading and then trimmed to the h entries kept.
    // The kept headings are ordered by sortHeading, and a structure change is fired so the table
    // rebuilds its columns.
    public void setActiveHeading() {
        int h = 0;
        final Heading[] tempHeading = new Heading[rawHeading.length];
        for (int i = 0; i < tempHeading.length; i++) {
            if (rawHeading[i] != null) {
                if (rawHeading[i].isActive() && !rawHeading[i].isHidden() && !rawHeading[i].isDeleted()) {
                    tempHeading[h++] = rawHeading[i];
                }
            }
        }
        activeHeading = sortHeading(Arrays.copyOf(tempHeading, h));
        fireHeadingChanged();
    }

    // Deactivates the currently shown columns, then activates the raw match of each given heading;
    // unknown headings are ignored. A null or empty array leaves the columns unchanged.
    public void setActiveHeading(Heading[] heading) {
        if (heading != null && heading.length > 0) {
            for (Heading head : activeHeading) {
                head.setActive(false);
            }
            for (Heading head : heading) {
                final Heading findHead = findRawHeading(head);
                if (findHead != null) {
                    findHead.setActive(true);
                }
            }
            setActiveHeading();
        }
    }

    // Sorts by the natural order of Heading, then moves labels starting with NAME to the front
    // while keeping the order within both groups. Example: sorted [AREA, NAME, WIDTH] becomes
    // [NAME, AREA, WIDTH].
    private Heading[] sortHeading(Heading[] heading) {
        Arrays.sort(heading);
        final ArrayList<Heading> name = new ArrayList();
        final ArrayList<Heading> other = new ArrayList();
        for (Heading h : heading) {
            if (h.getLabel().startsWith("NAME")) {
                name.add(h);
            } else {
                other.add(h);
            }
        }
        final Heading[] sorted = new Heading[heading.length];
        int index = 0;
        for (Heading h : name) {
            sorted[index++] = h;
        }
        for (Heading h : other) {
            sorted[index++] = h;
        }
        return sorted;
    }

    public String[] getActiveLabel() {
        return getActiveLabel(true);
    }

    // With allChilds true it returns each heading's getHeading(); otherwise it returns getLabel().
    public String[] getActiveLabel(boolean allChilds) {
        final ArrayList<String> active = new ArrayList();
        for (Heading head : activeHeading) {
            if (allChilds) {
                active.add(head.getHeading());
            } else {
                active.add(head.getLabel());
            }
        }
        return active.toArray(new String[0]);
    }

    public Heading[] getActiveHeading() {
        activeHeading = Arrays.copyOf(activeHeading, activeHeading.length);
        return activeHeading;
    }

    // Unhides and activates every extended object label, creating headings for those not yet
    // known. When some are new, addColumns ends with setActiveHeading; otherwise it is called
    // directly, so the columns are rebuilt exactly once.
    public void showAllColumns() {
        final String[] headings = getObjectLabel(true);
        final ArrayList<Heading> newHeadings = new ArrayList();
        for (String h : headings) {
            final Heading heading = findRawHeading(h);
            if (heading != null) {
                heading.setHidden(false);
                heading.setActive(true);
            } else {
                newHeadings.add(new Heading(h));
            }
        }
        if (newHeadings.size() > 0) {
            addColumns(newHeadings.toArray(new Heading[0]));
        } else {
            setActiveHeading();
        }
    }

    // Hides shown columns whose label contains a dot, such as a child key under its parent label,
    // and leaves top-level labels visible.
    public void collapseAllColumns() {
        for (Heading head : activeHeading) {
            if (head != null && head.getLabel().contains(".")) {
                head.setHidden(true);
            }
        }
        setActiveHeading();
    }

    public void addColumns(String[] listLabels) {
        addColumns(toHeading(listLabels, false));
    }

    public void addColumns(String[] listLabels, boolean addToOverlay) {
        addColumns(toHeading(listLabels, addToOverlay));
    }

    // Appends the non-null headings and sets each index to its new slot. Example: with 5 raw
    // headings, adding [A, B] gives A index 5 and B index 6. The labels are then reclassified and
    // the columns rebuilt.
    public void addColumns(Heading[] newHeading) {
        newHeading = removeNull(newHeading);
        if (newHeading.length > 0) {
            final int firstPos = rawHeading.length;
            rawHeading = Arrays.copyOf(rawHeading, firstPos + newHeading.length);
            int n = 0;
            for (int i = 0; i < newHeading.length; i++) {
                final Heading head = newHeading[i];
                if (head != null) {
                    rawHeading[n + firstPos] = head;
                    rawHeading[n + firstPos].setIndex(i + firstPos);
                    n++;
                }
            }
            rawHeading = Arrays.copyOf(rawHeading, firstPos + n);
            setRawLabel();
            setActiveHeading();
        }
    }

    public Heading[] removeNull(Heading[] array) {
        final ArrayList<Heading> tempArray = new ArrayList();
        for (Heading h : array) {
            if (h != null) {
                tempArray.add(h);
            }
        }
        return tempArray.toArray(new Heading[0]);
    }

    // Appends one active heading and returns its raw slot, which equals its index.
    public int addColumn(String columnName) {
        rawHeading = Arrays.copyOf(rawHeading, rawHeading.length + 1);
        final int index = rawHeading.length - 1;
        rawHeading[index] = new Heading(columnName);
        rawHeading[index].setIndex(index);
        rawHeading[index].setActive(true);
        setRawLabel();
        setActiveHeading();
        return index;
    }

    // The old heading is only marked deleted, so later slots keep their indices. The new heading
    // with the same name goes to the end with a new index, and findRawHeading, which skips deleted
    // headings, resolves the name to it from then on.
    public void updateColumn(String columnName) {
        final Heading heading = findRawHeading(columnName);
        if (heading != null) {
            heading.setDeleted(true);
        }
        addColumn(columnName);
    }

    public void setColumnVisible(boolean visible) {
        for (Heading heading : rawHeading) {
            if (heading != null) {
                heading.setActive(visible);
            }
        }
        setActiveHeading();
    }

    // The label is looked up among the shown columns only, so this can hide a column but cannot
    // reveal one that is not shown.
    public void setColumnVisible(String label, boolean visible) {
        final Heading heading = getHeading(label);
        if (heading != null) {
            heading.setActive(visible);
            setActiveHeading();
        }
    }

    // Selected headings get the given visibility and all the others get the opposite, across every
    // raw heading.
    public void setSelectedColumnVisible(boolean visible) {
        for (Heading heading : rawHeading) {
            if (heading != null) {
                if (heading.isSelected()) {
                    heading.setActive(visible);
                } else {
                    heading.setActive(!visible);
                }
            }
        }
        setActiveHeading();
    }

    // An unknown label gives column -1, for which getHeading returns null, so nothing changes.
    public void switchColumnSelected(String heading) {
        switchColumnSelected(findColumn(heading));
    }

    public void switchColumnSelected(int col) {
        final Heading head = getHeading(col);
        if (head != null) {
            head.setSelected(!head.isSelected());
        }
    }

    // Only shown columns change; hidden or inactive headings keep their selection.
    public void setColumnSelected(boolean selected) {
        for (Heading heading : activeHeading) {
            if (heading != null) {
                heading.setSelected(selected);
            }
        }
    }

    public void setColumnSelected(int col, boolean selected) {
        final Heading head = getHeading(col);
        if (head != null) {
            head.setSelected(selected);
        }
    }

    public void setColumnSelected(String label, boolean selected) {
        final Heading heading = getHeading(label);
        if (heading != null) {
            heading.setSelected(selected);
        }
    }

    // Looks up the label among the shown columns only; the heading stays in rawHeading, marked
    // deleted.
    public void removeColumn(String columnName) {
        final Heading heading = getHeading(columnName);
        if (heading != null) {
            heading.setDeleted(true);
            setActiveHeading();
            setRawLabel();
        }
    }

    public void removeSelectedColumn() {
        for (Heading head : rawHeading) {
            if (head != null && head.isSelected()) {
                head.setDeleted(true);
            }
        }
        setRawLabel();
        setActiveHeading();
    }

    // The heading is found among the shown columns. A changed formula clears the column in every
    // raw item through setValueAt, which maps the table column to its raw slot. Only
    // fireHeadingChanged runs, so the column keeps its position under the new label.
    public void renameColumn(String label, String columnName, String formula) {
        final int index = findColumn(label);
        final Heading heading = getHeading(index);
        if (heading != null) {
            heading.setLabel(columnName);
            if (!heading.getFormula().equals(formula)) {
                heading.setFormula(formula);
                setValueAt(index, null);
            }
            setRawLabel();
            fireHeadingChanged();
        }
    }

    @Override
    public int getColumnCount() {
        return activeHeading.length;
    }

    // Out-of-range or empty positions are named by their number, such as "4".
    @Override
    public String getColumnName(int index) {
        return index < 0 || index >= activeHeading.length || activeHeading[index] == null ? Integer.toString(index) : activeHeading[index].getLabel();
    }

    public Heading getHeading(String columnName) {
        return getHeading(findColumn(columnName));
    }

    public Heading getHeading(int column) {
        return column < 0 || column >= activeHeading.length ? null : activeHeading[column];
    }

    // The item label yields a new heading named OBJECT with index -1 that is not stored in
    // rawHeading. Otherwise the first non-deleted heading whose getHeading() or getLabel() equals
    // the label wins.
    public Heading findRawHeading(String label) {
        if (ITEM_LABEL.equals(label)) {
            final Heading h = new Heading("OBJECT");
            h.setIndex(-1);
            return h;
        }
        for (Heading heading : rawHeading) {
            if (heading != null && !heading.isDeleted()) {
                if (heading.getHeading().equals(label) || heading.getLabel().equals(label)) {
                    return heading;
                }
            }
        }
        return null;
    }

    public Heading findRawHeading(Heading head) {
        return findRawHeading(head.getHeading());
    }

    // Searches shown columns by label only and returns -1 when none matches.
    @Override
    public int findColumn(String header) {
        for (int index = 0; index < activeHeading.length; index++) {
            if (activeHeading[index] != null) {
                if (activeHeading[index].getLabel().equals(header)) {
                    return index;
                }
            }
        }
        return -1;
    }

    // Maps a shown column to its raw slot, or -1 when the column is not shown.
    public int getRawColumnIndex(String header) {
        final int col = findColumn(header);
        return col >= 0 ? getRawColumnIndex(col) : -1;
    }

    public int getRawColumnIndex(int col) {
        final Heading head = getHeading(col);
        return head != null ? head.getIndex() : -1;
    }

    @Override
    public int getRowCount() {
        return activeData.length;
    }

    // Falls back to row 0 when no row equals the object.
    public int getRowIndex(Object object) {
        for (int i = 0; i < activeData.length; i++) {
            if (activeData[i].equals(object)) {
                return i;
            }
        }
        return 0;
    }

    public int[] getRowsIndex(Object[] objectValue) {
        return getRowsIndex(objectValue, false);
    }

    // Unmatched objects also map to row 0. With mergeWithSelection, the current selection is added
    // through mergeSelection.
    public int[] getRowsIndex(Object[] objectValue, boolean mergeWithSelection) {
        int[] rowIndex = objectValue != null ? new int[objectValue.length] : new int[0];
        for (int i = 0; i < rowIndex.length; i++) {
            rowIndex[i] = 0;
            for (int j = 0; j < activeData.length; j++) {
                if (activeData[j].equals(objectValue[i])) {
                    rowIndex[i] = j;
                    break;
                }
            }
        }
        return !mergeWithSelection ? rowIndex : mergeSelection(rowIndex, selectedRows);
    }

    // Returns the ascending rows whose items fit the criteria; a criteria string that does not
    // parse as active yields an empty array.
    public int[] getRowsIndex(String criteria) {
        int[] rowIndex = new int[activeData.length];
        int r = 0;
        final Criteria crit = new Criteria(criteria);
        if (crit.isActive()) {
            for (int j = 0; j < activeData.length; j++) {
                if (activeData[j].fit(crit)) {
                    rowIndex[r++] = j;
                }
            }
        }
        rowIndex = Arrays.copyOf(rowIndex, r);
        return rowIndex;
    }

    public int[] getRowsIndex(ImagePlus image, DoublePolygon item, int slice, int frame, int z) {
        return getRowsIndex(image, item, slice, frame, z, false);
    }

    // A single point is hit-tested as a click and a longer polygon as a region, using the first
    // point for the click. Items are filtered by image only when the list has more than one image;
    // with one image, every row is tested. An empty polygon returns no rows.
    public int[] getRowsIndex(ImagePlus image, DoublePolygon item, int slice, int frame, int z, boolean mergeWithSelection) {
        if (item.npoints >= 1) {
            final int rowValues = activeData.length;
            int r = 0;
            int[] rowIndex = new int[activeData.length];
            final boolean findImage = rawImPlus.length > 1;
            final boolean isPolygon = item.npoints > 1;
            final double x = item.xpoints[0];
            final double y = item.ypoints[0];
            for (int j = 0; j < rowValues; j++) {
                if (!findImage || (findImage && activeData[j].contains(image))) {
                    if (isPolygon && activeData[j].isItemSelected(slice, frame, z, item)) {
                        rowIndex[r++] = j;
                    } else if (!isPolygon && activeData[j].isItemSelected(slice, frame, z, x, y)) {
                        rowIndex[r++] = j;
                    }
                }
            }
            rowIndex = Arrays.copyOf(rowIndex, r);
            return !mergeWithSelection ? rowIndex : mergeSelection(rowIndex, selectedRows);
        }
        return new int[0];
    }

    public void resetSelectedRows() {
        selectedRows = new int[0];
    }

    // Row numbers index activeData, and numbers out of range are ignored. Whether any item
    // actually changed is passed to setActiveData, so the child list is updated only on a real
    // change.
    public void setRowActive(int[] row, boolean active) {
        if (row.length > 0) {
            boolean changed = false;
            for (int r : row) {
                if (r >= 0 && r < activeData.length) {
                    changed |= activeData[r].setItemActive(active);
                }
            }
            setActiveData(changed);
        }
    }

    // Applies to every raw item, including those not currently shown.
    public void setRowActive(boolean active) {
        boolean changed = false;
        for (EditListItem item : rawData) {
            changed |= item.setItemActive(active);
        }
        setActiveData(changed);
    }

    // Visibility affects only drawing, so the child list is never asked to update.
    public void setRowVisible(int[] row, boolean visible) {
        if (row.length > 0) {
            for (int r : row) {
                if (r >= 0 && r < activeData.length) {
                    activeData[r].setItemVisible(visible);
                }
            }
            setActiveData(false);
        }
    }

    public void setRowVisible(boolean visible) {
        for (EditListItem item : rawData) {
            item.setItemVisible(visible);
        }
        setActiveData(false);
    }

    public void removeRow(int row) {
        removeRow(new int[]{row});
    }

    // Rows are mapped to items before the selection is cleared; numbers out of range contribute
    // null entries. Removal is delegated to the list, and this method does not rebuild the table
    // itself.
    public void removeRow(int[] row) {
        final ArrayList<Object> rowToRemove = new ArrayList();
        for (int r : row) {
            rowToRemove.add(getDataAt(r));
        }
        resetSelectedRows();
        if (rowToRemove.size() > 0) {
            editList.removeObject(rowToRemove);
        }
    }

    public void addRow(Object object) {
        editList.addObject(object);
    }

    public int[] getSelectedRows() {
        return Arrays.copyOf(selectedRows, selectedRows.length);
    }

    public void setSelectedRow(int[] row) {
        setSelectedRow(row, true);
    }

    // The selection overlay is redrawn at once; scrollTo travels on as the inform flag of
    // setOverlaySelected.
    public void setSelectedRow(int[] row, boolean scrollTo) {
        selectedRows = row;
        fireTableSelectionChanged(row, scrollTo);
    }

    // The heading is recorded, and the value returned by switchSortingOrder is used as the
    // ascending flag. With fewer than two rows, neither the order nor sortingHeading changes.
    public void sort(Heading heading) {
        if (activeData.length > 1) {
            sortingHeading = heading;
            Arrays.sort(activeData, new ItemComparator(heading, heading.switchSortingOrder()));
            resetSelectedRows();
            fireDataChanged();
        }
    }

    // Each active entry of CATEGORIES writes a category value into every raw item and replaces its
    // column. The label is taken with the position counted over all entries, inactive ones
    // included. An empty label gives CATEGORY; otherwise the name is upper-cased, so "size" gives
    // CATEGORY_SIZE. Stored types are 1-based: getType's result plus one, with the title and
    // colour of that type.
    public void updateCategories() {
        final TypeParameters[] categories = TypeParameters.toArray(properties.getArrayP("CATEGORIES", new Property[0]));
        int index = 0;
        for (TypeParameters parameters : categories) {
            if (parameters.isActive()) {
                final String label = parameters.getLabel(index + 1);
                final String catName = label.isEmpty() ? "CATEGORY" : "CATEGORY_" + label.toUpperCase();
                for (EditListItem row : rawData) {
                    final int categoryType = parameters.getType(row.getProperty());
                    row.set(catName, Particle.getTypeValue(categoryType + 1, parameters.getTitle(categoryType), parameters.getColor(categoryType)));
                }
                updateColumn(catName);
            }
            index++;
        }
        setActiveHeading();
    }

    // Merges the given properties into the stored ones and recomputes the category columns.
    public void setProperties(Property p) {
        properties.add(p);
        updateCategories();
    }

    public Property getProperties() {
        return properties;
    }

    private boolean isNotEmpty(String[] array) {
        for (String a : array) {
            if (a != null && a.length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String[] getImageLabel() {
        return Arrays.copyOf(rawImageLabel, rawImageLabel.length);
    }

    public String[] getProfileLabel() {
        return Arrays.copyOf(rawProfileLabel, rawProfileLabel.length);
    }

    public String[] getObjectLabel() {
        return getObjectLabel(false);
    }

    public String[] getObjectLabel(boolean allChilds) {
        return allChilds ? Arrays.copyOf(rawObjectLabelExtended, rawObjectLabelExtended.length) : Arrays.copyOf(rawObjectLabel, rawObjectLabel.length);
    }

    public JPopupMenu getImageMenu() {
        return getImageMenu("");
    }

    public JPopupMenu getImageMenu(String title) {
        return getObjectMenu(rawImage, title);
    }

    public JPopupMenu getProfileMenu() {
        return getProfileMenu("");
    }

    public JPopupMenu getProfileMenu(String title) {
        return getObjectMenu(rawProfile, title);
    }

    public JPopupMenu getObjectMenu() {
        return getObjectMenu("");
    }

    public JPopupMenu getObjectMenu(String title) {
        return getObjectMenu(rawObject, title, "");
    }

    public JPopupMenu getObjectMenu(String header, String footer) {
        return getObjectMenu(rawObject, header, footer);
    }

    private static JPopupMenu getObjectMenu(ObjectLabel[] object, String title) {
        return getObjectMenu(object, title, "");
    }

    // Headable values contribute their own submenu and others a single entry with a type icon;
    // header and footer appear only when non-empty.
    private static JPopupMenu getObjectMenu(ObjectLabel[] object, String header, String footer) {
        final JPopupMenu menu = new JPopupMenu();
        if (header != null && !header.isEmpty()) {
            menu.add(new JHeaderItem(header, null, "", null));
        }
        for (ObjectLabel obj : object) {
            if (obj.object instanceof Headable) {
                menu.add(((Headable) obj.object).getJMenu(obj.label, "", null));
            } else {
                menu.add(new JHeaderItem(obj.label, MJ.getTypeIcon(obj.object), "", null));
            }
        }
        if (footer != null && !footer.isEmpty()) {
            menu.add(new JHeaderItem(footer, null, "", null));
        }
        return menu;
    }

    // The column is a shown column number, mapped to its raw slot. The value is written to every
    // raw item, inactive ones included. Listeners are notified even when the column does not
    // exist.
    public void setValueAt(int col, Object value) {
        final int index = getRawColumnIndex(col);
        if (index >= 0) {
            for (EditListItem items : rawData) {
                items.setValueAt(index, value);
            }
        }
        fireDataChanged();
    }

    public EditListItem getDataAt(int row) {
        return row < 0 || row >= activeData.length ? null : activeData[row];
    }

    // Row numbers out of range give null entries.
    public Object[] getObject(int[] rowIndex) {
        Object[] object = new Object[rowIndex.length];
        for (int i = 0; i < rowIndex.length; i++) {
            object[i] = getDataAt(rowIndex[i]);
        }
        return object;
    }

    public Object[] getUniqueValues(String column) {
        final Object[][] values = getUniqueValues(new String[]{column});
        return values.length > 0 ? values[0] : new Object[0];
    }

    // Headings are resolved or registered hidden, so unknown names still get a slot. Null values
    // are stored as the string "null" so they count as one distinct value, and a negative index
    // collects the items themselves. Set order is unspecified, so the values come out in no fixed
    // order.
    public Object[][] getUniqueValues(String[] column) {
        final Object[][] values = new Object[column.length][];
        final Heading[] heading = setRawHeading(column);  // get the real heading
        for (int i = 0; i < heading.length; i++) {
            final Set<Object> unique = new HashSet<>();
            if (heading[i] != null) {
                if (heading[i].getIndex() >= 0) {
                    for (EditListItem row : activeData) {
                        final Object object = row.getValueAt(heading[i].getIndex(), heading[i]);
                        unique.add(object != null ? object : "null");
                    }
                } else {
                    for (EditListItem row : activeData) {
                        unique.add(row != null ? row : "null");
                    }
                }
            }
            values[i] = unique.toArray(new Object[0]);
        }
        return values;
    }

    public Object[] getValues(String column) {
        return getValues(new String[]{column}, null)[0];
    }

    public Object[][] getValues(String[] column) {
        return getValues(column, null);
    }

    // The result is indexed [column][row]. A non-empty parent restricts the rows to active items
    // that are children of it.
    public Object[][] getValues(String[] column, String parent) {
        Object[][] values = new Object[column.length][activeData.length];
        final Heading[] heading = setRawHeading(column);
        if (parent == null || parent.isEmpty()) {
            for (int i = 0; i < activeData.length; i++) {
                for (int j = 0; j < heading.length; j++) {
                    values[j][i] = getValueAt(activeData[i], heading[j]);
                }
            }
        } else {
            final EditListItem[] activeItems = getActiveData(parent);
            values = new Object[column.length][activeItems.length];
            for (int i = 0; i < activeItems.length; i++) {
                for (int j = 0; j < heading.length; j++) {
                    values[j][i] = getValueAt(activeItems[i], heading[j]);
                }
            }
        }
        return values;
    }

    // An empty or null parent yields an empty array, not every row.
    public EditListItem[] getActiveData(String parent) {
        final EditListItem[] active = new EditListItem[activeData.length];
        int index = 0;
        if (parent != null && !parent.isEmpty()) {
            for (EditListItem item : activeData) {
                if (item.isChildOf(parent)) {
                    active[index++] = item;
                }
            }
        }
        return Arrays.copyOf(active, index);
    }

    // Everything from "#" on is dropped from the displayed names, so "AREA#2" is shown as AREA.
    // The values are transposed into the row-major layout that DefaultTableModel expects.
    public DefaultTableModel getTableModel(String[] column) {
        final String[] columnName = new String[column.length];
        for (int i = 0; i < column.length; i++) {
            if (column[i].contains("#")) {
                columnName[i] = column[i].substring(0, column[i].indexOf("#"));
            } else {
                columnName[i] = column[i];
            }
        }
        return new DefaultTableModel(inverseDimension(getValues(column)), columnName);
    }

    public EditListItem[] getActiveItem() {
        return getActiveItem(true);
    }

    // Without a copy, the live row array is returned, and reordering it reorders the table.
    public EditListItem[] getActiveItem(boolean copy) {
        return copy ? Arrays.copyOf(activeData, activeData.length) : activeData;
    }

    // The first line holds the labels, then one line per row. Each field is followed by the
    // separator, including the last, and null values become empty fields.
    public ArrayList<String> getLines(String separator) {
        final ArrayList<String> output = new ArrayList(activeData.length);
        String line = "";
        for (Heading heading : activeHeading) {
            line += heading.getLabel() + separator;
        }
        output.add(line);
        for (EditListItem data : activeData) {
            line = "";
            for (Heading head : activeHeading) {
                line += getValueAt(data, head) != null ? getValueAt(data, head).toString() + separator : "" + separator;
            }
            output.add(line);
        }
        return output;
    }

    // The column number selects a shown heading, whose index addresses the item's value.
    @Override
    public Object getValueAt(int row, int column) {
        return getValueAt(activeData[row], getHeading(column));
    }

    // A negative index marks the item pseudo column, which shows the item itself.
    private Object getValueAt(EditListItem data, Heading head) {
        if (head != null) {
            if (head.getIndex() >= 0) {
                return data.getValueAt(head.getIndex(), head);
            } else {
                return (Object) data;
            }
        }
        return null;
    }

    // The column is a raw slot, and the search covers inactive items too, so classification does
    // not depend on which rows are shown.
    private Object getFirstValueAt(int column) {
        for (EditListItem data : rawData) {
            if (data != null) {
                final Object value = data.getValueAt(column, rawHeading[column]);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    // Returns the class of the first non-null value in the column, scanning rows on each call, or
    // String when all are null.
    @Override
    public Class getColumnClass(int column) {
        for (int row = 0, rowCount = getRowCount(); row < rowCount; row++) {
            final Object o = getValueAt(row, column);
            if (o != null) {
                return o.getClass();
            }
        }
        return String.class;
    }

    public void setFormat(FormatTable format) {
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    // Fires both events so the table reloads its cells as well as its column layout.
    public void fireHeadingChanged() {
        fireTableDataChanged();
        fireTableStructureChanged();
    }

    // Repaints the table, redraws the selection overlay with inform set, and then notifies the
    // data listeners in the order they were added.
    private void fireDataChanged() {
        fireTableDataChanged();
        setOverlay();

        for (DataListener listener : dataListener) {
            listener.dataChanged();
        }
    }

    // Only the overlay reacts; the row array is not read here.
    private void fireTableSelectionChanged(int[] rows, final boolean scrollTo) {
        setOverlay(scrollTo);
    }

    public static Heading[] toHeading(String[] listLabels) {
        return toHeading(listLabels, false);
    }

    // Null or empty labels leave null at the same positions, keeping the result aligned with the
    // input. The flag sets each heading's hidden state.
    public static Heading[] toHeading(String[] listLabels, boolean addToOverlay) {
        final Heading[] heading = new Heading[listLabels.length];
        for (int i = 0; i < listLabels.length; i++) {
            if (listLabels[i] != null && listLabels[i].length() > 0) {
                heading[i] = new Heading(listLabels[i]);
                heading[i].setHidden(addToOverlay);
            }
        }
        return heading;
    }

    // Captures the raw index once, so it compares by the heading's slot at the time of sorting. A
    // null item compares equal to anything, and descending order swaps the arguments to
    // compareObject.
    public class ItemComparator implements Comparator<EditListItem> {

        final Heading heading;
        final int index;
        final boolean ascendingOrder;

        public ItemComparator(Heading heading, boolean ascendingOrder) {
            this.heading = heading;
            this.index = heading.getIndex();
            this.ascendingOrder = ascendingOrder;
        }

        @Override
        public int compare(EditListItem o1, EditListItem o2) {
            if (o1 != null && o2 != null) {
                final Object value1 = o1.getValueAt(index, heading);
                final Object value2 = o2.getValueAt(index, heading);
                return ascendingOrder ? Result.compareObject(value1, value2) : Result.compareObject(value2, value1);
            } else {
                return 0;
            }
        }
    }

    // Pairs a column label with its first value. Ordering and equality use only the label, taken
    // from the other side's toString.
    private class ObjectLabel implements Comparable {

        public final String label;
        public final Object object;

        public ObjectLabel(String label, Object object) {
            this.label = label;
            this.object = object;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof ObjectLabel) {
                final ObjectLabel olabel = (ObjectLabel) o;
                return this.label.compareTo(olabel.toString());
            } else {
                return -1;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ObjectLabel) {
                return label.equals(o.toString());
            } else {
                return false;
            }

        }

        @Override
        public String toString() {
            return label;
        }
    }

    // Returns the labels in list order.
    private static String[] toString(ArrayList<ObjectLabel> objectLabel) {
        final ArrayList<String> label = new ArrayList();
        for (ObjectLabel obj : objectLabel) {
            label.add(obj.label);
        }
        return label.toArray(new String[0]);
    }

    private static Object[] toObject(ArrayList<ObjectLabel> objectLabel) {
        final ArrayList<Object> object = new ArrayList();
        for (ObjectLabel obj : objectLabel) {
            object.add(obj.object);
        }
        return object.toArray(new Object[0]);
    }

    // Transposes a [m][n] array into [n][m], reading the width from the first row, so all rows
    // must have that length. Example: {{1,2,3},{4,5,6}} becomes {{1,4},{2,5},{3,6}}. An empty
    // array is returned as it is.
    public static Object[][] inverseDimension(Object[][] s) {
        if (s.length > 0) {
            final Object[][] s2 = new Object[s[0].length][s.length];
            for (int x = 0; x < s[0].length; x++) {
                for (int y = 0; y < s.length; y++) {
                    s2[x][y] = s[y][x];
                }
            }
            return s2;
        } else {
            return s;
        }
    }

    public void selectItem(Object[] value) {
        selectItem(value, false);
    }

    // Does nothing until a selection listener is set; otherwise it is passed the chosen values and
    // the adjusting flag.
    public void selectItem(Object[] value, boolean adjusting) {
        if (objectSelectionListener != null) {
            objectSelectionListener.selectionPerformed(new ObjectSelectionEvent(this, value, adjusting));
        }
    }

    // Adds to r1 each value of r2 not found in it and returns the result sorted. The binary search
    // requires r1 to be sorted ascending. Example: r1 {2,5} and r2 {1,5,7} give {1,2,5,7}. When r2
    // is empty, r1 itself is returned unsorted.
    public static int[] mergeSelection(int[] r1, int[] r2) {
        if (r2.length > 0) {
            int lastIndex = r1.length;
            int[] res = Arrays.copyOf(r1, r1.length + r2.length);
            for (int r = 0; r < r2.length; r++) {
                if (Arrays.binarySearch(r1, r2[r]) < 0) {
                    res[lastIndex++] = r2[r];
                }
            }
            res = Arrays.copyOf(res, lastIndex);
            Arrays.sort(res);
            return res;
        } else {
            return r1;
        }
    }
}
