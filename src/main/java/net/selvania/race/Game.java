/*
 * Draws a full-screen landscape scene. onCreate stacks the merbleue, traine, cielbleu, bouees and
 * fleche ImageViews, a text label and the Carte mini-maps in one FrameLayout, and places each
 * image through a Matrix built from its bitmap size and the display size. Touches on the layer
 * views steer the shared Carte model or change its speed. A background thread loops about every 20
 * ms: it calls carte.compute and posts runnables to the UI Handler that swap pictures, jitter the
 * traine layer and refresh the text, until onDestroy sets finished. Two sensor listeners shift
 * merbleueTX/TY from orientation changes.
 */
package net.selvania.race;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.util.List;

import net.selvania.race.model.Carte;

public class Game extends Activity implements OnTouchListener {
	/**
	 * Views are drawn in the order they are added in onCreate, so later ones cover earlier ones.
	 */
	private ImageView flecheImage, merbleueImage, fondmerImage,
			fondmerImage2, traineImage, cielbleuImage, boueesImage;
	private Matrix flecheMatrix, merbleueMatrix, fondmerMatrix, traineMatrix,
			cielbleuMatrix;
	private float flecheTX, flecheTY;
	private float fondmerTX, fondmerTY;
	private float traineTX, traineTY;
	/**
	 * Offsets in screen pixels applied after each scale; the sensor listeners also move
	 * merbleueTX/TY.
	 */
	private float merbleueTX, merbleueTY;
	private int cielbleuTX;
	private float cielbleuTY;
	private float flecheZoom, fondmerZoom, merbleueZoom, traineZoom, cielbleuZoom;
	/**
	 * Native bitmap sizes, read once in onCreate; every placement below derives from them and the
	 * display size.
	 */
	private int flecheWidth, fondmerWidth, merbleueWidth, traineResWidth, cielbleuWidth;
	private int flecheHeight, fondmerHeight, merbleueHeight, traineResHeight, cielbleuHeight;
	/**
	 * Display size in pixels, read before any matrix or game-thread constant is computed from it.
	 */
	public int width, height;
	/**
	 * Created on the UI thread, so every runnable the game thread posts runs on the UI thread,
	 * where the views may be changed.
	 */
	private Handler mHandler;
	private FrameLayout frameLayout;

	private TextView tv;

	Thread gameThread;

	/**
	 * Mini-map player overlay, invalidated from the game thread each iteration through
	 * postInvalidate.
	 */
	private View miniMap;

