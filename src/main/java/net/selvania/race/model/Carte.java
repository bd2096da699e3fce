/*
 * Keeps the ordered list of gates, the boat's position, heading and speed, and draws what the boat
 * sees. The input calls turnLeft, turnRight, speedUp and speedDown change boatPict, angle and
 * vitesse. compute then turns the heading, caches its cosine and sine, and moves the boat.
 * getBouees projects every buoy relative to the boat with those cached values, and the two minimap
 * views scale the course and the boat using the bounds from init. So init must run after the last
 * add, and compute before the first projection.
 */
package net.selvania.race.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.selvania.race.Game;
import net.selvania.race.R;

/**
 * Représente une carte (juste une liste de bouées) en fonction d'une position
 * donnée du bateau On doit pouvoir calculer n'importe quel cap
 */
public class Carte
{

	public boolean add(Passage object)
	{
		return liste.add(object);
	}


	public Passage get(int location)
	{
		return liste.get(location);
	}

	/**
	 * Gates in course order; the minimap joins each entry to the one before it, and the first to
	 * the last.
	 */
	List<Passage> liste =new ArrayList<Passage>();

	/**
	 * Bounding box of all buoys, filled by init and used to scale both minimaps.
	 */
	private int     ymin;
	private int     ymax;
	private int     xmin;
	private int     xmax;
	/**
	 * Heading cosine and sine, set only by compute and reused for movement and buoy projection.
	 */
	private float   cos;
	private float   sin;
	/**
	 * Boat position in the same world units as buoy coordinates.
	 */
	int             posX;
	int             posY;
	int             departX;
	int             departY;
	/**
	 * Turn state: 0 straight, 2 turning left, 3 turning right; compute changes angle only for 2
	 * and 3.
	 */
	int             boatPict =0;
	private final Game   g;
	/**
	 * Size of the first blue frame, used to scale and offset every buoy, red ones included.
	 */
	private int     boueeHeight;
	private int     boueeWidth;
	int             angle    =0;
	/**
	 * Distance added along the heading on each compute call; speedUp and speedDown change it by 3.
	 */
	long            vitesse  =0;
	final BitmapDrawable	blueDrawable1			;
	final BitmapDrawable	blueDrawable2			;
	final BitmapDrawable	blueDrawable3			;
	final BitmapDrawable	redDrawable1		;
	final BitmapDrawable	redDrawable2		;
	final BitmapDrawable	redDrawable3		;

	public Carte(Game g)
	{
		this.g = g;
		blueDrawable1					= new BitmapDrawable(g.getResources().openRawResource(R.drawable.bleu1));
		blueDrawable2					= new BitmapDrawable(g.getResources().openRawResource(R.drawable.bleu2));
		blueDrawable3					= new BitmapDrawable(g.getResources().openRawResource(R.drawable.bleu3));
		redDrawable1				= new BitmapDrawable(g.getResources().openRawResource(R.drawable.rouge1));
		redDrawable2				= new BitmapDrawable(g.getResources().openRawResource(R.drawable.rouge2));
		redDrawable3				= new BitmapDrawable(g.getResources().openRawResource(R.drawable.rouge3));
		boueeHeight = blueDrawable1.getBitmap().getHeight();
		boueeWidth = blueDrawable1.getBitmap().getWidth();
	}


	/**
	 * 
	 * @return Une carte bidon pour démarrer.
	 */
	public static Carte getSample(Game g)
	{
		Carte carte = new Carte(g);
		carte.add(new Passage(-1000, 1500, 1000, 1500));
		carte.add(new Passage(-3500, 6000, -2500, 6500));
		carte.add(new Passage(-5500, 6000, -6500, 6500));
		carte.add(new Passage(-5500, 4000, -6500, 4000));
		carte.add(new Passage(-5000, 2000, -6000, 2000));
		carte.add(new Passage(-5500, -500, -6500, 0));
		carte.add(new Passage(-7000, -4500, -8500, -3500));
		carte.add(new Passage(-6000, -8000, -6000, -9000));
		carte.add(new Passage(-4000, -9000, -4000, -11000));
		carte.add(new Passage(-1000, -8000, 0, -8000));
		carte.add(new Passage(-1000, -4000, 500, -4000));
		carte.departX = 0;
		carte.departX = 0;
		// Bounds must be set before any minimap draws.
		carte.init();
		return carte;
	}


	public void init()
	{
		// Start at the opposite extremes so the first buoy sets every bound; with no gates they
		// stay there.
		xmin = Integer.MAX_VALUE;
		xmax = Integer.MIN_VALUE;
		ymin = Integer.MAX_VALUE;
		ymax = Integer.MIN_VALUE;
		for (Passage p : liste)
		{
			if (p.blue.x < xmin)
			{
				xmin = p.blue.x;
			}
			if (p.blue.x > xmax)
			{
				xmax = p.blue.x;
			}
			if (p.blue.y < ymin)
			{
				ymin = p.blue.y;
			}
			if (p.blue.y > ymax)
			{
				ymax = p.blue.y;
			}
			if (p.red.x < xmin)
			{
				xmin = p.red.x;
			}
			if (p.red.x > xmax)
			{
				xmax = p.red.x;
			}
			if (p.red.y < ymin)
			{
				ymin = p.red.y;
			}
			if (p.red.y > ymax)
			{
				ymax = p.red.y;
			}

		}
	}


