/*
 * Builds and maintains the centre-line axes of a Boundary, and pushes their measurements back onto
 * that Boundary. set(Boundary) chooses one of four sources for the axes, in this order: the
 * boundary's stem, the polyline itself, the major axis of an ellipse ROI, or a raster skeleton
 * split into bones. The static getBones methods produce those bones by upscaling and padding the
 * ROI into a mask, skeletonizing it, and classifying each branch by its free ends. After any
 * change, update() recomputes the status and counts and, when a parent exists, copies calibrated
 * measurements into it. Most queries tolerate null axes and an out-of-range index, returning null,
 * empty or zero results.
 */
package iu.ducret.MicrobeJ;

import ij.gui.EllipseRoi;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteBlitter;
import ij.process.ByteProcessor;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * A list of Axis objects, one per branch. Entries may be null, so most loops skip them.
 */
public class Skeleton extends ArrayList<Axis> implements Serializable {

  /**
   * The boundary being measured. It may be null, in which case update() stops after refreshing the
   * local status and counts.
   */
  private Boundary parent;
  public final static int NO_POLE = 0;
  public final static int SINGLE_POLE = 1;
  public final static int NORMAL_POLE = 2;
  public final static int DEFAULT_RESOLUTION = 4;

  /**
   * Both counts are recomputed by setCount(). poleCount is the sum of each axis's pole type.
   * junctionCount is the number of nodes joining more than one bone.
   */
  public int poleCount;
  public int junctionCount;
  public int status;

  /**
   * Filled only on the bone-skeleton path of set(Boundary). On every other path it stays null, so
   * getNodeCount() returns 0.
   */
  private AxisNode[] nodes;

  public int getAxisCount() {
    return size();
  }

  public int getPoleCount() {
    return poleCount;
  }

  public int getNodeCount() {
    return nodes != null ? nodes.length : 0;
  }

  public int getJunctionCount() {
    return junctionCount;
  }

  private void setCount() {
    poleCount = 0;
    for (Axis a : this.toArray())
      if (a != null)
        poleCount += a.getPoletype();
    junctionCount = 0;
    if (nodes != null)
      for (AxisNode n : nodes)
        if (n != null && n.size() > 1)
          junctionCount++;
  }

  public boolean isBoundaryChanged() {
    for (Axis a : this.toArray())
      if (a != null && a.isBoundaryChanged())
        return true;
    return false;
  }

  /**
   * A single outline exists only when there is exactly one axis. Multi-axis skeletons return null.
   */
  public DoublePolygon getBoundary() {
    if (size() == 1) {
      Axis a = getFirst();
      return a != null ? a.getBoundary() : null;
    }
    return null;
  }

  /**
   * Returns null instead of throwing for an index out of range, so getFirst() on an empty skeleton
   * yields null.
   */
  public Axis get(int index) {
    return index >= 0 && index < size() ? super.get(index) : null;
  }

  public Axis getFirst() {
    return get(0);
  }

  public int getStatus() {
    return this.status;
  }

  public void setStatus(int status) {
    this.status = status;
  }
  public void setStatus(){
    setStatus(getStatus(this.toArray()));
  }
  /**
   * Returns 3 when empty or as soon as any axis reports 3; otherwise it returns the status of the
   * last axis. Example: statuses [1, 2] give 2, while [1, 3, 2] stop at 3.
   */
  private int getStatus(Axis[] array) {
    if (!isEmpty()) {
      int r = 3;
      for (Axis a : array) {
        r = a.getStatus();
        if (r == 3)
          return 3;
      }
      return r;
    }
    return 3;
  }

  /**
   * With no axes, the position is taken relative to the parent's centre. With one axis, the call
   * is delegated to it. With several, each axis is asked and the smallest dist wins, with ties
   * keeping the earlier axis; the winner is tagged with that axis's index.
   */
  public RelativePosition getRelativePosition(double x, double y, int origin) {
    if (isEmpty()) {
      return parent != null ? new RelativePosition(parent.getX(), parent.getY(), x, y) : null;
    } else {
      if (size() == 1) {
        return getFirst() != null ? getFirst().getRelativePosition(x, y, origin) : null;

      } else {
        RelativePosition rp = null;
        double md = Double.MAX_VALUE;
        for (Axis a : this.toArray())
          if (a != null) {
            RelativePosition t = a.getRelativePosition(x, y, origin);
            if (t.dist < md) {
              rp = t;
              md = t.dist;
              rp.setIndiceAxis(a.getIndex());
            }
          }
        return rp;
      }
    }
  }

