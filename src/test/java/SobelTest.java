/*
 * Runs the sobel filter on an 8 by 6 image that steps from 0 to 200 at column 4, and checks the
 * edge and flat columns on every row but the first and last.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SobelTest {

    @Test
    public void verticalStepGivesItsStrongestResponseAlongTheStepAndNoneOnFlatGround() {
        int width = 8, height = 6;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 4; x < width; x++) {
                pixels[y * width + x] = 200;
            }
        }
        sobel filter = new sobel();
        filter.init(pixels, width, height);
        int[] output = filter.process();
        for (int y = 1; y < height - 1; y++) {
            assertEquals(255, output[y * width + 3] & 0xff);
            assertEquals(255, output[y * width + 4] & 0xff);
            assertEquals(0, output[y * width + 1] & 0xff);
            assertEquals(0, output[y * width + 6] & 0xff);
        }
        // A flat pixel comes back as opaque black, with the alpha byte set and the colour bytes
        // zero.
        assertEquals(0xff000000, output[width + 1]);
    }
}
