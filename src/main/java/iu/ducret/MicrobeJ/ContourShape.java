/*
 * Stores a compact shape description: a length, 11 resampled widths along it, and a radius profile
 * for each of the two poles. Static helpers reduce an array of shapes to one shape by applying a
 * statistic index by index, with NaN filling any missing entry. getCellPolygon rebuilds a half
 * outline (x ≥ 0) from these numbers. getPolarCoord maps angle, position and distance triples into
 * the same frame. toContourShape converts ContourShape or ShapeValue objects and drops anything
 * else.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ContourShape implements Serializable {

  public static final int WIDTHS_COUNT = 11;
  public static final int POLES_COUNT = 2;
  public static final int POLES_ANGLE_COUNT = 4; 
  public final float sLength;
  public final float[] sWidths;
  public final float[][] ePoles;

  public ContourShape(double sLength, double[] sWidths, double[][] ePoles) {
    this.sLength = (float) sLength;
    // Widths are always resampled to WIDTHS_COUNT values, whatever the input length.
    this.sWidths = Geometry.toFloat(Geometry.interpolate(sWidths, WIDTHS_COUNT));
    this.ePoles = Geometry.toFloat(ePoles);
  }

  public float getShortLength() {
    return sLength;
  }

  public float[] getWidths() {
    return sWidths;
  }

  public float[][] getPoles() {
    return ePoles;
  }

  public float[] getPole(int i) {
    // An index out of range gives an empty array, not an exception.
    return (i >= 0) && (i < ePoles.length) ? ePoles[i] : new float[0];
  }

  /**
   * The stat code is passed through to Geometry.getStat. The widths produced are resampled again
   * by the constructor.
   */
  public static ContourShape getContourStat(int stat, ContourShape[] contourShapes) {
    double length = getLengthStat(stat, contourShapes);
    double[] widths = getWidthStat(stat, contourShapes);
    double[][] poles = getPoleStat(stat, contourShapes);
    return new ContourShape(length, widths, poles);
  }

  public static double getLengthStat(int stat, ContourShape[] contourShapes) {
    double[] data = new double[contourShapes.length];
    int i = 0;
    for (ContourShape s : contourShapes) {
      // Null shapes and NaN lengths are skipped, and the array is trimmed to the values kept
      // before the statistic runs.
      if ((s != null) && (!Double.isNaN(s.sLength))) {
        data[i] = s.sLength;
        i++;
      }
    }
    return Geometry.getStat(stat, Arrays.copyOf(data, i));
  }

  public static double[] getWidthStat(int stat, ContourShape[] contourShapes) {
    // Rows hold width indices and columns hold shapes. Entries a shape cannot supply stay NaN, and
    // each row then becomes one statistic.
    double[][] data = new double[WIDTHS_COUNT][contourShapes.length];
    Geometry.fill(data, Double.NaN);
    for (int i = 0; i < contourShapes.length; i++) {
      if (contourShapes[i] != null) {
        for (int j = 0; j < WIDTHS_COUNT; j++) {
          if (j < contourShapes[i].sWidths.length) {
            data[j][i] = contourShapes[i].sWidths[j];
          }
        }
      }
    }
    return getStat(stat, data);
  }

  public static double[][] getPoleStat(int stat, ContourShape[] contourShapes) {
    // Each pole gets a matrix of POLES_ANGLE_COUNT rows by shapes. Every shape is expected to
    // carry at least POLES_COUNT pole rows.
    double[][] poles = new double[POLES_COUNT][POLES_ANGLE_COUNT];
    for (int n = 0; n < POLES_COUNT; n++) {
      double[][] data = new double[POLES_ANGLE_COUNT][contourShapes.length];
      Geometry.fill(data, Double.NaN);
      for (int i = 0; i < contourShapes.length; i++) {
        if (contourShapes[i] != null) {
          for (int j = 0; j < POLES_ANGLE_COUNT; j++) {
            if (j < contourShapes[i].ePoles[n].length) {
              data[j][i] = contourShapes[i].ePoles[n][j];
            }
          }
        }
      }
      poles[n] = getStat(stat, data);
    }
    return poles;
  }

  public static double[] getStat(int stat, double[][] data) {
    double[] stats = new double[data.length];
    for (int i = 0; i < data.length; i++) {
      stats[i] = Geometry.getStat(stat, data[i]);
    }
    return stats;
  }

  public DoublePolygon getCellPolygon() {
    return getCellPolygon(false, Color.black);
  }

  @SuppressWarnings("unused")
  public DoublePolygon getCellPolygon(boolean filled, Color color) {
    return getCellPolygon("Contour", false, Color.black, 0);
  }

  /**
   * Walks 20 steps down the length axis and adds the right-hand side point at each half-width. At
   * the first and last step it also adds a 10-point arc scaled by that pole's profile. The outline
   * is then closed, smoothed, and cut to x ≥ 0.
   */
  public DoublePolygon getCellPolygon(String name, boolean filled, Color color, float stroke) {
    int n = 10; // resolution per pole
    DoublePolygon cell = new DoublePolygon();
    final int m = 20; // resolution along the length axis
    double step = Math.PI / (2 * (n - 1));
    float[] pl1 = Geometry.interpolate(ePoles[0], n);
    float[] pl2 = Geometry.interpolate(ePoles[1], n);
    double a;
    for (int i = 0; i < m; i++) {
      double p = i / (double) (m - 1);
      double sw = (Geometry.interpolate(p, sWidths)) / 2d;
      double sx = 0;
      // y runs from +sLength/2 at the first step to −sLength/2 at the last.
      double sy = -(p * sLength - sLength / 2f);
      if (i == 0) { // first pole
        for (int j = 0; j < n; j++) {
          // step is π/18, so the first arc runs from π/2 down to 0: from the top of the axis round
          // to the side.
          a = (n - 1 - j) * step;
          cell.addPoint(getCoord(sx + sw * pl1[n - 1 - j] * Math.cos(a)),
                  getCoord(sy + sw * pl1[n - 1 - j] * Math.sin(a)));
        }
      }
      cell.addPoint(sx + sw, sy);
      if (i == m - 1) { // last pole
        for (int j = 0; j < n; j++) {
          a = j * step;
          cell.addPoint(getCoord(sx + sw * pl2[j] * Math.cos(a)),
                  getCoord(sy - sw * pl2[j] * Math.sin(a)));
        }
      }
    }
    cell.closeVertically();
    cell.smoothButterworth(2, 0.2);
    // positive x only
    DoublePolygon cell2 = new DoublePolygon(Roi.POLYGON);
    for (int i = 0; i < cell.npoints; i++) {
      if (cell.xpoints[i] >= 0) {
        cell2.addPoint(cell.xpoints[i], cell.ypoints[i]);
      }
    }
    cell2.closeVertically();
    cell2.setColor(color);
    cell2.setStrokeWidth(stroke);
    cell2.setName(name);
    return cell2;
  }

  /**
   * Snaps values within 0.001 of zero to exactly 0, so points on the axis land at x = 0 and stay
   * in the x ≥ 0 cut.
   */
  public static double getCoord(double c) {
    return (Math.abs(c) < 0.001) ? 0 : c;
  }

  /**
   * Returns one point per non-NaN angle; entries with a NaN angle are dropped and the array is
   * trimmed. position is treated as −1 to +1 along the length, and the third coordinate carries
   * the intensity.
   */
  public FloatPoint[] getPolarCoord(double[] angle,
          double[] position,
          double[] distance,
          double[] intensity,
          boolean absPosition,
          boolean absAngle) {
    if (angle.length <= 0) {
      return new FloatPoint[0];
    }
    double sx = 0;
    double sy = 0;
    FloatPoint[] coordinates = new FloatPoint[angle.length];
    int coordinatePointer = 0;
    double meanWidth = Geometry.mean(sWidths);
    for (int i = 0; i < angle.length; i++) {
      if (!Double.isNaN(angle[i])) {
        double a = (absAngle) ? Math.abs(angle[i]) : angle[i];
        double r = (absPosition) ? Math.abs(position[i]) : position[i];
        double p = (absAngle) ? Math.abs(distance[i]) : distance[i];
        // A NaN intensity is replaced by a tenth of the mean width.
        double in = (Double.isNaN(intensity[i])) ? meanWidth * 0.1 : intensity[i];
        // Maps position to the width parameter: r = −1 gives t = 1 and r = +1 gives t = 0.
        double t = 1d - (r + 1d) / 2d;
        double sw = (Geometry.interpolate(t, sWidths)) / 2d;
        double x0 = sx;
        double y = sy + r * sLength / 2d;
        double x;
        // Angles under π/2 fall inside a pole, using pole 1 when r < 0 and pole 0 otherwise. For
        // example, a = 0 and r = 1 give b = π/2, so lx ≈ 0 and the point moves straight out by
        // |p|·sw·pm.
        if (Math.abs(a) < Math.PI / 2d) {
          int z = (r < 0) ? 1 : 0;
          double b = Math.PI / 2d - Math.abs(a);
          double pm = Geometry.interpolate(b / (Math.PI / 2d), ePoles[z]);
          double lx = Math.abs(p) * sw * pm * Math.cos(b);
          double ly = Math.abs(p) * sw * pm * Math.sin(b);
          x = x0 + ((a < 0) ? -lx : lx);
          y += (r < 0) ? -ly : ly;
        } else {
          // Angles of π/2 or more fall on the side: x is shifted by the distance times the
          // half-width, and y stays on the axis.
          x = x0 + ((a < 0) ? -p * sw : p * sw);
        }
        coordinates[coordinatePointer] = new FloatPoint(x, y, in);
        coordinatePointer++;
      }
    }
    return Arrays.copyOf(coordinates, coordinatePointer);
  }
  
  public static ContourShape[] toContourShape(Object[] contourShapes) {
    ArrayList<ContourShape> list = new ArrayList<>();
    for (Object contourShape : contourShapes) {
      ContourShape s = toContourShape(contourShape);
      if (s != null) {
        list.add(s);
      }
    }
    return list.toArray(new ContourShape[0]);
  }
  
  public static ContourShape toContourShape(Object contourShape) {
    if (contourShape instanceof ContourShape) {
      return (ContourShape) contourShape;
    } else if (contourShape instanceof ShapeValue) {
      return ((ShapeValue) contourShape).getShape();
    }
    return null;
  }
}