  public ContourShape getContourShape() {
    return getFirst() != null ? getFirst().getContourShape() : null;
  }

  /**
   * Status and counts must be refreshed before the parent reads getStatus(). Parent measurements
   * are copied only when the parent is not flagged wrong.
   */
  public void update() {
    setStatus();
    setCount();
    if (parent != null) {
      parent.setStatus(getStatus());
      parent.resetProfile();
      if (!parent.isWrong())
        updateParentProperty();
    }
  }

  /**
   * Corrects each axis against the image first, so the following update sees the corrected
   * geometry.
   */
  public void update(ImageProcessor ip) {
    for (Axis a : this.toArray())
      if (a != null)
        a.setCorrectedAxis(ip);
    update();
  }

  /**
   * Values are converted through the parent's calibration: distances by getDistance, and curvature
   * by getInvDistance because it is a per-length quantity. With several axes, the parent centre is
   * the axis centre nearest to the centroid of all axis centres. Curvature, width and sinuosity
   * are averaged, angularity takes the maximum, and both lengths are summed.
   */
  public void updateParentProperty() {
    if (parent != null) {
      ImCalibration c = parent.getCalibration();
      Axis a = getFirst();

      if (size() == 1 && a != null) {
        parent.setCenter(a.getCenter());
        parent.setCurvature(c.getInvDistance(a.getCurvature()));
        parent.setAngularity(a.getAngularity());
        parent.setWidth(c.getDistance(a.getWidth()));
        parent.setWidthStat(c.getStat(a.getWidthStat()));
        parent.setSinuosity(a.getSinuosity());
        parent.setOrientation(a.getOrientation());
        parent.setLength(c.getDistance(a.getLength()));
        parent.setShortLength(c.getDistance(a.getShortLength()));
        parent.setAngularityStat(a.getAngularityStat());
        parent.updateLocation();
        parent.updateShapeProperty();
      } else if (size() > 1) {
        Axis[] axis = toArray();
        DoublePolygon dp = new DoublePolygon();
        double[] w = new double[axis.length];
        double[] c1 = new double[axis.length];
        double[] ang = new double[axis.length];
        double[] sin = new double[axis.length];
        Stat[] ws = new Stat[axis.length];
        Stat[] as = new Stat[axis.length];
        double l = 0;
        double l2 = 0;

        for (int i = 0; i < axis.length; i++) {
          if (axis[i] != null) {
            dp.addPoint(axis[i].getCenter());
            w[i] = c.getDistance(axis[i].getWidth());
            c1[i] = c.getInvDistance(axis[i].getCurvature());
            ang[i] = axis[i].getAngularity();
            sin[i] = axis[i].getSinuosity();
            ws[i] = c.getStat(axis[i].getWidthStat());
            as[i] = axis[i].getAngularityStat();
            l += c.getDistance(axis[i].getLength());
            l2 += c.getDistance(axis[i].getShortLength());
          }
        }
        FloatPoint fp = dp.getCentroid();
        parent.setCenter(dp.getNearestPoint(fp));
        parent.setCurvature(Geometry.mean(c1));
        parent.setAngularity(Geometry.max(ang));
        parent.setWidth(Geometry.mean(w));
        parent.setSinuosity(Geometry.mean(sin));
        parent.setWidthStat(new Stat(ws));
        parent.setAngularityStat(new Stat(as));
        parent.setLength(l);
        parent.setShortLength(l2);

        parent.updateLocation();
        parent.updateShapeProperty();
      }
    }
  }

  /**
   * Acts only when both skeletons have exactly one axis. update() runs only if the axis reports a
   * change.
   */
  public boolean setPolarity(Skeleton s) {
    if (!isEmpty() && s != null && !s.isEmpty()) {
      Axis a = getFirst();
      Axis b = s.getFirst();
      if (size() <= 1 && s.size() <= 1 && a != null && b != null)
        if (a.setPolarity(b)) {
          update();
          return true;
        }
    }
    return false;
  }

