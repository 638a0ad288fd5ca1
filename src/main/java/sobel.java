/**
 * Computes a 3x3 Sobel edge image from packed int pixels: init stores the image and sizes the
 * buffers, then process convolves each interior pixel with the kernel and its transpose. The two
 * gradients give a magnitude image and a per-pixel direction array that getDirection returns.
 * Magnitudes are scaled so that the largest becomes 255 and are written as opaque grey ARGB
 * pixels. progress counts the columns processed during the run.
 */
public class sobel {

	int[] input, output;
	/**
	 * Row-major kernel; read as is it takes the horizontal gradient, and read transposed the
	 * vertical one.
	 */
	float[] template = { -1, 0, 1, -2, 0, 2, -1, 0, 1 };
	int progress;
	int templateSize = 3;
	int width, height;
	double[] direction;

	public void sobel() {
		progress = 0;
	}

	public void init(int[] input, int width, int height) {
		this.width = width;
		this.height = height;

		this.input = new int[this.width * this.height];
		this.output = new int[this.width * this.height];
		this.direction = new double[this.width * this.height];

		// The caller's array is kept by reference, so process reads its current contents.
		this.input = input;
	}

	public int[] process() {

		int result1;
		int result2;

		int max = 0;
		int value;
		float d;

		float[] xEdge = new float[width * height];
		float[] yEdge = new float[width * height];

		int[] PEdge = new int[width * height];

		progress = 0;

		// The loops skip a one-pixel border, so border gradients stay 0, giving magnitude 0 and
		// direction atan2(0, 0) = 0.
		for (int x = (templateSize - 1) / 2; x < width - (templateSize - 1) / 2; x++) {
			progress++;
			for (int y = (templateSize - 1) / 2; y < height - (templateSize - 1) / 2; y++) {
				result1 = 0;
				result2 = 0;

				// convolution A
				for (int r = 0; r < templateSize; r++) {
					for (int s = 0; s < templateSize; s++) {
						int mX = x - (templateSize - 1) / 2 + r;
						int mY = y - (templateSize - 1) / 2 + s;
						// Only the lowest 8 bits of each int are used as the intensity.
						result1 += (input[mY * width + mX] & 0xff) * template[(s * templateSize) + r];
					}
				}
				xEdge[(y * width) + x] = result1;

				// convolution B
				for (int r = 0; r < templateSize; r++) {
					for (int s = 0; s < templateSize; s++) {
						int mX = x - (templateSize - 1) / 2 + r;
						int mY = y - (templateSize - 1) / 2 + s;
						result2 += (input[mY * width + mX] & 0xff) * template[(r * templateSize) + s];
					}
				}
				yEdge[(y * width) + x] = result2;

			}
		}

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {

				// Magnitude
				PEdge[(y * width) + x] = (int) Math.sqrt(
						(yEdge[(y * width) + x] * yEdge[(y * width) + x]) + (xEdge[(y * width) + x] * xEdge[(y * width) + x]));
				// Direction
				direction[(y * width) + x] = Math.atan2(yEdge[(y * width) + x], xEdge[(y * width) + x]);

				if (max < PEdge[(y * width) + x])
					max = PEdge[(y * width) + x];
			}
		}

		// Scaling factor: a maximum of 510 gives d = 2, so a magnitude of 255 becomes 127; if
		// every magnitude is 0, d is 0, 0/0 is NaN and the cast makes each output pixel 0.
		d = max / 255f;

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {

				value = (int) (PEdge[y * width + x] / d);

				// Alpha is fully opaque and the scaled value fills red, green and blue, giving a
				// grey pixel.
				output[y * width + x] = (255 << 24) | (value << 16) | (value << 8) | value;
			}
		}

		// Set to width at the end so progress reads as complete even though the convolution loop
		// counts fewer columns.
		progress = width;
		return output;
	}

	public double[] getDirection() {
		return direction;
	}

	public int getProgress() {
		return progress;
	}
}
