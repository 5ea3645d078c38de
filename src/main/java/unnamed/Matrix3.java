package unnamed;

/**
 * 3x3 fixed-point matrix. The current implementation treats the three row members
 * as the basis vectors (i.e., multiplication by a point computes the sum of rows
 * scaled by the x, y, z components).
 *
 */
public final class Matrix3 {

	/** Row 0. */
	public Vec3 rowX;

	/** Row 1. */
	public Vec3 rowY;

	/** Row 2. */
	public Vec3 rowZ;

	/** Scratch matrix, built from the three axis vectors; the aim arrow overwrites its rows. */
	public static final Matrix3 scratch = new Matrix3();

	public Matrix3() {
		this.rowX = new Vec3(Vec3.UNIT_X);
		this.rowY = new Vec3(Vec3.UNIT_Y);
		this.rowZ = new Vec3(Vec3.UNIT_Z);
	}

	public final String toString() {
		return null;
	}

	static {
		// This creates a throwaway instance, which has no effect beyond running the Vec3
		// constructors.
		new Matrix3();
	}

	/**
	 * Transforms a single point using the current basis.
	 * Uses the row-sum convention of this class:
	 * result = x*rowX + y*rowY + z*rowZ (per component), fixed-point >> 10.
	 */
	public final void transform(final Vec3 v) {
		final int x = v.x;
		final int y = v.y;
		final int z = v.z;

		// Components must be 10-bit fixed point, so 1024 means 1.0; products above about 2^31
		// overflow before the shift.
		v.x = x * rowX.x + y * rowY.x + z * rowZ.x >> 10;
		v.y = x * rowX.y + y * rowY.y + z * rowZ.y >> 10;
		v.z = x * rowX.z + y * rowY.z + z * rowZ.z >> 10;
	}

	/**
	 * Multiplies by the transpose: result = (rowX.v, rowY.v, rowZ.v) >> 10, which takes a
	 * direction back into the basis of the rows.
	 */
	public final void rotate(final Vec3 v) {
		final int x = v.x;
		final int y = v.y;
		final int z = v.z;

		v.x = x * rowX.x + y * rowX.y + z * rowX.z >> 10;
		v.y = x * rowY.x + y * rowY.y + z * rowY.z >> 10;
		v.z = x * rowZ.x + y * rowZ.y + z * rowZ.z >> 10;
	}

	/**
	 * Transforms a packed set of points (x,y,z triplets) into {@code dst}.
	 *
	 * @param src
	 *            source buffer containing points in x,y,z order
	 * @param srcOffset
	 *            starting read index in {@code src}
	 * @param dst
	 *            destination buffer for transformed points
	 * @param dstOffset
	 *            starting write index in {@code dst}
	 * @param count
	 *            number of vertices to transform
	 * @param stride
	 *            total array stride in elements (must be >= 3)
	 */
	public final void transformPoints(final int[] src, int srcOffset, final int[] dst, int dstOffset, final int count, final int stride) {
		final int m00 = rowX.x;
		final int m01 = rowX.y;
		final int m02 = rowX.z;

		final int m10 = rowY.x;
		final int m11 = rowY.y;
		final int m12 = rowY.z;

		final int m20 = rowZ.x;
		final int m21 = rowZ.y;
		final int m22 = rowZ.z;

		// stride counts the whole record, so the elements after x, y and z are skipped in both
		// buffers and left untouched in dst.
		final int extraStride = stride - 3;

		int itr = 0;
		while (itr < count) {
			final int x = src[srcOffset++];
			final int y = src[srcOffset++];
			// z is read before the offset jumps, so the array is read exactly at positions offset,
			// offset+1 and offset+2 of each record.
			final int z = src[srcOffset];
			srcOffset += 1 + extraStride;

			dst[dstOffset++] = x * m00 + y * m10 + z * m20 >> 10;
			dst[dstOffset++] = x * m01 + y * m11 + z * m21 >> 10;
			dst[dstOffset] = x * m02 + y * m12 + z * m22 >> 10;
			dstOffset += 1 + extraStride;

			itr++;
		}
	}
}
