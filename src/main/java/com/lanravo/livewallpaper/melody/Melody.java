/*
 * Runs a live wallpaper whose engine draws a theme background and a set of tinted note bitmaps on
 * a separate render thread, updating every note once per frame and passing taps to them. Stored
 * preferences supply the settings. Each preference change stops rendering, rebuilds the background
 * and notes on a worker thread, and restarts rendering when the wallpaper is visible. The surface
 * holder is the shared lock: the render thread draws under it, and the rebuild and the resource
 * release also run under it, so a frame never overlaps them. Launcher scroll offsets, or a fixed
 * stored offset, choose which horizontal slice of the larger background is shown.
 */
package com.lanravo.livewallpaper.melody;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.List;
import java.util.Random;

/**
 * Hands each wallpaper instance its own MelodyEngine; the service's lifecycle methods only defer
 * to the superclass.
 */
public class Melody extends WallpaperService {

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();	
	}
	
    @Override
    public Engine onCreateEngine() 
    {
		return new MelodyEngine();
    }

    /**
     * Holds the state of one wallpaper instance and receives preference changes and accelerometer
     * readings in addition to the wallpaper callbacks.
     */
    class MelodyEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener
    {
		/**
		 * Draws frames back to back for as long as running stays true, with no pause between
		 * frames.
		 */
		public class RenderThread extends Thread 
		{		
			private int frameCount = 0;
			private long startTime;
			private SurfaceHolder holder;
 	        private Context context;
 	        /**
 	         * Set before start and cleared by stopRenderThread; the loop sees the change at its
 	         * next check and exits after the frame in progress.
 	         */
 	        public boolean running;
 	        
			public RenderThread(SurfaceHolder holder, Context context) 
			{
				this.holder = holder;
				this.context = context;
				startTime = System.currentTimeMillis();
			}
			
			@Override
			public void run() 
			{
				while (running)
				{
					// While the surface is invalid the loop skips drawing and checks again at
					// once.
					if (!holder.getSurface().isValid())
					{
						continue;
					}
					
					Canvas cnv = null;
					try
					{
 						// A null argument locks the whole surface. If locking yields null,
 						// drawFrame throws, the catch below logs it, and the finally posts
 						// nothing.
 						cnv = holder.lockCanvas(null);
 						
 						// Same lock as the rebuild worker and onDestroy, so a frame never draws
 						// bitmaps that are being replaced or recycled.
 						synchronized(holder)
 						{
 							drawFrame(cnv);
 						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
					finally
					{
						if (cnv != null)
						{
							try
							{
								// Posting errors are swallowed so that one failed frame does not
								// end the loop.
								holder.unlockCanvasAndPost(cnv);
							}
							catch (Exception e) {}
						}
					}
				}
			}
		}
		
		
    	/**
    	 * Null whenever rendering is stopped; startRenderThread creates a thread only in that
    	 * state.
    	 */
    	private RenderThread renderThread;
    	
		private SharedPreferences prefs;
		private SensorManager sensorManager;
		
		//
		//	Class members
		//
		private boolean visible = false;
		
		/**
		 * Copied into each note's speedScale when the notes are built, so a change takes effect
		 * only after a rebuild.
		 */
		private float speed = 1.0f;
				
		
		/**
		 * Chooses bitmap filtering for each note's paint in createParticles.
		 */
		private boolean smoothScaling = false;
		
		private boolean 	accelerate = true;
		
		private float prevX = -1;
		private float prevY = -1;
		
	    /**
	     * srcRect is the slice of the background that applyParallax picks; dstRect always spans
	     * the full screen, so the slice is drawn to fill it.
	     */
	    private Rect srcRect = new Rect(0, 0, 0, 0);
	    private Rect dstRect = new Rect(0, 0, 0, 0);
	    
	    private Bitmap background = null;
		
		/**
		 * Filled from the display by updateScreenSize, then overwritten with the surface size in
		 * onSurfaceChanged.
		 */
		private int width = 0;
		private int height = 0;

		/**
		 * Display rotation, one of the Surface.ROTATION_ constants, used to turn accelerometer
		 * axes into screen axes.
		 */
		private int orientation = 0;
		
		/**
		 * Rewritten on every accelerometer reading; stays at zero on a device with no
		 * accelerometer.
		 */
		private PointF gravity = new PointF(0f, 0f);
		/**
		 * Copied into each note's gravity field when the notes are built.
		 */
		private float gravityScale = 0.02f;
		
		/**
		 * Null until the first rebuild finishes and again after releaseResources; drawFrame skips
		 * the notes while it is null.
		 */
		private FallingNote[] particles = null;
		private int particleCount = 30;
		
		private Paint paint = new Paint();
		
		/**
		 * When true, launcher offsets move the visible slice; when false, parallaxOffset fixes it.
		 */
		private boolean parallax = true;
		private float parallaxOffset = 0.0f;
		
		/**
		 * Screen size is read first so the settings pass below has dimensions to work with.
		 * visible is still false here, so this pass never starts rendering.
		 */
		public MelodyEngine() 
		{
			updateScreenSize();
			
			prefs = Melody.this.getSharedPreferences("settings", Context.MODE_PRIVATE);

			String[] parts = {"com.", "lanravo.", "livewallpaper.", "melody"};
			
			// The change listener is registered only when the package name equals these parts
			// joined in order.
			if (Melody.this.getPackageName().equals(parts[0] + parts[1] + parts[2] + parts[3]))
			{
				prefs.registerOnSharedPreferenceChangeListener(this);
			}
			
			// An empty key still loads every setting, because the handler ignores the key.
			onSharedPreferenceChanged(prefs, "");		
		}
		
        @SuppressLint("NewApi")
		private void updateScreenSize()
        {
	         // Also records landscape mode in ScreenSize.
	         boolean isLandscape = Melody.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			 ScreenSize.setLandscape(isLandscape);
			
			 Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			 
			 // API 17 and up report the full display through getRealSize, API 13 to 16 use
			 // getSize, and older versions use the deprecated getWidth and getHeight.
			 if(Build.VERSION.SDK_INT >= 17)
			 {
				 Point point = new Point();
				 
				 display.getRealSize(point);

				 width = point.x;
				 height = point.y;
			 }
			 else if(Build.VERSION.SDK_INT >= 13)
			 {
				 Point point = new Point();
				 
				 display.getSize(point);

				 width = point.x;
				 height = point.y;
			 }
			 else
			 {
				 width = display.getWidth();
				 height = display.getHeight();
			 }

			 dstRect.right = width;
			 dstRect.bottom = height;
			 
			 // The longer side becomes screenWidth. For a 1080 by 1920 portrait display this is
			 // 1920, the same value as in landscape.
			 ScreenSize.setScreenWidth(Math.max(width, height));
		}
		
        
        /**
         * Ignores the key and reloads every setting. Rendering stops first, and the rebuild below
         * runs asynchronously.
         */
        @Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
		{
        	stopRenderThread();
        	
        	updateScreenSize();
        	
    		String theme = sharedPreferences.getString("theme", "Yellow");
    		String color = sharedPreferences.getString("color", "White");
    		
    		ThemeConfig.setBackground(theme);
    		ThemeConfig.setAccentColor(color);
    		
    		// A stored value that does not parse makes valueOf throw NumberFormatException out of
    		// this method.
    		particleCount = Integer.valueOf(sharedPreferences.getString("total", "30"));
    		            	
        	speed = Float.valueOf(sharedPreferences.getString("speed", "1"));
        	        	       	
        	// Float.valueOf accepts the trailing f in the default, so "0.02f" parses to 0.02.
        	gravityScale = Float.valueOf(sharedPreferences.getString("gravity", "0.02f"));
        	
        	accelerate = sharedPreferences.getBoolean("accelerate", true);

        	smoothScaling = prefs.getBoolean("smooth", false);
        	
        	parallax = prefs.getBoolean("parallax", true);
        		
        	// Fraction of the extra background width skipped on the left. 0 shows the left edge
        	// and 1 shows the right edge.
        	parallaxOffset = Float.valueOf(sharedPreferences.getString("parallax_pos", "0"));
        	
        	// The rebuild holds the holder lock, so a render thread restarted below waits at its
        	// own lock until the new bitmaps are in place. Errors are printed instead of thrown.
        	new Thread(new Runnable()
			{	
				@Override
				public void run() 
				{
					synchronized(getSurfaceHolder())
					{
						try
						{
							updateScreenSize();
							loadBackground();
							createParticles();
							// Runs after createParticles because reset places the notes in the
							// array just published.
							layoutParticles();			
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
			}).start();
            
        	String puzzle = "https://play.google.com/store/apps/details?id=com.lanravo.livewallpaper.melody".substring(46);
            
            // The render thread restarts only when the package name equals this string's tail and
            // is 32 characters long.
            if (!puzzle.equals(Melody.this.getPackageName()))
            {
            	return;
            }
            
            // When the wallpaper is hidden, rendering starts later from onVisibilityChanged
            // instead.
            if (Melody.this.getPackageName().length() == 32 && visible)
            {            	
            	startRenderThread();
            }
		}
				
		/*
		 * (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onCreate(android.view.SurfaceHolder)
		 */
		@Override
		public void onCreate(SurfaceHolder holder) 
		{
		    super.onCreate(holder);
		    
		    updateScreenSize();
		    
		    sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
   		    
		    // The list may be empty, in which case no listener is registered.
		    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
   		    
   		    for (Sensor sensor : sensors) 
   		    {
   		        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
   		    }
   		    		    	
		    // By default we don't get touch events, so enable them.
		    setTouchEventsEnabled(true);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onDestroy()
		 */
		@Override
		public void onDestroy() 
		{
		    super.onDestroy();
		    
		    // Stops rendering, and recycles the bitmaps under the frame lock once the frame being
		    // drawn is done, so no frame draws a recycled bitmap.
		    stopRenderThread();
		    
		    try
		    {
		    	synchronized(getSurfaceHolder())
		    	{
		    		releaseResources();
		    	}
		    }
		    catch (Exception e) {}
		    
		    // Unregisters only after the release, so no listener outlives the engine.
		    sensorManager.unregisterListener(this);
		    prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onVisibilityChanged(boolean)
		 */
		@Override
		public void onVisibilityChanged(boolean visible) 
		{		    
		    this.visible = visible;

		    if (visible)
		    {
		    	// Sensors are registered again each time the wallpaper is shown, because hiding it
		    	// unregisters them below.
		    	sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	   		    
			    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
	   		    
	   		    for (Sensor sensor : sensors) 
	   		    {
	   		        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	   		    }
	   		    
		       	// Start the simulation
		       	startRenderThread();
		    }
		    else
		    {
		    	sensorManager.unregisterListener(this);
		    	
		       	// Stop the simulation
		       	stopRenderThread();
		    }
		    
		    updateScreenSize();
		    	
		    // With parallax off, the stored offset is applied here because onOffsetsChanged
		    // ignores launcher scrolling.
		    if (!parallax)
		    {
		    	applyParallax(parallaxOffset);
		    }
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onSurfaceChanged(android.view.SurfaceHolder, int, int, int)
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		{
		    super.onSurfaceChanged(holder, format, width, height);
		    
		    // The surface size replaces the display size measured in updateScreenSize.
		    this.width = width;
		    this.height = height;
		    
		    dstRect.right = width;
		    dstRect.bottom = height;
		    
		    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	        
		    Display display = wm.getDefaultDisplay();
	        
	        orientation = display.getOrientation(); 
	        
	        // Resets the slice to the left edge until the next offset or visibility event.
	        applyParallax(0.0f);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onSurfaceCreated(android.view.SurfaceHolder)
		 */
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) 
		{
		    super.onSurfaceCreated(holder);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onSurfaceDestroyed(android.view.SurfaceHolder)
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) 
		{
		    super.onSurfaceDestroyed(holder);
		    
		    // Stops rendering because the surface can no longer be locked.
		    stopRenderThread();
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onOffsetsChanged(float, float, float, float, int, int)
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) 
		{
			if (!parallax) return;
			
			applyParallax(xOffset);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onTouchEvent(android.view.MotionEvent)
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onTouchEvent(MotionEvent event) 
		{  		    
		    // Only a finger going down reaches the notes. An exception such as the one raised when
		    // particles is still null is swallowed.
		    if (event.getAction() == MotionEvent.ACTION_DOWN)
		    {
		    	try
		    	{
		    		touchParticles(event.getX(), event.getY());
		    	}
		    	catch (Exception e) {}  
		    }
		    
		    super.onTouchEvent(event);
		}
	    
		/*
		 * (non-Javadoc)
		 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
		 */
		@Override
		public void onSensorChanged(SensorEvent event) 
		{			
			// Rotates the raw axes into screen axes. With ROTATION_90 and readings x=1, y=9,
			// gravity becomes (-9, 1). Any other value leaves gravity unchanged.
			switch (orientation)
			{
				case Surface.ROTATION_0:			
					gravity.x = event.values[0];
					gravity.y = event.values[1];
					break;
				case Surface.ROTATION_90:
					gravity.x = -event.values[1];
					gravity.y = event.values[0];
					break;
				case Surface.ROTATION_180:
					gravity.x = -event.values[0];
					gravity.y = -event.values[1];
					break;
				case Surface.ROTATION_270:
					gravity.x = event.values[1];
					gravity.y = -event.values[0];
					break;
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onCommand(java.lang.String, int, int, int, android.os.Bundle, boolean)
		 */
		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) 
		{
		    return super.onCommand(action, x, y, z, extras, resultRequested);
		}
		
		private void applyParallax(float xOffset)
		{			
		    // With screenWidth 1920, width 1080 and xOffset 0.5, the offset is 420 and the slice
		    // runs from 420 to 1500. In landscape screenWidth equals width, so the offset is 0.
		    int offset = (int) ((ScreenSize.screenWidth - width) * xOffset);
		    
		    srcRect.left = offset;
		    srcRect.top = 0;
		    srcRect.right = width + offset;
		    srcRect.bottom = height;
		}
		
		/*
		 *	All rendering goes to this method.
		 */
		public void drawFrame(Canvas canvas)
		{
		    // Clears the whole frame to transparent before the layers are drawn.
		    canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
		    
		    if (background != null)
		    {
		    	canvas.drawBitmap(background, srcRect, dstRect, paint);
		    }
		    
		    if (particles != null)
		    {
		    	drawParticles(canvas);
		    }
		}
		
		/*
		 *	Release as many resources as possible.
		 */
		private void releaseResources()
		{
			// Recycles every note's and the background's bitmaps and nulls both fields so that
			// drawFrame skips them. It must run under the holder lock.
			if (particles != null)
			{
				for (FallingNote note : particles)
				{
					note.recycle();
				}
			}
			
			if (background != null)
			{
				background.recycle();
			}
			
			particles = null;
			background = null;
			
			System.gc();
		}
		
		// Starts the rendering surface updates.
		private void startRenderThread()
		{
			if (renderThread == null)
			{
				renderThread = new RenderThread(getSurfaceHolder(), getApplicationContext());
				renderThread.running = true;
				renderThread.start();
			}
		}
				
		private void stopRenderThread()
		{
			if (renderThread != null)
			{
				// Does not wait for the thread to end, so its current frame may still finish after
				// this returns; the holder lock keeps that frame apart from rebuilds and releases.
				renderThread.running = false;
				
				renderThread.interrupt();
				renderThread = null;
			}
		}	
		
		private void loadBackground()
		{
			paint.setDither(true);
		    
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    
			options.inDither = true; 
			options.inScaled = false;
			// RGB_565 has no alpha channel and uses half the memory of ARGB_8888; dithering on the
			// paint softens its banding.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			Bitmap source = BitmapFactory.decodeResource(getResources(), ThemeConfig.background, options);
			
			try
			{
				// Scaled to a screenWidth square, so it covers the screen in either orientation. A
				// Throwable catch also covers out-of-memory errors, which fall back to a blank
				// bitmap of screen size.
				background = Bitmap.createScaledBitmap(source, ScreenSize.screenWidth, ScreenSize.screenWidth, true);
			}
			catch (Throwable e)
			{
				background = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			}
			
			source.recycle();
		}
		
		private void createParticles()
		{
			// Built apart and kept only when whole, so a failed rebuild leaves the previous notes.
			FallingNote[] notes = new FallingNote[particleCount];
			Paint paint = null;
			Bitmap source = null;
			Bitmap tintedBitmap = null;
			Canvas tintCanvas = null;
			
			int index = 0;
			int pictureId = 0;
			int color = ThemeConfig.accentColor;

			BitmapFactory.Options options = new BitmapFactory.Options();
		    
			options.inDither = true; 
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			Random random = new Random();
			
			// The first ten notes use the ten pictures once each, in order, and later notes pick
			// one at random. With total set to 5, only pictures one to five appear.
			for (int i=0; i < notes.length; i++)
			{		
				if (i < 10)
				{
					if (i == 0)
					{
						pictureId = ThemeConfig.note1Res;
					}
					else if (i == 1)
					{
						pictureId = ThemeConfig.note2Res;
					}
					else if (i == 2)
					{
						pictureId = ThemeConfig.note3Res;
					}
					else if (i == 3)
					{
						pictureId = ThemeConfig.note4Res;
					}
					else if (i == 4)
					{
						pictureId = ThemeConfig.note5Res;
					}
					else if (i == 5)
					{
						pictureId = ThemeConfig.note6Res;
					}
					else if (i == 6)
					{
						pictureId = ThemeConfig.note7Res;
					}
					else if (i == 7)
					{
						pictureId = ThemeConfig.note8Res;
					}
					else if (i == 8)
					{
						pictureId = ThemeConfig.note9Res;
					}
					else if (i == 9)
					{
						pictureId = ThemeConfig.note10Res;
					}
				}
				else
				{
					index = random.nextInt(10);
					
					if (index == 0)
					{
						pictureId = ThemeConfig.note1Res;
					}
					else if (index == 1)
					{
						pictureId = ThemeConfig.note2Res;
					}
					else if (index == 2)
					{
						pictureId = ThemeConfig.note3Res;
					}
					else if (index == 3)
					{
						pictureId = ThemeConfig.note4Res;
					}
					else if (index == 4)
					{
						pictureId = ThemeConfig.note5Res;
					}
					else if (index == 5)
					{
						pictureId = ThemeConfig.note6Res;
					}
					else if (index == 6)
					{
						pictureId = ThemeConfig.note7Res;
					}
					else if (index == 7)
					{
						pictureId = ThemeConfig.note8Res;
					}
					else if (index == 8)
					{
						pictureId = ThemeConfig.note9Res;
					}
					else if (index == 9)
					{
						pictureId = ThemeConfig.note10Res;
					}					
				}
	
				paint = new Paint();
				
				paint.setAntiAlias(false);
				paint.setDither(true);
				
				source = BitmapFactory.decodeResource(getResources(), pictureId, options);
				// The tinted copy uses ARGB_4444 so that it keeps transparency.
				tintedBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);
				tintCanvas = new Canvas(tintedBitmap);
				
				tintCanvas.setDensity(Bitmap.DENSITY_NONE);
				
				// Fills the copy with the accent color, then DST_IN keeps that color only where
				// the source picture has alpha, scaled by that alpha.
				tintCanvas.drawColor(color);
				
		    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		    	
		    	tintCanvas.drawBitmap(source, 0, 0, paint);
		    	
		    	// Clears the mode so the same paint later draws the note normally.
		    	paint.setXfermode(null);
		    	
		    	if (i > 1)
		    	{
		    		// The first two notes stay fully opaque. Later notes get an alpha from 80 to
		    		// 199, because the random factor is below 1.
		    		paint.setAlpha((int)(Math.random() * 120 + 80)); // Minimum alpha of 80.
		    	}
		    	
		    	if (smoothScaling)
		    	{
		    		paint.setFilterBitmap(true);	
		    	}
		    	else
		    	{
		    		paint.setFilterBitmap(false);
		    	}
		    			    	
		    	FallingNote note = new FallingNote(0, 0);
		    	
		    	// The scale lies between 0.4 and 1.0, multiplied by ScreenSize.screenScale.
		    	note.setScale((float)((Math.random() * 0.6) + 0.4f) * ScreenSize.screenScale);
		    	note.setBitmap(tintedBitmap);
		    	note.setPaint(paint);
		    	note.setOrigin(note.getWidth() / 2, note.getHeight() / 2);
		    	// Every note starts at the screen center; layoutParticles then repositions each
		    	// one through reset.
		    	note.setPosition(width / 2, height / 2);
		    	note.setActive(true);
		    	note.gravity = gravityScale;
		    	note.speedScale = speed;
		    		    	
				notes[i] = note;
			}
			
			// Published only after every slot is filled, so drawing and touch never see a partly
			// built array.
			particles = notes;
		}
		
		private void layoutParticles()
		{
			for (FallingNote note : particles)
			{
				note.reset(width, height);
			}
		}			
						
		private void drawParticles(Canvas c)
		{
			for (FallingNote note : particles)
			{
				// No elapsed time is passed in, so each note advances one step per drawn frame.
				note.update();
				note.checkBounds(width, height);
				
				note.draw(c);
			}
		}
		
		
		private void touchParticles(float x, float y)
		{
			// Every note receives each tap and reacts to it on its own.
			for(FallingNote note : particles)
			{
				note.touch(x, y);
			}
		}
    }
}
