package iu.ducret.MicrobeJ;

import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.util.Arrays;

/**
 * Reads a one-pixel-wide skeleton (every pixel other than the background value belongs to it):
 * its tails (end pixels, with at most one skeleton neighbour), whether it branches (a pixel with
 * more than two neighbours) and its size. On an EDM-weighted skeleton the pixel values are the
 * local half-widths, whose upper quartile gives a pole length.
 */
public class TailFinder {

    private final int background;
    /** The end pixels of the skeleton. */
    public Polygon points = new Polygon();
    private boolean branched;
    private int total;
    private int[] values = new int[0];

    public TailFinder(int background) {
        this.background = background;
    }

    public void set(ImageProcessor skel) {
        // Reset here, so set can be called again on another skeleton.
        points = new Polygon();
        branched = false;
        total = 0;
        int w = skel.getWidth(), h = skel.getHeight();
        // Sized for every pixel, then trimmed to the skeleton size below.
        values = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int v = skel.get(x, y);
                if (v == background)
                    continue;
                values[total++] = v;
                // Counts the 8-connected neighbours.
                int n = countNeighbours(skel, x, y, background);
                // An isolated pixel (no neighbour) also counts as a tail; a pixel with exactly two
                // neighbours lies inside a line.
                if (n <= 1)
                    points.addPoint(x, y);
                else if (n > 2)
                    branched = true;
            }
        values = Arrays.copyOf(values, total);
    }

    static int countNeighbours(ImageProcessor ip, int x, int y, int background) {
        int n = 0;
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                if ((dx != 0 || dy != 0) && x + dx >= 0 && y + dy >= 0 && x + dx < ip.getWidth() && y + dy < ip.getHeight()
                        && ip.get(x + dx, y + dy) != background)
                    n++;
        return n;
    }

    /** Number of tails (end pixels). */
    public int count() {
        return points.npoints;
    }

    /** Number of skeleton pixels. */
    public int total() {
        return total;
    }

    public boolean isBranched() {
        return branched;
    }

    /** Upper quartile of the skeleton pixel values (at least 1), 0 without skeleton. */
    public int higherQuartile() {
        if (total == 0)
            return 0;
        int[] v = values.clone();
        Arrays.sort(v);
        // Index ceil(0.75·(n-1)): 10 values give index 7, and 9 values give index 6. Max(1, ...)
        // keeps a found skeleton from giving a length of 0.
        return Math.max(1, v[Math.min(v.length - 1, (int) Math.ceil(0.75 * (v.length - 1)))]);
    }
}
