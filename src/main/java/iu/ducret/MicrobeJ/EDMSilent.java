package iu.ducret.MicrobeJ;

import ij.plugin.filter.EDM;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

/**
 * Euclidean distance map computed in place on a binary ByteProcessor, without an image window,
 * dialog or progress output. Non-zero pixels are the foreground; each becomes its distance (in
 * pixels, rounded, at most 255) to the nearest zero pixel.
 */
public class EDMSilent extends EDM {

    public void toEDM(ByteProcessor ip) {
        FloatProcessor edm = makeFloatEDM(ip, 0, false);
        ip.setPixels(0, edm);
    }
}
