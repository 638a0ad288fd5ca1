import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import iu.ducret.MicrobeJ.ImPlus;

import java.awt.FileDialog;

public class SaveOverlayToSvg_ implements PlugInFilter {
	ImagePlus imp;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_8G + DOES_16 + DOES_32 + DOES_RGB;
	}

	public void run(ImageProcessor ip) {
		// Stays empty unless a file is chosen; nothing is saved on cancel.
		String filename = "";
		FileDialog fd = new FileDialog(IJ.getInstance(), "Save Settings", FileDialog.SAVE);
		fd.setVisible(true);
		if(fd.getFile() != null) {
			filename = fd.getDirectory() + fd.getFile();
			// A file name without a dot gets .svg; a dot in a folder name does not count.
			if(!fd.getFile().contains(".")) filename += ".svg";
			ImPlus.saveOverlayToSvg(imp, filename);
		}
	}

}
