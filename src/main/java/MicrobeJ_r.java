/*
 * Loads settings from the path in arg, or MJ.INI_PATH when arg is empty, attaches the current
 * image, and either runs on the active image or runs an Experiment and shows it in the chosen
 * mode.
 */
import ij.plugin.PlugIn;

import iu.ducret.MicrobeJ.Experiment;
import iu.ducret.MicrobeJ.ImPlus;
import iu.ducret.MicrobeJ.MJ;
import iu.ducret.MicrobeJ.MicrobeJ;
import iu.ducret.MicrobeJ.Property;

public class MicrobeJ_r implements PlugIn {

	public void run(String arg) {
		String fileInPath = arg.length() > 0 ? arg : MJ.INI_PATH;
		Property p = Property.load(fileInPath);
		ImPlus ip = ImPlus.getCurrentImPlus();
		p.setImage(ip);
		int mode = p.getI("RUN_MODE", Experiment.SHOW_DATA);
		// RUN_MODE 9 skips the Experiment; it defaults to Experiment.SHOW_DATA.
		if (mode == 9) {
			MicrobeJ.runOnActiveImPlus("", p);
		} else {
			Experiment experiment = new Experiment("Experiment",p);
			experiment.run();
			experiment.show(mode);
		}
	}

}
