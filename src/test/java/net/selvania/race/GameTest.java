/*
 * Drives the Game activity under Robolectric on an 800 by 480 landscape screen unless a test
 * overrides it, using Play to launch, wait, tap and capture the window. Each test checks one
 * behaviour through what the screen or model shows: window setup and thread lifetime, picture
 * scaling, tap handling, the race loop, minimap pixels, and pause and resume. Layers are reached
 * by child index, so the order of views in the race layout must stay as these indices expect.
 * Carte's position and heading are private to this package and are read by reflection, and native
 * graphics mode lets drawn pixels be compared.
 */
package net.selvania.race;

import static net.selvania.race.Play.layer;
import static net.selvania.race.Play.run;
import static net.selvania.race.Play.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	/** The top two bits of each channel: the minimap's lines lie over its points at alpha 50. */
	private static final int TOP_BITS = 0xffc0c0c0;

	@Test
	public void launchOpensTheRaceScreen() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main only forwards: the activity it starts next must be Game.
		assertEquals(Game.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ActivityController<Game> started = Play.launch();
		Game game = started.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		assertTrue(game.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// sea, trail, sky, buoys, boat, text line, course minimap, player's dot
		assertEquals(8, ((ViewGroup) layer(game, 0).getParent()).getChildCount());
		// The game thread runs while the activity lives and must have ended once it is destroyed;
		// the bounded join makes a thread that never stops fail the assert instead of hanging the
		// test.
		assertTrue(game.gameThread.isAlive());
		started.pause().stop().destroy();
		game.gameThread.join(1000);
		assertFalse(game.gameThread.isAlive());
	}

	@Test
	@Config(qualifiers = "w854dp-h480dp-land")
	public void seaAndSkyFillAWidthTheirPicturesDoNotDivide() throws Exception {
		Game game = Play.launch().get();
		// Indices 0 and 2 are the sea and the sky.
		for (int index : new int[] { 0, 2 }) {
			ImageView view = (ImageView) layer(game, index);
			RectF drawn = new RectF(view.getDrawable().getBounds());
			// Mapping the drawable's bounds through the image matrix gives the rectangle actually
			// drawn, whose right edge must reach the 854 width within half a pixel.
			view.getImageMatrix().mapRect(drawn);
			assertEquals(854f, drawn.right, 0.5f);
		}
	}

	@Test
	public void tapsSteerAndSetTheSpeed() throws Exception {
		Game game = Play.launch().get();
		TextView line = (TextView) layer(game, 5);
		// A tap on the left part of the screen gives picture 2, the same one a first turnLeft
		// gives in CarteTest.
		tap(game, 100, 240);
		assertEquals(2, game.carte.getBoatPict());
		tap(game, 700, 240); // under 250 ms: ignored
		assertEquals(2, game.carte.getBoatPict());
		// Waiting past the 250 ms gap lets the next tap count.
		run(300);
		tap(game, 700, 240);
		// Turning right from picture 2 returns to the straight picture 0.
		assertEquals(0, game.carte.getBoatPict());
		run(300);
		// A tap in the middle column sets the speed by height: low at y 400 gives 3, high at y 100
		// gives 0.
		tap(game, 400, 400);
		assertEquals("Speed 3", line.getText().toString());
		run(300);
		tap(game, 400, 100);
		assertEquals("Speed 0", line.getText().toString());
	}

	@Test
	public void raceLoopMovesAndTurnsTheBoat() throws Exception {
		Game game = Play.launch().get();
		for (int i = 0; i < 10; i++) {
			game.carte.speedUp();
		}
		game.carte.turnRight();
		run(500);
		// These fields cannot be seen from this package, so they are read by reflection.
		int angle = ReflectionHelpers.getField(game.carte, "angle");
		int posX = ReflectionHelpers.getField(game.carte, "posX");
		int posY = ReflectionHelpers.getField(game.carte, "posY");
		assertTrue(angle > 0 && posX > 0 && posY > 0);
		assertTrue(shows(layer(game, 4), R.drawable.boat3));
		assertTrue(shows(layer(game, 1), R.drawable.trainegauche));
		assertTrue(((TextView) layer(game, 5)).getText().toString().matches("30Speed +\\d+fps"));
	}

	/**
	 * Compares pixels rather than instances, so a freshly decoded resource matches the view's
	 * bitmap; the view must be an ImageView holding a BitmapDrawable.
	 */
	private static boolean shows(View view, int id) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		return shown.sameAs(BitmapFactory.decodeResource(view.getResources(), id));
	}

	@Test
	public void minimapsShowTheCourseAndFollowTheBoat() throws Exception {
		Game game = Play.launch().get();
		Bitmap start = Play.screen(game);
		// Carte's mapping, width 800 and height 480: the blue point (-1000, 1500), the red point
		// (-2500, 6500) and the player at (0, 0).
		assertEquals(Color.BLUE & TOP_BITS, start.getPixel(757, 40) & TOP_BITS);
		assertEquals(Color.RED & TOP_BITS, start.getPixel(726, 5) & TOP_BITS);
		assertEquals(Color.WHITE & TOP_BITS, start.getPixel(778, 50) & TOP_BITS);
		// The boat first speeds up to move, then slows down so it barely moves between reading
		// posY and drawing the screen.
		for (int i = 0; i < 20; i++) {
			game.carte.speedUp();
		}
		run(500);
		for (int i = 0; i < 20; i++) {
			game.carte.speedDown();
		}
		run(100);
		int posY = ReflectionHelpers.getField(game.carte, "posY");
		Bitmap moved = Play.screen(game);
		// The player's dot has left its starting pixel.
		assertNotEquals(Color.WHITE & TOP_BITS, moved.getPixel(778, 50) & TOP_BITS);
		// Worked row: at posY 0, 11000 times 120 over 17500 is 75 in integer division, so the row
		// is 125 minus 75, which is 50, the starting pixel; a larger posY gives a higher row.
		assertEquals(Color.WHITE & TOP_BITS, moved.getPixel(778, 125 - (posY + 11000) * 120 / 17500) & TOP_BITS);
	}

	@Test
	public void pauseShowsTheMainLayoutAndResumeTheRace() throws Exception {
		ActivityController<Game> game = Play.launch();
		// The first child of content is the race layout; after resume it must be the very same
		// view, not a rebuilt one.
		ViewGroup content = game.get().findViewById(android.R.id.content);
		View race = content.getChildAt(0);
		game.pause();
		TextView shown = (TextView) content.getChildAt(0);
		assertEquals(game.get().getString(R.string.hello), shown.getText().toString());
		game.resume();
		assertSame(race, content.getChildAt(0));
	}
}
