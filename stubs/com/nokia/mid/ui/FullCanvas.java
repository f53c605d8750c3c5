// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
// MIDP Canvas that takes the whole display, with only what the game's canvases use.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		// No title or soft key bar: the canvas paints the whole screen itself
		setFullScreenMode( true );
	}
}