	public View getMiniMap()
	{
		final ShapeDrawable res = new ShapeDrawable(new RectShape())
		{
			@Override
			public void draw(Canvas canvas)
			{
				// The course is mapped so that x spans 3w to 4w and y is flipped, with ymin
				// landing at h+5 and ymax at 5. With width 800 and the sample bounds xmin -8500
				// and xmax 1000, w is 200, so x -8500 draws at 600 and x 1000 at 800.
				final int w = g.width / 4;
				final int h = g.height / 4;
				Paint bluePaint = new Paint();
				bluePaint.setColor(Color.BLUE);
				bluePaint.setStrokeWidth(2);
				Paint redPaint = new Paint();
				redPaint.setColor(Color.RED);
				redPaint.setStrokeWidth(2);
				Paint whitePaint = new Paint();
				whitePaint.setColor(Color.WHITE);
				whitePaint.setStrokeWidth(3);
				whitePaint.setAlpha(50);
				for(int i=0;i< liste.size();i++)
				{
					Passage p = liste.get(i);
					// Index 0 takes the last gate as its predecessor, closing the loop.
					Passage p2 = liste.get((i!=0)?(i-1):(liste.size()-1));
					int bx2 = w*3 + (p2.blue.x - xmin) * w / (xmax - xmin);
					int by2 =  h+5 - (p2.blue.y - ymin) * h / (ymax - ymin);
					int rx2 = w*3 + (p2.red.x - xmin) * w / (xmax - xmin);
					int ry2 =  h+5 - (p2.red.y - ymin) * h / (ymax - ymin);
					int bx = w*3 + (p.blue.x - xmin) * w / (xmax - xmin);
					int by =  h+5 - (p.blue.y - ymin) * h / (ymax - ymin);
					int rx = w*3 + (p.red.x - xmin) * w / (xmax - xmin);
					int ry =  h+5 - (p.red.y - ymin) * h / (ymax - ymin);
					// Quadrilateral from the previous gate's blue and red buoys to the current
					// gate's red and blue, drawn faintly in white as the lane between them.
					Path pa = new Path();
					pa.moveTo(bx2, by2);
					pa.lineTo(rx2, ry2);					
					pa.lineTo(rx, ry);					
					pa.lineTo(bx, by);
					canvas.drawPath(pa, whitePaint);
					canvas.drawPoint(bx, by, bluePaint);
					canvas.drawPoint(rx, ry, redPaint);
				}
			}
		};
		res.setBounds(0, 0, g.width / 3, g.width / 3);
		return new View(g)
		{
			@Override
			public void draw(Canvas canvas)
			{				
				res.draw(canvas);
			}
		};
	}


	public View getMiniMapPlayer()
	{
		final ShapeDrawable res = new ShapeDrawable(new RectShape())
		{
			@Override
			public void draw(Canvas canvas)
			{
				final int w = g.width / 4;
				final int h = g.height / 4;
				Paint whitePaint = new Paint();
				whitePaint.setColor(Color.WHITE);
				whitePaint.setStrokeWidth(3);
				// Same mapping as the course minimap, so the dot lands on the drawn lane.
				int rx = w*3 + (posX - xmin) * w / (xmax - xmin);
				int ry =  h+5 - (posY - ymin) * h / (ymax - ymin);
				canvas.drawPoint(rx,ry,whitePaint);
			}
		};
		
		res.setBounds(0, 0, g.width / 3, g.width / 3);
		return new View(g)
		{
			@Override
			public void draw(Canvas canvas)
			{				
				res.draw(canvas);
			}
		};
	}
	
	

	/**
	 * 
	 * @return La picture à afficher pour le bateau
	 */
	public int getBoatPict()
	{
		return boatPict;
	}

	/**
	 * 
	 * @return Le dessin des bouées Rouges & Bleues
	 */
	public Drawable getBouees(Game g)
	{
		ArrayList<Drawable> res = new ArrayList<Drawable>();
		for (Passage p : liste)
		{
			Bouee red = p.red;
			Bouee blue = p.blue;
			Matrix b = getMatrixBouee(g,blue);
			// Null means too far away or behind; such buoys get no layer.
			if (b != null)
			{
				res.add(new BlueDrawable(b));
			}
			Matrix r = getMatrixBouee(g,red);
			if (r != null)
			{
				res.add(new RedDrawable(r));
			}
		}
		// Layers paint in list order, so a later gate covers an earlier one whatever their
		// distances.
		return new LayerDrawable(res.toArray(new Drawable[0]));
	}

