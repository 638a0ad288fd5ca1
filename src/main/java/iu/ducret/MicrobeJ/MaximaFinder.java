package iu.ducret.MicrobeJ;

import ij.plugin.filter.MaximumFinder;

/**
 * The maxima detection of ImageJ (Process>Find Maxima): getMaxima gives the maxima standing out by
 * more than the prominence, strongest first, and findMaxima the points, areas or watershed-segmented
 * regions around them.
 */
public class MaximaFinder extends MaximumFinder {
}
