package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class Bacteria extends Particle {
	
	/**
	 * Constructs a Bacteria from the specified mode and particle,
	 * named after the particle.
	 * 
	 * @param mode     the mode
	 * @param particle the Particle
	 */
	public Bacteria(int mode, Particle particle) {
		// Name is "b" plus the particle's name minus its first character, e.g. "p12" gives "b12".
		// A null particle gives an empty name.
		this(mode, (particle != null ? "b" + particle.getName().substring(1) : ""), particle);
	}
	
	/**
	 * Constructs a Bacteria with the given name and Particle 
	 * from the specified mode, name, and particle values.
	 * 
	 * @param mode     the mode
	 * @param name     the name
	 * @param particle the Particle
	 */
	public Bacteria(int mode, String name, Particle particle) {
		super(mode, name, particle);
	}
	
	/**
	 * Constructs a Bacteria with the given name from the specified values 
	 * of name, roi, slice, calibration, and parameters.
	 * 
	 * @param mode       the mode
	 * @param name       the name
	 * @param roi        the Roi
	 * @param slice      the slice
	 * @param calibration  the ImCalibration
	 * @param parameters the Parameter
	 */
	public Bacteria(int mode, String name, Roi roi, int slice, ImCalibration calibration, Parameter parameters) {
		super(mode, name, roi, slice, calibration, parameters);
	}	
	
	/**
	 * Constructs a Bacteria with the given name from the specified  
	 * values of name, contour, and parameter.
	 * 
	 * @param mode      the mode
	 * @param name      the name
	 * @param contour   the Contour
	 * @param parameter the Parameter
	 */
	public Bacteria(int mode, String name, Contour contour, Parameter parameter) {
		super(mode, name, contour, parameter);
	}

	/**
	 * The new list carries this particle's mode.
	 */
	public ListOfBacteria newList() {
		return new ListOfBacteria(getMode());
	}

	@Override
	public Particle toParticle(Roi roi) {
		// The new Bacteria starts with an empty name. setPosition then copies both slice and frame
		// from this particle.
		Bacteria bacteria = new Bacteria(getMode(), "", roi, getPosition(), getCalibration(), getParameters());
		bacteria.setPosition(getSlice(), getFrame());
		return bacteria;
	}
	 
	@Override
	public ArrayList<Particle> get(ImMask mask, int morphologyIndex, int objectCount, Parameter parameters) {
		return ListOfBacteria.get(mask, morphologyIndex, objectCount, parameters);
	}
	
	@Override
	public ArrayList<Particle> get(ImMask mask, Parameter parameters) {
		return ListOfBacteria.get(mask, this, parameters);
	}
	
	/**
	 * Returns the polar particle counts per pole for the specified particle list.
	 * 
	 * @param list the list of particles
	 * @return the polar particle counts
	 */
	private int[] getNbPolarParticle(ArrayList<Particle> list) {
		int poles = getPoleCount();
		// At least two slots, so indices 0 and 1 are always valid even when the pole count is 0 or
		// 1.
		int[] count = new int[Math.max(2, poles)];
		
		// An empty list or a pole-less cell returns all zeros.
		if (list.size() > 0 && poles > 0) {
			for (Particle source : list) {
				if (source != null && source.getAssociationCount() > 0) {
					Association asso = source.getAssociation(this);
					
					// Only associations on pole 0 or 1 are counted; higher pole indices are
					// ignored.
					if (asso != null && asso.isPolar() && asso.indicePole >= 0 && asso.indicePole < 2)
						count[asso.indicePole]++;
				}
			}
		}
		
		return count;
	}
	
	/* (non-Javadoc)
	 * @see iu.ducret.MicrobeJ.Particle#getCategory(iu.ducret.MicrobeJ.ShapeFilter)
	 */
	public int getCategory(ShapeFilter shapeFilter) {
		// A null filter always gives category 1. Otherwise the result is 1 (in filter), the
		// feature category in modes 2 and 3, 2 when out of filter or on the edge but with area at
		// least twice the filter's minimum (e.g. min 1.5 and area 3.0), or 0 for small objects.
		if (shapeFilter != null) {
			// If object is on edge => Out of Filter
			if (!isOnEdge()) {
				// Object not on edge => In Filter, Maybe Out of Filter 
				switch (Math.min(mode, shapeFilter.mode)) {
					// The switch takes the lower of the two modes, but each branch also requires
					// this.mode >= shapeFilter.mode, so a particle in a lower mode than its filter
					// never passes.
					case 1:
						// Attributes of old mode
						if (!isStatus(3) &&
							(shapeFilter.attributesMax || 
							  // Morphological attributes Max & Min
							  (shapeFilter.area.contains(area) && shapeFilter.circularity.contains(circularity) && shapeFilter.solidity.contains(solidity)
							  // Morphological attributes Max & Min
							  && shapeFilter.width.contains(width) && shapeFilter.length.contains(length)
							  // Average intensity and Z score Max & Min
							  && (Double.isNaN(getIntensity()) || shapeFilter.intensity.contains(getIntensity()))
							  && (Double.isNaN(getZscore()) || shapeFilter.zscore.contains(getZscore()))
						  	 )
						   )
						   // Location Max & Min 
						   && (!shapeFilter.xActive || shapeFilter.x.contains(getCalibratedX())) &&
						   	  (!shapeFilter.xActive || shapeFilter.y.contains(getCalibratedY())) 
						   // Number of holes Max & Min 
						   && shapeFilter.nbHole.contains(getHolesCount()) && this.mode >= shapeFilter.mode) {
							// In Filter
							return 1;
						}
					// Falling out of the switch leads to the area fallback rather than returning 0
					// directly.
					break;
					case 2: case 3:
						// Scale min attributes of Default and Advanced modes
						if (!isStatus(3) &&
							(shapeFilter.attributesMax || 
							  // Morphological attributes Max
							  (shapeFilter.area.contains(area) && shapeFilter.length.contains(length)
							  // Average intensity and Z score Max & Min
							  && (Double.isNaN(getIntensity()) || shapeFilter.intensity.contains(getIntensity()))
							  && (Double.isNaN(getZscore()) || shapeFilter.zscore.contains(getZscore()))
							  // Morphological attributes Max & Min
							  && shapeFilter.solidity.contains(solidity) && shapeFilter.width.contains(width) && shapeFilter.widthRange.contains(getWidthStat())
							  // Scale attributes Max & Min
							  && shapeFilter.circularity.contains(circularity) && shapeFilter.curvature.contains(curvature) && shapeFilter.widthVariation.contains(getWidthVariation())
							  // Scale min attributes Max & Min
							  && shapeFilter.sinuosity.contains(sinuosity) && shapeFilter.angularity.contains(getAngularity()) && shapeFilter.angularityRange.contains(getAngularityStat()) && shapeFilter.angularityVariation.contains(getAngularityAmplitude())
							  )
							)

							// Scale min attributes of Advanced mode
							&& (shapeFilter.advancedAttributesMax || 
								// Location Max & Min 
							   (!shapeFilter.xActive || shapeFilter.x.contains(getCalibratedX())) &&
							   (!shapeFilter.xActive || shapeFilter.y.contains(getCalibratedY())) 
							)
							
							// Number of poles and holes Max & Min 
							&& shapeFilter.nbPole.contains(getPoleCount()) && shapeFilter.nbJunction.contains(getJunctionCount()) && shapeFilter.nbHole.contains(getHolesCount()) && this.mode >= shapeFilter.mode) {
							// In Filter
							return getFeatureCategory(shapeFilter);
						}
					break;
					// Covers every mode minimum other than 1 to 3. It has no status-3 check,
					// unlike cases 1 to 3.
					default:
						// Default morphological attributes of new mode
						if (shapeFilter.attributesMax || 
								// Morphological attributes Max & Min
								(shapeFilter.area.contains(area) && shapeFilter.circularity.contains(circularity) && shapeFilter.solidity.contains(solidity)
								// Intensity and Z score Max & Min
								&& (Double.isNaN(getIntensity()) || shapeFilter.intensity.contains(getIntensity()))
								&& (Double.isNaN(getZscore()) || shapeFilter.zscore.contains(getZscore()))
								
								// Location Max & Min 
								&& (!shapeFilter.xActive || shapeFilter.x.contains(getCalibratedX())) &&
								(!shapeFilter.xActive || shapeFilter.y.contains(getCalibratedY())) 
								
								// Number of holes Max & Min 
								&& shapeFilter.nbHole.contains(getHolesCount()) && this.mode >= shapeFilter.mode)
								) {
							// In Filter
							return 1;
						}
				}
			}
			
			// Object on edge or Out of Filter
			
			// Area 2x greater than min area threshold
			if (area >= shapeFilter.area.min * 2)
				return 2;
			
			// Small object
			return 0;
		}
		
		// Default morphological attributes of new mode without filter
		return 1;
	}
	
	/**
	 * Returns true if the boundary is accepted with the specified 
	 * boundary and parameters values.
	 * 
	 * @param boundary the Boundary
	 * @param params   the Parameter instance
	 * @return true if the boundary is accepted
	 */
	public static boolean isAccepted(Boundary boundary, Parameter params) {
		// Filters are tried in array order, and the first active one that accepts wins. Its index
		// becomes the boundary's morphology.
		ShapeFilter[] shapes = params.getShapes();
		
		for (int i = 0; i < shapes.length; i++) {
			if (shapes[i] != null && shapes[i].isActive()) {
				if (isAccepted(boundary, shapes[i])) {
					boundary.setCategory(1);
					boundary.setMorphology(i);
					return true;
				}
			}
		}
		
		// Category 0 is set when no active filter accepts, including when the array is empty.
		boundary.setCategory(0);
		return false;
	}
	
	/**
	 * Returns true if the specified boundary passes the specified 
	 * shape filter; a null boundary is accepted.
	 * 
	 * @param boundary the Boundary
	 * @param shapeFilter the ShapeFilter
	 * @return true if the boundary is accepted
	 */
	public static boolean isAccepted(Boundary boundary, ShapeFilter shapeFilter) {
		// A null boundary is accepted without any test.
		if (boundary != null) {
			// If object is on edge => Out of Filter
			if (boundary.isOnEdge()) {
				// Edge boundaries are rejected outright here, whereas getCategory can still rate
				// them 2 by area.
				return false;
			}
			
			// Object not on edge => In Filter, Maybe Out of Filter 
			int mode = boundary.getMode();
			
			switch (Math.min(mode, shapeFilter.mode)) {
				// Here attributesMax skips only the area and circularity tests. Solidity, width,
				// length, intensity, z-score and holes are still checked.
				case 1:
					// Attributes of old mode
					if (!boundary.isStatus(3) &&
						(shapeFilter.attributesMax || 
						  // Morphological attributes Max & Min
						  (shapeFilter.area.contains(boundary.getArea()) && shapeFilter.circularity.contains(boundary.getCircularity())))
						  	&& shapeFilter.solidity.contains(boundary.getSolidity())
						  	&& shapeFilter.width.contains(boundary.getWidth()) && shapeFilter.length.contains(boundary.getLength())
						   // Average intensity and Z score Max & Min
						   && (Double.isNaN(boundary.getIntensity()) || shapeFilter.intensity.contains(boundary.getIntensity()))
						   && (Double.isNaN(boundary.getZscore()) || shapeFilter.zscore.contains(boundary.getZscore()))
					   	  // Number of holes Max & Min 
					   	  && shapeFilter.nbHole.contains(boundary.getHolesCount()) && mode >= shapeFilter.mode) {
					   		// In Filter
					   		return true;
					}
				break;
				// Here attributesMax skips only the area and length tests; all other ranges still
				// apply.
				case 2: case 3:
					// Scale min attributes of Default and Advanced modes
					if (!boundary.isStatus(3) &&
						(shapeFilter.attributesMax || 
							(shapeFilter.area.contains(boundary.getArea()) && shapeFilter.length.contains(boundary.getLength())))
						 // Average intensity and Z score Max & Min
						 && (Double.isNaN(boundary.getIntensity()) || shapeFilter.intensity.contains(boundary.getIntensity()))
						 && (Double.isNaN(boundary.getZscore()) || shapeFilter.zscore.contains(boundary.getZscore()))
						 
						 // Morphological attributes Max & Min
						 && shapeFilter.solidity.contains(boundary.getSolidity())
						 && shapeFilter.width.contains(boundary.getWidth()) && shapeFilter.widthRange.contains(boundary.getWidthStat())
						 
						 // Scale attributes Max & Min
						 && shapeFilter.circularity.contains(boundary.getCircularity())
						 && shapeFilter.curvature.contains(boundary.getCurvature()) && shapeFilter.widthVariation.contains(boundary.getWidthVariation())
						 
						 // Scale min attributes Max & Min
						 && shapeFilter.sinuosity.contains(boundary.getSinuosity())
						 && shapeFilter.angularity.contains(boundary.getAngularity()) && shapeFilter.angularityRange.contains(boundary.getAngularityStat()) && shapeFilter.angularityVariation.contains(boundary.getAngularityAmplitude())
						 
						 // Number of poles and holes Max & Min 
						 && shapeFilter.nbPole.contains(boundary.getPoleCount()) && shapeFilter.nbJunction.contains(boundary.getJunctionCount()) && shapeFilter.nbHole.contains(boundary.getHolesCount()) && mode >= shapeFilter.mode) {
							// In Filter
							return true;
					}
				break;
				// NaN intensity or z-score passes in every branch, so unmeasured values never
				// reject.
				default:
					// Default morphological attributes of new mode
					if (shapeFilter.attributesMax || 
						// Morphological attributes Max & Min
						(shapeFilter.area.contains(boundary.getArea()) && shapeFilter.circularity.contains(boundary.getCircularity())
						&& shapeFilter.solidity.contains(boundary.getSolidity())
						// Intensity and Z score Max & Min
						&& (Double.isNaN(boundary.getIntensity()) || shapeFilter.intensity.contains(boundary.getIntensity()))
						&& (Double.isNaN(boundary.getZscore()) || shapeFilter.zscore.contains(boundary.getZscore()))
					   	// Number of holes Max & Min 
					   	&& shapeFilter.nbHole.contains(boundary.getHolesCount()) && mode >= shapeFilter.mode)
						) {
					   		// In Filter
					   		return true;
					}
			}
			
			// Object not on edge and out of Filter
			return false;
		}
		
		return true;
	}
	
	@Override
	public AssociationPropertyValue getAssociationProperties(ArrayList<Particle> targetList) {
		
		AssociationPropertyValue localProp = super.getAssociationProperties(targetList);	
		ArrayList<Association> asso = toAssociations(targetList);
		// Localisation types are counted from the shared associations before the per-pole tallies.
		LocalizationTypeCountValue type = Association.getLocalisationTypeCount(asso);
		localProp.setType(type);
			
		int poles = getPoleCount();
		// Sized to at least two, so pole indices 0 and 1 are always addressable.
		int count[] = new int[Math.max(2, poles)];
		int longi[] = new int[Math.max(2, poles)];
		int[] lat = new int[2];
		
		if (targetList.size() > 0 && poles > 0) {
			for (Particle source : targetList) {
				if (source != null && source.getAssociationCount() > 0) {
					Association assoSource = source.getAssociation(this);
					
					if (assoSource != null) {
						// count holds only polar associations per pole, while longi holds every
						// association on pole 0 or 1, polar or not.
						if (assoSource.indicePole >= 0 && assoSource.indicePole < 2) {
							if (assoSource.isPolar()) {
								count[assoSource.indicePole]++;
							}
							longi[assoSource.indicePole]++;
						}
						if (assoSource.indiceSide >= 0 && assoSource.indiceSide < 2) {
							lat[assoSource.indiceSide]++;
						}
					}
				}
			}
		}
		
		// Keys "pole", "side" and "half" label these counts in the returned property set.
		localProp.set("pole", new SectionCountValue("pole",count,"polar"));
		localProp.set("side", new SectionCountValue("side",lat,"lateral"));
		localProp.set("half", new SectionCountValue("half",longi,"longitudinal"));
		
		return localProp;
	}
	
	@Override
	public void setMorphology(int morphologyIndex) {
		super.setMorphology(morphologyIndex);
		ShapeFilter filterType = getShapeFilters(morphologyIndex);
		// The particle's mode follows the chosen filter's mode. A null filter leaves the mode
		// unchanged.
		if (filterType != null) setMode(filterType.mode);
	}
	
	/**
	 * Returns the statistics test label of the specified option index.
	 * 
	 * @param index the option index
	 * @return the statistics test label of the option
	 */
	public static String getTestLabel(int index) {
		// Index 0 gives the shortest label set and index 1 the intermediate one. Any other index,
		// negative included, gives the full set.
		switch (index) {
			case 0: return "'Area: SHAPE.area';'Circularity: SHAPE.circularity';'Intensity: INTENSITY [ZSCORE]'";
			case 1: return "'Area: SHAPE.area';'Length: SHAPE.length';'Width: SHAPE.width';'Circularity: SHAPE.circularity';'Solidity: SHAPE.solidity';'Intensity: INTENSITY [ZSCORE]'";
		}
		return "'Area: SHAPE.area';'Length: SHAPE.length';'Width: SHAPE.width [SHAPE.width.min-SHAPE.width.max] SHAPE.width.variation';'Circularity: SHAPE.circularity';'Curvature: SHAPE.curvature';'Sinuosity: SHAPE.sinuosity';'Angularity: SHAPE.angularity [SHAPE.angularity.min - SHAPE.angularity.max] SHAPE.angularity.amplitude';'Solidity: SHAPE.solidity';'Intensity: INTENSITY [ZSCORE]'";
	}
	
	@Override
	public ArrayList<Particle> toParticle(Roi[] rois) {
		ArrayList<Particle> particles = new ArrayList<>();
		
		// Null entries are skipped, so the result can be shorter than the array while keeping
		// input order.
		for (Roi roi : rois) {
			if (roi != null) {
				// Each ROI becomes a Bacteria with an empty name, sharing this particle's mode,
				// position, calibration and parameters.
				particles.add(new Bacteria(getMode(), "", roi, getPosition(), getCalibration(), getParameters()));
			}
		}
		
		return particles;
	}

	@Override
	public String getTitle() {
		return "Bacteria";
	}
	
	public ArrayList<Particle> setChain(int slice, ImageProcessor[] stacks, ShapeFilter shapeFilter, boolean alpha) {
		// Feature extraction & filtering
		ArrayList<Feature> features = getFeatures(stacks, shapeFilter.chainFilter);
		// Feature primary segmentation
		FeatureSegmentation featureSegmentation = new FeatureSegmentation(this, features, stacks[slice], shapeFilter.chainFilter, alpha, true);
		// Index 0 selects the primary segmentation result.
		ArrayList<Particle> segmentedChains = featureSegmentation.getParticles(0);

		// No chain found : Adding all cell
		if (segmentedChains.isEmpty()) {
			// When no chain is found, the whole cell becomes a single chain named "b1", so the
			// result is never empty.
			Bacteria bacteria = new Bacteria(mode, "b" + 1, this, shapeFilter.chainFilter);
			segmentedChains.add(bacteria);
		// Naming all chains
		} else {
			// Chains are renamed "b1", "b2", ... in list order, replacing any names from
			// segmentation.
			int i = 1;
			for (Particle chain : segmentedChains) {
				chain.setName("b" + i++);
				// Features are measured and the category set only when the feature filter is
				// active; otherwise categories stay as segmentation left them.
				if (shapeFilter.feature.isActive()) {
					chain.setFeature(stacks, shapeFilter.feature);
					chain.setCategory(chain.getFeatureCategory(shapeFilter));
				}
			}
		}
		// The chains are stored as the "cell" sector at index 0 of this particle.
		setSector(0, "cell", segmentedChains, shapeFilter.chainFilter);

		return segmentedChains;
	}
}
