/*
 * Splits a binary mask into zones of influence. label numbers the 8-connected particles. Repeated
 * raster scans then pass to each pixel the coordinates of its nearest particle pixel. Finally,
 * background pixels whose right or lower neighbour falls to another particle are marked. relax
 * updates one pixel from neighbours already scanned, and zone reads the particle that owns a pixel
 * through those propagated coordinates.
 */
package iu.ducret.MicrobeJ;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

/**
 * Voronoi segmentation of a binary mask: every pixel is given to its nearest particle (non-zero,
 * 8-connected pixels) and the lines where two zones meet are the separators.
 */
public class Voronoi {

    /**
     * Returns a ByteProcessor of the same size with the separator lines at 0 and everything else
     * at 255. A mask with fewer than two particles gives no line.
     */
    public static ImageProcessor getSegmentation(ImageProcessor mask) {
        int w = mask.getWidth(), h = mask.getHeight();
        int[] label = label(mask);
        // nearest particle pixel of each pixel, propagated in raster passes (8SSEDT-like)
        int n = w * h;
        // nx and ny hold the nearest particle pixel found so far and d its squared distance; nx =
        // -1 marks a pixel that no particle has reached yet.
        int[] nx = new int[n], ny = new int[n];
        double[] d = new double[n];
        for (int i = 0; i < n; i++) {
            if (label[i] > 0) {
                nx[i] = i % w;
                ny[i] = i / w;
                d[i] = 0;
            } else {
                nx[i] = -1;
                d[i] = Double.MAX_VALUE;
            }
        }
        // forward lists the four neighbours already visited in a top-down, left-to-right scan
        // (left, upper-left, up, upper-right); backward mirrors them for the bottom-up,
        // right-to-left scan.
        int[][] forward = {{-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        int[][] backward = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}};
        // Repeating the pair of scans lets nearest points found late in one round reach pixels
        // that were scanned earlier.
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    relax(x, y, w, h, forward, nx, ny, d);
            for (int y = h - 1; y >= 0; y--)
                for (int x = w - 1; x >= 0; x--)
                    relax(x, y, w, h, backward, nx, ny, d);
        }
        ByteProcessor out = new ByteProcessor(w, h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int zone = zone(i, w, nx, ny, label);
                boolean line = false;
                // Only background pixels can become lines, and zone 0 means no particle exists at
                // all. Comparing with the right and lower neighbours marks one side of each
                // boundary: if (x, y) goes to particle 1 and (x+1, y) to particle 2, only (x, y)
                // is set to 0.
                if (label[i] == 0 && zone > 0) {
                    if (x + 1 < w && zone(i + 1, w, nx, ny, label) != zone)
                        line = true;
                    else if (y + 1 < h && zone(i + w, w, nx, ny, label) != zone)
                        line = true;
                }
                out.set(x, y, line ? 0 : 255);
            }
        return out;
    }

    private static int zone(int i, int w, int[] nx, int[] ny, int[] label) {
        // The particle label at the pixel's nearest point, or 0 while no nearest point is known.
        return nx[i] >= 0 ? label[ny[i] * w + nx[i]] : 0;
    }

    private static void relax(int x, int y, int w, int h, int[][] offsets, int[] nx, int[] ny, double[] d) {
        int i = y * w + x;
        for (int[] o : offsets) {
            int xx = x + o[0], yy = y + o[1];
            if (xx < 0 || yy < 0 || xx >= w || yy >= h)
                continue;
            int j = yy * w + xx;
            // A neighbour that has not been reached has nothing to pass on.
            if (nx[j] < 0)
                continue;
            // Squared distance from this pixel to the neighbour's nearest point, computed in
            // double so large offsets cannot overflow int. For example, pixel (3,0) reading
            // neighbour (2,0), whose nearest point is (0,0), gets 9.
            double dd = (double) (x - nx[j]) * (x - nx[j]) + (double) (y - ny[j]) * (y - ny[j]);
            if (dd < d[i]) {
                d[i] = dd;
                nx[i] = nx[j];
                ny[i] = ny[j];
            }
        }
    }

    /** 8-connected labels (1..n) of the non-zero pixels, 0 elsewhere. */
    static int[] label(ImageProcessor mask) {
        int w = mask.getWidth(), h = mask.getHeight();
        int[] label = new int[w * h];
        // Each pixel is labelled when it is pushed, so it is pushed at most once and w*h entries
        // always suffice.
        int[] stack = new int[w * h];
        int count = 0;
        for (int s = 0; s < w * h; s++) {
            if (label[s] != 0 || mask.get(s % w, s / w) == 0)
                continue;
            // Labels count up from 1 in the raster order of each particle's first pixel.
            count++;
            int top = 0;
            stack[top++] = s;
            label[s] = count;
            while (top > 0) {
                int p = stack[--top];
                int px = p % w, py = p / w;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = px + dx, yy = py + dy;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h)
                            continue;
                        int q = yy * w + xx;
                        if (label[q] == 0 && mask.get(xx, yy) != 0) {
                            label[q] = count;
                            stack[top++] = q;
                        }
                    }
            }
        }
        return label;
    }
}
