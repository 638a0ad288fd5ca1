/*
 * Computes motion descriptors for one tracked particle at one frame of its track, and builds
 * ImageJ overlays that draw them. The constructor does all the work. It reads the trajectory
 * coordinate at this point's offset from the track start and derives distances, velocity vectors,
 * acceleration, turning angle, curvature and change of orientation. It stores these in a Property
 * bag that it also registers in the particle's timeProperties under the track id. Later calls only
 * read these fields, apart from the parent, phase and colour setters. getTrajectoryOverlay and
 * setToTrajectory append this point's curve to a polyline that the caller passes along successive
 * points.
 */
package iu.ducret.MicrobeJ;

import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

public class TimePoint implements Serializable
{
  /**
   * Shared coordinate array of the whole track; it is indexed by index, not by frame position.
   */
  private Coordinate[] trajectory;
  /**
   * When non-null, the start mark in getTrajectoryOverlay is drawn as a square instead of a
   * circle.
   */
  private TimeParticle previousTimeParticle;
  /**
   * Offset into trajectory, equal to position minus the track's start frame.
   */
  private int index;
  public int position;
  public Particle particle;
  private TimeParticle parent, phase;
  private Parameter parameters;
  public Property properties;
  public PositionValue pFrame;
  public TimePositionValue pTime;
  public TimeDistanceValue pDistance, pVelocity, pOrientation;
  public Coordinate vVelocity, vVelocityLast, vVelocityNext, vAcceleration, centerCurvature, center;
  public ArrayList<Flag> flags;
  public double x, xAbs, y, yAbs;
  public DoublePolygon curve;
  public float velocity, velocityFiltered, velocityLast, velocityNext, velocityDirection;
  public float acceleration, accelerationDirection;
  public float curvatureRadius;
  public float distFromOrigin, dist, distFiltered, distFiltered2, direction, distLast, distNext, distSigned, changeDirection;
  public int typeDisplacement, typeDisplacementMSD;
  public float angle, teta, tetaFiltered, tetaFiltered2, tetaFromOrigin, tetaFilteredFromOrigin, revolution, distCenter;
  public boolean clockWise;
  public float orientation;
  /**
   * Frame step used for velocity, angle and curvature; 1 means the immediately preceding and
   * following points.
   */
  int delta = 1;
  public Color colorTrajectory;
  /**
   * The constructor's switch handles modes 1 and 2 and treats any other value as the default
   * single-point curve.
   */
  public static final String[] TRAJECTORY_MODE = {"default", "Linear", "Bezier"};
  public static final String[] MARK_SIZE_NAME = new String[] {"none", "Tiny", "Small", "Medium", "Large", "Extra Large"};
  /**
   * Indexed by parameters.tracking.markSize, parallel to MARK_SIZE_NAME; a size of 0 draws no
   * start mark.
   */
  public static final double[] MARK_SIZE = new double[] {0, 0.5, 1, 2, 3, 5};

  public TimePoint(int position, TimeParticle timeParticle, Parameter parameters)
  {
    // Builds the point for a track that does not continue a previous one.
    this(position, timeParticle, null, parameters);
  }
  