	/**
	 * Model read and changed both by the UI thread (touches, posted runnables) and by the game
	 * thread (compute).
	 */
	Carte carte;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built first because the mini-map views it supplies are added at the end of onCreate.
		carte = Carte.getSample(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// requestWindowFeature has to come before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL);
		frameLayout = new FrameLayout(this);
		frameLayout.setKeepScreenOn(true);
		flecheImage = new ImageView(this);
		merbleueImage = new ImageView(this);
		fondmerImage = new ImageView(this);
		fondmerImage2 = new ImageView(this);
		traineImage= new ImageView(this);
		cielbleuImage= new ImageView(this);
		boueesImage= new ImageView(this);
		// These bitmaps are decoded only to read their pixel sizes and are recycled once the sizes
		// are stored; the ImageViews load their own images through setImageResource.
		Bitmap flecheRes = BitmapFactory.decodeResource(getResources(),
				R.drawable.boat2);
		Bitmap merbleueRes = BitmapFactory.decodeResource(getResources(),
				R.drawable.merbleue);
		Bitmap cielbleuRes = BitmapFactory.decodeResource(getResources(),
				R.drawable.ciel);
		Bitmap merfondRes = BitmapFactory.decodeResource(getResources(),
				R.drawable.merfond);
		Bitmap traineRes = BitmapFactory.decodeResource(getResources(),
				R.drawable.trainedroite);

		flecheImage.setImageResource(R.drawable.boat1); 
		merbleueImage.setImageResource(R.drawable.merbleue);
		fondmerImage2.setImageResource(R.drawable.merfond);
		fondmerImage.setImageResource(R.drawable.merfond);
		traineImage.setImageResource(R.drawable.traine);
		cielbleuImage.setImageResource(R.drawable.ciel);
		// MATRIX scale type draws each image through the Matrix set later instead of fitting it to
		// the view.
		flecheImage.setScaleType(ScaleType.MATRIX);
		boueesImage.setScaleType(ScaleType.MATRIX);
		merbleueImage.setScaleType(ScaleType.MATRIX);
		fondmerImage2.setScaleType(ScaleType.MATRIX);
		fondmerImage.setScaleType(ScaleType.MATRIX);
		traineImage.setScaleType(ScaleType.MATRIX);
		cielbleuImage.setScaleType(ScaleType.MATRIX);
		tv = new TextView(this);
		// Add order is draw order: merbleue, traine, cielbleu, bouees, fleche, then the text, with
		// both mini-map views added last on top.
		frameLayout.addView(merbleueImage, params);
		frameLayout.addView(traineImage, params);
		frameLayout.addView(cielbleuImage, params);
		frameLayout.addView(boueesImage, params);
		frameLayout.addView(flecheImage, params);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		frameLayout.addView(tv, params1);
		Display d = getWindowManager().getDefaultDisplay();
		width = d.getWidth();
		height = d.getHeight();
		setContentView(frameLayout);
		mHandler = new Handler();
		flecheWidth = flecheRes.getWidth();
		flecheHeight = flecheRes.getHeight();
		flecheRes.recycle();
		merbleueWidth = merbleueRes.getWidth();
		merbleueHeight = merbleueRes.getHeight();
		merbleueRes.recycle();
		cielbleuWidth = cielbleuRes.getWidth();
		cielbleuHeight = cielbleuRes.getHeight();
		cielbleuRes.recycle();
		fondmerWidth = merfondRes.getWidth();
		fondmerHeight = merfondRes.getHeight();
		merfondRes.recycle();
		traineResWidth = traineRes.getWidth();
		traineResHeight = traineRes.getHeight();
		traineRes.recycle();
		// Scales fleche to a quarter of the screen height and centres it; e.g. height 480 and a
		// 120 px bitmap give zoom 1.0, and width 800 with a 100 px wide bitmap gives flecheTX (800
		// - 100) / 2 = 350.
		flecheZoom = (float) (height / 4. / flecheHeight);
		flecheMatrix = new Matrix();
		flecheMatrix.setScale(flecheZoom, flecheZoom);
		flecheTX = (width - flecheWidth * flecheZoom) / 2f;
		flecheTY = height * 0.70f;
		// postTranslate applies after the scale, so the offsets are in screen pixels, not bitmap
		// pixels.
		flecheMatrix.postTranslate(flecheTX, flecheTY);
		merbleueZoom = .05f;
		fondmerImage.setAlpha(180);
		merbleueMatrix = new Matrix();
		// Stretched unevenly to the full width and 85% of the height, with its top 20% down the
		// screen.
		merbleueMatrix.setScale((width +0f) / merbleueWidth, 0.85f * height
				/ merbleueHeight);
		merbleueTX = 0f;
		merbleueTY = height * .2f;
		merbleueMatrix.postTranslate(merbleueTX, merbleueTY);
		
		
		cielbleuZoom = .05f;
		cielbleuMatrix = new Matrix();
		// Covers the top 20.5% of the height, overlapping merbleue's top edge by 0.5%.
		cielbleuMatrix.setScale((width +0f) / cielbleuWidth, 0.205f * height
				/ cielbleuHeight);
		cielbleuTX = 0;
		cielbleuTY = 0f;
		cielbleuMatrix.postTranslate(cielbleuTX, cielbleuTY);
		
		
		fondmerZoom = (width +0f) / fondmerWidth;
		fondmerMatrix = new Matrix();
		fondmerMatrix.setScale(fondmerZoom, 0.90f * height / fondmerHeight);
		fondmerTX = 0f;
		fondmerTY = height * .2f;
		fondmerMatrix.postTranslate(fondmerTX, fondmerTY);

		// Scaled to a fifth of the height, centred horizontally, with its top at 80% of the
		// height.
		traineZoom = (float) (height / 5. / traineResHeight);
		traineMatrix = new Matrix();
		traineMatrix.setScale(traineZoom, traineZoom);
		traineTX = (width - traineResWidth * traineZoom) / 2f;
		traineTY = height * .8f;
		traineMatrix.postTranslate(traineTX, traineTY);

		// Runs from the UI queue after onCreate returns; the game loop later reapplies the traine
		// and fleche matrices every iteration.
		mHandler.post(new Runnable() {
			public void run() {
				flecheImage.setImageMatrix(flecheMatrix);
				fondmerImage2.setImageMatrix(fondmerMatrix);
				merbleueImage.setImageMatrix(merbleueMatrix);
				fondmerImage.setImageMatrix(fondmerMatrix);
				traineImage.setImageMatrix(traineMatrix);
				cielbleuImage.setImageMatrix(cielbleuMatrix);
			}
		});

		getSharedPreferences("RobinHood", 0);
		// Only the six image layers get this listener; the bouees, text and mini-map views get
		// none.
		registerTouch();
		
		frameLayout.addView(carte.getMiniMap(), params);

		miniMap = carte.getMiniMapPlayer();
		frameLayout.addView(miniMap, params);
		
		// Started last because the thread's constant fields and its loop read miniMap and every
		// size and zoom set above.
		gameThread = getGameThread();
		gameThread.start();
	}