	/**
	 * Matrice de placement d'une bouée à l'écran, ou null si elle est trop
	 * éloignée ou derrière le bateau.
	 */
	private Matrix getMatrixBouee(Game g, Bouee bouee)
	{
		Matrix m;
		long dx = bouee.x - posX;
		long dy = bouee.y - posY;
		// Squared distance kept in long; the limit 200000000 is about 14142 units.
		long l = dx * dx + dy * dy;
		if (l > 200000000)
		{ // trop éloigné
			m = null;
		}
		else
		{
			// Rotates the offset into the boat's frame: ny is the distance ahead and nx the
			// distance to the side; a negative ny means behind.
			float ny = dx * sin + dy * cos;
			if (ny < 0)
			{ // Derrière le joueur
				m = null;
			}
			else
			{
				m = new Matrix();
				float nx = dx * cos - dy * sin;
				float z = (float) Math.sqrt(l);
				// Scale is inverse to distance, so that at 2000 units a buoy is one eighth of the
				// screen height. For example, height 480 and boueeHeight 60 give zoom 1 at 2000
				// and 0.5 at 4000.
				float zoom = (float) ((g.height / 8.0) / boueeHeight / (z / 2000.0d));
				m.setScale(zoom, zoom);
				// The horizontal offset is nx/z, which lies between -1 and 1, times one buoy width
				// from the screen centre. Vertically, ny 0 gives the bottom edge, ny 250 gives 0.6
				// of the height, and far buoys approach 0.2 of the height.
				m.postTranslate(g.width / 2 + nx / z * boueeWidth, (float)(g.height*0.2f + 1.0/(1.0+ny/250)*g.height*0.8f));
			}
		}
		return m;
	}

	public void compute()
	{
		// Each step while turning moves the heading by 2 units.
		switch (boatPict)
		{
			case 2:
			{
				// prepare left
				angle-=2;
				break;
			}
			case 3:
			{
				// prepare right
				angle+=2;
				break;
			}
		}
		// Java's remainder keeps the sign, so angle stays within -2047..2047, and turning left
		// past zero gives negative values.
		angle%=2048;
		cos = Cosinus.cosinus(angle);
		sin = Cosinus.sinus(angle);
		// The compound assignment truncates the float sum to int: from posX 10, adding sin 0.3
		// times speed 3 gives 10.9, which becomes 10, so slow oblique motion can lose that axis.
		posX += sin*vitesse;
		posY += cos*vitesse;
	}


	/**
	 * A press while straight starts a right turn, a press while turning left straightens, and a
	 * press while already turning right adds 5 to the heading at once.
	 */
	public void turnRight()
	{
		if(boatPict ==0) boatPict =3;
		else if (boatPict == 2) boatPict =0;
		else angle += 5;
		
	}


	/**
	 * Mirror of turnRight: starts a left turn, cancels a right turn, or subtracts 5 while already
	 * turning left.
	 */
	public void turnLeft()
	{
		if(boatPict ==0) boatPict =2;
		else if (boatPict == 3) boatPict =0;
		else angle -= 5;
	}

	public void speedUp()
	{
		vitesse+=3;
	}
	public void speedDown()
	{
		// No lower bound: a negative speed moves the boat backwards along its heading.
		vitesse-=3;
	}

	public long getSpeed()
	{
		return vitesse;
	}
	
	/**
	 * Reuses BlueDrawable's matrix and opacity, swapping in the red frames.
	 */
	final private class RedDrawable extends BlueDrawable
	{
		private RedDrawable(Matrix m)
		{
			super(m);
		}


		@Override
		public void draw(Canvas canvas)
		{
			// One random value sets both a tilt of up to 7.5 degrees either way around point
			// 150,300 and which of the three frames shows, so buoys bob between draws.
			double random = Math.random();
			m.preRotate((float) (15 * (random - 0.5d)),150, 300);
			if(random<0.33) canvas.drawBitmap(redDrawable1.getBitmap(), m, null);
			else
			if(random<0.66) canvas.drawBitmap(redDrawable2.getBitmap(), m, null);
			else canvas.drawBitmap(redDrawable3.getBitmap(), m, null);
		}
	}
	
	private class BlueDrawable extends Drawable
	{
		protected final Matrix m;


		private BlueDrawable(Matrix m)
		{
			this.m = m;
		}


		@Override
		public void draw(Canvas canvas)
		{
			double random = Math.random();
			m.preRotate((float) (15 * (random - 0.5d)),150, 300);
			if(random<0.33) canvas.drawBitmap(blueDrawable1.getBitmap(), m, null);
			else
			if(random<0.66) canvas.drawBitmap(blueDrawable2.getBitmap(), m, null);
			else canvas.drawBitmap(blueDrawable3.getBitmap(), m, null);
		}


		@Override
		public int getOpacity()
		{
			return PixelFormat.TRANSLUCENT;
		}


		/**
		 * Bitmaps are drawn with a null paint, so alpha and colour filter requests have no effect.
		 */
		@Override
		public void setAlpha(int alpha)
		{
		}


		@Override
		public void setColorFilter(ColorFilter cf)
		{
		}
	}
}