  /**
   * Calls update() once if any axis accepted the polarity. Returns the lowest per-axis polarity
   * status, or 1 when there is no axis.
   */
  public int setPolarity(String lateral, String longitudinal) {
    if (!isEmpty()) {
      boolean set = false;
      int status = Integer.MAX_VALUE;
      for (Axis a : this.toArray())
        if (a != null) {
          boolean success = a.setPolarity(lateral, longitudinal);
          // Equivalent to set || success: once true, it stays true.
          set = !success && !set ? false : true;
          status = Math.min(a.gePolarityStatus(), status);
        }
      if (set)
        update();
      return status < Integer.MAX_VALUE ? status : 1;
    } else
      return 1;
  }

  public void flipPoles() {
    flipPoles(0);
  }

  /**
   * An out-of-range index is ignored silently because get() returns null.
   */
  public void flipPoles(int axisIndex) {
    Axis a = get(axisIndex);
    if (a != null) {
      a.flipPoles();
      update();
    }
  }

  public void flipSides() {
    flipSides(0);
  }

  public void flipSides(int axisIndex) {
    Axis a = get(axisIndex);
    if (a != null) {
      a.flipSides();
      update();
    }
  }

  public ArrayList<Particle> getFeatures(ImageProcessor[] iparray, FeatureParameter params) {
    ArrayList<Particle> alp = new ArrayList<>();
    for (Axis a : this.toArray())
      if (a != null)
        alp.addAll(Arrays.asList(a.getFeatures(iparray, params)));
    return alp;
  }

  public DoublePolygon getAllExtremities() {
    DoublePolygon dp = new DoublePolygon();
    for (Axis a : this.toArray())
      if (a != null) {
        DoublePolygon temp = a.getExtremities();
        for (int i = 0; i < temp.npoints; i++)
          dp.addPoint(temp.xpoints[i], temp.ypoints[i]);
      }
    return dp;
  }

  /**
   * The index runs over all poles concatenated in axis order.
   */
  public Pole getPole(int index) {
    Pole[] pa = getAllPoles();
    return index >= 0 && index < pa.length ? pa[index] : null;
  }

  public Pole[] getAllPoles() {
    ArrayList<Pole> alp = new ArrayList<>();
    for (Axis a : this.toArray())
      if (a != null)
        for (Pole p : a.getPoles())
          if (p != null)
            alp.add(p);
    return alp.toArray(new Pole[0]);
  }

  /**
   * Each axis proposes its own pole for the point; the proposal with the closest centre wins.
   */
  public Pole getPole(double x, double y) {
    Pole p = null;
    double md = Double.MAX_VALUE;
    for (Axis a : this.toArray())
      if (a != null) {
        Pole temp = a.getPole(x, y);
        if (temp != null) {
          double dist = temp.getCenterDistWith(x, y);
          if (dist < md) {
            p = temp;
            md = dist;
          }
        }
      }
    return p;
  }

  /**
   * Distance is measured to each axis's extremity points, not to the whole line.
   */
  public Axis getNearestAxis(double x, double y) {
    Axis na = null;
    double md = Double.MAX_VALUE;
    for (Axis a : this.toArray())
      if (a != null) {
        DoublePolygon temp = a.getExtremities();
        for (int i = 0; i < temp.npoints; i++) {
          double dist = Geometry.getDist(x, y, temp.xpoints[i], temp.ypoints[i]);
          if (dist < md) {
            na = a;
            md = dist;
          }
        }
      }
    return na;
  }

  /**
   * Works on a duplicate so the stored axis is never reversed. The copy is oriented to start at
   * the end nearest (x, y). Returns an empty polygon when there is no axis.
   */
  public DoublePolygon getNearestAxisPolygon(double x, double y) {
    Axis na = getNearestAxis(x, y);
    if (na != null && na.get(Axis.AXIS) != null) {
      DoublePolygon dp = na.get(Axis.AXIS).duplicate();
      if (dp.npoints > 1)
        if (Geometry.getDist(x, y, dp.xpoints[0], dp.ypoints[0]) > Geometry.getDist(x, y, dp.xpoints[dp.npoints - 1], dp.ypoints[dp.npoints - 1]))
          dp.reverse();
      return dp;
    }
    return new DoublePolygon();
  }

