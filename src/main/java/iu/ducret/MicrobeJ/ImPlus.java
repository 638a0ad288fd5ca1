/*
 * Wraps one or more ImageJ images, one Im per channel slot or a single multichannel hyperstack in
 * slot 0, behind one channel/slice/frame API, with an optional separate mask ImPlus addressed as
 * channel -1. Every set call re-derives the shared dimensions and title through setDimension and
 * setTitle. Pixel access goes through getImProcessor, which caches ImProcessor objects in an array
 * indexed by channel, then slice, then frame, unless the image is virtual. The class also merges
 * named overlay layers into one shared overlay, and offers static helpers for Bio-Formats loading,
 * folder scanning, hyperstack building, montages, snapshots, thresholds and SVG export.
 */
package iu.ducret.MicrobeJ;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.measure.Calibration;
import ij.plugin.ChannelSplitter;
import ij.plugin.Duplicator;
import ij.plugin.LutLoader;
import ij.plugin.RGBStackMerge;
import ij.plugin.Straightener;
import ij.process.ByteProcessor;
import ij.process.ColorBlitter;
import ij.process.ColorProcessor;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.LUT;
import ij.process.ShortProcessor;
import ij.process.StackProcessor;
import ij.util.StringSorter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import loci.formats.ChannelSeparator;
import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;
import loci.plugins.BF;
import loci.plugins.in.ImporterOptions;
import loci.plugins.util.ImageProcessorReader;
import loci.plugins.util.LociPrefs;

import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;

/**
 * Builds a representation of a collection of several ImagePlus objects.
 *
 */
public class ImPlus implements Serializable, OverlayListener {

    /**
     * Image dimensions; setDimension recomputes all of them as maxima over the occupied channel
     * slots, so the initial values hold only until the first channel is set.
     */
    protected int nbSlice = 1;
    protected int nbChannel = 1;
    protected int nbFrame = 1;
    protected int nbSerie = 1;
    protected int nbPosition = 0;
    protected int width;
    protected int height;
    protected String title;
    protected String folder;
    protected boolean fromFolder;
    /**
     * One Im per channel slot; slots may stay null, and set grows the array with Arrays.copyOf
     * when a channel index past its end is given.
     */
    private Im[] channels;
    private boolean virtual;
    /**
     * When true, isChannelActive always answers true, isShowing only asks whether any ImageJ
     * window is open, and isBinary always answers false.
     */
    private boolean current;
    protected boolean showAsHyperstack;
    protected boolean isHyperstack;
    protected boolean isFrameStack;
    protected boolean isFrameSliceStack;
    /**
     * Separate image used as channel MASK_CHANNEL; set with a negative channel stores there, and
     * calls with negative channels are routed to its channel 0.
     */
    protected ImPlus mask;
    /**
     * Defaults used when a position index maps onto only one axis: defaultSlice is the slice of a
     * frame stack and defaultFrame the frame of a slice stack.
     */
    protected int defaultChannel = 0;
    protected int defaultFrame = 0;
    protected int defaultSlice = 0;
    protected int defaultSerie = 0;
    /**
     * Lazy per-plane cache indexed by getIndexProcessor; setDimension reallocates it empty and
     * flush sets it to null, after which non-virtual reads return null until setDimension or
     * setProcessors runs again. Being transient, it is rebuilt after deserialization.
     */
    private transient ImProcessor[] processors;
    /**
     * Projection cache keyed only by channel and frame; it is neither reset by setDimension nor by
     * flush.
     */
    private transient ImProcessor[] zProcessors;
    public static final int DEFAULT_CHANNEL = 0;
    public static final int DEFAULT_NB_CHANNEL = 5;
    /**
     * Sentinel for getImagePlus meaning the whole image held by the default channel rather than
     * one split channel.
     */
    public static final int ALL_CHANNEL = Integer.MAX_VALUE;
    public static final int MASK_CHANNEL = -1;
    public static final int MONTAGE_AUTO = 0;
    public static final int MONTAGE_VERTICAL = 1;
    public static final int MONTAGE_HORIZONTAL = 2;
    public static final int MONTAGE_CONCENTRIC = 3;
    public static final int ROI_SMALL_AREA = 100;
    /**
     * Overlay state: mapOverlay holds named layers, activeOverlay is their merge, and
     * selectedOverlay is drawn over that merge by updateOverlay.
     */
    public transient Overlay overlayTotal;
    private transient String activeOverlayKey;
    private transient Overlay activeOverlay;
    private transient Overlay selectedOverlay;
    private transient boolean overlayVisible;
    private transient Map<String, ImOverlay> mapOverlay;
    private final Color colorSelection = new Color(178, 30, 59);
    private static final long serialVersionUID = 1L;
    /**
     * Processor type codes ordered from narrowest to widest, so getHyperStack can pick a common
     * type with Math.max; the colour code is then reduced to the byte code.
     */
    public static final int BYTE_PROCESSOR = 0;
    public static final int SHORT_PROCESSOR = 1;
    public static final int FLOAT_PROCESSOR = 2;
    public static final int COLOR_PROCESSOR = 3;

    public ImPlus() {
        // At construction the field is still null, so every instance starts with
        // DEFAULT_NB_CHANNEL empty slots.
        channels = channels != null ? channels : new Im[DEFAULT_NB_CHANNEL];
        fromFolder = false;
    }

    public ImPlus(String pathFile) {
        this();
        set(DEFAULT_CHANNEL, pathFile);
    }

    /**
     * @param pathFiles Array of images path corresponding to each channel of a
     * hyperstack
     */
    public ImPlus(String[] pathFiles) {
        this();
        // Path i fills channel slot i; null or empty paths leave their slot empty because set(int,
        // String) ignores them.
        for (int channel = 0; channel < pathFiles.length; channel++) {
            set(channel, pathFiles[channel]);
        }
    }

    public ImPlus(int channel, String pathFile) {
        this();
        set(channel, pathFile);
    }

    /**
     * Constructs an ImPlus object from its folder path and a list of filtered files
     *
     * @param folder Path of the folder containing the files
     * @param filterRegex String that must be contained in the filename
     */
    public ImPlus(String folder, String filterRegex) {
        this();
        set(DEFAULT_CHANNEL, new Im(folder, filterRegex));
        // Marking the image as folder-based makes isChannelActive answer true for every channel
        // and lets equals compare masks.
        fromFolder = true;
    }

    /**
     * Constructs an ImPlus object from its folder path and an array of filters
     *
     * @param folder Path of the folder containing the files
     * @param filterRegexArray Strings that must be contained in the filename
     */
    public ImPlus(String folder, String[] filterRegexArray) {
        this();
        set(DEFAULT_CHANNEL, new Im(folder, filterRegexArray));
        fromFolder = true;
    }

    public ImPlus(int channel, String folder, String filterRegex) {
        this();
        set(channel, folder, filterRegex);
        fromFolder = true;
    }

    public ImPlus(ImagePlus imp) {
        this();
        set(DEFAULT_CHANNEL, imp);
    }

    public ImPlus(int channel, ImagePlus imp) {
        this();
        set(channel, imp);
    }

    public ImPlus(ImagePlus[] imp) {
        this(imp, false);
    }

    public ImPlus(ImagePlus[] imp, boolean isMultiChannel) {
        this();
        // With isMultiChannel, all images become one Im in slot 0, which setDimension can treat as
        // a hyperstack; otherwise each image gets its own slot and null entries are skipped.
        if (isMultiChannel) {
            set(0, new Im(imp));
        } else {
            for (int c = 0; c < imp.length; c++) {
                set(c, imp[c]);
            }
        }

    }

    public ImPlus(int channel, Im im) {
        this();
        set(channel, im);
    }

    public ImPlus(int channel, ImPlus other) {
        this();
        set(channel, other);
    }

    public final ImPlus set(int channel, ImPlus other) {
        // Only the other image's default-channel Im is copied, and nothing happens when either
        // side is a hyperstack or the two compare equal; an existing mask is kept, otherwise the
        // other's mask is shared.
        if (other != null && !equals(other) && !isHyperstack && !other.isHyperstack) {
            set(channel, other.getIm());
            mask = mask != null ? mask : other.mask;
        }
        return this;
    }

    public final ImPlus set(int channel, ImagePlus imp) {
        return imp != null ? set(channel, new Im(imp)) : this;
    }

    public final ImPlus set(int channel, String pathFile) {
        if (pathFile != null && pathFile.length() > 0) {
            set(channel, new Im(pathFile));
        }
        return this;
    }

    public final ImPlus set(int channel, String folder, String filterRegex) {
        if (filterRegex != null && filterRegex.length() > 0) {
            set(channel, new Im(folder, filterRegex));
        }
        return this;
    }

    /**
     * Central setter that every other set overload ends in; a null Im is ignored.
     */
    public final ImPlus set(int channel, Im im) {
        if (im != null) {
            // Grows the slot array just enough, e.g. channel 7 on a five-slot array gives eight
            // slots with slots 5 and 6 left null.
            if (channel >= channels.length) {
                channels = Arrays.copyOf(channels, (channel + 1));
            }
            // A negative channel replaces the mask with a new single-channel ImPlus instead of
            // filling a slot.
            if (channel < 0) {
                mask = new ImPlus(0, im);
            } else {
                channels[channel] = im;
                // Dimensions and title are recomputed on every assignment, which also discards the
                // processor cache.
                setDimension();
                setTitle();
            }
        }
        return this;
    }

    /**
     * Builds a new ImPlus from duplicated channel Ims and a duplicated mask, then copies the
     * layout flags over the values that set and setDimension derived along the way.
     */
    public ImPlus duplicate() {
        ImPlus duplicate = new ImPlus();
        for (int c = 0; c < channels.length; c++) {
            if (channels[c] != null) {
                duplicate.set(c, channels[c].duplicate());
            }
        }
        duplicate.title = title;
        duplicate.folder = folder;
        duplicate.defaultChannel = defaultChannel;
        duplicate.isHyperstack = isHyperstack;
        duplicate.isFrameStack = isFrameStack;
        duplicate.isFrameSliceStack = isFrameSliceStack;
        duplicate.mask = mask != null ? mask.duplicate() : null;
        duplicate.current = current;
        // Called last so the virtual flag is pushed down to every duplicated Im as well.
        duplicate.setVirtual(virtual);
        return duplicate;
    }

