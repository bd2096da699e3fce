/*
 * Pairs a blue and a red buoy into one gate.
 */
package net.selvania.race.model;

public class Passage
{
	public Passage(int x1, int y1, int x2, int y2)
	{
		blue = new Bouee(x1, y1, true);
		red = new Bouee(x2, y2, false);
	}

	Bouee blue;
	Bouee red;
}
