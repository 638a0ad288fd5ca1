/*
 * Asks for a file name and writes the current image's overlay to SVG; the argument passed in is
 * overwritten by the chosen path.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.PlugIn;

import iu.ducret.MicrobeJ.ImPlus;

import java.awt.FileDialog;

public class SaveOverlayToSvg implements PlugIn {

	@Override
	public void run(String filename) {
		ImagePlus imp = WindowManager.getCurrentImage();
		FileDialog fd = new FileDialog(IJ.getInstance(), "Save Settings",	FileDialog.SAVE);
		fd.setVisible(true);
		// getFile is null when the dialog is cancelled.
		if(fd.getFile() != null) {
			filename = fd.getDirectory() + fd.getFile();
			// A chosen name without a dot gets .svg appended.
			if(!fd.getFile().contains(".")) filename += ".svg";
			ImPlus.saveOverlayToSvg(imp, filename);
		}
	}

}
