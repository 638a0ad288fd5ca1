/*
 * Im describes one image that is either held in memory as an ImageJ ImagePlus or can be rebuilt
 * from a source: a single file, a list of paths, a folder with a file-name filter, or one file per
 * channel. The mode field selects which source is used. The ImagePlus itself is transient, so
 * after flush or deserialization getImagePlus(true) rebuilds it. It first looks for an open window
 * whose id or stamp matches, then reloads from the recorded source. Each time an image is
 * attached, setIm copies its identity and dimension metadata into the plain fields, and stamp is
 * then used to reject a reloaded image that does not match. Overlay, listener, zoom and plane
 * methods act only on an image that is already open in a window.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.measure.Calibration;
import ij.process.ImageProcessor;
import ij.process.LUT;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Im implements Serializable {

	public int id;
	/**
	 * Holds ImagePlus.toString() of the last attached image. getImagePlus(load, serie) and equals
	 * use it as an identity check, and an empty stamp turns that check off.
	 */
	public String stamp;
	public String title;
	private String folder;
	private String directory;
	private String fileName;
	public int nbSlice = 1;
	/**
	 * Channel, slice, frame and position counts are copied from getDimension in setIm; channels
	 * start at 0 until an image has been attached.
	 */
	public int nbChannel = 0;
	public int nbFrame = 1;
	public int nbDimension = 1;
	public int nbPosition = 0;
	/**
	 * Series index passed to every loader in getImagePlus(load, serie).
	 */
	private int defaultSerie = 0;
	public int width, height;
	public boolean virtual;
	private String[] channelPath;
	/**
	 * Holds a String or a String[]. Both the loader and getImagesFiles ignore any other type.
	 */
	private Object filePath;
	/**
	 * Same String or String[] rule as filePath, read relative to folder.
	 */
	private Object filter;

	public boolean isFrameStack = false;
	public boolean isFrameSliceStack = false;
	public boolean isHyperstack = false;

	/**
	 * Not serialized, which is why getImagePlus rebuilds it from mode and the path fields when it
	 * is null.
	 */
	private transient ImagePlus img;
	/**
	 * Transient fields come back null after deserialization, so the listener methods recreate this
	 * list before using it.
	 */
	private transient ArrayList<MouseListener> aMouseListener = new ArrayList<MouseListener>();
	private transient ArrayList<KeyListener> aKeyListener;
	/**
	 * One of the MODE_ constants; the switches treat any other value like MODE_EMPTY.
	 */
	private int mode;

	public static final int MODE_EMPTY = 0;
	public static final int MODE_IMAGEPLUS = 1;
	public static final int MODE_FILEPATH = 2;
	public static final int MODE_FILTER = 3;
	public static final int MODE_CHANNELS = 4;

	private static final long serialVersionUID = 1L;

	public Im() {
		// Strings start empty rather than null because getImagePlus calls stamp.isEmpty() without
		// a null check.
		this.stamp = this.title = this.fileName = this.folder = "";
		setIm(MODE_EMPTY);
	}

	public Im(final ImagePlus img) {
		this(MODE_IMAGEPLUS, img);
	}

	public Im(final int defaultMode, final ImagePlus img) {
		this();
		this.img = img;
		if (this.img != null) {
			// The properties written by getImagePlus and the channel constructor are checked in a
			// fixed order: "sources" first, then "paths", then "filters". An image this class
			// loaded therefore keeps its source mode when it is wrapped again, and only an
			// untagged image gets defaultMode.
			final Object obj_c = this.img.getProperty("sources");
			final Object obj_fp = this.img.getProperty("paths");
			final Object obj_f = this.img.getProperty("filters");
			if (obj_c instanceof String[]) {
				setIm(MODE_CHANNELS);
				this.channelPath = (String[]) obj_c;
			} else if (obj_fp != null) {
				setIm(MODE_FILEPATH);
				this.filePath = obj_fp;
			} else if (obj_f != null) {
				this.folder = (String) this.img.getProperty("folder");
				this.filter = obj_f;
				setIm(MODE_FILTER);
			} else {
				setIm(defaultMode);
			}
		} else
			setIm(MODE_EMPTY);
	}

	public Im(final String filePath) {
		this();
		// img is still null here, so setIm records only the mode.
		setIm(MODE_FILEPATH);
		this.filePath = filePath;
	}

	public Im(final String[] filePath) {
		this();
		setIm(MODE_FILEPATH);
		this.filePath = filePath;
	}

	public Im(final ImagePlus[] channels) {
		this();
		// A null channel contributes an empty title and an empty path.
		this.channelPath = new String[channels.length];
		final String[] c_names = new String[channels.length];
		for (int i = 0; i < channels.length; i++) {
			c_names[i] = channels[i] != null ? channels[i].getTitle() : "";
			this.channelPath[i] = getPath(channels[i]);
		}
		final String prefix = ImPlus.getLongestCommonPrefix(c_names);
		// If the shared prefix of the channel titles is empty, the title falls back to a fixed
		// name.
		this.title = prefix.isEmpty() ? "DUP Hyperstack" : prefix;
		this.img = ImPlus.getHyperStack(this.title, channels, true);
		// Tags the merged stack with a copy of the paths, so that wrapping it again with
		// Im(ImagePlus) restores MODE_CHANNELS.
		this.img.setProperty("sources", Arrays.copyOf(this.channelPath, this.channelPath.length));
		// Called after img is set, so the title is replaced by the hyperstack's own title and the
		// dimensions are read from it.
		setIm(MODE_CHANNELS);
	}

	public Im(final String folder, final String filter) {
		this();
		setIm(MODE_FILTER);
		this.folder = folder;
		this.filter = filter;
	}

	public Im(final String folder, final String[] filter) {
		this();
		setIm(MODE_FILTER);
		this.folder = folder;
		this.filter = filter;
	}

	/**
	 * Sets the mode and, when an image is attached, refreshes the metadata from it. Example with
	 * c=2, z=5, t=1: two axes exceed 1, so isHyperstack is true, isFrameStack is false (1 > 5
	 * fails), isFrameSliceStack is false, and nbPosition is max(5, 1) = 5.
	 */
	public final void setIm(final int mode) {
		this.mode = mode;
		if (this.img == null)
			return;
		final FileInfo fi = this.img.getOriginalFileInfo();
		if (fi != null) {
			this.fileName = fi.fileName != null ? fi.fileName : "";
			this.directory = fi.directory != null ? fi.directory : "";
		}
		this.id = this.img.getID();
		this.width = this.img.getWidth();
		this.height = this.img.getHeight();
		this.stamp = this.img.toString();
		this.title = this.img.getTitle();
		final int[] dim = getDimension(this.img);
		this.nbChannel = dim[2];
		this.nbSlice = dim[3];
		this.nbFrame = dim[4];
		this.nbPosition = dim[6];
		// Reads the new dimension count, since nbDimension is only updated below.
		this.isHyperstack = dim[5] > 1 || this.nbChannel > 1;
		this.isFrameStack = this.nbFrame > this.nbSlice;
		this.isFrameSliceStack = this.nbSlice > 1 && this.nbFrame > 1 && this.nbChannel > 1;
		this.nbDimension = dim[5];
		this.virtual = this.img.getImageStack().isVirtual();
	}

	/**
	 * Joins directory and file name from the original file info; returns "" for a null image or
	 * one without file info.
	 */
	public static String getPath(final ImagePlus img) {
		final FileInfo fi = img != null ? img.getOriginalFileInfo() : null;
		if (fi != null) {
			final String fileName = fi.fileName != null ? fi.fileName : "";
			final String directory = fi.directory != null ? fi.directory : "";
			return directory + fileName;
		}
		return "";
	}

	/**
	 * Copies the metadata, the source fields and a duplicated ImagePlus. Listeners are not carried
	 * over, so the copy starts with an empty mouse-listener list.
	 */
	public Im duplicate() {
		final Im copy = new Im();
		copy.mode = this.mode;
		copy.img = this.img != null ? this.img.duplicate() : null;
		copy.id = this.id;
		copy.fileName = this.fileName;
		copy.directory = this.directory;
		copy.width = this.width;
		copy.height = this.height;
		copy.stamp = this.stamp;
		copy.title = this.title;
		copy.folder = this.folder;
		copy.defaultSerie = this.defaultSerie;
		copy.nbChannel = this.nbChannel;
		copy.nbSlice = this.nbSlice;
		copy.nbFrame = this.nbFrame;
		copy.nbPosition = this.nbPosition;
		copy.isHyperstack = this.isHyperstack;
		copy.isFrameStack = this.isFrameStack;
		copy.isFrameSliceStack = this.isFrameSliceStack;
		copy.nbDimension = this.nbDimension;
		copy.virtual = this.virtual;
		copy.channelPath = this.channelPath != null ? Arrays.copyOf(this.channelPath, this.channelPath.length) : null;
		copy.filePath = duplicateObject(this.filePath);
		copy.filter = duplicateObject(this.filter);
		return copy;
	}

	/**
	 * A String or String[] is copied; anything else, null included, becomes null.
	 */
	private Object duplicateObject(final Object filter) {
		if (filter instanceof String)
			return "" + filter;
		else if (filter instanceof String[]) {
			final String[] source = (String[]) filter;
			final String[] copyArray = Arrays.copyOf(source, source.length);
			return copyArray;
		}
		return null;
	}

	public void setFolder(final String folder) {
		this.folder = folder;
	}

	public final void setMode(final int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return this.mode;
	}

	public void load() {
		this.img = getImagePlus(true);
	}

	/**
	 * If show() leaves the image without a canvas, the reference is dropped and the image is
	 * fetched and shown once more. The stored mouse listeners are then attached to whatever canvas
	 * exists.
	 */
	public void show() {
		this.img = getImagePlus(true);
		if (this.img != null) {
			this.img.show();
			if (this.img.getCanvas() == null) {
				this.img = null;
				this.img = getImagePlus(true);
				if (this.img != null)
					this.img.show();
			}
			loadMouseListener();
		}
	}

	/**
	 * Closes the window and releases the pixel data, then clears the reference so the next access
	 * reloads from the source.
	 */
	public void flush() {
		if (this.img != null) {
			this.img.close();
			this.img.flush();
			this.img = null;
		}
	}

	/**
	 * Keeps the reference, so later getImagePlus calls return the closed image instead of
	 * reloading it.
	 */
	public void close() {
		if (this.img != null)
			this.img.close();
	}

	public void log() {
	}

	public String getTitle() {
		return this.title;
	}

	public static boolean isMultiChannel(final ImagePlus img) {
		if (img != null) {
			final int[] dim = img.getDimensions();
			return dim[2] > 1;
		}
		return false;
	}

	/**
	 * Returns width, height, c, z, t, the number of those three axes above 1, and a position
	 * count. Examples: c=1, z=1, t=10 gives 1 axis and 10 positions; c=3 alone gives 1 axis and 1
	 * position; c=2, z=5, t=4 gives 3 axes and 4 positions (the frames); all ones gives 0 axes and
	 * 1 position.
	 */
	public static int[] getDimension(final ImagePlus img) {
		if (img != null) {
			final int[] dim = Arrays.copyOf(img.getDimensions(), 7); // {width, height, c, z, t, nb_dimension, positions}
			dim[5] = 0;
			int max = 0;
			for (int i = 2; i <= 4; i++) {
				max = Math.max(max, dim[i]);
				if (dim[i] > 1)
					dim[5]++;
			}
			if (dim[5] == 3)
				dim[6] = dim[4]; // positions: number of frames
			else if (dim[5] == 2)
				dim[6] = Math.max(dim[3], dim[4]);
			else
				dim[6] = dim[2] > 1 ? 1 : max;
			return dim;
		}
		// A null image yields only six zeros, so index 6 exists only for a non-null image.
		return new int[6];
	}

	/**
	 * Matches the same instance, or another Im whose image, found without loading, equals this
	 * one's. An ImagePlus matches if it equals the image or if its toString equals stamp.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o instanceof Im) {
			final Im im = (Im) o;
			if (super.equals(o))
				return true;
			return im.getImagePlus() != null && im.getImagePlus().equals(getImagePlus()) ? true : false;
		} else if (o instanceof ImagePlus)
			return o.equals(getImagePlus()) || o.toString().equals(this.stamp);
		return false;
	}

	public ImageProcessor getProcessor(final int index) {
		// index is zero-based, while ImageStack planes are numbered from 1.
		return getImageStack().getProcessor(index + 1);
	}

	public ImProcessor getImProcessor(final int t) {
		return ImPlus.getImProcessor(t, getImageStack());
	}

	public ImageStack getImageStack() {
		final ImagePlus i = getImagePlus(true);
		return i != null ? i.getImageStack() : null;
	}

	public ImagePlus getImagePlus() {
		return getImagePlus(false);
	}

	public Image getImage() {
		final ImagePlus i = getImagePlus();
		return i != null ? i.getImage() : null;
	}

	/**
	 * Looks up or reloads only while img is null, then calls setIm so the metadata follows the
	 * newly attached image.
	 */
	public ImagePlus getImagePlus(final boolean load) {
		if (this.img == null) {
			this.img = getImagePlus(load, this.defaultSerie);
			if (this.img != null)
				setIm(this.mode);
		}
		return this.img;
	}

	private ImagePlus getImagePlus(final boolean load, final int serie) {
		// An open window with the same title is reused only if its id matches or its toString
		// matches a non-empty stamp, so a different image that shares the title is not picked up.
		ImagePlus imp = WindowManager.getImage(this.title);
		if (imp != null && (imp.getID() == this.id || (!this.stamp.isEmpty() && imp.toString().equals(this.stamp))))
			return imp;
		if (!load)
			return null;
		switch (this.mode) {
		default:
		case MODE_EMPTY:
			break;
		case MODE_IMAGEPLUS:
			imp = ImPlus.loadImagePlus(this.directory + this.fileName, serie, this.virtual);
			// Restores the saved c/z/t split when the reopened file has exactly c*z*t planes.
			// Example: saved 2×3×4 and reopened as 24 plain slices gives setDimensions(2, 3, 4).
			if (imp != null && imp.getStackSize() == this.nbChannel * this.nbSlice * this.nbFrame)
				if (imp.getNChannels() != this.nbChannel || imp.getNSlices() != this.nbSlice
						|| imp.getNFrames() != this.nbFrame)
					imp.setDimensions(this.nbChannel, this.nbSlice, this.nbFrame);
			break;
		case MODE_FILEPATH:
			if (this.filePath instanceof String)
				imp = ImPlus.loadImagePlus((String) this.filePath, serie, this.virtual);
			else if (this.filePath instanceof String[]) {
				imp = ImPlus.loadImagePlus((String[]) this.filePath, serie);
			}
			if (imp != null)
				imp.setProperty("paths", this.filePath);
			break;
		case MODE_FILTER:
			if (this.filter instanceof String) {
				imp = ImPlus.loadImagePlus(this.folder, (String) this.filter, serie, this.virtual);
			} else if (this.filter instanceof String[]) {
				imp = ImPlus.loadImagePlus(this.folder, (String[]) this.filter, serie);
				if (imp != null)
					imp.setProperty("filters", (String[]) this.filter);
			}
			if (imp != null) {
				imp.setProperty("folder", this.folder);
				imp.setProperty("filter", this.filter);
			}
			break;
		case MODE_CHANNELS:
			if (this.channelPath != null) {
				final ImagePlus[] img = new ImagePlus[this.channelPath.length];
				for (int i = 0; i < img.length; i++)
					img[i] = ImPlus.loadImagePlus(this.channelPath[i], serie);
				imp = ImPlus.getHyperStack(this.title, img, true);
				if (imp != null)
					imp.setProperty("sources", Arrays.copyOf(this.channelPath, this.channelPath.length));
			}
			break;
		}
		if (imp != null) {
			// A rebuilt image is kept only when no stamp was recorded or its toString equals the
			// stamp; otherwise its data is flushed and null is returned.
			if (this.stamp.isEmpty() || imp.toString().equals(this.stamp))
				return imp;
			imp.flush();
		}
		return null;
	}

	public ArrayList<File> getImagesFiles() {
		return getImagesFiles(this);
	}

	/**
	 * Lists the source files for the mode; MODE_CHANNELS and MODE_EMPTY give an empty list.
	 */
	public static ArrayList<File> getImagesFiles(final Im img) {
		final ArrayList<File> imageFiles = new ArrayList<File>();
		if (img != null)
			switch (img.mode) {
			default:
			case MODE_EMPTY:
				break;
			case MODE_IMAGEPLUS:
				imageFiles.add(new File(img.directory + img.fileName));
				break;
			case MODE_FILEPATH:
				final Object obj_fp = img.filePath;
				if (obj_fp instanceof String)
					imageFiles.add(new File((String) obj_fp));
				else if (obj_fp instanceof String[])
					for (final String f : (String[]) obj_fp)
						imageFiles.add(new File(f));
				break;
			case MODE_FILTER:
				final Object obj_f = img.filter;
				final String dir = img.folder;
				if (obj_f instanceof String)
					imageFiles.addAll(ImPlus.getImagesFiles(dir, (String) obj_f));
				else if (obj_f instanceof String[]) {
					final String[] filters = (String[]) obj_f;
					// An empty filter array lists the whole folder through the "" filter instead
					// of listing nothing.
					if (ImPlus.isFilterEmpty(filters))
						imageFiles.addAll(ImPlus.getImagesFiles(dir, ""));
					else
						for (final String f : filters)
							imageFiles.addAll(ImPlus.getImagesFiles(dir, f));
				}
				break;
			case MODE_CHANNELS:
				break;
			}
		return imageFiles;
	}

	/**
	 * Rewrites directory only if it is non-empty and either the folder is missing, or there is no
	 * filter and the named file is missing. Example: a missing "/old/data/" with fromPath "/old"
	 * and toPath "/new" becomes "/new/data/"; without a match, directory becomes toPath. folder is
	 * left unchanged.
	 */
	public void updateDirectory(final String fromPath, final String toPath) {
		boolean isUpdated = false; // If folder has changed
		if (!(this.directory == null || this.directory.isEmpty()))
			if (!new File(this.directory).exists())
				isUpdated = true;
			else if (this.filter == null && !this.fileName.isEmpty() && !new File(this.directory + this.fileName).exists())
				isUpdated = true;
		if (isUpdated)
			if (this.directory.contains(fromPath))
				this.directory = this.directory.replace(fromPath, toPath);
			else
				this.directory = toPath;
	}

	/**
	 * Only a showing image is changed, and a null overlay installs an empty one. A stack with
	 * channels, slices and frames all above 1 takes the overlay as given. Otherwise each ROI is
	 * cloned, so the caller's overlay keeps its positions, and the clone is moved to one axis.
	 */
	public void setOverlay(final Overlay over) {
		if (isShowing()) {
			final ImagePlus im = getImagePlus(false);
			if (im != null)
				if (over != null)
					if (this.isFrameSliceStack) {
						im.setOverlay(over);
					} else {
						final Overlay planeOverlay = new Overlay();
						for (final Roi r : over.toArray()) {
							final Roi roi = (Roi) r.clone();
							// With several axes the unused z or t is set to 0. Example: c=2, z=1,
							// t=10 is a frame stack, so an ROI at (c, z, t) becomes (c, 0, t).
							if (this.nbDimension > 1) // multi-dimension hyperstack (with channel, stack(Z, T) and
														// slice(Z,T))
								if (this.isFrameStack)
									roi.setPosition(roi.getCPosition(), 0, roi.getTPosition()); // c, z, t
								else
									roi.setPosition(roi.getCPosition(), roi.getZPosition(), 0); // c, z, t
							else if (this.nbSlice == 1 && this.nbFrame == 1) // only channels
								roi.setPosition(0);
							else { // only one plane (stack or time series)
								if (this.isFrameStack)
									roi.setPosition(roi.getTPosition());
								else
									roi.setPosition(roi.getZPosition());
							}
							planeOverlay.add(roi);
						}
						im.setOverlay(planeOverlay);
					}
				else
					im.setOverlay(new Overlay());
		}
	}

	public void setDefaultSerie(final int serie) {
		this.defaultSerie = serie;
	}

	public void applyTreatment(final String treatment) {
		this.img = ImPlus.applyTreatment(getImagePlus(true), treatment);
	}

	/**
	 * Reattaches every stored mouse listener. show calls this because a new canvas does not carry
	 * the listeners added earlier.
	 */
	public void loadMouseListener() {
		if (this.aMouseListener != null)
			for (final MouseListener ml : this.aMouseListener)
				setMouseListener(ml);
	}

	public void updateAndDraw() {
		if (isShowing()) {
			final ImagePlus i = getImagePlus();
			if (i != null)
				i.updateAndDraw();
		}
	}

	public boolean isShowing() {
		return isShowing(getImagePlus());
	}

	public static boolean isShowing(final ImagePlus i) {
		return i != null && i.getWindow() != null && i.getCanvas() != null;
	}

	public void setMouseListener(final MouseListener ml) {
		if (ml != null) {
			if (isShowing()) {
				final ImageCanvas ic = getCanvas(false);
				if (ic != null) {
					// Removing before adding keeps a listener from being registered twice on the
					// same canvas.
					ic.removeMouseListener(ml);
					ic.addMouseListener(ml);
				}
			}
		}
	}

	public void addMouseListener(final MouseListener ml) {
		this.aMouseListener = this.aMouseListener == null ? new ArrayList<MouseListener>() : this.aMouseListener;
		// The list remembers the listener for later reattachment even while the image is not
		// shown.
		if (!this.aMouseListener.contains(ml)) {
			this.aMouseListener.add(ml);
			setMouseListener(ml);
		}
	}

	public void removeMouseListener(final MouseListener ml) {
		this.aMouseListener = this.aMouseListener == null ? new ArrayList<MouseListener>() : this.aMouseListener;
		this.aMouseListener.remove(ml);
		if (ml != null) {
			if (isShowing()) {
				final ImageCanvas ic = getCanvas(false);
				if (ic != null)
					ic.removeMouseListener(ml);
			}
		}
	}

	public boolean containsMouseListener(final MouseListener ml) {
		return this.aMouseListener != null && this.aMouseListener.contains(ml);
	}

	public void addKeyListener(final KeyListener kl) {
		if (kl != null) {
			if (isShowing()) {
				final ImageWindow iw = getWindow(false);
				final ImageCanvas ic = getCanvas(false);
				if (iw != null && ic != null) {
					// Takes ImageJ's own key handler off both the window and the canvas so that
					// key events reach kl instead.
					iw.removeKeyListener(IJ.getInstance());
					ic.removeKeyListener(IJ.getInstance());
					iw.addKeyListener(kl);
					ic.addKeyListener(kl);
				}
			}
		}
	}

	public void setKeyListener(final KeyListener kl) {
		if (kl != null) {
			if (isShowing()) {
				final ImageWindow iw = getWindow(false);
				final ImageCanvas ic = getCanvas(false);
				if (iw != null && ic != null) {
					iw.removeKeyListener(IJ.getInstance());
					ic.removeKeyListener(IJ.getInstance());
					iw.addKeyListener(kl);
					ic.addKeyListener(kl);
				}
			}
		}
	}

	public void removeKeyListener(final KeyListener kl) {
		if (kl != null) {
			if (isShowing()) {
				final ImageWindow iw = getWindow(false);
				final ImageCanvas ic = getCanvas(false);
				if (iw != null && ic != null) {
					// Removes kl, then removes ImageJ's handler before adding it again so it ends
					// up registered only once.
					iw.removeKeyListener(kl);
					ic.removeKeyListener(kl);
					iw.removeKeyListener(IJ.getInstance());
					ic.removeKeyListener(IJ.getInstance());
					iw.addKeyListener(IJ.getInstance());
					ic.addKeyListener(IJ.getInstance());
				}
			}
		}
	}

	public static boolean containsKeyListener(final KeyListener[] listener, final KeyListener kl) {
		// Compares with equals on each element, so the array must not contain nulls.
		for (final KeyListener l : listener)
			if (l.equals(kl))
				return true;
		return false;
	}

	/**
	 * Strips every key listener from the window and the canvas, then puts back only ImageJ's
	 * handler; it does nothing when no window is open.
	 */
	public void resetKeyListener() {
		final ImageWindow iw = getWindow(false);
		final ImageCanvas ic = getCanvas(false);
		if (iw != null && ic != null) {
			for (final KeyListener kl : iw.getKeyListeners())
				iw.removeKeyListener(kl);
			for (final KeyListener kl : ic.getKeyListeners())
				ic.removeKeyListener(kl);
			iw.addKeyListener(IJ.getInstance());
			ic.addKeyListener(IJ.getInstance());
		}
	}

	public ImageWindow getWindow(final boolean load) {
		final ImagePlus i = getImagePlus(load);
		return i != null ? i.getWindow() : null;
	}

	public ImageCanvas getCanvas(final boolean load) {
		final ImagePlus i = getImagePlus(load);
		return i != null ? i.getCanvas() : null;
	}

	public int getPosition() {
		// A frame stack steps along time, any other image along slices; setS follows the same
		// rule.
		return this.isFrameStack ? getT() : getZ();
	}

	public int getC() {
		// These getters read the img field directly and report plane 1 when nothing is attached.
		return this.img != null ? this.img.getC() : 1;
	}

	public int getZ() {
		return this.img != null ? this.img.getZ() : 1;
	}

	public int getT() {
		return this.img != null ? this.img.getT() : 1;
	}

	public void setC(final int c) {
		if (this.img != null)
			this.img.setC(c);
	}

	public void setZ(final int z) {
		if (this.img != null)
			this.img.setZ(z);
	}

	public void setT(final int t) {
		if (this.img != null)
			this.img.setT(t);
	}

	public void setS(final int s) {
		if (this.img != null) {
			if (this.isFrameStack)
				this.img.setT(s);
			else
				this.img.setZ(s);
		}
	}

	public void setActive() {
		ImPlus.setActive(getImagePlus());
	}

	public void setPosition(final int c, final int z, final int t) {
		setPosition(c, z, t, -1, -1);
	}

	public void setPosition(final int c, final int z, final int t, final int x, final int y) {
		if (this.img != null) {
			this.img.setPosition(c, z, t);
			// Negative x or y skips the view adjustment.
			if (x >= 0 && y >= 0)
				setZoomPosition(this.img, x, y);
		}
	}

	public void setZoomPosition(final ImagePlus i, final int x, final int y) {
		final ImageCanvas ic = i.getCanvas();
		final Rectangle r = ic.getSrcRect();
		final int iw = i.getWidth();
		final int ih = i.getHeight();
		// Nothing moves when the visible source rectangle already covers the whole image.
		if ((r.x == 0 && r.y == 0 && r.width >= iw && r.height >= ih))
			return;
		// The view is re-centred only when the point lies outside it, and then clamped to the
		// image. Example: width 1000, view 200, x=950 gives nx=850, which is clamped to 800.
		if (x < r.x || x > r.x + r.width || y < r.y || y > r.y + r.height) {
			int nx = x - r.width / 2;
			int ny = y - r.height / 2;
			nx = nx < 0 ? 0 : nx;
			nx = nx > iw - r.width ? iw - r.width : nx;
			ny = ny < 0 ? 0 : ny;
			ny = ny > ih - r.height ? ih - r.height : ny;
			ic.setSourceRect(new Rectangle(nx, ny, r.width, r.height));
			ic.repaint();
		}
	}

	public LUT[] getLuts() {
		// Uses the img field as is, without looking up or loading an image.
		return ImPlus.getLuts(this.img);
	}

	public boolean isBinary() {
		return getImagePlus() != null ? ImProcessor.isBinary(getImagePlus().getProcessor()) : false;
	}

	public Calibration getCalibration() {
		final ImagePlus i = getImagePlus(false);
		// Without an attached image, a fresh default Calibration is returned.
		return i != null ? i.getCalibration() : new Calibration();
	}

	public Roi getRoi() {
		final ImagePlus i = getImagePlus(false);
		return i != null ? i.getRoi() : null;
	}

	public void setRoi(final Roi r) {
		final ImagePlus i = getImagePlus(false);
		if (i != null)
			i.setRoi(r);
	}

	public void setCalibration(final ImCalibration cal) {
		final ImagePlus imp = getImagePlus(false);
		if (imp != null) {
			final Calibration calibration = imp.getCalibration();
			calibration.pixelWidth = cal.pixelWidth;
			calibration.pixelHeight = cal.pixelWidth;
			// Pixel depth is replaced by the pixel width only while it is still 1.
			if (calibration.pixelDepth == 1)
				calibration.pixelDepth = calibration.pixelWidth;
			calibration.setUnit(cal.getUnit());
			imp.setCalibration(calibration);
			imp.repaintWindow();
		}
	}

	public static ImCalibration getImCalibration(final double size, final String unit) {
		return new ImCalibration(getCalibration(size, unit));
	}

	public static Calibration getCalibration(final double size, final String unit) {
		final Calibration calibration = new Calibration();
		calibration.pixelWidth = size;
		calibration.pixelHeight = size;
		// A new ImageJ Calibration starts with pixelDepth 1, so the depth becomes size as well,
		// giving cubic voxels.
		if (calibration.pixelDepth == 1)
			calibration.pixelDepth = calibration.pixelWidth;
		calibration.setUnit(unit);
		return calibration;
	}

	public String getSliceLabel(final int slice) {
		return getSliceLabel(slice, 0);
	}

	public String getSliceLabel(final int slice, final int mode) {
		return "";
	}

	public String toString() {
		// Reports the recorded stamp, falling back to the default Object text only when stamp is
		// null.
		return this.stamp != null ? this.stamp : super.toString();
	}

	public void setVirtual(final boolean selected) {
		this.virtual = selected;
	}

	public String getPath() {
		// Built from the fields recorded by setIm or updateDirectory, not read from the attached
		// image.
		return this.directory + this.fileName;
	}
}