	/**
	 * Volatile so the game thread sees the write from onDestroy; the loop ends after its current
	 * iteration.
	 */
	protected volatile boolean finished = false;

	protected double taux;
	
	/**
	 * Picture index last applied to the views, read and written only inside runnables on the UI
	 * thread.
	 */
	private int boatPict = 0;

	/**
	 * Event time of the last accepted touch.
	 */
	long prev = 0;
	
	// Touches on the sides steer, the lower middle speeds up, the upper middle slows down
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches less than 250 ms apart are left unconsumed; with prev at 1000, an event at 1200
		// is dropped and one at 1250 is taken and becomes prev.
		if(event.getEventTime() - prev <250){
			return false;
		}else{
			prev = event.getEventTime();
		}
		float x = event.getX();
		float y = event.getY();
		// Recentres on the screen middle and checks the side zones first; with width 800 the
		// centre strip is ±128 px, so x 200 turns left at any height, while x 400 speeds up below
		// the middle and slows down above it.
		x =x -width/2f;
		y =y -height/2f;
		if(x <width * -0.16f) {
			 carte.turnLeft();
		}else if(x> width*.16f) {
			 carte.turnRight();
		}else  if(y>0) {
			 carte.speedUp();
		}else {
			carte.speedDown();
		}
		tv.setText("Speed "+carte.getSpeed());
		return true;
	}

	private void registerTouch() {
		merbleueImage.setOnTouchListener(this);
		flecheImage.setOnTouchListener(this);
		fondmerImage.setOnTouchListener(this);
		fondmerImage2.setOnTouchListener(this);
		traineImage.setOnTouchListener(this);
		cielbleuImage.setOnTouchListener(this);
		taux = 3;

	}

	/**
	 * Ring buffer of four samples whose slots start at zero: the first call with 100 returns 25,
	 * and the fourth 100 in a row returns 100; the int cast truncates toward zero.
	 */
	private class DigitalAverage {
		final int history_len = 4;
		double[] mLocHistory = new double[history_len];
		int mLocPos = 0;

		int average(double aLoc) {
			float avg = 0;
			mLocHistory[mLocPos] = aLoc;
			mLocPos++;
			if (mLocPos > mLocHistory.length - 1) {
				mLocPos = 0;
			}
			for (double loc : mLocHistory) {
				avg += loc;
			}
			avg = avg / mLocHistory.length;

			return (int) avg;
		}
	}

	/**
	 * Attaches one OrientationListner to every sensor in the list; the listener sorts the events
	 * by type itself.
	 */
	private void registerSensor2() {
		SensorManager mSensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensor = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		SensorEventListener mOrientationListener = new OrientationListner();
		for (Sensor s : sensor) {
			mSensorManager.registerListener(mOrientationListener, s,
					SensorManager.SENSOR_DELAY_GAME);
		}

	}

	private void registerSensor() {
		taux = 1;
		SensorManager mSensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(new SensorEventListener() {
			private float px = 0;
			private float py = 0;
			private float pz = 0;
			private long last = 0;

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			public void onSensorChanged(SensorEvent se) {
				float sx = se.values[0];
				float sy = se.values[1];
				float sz = se.values[2];
				// Elapsed milliseconds; on the first event last is 0 and t is huge, but that event
				// only records the baseline.
				float t = System.currentTimeMillis() - last;
				last = System.currentTimeMillis();
				// The baseline is stored while px and py are both 0; later readings are measured
				// against this baseline, not against the previous reading.
				if (px == 0 && py == 0) {
					px = sx;
					py = sy;
					pz = sz;
				} else {
					centerTX = (width - merbleueWidth * merbleueZoom) / 2f;
					centerTY = (height - merbleueHeight * merbleueZoom) / 2f;
					// Squared distance from the centred position: past 2000 (about 45 px) the push
					// is halved, past 8000 (about 89 px) quartered again, an eighth in all.
					tx = centerTX - merbleueTX;
					ty = centerTY - merbleueTY;
					tx = tx * tx;
					ty = ty * ty;
					// 100 / 5. is 20, so a change of 2 over 40 ms gives fx 2 * 40 / 20 = 4.
					fx = (float) ((sy - py) * (t / (100 / 5.)));
					fy = (float) ((sz - pz) * (t / 30.));
					if (tx > 2000)
						fx = fx / 2;
					if (ty > 2000)
						fy = fy / 2;
					if (tx > 8000)
						fx = fx / 4;
					if (ty > 8000)
						fy = fy / 4;
					// Truncation and integer division by 10 drop pushes under 10: fx 4 moves
					// nothing, fx 25 moves 2 px.
					merbleueTX += ((int) fx) / 10;
					merbleueTY += ((int) fy) / 10;
				}
			}
			private float fx;
			private float fy;
			private float tx;
			private float ty;
			private float centerTX;
			private float centerTY;
		}, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Shows the main layout while paused and onResume restores frameLayout; the game thread
		// keeps looping, since only onDestroy sets finished.
		setContentView(R.layout.main);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setContentView(frameLayout);
	}

	@Override
	protected void onDestroy() {
		// The thread is not joined; it notices the flag at its next loop check.
		finished = true;
		super.onDestroy();
	}

	private Thread getGameThread() {
		return new Thread("GameThread") {
			// Fields of the thread object are computed once when getGameThread runs, from the
			// sizes already set in onCreate.
			final float efond = height * 0.13f;
			public void run() {
				gameLoop();
			}

			final float height8fondmer = (0.8f * height) / fondmerHeight; 
			final float traineCentredTX = (width - traineResWidth * traineZoom) / 2f;
			final float _005width = width*.05f;
			final float _005height = height*.05f;
			final float flecheCentredTX = (width - flecheWidth * flecheZoom) / 2f;
			final float _001width = width*.01f;
			final float _007height = height* .7f;
			final float _008height = height* .8f;
			
			private void gameLoop() {
				while (!finished) {
					// Start time, used for both the 20 ms pacing and the fps figure.
					final long begin = System.currentTimeMillis();
					
					// One value in [-1, 1) per iteration, shared by the traine x and y offsets.
					final float jitter = (float) (Math.random()*2-1);

					// Built on the game thread and handed to the view only inside the posted
					// runnable.
					final Drawable bouees = carte.getBouees(Game.this);
					miniMap.postInvalidate();
					mHandler.post(new Runnable() {
						public void run() {
							// Pictures change only when the index changes: 0 loads boat1/traine, 2
							// boat2/trainedroite, 3 boat3/trainegauche; any other value is stored
							// but leaves the images as they are.
							int boatPict2 = carte.getBoatPict();
							if(boatPict2!=boatPict) {
								boatPict = boatPict2;
								switch (boatPict) {
								case 0:
									flecheImage.setImageResource(R.drawable.boat1); 
									traineImage.setImageResource(R.drawable.traine);
									break;
								case 2:
									flecheImage.setImageResource(R.drawable.boat2); 
									traineImage.setImageResource(R.drawable.trainedroite);
									break;
								case 3:
									flecheImage.setImageResource(R.drawable.boat3); 
									traineImage.setImageResource(R.drawable.trainegauche);
									break;
								}
								
							}
							boueesImage.setImageDrawable(bouees);
							// Rebuilt from scratch around the centred position; e.g. width 800,
							// height 480, jitter 0.5 and picture 2 give traineTX centred + 20 and
							// traineTY 384 + 12 = 396, while picture 0 keeps x centred.
							traineMatrix.reset();
							traineMatrix.setScale(traineZoom, traineZoom);
							traineTX = traineCentredTX + (boatPict==0?0f:_005width*jitter);
							traineTY = _008height + _005height*jitter;
							traineMatrix.postTranslate(traineTX, traineTY);
							traineImage.setImageMatrix(traineMatrix);

							// flecheMatrix is not changed after onCreate; it is only reapplied.
							flecheImage.setImageMatrix(flecheMatrix);
						}
					});
					// Runs on the game thread and may overlap the runnable posted above, which
					// reads carte on the UI thread.
					carte.compute();
					
					
					long end = System.currentTimeMillis();
					// Pads each iteration to at least 20 ms: a 5 ms pass sleeps 15 ms, giving 1000
					// / 20 = 50 fps; slower passes get no padding, and an interrupt only ends the
					// sleep early.
					if (end - begin < 20) {
						try {
							Thread.sleep(20 - (end - begin));
						} catch (InterruptedException e) {
						}
					}
					final int fps = (int) (1000./(System.currentTimeMillis()-begin));
					mHandler.post(new Runnable() {
						public void run() {
							tv.setText(carte.getSpeed() + "Speed    " + fps + "fps");
						}
					});

				}
			}
		};
	}

	/**
	 * Combines accelerometer and magnetic readings into an orientation, smooths it, then pushes
	 * merbleueTX/TY by angle differences from a baseline instead of by time-scaled deltas.
	 */
	private class OrientationListner implements SensorEventListener {
		final int matrix_size = 16;

		float[] R = new float[matrix_size];
		float[] outR = new float[matrix_size];
		float[] I = new float[matrix_size];
		float[] accels;
		float[] orients;
		float[] mags;
		float[] values = new float[3];
		private long lastAccelsTime;
		private long lastMagsTime;
		private long lastOrientsTime;
		boolean isReady = false;
		DigitalAverage[] filter = new DigitalAverage[] { new DigitalAverage(),
				new DigitalAverage(), new DigitalAverage(),
				new DigitalAverage(), new DigitalAverage(),
				new DigitalAverage(), };

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent s_ev) {
			Sensor sensor = s_ev.sensor;
			switch (sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// Values are cloned so that later events cannot change the stored readings.
				accels = s_ev.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				mags = s_ev.values.clone();
				// Only a magnetic event arms the computation, so there is at most one computation
				// per magnetic reading, and only once an accelerometer reading exists.
				isReady = true;

				break;
			case Sensor.TYPE_ORIENTATION:
				orients = s_ev.values.clone();

				break;
			default:
				break;
			}
			if (mags != null && accels != null && isReady) {
				isReady = false;
				// Writes into the preallocated R and outR arrays; getOrientation gives radians,
				// multiplied by 100 so the int filter keeps hundredths.
				SensorManager.getRotationMatrix(R, I, accels, mags);
				// Correct if screen is in Landscape
				SensorManager.remapCoordinateSystem(R,
						SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
				// CALC orientation
				SensorManager.getOrientation(outR, values);
				values[0] = values[0] * 100;
				values[1] = values[1] * 100;
				values[2] = values[2] * 100;
				int[] v = new int[] { filter[0].average(values[0]),
						filter[1].average(values[1]),
						filter[2].average(values[2]), };

				float sx = v[0];
				float sy = v[1];
				float sz = v[2];
				
				float t = System.currentTimeMillis() - last;
				last = System.currentTimeMillis();
				if (px == 0 && py == 0) {
					px = sx;
					py = sy;
					pz = sz;
				} else {
					centerTX = (width - merbleueWidth * merbleueZoom) / 2f;
					centerTY = (height - merbleueHeight * merbleueZoom) / 2f;
					tx = centerTX - merbleueTX;
					ty = centerTY - merbleueTY;
					tx = tx * tx;
					ty = ty * ty;
					// Java's % keeps the dividend's sign: a difference of -50 becomes 310, while
					// -400 stays at -40.
					fx = ((sy - py + 360) % 360);
					fy = ((sz - pz + 360) % 360);

					// Shows the smoothed angles and the pushes before damping.
					tv.setText("Orientation X=" + v[0] + "   Y=" + v[1]
							+ "   Z=" + v[2] + "  | Fx=" + (int) fx
							+ "   Fy=" + (int) fy);
					if (tx > 2000)
						fx = fx / 2;
					if (ty > 2000)
						fy = fy / 2;
					if (tx > 8000)
						fx = fx / 4;
					if (ty > 8000)
						fy = fy / 4;
					merbleueTX += ((int) fx) / 10;
					merbleueTY += ((int) fy) / 10;
				}
			}
		}

		/**
		 * Baseline from the first smoothed reading, kept while px and py are not both zero.
		 */
		private float px = 0;
		private float py = 0;
		private float pz = 0;
		private float fx;
		private float fy;
		private long last = 0;
		private float tx;
		private float ty;
		private float centerTX;
		private float centerTY;

	}
}
