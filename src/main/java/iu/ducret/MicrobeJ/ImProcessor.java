/*
 * Wraps one ImageJ ImageProcessor together with cached statistics, titles and object counters, and
 * collects static helpers for thresholding into binary masks, detecting background polarity, local
 * background removal, morphology, Voronoi-based separation, line profiles and straightening,
 * cropping, projection, interpolation and resizing. The processor and the statistics are
 * transient. writeObject copies the pixel array into ipPixel before default serialization, and
 * getProcessor rebuilds a processor from it on first use after reading. Global masks flow from
 * getAutoThresholdedMask through the index and name overloads of getThresholdedMask into the
 * ThresholdParameter overload, which either returns an already binary image, delegates to the
 * local-window path, or thresholds at a level found from a rescaled histogram. Statistics are
 * computed by the first getImageStatistics call and then reused; setProcessor does not clear them.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.plugin.Straightener;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.AutoThresholder;
import ij.process.Blitter;
import ij.process.ByteBlitter;
import ij.process.ByteProcessor;
import ij.process.ColorBlitter;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.FloodFiller;
import ij.process.ImageProcessor;
import ij.process.LUT;
import ij.process.ShortBlitter;
import ij.process.ShortProcessor;
import ij.process.TypeConverter;

import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Instances order by image width alone through compareTo.
 */
public class ImProcessor implements Serializable, Comparable {
    /**
     * Set by setProcessor, or rebuilt from ipPixel by getProcessor after deserialization.
     */
    public transient ImageProcessor ip;
    /**
     * Cache filled by the first successful getImageStatistics call.
     */
    public transient Statistics statistics;
    /**
     * Holds the pixel array only for serialization; it is assigned in writeObject and read back in
     * getProcessor.
     */
    private Object ipPixel;
    /**
     * Text of the processor's toString taken at setProcessor time; toString returns it even after
     * the pixels change.
     */
    private String stamp;
    /**
     * Serialized with the object, so getProcessor can size the rebuilt processor.
     */
    public int width;
    public int height;
    /**
     * Codes for isDarkBackground(ImageProcessor, int); a Property without BACKGROUND defaults to
     * 2, which is AUTO_BACKGROUND.
     */
    public static final int DARK_BACKGROUND = 0;
    public static final int LIGHT_BACKGROUND = 1;
    public static final int AUTO_BACKGROUND = 2;
    private String shortTitle;
    private String longTitle;
    /**
     * Exact names tested by getLocalAutoThresholdedMask and isAutoLocal, and appended to the list
     * from getThresholdMethods.
     */
    public static final String[] AUTO_LOCAL = { "Local MidGrey", "Local Bernsen", "Local Mean", "Local Median", "Local Niblack" };
    /**
     * Positions match the crop mode numbers: index 0 makes crop return its input, and indices 1 to
     * 5 select default, max, min, average and median.
     */
    public static final String[] CROP_MODE = { "*none*", "Default", "Max", "Min", "Mean", "Median" };
    public int count[];
    /**
     * Running counters cleared together by resetCount.
     */
    public int cTotal = 0, cAccepted = 0, cRefused = 0;
    public double cArea = 0;
    public ij.gui.Overlay cOverlay;
    public String name;

    public ImProcessor(ImageProcessor ip) {
        setProcessor(ip);
    }

    /**
     * A null processor is accepted and gives an empty stamp and zero width and height. Titles are
     * reset here, but statistics and ipPixel keep their previous values.
     */
    final public void setProcessor(ImageProcessor ip) {
        this.ip = ip;
        stamp = (this.ip != null) ? this.ip.toString() : "";
        width = (this.ip != null) ? this.ip.getWidth() : 0;
        height = (this.ip != null) ? this.ip.getHeight() : 0;
        shortTitle = longTitle = "";
    }

