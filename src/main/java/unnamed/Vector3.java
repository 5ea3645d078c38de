/*
 * An integer 3D vector in fixed point where 1024 stands for 1.0, changed in place by its methods.
 * Products of two components carry 20 fractional bits, so cross, normalize and distanceSquared
 * compute in long and shift by 10 to return to the 1024 scale. The static axes are unit vectors,
 * and tempA to tempD are shared scratch instances whose contents last only until the next writer.
 */
package unnamed;

public final class Vector3
{
   public static final Vector3 AXIS_X;
   public static final Vector3 AXIS_Y;
   public static final Vector3 AXIS_Z;

   public static final Vector3 tempA;
   public static final Vector3 tempB;
   public static final Vector3 tempC;
   public static final Vector3 tempD;

   public int x;
   public int y;
   public int z;

   static
   {
      new Vector3(0, 0, 0);
      AXIS_X = new Vector3(1024, 0, 0);
      AXIS_Y = new Vector3(0, 1024, 0);
      AXIS_Z = new Vector3(0, 0, 1024);
      new Vector3(-1024, 0, 0);
      new Vector3(0, -1024, 0);
      new Vector3(0, 0, -1024);
      tempA = new Vector3();
      tempB = new Vector3();
      tempC = new Vector3();
      tempD = new Vector3();
      new Vector3();
      new Vector3();
   }

   /**
    * Private, so only the static block uses it to build the constant vectors.
    */
   private Vector3(int ntx, int nty, int ntz)
   {
      set(ntx, nty, ntz);
   }

   public Vector3()
   {
   }

   public Vector3(Vector3 from)
   {
      copyFrom(from);
   }

   public final void translate(int dx, int dy, int dz)
   {
      x += dx;
      y += dy;
      z += dz;
   }

   // fixed point with 10 fractional bits
   public final void normalize()
   {
      long lx = x;
      long ly = y;
      long lz = z;
      // The squared length has 20 fractional bits; e.g. (2048, 0, 0) gives 4194304, and 4096 after
      // the shift below is passed to Gfx.fixedSqrt.
      long len = lx * lx + ly * ly + lz * lz;
      // Too long for the int below: halved until it fits, which keeps the direction.
      while (len >> 10 > Integer.MAX_VALUE)
      {
         lx >>= 1;
         ly >>= 1;
         lz >>= 1;
         len = lx * lx + ly * ly + lz * lz;
      }
      int dist = Gfx.fixedSqrt((int) (len >> 10));
      // A vector shorter than 32 (length 0) is left as it is.
      if (dist == 0)
         return;
      x = (int) ((lx << 10) / dist);
      y = (int) ((ly << 10) / dist);
      z = (int) ((lz << 10) / dist);
   }

   public final void cross(Vector3 terrain, Vector3 heightmap)
   {
      // Both inputs are read into locals first, so the target may also be one of the arguments.
      // Example: AXIS_X cross AXIS_Y gives z = 1024 * 1024 >> 10 = 1024, that is AXIS_Z.
      long ax = terrain.x;
      long ay = terrain.y;
      long az = terrain.z;
      long bx = heightmap.x;
      long by = heightmap.y;
      long bz = heightmap.z;
      x = (int) ((ay * bz - az * by) >> 10);
      y = (int) ((az * bx - ax * bz) >> 10);
      z = (int) ((ax * by - ay * bx) >> 10);
   }

   public final void copyFrom(Vector3 from)
   {
      x = from.x;
      y = from.y;
      z = from.z;
   }

   public final void set(int ntx, int nty, int ntz)
   {
      x = ntx;
      y = nty;
      z = ntz;
   }

   public final int distanceSquared(Vector3 from)
   {
      // Example: points 2048 apart on x give 4194304 >> 10 = 4096, which is 4.0, the square of
      // 2.0.
      long dx = from.x - x;
      long dy = from.y - y;
      long dz = from.z - z;
      return (int) ((dx * dx + dy * dy + dz * dz) >> 10);
   }

   public final String toString()
   {
      return null;
   }
}
