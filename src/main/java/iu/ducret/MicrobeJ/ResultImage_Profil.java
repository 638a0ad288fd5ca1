package iu.ducret.MicrobeJ;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Turns the profiles of a result column into images of one common width, one image row per
 * profile: the kymograph-like view of the profile chart. A profile is a float[] or double[], a
 * float[][] (one array per channel) or a ProfileValue (its intensity channels).
 */
public class ResultImage_Profil {

    /**
     * Common width rules (third argument of getProcessors).
     */
    public static final int WIDTH_LONGEST = 2, WIDTH_SHORTEST = 3, WIDTH_MEAN = 4;
    /**
     * Placement of a profile shorter or longer than the common width when it is not resized.
     */
    public static final int ALIGN_CENTER = 0, ALIGN_START = 1, ALIGN_END = 2;

    /**
     * Returns ip[c][j], the image of channel c of profile j (null when profile j has no channel
     * c), each widthxheight with the profile on every row. The common width follows widthMode
     * over all profiles, at most maxWidth. With resizeMode 1 every profile is resampled
     * (bilinear) to that width; with 0 it is cropped or padded around its alignment, and the
     * mask of the image (255 on data, 0 on padding) tells which pixels are real. With normalize
     * each profile is divided by its maximum.
     */
    public static ImageProcessor[][] getProcessors(Object[] profiles, int resizeMode, int widthMode, int maxWidth, int height, int alignment, boolean normalize) {
        float[][][] channels = new float[profiles.length][][];
        int nbChannel = 0;
        ArrayList<Integer> lengths = new ArrayList<Integer>();
        for (int j = 0; j < profiles.length; j++) {
            // Never null: an unknown profile yields an empty channel array.
            channels[j] = toChannels(profiles[j]);
            // The most channels any profile has. Profiles with fewer channels leave nulls in the
            // extra rows of ip.
            nbChannel = Math.max(nbChannel, channels[j].length);
            for (float[] c : channels[j]) {
                if (c != null && c.length > 0) {
                    // Lengths are pooled over every channel of every profile, so all channels
                    // share one width. Null or empty arrays are not counted.
                    lengths.add(c.length);
                }
            }
        }
        // Width is at least 1. For example, lengths 40, 60 and 95 with WIDTH_MEAN give 65; with
        // maxWidth 50 the result is 50.
        int width = Math.min(Math.max(1, maxWidth), getWidth(lengths, widthMode));
        int h = Math.max(1, height);
        ImageProcessor[][] ip = new ImageProcessor[nbChannel][profiles.length];
        for (int c = 0; c < nbChannel; c++) {
            for (int j = 0; j < profiles.length; j++) {
                float[] p = c < channels[j].length ? channels[j][c] : null;
                if (p != null && p.length > 0) {
                    // Any resizeMode other than 1 crops or pads.
                    ip[c][j] = getProcessor(normalize ? normalize(p) : p, width, h, resizeMode == 1, alignment);
                }
            }
        }
        return ip;
    }

    private static int getWidth(ArrayList<Integer> lengths, int widthMode) {
        if (lengths.isEmpty()) {
            return 1;
        }
        int min = Integer.MAX_VALUE, max = 0;
        double sum = 0;
        for (int l : lengths) {
            min = Math.min(min, l);
            max = Math.max(max, l);
            sum += l;
        }
        // WIDTH_LONGEST and any unknown mode use the longest length.
        switch (widthMode) {
            case WIDTH_SHORTEST:
                return min;
            case WIDTH_MEAN:
                // For example, lengths 10 and 11 average 10.5, which rounds to 11.
                return (int) Math.round(sum / lengths.size());
            default:
                return max;
        }
    }

    private static ImageProcessor getProcessor(float[] profile, int width, int height, boolean resize, int alignment) {
        FloatProcessor fp;
        ByteProcessor mask = new ByteProcessor(width, height);
        // A profile already at the common width goes to the padding branch with offset 0, so its
        // mask is full.
        if (resize && profile.length != width) {
            // FloatProcessor uses the given array as its pixels. The copy keeps the profile array
            // apart from the image.
            FloatProcessor src = new FloatProcessor(profile.length, 1, Arrays.copyOf(profile, profile.length));
            src.setInterpolationMethod(ImageProcessor.BILINEAR);
            // The source is a single row, so every row of the stretched image is the same.
            fp = (FloatProcessor) src.resize(width, height);
            mask.setValue(255);
            mask.fill();
        } else {
            fp = new FloatProcessor(width, height);
            // Padding is NaN in the data as well as 0 in the mask.
            fp.setValue(Double.NaN);
            fp.fill();
            // offset of the profile in the image: negative when the profile is cropped
            int offset = alignment == ALIGN_START ? 0 : alignment == ALIGN_END ? width - profile.length : (width - profile.length) / 2;
            for (int k = 0; k < profile.length; k++) {
                int x = k + offset;
                if (x >= 0 && x < width) {
                    for (int y = 0; y < height; y++) {
                        fp.setf(x, y, profile[k]);
                        mask.set(x, y, 255);
                    }
                }
            }
        }
        fp.setMask(mask);
        return fp;
    }

    private static float[] normalize(float[] profile) {
        float max = Geometry.max(profile, 0);
        float[] n = new float[profile.length];
        for (int i = 0; i < n.length; i++) {
            // A zero maximum leaves the profile as it is instead of dividing by zero.
            n[i] = max != 0 ? profile[i] / max : profile[i];
        }
        return n;
    }

    private static float[][] toChannels(Object o) {
        if (o instanceof float[]) {
            return new float[][]{(float[]) o};
        } else if (o instanceof double[]) {
            double[] d = (double[]) o;
            float[] f = new float[d.length];
            for (int i = 0; i < d.length; i++) {
                f[i] = (float) d[i];
            }
            return new float[][]{f};
        } else if (o instanceof float[][]) {
            // Returned as is, so null entries may remain; later steps skip them.
            return (float[][]) o;
        } else if (o instanceof ProfileValue) {
            ProfileValue pv = (ProfileValue) o;
            ArrayList<float[]> list = new ArrayList<float[]>();
            for (String label : pv.getLabels()) {
                // Only channel entries holding a float[] are kept, in the order of getLabels.
                if (label.startsWith(IntensityValue.CHANNEL_ABBREVIATION) && pv.get(label) instanceof float[]) {
                    list.add((float[]) pv.get(label));
                }
            }
            return list.toArray(new float[0][]);
        }
        // Any other type, null included, has no channel.
        return new float[0][];
    }
}
