/*
 * Runs a full-screen MIDP puzzle game on one canvas: a splash logo, a scrolling main menu,
 * instruction, high score and board-number screens, and the board where the player draws pipelines
 * between numbered endpoint pairs. A loop thread in run does the timed animation for whichever
 * screen currentScreen names and asks for repaints. keyPressed turns keys into menu actions, board
 * moves and screen changes through setScreen, which starts a new loop thread whenever none is
 * running. The puzzle itself lives in a PuzzleBoard; this class maps its cell masks to sprite
 * frames, draws them into an off-screen buffer, times each puzzle and turns the time into a score.
 * High scores, options and any unfinished game are written to a record store by saveSettings and
 * read back in the same field order by loadSettings.
 */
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

class PipelineCanvas extends FullCanvas implements Runnable
{
	private final static String appTitle = "Pipeline";

	// Soft keys and other special keys:
	public final static int KEY_SOFT_LEFT = -6;
	public final static int KEY_SOFT_RIGHT = -7;
	/**
	 * keyPressed rewrites this code to KEY_SOFT_RIGHT before dispatching, so fire acts as the
	 * right soft key on every screen, for example as Exit on the main menu.
	 */
	public final static int KEY_FIRE = -5;

	// Frame buffer graphics and attributes:
	private Image	backBuffer;
	/**
	 * The menu and game screens draw into backGraphics, and paint copies backBuffer to the screen
	 * in one call; the splash, instructions, high score and board-number screens draw straight
	 * onto the screen graphics.
	 */
	private Graphics backGraphics;

	// Display attributes:
	private int		canvasWidth, canvasHeight;
	private int		centerX, centerY;									// Midpoint of screen (width & height / 2)
	/**
	 * Set whenever a screen is entered or changed wholesale; the menu and game paths then clear
	 * the whole buffer first, and paint resets the flag after copying the buffer.
	 */
	private boolean needsFullRepaint;

	private Font				smallFont, fontBold, bigFont;
	private boolean			tallFont;
	/**
	 * textOffset is -1 when the small font is at least 11 pixels tall, lifting text by one pixel;
	 * lineSpacing is fixed at 11.
	 */
	private int				textOffset, lineSpacing;

	/**
	 * Set by loadImage when an image resource is missing; initGame turns it into a startup error,
	 * but layoutMenu clears it when the menu image is the one that is absent.
	 */
	private static boolean 		loadFailed = false;

	// Startup sequence and timing:
	private Thread 				loopThread;
	private boolean			running;
	/**
	 * step is a shared counter whose meaning depends on the screen: splash phase, menu image x
	 * position, instruction page, cursor blink bit or endpoint animation tick. setScreen resets it
	 * to 0. idleTicks and titleDelay pace the splash phases in 100 ms loop ticks.
	 */
	private int				step, idleTicks, titleDelay;
	private Image				logoImage;

	// Menu & screen navigation fields:
	private	static final int NO_ITEM = -1;

	private final static int SCREEN_SPLASH = 0;
	private final static int SCREEN_MENU = 1;
	/**
	 * The sub screens use their menu item index as screen id (2, 3 and 6), so the game screen
	 * takes 10 to stay clear of every item index.
	 */
	private final static int SCREEN_GAME = 10;

	// Menu item indices (also used as screen ids for the sub screens):
	private final static int ITEM_CONTINUE = 0;
	private final static int ITEM_NEW_GAME = 1;
	private final static int ITEM_INSTRUCTIONS = 2;
	private final static int ITEM_HIGH_SCORES = 3;
	private final static int ITEM_LEVEL = 4;
	private final static int ITEM_SOUND = 5;
	private final static int ITEM_PLAY_BOARD = 6;
	private String[] defaultMenuItems = { "Continue", "New Game", "Instructions", "High Scores", "", "", "Play Board" };

	private final static String[] levelNames = { "Beginner", "Easy", "Medium", "Hard", "Master" };

	private final static String selectLabel = "Select";
	private final static String softBackLabel = "Back";
	private final static String exitLabel = "Exit";
	private final static String moreLabel = "More";
	private final static String newGameLabel = "New Game";
	private final static String menuLabel = "Menu";
	private final static String levelLabel = "Level";
	private final static String soundLabel = "Sound";
	private final static String onLabel = "On";
	private final static String offLabel = "Off";
	private final static String boardLabel = "Board";
	private final static String scoreLabel = "Score";
	private final static String congratsLabel = "Congratulations";
	private final static String newHighScoreLabel = "New High Score!";
	private final static String playLabel = "Play";
	private final static String clearLabel = "Clear";
	private final static String cancelLabel = "Cancel";

	private final static String[] instructionLines =
	{
		"Connect",
		"the 1 with the 1,",
		"the 2 with the 2,",
		"etc. with pipelines",
		"To undo a move,",
		"just move back.",
		"Every puzzle has",
		"ONLY ONE solution!",
	};

	private static Display display;

	/**
	 * Chooses the branch taken by paint and keyPressed and the animation done by run; it is
	 * changed only through setScreen.
	 */
	public static int currentScreen = SCREEN_SPLASH;

	/**
	 * Level index from 0 to 4 for the next new game; the Level menu item cycles it, and it is
	 * saved as one byte.
	 */
	private static int savedLevel = 0;
	private int[] highScores = new int[levelNames.length];
	/**
	 * Handed to PuzzleBoard at construction and saved per level as a short next to highScores.
	 */
	private int[] highScoreSeconds = new int[levelNames.length];
	/**
	 * True after loadSettings has restored an unfinished game that has not been continued yet; it
	 * keeps that game in the save even while atMenu is set, and startLevel clears it.
	 */
	private boolean resumed = false;

	// Game state and scoring attributes:
	public long elapsedMs = 0;
	/**
	 * Value that setScreen passes to startLevel on entering the game screen: -1 to resume, 0 for a
	 * new game, 1 to 999 for a typed board number.
	 */
	private int pendingLevel;
	/**
	 * Stays -1 until the first game frame drawn without the info box; it is then set to the
	 * current time minus elapsedMs, so updateTimer carries on a resumed clock.
	 */
	private long startTime;
	private long frameTime;
	private int score;
	public boolean newHighScore;
	/**
	 * True while the game screen shows a finished board with the Menu and New Game soft keys
	 * instead of taking moves; placeEndpoints sets it and startLevel clears it.
	 */
	public boolean atMenu = true;
	/**
	 * True while the framed info box covers the board, both at the start of a new board and after
	 * a solve; a soft key clears it through handleGameCommand(3).
	 */
	private boolean solved;
	private int pageCount;

	private final static int SLOW_FRAME_MS = 300;
	/**
	 * run waits SLOW_FRAME_MS between board ticks normally and FAST_FRAME_MS while board.manual is
	 * set.
	 */
	private final static int FAST_FRAME_MS = 200;

	public PuzzleBoard board;

	private boolean quitRequested = false;