  /**
   * Precondition: position must lie inside the track so that trajectory[index] exists, otherwise
   * the array access throws.
   */
  public TimePoint(int position, TimeParticle timeParticle, TimeParticle previousTimeParticle, Parameter parameters)
  {
    ImCalibration calibration = parameters.getCalibration();
    this.position = position;
    parent = timeParticle;
    particle = timeParticle.get(position);
    trajectory = timeParticle.trajectory;
    index = position - timeParticle.start;
    this.parameters = parameters;
    this.previousTimeParticle = previousTimeParticle;
    properties = new TextValue(timeParticle.name);
    
    x = calibration.getX(trajectory[index].xAbs);
    y = calibration.getX(trajectory[index].yAbs);
    xAbs = trajectory[index].xAbs;
    yAbs = trajectory[index].yAbs;
    // Starts as an empty polyline; the trajectory mode decides which points it receives.
    curve = new DoublePolygon(PolygonRoi.POLYLINE);
    
    switch (parameters.tracking.trajectoryMode)
    {
      // Mode 1 follows the first skeleton axis of the particle between the previous and current
      // positions; at the first point, or without a skeleton, it falls back to the single current
      // point.
      case 1:
        Axis axis = trajectory[index].parent != null && trajectory[index].parent.skeleton != null ? trajectory[index].parent.skeleton.getFirst() : null;
        if (index > 0 && axis != null && axis.get() != null)
          curve = axis.get().sub(trajectory[index-1].xAbs, trajectory[index-1].yAbs, trajectory[index].xAbs, trajectory[index].yAbs);
        else
          curve.addPoint(xAbs, yAbs);
        break;
      // Mode 2 leaves curve without points, so this point adds nothing to a trajectory polyline.
      case 2:
        break;
      default:
        curve.addPoint(xAbs, yAbs);
        break;
    }
    
    // Shares the flag list of the parent track's point at the same frame, so flags set on either
    // are seen by both.
    if (timeParticle.parent != null && timeParticle.parent.aTimePoint != null)
    {
      int relative = this.position - timeParticle.parent.start;
      if (relative >= 0 && relative < timeParticle.parent.aTimePoint.length)
        flags = timeParticle.parent.aTimePoint[this.position - timeParticle.parent.start].flags;
    }
    // Guarantees a non-null list, which getFlagOverlay relies on when it calls size().
    flags = flags != null ? flags : new ArrayList<>();
    
    // Straight-line distance from the first point of the track, not the path length.
    distFromOrigin = (float) calibration.getDistance(trajectory[0].getDist(trajectory[index]));
    // NaN at the first and last points, because getAngle rejects an index outside the array.
    angle = (float) getAngle(index, delta);
    // dist and distLast are both the step from the previous point; at index 0 getDist returns NaN.
    dist = distLast = (float) calibration.getDistance(getDist(index, -1));
    distNext = (float) calibration.getDistance(getDist(index, +1));
    colorTrajectory = parameters.tracking.colorTrajectory;
    
    vVelocity = getVectorVelocity(index, delta);
    velocity = (float) calibration.getVelocity(vVelocity.getDist());
    velocityDirection = (float) vVelocity.getSignedAngle();
    vVelocityLast = getVectorVelocity(index - 1, delta);
    velocityLast = (float) calibration.getVelocity(vVelocityLast.getDist());
    vVelocityNext = getVectorVelocity(index + 1, delta);
    velocityNext = (float) calibration.getVelocity(vVelocityNext.getDist());
    // Compares headings by absolute value, so a move from +30 to -30 degrees counts as no change.
    changeDirection = (float) Math.abs(Math.abs(velocityDirection) - Math.abs(vVelocityLast.getSignedAngle())); 
    
    // Central difference of the neighbouring speeds; for example, velocityLast 2 and velocityNext
    // 6 give 2.
    acceleration = (velocityNext - velocityLast) / 2;
    vAcceleration = vVelocityNext.substract(vVelocityLast);
    accelerationDirection = (float) vAcceleration.getSignedAngle();
    
    // The curvature centre is set only when both neighbours exist. Otherwise it stays null, which
    // reports curvature as NaN and hides the velocity and acceleration vectors in getOverlay.
    if (index - delta >= 0 && index + delta < trajectory.length)
    {
      FloatPoint c = DoublePolygon.getCurvatureCenter(trajectory[index - delta].x, trajectory[index - delta].y, trajectory[index].x, trajectory[index].y, trajectory[index + delta].x, trajectory[index + delta].y);
      centerCurvature = new Coordinate(c.x, c.y);
      curvatureRadius = (float) DoublePolygon.getCurvatureRadius(trajectory[index - delta].x, trajectory[index - delta].y, trajectory[index].x, trajectory[index].y, trajectory[index + delta].x, trajectory[index + delta].y);
    }
    
    properties.set("name", timeParticle.name);

    if (parameters.tracking.motionDescriptors)
    {
      pDistance = new TimeDistanceValue(dist);
      pDistance.setFromOrigin(distFromOrigin);
      pVelocity = new TimeDistanceValue(velocity);
      properties.set("distance", pDistance);
      properties.set("velocity", pVelocity);
      properties.setNotNaN("acceleration", acceleration);
      properties.setNotNaN("angle", angle);
      // NaN without a centre, 0 for a non-positive radius, otherwise the reciprocal of the
      // calibrated radius; a radius of 4 gives 0.25.
      properties.setNotNaN("curvature", centerCurvature == null ? Double.NaN : curvatureRadius > 0 ? 1/calibration.getDistance(curvatureRadius) : 0);
      properties.setNotNaN("direction", Math.abs(changeDirection));
    }
    
    pFrame = new PositionValue(this.position);
    pFrame.setRelative(index);
    properties.set("frame", pFrame);

    // Holds both the absolute time of the frame and the time elapsed since the track start.
    pTime = new TimePositionValue((float) calibration.getTime(this.position), (float) calibration.getTime(index));
    properties.set("time", pTime);
    properties.set("first", this.position == timeParticle.start);
    properties.set("last", this.position == timeParticle.end);

    // Nothing in this class computes these fields, so they stay NaN unless set elsewhere.
    teta = tetaFromOrigin = revolution = distCenter = Float.NaN;

    // In polarity mode 2, the poles and sides are flipped when the step exceeds the tolerance and
    // the previous position has a non-negative x in the particle's relative frame.
    if (parameters.tracking.timePolarityMode == 2)
    {
        particle.setPolarityStatus(2);
        if (index > 0)
          if (dist > parameters.tracking.timePolarityTolerance && particle.getRelativePosition(trajectory[index - 1].xAbs, trajectory[index - 1].yAbs).norm.x >= 0)
          {
            particle.flipPoles();
            particle.flipSides();
          }
    }
    
    // Direction is reset at every point, so the toggle below and distSigned reflect only the step
    // from the previous frame.
    parent.direction = true;
    if (index > 0 && this.position > 0)
    {
      Particle p = timeParticle.get(this.position - 1);
      if (p != null)
      {
        // For Bacteria, polarity is copied from the previous frame unless mode 2 already set it.
        // The direction flips when the current position lies on the negative x side of the
        // previous particle.
        if (this.particle instanceof Bacteria)
        {
          if (parameters.tracking.timePolarityMode != 2)
          {
            if (!this.particle.isPolarityDetermined())
              this.particle.setPolarity(p);
          }
          if (p.getRelativePosition(xAbs, yAbs).norm.x < 0)
            timeParticle.direction = !timeParticle.direction;
        }
        
        double pa = p.getOrientation();
        double c = this.particle.getOrientation();
        // Wraps the difference into [-180, 180]; for example, 350 to 10 gives -340, which becomes
        // +20.
        double delta = c - pa;
        
        if (delta > 180)
          orientation = (float) (delta - 360);
        else if (delta < -180)
          orientation = (float) (delta + 360);
        else
          orientation = (float) delta;
      }
    }
    else
      orientation = 0;
    
    pOrientation = new TimeDistanceValue(orientation);
    properties.set("orientation", pOrientation);

    distSigned = timeParticle.direction ? dist : -dist;
    // getProperty reads from this same map with parent.id.
    this.particle.timeProperties.put(timeParticle.id, properties);
  }

