package iu.ducret.MicrobeJ;

/**
 * Marks an item whose shape can be edited with a ROI in an edit panel (a Particle).
 */
public interface EditableObject {
}
