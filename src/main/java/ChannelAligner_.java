/*
 * Shifts chosen channels of an image or hyperstack by an x and y offset, with a live preview.
 * setup records the dimensions and the current channel, slice and frame, keeps each channel's
 * processor at that slice and frame, and shows composite images in composite mode. showDialog
 * loads the last settings from Prefs and builds the dialog, and dialogItemChanged reads the fields
 * back on each change. run previews by rebuilding only that one plane from the kept processors. On
 * OK it restores the plane, shifts the whole stack with the static translate and restores the
 * display mode; on cancel it only restores.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;
import ij.process.LUT;

import iu.ducret.MicrobeJ.ImPlus;

import java.awt.AWTEvent;
import java.awt.Color;
import java.util.Arrays;

public class ChannelAligner_ implements ExtendedPlugInFilter, DialogListener {

	private ImagePlus imp;
	private ImageStack stack;
	
	private static final String[] POSITIONS = {"both", "slices", "frames"};
	private static final String[] CHANNELS = {"current", "all"};
	private static final String[] METHODS = ImageProcessor.getInterpolationMethods();
	
	/**
	 * These fields are static, so every instance shares them and the last values outlive a single
	 * run.
	 */
	private static double xOffset, yOffset;
	private static int nbChannels, nbSlices, nbFrames;
	private static int refChannel, refSlice, refFrame; 
	private static int method = ImageProcessor.NONE;
	private static int position = 0;
	
	/**
	 * The original processors of each channel at the reference slice and frame; previews duplicate
	 * them, so a new offset replaces the last one instead of adding to it.
	 */
	private ImageProcessor[] cProcessor;
	/**
	 * One flag per channel; at first only the channel shown when the filter started is on.
	 */
	private boolean[] cActive;
	private String[] cLabel;
	private LUT[] luts;
	private Color cColor;
	private int compositeMode;
	
	private GenericDialog gd;
	private PlugInFilterRunner pfr;
	
	private int flags = DOES_8G+DOES_16+DOES_32+DOES_STACKS;
	private boolean done;
	
	public int setup(String arg, ImagePlus imp) {
		if(imp==null) return flags;
		this.imp = imp;
		nbChannels = imp.getNChannels();
		nbSlices = imp.getNSlices();
		nbFrames = imp.getNFrames();
		refChannel = imp.getC();
		refSlice = imp.getZ();
		refFrame = imp.getT();
		cProcessor = new ImageProcessor[nbChannels];
		cActive = new boolean[nbChannels];
		cLabel = new String[nbChannels];
		stack = imp.getImageStack();
				
		for(int ch = 0; ch < nbChannels; ch++) {
			// getStackIndex turns the 1-based channel, slice and frame into the stack index.
			int index = imp.getStackIndex(ch+1, refSlice, refFrame);
			cProcessor[ch] = stack.getProcessor(index);
			cLabel[ch] = "ch. "+(ch+1);
			cActive[ch] = ch+1 == refChannel;
		}
		// The LUTs and mode are saved before forcing composite mode so resetCompositeMode can put
		// them back; composite mode lets the shift be seen against the other channels.
		if(imp.isComposite()) {
			CompositeImage cImp = (CompositeImage)imp;
			luts = ImPlus.getLuts(cImp);
			compositeMode = cImp.getMode();
			cImp.setMode(IJ.COMPOSITE);
			cImp.setLuts(luts);
			cImp.updateAndDraw();
		}
		done = false;
		return flags;
	}
	
	/**
	 * Relies on setup having stored imp, luts and compositeMode.
	 */
	public void resetCompositeMode() {
		if(imp.isComposite()) {
			CompositeImage cImp = (CompositeImage)imp;
			cImp.setMode(compositeMode);
			cImp.setLuts(luts);
			cImp.updateAndDraw();
		}
	}
	
	public void run(ImageProcessor ip) {
		if(gd.wasOKed()) {
			if(!done) {
				// The preview left shifted duplicates in the reference plane, so that plane is
				// restored first; otherwise it would get the offset twice.
				translate(0, 0);
				// The Positions choice exists only when there are several slices and several
				// frames; otherwise 0 shifts every plane.
				translate(imp, xOffset, yOffset, cActive, method, (nbSlices > 1 && nbFrames > 1) ? position : 0);
				resetCompositeMode();
			}
			// DOES_STACKS can call run once per slice; done makes the full-stack shift happen only
			// once.
			done = true;
		} else if(gd.wasCanceled()) {
			translate(0, 0);
			resetCompositeMode();
		} else 
			translate(xOffset, yOffset);
	}
	
	private void translate(double xOffset, double yOffset) {
		for(int ch = 0; ch < nbChannels; ch++) {
			int index = imp.getStackIndex(ch+1, refSlice, refFrame);
			ImageProcessor ip = cProcessor[ch].duplicate();
			ip.setInterpolationMethod(method);
			// Inactive channels still get a fresh copy, so switching a channel off in the dialog
			// undoes its preview shift.
			if(cActive[ch]) ip.translate(xOffset, yOffset);
			stack.setProcessor(ip, index);
		}
		imp.setStack(stack);
		imp.updateAndDraw();
	}
	
	public void setNPasses(int nPasses) {}

	public int showDialog(ImagePlus imp, String command, PlugInFilterRunner pfr) {
		this.pfr = pfr;
		
		// method is used as an index into METHODS when the dialog is built.
		method = (int)Prefs.get("MicrobeJ.translate.method", ImageProcessor.NONE);
		position = (int)Prefs.get("MicrobeJ.translate.position", 0);
		xOffset = Prefs.get("MicrobeJ.translate.xOffset", 0);
		yOffset = Prefs.get("MicrobeJ.translate.yOffset", 0);
		
		gd = new GenericDialog("Channel Aligner");
		if(nbChannels > 1) {
			String[] label = new String[1];
			label[0] = "Channels";
			gd.setInsets(0, 20, 0);
			gd.addCheckboxGroup(nbChannels, 1, cLabel, cActive, label);
		}
		// Whole offsets show one decimal, others three: 2.0 and -1.0 give 1, while 2.5 gives 3.
		int precision = (xOffset-(int)xOffset == 0 && yOffset-(int)yOffset == 0) ? 1 : 3;
		gd.addNumericField("X offset (pixels): ", xOffset, precision, 8, "");
		gd.addNumericField("Y offset (pixels): ", yOffset, precision, 8, "");
		gd.addChoice("Method: ", METHODS, METHODS[method]);
		if(nbSlices > 1 && nbFrames > 1)
			gd.addChoice("Positions: ", POSITIONS, POSITIONS[position]);
		gd.addPreviewCheckbox(pfr, "Preview");
		gd.addDialogListener(this);
		gd.showDialog();
		
		// The preview may have shifted the reference plane, so it is restored before stopping.
		if(gd.wasCanceled()) {
			translate(0, 0);
			resetCompositeMode();
			return DONE;
		} else
			return IJ.setupDialog(imp, flags);
	}
	
	/**
	 * Fields must be read in the order they were added, so the checkboxes and the Positions choice
	 * are read only under the conditions that added them.
	 */
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
		if(nbChannels > 1) {
			for(int ch = 0; ch < nbChannels; ch++) 
				cActive[ch] = gd.getNextBoolean();
		}
		xOffset = gd.getNextNumber();
		yOffset = gd.getNextNumber();
		method = gd.getNextChoiceIndex();
		if(nbSlices > 1 && nbFrames > 1)
			position = gd.getNextChoiceIndex();
		Prefs.set("MicrobeJ.translate.method", method);
		Prefs.set("MicrobeJ.translate.position", position);
		Prefs.set("MicrobeJ.translate.xOffset", xOffset);
		Prefs.set("MicrobeJ.translate.yOffset", yOffset);
		
		// Returning false marks the input as invalid to the dialog; the error shows only when OK
		// was pressed.
		if(gd.invalidNumber()) {
			if(gd.wasOKed()) {
				IJ.error("Offset is invalid.");
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Translate channels by {@code xOffset} in x direction and {@code yOffset} in y direction.  
	 */
	public static void translate(ImagePlus imp, double xOffset, double yOffset, boolean[] active, int method, int positions) {
		// Works on the stack in place.
		ImageStack is = imp.getStack();
		int nbSlices = imp.getNSlices();
		int nbFrames = imp.getNFrames();
		int nbChannels = imp.getNChannels();
		// copyOf pads with false when active is shorter than the channel count and drops extra
		// flags when longer.
		boolean[] ch = Arrays.copyOf(active, nbChannels); 
		
		int nFrame=1,nSlice=1;

		// upperLimit counts the planes visited per channel: 1 walks the slices at frame 1, 2 walks
		// the frames at slice 1, anything else visits all slices times frames, for example 3
		// slices and 2 frames give 6.
		int upperLimit;
		switch(positions) {
			case 1: upperLimit = nbSlices;break;
			case 2: upperLimit = nbFrames; break;
			default: upperLimit = nbSlices*nbFrames;
		}

		// The ROI is taken off while the stack is changed and put back at the end.
		Roi roi = imp.getRoi();
		imp.setRoi((Roi)null);
		IJ.showProgress(0.0);
		for(int c = 1; c <= nbChannels; c++) {			
			if(ch[c-1]) {
				nSlice = 1;
				nFrame = 1;
				for(int z = 1; z <= upperLimit; z++) {
					int n = imp.getStackIndex(c, nSlice, nFrame);
					ImageProcessor ip = is.getProcessor(n);
					ip.setInterpolationMethod(method);
					ip.translate(xOffset, yOffset);
					is.setProcessor(ip, n);
					switch(positions) {
						case 1: nSlice++;break;
						case 2: nFrame++; break;
						default:
							// Slice advances first, then wraps to 1 and advances the frame; with 2
							// slices and 2 frames the order is (1,1), (2,1), (1,2), (2,2).
							if(++nSlice>nbSlices) { // C,SLICE,FRAME	
								nSlice = 1;
								nFrame++;
							}
					}
					// Progress runs from 0 to 1 again for each active channel, since z restarts.
					IJ.showProgress(z/ (double)upperLimit);
				}
			}
		}
		
		imp.setStack(is);
		imp.setRoi(roi);
		imp.updateAndDraw();
	}

}
