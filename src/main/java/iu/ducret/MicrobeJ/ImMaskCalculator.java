package iu.ducret.MicrobeJ;

import ij.process.Blitter;
import ij.process.ImageProcessor;

import java.util.Arrays;

/**
 * Builds a binary mask from several channel planes. Each channel is first thresholded (ImageJ
 * "Default" method, background found by ImProcessor), then the channel masks are combined left
 * to right as written in the actions, e.g. "C1 AND C2", "C1 OR C3 SUBTRACT C2". Channels are
 * named C1..Cn; operators are AND, OR, XOR and SUBTRACT (first without second). Empty actions
 * take the union of all channels.
 */
public class ImMaskCalculator {

    private static final String[] OPERATORS = {"AND", "OR", "XOR", "SUBTRACT"};
    /**
     * The order must match OPERATORS: an operator's index in OPERATORS picks its blit mode here.
     */
    private static final int[] MODES = {Blitter.AND, Blitter.OR, Blitter.XOR, Blitter.SUBTRACT};

    /**
     * The mask (255 inside, 0 outside) drawn at scale mask pixels per image pixel; null without
     * channels. Throws IllegalArgumentException on an unknown token or channel.
     */
    public static ImageProcessor getMask(double scale, ImageProcessor[] channels, String actions) {
        if (channels == null || channels.length == 0)
            return null;
        ImageProcessor mask;
        if (actions == null || actions.trim().isEmpty()) {
            mask = getBinary(channels[0]);
            for (int i = 1; i < channels.length; i++)
                mask.copyBits(getBinary(channels[i]), 0, 0, Blitter.OR);
        } else {
            // Tokens are upper-cased, so "c1 and c2" is read as "C1 AND C2". Any run of whitespace
            // separates them.
            String[] tokens = actions.trim().toUpperCase().split("\\s+");
            mask = getBinary(getChannel(channels, tokens[0]));
            // Tokens alternate channel, operator, channel, so the odd indices hold operators. A
            // trailing operator with no channel after it throws.
            for (int i = 1; i < tokens.length; i += 2) {
                int op = Arrays.asList(OPERATORS).indexOf(tokens[i]);
                if (op < 0 || i + 1 >= tokens.length)
                    throw new IllegalArgumentException("Mask calculator: operator expected at '" + tokens[i] + "'");
                // There is no precedence: "C1 OR C3 SUBTRACT C2" is (C1 OR C3) without C2.
                mask.copyBits(getBinary(getChannel(channels, tokens[i + 1])), 0, 0, MODES[op]);
            }
        }
        // A scale of 0, below 0 or exactly 1 leaves the mask at the image size.
        if (scale > 0 && scale != 1) {
            // Without interpolation the resized mask stays 0/255. Scale 2 turns a 100x50 mask into
            // 200x100.
            mask.setInterpolationMethod(ImageProcessor.NONE);
            mask = mask.resize((int) Math.round(mask.getWidth() * scale), (int) Math.round(mask.getHeight() * scale));
        }
        return mask;
    }

    private static ImageProcessor getChannel(ImageProcessor[] channels, String token) {
        // "C1" is index 0. A token that is not C followed by digits becomes -1 and is rejected
        // below.
        int c = token.matches("C\\d+") ? Integer.parseInt(token.substring(1)) - 1 : -1;
        if (c < 0 || c >= channels.length || channels[c] == null)
            throw new IllegalArgumentException("Mask calculator: unknown channel '" + token + "'");
        return channels[c];
    }

    /** The objects of the channel (255), auto-thresholded as a detection does it. */
    private static ImageProcessor getBinary(ImageProcessor ip) {
        return ImProcessor.getThresholdedMask(ip, "Default", 0, ImProcessor.isDarkBackground(ip), "");
    }
}
