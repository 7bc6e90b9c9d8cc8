package com.obnonor.util;

import java.util.Random;

/**
 * Creates ids that are unique in this JVM and safe as XML ids and MIME tokens:
 * a seed followed by a counter, both in base 36.
 */
public class UidProvider
{
	private static String s_seed = createSeed( true );
	private static long s_counter = 0;

	public static synchronized String createId()
	{
		return s_seed + Long.toString( s_counter++, Character.MAX_RADIX );
	}

	/**
	 * Called once the server configuration is loaded: the seed is made 
	 * short or long as the configuration says (/server/id-generation/is-short-seed).
	 */
	public static synchronized void checkServerLoadTestSeed()
	{
		s_seed = createSeed( Utils.isShortSeed() );
	}

	private static String createSeed( boolean isShort )
	{
		Random random = new Random();
		String seed = Integer.toString( random.nextInt( Character.MAX_RADIX * Character.MAX_RADIX ), Character.MAX_RADIX );
		if ( !isShort )
		{
			seed = Long.toString( System.currentTimeMillis(), Character.MAX_RADIX ) + seed;
		}
		return "n" + seed + "_";
	}
}
