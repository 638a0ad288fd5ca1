/*
 * Stand-in for Bio-Formats, which is not served here: only the members that ImPlus calls.
 */
package loci.plugins.util;

import loci.formats.ImageReader;

public class LociPrefs {

    public static ImageReader makeImageReader() {
        // Unlike Bio-Formats, this ignores reader preferences.
        return new ImageReader();
    }
}
