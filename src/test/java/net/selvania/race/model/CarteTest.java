/*
 * Checks Carte alone from its own package, so its angle, speed, picture and position fields are
 * set and read directly. Game is only built and never set up, so no lifecycle or game thread runs,
 * and the screen width and height Carte needs are set by hand.
 */
package net.selvania.race.model;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.LayerDrawable;

import net.selvania.race.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarteTest {
	/**
	 * Only built: onCreate and the rest of the lifecycle are never called.
	 */
	private final Game game = Robolectric.buildActivity(Game.class).get();
	private final Carte carte = new Carte(game);

	@Test
	public void buoysAheadAndInRangeOnly() {
		game.width = 800;
		game.height = 480;
		carte.add(new Passage(0, 1000, 100, 1000)); // ahead
		carte.add(new Passage(0, -1000, 100, -1000)); // behind
		carte.add(new Passage(0, 15000, 100, 15000)); // too far
		carte.compute();
		assertEquals(2, ((LayerDrawable) carte.getBouees(game)).getNumberOfLayers());
	}

	@Test
	public void turnStates() {
		carte.turnLeft();
		assertEquals(2, carte.boatPict);
		carte.turnLeft();
		assertEquals(-5, carte.angle);
		carte.turnRight();
		assertEquals(0, carte.boatPict);
		carte.turnRight();
		assertEquals(3, carte.boatPict);
		carte.turnRight();
		assertEquals(0, carte.angle);
		carte.turnLeft();
		assertEquals(0, carte.boatPict);
	}

	@Test
	public void cosinusAtQuarterTurnsAndNegativeAngles() {
		assertEquals(1f, Cosinus.cosinus(0), 1e-6f);
		assertEquals(0f, Cosinus.sinus(0), 1e-6f);
		assertEquals(1f, Cosinus.sinus(512), 1e-6f);
		assertEquals(-1f, Cosinus.cosinus(1024), 1e-6f);
		assertEquals(Cosinus.cosinus(1536), Cosinus.cosinus(-512), 1e-6f);
		// heading -512 is a quarter turn left: the boat moves along -x
		carte.angle = -512;
		carte.vitesse = 10;
		carte.compute();
		assertEquals(-10, carte.posX);
		assertEquals(0, carte.posY);
	}
}
