package com.lanravo.livewallpaper.melody;

/*
 *	The screen size shared by the engine and its notes.
 */
public class ScreenSize 
{
	// The longer screen side that the note art is drawn for.
	private static final int ART_SCREEN_WIDTH = 800;
	
	public static boolean landscape = false;
	
	// The longer side of the screen, in pixels.
	public static int screenWidth = ART_SCREEN_WIDTH;
	
	// Scales the note art so notes keep their size relative to the screen.
	public static float screenScale = 1.0f;
	
	public static void setLandscape(boolean landscape)
	{
		ScreenSize.landscape = landscape;
	}
	
	public static void setScreenWidth(int screenWidth)
	{
		ScreenSize.screenWidth = screenWidth;
		screenScale = screenWidth / (float) ART_SCREEN_WIDTH;
	}
}
