package bradavik.common.util;

/*********************************************************************************************************************
 * Various math utils.
 ********************************************************************************************************************/
public class MathUtil
{
	/**
	 * Index is whole degrees and the value is tan scaled by 1e5 (index 45 holds 99999). The two
	 * final entries cap the search at Integer.MAX_VALUE.
	 */
	private static final int[] m_atanArray =
		new int[]{0, 1745, 3492, 5240, 6992, 8748, 10510, 12278, 14054, 15838, 17632, 19438, 21255,
			23086, 24932, 26794, 28674, 30573, 32491, 34432, 36397, 38386, 40402, 42447, 44522,
			46630, 48773, 50952, 53170, 55430, 57735, 60086, 62486, 64940, 67450, 70020, 72654, 75355,
			78128, 80978, 83909, 86928, 90040, 93251, 96568, 99999, 103553, 107236, 111061, 115036,
			119175, 123489, 127994, 132704, 137638, 142814, 148256, 153986, 160033, 166427, 173205,
			180404, 188072, 196261, 205030, 214450, 224603, 235585, 247508, 260508, 274747, 290421,
			307768, 327085, 348741, 373205, 401078, 433147, 470463, 514455, 567128, 631375, 711536,
			814434, 951436, 1143005, 1430066, 1908113, 2863625, 5728996, 2147483647, 2147483647};

	// Returns cos in precision of 8 decimal digits (Scaled by e8)
	public static int cos(int deg)
	{
		// arg within range of 0..2pi
		while(deg < 0)
		{
			// Angles are in millionths of a degree; 360000000 is a full turn.
			deg += 360000000;
		}
		while(deg >= 360000000)
		{
			deg -= 360000000;
		}

		// Quarters on the cycle:
		// 0: Between 0 and 90 degrees
		// 1: Between 90 and 180 degrees
		// 2: Between 180 and 270 degrees
		// 3: Between 270 and 360 degrees
		// Since cos(x) is even (f(x)=f(-x)) it's the same for negative args
		int quarter = 0;

		// Tailor with approximation 0..pi/2 segment if necessary
		if(deg >= 270000000)
		{
			quarter = 3;
			deg = 360000000 - deg;
		}
		else if(deg >= 180000000)
		{
			quarter = 2;
			deg -= 180000000;
		}
		else if(deg >= 90000000)
		{
			quarter = 1;
			deg = 180000000 - deg;
		}

		// Converts to radians in Q30 fixed point: 90000000 gives about 1686629700, π/2 times 2^30.
		long rad = ((long)deg) * 18740330 / 1000000;
		long rad2 = (rad * rad) >> 30;
		// Horner evaluation of 1 - x²/2 + x⁴/24 - ..., each constant in its own binary scale,
		// hence the differing shifts. 536870912 and 1073741824 are 1/2 and 1 in Q30.
		long coef7 = 601731551L * rad2;
	    coef7 = coef7 >> 37;
	    coef7 -= 620535662L;
	    long coef6 = coef7 * rad2;
	    coef6 = coef6 >> 36;
	    coef6 += 872628276L;
	    long coef5 = coef6 * rad2;
	    coef5 = coef5 >> 36;
	    coef5 -= 763549741L;
	    long coef4 = coef5 * rad2;
	    coef4 = coef4 >> 35;
	    coef4 += 715827882L;
	    long coef3 = coef4 * rad2;
	    coef3 = coef3 >> 34;
	    coef3 -= 536870912L;
	    long tailor = coef3 * rad2;
	    tailor = tailor >> 30;
	    tailor += 1073741824L;
	    // Rescales Q30 to 1e8, so cos(0) returns 100000000.
	    tailor = tailor * 100000000L >> 30;

		// Quarters 1 and 2 were reflected about 180 degrees, where cosine is negative.
		if(quarter == 1 || quarter == 2)
		{
			tailor = -tailor;
		}

		return (int)tailor;
	}

	// Returns sin in precision of 8 decimal digits (Scaled by e8)
	public static int sin(int deg)
	{
		// sin(x)=cos(x-pi/2)
		return cos(deg - 90000000);
	}

	// Gets a Tan() value, returns atan in precision of 5 decimal digits (Scaled by e5)
	public static int atan(int tan)
	{
		boolean isNegative = false;

		if(tan < 0)
		{
			tan = -tan;
			isNegative = true;
		}

		// Binary search
		int lowIdx = 0, highIdx = m_atanArray.length - 1;
		// Returns whole degrees, rounded down. Example: 50000 lies between entries 26 and 27, so
		// the result is 26. The sign follows the input.
		int deg = (highIdx + lowIdx) >> 1;

		while(lowIdx < highIdx)
		{
	        if(tan == m_atanArray[deg + 1])
			{
				deg++;
				break;
			}
 
	        if(tan > m_atanArray[deg + 1])
			{
				lowIdx = deg + 1;
			}
			else
			{
				highIdx = deg;
			}
			deg = (highIdx + lowIdx) >> 1;
		}
		if(isNegative)
		{
			deg = -deg;
		}
		return deg;
	}

