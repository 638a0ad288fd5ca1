/*
 * Stand-in for Bio-Formats, which is not served here: only the members that ImPlus calls.
 * ImageJ already gives each channel its own planes, so it hands every call to the reader it wraps.
 */
package loci.formats;

import java.io.IOException;

public class ChannelSeparator implements IFormatReader {

    private final IFormatReader reader;

    public ChannelSeparator(IFormatReader reader) {
        this.reader = reader;
    }

    @Override
    public void setId(String id) throws FormatException, IOException {
        reader.setId(id);
    }

    @Override
    public int getSeriesCount() {
        return reader.getSeriesCount();
    }

    @Override
    public int getSizeC() {
        return reader.getSizeC();
    }

    @Override
    public int getSizeZ() {
        return reader.getSizeZ();
    }

    @Override
    public int getSizeT() {
        return reader.getSizeT();
    }
}
