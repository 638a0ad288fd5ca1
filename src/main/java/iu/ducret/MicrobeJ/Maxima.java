/*
 * A detected intensity maximum, kept as a Particle whose outline starts as the region or point it
 * was built from and can later be grown from its center by thresholding nearby pixels.
 * getAdjustedPolygon crops a window around the center, derives a threshold of mean plus zscore
 * times stdDev, and traces the connected region above it with an ImageJ Wand. updateBoundary and
 * adjustAssociation feed that outline back into the particle. getAdjustedPolygon caches the image
 * and background polarity, and adjustAssociation reuses them, so it has no effect until an outline
 * has been computed once. Marker rois built by setAccessoryRoi drive the overlay and hit tests,
 * and the two setSubPixelResolution methods can move the center.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.gui.Wand;
import ij.plugin.filter.GaussianBlur;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;

public class Maxima extends Particle {

    /**
     * True once the particle carries a real outline rather than a bare point: set from isRoi() at
     * construction and forced true by updateBoundary. It gates boundary drawing, shape filtering
     * in getCategory and polygon-based hit tests.
     */
    private boolean adjusted;
    private boolean boundaryVisible;
    private Roi pointRoi;
    private PointRoi crossRoi;
    private boolean darkBackground;
    /**
     * Image cached by getAdjustedPolygon and reused by adjustAssociation; being transient, it is
     * null after deserialization, and adjustAssociation then just returns true.
     */
    private transient ImageProcessor processor;

    public Maxima(Particle p) {
        // The new name swaps the first character for "m", e.g. "p12" becomes "m12"; an empty
        // source name makes substring(1) throw.
        super("m" + p.getName().substring(1), p);
        setMaxima();
    }

    public Maxima(String name, Roi roi, int position, ImCalibration calibration, Parameter parameter) {
        super(name, roi, position, calibration, parameter);
        setMaxima();
    }

    public Maxima(String name, Contour contour, Parameter parameter) {
        super(name, contour, parameter);
        setMaxima();
    }

    public Maxima(String name, double x, double y, int position, ImCalibration calibration, Parameter parameter) {
        super(name, x, y, position, calibration, parameter);
        setMaxima();
    }

    /**
     * Final because every constructor calls it, so a subclass cannot override it.
     */
    public final void setMaxima() {
        adjusted = isRoi();
        boundaryVisible = getDisplayFilter().boundary.active;
    }

    @Override
    public boolean adjustAssociation(Particle particle, boolean insideContour, Parameter parameter) {
        // Reshapes only when an image has been cached, an outline already exists and a positive
        // inside z-score is set; in every other case the association is accepted unchanged.
        if (processor != null && adjusted && parameter.association.insideZscore > 0) {
            // The particle's signal for this channel serves as the reference statistics; it is
            // measured over the particle roi on first use and stored, so later maxima in the same
            // particle reuse it.
            Signal s = particle.getSignal(channel);
            if (s == null) {
                s = ImStatistics.getStatistics(processor, particle.getRoi(), 1);
                particle.setSignal(channel, s);
            }
            ShapeFilter f = parameter.getShape();
            // Passing the particle's own statistics means the threshold comes from the particle
            // interior, not from the local background.
            updateBoundary(processor, f.modeArea, f.area.max, parameter.association.insideZscore, s, darkBackground);
            setCategory();
            return isAccepted();
        }
        return true;
    }

    /**
     * Marks the maximum as adjusted whatever outline comes back, including the empty polygon
     * returned when the statistics mean is NaN.
     */
    public void updateBoundary(ImageProcessor processor, int modeArea, double maxArea, double zscore, Statistics s, boolean darkBackground) {
        DoublePolygon p = getAdjustedPolygon(processor, maxArea, zscore, s, darkBackground);
        updateBoundary(p, modeArea);
        adjusted = true;
    }

    public DoublePolygon getAdjustedPolygon(ImageProcessor processor, double maxArea, double zscore, boolean darkBackground) {
        return getAdjustedPolygon(processor, maxArea, zscore, null, darkBackground);
    }

    public DoublePolygon getAdjustedPolygon(ImageProcessor processor, double maxArea, double zscore, Statistics s, boolean darkBackground) {
        // Both values are cached here so adjustAssociation can later redo the outline against the
        // same image.
        this.darkBackground = darkBackground;
        this.processor = processor;
        double xc = getX();
        double yc = getY();

        int dx = 0;
        int dy = 0;
        ImageProcessor ip;
        // The window half-side is ceil(sqrt(maxArea)), at least 20, clipped to the image: maxArea
        // 900 gives 30, so a center at (100,50) in a 512x512 image crops x 70..130 and y 20..80.
        // Near the right edge (xc 500) the width becomes 42, ending at 512.
        if (maxArea > processor.getWidth() * processor.getHeight()) {
            ip = processor;
        } else {
            int x = (int) Math.ceil(Math.sqrt(maxArea));
            x = x < 20 ? 20 : x;
            dx = (int) (xc - x > 0 ? xc - x : 0);
            dy = (int) (yc - x > 0 ? yc - x : 0);
            int wd = (int) (xc + x < processor.getWidth() ? xc - dx + x : xc - dx + (processor.getWidth() - xc));
            int ht = (int) (yc + x < processor.getHeight() ? yc - dy + x : yc - dy + (processor.getHeight() - yc));

            processor.setRoi(dx, dy, wd, ht);
            ip = processor.crop();
            // Clears the rectangle so the shared processor is not left with this crop region set.
            processor.setRoi((Roi) null);
        }
        if (s == null) {
            // Without supplied statistics, background mean and stdDev come from the cropped
            // window, using the "Triangle" method and the background polarity.
            s = ImStatistics.getBackgroundStatistics(ip, darkBackground, "Triangle");
        }

        // Color images are traced on channel 1 only; the statistics were already taken before this
        // conversion.
        if (ip instanceof ColorProcessor) {
            ip = ((ColorProcessor) ip).getChannel(1, null);
        }

        DoublePolygon outline = new DoublePolygon(DoublePolygon.POLYGON);
        // A NaN mean yields an empty polygon with no points, and no fallback square is added.
        if (!Double.isNaN(s.mean)) {
            // E.g. mean 100, stdDev 20 and zscore 2 give 140, so the wand follows the
            // four-connected pixels of value 140 or more around the start pixel.
            double threshold = s.mean + zscore * s.stdDev;
            // The center is shifted into window coordinates by the crop offset, and each traced
            // point is shifted back by the same offset.
            int x = (int) (xc - dx);
            int y = (int) (yc - dy);
            Wand wand = new Wand(ip);
            wand.autoOutline(x, y, threshold, Double.MAX_VALUE, Wand.FOUR_CONNECTED);
            if (wand.npoints > 0) {
                for (int i = 0; i < wand.npoints; i++) {
                    outline.addPoint(wand.xpoints[i] + dx, wand.ypoints[i] + dy);
                }
                // An outline that does not enclose the center is discarded, since the wand may
                // have traced a neighboring region.
                outline = outline.contains(xc, yc) ? outline : new DoublePolygon(DoublePolygon.POLYGON);
            }
            // The fallback is the pixel square around the center, e.g. (10.3,4.7) gives corners
            // (10,4) to (11,5); an integer coordinate makes floor equal ceil and flattens it.
            if (outline.npoints == 0) {
                outline.addPoint(Math.floor(xc), Math.floor(yc));
                outline.addPoint(Math.ceil(xc), Math.floor(yc));
                outline.addPoint(Math.ceil(xc), Math.ceil(yc));
                outline.addPoint(Math.floor(xc), Math.ceil(yc));
            }
        }
        return outline;
    }

    @Override
    public void setAccessoryRoi() {
        setPointRoi();
        setCrossRoi();
    }

    /**
     * Builds the marker only for associated maxima, passing 6 when inside the associated particle
     * and 4 otherwise; when not associated, the previously held pointRoi is returned unchanged.
     */
    public Roi setPointRoi() {
        if (isAssociated()) {
            if (isInside()) {
                pointRoi = getHexagonRoi(getX(), getY(), 1, 6);
            } else {
                pointRoi = getHexagonRoi(getX(), getY(), 1, 4);
            }
            // The marker position is one more than getPosition(), matching the cross marker.
            pointRoi.setPosition(getPosition() + 1);
            pointRoi.setStrokeColor(getDisplayFilter().accessory.color);
            pointRoi.setName(getName());
            setAccessoryRoi("point", pointRoi);
        }
        return pointRoi;
    }

    /**
     * Rebuilt on each call from the current center and display settings, so it follows any
     * setCenter.
     */
    public Roi setCrossRoi() {
        crossRoi = new PointRoi(getX(), getY());
        crossRoi.setPointType(getDisplayFilter().pointType);
        crossRoi.setSize(getDisplayFilter().pointSize);
        crossRoi.setPosition(getPosition() + 1);
        crossRoi.setStrokeColor(getDisplayFilter().accessory.color);
        crossRoi.setName(getName());
        setAccessoryRoi("cross", crossRoi);
        return crossRoi;
    }

    @Override
    public Overlay getOverlayBoundary(boolean darkBackground, boolean randomColor) {
        Display f = getDisplayFilter();
        Overlay ol = new Overlay();
        // The outline is drawn only after adjustment; a plain point shows only its two markers.
        if (adjusted) {
            addToOverlay(getRoi(), ol, f.boundary.active, darkBackground, randomColor, 0, f.rejected.color);
        }
        addToOverlay(pointRoi, ol, f.accessory.active, darkBackground, randomColor, 0, f.rejected.color);
        addToOverlay(crossRoi, ol, f.accessory.active, darkBackground, randomColor, 0, f.rejected.color);
        return ol;
    }

    /**
     * Fits a Gaussian in a square of side 2*forceRadius+1 ending at ceil(center)+forceRadius, e.g.
     * x 10.2 and radius 3 crop x 7..13. Byte, float and color data are first turned into 16-bit.
     */
    public void setSubPixelResolution(ImageProcessor ip, int fittingFunction, int maxIterations, int forceRadius, double maxStdDev) {
        // Works on a duplicate so setting the crop roi leaves the caller's processor untouched.
        ImageProcessor processor = ip.duplicate();
        int x0 = (int) (Math.ceil(getX()) - forceRadius - 1);
        int y0 = (int) (Math.ceil(getY()) - forceRadius - 1);
        processor.setRoi(x0, y0, (int) (Math.ceil(getX()) + forceRadius) - x0, (int) (Math.ceil(getY()) + forceRadius) - y0);
        ImageProcessor cropped = processor.crop();

        if (cropped instanceof ByteProcessor || cropped instanceof FloatProcessor) {
            cropped = cropped.convertToShort(false);
        } else if (cropped instanceof ColorProcessor) {
            cropped = ((ColorProcessor) cropped).getChannel(1, null).convertToShort(false);
        }

        double g[] = new SilentGaussianFit(1, fittingFunction).doGaussianFit(cropped, maxIterations);
        // The fit is used only when it returns more than four values; g[4] is compared with
        // maxStdDev, and the GAUSSIAN property is stored whether accepted or not.
        if (g.length > 4) {
            boolean accepted = g[4] <= maxStdDev;
            properties.set("GAUSSIAN", new GaussianFitValue(accepted, g));
            // Adding the crop origin and 0.5 turns crop pixel indices into image coordinates at
            // pixel centers.
            g[2] = x0 + g[2] + 0.5;
            g[3] = y0 + g[3] + 0.5;
            // The center moves only for an accepted fit within one pixel of the current center;
            // the intensity becomes g[0] and the markers are rebuilt.
            if (accepted && Geometry.getDist(getX(), getY(), g[2], g[3]) < 1) {
                setIntensity(g[0]);
                setCenter(g[2], g[3]);
                setAccessoryRoi();
            }
        }
    }

    /**
     * Upsamples the particle's bounding box tenfold, blurs it with sigma 5 (half an original
     * pixel), finds maxima with the given tolerance and keeps the one nearest the current center.
     * It is accepted only if closer than 20 upsampled pixels, i.e. 2 original pixels: with bounds
     * x 40 and center 45.3 (53 upsampled), a maximum at 57 moves x to 45.7.
     */
    public void setSubPixelResolution(ImageProcessor ip, double tolerance) {
        double resize = 10;

        ImageProcessor ipc = ip.duplicate();
        Roi r = (Roi) getRoi().clone();
        ipc.setRoi(r);
        ImageProcessor processor = ipc.crop();
        Rectangle boundsOriginal = r.getBounds();
        double w = processor.getWidth();
        double h = processor.getHeight();

        ImageProcessor processorResized = processor.resize((int) (w * resize), (int) (h * resize), true);
        processorResized.setValue(0);
        // A zero-valued frame on the outer edge lowers border pixels before blurring, so the
        // blurred intensity falls off at the crop edge.
        processorResized.drawRect(0, 0, (int) (w * resize), (int) (h * resize));
        GaussianBlur blur = new GaussianBlur();
        blur.blurGaussian(processorResized, resize / 2d, resize / 2d, 0.01);
        Polygon p = new MaximaFinder().getMaxima(processorResized, tolerance, false);
        double d = Double.MAX_VALUE;
        int index = -1;
        if (p.npoints > 0) {
            for (int i = 0; i < p.npoints; i++) {
                double dc = Geometry.getDist(
                        p.xpoints[i], p.ypoints[i], (getX() - boundsOriginal.x) * resize, (getY() - boundsOriginal.y) * resize);
                if (dc < d) {
                    d = dc;
                    index = i;
                }
            }
            if (index >= 0 && d < 2 * resize) {
                setCenter(boundsOriginal.x + ((double) p.xpoints[index]) / resize, boundsOriginal.y + ((double) p.ypoints[index]) / resize);
                setAccessoryRoi();
            }
        }
    }

    @Override
    public int getCategory(ShapeFilter f) {
        // Without a filter, or before adjustment, every maximum is category 1; with attributesMax
        // set, no shape checks run.
        if (f != null && adjusted) {
            if ((f.attributesMax)
                    || (f.area.contains(area)
                    && f.circularity.contains(circularity)
                    && (Double.isNaN(getIntensity()) || f.intensity.contains(getIntensity()))
                    && f.length.contains(length)
                    && f.width.contains(width))) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    @Override
    public void settleAssociation() {
        setAccessoryRoi();
    }

    @Override
    public boolean containsD(double x, double y, double dilate) {
        // around() is a cheap pre-check; the outline counts only when adjusted and the boundary is
        // shown, otherwise the point marker decides, and without one the result is false.
        if (around(x, y, dilate)) {
            if (adjusted && boundaryVisible) {
                if (getPolygon().contains(x, y)) {
                    return true;
                }
            }
            if (pointRoi != null) {
                return new DoublePolygon(pointRoi).contains((float) x, (float) y);
            }
        }
        return false;
    }

    @Override
    public boolean isOverlapped(DoublePolygon p) {
        // With a visible adjusted outline the test is polygon overlap; otherwise only the center
        // point has to lie inside p.
        if (adjusted && boundaryVisible && getPolygon() != null) {
            return p.overlaps(getPolygon());
        } else {
            if (p.contains(getX(), getY())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ListOfMaxima newList() {
        return new ListOfMaxima();
    }

    @Override
    public Particle toParticle(Roi r) {
        // The new Maxima gets an empty name, which the roi constructor accepts, and copies
        // calibration, parameters, slice and frame.
        Particle p = new Maxima("", r, getPosition(), getCalibration(), getParameters());
        p.setPosition(getSlice(), getFrame());
        return p;
    }

    @Override
    public ArrayList<Particle> get(ImMask m, int xb, int yb, Parameter p) {
        return ListOfMaxima.get(m, xb, yb, p);
    }

    @Override
    public ArrayList<Particle> get(ImMask mask, Parameter p) {
        return ListOfMaxima.get(mask, this, p);
    }

    @Override
    public String getTitle() {
        return "Maxima";
    }

    /**
     * Null entries are skipped; unlike the single-roi version, slice and frame are not copied.
     */
    @Override
    public ArrayList<Particle> toParticle(Roi[] roi) {
        ArrayList<Particle> particles = new ArrayList();
        for (Roi r : roi) {
            if (r != null) {
                particles.add(new Maxima("", r, getPosition(), getCalibration(), getParameters()));
            }
        }
        return particles;
    }

}