  /**
   * A single axis samples along itself. Otherwise the signal falls back to the parent ROI.
   */
  public Signal getSignal(int imageIndex, ImageProcessor ip, int sampling, Statistics counter) {
    if (size() == 1 && getFirst() != null) {
      return getFirst().getSignal(imageIndex, ip, sampling, counter);
    } else if (parent != null) {
      return Boundary.getSignal(ip, parent.getRoi(), sampling, counter);
    }
    return null;
  }

  public double[] getWidths() {
    return getWidths(0);
  }

  public double[] getWidths(int axisIndex) {
    Axis axis = get(axisIndex);
    return axis != null ? axis.getWidths() : new double[0];
  }

  /**
   * Emits one row per sample index, up to the longest of the three per-axis arrays; a shorter
   * array simply leaves its column unset. AXIS counts only non-null axes, starting at 1. Example
   * with 5 samples: index 1 gives rel 0.25 and bin round(2.5)/10 = 0.3.
   */
  public Result getResultShapeProfile(String prefix) {
    Result results = new Result("Shape_Pofile", MJ.getIcon("shape"));
    int i = 1;

    for (Axis a : this.toArray())
      if (a != null) {
        a.getCalibration();
        double[] w = a.getWidths();
        double[] ang = a.getAngularities();
        double[] cur = a.getCurvatures();
        int ap = a.getPosition();

        for (int index = 0; index < Math.max(w.length, Math.max(ang.length, cur.length)); index++) {
          Data data = new Data();
          if (parent != null)
            data.set("NAME", parent.getNameLabel());
          data.set("AXIS", i);
          data.set("POSITION", ap + 1);
          double rel = (double) index / (double) (Math.max(w.length, Math.max(ang.length, cur.length)) - 1);
          Value ind = new Value(rel);
          ind.set("abs", index + 1);
          ind.set("rel", rel);
          ind.set("bin", Math.round(((double) index / (double) (Math.max(w.length, Math.max(ang.length, cur.length)) - 1)) * 10.0) / 10.0);
          data.set("INDEX", ind);
          if (index < w.length)
            data.set("WIDTH", w[index]);
          if (index < ang.length)
            data.set("ANGULARITY", ang[index]);
          if (index < cur.length)
            data.set("CURVATURE", cur[index]);

          results.add(data);
        }
        i++;
      }
    return results;
  }

  /**
   * Junction nodes are drawn only when the long-axis display is active, using the accepted or
   * rejected colour depending on verify.
   */
  public Overlay setToOverlay(Overlay overlay, Display display, boolean verify) {
    for (Axis a : this.toArray())
      if (a != null)
        a.setToOverlay(overlay, display, verify);

    if (nodes != null)
      if (display.longAxis.active) {
        int ip = parent != null ? parent.getPosition() : 0;
        Color c = verify ? display.longAxis.color : display.rejectedTransparent.color;
        for (AxisNode node : nodes)
          if (node != null && node.count() > 1)
            overlay.add(node.getRoi(ip, c));
      }
    return overlay;
  }

  public static Skeleton getSkeleton(Boundary b) {
    Skeleton s = new Skeleton();
    s.set(b);
    return s;
  }

  public void set(Boundary b, Axis a) {
    if (b != null)
      set(b, new Axis[] { a });
  }

  /**
   * Appends to any existing axes without clearing them, then refreshes everything.
   */
  public void set(Boundary b, Axis[] a) {
    parent = b;
    addAll(Arrays.asList(a));
    update();
  }