  public TimeParticle getParent()
  {
    return parent;
  }

  public void setParent(TimeParticle timeParticle)
  {
    parent = timeParticle;
  }

  public TimeParticle getPhase() 
  {
    // Falls back to the owning track when no phase was assigned.
    return phase != null? phase : parent;
  }

  public void setPhase(TimeParticle timeParticle) 
  {
    phase = timeParticle;
  }
  
  public Property getProperty()
  {
    return particle.timeProperties.get(parent.id);
  }

  public int getPosition()
  {
    return position;
  }
  
  public int getChannel()
  {
    // Returning -1 makes the +1 used for overlay positions yield 0.
    return -1;
  }
  
  public int getSlice()
  {
    return particle != null ? particle.getSlice() : 0;
  }
  
  public int getFrame()
  {
    return particle != null ? particle.getFrame() : 0;
  }
  
  public Coordinate getCoordinate()
  {
    // Returns null when index lies past the end of the trajectory.
    return trajectory != null && index < trajectory.length ? trajectory[index] : null;
  }

  public double getChangeOfDirection(TimePoint timePoint)
  {
    if (timePoint != null)  
      return Math.abs(Math.abs(velocityDirection) - Math.abs(timePoint.velocityDirection));
    else 
      return Double.NaN;        
  }

  /**
   * Out-of-range i yields a default Coordinate. The window is clipped at the track ends to i
   * itself, so the span r - l shrinks from 2*delta to delta at either end.
   */
  public final Coordinate getVectorVelocity(int i, int delta)
  {
    if (i < 0 || i >= trajectory.length)
      return new Coordinate();
    
    int l = i - delta >= 0 ? i - delta : i;
    int r = i + delta < trajectory.length ? i + delta : i;
    return trajectory[l].getCenter(trajectory[r], 1.0/(r - l)).substract(trajectory[l]);
  }

  public final double getAngle(int i, int delta)
  {
    return getAngle(i - delta, i, i + delta);
  }
  
