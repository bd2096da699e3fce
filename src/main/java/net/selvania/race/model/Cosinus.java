/*
 * Precomputes the cosine of each of 2048 steps per full turn, so cosine and sine of any integer
 * angle are plain table reads.
 */
package net.selvania.race.model;

/**
 * Table des cosinus : un tour complet vaut 2048.
 */
public class Cosinus
{
	private static final float[] table = new float[2048];

	static
	{
		for (int i = 0; i < 2048; i++)
		{
			table[i] = (float) Math.cos(i * Math.PI / 1024);
		}
	}


	/**
	 * Any angle, negative ones included: the index keeps it modulo 2048.
	 */
	public static float cosinus(int angle)
	{
		return table[angle & 2047];
	}


	public static float sinus(int angle)
	{
		// Sine is cosine a quarter turn (512) earlier: sinus(512) reads table[0], which is 1.
		return table[(angle - 512) & 2047];
	}
}