	// Get a tan, return arctan in precision of 6 decimal digits (Scaled by e6)
	public static int atan2(int ratio)
	{
	    boolean Invert = false;
	    boolean IsNegative = false;
	    
	    long x = ratio;	
	    if(x < 0)
	    {
	    	x = -x;
	    	IsNegative = true;
	    }
	    if(x > 1000000)
	    {
	        // For a ratio above 1, uses atan(x) = π/2 - atan(1/x). 1e12/x keeps the 1e6 scale.
	        x = 1000000000000L / x;
	        Invert = true;
	    }
	    // Use the fact that tan(angle-30)=(tan(angle)-tan(30))/(1+tan(angle)*tan(30))
	    // We keep iterating the formula until the remaining angle is small enough
	    int sp = 0;
	    long term;

	    while(x > 261799) // about 15 degrees
	    {
	        sp++;
	        term = x + 1732050; // sqrt(3) = 1/tan(30 degrees)
	        term = 1000000000000L / term;
	        x = 1732050 * x / 1000000;
	        x = term * (x - 1000000) / 1000000;
	    }
	    // Rational approximation of arctan on the reduced range
	    long x2 = x * x / 1000000;
	    // Result is in radians scaled by 1e6; 1570796 below is π/2.
	    long retval = (603105L + 559137000000L / (x2 + 1408781L) - 51604L * x2 / 1000000) * x / 1000000;
		
	    // Add the 30 degrees for each iteration we did above
	    while(sp > 0)
	    {
	        retval += 523598; // 30 degrees
	        sp--;
	    }
	    if(Invert)
	    {
	    	retval = 1570796L - retval;
	    }
	    if(IsNegative)
	    {
	    	retval = - retval;
	    }
	    return (int) retval;
	}

    /**
     * Bitwise integer square root. The result is rounded up when the remainder exceeds the root:
     * 15 gives 4 and 10 gives 3.
     */
    public static int sqrt(long y)
    {
        long x = 0;
        long b = (long)1<<62; // second-to-top bit set
        do
        {
            long temp = x + b;
            if (temp <= y)
            {
                y -= temp;
                x = temp + b;
            }
            x >>= 1;
            // For negative numbers this next instruction will always be zero
            x &= 0x7FFFFFFFFFFFFFFFL;
            b >>= 2;
        }
        while(b != 0);
        
        // Make rounding a little more opimistic
        if(y > x)
        {
            x++;
        }
        
        return (int)x;
    }

    public static int sqrt(int y)
    {
        int x = 0;
        int b = 1<<30; // second-to-top bit set
        do
        {
            int temp = x + b;
            if (temp <= y)
            {
                y -= temp;
                x = temp + b;
            }
            x >>= 1;
            // For negative numbers this next instruction will always be zero
            x &= 0x7FFFFFFF;
            b >>= 2;
        }
        while(b != 0);
        
        // Make rounding a little more opimistic
        if(y > x)
        {
            x++;
        }
        
        return x;
    }

	public static int pow(int number, int power)
	{
		int exp;
		
		if(power == 0)
		{
			exp = 1;
		}
		else if(power == 1)
		{
			exp = number;
		}
		else
		{
			exp = number;
			// Overflow wraps silently.
			for(int i = 1; i < power; i++)
			{
				exp *= number;
			}
		}
		return exp;
	}

    /**
     * Input and result are scaled by 1e8, so exp(0) is 100000000. Sums 14 Taylor terms, rescaling
     * after each product.
     */
    public static long exp(long exp)
    {
        long myNominator = 1;
        long myDenominator = 1;
    
        long myRetVal = 100000000L;
        for(int i = 1; i < 15; i++)
        {
            myNominator *= exp;
            myDenominator *= i;
            long temp = myNominator / myDenominator;
            if(i > 1)
            {
                temp /= 100000000L;
                myNominator /= 100000000L;
            }
            myRetVal += temp;
        }

        return myRetVal;
    }

	public static int tan(int deg)
	{
		long sin = sin(deg);
		long cos = cos(deg);
		return (int)( 100000000 * sin / cos);
	}
	
    public static long ln ( long expo )
    {
    		long result = 0;
    		// Uses ln(x) = 2·atanh((x-1)/(x+1)) with 21 odd terms; input and result are scaled by
    		// 1e8. Input must be positive.
    		long q = ( expo - 100000000L ) * 100000000L / ( 100000000L + expo );
    		long q2 = q * q / 100000000L;
    		long pow = 100000000L;
    		for(int i = 1; i <= 41; i += 2) {
    		    	result += q * pow / i / 100000000L;
    		    	pow = pow * q2 / 100000000L;
    		}
    		result *= 2;
    		return result;
    }      	
}
