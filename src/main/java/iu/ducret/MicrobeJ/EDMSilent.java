package iu.ducret.MicrobeJ;

import ij.plugin.filter.EDM;

/**
 * ImageJ's Euclidean distance map, used without its plug-in dialog: toEDM turns a binary
 * ByteProcessor in place into the distances (in pixels) of its foreground pixels to the background.
 */
public class EDMSilent extends EDM {
}
