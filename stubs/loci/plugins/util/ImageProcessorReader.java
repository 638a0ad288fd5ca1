/*
 * Stand-in for Bio-Formats, which is not served here: only the members that ImPlus calls,
 * handed to the reader it wraps.
 */
package loci.plugins.util;

import loci.formats.ChannelSeparator;
import loci.formats.IFormatReader;

public class ImageProcessorReader extends ChannelSeparator {

    public ImageProcessorReader(IFormatReader reader) {
        super(reader);
    }
}
