/*
 * Shared helpers start the game the way Main asks for it, advance real time and the main looper
 * together, reach layers by index, capture the window and send taps. The play test replays the
 * taps read from the touches property, prints the text line after each, and saves a final
 * screenshot. Callers rely on launch having already waited, so the game thread and the first UI
 * updates have run.
 */
package net.selvania.race;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays the host's part that Android plays on a phone. It launches Main,
 * then the Game that Main asks for, lets it run and delivers the taps of -Dtouches="x,y;x,y".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	static ActivityController<Game> launch() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Game is built from the intent Main sends, so it receives the same extras as on a phone.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<Game> game = Robolectric.buildActivity(Game.class, intent).setup();
		// Half a second lets the game thread start and its first posted updates reach the views
		// before callers inspect them.
		run(500);
		return game;
	}

	/** The game thread runs in real time: the main looper follows it. */
	static void run(long millis) throws InterruptedException {
		// The sleep gives the real game thread time to work; the looper is then advanced by the
		// same amount so posts it made, delayed ones included, run.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static View layer(Game game, int index) {
		// Indices count the children of the race layout, which is the first child of content.
		return ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}

	static Bitmap screen(Game game) {
		View decor = game.getWindow().getDecorView();
		// The decor view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void tap(Game game, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a single tap.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			game.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		}
	}

	@Test
	public void play() throws Exception {
		Game game = launch().get();
		TextView line = (TextView) layer(game, 5);
		// An empty or missing property gives one empty entry without a comma, so no tap is sent;
		// "100,240;700,240" gives two taps.
		for (String touch : System.getProperty("touches", "").split(";")) {
			if (touch.contains(",")) {
				String[] xy = touch.split(",");
				tap(game, Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
				System.out.println("tap " + touch + ": " + line.getText());
				// 300 ms is longer than the 250 ms gap between taps that the game requires.
				run(300);
			}
		}
		run(1000);
		System.out.println(line.getText());
		// The target directory must exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen(game).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
