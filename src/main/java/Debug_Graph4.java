/*
 * Fills a Result with random Property records and shows them in an XY histogram chart. Four
 * series, typed 0 to 3 and lettered a to d, each get 1000 to 3000 points scattered around one of
 * two centres, each point carrying a ContourShape and a PolarCoordinateValue built on it.
 */
import ij.plugin.PlugIn;

import iu.ducret.MicrobeJ.ContourShape;
import iu.ducret.MicrobeJ.PolarCoordinateValue;
import iu.ducret.MicrobeJ.Property;
import iu.ducret.MicrobeJ.Result;
import iu.ducret.MicrobeJ.ResultChart_XYHistoPlot;

import java.util.Arrays;
import java.util.Random;

public class Debug_Graph4 implements PlugIn {
	public void run(String menu) {
		Result result = new Result();

		int z = 1;

		Random r = new Random();
		String[] letters = new String[] { "a", "b", "c", "d", "e", "f", "g" };
		double[] x_em = new double[]{10, 15};
		double[] y_em = new double[]{10, 15};
		double xc = 5;
		double[] a={1.8,2,2,2,1.8,1.5,1.8,2,2,2,1.8};
		double[][] rm=new double[2][10];
		Arrays.fill(rm[0],1);
		Arrays.fill(rm[1],1);
		
		for (int i = 0; i < 4; i++) {
			// Point count per series is 1000 plus a rounded value from 0 to 2000.
			int nbP = (int)(1000+Math.round(Math.random()*2000));
			for (int j = 0; j < nbP; j++) {
				// With two centres this rounds a value in [0,1) to 0 or 1; the same id is used for
				// X and Y, so each point sits near (10,10) or (15,15), with a standard deviation
				// of 2.
				int id = (int)(Math.round(Math.abs((x_em.length - 1) * Math.random())));
				Property p = new Property();
				p.set("X", x_em[id] + 2 * r.nextGaussian());
				p.set("LETTER", letters[i]);
				p.set("TYPE", i);
				p.set("Y", y_em[id] + 2 * r.nextGaussian());
				// With z set to 1, Z is uniform in [-0.5, 0.5).
				p.set("Z", Math.random() * z - z / 2.0);
				// Angle is uniform in [-π/2, π/2) radians and offset in [-1, 1).
				double angleInRad = Math.random() * Math.PI - Math.PI / 2;
				double offset = Math.random() * 2 - 1;
				double scaleA = Math.random();
				double cRandom = xc + 2 * r.nextGaussian();
				ContourShape cs=new ContourShape(cRandom,a,rm);
				PolarCoordinateValue polar = new PolarCoordinateValue(angleInRad,
						scaleA, offset, 0, 0, 0, cs);
				p.set("SHAPE", cs);
				p.set("P", polar);
				result.add(p);
			}
		}

		// The chart plots X against Y, one series per TYPE, with a legend.
		Property setup = new Property();
		setup.set("X_AXIS", "X");
		setup.set("Y_AXIS", "Y");
		setup.set("SERIE", "TYPE");
		setup.set("OPTION_1", "" + 10); 
		setup.set("LEGEND", true);
		
		Property setup2 = new Property();
		setup2.set("X_AXIS", "X");
		setup2.set("Y_AXIS", "X");
		setup2.set("GROUP", "LETTER");
		setup2.set("LEGEND", true);

		ResultChart_XYHistoPlot graph = new ResultChart_XYHistoPlot(result, setup);
		
		graph.show();
	}
}