    /**
     * Returns ip as is in every case except ip null with ipPixel set, which only occurs after
     * deserialization.
     */
    public ImageProcessor getProcessor() {
        // Lazy rebuild after deserialization: short, byte, float and int (RGB) pixel arrays are
        // handled, so any other array type leaves ip null and the setPixels call fails.
        if (ip == null && ipPixel != null) {
            if (ipPixel instanceof short[])
                ip = new ShortProcessor(width, height);
            else if (ipPixel instanceof byte[])
                ip = new ByteProcessor(width, height);
            else if (ipPixel instanceof float[])
                ip = new FloatProcessor(width, height);
            else if (ipPixel instanceof int[])
                ip = new ColorProcessor(width, height);
            // The array from the stream must hold width*height elements for the rebuilt processor
            // to be consistent.
            ip.setPixels(ipPixel);
        }
        return ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The new wrapper shares the same ImageProcessor instance, so pixel edits through either
     * wrapper show in both; titles, name, statistics and counters are not carried over.
     */
    public ImProcessor duplicate() {
        return new ImProcessor(getProcessor());
    }

    public Statistics getImageStatistics() {
        return getImageStatistics(null);
    }

    /**
     * Once cached, the statistics come back whatever protectedRoi is passed later. With no
     * processor, a fresh empty Statistics is returned without being cached.
     */
    public Statistics getImageStatistics(ImageProcessor protectedRoi) {
        if (statistics != null)
            return statistics;
        else if (getProcessor() != null) {
            statistics = ImStatistics.getStatistics(getProcessor(), protectedRoi);
            return statistics;
        }
        return new Statistics();
    }

    public void show() {
        show("");
    }

    /**
     * Shows the wrapped processor itself, unlike the static overloads, which show a duplicate.
     */
    public void show(String title) {
        if (getProcessor() != null)
            (new ImagePlus(title, getProcessor())).show();
    }

    /**
     * Shows a duplicate, so edits made in the window leave the caller's processor unchanged.
     */
    public static void show(String title, ImageProcessor ip) {
        if (ip != null)
            (new ImagePlus(title, ip.duplicate())).show();
    }

    public static void show(String title, ImageProcessor ip, Roi roi) {
        if (ip != null) {
            ImagePlus imp = new ImagePlus(title, ip.duplicate());
            imp.show();
            // The ROI is cloned and applied only after the window is shown.
            if (roi != null)
                imp.setRoi((Roi) roi.clone());
        }
    }

    public static void show(String title, ImageProcessor ip, ij.gui.Overlay overlay) {
        if (ip != null) {
            ImagePlus imp = new ImagePlus(title, ip.duplicate());
            imp.show();
            // The overlay is attached as given, without a copy.
            if (overlay != null)
                imp.setOverlay(overlay);
        }
    }

    /**
     * Builds a throwaway ImagePlus titled "t" only to get an AWT image of the pixels.
     */
    public Image getImage() {
        return new ImagePlus("t", getProcessor()).getImage();
    }

    public boolean isDarkBackground() {
        return isDarkBackground(getProcessor(), getImageStatistics());
    }

    public static boolean isDarkBackground(ImageProcessor ip) {
        return isDarkBackground(ip, ip != null ? ImStatistics.getStatistics(ip) : null);
    }

    /**
     * Estimates polarity by comparing ImageJ's auto-threshold with the mode and mean. A threshold
     * above either one means dark background. With mode 30, mean 45 and threshold 90 the result is
     * dark; with threshold 20 it is light. A null processor or null statistics gives false.
     */
    public static boolean isDarkBackground(ImageProcessor ip, Statistics statistics) {
        if (ip == null || statistics == null)
            return false;
        final int SZ = 10;
        // Skips a 10-pixel frame to keep edge artifacts out of the threshold. The size test makes
        // the region at least 1 pixel wide, for example width 21 gives a width of 1.
        if (ip.getWidth() > 20 && ip.getHeight() > 20)
            ip.setRoi(SZ, SZ, ip.getWidth() - 2 * SZ, ip.getHeight() - 2 * SZ);
        double bestThreshold = ip.getAutoThreshold();
        // Clears the ROI after measuring, which also drops any ROI the caller had set on ip.
        ip.setRoi((Roi) null);

        return bestThreshold > statistics.dmode || bestThreshold > statistics.mean;
    }

    public boolean isDarkBackground(Property property) {
        return isDarkBackground(getProcessor(), property);
    }

    public static boolean isDarkBackground(ImageProcessor ip, Property property) {
        return isDarkBackground(ip, property.getI("BACKGROUND", 2));
    }

    /**
     * Only 0 means dark and 2 triggers detection; every other value, including 1, counts as light.
     */
    public static boolean isDarkBackground(ImageProcessor ip, int background) {
        return background == AUTO_BACKGROUND ? isDarkBackground(ip) : background == DARK_BACKGROUND;
    }

    /**
     * Uses the first threshold method, radius 0 and an auto-detected background.
     */
    public ImProcessor getAutoThresholdedMask() {
        return getAutoThresholdedMask(0, 0, isDarkBackground());
    }

    public ImProcessor getAutoThresholdedMask(boolean dark) {
        return getAutoThresholdedMask(0, 0, dark);
    }

    public ImProcessor getAutoThresholdedMask(int methodIndex, int radius) {
        return getAutoThresholdedMask(methodIndex, radius, isDarkBackground());
    }

    public ImProcessor getAutoThresholdedMask(int methodIndex, int radius, String treatment) {
        return getAutoThresholdedMask(methodIndex, radius, isDarkBackground(), treatment);
    }

    public ImProcessor getAutoThresholdedMask(int methodIndex, int radius, boolean dark) {
        return getAutoThresholdedMask(methodIndex, radius, dark, "");
    }

    public ImProcessor getAutoThresholdedMask(int methodIndex, int radius, boolean dark, String treatment) {
        return getAutoThresholdedMask(getProcessor(), methodIndex, radius, dark, treatment);
    }

    /**
     * Replaces the wrapped processor with the mask; statistics cached from the previous image stay
     * in place.
     */
    public void setAutoThresholdedMask(int methodIndex, int radius, boolean dark, String treatment) {
        setProcessor(getThresholdedMask(getProcessor(), methodIndex, radius, dark, treatment));
    }

    public static ImProcessor getAutoThresholdedMask(ImageProcessor ip, int methodIndex, int radius, boolean dark, String treatment) {
        return new ImProcessor(getThresholdedMask(ip, methodIndex, radius, dark, treatment));
    }

    /**
     * An index outside the list falls back to methods[0], the first AutoThresholder method.
     */
    public static ImageProcessor getThresholdedMask(ImageProcessor ip, int methodIndex, int radius, boolean dark, String treatment) {
        String[] methods = getThresholdMethods();
        String method = (methodIndex >= 0 && methodIndex < methods.length ? methods[methodIndex] : methods[0]);
        return getThresholdedMask(ip, method, radius, dark, treatment);
    }

    public static ImageProcessor getThresholdedMask(ImageProcessor ip, String method, int radius, boolean dark, String treatment) {
        return getThresholdedMask(ip, new ThresholdParameter(method, radius, dark, treatment));
    }

    public static ImageProcessor getThresholdedMask(ImageProcessor ip, ThresholdParameter parameters) {
        return getThresholdedMask(ip, parameters, true);
    }

    public static ImageProcessor getThresholdedMask(ImageProcessor ip, ThresholdParameter parameters, boolean treat) {
        // Float images are scaled to 16-bit and other types are duplicated, so the caller's
        // processor is never modified.
        ImageProcessor ipTemp = (ip instanceof FloatProcessor) ? ip.convertToShort(true) : ip.duplicate();
        if (treat && parameters.isTreatmentActive())
            ipTemp = applyTreatment(ipTemp, parameters.treatment);

        String method = parameters.method;

        // An already binary 8-bit image, possibly after treatment, is returned without
        // thresholding or median filtering.
        if (ipTemp instanceof ByteProcessor && ((ByteProcessor) ipTemp).isBinary())
            return ipTemp;

        // The local path casts the pixels to short[], so the image is converted to 16-bit here.
        if (parameters.autoLocal)
            return ImProcessor.getLocalAutoThresholdedMask(ipTemp.convertToShort(false), parameters.method, parameters.localRadius, parameters.darkBackground,
                    parameters.localParameter1, parameters.localParameter2);

        // For a "Local X" name that is not an auto-local method, the local background is
        // subtracted and the plain method X is used. "Local Default" becomes "Default", and radius
        // 0 or less falls back to 40.
        if (method.startsWith("Local")) {
            method = method.replace("Local ", "");
            ipTemp = removeLocalBackground(ipTemp, parameters.localRadius > 0 ? parameters.localRadius : 40, parameters.darkBackground);
        }

        int threshold;
        // A histogram supplied in the parameters takes precedence over the image's own histogram.
        if (parameters.histogram != null)
            threshold = getThreshold(parameters.histogram, method, parameters.outliersFactor, parameters.darkBackground);
        else
            threshold = getThreshold(ipTemp, method, parameters.outliersFactor, parameters.darkBackground);

        // The offset shifts the computed level, so a positive offset keeps fewer pixels as
        // foreground.
        ipTemp.threshold(threshold + parameters.offset);
        // Converted without scaling, so the thresholded values stay as they are.
        ipTemp = ipTemp.convertToByte(false);
        // With a light background the objects are below the threshold, so inverting makes them the
        // foreground in either case.
        if (!parameters.darkBackground)
            ipTemp.invert();
        ipTemp.invertLut();

        (new RankFilters()).rank(ipTemp, 1, RankFilters.MEDIAN);
        return ipTemp;
    }

    public static int getThreshold(ImageProcessor ip, String method, boolean removeOutliers) {
        return getThreshold(ip, method, 2, removeOutliers);
    }

    /**
     * Float images are scaled to 16-bit first, matching the conversion in getThresholdedMask, so
     * the returned level is in the same units as the mask path.
     */
    public static int getThreshold(ImageProcessor ip, String method, double outliersFactor, boolean removeOutliers) {
        int[] histogram = (ip instanceof FloatProcessor) ? ip.convertToShort(true).getHistogram() : ip.getHistogram();
        return getThreshold(histogram, method, outliersFactor, removeOutliers);
    }

    public static int getThreshold(int[] h, String method, boolean removeOutliers) {
        return getThreshold(h, method, 2, removeOutliers);
    }

    /**
     * Trims the histogram, keeps the occupied range from min up to but not including max, rebins
     * it to 256 bins, and maps the AutoThresholder bin back linearly. With min 100, max 1100 and
     * bin 128, the result is 100 + 128/255*1000 = 601. The method must be an
     * AutoThresholder.Method name, otherwise valueOf throws.
     */
    public static int getThreshold(int[] h, String method, double outliersFactor, boolean removeOutliers) {
        // Zero or a negative factor is replaced by the default of 2.
        if (outliersFactor <= 0)
            outliersFactor = 2; // default value
        h = Geometry.removeOutliers(h, outliersFactor, removeOutliers);
        int min = Geometry.getHistoMinIndex(h);
        int max = Geometry.getHistoMaxIndex(h);
        h = Geometry.getHisto(Arrays.copyOfRange(h, min, max), 256);
        return (int) (min + (new AutoThresholder()).getThreshold(AutoThresholder.Method.valueOf(method), h) / 255.0 * (max - min));
    }

    /**
     * The order is fixed: AutoThresholder names, then "Local Default", the AUTO_LOCAL names, "ROI
     * Manager" and "Manual". Callers that store a method by index depend on this order.
     */
    public static String[] getThresholdMethods() {
        ArrayList<String> methods = new ArrayList<String>(Arrays.asList(AutoThresholder.getMethods()));
        methods.add("Local Default");
        methods.addAll(Arrays.asList(AUTO_LOCAL));
        methods.add("ROI Manager");
        methods.add("Manual");
        return methods.toArray(new String[0]);
    }

    /**
     * Maps the index of a "Local X" entry to the index of X in the same list, returning 0 when X
     * is absent. Any other index is returned unchanged. i must be within the list.
     */
    public static int getNotLocalThresholdMethod(int i) {
        String[] methods = getThresholdMethods();
        if (methods[i].contains("Local ")) {
            String nonRoi = methods[i].replace("Local ", "");
            for (i = 0; i < methods.length; i++)
                if (methods[i].equals(nonRoi))
                    return i;
            return 0;
        }
        return i;
    }

    /**
     * Strips "Local " and returns the name if it is a plain AutoThresholder method, otherwise
     * "Default".
     */
    public static String getDefaultMethod(String method) {
        String[] methods = AutoThresholder.getMethods();
        if (method.contains("Local "))
            method = method.replace("Local ", "");
        for (String m : methods)
            if (m.equals(method))
                return method;
        return "Default";
    }

    /**
     * The pixels must be 16-bit, because each branch casts to short[]. Each branch compares a
     * pixel with a statistic of its neighbourhood, taken from a rank filter of the given radius,
     * and writes 255 or 0. An unrecognized method name returns an all-zero mask.
     */
    public static ImageProcessor getLocalAutoThresholdedMask(ImageProcessor ip, String method, int radius, boolean dark, double params1,
            double params2) {
        RankFilters filters = new RankFilters();
        short[] pixels = (short[]) ip.getPixels();

        byte[] mask = new byte[pixels.length];

        if ("Local MidGrey".equals(method)) {
            ImageProcessor ipMax = ip.duplicate();
            ImageProcessor ipMin = ip.duplicate();
            filters.rank(ipMax, radius, RankFilters.MAX);
            filters.rank(ipMin, radius, RankFilters.MIN);
            short[] pMax = (short[]) ipMax.getPixels();
            short[] pMin = (short[]) ipMin.getPixels();
            for (int i = 0; i < mask.length; i++)
                mask[i] = (byte) (pixels[i] > ((pMax[i] + pMin[i]) / (2) - params1) ? 255 : 0);
        }
        else if ("Local Bernsen".equals(method)) {
            // Global max and min are used only for low-contrast neighbourhoods.
            short max = (short) ip.getMax();
            short min = (short) ip.getMin();
            ImageProcessor ipMax = ip.duplicate();
            ImageProcessor ipMin = ip.duplicate();
            filters.rank(ipMax, radius, RankFilters.MAX);
            filters.rank(ipMin, radius, RankFilters.MIN);
            short[] pMax = (short[]) ipMax.getPixels();
            short[] pMin = (short[]) ipMin.getPixels();
            for (int i = 0; i < mask.length; i++) {
                // params1 acts as the contrast limit. With neighbourhood max 120 and min 110 the
                // contrast of 10 is below a limit of 15, so the local mid-grey of 115 is compared
                // with the global mid-grey instead of the pixel.
                if (pMax[i] - pMin[i] < params1)
                    mask[i] = (byte) ((pMax[i] + pMin[i]) / (2) >= ((max + min) / (2)) ? 255 : 0);
                else
                    mask[i] = (byte) (pixels[i] >= ((pMax[i] + pMin[i]) / (2)) ? 255 : 0);
            }
        }
        else if ("Local Mean".equals(method)) {
            ImageProcessor ipMean = ip.duplicate();
            filters.rank(ipMean, radius, RankFilters.MEAN);
            short[] pMean = (short[]) ipMean.getPixels();
            for (int i = 0; i < mask.length; i++)
                mask[i] = (byte) (pixels[i] > (pMean[i] - params1) ? 255 : 0);
        }
        else if ("Local Median".equals(method)) {
            ImageProcessor ipMed = ip.duplicate();
            filters.rank(ipMed, radius, RankFilters.MEDIAN);
            short[] pMed = (short[]) ipMed.getPixels();
            for (int i = 0; i < mask.length; i++)
                mask[i] = (byte) (pixels[i] > (pMed[i] - params1) ? 255 : 0);
        }
        else if ("Local Niblack".equals(method)) {
            ImageProcessor ipVariance = ip.duplicate();
            filters.rank(ipVariance, radius, RankFilters.VARIANCE);
            short[] pVariance = (short[]) ipVariance.getPixels();
            ImageProcessor ipMean = ip.duplicate();
            filters.rank(ipMean, radius, RankFilters.MEAN);
            short[] pMean = (short[]) ipMean.getPixels();
            for (int i = 0; i < mask.length; i++)
                mask[i] = (byte) (pixels[i] > pMean[i] + params1 * Math.sqrt(pVariance[i]) - params2 ? 255 : 0);
        }
        return new ByteProcessor(ip.getWidth(), ip.getHeight(), mask);
    }

    /**
     * Combines a global AutoThresholder mask, widened by dilation, with a local mid-grey test in
     * which dark pixels are foreground. The two masks are XOR-combined by applyMask and enclosed
     * holes are filled. The input must be 16-bit for the short[] casts.
     */
    public static ImageProcessor getLocalAutoThresholdedMask2(ImageProcessor ip, int methodIndex, int radius, boolean dark) {
        String[] methods = AutoThresholder.getMethods();
        // Indexes the plain AutoThresholder list here, not the extended list from
        // getThresholdMethods.
        String method = (methodIndex >= 0 && methodIndex < methods.length ? methods[methodIndex] : methods[0]);

        int w = ip.getWidth();
        int h = ip.getHeight();

        ImageProcessor ipMax = ip.duplicate();
        ImageProcessor ipMin = ip.duplicate();

        ImageProcessor ipBin = ip.duplicate();
        ipBin.setAutoThreshold(AutoThresholder.Method.valueOf(method), false);
        // Binarizes at the upper end of the auto-threshold range.
        ipBin.threshold((int) ipBin.getMaxThreshold());
        ipBin = ipBin.convertToByte(false);

        if (!dark)
            ipBin.invert();

        RankFilters filters = new RankFilters();
        filters.rank(ipMax, radius, RankFilters.MAX);
        filters.rank(ipMin, radius, RankFilters.MIN);

        GaussianBlur gaussianBlur = new GaussianBlur();
        // Smooths the min and max envelopes with a sigma of radius/2 using integer division, so
        // radius 1 gives sigma 0.
        gaussianBlur.blurGaussian(ipMax, radius / 2, radius / 2, 0.01);
        gaussianBlur.blurGaussian(ipMin, radius / 2, radius / 2, 0.01);

        // Widens the global mask by a max filter of 1.5 times the radius, for example 15 for
        // radius 10.
        dilate(ipBin, (int) (1.5 * radius));

        double coef = 0.5;
        short[] pixels = (short[]) ip.getPixels();
        short[] pMax = (short[]) ipMax.getPixels();
        short[] pMin = (short[]) ipMin.getPixels();

        byte[] mask = new byte[pixels.length];
        for (int i = 0; i < mask.length; i++)
            mask[i] = (byte) (pixels[i] < ((pMax[i] + pMin[i]) * coef) ? 255 : 0);

        ImageProcessor ipLocalBin = new ByteProcessor(w, h, mask);
        ImageProcessor ipLocalBinMasked = applyMask(ipBin, ipLocalBin);
        ipLocalBinMasked.invertLut();
        // Border-connected 0 pixels stay 0 and enclosed 0 pixels become 255.
        fillHoles(ipLocalBinMasked, 255, 0);
        return ipLocalBinMasked;
    }

    /**
     * Estimates the background as a mean filter followed by a Gaussian blur of sigma radius/2. On
     * a dark background it subtracts the background from the image; on a light background it
     * subtracts the image from the background and inverts the result. The input is never modified.
     */
    public static ImageProcessor removeLocalBackground(ImageProcessor ip, int radius, boolean dark) {
        ImageProcessor ipInit = ip.duplicate();
        ImageProcessor ipMean = ipInit.duplicate();
        (new RankFilters()).rank(ipMean, radius, RankFilters.MEAN);
        (new GaussianBlur()).blurGaussian(ipMean, radius / 2, radius / 2, 0.01);
        ImageProcessor ip1 = dark ? ipInit : ipMean;
        ImageProcessor ip2 = dark ? ipMean : ipInit;
        Blitter blitter = null;
        if (ip1 instanceof ShortProcessor)
            blitter = new ShortBlitter((ShortProcessor) ip1);
        else if (ip1 instanceof ByteProcessor)
            blitter = new ByteBlitter((ByteProcessor) ip1);
        else if (ip1 instanceof FloatProcessor)
            blitter = new FloatBlitter((FloatProcessor) ip1);
        else if (ip1 instanceof ColorProcessor)
            blitter = new ColorBlitter((ColorProcessor) ip1);
        // Processor types without a matching blitter get the unchanged duplicate back.
        if (blitter != null) {
            blitter.copyBits(ip2, 0, 0, Blitter.SUBTRACT);
            // Restores the light-background polarity, so the later threshold and inversion in
            // getThresholdedMask still see objects darker than the background.
            if (!dark)
                ip1.invert();
            ipInit = ip1;
        }
        return ipInit;
    }

    public static ImageProcessor applyTreatment(ImageProcessor ip, String treatment) {
        return applyTreatment(ip, null, treatment);
    }

    /**
     * An empty treatment returns the input processor itself, not a copy, and the treatment must
     * not be null. Otherwise the treatment runs on a duplicate inside a temporary ImagePlus that
     * holds a clone of the ROI, and that image's processor is returned.
     */
    public static ImageProcessor applyTreatment(ImageProcessor ip, Roi roi, String treatment) {
        if (treatment.length() > 0) {
            ImagePlus iTemp = new ImagePlus("temp", ip.duplicate());
            if (roi != null)
                iTemp.setRoi((Roi) roi.clone());
            ImPlus.applyTreatment(iTemp, treatment);
            ip = iTemp.getProcessor();
            iTemp.flush();

        }
        return ip;
    }

    /**
     * In-place dilation as a max rank filter of radius n; erode below is the min counterpart.
     */
    public static void dilate(ImageProcessor ip, int n) {
        (new RankFilters()).rank(ip, n, RankFilters.MAX);
    }

    public static void erode(ImageProcessor ip, int n) {
        (new RankFilters()).rank(ip, n, RankFilters.MIN);
    }

    /**
     * Performs n passes of a radius-1 max filter, each followed by an XOR with ipMask, so the
     * result after every pass depends on the mask.
     */
    public static void dilate(ImageProcessor ip, ImageProcessor ipMask, int n) {
        RankFilters filters = new RankFilters();
        for (int i = 0; i < n; i++) {
            filters.rank(ip, 1, RankFilters.MAX);
            ip.copyBits(ipMask, 0, 0, Blitter.XOR);
        }
    }

    /**
     * Works on a duplicate of ip. When the Voronoi image has separator lines, the pruned lines are
     * subtracted to split touching objects. A uniform Voronoi image, which has no separators,
     * gives a dilate then erode instead.
     */
    public static ImageProcessor applyVoronoi(ImageProcessor ip, ImageProcessor ipMask) {
        ImageProcessor ipMasked = ip.duplicate();
        ImageProcessor voronoi = getVoronoi(ipMask);
        if (voronoi.getMin() != voronoi.getMax())
            ipMasked.copyBits(removeNonCrossingSeparator(ip, voronoi), 0, 0, Blitter.SUBTRACT);
        else {
            ipMasked.dilate();
            ipMasked.erode();
        }
        return ipMasked;
    }

    /**
     * Labels a working image: 255 for separator pixels inside objects, 0 for other object pixels
     * and 125 outside objects. One scan then trims separator branches whose tips do not reach the
     * outside, so only separators that fully cross an object remain.
     */
    public static ByteProcessor removeNonCrossingSeparator(ImageProcessor ip, ImageProcessor voronoi) {
        int w = ip.getWidth();
        int h = ip.getHeight();
        ByteProcessor bp = new ByteProcessor(w, h);
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++)
                if (ip.get(i, j) > 0)
                    bp.set(i, j, voronoi.get(i, j) > 0 ? 255 : 0);
                else
                    bp.set(i, j, 125);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (bp.getPixel(i, j) == 255) {
                    // bp -> 2D array[X][Y] : X = width, Y = height
                    int nWhite = Bone.countPixelAround(bp, i, j, 255);
                    // A tip has exactly one separator neighbour and no outside neighbour, which is
                    // the same test as isInside.
                    if (nWhite == 1 && Bone.countPixelAround(bp, i, j, 125) == 0) {
                        // tip of a branch: erase it pixel by pixel
                        eraseTip(bp, i, j);
                    }
                    else if (nWhite == 0) { // isolated pixel
                        bp.set(i, j, 0);
                    }
                }
            }
        }
        // for the moment, there is a grey area, should it be fill with white or not ?
        bp.threshold(254);
        bp.invertLut();
        return bp;
    }

    /**
     * Follows a branch from its tip, zeroing each pixel while the current pixel has exactly one
     * remaining 255 neighbour. It returns true when it reaches a junction or a dead end.
     */
    public static boolean eraseTip(ByteProcessor bp, int i, int j) {
        Polygon p;
        do {
            bp.set(i, j, 0);
            p = Bone.getPolygonAround(bp, i, j, 255);
            if (p.npoints != 1)
                return true;
            i = p.xpoints[0];
            j = p.ypoints[0];
        }
        while (p.npoints == 1);
        return false;
    }

    /**
     * Counts the 8 neighbours. Out-of-image neighbours read as 0 through getPixel, so border
     * pixels are handled without bounds checks.
     */
    public static boolean isInside(ImageProcessor bin, int i, int j) {
        int n255 = 0, n125 = 0;
        for (int ii = -1; ii <= 1; ii++)
            for (int jj = -1; jj <= 1; jj++)
                if (i + ii != i || j + jj != j) {
                    int bp = bin.getPixel(i + ii, j + jj);
                    if (bp == 255)
                        n255++;
                    if (bp == 125)
                        n125++;
                }
        return (n255 == 1 && n125 == 0);
    }

    /**
     * XORs ip onto a copy of the mask at the origin; neither input is modified.
     */
    public static ImageProcessor applyMask(ImageProcessor ip, ImageProcessor ipMask) {
        ImageProcessor ipBin = ipMask.duplicate();
        ipBin.copyBits(ip, 0, 0, Blitter.XOR);
        return ipBin;
    }

    /**
     * Dilates a copy of the mask by one step before the XOR with ip.
     */
    public static ImageProcessor dilateAndMask(ImageProcessor ip, ImageProcessor ipMask) {
        ImageProcessor ipDilatedMask = ipMask.duplicate();
        ipDilatedMask.dilate();
        return applyMask(ip, ipDilatedMask);
    }

    /**
     * Segments a copy of the mask, then inverts both the pixels and the LUT of the result.
     */
    public static ImageProcessor getVoronoi(ImageProcessor ipMask) {
        ImageProcessor ipSegH = Voronoi.getSegmentation(ipMask.duplicate());
        ipSegH.invert();
        ipSegH.invertLut();
        return ipSegH;
    }

    public String toString() {
        return stamp;
    }

    /**
     * Returns null when there is no processor, for example a deserialized object whose pixel array
     * was null.
     */
    public ImageProcessor getImageProfile(Roi roi, int mode) {
        ImageProcessor ipi = getProcessor();
        return ipi != null ? getImageProfile(ipi, roi, mode) : null;
    }

    /**
     * For polylines, bandWidth extends the line at its ends by that amount through getRoiOffset
     * before profiling.
     */
    public static ImageProcessor getImageProfile(ImageProcessor ipi, Roi roi, int mode, int bandWidth) {
        return getImageProfile(ipi, getRoiOffset(roi, bandWidth), mode);
    }

    /**
     * A polyline is straightened into a strip mode pixels wide; any other ROI is cropped to its
     * bounds. The result is converted back to the source type without scaling, and float sources
     * are left as they are. The source LUT is reapplied.
     */
    public static ImageProcessor getImageProfile(ImageProcessor ipi, Roi roi, int mode) {
        if (roi == null || ipi == null)
            return null;

        ipi = ipi.duplicate();
        LUT cm = ipi.getLut(); // restored on the result

        ImageProcessor ipRet;
        if (roi.getType() == Roi.POLYLINE) {
            ImagePlus iTemp = new ImagePlus("", ipi);
            iTemp.setRoi(roi);
            ipRet = (new Straightener()).straighten(iTemp, roi, mode);
            iTemp.close();
            iTemp.flush();
        }
        else {
            ipi.setRoi(roi);
            ipRet = ipi.crop();
        }

        if (ipRet != null) {
            TypeConverter tc = new TypeConverter(ipRet, false);
            // convert back to the type of the source processor
            if (ipi instanceof ShortProcessor)
                ipRet = tc.convertToShort();
            else if (ipi instanceof ByteProcessor)
                ipRet = tc.convertToByte();
            else if (ipi instanceof ColorProcessor)
                ipRet = tc.convertToRGB();
        }
        else
            ipRet = getNewProcessor(ipi, 1, mode);
        ipRet.setLut(cm);
        return ipRet;
    }

    /**
     * Builds a float image mode rows high, each row repeating the profile, with NaN samples left
     * at 0. It is then resampled bilinearly to the requested width. A 50-point profile with width
     * 100 and mode 3 becomes 50x3 and then 100x3.
     */
    public static ImageProcessor getImageProfil(double[] p, int width, int mode) {
        ImageProcessor ipProfil = new FloatProcessor(p.length, mode);
        for (int i = 0; i < p.length; i++)
            for (int j = 0; j < mode; j++)
                if (!Double.isNaN(p[i]))
                    ipProfil.putPixelValue(i, j, p[i]);
        if (p.length != width) {
            ipProfil.setInterpolationMethod(ImageProcessor.BILINEAR);
            return ipProfil.resize(width, mode);
        }
        return ipProfil;
    }

    public static double[] getProfil(Roi roi, ImageProcessor ip) {
        return getProfil(roi, ip, 1);
    }

    public static double[] getProfil(Roi roi, ImageProcessor ip, double bandWidth) {
        // Wraps the processor in a temporary ImagePlus so ProfilePlot can be used.
        ImagePlus iTemp = new ImagePlus("", ip);
        double[] p = getProfil(roi, iTemp, bandWidth);
        iTemp.flush();
        return p;
    }

    public static double[] getProfil(Roi roi, ImagePlus ipi) {
        return getProfil(roi, ipi, 1);
    }

    /**
     * Only PolygonRoi is profiled, and a clone is used so the caller's ROI is untouched. Any other
     * ROI, or fewer than 2 coordinates after fitting, gives an empty array.
     */
    public static double[] getProfil(Roi roi, ImagePlus ipi, double bandWidth) {
        if (roi instanceof PolygonRoi) {
            PolygonRoi roiPolygon = (PolygonRoi) roi.clone();
            // Keeps an existing spline only when its length is close to the coordinate count.
            // Length 100 with 120 coordinates gives |1 - 0.83| = 0.17, below 0.5, so no refit is
            // done.
            if (!roiPolygon.isSplineFit() || !(Math.abs(1 - roiPolygon.getLength() / roiPolygon.getNCoordinates()) < 0.5))
                roiPolygon.fitSplineForStraightening();
            if (roiPolygon.getNCoordinates() >= 2) {
                roiPolygon.setStrokeWidth(bandWidth);
                // The ROI on ipi is replaced for profiling and deleted afterwards, so any earlier
                // ROI on that image is lost.
                ipi.setRoi(roiPolygon);
                ProfilePlot profile = new ProfilePlot(ipi, false);
                double[] p = profile.getProfile();
                ipi.deleteRoi();
                return p;
            }
        }
        return new double[0];
    }

    /**
     * Always works on a clone. Only polylines with a nonzero offset are extended, and position 0
     * detaches the ROI from any single slice.
     */
    public static Roi getRoiOffset(Roi roi, int offset) {
        roi = (Roi) roi.clone();
        if (roi.getType() == Roi.POLYLINE) {
            if (offset != 0) {
                DoublePolygon polygon = new DoublePolygon(roi);
                polygon.extend(offset);
                roi = polygon.getRoi();
            }
        }
        roi.setPosition(0);
        return roi;
    }

    public static ImageProcessor straightenLine(DoublePolygon d, ImageProcessor ip, int mode) {
        return straightenLine(d, ip, mode, null);
    }

    /** Returns a straightened image of a line selection. */
    public static ImageProcessor straightenLine(DoublePolygon d, ImageProcessor ip, int mode, DoublePolygon p) {
        // The output has one column per point and mode samples across the line; fewer than 2
        // points returns null.
        int n = d.npoints;
        if (n < 2)
            return null;
        ImageProcessor ip2 = new FloatProcessor(n, mode);
        int width = ip.getWidth();
        int height = ip.getHeight();
        // A virtual point mirrored before the first point gives the first point a direction: x0 -
        // (x1 - x0).
        double xbase = d.xpoints[0] - (d.xpoints[1] - d.xpoints[0]);
        double ybase = d.ypoints[0] - (d.ypoints[1] - d.ypoints[0]);
        double xp = xbase;
        double yp = ybase;
        // This value is overwritten by the first loop iteration, which also writes column 0 of row
        // 0.
        if (mode == 1)
            ip2.putPixelValue(0, 0, getInterpolatedPixel(xp, yp, ip, width, height));
        double d1, dx, dy;
        for (int i = 0; i < n; i++) {
            xbase = xp;
            ybase = yp;
            xp = d.xpoints[i];
            yp = d.ypoints[i];
            if (mode == 1) {
                ip2.putPixelValue(i, 0, getInterpolatedPixel(xp, yp, ip, width, height));
            }
            else {
                dx = xp - xbase;
                dy = ybase - yp;
                // Coincident consecutive points give d1 = 0, which makes dx and dy NaN in the next
                // two steps.
                d1 = (float) Math.sqrt(dx * dx + dy * dy);
                dx /= d1;
                dy /= d1;
                // Starts half the width back along the normal and steps one pixel across. For a
                // horizontal segment (dx 1, dy 0) with mode 5, samples run from yp - 2.5 to yp +
                // 1.5 at x = xp.
                double xstart = xp - dy * mode / 2.0;
                double ystart = yp - dx * mode / 2.0;
                int j = 0;
                int count = mode;
                do {
                    // When a boundary polygon is given, samples outside it are stored as NaN.
                    if (p != null) {
                        if (p.contains(xstart, ystart)) {
                            ip2.putPixelValue(i, j++, getInterpolatedPixel(xstart, ystart, ip, width, height));
                        }
                        else
                            ip2.putPixelValue(i, j++, Double.NaN);
                    }
                    else
                        ip2.putPixelValue(i, j++, getInterpolatedPixel(xstart, ystart, ip, width, height));
                    xstart += dy;
                    ystart += dx;
                }
                while (--count > 0);
            }
        }
        return ip2;
    }

    public boolean isBinary() {
        return (getProcessor() instanceof ByteProcessor && ((ByteProcessor) getProcessor()).isBinary());
    }

    public static boolean isBinary(ImageProcessor ip) {
        return (ip instanceof ByteProcessor && ((ByteProcessor) ip).isBinary());
    }

    public void setTitle(String title) {
        // Both titles are reset to empty by setProcessor.
        this.shortTitle = title;
    }

    public String getTitle() {
        return shortTitle;
    }

    public void setMetaData(String title) {
        this.longTitle = title;
    }

    public String getMetaData() {
        return longTitle;
    }

    public Roi[] getRois() {
        return getRois(1);
    }

    /**
     * Contours traced from the processor's pixels and scaled by d, where 1 keeps the coordinates.
     */
    public Roi[] getRois(double d) {
        return ListOfRoi.scale(ListOfRoi.getContourRoi(getProcessor()), d);
    }

    public Roi[] getRoisFromMask() {
        return getRoisFromMask(1);
    }

    public Roi[] getRoisFromMask(double d) {
        ImageProcessor ipi = getProcessor();
        // Uses the processor's current ROI mask rather than its pixels.
        return ListOfRoi.scale(ipi != null ? ListOfRoi.getContourRoi(ipi.getMask()) : new ContourRoi[0], d);
    }

    /**
     * Byte and float types are matched; every other type, including RGB, gets a 16-bit processor.
     */
    public static ImageProcessor getNewProcessor(ImageProcessor ip, int width, int height) {
        if (ip instanceof ByteProcessor)
            return new ByteProcessor(width, height);
        else if (ip instanceof FloatProcessor)
            return new FloatProcessor(width, height);
        return new ShortProcessor(width, height);
    }

    // mode = 1; default
    // mode = 2; max
    // mode = 3; min
    // mode = 4; Average
    // mode = 5; Median
    public static ImageProcessor crop(ImageProcessor ipi, int mode, int defaultMode, int h) {
        // Mode 0 or below returns the input itself.
        if (mode <= 0)
            return ipi;
        int hIni = ipi.getHeight();
        int wIni = ipi.getWidth();
        LUT cm = ipi.getLut();
        // The default height is capped at the image height, so a request of 30 on a 21-row image
        // gives 21.
        int defaultModeMin = Math.min(defaultMode, hIni);
        if (defaultModeMin <= 0)
            return ipi;
        // Mode 1 outputs defaultModeMin rows. Other modes output h rows filled with one value per
        // column.
        h = mode == 1 ? defaultModeMin : h;
        ImageProcessor ipMax = getNewProcessor(ipi, wIni, h);
        double values[] = new double[hIni];
        double crop[] = new double[h];
        double value = 0;
        for (int x = 0; x < wIni; x++) {
            for (int y = 0; y < hIni; y++) {
                value = ipi.getPixelValue(x, y);
                values[y] = value == 0 ? Double.NaN : value; // background pixels (0) are
                                                             // treated as NaN
            }
            switch (mode) {
            case 1:
                // default (take the centered pixel, half on each side)
                int start = hIni / 2 - defaultModeMin / 2;
                crop = Arrays.copyOfRange(values, start, start + defaultModeMin);
                break;
            case 2:
                // max
                Arrays.fill(crop, Geometry.max(values));
                break;
            case 3:
                // min
                Arrays.fill(crop, Geometry.min(values));
                break;
            case 4:
                // average
                Arrays.fill(crop, Geometry.mean(values));
                break;
            case 5:
                // median
                Arrays.fill(crop, Geometry.median(values));
                break;
            }
            // A mode above 5 matches no case, so the zero-filled crop array is written.
            for (int i = 0; i < h; i++)
                ipMax.putPixelValue(x, i, crop[i]);
        }
        ipMax.setLut(cm);
        return ipMax;
    }

    /**
     * Pads the rectangle by border on each side, limited by the image edges. With r.x 3 and border
     * 5 only 3 pixels are added on the left. The ROI on ipTemp is cleared afterwards.
     */
    public ImageProcessor crop(ImageProcessor ipTemp, Rectangle r, int border) {
        int xLeftBorder = Math.min(r.x, border);
        int yTopBorder = Math.min(r.y, border);
        int width = ipTemp.getWidth();
        int height = ipTemp.getHeight();
        int xRightBorder = Math.min(width - (r.x + r.width), border);
        int yBottomBorder = Math.min(height - (r.y + r.height), border);
        ipTemp.setRoi(r.x - xLeftBorder, r.y - yTopBorder, r.width + (xLeftBorder + xRightBorder), r.height + (yTopBorder + yBottomBorder));
        ImageProcessor ipCrop = ipTemp.crop();
        ipTemp.setRoi((Roi) null);
        return ipCrop;
    }

    /**
     * i is the foreground value and j the background value. Background pixels on the four edges
     * are flood-filled with grey 127 using ImageJ's 4-connected fill. Then grey becomes j and
     * every other pixel becomes i, so j pixels enclosed by objects turn into i. The pixels must be
     * 8-bit.
     */
    public static void fillHoles(ImageProcessor ipMask, int i, int j) {
        int w = ipMask.getWidth();
        int h = ipMask.getHeight();
        final int grey = 127;
        int d = 0;
        FloodFiller floodFiller = new FloodFiller(ipMask);
        ipMask.setColor(grey);
        for (int index = 0; index < h; index++) {
            if (ipMask.getPixel(d, index) == j)
                floodFiller.fill(d, index);
            if (ipMask.getPixel(w - (d + 1), index) == j)
                floodFiller.fill(w - (d + 1), index);
        }
        for (int index = 0; index < w; index++) {
            if (ipMask.getPixel(index, d) == j)
                floodFiller.fill(index, d);
            if (ipMask.getPixel(index, h - (d + 1)) == j)
                floodFiller.fill(index, h - (d + 1));
        }
        byte[] pixels = (byte[]) ipMask.getPixels();
        int N = w * h;
        for (int index = 0; index < N; index++)
            if (pixels[index] == grey)
                pixels[index] = (byte) j;
            else
                pixels[index] = (byte) i;
    }

    /**
     * Adds a 1-pixel frame of the given value; shrink reverses it.
     */
    public static ImageProcessor expand(ImageProcessor ip, int value) {
        ImageProcessor ipExtend = ip.createProcessor(ip.getWidth() + 2, ip.getHeight() + 2);
        ipExtend.setColor(value);
        ipExtend.fill();
        ipExtend.insert(ip, 1, 1);
        return ipExtend;
    }

    /**
     * Copies raw pixel values from the inner area, dropping a 1-pixel frame on each side.
     */
    public static ImageProcessor shrink(ImageProcessor ip) {
        int width = ip.getWidth() - 2;
        int height = ip.getHeight() - 2;
        ImageProcessor ipReduce = ip.createProcessor(width, height);
        for (int j = 0; j < height; j++)
            for (int i = 0; i < width; i++)
                ipReduce.putPixel(i, j, ip.getPixel(i + 1, j + 1));
        return ipReduce;
    }

    /**
     * Builds a mask the size of the ROI bounds. A clone moved to the origin is filled with 255, so
     * the caller's ROI keeps its location.
     */
    public static ImageProcessor getMask(Roi roi) {
        ImageProcessor mask;
        Roi roiNoOffset = (Roi) roi.clone();
        Rectangle r = roi.getBounds();
        roiNoOffset.setLocation(0, 0);
        mask = new ByteProcessor(r.width, r.height);
        mask.setValue(255);
        mask.fill(roiNoOffset);
        return mask;
    }

    private void writeObject(ObjectOutputStream o) throws IOException {
        // Keeps a reference to the live pixel array, which then serializes with the default
        // fields.
        ipPixel = ip != null ? ip.getPixels() : null;
        o.defaultWriteObject();
    }

    public static boolean isAutoLocal(String method) {
        for (String name : AUTO_LOCAL)
            if (name.equals(method))
                return true;
        return false;
    }

    /**
     * An unknown name returns 0, the same value as "Local MidGrey".
     */
    public static int getAutoLocalIndex(String method) {
        int i = 0;
        for (String name : AUTO_LOCAL) {
            if (name.equals(method))
                return i;
            i++;
        }
        return 0;
    }

    /**
     * Collapses the images pixel by pixel with Geometry.getStat into a float image sized like
     * ip[0], which must not be null. A null entry keeps the value v held for that index from the
     * previous pixel. An empty array returns null.
     */
    public static ImageProcessor getProjection(int projection, ImageProcessor[] ip) {
        int l = ip.length;
        if (l > 0) {
            ImageProcessor ipProjection = ip[0].duplicate().convertToFloat();
            double[] v = new double[l];
            int w = ipProjection.getWidth();
            int h = ipProjection.getHeight();
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    for (int k = 0; k < l; k++) {
                        if (ip[k] != null)
                            v[k] = ip[k].getPixelValue(i, j);
                    }
                    ipProjection.putPixelValue(i, j, Geometry.getStat(projection, v));
                }
            }
            return ipProjection;
        }
        return null;
    }

    public int compareTo(Object o) {
        if (o instanceof ImProcessor) {
            ImProcessor ip = (ImProcessor) o;
            // Compares widths only; any other object ranks as smaller with -1.
            return new Integer(this.width).compareTo(new Integer(ip.width));
        }
        else
            return -1;
    }

    /**
     * True when the inverted-LUT state matches the black-background preference, for example an
     * inverted LUT with black background set.
     */
    public static boolean isBackground255(ImageProcessor ip) {
        boolean inv = ip.isInvertedLut();
        return (inv && Prefs.blackBackground) || (!inv && !Prefs.blackBackground);
    }

    public void resetCount() {
        cTotal = 0;
        cAccepted = 0;
        cRefused = 0;
        cArea = 0;
        cOverlay = null;
    }

    public final static double getInterpolatedPixel(double x, double y, ImageProcessor ipi) {
        return getInterpolatedPixel(x, y, ipi, ipi.getWidth(), ipi.getHeight());
    }

    /**
     * Follows the processor's interpolation method, with pixel centres at +0.5. For bilinear at x
     * 2.75 and y 1.5, x0 is 2 with fx 0.25 and y0 is 1 with fy 0, so the value is 0.75*v(2,1) +
     * 0.25*v(3,1). The default case takes the floor, clamped at 0 only from below.
     */
    public final static double getInterpolatedPixel(double x, double y, ImageProcessor ipi, int width, int height) {
        switch (ipi.getInterpolationMethod()) {
        case ImageProcessor.BILINEAR:
            // getInterpolatedValue method does not take into account when x
            // or y is out of bounds !
            double xm = x - 0.5;
            double ym = y - 0.5;
            // coordinates are confined to the image boundaries
            int x0 = (int) Geometry.confine(Math.floor(xm), 0, width - 1);
            int y0 = (int) Geometry.confine(Math.floor(ym), 0, height - 1);
            int x1 = (int) Geometry.confine(x0 + 1, 0, width - 1);
            int y1 = (int) Geometry.confine(y0 + 1, 0, height - 1);
            float v00 = ipi.getf(x0, y0);
            float v10 = ipi.getf(x1, y0);
            float v01 = ipi.getf(x0, y1);
            float v11 = ipi.getf(x1, y1);
            double fx = xm - x0;
            double fy = ym - y0;
            double v = (v00 * (1 - fx) * (1 - fy) + v10 * (fx) * (1 - fy) + v01 * (1 - fx) * (fy) + v11 * (fx) * (fy));
            return v;
        case ImageProcessor.BICUBIC:
            // Shifts by half a pixel to match the bilinear branch.
            return ipi.getBicubicInterpolatedPixel(x - 0.5, y - 0.5, ipi);
        default:
            return ipi.getPixelValue((int) Math.max(Math.floor(x), 0), (int) Math.max(Math.floor(y), 0));
        }
    }

    /**
     * Output sizes are truncated, so scale 0.5 on width 15 gives 7. Each output pixel samples the
     * source at its centre, x/scale + 0.5/scale, so with scale 2 and x 1 the sample is at 0.75.
     */
    public static ImageProcessor resize(ImageProcessor original, double scale) {
        int width1 = original.getWidth();
        int height1 = original.getHeight();
        int width2 = (int) (scale * width1);
        int height2 = (int) (scale * height1);
        double widthScale = 1.0 / (scale * 2);
        double heightScale = widthScale;
        ImageProcessor resized = original.createProcessor(width2, height2);
        if (resized instanceof ShortProcessor) {
            // values are clamped to the 16-bit range
            float max = 65534.5f;
            for (int x = 0; x < width2; x++)
                for (int y = 0; y < height2; y++) {
                    float value = (float) getInterpolatedPixel((x / scale) + widthScale, (y / scale) + heightScale, original, width1, height1);
                    resized.setf(x, y, value > max ? max : value);
                }
        }
        else {
            for (int x = 0; x < width2; x++)
                for (int y = 0; y < height2; y++)
                    resized.setf(x, y, (float) getInterpolatedPixel((x / scale) + widthScale, (y / scale) + heightScale, original, width1, height1));
        }
        return resized;
    }
}