  /**
   * update() runs at the end even when b is null or no axis was built.
   */
  public void set(Boundary b) {
    parent = b;
    if (parent != null) {
      ShapeFilter sf = parent.getShapeFilter();
      FloatPolygon fp = b.getStem();
      if (fp != null) {
        b.setSkeletonCount(1);
        DoublePolygon dp = new DoublePolygon(fp, DoublePolygon.POLYLINE);
        DoublePolygon dp2 = dp.duplicate(DoublePolygon.POLYLINE);
        // Resamples the stem at half-pixel spacing and keeps only the points inside the boundary.
        dp2.interpolate(.5);
        dp2 = dp2.keepPointsInside(b.getPolygon());
        if (dp2.npoints > 2)
          dp2.resize(3, -1);
        int pa1, pa2;
        if (dp2.npoints > 1) {
          // pa1 is the stem index nearest the first kept point, and pa2 is the distance in points
          // from the far end. Example: for a 20-point stem whose kept part spans indices 5 to 18,
          // pa1 = 5 and pa2 = 2, so only the start gets a pole (po = 1).
          pa1 = dp.getNearestIndex(dp2.xpoints[0], dp2.ypoints[0]);
          pa2 = dp.npoints - dp.getNearestIndex(dp2.xpoints[dp2.npoints - 1], dp2.ypoints[dp2.npoints - 1]);

          // bit 0: pole at the start, bit 1: pole at the end
          int po = 0;
          if (pa1 > 3 && pa2 > 3)
            po = 3;
          else if (pa1 > 3)
            po = 1;
          else if (pa2 > 3)
            po = 2;
          add(new Axis(b, dp2, 2, sf.axisResolution, false, po));
        }
      } else {
        if (parent.isPolyLine()) {
          DoublePolygon dp = parent.getPolygon().duplicate(DoublePolygon.POLYLINE);
          b.setSkeletonCount(1);
          add(new Axis(b, dp, 0, sf.axisResolution));
        } else {
          // ImageJ's EllipseRoi parameters start with the two major-axis endpoints, so the axis
          // runs along the major axis.
          if (parent.isEllipse()) {
            EllipseRoi er = (EllipseRoi) b.getRoi();
            double[] p = er.getParams();
            DoublePolygon dp = new DoublePolygon(DoublePolygon.POLYLINE);
            dp.addPoint(p[0], p[1]);
            dp.addPoint(p[2], p[3]);
            dp.interpolate(.5);
            b.setSkeletonCount(1);
            add(new Axis(b, dp, 2, sf.axisResolution));
          } else {
            // A non-positive minimum leaves the pole length at 0, which makes getBones pick it
            // automatically.
            int bl = 0;
            if (sf.skeleton.min > 0)
              bl = (int) Math.ceil(sf.skeleton.min);
            Bone[] bone = getBones(parent, bl);
            // When the bones carry more poles than the filter allows, no axes or nodes are created
            // and the skeleton count is left unset.
            if (getPolesCount(bone) <= sf.nbPole.max + 2) {
              b.setSkeletonCount(bone.length);
              int index = 1;

              for (Bone bn : bone)
                if (bn != null && bn.npoints > 0 && bn.isActive()) {
                  Axis a = new Axis(b, bn, sf.axisResolution);
                  a.setIndex(index++);
                  bn.setAxis(a);
                  add(a);
                }
              nodes = Bone.getAxisNode(bone);
              for (AxisNode node : nodes)
                node.setCoord();
            }
          }
        }
      }
    }
    update();
  }

  /**
   * Sums the pole types (0, 1 or 2) of active bones only.
   */
  public static int getPolesCount(Bone[] bone) {
    int c = 0;
    for (Bone b : bone)
      if (b != null && b.isActive())
        c += b.getType();
    return c;
  }

  public static Bone[] getBones(Contour c, int poleLength) {
    return getBones(c, poleLength, DEFAULT_RESOLUTION);
  }

