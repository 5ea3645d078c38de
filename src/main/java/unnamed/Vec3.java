/*
 * A three-component integer vector in 10-bit fixed point, where 1024 means 1.0. Products are
 * formed in long and shifted right by 10 to return to that scale. The scratch instances are shared
 * static temporaries.
 */
package unnamed;

public final class Vec3{

    public static final Vec3 UNIT_X = new Vec3(1024, 0, 0),
			     UNIT_Y = new Vec3(0, 1024, 0),
			     UNIT_Z = new Vec3(0, 0, 1024);

    public static final Vec3 scratchA=new Vec3();
    public static final Vec3 scratchB=new Vec3();
    public static final Vec3 scratchC=new Vec3();
    public static final Vec3 scratchD=new Vec3();
    public int x;
    public int y;
    public int z;

    public Vec3() {}

    public final String toString(){
	return null;
    }

    public Vec3(Vec3 a){copyFrom(a);}

    public Vec3(int x, int y, int z) {
        set(x,y,z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copyFrom(Vec3 a) {
        x = a.x;
        y = a.y;
        z = a.z;
    }

    public final void cross(Vec3 a, Vec3 b) {
        long x0 = a.x, y0 = a.y, z0 = a.z, x1 = b.x, y1 = b.y, z1 = b.z;
        // For example, UNIT_X cross UNIT_Y gives z = (1024 * 1024) >> 10 = 1024, which is UNIT_Z.
        x = (int)((y0 * z1 - z0 * y1) >> 10);
        y = (int)((z0 * x1 - x0 * z1) >> 10);
        z = (int)((x0 * y1 - y0 * x1) >> 10);
    }

    public final void normalize() {
        long x0 = x, y0 = y, z0 = z;
        // Squared length is scaled back by 10 first, so sqrt gives the length in 1024 units. A
        // vector too long for that in an int is halved until it fits, which keeps its direction;
        // one shorter than 32 (length 0) is left as it is.
        long len = x0 * x0 + y0 * y0 + z0 * z0;
        while (len >> 10 > Integer.MAX_VALUE) {
            x0 >>= 1;
            y0 >>= 1;
            z0 >>= 1;
            len = x0 * x0 + y0 * y0 + z0 * z0;
        }
        int distance = Gfx.fixedSqrt((int)(len >> 10));
        if (distance == 0) {
            return;
        }
        // Dividing the 10-bit-shifted components by the length gives a vector of length 1024.
        x = (int) ((x0 << 10) / distance);
        y = (int) ((y0 << 10) / distance);
        z = (int) ((z0 << 10) / distance);
    }

    public final void add(int px, int py, int pz) {
        x += px;
        y += py;
        z += pz;
    }

    public final void scale(int howMuch) {
        // howMuch is fixed point, so 512 halves the vector and 2048 doubles it.
        x = (int) ((long) x * howMuch >> 10);
        y = (int) ((long) y * howMuch >> 10);
        z = (int) ((long) z * howMuch >> 10);
    }

    public final int lengthSquared() {
        long floatX = x, floatY = y, floatZ = z;
        // The result is in 1024 units, e.g. UNIT_X gives 1024.
        return (int) ((floatX * floatX + floatY * floatY + floatZ * floatZ) >> 10);
    }

    public final int distanceSquared(Vec3 a) {
        long dx = a.x - x, dy = a.y - y, dz = a.z - z;
        return (int) ((dx * dx + dy * dy + dz * dz) >> 10);
    }

    /**
     * A per-axis box test, not a Euclidean distance check; a component equal to distance still
     * passes.
     */
    public final boolean isWithin(int distance) {
	int xfx = x < 0? -x : x, yfx = y < 0? -y : y, zfx = z < 0? -z : z;

        if(xfx > distance) return false;

	if(yfx > distance) return false;

	if(zfx > distance) return false;
	return true;
    }

}
