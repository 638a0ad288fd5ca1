/*
 * Detects local intensity maxima as Maxima particles and keeps them per position in a particle
 * list. In get, a mask that carries a binary mask processor turns each of its contours into one
 * maximum, placed at the centroid or kept as the full contour. Otherwise, if there is an image and
 * a positive tolerance, getMaxima finds peaks on a copy of the image, and each peak may be grown
 * into an area, with overlapping areas split by getSegmentation. If neither holds, the result is
 * empty. Both paths then go through optional overlap removal and sub-pixel fitting.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;

import org.apache.commons.lang3.SerializationUtils;

public class ListOfMaxima extends ListOfParticle {
	
	public ListOfMaxima() {
		this(null);
	}
	
	public ListOfMaxima(final Property prop) {
		super(prop);
	}
	
	@Override
	public String getTitle() {
		return "Maxima";
	}
	
	
	@Override
	public void put(final int position, final ArrayList<Particle> parts) {

		// Every particle is stored as a Maxima, wrapping any other kind, because updateBoundary
		// and getSubPixelResolution cast entries to Maxima.
		for (final Particle p : parts)
			this.put(position, p instanceof Maxima ? p : new Maxima(p));
	}
	
	
	public static ArrayList<Particle> get(final ImMask mask, final Particle bounds, final Parameter parameters) {
		return get(mask, bounds.getChannel(), bounds.getPosition(), parameters, bounds);
	}
	
	public static ArrayList<Particle> get(final ImMask mask,	final int channel, final int position, final Parameter parameters) {
		return get(mask, channel, position, parameters, null);
	}
	
	public static ArrayList<Particle> get(final ImMask mask, final int channel,
			final int position, final Parameter parameters, final Particle parentPart) {
		
		ImageProcessor ip = mask.getProcessor();
		// Working on a copy lets the later invert and filter steps run without changing the mask's
		// own processor.
		ip = ip != null ? ip.duplicate() : null;
		final ImageProcessor maskProcessor = mask.getMaskProcessor();
		
		final ShapeFilter sf = parameters.getShape();
		// Mode 0 yields bare points; mode 1 or higher gives each maximum an area, which turns on
		// background, boundary growth, segmentation and overlap removal.
		final boolean extendedProperty = sf.modeDetection >= 1;
		ArrayList<Particle> detectedParticles = new ArrayList<Particle>();

		// Mean and standard deviation come from the raw copy, before any inversion or filtering,
		// and feed setIntensity(ip, stats) below.
		final ImageStatistics stats = ip != null ? ImageStatistics.getStatistics(ip, ImageStatistics.MEAN | ImageStatistics.STD_DEV, null) : null;

		if (maskProcessor != null) {
			
			maskProcessor.setRoi(mask.activeRoi);
			// Contours inside activeRoi are shifted by deltaX/deltaY and scaled back into
			// full-image coordinates.
			final ContourRoi[] rois = ListOfRoi.translate(ListOfRoi.getContourRoi(maskProcessor, false, false), mask.deltaX, mask.deltaY, mask.scale, position);
			
			Maxima p;
			for (final ContourRoi roi : rois) {

				if (extendedProperty) {
					p = new Maxima("m", new Contour(roi, position, parameters.calibration), parameters);
					p.setPosition(mask.slice, mask.frame);
					p.setChannel(channel);

					if (ip != null)
						p.setIntensity(ip);
				} else {
					
					// In point mode the maximum sits at the contour centroid, and its intensity is
					// read at the truncated centroid pixel.
					final DoublePolygon pol = new DoublePolygon(roi);
					final FloatPoint centroid = pol.getCentroid();
					
					p = new Maxima("m", centroid.x, centroid.y, position, parameters.calibration, parameters);
					p.setPosition(mask.slice, mask.frame);
					p.setChannel(channel);
					if (ip != null)
						p.setIntensity((int)ip.getPixelValue((int)centroid.x, (int)centroid.y));

				}
								
				detectedParticles.add(p);
				
				// Escape aborts with null, not a partial list, so callers must handle a null
				// result.
				if (MJ.escapePressed())
					return null;
			}
			
		} else if (ip != null && sf.tolerance > 0) {
			// The peak search looks for bright points, so an image with a light background is
			// inverted first.
			if (!ImProcessor.isDarkBackground(ip, parameters))
				ip.invert();
			
			if (sf.isImageFilterActive())
				ip = applyImageFilter(ip, sf.imageFilterType, sf.imageFilterSize, false);
			
			
			ip.setRoi(mask.activeRoi);
			
			final Polygon polygon = getMaxima(ip, sf.tolerance, sf.excludeOnEdges);
			ip.setRoi((Roi)null);
			
			int nMaxima = polygon.npoints;

			// Only the first cutOff points are kept: for example, 250 points with cutOff 200 keeps
			// indices 0 to 199 and warns once.
			if (nMaxima > sf.cutOff) {
				MJ.showWarning("Cut-off ("+sf.cutOff+") has been reached for position "+(position+1));
				nMaxima = sf.cutOff;
			}

			// Background statistics are computed only when maximaMaxArea exceeds the image's pixel
			// count (512x512 gives 262144); otherwise updateBoundary receives null.
			final Signal background = extendedProperty && sf.maximaMaxArea > ip.getWidth() * ip.getHeight() ? 
					ImStatistics.getBackgroundStatistics(ip, true, "Triangle") : null;  
			

			Maxima maximum;
			for (int i = 0; i < nMaxima; i++) {

				// The 0.5 puts the point at the pixel centre, and deltaX/deltaY move it into image
				// coordinates, while the intensity below is read at the uncorrected polygon pixel
				// of ip.
				maximum = new Maxima("m", mask.deltaX + polygon.xpoints[i] + 0.5, mask.deltaY + polygon.ypoints[i] + 0.5, position, parameters.calibration, parameters);
				maximum.setPosition(mask.slice, mask.frame);
				maximum.setChannel(channel);
				maximum.setIntensity((int)ip.getPixelValue(polygon.xpoints[i], polygon.ypoints[i]));
				maximum.setCategory(0, parameters.getShapes());

				if (extendedProperty) {
					maximum.updateBoundary(ip, sf.modeArea, sf.maximaMaxArea,
							sf.maximaZscore, background, true);
					maximum.setIntensity(ip, stats);
					maximum.setCategory(0, parameters.getShapes());
				}

				detectedParticles.add(maximum);

				if (MJ.escapePressed()) return null;
			}
			
			// The mask is set from the unsegmented maxima, before getSegmentation reshapes their
			// boundaries.
			mask.setMask(detectedParticles);

			if (extendedProperty &&  sf.maximaSegmentation)
				detectedParticles = getSegmentation(detectedParticles, ip, position, sf.modeArea, parameters);
		}
		
		// Overlap removal and sub-pixel fitting act on the result of either path; in the tolerance
		// path, fitting sees the inverted or filtered ip.
		final ArrayList<Particle> filteredParticles = extendedProperty && sf.maximaOverlapping
				? removeOverlapping(detectedParticles, sf.maximaOverlappingProperty) : detectedParticles;
		
		return ip != null && sf.maximaFit ? getSubPixelResolution(filteredParticles, ip, sf) : filteredParticles;
	}
	
	
	public static Polygon getMaxima(final ImageProcessor ip,
			final double stringency, final boolean excludeOnEdges) {
		
		final Rectangle r = ip.getRoi();
		// With an ROI smaller than the image, the search runs on a crop and the points are shifted back by r.x and
		// r.y into full-image coordinates.
		if (r != null && (r.x > 0 || r.y > 0 || r.width < ip.getWidth() || r.height < ip.getHeight())) {
			final ImageProcessor ip2 = ip.crop();
			final Polygon polygon = new MaximaFinder().getMaxima(ip2, stringency, excludeOnEdges);
			for (int i = 0; i < polygon.npoints; i++) {
				polygon.xpoints[i] = polygon.xpoints[i]+r.x;
				polygon.ypoints[i] = polygon.ypoints[i]+r.y;
			}
			return polygon;
			
		} else {
			// The search runs on a copy, so the caller's processor and ROI are left as they were.
			final ImageProcessor clonedProcessor = ip.duplicate();
			return new MaximaFinder().getMaxima(clonedProcessor, stringency, excludeOnEdges);
		}
	}
	
	/**
	 * Grows or recomputes the boundary of each particle stored at the given position.
	 */
	public void updateBoundary(final int position, final ImageProcessor ip,
			final int modeArea, final double maxArea, final double threshold,
			final Statistics threshold2, final boolean enlarge) {

		final Particle[] maxima = this.toArray(position);

		for (final Particle p : maxima)
			((Maxima)p).updateBoundary(ip, modeArea, maxArea, threshold, threshold2, enlarge);
	}
	
	/**
	 * For each unsegmented particle, gathers the other particles it overlaps, crops their padded
	 * union box, and cuts the summed mask along the zone boundaries from MaximaFinder. Each
	 * particle then takes the resulting contour that holds its centre. The list is changed in
	 * place and returned, and is left as is when ip is null.
	 */
	public static ArrayList<Particle> getSegmentation(final ArrayList<Particle> parts, final ImageProcessor ip, final int position, final int modeArea, final Parameter parameters) {
		
		if (ip != null) {
			final ShapeFilter sf = parameters.getShape();
			final ImageProcessor ip2 = ip.duplicate();
			
			for (final Particle p : parts) {

				if (p == null || p.isSegmented())
					continue;

				final ArrayList<Particle> overlapping = new ArrayList<Particle>();

				for (final Particle p1 : parts)
					if (!p.equals(p1) && p1 != null && !p1.isSegmented() && p.overlaps(p1)) {
						overlapping.add(p1);
					}
				
				if (overlapping.size() > 0) {
					overlapping.add(p);
					
					// Union box plus padding: with bounds spanning x 10..20 and 15..30, x0=8 and
					// x1=32, so the crop is 24 pixels wide.
					int pad = 2;
					int x0 = ip2.getWidth(), x1 = 0, y0 = ip2.getHeight(), y1 = 0;

					for (final Particle r : overlapping) {
						Rectangle b = r.getBounds();
						x0 = Math.min(b.x, x0);
						x1 = Math.max(b.x + b.width, x1);
						y0 = Math.min(b.y, y0);
						y1 = Math.max(b.y + b.height, y1);
					}
					
					x0-=pad;
					x1+=pad;
					y0-=pad;
					y1+=pad;
					
					ip2.setRoi(x0, y0, x1-x0, y1-y0);
					final ImageProcessor ip3 = ip2.crop();
					
					// create a particle mask with all maxima
					final int w = ip3.getWidth(), h = ip3.getHeight();
					ByteProcessor mask = new ByteProcessor(w, h);
					
					for (final Particle r : overlapping) {
						Rectangle b = r.getBounds();
						// ADD sums the particle masks, so pixels where masks overlap stack up
						// instead of one mask overwriting another.
						mask.copyBits(r.getMask(), b.x - x0, b.y - y0, Blitter.ADD);
					}
					
					// f is the upsampling factor: a thickness of 0.5 gives f=2, doubling both
					// images so the skeleton boundary is thin relative to the particles; any
					// thickness from about 0.67 upward gives f<=1 and no resizing.
					final int f = (int) Math.round(1d/sf.maximaSegmentationThickness);
					
					// split into zones of influence of each maxima (output type 2: segmented)
					final ByteProcessor boundaries = new MaximaFinder().findMaxima(ip3, sf.tolerance,
							ImageProcessor.NO_THRESHOLD, MaximaFinder.SEGMENTED, true, false);
					
					// With no boundary image, an empty one is used, so the mask is left uncut.
					ByteProcessor mask0 = boundaries != null ? (ByteProcessor) boundaries.duplicate() : new ByteProcessor(w, h);
					
					if (f > 1){
						// Nearest-neighbour resizing keeps the boundary image binary.
						mask0.setInterpolationMethod(ImageProcessor.NONE);
						mask0 = (ByteProcessor) mask0.resize(w * f, h * f, false);  
						mask = (ByteProcessor) mask.resize(w * f, h * f, false);  
					} 
					
					mask0.skeletonize(); // skeletonize to have 1 pixel boundaries (hopefully)
					
					ImProcessor.fillHoles(mask, 255, 0);
					// cut the mask along the boundaries
					mask.copyBits(mask0, 0, 0, Blitter.XOR);


					// Contours are shifted by x0/y0 and scaled by f back into image coordinates.
					ContourRoi[] results = ListOfRoi.translate(ListOfRoi.getContourRoi(mask, false, false), x0, y0, f, position);
					
					for (final Particle r : overlapping)
						for (int i = 0; i < results.length; i++) {
							// Each contour goes to at most one particle: a claimed contour is
							// nulled so later particles cannot take it.
							if (results[i] != null && new DoublePolygon(results[i]).contains(r.getX(),	r.getY())) {
								
								r.updateBoundary(new DoublePolygon(results[i]), modeArea);
								results[i] = null;
								break;
							} else
								r.setSegmented(true);
						}
				}
			}
		}
		
		return parts;
	}
	
	
	/**
	 * Fits each non-null maximum in place with the filter's fit settings and returns the same
	 * list.
	 */
	public static ArrayList<Particle> getSubPixelResolution(final ArrayList<Particle> parts, final ImageProcessor ip, final ShapeFilter sf) {
		for (final Particle p : parts)
			if (p != null)
				((Maxima)p).setSubPixelResolution(ip, sf.maximaFitMethod, sf.maximaFitIteration, sf.maximaFitRadius, sf.maximaFitThreshold);
		return parts;
	}
	
	

	@Override
	public ListOfMaxima newList() {
		return new ListOfMaxima();
	}

	@Override
	public ParameterPanel newParameterPanel(final ParentPanel parent) {
		return new MaximaPanel(parent, this.parameters.association.isDisplayed());
	}

	@Override
	public Particle newParticle(final double x, final double y,	final int position) {
		// Names are "m" followed by the list's running increment.
		return new Maxima("m" + this.getIncrement(), x, y, position, getCalibration(), getParameters());
	}

	@Override
	public Particle newParticle(final Roi roi, final int slice) {
		return new Maxima("m" + this.getIncrement(), roi, slice, getCalibration(), getParameters());
	}

	@Override
	public ListOfMaxima duplicate() {
		// The copy is deep, made through Java serialization, so every field reachable from the
		// list must be serializable.
		return SerializationUtils.clone(this);
	}

}
