/*
 * Draws the image's overlay ROIs into a new, enlarged RGB stack. run loads the last settings from
 * Prefs, asks for new ones, saves them and calls getFlattenImage. That method rescales each ROI by
 * the resolution factor, sorts them into one overlay per plane by position, builds a background
 * for each plane of an RGB copy, and burns the matching overlay into it.
 */
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import iu.ducret.MicrobeJ.ImPlus;
import iu.ducret.MicrobeJ.ListOfRoi;

import java.awt.Color;

public class FlattenRoi_ implements PlugInFilter {

	ImagePlus imp;

	/**
	 * resolutionFactor scales the image size, the ROI coordinates and non-zero stroke widths;
	 * background and color are indexes into bMode and cMode.
	 */
	int resolutionFactor, thickness, background, color;

	private static final String[] bMode = { "Image", "White", "Black" };

	private static final String[] cMode = { "Original", "Black", "White",
			"none" };

	private static final Color BLACK = new Color(0, 0, 0);

	private static final Color WHITE = new Color(255, 255, 255);

	@Override
	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_8G + DOES_16 + DOES_32 + DOES_RGB;
	}

	public void run(ImageProcessor ip) {
		resolutionFactor = (int) Prefs.get("MicrobeJ.flattenRoi.resolution", 4);
		thickness = (int) Prefs.get("MicrobeJ.flattenRoi.thickness", 1);
		background = (int) Prefs.get("MicrobeJ.flattenRoi.background", 0);
		color = (int) Prefs.get("MicrobeJ.flattenRoi.color", 0);
		if (!getUserParameters()) {
			return;
		}
		Prefs.set("MicrobeJ.flattenRoi.resolution", resolutionFactor);
		Prefs.set("MicrobeJ.flattenRoi.thickness", thickness);
		Prefs.set("MicrobeJ.flattenRoi.background", background);
		Prefs.set("MicrobeJ.flattenRoi.color", color);
		ImagePlus flatImp = getFlattenImage(imp, resolutionFactor, thickness,
				background, color);
		
		if (flatImp != null) {
			flatImp.show();
		}
	}

	public static ImagePlus getFlattenImage(ImagePlus imp, int res,
			int thickness, int background, int color) {
		boolean keepCxTZPosition = false;
		Overlay all = imp.getOverlay();
		// getDimensions gives width, height, channels, slices and frames, so index 3 is slices and
		// index 4 is frames.
		int[] dimensions = imp.getDimensions();
		int nbSlices = 0;
		// 5 slices and 1 frame give 5 overlays, 1 slice and 8 frames give 8, and 3 slices with 4
		// frames give 3, because keepCxTZPosition is false.
		if (dimensions[3] > 1 && dimensions[4] == 1) {
			nbSlices = dimensions[3];// slices only
		} else if (dimensions[3] == 1 && dimensions[4] > 1) {
			nbSlices = dimensions[4];// frames only
		} else {
			nbSlices = keepCxTZPosition ? dimensions[4] : dimensions[3];
		}
		Overlay[] overlays = new Overlay[nbSlices];
		for (int i = 0; i < nbSlices; i++)
			overlays[i] = new Overlay();
		// Color choice 3 ("none") skips every ROI, so planes are flattened with empty overlays.
		if (all != null && all.size() > 0 && color < 3) {
			for (Roi roi : all.toArray()) {
				if (roi != null) {
					Roi newRoi = ListOfRoi.getRoi(roi, 0, 0, res);
					if (newRoi != null) {
						Color c = null;
						switch (color) {
						case 1:
							c = BLACK;
							break;
						case 2:
							c = WHITE;
							break;
						default:
							c = roi.getStrokeColor();
						}
						newRoi.setStrokeColor(c);
						newRoi.setName(roi.getName());
						float strokeWidth = roi.getStrokeWidth();
						// A zero stroke width takes the dialog thickness unscaled; any other width
						// is multiplied, so 2 at resolution 4 becomes 8.
						if (strokeWidth == 0) {
							newRoi.setStrokeWidth(thickness);
						} else {
							newRoi.setStrokeWidth(strokeWidth * res);
						}
						// The largest of the T, Z and stack positions picks the plane; position 0
						// means all planes and places the ROI on each of them.
						int roiSlice = Math.max(
								Math.max(roi.getTPosition(), roi.getZPosition()),
								roi.getPosition());
						// Each overlay gets its own clone, so no Roi instance is shared between
						// planes.
						if (roiSlice == 0) {
							for (Overlay o : overlays)
								o.addElement((Roi) newRoi.clone());
						} else {
							roiSlice--;// slice start at 1
							// Positions beyond the plane count are dropped.
							if (roiSlice >= 0 && roiSlice < nbSlices) {
								overlays[roiSlice].addElement(newRoi);
							}
						}
					}
				}
			}
		}
		ImagePlus fImp = ImPlus.getRGB(imp);
		if (fImp != null) {
			int width = fImp.getWidth() * res;
			int height = fImp.getHeight() * res;
			ImageStack is = new ImageStack(width, height);
			ImageStack stack = fImp.getStack();
			for (int n = 0; n < stack.getSize(); n++) {
				ImageProcessor back = null;
				switch (background) {
				case 0:
					ImageProcessor ip = stack.getProcessor(n + 1).duplicate();
					// With no interpolation every source pixel becomes a res-by-res block, so at
					// resolution 4 a 100×80 plane becomes 400×320.
					ip.setInterpolationMethod(ImageProcessor.NONE);
					back = ip.resize(width, height);
					break;
				case 1:
					back = new ByteProcessor(width, height);
					// A new ByteProcessor is zero, which is black; inverting it makes it white.
					back.invert();// white
					break;
				case 2:
					back = new ByteProcessor(width, height);
					break;
				}
				if (back != null) {
					ImagePlus bf = new ImagePlus("", back);
					// Planes past the overlay count are flattened with no overlay.
					if (n < overlays.length) {
						bf.setOverlay(overlays[n]);
					}
					// flatten burns the overlay into an RGB image; the duplicate is kept before bf
					// is flushed.
					is.addSlice(bf.flatten().getProcessor().duplicate());
					bf.flush();
				}
			}
			String title = fImp.getShortTitle();
			// The temporary RGB copy is closed and flushed once its planes are used.
			fImp.close();
			fImp.flush();
			return new ImagePlus(title, is);
		}
		return null;
	}

	private boolean getUserParameters() {
		GenericDialog gd = new GenericDialog("Flatten Roi");
		gd.addNumericField("Resolution: ", resolutionFactor, 0);
		gd.addNumericField("Thickness: ", thickness, 0);
		// Both choices start on their first item, not on the stored Prefs values.
		gd.addChoice("Background:", bMode, bMode[0]);
		gd.addChoice("Colors:", cMode, cMode[0]);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return false;
		} else {
			// Casting drops decimals, so 2.7 becomes 2.
			resolutionFactor = (int) gd.getNextNumber();
			thickness = (int) gd.getNextNumber();
			background = gd.getNextChoiceIndex();
			color = gd.getNextChoiceIndex();
		}
		return true;
	}

}