  /**
   * NaN unless all three indices fall inside the trajectory.
   */
  public final double getAngle(int i_l, int i_t, int i_r)
  {
    if (i_l < 0 || i_t < 0 || i_r < 0 || i_l >= trajectory.length || i_t >= trajectory.length || i_r >= trajectory.length)
      return Double.NaN;
    return trajectory[i_l].getAngle(trajectory[i_t], trajectory[i_r]);
  }  

  /**
   * Angle between the other point's incoming step and this point's outgoing step; NaN when either
   * step is missing.
   */
  public double getAngle(TimePoint timePoint)
  {
    return  (timePoint != null && timePoint.index > 0 && index < trajectory.length - 1) ? 
              Math.abs(Coordinate.getSignedAngle(timePoint.trajectory[timePoint.index - 1], timePoint.trajectory[timePoint.index], trajectory[index], trajectory[index + 1])) : 
              Double.NaN;
  }  
  
  /**
   * Path length along the track, summed segment by segment; i=5 with delta=-2 adds the segments
   * 3→4 and 4→5.
   */
  public final double getCumulatedDist(int i, int delta)
  {
    if (i < 0 || i + delta < 0 || i >= trajectory.length || i + delta >= trajectory.length)
      return Double.NaN;
    
    double d = 0;
    if (delta < 0)
    {
      for (int j = i + delta; j < i; j++)
        d += trajectory[j].getDist(trajectory[j + 1]);
    }
    else
    {
      for (int j = i; j < i + delta; j++)
        d += trajectory[j].getDist(trajectory[j + 1]);
    }
    return d;
  }

  /**
   * Straight chord between the two points, unlike getCumulatedDist.
   */
  public final double getDist(int i, int delta)
  {
    if (i < 0 || i + delta < 0 || i >= trajectory.length || i + delta >= trajectory.length)
      return Double.NaN;
    
    return trajectory[i].getDist(trajectory[i + delta]);
  }

  public double getDist(TimePoint timePoint)
  {
    return (getCoordinate() != null && timePoint != null && timePoint.getCoordinate() != null) ? getCoordinate().getDist(timePoint.getCoordinate()) : Double.NaN;
  }

  /**
   * Takes points index through index+length, scaled by zoom, and skips those beyond the track; a
   * negative length yields no points.
   */
  public final DoublePolygon getSubTrack(int length, double zoom)
  {
    DoublePolygon p = new DoublePolygon();
    for (int i = 0; i <= length; i++)
      if (index + i >= 0 && index + i < trajectory.length)
        p.addPoint(trajectory[index + i].x * zoom, trajectory[index + i].y * zoom);
    return p;
  }
  
  /**
   * Each ROI is drawn only when both its data exists and its display option is enabled.
   */
  public Overlay getOverlay()
  {
    Overlay o = new Overlay();

    if (vVelocity != null && parameters.tracking.vectorVelocity && centerCurvature != null)
      o.add(getVectorRoi(vVelocity, parameters.tracking.colorVectorVelocity));
    if (vAcceleration != null && parameters.tracking.vectorAcceleration && centerCurvature != null)
      o.add(getVectorRoi(vAcceleration, parameters.tracking.colorVectorAcceleration));
    if (centerCurvature != null && parameters.tracking.curvature)
    {
      // The bounding box of a circle with radius curvatureRadius around the centre.
      Roi r = new OvalRoi(centerCurvature.x - curvatureRadius, centerCurvature.y - curvatureRadius, 2 * curvatureRadius, 2 * curvatureRadius);
      r.setStrokeColor(parameters.tracking.colorCurvature);
      o.add(r);
    }
    if (center != null && parameters.tracking.linker)
      o.add(getLinkerRoi(true, parameters.tracking.colorLinker));

    if (parameters.tracking.label)
    {
      // The label uses the particle's properties for the parent track when a particle exists.
      Property p = particle != null ? particle.getProperties(parent) : properties;
      Roi r = Particle.getLabelRoi(p, parameters.tracking.textLabel, xAbs, yAbs, parameters.tracking.offsetLabel, parameters.tracking.fontLabel, parameters.tracking.colorLabel);
      o.add(r);
    }
    // ImageJ overlay positions are 1-based, hence the +1 on each index.
    ListOfRoi.setPosition(o, getChannel() + 1, getSlice() + 1, getFrame() + 1);
    return o;
  }

  public Overlay getFlagOverlay(Overlay overlay)
  {
    Overlay o = new Overlay();
    if (overlay != null)
      ListOfRoi.copyOverlay(o, overlay, getChannel() + 1, getSlice() + 1, getFrame() + 1);
    if (flags.size() > 0)
      Flag.setToOverlay(flags, o, xAbs, yAbs, getChannel(), getSlice(), getFrame());
    return o;
  }
  
