/*
 * Drives the live wallpaper through a Robolectric service and engine, calling the engine's
 * lifecycle, offset, touch and sensor callbacks directly. Results are checked in frames drawn here
 * or in private engine fields read by reflection. start builds the engine with an accelerometer
 * and a visible 320x470 surface. frameWhen stands in for the render thread and retries while
 * background work catches up. The pixel counters tell the backgrounds and the notes apart by exact
 * colour.
 */
package com.lanravo.livewallpaper.melody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MelodyTest
{
	/**
	 * Exact colours, counted to tell the yellow background from the blue one in a frame.
	 */
	private static final int YELLOW = Color.rgb(255, 255, 0);
	private static final int BLUE = Color.rgb(0, 0, 255);
	
	private Melody service;
	private Melody.MelodyEngine engine;
	private SensorManager sensors;
	private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Matches the surface size that start gives the engine.
	 */
	private Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
	
	// Starts the wallpaper as Android does, with an accelerometer on the device.
	private void start()
	{
		service = Robolectric.setupService(Melody.class);
		sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is put on the device before the engine is created and shown.
		shadowOf(sensors).addSensor(accelerometer);
		engine = (Melody.MelodyEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 320, 470);
		engine.onVisibilityChanged(true);
	}
	
	@After
	public void hide()
	{
		// Leaves the engine hidden after each test; the lifecycle test expects hiding to stop the
		// render thread and remove the sensor listener.
		engine.onVisibilityChanged(false);
	}
	
	private static SharedPreferences settings()
	{
		// The same preferences name that MelodySettings writes to.
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	
	// Draws frames as the render thread does, until one passes (the settings rebuild runs on its own thread).
	private Bitmap frameWhen(Predicate<Bitmap> wanted) throws InterruptedException
	{
		// Up to 250 tries with 20 ms sleeps, about five seconds. Each try redraws the same frame
		// bitmap, so after the call frame holds the last frame drawn.
		for (int i = 0; i < 250; i++)
		{
			// Draws while holding the holder's lock, as the render thread does.
			synchronized (engine.getSurfaceHolder())
			{
				engine.drawFrame(new Canvas(frame));
			}
			if (wanted.test(frame)) return frame;
			Thread.sleep(20);
		}
		fail("no such frame");
		return null;
	}
	
	private static int count(Bitmap bitmap, int color)
	{
		int found = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == color) found++;
		return found;
	}
	
	/**
	 * Scans column by column, so the first white pixel found is in the leftmost column; -1 means
	 * no white at all.
	 */
	private static int leftmostWhite(Bitmap bitmap)
	{
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == Color.WHITE) return x;
		return -1;
	}
	
	private static boolean rendering()
	{
		// Looks among all live threads for a render thread whose running flag is set.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive()
				&& t instanceof Melody.MelodyEngine.RenderThread && ((Melody.MelodyEngine.RenderThread) t).running);
	}
	
	private Rect field(String name)
	{
		return ReflectionHelpers.getField(engine, name);
	}
	
	private FallingNote[] notes()
	{
		return ReflectionHelpers.getField(engine, "particles");
	}
	
	// The README's start command: one frame of the running wallpaper, saved as target/melody-frame.png.
	@Test
	public void startsAndDrawsYellowBackgroundWithWhiteNotes() throws Exception
	{
		start();
		frameWhen(f -> count(f, Color.WHITE) > 0);
		// More than half the pixels must be yellow, and 30 notes are expected when no settings are
		// stored.
		assertTrue(count(frame, YELLOW) > 320 * 470 / 2);
		assertEquals(30, notes().length);
		// The target directory must already exist, or opening the stream throws.
		try (FileOutputStream out = new FileOutputStream(new File("target", "melody-frame.png")))
		{
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
	
	@Test
	public void hidingStopsRenderingAndTiltShowingRestartsThemDestroyingReleasesAll() throws Exception
	{
		start();
		frameWhen(f -> count(f, YELLOW) > 0);
		assertTrue(rendering() && shadowOf(sensors).hasListener(engine));
		engine.onVisibilityChanged(false);
		assertFalse(rendering() || shadowOf(sensors).hasListener(engine));
		engine.onVisibilityChanged(true);
		assertTrue(rendering() && shadowOf(sensors).hasListener(engine));
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertFalse(rendering());
		engine.onDestroy();
		assertFalse(shadowOf(sensors).hasListener(engine));
		// After destroy, a drawn frame is expected to leave every pixel transparent, which wipes
		// the earlier frame.
		frameWhen(f -> count(f, Color.TRANSPARENT) == 320 * 470);
	}
	
	@Test
	public void destroyWaitsForTheFrameBeingDrawn() throws Exception
	{
		start();
		frameWhen(f -> count(f, YELLOW) > 0);
		Thread destroy = new Thread(engine::onDestroy);
		// onDestroy runs on another thread while this one holds the lock. The 500 ms join gives it
		// time to finish early, and the frame drawn afterwards must still show yellow, so destroy
		// may not free what drawing needs before the frame ends.
		synchronized (engine.getSurfaceHolder()) // a frame in progress, as the render thread holds it
		{
			destroy.start();
			destroy.join(500);
			engine.drawFrame(new Canvas(frame));
		}
		destroy.join();
		assertTrue(count(frame, YELLOW) > 0);
	}
	
	@Test
	public void settingsScreenRebuildsAndRestartsTheVisibleWallpaper() throws Exception
	{
		start();
		MelodySettings screen = Robolectric.buildActivity(MelodySettings.class).setup().get();
		((ListPreference) screen.findPreference("theme")).setValue("Blue");
		((ListPreference) screen.findPreference("total")).setValue("10");
		// The settings screen writes the shared preferences, and the engine is expected to rebuild
		// with the blue background and 10 notes.
		frameWhen(f -> count(f, BLUE) > 320 * 470 / 2 && notes().length == 10);
		assertTrue(rendering());
	}
	
	@Test
	public void settingsChangeWhileHiddenStartsNoRendering() throws Exception
	{
		start();
		engine.onVisibilityChanged(false);
		MelodySettings screen = Robolectric.buildActivity(MelodySettings.class).setup().get();
		((ListPreference) screen.findPreference("theme")).setValue("Blue");
		frameWhen(f -> count(f, BLUE) > 0);
		// The rebuilt background shows in a frame drawn here, yet no render thread starts.
		assertFalse(rendering());
	}
	
	@Test
	public void offsetsMoveTheWindowUnlessParallaxIsOff()
	{
		start();
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		assertEquals(75, field("srcRect").left); // (470 - 320) * 0.5
		settings().edit().putBoolean("parallax", false).putString("parallax_pos", "1").commit();
		// After being shown again, the engine is expected to use the fixed position 1, so an
		// offset of 0 still gives 150 = (470 - 320) * 1.
		engine.onVisibilityChanged(true);
		engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		assertEquals(150, field("srcRect").left);
	}
	
	@Test
	public void aTapPushesTheNoteNearItAndAMoveDoesNot() throws Exception
	{
		settings().edit().putString("total", "1").commit();
		start();
		frameWhen(f -> count(f, Color.WHITE) > 0);
		// The single note is placed 10 pixels right of where the touches land, so a push moves it
		// further right.
		notes()[0].setPosition(160, 200);
		int left = leftmostWhite(frameWhen(f -> true));
		// A move event is expected to leave the note where it was.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 200, 0));
		assertEquals(left, leftmostWhite(frameWhen(f -> true)));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 200, 0));
		assertTrue(leftmostWhite(frameWhen(f -> true)) > left);
	}
	
	@Test
	public void tiltIsRemappedForTheDisplayRotation()
	{
		// With the display turned 90 degrees, the reading (1, 2, 3) is expected to become gravity
		// (-2, 1) on the screen's axes.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		start();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 2f, 3f}).build());
		PointF gravity = ReflectionHelpers.getField(engine, "gravity");
		assertEquals(new PointF(-2f, 1f), gravity);
	}
	
	@Test
	public void surfaceChangeStoresTheSizeAndResetsTheWindow()
	{
		start();
		// An offset of 1 first moves the window, so the equal rects show that a new 470x320
		// surface resets both to the full surface.
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 470, 320);
		assertEquals(new Rect(0, 0, 470, 320), field("dstRect"));
		assertEquals(new Rect(0, 0, 470, 320), field("srcRect"));
	}
}