    public void setFolder(String folder) {
        // Appends the platform separator when missing, then pushes the same folder to every Im and
        // to the mask.
        this.folder = folder.endsWith(File.separator) ? folder : folder + File.separator;
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.setFolder(this.folder);
        }
        if (mask != null) {
            mask.setFolder(this.folder);
        }
    }

    public String getFolder() {
        return folder != null ? folder : "";
    }

    public boolean isPositionActive(int position) {
        return true;
    }

    public boolean isChannelActive(int channel) {
        // Folder-based or current images accept any channel; a hyperstack accepts 0 up to
        // nbChannel - 1; otherwise the slot must be filled; negative channels need a mask.
        if (fromFolder || current) {
            return true;
        } else {
            if (channel >= 0) {
                if (isHyperstack) {
                    return (channel >= 0) && (channel < nbChannel);
                }
                return getIm(channel) != null;
            }
            return mask != null;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getNChannels() {
        return nbChannel;
    }

    public int getNSlices() {
        return nbSlice;
    }

    public int getNFrames() {
        return nbFrame;
    }

    public int getNPositions() {
        return nbPosition;
    }

    public int getNFields() {
        // Slices count as fields only when the image has both several slices and several frames.
        return isFrameSliceStack ? nbSlice : 1;
    }

    public String getPath() {
        Im im = getIm();
        if (im != null) {
            return im.getPath();
        }
        return "";
    }

    private Im getIm() {
        return getIm(defaultChannel);
    }

    /**
     * In a hyperstack every channel lives in the default channel's Im, so the requested channel is
     * replaced by defaultChannel; indices outside the slot array give null.
     */
    private Im getIm(int channel) {
        int c = isHyperstack ? this.defaultChannel : channel;
        return (channels != null && c >= 0 && c < channels.length) ? channels[c] : null;
    }

    /**
     * Derives the shared dimensions from every occupied slot, taking the maximum of each size and
     * OR-ing the virtual flags.
     */
    public void setDimension() {
        width = 0;
        height = 0;
        nbSlice = 0;
        nbFrame = 0;
        nbChannel = 0;
        nbPosition = 0;
        isHyperstack = false;
        virtual = false;
        int nbArray = 0;
        for (int c = 0; c < channels.length; c++) {
            if (channels[c] != null) {
                width = Math.max(channels[c].width, width);
                height = Math.max(channels[c].height, height);
                nbSlice = Math.max(channels[c].nbSlice, nbSlice);
                nbFrame = Math.max(channels[c].nbFrame, nbFrame);
                nbPosition = Math.max(channels[c].nbPosition, nbPosition);
                nbChannel = Math.max(channels[c].nbChannel, nbChannel);
                virtual |= channels[c].virtual;
                // nbArray is the highest occupied slot plus one, so gaps count: slots 0 and 2
                // filled give three channels with slot 1 empty.
                nbArray = c + 1;
            }
        }
        // Only an image whose single occupied slot is slot 0 and whose Im reports several channels
        // is a hyperstack; its stack-type flags then come from that Im.
        isHyperstack = ((nbArray == 1) && (nbChannel > 1));
        if (isHyperstack) {
            Im channel = getIm(defaultChannel);
            if (channel != null) {
                isFrameStack = channel.isFrameStack;
                isFrameSliceStack = channel.isFrameSliceStack;
            }
        } else {
            nbChannel = nbArray;
            // Without a hyperstack the image is a frame stack when it has more frames than slices,
            // e.g. 1 slice and 20 frames, and a frame-slice stack when both exceed 1.
            isFrameStack = nbSlice < nbFrame;
            isFrameSliceStack = ((nbSlice > 1) && (nbFrame > 1));
        }
        // Sized for every channel, slice and frame; replacing the array drops every cached
        // processor.
        processors = new ImProcessor[nbChannel * nbSlice * nbFrame];
    }

    /**
     * Compacts occupied slots in slot order, so an index in the result is not necessarily a
     * channel number once gaps exist.
     */
    public Im[] toArray() {
        Im[] imArray = new Im[channels.length];
        int c = 0;
        for (Im channel : channels) {
            if (channel != null) {
                imArray[c++] = channel;
            }
        }
        return Arrays.copyOf(imArray, c);
    }

    public void load() {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.load();
        }
        // Loading can change the sizes each Im reports, so dimensions and title are re-derived
        // afterwards.
        setDimension();
        setTitle();
    }

    public void show() {
        show(virtual);
    }

    /**
     * Only Ims that are not already showing get the virtual flag and are shown; dimensions are
     * then recomputed from what the Ims report.
     */
    public void show(boolean virtual) {
        for (Im im : toArray()) {
            if (im != null && !im.isShowing()) {
                im.setVirtual(virtual);
                im.show();
            }
        }
        setDimension();
        setTitle();
    }

    public void showMask() {
        if (mask != null) {
            mask.show();
        }
    }

    public void flush() {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.flush();
        }
        // After this, non-virtual pixel reads return null until setDimension or setProcessors
        // rebuilds the cache.
        processors = null;
    }

    public void close() {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.close();
        }
    }

    public void log() {
        IJ.log(">" + getTitle() + " [" + width + "x" + height + "," + nbChannel + "," + nbSlice + "," + nbFrame + "]");
        for (int c = 0; c < channels.length; c++) {
            if (channels[c] != null) {
                IJ.log("c" + (c + 1) + ">" + channels[c] + " (" + channels[c].virtual + ") " + channels[c].getMode());
            }
        }
        if (mask != null) {
            mask.log();
        }
    }

    public String[] getTitles() {
        String[] titles = new String[channels.length];
        for (int c = 0; c < channels.length; c++) {
            titles[c] = channels[c] != null ? channels[c].getTitle() : "";
        }
        return titles;
    }

    public static String[] getTitles(ImagePlus[] imp) {
        if (imp != null) {
            String[] titles = new String[imp.length];
            int c = 0;
            for (ImagePlus image : imp) {
                if (image != null) {
                    titles[c++] = image.getTitle();
                }
            }
            return Arrays.copyOf(titles, c);
        }
        return new String[0];
    }

    /**
     * Virtual images read the label straight from the stack without creating processors; the
     * 0-based index is shifted by one because ImageStack labels are 1-based.
     */
    public String getSliceLabel(int channel, int slice, int frame) {
        if (virtual) {
            Im im = getIm(channel);
            ImageStack imageStack = im != null ? im.getImageStack() : null;
            if (imageStack != null) {
                // A per-channel stack is ordered slice within frame, e.g. slice 2 of frame 1 with
                // 5 slices is index 7 and label 8; a hyperstack uses the full channel-slice-frame
                // index.
                int copySlice = isHyperstack ? getIndexProcessor(channel, slice, frame) : (frame * nbSlice) + slice;
                return imageStack.getShortSliceLabel(copySlice + 1);
            }
            return "";
        } else {
            ImProcessor imp = getImProcessor(channel, slice, frame);
            // Non-virtual images take the cached processor's title and fall back to the image
            // title when no processor exists.
            return imp != null ? imp.getTitle() : title;
        }
    }

    public String getSliceMeta(int channel, int slice, int frame) {
        if (virtual) {
            Im im = getIm(channel);
            ImageStack imageStack = im != null ? im.getImageStack() : null;
            if (imageStack != null) {
                int copySlice = isHyperstack ? getIndexProcessor(channel, slice, frame) : (frame * nbSlice) + slice;
                // Uses the full slice label, whereas getSliceLabel uses the short form.
                return imageStack.getSliceLabel(copySlice + 1);
            }
            return "";
        } else {
            ImProcessor ip = getImProcessor(channel, slice, frame);
            return ip != null ? ip.getMetaData() : "";
        }
    }

    public StringValue getValue() {
        return new StringValue(getTitle());
    }

    public StringValue getValue(int channel, int position) {
        return getValue(channel, getSliceFromPosition(position), getFrameFromPosition(position));
    }

    /**
     * Packs the image title with the plane's short label and full label into one ImNameValue.
     */
    public StringValue getValue(int channel, int slice, int frame) {
        ImNameValue nameValue = new ImNameValue(getTitle());
        String sliceLabel = getSliceLabel(channel, slice, frame);
        if (sliceLabel != null) {
            nameValue.setLabel(sliceLabel);
        }
        String sliceMeta = getSliceMeta(channel, slice, frame);
        if (sliceMeta != null) {
            nameValue.setMeta(sliceMeta);
        }
        return nameValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle() {
        // Takes the title of the lowest occupied slot; with no slot filled the previous title
        // stays.
        for (Im im : channels) {
            if (im != null) {
                title = im.getTitle();
                break;
            }
        }
    }

    public String getMaskTitle() {
        return mask != null ? mask.getTitle() : "";
    }

    public static ImPlus getImPlus(Object image) {
        if (image instanceof ImagePlus) {
            return new ImPlus((ImagePlus) image);
        } else if (image instanceof ImPlus) {
            return ((ImPlus) image);
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identical objects are equal; otherwise the channel arrays must have the same length and
        // every non-null slot here must equal the slot at the same index there. Only when both
        // images are folder-based are the masks compared; in every other case the result is false.
        if (o instanceof ImPlus) {
            ImPlus imp = (ImPlus) o;
            if (super.equals(o)) {
                return true;
            } else if (channels != null && imp.channels != null && channels.length == imp.channels.length) {
                for (int c = 0; c < channels.length; c++) {
                    if (channels[c] != null && !channels[c].equals(imp.channels[c])) {
                        return false;
                    }
                }
                if (fromFolder && imp.fromFolder) {
                    if (mask != null && imp.mask != null) {
                        return mask.equals(imp.mask);
                    } else {
                        return mask == null && imp.mask == null;
                    }
                }
            }
        }

        return false;
    }

    public void setMask(ImagePlus imp) {
        // A null image is ignored here, whereas setMask(ImPlus) accepts null and clears the mask.
        if (imp != null) {
            mask = new ImPlus(imp);
        }
    }

    public void setMask(ImPlus mask) {
        this.mask = mask;
    }

    public ImPlus getMask() {
        return mask;
    }

    public ImagePlus getImagePlus() {
        return getImagePlus(ALL_CHANNEL, false);
    }

    public ImagePlus getImagePlus(boolean reload) {
        return getImagePlus(ALL_CHANNEL, reload);
    }

    public ImagePlus getImagePlus(int channel) {
        return getImagePlus(channel, false);
    }

    public Image getImage() {
        return getImage(ALL_CHANNEL);
    }

    public Image getImage(int channel) {
        return getImagePlus(channel, false).getImage();
    }

    /**
     * Three cases: the mask channel returns the mask's image; a non-hyperstack or ALL_CHANNEL
     * returns the Im's image as is; a hyperstack with a real channel splits the whole image with
     * ChannelSplitter on every call and returns that channel's piece.
     */
    public ImagePlus getImagePlus(int channel, boolean reload) {
        if (channel != MASK_CHANNEL) {
            if (!isHyperstack || channel == ALL_CHANNEL) {
                Im im = getIm(channel != ALL_CHANNEL ? channel : defaultChannel);
                return im != null ? im.getImagePlus(reload) : null;
            }
            ImagePlus image = getIm(defaultChannel).getImagePlus(reload);
            if (image != null) {
                ImagePlus[] imp = ChannelSplitter.split(image);
                if (channel >= 0 && channel < imp.length) {
                    return imp[channel];
                }
            }
            return null;
        }
        return mask != null ? mask.getImagePlus(reload) : null;
    }

    private ImagePlus[] getArrayImagePlus(boolean reload) {
        return getArrayImagePlus(reload, false);
    }

    /**
     * Reads the slots directly for 0 to nbChannel - 1, so empty slots give null entries; with
     * duplicate each image is copied so callers can change it without touching the source.
     */
    private ImagePlus[] getArrayImagePlus(boolean reload, boolean duplicate) {
        ImagePlus[] ips = new ImagePlus[nbChannel];
        for (int c = 0; c < nbChannel; c++) {
            if (channels[c] != null) {
                if (duplicate) {
                    ImagePlus image = channels[c].getImagePlus(reload);
                    ips[c] = image != null ? image.duplicate() : image;
                } else {
                    ips[c] = channels[c].getImagePlus(reload);
                }
            }
        }
        return ips;
    }

    /**
     * Collects the files behind every occupied slot, in slot order.
     */
    public ArrayList<File> getLoadingFiles() {
        ArrayList<File> loadingFiles = new ArrayList<>();
        for (int c = 0; c < channels.length; c++) {
            if (channels[c] != null) {
                loadingFiles.addAll(channels[c].getImagesFiles());
            }
        }
        return loadingFiles;
    }

    public int getLoadingSeriesCount() {
        ArrayList<File> loadingFiles = getLoadingFiles();
        int seriesCount = 1;
        // The series count is only probed when exactly one file backs the image; several files or
        // none give 1.
        if (loadingFiles.size() == 1 && loadingFiles.get(0) != null) {
            seriesCount = getSeriesCount(loadingFiles.get(0).getPath());
        }
        return seriesCount;
    }

    public void updateDirectory(String backupPath, String correctedPath) {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.updateDirectory(backupPath, correctedPath);
        }
    }


    /**
     * Interleaves channel fastest, then slice, then frame; negative indices are clamped to 0. With
     * 2 channels and 3 slices, channel 1, slice 2, frame 1 gives 1*2*3 + 2*2 + 1 = 11.
     */
    private int getIndexProcessor(int channel, int slice, int frame) {
        int c = channel >= 0 ? channel : 0;
        int f = frame >= 0 ? frame : 0;
        int s = slice >= 0 ? slice : 0;
        return (f * nbChannel * nbSlice) + (s * nbChannel) + c;
    }

    /**
     * Inverse of getIndexProcessor: index 11 with 2 channels and 3 slices gives channel 11 % 2 =
     * 1, slice (11 / 2) % 3 = 2 and frame 11 / 6 = 1.
     */
    private int[] convertIndexToPosition(int index) {
        int[] position = new int[3];
        position[0] = index % nbChannel; // get channel index
        position[1] = (index / nbChannel) % nbSlice; // get slice index
        position[2] = (index / (nbChannel * nbSlice)) % nbFrame; // frame index
        return position;
    }

    public ImageProcessor[] getChannelProcessors(int position) {
        return getChannelProcessors(getSliceFromPosition(position), getFrameFromPosition(position));
    }

    public ImageProcessor[] getChannelProcessors(int slice, int frame) {
        ImageProcessor[] ips = new ImageProcessor[nbChannel];
        for (int channel = 0; channel < nbChannel; channel++) {
            ips[channel] = getProcessor(channel, slice, frame);
        }
        return ips;
    }

    public ImageProcessor[] getProcessors(int channel) {
        // Planes are listed frame by frame with slices inner, the same order as a per-channel
        // stack.
        ImageProcessor[] ips = new ImageProcessor[nbSlice * nbFrame];
        int c = 0;
        for (int frame = 0; frame < nbFrame; frame++) {
            for (int slice = 0; slice < nbSlice; slice++) {
                ips[c++] = getProcessor(channel, slice, frame);
            }
        }
        return ips;
    }

    public ImageProcessor[] getSliceProcessors(int channel, int frame) {
        ImageProcessor[] ips = new ImageProcessor[nbSlice];
        for (int slice = 0; slice < nbSlice; slice++) {
            ips[slice] = getProcessor(channel, slice, frame);
        }
        return ips;
    }

    public ImageProcessor[] getFrameProcessors(int channel, int slice) {
        ImageProcessor[] ips = new ImageProcessor[nbFrame];
        for (int frame = 0; frame < nbFrame; frame++) {
            ips[frame] = getProcessor(channel, slice, frame);
        }
        return ips;
    }

    /**
     * The projection is built once per channel and frame from all slices of that frame and cached
     * at frame * nbChannel + channel; method is not part of the key.
     */
    public ImProcessor getZImProcessor(int channel, int frame, int method) {
        if (zProcessors == null) {
            zProcessors = new ImProcessor[nbChannel * nbFrame];
        }
        int p = frame * nbChannel + channel;
        if (zProcessors[p] == null) {
            ImageProcessor copy = ImProcessor.getProjection(method, getSliceProcessors(channel, frame));
            zProcessors[p] = new ImProcessor(copy);
        }
        return zProcessors[p];
    }

    public int[] getHistogram(int channel) {
        return getHistogram(channel, getRoi());
    }

    public int[] getHistogram(int channel, Roi roi) {
        return getHistogram(channel, 0, 0, roi);
    }

    /**
     * With differential 1 the slice argument is passed as the frame, summing every slice of that
     * frame; with 2 it sums every frame at that slice; otherwise every plane of the channel. The
     * ROI is set on each processor before its histogram is taken.
     */
    public int[] getHistogram(int channel, int slice, int differential, Roi roi) {
        ImageProcessor[] ips;
        switch (differential) {
            case 1:
                ips = getSliceProcessors(channel, slice);
                break;
            case 2:
                ips = getFrameProcessors(channel, slice);
                break;
            default:
                ips = getProcessors(channel);
                break;
        }
        int[] histogram = null;
        for (ImageProcessor ip : ips) {
            if (ip != null) {
                ip.setRoi(roi);
                int[] histogram_temp = ip.getHistogram();
                if (histogram == null) {
                    histogram = Arrays.copyOf(histogram_temp, histogram_temp.length);
                } else {
                    // Bins are added up to the length of the first histogram; extra bins of later
                    // histograms are dropped.
                    for (int i = 0; i < histogram.length; i++) {
                        if (i < histogram_temp.length) {
                            histogram[i] += histogram_temp[i];
                        }
                    }
                }
            }
        }
        // When no processor exists a zero-filled array of fixed size is returned instead of null.
        return histogram != null ? histogram : new int[65636];
    }

    public void setField(int index) {
        if (isFrameSliceStack) {
            setDefaultSlice(index);
        }
    }

    public void setDefaultSlice(int slice) {
        this.defaultSlice = slice >= 0 ? slice : 0;
    }

    public void setDefaultFrame(int frame) {
        this.defaultFrame = frame >= 0 ? frame : 0;
    }

    /**
     * A frame stack reads a position as a frame and keeps defaultSlice; a slice stack reads it as
     * a slice and keeps defaultFrame.
     */
    int getSliceFromPosition(int position) {
        return isFrameStack ? defaultSlice : position;
    }

    int getFrameFromPosition(int position) {
        return isFrameStack ? position : defaultFrame;
    }

    public ImProcessor getImProcessorP(int channel, int position) {
        return getImProcessor(channel, getSliceFromPosition(position), getFrameFromPosition(position));
    }

    /**
     * Negative channels are served by the mask's channel 0 at the same slice and frame.
     */
    public ImProcessor getImProcessor(int channel, int slice, int frame) {
        if (channel >= 0) {
            int index = getIndexProcessor(channel, slice, frame);
            // Index inside the Im's own stack: a hyperstack holds every channel in one stack, so
            // it uses the full interleaved index, while a single-channel Im uses frame * nbSlice +
            // slice.
            int i = isHyperstack ? index : frame * nbSlice + slice;
            // Virtual images are read through the Im each time and are not cached.
            if (virtual) {
                Im im = getIm(channel);
                return im != null ? im.getImProcessor(i) : null;
            } else if (processors != null && index >= 0 && index < processors.length) {
                // Fills the cache slot on first access; an index outside the cache gives null.
                if (processors[index] == null) {
                    Im im = getIm(channel);
                    if (im != null) {
                        processors[index] = im.getImProcessor(i);
                    }
                }
                return processors[index];
            }
        } else {
            return mask != null ? mask.getImProcessor(0, slice, frame) : null;
        }
        return null;
    }

    public ImageProcessor getProcessorP(int channel, int position) {
        ImProcessor ip = getImProcessorP(channel, position);
        return ip != null ? ip.getProcessor() : null;
    }

    public ImageProcessor getProcessor(int channel, int slice, int frame) {
        // Virtual reads take the ImageProcessor straight from the Im; others unwrap the cached
        // ImProcessor.
        if (virtual) {
            if (isHyperstack) {
                Im im = getIm(defaultChannel);
                return im != null ? im.getProcessor(getIndexProcessor(channel, slice, frame)) : null;
            } else {
                Im im = getIm(channel);
                return im != null ? im.getProcessor(frame * nbSlice + slice) : null;
            }
        } else {
            ImProcessor ip = getImProcessor(channel, slice, frame);
            return ip != null ? ip.getProcessor() : null;
        }
    }

    public ImageProcessor getCurrentProcessor(int channel) {
        // getSlice and getFrame report 1-based positions, hence the subtraction to reach the
        // 0-based API.
        return getProcessor(channel, getSlice() - 1, getFrame() - 1);
    }

    public void setProcessors() {
        // Fills the whole cache eagerly; virtual images are left to read on demand.
        if (!virtual) {
            processors = getImProcessors();
        }
    }

    /**
     * Reloads each image and wraps every plane; a hyperstack's stack already matches the cache
     * order, while per-channel stacks are interleaved into it.
     */
    private ImProcessor[] getImProcessors() {
        ImProcessor[] ips = new ImProcessor[nbSlice * nbChannel * nbFrame];
        if (isHyperstack) {
            Im channel = getIm();
            if (channel != null) {
                ips = getImProcessors(channel.getImagePlus(true));
            }
        } else {
            for (int c = 0; c < nbChannel; c++) {
                if (channels[c] != null) {
                    ImProcessor[] cips = getImProcessors(channels[c].getImagePlus(true));
                    for (int i = 0; i < cips.length; i++) {
                        // Plane i of channel c lands at c + i * nbChannel, which matches
                        // getIndexProcessor when each stack is ordered slice within frame: with 3
                        // channels, plane 2 of channel 1 goes to 7.
                        ips[c + (i * nbChannel)] = cips[i];
                    }
                }
            }
        }
        return ips;
    }

    /**
     * Converts the 0-based index to ImageJ's 1-based stack index and stores the short label as
     * title and the full label as metadata.
     */
    public static ImProcessor getImProcessor(int index, ImageStack stack) {
        if (stack != null) {
            ImageProcessor processor = stack.getProcessor(index + 1);
            ImProcessor ip = new ImProcessor(processor);
            ip.setTitle(stack.getShortSliceLabel(index + 1));
            ip.setMetaData(stack.getSliceLabel(index + 1));
            return ip;
        }
        return null;
    }

    public static ImProcessor[] getImProcessors(ImagePlus imp) {
        if (imp != null) {
            ImageStack stack = imp.getStack();
            int slices = stack.getSize();
            ImProcessor[] ip = new ImProcessor[slices];
            for (int i = 0; i < slices; i++) {
                ip[i] = getImProcessor(i, stack);
            }
            return ip;
        }
        return new ImProcessor[0];
    }

    public ImMask getImMask(int channel, int position, Parameter parameter) {
        return getImMask(channel, position, parameter, 0, 0);
    }

    public ImMask getImMask(int channel, int position, Parameter parameter, int dx, int dy) {
        return getImMask(channel, getSliceFromPosition(position), getFrameFromPosition(position), parameter, dx, dy);
    }

    /**
     * Builds the mask from a Z projection or from one plane; the mask channel or binary mode then
     * takes the mask image's plane, and calculator mode combines every channel's plane with the
     * configured actions.
     */
    public ImMask getImMask(int channel, int slice, int frame, Parameter parameter, int dx, int dy) {
        ImProcessor zImp;
        if (parameter.threshold.projection) {
            zImp = getZImProcessor(channel, frame, parameter.threshold.projectionMethod);
        } else {
            zImp = getImProcessor(channel, slice, frame);
        }
        ImMask mask = new ImMask(zImp, dx, dy, parameter.threshold.scale, parameter);
        if (channel < 0 || parameter.threshold.binary) {
            mask.setMask(getMaskProcessor(slice, frame), true);
        } else if (parameter.threshold.calculator) {
            mask.setMask(ImMaskCalculator.getMask(parameter.threshold.scale, getChannelProcessors(slice, frame), parameter.threshold.calculatorActions), false);
        }
        Roi r = getRoi(channel, parameter);
        // Only area ROIs limit the mask; line or point ROIs are dropped.
        mask.activeRoi = r != null && r.isArea() ? r : null;
        // A projected mask is marked with slice -1 because it does not belong to one slice.
        mask.slice = parameter.threshold.projection ? -1 : slice;
        mask.frame = frame;
        return mask;
    }

    public Roi getRoi(int channel, Parameter parameter) {
        Roi roi = getRoi(channel);
        // When the channel has no area ROI, the location stored in the parameters is used instead.
        if (roi == null || !roi.isArea()) {
            roi = parameter.getLocation();
        }
        return roi;
    }

    public boolean containsSmallRoi(int channel, Parameter parameter) {
        Roi roi = getRoi(channel, parameter);
        if (roi != null) {
            Rectangle rectangle = roi.getBounds();
            // Compares the bounding box area with ROI_SMALL_AREA: 9 by 11 gives 99 and counts as
            // small, 10 by 10 gives 100 and does not.
            return rectangle.width * rectangle.height < ROI_SMALL_AREA;
        }
        return false;
    }

    public static boolean isMultiChannel(ImagePlus imp) {
        // ImageJ dimensions are width, height, channels, slices, frames, so index 2 is the channel
        // count.
        return imp != null ? imp.getDimensions()[2] > 1 : false;
    }

    public boolean contains(ImagePlus image) {
        if (image != null) {
            for (Im im : toArray()) {
                if (im.equals(image)) {
                    return true;
                }
            }
        }
        return false;
    }

    public ImageProcessor getMaskProcessor(int slice, int frame) {
        ImProcessor ip = mask != null ? mask.getImProcessor(0, slice, frame) : null;
        return ip != null ? ip.getProcessor() : null;
    }

    public void setCalibration(ImCalibration imcalibration) {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.setCalibration(imcalibration);
        }
        if (mask != null) {
            mask.setCalibration(imcalibration);
        }
    }

    public void resetOverlay() {
        setOverlay(new Overlay());
        mapOverlay = null;
        activeOverlay = null;
        selectedOverlay = null;
    }

    public void setOverlay(Overlay overlay) {
        // A null overlay becomes an empty one, and the same Overlay instance is given to every Im
        // and to the mask.
        Overlay copy = overlay != null ? overlay : new Overlay();
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.setOverlay(copy);
        }
        if (mask != null) {
            mask.setOverlay(copy);
        }
    }

    public void setOverlay(int channel, Overlay overlay) {
        if (channel >= 0) {
            Im im = getIm(channel);
            if (im != null) {
                im.setOverlay(overlay);
            }
        } else if (mask != null) {
            mask.setOverlay(overlay);
        }
    }

    public void applyTreatment(int channel, String macro) {
        if (getIm(channel) != null) {
            getIm(channel).applyTreatment(macro);
        }
    }

    public void applyTreatment(String macro) {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.applyTreatment(macro);
        }
    }

    public static ImagePlus applyTreatment(ImagePlus imp, String treatment) {
        return applyTreatment(imp, treatment, 1);
    }

    /**
     * A treatment containing ".ijm" is run as a macro file if that file exists; otherwise it is
     * split on ";" and each operation is run as a macro, except those starting with "//" and
     * run("Close"). The image is made the temporary current image first so the macros act on it,
     * and the same image object is returned.
     */
    public static ImagePlus applyTreatment(ImagePlus imp, String treatment, int threads) {
        if (treatment.length() > 0) {
            WindowManager.setTempCurrentImage(imp);
            if (treatment.contains(".ijm")) {
                if (new File(treatment).isFile()) {
                    IJ.runMacroFile(treatment);
                }
            } else {
                String[] operations = treatment.split(";");
                for (String operation : operations) {
                    if (!operation.startsWith("//")) {
                        if (!operation.equals("run(\"Close\")")) {
                            if (operation.contains("LoG")) {
                                // The LoG sigma is the text between the first "=" and the last
                                // double quote, e.g. run("LoG", "sigma=3") gives 3.
                                String sigma = operation.substring(operation.indexOf("=") + 1, operation.lastIndexOf("\""));
                                new LoG_Filter().run(imp, Property.toInt(sigma), true);
                            } else {
                                IJ.runMacro(operation);
                            }
                        }
                    }
                }
            }
            return imp;
        } else {
            return imp;
        }
    }

    public ImPlus getAutoThresholdedMask(int algo, int dilate, boolean darkBackground) {
        return getAutoThresholdedMask(defaultChannel, algo, dilate, darkBackground);
    }

    /**
     * Builds a single-channel hyperstack of masks, one per slice and frame, with slices inner so
     * the plane order matches ImageJ's channel-slice-frame order; with no first plane an empty
     * ImPlus is returned.
     */
    public ImPlus getAutoThresholdedMask(int channel, int algo, int dilate, boolean darkBackground) {
        ImageProcessor zip = getProcessor(channel, 0, 0);
        if (zip != null) {
            ImageStack stack = new ImageStack(zip.getWidth(), zip.getHeight());
            for (int frame = 0; frame < nbFrame; frame++) {
                for (int slice = 0; slice < nbSlice; slice++) {
                    // Only the first plane is tested; if it is a binary byte image, every plane is
                    // copied unchanged instead of thresholded.
                    if (zip instanceof ByteProcessor) {
                        if (((ByteProcessor) zip).isBinary()) {
                            stack.addSlice(getProcessor(channel, slice, frame));
                            continue;
                        }
                    }
                    stack.addSlice(getImProcessor(channel, slice, frame).getAutoThresholdedMask(algo, dilate, darkBackground).getProcessor());
                }
            }
            ImagePlus imp = new ImagePlus("", stack);
            imp.setDimensions(1, nbSlice, nbFrame);
            imp.setOpenAsHyperStack(true);
            return new ImPlus(imp);
        }
        return new ImPlus();
    }

    /**
     * Returns the pixel values contained in the given roi.
     *
     */
    public double[] getPixelList(Roi roi, int channel, int position, int frame) {
        double[][] pixels = getPixelList(this, null, roi, channel, position, frame, 0, 0);
        // Only row 0, the values of this image inside the ROI, is returned.
        return pixels.length > 0 && pixels[0].length > 0 ? pixels[0] : new double[0];
    }

    public double[][] getPixelList(ImPlus sourceImp, Roi roi, int channel, int position, int frame) {
        return getPixelList(this, sourceImp, roi, channel, position, frame, 0, 0);
    }

    public static double[][] getPixelList(ImPlus roiImp, ImPlus sourceImp, Roi roi, int channel, int position, int frame, int shiftX, int shiftY) {
        return getPixelList(
                roiImp != null ? roiImp.getProcessor(channel, position, frame) : null,
                sourceImp != null ? sourceImp.getProcessor(channel, position, frame) : null,
                roi, shiftX, shiftY);
    }

    /**
     * Row 0 holds values from roiImageProcessor and row 1 the values of dataImageProcessor at the
     * same pixel shifted by shiftX and shiftY, or 0 without a data image. Without a ROI the whole
     * image is read; the ROI is cloned so the caller's copy is not changed.
     */
    public static double[][] getPixelList(ImageProcessor roiImageProcessor, ImageProcessor dataImageProcessor, Roi roi, int shiftX, int shiftY) {
        if (roiImageProcessor != null) {
            Rectangle bounds = null;
            ImageProcessor refImage = null;
            if (roi != null) {
                roi = (Roi) roi.clone();
                bounds = roi.getBounds();
                refImage = roi.getMask();
            } else {
                bounds = new Rectangle(0, 0, roiImageProcessor.getWidth(), roiImageProcessor.getHeight());
            }
            double[][] pixelList = new double[2][bounds.height * bounds.width];
            int i = 0;
            for (int y = 0; y < bounds.height; y++) {
                for (int x = 0; x < bounds.width; x++) {
                    // Without a mask every pixel of the bounds is taken; with one only pixels
                    // where it is non-zero, so a 10 by 10 oval gives fewer than 100 pairs.
                    if (refImage == null || refImage.getPixel(x, y) != 0) {
                        pixelList[0][i] = roiImageProcessor.getPixelValue(x + bounds.x, y + bounds.y);
                        pixelList[1][i] = dataImageProcessor != null ? dataImageProcessor.getPixelValue(x + bounds.x + shiftX, y + bounds.y + shiftY) : 0.0;
                        i++;
                    }
                }
            }
            // The rows were sized for the full bounds and are cut down to the pairs actually
            // taken.
            pixelList[0] = Arrays.copyOf(pixelList[0], i);
            pixelList[1] = Arrays.copyOf(pixelList[1], i);
            return pixelList;
        }
        return new double[0][0];
    }

    public double getPearsonCoefficient(ImPlus sourceImp, Roi roi, int channel, int position, int frame) {
        return getPearsonCoefficient(sourceImp, roi, channel, position, frame, 0);
    }

    /**
     * With shiftMax above 0 every integer shift from -shiftMax to shiftMax on both axes is tried,
     * 25 shifts for shiftMax 2, and the highest coefficient is kept; the running maximum starts at
     * 0.
     */
    public double getPearsonCoefficient(ImPlus sourceImp, Roi roi, int channel, int position, int frame, int shiftMax) {
        if (shiftMax > 0) {
            double pearsonMax = 0.0;
            for (int x = -shiftMax; x <= shiftMax; x++) {
                for (int y = -shiftMax; y <= shiftMax; y++) {
                    double[][] pixelList = getPixelList(this, sourceImp, roi, channel, position, frame, x, y);
                    pearsonMax = Math.max(Geometry.getPearsonCoefficient(pixelList), pearsonMax);
                }
            }
            return pearsonMax;
        } else {
            double[][] pixelList = getPixelList(sourceImp, roi, channel, position, frame);
            return Geometry.getPearsonCoefficient(pixelList);
        }
    }

    public ImPlus getMontage() {
        return getMontage(MONTAGE_AUTO);
    }

    public ImPlus getMontage(int type) {
        return getMontage(type, false);
    }

    public ImPlus getMontage(int type, boolean blur) {
        ImagePlus concentric = getMontage(getImagePlus(), type, blur);
        return concentric != null ? new ImPlus(concentric) : null;
    }

    public static ImagePlus getMontage(ImagePlus image, int type) {
        return getMontage(image, type, false);
    }

    /**
     * Lays every slice and frame of each channel out as one plane; an image with a single slice
     * and frame is returned unchanged unless the layout is concentric.
     */
    public static ImagePlus getMontage(ImagePlus image, int type, boolean blur) {
        if (image != null) {
            int frames = image.getNFrames();
            int slices = image.getNSlices();
            int channels = image.getNChannels();
            int labels = slices * frames;
            if (labels > 1 || type == MONTAGE_CONCENTRIC) {
                boolean vertical = false;
                int w = image.getWidth();
                int h = image.getHeight();
                int W = 0;
                int H = 0;
                if (type == MONTAGE_VERTICAL) {
                    vertical = true;
                    W = w;
                    H = h * labels;
                } else if (type == MONTAGE_HORIZONTAL) {
                    W = w * labels;
                    H = h;
                } else if (type == MONTAGE_CONCENTRIC) {
                    // Concentric size: with h = 10 and 3 planes, H = 20 + 30 = 50, then both sides
                    // become 2 * (50 + 100) = 300.
                    H = 20 + h * labels;
                    W = H;
                    W = H = 2 * (H + 100);
                } else {
                    // Automatic layout stacks vertically when planes are wider than tall, e.g.
                    // four 200 by 50 planes give 200 by 200.
                    vertical = w > h;
                    W = vertical ? w : w * labels;
                    H = vertical ? h * labels : h;
                }
                ImagePlus[] montageArray = new ImagePlus[channels];
                ImageProcessor ip = image.getProcessor();
                ImageStack stack = image.getImageStack();
                Calibration calibration = image.getCalibration();
                LUT[] luts = image.getLuts();
                for (int channel = 0; channel < channels; channel++) {
                    ImageProcessor montage = null;
                    // The montage type follows the current processor of the source image.
                    if (ip instanceof ByteProcessor) {
                        montage = new ByteProcessor(W, H);
                    } else if (ip instanceof ColorProcessor) {
                        montage = new ColorProcessor(W, H);
                    } else if (ip instanceof FloatProcessor) {
                        montage = new FloatProcessor(W, H);
                    } else {
                        montage = new ShortProcessor(W, H);
                    }
                    int a = 0;
                    // Planes are placed slice by slice with frames inner, skipping missing ones
                    // without advancing the tile counter.
                    for (int slice = 0; slice < slices; slice++) {
                        for (int frame = 0; frame < frames; frame++) {
                            ImageProcessor position = stack.getProcessor(image.getStackIndex(channel + 1, slice + 1, frame + 1));
                            if (position != null) {
                                if (type == MONTAGE_CONCENTRIC) {
                                    MJ.showStatus("Concentric Montage>" + (a + 1) + "/" + labels);
                                    // Each plane becomes a ring whose inner radius grows by the
                                    // plane height, starting at 20, around the centre of the
                                    // square canvas.
                                    drawCircleData(montage, position, new Point(H / 2, W / 2), 20 + a * h, true);
                                } else if (!vertical) {
                                    montage.insert(position, a * w, 0);
                                } else {
                                    montage.insert(position, 0, a * h);
                                }
                                a++;
                            }
                        }
                    }
                    if (blur) {
                        montage.smooth();
                    }
                    montageArray[channel] = new ImagePlus(image.getTitle(), montage);
                    if (channel < luts.length) {
                        montageArray[channel].setLut(luts[channel]);
                    }
                }
                MJ.showStatus("");
                // Several channels are merged into a composite by getHyperStack, which also closes
                // the per-channel montages.
                if (channels > 1) {
                    image = getHyperStack(image.getTitle(), montageArray, true);
                } else {
                    image = montageArray[0];
                }
                // Concentric montages keep no calibration since their pixels no longer map to the
                // source grid.
                if (image != null && !(type == MONTAGE_CONCENTRIC)) {
                    image.setCalibration(calibration);
                }
            }
        }
        return image;
    }

    public ImagePlus getProjection(int type) {
        return getProjection(type, getImagePlus());
    }

    public ImagePlus getProjection(int type, ImagePlus imp) {
        StackProjector zProjector = new StackProjector(imp);
        zProjector.setMethod(type);
        zProjector.run();
        return zProjector.getProjection();
    }

    /**
     * Wraps Droplet around location: row y is drawn on the circle of radius Radius + y, after
     * resizing the image to round(PI * R * R) columns for that row, e.g. R = 20 gives 1257
     * samples, spaced 2 * PI / w radians apart.
     */
    public static void drawCircleData(ImageProcessor Source, ImageProcessor Droplet, Point location, int Radius, boolean trim) {
        Droplet.setInterpolationMethod(ImageProcessor.BILINEAR);
        if (trim) {
            Droplet = trim(Droplet);
        }
        int h = Droplet.getHeight();
        for (int y = 0; y < h; y++) {
            int R = Radius + y;
            int w = (int) Math.round(Math.PI * R * R);
            ImageProcessor resized = Droplet.resize(w, h);
            double a = 0.0;
            double inc = (2.0 * Math.PI) / w;
            for (int x = 0; x < w; x++) {
                int xL = (int) (location.x + Math.cos(a) * R);
                int yL = (int) (location.y + Math.sin(a) * R);
                float value = resized.getPixelValue(x, y);
                Source.putPixelValue(xL, yL, value);
                a += inc;
            }
        }
    }

    /**
     * Crops columns before the first and after the last positive pixel of the top row only; if the
     * top row has no positive pixel the image is returned unchanged.
     */
    public static ImageProcessor trim(ImageProcessor ip) {
        int width = ip.getWidth();
        int height = ip.getHeight();
        int startX = 0;
        int stopX = width - 1;
        for (int x = 0; x < width; x++) {
            if (ip.getPixel(x, 0) > 0) {
                startX = x;
                break;
            }
        }
        for (int x = width - 1; x >= 0; x--) {
            if (ip.getPixel(x, 0) > 0) {
                stopX = x;
                break;
            }
        }
        if (startX > 0 || stopX < width - 1) {
            ip.setRoi(startX, 0, stopX - startX + 1, height);
            return ip.crop();
        } else {
            return ip;
        }
    }

    public static void setPosition(ImagePlus imp, int position) {
        // Frame stacks move along time and other images along Z, using the same 1-based position.
        if (isFrameStack(imp)) {
            imp.setT(position);
        } else {
            imp.setZ(position);
        }
    }

    public void setPosition(int position) {
        setPosition(getC(), getSliceFromPosition(position), getFrameFromPosition(position));
    }

    public void setPosition(int channel, int slice, int frame) {
        setPosition(channel, slice, frame, -1, -1);
    }

    /**
     * A hyperstack forwards the channel to its Im; separate-channel images move every Im to
     * channel 1 at the same slice and frame. dx and dy are -1 when no point is given.
     */
    public void setPosition(int channel, int slice, int frame, int dx, int dy) {
        if (isHyperstack) {
            Im channelIm = getIm();
            if (channelIm != null) {
                channelIm.setPosition(channel, slice, frame, dx, dy);
            }
        } else {
            for (Im channelIm : channels) {
                if (channelIm != null) {
                    channelIm.setPosition(1, slice, frame, dx, dy);
                }
            }
        }
    }

    /**
     * Clamps the current Z, T and channel into the range spanned by the overlay's ROIs, e.g.
     * current Z 1 with ROIs on Z 3 to 5 gives 3, and centres on the middle of the ROIs' combined
     * bounds.
     */
    public void setPosition(Overlay overlay) {
        if (overlay != null && overlay.size() > 0) {
            int zmin = Integer.MAX_VALUE;
            int zmax = 0;
            int tmin = Integer.MAX_VALUE;
            int tmax = 0;
            int cmin = Integer.MAX_VALUE;
            int cmax = 0;
            int xmin = Integer.MAX_VALUE;
            int xmax = 0;
            int ymin = Integer.MAX_VALUE;
            int ymax = 0;
            int z = getZ();
            int t = getT();
            int c = getC();
            for (Roi roi : overlay.toArray()) {
                int leftS = roi.getZPosition();
                zmin = Math.min(leftS, zmin);
                zmax = Math.max(leftS, zmax);
                int leftT = roi.getTPosition();
                tmin = Math.min(leftT, tmin);
                tmax = Math.max(leftT, tmax);
                int leftC = roi.getCPosition();
                cmin = Math.min(leftC, cmin);
                cmax = Math.max(leftC, cmax);
                Rectangle bounds = roi.getBounds();
                xmin = Math.min(bounds.x, xmin);
                ymin = Math.min(bounds.y, ymin);
                xmax = Math.max(bounds.x + bounds.width, xmax);
                ymax = Math.max(bounds.y + bounds.height, ymax);
            }
            z = z <= zmin ? zmin : (z >= zmax ? zmax : z);
            t = t <= tmin ? tmin : (t >= tmax ? tmax : t);
            c = c <= cmin ? cmin : (c >= cmax ? cmax : c);
            int x = (xmin + xmax) / 2;
            int y = (ymin + ymax) / 2;
            setPosition(c, z, t, x, y);
        }
    }

    /**
     * Same clamping with the single position each ROI reports, applied through setPosition(int).
     */
    public void setPosition2(Overlay overlay) {
        if (overlay != null && overlay.size() > 0) {
            int left;
            int min = Integer.MAX_VALUE;
            int max = 0;
            int position = getPosition();
            Roi[] rois = overlay.toArray();
            for (Roi roi : rois) {
                left = roi.getPosition();
                min = Math.min(left, min);
                max = Math.max(left, max);
            }
            left = position <= min ? min : (position >= max ? max : position);
            setPosition(left);
        }
    }

    /**
     * Pushes the series index to every Im; the images are not reloaded here.
     */
    public void setDefaultSerie(int serie) {
        defaultSerie = serie;
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.setDefaultSerie(defaultSerie);
        }
    }

    public int getC() {
        // Separate-channel images report channel 0.
        return isHyperstack ? getIm().getC() : 0;
    }

    /**
     * c is 1-based; a hyperstack moves slot 0 to that channel, otherwise slot c - 1 is made the
     * active window.
     */
    public void setC(int c) {
        if (isHyperstack && channels[0] != null) {
            channels[0].setC(c);
        } else if ((channels != null) && ((c -= 1) >= 0) && (c < channels.length) && (channels[c] != null)) {
            channels[c].setActive();
        }
    }

    public int getZ() {
        return getZ(defaultChannel);
    }

    public int getZ(int channel) {
        Im im = getIm(channel);
        return im != null ? im.getZ() : 0;
    }

    public int getT() {
        return getT(defaultChannel);
    }

    public int getT(int channel) {
        Im im = getIm(channel);
        return im != null ? im.getT() : 0;
    }

    public int getSlice() {
        return getSlice(defaultChannel);
    }

    public int getSlice(int channel) {
        return getZ(channel);
    }

    public int getFrame() {
        return getFrame(defaultChannel);
    }

    public int getFrame(int channel) {
        return getT(channel);
    }

    public int getPosition() {
        return getPosition(defaultChannel);
    }

    public int getPosition(int channel) {
        Im im = getIm(channel);
        return im != null ? im.getPosition() : 0;
    }

    /**
     * A missing image counts as position 1.
     */
    public static int getPosition(ImagePlus imp) {
        if (imp != null) {
            return isFrameStack(imp) ? imp.getT() : imp.getZ();
        }
        return 1;
    }

    public boolean isFrameStack() {
        return isFrameStack;
    }

    public boolean isSliceStack() {
        return !isFrameStack;
    }

    public boolean isFrameSliceStack() {
        return isFrameSliceStack;
    }

    /**
     * A stack counts as a frame stack when it has fewer slices than frames.
     */
    public static boolean isFrameStack(ImagePlus imp) {
        int[] dimensions = imp.getDimensions();
        return dimensions[3] < dimensions[4];
    }

    public ImStatistics getImStatistics() {
        return getImStatistics(DEFAULT_CHANNEL, null);
    }

    public ImStatistics getImStatistics(int channel) {
        return getImStatistics(channel, null);
    }

    public ImStatistics getImStatistics(int channel, ImageProcessor mask) {
        return new ImStatistics(this, channel, mask);
    }

    public Statistics getImageStatistics(int channel, int position) {
        return getImageStatistics(channel, position, null);
    }

    /**
     * An empty Statistics stands in when the position has no processor.
     */
    public Statistics getImageStatistics(int channel, int position, ImageProcessor mask) {
        ImProcessor ip = getImProcessorP(channel, position);
        return ip != null ? ip.getImageStatistics(mask) : new Statistics();
    }

    public ImageStatistics getStatistics(int channel) {
        ImagePlus imp = getImagePlus(channel);
        ImageStatistics results = (imp != null) ? imp.getStatistics() : new ImageStatistics();
        if (imp != null && isHyperstack) {
        }
        return results;
    }

    public void loadMouseListener() {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.loadMouseListener();
        }
    }

    public void loadMouseListener(int channel) {
        if (getIm(channel) != null) {
            getIm(channel).loadMouseListener();
        }
    }

    public void updateAndDraw() {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.updateAndDraw();
        }
    }

    public void updateAndDraw(int channel) {
        if (getIm(channel) != null) {
            getIm(channel).updateAndDraw();
        }
    }

    public boolean isShowing() {
        return isShowing(defaultChannel);
    }

    /**
     * A current image counts as showing whenever any ImageJ image is open.
     */
    public boolean isShowing(int channel) {
        if (current) {
            return WindowManager.getImageCount() > 0;
        }
        if (getIm(channel) != null) {
            return getIm(channel).isShowing();
        }
        return false;
    }

    public void setMouseListener(MouseListener listener) {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.setMouseListener(listener);
        }
    }

    public void setMouseListener(int channel, MouseListener listener) {
        Im im = getIm(channel);
        if (im != null) {
            im.setMouseListener(listener);
        }
    }

    public void addMouseListener(MouseListener listener) {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.addMouseListener(listener);
        }
    }

    public void addMouseListener(int channel, MouseListener listener) {
        Im im = getIm(channel);
        if (im != null) {
            im.addMouseListener(listener);
        }
    }

    public void removeMouseListener(MouseListener listener) {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.removeMouseListener(listener);
        }
    }

    public void removeMouseListener(int channel, MouseListener listener) {
        Im im = getIm(channel);
        if (im != null) {
            im.removeMouseListener(listener);
        }
    }

    public boolean containsMouseListener(MouseListener listener) {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            if (im.containsMouseListener(listener)) {
                return true;
            }
        }
        return false;
    }

    public void setKeyListener(KeyListener listener) {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.setKeyListener(listener);
        }
    }

    public void setKeyListener(int channel, KeyListener listener) {
        Im im = getIm(channel);
        if (im != null) {
            im.setKeyListener(listener);
        }
    }

    public void addKeyListener(KeyListener listener) {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.addKeyListener(listener);
        }
    }

    public void addKeyListener(int channel, KeyListener listener) {
        Im im = getIm(channel);
        if (im != null) {
            im.addKeyListener(listener);
        }
    }

    public void removeKeyListener(KeyListener listener) {
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.removeKeyListener(listener);
        }
    }

    public void removeKeyListener(int channel, KeyListener listener) {
        Im im = getIm(channel);
        if (im != null) {
            im.removeKeyListener(listener);
        }
    }

    public ImPlus flattenOverlay(double scale, double strokeWidth) {
        return flattenOverlay(defaultChannel, scale, strokeWidth);
    }

    /**
     * The overlay is burnt into a duplicate, so the Im's own image keeps its overlay; failure
     * gives an empty ImPlus.
     */
    public ImPlus flattenOverlay(int channel, double scale, double strokeWidth) {
        Im im = getIm(channel);
        if (im != null) {
            ImagePlus imp = im.getImagePlus(true);
            if (imp != null) {
                ImagePlus flattenOverlay = flattenOverlay(imp.duplicate(), scale, strokeWidth);
                return flattenOverlay != null ? new ImPlus(flattenOverlay) : new ImPlus();
            }
        }
        return new ImPlus();
    }

    /**
     * Scales every overlay ROI, sorts it onto the stack planes by position, then resizes each
     * plane, converts it to RGB and flattens its overlay into the pixels; the result keeps the
     * source's channel, slice and frame counts.
     */
    public static ImagePlus flattenOverlay(ImagePlus imp, double scale, double strokeWidth) {
        if (imp != null) {
            ImageStack stack = imp.getImageStack();
            int size = stack.getSize();
            Overlay parentOverlay = imp.getOverlay();
            Overlay[] sliceOverlays = new Overlay[size];
            for (int s = 0; s < size; s++) {
                sliceOverlays[s] = new Overlay();
            }
            if (parentOverlay != null && sliceOverlays.length > 0) {
                for (Roi roi : parentOverlay.toArray()) {
                    Roi scaledRoi = null;
                    switch (roi.getType()) {
                        case Roi.OVAL:
                            Rectangle2D.Double bounds = roi.getFloatBounds();
                            DoublePolygon doublePolygon = new DoublePolygon(roi);
                            // The oval's corner works out to its original corner times scale, e.g.
                            // corner 10, width 4 and scale 2 give (10 + 2) * 2 - 4 = 20.
                            scaledRoi = new OvalRoi(
                                    (doublePolygon.xpoints[0] + bounds.width / 2.0) * scale - (bounds.width * scale) / 2.0,
                                    (doublePolygon.ypoints[0] + bounds.height / 2.0) * scale - (bounds.height * scale) / 2.0,
                                    bounds.width * scale, bounds.height * scale);
                            break;
                        case Roi.POLYGON:
                        case Roi.TRACED_ROI:
                        case Roi.POLYLINE:
                            FloatPolygon floatPolygon = new FloatPolygon();
                            DoublePolygon tempDoublePolygon = new DoublePolygon(roi);
                            for (int i = 0; i < tempDoublePolygon.npoints; i++) {
                                floatPolygon.addPoint(tempDoublePolygon.xpoints[i] * scale, tempDoublePolygon.ypoints[i] * scale);
                            }
                            scaledRoi = new PolygonRoi(floatPolygon, roi.getType());
                            break;
                        default:
                            if (roi instanceof TextRoi) {
                                double x = roi.getBounds().x * scale;
                                double y = roi.getBounds().y * scale;
                                String label = ((TextRoi) roi).getText();
                                // Text is moved to the scaled corner and its font size scaled; ROI
                                // types not handled above are cloned without scaling.
                                scaledRoi = new TextRoi(x, y, label, new Font(TextRoi.getFont(), TextRoi.getStyle(), (int) (((TextRoi) roi).getCurrentFont().getSize() * scale)));
                            } else {
                                scaledRoi = (Roi) roi.clone();
                            }
                            break;
                    }
                    if (scaledRoi != null) {
                        scaledRoi.setStrokeColor(roi.getStrokeColor());
                        scaledRoi.setName(roi.getName());
                        scaledRoi.setStrokeWidth(strokeWidth);
                        // Position 0 puts the ROI on every plane; a position beyond the stack size
                        // is dropped.
                        if (roi.getPosition() == 0) {
                            for (int s = 0; s < size; s++) {
                                sliceOverlays[s].addElement(scaledRoi);
                            }
                        } else if (roi.getPosition() - 1 >= 0 && roi.getPosition() - 1 < size) {
                            sliceOverlays[roi.getPosition() - 1].addElement(scaledRoi);
                        }
                    }
                }
            }
            ImageStack flattenStack = new ImageStack((int) (imp.getWidth() * scale), (int) (imp.getHeight() * scale));
            for (int s = 1; s <= size; s++) {
                ImageProcessor processor = stack.getProcessor(s);
                // Nearest-neighbour resizing keeps pixel values unchanged while enlarging.
                processor.setInterpolationMethod(ImageProcessor.NONE);
                processor = processor.resize((int) (processor.getWidth() * scale), (int) (processor.getHeight() * scale));
                processor = processor.convertToRGB();
                ImagePlus flattenImp = new ImagePlus("temp", processor);
                flattenImp.setOverlay(sliceOverlays[s - 1]);
                flattenImp = flattenImp.flatten();
                String sliceLabel = stack.getShortSliceLabel(s);
                flattenStack.addSlice(stack.getShortSliceLabel(s), flattenImp.getProcessor().duplicate());
            }
            ImagePlus flattenImage = new ImagePlus(imp.getShortTitle(), flattenStack);
            flattenImage.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
            flattenImage.setOpenAsHyperStack(true);
            return flattenImage;
        }
        return null;
    }

    public static ImagePlus loadImagePlus(String path) {
        return loadImagePlus(path, DEFAULT_CHANNEL);
    }

    public static ImagePlus loadImagePlus(String path, int serie) {
        return loadImagePlus(path, serie, false);
    }

    /**
     * Opens the file with Bio-Formats and returns only the first resulting image; a missing file
     * or empty path gives null, and read errors are reported before returning null.
     */
    public static ImagePlus loadImagePlus(String path, int serie, boolean virtual) {
        if (path != null && !path.isEmpty()) {
            if (new File(path).exists()) {
                try {
                    ImporterOptions options = new ImporterOptions();
                    options.setId(path);
                    options.setVirtual(virtual);
                    // For a series above 0 every series is turned off and only the requested one
                    // turned on; series 0 keeps the importer defaults.
                    if (serie > 0) {
                        int serieCount = getSeriesCount(path);
                        for (int s = 0; s < serieCount; s++) {
                            options.setSeriesOn(s, false);
                        }
                        options.setSeriesOn(serie, true);
                    }
                    ImagePlus[] image = BF.openImagePlus(options);
                    return image.length > 0 ? image[0] : null;
                } catch (FormatException exception) {
                    MJ.showError("ImPlus.load:" + exception);
                    return null;
                } catch (IOException exception) {
                    MJ.showError("ImPlus.load:" + exception);
                    return null;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    public static ImagePlus loadImagePlus(String[] path) {
        return loadImagePlus(path, DEFAULT_CHANNEL);
    }

    /**
     * Each path is loaded as one channel and the channels are merged by getHyperStack.
     */
    public static ImagePlus loadImagePlus(String[] path, int serie) {
        if (path != null) {
            ImagePlus[] array = new ImagePlus[path.length];
            for (int channel = 0; channel < path.length; channel++) {
                array[channel] = loadImagePlus(path[channel], serie);
            }
            return getHyperStack("", array);
        }
        return null;
    }

    public static ImagePlus loadImagePlus(String folder, String filterRegex) {
        return loadImagePlus(folder, filterRegex, 0);
    }

    public static ImagePlus loadImagePlus(String folder, String filterRegex, int serie) {
        return loadImagePlus(folder, filterRegex, serie, false);
    }

    public static ImagePlus loadImagePlus(String folder, String filterRegex, int serie, boolean virtual) {
        return loadImagePlus(folder, filterRegex, serie, virtual, Integer.MAX_VALUE);
    }

    /**
     * Loads every matching file up to maxDimension dimensions and concatenates them under the
     * longest common prefix of their titles; an empty folder string gives null.
     */
    public static ImagePlus loadImagePlus(String folder, String filterRegex, int serie, boolean virtual, int maxDimension) {
        if (folder != null && filterRegex != null) {
            ImagePlus[] imagePlus = getImages(folder, filterRegex, maxDimension, serie, virtual);
            String[] titles = getTitles(imagePlus);
            String title = getLongestCommonPrefix(titles);
            return folder.length() > 0 ? getConcatenatedImages(title, imagePlus) : null;
        } else {
            return null;
        }
    }

    public static ImagePlus loadImagePlus(String folder, String[] filterRegexArray) {
        return loadImagePlus(folder, filterRegexArray, 0);
    }

    public static ImagePlus loadImagePlus(String folderPath, String[] filterRegexArray, int serie) {
        boolean virtual = false;
        File folder = new File(folderPath);
        // With every filter empty the whole folder is loaded as one image; otherwise each
        // non-empty filter becomes a channel, limited to files with at most one dimension above 1,
        // and the channels are merged under the folder name.
        if (!folder.exists() || filterRegexArray == null) {
            return null;
        } else if (isFilterEmpty(filterRegexArray)) {
            return loadImagePlus(folderPath, "", serie, virtual, Integer.MAX_VALUE);
        } else {
            ImagePlus[] array = new ImagePlus[filterRegexArray.length];
            for (int channel = 0; channel < filterRegexArray.length; channel++) {
                if (filterRegexArray[channel].length() > 0) {
                    array[channel] = loadImagePlus(folderPath, filterRegexArray[channel], serie, virtual, 1);
                }
            }
            return getHyperStack(folder.getName(), array);
        }
    }

    public static boolean isFilterEmpty(String[] filterRegexArray) {
        for (String filterRegex : filterRegexArray) {
            if (filterRegex != null && filterRegex.length() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A hyperstack is returned as is; otherwise the channel images are packed into one
     * multichannel Im and the mask is shared.
     */
    public ImPlus getHyperStack(boolean virtual) {
        if (isHyperstack) {
            return this;
        } else {
            ImagePlus[] images = getArrayImagePlus(false);
            ImPlus imPlus = new ImPlus(images, true);
            imPlus.setMask(mask);
            return imPlus;
        }
    }

    public static ImagePlus getHyperStack(String title, ImagePlus[] array) {
        return getHyperStack(title, array, false);
    }

    /**
     * Merges single-channel images into a COLOR composite with one channel per array index, up to
     * the last non-null entry; each channel's planes become successive frames.
     */
    public static ImagePlus getHyperStack(String title, ImagePlus[] array, boolean close) {
        int frameMax = 0;
        int widthMax = 0;
        int heightMax = 0;
        ImagePlus imp0 = null;
        double[][] displayRange = new double[2][array.length];
        LUT[] luts = new LUT[array.length];
        int typeProcessor = BYTE_PROCESSOR;
        int channels = 0;
        Calibration calibration = null;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                displayRange[0][i] = array[i].getDisplayRangeMin();
                displayRange[1][i] = array[i].getDisplayRangeMax();
                channels = i + 1;
                // The first calibration is kept unless it is unscaled, so a later scaled
                // calibration replaces it.
                if (calibration == null || !calibration.scaled()) {
                    calibration = array[i].getCalibration();
                }
            }
        }
        for (int channel = 0; channel < channels; channel++) {
            if (array[channel] != null) {
                int[] dimensions = Im.getDimension(array[channel]);
                frameMax = Math.max(frameMax, dimensions[6]);
                widthMax = Math.max(widthMax, dimensions[0]);
                heightMax = Math.max(heightMax, dimensions[1]);
                imp0 = imp0 != null ? imp0 : array[channel];
                luts[channel] = getLut(array[channel]);
                // The widest processor type wins, but colour is reduced to byte below.
                typeProcessor = Math.max(typeProcessor, getTypeProcessor(array[channel]));
            } else {
                luts[channel] = LUT.createLutFromColor(Color.WHITE);
            }
        }
        if (typeProcessor == COLOR_PROCESSOR) {
            typeProcessor = BYTE_PROCESSOR;
        }

        ImageStack hyperStack = new ImageStack(widthMax, heightMax);
        // Each frame holds one plane per channel; channels with fewer planes get blank planes,
        // e.g. channels of 3 and 5 planes give 5 frames with frames 3 and 4 of the first channel
        // blank.
        for (int frame = 0; frame < frameMax; frame++) {
            for (int channel = 0; channel < channels; channel++) {
                ImageStack stack = array[channel] != null ? array[channel].getStack() : null;
                if (stack != null && frame < stack.getSize()) {
                    hyperStack.addSlice(stack.getSliceLabel(frame + 1),
                            convertTo(typeProcessor, stack.getProcessor(frame + 1)));
                } else {
                    hyperStack.addSlice("", getEmptyProcessor(typeProcessor, widthMax, heightMax));
                }
            }
        }
        // Closing and flushing the inputs is safe here because every plane was already copied by
        // convertTo.
        if (close) {
            for (int i = 0; i < channels; i++) {
                if (array[i] != null) {
                    array[i].close();
                    array[i].flush();
                }
            }
        }
        CompositeImage hyper = null;
        if (hyperStack.getSize() > 0) {
            ImagePlus virtualHyperStack = new ImagePlus(title, hyperStack);
            virtualHyperStack.setDimensions(channels, 1, frameMax);
            hyper = new CompositeImage(virtualHyperStack, CompositeImage.COLOR);
            for (int channel = 0; channel < channels; channel++) {
                // Display ranges can only be set on the current channel, so each channel is
                // selected in turn before returning to channel 1.
                hyper.setC(channel + 1);
                hyper.setDisplayRange(displayRange[0][channel], displayRange[1][channel]);
            }
            hyper.setLuts(luts);
            hyper.setC(1);
            if (calibration != null) {
                hyper.setCalibration(calibration);
            }
        } else {
            MJ.showError("Stack Empty");
        }
        return hyper;
    }

    public LUT[] getLuts() {
        Im im = getIm();
        return im != null ? im.getLuts() : null;
    }

    /**
     * A composite whose channel colour is black gets white LUTs, keeping each LUT's min and max.
     */
    public static LUT[] getLuts(ImagePlus image) {
        if (image != null) {
            if (image.isComposite()) {
                CompositeImage compositeImage = (CompositeImage) image;
                LUT[] luts = compositeImage.getLuts();
                Color colorChannel = compositeImage.getChannelColor();
                if (Color.BLACK.equals(colorChannel)) {
                    for (int i = 0; i < luts.length; i++) {
                        LUT lut = LUT.createLutFromColor(Color.WHITE);
                        lut.min = luts[i].min;
                        lut.max = luts[i].max;
                        luts[i] = lut;
                    }
                }
                return luts;
            } else {
                return image.getLuts();
            }
        } else {
            return null;
        }
    }

    public static LUT getLut(ImagePlus imp) {
        return imp != null ? getLut(imp.getProcessor()) : null;
    }

    /**
     * An indexed colour model gives a LUT from it with the processor's range; any other model
     * gives a white LUT with the same range.
     */
    public static LUT getLut(ImageProcessor ip) {
        if (ip != null) {
            ColorModel colorModel = ip.getColorModel();
            if (colorModel instanceof IndexColorModel) {
                return new LUT((IndexColorModel) colorModel, ip.getMin(), ip.getMax());
            } else {
                LUT lut = LUT.createLutFromColor(Color.WHITE);
                lut.min = ip.getMin();
                lut.max = ip.getMax();
                return lut;
            }
        } else {
            return null;
        }
    }

    public static ImageProcessor getEmptyProcessor(ImagePlus imp) {
        return imp != null ? getEmptyProcessor(getTypeProcessor(imp), imp.getWidth(), imp.getHeight()) : null;
    }

    public static ImageProcessor getEmptyProcessor(int type, int width, int height) {
        switch (type) {
            case BYTE_PROCESSOR:
                return new ByteProcessor(width, height);
            case SHORT_PROCESSOR:
                return new ShortProcessor(width, height);
            case FLOAT_PROCESSOR:
                return new FloatProcessor(width, height);
            case COLOR_PROCESSOR:
                return new ColorProcessor(width, height);
            default:
                return new ShortProcessor(width, height);
        }
    }

    public static int getTypeProcessor(ImagePlus imp) {
        return getTypeProcessor(imp != null ? imp.getProcessor() : null);
    }

    public static int getTypeProcessor(ImageProcessor ip) {
        if (ip instanceof ByteProcessor) {
            return BYTE_PROCESSOR;
        } else if (ip instanceof FloatProcessor) {
            return FLOAT_PROCESSOR;
        } else if (ip instanceof ColorProcessor) {
            return COLOR_PROCESSOR;
        }
        return SHORT_PROCESSOR;
    }

    /**
     * Returns a new processor in every case: a copy when the type already matches, a conversion
     * otherwise.
     */
    public static ImageProcessor convertTo(int type, ImageProcessor ip) {
        if (ip != null) {
            switch (type) {
                case BYTE_PROCESSOR:
                    return ip instanceof ByteProcessor ? ip.duplicate() : ip.convertToByteProcessor();
                case SHORT_PROCESSOR:
                    return ip instanceof ShortProcessor ? ip.duplicate() : ip.convertToShortProcessor();
                case FLOAT_PROCESSOR:
                    return ip instanceof FloatProcessor ? ip.duplicate() : ip.convertToFloatProcessor();
                case COLOR_PROCESSOR:
                    return ip instanceof ColorProcessor ? ip.duplicate() : ip.convertToColorProcessor();
                default:
                    return ip.duplicate();
            }
        }
        return null;
    }

    public boolean isBinary() {
        return isBinary(defaultChannel);
    }

    /**
     * Tests the plane at defaultSlice and defaultFrame only.
     */
    public boolean isBinary(int channel) {
        if (current || !isChannelActive(channel)) {
            return false;
        } else {
            ImageProcessor ip = getProcessor(channel, defaultSlice, defaultFrame);
            return ip != null && ImProcessor.isBinary(ip);
        }
    }

    public static boolean isBinary(ImagePlus imp) {
        return ImProcessor.isBinary(imp.getProcessor());
    }

    public Roi getRoi() {
        return getRoi(defaultChannel);
    }

    public Roi getRoi(int channel) {
        if (channel >= 0) {
            Im im = getIm(channel);
            return im != null ? im.getRoi() : null;
        } else {
            return mask != null ? mask.getRoi() : null;
        }
    }

    public void setRoi(Roi roi) {
        setRoi(defaultChannel, roi);
    }

    public void setRoi(int channel, Roi roi) {
        Im im = getIm(channel);
        if (im != null) {
            im.setRoi(roi);
        }
    }

    public static ImPlus getCurrentImPlus() {
        return new ImPlus(WindowManager.getCurrentImage());
    }

    public static ImagePlus getCurrentImagePlus() {
        return WindowManager.getCurrentImage();
    }

    /**
     * Puts up to seven channels into RGBStackMerge slots through the order table, e.g. channel 0
     * goes to slot 3 and channel 2 to slot 0.
     */
    public ImagePlus getRGBStackMerge() {
        ImagePlus[] imp = new ImagePlus[7];
        int[] order = {3, 1, 0, 2, 5, 6, 4};
        for (int c = 0; c < Math.min(nbChannel, 7); c++) {
            imp[order[c]] = getImagePlus(c);
            if (imp[order[c]] != null) {
                imp[order[c]].setDisplayRange(0.0, 0.0);
            }
        }
        RGBStackMerge rgbStackMerge = new RGBStackMerge();
        return rgbStackMerge.mergeHyperstacks(imp, true);
    }

    public static ImagePlus getRGB(ImagePlus image) {
        return RGBConverter.convertToRGB(image);
    }

    public static String[] getLutTitle() {
        // "*none*" is the entry setLut treats as leaving the LUT unchanged.
        String[] luts = {"*none*", "fire", "grays", "16_Colors", "spectrum", "3-3-2 RGB", "red", "green", "blue", "cyan", "magenta", "yellow", "redgreen", "invert"};
        return luts;
    }

    public void setLut(String lut) {
        setLut(getImagePlus(true), lut);
    }

    /**
     * The image is made the temporary current image so LutLoader applies the LUT to it.
     */
    public static void setLut(ImagePlus image, String lut) {
        if (image != null && lut != null && lut.length() > 0 && !lut.equals("*none*")) {
            WindowManager.setTempCurrentImage(image);
            LutLoader loader = new LutLoader();
            loader.run(lut);
        }
    }

    public static ImagePlus[] getImages(String folder, String filterRegex) {
        return getImages(folder, filterRegex, Integer.MAX_VALUE);
    }

    public static ImagePlus[] getImages(String folder, String filterRegex, int maxDimension) {
        return getImages(folder, filterRegex, maxDimension, 0);
    }

    public static ImagePlus[] getImages(String folder, String filterRegex, int maxDimension, int serie) {
        return getImages(folder, filterRegex, maxDimension, serie, false);
    }

    public static ImagePlus[] getImages(String folder, String filterRegex, int maxDimension, int serie, boolean virtual) {
        if (new File(folder).exists()) {
            File[] imageFiles = getImagesFiles(folder, filterRegex).toArray(new File[]{});
            return getImages(imageFiles, maxDimension, serie, virtual);
        } else {
            return new ImagePlus[]{};
        }
    }

    public static ImagePlus[] getImages(File[] imageFiles, boolean virtual) {
        return getImages(imageFiles, Integer.MAX_VALUE, 0, virtual);
    }

    /**
     * Each file is probed with Bio-Formats and loaded only when its count of axes above 1 is at
     * most maxDimension; files that fail to read are reported and skipped.
     */
    public static ImagePlus[] getImages(File[] imageFiles, int maxDimension, int serie, boolean virtual) {
        ArrayList<ImagePlus> imArrayList = new ArrayList<>();
        ImageProcessorReader impReader = new ImageProcessorReader(
                new ChannelSeparator(LociPrefs.makeImageReader()));
        for (File file : imageFiles) {
            String path = file.getPath();
            try {
                MJ.showStatus("Analyzing " + file.getName());
                impReader.setId(path);
                // The count does not depend on argument order, e.g. 3 channels, 10 frames and 1
                // slice give 2, which maxDimension 1 rejects.
                int dimension = getNbDimension(impReader.getSizeC(), impReader.getSizeT(), impReader.getSizeZ());
                if (dimension <= maxDimension) {
                    imArrayList.add(loadImagePlus(path, serie, virtual));
                }
            } catch (FormatException exception) {
                MJ.showError("ImPlus.getImages: " + exception);
            } catch (IOException exception) {
                MJ.showError("ImPlus.getImages: " + exception);
            }
        }
        return imArrayList.toArray(new ImagePlus[]{});
    }

    public static ImagePlus getImage(String[] imageFilesPath) {
        ImagePlus[] array = getImages(toFile(imageFilesPath), false);
        String title = getLongestCommonPrefix(getTitles(array));
        return getConcatenatedImages(title, array);
    }

    /**
     * Lists image files whose names contain filterRegex, or all images when the filter is null,
     * empty or "*", sorted with sortFileList; an empty folder or no match is reported and yields
     * an empty list.
     */
    public static ArrayList<File> getImagesFiles(String folderPath, String filterRegex) {
        boolean checkDimensions = true;
        boolean useRegex = false;
        ArrayList<File> fileArray = new ArrayList<>();
        if (folderPath.length() > 0) {
            MJ.showStatus("Open Image(s) from " + folderPath);
            folderPath = folderPath + (!folderPath.endsWith(File.separator) ? File.separator : "");
            File folder = new File(folderPath);
            File[] listFiles = folder.listFiles();
            if (listFiles != null && listFiles.length != 0) {
                try {
                    filterRegex = filterRegex != null && !"*".equals(filterRegex) ? filterRegex : "";
                    ArrayList<String> nameArray = new ArrayList<>();
                    for (File file : listFiles) {
                        if (isAnImage(file)) {
                            String fileName = file.getName();
                            if (filterRegex.length() > 0) {
                                // useRegex is false, so the filter is always matched as a plain
                                // substring.
                                if (useRegex && fileName.matches(filterRegex)) {
                                    nameArray.add(fileName);
                                } else if (fileName.indexOf(filterRegex) >= 0) {
                                    nameArray.add(fileName);
                                }
                            } else {
                                nameArray.add(fileName);
                            }
                        }
                    }
                    if (nameArray.isEmpty()) {
                        MJ.showError("None of the file matches the regular expression");
                        return fileArray;
                    } else {
                        String[] fileNames = nameArray.toArray(new String[]{});
                        if (checkDimensions) {
                            fileNames = sortFileList(fileNames);
                        }
                        for (String fileName : fileNames) {
                            File file = new File(folderPath + fileName);
                            fileArray.add(file);
                        }
                    }
                    return fileArray;
                } catch (OutOfMemoryError exception) {
                    MJ.showError("ImPlus.getImages: Out of Memory");
                }
            } else {
                MJ.showError("Folder Empty");
                return fileArray;
            }
        }
        return fileArray;
    }

    public static ImagePlus getConcatenatedImages(String title, ImagePlus[] image) {
        return getConcatenatedImages(title, image, 0);
    }

    /**
     * Joins images of equal width, height and channel count into one GRAYSCALE composite, copying
     * planes in channel, slice, frame order; a single image is returned as is.
     */
    public static ImagePlus getConcatenatedImages(String title, ImagePlus[] image, int order) {
        final int DIMENSION = 5;
        if (image != null && image.length != 0) {
            if (image.length == 1) {
                return image[0];
            }
            int[] dMin = new int[DIMENSION];
            int[] dMax = new int[DIMENSION]; // width, height, C, Z, T
            int[] dAdd = new int[DIMENSION];
            Arrays.fill(dMin, Integer.MAX_VALUE);
            Arrays.fill(dMax, 0);
            Calibration calibration = null;
            for (ImagePlus imp : image) {
                if (imp != null) {
                    int[] slice = imp.getDimensions();
                    for (int s = 0; s < slice.length; s++) {
                        dMin[s] = Math.min(dMin[s], slice[s]);
                        dMax[s] = Math.max(dMax[s], slice[s]);
                        dAdd[s] += slice[s];
                    }
                    calibration = calibration != null ? calibration : imp.getCalibration();
                }
            }
            if (dMin[0] == dMax[0] && dMin[1] == dMax[1]) {
                if (dMin[2] != dMax[2]) {
                    MJ.showError("Images must have the same number of channels");
                    return null;
                } else if (dMin[3] != dMax[3] && dMin[4] != dMax[4]) {
                    if (dMin[3] != dMax[3]) {
                        MJ.showError("Images must have the same number of slices");
                    } else if (dMin[4] != dMax[4]) {
                        MJ.showError("Images must have the same number of frames");
                    }
                    return null;
                } else {
                    ImageStack stack = new ImageStack(dMin[0], dMin[1]);
                    for (ImagePlus imp : image) {
                        if (imp != null) {
                            ImageStack impStack = imp.getImageStack();
                            int dimC = imp.getNChannels();
                            int dimS = imp.getNSlices();
                            int dimF = imp.getNFrames();
                            for (int frame = 0; frame < dimF; frame++) {
                                for (int slice = 0; slice < dimS; slice++) {
                                    for (int channel = 0; channel < dimC; channel++) {
                                        int index = imp.getStackIndex(channel + 1, slice + 1, frame + 1);
                                        stack.addSlice(impStack.getSliceLabel(index), impStack.getProcessor(index));
                                    }
                                }
                            }
                        }
                    }
                    int sizeC = dMin[2];
                    int sizeS = 1;
                    int sizeF = 1;
                    // Picks the axis the images are appended along: vertical sums slices,
                    // horizontal sums frames, and the default sums whichever total is larger, e.g.
                    // two single-slice images of 10 frames give 1 slice and 20 frames.
                    switch (order) {
                        case MONTAGE_VERTICAL:
                            sizeS = dAdd[3];
                            sizeF = dMax[4];
                            break;
                        case MONTAGE_HORIZONTAL:
                            sizeS = dMax[3];
                            sizeF = dAdd[4];
                            break;
                        default:
                            boolean horizontal = dAdd[4] > dAdd[3];
                            sizeS = !horizontal ? dAdd[3] : dMax[3];
                            sizeF = horizontal ? dAdd[4] : dMax[4];
                            break;
                    }
                    CompositeImage compositeImage = null;
                    if (stack.getSize() > 0) {
                        ImagePlus virtualHyperStack = new ImagePlus(title, stack);
                        virtualHyperStack.setDimensions(sizeC, sizeS, sizeF);
                        virtualHyperStack.setOpenAsHyperStack(true);
                        // The calibration of the first non-null image applies to the whole result.
                        virtualHyperStack.setCalibration(calibration);
                        compositeImage = new CompositeImage(virtualHyperStack, CompositeImage.GRAYSCALE);
                    } else {
                        MJ.showError("Stack Empty");
                    }
                    return compositeImage;
                }
            } else {
                MJ.showError("Images must have the same dimensions (width/height)");
                return null;
            }
        }
        return null;
    }

    public static ArrayList<File> getImages(File folder) {
        ArrayList<File> fileArray = new ArrayList<>();
        if (folder.isDirectory()) {
            for (File file : folder.listFiles()) {
                if (isAnImage(file)) {
                    fileArray.add(file);
                }
            }
        }
        return fileArray;
    }

    public static ArrayList<String> getImagesNames(File folder) {
        ArrayList<String> fileArray = new ArrayList<>();
        for (File file : getImages(folder)) {
            fileArray.add(file.getName());
        }
        return fileArray;
    }

    /**
     * Known image and non-image extensions are decided by name; any other existing file is probed
     * by Bio-Formats.
     */
    public static boolean isAnImage(File file) {
        if (file == null || !file.exists()) {
            return false;
        } else {
            String fileName = file.getName();
            if (fileName.endsWith(".tif") || fileName.endsWith(".nd2") || fileName.endsWith(".zvi")) {
                return true;
            } else if (fileName.endsWith(".res") || fileName.endsWith(".graph") || fileName.endsWith(".exp")
                    || fileName.endsWith(".ini") || fileName.endsWith(".properties") || fileName.endsWith(".xml")
                    || fileName.endsWith(".p")) {
                return false;
            } else {
                ImageReader r = new ImageReader();
                return file.isFile() && r.isThisType(file.getAbsolutePath(), true);
            }
        }
    }

    public static boolean isSetOfImages(String[] pathArray) {
        if (pathArray != null && pathArray.length > 0) {
            for (String path : pathArray) {
                if (!isAnImage(new File(path))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean containsImages(File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                if (isAnImage(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares each string only against the first one and drops one trailing "-" or "_", e.g.
     * "a_x" and "a_y" give "a"; identical strings give the first, an empty array gives "".
     */
    public static String getLongestCommonPrefix(String[] array) {
        if (array.length == 0) {
            return "";
        }
        for (int i = 0; i < array[0].length(); i++) {
            char c = array[0].charAt(i);
            for (int t = 1; t < array.length; t++) {
                if (i >= array[t].length() || array[t].charAt(i) != c) {
                    String prefix = array[t].substring(0, i);
                    return prefix.endsWith("-") || prefix.endsWith("_") ? prefix.substring(0, prefix.length() - 1) : prefix;
                }
            }
        }
        return array[0];
    }

    /**
     * Counts axes larger than 1 with a floor of 1, so a single plane counts as one dimension.
     */
    public static int getNbDimension(int sizeC, int sizeZ, int sizeT) {
        int dimension = 0;
        dimension += sizeC > 1 ? 1 : 0;
        dimension += sizeZ > 1 ? 1 : 0;
        dimension += sizeT > 1 ? 1 : 0;
        return dimension == 0 ? 1 : dimension;
    }

    public static ImageProcessor getChannelProcessor(ImagePlus imp, int channel) {
        // Composite images give null.
        if (imp != null && !imp.isComposite()) {
            return imp.getProcessor();
        }
        return null;
    }

    /**
     * In a hyperstack with one plane per channel the current processor is thresholded; composites
     * in COMPOSITE mode threshold that channel's processor, other modes switch the display to the
     * channel first.
     */
    public void setThreshold(int channel, boolean on, String method, int bias, boolean darkBackground) {
        if (isChannelActive(channel)) {
            if (isHyperstack) {
                ImagePlus imp = getImagePlus();
                if (imp != null) {
                    ImageStack stack = imp.getStack();
                    if (imp.getNChannels() == stack.getSize()) {
                        setThreshold(imp.getProcessor(), on, method, bias, darkBackground);
                        imp.updateAndDraw();
                    } else if (imp.isComposite()) {
                        CompositeImage compositeImage = (CompositeImage) imp;
                        switch (compositeImage.getMode()) {
                            case CompositeImage.COMPOSITE:
                                compositeImage.setC(1);
                                setThreshold(compositeImage.getProcessor(channel + 1), on, method, bias, darkBackground);
                                compositeImage.updateChannelAndDraw();
                                break;
                            default:
                                compositeImage.setC(channel + 1);
                                if (imp.getC() == channel + 1) {
                                    setThreshold(compositeImage.getChannelProcessor(), on, method, bias, darkBackground);
                                    imp.updateAndDraw();
                                }
                                break;
                        }
                    }
                }
            } else {
                ImagePlus image = getImagePlus(channel);
                if (image != null) {
                    setThreshold(image.getProcessor(), on, method, bias, darkBackground);
                    image.updateAndDraw();
                }
            }
        }
    }

    public static void setThreshold(ImageProcessor processor, boolean on, String method, int bias, boolean darkBackground) {
        if (processor != null) {
            // Local and Roi Manager methods cannot be shown as a global threshold, so they reset
            // it like a disabled threshold.
            if (on && !method.contains("Local") && !method.contains("Roi Manager")) {
                final int RED = 255;
                final int GREEN = 192;
                final int BLUE = 1;
                ImageProcessor.setUnderColor(RED, GREEN, BLUE);
                ImageProcessor.setOverColor(RED, GREEN, BLUE);
                processor.resetMinAndMax();
                int level = ImProcessor.getThreshold(processor, method, 2.0, darkBackground);
                // The bias shifts the computed level and the sum is floored at 0, e.g. level 40
                // with bias -50 gives 0.
                level = level + bias > 0 ? level + bias : 0;
                // A light background keeps level to max; a dark background keeps min to level.
                if (!darkBackground) {
                    processor.setThreshold(level, processor.getMax(), ImageProcessor.OVER_UNDER_LUT);
                } else {
                    processor.setThreshold(processor.getMin(), level, ImageProcessor.OVER_UNDER_LUT);
                }
            } else {
                processor.resetThreshold();
            }
        }
    }

    public double getLengthCalibration() {
        Calibration calibration = getCalibration();
        // getX(1.0) gives the calibrated size of one pixel; without calibration a pixel counts as
        // 1 unit.
        return calibration != null ? calibration.getX(1.0) : 1.0;
    }

    public String getLengthUnit() {
        Calibration calibration = getCalibration();
        return calibration != null ? calibration.getUnit() : "pixel";
    }

    public String getShortLengthUnit() {
        String lengthUnit = getLengthUnit();
        // "micron" becomes the micro sign with m; any other unit is cut to its first character.
        if ("micron".equals(lengthUnit)) {
            return "\u00b5m";
        } else if ("micron".equals(lengthUnit)) {
            return "p";
        }
        return lengthUnit.length() > 1 ? lengthUnit.substring(0, 1) : lengthUnit;
    }

    public String getTimeUnit() {
        Calibration calibration = getCalibration();
        return calibration != null ? calibration.getTimeUnit() : "sec";
    }

    public ImCalibration getImCalibration() {
        return new ImCalibration(getCalibration());
    }

    public Calibration getCalibration() {
        return getCalibration(defaultChannel);
    }

    public Calibration getCalibration(int channel) {
        Im im = getIm(channel);
        return im != null ? im.getCalibration() : new Calibration();
    }

    /**
     * Names of equal length are sorted as they are; otherwise the digits of each name, left-padded
     * to 15 characters, are used as a sort key so "img2.tif" comes before "img10.tif".
     */
    public static String[] sortFileList(String[] fileList) {
        int n = fileList.length;
        boolean sameLength = true;
        int l = fileList[0].length();
        for (int i = 0; i < n; i++) {
            if (fileList[i].length() != l) {
                sameLength = false;
                break;
            }
        }
        if (sameLength) {
            StringSorter.sort(fileList);
            return fileList;
        }
        int maxDigits = 15;
        String[] tmp = null;
        for (int i = 0; i < n; i++) {
            l = fileList[i].length();
            StringBuffer num = new StringBuffer();
            for (int j = 0; j < l; j++) {
                char c = fileList[i].charAt(j);
                if (c >= '0' && c <= '9') {
                    num.append(c);
                }
            }
            if (tmp == null) {
                tmp = new String[n];
            }
            // Names without digits get a letter key, which sorts after every digit key.
            if (num.length() == 0) {
                num.append("aaaaaa");
            }
            String num2 = "000000000000000" + num;
            String num3 = num2.substring(num2.length() - maxDigits);
            tmp[i] = num3 + fileList[i];
        }
        if (tmp != null) {
            StringSorter.sort(tmp);
            for (int i = 0; i < n; i++) {
                // Strips the 15-character key to give back the original names in the new order.
                tmp[i] = tmp[i].substring(maxDigits);
            }
            return tmp;
        } else {
            StringSorter.sort(fileList);
            return fileList;
        }
    }

    public void switchCompositeMode() {
        if (isHyperstack) {
            switchCompositeMode(getImagePlus());
        }
    }

    /**
     * Cycles COLOR to COMPOSITE and back, and GRAYSCALE to COMPOSITE; the LUTs are saved first and
     * restored after the mode change.
     */
    public static void switchCompositeMode(ImagePlus imp) {
        if (imp != null && imp.isComposite()) {
            CompositeImage image = (CompositeImage) imp;
            LUT[] luts = image.getLuts();
            int mode = image.getMode();
            int modeTo = mode;
            if (mode == CompositeImage.COLOR) {
                modeTo = CompositeImage.COMPOSITE;
            } else if (mode == CompositeImage.COMPOSITE) {
                modeTo = CompositeImage.COLOR;
            } else if (mode == CompositeImage.GRAYSCALE) {
                modeTo = CompositeImage.COMPOSITE;
            }
            image.setMode(modeTo);
            image.setLuts(luts);
            image.updateAndDraw();
        }
    }

    public void setActive() {
        setActive(getImagePlus());
    }

    public static void setActive(ImagePlus image) {
        if (image != null) {
            ImageWindow window = image.getWindow();
            WindowManager.setCurrentWindow(window);
            WindowManager.toFront(window);
        }
    }

    public void setActiveOverlay(String key) {
        activeOverlayKey = key;
        overlayChanged();
    }

    public Overlay getOverlay(String key) {
        return getOverlay(key, false);
    }

    /**
     * Layers are created on first request and register this object as listener, so any change
     * calls overlayChanged; the silent flag is applied on every call.
     */
    public Overlay getOverlay(String key, boolean silent) {
        mapOverlay = mapOverlay != null ? mapOverlay : new HashMap<String, ImOverlay>();
        ImOverlay overlay = null;
        if (mapOverlay.containsKey(key)) {
            overlay = mapOverlay.get(key);
        } else {
            overlay = new ImOverlay();
            overlay.addOverlayListener(this);
            mapOverlay.put(key, overlay);
        }
        overlay.setSilent(silent);
        return overlay;
    }

    public void setOverlaySelected(Overlay overlay, boolean center) {
        selectedOverlay = overlay;
        updateOverlay(center);
    }

    /**
     * Rebuilds the merged overlay from every layer in map iteration order; when a key is active,
     * other layers are copied with an extra argument of 100.
     */
    public void setActiveOverlay() {
        activeOverlay = new Overlay();
        boolean a = activeOverlayKey != null && activeOverlayKey.length() > 0;
        if (mapOverlay != null) {
            for (Map.Entry<String, ImOverlay> entry : mapOverlay.entrySet()) {
                ImOverlay overlay = entry.getValue();
                if (a) {
                    if (activeOverlayKey.equals(entry.getKey())) {
                        overlay.copyToOverlay(activeOverlay);
                    } else {
                        overlay.copyToOverlay(activeOverlay, 100);
                    }
                } else {
                    overlay.copyToOverlay(activeOverlay);
                }
            }
        }
    }

    @Override
    public void overlayChanged() {
        setActiveOverlay();
        updateOverlay();
    }

    public void updateOverlay() {
        updateOverlay(false);
    }

    /**
     * Without a selection the merged overlay is shown; otherwise a copy has the selection drawn
     * over it, and with track the view moves onto the selection.
     */
    public void updateOverlay(boolean track) {
        overlayVisible = true;
        if (selectedOverlay == null || selectedOverlay.size() == 0) {
            setOverlay(activeOverlay);
        } else {
            Overlay temp = ImOverlay.copy(activeOverlay);
            ImOverlay.copyOverlayInv(temp, selectedOverlay, 0.0, 255);
            setOverlay(temp);
            if (track) {
                setPosition(selectedOverlay);
            }
        }
    }

    public void toggleOverlay() {
        // Hiding installs an empty overlay; showing again rebuilds from the layers.
        if (overlayVisible) {
            overlayVisible = false;
            setOverlay(new Overlay());
        } else {
            updateOverlay();
        }
    }

    /**
     * Read errors are reported and treated as a single series.
     */
    public static int getSeriesCount(String path) {
        try {
            IFormatReader reader = new ImageReader();
            reader.setId(path);
            return reader.getSeriesCount();
        } catch (FormatException exception) {
            MJ.showError("ImPlus.getSeriesCount: " + exception);
        } catch (IOException exception) {
            MJ.showError("ImPlus.getSeriesCount: " + exception);
        }
        return 1;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
        Im[] imArray = toArray();
        for (Im im : imArray) {
            im.setVirtual(virtual);
        }
    }

    public boolean isVirtual() {
        return virtual;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    @Override
    public String toString() {
        return (current ? "Current" : title) + " [" + super.toString().replace("iu.ducret.MicrobeJ.", "") + "]";
    }

    public static ImagePlus getCombinedStack(ImagePlus image, boolean overlay, boolean hstack, boolean montage, int step) {
        return getCombinedStack(image, overlay, hstack, montage, step, null);
    }

    /**
     * Tiles each channel, converted to RGB, and optionally the RGB composite as an extra panel,
     * side by side or on top of each other per frame. A line ROI straightens and rotates every
     * channel first; an area ROI crops to its bounds.
     */
    public static ImagePlus getCombinedStack(ImagePlus image, boolean overlay, boolean hstack, boolean montage, int step, Range frameRange) {
        int width;
        int height;
        Roi roi = image.getRoi();
        ImagePlus[] channelsArray = ChannelSplitter.split(image);
        Straightener straightener = new Straightener();
        Roi roiLine = null;
        int lineWidth = 0;
        if (roi != null) {
            if (roi.isLine()) {
                roiLine = (Roi) roi.clone();
                lineWidth = (int) roi.getStrokeWidth();
                for (int i = 0; i < channelsArray.length; i++) {
                    channelsArray[i].setRoi(roi);
                    ImageStack straightenedStack = straightener.straightenStack(channelsArray[i], roi, lineWidth);
                    StackProcessor stackProcessor = new StackProcessor(straightenedStack);
                    ImageStack rotatedStack = stackProcessor.rotateRight();
                    channelsArray[i] = new ImagePlus(image.getTitle(), rotatedStack);
                }
                // After straightening the ROI is cleared so crop keeps the whole straightened
                // plane.
                roi = null;
                width = channelsArray[0].getWidth();
                height = channelsArray[0].getHeight();
            } else {
                Rectangle roiRectangle = roi.getBounds();
                width = roiRectangle.width;
                height = roiRectangle.height;
            }
        } else {
            width = image.getWidth();
            height = image.getHeight();
        }
        int colorMax = overlay ? channelsArray.length + 1 : channelsArray.length;
        int overlayWidth = hstack ? colorMax : 1;
        int overlayHeight = hstack ? 1 : colorMax;
        int frameMax = 0;
        ImageStack[] stackArray = new ImageStack[channelsArray.length];
        for (int channel = 0; channel < channelsArray.length; channel++) {
            new ImageConverter(channelsArray[channel]).convertToRGB();
            stackArray[channel] = channelsArray[channel].getStack();
            frameMax = Math.max(stackArray[channel].getSize(), frameMax);
        }
        if (overlay) {
            stackArray = Arrays.copyOf(stackArray, stackArray.length + 1);
            ImagePlus overlayImp = RGBConverter.convertToRGB(image);
            if (roiLine == null) {
                stackArray[stackArray.length - 1] = overlayImp.getStack();
            } else {
                overlayImp.setRoi(roiLine);  //roi is null here
                ImageStack straightenedStack = straightener.straightenStack(overlayImp, roiLine, lineWidth);
                StackProcessor stackProcessor = new StackProcessor(straightenedStack);
                ImageStack rotatedStack = stackProcessor.rotateRight();
                stackArray[stackArray.length - 1] = rotatedStack;
            }
        }
        ImageStack combinedStack = new ImageStack(overlayWidth * width, overlayHeight * height);
        // The frame range is 1-based and inclusive and becomes 0-based here; without it every
        // frame is used, stepping by step.
        int frameMin = frameRange != null ? (int) Math.max(0, frameRange.min - 1) : 0;
        frameMax = frameRange != null ? (int) Math.min(frameMax - 1, frameRange.max - 1) : frameMax - 1;
        for (int slice = frameMin; slice <= frameMax; slice += step) {
            ImageProcessor imp = new ColorProcessor(overlayWidth * width, overlayHeight * height);
            ColorBlitter blitter = new ColorBlitter((ColorProcessor) imp);
            for (int channel = 0; channel < stackArray.length; channel++) {
                ImageProcessor ip = stackArray[channel].getProcessor(slice + 1);
                ip.setRoi(roi);
                ip = ip.crop();
                if (hstack) {
                    blitter.copyBits(ip, channel * width, 0, ColorBlitter.ADD);
                } else {
                    blitter.copyBits(ip, 0, channel * height, ColorBlitter.ADD);
                }
            }
            combinedStack.addSlice(imp);
        }
        ImagePlus imp = new ImagePlus(image.getTitle(), combinedStack);
        // With montage, frames of horizontal tiles go below each other and frames of vertical
        // tiles side by side.
        return montage ? getMontage(imp, !hstack) : imp;
    }

    /**
     * With vertical true the frames are placed side by side, otherwise below each other.
     */
    private static ImagePlus getMontage(ImagePlus image, boolean vertical) {
        if (image != null) {
            ImageStack stack = image.getImageStack();
            int frameMax = stack.getSize();
            int width = image.getWidth();
            int height = image.getHeight();
            int widthMontage = vertical ? width * frameMax : width;
            int heightMontage = vertical ? height : height * frameMax;
            ColorProcessor imp = new ColorProcessor(widthMontage, heightMontage);
            ColorBlitter blitter = new ColorBlitter(imp);
            for (int slice = 0; slice < frameMax; slice++) {
                if (vertical) {
                    blitter.copyBits(stack.getProcessor(slice + 1), slice * width, 0, ColorBlitter.ADD);
                } else {
                    blitter.copyBits(stack.getProcessor(slice + 1), 0, slice * height, ColorBlitter.ADD);
                }
            }
            return new ImagePlus(image.getTitle(), imp);
        }
        return image;
    }

    /**
     * Copies the channels parsed from channelString at the current slice and frame, straightening
     * along a line ROI, and converts them to RGB. Orientation 2 tiles them side by side, other
     * positive values below each other, and 0 returns the RGB stack.
     */
    public static ImagePlus getSnapshot(ImagePlus image, String channelString, int imageOrientation, boolean hStack, String frameString) {
        Roi roi = image.getRoi();
        int[] dimensions = image.getDimensions();
        int frame = image.getFrame();
        int slice = image.getSlice();
        Range frameRange = new Range(channelString);
        Range frameRangeTotal = new Range(frameString);
        ImagePlus montageImp = null;

        if (roi != null && roi.isLine()) {
            Straightener straightener = new Straightener();
            ImagePlus impStraightened = new Duplicator().run(image, (int) Math.max(frameRange.min, 1), (int) Math.min(frameRange.max, dimensions[2]), slice, slice, frame, frame);
            impStraightened.setRoi(roi);
            ImageStack stackStraightened = straightener.straightenStack(impStraightened, roi, (int) roi.getStrokeWidth());
            ImageStack stackRotated = new ImageStack(stackStraightened.getHeight(), stackStraightened.getWidth());
            int size = stackStraightened.getSize();
            for (int i = 1; i <= size; i++) {
                stackRotated.addSlice(stackStraightened.getProcessor(i).rotateRight());
            }
            montageImp = new ImagePlus(image.getTitle(), stackRotated);
            if (image.isComposite()) {
                montageImp = new CompositeImage(montageImp, 0);
                ((CompositeImage) montageImp).copyLuts(image);
            }
            if (image.isHyperStack()) {
                montageImp.setOpenAsHyperStack(true);
            }
        } else {
            montageImp = new Duplicator().run(image, (int) Math.max(frameRange.min, 1), (int) Math.min(frameRange.max, dimensions[2]), slice, slice, frame, frame);
        }
        ImagePlus rgbImp = RGBConverter.convertToRGB(montageImp);
        if (imageOrientation > 0) {
            ImageStack impStack = rgbImp.getStack();
            int size = impStack.getSize();
            int totalSize = hStack ? size + 1 : size;
            int totalWidth = imageOrientation == 2 ? totalSize : 1;
            int totalHeight = imageOrientation == 2 ? 1 : totalSize;
            int width = rgbImp.getWidth();
            int height = rgbImp.getHeight();
            ColorProcessor imp = new ColorProcessor(totalWidth * width, totalHeight * height);
            ColorBlitter blitter = new ColorBlitter(imp);
            for (int slice0 = 0; slice0 < size; slice0++) {
                ImageProcessor ip = impStack.getProcessor(slice0 + 1);
                // With hStack one extra panel sums the channels whose 1-based index lies in
                // frameString's range, e.g. 3 channels and range 1 to 2 give 4 panels, the last
                // adding panels 1 and 2.
                boolean inFrameRangeTotal = hStack && ((slice0 + 1) >= frameRangeTotal.min && (slice0 + 1) <= frameRangeTotal.max);
                if (imageOrientation == 2) {
                    blitter.copyBits(ip, slice0 * width, 0, ColorBlitter.ADD);
                    if (inFrameRangeTotal) {
                        blitter.copyBits(ip, size * width, 0, ColorBlitter.ADD);
                    }
                } else {
                    blitter.copyBits(ip, 0, slice0 * height, ColorBlitter.ADD);
                    if (inFrameRangeTotal) {
                        blitter.copyBits(ip, 0, size * height, ColorBlitter.ADD);
                    }
                }
            }
            return new ImagePlus(image.getTitle(), imp);
        }
        return rgbImp;
    }

    public static File[] toFile(String[] fileList) {
        File[] impList = new File[fileList.length];
        for (int i = 0; i < fileList.length; i++) {
            impList[i] = new File(fileList[i]);
        }
        return impList;
    }

    public static void saveOverlayToSvg(ImagePlus imp) {
        FileDialog fileDialog = new FileDialog(IJ.getInstance(), "Save Overlay to Svg", FileDialog.SAVE);
        fileDialog.setVisible(true);
        if (fileDialog.getFile() != null) {
            String file = fileDialog.getDirectory() + fileDialog.getFile();
            // Adds the .svg extension only when the chosen name has no dot.
            file += !fileDialog.getFile().contains(".") ? ".svg" : "";
            saveOverlayToSvg(imp, file);
        }
    }

    /**
     * Groups overlay ROIs by position, draws each group with its own SVGGraphics2D, then stitches
     * one header with one group element per position and a single closing tag.
     */
    public static void saveOverlayToSvg(ImagePlus imp, String svgFilePath) {
        File svgFile = new File(svgFilePath);
        ImageProcessor ip = imp.getProcessor();
        int width = ip.getWidth();
        int height = ip.getHeight();
        Overlay overlay = imp.getOverlay();
        int firstPosition = Integer.MAX_VALUE;
        int lastPosition = 0;
        Overlay[] overlayArray = new Overlay[10];
        if (overlay != null) {
            for (Roi roi : overlay.toArray()) {
                if (roi != null) {
                    int position = roi.getPosition();
                    // The position array grows so a position up to any value fits, keeping ten
                    // spare entries.
                    if (position >= overlayArray.length) {
                        overlayArray = Arrays.copyOf(overlayArray, position + 10);
                    }
                    if (overlayArray[position] == null) {
                        overlayArray[position] = new Overlay();
                    }
                    if (position > lastPosition) {
                        lastPosition = position;
                    }
                    if (position < firstPosition) {
                        firstPosition = position;
                    }
                    overlayArray[position].add(roi);
                }
            }
        }
        StringBuilder svgBuilder = new StringBuilder();
        for (int i = firstPosition; i <= lastPosition; i++) {
            SVGGraphics2D svgGenerator = new SVGGraphics2D(width, height);
            if (overlayArray[i] != null) {
                Roi[] roiArray = overlayArray[i].toArray();
                for (Roi roi : roiArray) {
                    drawRoi(svgGenerator, roi);
                }
            }
            // When every ROI has position 0 the single group is labelled 1; otherwise positions
            // are used as they are.
            int positionValue = lastPosition > 0 ? i : i + 1;
            String positionString = svgGenerator.getSVGElement();
            // JFreeSVG writes a <defs> block only when something needs one; otherwise the content
            // starts right after the opening <svg ...> tag.
            int defsEnd = positionString.indexOf("</defs>");
            int startFrom = defsEnd >= 0 ? defsEnd + 7 : positionString.indexOf('>', positionString.indexOf("<svg")) + 1;
            int stopAt = positionString.indexOf("</svg>");
            // Only the first position contributes the opening svg tag and definitions; later ones
            // contribute their body only.
            if (i == firstPosition) {
                svgBuilder.append(positionString.substring(0, startFrom));
            }
            svgBuilder.append("<g id=\"Position ").append(positionValue).append("\">");
            svgBuilder.append(positionString.substring(startFrom, stopAt));
            svgBuilder.append("</g>");
        }
        svgBuilder.append("</svg>");
        try {
            SVGUtils.writeToSVG(svgFile, svgBuilder.toString());
        } catch (IOException exception) {
            MJ.showError("SaveOverlayToSvg>" + exception);
        }
    }

    public static void drawRoi(Graphics g, Roi roi) {
        // Each roi starts from its own colour and ImageJ's one-pixel stroke, not the previous roi's.
        Color color = roi.getStrokeColor() != null ? roi.getStrokeColor() : Roi.getColor();
        g.setColor(color);
        ((Graphics2D) g).setStroke(Roi.onePixelWide);
        // Non-text rectangles fall through to the polygon outline; a zero stroke width is raised
        // to 1 so the outline is visible.
        switch (roi.getType()) {
            case Roi.RECTANGLE:
                if (roi instanceof TextRoi) {
                    roi.drawOverlay(g);
                    break;
                }
            case Roi.POLYGON:
            case Roi.FREEROI:
            case Roi.TRACED_ROI:
            case Roi.LINE:
            case Roi.POLYLINE:
                DoublePolygon outline = new DoublePolygon(roi);
                if (outline.getStrokeWidth() == 0) {
                    outline.setStrokeWidth(1);
                }
                DoublePolygon.draw(outline, g, false);
                break;
            case Roi.POINT:
                // Each point of a point ROI is drawn with the ROI's point type and size.
                if (roi instanceof PointRoi) {
                    PointRoi point = (PointRoi) roi;
                    FloatPolygon polygon = point.getFloatPolygon();
                    for (int i = 0; i < polygon.npoints; i++) {
                        drawPoint(g, polygon.xpoints[i], polygon.ypoints[i], point.getPointType(), point.getSize(), color);
                    }
                }
                break;
            default:
                roi.drawOverlay(g);
                break;
        }
    }

    /**
     * Types 0 and 1 draw a cross, white for 0 and coloured for 1, with a 3-pixel stroke above size
     * 7; every type but 1 adds a circle that is filled in colour and outlined in black, except
     * type 3 which is only outlined in colour.
     */
    public static void drawPoint(Graphics g, float xf, float yf, int type, int size, Color c) {
        float sizeHalf = (float) size / 2f;
        Graphics2D g2d = (Graphics2D) g;
        if (type == 0 || type == 1) {
            if (type == 0) {
                g.setColor(Color.white);
            } else {
                g.setColor(c);
            }
            if (size > 7) {
                g2d.setStroke(new BasicStroke((float) 3));
            }
            g2d.draw(new Line2D.Float(xf - (size + 2), yf, xf + size + 2f, yf)); // horizontal
            g2d.draw(new Line2D.Float(xf, yf - (size + 2), xf, yf + size + 2f));
        }
        if (type != 1) {
            g2d.setStroke(new BasicStroke((float) 1));
            float diameter = 1f;
            // Type 0 with size 9 gives diameter 6, with size 5 gives 4; other cases use half the
            // size plus 1, e.g. size 6 gives 4.
            if (size > 7 && type == 0) {
                diameter = size - 3;
            } else if (size > 3 && type == 0) {
                diameter = size - 1;
            } else {
                diameter = sizeHalf + 1;
            }
            g.setColor(c);
            if (type != 3) {
                g2d.fill(new Ellipse2D.Float(xf - (diameter / 2f), yf - (diameter / 2f), diameter, diameter));
                g.setColor(Color.black);
            }
            g2d.setStroke(new BasicStroke(0.3F));
            g2d.draw(new Ellipse2D.Float(xf - (diameter / 2f), yf - (diameter / 2f), diameter, diameter));
        }
    }
}