  /**
   * The ROI is moved to the origin, scaled up by resolution, and padded on every side by padding
   * before it is rasterised. It is shrunk by one resolution step so the skeleton stays inside.
   * Holes are grown by half a step before being cleared.
   */
  public static Bone[] getBones(Contour c, int poleLength, int resolution) {
    double padding = 10.0;
    Roi roi = c.getRoi();
    Rectangle r = roi.getBounds();
    DoublePolygon dp = new DoublePolygon(roi);
    Rectangle2D.Float bound = dp.getFloatBounds();
    // The holes below use the same bound offset, so the shape and its holes share one coordinate
    // frame.
    dp.translate(-bound.x, -bound.y);
    dp.scale(resolution);
    dp.translate(padding, padding);
    dp.dilate(-resolution);

    Rectangle2D.Float bounds = dp.getFloatBounds();
    // The mask size comes from the bounds after shrinking, plus padding on both sides.
    ByteProcessor mask = new ByteProcessor((int) (bounds.width + 2 * padding), (int) (bounds.height + 2 * padding));
    mask.setValue(255.0);
    mask.fill(dp.getRoi());

    Roi[] holes = c.getHoles();
    if (holes != null) {
      mask.setValue(0);
      for (Roi h : holes)
        if (h != null) {
          DoublePolygon dph = new DoublePolygon(h);
          dph.translate(-bound.x, -bound.y);
          dph.scale(resolution);
          dph.translate(padding, padding);
          dph.dilate(resolution / 2);
          mask.fill(dph.getRoi());
        }

    }

    mask.invertLut();

    ByteProcessor border = null;
    // The parent mask is cropped to the ROI bounds, upscaled by nearest neighbour (width times
    // resolution, keeping the aspect ratio), and added into a canvas at the same padding offset.
    // This lets getBones cut the skeleton where it meets it.
    ImageProcessor bip = c.getParentMask();
    if (bip != null) {
      bip.setRoi(r.x, r.y, r.width, r.height);
      ImageProcessor tip = bip.crop();
      bip.setRoi((Roi) null);
      tip.setInterpolationMethod(ImageProcessor.NONE);
      ImageProcessor trp = tip.resize(tip.getWidth() * resolution);
      border = new ByteProcessor((int) (bounds.width + 2 * padding), (int) (bounds.height + 2 * padding));
      border.copyBits(trp, (int) padding, (int) padding, Blitter.ADD);
      border.invertLut();
    }

    // The pole length is given in original pixels, so it is scaled to the upsampled grid.
    Bone[] bone = getBones(mask, (int) Math.ceil(resolution * poleLength), border);

    // Undoes the transform above: removes the padding plus half a pixel toward the pixel centre,
    // divides by resolution, and restores the offset. For example, with resolution 4 and padding 10,
    // skeleton x = 30 becomes (30 - 9.5) / 4 = 5.125 plus bound.x.
    for (Bone b : bone) {
      DoublePolygon dpb = b.getDoublePolygon();
      dpb.translate(-padding + .5, -padding + .5);
      dpb.scale(1f / resolution);
      dpb.translate(bound.x, bound.y);
    }

    return bone;
  }

  public static Bone[] getBones(ByteProcessor ip, int poleLength) {
    return getBones(ip, poleLength, null);
  }

  /**
   * The distance map is built only when the pole length must be chosen automatically. An empty
   * skeleton (no tails) returns an empty array.
   */
  public static Bone[] getBones(ByteProcessor ip, int poleLength, ByteProcessor border) {
    ByteProcessor skel = skeletonize(ip, poleLength == 0);
    boolean bordSet = border != null;
    // Subtracting the border removes skeleton pixels lying on the parent mask.
    if (bordSet)
      skel.copyBits(border, 0, 0, Blitter.SUBTRACT);
    TailFinder tf = new TailFinder(0);
    tf.set(skel);
    if (poleLength == 0)
      poleLength = tf.higherQuartile();

    ArrayList<Bone> alb = new ArrayList<>();
    if (tf.count() != 0) {
      // An unbranched line with one or two tails becomes a single bone: type 1 when there is one
      // tail and total exceeds 1, otherwise type 2.
      if (!tf.isBranched() && (tf.count() == 1 || tf.count() == 2)) {
        Bone b = Bone.getBone(skel, poleLength, tf.points);
        if (tf.count() == 1 && tf.total() > 1)
          b.setType(1);
        else
          b.setType(2);
        alb.add(b);
      } else {
        int type;
        Bone[] boneArray = Bone.getBones(skel, poleLength, tf.points);
        // Bones are handled in reverse of their natural order.
        Arrays.sort(boneArray, Collections.reverseOrder());
        type = 0;

        for (Bone b : boneArray)
          if (b != null && b.isActive()) {
            // Node counts at each end decide the type. Two free ends (count ≤ 1) give 2 poles,
            // none gives 0, and one gives 1. A bone is reversed when needed so that its single
            // free end is always the start.
            int startNodeCount = b.getNodeCount(0);
            int endNodeCount = b.getNodeCount(1);
            if (startNodeCount <= 1 && endNodeCount <= 1)
              type = 2;
            else if (startNodeCount > 1 && endNodeCount > 1)
              type = 0;
            else if (startNodeCount <= 1 && endNodeCount > 1)
              type = 1;
            else if (startNodeCount > 1 && endNodeCount <= 1) {
              type = 1;
              b.reverse();
            }
            b.setType(type);
            alb.add(b);
          }
      }
    }
    if (bordSet)
      for (Bone b : alb)
        b.setTruncated(bordSet);

    return alb.toArray(new Bone[0]);
  }

