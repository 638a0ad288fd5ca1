package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.ArrayList;
import javax.swing.ImageIcon;

/**
 * One numbered list of associated particles (ListOfAssociation), with its name and the particle
 * parameters (filter) used to associate them.
 */
public class PositionList extends ArrayList<Particle> implements Serializable {

    private static final long serialVersionUID = 1L;
    private int index;
    /**
     * Never null; setName turns null into "".
     */
    private String name = "";
    private Parameter filter;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    /** The name given, else the name of the filter's particle type, else "". */
    public String getName() {
        if (!name.isEmpty())
            return name;
        // An unnamed list with a filter whose name is "Septum" is listed as "Septum".
        return filter != null && filter.name != null ? filter.name : "";
    }

    public Parameter getFilter() {
        return filter;
    }

    public void setFilter(Parameter filter) {
        this.filter = filter;
    }

    @Override
    public Particle[] toArray() {
        // Returns a typed Particle[] rather than Object[].
        return toArray(new Particle[0]);
    }

    public ImageIcon getIcon() {
        return MJ.getIcon("maxima_active");
    }

    @Override
    public String toString() {
        // An unnamed list without a filter name shows its index, which is 0 until setIndex is
        // called.
        return getName().isEmpty() ? Integer.toString(index) : getName();
    }
}