	// Board cell and display dimension attributes:
	private int cellWidth; 													// Cell width  w/o padding
	private int cellHeight; 												// Cell height w/o padding
	private int boardX, boardY; 											// Location of upper-left corner of playing board
	// Square cells sprites:
	private final static int MAX_ENDPOINTS = 7;
	private int cellCount;
	private Image cellImage;
	private Sprite[] cells;
	/**
	 * endpoints holds one animated marker per pair, up to MAX_ENDPOINTS pairs; endpointHalves
	 * holds two static sprites per pair, one for each end.
	 */
	private Sprite[] endpoints = new Sprite[MAX_ENDPOINTS];
	private Sprite[] endpointHalves = new Sprite[2 * MAX_ENDPOINTS];
	private Sprite cursorSprite;
	/**
	 * Level whose tile image and sprites are currently built; refreshBoard rebuilds them only when
	 * board.level differs, and -1 forces the first build.
	 */
	private int loadedLevel = -1;
	/**
	 * Digits typed on the board-number screen, at most three and never starting with 0.
	 */
	private String levelInput = "";
	int[] endpointDirs = new int[MAX_ENDPOINTS];

	// Row 0 holds the length of each time slice, rows 1-5 the base score,
	// the penalty per slice and the minimum score of each level:
	private int[][] scoreTable =
	{
		{ // Time slices:
			     0,
			   600,
			   600,
			   600,
			   600,
			   600,
			  1200,
			  1200,
			  3000,
			  3000,
			     0,
			     0,
		   },
		{ // Beginner:
			 10000,
			   100,
			    30,
			    10,
			    10,
			     5,
			     2,
			     1,
			     0,
			     0,
			     0,
			   100,
		   },
		{ // Easy:
			 30000,
			   450,
			    50,
			    40,
			    20,
			    10,
			     5,
			     1,
			     1,
			     1,
			     0,
			   500,
		   },
		{ // Medium:
			 60000,
			   500,
			   200,
			   100,
			    50,
			    20,
			    10,
			    10,
			     5,
			     3,
			     2,
			  1000,
		   },
		{ // Hard:
			100000,
			   600,
			   250,
			   150,
			   120,
			   100,
			    50,
			    30,
			    20,
			    10,
			     5,
			  3000,
		   },
		{ // Master:
			175000,
			   800,
			   450,
			   350,
			   300,
			   200,
			   160,
			   100,
			    50,
			    30,
			    20,
			  5000,
		   },
	   };

	// Sprites and scrolling menu support:
	private Sprite[]	sprites;
	/**
	 * Number of filled entries in sprites; drawSprites paints entries 0 to spriteCount - 1 in
	 * order, so later sprites cover earlier ones.
	 */
	private int			spriteCount;
	private String[]	menuItems;
	/**
	 * menuOffset is 1 when the Continue entry is left out, so a row index plus menuOffset always
	 * gives the item constant.
	 */
	private int			menuOffset;
	private int			itemCount;
	private int			visibleRows;
	private int			selectedRow;
	private int			topRow;
	private int			reserved;
	private boolean		scrollable;
	private String		fallbackTitle;
	private int			menuTop;
	private Font		menuFont;
	private int			rowHeight;
	private int			labelOffset;
	/**
	 * Right edge for menu text: the canvas width, or 3 pixels less when a scroll bar is drawn.
	 */
	private int			menuRight;
	private int			menuHeight;
	private Image menuImage;
	/**
	 * Width of the menu image, or 0 when it failed to load; paintMenu starts the menu text one
	 * pixel to the right of it.
	 */
	private int menuX;
	/**
	 * Asks paintMenu to redraw the item rows, the scroll bar and the item number; selection and
	 * label changes set it.
	 */
	private boolean menuDirty;

    private final static String settingsStoreName = "Settings";
    /**
     * Next record id used by writeRecord and loadSettings; record store ids start at 1.
     */
    private static int recordIndex;

	/**
	 * The font metrics decide tallFont here, which both shifts text and makes saveSettings split
	 * its data into 16-byte records. The canvas is shown at once, while game setup happens later
	 * in initGame, called from run.
	 */
	public PipelineCanvas(Display mainDisplay)
	{
		// Read current screen metrics for full screen canvas:
		display = mainDisplay;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		centerX = canvasWidth / 2;
		centerY = canvasHeight / 2;

		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lineSpacing = 11;
		tallFont = smallFont.getHeight() >= 11;
		textOffset = tallFont ? -1 : 0;
		titleDelay = tallFont ? 3 : 10; // Shorter first delay for large font screens
	    logoImage = loadImage("p2p");

		display.setCurrent(this);
	}

	/**
	 * Brings back the full menu with Continue first and selects it. computeScroll must run before
	 * updateMenuLabels and selectItem, because both turn item constants into rows with menuOffset.
	 */
	private void resetMenu()
	{
		// Restore menu items:
		menuItems = defaultMenuItems;

		// Prepare to display standard main menu:
		computeScroll();
		updateMenuLabels();
		selectItem(ITEM_CONTINUE);
	}

	/**
	 * sprites has 100 slots from clearSprites, and refreshBoard adds one per cell plus 22 markers
	 * and the cursor, so a board may have at most 78 cells.
	 */
	private void addSprite(Sprite sp)
	{
		sprites[spriteCount++] = sp;
	}

	// Writes one record at the current record index, adding it if the store is too short:
	private void writeRecord(RecordStore rs, byte[] data)
	{
		// When the store has fewer records than recordIndex a record is added, otherwise the
		// record at recordIndex is overwritten; a failure is ignored and leaves recordIndex where
		// it was.
		try
		{
			int records = rs.getNumRecords();
			if (records < recordIndex)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(recordIndex, data, 0, data.length);
			recordIndex++;
		}
		catch (Exception e)
		{
		}
	}

	// Splits the data into records of at most 16 bytes:
	private void writeChunkedRecord(RecordStore rs, byte[] data)
	{
		// Example: 40 bytes are written as records of 16, 16 and 8 bytes; the last chunk gets a
		// fresh array of exactly the remaining length. Data of 16 bytes or less goes out as one
		// record.
		int length, written;
		if ((length = data.length) <= 16)
		{
			writeRecord(rs, data);
			return;
		}
		byte[] chunk = new byte[16];
		for (written = 0; written < length; written += chunk.length)
		{
			if ((length - written) < 16)
				chunk = new byte[length - written];
			System.arraycopy(data, written, chunk, 0, chunk.length);
			writeRecord(rs, chunk);
		}
	}

	private void computeScore()
	{
		// Compute final score from the level and the elapsed time:
		updateTimer();
		// tenths is the elapsed time in tenths of a second; row 0 of scoreTable gives the slice
		// lengths in these units, so 600 is one minute.
		int tenths = (int) (elapsedMs / 100L);
		// Rows 1 to 5 of scoreTable are the levels, so the level index is shifted up by one here
		// and shifted back below before it indexes highScores.
		int level = board.level + 1;
		int result = scoreTable[level][0];
		int slot = 1;
		int slice;
		// Each slot takes off its slice length times that level's penalty, divided by 10; a slice
		// length of zero, or one longer than the time left, takes all the remaining time. Example,
		// Beginner after 90 s: 900 tenths; 10000 minus 600*100/10 = 6000 gives 4000, then the
		// remaining 300 tenths at 30 take 900, leaving 3100, which is above the floor of 100.
		for (; slot < 11 && tenths > 0; tenths -= slice, slot++)
		{
			slice = scoreTable[0][slot];
			if (slice == 0 || slice > tenths)
				slice = tenths;
			result -= slice * scoreTable[level][slot] / 10;
		}
		int floor = scoreTable[level][11];
		if (result < floor)
			result = floor;

		// Update high scores if necessary:
		newHighScore = false;
		level--;
		score = result;
		// Only a strictly higher result replaces the stored score, so a tie is not a new high
		// score.
		if (result > highScores[level])
		{
			highScores[level] = score;
			newHighScore = true;
		}
	}

