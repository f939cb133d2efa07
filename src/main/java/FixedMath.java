/**
 * 16.16 fixed point: ONE = 65536 stands for 1.0.
 */
final class FixedMath
{
	public final static int ONE = (1 << 16);
	
	// factor for converting degrees to radians, in 16.16 fixed point
	public final static int DEG_TO_RAD;
	
	/**
	 * Convert an integer value to 16.16 fixed-point format.
	 */
	private static int toFixed(int i)
	{
		return i << 16;
	}
	
  private final static int sinQuadrant[] =
	{
			26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 
			64, 32, 16, 8, 4 ,2, 1, 0, 0, 0
	};	
	
	  private final static int cosQuadrant[] =		
  	{
			0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835,
		  454261, 499687, 545113, 590539, 635965, 681391, 726817
		};

	static
	{
		// 205887 is one more than the PI used by sin and cos (2 × 102943 = 205886); 205887 / 180
		// in 16.16 gives about 1143.
		DEG_TO_RAD = fixedDiv(205887, toFixed(180));
	}
	
	/**
	 * Divides two Fixed Point numbers.
	 * 
	 * @return Fixed Point Representation of the quotient
	 */
	private static int fixedDiv(final int a, final int b)
	{
		// Widening to long keeps a << 32 from overflowing; the 32-bit shift and the shift back by
		// 16 leave a 16.16 quotient. A zero b throws ArithmeticException.
		return (int)(((long)a << 32) / b >> 16);
	}

	/**
	 * Computes the sine of an angle.
	 * 
	 * @param angle
	 * @return Fixed Point Representation of the sine
	 */
	public static int sin(int angle)
	{
		final int HALF_PI = 102943;
		final int  PI = HALF_PI*2;

		// Angle is 16.16 radians; the branches fold 0..2π into the first quadrant and keep the
		// sign separately.
		if (angle == 0 || angle == PI)
		{
			return 0;
		}

		int sign = 1;
		if (angle > HALF_PI && angle <= PI)
		{
			angle = PI - angle;
		}
		else if (angle > PI && angle <= HALF_PI+PI)
		{
			angle = angle - PI;
			sign = -1;
		}
		else if (angle > HALF_PI+PI)
		{
			angle = PI*2 - angle;
			sign = -1;
		}
		
		
		
		// Squares reach about 1.06e10 for a quarter turn, beyond int range.
		final long angle_2 = ((long)angle)*angle;
		
		
		
		long temp = (angle_2*498);
		
		temp>>=16;
		temp -= 713162752; //10882 <<16
		temp *= angle_2;
		
		temp>>=32;
		temp += ((long)ONE)<<16;
		temp *= angle;		
		temp >>=32;

		return sign*(int)temp;		
	}
	
	/**
	 * Computes the cosine of an angle.
	 * 
	 * @param angle
	 * @return Fixed Point Representation of the cosine
	 */
	public static int cos(int angle)
	{
		final int HALF_PI = 102943;
		final int PI = HALF_PI*2;
		int sign = 1;
		
		// An exact quarter turn returns 0 directly instead of the polynomial's value.
		if (angle ==HALF_PI)
		{
			return 0;
		}
		if (angle  > HALF_PI && angle <= PI)
		{
			angle = PI - angle;
			sign = -1;
		}
		else
			if (angle > HALF_PI && angle <= HALF_PI+PI)
			{
				angle = angle-PI;
				sign = -1;
			}
			else if (angle > HALF_PI+PI)			
			{
				// Leaves a negative angle; only its square is used below, so the sign does not
				// matter.
				angle = angle-PI*2;
			}
		
		final long angle_2 = ((long)angle) * angle;
		
		long temp = (angle_2*2328);
		temp>>=32;
		temp -= 32551;
		temp *= angle_2;
		temp>>=32;
		
		// The polynomial yields only the part below 1.0; ONE is added back.
		return sign*((int)temp+ONE);
	}
} // end of FixedMath
