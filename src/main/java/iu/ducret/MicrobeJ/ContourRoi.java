/*
 * Wraps an ImageJ polygon outline together with a raw mask, inner hole outlines, an optional axis
 * polyline and two flags: touching the edge and already adjusted. translate and scale build a new
 * outline whose points are divided by the scale factor and then shifted. The mask, holes and axis
 * are carried into the new outline with the same change, so all of them stay in one frame.
 * adjustEdges smooths the outline and moves each vertex to a nearby ridge in an edge image through
 * getCorrectedContour. It then rebuilds the holes the same way and marks the result as adjusted.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Point;

public class ContourRoi extends PolygonRoi {

  /**
   * Kept alongside the outline: translate stores a copy rescaled with the same factor, and
   * adjustEdges stores an unscaled copy.
   */
  private Mask mask;
  /**
   * Only entries that are ContourRoi are rebuilt by translate and adjustEdges; any other entry
   * leaves a null slot in the new array.
   */
  private Roi[] holes;
  /**
   * Axis points are divided by the scale and shifted exactly as the outline points are in
   * translate.
   */
  private FloatPolygon axis;
  private boolean edge;
  private boolean adjusted;

  public ContourRoi(float[] xPoints, float[] yPoints, int nPoints, int type) {
    super(xPoints, yPoints, nPoints, type);
  }

  public ContourRoi(int[] xPoints, int[] yPoints, int nPoints, int type) {
    super(xPoints, yPoints, nPoints, type);
  }

  public void setRawMask(Mask mask) {
    this.mask = mask;
  }

  public void setRawMask(ImageProcessor ip) {
    setRawMask(ip, 0);
  }

  /**
   * setRawMask(ip) passes a scale of 0 here.
   */
  public void setRawMask(ImageProcessor ip, double scale) {
    mask = new Mask(ip, scale);
  }

  public Mask getRawMask() {
    return mask;
  }

  public void setHoles(Roi[] holes) {
    this.holes = holes;
  }

  public void setAxis(FloatPolygon axis) {
    // A copy is stored, so later edits to the caller's polygon do not reach this outline.
    this.axis = (axis != null) ? axis.duplicate() : null;
  }

  public FloatPolygon getAxis() {
    return axis;
  }

  public Roi[] getHoles() {
    return holes;
  }

  public int getHolesCount() {
    return (holes != null) ? holes.length : 0;
  }

  public boolean hasHoles() {
    // True with one or more holes, matching getHolesCount.
    return (holes != null) && (holes.length > 0);
  }

  public void setOnEdge(boolean b) {
    edge = b;
  }

  public boolean isOnEdge() {
    return edge;
  }

  public void setAdjusted(boolean b) {
    adjusted = b;
  }

  public boolean isAdjusted() {
    return adjusted;
  }

  @Override
  public void setPosition(int n) {
    super.setPosition(n);
    if (holes != null) {
      for (Roi p : holes) {
        p.setPosition(n);
      }
    }
  }


  public ContourRoi translate(int tx, int ty) {
    return translate(tx, ty, 1);
  }

  /**
   * Points are divided by scale and then shifted. For example, x = 40 with scale 2 and tx 10 gives
   * 40 / 2 + 10 = 30, so a scale above 1 shrinks the outline.
   */
  public ContourRoi translate(int tx, int ty, double scale) {
    // Shortcut returns this same instance, not a copy, when nothing changes.
    if (tx == 0 && ty == 0 && scale == 1) {
      return this;
    }
    FloatPolygon poly = DoublePolygon.getFloatPolygon(this);
    for (int i = 0; i < poly.npoints; i++) {
      poly.xpoints[i] = (float) (poly.xpoints[i] / scale + tx);
      poly.ypoints[i] = (float) (poly.ypoints[i] / scale + ty);
    }
    ContourRoi newPoly = new ContourRoi(poly.xpoints, poly.ypoints, poly.npoints, POLYGON);
    if (mask != null) newPoly.setRawMask(mask.duplicate(scale));
    if (holes != null) {
      ContourRoi[] newHoles = new ContourRoi[holes.length];
      for (int i = 0; i < holes.length; i++) {
        if (holes[i] instanceof ContourRoi) {
          newHoles[i] = ((ContourRoi) holes[i]).translate(tx, ty, scale);
        }
      }
      newPoly.setHoles(newHoles);
    }
    if (axis != null) {
      FloatPolygon newAxis = new FloatPolygon();
      for (int i = 0; i < axis.npoints; i++) {
        newAxis.addPoint((float) (axis.xpoints[i] / scale + tx), (float) (axis.ypoints[i] / scale + ty));
      }
      newPoly.setAxis(newAxis);
    }
    newPoly.setOnEdge(edge);
    // The edge and adjusted flags are copied unchanged. A translated outline is not marked as
    // newly adjusted.
    newPoly.setAdjusted(isAdjusted());
    return newPoly;
  }
  
  public ContourRoi scale(double s) {
    return translate(0, 0, s);
  }

  /**
   * Snaps the outline to edges and returns a new ContourRoi; this one is left unchanged.
   * Correction runs in coordinates local to the image, and the result is shifted back by the image
   * origin before the new outline is built.
   */
  public ContourRoi adjustEdges(
      ImageProcessor image,
      ImageProcessor edge,
      double radius,
      double contrast,
      double maxCorrection,
      boolean debug) {
    DoublePolygon cp = new DoublePolygon(this);
    Point origin = ListOfRoi.getOrigin(image);
    cp.translate(-origin.x, -origin.y);

    Overlay overlay = (debug) ? new Overlay() : null;
    int butterworth = 2;
    double cutoff = 0.2;
    double order = 1;
    // Smooths the outline and thins out its vertices, so the perpendicular probes below follow the
    // overall shape rather than pixel steps.
    DoublePolygon smoothPoly =
        Contour.getButterworthSmoothedPolygon(cp,  butterworth, cutoff, order, 0, 1);
    smoothPoly.simplify(4, 2);
    DoublePolygon dp = getCorrectedContour(smoothPoly, edge, radius, contrast, maxCorrection, overlay);
    if (overlay != null) {
      Roi p;
      p = smoothPoly.getRoi();
      p.setStrokeColor(Color.blue);
      overlay.add(p);
      p = dp.getRoi();
      p.setStrokeColor(Color.green);
      overlay.add(p);
      ImProcessor.show("edge>", edge, overlay);
    }
    dp.translate(origin.x, origin.y);
    ContourRoi newPoly = new ContourRoi(dp.xpoints, dp.ypoints, dp.npoints, POLYGON);
    if (mask != null) {
      newPoly.setRawMask(mask.duplicate());
    }
    if (holes != null) {
      ContourRoi[] newHoles = new ContourRoi[holes.length];
      for (int i = 0; i < holes.length; i++) {
        if (holes[i] instanceof ContourRoi) {
          // Holes are corrected with debug off, so only the outer outline opens a debug window.
          newHoles[i] = ((ContourRoi) holes[i]).adjustEdges(image,
                  edge,
                  radius,
                  contrast,
                  maxCorrection,
                  false);
        }
      }
      newPoly.setHoles(newHoles);
    }
    newPoly.setOnEdge(this.edge);
    newPoly.setAdjusted(true);
    return newPoly;
  }

  public static DoublePolygon getCorrectedContour(DoublePolygon cp, ImageProcessor edge,
      double radius, double contrast, double order) {
    return getCorrectedContour(cp, edge, radius, contrast, order, null);
  }
  
  
 public static DoublePolygon getCorrectedContour(
      DoublePolygon cp,
      ImageProcessor edge,
      double radius,
      double contrast,
      double order,
      Overlay overlay) {
   return getCorrectedContour(cp, edge, radius, contrast, order, overlay, null);
 }

  /**
   * Makes one pass over the vertices. For each vertex it samples the edge image along a line
   * perpendicular to the contour and moves the vertex to the profile maximum nearest the middle of
   * that line. Vertices with no maximum keep their place.
   */
  public static DoublePolygon getCorrectedContour(
      DoublePolygon cp,
      ImageProcessor edge,
      double radius,
      double contrast,
      double order,
      Overlay overlay,
      DoublePolygon refPoly) {
    if ((cp == null) || (edge == null))
      return cp;
    int nPoints = 1;
    double pixelDistance = 4;
    boolean projectMaxima = true;
    boolean medianFilter = true;
    int dp = 5;
    // Neighbours five vertices away on each side are needed, so outlines of 10 points or fewer
    // come back as the same instance, not a copy.
    if (cp.npoints <= 2 * dp) {
      return cp;
    }
    // no search radius: return an unchanged copy
    if (!(radius > 0)) {
      return cp.duplicate();
    }
    // The search radius is rounded up, for example 3.2 becomes 4.
    radius = Math.ceil(radius);
    for (int rep = 0; rep < nPoints; rep++) {
      DoublePolygon newPoly = new DoublePolygon(POLYGON);
      int n = cp.npoints;
      for (int j = 0; j < n; j++) {
        DoublePolygon pa = cp.getPerpendicularAxis(j, 1, radius, false);
        double newX = -1;

        // Neighbour indices wrap around the closed outline. With n = 20 and j = 2, pre = 20 + 2 −
        // 5 = 17 and post = 7.
        int pre = ((j - dp) >= 0) ? j - dp : n + j - dp;
        int post = (j + dp < n) ? j + dp : j + dp - n;
        double a = Geometry.getSignedAngle(cp.xpoints[pre],
            cp.ypoints[pre],
            cp.xpoints[j],
            cp.ypoints[j],
            pa.xpoints[0],
            pa.ypoints[0]);
        FloatPoint cc = DoublePolygon.getCurvatureCenter(cp.xpoints[pre],
                cp.ypoints[pre],
                cp.xpoints[j],
                cp.ypoints[j],
                cp.xpoints[post],
                cp.ypoints[post]);
        double aCC = Geometry.getSignedAngle(cp.xpoints[pre],
                cp.ypoints[pre],
                cp.xpoints[j],
                cp.ypoints[j],
                cc.x,
                cc.y);
        // The probe line is reversed when its start and the curvature centre give signed angles of
        // opposite sign, so each probe is oriented the same way relative to the local bend.
        if ((a > 0 && aCC<0) || (a < 0 && aCC>0))
          pa.reverse();
        double curvatureRadius = Geometry.getDist(cp.xpoints[j],
                cp.ypoints[j],
                cc.x,
                cc.y);
        double curvature = 1.0/curvatureRadius;

        // Resamples the probe in steps of radius/20, which gives about 40 samples across the line.
        pa.interpolate(radius/20);
        if (pa.getLength(true) > 2) {
          edge.setInterpolationMethod(ImageProcessor.BILINEAR);
          double[] profile = Profile.getRawProfile(edge, pa);
          if (medianFilter) {
            profile = Geometry.medianFilter(profile, 2);
          }
          profile = Geometry.normalize(profile);
          int[] max = Geometry.findMaxima(profile, contrast, true);
          double bestD = Double.MAX_VALUE;
          // Picks the maximum closest to the middle of the profile, where the original vertex
          // lies. With 41 samples, maxima at 10 and 25 give 0.25 and 0.125, so index 25 wins.
          for (int p = 0; p < max.length; p++) {
            double nd = Math.abs(0.5 - (double) max[p] / (double) (profile.length - 1));
            if (nd < bestD) {
              bestD = nd;
              newX = max[p];
            }
            if (overlay != null) {
              overlay.add(new PointRoi(pa.xpoints[(int) newX], pa.ypoints[(int) newX]));
            }
          }
        }
        if (overlay != null) {
          overlay.add(new PointRoi(pa.xpoints[0], pa.ypoints[0]));
          DoublePolygon axisL = new DoublePolygon(Roi.POLYLINE);
          axisL.addPoint(pa.getFirst());
          axisL.addPoint(pa.getLast());
          overlay.add(axisL.getRoi());
        }
        FloatPoint p;
        if ((newX >= 0)) {
          p = pa.getPoint((int) newX);
          // Re-places the point on the line between the probe ends at fraction 1 − (d +
          // |curvature|·4)/length. For example, d = 12, curvature 0.1 and length 20 give 12.4/20,
          // so the fraction is 0.38.
          if (projectMaxima) {
            FloatPoint pi = pa.getFirst();
            FloatPoint pl = pa.getLast();
            double distProjection = Geometry.getDist(pi, p) + Math.abs(curvature) * pixelDistance;
            double distMax = Geometry.getDist(pi, pl);
            p = DoublePolygon.getInterpolatedPoint(pi, pl, 1 - (distProjection / distMax));
          }
        } else {
          p = cp.getPoint(j);
        }
        newPoly.addPoint(p);
        if (refPoly != null) {
          ProjectionPoint pof = refPoly.getProjectionOrthogonal(p);
          double opp = Geometry.getDist(pa.getFirst(), pof);
          double int1 = Geometry.getDist(pa.getFirst(), p);
          double GC = opp - int1;
        }
      }
      // The corrected polygon becomes the input of the next pass. nPoints is 1, so only one pass
      // runs.
      cp = newPoly.duplicate();
    }
    return cp;
  }

}
