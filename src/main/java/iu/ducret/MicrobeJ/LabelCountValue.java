/*
 * Wraps CountMultiValue counts and gives the value the supplied name.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class LabelCountValue extends CountMultiValue implements Serializable{

    public LabelCountValue(String name, int[] values){
        super(values);
	setName(name);
    }
    
}