  /**
   * Works on a copy, so the input is untouched. Setting the inverted LUT makes ImageJ's binary
   * erode and skeletonize treat the shape as foreground; the shape is eroded by one step first.
   */
  public static ByteProcessor skeletonize(ByteProcessor ip, boolean performEDM) {

    ByteProcessor skel = (ByteProcessor) ip.duplicate();
    if (!skel.isInvertedLut())
      skel.invertLut();

    if (performEDM) {
      ImageProcessor edm = skel.duplicate();
      skel.erode();
      skel.skeletonize();
      EDMSilent fast = new EDMSilent();
      fast.toEDM((ByteProcessor) edm);
      ByteBlitter bl = new ByteBlitter((ByteProcessor) edm);
      // The skeleton image is blitted onto the distance map in transparent mode, and the map is
      // returned instead of the plain skeleton.
      bl.copyBits(skel, 0, 0, Blitter.COPY_TRANSPARENT);

      return (ByteProcessor) edm;
    } else {
      skel.erode();
      skel.skeletonize();
    }

    return skel;
  }

  /**
   * Maps upscaled coordinates back: divide by r, then add the offset plus half a pixel. Example: x
   * = 10, r = 4, offx = 2 gives 2.5 + 2.5 = 5.0.
   */
  public static DoublePolygon rescalePolygon(DoublePolygon dp, int offx, int offy, double r) {
    DoublePolygon s = new DoublePolygon(DoublePolygon.POLYLINE);
    if (dp.npoints > 0) {
      for (int i = 0; i < dp.npoints; i++)
        s.addPoint(dp.xpoints[i] / r + (offx + .5), dp.ypoints[i] / r + (offy + .5));
    }
    return s;
  }

  /**
   * Padding and coordinates are multiplied by cal, so padding is in unscaled pixels.
   */
  public static ByteProcessor getRoiMask(Roi roi, int padding, int cal) {
    Roi r = getBoundarySp(roi, cal);
    ByteProcessor mask = new ByteProcessor(r.getBounds().width + 2 * padding * cal, r.getBounds().height + 2 * padding * cal);
    // The polygon is moved to the scaled padding. Example: padding 10 and cal 4 leave a 40-pixel
    // margin.
    r.setLocation(padding * cal, padding * cal);
    mask.setValue(255.0);
    mask.fill(r);
    mask.invertLut();
    return mask;
  }

  /**
   * Pads the ROI's own mask without scaling it or inverting the LUT.
   */
  public static ByteProcessor getRoiMask2(Roi roi, int padding) {
    ImageProcessor ip = roi.getMask();
    ByteProcessor mask = new ByteProcessor(ip.getWidth() + 2 * padding, ip.getHeight() + 2 * padding);
    mask.copyBits(ip, padding, padding, Blitter.ADD);
    return mask;
  }

  /**
   * Pads first, then upscales by nearest neighbour, so the margin ends up as padding times cal.
   */
  public static ByteProcessor getRoiMask(ImageProcessor ip, int padding, int cal) {
    ByteProcessor mask = new ByteProcessor(ip.getWidth() + 2 * padding, ip.getHeight() + 2 * padding);
    mask.copyBits(ip, padding, padding, Blitter.ADD);
    mask.setInterpolate(false);
    mask = (ByteProcessor) mask.resize(mask.getWidth() * cal, mask.getHeight() * cal);
    return mask;
  }

  /**
   * Each vertex is multiplied by cal about the origin, with no translation.
   */
  public static Roi getBoundarySp(Roi roi, double cal) {
    DoublePolygon dp = new DoublePolygon(roi);
    FloatPolygon fp = new FloatPolygon();
    for (int i = 0; i < dp.npoints; i++)
      fp.addPoint((float) (dp.xpoints[i] * cal), (float) (dp.ypoints[i] * cal));
    return new PolygonRoi(fp, Roi.POLYGON);
  }

  /**
   * Returns a typed array, so callers iterate over a snapshot of the list.
   */
  public Axis[] toArray() {
    return toArray(new Axis[0]);
  }

  /**
   * Only defined for a single axis; otherwise returns null.
   */
  public IntensityValue[] getIntensityValues() {
    if (size() == 1) {
      Axis a = get(0);
      if (a != null)
        return a.getIntensityValues();
    }
    return null;
  }
}
