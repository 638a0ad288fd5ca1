/*
 * Stand-in for Bio-Formats, which is not served here: only the members that ImPlus calls,
 * reading through ImageJ's own opener.
 */
package loci.formats;

import java.io.IOException;

public interface IFormatReader {

    void setId(String id) throws FormatException, IOException;

    int getSeriesCount();

    int getSizeC();

    int getSizeZ();

    int getSizeT();
}
