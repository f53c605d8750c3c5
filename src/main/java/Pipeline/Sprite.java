package Pipeline;

import javax.microedition.lcdui.Image;

// One frame of a tile image at a screen position. The canvases draw it themselves in
// drawSprites: the whole image shifted by the frame offset and clipped to the sprite's rectangle.
class Sprite
{
	public Image image;
	public int x, y;
	// Size of one frame
	public int width, height;
	public boolean visible;
	// Offset of the current frame in the image
	public int frameX, frameY;
	// Frames in one row of the image
	private int columns;

	// Cuts the image into columns x rows equal frames
	public Sprite( Image image, int columns, int rows )
	{
		this.image = image;
		this.columns = columns;
		width = image.getWidth() / columns;
		height = image.getHeight() / rows;
	}

	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	public void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	// Frames are numbered left to right, then top to bottom
	public void setFrame( int frame )
	{
		frameX = ( frame % columns ) * width;
		frameY = ( frame / columns ) * height;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}
}
