package com.lanravo.livewallpaper.melody;

import android.graphics.Color;

/*
 *	The theme's background and the notes' art and tint.
 */
public class ThemeConfig 
{
	public static int background = R.drawable.background_yellow;
	public static int accentColor = Color.WHITE;
	
	public static int note1Res = R.drawable.note1;
	public static int note2Res = R.drawable.note2;
	public static int note3Res = R.drawable.note3;
	public static int note4Res = R.drawable.note4;
	public static int note5Res = R.drawable.note5;
	public static int note6Res = R.drawable.note6;
	public static int note7Res = R.drawable.note7;
	public static int note8Res = R.drawable.note8;
	public static int note9Res = R.drawable.note9;
	public static int note10Res = R.drawable.note10;
	
	// Any theme other than "Blue" gets the yellow background.
	public static void setBackground(String theme)
	{
		background = "Blue".equals(theme) ? R.drawable.background_blue : R.drawable.background_yellow;
	}
	
	// Takes a colour name such as "White", as Color.parseColor does.
	public static void setAccentColor(String color)
	{
		accentColor = Color.parseColor(color);
	}
}
