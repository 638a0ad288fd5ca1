/*
 * Builds a 20-vertex polyline and logs the orthogonal projection of one point onto it, with the
 * isOnSegment flag. The point lies about 0.29 pixels from the first vertex; along the first
 * segment it works out to roughly 14% of its length.
 */
import ij.IJ;
import ij.plugin.PlugIn;

import iu.ducret.MicrobeJ.DoublePolygon;
import iu.ducret.MicrobeJ.ProjectionPoint;

public class Debug_Polygon implements PlugIn {

	@Override
	public void run(String arg) {
		DoublePolygon poly=new DoublePolygon(6);
		poly.addPoint(495.5826,327.26312);
		poly.addPoint(497.58435,327.89038);
		poly.addPoint(499.588,328.51150);
		poly.addPoint(501.5951,329.12140);
		poly.addPoint(503.60803,329.71173);
		poly.addPoint(505.6388,330.23593);
		poly.addPoint(507.6981,330.63278);
		poly.addPoint(509.77347,330.93732);
		poly.addPoint(511.8463,331.25888);
		poly.addPoint(513.9109,331.63010);
		poly.addPoint(515.97766,331.98856);
		poly.addPoint(518.0523,332.29852);
		poly.addPoint(520.12714,332.60730);
		poly.addPoint(522.17267,333.06220);
		poly.addPoint(524.1292,333.80994);
		poly.addPoint(525.9859,334.78482);
		poly.addPoint(527.84674,335.75240);
		poly.addPoint(529.76764,336.59420);
		poly.addPoint(531.71310,337.37875);
		poly.addPoint(533.66376,338.15030);
		ProjectionPoint pp=poly.getProjectionOrthogonal(495.86032,327.35013);
		IJ.log(">"+pp+" /"+pp.isOnSegment);
	}

}