  public Overlay getTrajectoryOverlay(DoublePolygon p)
  {
    Overlay o = new Overlay();
    double markSize = MARK_SIZE[parameters.tracking.markSize];
    if (markSize > 0)
    {
      double r = markSize / 2;
      // The start mark sits on the track's first point: a circle for a new track, a square for one
      // continuing a previous track.
      Roi roi = previousTimeParticle == null ? new OvalRoi(trajectory[0].xAbs - r, trajectory[0].yAbs - r, markSize, markSize) : new Roi(trajectory[0].xAbs - r, trajectory[0].yAbs - r, markSize, markSize);
      roi.setStrokeColor(colorTrajectory);
      o.add(roi);
    }
    // Appends to the caller's polygon, so reusing one polygon across successive points accumulates
    // the whole path; a line is drawn only once it has two points.
    p = p != null ? p : new DoublePolygon(PolygonRoi.POLYLINE);
    p.addPoint(curve);
    if (p.npoints > 1)
      o.add(p.getRoi("", colorTrajectory, 0));
    ListOfRoi.setPosition(o, getChannel() + 1, getSlice() + 1, getFrame() + 1);
    return o;
  }
  
  public void setToTrajectory(DoublePolygon p)
  {
    p.addPoint(curve);
  }

  public Roi getVectorRoi(Coordinate coordinate, Color color)
  {
    DoublePolygon p = new DoublePolygon(PolygonRoi.POLYLINE);
    
    p.addPoint(trajectory[index].xAbs, trajectory[index].yAbs);
    double x_v = trajectory[index].xAbs + coordinate.x,
           y_v = trajectory[index].yAbs + coordinate.y;
    p.addPoint(x_v, y_v);
    
    // arrow head: two barbs rotated by +/- t around the vector tip
    double k = 0.5 / p.getLength(true);
    double x_k = trajectory[index].xAbs * k + x_v * (1-k),
           y_k = trajectory[index].yAbs * k + y_v * (1-k);
    
    // Half-angle of the arrow head in radians.
    double t = 0.5;
    p.addPoint(Math.cos(t) * (x_k - x_v) - Math.sin(t) * (y_k - y_v) + x_v, 
               Math.sin(t) * (x_k - x_v) + Math.cos(t) * (y_k - y_v) + y_v);
    // Returning to the tip lets the second barb continue the same polyline.
    p.addPoint(x_v, y_v);
    p.addPoint(Math.cos(-t) * (x_k - x_v) - Math.sin(-t) * (y_k - y_v) + x_v, 
               Math.sin(-t) * (x_k - x_v) + Math.cos(-t) * (y_k - y_v) + y_v);
    
    return p.getRoi("", color, 0);
  }

  public void setTrajectoryColor(Color color)
  {
    colorTrajectory = color;
    // Also records the colour as a property, so it travels with the point's measurements.
    properties.set("color", color);
  }

  public Roi getLinkerRoi(boolean relative, Color color)
  {
    // Null when center was never set.
    return center != null ? getLinkerPolygon(relative, center.xAbs, center.yAbs, trajectory[index].xAbs, trajectory[index].yAbs).getRoi("", color, 0) : null;
  }

  /**
   * With relative set, a small X of arm 0.1 is drawn at the centre. Each arm returns to the centre
   * so the polyline stays continuous before the final segment to the point.
   */
  public static DoublePolygon getLinkerPolygon(boolean relative, double c_x, double c_y, double x, double y)
  {
    DoublePolygon p = new DoublePolygon(PolygonRoi.POLYLINE);
    double r = 0.1;
    
    p.addPoint(c_x, c_y);
    if (relative)
    {
      p.addPoint(c_x - r, c_y - r);
      p.addPoint(c_x, c_y);
      p.addPoint(c_x + r, c_y - r);
      p.addPoint(c_x, c_y);
      p.addPoint(c_x + r, c_y + r);
      p.addPoint(c_x, c_y);
      p.addPoint(c_x - r, c_y + r);
      p.addPoint(c_x, c_y);
    }
    p.addPoint(x, y);
    return p;
  }

  public boolean fit(Criteria criteria)
  {
    // Uses the owning track as the context object.
    return fit(criteria, parent);
  }

  public boolean fit(Criteria criteria, Object object)
  {
    // Without a particle, no criteria can match.
    if (particle != null)
      return particle.fit(criteria, object);
    else
      return false;
  }
}
