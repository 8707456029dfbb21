package com.lanravo.livewallpaper.melody;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

/*
 *	One note that falls down the screen and is pushed away by a nearby touch.
 */
public class FallingNote 
{
	// Falling speed, in pixels per frame, after a reset.
	private static final float START_SPEED = 1.0f;
	
	// A touch within this many note sizes pushes the note.
	private static final float TOUCH_RANGE = 3.0f;
	
	// The push, in pixels per frame, that a touch right by the note gives; it weakens to nothing
	// at the edge of the range.
	private static final float PUSH_SPEED = 8.0f;
	
	// The share of a push that is left after each frame.
	private static final float PUSH_FADE = 0.9f;
	
	private static final Random random = new Random();
	
	// Added to the falling speed every frame.
	public float gravity = 0.0f;
	
	// Multiplies the note's motion every frame.
	public float speedScale = 1.0f;
	
	private float x;
	private float y;
	private float fallSpeed = START_SPEED;
	private float pushX = 0.0f;
	private float pushY = 0.0f;
	
	private float scale = 1.0f;
	private int originX = 0;
	private int originY = 0;
	private boolean active = false;
	
	private Bitmap bitmap;
	private Paint paint;
	private RectF dstRect = new RectF();
	
	public FallingNote(int x, int y)
	{
		setPosition(x, y);
	}
	
	public void setScale(float scale)
	{
		this.scale = scale;
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
	
	public void setPaint(Paint paint)
	{
		this.paint = paint;
	}
	
	// The point of the scaled note that sits at its position.
	public void setOrigin(int x, int y)
	{
		originX = x;
		originY = y;
	}
	
	public int getWidth()
	{
		return Math.round(bitmap.getWidth() * scale);
	}
	
	public int getHeight()
	{
		return Math.round(bitmap.getHeight() * scale);
	}
	
	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	// Puts the note at a random place on the screen, falling at its start speed.
	public void reset(int width, int height)
	{
		setPosition(random.nextInt(Math.max(width, 1)), random.nextInt(Math.max(height, 1)));
		fallSpeed = START_SPEED;
		pushX = 0.0f;
		pushY = 0.0f;
	}
	
	// Moves the note by one frame.
	public void update()
	{
		if (!active) return;
		
		fallSpeed += gravity;
		
		x += pushX * speedScale;
		y += (fallSpeed + pushY) * speedScale;
		
		pushX *= PUSH_FADE;
		pushY *= PUSH_FADE;
	}
	
	// A note wholly below the bottom comes back above the top; a note past a side is kept inside.
	public void checkBounds(int width, int height)
	{
		if (y - originY >= height)
		{
			y = originY - getHeight();
			x = random.nextInt(Math.max(width, 1));
			fallSpeed = START_SPEED;
		}
		
		x = Math.max(0, Math.min(x, width));
	}
	
	public void draw(Canvas canvas)
	{
		if (!active) return;
		
		dstRect.set(x - originX, y - originY, x - originX + getWidth(), y - originY + getHeight());
		canvas.drawBitmap(bitmap, null, dstRect, paint);
	}
	
	// Pushes the note away from a touch near it.
	public void touch(float touchX, float touchY)
	{
		float dx = x - touchX;
		float dy = y - touchY;
		float distance = (float) Math.hypot(dx, dy);
		float range = TOUCH_RANGE * Math.max(getWidth(), getHeight());
		
		if (!active || distance >= range) return;
		
		float push = PUSH_SPEED * (1.0f - distance / range) / Math.max(distance, 1.0f);
		
		pushX += dx * push;
		pushY += dy * push;
	}
	
	public void recycle()
	{
		bitmap.recycle();
	}
}
