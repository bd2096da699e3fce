/*
 * Holds one buoy's world coordinates and whether it is the blue one.
 */
package net.selvania.race.model;

public class Bouee
{
	public Bouee(int x, int y, boolean bleue)
	{
		this.x = x;
		this.y = y;
		this.bleue = bleue;
	}


	public boolean bleue = false;
	public int x, y;
}
