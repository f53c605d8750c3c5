package Pipeline;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class MainCanvas extends FullCanvas implements Runnable
{
	//------------------------------------------------------------------------
	// CONSTANTS
	//------------------------------------------------------------------------

	public static final int KEY_SOFT_LEFT  = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_FIRE       = -5;

	//------------------------------------------------------------------------
	// APP. DATA
	//------------------------------------------------------------------------

	private Image backBufferImage;
	private Graphics paintGraphics;

	private int canvasWidth;
	private int canvasHeight;
	private int centerX;
	private int centerY;

	private boolean redrawNeeded;

	static final int COLOR_BACKGROUND = 0xffc791;
	static final int COLOR_FOREGROUND = 0x0073bd;
	static final int COLOR_BLACK      = 0x000000;
	static final int COLOR_SELECTED   = 0xbfcdf5;

	static int[] colorTable = {
		// BLACK
		0x000000,
		// RED
		0xf00000,
		// GREEN
		0x00f000,
		// BLUE
		0x0000f0,
		// GRAY
		0xa0a0a0 };

	// Medium, Small, and Large fonts
	private Font fontSmall;
	private Font fontSmallBold;
	private Font fontMedium;
	private Font fontMediumBold;
	private Font fontLarge;

	// Indicates if the screen height is 65 pixels
	private static boolean isSmallScreen;
	// Offset of text from row top
	private static int textBaseOffset;
	// Default text/menu-item height
	private static int lineHeight;
	// Currently selected font
	private static Font currentFont;
	// Incremented if couldn't load a resource
	private static int loadErrorCount;

	// The game thread
	private Thread gameThread;
	// Boolean to stop game thread
	private boolean running;
	// Has the game been loaded
	private boolean loaded     = false;
	// Counter var controling animation efects
	private int animStep;
	// Aux. counter related with animation
	private int tickCounter;
	// Delay for animation effects
	private int frameDelay;

	private Image logoImage;
	private Image titleImage;
	private Image aboutImage;
	private Image promoImage;

	// No level selected
	private static final int NO_LEVEL       = -1;
	// Default selection in menu for CONTINUE
	private static final int MENU_CONTINUE  = 0;
	// Default selection in menu for NEW GAME
	private static final int MENU_NEW_GAME_ID  = 1;

	// State: playing a board
	private static final int STATE_PLAY = 10;
	// Current state: confirm exit
	private static final int STATE_QUIT_CONFIRM = 11;
	// Current state: confirm clear high scores
	private static final int STATE_CLEAR_SCORES_CONFIRM = 12;
	// Current state: confirm reset
	private static final int STATE_RESET_CONFIRM = 13;

	//------------------------------------------------------------------------
	// MENU IDs
	//------------------------------------------------------------------------

	private static final int MENU_ID_CONTINUE 		= 0;
	private static final int MENU_ID_NEW_GAME 		= 1;
	private static final int MENU_ID_INSTRUCTIONS 	= 2;
	private static final int MENU_ID_HIGH_SCORES 	= 3;
	private static final int MENU_ID_LEVEL 			= 4;
	private static final int MENU_ID_SOUND 			= 5;
	private static final int MENU_ID_PLAY_BOARD		= 6;
	// State About is also a menu title and item
	private static final int MENU_ID_ABOUT 			= 7;

	//------------------------------------------------------------------
	// STRING CONSTANTS
	//------------------------------------------------------------------

	private static final String APP_NAME = "Pipeline";
	private static final String VERSION_TEXT = "Version: 1.2.8";
	public static final String RELEASE_DATE = "03/28/2003";

	private String[] menuItems = {
		// MENU_ID_CONTINUE
		"Continue",
		// MENU_ID_NEW_GAME
		"New Game",
		// MENU_ID_INSTRUCTIONS
		"Instructions",
		// MENU_ID_HIGH_SCORES
		"High Scores",
		// MENU_ID_LEVEL
		"",
		// MENU_ID_SOUND
		"",
		// MENU_ID_PLAY_BOARD
		"Play Board",
		// MENU_ID_ABOUT
		"About" };

	// String specific for the SOUND menu
	private static final String SOUND_LABEL = "Sound";
	private static final String ON_LABEL = "On";
	private static final String OFF_LABEL = "Off";
	// Pipeline Level names
	private static final String[] LEVEL_NAMES = {
		"Beginner", "Easy", "Medium", "Hard", "Master" };
	// Softkey labels
	private static final String SELECT_LABEL = "Select";
	private static final String BACK_LABEL = "Back";
	private static final String EXIT_LABEL = "Exit";
	// bottom left softkey
	private static final String MORE_LABEL = "More";
	// bottom left softkey
	private static final String NEW_GAME_LABEL = "New Game";
	// bottom right softkey
	private static final String MENU_LABEL = "Menu";
	// Level label in the result panel and the menu
	private static final String LEVEL_LABEL = "Level";
	// Board label in the result panel
	private static final String BOARD_LABEL = "Board";
	// Text displayed for player score
	private static final String SCORE_LABEL = "Score";
	// Title displayed when finished the level
	private static final String CONGRATULATIONS_TEXT = "Congratulations";
	// Title displayed when got a new highscore
	private static final String NEW_HIGH_SCORE_TEXT = "New High Score!";
	// Left softkey
	private static final String PLAY_LABEL = "Play";
	// Softkey label
	private static final String CLEAR_LABEL = "Clear";
	// Right softkey
	private static final String CANCEL_LABEL = "Cancel";
	// Title of the "About" page
	private static final String ABOUT_TITLE = "About Pipeline";
	// Text that says "Developed by" (in About page)
	private static final String DEVELOPED_BY = "Developed by";
	// Text that says "Published by" (in About page)
	private static final String PUBLISHED_BY = "Published by";
	// Text that says "presents..." (in About page)
	private static final String PRESENTS_TEXT = "presents";
	// Text to shown when asks to confirm a reset of the board
	private static final String RESET_BOARD_TEXT = "Reset Board!";
	// Text to shown when asks to confirm quitting game
	private static final String QUIT_TEXT = "Quit Pipeline!";
	// Text to shown when asks to confirm something
	private static final String CONFIRM_TEXT = "Are You sure?";
	// LEFT SOFTKEY for confirmation prompt
	private static final String YES_LABEL = "Yes";
	// RIGHT SOFTKEY for confirmation prompt
	private static final String NO_LABEL = "No";
	// Text to shown when asks to confirm clear scores
	private static final String CLEAR_SCORES_TEXT = "Clear High Scores!";

	// Text shown for INSTRUCTIONS menu item
	private static final String INSTRUCTIONS_TEXT = "Connect the 1 with the 1, "
		+ "the 2 with the 2, etc. with pipelines.\nTo undo a move, just move back.\nEvery puzzle has ONLY ONE solution!";

	//------------------------------------------------------------------------
	// GAME DATA
	//------------------------------------------------------------------------

	private static Display display;
	public static int gameState;

	private static int selectedLevel = 0;

	private int[] bestScores = new int[ LEVEL_NAMES.length ];
	private int[] bestMoves = new int[ LEVEL_NAMES.length ];

	// A saved game was restored at startup
	private boolean restoredGame = false;

	// Current length of the game in milliseconds
	public long playTime = 0;

	// Board to start: -1 continues, 0 starts a new one, otherwise a board number
	private int pendingLevel;

	// Time when play on the current board (re)started
	private long startTime;

	// Start time of the current frame
	private long frameStartTime;

	// Score of the last finished board
	private int score;
	public boolean newHighScore;
	// True while no board is being played
	public boolean onMenu = true;
	private boolean levelFinished;

	// Instructions text position, or number of high scores shown
	private int scoreCount;
	// Frame interval in milliseconds while playing
	private static final int DELAY_SLOW = 300;
	// Shorter frame interval in milliseconds
	private static final int DELAY_FAST = 200;

	//------------------------------------------------------------------------
	// BOARD DATA
	//------------------------------------------------------------------------

	public PuzzleBoard board;
	private boolean exitRequested = false;

	// Current board dimensions
	private int cellWidth, cellHeight;

	// Board top-left corner in pixels
	private int boardX;
	private int boardY;

	private static final int STATE_ABOUT            = 7;

	// Number of items that are painted on the board
	private int cellCount;
	// True while a level is being set up
	private boolean settingUpLevel;

	//------------------------------------------------------------------------
	// GRAPHIC DATA
	//------------------------------------------------------------------------

	// IMAGE ---------------------
	// Image that has all the different looks the board can have
	private Image levelImage;

	// SPRITES ------------------
	private Sprite[] boardCells;
	private Sprite[] endpointSprites = new Sprite[7];
	private Sprite[] pipeSprites = new Sprite[ 14 ];
	private Sprite cursorSprite;

	// Current board theme
	private int loadedLevel = NO_LEVEL;

	// String with numbers entered by player for board select
	private String numberInput = "";

	//------------------------------------------------------------------------
	// FRAME CONTROL DATA
	//------------------------------------------------------------------------

	long lastFrameTime;
	long frameInterval;

	private int[] lineStarts = new int[16];
	private int lineCount;
	Font textFont;
	// Current moving direction of each endpoint sprite in the win animation
	int[] moveDirections = new int[7];

	//------------------------------------------------------------------
	// LEVELS TABLES
	//------------------------------------------------------------------

	// Row 0: length of each time interval in tenths of a second (0 = rest of the time)
	// Rows 1-5, one per level: base score, penalty per second for each
	// of the 10 intervals, minimum score
	private int[][] levelTable = {
		// INTERVALS
	    {0, 600, 600, 600, 600, 600, 1200, 1200, 3000, 3000, 0, 0},
		// BEGINNER
	    {10000, 100, 30, 10, 10, 5, 2, 1, 0, 0, 0, 100},
		// EASY
	    {30000, 450, 50, 40, 20, 10, 5, 1, 1, 1, 0, 500},
		// MEDIUM
	    {60000, 500, 200, 100, 50, 20, 10, 10, 5, 3, 2, 1000},
		// HARD
	    {100000, 600, 250, 150, 120, 100, 50, 30, 20, 10, 5, 3000},
		// MASTER
	    {175000, 800, 450, 350, 300, 200, 160, 100, 50, 30, 20, 5000} };

	//------------------------------------------------------------------------
	// OTHER VARIABLES
	//------------------------------------------------------------------------

	// All sprites to draw
	private Sprite[] spriteList;
	// Number of live sprites in array
	private int spriteCount;

	//------------------------------------------------------------------------
	// MENU VARIABLES
	//------------------------------------------------------------------------

	// Labels on the menu displayed for the player
	private String[] menuLabels;
	// 1 when the CONTINUE item is hidden, else 0
	private int menuOffset;
	// Size of array menu items
	private int menuSize;
	// Max. # of menu items that are displayed on screen at the same time
	private int visibleRows;
	// Selected menu item's index
	private int selectedIndex;
	// Offset of the first menu item showed
	private int scrollTop;

	// Title drawn above the menu when there is no play icon
	private String titleText;

	// BEGIN menu related variables

	// Space above the menu
	private int menuTop;
	// Offset that centers the menu vertically
	private int menuPaddingTop;
	// menu item highlight position
	private int highlightY;
	// Not used
	private int reserved;
	// fonts used to paint menu
	private Font menuFont;
	// menu row height
	private int rowHeight;
	// Vertical padding used inside menu rows
	private int rowPadding;
	// Where to paint scroll bar if exist
	private int scrollBarX;
	// Height of the area occupied by menu
	private int menuAreaHeight;
	// Center X of the selected item number between the softkeys
	private int dashX;
	// Play icon
	private Image playIcon;
	// Width of the play icon; menu items start there
	private int playIconWidth;
	// boolean to display if an update in menu was made
	private boolean menuDirty;

	// END menu related variables

	//------------------------------------------------------------------
	// RECORD STORE
	//------------------------------------------------------------------

	private static final String RECORD_STORE_NAME = "Settings";
	private static int recordIndex = 0;

	public MainCanvas( Display newDisplay )
	{
		display = newDisplay;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		gameState = 0;
		// Horizontal center
		centerX = canvasWidth / 2;
		// Vertical center
		centerY = canvasHeight / 2;
		// Create fonts to write text with
		fontSmall = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		fontSmallBold = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
		fontMedium = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
		fontMediumBold = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		fontLarge = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
		// Screens exactly 65 pixels tall with a tall small font
		if( (canvasHeight == 65) && (fontSmall.getHeight() >= 11) )
		{
			// Calculation needed to display prompts and other text correctly
			isSmallScreen = true;
			// Draw text one pixel higher
			textBaseOffset = -1;
			// Small bold font for softkeys and titles
			currentFont = fontSmallBold;
			// Get vertical space of text string
			lineHeight = 10;
			// Little delay for title animation
			frameDelay = 3;
		}
		// Any screen height
		else
		{
			isSmallScreen = false;
			// No text offset
			textBaseOffset = 0;
			// Select appropiate font for canvas height
			currentFont = (canvasHeight >= 128) ?  fontMediumBold : fontSmallBold;
			// Get vertical space of text string
			lineHeight = currentFont.getHeight() + 1;
			// More delay for title animation in big screen phones
			frameDelay = 10;
		}

		// Load ---------------------------------------
		// Logo image
		logoImage = loadImage( "logo" );
		// Title image
		titleImage = loadImage( "title" );

		// Missing logo or title images are not counted. Only loads after this point count toward
		// initGame's check.
		loadErrorCount = 0;

		// this -> game canvas
		display.setCurrent( this );
	}

	//------------------------------------------------------------------------
	// INITIALIZATION METHODS
	//------------------------------------------------------------------------

	private void addSprite( Sprite theSprite )
	{
		spriteList[ spriteCount++ ] = theSprite;
	}

	/**
	 * Writes one record at recordIndex and then advances it. Record IDs start at 1. When the store
	 * holds fewer records than recordIndex, the data is added as a new record instead, which
	 * relies on IDs being handed out in order so the new record gets that ID. A RecordStore error
	 * is swallowed, and the index then stays where it was.
	 */
	private void writeRecord( RecordStore rs, byte[] data )
	{
		try
		{
			if( rs.getNumRecords() < recordIndex )
			{
				rs.addRecord( data, 0, data.length );
			}
			else
			{
				rs.setRecord( recordIndex, data, 0, data.length );
			}
			recordIndex++;
		}
		catch( Exception e ) { }
	}

	/**
	 * Records written here hold at most 16 bytes and follow each other by ID. Example: 40 bytes go
	 * out as 16, 16 and 8 bytes in records 1, 2 and 3. loadSettings reads at most records 1 to 19,
	 * so at most 304 bytes come back this way.
	 */
	private void writeChunked( RecordStore rs, byte[] data )
	{
		// Split data into records of at most 16 bytes
		int length, i;
		length = data.length;

		if( length <= 16 )
		{
			writeRecord( rs, data );
			return;
		}

		byte[] chunk = new byte[ 16 ];
		// After the short last chunk, i advances by that smaller length and lands exactly on
		// length.
		for( i = 0; i < length; i += chunk.length )
		{
			// Check remaining length size
			if( ( length - i ) < 16 )
				// If remaining data size is less than original chunk size,
				// create new chunk with smaller size to write last chunk
				chunk = new byte[ length - i ];

			System.arraycopy( data, i, chunk, 0, chunk.length );
			writeRecord( rs, chunk );
		}
	}

	/**
	 * Scores a solved generated board from its play time using levelTable. Example for Beginner
	 * with 90,000 ms: that is 900 tenths. The first interval takes 600 tenths at 100 per second,
	 * taking 6000 off the base of 10000. The next 300 tenths at 30 take 900 off, so the score is
	 * 3100, which is above the minimum of 100.
	 */
	private void computeScore()
	{
		// Update play time before computing the score
		updateElapsedTime();
		// Play time in tenths of a second
		int tenths = (int)(playTime/100);
		// Base score of the level
		int level = board.level + 1;
		int value = levelTable[ level ][ 0 ];
		// Subtract a penalty for each time interval
		for( int i = 1; i < 11; i++ )
		{
			if( ( tenths <= 0 ) )
				break;
			// Length of this interval; 0 means the rest of the time
			int taken = levelTable[ 0 ][ i ];
			if( ( taken == 0 ) || ( taken > tenths ) )
				taken = tenths;
			if( taken > 0 )
				value = value - ( taken ) * levelTable[ level ][ i ] / 10;
			tenths = tenths - taken;
		}
		// Never go below the level's minimum score
		int minimum = levelTable[ level ][ 11 ];
		// Column 11 is the floor for each level. Row 0's columns 0 and 11 are never read.
		if( value < minimum )
			value = minimum;

		newHighScore = false;
		// Back to a 0-based level index for bestScores.
		level--;
		score = value;

		// Check if it is a new high score and change scores if true
		if( value > bestScores[ level ] )
		{
			// Set new high score
			bestScores[ level ] = score;
			newHighScore = true;
		}
	}

	//------------------------------------------------------------------------
	// FONT METHODS
	//------------------------------------------------------------------------

	void setFontStyle( Graphics g, int style )
	{
		Font old = g.getFont( );
		g.setFont( Font.getFont( old.getFace( ), style, old.getSize( ) ) );
	}

	//------------------------------------------------------------------------
	// DRAWING METHODS
	//------------------------------------------------------------------------

	private void drawTitleBar( Graphics g, String title )
	{
		// background color
		g.setColor( COLOR_BACKGROUND );
		g.fillRect( 0, 0, canvasWidth, canvasHeight );
		// foreground color
		g.setColor( COLOR_FOREGROUND );
		// draw title
		g.setFont( currentFont);
		if( title != null )
		{
			g.drawString( title, centerX, 1, Graphics.HCENTER | Graphics.TOP );
			g.setColor( COLOR_BLACK );
		}
	}

	//------------------------------------------------------------------------

	private void closeStore( RecordStore rs )
	{
		try
		{
			rs.closeRecordStore();
		}
		catch( Exception e )  { }
	}

	//------------------------------------------------------------------------

	// Maps a cell's connection bits to its sprite frame
	private int toPipeFrame( int direction )
	{
		switch(direction)
		{
			case 1:
				direction = 3;
				break;
			case 2:
				direction = 2;
				break;
			case 3:
				direction = 7;
				break;
			case 4:
				direction = 1;
				break;
			case 5:
				direction = 6;
				break;
			case 6:
				direction = 5;
				break;
			case 8:
				direction = 4;
				break;
			case 9:
				direction = 10;
				break;
			case 10:
				direction = 9;
				break;
			case 12:
				direction = 8;
				break;
			default:
				direction = 0;
				break;
		}
		return direction;
	}

	//------------------------------------------------------------------------

	public void drawConfirmDialog( Graphics g, String message )
	{
		drawTitleBar( g, null );
		g.setFont( menuFont );
		// What is to be confirmed
		drawWrappedText( g, message, 0, centerX, centerY - 10, canvasWidth, centerY, 1,
			Graphics.BOTTOM | Graphics.HCENTER );
		g.setColor( COLOR_BLACK );

		drawWrappedText( g, CONFIRM_TEXT, 0, centerX, centerY, canvasWidth, centerY, 1,
			0x10000 | Graphics.TOP | Graphics.HCENTER );

		drawSoftKeyLabel( g, YES_LABEL, 1 );
		drawSoftKeyLabel( g, NO_LABEL, 0 );
	}

	//------------------------------------------------------------------------

	// softkey: 1 = left, 0 = right, other values = bottom Y of a centered label
	private void drawSoftKeyLabel( Graphics g, String label, int softkey )
	{
		drawSoftKeyBox( g, label, softkey, true );
	}

	//------------------------------------------------------------------------

	private void drawSoftKeyBox( Graphics g, String label, int softkey, boolean includeSelected )
	{
		// Size of label
		int width = currentFont.stringWidth( label ) + 1;

		// Where should it be placed?
		int x, y;
		// Softkeys 0 and 1 sit in the bottom corners. Any other value is taken as the bottom Y of
		// a centered label. The box is always lineHeight tall.
		switch( softkey )
		{
		// Right
		case 0:
			x = canvasWidth - width;
			y = canvasHeight;
			break;
		// Left
		case 1:
			x = 0;
			y = canvasHeight;
			break;
		// Center
		default:
			x = centerX - width / 2;
			y = softkey;
			break;
		}
		y = y - lineHeight;

		// Draw box surrounding the text

		if( includeSelected )
		{
			// Fill box with foreground color
			g.setColor( COLOR_FOREGROUND);
			g.fillRect( x, y, width, lineHeight);
			// Selected softkey color
			g.setColor( COLOR_SELECTED );
		}
		// Draw as not selected
		else
		{
			// Fills the box with highlight color
			g.setColor( COLOR_BACKGROUND );
			g.fillRect( x, y, width, lineHeight);
			// NOT selected softkey color
			g.setColor( COLOR_FOREGROUND);
		}

		// Draw text in highlighted color
		g.setFont( currentFont);

		g.drawString( label, x+1, y + textBaseOffset+1, Graphics.TOP | Graphics.LEFT );
	}

	//------------------------------------------------------------------------

	private void drawResultPanel()
	{
		// Get the font
		textFont = currentFont;

		// Obtain default text height
		int textHeight = currentFont.getHeight() + 1;
		// Box to draw info on
		int boxHeight = textHeight + textHeight + 4;
		// The base height covers the level and board lines plus 4 pixels. A win adds the
		// congratulations line, and a generated board also adds the score and high-score lines.
		if( onMenu )
		{
			// "Congratulations text"
			boxHeight += textHeight;
			if( board.customBoard == false )
			{
				// For the score line
				boxHeight += textHeight;
				// For the new high score line
				if( newHighScore )
					boxHeight += textHeight;
			}
		}

		// Top-left corner
		int boxY = ( canvasHeight - boxHeight ) / 2;
		// Draw contents
		// FILL white box
		paintGraphics.setColor( 0xffffff );
		paintGraphics.fillRect( 5, boxY, canvasWidth - 12, boxHeight );
		// Draw border
		paintGraphics.setColor( COLOR_BLACK );
		paintGraphics.drawRect( 5, boxY, canvasWidth - 12, boxHeight );
		// Adjust of Y position of first line
		boxY += ( 3 + textBaseOffset );

		// Draw text
		paintGraphics.setFont( textFont );

		if( onMenu )
		{
			setFontStyle( paintGraphics, Font.STYLE_BOLD );
			paintGraphics.setColor( COLOR_FOREGROUND );
			paintGraphics.drawString( CONGRATULATIONS_TEXT, centerX, boxY, Graphics.TOP | Graphics.HCENTER );
			// Leave some space...
			boxY += textHeight;
		}

		// "Level"
		setFontStyle( paintGraphics, Font.STYLE_PLAIN );
		paintGraphics.setColor( COLOR_BLACK );
		paintGraphics.drawString( LEVEL_LABEL + ":", 9, boxY, Graphics.LEFT | Graphics.TOP );
		paintGraphics.drawString( LEVEL_NAMES[ board.level ],
			canvasWidth - 4 - 5, boxY, Graphics.RIGHT | Graphics.TOP );
		// Next line
		boxY += textHeight;

		// "Board"
		paintGraphics.drawString( BOARD_LABEL + ":", 9, boxY, Graphics.LEFT | Graphics.TOP );
		paintGraphics.drawString( String.valueOf( board.code + 1 ),
			canvasWidth - 4 - 5, boxY, Graphics.RIGHT | Graphics.TOP );
		// Next line
		boxY += textHeight;

		if( onMenu )
		{
			// Only boards that are not custom get a score
			if( board.customBoard == false )
			{
				// NEW HIGH SCORE?
				if( newHighScore )
				{
					// Blink the text
					if( ( animStep & 7 ) < 5 )
					{
						// The new-high-score text shows for 5 of every 8 frames.
						setFontStyle( paintGraphics, Font.STYLE_BOLD );
						paintGraphics.setColor( COLOR_FOREGROUND );
						paintGraphics.drawString( NEW_HIGH_SCORE_TEXT , centerX, boxY + textHeight, Graphics.TOP | Graphics.HCENTER );
					}
					// The score line below is drawn in red when it is a new high score.
					paintGraphics.setColor( 0xe00000 );
				}
				// Label
				setFontStyle( paintGraphics, Font.STYLE_PLAIN );
				paintGraphics.drawString( SCORE_LABEL + ":", 9, boxY, Graphics.LEFT | Graphics.TOP );
				// Points
				paintGraphics.drawString( String.valueOf( score ),
					canvasWidth - 4 - 5, boxY, Graphics.RIGHT | Graphics.TOP );
			}
		}
	}

	//------------------------------------------------------------------------

	// Run a word wrap algorithm, store the line starts in lineStarts
	// and draw the lines.
	//
	// text         The text to format
	// start        The position in the given text that formating should start from
	// x            What x-position on the Graphics context to begin drawing at
	// y            What y-position on the Graphics context to begin drawing at
	// linewidth    How many pixels wide the formatted should be
	// height       How many pixels tall the description field should be
	// lineSpacing  Extra pixels between lines
	// anchor       Top-left? Bottom-right?
	//
	// return    The start position of unprinted text (because not enough space)
	private int drawWrappedText( Graphics g, String text, int start,
		int x, int y, int linewidth, int height, int lineSpacing, int anchor )
	{
		// Get the font
		Font font = g.getFont();
		// Obtain default Y offset
		int textHeight = font.getHeight() + ( textBaseOffset << 1 );

		// Rows are the font height plus twice textBaseOffset, so they are two pixels tighter on
		// small screens.
		int strLen = text.length();
		int remaining = height; // Space still remaining to be occupied by text
		// Virtual line separator
		int endLine = -1;
		// Beginning of the words in this line
		int startSubstr = start;
		// Position of the next space character in 'text'
		int endSubstr;
		// Current word or words if a group of them
		String subString;
		// Total width of subString
		int totalWidth;
		int maxWidth = 0; // We need to remember width of longest str

		// Define how many lines this description will have
		// Stop until text reaches end or the area is full
		lineCount = 0;
		// Line i runs from lineStarts[i] to lineStarts[i+1]. With 16 slots, at most 15 lines can
		// be recorded.
		lineStarts[0] = start;
		while( start < strLen )
		{
			// Has a new line character been found?
			if( endLine < 0 )
			{
				endLine = text.indexOf( "\n", startSubstr );
				if( endLine < 0 )
					endLine = strLen;
			}

			// Are we reading the last word to the end of the text?
			endSubstr = text.indexOf( " ", start );
			// yes, we will read until the end
			if( endSubstr < 0 )
				endSubstr = strLen;

			// Stop reading word chars at the end of the line?
			if( endSubstr > endLine )
				endSubstr = endLine;

			// Determine width of new str when added to the line
			subString = text.substring( startSubstr, endSubstr );
			if( subString.startsWith( "~" ))
			{
				// A leading "~x" sets the style used for measuring: a digit gives plain, a-j gives
				// bold, and anything else gives italic. The two prefix characters are not counted
				// in the width.
				char ch = subString.charAt( 1 );
				// Color 0-9?
				if( ch >= '0' && ch <= '9' )
					font = Font.getFont( font.getFace( ), Font.STYLE_PLAIN, font.getSize( ) );
				// Color a-j?
				else if( ch >= 'a' && ch <= 'j' )
					font = Font.getFont( font.getFace( ), Font.STYLE_BOLD, font.getSize( ) );
				// Color can't be defined...
				else
					font = Font.getFont( font.getFace( ), Font.STYLE_ITALIC, font.getSize( ) );
				subString = subString.substring( 2 );
			}

			totalWidth = font.stringWidth( subString );
			// Allow one pixel of tolerance
			totalWidth--;

			// Word fits in linewidth?
			if( ( totalWidth > linewidth ) && ( start != startSubstr ) )
			{
				// A word wider than linewidth is still placed when it starts a line, so such a
				// line can overflow.
				endLine = -1;	// Force verification of end of line
				// not enough room for this word on this line.
			}
			else
			{
				start = endSubstr+1;	// New word added. Skip blank space
				// current word fits.
				// Is this the last word in the description?
				// Yes
				if( start >= strLen )
				{
					endLine = -1; // Force verification of end of line
				}
				// No
				else
				{
					// Let's check...
					// Is this the last word in this line?
					if( endSubstr >= endLine )
						endLine = -1; // Force verification of end of line
				}
			}
			// Does new line started?
			if( endLine < 0 )
			{
				// Line width is the width of the longest string
				if( maxWidth < totalWidth )
					maxWidth = totalWidth;
				// Don't surpass linewidth
				if( maxWidth > linewidth )
					maxWidth = linewidth;

				// Another line added
				lineCount++;
				startSubstr = start;
				// Mark the spot where this line ends
				lineStarts[ lineCount ] = start;

				// Updates remaining text height
				remaining -= textHeight;

				// Stop this task if...
				// No enough space left on -height- for next line
				if( ( remaining < textHeight + lineSpacing )
					// No more text at buffer to read
					|| ( start >= strLen ) )
				{
					break; // Exit while
				}
				remaining -= lineSpacing;
			}
		}

		// Calculate total height of the text
		int totalHeight = height - remaining;

		// Move origin Y to vertical center? End Y aligment?
		if( (anchor & Graphics.VCENTER) != 0 )
			y -= (totalHeight >> 1);
		else if( (anchor & Graphics.BOTTOM) != 0 )
			y -= totalHeight;
		// Keep the horizontal aligment and guarantee TOP aligment
		anchor = (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP;

		// Draw each line supported by width
		// using corresponding fonts and colors
		// Distance between consecutive lines
		totalHeight = lineSpacing + textHeight;
		// Only the horizontal anchor bits are kept, with TOP added, because y already holds the
		// top of the text block.
		for( int i = 0; i < lineCount; i++ )
		{
			// Each line stops one character before the next line's start, dropping the space or
			// newline that ended it. The last line's next start can be strLen + 1.
			subString = text.substring(lineStarts[i], lineStarts[i + 1] - 1);
			// Needs color? "~a"?
			if( subString.startsWith( "~" ) )
			{
				// Get the default font for Canvas
				font = g.getFont();
				// The color index is the offset from '0', 'a' or 'A'. colorTable has five entries,
				// so the index must be 0-4.
				int ch = subString.charAt( 1 );
				// Digit: plain font
				if( ch >= '0' && ch <= '9' )
				{
					g.setFont( Font.getFont( font.getFace( ), Font.STYLE_PLAIN, font.getSize( ) ) );
					ch -= '0';
				}
				// Change font to BOLD
				else if( ch >= 'a' && ch <= 'j' )
				{
					g.setFont( Font.getFont( font.getFace( ), Font.STYLE_BOLD, font.getSize( ) ) );
					ch -= 'a';
				}
				// Anything else uses an italic font
				else
				{
					g.setFont( Font.getFont( font.getFace( ), Font.STYLE_ITALIC, font.getSize( ) ) );
					ch -= 'A';
				}
				// Change to corresponding color
				g.setColor( colorTable[ ch ] );

				// Remove color signaller "~a"
				g.drawString( subString.substring( 2 ), x, y, anchor );
			}
			// Draw text as is
			else
				g.drawString( subString, x, y, anchor );
			// Next line Y offset
			y += totalHeight;
		}
		// Returns the position of the first character not drawn, or a value past the end when
		// everything fits. Instruction paging resumes from here.
		return start;
	}

	//------------------------------------------------------------------------
	// NON-PAINTING METHOD
	//------------------------------------------------------------------------

	private void initGame() throws Exception
	{
		// Get space that the menu row needs
		layoutMenu();

		// Game board
		board = new PuzzleBoard( bestMoves );

		// Tell the board whether the screen is clearly taller than wide
		PuzzleBoard.setTransposed( canvasHeight > ( canvasWidth + ( canvasWidth / 6 ) ) );

		// Load saved settings and game
		loadSettings();

		// Define menu labels and positions for the first time
		refreshMenuLabels();

		// loadSettings needs the board to exist and must run before refreshMenuLabels so the menu
		// shows the stored level and sound. Without a restored board, CONTINUE is hidden.
		if( restoredGame == false )
			loadMenuChoices();

		// Throw exception if could not load a resource
		if( loadErrorCount != 0 ){
			throw new Exception( "Could not load componenst" );
		}
		// Everything went ok. The may play now
		loaded = true;
	}

	private static Image loadImage( String path )
	{
		Image img = null;
		try
		{
			img = Image.createImage( "/"+path+".png" );
		}
		catch( IOException e )
		{
			// one more resource couldn't be loaded
			loadErrorCount++;
		}
		return img;
	}

	//------------------------------------------------------------------------
	// PAINTING METHODS
	//------------------------------------------------------------------------

	private void drawSprites( Graphics g )
	{
		// Each sprite is drawn as the whole image shifted by its frame offset and clipped to the
		// sprite's rectangle, so only that frame shows. Small screens widen the clip by one pixel.
		int offset = isSmallScreen ? 1 : 0;
		Sprite sprite;
		// Iterate through the sprites
		for( int i = 0; i < spriteCount; ++i )
		{
			// Set the current sprite
			sprite = spriteList[ i ];
			// If it is active...
			if( sprite.visible )
			{
				// set a clipping region around the rect of sprite to be dawn
				g.setClip( sprite.x, sprite.y,
					sprite.width+offset, sprite.height+offset );
				// Paint the sprite from offset
				g.drawImage( sprite.image,
					sprite.x - sprite.frameX, sprite.y - sprite.frameY,
					Graphics.TOP | Graphics.LEFT );
			}
		}

		// Reset clip
		g.setClip( 0, 0, canvasWidth+1, canvasHeight+1 );
	}

	//------------------------------------------------------------------------
	// EVENT METHODS
	//------------------------------------------------------------------------

	private void handleSoftKey( int option )
	{
		Game.stopSound();
		switch( option )
		{
		case 0:
			// Reset the board
			board.initBoard();
			syncSpriteColors();
			break;
			// Start a new board
		case 1:
			if( onMenu == false )
				exitRequested = true;
			startLevel( 0 );
			break;
			// Back to the main menu
		case 2:
			if( board.customBoard )
				// Preselect the Play Board item
				selectMenuItem( MENU_ID_PLAY_BOARD );
			setState( 1 );
			// setState already repaints, so the repaint below is skipped.
			return;
		case 3:
			levelFinished = false;
			redrawNeeded = true;
			break;
		default:
			break;
		}
		repaint();
	}

	//------------------------------------------------------------------------

	public void hideNotify()
	{
		// Forces a full redraw on the next paint after the canvas is covered.
		redrawNeeded = true;
		Game.pauseGame();
	}

	//------------------------------------------------------------------------

	private void resetBoardSprites()
	{
		cursorSprite.setVisible( false );
		int row;
		int col;
		for( int i = 0; i < board.pairCount; i++ )
		{
			row = board.rows[ i << 1 ];
			col = board.columns[ i << 1 ];
			moveDirections[ i ] = 0;
			endpointSprites[ i ].setPosition( boardX + ( col * cellWidth ),
				boardY + ( row * cellHeight ) );
			endpointSprites[ i ].setFrame( 21 );
			endpointSprites[ i ].setVisible( true );
		}
		redrawNeeded = true;
		onMenu = true;
		animStep = 0;
	}

	//------------------------------------------------------------------------

	// Make sure that all board dependant sprites are in place
	private void layoutBoard()
	{
		// If this is a new board layout
		if( loadedLevel != board.level )
		{
			// Sprites are rebuilt only when the level changes. A new board on the same level
			// reuses the cell sprites, so all boards of one level must keep the same rows and
			// columns.
			createSpriteArray();
			loadedLevel = board.level;
			// Clamp the level to a known theme
			if( loadedLevel > LEVEL_NAMES.length )
			{
				loadedLevel = LEVEL_NAMES.length - 1;
				board.level = loadedLevel;
			}
			levelImage = loadImage( "lv"+loadedLevel );
			// Image must be a 2 tile set
			cellWidth = cellHeight = levelImage.getWidth() / 2;
			// Cells overlap by 1 pixel
			cellWidth--;
			// Example: a 24-pixel-wide image gives 12-pixel tiles placed 11 pixels apart.
			cellHeight--;
			// Center the board horizontally
			boardX = ( canvasWidth-1 - board.colCount * cellWidth ) / 2;
			// This is the space left above the board. Under 10 pixels it is split evenly;
			// otherwise 10 pixels are kept for the level/board header and the rest is centered.
			// Example: 128 pixels tall with 8 rows of 11 gives 127 - 88 = 39, so boardY = 10 + 14
			// = 24.
			boardY = canvasHeight-1 - board.rowCount * cellHeight;
			if( boardY < 10 )
				boardY /= 2;
			else
				boardY = 10 + ( boardY - 10 ) / 2;

			cellCount = board.rowCount * board.colCount;
			boardCells = new Sprite[cellCount];
			// Position to start drawing/moving a specific cell of a sprite
			int y = boardY;
			int index = 0;
			for( int row=0; row < board.rowCount; row++ )
			{
				int x = boardX;
				for( int col=0; col < board.colCount; col++) {
					boardCells[index] = new Sprite( levelImage, 2, 11 );
					boardCells[index].setVisible( true );
					boardCells[index].setPosition( x, y );
					addSprite( boardCells[index] );
					x += cellWidth;
					index++;
				}
				y += cellHeight;
			}

			// Pipe endspoint sprites are always 7 and ...
			for( int i = 0; i < 7; i++ )
			{
				endpointSprites[ i ] = new Sprite( levelImage, 2, 11 );
				addSprite( endpointSprites[ i ] );
			}
			// ... 14 sprites are needed to mark the pipe ends
			for( int i = 0; i < 14; i++ )
			{
				pipeSprites[ i ] = new Sprite( levelImage, 2, 11 );
				// 12 + 0,0,1,1,2,2,3,3,4,4,5,5,6,6
				pipeSprites[ i ].setFrame( 12 + ( i / 2 ) );
				addSprite( pipeSprites[ i ] );
			}
			cursorSprite = new Sprite( levelImage, 2, 11 );
			addSprite( cursorSprite );
			// Free memory
			System.gc();
		}

		// Activate and position all necessary pipe sprites
		int i;
		// rows and columns hold both ends of every pair at 2*i and 2*i+1, so pipe sprites 0 to
		// pairCount*2-1 are used. pairCount must therefore not exceed 7.
		for( i = 0; i < board.pairCount*2; i++ )
		{
			pipeSprites[ i ].setVisible( true );
			pipeSprites[ i ].setPosition(
				boardX + ( board.columns[ i ] * cellWidth ),
				boardY + ( board.rows[ i ] * cellHeight ) );
		}

		// Deactivate all unneeded pipe sprites
		for( ; i < 14; i++ )
			pipeSprites[ i ].setVisible( false );

		// Hide the endpoint sprites and ...
		for( i = 0; i < 7; i++ )
			endpointSprites[ i ].setVisible( false );

		// ... make cursor inactive
		cursorSprite.setVisible( false );
		syncSpriteColors();
	}

	// Figure out label size and best menu item display placement
	private void layoutMenu()
	{
		// Set default menu row labels
		menuLabels = menuItems;
		playIconWidth = 0;

		// Do we have an image to paint on the menu?
		playIcon = loadImage( "mv" );
		if( playIcon != null )
		{
			playIconWidth = playIcon.getWidth();

			menuFont = fontSmallBold;
			menuTop = 0;
			rowPadding = 2;
		}
		else
		{
			// There is no image; it is optional so don't count it as an error
			loadErrorCount--;
			titleText = "--- "+APP_NAME+" ---";
			menuFont = fontMedium;
			menuTop = 12;
			rowPadding = 2;
		}

		rowPadding += textBaseOffset;

		rowHeight = menuFont.getHeight() + ( rowPadding << 1 );

		// Determine # of of items on the menu screen
		visibleRows = (canvasHeight - menuTop - lineHeight) / rowHeight;

		updateMenuLayout();
		// Centers the "-n-" number in the gap between the Select and Exit labels, shifted from the
		// center by half their width difference.
		dashX = centerX + (currentFont.stringWidth( SELECT_LABEL ) - currentFont.stringWidth(EXIT_LABEL))/2;
	}

	//------------------------------------------------------------------------

	private void createSpriteArray()
	{
		// 111 slots hold every cell plus 7 endpoint sprites, 14 pipe sprites and the cursor, so a
		// board can have at most 89 cells.
		spriteList = new Sprite[ 111 ];
		spriteCount = 0;
		// Free memory
		System.gc();
	}

	//------------------------------------------------------------------------

	public void keyPressed( int keyCode )
	{
		// Fire acts as the right softkey
		if( keyCode == KEY_FIRE )
			keyCode = KEY_SOFT_RIGHT;

		// Switch depending on GAME SUBSTATE
		switch( gameState )
		{
		// SPLASH SCREEN
		case 0:
			if( animStep < 3 )
			{
				// First keys only used to speed up logo sequence
				tickCounter = 0;
				animStep = 3;
				repaint();
			}
			// Just end logo sequence and go to the main menu
			else
				releaseImages();
			return;

			// MAIN MENU
		case 1:
			// LEFT Softkey
			if( keyCode == KEY_SOFT_LEFT )
			{
				// Adding menuOffset turns the row into a fixed item ID, whether or not CONTINUE is
				// shown.
				int selected = getSelectedMenuIndex();
				switch(selected)
				{
				// CONTINUE -> RESUME A GAME
				case MENU_ID_CONTINUE:
					// A restored or custom board leaves the level setting alone. Otherwise the
					// level item follows the board being continued.
					if( restoredGame || board.customBoard )
						pendingLevel = NO_LEVEL;
					else
					{
						// Remember the level of the resumed game
						selectedLevel = board.level;
						pendingLevel = NO_LEVEL;
					}
					setState( STATE_PLAY );
					break;
					// New game
				case MENU_ID_NEW_GAME:
					pendingLevel = 0;
					setState( STATE_PLAY );
					break;
					// These items are game states
				case MENU_ID_INSTRUCTIONS:
				case MENU_ID_HIGH_SCORES:
				case MENU_ID_PLAY_BOARD:
					setState(selected);
					break;
					// Toggle level
				case MENU_ID_LEVEL:
					// The level setting wraps from the last level back to Beginner.
					if( ++selectedLevel >= LEVEL_NAMES.length )
						selectedLevel = 0;
					refreshMenuLabels();
					break;
					// Turn sound on/of
				case MENU_ID_SOUND:
					Game.soundEnabled = !Game.soundEnabled;
					refreshMenuLabels();
					break;
					// ABOUT
				case MENU_ID_ABOUT:
					loadAboutImages();
				default:
					break;
				}
			}
			else
			{
				// Any other key
				handleMenuKey( keyCode );
			}
			return;

			// INSTRUCTIONS
		case MENU_ID_INSTRUCTIONS:
			if( keyCode == KEY_SOFT_LEFT )
			{
				// run() never changes animStep in this state, so animStep holds the text position
				// of the current page. The value 1000 marks the page with the controls image.
				if( animStep != 1000 )
				{
					// Continue the text where the last page ended
					animStep = scoreCount;
					// At end of instructions, show the controls image
					if( animStep >= INSTRUCTIONS_TEXT.length() )
					{
						animStep = 1000;
						titleImage = loadImage( "contr" );
						// Could not load new image? back to menu
						if( titleImage == null )
							setState(1);
					}
					repaint();
				}
				else
					loadAboutImages();
				return;
			}
			break;

			// HIGH SCORES
		case MENU_ID_HIGH_SCORES:
			// Right Softkey to "Back"
			if( keyCode == KEY_SOFT_RIGHT )
				setState(1);
			// Left softkey clears the scores if there are some
			else if( ( keyCode == KEY_SOFT_LEFT ) && ( scoreCount > 0 ) )
				setState(STATE_CLEAR_SCORES_CONFIRM);
			return;

			// BOARD SELECT
		case MENU_ID_PLAY_BOARD:
			int length = numberInput.length();

			// Go back to menu?
			if( keyCode == KEY_SOFT_RIGHT )
			{
				if( length > 0 )
				{
					// Softkey is CLEAR, delete chars from input
					numberInput = numberInput.substring( 0, length - 1 );
					repaint();
				}
				else
					setState(1);
			}

			// Start new game?
			else if( keyCode == KEY_SOFT_LEFT )
			{
				try
				{
					// An empty input fails to parse and only plays a sound. A number n becomes
					// pendingLevel, which startLevel loads as board n-1.
					pendingLevel = Integer.parseInt( numberInput );
					setState( STATE_PLAY );
				}
				catch( NumberFormatException e )
				{
					Game.playSound( 0, true );
				}
			}

			// NUMBER selected?
			else if( keyCode >= '0' && keyCode <= '9' )
			{
				// Don't allow to start the number with a 0
				if( ( length < 3 ) && ( ( length > 0 ) || ( keyCode > '0' ) ) )
				{
					// At most three digits and no leading zero, so the input stays within 1-999.
					numberInput += Integer.toString( keyCode - '0' );
					repaint();
				}
			}
			return;

			// ABOUT
		case STATE_ABOUT:
			break;

			// Quit confirmation
		case STATE_QUIT_CONFIRM:
			// Left Softkey to Exit game
			if( keyCode == KEY_SOFT_LEFT )
				Game.quit();
			// Right Softkey to "Back"
			else if( keyCode == KEY_SOFT_RIGHT )
				setState(1);
			return;

			// CLEAR CURRENT SCORES confirmation
		case STATE_CLEAR_SCORES_CONFIRM:
			// Left Softkey to Clear Scores
			if( keyCode == KEY_SOFT_LEFT )
			{
				// Only the scores are cleared; best move counts stay.
				for( int i = 0; i < LEVEL_NAMES.length; i++ )
				{
					bestScores[ i ] = 0;
				}
				saveSettings();
			}

			// Any key going back to high scores page
			else if( keyCode != KEY_SOFT_RIGHT )
				return;
			setState(MENU_ID_HIGH_SCORES);
			return;

			// Reset board confirmation
		case STATE_RESET_CONFIRM:
			// Left Softkey to RESET
			if( keyCode == KEY_SOFT_LEFT )
				handleSoftKey( 0 );
			// Right Softkey cancels reset BOARD operation
			else if( keyCode != KEY_SOFT_RIGHT )
				return;
			// Back to the board
			pendingLevel = NO_LEVEL;
			// NO_LEVEL makes startLevel keep the current board after a reset or a cancel.
			setState(STATE_PLAY);
			return;

			// GAME STATE
		default:

			// Player just won and we are displaying the result?
			if( levelFinished )
			{
				if( ( keyCode == KEY_SOFT_LEFT ) || ( keyCode == KEY_SOFT_RIGHT )
					|| ( keyCode == KEY_FIRE ) )
					handleSoftKey( 3 );
				return;
			}

			// In menu
			if( onMenu )
			{
				// Display main menu?
				if( keyCode == KEY_SOFT_RIGHT )
					handleSoftKey( 2 );
				// New game?
				else if( ( keyCode == KEY_SOFT_LEFT ) || ( keyCode == KEY_FIRE ) )
				{
					if( board.customBoard == false )
						handleSoftKey( 1 );
				}
				return;
			}

			boolean moved = false;
			int action;
			// No more intro or menu? then it's on the board
			switch( keyCode )
			{
			// Back to the main menu
			case KEY_SOFT_LEFT:
			case KEY_SOFT_RIGHT:
				// Leaving updates the play time, saves, and brings back CONTINUE.
				leaveBoard( true );
				return;
				// Reset board command
			case '#':
				// The clock restarts from playTime when the confirmation is answered
				updateElapsedTime();
				setState(STATE_RESET_CONFIRM);
				return;

				// MOVE WITH THE KEYPAD

				// Toggle drawing mode
			case '*':
				action = Canvas.FIRE;
				break;
				// UP
			case '2':
				action = Canvas.UP;
				break;
				// LEFT
			case '4':
				action = Canvas.LEFT;
				break;
				// RIGHT
			case '6':
				action = Canvas.RIGHT;
				break;
				// DOWN
			case '8':
				action = Canvas.DOWN;
				break;
			default:
				action = getGameAction( keyCode );
				break;
			}

			switch( action )
			{
			// UP
			case Canvas.UP:
				// Move codes are the connection bits: 1 up, 2 right, 4 down and 8 left.
				moved = board.move( PuzzleBoard.UP );
				break;
				// LEFT
			case Canvas.LEFT:
				moved = board.move( PuzzleBoard.LEFT );
				break;
				// RIGHT
			case Canvas.RIGHT:
				moved = board.move( PuzzleBoard.RIGHT );
				break;
				// DOWN
			case Canvas.DOWN:
				moved = board.move( PuzzleBoard.DOWN );
				break;
				// Toggle drawing mode
			case Canvas.FIRE:
				moved = board.toggleManual();
				break;
			default:
				break;
			}

			if(moved)
			{
				syncSpriteColors();
				if( board.done )
				{
					// Calculate final game earnings
					if( board.customBoard == false )
					{
						// Only generated boards are scored. A new high score switches the sound to
						// code 2.
						computeScore();
						if( newHighScore )
							board.status = 2;
					}
					resetBoardSprites();
					levelFinished = true;
					repaint();
					serviceRepaints();
				}
				else
				{
					repaint();
					serviceRepaints();
				}

				// Play sound if there is some
				if( board.status == 1 )
				{
					// Sound code 1 plays sounds 0 and 1 alternately three times.
					Game.playSound( 0, true );
					Game.playSound( 1, true );
					Game.playSound( 0, true );
					Game.playSound( 1, true );
					Game.playSound( 0, true );
					Game.playSound( 1, true );
				}
				else
					Game.playSound( board.status, false );
				// Cleared so the same sound is not played again on a later move.
				board.status = -1;
			}
			return;
		}

		// Right softkey leaves the instructions and about pages
		if( keyCode == KEY_SOFT_RIGHT )
			releaseImages();
	}

	//------------------------------------------------------------------------

	public void shutDown()
	{
		// Stop main loop
		running = false;
		// Stop sound and update play time
		leaveBoard( false );
		// Save settings and game
		saveSettings();
		//null canvas
		display.setCurrent( null );
	}

	//------------------------------------------------------------------------

	private void releaseImages()
	{
		// Release image resources
		promoImage = aboutImage = titleImage = logoImage = null;
		// Always ends on the main menu.
		setState(1);
	}

	//------------------------------------------------------------------------

	private void loadSettings()
	{
		// Reads the layout written by saveSettings. The store is opened without create, so on
		// first run this throws and every field keeps its default. A read error also stops the
		// rest silently, and the values read before it stay set.
		RecordStore rs = null;
		try
		{
			// open record store "Settings"
			rs = RecordStore.openRecordStore( RECORD_STORE_NAME, false );

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Record IDs start at 1
			recordIndex = 1;
			// Concatenates records from ID 1 up to the first ID that cannot be read. This joins
			// the chunks written by writeChunked back into one stream.
			for( ; recordIndex < 20; recordIndex++ )
			{
				try
				{
					data.write( rs.getRecord( recordIndex ) );
				}
				catch( Exception end )
				{
					break;
				}
			}

			ByteArrayInputStream input;
			DataInputStream stream = new DataInputStream(
				input = new ByteArrayInputStream( data.toByteArray() ) );
			for( int i=0; i < LEVEL_NAMES.length; i++ )
			{
				bestMoves[i] = stream.readShort();
				bestScores[i] = stream.readInt();
			}

			Game.soundEnabled = stream.readBoolean();

			byte value = stream.readByte();
			// Set default level to selected level
			if( ( value >= 0 ) && ( value < LEVEL_NAMES.length ) )
				selectedLevel = value;

			// Was a game on a board saved?
			if( stream.readBoolean() )
			{
				// Get board and movement history
				board.startLevel( stream.readShort() );
				board.customBoard = stream.readBoolean();
				// Restore elapsed play time
				playTime = stream.readLong();
				// board.readState reads the rest of the same ByteArrayInputStream. DataInputStream
				// does not buffer, so readState continues right after the play time.
				restoredGame = board.readState( input );
			}
		}
		catch( Exception e ) { }
		closeStore( rs );
	}

	//------------------------------------------------------------------------
	// MENU METHODS
	//------------------------------------------------------------------------

	private void updateMenuLayout()
	{
		// calculate the # of rows the menu will need to paint
		menuSize = menuLabels.length;
		// CONTINUE is hidden when the labels are one shorter than menuItems, and the offset turns
		// rows into item IDs.
		menuOffset = (menuSize < menuItems.length) ? 1 : 0;

		// Height of the visible rows
		menuAreaHeight = ( Math.min( menuSize, visibleRows ) * rowHeight );

		// Divide the remaining space by 2 so the menu appears
		// in the center of the screen.
		menuPaddingTop = ( canvasHeight - menuTop - lineHeight - menuAreaHeight ) / 2;
		// Three pixels are kept for the scroll bar only when not all items fit.
		scrollBarX = canvasWidth;
		// Need to reduce the width of the menu when it has a scroll bar to draw
		if( menuSize > visibleRows )
			scrollBarX -= 3;
	}

	//------------------------------------------------------------------------

	private int getSelectedMenuIndex()
	{
		return( selectedIndex + menuOffset );
	}

	//------------------------------------------------------------------------

	private int handleMenuKey( int keyCode )
	{
		// Returns 0 when the key was handled, otherwise the key code.
		switch( keyCode )
		{
		// Exit Pressed
		case KEY_SOFT_RIGHT:
			// Confirm exit
			setState(STATE_QUIT_CONFIRM);
			return 0;

			// Down arrow: next item - wrap around to top of menu
		case -2:
			selectedIndex++;
			if ( selectedIndex >= menuSize )
				selectedIndex = 0;
			scrollMenuTo( selectedIndex );
			return 0;

			// Up arrow: previous - wrap around to bottom of menu
		case -1:
			selectedIndex--;
			if ( selectedIndex < 0 )
				selectedIndex = menuSize - 1;
			scrollMenuTo( selectedIndex );
			return 0;

			// Number for menu item selected
		default:
			if( keyCode >= '0' && keyCode <= '9' )
			{
				keyCode = keyCode - '0';
				// Digit n selects item ID n. With CONTINUE hidden, 0 is ignored.
				if( (keyCode >= menuOffset) && (keyCode < menuSize+menuOffset) )
					scrollMenuTo( keyCode - menuOffset  );
				return 0;
			}
		}
		return keyCode;
	}

	//------------------------------------------------------------------------

	private void paintMenu( Graphics g )
	{
		// Two levels of redraw. redrawNeeded repaints the background, title and softkeys, while
		// menuDirty repaints only the item rows and the number.
		int x = playIconWidth, y = menuTop + menuPaddingTop;

		if( redrawNeeded ) // only draw background when its needed
		{
			drawTitleBar( g, titleText );
			menuDirty = true;
		}

		// Slide in the play icon if there is one
		if( playIcon != null )
		{
			// Stop sliding once the icon is fully shown
			if( animStep > x )
			{
				animStep = x;
				// animStep grows every frame in run(), sliding the right-anchored icon in from the
				// left. Once the icon is fully shown the loop thread ends, and setState starts a
				// new one later.
				running = false;
			}
			if( redrawNeeded || running )
				g.drawImage( playIcon,
					animStep, y, Graphics.RIGHT | Graphics.TOP );
			// Items start one pixel right of the icon.
			x++;
		}

		if( menuDirty )
		{
			// erase background
			if( !redrawNeeded )
			{
				g.setColor( COLOR_BACKGROUND );
				// just empty full menu area up to softkey bar
				g.fillRect( x, y, canvasWidth, menuAreaHeight );
				// Erase dash too
				g.fillRect( dashX - 8, canvasHeight - lineHeight, 16, lineHeight );
			}

			if( menuSize > visibleRows )
			{
				// Height of the scroll bar button
				int scrollHeight = rowHeight - 2;

				// Example: 7 items, 4 visible and 16-pixel rows give a 64-pixel area with a step
				// of 64/7 = 9, so item 3 puts the thumb at 28. The last item pins the thumb to the
				// bottom.
				int barY;
				// At the end of menu, make scroll go to bottom
				if ( selectedIndex == (menuSize-1))
					barY = ( menuAreaHeight - scrollHeight - 1);

				// Let the scroll move "regularly" as number of items changes.
				else
					barY = 1 + selectedIndex * (menuAreaHeight/menuSize);

				g.setColor( COLOR_FOREGROUND );
				g.drawLine( scrollBarX+1, y, scrollBarX+1, y + menuAreaHeight - 1 );
				g.fillRect( scrollBarX, y+barY, 3, scrollHeight );
			}

			// make sure menu items don't get drawn to the right of scrollbar.
			g.setClip( 0, y, scrollBarX - 1, menuAreaHeight );

			g.setFont( menuFont );

			// draw the currently available, and visible menu items.
			for( int i = 0, lineIndex = scrollTop; ( i < visibleRows ) && ( i < menuSize ); i++, lineIndex++ )
			{
				// foreground color
				g.setColor( COLOR_BLACK );

				// draw row selection
				if( lineIndex == selectedIndex )
				{
					g.fillRect( x, y, canvasWidth, rowHeight );
					// SELECTED foreground Color
					g.setColor( COLOR_BACKGROUND );
					highlightY = y;
				}

				String item = menuLabels[lineIndex];
				// Labels with a value: name on the left, value on the right
				int colon = item.indexOf(":");
				// A label containing a colon has its value drawn right-aligned at the scroll bar
				// edge. A colon at index 0 leaves the label drawn as plain text.
				if(colon>0)
				{
					colon++;
					g.drawString( item.substring( 0, colon) , x + 1, y + rowPadding, Graphics.LEFT | Graphics.TOP );
					g.drawString( item.substring( colon ) , scrollBarX-1, y + rowPadding, Graphics.RIGHT | Graphics.TOP );
				}
				else
					g.drawString( item , x + 1, y + rowPadding, Graphics.LEFT | Graphics.TOP );
				// move down 1 menu row
				y = y + rowHeight;
			}

			// reset clipping to a full screen rect.
			g.setClip( 0, 0, canvasWidth+1, canvasHeight+1 );
			g.setFont( currentFont );
			g.setColor( COLOR_BLACK );

			// Shows the item ID, the same number a digit key selects.
			g.drawString( "-"+(selectedIndex+menuOffset)+"-",
				dashX,
				canvasHeight - textBaseOffset - 1,
				Graphics.BOTTOM | Graphics.HCENTER );

			menuDirty = false;
		}

		if( redrawNeeded )
		{
			drawSoftKeyLabel( g, SELECT_LABEL, 1 );
			drawSoftKeyLabel( g, EXIT_LABEL, 0 );
		}
	}

	//------------------------------------------------------------------------

	private void setMenuLabel( int index, String name )
	{
		// index is an item ID. It is turned into a row, and IDs of hidden rows are ignored.
		index -= menuOffset;
		if( name != null && (index >= 0 && index < menuSize) )
		{
			menuLabels[index] = name;
			// repaint menu
			menuDirty = true;
			repaint();
		}
	}

	//------------------------------------------------------------------------

	private void scrollMenuTo( int newIndex )
	{
		selectedIndex = newIndex;

		// Keeps the selected row inside the visible window, scrolling by the least amount.
		if( scrollTop > selectedIndex )
			scrollTop = selectedIndex;
		else if( scrollTop <= selectedIndex - visibleRows )
			scrollTop = selectedIndex - visibleRows + 1;

		menuDirty = true;
		repaint();
	}

	//------------------------------------------------------------------------

	private void selectMenuItem( int index )
	{
		index -= menuOffset;
		if( index >= 0 && index < menuSize )
			scrollMenuTo( index );
	}

	//------------------------------------------------------------------------
	// PAINTING METHODS
	//------------------------------------------------------------------------

	public void paint( Graphics g )
	{
		paintGraphics = g;
		switch(gameState)
		{
		// LOGO SEQUENCE
		case 0:
			switch( animStep )
			{
			case 0:
			case 1:
			case 2:
				frameDelay = 1;
				if( logoImage != null )
				{
					g.setColor( COLOR_BLACK );
					g.fillRect( 0, 0, canvasWidth, canvasHeight );
					// Print centered image
					g.drawImage( logoImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER );
					frameDelay = 6;
				}
				break;
			case 3:
				if( titleImage != null )
				{
					// Background color
					g.setColor( COLOR_BACKGROUND );
					g.fillRect( 0, 0, canvasWidth, canvasHeight );
					g.drawImage( titleImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER );
					frameDelay = 35;
					animStep = 99;
					break;
				}
			// CONTINUE purposely
			case 100:
				animStep = 101;
				releaseImages();
				break;
			}
			return;
			// MAIN MENU
		case 1:
			paintMenu( paintGraphics );
			break;
			// INSTRUCTIONS
		case MENU_ID_INSTRUCTIONS:
			drawTitleBar( g, menuItems[ MENU_ID_INSTRUCTIONS ] );
			g.setFont( currentFont );
			if( animStep < INSTRUCTIONS_TEXT.length() )
				scoreCount = drawWrappedText( g, INSTRUCTIONS_TEXT, animStep,
					1, centerY, canvasWidth - 2, canvasHeight - 14 - lineHeight, 1,
					Graphics.VCENTER | Graphics.LEFT );
			else
			{
				if( titleImage != null )
					g.drawImage( titleImage, centerX, centerY,
						Graphics.VCENTER | Graphics.HCENTER );
			}
			drawSoftKeyLabel( g, MORE_LABEL, 1 );
			drawSoftKeyLabel( g, BACK_LABEL, 0 );
			return;
			// HIGH SCORES
		case MENU_ID_HIGH_SCORES:
			drawTitleBar( g, menuItems[ MENU_ID_HIGH_SCORES ] );

			// Use available space to divide drawing rows
			int available = ( canvasHeight > 65 ) ?
				canvasHeight - ( lineHeight << 1 ) : canvasHeight - 10 - lineHeight;

			this.textFont = fontMedium;
			int textHeight = textFont.getHeight();

			// Small bold is used when five rows of the medium font don't fit, or the screen is
			// narrower than 120 pixels.
			int totalEntries = LEVEL_NAMES.length;
			// Smaller font if the medium one doesn't fit
			if( ( ( available / textHeight ) < totalEntries ) || ( canvasWidth < 120 ) )
			{
				this.textFont = fontSmallBold;
				textHeight = textFont.getHeight();
			}
			// Reduce leading of text on small screens
			if( isSmallScreen )
				textHeight -= 2;

			// Space for each row
			int spaceBetween = ( available / totalEntries );

			// Determine start of first text Y
			int startY = ( ( canvasHeight > 65 ) ? lineHeight : 10+textBaseOffset ) +
				( spaceBetween - textHeight ) / 2;

			// This local lineHeight is the row pitch and hides the field for the rest of this
			// case.
			int lineHeight = spaceBetween;
			g.setFont( textFont );
			// Counts the levels that have a score. The Clear softkey and its key depend on this
			// count.
			scoreCount = 0;
			for( int i=0, y = startY; i < LEVEL_NAMES.length; i++ )
			{
				g.drawString( LEVEL_NAMES[ i ] + ":" , 1 , y, Graphics.LEFT | Graphics.TOP );
				if( bestScores[ i ] > 0 )
				{
					g.drawString( String.valueOf( bestScores[ i ] ), canvasWidth - 1,
						y, Graphics.RIGHT | Graphics.TOP);
					scoreCount++;
				}
				else
					g.drawString( "-", canvasWidth - 1, y, Graphics.RIGHT | Graphics.TOP );
				y += lineHeight;
			}
			if( scoreCount > 0 )
				drawSoftKeyLabel( g, CLEAR_LABEL, 1 );
			drawSoftKeyLabel( g, BACK_LABEL, 0 );
			return;
			// BOARD SELECT
		case MENU_ID_PLAY_BOARD:
			drawTitleBar( g, "Pipeline Board" );
			g.setFont( fontMedium );
			// Box width using " 999 " as template
			int boxWidth = fontLarge.stringWidth( " 999 " );
			// Box height
			int boxHeight = fontLarge.getHeight() + 4;
			// Top left corner
			int y = centerY - ( boxHeight >> 1 );
			// Draw a box for user input
			g.drawRect( centerX - ( boxWidth >> 1 ), y, boxWidth - 2, boxHeight );
			g.drawString( "(1-999)", centerX, y - 8, Graphics.BOTTOM | Graphics.HCENTER );

			// Draw current data
			g.setFont( fontLarge );
			g.drawString( numberInput, centerX, y + 4, Graphics.TOP | Graphics.HCENTER );

			// Blink?
			if( animStep != 0 )
			{
				// Show blinking cursor after text
				g.drawRect( centerX + ( (fontLarge.stringWidth( numberInput ) ) >> 1), y + 2,
					0, boxHeight - 4 );
			}

			// Draw commands depending on context
			if( numberInput.length() > 0 )
			{
				drawSoftKeyLabel( g, PLAY_LABEL, 1 );
				drawSoftKeyLabel( g, CLEAR_LABEL, 0 );
			}
			else
				drawSoftKeyLabel( g, CANCEL_LABEL, 0 );
			return;

			// ABOUT
		case STATE_ABOUT:
			drawTitleBar( paintGraphics, ABOUT_TITLE );
			if( aboutImage != null )
			{
				int spaceLeft = canvasHeight / 4;
				paintGraphics.setFont( fontMedium );
				paintGraphics.drawString( VERSION_TEXT,
					centerX, ( centerY - spaceLeft ), Graphics.BASELINE | Graphics.HCENTER );

				paintGraphics.setColor( COLOR_FOREGROUND );
				paintGraphics.setFont( fontSmallBold );
				paintGraphics.drawString( DEVELOPED_BY,
					centerX, ( centerY - 5 ), Graphics.BOTTOM | Graphics.HCENTER );

				paintGraphics.drawImage( aboutImage, centerX, centerY,
					Graphics.TOP | Graphics.HCENTER );
			}
			// No developer image: draw text only
			else
			{
				paintGraphics.setFont( fontSmallBold );

				paintGraphics.drawString( VERSION_TEXT,
					centerX, ( 14 + textBaseOffset ), Graphics.TOP | Graphics.HCENTER );
				paintGraphics.drawString( RELEASE_DATE,
					centerX, ( 26 + textBaseOffset ), Graphics.TOP | Graphics.HCENTER );
				paintGraphics.setColor( COLOR_FOREGROUND );
				paintGraphics.drawString( "(C) Acme Mobile",
					centerX, ( 41 + textBaseOffset ), Graphics.TOP | Graphics.HCENTER );
			}
			drawSoftKeyLabel( paintGraphics, BACK_LABEL, 0 );
			break;

			// PLAY BOARD
		case STATE_PLAY:
			// Painting is skipped while startLevel rebuilds sprites from the key-event thread.
			if( settingUpLevel )
				return;

			// Draw hud
			if( redrawNeeded )
			{
				// Background color
				drawTitleBar( paintGraphics, null );

				if( levelFinished == false )
				{
					// The header is drawn only if layoutBoard left at least 10 pixels above the
					// board.
					if( boardY >= 10 )
					{
						// Center the header in the space above the board
						int offset = ( boardY - 10 ) / 2;

						paintGraphics.drawString( LEVEL_NAMES[ board.level ],
							1, offset , Graphics.LEFT | Graphics.TOP );
						paintGraphics.drawString( "#"+( board.code + 1 ),
							canvasWidth - 1, offset, Graphics.RIGHT | Graphics.TOP );
					}
				}
			}

			// Show current cell cursor if user is playing
			if( (!onMenu) && (!levelFinished) )
			{
				// Refresh cursor image
				cursorSprite.setVisible( board.cursorVisible );
				if( board.cursorVisible )
				{
					cursorSprite.setPosition(
						boardX + ( board.curCol * cellWidth ),
						boardY + ( board.curRow * cellHeight ) );

					cursorSprite.setFrame(
						( !board.manual ) ? 19 : 20 );
				}
			}

			if( onMenu == false )
			{
				// Draw sprites
				drawSprites( paintGraphics );
				// Level results?
				if( levelFinished )
					drawResultPanel();
				else
				{
					// Start time counter?
					if( startTime < 0 )
						startTime = ( System.currentTimeMillis() - playTime );
				}
			}
			else
			{
				// Just won the game?
				if( levelFinished )
				{
					// Draw sprites only in the first frames
					if( animStep < 2 )
						drawSprites( paintGraphics );
					// After the first two frames only the panel is repainted. The board stays as
					// last drawn underneath, while the blinking line keeps updating.
					drawResultPanel();
				}
				else
				{
					drawSprites( paintGraphics );
					// Draw "New game" unless the board is a custom one
					if( board.customBoard == false )
						drawSoftKeyLabel( paintGraphics, NEW_GAME_LABEL, 1 );
					drawSoftKeyLabel( paintGraphics, MENU_LABEL, 0 );
				}
			}
			break;

			// EXIT CONFIRMATION
		case STATE_QUIT_CONFIRM:
			drawConfirmDialog( g, QUIT_TEXT );
			return;

			// CLEAR SCORES CONFIRMATION
		case STATE_CLEAR_SCORES_CONFIRM:
			drawConfirmDialog( g, CLEAR_SCORES_TEXT );
			return;

			// RESET BOARD CONFIRMATION
		case STATE_RESET_CONFIRM:
			drawConfirmDialog( g, RESET_BOARD_TEXT );
			return;

		default:
			return;
		}
		// Do not redraw next time soft-keys
		redrawNeeded = false;
	}

	//------------------------------------------------------------------------
	// MISCELLANEOUS METHODS
	//------------------------------------------------------------------------

	public void leaveBoard( boolean returnToMenu )
	{
		// Saves in every state. Only a board in progress gets its time updated and brings back
		// CONTINUE.
		Game.stopSound();
		if( gameState == STATE_PLAY )
		{
			// Update play time if a board is being played
			if( onMenu == false )
				updateElapsedTime();

			// Go back to the main menu if requested
			if( returnToMenu )
			{
				if( onMenu == false )
					resetMenu();
				setState(1);
			}
		}
		saveSettings();
	}

	//------------------------------------------------------------------------

	private void resetMenu()
	{
		// menuLabels shares the menuItems array here, so label updates write into menuItems
		// itself. loadMenuChoices later copies those updated labels.
		menuLabels = menuItems;
		updateMenuLayout();
		refreshMenuLabels();
		selectMenuItem( MENU_CONTINUE ) ;
	}

	//------------------------------------------------------------------------

	private void startLevel( int level )
	{
		// level -1 keeps the current board, 0 generates one at selectedLevel, and n loads board
		// n-1. settingUpLevel keeps paint() from drawing while the sprites are rebuilt.
		settingUpLevel = true;
		Game.stopSound();
		// The CONTINUE item is hidden while playing. leaveBoard shows it again only when a board
		// is left unfinished.
		loadMenuChoices();
		if( level >= 0 )
		{
			if( level == 0 )
				board.nextLevel( selectedLevel, true );
			else
				board.startLevel( --level );
			// Reset play time
			playTime = 0;
			// Show the board info first
			levelFinished = true;
		}
		// layoutBoard must run before the check below, because boardY decides whether the info
		// panel is needed. The header above the board needs at least 10 pixels.
		layoutBoard();
		// Only show the info panel when there is no room for the header
		if( levelFinished )
			levelFinished = boardY < 10;
		pendingLevel = NO_LEVEL;
		// -1 lets paint() start the clock only once the board is first drawn.
		startTime = -1;
		settingUpLevel = false;
		exitRequested = false;
		restoredGame = false;
		onMenu = false;
		redrawNeeded = true;
	}

	//------------------------------------------------------------------------

	private void loadMenuChoices()
	{
		// Adjust menu, hide CONTINUE menu item
		menuLabels = new String[ menuItems.length-1 ];
		// Copies IDs 1 onward, so row 0 is NEW GAME and menuOffset becomes 1.
		for( int i = 0; i < menuLabels.length; i++ )
			menuLabels[i] = menuItems[ i + 1 ];
		updateMenuLayout();
		refreshMenuLabels();
		selectMenuItem( MENU_NEW_GAME_ID ) ;
	}

	//------------------------------------------------------------------------
	// LOOP METHODS
	//------------------------------------------------------------------------

	public void run()
	{
		// Loads everything on first start. A failure is shown in a Form and this thread ends.
		if( !loaded )
		{
			try
			{
				initGame();
			}
			catch( Exception e )
			{
				Form f = new Form( "--- Error ---" );
				f.append( e.toString() );
				display.setCurrent( f );
				return;
			}
		}

		running = true;
		while( running )
		{
			frameStartTime = System.currentTimeMillis();
			// The default frame is 100 ms. States below override it: menu 50, board select 200,
			// play 300 (200 while dragging) and the win animation 30.
			frameInterval = 100;

			// Switch depending on GAME SUBSTATE
			switch( gameState )
			{
			// LOGO SEQUENCE
			case 0:
				// paint() sets frameDelay for each step, 6 for the logo and 35 for the title. With
				// 100 ms frames each logo step lasts about 0.7 s and the title about 3.6 s. The
				// 100 only applies until paint runs.
				if( ++tickCounter > frameDelay )
				{
					animStep++;
					frameDelay = 100;
					tickCounter = 0;
					repaint();
				}
				break;

				// MAIN MENU
			case 1:
				animStep++;
				repaint();
				frameInterval = 50;
				break;

				// Board select: blink the cursor
			case MENU_ID_PLAY_BOARD:
				animStep ^= 1;
				repaint();
				frameInterval = DELAY_FAST;
				break;
				// Enter PLAY
			case STATE_PLAY:
				if( onMenu == false )
				{
					if( board.tick() )
						repaint();

					frameInterval = ( !board.manual ) ?
						DELAY_SLOW :
						DELAY_FAST;
				}
				else
				{
					// Animate the pipes after a win
					movePipeSprites();
					repaint();
					frameInterval = 30;
				}
				break;
			}

			try
			{
				// Service repaints first
				serviceRepaints();

				lastFrameTime = System.currentTimeMillis() - frameStartTime;

				if (lastFrameTime < frameInterval)
				{
					// Throttle the loop as it is running too fast
					synchronized( this )
					{
						// wait() needs the monitor and sleeps for the rest of the frame. An
						// interrupt just ends the wait early.
						wait( frameInterval - lastFrameTime );
					}
				}
			}
			catch( InterruptedException ie ) { }
		}
		// Assure a brand new game thread will be started on next resume
		gameThread = null;
		running = false;
	}

	//------------------------------------------------------------------------

	private void movePipeSprites()
	{
		animStep++;
		int x, y, col, row, direction;
		for( int i=0; i < board.pairCount; i++ )
		{
			// Get current sprite pixel position
			y = endpointSprites[i].getY() - boardY;
			// Positions are taken relative to the board origin. Dividing by the cell size gives
			// the cell, and a zero remainder means the sprite is on a cell boundary.
			x = endpointSprites[i].getX() - boardX;

			// Convert pixels to cell position
			row = y / cellHeight;
			col = x / cellWidth;
			// A direction of 0 means the sprite was just placed. At its first cell it takes that
			// cell's connections, which at a pipe end is a single bit.
			direction = moveDirections[i];

			// Stepped right into the middle of the cell?
			if( ( x % cellWidth == 0 ) && ( y % cellHeight == 0 ) )
			{
				// Get current cell's possible directions
				int cellConnections = board.cells[row][col].bits;
				// Does pipe need to be initialized?
				if( direction == 0 )
					direction = cellConnections;

				// Must recalculate new path
				else if( ( direction & cellConnections ) == 0 )
				{
					// A pipe end?
					if( ( cellConnections == PuzzleBoard.RIGHT ) || ( cellConnections == PuzzleBoard.UP )
						|| ( cellConnections == PuzzleBoard.DOWN ) || ( cellConnections == PuzzleBoard.LEFT ) )
					{
						// Start again from the first end
						x = board.columns[ i<<1 ] * cellWidth;
						// A single-connection cell reached on the way is the far end, so the
						// sprite jumps back to the pair's first end and starts over.
						y = board.rows[ i<<1 ] * cellHeight;
						direction = 0;
					}

					else
						// Leave the cell by the connection that is not
						// the one we came in by
						direction = cellConnections & ~board.opposite(direction);
				}
				// While the current direction is among the cell's connections, the sprite keeps
				// going straight.
				moveDirections[i] = direction;
			}

			// Move sprite to new position
			switch( direction )
			{
			case PuzzleBoard.UP:
				y--;
				break;
			case PuzzleBoard.DOWN:
				y++;
				break;
			case PuzzleBoard.LEFT:
				x--;
				break;
			case PuzzleBoard.RIGHT:
				x++;
				break;
			}

			// Update sprite's position
			endpointSprites[i].setPosition(
				boardX + x, boardY + y );
		}
	}

	//------------------------------------------------------------------------

	private void saveSettings()
	{
		// Layout: for each level a short for best moves and an int for best score, then the sound
		// flag, the selected level as a byte, and a flag telling whether a board in progress
		// follows. If it does, the board number (short), custom flag, play time (long) and the
		// board's own data follow. loadSettings must read these fields in exactly this order.
		RecordStore rs = null;

		try
		{
			// open record store
			rs = RecordStore.openRecordStore( RECORD_STORE_NAME, true );

			// Writing restarts at record 1, so each save overwrites the previous one from the
			// start.
			recordIndex = 1;

			ByteArrayOutputStream data;
			DataOutputStream stream = new DataOutputStream(
				data = new ByteArrayOutputStream() );

			// Save levels progress
			for( int i = 0; i < LEVEL_NAMES.length; i++ )
			{
				stream.writeShort( bestMoves[i] );
				stream.writeInt( bestScores[i] );
			}
			// Save sound option selected
			stream.writeBoolean( Game.soundEnabled );

			// Save player's selected level
			stream.writeByte( selectedLevel );

			// Save current board with movements made?
			if( ( onMenu == false ) || restoredGame )
			{
				stream.writeBoolean( true );
				stream.writeShort( board.code );
				// Save custom board flag
				stream.writeBoolean( board.customBoard );
				// Save elapsed play time
				stream.writeLong( playTime );
				// board.writeState appends to the same byte buffer right after the header.
				// DataOutputStream writes straight through, so the bytes keep the order
				// loadSettings expects.
				board.writeState( data );
			}
			// No board is being played
			else
				stream.writeBoolean( false );

			byte[] saveData = data.toByteArray();
			// Small-screen devices store the data as 16-byte records, while other devices use a
			// single record.
			if( isSmallScreen )
				writeChunked( rs, saveData );
			else
				writeRecord( rs, saveData );
		}
		catch( Exception e )
		{
			System.out.println("writeRs: "+e);
		}
		closeStore( rs );
	}

	//------------------------------------------------------------------------

	private void syncSpriteColors()
	{
		// boardCells is in row-major order, the same order layoutBoard created them in.
		int index = 0;
		for( int row=0; row < board.rowCount; row++ )
			for( int col=0; col < board.colCount; col++ )
				boardCells[ index++ ].setFrame( toPipeFrame(
					board.cells[ row ][ col ].bits ) );
	}

	//------------------------------------------------------------------------
	// METHODS TO MANIPULATE GAME STATE
	//------------------------------------------------------------------------

	public void setState( int newState )
	{
		// If the thread is no longer running, wait until
		// the old game thread has ended
		if( running == false )
		{
			// A stopped loop clears gameThread on exit. Waiting for that keeps a new loop from
			// starting while the old one is still finishing.
			while( gameThread != null ) {
				try {
					// Give thread a bit of time
					Thread.sleep( 100 ); }
				catch( InterruptedException t ) { }
			}
		}

		// Pending paints for the old state are flushed before switching.
		this.serviceRepaints();
		// Called when loading a level to play from menu
		if( newState == STATE_PLAY )
			startLevel( pendingLevel );

		// startLevel has already run before gameState becomes STATE_PLAY.
		gameState = newState;

		redrawNeeded = true;
		animStep = 0;

		repaint();

		// If the thread is no longer running, then
		// start game loop again
		if( gameThread == null )
		{
			gameThread = new Thread( this );
			gameThread.start();
		}
	}

	//------------------------------------------------------------------------

	private void loadAboutImages()
	{
		aboutImage = loadImage( "p2p" );
		logoImage = loadImage( "logomini" );
		promoImage = loadImage( "rubmob" );

		setState(STATE_ABOUT);
	}

	//------------------------------------------------------------------------

	private void refreshMenuLabels()
	{
		setMenuLabel( MENU_ID_LEVEL, LEVEL_LABEL+":"+LEVEL_NAMES[selectedLevel] );
		// Define sound menu item to display
		setMenuLabel( MENU_ID_SOUND, SOUND_LABEL+":"+( ( Game.soundEnabled ) ? ON_LABEL : OFF_LABEL ) );
	}

	//-------------------------------------------------------------------

	// Update the elapsed play time on the current board
	private void updateElapsedTime()
	{
		frameStartTime = System.currentTimeMillis();
		// paint() sets startTime to now minus playTime, so a resumed board continues from its
		// saved time. While startTime is -1 nothing changes here.
		if( ( startTime > 0 ) && ( frameStartTime > startTime ) )
			playTime = frameStartTime - startTime;
	}
}
