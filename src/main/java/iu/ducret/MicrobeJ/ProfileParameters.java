/*
 * Holds one immutable set of profile settings read from a Property, with a default for each
 * missing key. INDEX selects the entry in Boundary's name and index tables, and the title is
 * derived from that name. The OPTIONS flag gates plotting, curvature and width, and width also
 * requires table index 2. toArray builds one instance per Property.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class ProfileParameters implements Serializable {
    
    private final boolean active;
    private final String name;
    private final String title;
    private final int index;
    private final double thickness;
    private final double extension;
    private final double resolution;
    
    private final boolean plot, plotRaw, plotBoundary;
    private final int plotMode;
    private final boolean width, curvature;
    private final int curvatureDelta;
    private final int nbShape;
    
    @SuppressWarnings("LeakingThisInConstructor")
    public ProfileParameters() {
        
        this(new Property());
    }
    
    @SuppressWarnings("LeakingThisInConstructor")
    public ProfileParameters(Property p) {
        
        // INDEX must be a valid position in both Boundary.PROFILE_NAME and Boundary.PROFILE_INDEX.
        int i = p.getI("INDEX", 0);
        
        name = Boundary.PROFILE_NAME[i];
        index = Boundary.PROFILE_INDEX[i];
        // The title is the first three characters of the name in lower case, so the name needs at
        // least three characters.
        title = name.substring(0, 3).toLowerCase();
        
        active = p.getB("ACTIVE", true);
        thickness = p.getD("THICKNESS", 20d);
        // The OFFSET key is stored as the extension.
        extension = p.getD("OFFSET", 0d);
        resolution = p.getD("RESOLUTION", 0d);
        
        // When OPTIONS is false, plot, curvature and width are forced off, while plotMode,
        // plotRaw, plotBoundary and curvatureDelta are still read as stored.
        boolean options = p.getB("OPTIONS", true);
        
        plot = options && p.getB("PLOT", false);
        plotMode = p.getI("PLOT_MODE", 0);
        plotRaw = p.getB("PLOT_RAW", false);
        plotBoundary = p.getB("PLOT_BOUNDARY", false);
        curvature = options && p.getB("CURVATURE", false);
        curvatureDelta = p.getI("CURVATURE_DELTA", 0);
        width = options && p.getB("WIDTH", false) && index == 2;
        
        // Counts the enabled shape measurements, from 0 to 2.
        nbShape = (curvature ? 1 : 0) + (width ? 1 : 0);
    }
    
    public int getIndex() {
        
        return index;
    }
    
    public String getName() {
        
        return name;
    }

    public String getTitle() {
        
        return title;
    }

    public boolean isActive() {
        
        return active;
    }
    
    public boolean isPlotActive() {
        
        return plot;
    }

    public boolean isPlotRawActive() {
        
        return plotRaw;
    }

    public boolean isPlotBoundaryActive() {
        
        return plotBoundary;
    }
    
    public int getPlotMode() {
        
        return plotMode;
    }
    
    public double getExtension() {
        
        return extension;
    }
    
    public double getThickness() {
        
        return thickness;
    }
        
    public double getResolution() {

        return resolution;
    }
    
    public boolean isCurvatureActive() {
        
        return curvature;
    }
    
    public int getCurvatureDelta() {
        
        return curvatureDelta;
    }
    
    public boolean isWidthActive() {
        
        return width;
    }
    
    public boolean isShapeActive() {
        // Equivalent to getShapeCount() > 0.
        return width || curvature;
    }
    
    public int getShapeCount() {
        
        return nbShape;
    }
    
    @Override
    public String toString() {
        return "" + name + "[" + active + ";" + width + ";" + extension + ";" + isPlotActive() + ";" + isPlotActive() + "]";
    }
    
    public static ProfileParameters[] toArray(Property[] pp) {
        
        // A null input gives an empty array; otherwise the entries keep the order of pp.
        if (pp != null) {
            ProfileParameters[] profile = new ProfileParameters[pp.length];
            
            for (int i = 0; i < pp.length; i++) {
                profile[i] = new ProfileParameters(pp[i]);
            }
            
            return profile;
        }
        
        return new ProfileParameters[0];
    }
}
