/*
 * Crops the region around one particle's outline from a raw image and rescales it by an integer
 * factor. The crop has a margin of up to OFFSET pixels on each side, cut short at the image edges.
 * A byte mask of the particle is built in that same cropped, scaled frame. getParticles reuses the
 * offsets and scale stored by the constructor to place a binary image in that frame back onto the
 * raw image, then asks the particle to derive new particles from it.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.ArrayList;

public class Segmentation {
	public Particle particle;
	public Parameter parameters;
	public ImageProcessor mask;
	public ImageProcessor processor;
	public ImageProcessor rawProcessor;
	protected boolean darkBackground;
	public double scale;
	public Roi boundary, boundaryRaw;
	public Rectangle bounds;
	protected String defaultMethod;

	/**
	 * Margin in raw pixels; each side actually gets this value or its distance to the image edge,
	 * whichever is smaller.
	 */
	public static final int OFFSET = 8;
	public int offsetX1, offsetY1, offsetX2, offsetY2;

	public Segmentation(Roi roi, int id, ImageProcessor rawProcessor, Parameter parameter, boolean darkBackground) {
		this(new Particle("p", roi, id), rawProcessor, parameter, darkBackground);
	}

	public Segmentation(Particle particle, ImageProcessor rawProcessor, Parameter parameter, boolean darkBackground) {
		this(particle, rawProcessor, parameter, darkBackground, parameter.threshold.scale);
	}

	public Segmentation(Particle particle, ImageProcessor rawProcessor, Parameter parameter, boolean darkBackground,
			int scale) {
		this.scale = scale;
		this.particle = particle;
		this.parameters = parameter;
		this.darkBackground = darkBackground;
		this.defaultMethod = parameter.threshold.defaultMethod;
		this.boundaryRaw = particle.getRawRoi();
		this.bounds = boundaryRaw.getBounds();
		// Example: bounds.x = 5 gives offsetX1 = 5, and bounds.x = 20 gives 8; on the right, a
		// 100-pixel-wide image with bounds x = 90 and width 6 leaves 4 pixels, so offsetX2 = 4.
		this.offsetX1 = Math.min(bounds.x, OFFSET);
		this.offsetY1 = Math.min(bounds.y, OFFSET);
		int w = rawProcessor.getWidth();
		int h = rawProcessor.getHeight();
		this.offsetX2 = Math.min((w - (bounds.x + bounds.width)), OFFSET);
		this.offsetY2 = Math.min((h - (bounds.y + bounds.height)), OFFSET);
		this.rawProcessor = rawProcessor;
		this.rawProcessor.setRoi(bounds.x - offsetX1, bounds.y - offsetY1, bounds.width + offsetX1 + offsetX2,
				bounds.height + offsetY1 + offsetY2);
		this.processor = this.rawProcessor.crop();
		this.rawProcessor.setRoi((Roi) null);
		this.processor.setInterpolationMethod(ImageProcessor.BILINEAR);
		this.processor = ImProcessor.resize(processor, scale);
		// If resize yields null, the mask size falls back to the padded crop size times the scale.
		int width = this.processor != null ? this.processor.getWidth() : (bounds.width + offsetX1 + offsetX2) * scale;
		int height = this.processor != null ? this.processor.getHeight() : (bounds.height + offsetY1 + offsetY2) * scale;
		this.boundary = ListOfRoi.scale(boundaryRaw, bounds, offsetX1, offsetY1, scale);
		this.mask = new ByteProcessor(width, height);
		ImageProcessor particleMask = particle.getRawMask(scale);
		if (particleMask != null) {
			// The particle mask is placed at the scaled left and top margins so it lines up with
			// the scaled crop; the boundary ROI's mask is used only when the particle has no mask.
			this.mask.copyBits(particleMask, offsetX1 * scale, offsetY1 * scale, Blitter.ADD);
		} else if (boundary != null) {
			int x = offsetX1 * scale;
			int y = offsetY1 * scale;
			this.mask.copyBits(boundary.getMask(), x, y, Blitter.ADD);
		}
		mask.invertLut();
	}

	public ArrayList<Particle> getParticles() {
		return new ArrayList<>();
	}

	public ArrayList<Particle> getParticles(ImageProcessor binaryProcessor, boolean stemSearch) {
		ArrayList<Particle> particles = new ArrayList<>();
		if (binaryProcessor != null) {
			// The origin passed is the crop's top-left corner in raw pixels, matching the
			// constructor, so binaryProcessor must lie in the cropped and scaled frame.
			ImMask mask = new ImMask(rawProcessor, bounds.x - offsetX1, bounds.y - offsetY1, scale, parameters);
			mask.setPosition(particle.getSlice(), particle.getFrame());
			mask.setMask(binaryProcessor);
			particle.setParentStemActive(stemSearch);
			particles = particle.get(mask, parameters);
		}
		return particles;
	}

}
