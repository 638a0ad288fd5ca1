package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Polygon;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * One analysis of an image: the settings, the lists of particles detected with them (index 0 the
 * bacteria, then the maxima lists), their trajectories, and the result tree shown in the display
 * mode asked for. Stored to and loaded from an experiment file (*.exp).
 */
public class Experiment implements Serializable {

    private static final long serialVersionUID = 1L;
    /** Kinds of particle a maxima settings set detects (its MODE_DETECTION). */
    public static final String[] SUB_PARTICLE_TYPE = {"Point", "Particle", "Bacteria", "Filament"};
    /** Display modes of show(int). */
    public static final int SHOW_OVERLAY = 0, SHOW_CHART = 5, SHOW_DATA = 6, SHOW_TABLE = 7;

    private String name;
    private Property parameters;
    /**
     * Final: run and clear reuse this map, and it is stored with the experiment.
     */
    private final ParticleLists listParticle = new ParticleLists();
    private Template template;
    /**
     * Not stored. getResult rebuilds them after load.
     */
    private transient Result result;
    private transient ArrayList<Result> particleResults, trackResults;

    /**
     * The lists of particles by index; toArray gives them at their index (null where none).
     */
    public static class ParticleLists extends TreeMap<Integer, ListOfParticle> {

        private static final long serialVersionUID = 1L;

        public ListOfParticle[] toArray() {
            // Sized by the highest index, so missing indices stay null. For example, keys {0, 2}
            // give a length of 3 with [1] null.
            ListOfParticle[] array = new ListOfParticle[isEmpty() ? 0 : lastKey() + 1];
            for (Map.Entry<Integer, ListOfParticle> e : entrySet()) {
                array[e.getKey()] = e.getValue();
            }
            return array;
        }
    }

    public Experiment() {
        this("Experiment", new Property());
    }

    public Experiment(String name, Property parameters) {
        this.name = name;
        // The parameters are never null, so other methods use them unchecked.
        this.parameters = parameters != null ? parameters : new Property();
    }

    public ParticleLists getListParticle() {
        return listParticle;
    }

    public Property getParameters() {
        return parameters;
    }