	// Method to simplify clearing the screen:
	private void clearScreen(Graphics g)
	{
		// Leaves black and the small font selected, which the screens that draw after it rely on.
		g.setColor(0xffffff);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(0);
		g.setFont(smallFont);
	}

	private void closeStore(RecordStore rs)
	{
		try
		{
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// Maps a cell's pipe mask to its frame in the tile image:
	private int toPipeFrame(int dir)
	{
		// Masks use the bits named in keyPressed (1 up, 2 right, 4 down, 8 left); for example 5
		// (up and down) gives frame 6 and 12 (down and left) gives frame 8. Masks with no case,
		// including 0 and every mask with three or four bits, give frame 0.
		switch (dir)
		{
			case 1:
			{
				dir = 3;
				break;
			}
			case 2:
			{
				dir = 2;
				break;
			}
			case 3:
			{
				dir = 7;
				break;
			}
			case 4:
			{
				dir = 1;
				break;
			}
			case 5:
			{
				dir = 6;
				break;
			}
			case 6:
			{
				dir = 5;
				break;
			}
			case 8:
			{
				dir = 4;
				break;
			}
			case 9:
			{
				dir = 10;
				break;
			}
			case 10:
			{
				dir = 9;
				break;
			}
			case 12:
			{
				dir = 8;
				break;
			}
			default:
			{
				dir = 0;
			}
		}
		return dir;
	}

	private void drawSoftLabel(Graphics g, String label, boolean left)
	{
		drawBoxedSoftLabel(g, label, left, false);
	}

	/**
	 * Left labels start at x 0 and right labels end at the canvas edge. The white rectangle behind
	 * the text erases what lies under it, so labels can sit over the board in the buffer.
	 */
	private void drawBoxedSoftLabel(Graphics g, String label, boolean left, boolean boxed)
	{
		// Display soft key text:
		int width = smallFont.stringWidth(label) - 1;
		int x = left ? 0 : canvasWidth - width;
		g.setColor(0xffffff);
		if (boxed)
			g.fillRect(x - 4, canvasHeight - 12, width + 8, 12);
		else
			g.fillRect(x - 2, canvasHeight - 10, width + 4, 10);
		g.setColor(0);
		if (boxed)
			g.drawRect(x - 3, canvasHeight - 11, width + 5, 11);
		g.setFont(smallFont);
		g.drawString(label, x, canvasHeight - textOffset, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * The height grows by 10 for each extra line: 24 for level and board, plus the
	 * congratulations, score and high score lines after a solve. The high score row is counted
	 * even while its blinking text is off, so the box keeps its size.
	 */
	private void drawWinBox()
	{
		// Display level, board and score in a framed box over the board:
		int boxHeight = 24;
		if (atMenu)
		{
			boxHeight += 10;
			if (!board.customBoard)
			{
				boxHeight += 10;
				if (newHighScore)
					boxHeight += 10;
			}
		}
		int boxWidth = canvasWidth - 12;
		int boxTop = (canvasHeight - boxHeight) / 2;
		backGraphics.setColor(0xffffff);
		backGraphics.fillRect(5, boxTop, boxWidth, boxHeight);
		backGraphics.setColor(0);
		backGraphics.drawRect(5, boxTop, boxWidth, boxHeight);
		int y = boxTop + (3 + textOffset);
		if (atMenu)
		{
			backGraphics.setFont(fontBold);
			backGraphics.drawString(congratsLabel, centerX, y, Graphics.HCENTER | Graphics.TOP);
			y += 10;
		}
		backGraphics.setFont(smallFont);
		backGraphics.drawString(levelLabel + ":", 9, y, Graphics.LEFT | Graphics.TOP);
		backGraphics.drawString(levelNames[board.level], canvasWidth - 4 - 5, y, Graphics.RIGHT | Graphics.TOP);
		y += 10;
		backGraphics.drawString(boardLabel + ":", 9, y, Graphics.LEFT | Graphics.TOP);
		// Shown one higher than board.code, the same offset that startLevel removes from a typed
		// board number.
		backGraphics.drawString(String.valueOf(board.code + 1), canvasWidth - 4 - 5, y, Graphics.RIGHT | Graphics.TOP);
		y += 10;
		if (atMenu)
		{
			if (!board.customBoard)
			{
				backGraphics.drawString(scoreLabel + ":", 9, y, Graphics.LEFT | Graphics.TOP);
				// The high score notice below uses step, which advanceEndpoints raises every 30
				// ms, and shows for 5 of every 8 values.
				backGraphics.drawString(String.valueOf(score), canvasWidth - 4 - 5, y, Graphics.RIGHT | Graphics.TOP);
				// Blinking high score notice:
				if (newHighScore && (step & 7) < 5)
				{
					y += 10;
					backGraphics.setFont(fontBold);
					backGraphics.drawString(newHighScoreLabel, centerX, y, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Order matters: layoutMenu sets the menu metrics, the board must exist before loadSettings
	 * can restore a game into it, and the labels are updated once the saved level and sound flag
	 * are known. backBuffer is created before the missing-resource check, and run treats a
	 * non-null buffer as finished setup.
	 */
	private void initGame() throws Exception
	{
		// Display standard main menu:
		layoutMenu();

		// Create the playing board and restore the saved state:
		board = new PuzzleBoard(highScoreSeconds);
		loadSettings();
		updateMenuLabels();

		// If no saved game was found, display the menu without the resume entry:
		if (!resumed)
			showGameMenu();

		// Create a double buffer for all rendering operations:
		backBuffer = Image.createImage((canvasWidth + 8) & ~7, canvasHeight + 1);
		backGraphics = backBuffer.getGraphics();
		if (loadFailed)
			throw new Exception("Could not load componenst");
	}

	/**
	 * Returns null for a missing resource and records the failure in loadFailed instead of
	 * throwing.
	 */
	private static Image loadImage(String name)
	{
		Image img = null;
		try
		{
	    	img = Image.createImage("/" + name + ".png");
	    }
	    catch (IOException e)
	    {
	    	loadFailed = true;
	    }
		return img;
	}

	/**
	 * Each visible sprite is drawn by clipping to its own rectangle and offsetting the sprite's
	 * image by the frame position, so only the current frame shows; on tall-font screens the clip
	 * is one pixel larger in each direction. The clip is reset afterwards for later drawing.
	 */
	private void drawSprites(Graphics g)
	{
		Sprite theSprite;
		int mod = tallFont ? 1 : 0;
	    for (int i = 0; i < spriteCount; i++)
	    {
    		theSprite = sprites[i];
	        if (theSprite.visible)
	        {
	            g.setClip(theSprite.x, theSprite.y, theSprite.width + mod, theSprite.height + mod);
	            g.drawImage(theSprite.image, theSprite.x - theSprite.frameX, theSprite.y - theSprite.frameY, Graphics.LEFT | Graphics.TOP);
	        }
	    }
		g.setClip(0, 0, canvasWidth + 1, canvasHeight + 1);
	}

	// 0: restart board, 1: new game, 2: back to menu, 3: close the result box
	private void handleGameCommand(int command)
	{
		// Case 1 sets quitRequested first when a game is still in play; case 2 returns without its
		// own repaint because setScreen repaints.
		Game.stopSound();
		switch (command)
		{
			case 0:
			{
				board.initBoard();
				refreshCellImages();
				break;
			}
			case 1:
			{
				if (!atMenu)
					quitRequested = true;
				startLevel(0);
				break;
			}
			case 2:
			{
				// Custom boards are started from the board-number screen, so its menu item is
				// preselected for the return.
				if (board.customBoard)
					selectItem(ITEM_PLAY_BOARD);
				setScreen(SCREEN_MENU);
				return;
			}
			case 3:
			{
				solved = false;
				needsFullRepaint = true;
				break;
			}
			default:
				break;
		}
		repaint();
	}

	public void hideNotify()
	{
		// Called by the platform when the canvas leaves the screen.
		Game.pauseGame();
	}

	/**
	 * Switches the board to its finished display: each pair's marker starts on the pair's first
	 * end with no direction, so advanceEndpoints takes the cell's mask on its first tick. Setting
	 * atMenu makes run animate the markers instead of ticking the board.
	 */
	private void placeEndpoints()
	{
		int i, row, col;
		cursorSprite.setVisible(false);
		for (i = 0; i < board.pairCount; i++)
		{
			row = board.rows[i * 2];
			col = board.columns[i * 2];
			endpointDirs[i] = 0;
			endpoints[i].setPosition(boardX + col * cellWidth, boardY + row * cellHeight);
			endpoints[i].setFrame(21);
			endpoints[i].setVisible(true);
		}
		needsFullRepaint = true;
		atMenu = true;
		step = 0;
	}

	// Called to refresh playing board elements when a puzzle is started or resumed:
	private void refreshBoard()
	{
		// Sprites are rebuilt only on a level change: the tile image differs per level and sets
		// the cell size, and clearSprites drops the old sprite list.
		if (loadedLevel != board.level)
		{
			clearSprites();
			loadedLevel = board.level;
			switch (loadedLevel)
			{
				case 0: cellImage = loadImage("b15"); break;
				case 1: cellImage = loadImage("b12"); break;
				case 2: cellImage = loadImage("b10"); break;
				case 3: cellImage = loadImage("b9"); break;
				default: cellImage = loadImage("b8");
			}
			// Cells are square, half the image width minus one; for example a 24-pixel-wide image
			// gives 11-pixel cells. The board is then centered on the canvas.
			cellHeight = cellWidth = cellImage.getWidth() / 2 - 1;
	    	boardX = (canvasWidth - 1 - board.colCount * cellWidth) / 2;
	    	boardY = (canvasHeight - 1 - board.rowCount * cellHeight) / 2;

			// Create all tiles for playing board
			int n = 0, fullHeight = 0;
			cellCount = board.rowCount * board.colCount;
		    cells = new Sprite[cellCount];
			for (int row = 0; row < board.rowCount; row++)
			{
				int fullWidth = 0;
				for (int col = 0; col < board.colCount; col++)
				{
				    cells[n] = new Sprite(cellImage, 2, 11);
			    	cells[n].setVisible(true);
			    	cells[n].setPosition(fullWidth + boardX, fullHeight + boardY);
					addSprite(cells[n++]);
					fullWidth += cellWidth;
				}
				fullHeight += cellHeight;
			}

			// Creation order sets drawing order: cells first, then markers, endpoint halves and
			// the cursor on top.
			for (n = 0; n < MAX_ENDPOINTS; n++)
			{
			    endpoints[n] = new Sprite(cellImage, 2, 11);
				addSprite(endpoints[n]);
			}
			for (n = 0; n < 2 * MAX_ENDPOINTS; n++)
			{
			    endpointHalves[n] = new Sprite(cellImage, 2, 11);
			    // Both halves of a pair share frame 12 plus the pair index.
			    endpointHalves[n].setFrame(12 + n / 2);
				addSprite(endpointHalves[n]);
			}
			cursorSprite = new Sprite(cellImage, 2, 11);
			addSprite(cursorSprite);
			System.gc();
		}

		// Draw pairs of endpoints at specified locations:
		int i;
		// Every call places the endpoint halves for the current board's pairs, hides the unused
		// ones and syncs all cell frames, so a new board of the same level reuses the sprites.
		for (i = 0; i < board.pairCount * 2; i++)
		{
			endpointHalves[i].setVisible(true);
			endpointHalves[i].setPosition(boardX + board.columns[i] * cellWidth, boardY + board.rows[i] * cellHeight);
		}
		for( ; i < 2 * MAX_ENDPOINTS; i++)
			endpointHalves[i].setVisible(false);
		for (i = 0; i < MAX_ENDPOINTS; i++)
			endpoints[i].setVisible(false);
		cursorSprite.setVisible(false);
		refreshCellImages();
	}

	/**
	 * With the menu image, the menu has four 13-pixel rows in the bold font; without it, three
	 * 15-pixel rows in the medium font and a text title, and loadFailed is cleared so the missing
	 * image does not stop initGame. The block is centered above the soft-key line; for example a
	 * 128-pixel screen with a 52-pixel menu gets menuTop (128 - 52 - 11) / 2 = 32.
	 */
	private void layoutMenu()
	{
		// Restore menu items:
		menuItems = defaultMenuItems;

		if ((menuImage = loadImage("mv")) != null)
		{
			menuX = menuImage.getWidth();
			menuFont = fontBold;
			menuTop = 0;
		    labelOffset = 2;
		    rowHeight = 13;
		    visibleRows = 4;
		}
		else
		{
			// Without the menu image, show a text title instead:
			loadFailed = false;
			fallbackTitle = appTitle;
			menuFont = bigFont;
		    labelOffset = 2;
		    rowHeight = 15;
		    visibleRows = 3;
		}

		labelOffset += textOffset;
		menuHeight = visibleRows * rowHeight;
		menuTop += (canvasHeight - menuHeight - lineSpacing) / 2;

		computeScroll();
	}

	private void clearSprites()
	{
	    // A fresh 100-slot list; the old sprites are dropped along with the old array.
	    sprites = new Sprite[100];
		spriteCount = 0;
	}

	public void keyPressed(int keyCode)
	{
		// Treat the fire button as the right soft key:
		if (keyCode == KEY_FIRE)
			keyCode = KEY_SOFT_RIGHT;

		// Dispatch follows currentScreen; the sub screens 2, 3 and 6 share the menu item constants
		// as their ids.
		switch (currentScreen)
		{
			case SCREEN_SPLASH:
			{
				// First key jumps to the last splash step, another one skips it:
				if (step < 3)
				{
					idleTicks = 0;
					step = 3;
					repaint();
				}
				else if (idleTicks > 1)
					skipSplash();
				break;
			}
			case SCREEN_MENU:
			{
				// The left soft key runs the selected item; every other key, including the right
				// soft key for Exit, goes to handleMenuKey.
				if (keyCode == KEY_SOFT_LEFT)
				{
					// Invoke command based on selected item:
					int cmd = getSelectedItem();
					switch (cmd)
					{
						case ITEM_CONTINUE:
						{
							// Continuing a game that was not loaded from the store takes its level
							// as the new-game level, unless it is a custom board.
							if (!resumed && !board.customBoard)
								savedLevel = board.level;
							// pendingLevel -1 makes startLevel keep the board as it is.
							pendingLevel = -1;
							setScreen(SCREEN_GAME);
							break;
						}
						case ITEM_NEW_GAME:
						{
							pendingLevel = 0;
							setScreen(SCREEN_GAME);
							break;
						}
						case ITEM_INSTRUCTIONS:
						case ITEM_HIGH_SCORES:
						case ITEM_PLAY_BOARD:
						{
							setScreen(cmd);
							break;
						}
						case ITEM_LEVEL:
						{
							// Update cached new game level:
							savedLevel++;
							if (savedLevel >= levelNames.length)
								savedLevel = 0;
							updateMenuLabels();
							break;
						}
						case ITEM_SOUND:
						{
							Game.soundEnabled = !Game.soundEnabled;
							updateMenuLabels();
							break;
						}
						default:
							;
					}
				}
				else
					handleMenuKey(keyCode);
				break;
			}
			case ITEM_INSTRUCTIONS:
			{
				if (keyCode == KEY_SOFT_LEFT)
				{
					// Each press shows the next four-line page. After the last page the second
					// image is loaded and shown, or the menu comes back if the image is missing;
					// further presses do nothing.
					if (step < pageCount)
					{
						step++;
						if (step == pageCount)
						{
				            logoImage = loadImage("contr");
				            if (null == logoImage)
				            	setScreen(SCREEN_MENU);
						}
						repaint();
					}
					break;
				}
				// Fall through to exit help on the "Back" key:
			}
			case ITEM_HIGH_SCORES:
			{
				if (keyCode == KEY_SOFT_RIGHT)
					setScreen(SCREEN_MENU);
				break;
			}
			case ITEM_PLAY_BOARD:
			{
				int len = levelInput.length();
				// The right soft key deletes the last digit, or leaves when the field is empty.
				// The left soft key starts the typed board, and an empty field fails the parse and
				// plays sound 0. Digits are appended only while fewer than three are typed, and a
				// leading 0 is refused, which keeps the input within 1 to 999.
				if (keyCode == KEY_SOFT_RIGHT)
				{
					if (len > 0)
					{
						levelInput = levelInput.substring(0, len - 1);
						repaint();
					}
					else
						setScreen(SCREEN_MENU);
				}
				else if (keyCode == KEY_SOFT_LEFT)
				{
					try
					{
						pendingLevel = Integer.parseInt(levelInput);
						setScreen(SCREEN_GAME);
					}
					catch (NumberFormatException e)
					{
						Game.playSound(0, true);
					}
				}
				else if ((keyCode >= '0') && (keyCode <= '9') && (len < 3) && ((len > 0) || (keyCode > '0')))
				{
					levelInput += Integer.toString(keyCode - '0');
					repaint();
				}
				break;
			}
			default:
			{
				// Handle gameplay here:
				if (solved)
				{
					// While the info box is up, either soft key only closes it.
					if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_SOFT_RIGHT))
						handleGameCommand(3);
				}
				else if (atMenu)
				{
					// After a solve the right soft key goes to the menu and the left one starts a
					// new game, which custom boards do not offer.
					if (keyCode == KEY_SOFT_RIGHT)
						handleGameCommand(2);
					else if (keyCode == KEY_SOFT_LEFT)
					{
						if (!board.customBoard)
							handleGameCommand(1);
					}
				}
				else
				{
		        	// Keys 2, 4, 6, 8 and '*' are mapped here; any other key falls back to
		        	// getGameAction.
		        	boolean moved = false;
					int action;

					// Map number keys to game actions:
					switch (keyCode)
					{
						case KEY_SOFT_LEFT:
						case KEY_SOFT_RIGHT:
						{
							// Either soft key leaves the game for the menu and saves it.
							quitGame(true);
							return;
						}
						case '#':
						{
	                        handleGameCommand(0);
							return;
						}
						case '*':
						{
							action = Canvas.FIRE;
							break;
						}
						case '2':
						{
							action = Canvas.UP;
							break;
						}
						case '4':
						{
							action = Canvas.LEFT;
							break;
						}
						case '6':
						{
							action = Canvas.RIGHT;
							break;
						}
						case '8':
						{
							action = Canvas.DOWN;
							break;
						}
						default:
						{
							action = getGameAction(keyCode);
						}
					}
					// Directions: 1 up, 2 right, 4 down, 8 left
					switch (action)
					{
						case Canvas.UP:
							moved = board.move(PuzzleBoard.UP);
							break;
						case Canvas.LEFT:
							moved = board.move(PuzzleBoard.LEFT);
							break;
						case Canvas.RIGHT:
							moved = board.move(PuzzleBoard.RIGHT);
							break;
						case Canvas.DOWN:
							moved = board.move(PuzzleBoard.DOWN);
							break;
						case Canvas.FIRE:
							moved = board.toggleManual();
							break;
						default:
							break;
					}
					// Only a move that changed the board updates the frames, checks for completion
					// and plays a sound; status is reset to -1 afterwards.
					if (moved)
					{
						// Apply effects of move and repaint the screen:
						refreshCellImages();
						if (board.done)
						{
							if (!board.customBoard)
							{
								// Only boards that are not custom are scored; status 2 marks a new
								// high score for the sound below.
								computeScore();
								if (newHighScore)
									board.status = 2;
							}
							placeEndpoints();
							solved = true;
							repaint();
							// Paints the new state before the sounds below are played.
							serviceRepaints();
						}
						else
						{
							repaint();
							serviceRepaints();
						}
						// Status 1 plays sounds 0 and 1 alternately, three times each; any other
						// status plays the sound with that number once.
						if (board.status == 1)
						{
							Game.playSound(0, true);
							Game.playSound(1, true);
							Game.playSound(0, true);
							Game.playSound(1, true);
							Game.playSound(0, true);
							Game.playSound(1, true);
						}
						else
							Game.playSound(board.status, false);
						board.status = -1;
					}
				}
			}
		}
	}

	public void stopGame()
	{
		// Ends the run loop, saves through quitGame and once more directly, then releases the
		// display.
		running = false;
		quitGame(false);
		saveSettings();
		display.setCurrent(null);
	}

	private void skipSplash()
	{
		setScreen(SCREEN_MENU);
		// The logo image is dropped once the splash is over.
		logoImage = null;
	}

	private void loadSettings()
	{
		RecordStore rs = null;
		try
		{
            // Opens the store without creating it, so on a first start the exception keeps every
            // default. Records 1 to 19 are appended in id order until one cannot be read, which
            // joins back data that saveSettings split into 16-byte chunks.
            rs = RecordStore.openRecordStore(settingsStoreName, false);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    for (recordIndex = 1; recordIndex < 20; recordIndex++)
		    {
		    	try
		    	{
		    		bout.write(rs.getRecord(recordIndex));
		    	}
		    	catch (Exception e)
		    	{
		    		break;
		    	}
		    }

		    // Parse high scores and settings:
		    ByteArrayInputStream bin;
		    DataInputStream din = new DataInputStream(bin = new ByteArrayInputStream(bout.toByteArray()));
			// The field order must match saveSettings exactly: per level a short and an int, then
			// sound, the level byte, the saved-game flag and, if set, board code, custom flag,
			// elapsed time and the board's own state. A read failure part way through leaves the
			// fields read so far in place and skips the rest.
			for (int i = 0; i < levelNames.length; i++)
			{
				highScoreSeconds[i] = din.readShort();
				highScores[i] = din.readInt();
			}

		    Game.soundEnabled = din.readBoolean();

		    byte lev;
		    // A level byte outside 0 to 4 leaves savedLevel unchanged.
		    if (((lev = din.readByte()) >= 0) && (lev < levelNames.length))
		    	savedLevel = lev;

			// Restore any partially completed game:
		    if (din.readBoolean())
		    {
			    board.startLevel(din.readShort());
			    board.customBoard = din.readBoolean();
			    elapsedMs = din.readLong();
	            // readState continues on bin, which the unbuffered DataInputStream has advanced
	            // only past the fields read above.
	            resumed = board.readState(bin);
		    }
		}
		catch (Exception e)
		{
		}
		// Closes the store on both paths; when the open failed and rs is null, closeStore's own
		// catch takes the failure.
		closeStore(rs);
	}

	private void computeScroll()
	{
		// Skip the resume entry when the menu is shorter than the full one:
		menuOffset = (itemCount = menuItems.length) < defaultMenuItems.length ? 1 : 0;
		menuRight = canvasWidth;
		if (scrollable = itemCount > visibleRows)
			menuRight -= 3;
	}

	private int getSelectedItem()
	{
		// Maps the highlighted row back to an item constant.
		return selectedRow + menuOffset;
	}

	/**
	 * Up and down wrap around the list. A digit selects the item with that index if it is shown;
	 * for example, with Continue hidden, '1' picks row 0 (New Game) and '0' does nothing. Returns
	 * 0 when the key was used, otherwise the key code.
	 */
	private int handleMenuKey(int keyCode)
	{
		switch (keyCode)
		{
			case KEY_SOFT_RIGHT:
			{
				Game.quit();
				return 0;
			}
			case -2:	// Down key
			{
				if (++selectedRow >= itemCount)
					selectedRow = 0;
	            selectRow(selectedRow);
				return 0;
			}
			case -1:	// Up key
			{
				if (--selectedRow < 0)
					selectedRow = itemCount - 1;
	            selectRow(selectedRow);
				return 0;
			}
			default:
				;
		}
		if ((keyCode >= '0') && (keyCode <= '9'))
		{
			// Number keys select the menu item directly:
			int value = keyCode - '0';
			if ((value >= menuOffset) && (value < (itemCount + menuOffset)))
				selectRow(value - menuOffset);
			return 0;
		}
		return keyCode;
	}

	/**
	 * Draws into the back buffer and is called every 50 ms while run slides in the menu image. The
	 * image is drawn right-aligned at x = step, so it moves in from the left one pixel per tick
	 * until step reaches its width; then step is held there and running is cleared, which ends the
	 * loop thread.
	 */
	private void paintMenu(Graphics g)
	{
		int top = menuTop;
		if (needsFullRepaint)
		{
			clearScreen(g);
			menuDirty = true;
		}

		// Slide in the menu image, or show a text title:
		int left;
		if ((left = menuX) > 0)
		{
			if (step > left)
			{
				step = left;
				running = false;
			}
			if (needsFullRepaint || running)
				g.drawImage(menuImage, step, menuTop, Graphics.TOP | Graphics.RIGHT);
			left++;
		}
		else if ((fallbackTitle != null) && needsFullRepaint)
		{
			g.setFont(smallFont);
			g.drawString("--- " + fallbackTitle + " ---", centerX, textOffset, Graphics.HCENTER | Graphics.TOP);
		}
		// Only the row area is redrawn here, leaving the image alone.
		if (menuDirty)
		{
			// Clear the menu area unless the whole screen was cleared:
			if (!needsFullRepaint)
			{
				g.setColor(0xffffff);
				g.fillRect(left, top, canvasWidth, menuHeight);
				g.fillRect(centerX - 8, canvasHeight - 9, 16, 9);
			}

			// Draw the scroll bar and clip the menu text to its left:
			if (scrollable)
			{
				g.setColor(0);
				g.drawLine(menuRight + 1, top, menuRight + 1, top + menuHeight - 1);
				int height = rowHeight - 2;
				// The thumb moves by menuHeight / itemCount per row, and the last row is pinned to
				// the bottom; for example 52 pixels and 7 items give 7 per row, so row 2 sits at
				// 15 and the last row at 52 - 11 - 1 = 40.
				int dy = (selectedRow == (itemCount - 1)) ? menuHeight - height - 1 : 1 + selectedRow * (menuHeight / itemCount);
				g.fillRect(menuRight, top + dy, 3, height);
				g.setClip(0, top, menuRight - 1, menuHeight);
			}
			g.setFont(menuFont);

			// Draw each displayed menu text line:
			int i = 0;
			int row = this.topRow;
			while ((i < visibleRows) && (i < itemCount))
			{
				g.setColor(0);
				if (row == selectedRow)
				{
					g.fillRect(left, top, canvasWidth, rowHeight);
					g.setColor(0xffffff);
				}
				String s = menuItems[row];
				int pos;
				// Items with a colon after the first character are split, with the label and colon
				// left-aligned and the value right-aligned, as in the Level and Sound items.
				if ((pos = s.indexOf(":")) > 0)
				{
					pos++;
					g.drawString(s.substring(0, pos), left + 1, top + labelOffset, Graphics.LEFT | Graphics.TOP);
					g.drawString(s.substring(pos), menuRight - 1, top + labelOffset, Graphics.RIGHT | Graphics.TOP);
				}
				else
					g.drawString(s, left + 1, top + labelOffset, Graphics.LEFT | Graphics.TOP);
				top += rowHeight;
				i++;
				row++;
			}

			// Display the selected item number:
		    g.setClip(0, 0, canvasWidth + 1, canvasHeight + 1);
			g.setFont(smallFont);
			g.setColor(0);
			// The bottom-centre number is the item index, which is also the digit key that selects
			// it.
			g.drawString("-" + (selectedRow + menuOffset) + "-", centerX, canvasHeight - textOffset, Graphics.BOTTOM | Graphics.HCENTER);
			menuDirty = false;
		}

		if (needsFullRepaint)
		{
			drawSoftLabel(g, selectLabel, true);
			drawSoftLabel(g, exitLabel, false);
		}
	}

	/**
	 * Turns the item constant into a row with menuOffset, and ignores null text or an item not in
	 * the current list.
	 */
	private void setMenuItem(int item, String s)
	{
		if (s != null)
		{
			int pos = item - menuOffset;
			if ((pos >= 0) && (pos < itemCount))
			{
				menuItems[pos] = s;
				menuDirty = true;
				repaint();
			}
		}
	}

	/**
	 * Scrolls the window only as far as needed to show the row; for example, with four visible
	 * rows and topRow 0, selecting row 5 moves topRow to 2.
	 */
	private void selectRow(int row)
	{
		selectedRow = row;
		if (topRow > selectedRow)
			topRow = selectedRow;
		else if (topRow <= (selectedRow - visibleRows))
			topRow = selectedRow - visibleRows + 1;
		menuDirty = true;
		repaint();
	}

	private void selectItem(int item)
	{
		int row = item - menuOffset;
		if ((row >= 0) && (row < itemCount))
			selectRow(row);
	}

	/**
	 * The splash and text screens draw directly on g; the menu and game draw into the back buffer
	 * and reach the screen only through the copy at the end.
	 */
	public void paint(Graphics g)
	{
		switch (currentScreen)
		{
			case SCREEN_SPLASH:
			{
				// Splash screen shows parts of the logo image step by step:
				int x = (canvasWidth - logoImage.getWidth()) / 2;
				int y = (canvasHeight - 65) / 2;
				switch (step)
				{
					case 0:
						break;
					case 1:
						titleDelay = 2;
						g.setClip(x, y + 28, canvasWidth + 1, 20);
						g.drawImage(logoImage, x, y - 37, Graphics.LEFT | Graphics.TOP);
						return;
					case 2:
						titleDelay = 10;
						break;
					case 3:
						titleDelay = 15;
						g.setClip(0, y, canvasWidth + 1, 65);
						g.drawImage(logoImage, x, y - 85, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, canvasWidth + 1, canvasHeight + 1);
						return;
					default:
						return;
				}
				g.setClip(0, y, canvasWidth + 1, 65);
				g.drawImage(logoImage, x, y, Graphics.LEFT | Graphics.TOP);
				return;
			}
			case SCREEN_MENU:
			{
				paintMenu(backGraphics);
				break;
			}
			case ITEM_INSTRUCTIONS:
			{
				int i, count;
				clearScreen(g);
				g.drawString(appTitle + " " + defaultMenuItems[ITEM_INSTRUCTIONS], centerX, textOffset, Graphics.TOP | Graphics.HCENTER);
				g.setFont(fontBold);
				// Rounds up to whole pages: (8 + 3) / 4 = 2 pages for the eight lines.
				pageCount = (instructionLines.length + 3) / 4;
				if (step < pageCount)
				{
					// Show up to four lines per page:
					i = step * 4;
					if ((count = instructionLines.length - i) > 4)
						count = 4;
					// Lines are drawn last first, but each at its own row, so the order on screen
					// is unchanged.
					while (--count >= 0)
						g.drawString(instructionLines[i + count], 0, 12 + textOffset + count * 10, Graphics.LEFT | Graphics.TOP);
					drawSoftLabel(g, moreLabel, true);
				}
				else
				    g.drawImage(logoImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
				drawSoftLabel(g, softBackLabel, false);
				return;
			}
			case ITEM_HIGH_SCORES:
			{
				// Display current high scores on text screen:
				clearScreen(g);
				g.drawString(appTitle + " " + defaultMenuItems[ITEM_HIGH_SCORES], centerX, textOffset, Graphics.TOP | Graphics.HCENTER);
				g.setFont(fontBold);
				int y = 10 + textOffset;
				for (int i = 0; i < levelNames.length; i++)
				{
					g.drawString(levelNames[i] + ":", 1, y, Graphics.LEFT | Graphics.TOP);
					g.drawString(String.valueOf(highScores[i]), canvasWidth - 1, y, Graphics.RIGHT | Graphics.TOP);
					y += 9;
				}
				drawSoftLabel(g, softBackLabel, false);
				return;
			}
			case ITEM_PLAY_BOARD:
			{
				clearScreen(g);
				g.setFont(fontBold);
				g.drawString(appTitle + " " + boardLabel, centerX, 0, Graphics.HCENTER | Graphics.TOP);
				g.setFont(smallFont);
				g.drawString("(1-999):", centerX, 11, Graphics.TOP | Graphics.HCENTER);
				g.drawRect(28, 26, 40, 16);
				g.setFont(bigFont);
				g.drawString(levelInput, centerX, tallFont ? 28 : 30, Graphics.TOP | Graphics.HCENTER);
				// Blinking input cursor:
				if (step != 0)
				{
					int offset = bigFont.stringWidth(levelInput) / 2;
					g.drawRect(centerX + offset, 28, 0, 12);
				}
				if (levelInput.length() > 0)
				{
					drawSoftLabel(g, playLabel, true);
					drawSoftLabel(g, clearLabel, false);
					return;
				}
				drawSoftLabel(g, cancelLabel, false);
				return;
			}
			case SCREEN_GAME:
			{
				// Wait for all game resources to finish loading:
				if (cursorSprite == null)
					return;

				if (needsFullRepaint)
					clearScreen(backGraphics);

				if (!atMenu && !solved)
				{
					// The cursor uses frame 20 in manual mode and 19 otherwise, and it is hidden
					// when the board says so.
					cursorSprite.setVisible(board.cursorVisible);
					if (board.cursorVisible)
					{
						cursorSprite.setPosition(boardX + board.curCol * cellWidth, boardY + board.curRow * cellHeight);
						cursorSprite.setFrame(board.manual ? 20 : 19);
					}
				}

				if (!atMenu)
				{
					// The clock starts only once the info box is closed, because solved keeps the
					// timer branch below from running.
					drawSprites(backGraphics);
					if (solved)
						drawWinBox();
					else
					{
						// Start the timer with the first drawn frame:
						if (startTime < 0)
							startTime = System.currentTimeMillis() - elapsedMs;
					}
				}
		        else if (solved)
		        {
		        	// After a solve, the sprites are drawn only for the first two ticks; later
		        	// frames redraw just the box, so the blinking notice updates over the board
		        	// already in the buffer.
		        	if (step < 2)
		        		drawSprites(backGraphics);
			        drawWinBox();
		        }
		        else
		        {
		        	drawSprites(backGraphics);
			        if (!board.customBoard)
			        	drawSoftLabel(backGraphics, newGameLabel, true);
			        drawSoftLabel(backGraphics, menuLabel, false);
		        }
				break;
			}
			default:
				return;
		}

		// Only the menu and game screens reach this copy, and their full-repaint requests end
		// here.
		g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		needsFullRepaint = false;
	}

	public void quitGame(boolean save)
	{
		// Stops the clock of a game in play so that elapsedMs is saved current. With save set, it
		// restores the full menu with Continue for an unfinished game and shows the menu. Settings
		// are written in every case.
		Game.stopSound();

		// End the current game and optionally return to the menu:
		if (currentScreen == SCREEN_GAME)
		{
			if (!atMenu)
				updateTimer();
	        if (save)
	        {
	        	if (!atMenu)
					resetMenu();
				setScreen(SCREEN_MENU);
	        }
		}
		saveSettings();
	}

	// level: -1 resumes, 0 starts a new game, otherwise the board number to play
	private void startLevel(int level)
	{
		Game.stopSound();
		// The menu drops Continue while a game runs. New boards reset the clock and start with the
		// info box up (solved set); a resume keeps the board and elapsedMs. In every case the
		// sprites are refreshed, the timer waits for the first frame and the game takes moves.
		showGameMenu();
		if (level >= 0)
		{
			// 0 asks the board for the next board of savedLevel; other values are one-based board
			// numbers.
			if (level == 0)
				board.nextLevel(savedLevel, true);
			else
				board.startLevel(--level);
			elapsedMs = 0;
			solved = true;
		}
		refreshBoard();
		pendingLevel = -1;
		startTime = -1; // Timer starts with the first game frame
		quitRequested = false;
		resumed = false;
		atMenu = false;
		needsFullRepaint = true;
	}

	// Show the menu without the resume entry:
	private void showGameMenu()
	{
		// Copies every item except Continue; computeScroll then sets menuOffset to 1.
		menuItems = new String[defaultMenuItems.length - 1];
		for (int i = 0; i < menuItems.length; i++)
			menuItems[i] = defaultMenuItems[i + 1];
		computeScroll();
		updateMenuLabels();
		selectItem(ITEM_NEW_GAME);
	}

	public void run()
	{
	    // The first start runs initGame; an error there replaces the canvas with a form showing it
	    // and ends the thread. Each pass does the current screen's animation work, paints, then
	    // waits out the rest of its frame time.
	    if (backBuffer == null)
		{
			try
			{
				initGame();
			}
			catch (Exception e)
			{
				// Show the error on a plain form:
				Form console = new Form("--- Error ---");
				console.append(e.toString());
				display.setCurrent(console);
				return;
			}
		}
		for (running = true; running; )
	    {
			frameTime = System.currentTimeMillis();
			long toSleep = 100L;
	    	switch (currentScreen)
	    	{
		    	case SCREEN_SPLASH:
		    	{
		            if (logoImage != null)
		            {
						// Each 100 ms tick counts toward titleDelay; once past it the next phase
						// starts, and after phase 3 the menu follows. A missing logo skips the
						// splash at once.
						if (++idleTicks > titleDelay)
						{
							if (++step > 3)
							{
								skipSplash();
								break;
							}
							titleDelay = 100;
							idleTicks = 0;
							repaint();
						}
						break;
		            }
	            	skipSplash();
		    		break;
		    	}
		    	case SCREEN_MENU:
		    	{
		    		// Slide in the menu image:
		    		step++;
		    		repaint();
		    		toSleep = 50L;
		    		break;
		    	}
				case ITEM_PLAY_BOARD:
				{
					// Blink the input cursor:
					step ^= 1;
					repaint();
	       			toSleep = 200L;
	       			break;
				}
				case SCREEN_GAME:
				{
					// While playing, the board ticks every 300 ms, or every 200 ms in manual mode,
					// and only a changed tick repaints; after a solve the markers move one pixel
					// every 30 ms.
					if (!atMenu)
					{
						// Repaint only when the board changed this cycle:
						if (board.tick())
							repaint();
	        			toSleep = !board.manual ? SLOW_FRAME_MS : FAST_FRAME_MS;
	        			break;
					}
					advanceEndpoints();
					repaint();
					toSleep = 30L;
					break;
				}
				default:
					break;
	        }
	        try
	        {
	            serviceRepaints();
	            // Time spent on work and painting comes off the wait; for example, a 30 ms pass in
	            // a 100 ms frame waits 70 ms.
	            long delta = System.currentTimeMillis() - frameTime;
	            if (delta < toSleep)
		            synchronized (this)
	            	{
			            wait(toSleep - delta);
	            	}
	        }
	        catch (InterruptedException e){}
	    }
		// Clearing loopThread lets setScreen, which waits for it, start a new loop.
		loopThread = null;
		running = false;
	}

	// Move the endpoint markers along the solved pipelines:
	private void advanceEndpoints()
	{
		// Each call moves every pair's marker by one pixel; step counts the calls for the blinking
		// notice.
		step++;
		for (int i = 0; i < board.pairCount; i++)
		{
			int dx, dy, row, col, dir;
			dy = endpoints[i].getY() - boardY;
			dx = endpoints[i].getX() - boardX;
			row = dy / cellHeight;
			col = dx / cellWidth;
			dir = endpointDirs[i];
			// The direction can change only when the marker sits exactly on a cell corner; between
			// cells it keeps moving the same way.
			if ((dx % cellWidth == 0) && (dy % cellHeight == 0))
			{
				int mask = board.cells[row][col].bits;
				// A fresh marker takes the cell mask as its direction. It goes straight while the
				// mask contains its direction, and otherwise turns to the mask minus the side it
				// came in from.
				if (dir == 0)
					dir = mask;
				else if ((dir & mask) == 0)
				{
					// A single-direction cell is a line end: restart from the first endpoint
					if ((mask == PuzzleBoard.UP) || (mask == PuzzleBoard.RIGHT) || (mask == PuzzleBoard.DOWN) || (mask == PuzzleBoard.LEFT))
					{
						dx = board.columns[i * 2] * cellWidth;
						dy = board.rows[i * 2] * cellHeight;
						dir = 0;
					}
					else
						dir = mask & ~board.opposite(dir);
				}
				endpointDirs[i] = dir;
			}
			switch (dir)
			{
				case PuzzleBoard.UP:
					dy--;
					break;
				case PuzzleBoard.RIGHT:
					dx++;
					break;
				case PuzzleBoard.DOWN:
					dy++;
					break;
				case PuzzleBoard.LEFT:
					dx--;
					break;
				default:
					break;
			}
			endpoints[i].setPosition(boardX + dx, boardY + dy);
		}
	}

	private void saveSettings()
	{
		RecordStore rs = null;
		try
		{
		    // Writes the fields in the order loadSettings reads them: per level a 2-byte short and
		    // a 4-byte int, which makes 30 bytes for five levels, then sound, the level byte and
		    // the save flag. Data goes to record 1 onwards, split into 16-byte records on
		    // tall-font screens.
		    rs = RecordStore.openRecordStore(settingsStoreName, true);
	        recordIndex = 1;

		    DataOutputStream dout;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    dout = new DataOutputStream(bout);

			for (int i = 0; i < levelNames.length; i++)
			{
				dout.writeShort(highScoreSeconds[i]);
				dout.writeInt(highScores[i]);
			}

			dout.writeBoolean(Game.soundEnabled);
			dout.writeByte(savedLevel);

		    // Write out partially completed game state (if applicable):
			boolean doAutoSave = !atMenu || resumed;
			dout.writeBoolean(doAutoSave);
		    if (doAutoSave)
		    {
				dout.writeShort(board.code);
				dout.writeBoolean(board.customBoard);
			    dout.writeLong(elapsedMs);
			    board.writeState(bout);
		    }

			if (tallFont)
				writeChunkedRecord(rs, bout.toByteArray());
			else
				writeRecord(rs, bout.toByteArray());
		}
		catch (Exception e)
		{
		    System.out.println("writeRs: " + e);
		}
		closeStore(rs);
	}

	// Updates all board cell images after a move is made:
	private void refreshCellImages()
	{
		// cells is filled row by row in refreshBoard, so the running index matches the row and
		// column walk here.
		int i = 0;
		for (int row = 0; row < board.rowCount; row++)
			for (int col = 0; col < board.colCount; col++)
				cells[i++].setFrame(toPipeFrame(board.cells[row][col].bits));
	}

	public void setScreen(int screen)
	{
		// When the loop has stopped, this waits until its thread has exited, so only one loop runs
		// at a time. Pending paints of the old screen finish before currentScreen changes, and
		// entering the game calls startLevel before the first repaint.
		if (!running)
		{
			// Wait for current thread to stop running:
			while (loopThread != null)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					continue;
				}
			}
		}
		serviceRepaints();
		currentScreen = screen;
		if (screen == SCREEN_GAME)
			startLevel(pendingLevel);
		needsFullRepaint = true;
		step = 0;
		repaint();
		if (loopThread == null)
		{
			loopThread = new Thread(this);
			loopThread.start();
		}
	}

	// Updates menu labels based on member data:
	private void updateMenuLabels()
	{
		// Both items use the label:value form that paintMenu splits at the colon.
		setMenuItem(ITEM_LEVEL, levelLabel + ":" + levelNames[savedLevel]);
		setMenuItem(ITEM_SOUND, soundLabel + ":" + ((Game.soundEnabled) ? onLabel : offLabel));
	}

	// Update the game timer while a game is running:
	private void updateTimer()
	{
		frameTime = System.currentTimeMillis();
		// startTime is -1 until the first game frame, so no time is counted before play is
		// visible.
		if ((startTime > 0) && (frameTime > startTime))
			elapsedMs = frameTime - startTime;
	}
}
