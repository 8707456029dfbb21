/*
 * Checks a note's fall, bounds and touch push only through what it draws: a 4x4 white note is
 * drawn onto a blank bitmap, and its first lit pixel is read back as its position.
 */
package com.lanravo.livewallpaper.melody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FallingNoteTest
{
	// A 4x4 note whose position is its top left corner.
	private static FallingNote note(int x, int y)
	{
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		FallingNote note = new FallingNote(x, y);
		note.setBitmap(bitmap);
		note.setPaint(new Paint());
		note.setActive(true);
		return note;
	}
	
	// Where the note draws, from -50 to 149 on each axis.
	private static Point position(FallingNote note)
	{
		// Shifting by 50 puts a note at (-50, -50) on pixel (0, 0), and the row-by-row scan meets
		// the note's top left corner first.
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(50, 50);
		note.draw(canvas);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				if (bitmap.getPixel(x, y) != Color.TRANSPARENT) return new Point(x - 50, y - 50);
		return null;
	}
	
	@Test
	public void gravityQuickensTheFall()
	{
		FallingNote note = note(50, 0);
		note.gravity = 1f;
		// Gravity 1 makes the fall speed 2 and then 3, so y goes to 2 and then to 5.
		note.update();
		int first = position(note).y;
		note.update();
		int second = position(note).y - first;
		assertTrue(second > first);
	}
	
	@Test
	public void aNoteWhollyBelowReentersAboveTheTopAndSidesHoldIt()
	{
		// At y 99 the note is not wholly below a height of 100, so it stays in place and only x
		// 150 is clamped to 100.
		FallingNote partly = note(150, 99);
		partly.checkBounds(100, 100);
		assertEquals(new Point(100, 99), position(partly));
		
		FallingNote below = note(50, 100);
		below.checkBounds(100, 100);
		assertEquals(-4, position(below).y);
	}
	
	@Test
	public void aTouchPushesOnlyNearNotesAndThePushFades()
	{
		FallingNote near = note(50, -40);
		FallingNote far = note(50, 50);
		// The touch is 5 pixels away in a 12 pixel range, so the push starts near 4.7 pixels of x;
		// the far touch is 50 away and gives none.
		near.touch(45f, -40f);
		far.touch(0f, 50f);
		near.update();
		far.update();
		assertTrue(position(near).x > 50);
		assertEquals(50, position(far).x);
		
		// Starting at -40 keeps the falling note on the bitmap. By now the push is under a pixel,
		// so x no longer changes.
		for (int i = 0; i < 100; i++) near.update();
		int x = position(near).x;
		near.update();
		assertEquals(x, position(near).x);
	}
}
