/*
 * Stand-in for Bio-Formats, which is not served here: only the members that ImPlus calls,
 * reading through ImageJ's own opener. ImageJ opens one series a file.
 */
package loci.formats;

import ij.IJ;
import ij.ImagePlus;
import ij.io.Opener;
import java.io.File;
import java.io.IOException;

public class ImageReader implements IFormatReader {

    private ImagePlus image;

    /**
     * Opens the file as ImageJ does, as a virtual stack where ImageJ can, and returns null when
     * ImageJ cannot read it.
     */
    public static ImagePlus open(String path, boolean virtual) throws IOException {
        if (!new File(path).isFile()) {
            throw new IOException("File not found: " + path);
        }
        if (virtual && new Opener().getFileType(path) == Opener.TIFF) {
            return IJ.openVirtual(path);
        }
        Opener opener = new Opener();
        opener.setSilentMode(true);
        return opener.openImage(path);
    }

    @Override
    public void setId(String id) throws FormatException, IOException {
        image = open(id, true);
        if (image == null) {
            throw new FormatException("Unknown file format: " + id);
        }
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public int getSizeC() {
        return image.getNChannels();
    }

    @Override
    public int getSizeZ() {
        return image.getNSlices();
    }

    @Override
    public int getSizeT() {
        return image.getNFrames();
    }

    /**
     * ImageJ tells the type from the file's header, which it reads only when open is true.
     */
    public boolean isThisType(String name, boolean open) {
        // With open false this always gives false, unlike Bio-Formats, which still checks the
        // name's suffix.
        return open && new Opener().getFileType(name) != Opener.UNKNOWN;
    }
}