    public void setParameters(Property parameters) {
        // The old image is carried over when the new settings have none.
        ImPlus image = this.parameters.getImage();
        this.parameters = parameters != null ? parameters : new Property();
        if (this.parameters.getImage() == null && image != null) {
            this.parameters.setImage(image);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(ImPlus image) {
        parameters.setImage(image);
        for (ListOfParticle list : listParticle.values()) {
            if (list != null) {
                list.getParameters().setImage(image);
            }
        }
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    /**
     * Empties the lists (their particles and trajectories), which stay registered, and the result.
     */
    public void clear() {
        for (ListOfParticle list : listParticle.values()) {
            if (list != null) {
                list.remove(list.toArray());
                ListOfTimeParticle tp = list.getTimeParticles(false);
                if (tp != null) {
                    tp.clear();
                }
            }
        }
        result = null;
    }

    /**
     * The settings of the experiment with, while a template is active, those of the template on
     * top.
     */
    private Property getSettings() {
        if (template == null || !template.isActive()) {
            return parameters;
        }
        // Working on a duplicate leaves the experiment's own settings free of template values.
        Property settings = parameters.duplicate();
        settings.add(template.getParameters(), true);
        settings.setImage(parameters.getImage());
        return settings;
    }

    /**
     * The settings of each list by index: the "bacteria" settings (index 0, when bacteria detection
     * is on; the defaults when none are stored) and the "maxima" ones (from 1, when their detection
     * is on), or else, for settings in the "particle_N" form, every "particle_N" entry.
     */
    private static Property[] getListSettings(Property parameters) {
        if (!parameters.contains("particle_0")) {
            // Maxima lists are read only when DETECTION_SUBPARTICLE is on. Bacteria detection
            // defaults to on.
            Property[] maxima = parameters.getB("DETECTION_SUBPARTICLE", false) ? parameters.getArrayP("maxima", new Property[0]) : new Property[0];
            Property[] settings = new Property[maxima.length + 1];
            // With bacteria detection off, index 0 is null, so the maxima lists keep their indices
            // from 1.
            settings[0] = parameters.getB("DETECTION_BACTERIA", true) ? parameters.getP("bacteria") : null;
            System.arraycopy(maxima, 0, settings, 1, maxima.length);
            return settings;
        }
        ArrayList<Property> settings = new ArrayList<Property>();
        // Stops at the first missing index. For example, particle_0 and particle_2 without
        // particle_1 give one set.
        for (int i = 0; parameters.contains("particle_" + i); i++) {
            settings.add(parameters.getP("particle_" + i));
        }
        return settings.toArray(new Property[0]);
    }

    /**
     * Detects the particles of every active settings set (the template's on top while one is
     * active) on the image of the settings (read first, e.g. the files of a folder), associates
     * those of the other lists with the particles of the first one, and tracks the lists whose
     * tracking is on. Escape stops it after the current step.
     */
    public void run() {
        ImPlus image = parameters.getImage();
        if (image != null) {
            // The image is loaded before its positions are counted, since it may not be read yet.
            image.load();
        }
        if (image == null || image.getNPositions() == 0) {
            MJ.showError("Experiment: no image to analyze");
            return;
        }
        // Any earlier detection and result are dropped before detecting again.
        listParticle.clear();
        result = null;
        Property all = getSettings();
        Property[] settings = getListSettings(all);
        // In the maxima form, the lists from index 1 are ListOfMaxima. In the particle_N form,
        // every list is built from its own settings.
        boolean maximaFormat = !all.contains("particle_0");
        for (int i = 0; i < settings.length; i++) {
            // ACTIVE defaults to on. A null or inactive set leaves its index out of the map, so
            // indices keep matching the settings.
            if (settings[i] != null && settings[i].getB("ACTIVE", true)) {
                MJ.showStatus(name + ": detection " + (i + 1) + "/" + settings.length);
                ListOfParticle list = maximaFormat && i > 0 ? new ListOfMaxima(settings[i]) : ListOfParticle.getListOfParticle(settings[i]);
                list.set(image);
                listParticle.put(i, list);
            }
            // Checked after each set, including skipped ones. Lists already detected stay, but
            // association and tracking are skipped.
            if (MJ.escapePressed()) {
                MJ.showStatus(name + ": aborted");
                return;
            }
        }
        ListOfParticle parent = listParticle.get(0);
        // Association needs the bacteria at index 0 and at least one other list.
        if (parent != null && listParticle.size() > 1) {
            ListOfParticle[] lists = listParticle.toArray();
            // toArray keeps lists at their index, so the copy from 1 holds null where a set was
            // inactive.
            parent.setSubParticleLists(Arrays.copyOfRange(lists, 1, lists.length));
            for (int position = 0; position < parent.getNPosition(); position++) {
                parent.updateSubListAssociation(position);
            }
        }
        for (ListOfParticle list : listParticle.values()) {
            TrackingParameters tracking = list.getParameters().tracking;
            if (tracking != null && tracking.isActive()) {
                MJ.showStatus(name + ": tracking " + list.getTitle());
                list.getTimeParticles(true).set();
            }
        }
        MJ.showStatus("");
    }

    public Result getResult() {
        if (result == null) {
            // The lazy build passes the parameters themselves, so setResult adds nothing to them.
            setResult(parameters);
        }
        return result;
    }

    /**
     * Builds the result tree: one result per list (its relevant particles, with the image and
     * their outline), put under the experiment result whose rows are those of the first list, plus
     * one per list of trajectories. The given settings are added to those of the experiment.
     */
    public void setResult(Property settings) {
        // Adding the parameters to themselves is skipped.
        if (settings != null && settings != parameters) {
            parameters.add(settings);
        }
        result = new Result(name, MJ.getIcon("experiment_active"));
        particleResults = new ArrayList<Result>();
        trackResults = new ArrayList<Result>();
        for (Map.Entry<Integer, ListOfParticle> e : listParticle.entrySet()) {
            ListOfParticle list = e.getValue();
            if (list == null) {
                continue;
            }
            // The index suffix keeps two lists with the same title from replacing each other under
            // put.
            Result r = new Result(list.getTitle() + "_" + e.getKey());
            ImPlus image = list.getParameters().getImage();
            for (Particle p : list.toArray()) {
                if (p.isRelevant()) {
                    Data d = new Data(p.getProperties());
                    d.setImage(image != null ? image : parameters.getImage());
                    d.setOverlay(p.getOverlay());
                    r.add(d);
                }
            }
            // Only the first non-null list gives the rows of the experiment result. That is the
            // bacteria only when index 0 was detected. Every list is also put as a child by name.
            if (particleResults.isEmpty()) {
                result.add(r);
            }
            result.put(r.getName(), r);
            particleResults.add(r);
            ListOfTimeParticle tp = list.getTimeParticles(false);
            // Trajectory results are made only for lists with tracks.
            if (tp != null && !tp.isEmpty()) {
                Result t = tp.getResult();
                result.put(t.getName(), t);
                trackResults.add(t);
            }
        }
    }

    /**
     * The outlines of the particles and the trajectories of every list on that image.
     */
    public Overlay getOverlay(ImPlus image) {
        Overlay overlay = new Overlay();
        for (ListOfParticle list : listParticle.values()) {
            if (list != null) {
                ListOfRoi.copyOverlay(overlay, list.getImOverlay(image, false));
                ListOfTimeParticle tp = list.getTimeParticles(false);
                if (tp != null && !tp.isEmpty()) {
                    ListOfRoi.copyOverlay(overlay, tp.getImOverlay(image, false));
                }
            }
        }
        return overlay;
    }

    /**
     * Draws the detections on the image, opens the result windows kept in the template (or in the
     * settings), then shows the results: charts (SHOW_CHART: a graph panel on the first result and
     * a cell-location graph panel on each list associated with the bacteria), data (SHOW_DATA: an
     * editable table per result) or ImageJ tables (SHOW_TABLE). Other modes only draw. Nothing
     * is shown when no list was detected (no image).
     */
    public void show(int mode) {
        // Empty when run has not detected anything, for example when there was no image.
        if (listParticle.isEmpty()) {
            return;
        }
        // Called first: it fills particleResults and trackResults, which are read next.
        Result r = getResult();
        ImPlus image = parameters.getImage();
        if (image != null) {
            image.setOverlay(getOverlay(image));
        }
        // Particle results come first, then trajectories, so i < particleResults.size() means a
        // list of particles.
        ArrayList<Result> all = new ArrayList<Result>(particleResults);
        all.addAll(trackResults);
        if (mode == SHOW_TABLE) {
            for (Result sub : all) {
                toResultsTable(sub).show(sub.getName());
            }
            return;
        }
        // ImageJ tables are still shown without a display, but windows are not.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        for (Property p : getSettings().getArrayP("RESULT_TEMPLATE", new Property[0])) {
            if (p != null) {
                r.addPanel(ResultSubPanel.getResultSubPanel(r, p));
            }
        }
        // With a bacteria list, the other particle lists get a cell-location panel. The first
        // result gets the experiment-level graph, and trajectories get a plain graph.
        boolean cells = listParticle.get(0) != null;
        for (int i = 0; i < all.size(); i++) {
            Result sub = all.get(i);
            if (mode == SHOW_CHART) {
                boolean located = cells && i > 0 && i < particleResults.size();
                showFrame(sub.getName(), i == 0 ? new ResultGraphPanel(r, true) : located ? new ResultBacteriaPanel(sub, true) : new ResultGraphPanel(sub, true));
                // the first result's shape and profile charts, in panels of their own, when it holds
                // shapes or profiles
                if (i == 0 && r.getModel().isShapeActive()) {
                    showFrame(sub.getName(), new ResultGraphPanel(r, true, ResultChart_XYShapePlot.CATEGORY));
                }
                if (i == 0 && r.getModel().isProfileActive()) {
                    showFrame(sub.getName(), new ResultGraphPanel(r, true, ResultChart_Profile.CATEGORY));
                    showFrame(sub.getName(), new ResultGraphPanel(r, true, ResultChart_XYZProfilePlot.CATEGORY));
                }
            } else if (mode == SHOW_DATA) {
                showFrame(sub.getName(), new EditListPanel(sub, true));
            }
        }
    }

    private static void showFrame(String title, JComponent panel) {
        JFrame frame = new JFrame(title);
        frame.setIconImage(MJ.getIcon("icone_graph").getImage());
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * One row per data item of the result; numbers as values, anything else as text, and each
     * sub-value of a value that has some (e.g. SHAPE.length) in a column of its own.
     */
    static ResultsTable toResultsTable(Result r) {
        ResultsTable table = new ResultsTable();
        for (Data d : r.getListItem()) {
            if (d == null) {
                continue;
            }
            // One row per non-null item, even if none of its values can be written.
            table.incrementCounter();
            for (String key : d.keys()) {
                addValue(table, key, d.get(key));
                // A Headable value also spreads its sub-values into columns named from the key.
                if (d.get(key) instanceof Headable) {
                    for (String sub : ((Headable) d.get(key)).keys(key, true)) {
                        addValue(table, sub, d.get(sub));
                    }
                }
            }
        }
        return table;
    }

    private static void addValue(ResultsTable table, String key, Object v) {
        if (v instanceof Number) {
            table.addValue(key, ((Number) v).doubleValue());
        } else if (v != null) {
            table.addValue(key, v.toString());
        }
    }

    /**
     * Writes the experiment (settings, lists, trajectories, and the result windows open on it as
     * RESULT_TEMPLATE) to a compressed experiment file.
     */
    public boolean store(String path) {
        // Open result windows are saved as RESULT_TEMPLATE in the settings before writing, so show
        // can reopen them after load.
        Property[] panels = result != null ? result.getResultTemplate() : null;
        if (panels != null) {
            parameters.set("RESULT_TEMPLATE", panels);
        }
        // The whole object is written. The result fields are transient and are left out.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(path)))) {
            out.writeObject(this);
            return true;
        } catch (IOException e) {
            MJ.showError("Experiment.store: " + e);
            return false;
        }
    }

    /**
     * Reads an experiment file written by store; null (with an error shown) when it cannot.
     */
    public static Experiment load(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(path)))) {
            Object o = in.readObject();
            // A readable file holding another type is rejected with an error.
            if (o instanceof Experiment) {
                return (Experiment) o;
            }
            MJ.showError("Experiment.load: " + path + " is not an experiment");
        } catch (IOException | ClassNotFoundException e) {
            MJ.showError("Experiment.load: " + e);
        }
        return null;
    }

    /**
     * The live preview of a settings set of the maxima panel on the image.
     */
    public static ParameterTester getMaximaTester(ImPlus image, Property parameters, boolean currentPosition, boolean detection, Overlay parentOverlay) {
        return new ParameterTester(image, parameters, currentPosition, detection, parentOverlay);
    }

    /**
     * The preview of a maxima tolerance: finds the maxima of the current plane of the channel
     * (channelIndex < 0: the first one) with that prominence, on a dark (background 0) or light
     * background, and shows them as points of that colour over the parent overlay. A tolerance of
     * 0 or less only shows the parent overlay.
     */
    public static Runnable getMaximaTester(final int channelIndex, final ImPlus image, final int tolerance, final Color color, final int background, final boolean excludeOnEdges, final Overlay parentOverlay) {
        // No preview without an image, so callers get null.
        if (image == null) {
            return null;
        }
        return new Runnable() {
            @Override
            public void run() {
                Overlay overlay = new Overlay();
                if (parentOverlay != null) {
                    ListOfRoi.copyOverlay(overlay, parentOverlay);
                }
                // A tolerance of 0 or less skips detection. A negative channel index reads channel
                // 0.
                ImageProcessor ip = tolerance > 0 ? image.getCurrentProcessor(Math.max(0, channelIndex)) : null;
                if (ip != null) {
                    PointRoi points = getMaximaRoi(ip, tolerance, color, background, excludeOnEdges);
                    // An interrupted preview returns without touching the overlay or the status.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    if (points != null) {
                        overlay.add(points);
                    }
                    MJ.showStatus((points != null ? points.getNCoordinates() : 0) + " maxima");
                }
                image.setOverlay(overlay);
            }
        };
    }

    /**
     * The maxima of the plane with that prominence as points of that colour, null when none.
     */
    static PointRoi getMaximaRoi(ImageProcessor ip, int tolerance, Color color, int background, boolean excludeOnEdges) {
        // Working on a copy leaves the image's processor unchanged by the inversion.
        ImageProcessor copy = ip.duplicate();
        // A light background is inverted so that maxima are always searched on a dark one.
        if (background != 0) {
            copy.invert();
        }
        Polygon maxima = ListOfMaxima.getMaxima(copy, tolerance, excludeOnEdges);
        if (maxima.npoints == 0) {
            return null;
        }
        PointRoi points = new PointRoi(maxima);
        points.setStrokeColor(color);
        return points;
    }
}
