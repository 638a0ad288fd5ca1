/*
 * Stand-in for Bio-Formats, which is not served here: only the members that ImPlus calls,
 * opening through ImageJ's own opener. ImageJ reads one series a file: series 0.
 */
package loci.plugins;

import ij.ImagePlus;
import java.io.IOException;
import loci.formats.FormatException;
import loci.formats.ImageReader;
import loci.plugins.in.ImporterOptions;

public class BF {

    public static ImagePlus[] openImagePlus(ImporterOptions options) throws FormatException, IOException {
        if (!options.isSeriesOn(0)) {
            return new ImagePlus[0];
        }
        ImagePlus image = ImageReader.open(options.getId(), options.isVirtual());
        if (image == null) {
            throw new FormatException("Unknown file format: " + options.getId());
        }
        return new ImagePlus[]{image};
    }
}
