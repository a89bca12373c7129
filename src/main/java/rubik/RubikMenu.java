/*
 * Drives the menu and dialog layer over the 3D cube world. It maps pointer and key input to world
 * state changes, draws each state's dialog with the panes and soft key captions, and scripts cube
 * animations. A pointer press goes to setPointerState, which records the touched soft key third,
 * tab, row or scroll spot, and the release goes to tryPress, which acts on that record. Scrambles,
 * the speed test, the tutorial and the win animation queue tasks on mAuto1 and camera flights on
 * mAuto2, and both report back through callbackFunc. The constructor must run first, since it
 * derives the fonts, sizes and key codes the other methods read.
 */
package rubik;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.m3g.Transform;

/**
 * Implements RubikAutomatCallback so the automats' callback tasks reach callbackFunc. world, both
 * automats and the upper label buffer are static, so the static setters share them with the
 * instance.
 */
public final class RubikMenu implements RubikAutomatCallback
{
	/**
	 * Capacity of upperLabel. setUpperLabel leaves the label unchanged for any longer string,
	 * while setTime uses nine slots and setFPS up to eight.
	 */
	private static final int MAX_UPPER_LEN = 20;
	
	/**
	 * Number of tabs in the tabbed dialogs, of soft key thirds in the bottom pane and of slots in
	 * the per-size arrays, which are indexed by dialogCubesize minus 2.
	 */
	private static final int MC = 3;
	private static final int GAP = 5;
	/**
	 * Screen corners where a soft key caption can sit; getSoftkeyPositions picks them and
	 * renderSoftkeyCaptions draws there.
	 */
	private static final int NE_CORNER = 0;
	private static final int SE_CORNER = 1;
	private static final int SW_CORNER = 2;
	private static final int NW_CORNER = 3;
	
	/**
	 * Values of currentClick. Tab n reaches drawTabbedDialog as click n, which draws tab n-1,
	 * counted from 0, as pressed; CLICKED_SCROLL draws the scroll thumb as pressed and makes
	 * actionComd skip row selection.
	 */
	private static final int CLICKED_NONE = 0;
	private static final int CLICKED_TAB1 = 1;
	private static final int CLICKED_TAB2 = 2;
	private static final int CLICKED_TAB3 = 3;
	private static final int CLICKED_TAB4 = 4;
	private static final int CLICKED_TAB5 = 5;
	private static final int CLICKED_TAB6 = 6;
	private static final int CLICKED_SCROLL = 9;
	
	/**
	 * Which third of the bottom pane a pointer press began on, as computed by retSoftkey; SOFT_NOT
	 * means the press was above the pane.
	 */
	private static final int SOFT_NOT = 0;
	private static final int SOFT_LEF = 1;
	private static final int SOFT_MID = 2;
	private static final int SOFT_RIG = 3;
	
	/**
	 * Entry counts of the main and help menus, rows per page in the level list, and the largest
	 * first-row offset of that list, so pages begin at offsets 0 to 13.
	 */
	private static final int MAX_MAIN = 4;
	private static final int MAX_HELD = 2;
	private static final int MAX_COMD = 6;
	private static final int COMD_CONST = 13;
	
	/**
	 * Handset family ids returned by getPlatform; PLATFORM_NOT_DEF makes the soft key lookups scan
	 * key names instead of using fixed codes.
	 */
	public static final int PLATFORM_MOTOROLA = 1;
	public static final int PLATFORM_NOKIA = 2;
	public static final int PLATFORM_SE = 3;
	public static final int PLATFORM_SIEMENS = 4;
	public static final int PLATFORM_SAMSUNG = 5;
	public static final int PLATFORM_LG = 6;
	public static final int PLATFORM_NOT_DEF = 7;
	
	/**
	 * Soft key codes per handset family. Several families share -6 and -7, which also serve as
	 * fallback codes when a lookup throws.
	 */
	private static final int SOFT_KEY_LEFT_SE = -6;
	private static final int SOFT_KEY_RIGHT_SE = -7;
	private static final int SOFT_KEY_LEFT_SAMSUNG = -6;
	private static final int SOFT_KEY_RIGHT_SAMSUNG = -7;
	private static final int SOFT_KEY_LEFT_SIEMENS = -1;
	private static final int SOFT_KEY_RIGHT_SIEMENS = -4;
	private static final int SOFT_KEY_LEFT_NOKIA = -6;
	private static final int SOFT_KEY_RIGHT_NOKIA = -7;
	private static final int SOFT_KEY_LEFT_MOTOROLA = -21;
	private static final int SOFT_KEY_RIGHT_MOTOROLA = -22;
	private static final int SOFT_KEY_LEFT_MOTOROLA2 = -20;
	private static final int SOFT_KEY_LEFT_MOTOROLA1 = -10;
	private static final int SOFT_KEY_RIGHT_MOTOROLA1 = -11;
	
	private static RubikWorld world;
	private static RubikAutomat mAuto1, mAuto2;
	
	/**
	 * Characters of the dynamic upper label. drawUpperLabel draws upperLabelLength chars starting
	 * at upperLabelOffset, so setTime hides leading zeros by moving the offset instead of shifting
	 * chars.
	 */
	private static char[] upperLabel = new char[MAX_UPPER_LEN];
	private static int upperLabelOffset = 0;
	private static int upperLabelLength = 10;
	/**
	 * Set by setPointerState on a press, read by the release actions and the tab and scrollbar
	 * drawing, and reset to CLICKED_NONE at the end of tryPress.
	 */
	private int currentClick = CLICKED_NONE;
	
	/**
	 * Fixed in the constructor. getPlatform must run first, because both key code lookups switch
	 * on platformName.
	 */
	private final int platformName;
	private final int softkeyLeft;
	private final int softkeyRight;
	
	private int scrWidth, scrHeight;
	/**
	 * Large and medium font heights and the tab strip height, all set by setUpDialogSizeAndFonts.
	 */
	private int lFontH,mFontH,mTabH;
	/**
	 * Height of the top and bottom panes, equal to the large font height; public static, so other
	 * classes can read it.
	 */
	public static int mPaneHeight;
	/**
	 * Soft key third recorded at the last press. tryPress acts on it and clears it, and
	 * renderLowerPane draws that third in red while it is set.
	 */
	private int softkeyState = SOFT_NOT;
	private final Graphics graphics;
	private final Rubik midlet;
	private Font largeFont;
	private Font largeBoldFont;
	private Font mediumFont;
	private Image mDialogConcave;
	private Image mIcon;
	private Image mDialog, mDialogClicked;
	private Image scrollBar = null, scrollUnc = null, scrollCli	= null;
	/**
	 * Flag image per score row; renderReco reloads up to six of them on every frame.
	 */
	private Image[] mFlags = new Image[9];
	
	/**
	 * Speed test rating text, recomputed on each renderSEnd call.
	 */
	private String verdict = "";
	/**
	 * Per cube size, the selected level list row from 1 to MAX_COMD, with 0 meaning no row.
	 */
	private int[] comdMenuCurrent = new int[MC];
	/**
	 * Per cube size, the level shown in the first row of the level list page, 0 to COMD_CONST,
	 * where 0 is the Training row.
	 */
	private int[] comdMenuScroll = new int[MC];
	/**
	 * Per cube size, the zero-based level shown in the score list; it is displayed as the value
	 * plus 1.
	 */
	private int[] recoMenuScroll = new int[MC];
	/**
	 * Selected help menu entry: 1 for About and 2 for the cube tutorial.
	 */
	private int heldMenuCurrent;
	
	/**
	 * Scratch transform; its matrix is copied into buf to build fly targets. pos keeps the
	 * identity pose read in the constructor and is the target of each fly-back.
	 */
	private Transform tmpTran = new Transform();
	private float[] pos = new float[16];
	private float[] buf = new float[16];
	/**
	 * Camera distance for fly-backs: the cube size times RubikWorld.mCubeMinDist. actionComd
	 * updates it when the cube size changes.
	 */
	private float dist;
	private int cubesize, rotMethod;
	/**
	 * Player name, seeded from the store, edited in changeName and shown by renderExis.
	 */
	private String name;
	
	/**
	 * Layout from setUpDialogSizeAndFonts: the width and height of plain dialogs, the height of
	 * tabbed dialogs, the side margin inside a dialog, and the width of the scrollbar column.
	 */
	private int dialogX, dialogY;
	private int dialogY1;
	private int dialogM;
	private int dialogS;
	/**
	 * Key codes of the tutorial moves as three pairs, at entries 0 and 1, 2 and 3, and 4 and 5.
	 * The last pair is used only for cubes larger than 2.
	 */
	private int[] buttonSeq = new int[6];
	
	private Random rnd = new Random();
	/**
	 * Challenge timer. startTimer sets it and winningSequence clears it; while it is null,
	 * stopTimer returns -2.
	 */
	private RubikTimer timer = null;
	/**
	 * Solve time in tenths of a second, since the dialogs print it as value/10, a dot, then
	 * value%10, plus the level it belongs to. scrambleCube sets challengeLevel to the number of
	 * scramble turns.
	 */
	private int runningTime, challengeLevel;
	/**
	 * Text drawn at the left of the top pane on every frame; empty by default.
	 */
	private static String debug = "";
	
	/**
	 * Cube size whose tab has focus in the level and score lists. It starts at the stored cube
	 * size, and minus 2 it indexes the per-size arrays.
	 */
	private int dialogCubesize;
	/**
	 * State that actionFail returns to after a network error dialog, set through comeBackTo.
	 */
	private int comeBackState = RubikWorld.STATE_MAIN;
	/**
	 * Corners for the left and right soft key captions; they default to bottom left and bottom
	 * right.
	 */
	private int leftSoftCorner, rightSoftCorner;
	/**
	 * Whether the training cube is known to be solved. True greys the Solve caption and makes the
	 * left soft key do nothing.
	 */
	private boolean isSolved = true;
	/**
	 * Allows the random camera flight that callback 1 starts during a scramble. Callback 2 clears
	 * it, so a later signal 1 starts no flight.
	 */
	private boolean canRandom = true;
	
	/**
	 * Reads the stored cube size and name, opens each level list on the page of the last passed
	 * level, detects the platform and soft key codes, loads the dialog images and derives the
	 * layout. The order matters: world must be set before getPlatform, which asks it for key
	 * names; platformName must be set before the key code lookups; and mIcon and the screen size
	 * must be set before setUpDialogSizeAndFonts, which reads the icon height. An image that fails
	 * to load is printed and its field stays null.
	 */
	public RubikMenu(RubikWorld w, Graphics g, Rubik r)
	{
		int i;
		
		world = w;
		graphics = g;
		midlet = r;
		
		dialogCubesize = RubikRMS.getCubesize();
		name = RubikRMS.getName();
		// The help menu opens on About, and each level list opens on its first row.
		heldMenuCurrent = 1;
		
		for (i=0; i<MC; i++)
		{
			comdMenuCurrent[i] = 1;
			// Start on the page holding the last passed level
			comdMenuScroll[i] = (RubikRMS.getPassedlevel(i + 2) / MAX_COMD) * MAX_COMD;
			// Caps the page so its six rows do not run past the last level offset. A last passed
			// level of 8 gives page 6, while 18 gives 18, which is capped to 13 and shows Levels
			// 13 to 18.
			if (comdMenuScroll[i] > COMD_CONST)
				comdMenuScroll[i] = COMD_CONST;
				
			recoMenuScroll[i] = 0;
		}
		
		platformName = getPlatform();
		softkeyLeft = getLeftSoftkeyCode();
		softkeyRight = getRightSoftkeyCode();
		
		// The menu lays out against the world canvas size; setScrDimensions can update it later.
		scrWidth = world.getWidth();
		scrHeight = world.getHeight();
		
		try
		{
			mDialog = Image.createImage("/dialog.png");
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			mDialogClicked = Image.createImage("/dialog_clicked.png");
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			mDialogConcave = Image.createImage("/dialog_concave.png");
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			mIcon = Image.createImage("/icon.png");
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		setUpDialogSizeAndFonts();
		
		// Identity pose used when flying back to the start view
		tmpTran.setIdentity();
		// pos is not written again in this class, while tmpTran is reused as scratch by the
		// animation builders.
		tmpTran.get(pos);
		dist = RubikRMS.getCubesize() * RubikWorld.mCubeMinDist;
		
		// Needs scrWidth and scrHeight, as it compares the reported caption positions with the
		// screen halves.
		getSoftkeyPositions();
		
		// mAuto1 carries the main task script of each animation, and mAuto2 runs camera flights
		// alongside it.
		mAuto1 = new RubikAutomat(world);
		mAuto2 = new RubikAutomat(world);
	}
	
	public static void setDebug(String s)
	{
		debug = s;
	}
	
	/**
	 * Sizes dialogs from the width of a sample row, the widest text a level row shows. With large
	 * fonts, a row width of 120 gives a margin of 20, a scrollbar column of 15 and a dialog width
	 * of 175. The height is seven and a half medium lines, grown when the icon is taller than two
	 * lines. If that height plus two large lines exceeds the screen, it retries with fonts one
	 * size smaller, margins of a twelfth and a tenth of the width, and a height of seven lines.
	 */
	private void setUpDialogSizeAndFonts()
	{
		int len, hei;
		
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		
		lFontH = largeFont.getHeight();
		mFontH = mediumFont.getHeight();
		len = mediumFont.stringWidth("Level 18  8888.8 s");
		hei = mIcon.getHeight();
		
		dialogM = len / 6;
		dialogS = len / 8;
		dialogX = len + 2*dialogM + dialogS;
		dialogY = 7*mFontH + mFontH/2;
		
		if (hei > 2*mFontH)
			dialogY += hei - 2*mFontH;
		
		// The two large lines stand for the top and bottom panes, each as tall as the large font.
		if (dialogY + 2*lFontH > scrHeight)
		{
			largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			
			lFontH = largeFont.getHeight();
			mFontH = mediumFont.getHeight();
			len = mediumFont.stringWidth("Level 18  8888.8 s");
			
			dialogM = len / 12;
			dialogS = len / 10;
			dialogX = len + 2*dialogM + dialogS;
			dialogY = 7*mFontH;
			
			if (hei > 2*mFontH)
				dialogY += hei - 2*mFontH;
		}
		
		// Tabbed dialogs get eight medium lines on screens taller than 240 pixels, and the plain
		// dialog height otherwise.
		dialogY1 = scrHeight > 240 ? 8*mFontH : dialogY;
		
		mPaneHeight = lFontH;
		// Tab strips get 10 pixels of padding on tall screens and 2 on others.
		mTabH = scrHeight > 240 ? mFontH+10 : mFontH+2;
	}
	
	/**
	 * Places the soft key captions from the label location system properties, read as "x,y," with
	 * at least two commas. A key in the left half goes bottom left. A key in the right half goes
	 * top right when above the middle, else bottom right. For example, 200,10 on a 240 by 320
	 * screen gives top right. Without the property the defaults hold: left key bottom left, right
	 * key bottom right.
	 */
	private void getSoftkeyPositions()
	{
		int leftX, leftY;
		int rightX, rightY;
		int commaPos;
		String str;
		
		leftSoftCorner = SW_CORNER;
		rightSoftCorner = SE_CORNER;
		
		// Check position of the left soft key
		str = System.getProperty("com.nokia.softkey1.label.location");
		if (str != null)
		{
			commaPos = str.indexOf(',');
			leftX = Integer.parseInt(str.substring(0, commaPos));
			// Drops the x field, so the next comma ends the y field.
			str = str.substring(commaPos + 1);
			commaPos = str.indexOf(',');
			leftY = Integer.parseInt(str.substring(0, commaPos));
			
			if (leftX < scrWidth / 2)
				leftSoftCorner = SW_CORNER;
			else if (leftY < scrHeight / 2)
				leftSoftCorner = NE_CORNER;
			else
				leftSoftCorner = SE_CORNER;
		}
		
		// Check position of the right soft key
		str = System.getProperty("com.nokia.softkey2.label.location");
		if (str != null)
		{
			commaPos = str.indexOf(',');
			rightX = Integer.parseInt(str.substring(0, commaPos));
			str = str.substring(commaPos + 1);
			commaPos = str.indexOf(',');
			rightY = Integer.parseInt(str.substring(0, commaPos));
			
			if (rightX < scrWidth / 2)
				rightSoftCorner = SW_CORNER;
			else if (rightY < scrHeight / 2)
				rightSoftCorner = NE_CORNER;
			else
				rightSoftCorner = SE_CORNER;
		}
	}
	
	public void setSolved(boolean solved)
	{
		isSolved = solved;
	}
	
	public int getPlatformName()
	{
		return platformName;
	}
	
	public int getPlatformSoftkeyLeftCode()
	{
		return softkeyLeft;
	}
	
	public int getPlatformSoftkeyRightCode()
	{
		return softkeyRight;
	}
	
	public int getScrWidth()
	{
		return scrWidth;
	}
	
	public int getScrHeight()
	{
		return scrHeight;
	}
	
	/**
	 * Stores a new screen size and re-derives the soft key corners; fonts and dialog sizes keep
	 * their constructor values.
	 */
	public void setScrDimensions(int w, int h)
	{
		scrWidth = w;
		scrHeight = h;
		getSoftkeyPositions();
	}
	
	/**
	 * Maps a point to a soft key third. Only the bottom strip, mPaneHeight+2 pixels tall, counts,
	 * and x*MC/scrWidth picks the third. On a 240 wide screen, x 100 gives 1, the middle key, and
	 * x 239 gives 2, the right key.
	 */
	private int retSoftkey(int x, int y)
	{
		if (y >= scrHeight - mPaneHeight - 2)
			switch (x*MC/scrWidth)
		{
			case 0:	return SOFT_LEF;
			case 1:	return SOFT_MID;
			default:return SOFT_RIG;
		}
		
		return SOFT_NOT;
	}
	
	/**
	 * Handles pointer presses and drags. A press (pressed true) records the soft key third, and
	 * drags keep the recorded one. Then the state's dialog maps the point to a menu entry, a tab,
	 * a row or a scroll position, which tryPress acts on at release. A point outside a dialog
	 * changes only the soft key state, and a repaint is requested in every case.
	 */
	public void setPointerState(int state, int x, int y, boolean pressed)
	{
		if (pressed)
			softkeyState = retSoftkey(x, y);
		
		switch(state)
		{
			case RubikWorld.STATE_MAIN: //Touch on the vertical choice
				// Ignores points outside the main dialog box.
				if (x < scrWidth/2 - dialogX/2 || x > scrWidth/2 + dialogX/2 || y < scrHeight/2 - dialogY/2 || y > scrHeight/2 + dialogY/2)
					break;
				
				// Splits the dialog into four bands at one and a half medium lines from the
				// middle. With mFontH 16 on a 320 high screen, y up to 136 selects entry 1, 137 to
				// 160 entry 2, 161 to 184 entry 3, and anything lower entry 4.
				if (y <= scrHeight/2)
					RubikRMS.setMenuindex(y <= scrHeight/2 - (3*mFontH/2) ? 1 : 2);
				else
					RubikRMS.setMenuindex(y <= scrHeight/2 + (3*mFontH/2) ? 3 : 4);
				break;
			
			case RubikWorld.STATE_FREE:
			case RubikWorld.STATE_COMP:
			case RubikWorld.STATE_READ:
				// Holding the middle key in a play state shows digit overlay 8; tryPress clears it
				// with 0 on release.
				if (softkeyState == SOFT_MID)
					world.showDigit(8);
				break;
				
			case RubikWorld.STATE_HELD:
				if (x < (scrWidth - dialogX) / 2 || x > (scrWidth + dialogX) / 2)
					break;
				
				// The upper half of the help dialog selects entry 1 and the lower half entry 2.
				if (y >= (scrHeight - dialogY) / 2 && y < scrHeight / 2)
					heldMenuCurrent = 1;
				else if (y <= (scrHeight + dialogY) / 2 && y >= scrHeight / 2)
					heldMenuCurrent = 2;
				break;
			
			case RubikWorld.STATE_RECO:
				if (x >= scrWidth/2 - dialogX/2 && x <= scrWidth/2 + dialogX/2)
				{
					// The tab band runs from half a tab height above the drawn tab strip down to
					// the strip's bottom edge.
					if (y >= (scrHeight - dialogY1) / 2 - mTabH && y <= (scrHeight - dialogY1 + mTabH) / 2)
					{
						// Touched the tabs. The last tab is drawn out to the dialog's right edge, past MC
						// whole tab widths, so taps there stay on it.
						double pane = Math.min(MC - 1, (double)(x - (scrWidth-dialogX)/2) / (dialogX/MC));
						
						// With dialogX 175 each tab is 58 wide. An offset of 100 gives 1.72 and
						// TAB2, and 170 gives 2.93, which is capped to 2 and gives TAB3.
						if (pane >= 0.0 && pane < 1.0)
							currentClick = CLICKED_TAB1;
						else if (pane >= 1.0 && pane < 2.0)
							currentClick = CLICKED_TAB2;
						else if (pane >= 2.0 && pane < 3.0)
							currentClick = CLICKED_TAB3;
						else if (pane >= 3.0 && pane < 4.0)
							currentClick = CLICKED_TAB4;
					}
					else if (x < (scrWidth+dialogX)/2 && y >= (scrHeight-dialogY1)/2 && y <= (scrHeight+dialogY1)/2)
					{
						// Scrollbar
						currentClick = CLICKED_SCROLL;
						// In the score list, any point in the dialog body below the tabs drives
						// the scrollbar, not only the bar itself.
						scrollReco(y);
					}
				}
				break;
				
			case RubikWorld.STATE_COMD:
				if (x >= scrWidth/2 - dialogX/2 && x <= scrWidth/2 + dialogX/2)
				{
					// Same tab band and tab mapping as in the score list.
					if (y >= (scrHeight - dialogY1) / 2 - mTabH && y <= (scrHeight - dialogY1 + mTabH) / 2)
					{
						// Touched the tabs. The last tab is drawn out to the dialog's right edge, past MC
						// whole tab widths, so taps there stay on it.
						double pane = Math.min(MC - 1, (double)(x - (scrWidth-dialogX)/2) / (dialogX/MC));
						
						if (pane >= 0.0 && pane < 1.0)
							currentClick = CLICKED_TAB1;
						else if (pane >= 1.0 && pane < 2.0)
							currentClick = CLICKED_TAB2;
						else if (pane >= 2.0 && pane < 3.0)
							currentClick = CLICKED_TAB3;
						else if (pane >= 3.0 && pane < 4.0)
							currentClick = CLICKED_TAB4;
					}
					else if (x >= scrWidth/2 - dialogX/2 + dialogM && x <= (scrWidth+dialogX)/2 - 2*dialogM - dialogS)
					{
						// Clicked on the menu body
						currentClick = CLICKED_NONE;
						// The row area runs from the left margin to the scroll column. The formula
						// inverts renderComd's layout, where row r's text starts at
						// (scrHeight+mTabH)/2 + (r-4)h + 2 with h = mFontH+5. With scrHeight 320,
						// mTabH 18 and mFontH 16, y 140 gives (280+168-320+5-18)/42 = 2. A result
						// of 0 or above MAX_COMD matches no shown row; the up and down keys reset
						// it to row 1.
						comdMenuCurrent[dialogCubesize-2] = (2*y + 8*(mFontH+5) - scrHeight + 5 - mTabH)/(2*(mFontH + 5));
					}
					else if (x < (scrWidth+dialogX)/2 && y >= (scrHeight-dialogY1)/2 && y <= (scrHeight+dialogY1)/2)
					{
						// Scrollbar
						currentClick = CLICKED_SCROLL;
						// Row 0 hides the highlight and stops actionComd from starting a level
						// until a row is chosen again.
						comdMenuCurrent[dialogCubesize-2] = 0;
						scrollComd(y);
					}
				}
				break;
		}
		
		RubikWorld.setRepaint(true);
	}
	
	/**
	 * Handles a pointer release. If the press began on a soft key, that key acts only when the
	 * release is still in the bottom strip, in any third, and nothing else happens. Otherwise the
	 * state's action runs on what setPointerState recorded, and currentClick is cleared
	 * afterwards.
	 */
	public void tryPress(int state, int x, int y)
	{
		if (softkeyState == SOFT_LEF)
		{
			if (y >= scrHeight - mPaneHeight - 2)
				leftSoftkey(state);
			
			softkeyState = SOFT_NOT;
			RubikWorld.setRepaint(true);
			return;
		}
		
		if (softkeyState == SOFT_MID)
		{
			if (y >= scrHeight - mPaneHeight - 2)
				fireKey(state);
			
			softkeyState = SOFT_NOT;
			
			// Clears digit overlay 8, which was shown while the middle key was held.
			if (state == RubikWorld.STATE_FREE || state == RubikWorld.STATE_COMP || state == RubikWorld.STATE_READ)
				world.showDigit(0);
			
			RubikWorld.setRepaint(true);
			return;
		}
		
		if (softkeyState == SOFT_RIG)
		{
			if (y >= scrHeight - mPaneHeight - 2)
				rightSoftkey(state);
			
			softkeyState = SOFT_NOT;
			RubikWorld.setRepaint(true);
			return;
		}
		
		switch(state)
		{
			case RubikWorld.STATE_MAIN:
				actionMain();
				break;
			
			case RubikWorld.STATE_HELD:
				actionHeld();
				break;
			
			case RubikWorld.STATE_COMD:
				actionComd();
				break;
			
			case RubikWorld.STATE_RECO:
				actionReco();
				break;
		}
		
		currentClick = CLICKED_NONE;
		RubikWorld.setRepaint(true);
	}
	
	/**
	 * Left soft key. In training it resets the cube to solved geometry when it is not solved. In
	 * the level list it submits the stored time of the selected passed level if that time was
	 * never submitted.
	 */
	public void leftSoftkey(int state)
	{
		switch (state)
		{
			case RubikWorld.STATE_FREE:
				if (!isSolved)
				{
					world.getCube().initializeVertexData();
					world.getCube().initializeNormals();
					isSolved = true;
				}
				break;
			
			case RubikWorld.STATE_COMD:
				// Row r shows item r-1 of the page, and item n is "Level n".
				challengeLevel = comdMenuScroll[dialogCubesize-2] + comdMenuCurrent[dialogCubesize-2] - 1;
				
				// Same rule that shows the Submit caption: a real level, already passed and not
				// yet submitted. Page 6 with row 3 gives level 8.
				if (challengeLevel > 0 && challengeLevel <= RubikRMS.getPassedlevel(dialogCubesize) && !RubikRMS.isSubmitted(dialogCubesize, challengeLevel))
				{
					// Loads the stored time, so a submit later made through the name dialog uses
					// it.
					runningTime = RubikRMS.getRecord(dialogCubesize, challengeLevel);
					// A false result opens the name prompt; its Ok leads to changeName, which
					// stores the name and submits again.
					if (RubikRecords.getInstance().submitRecord(dialogCubesize, challengeLevel, runningTime))
						world.setState(RubikWorld.STATE_SUBM);
					else
						world.setState(RubikWorld.STATE_NAME);
				}
				break;
		}
	}
	
	/**
	 * Right soft key, which is the Back, Exit, No or Abort of each state. Leaving an animated
	 * state aborts both automats before the state changes, and most returns fly the camera back to
	 * the identity pose at dist.
	 */
	public void rightSoftkey(int state)
	{
		switch (state)
		{
			case RubikWorld.STATE_MAIN:
				// Exit closes the application.
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
				break;
			
			case RubikWorld.STATE_HELP:
				mAuto1.abortWork();
				mAuto2.abortWork();
				world.setState(RubikWorld.STATE_HELD);
				
				world.flyTo(pos, dist, 10, true);
				break;
			
			case RubikWorld.STATE_ABOU:
				world.setState(RubikWorld.STATE_HELD);
				break;
			
			case RubikWorld.STATE_COMP:
			case RubikWorld.STATE_SCRA:
			case RubikWorld.STATE_READ:
				// The timer runs only in STATE_COMP, so only that state stops it.
				if (state == RubikWorld.STATE_COMP && timer != null)
					timer.stop();
				
				mAuto1.abortWork();
				mAuto2.abortWork();
				world.setState(RubikWorld.STATE_COMD);
				
				world.flyTo(pos, dist, 10, true);
				break;
			
			case RubikWorld.STATE_COMD:
				world.setState(RubikWorld.STATE_MAIN);
				break;
			
			case RubikWorld.STATE_FREE:
				world.setState(RubikWorld.STATE_COMD);
				
				world.flyTo(pos, dist, 10, true);
				break;
			
			case RubikWorld.STATE_TIME:
			case RubikWorld.STATE_NEWR:
				// Back from the time dialog and No from the new-record dialog both store the time
				// locally first; only the online submit is skipped.
				RubikRMS.setRecord(challengeLevel, runningTime);
				world.setState(RubikWorld.STATE_COMD);
				break;
			
			case RubikWorld.STATE_DOWN:
			case RubikWorld.STATE_SUBM:
				world.setState(RubikWorld.STATE_MAIN);
				RubikWorld.setRepaint(true);
				RubikRecords.getInstance().abortNetworkTransaction();
				break;
				
			default:
				mAuto1.abortWork();
				mAuto2.abortWork();
				world.setState(RubikWorld.STATE_MAIN);
				
				// Leaving the speed test also stops FPS tracking and flies the camera home.
				if (state == RubikWorld.STATE_SPEE) // Speedtest
				{
					world.setFPSTracking(false);
					world.flyTo(pos, dist, 10, true);
				}
				break;
		}
	}
	
	/**
	 * Opens the main menu entry stored as the menu index: 1 for the level list, 2 for scores, 3
	 * for the speed test and 4 for help.
	 */
	private void actionMain()
	{
		switch (RubikRMS.getMenuindex())
		{
			//Changing menus
			case 1:
				world.setState(RubikWorld.STATE_COMD);
				break;
			case 2:
				// Unsaved online results first show the download prompt. Otherwise the score
				// list opens directly.
				if (RubikRecords.getInstance().isDirty())
					world.setState(RubikWorld.STATE_RECD);
				else
					world.setState(RubikWorld.STATE_RECO);
				break;
			case 3:
				// The state is set before speedTest runs, so the speed test's callback finds
				// STATE_SPEE.
				world.setState(RubikWorld.STATE_SPEE);
				speedTest();
				break;
			case 4:
				world.setState(RubikWorld.STATE_HELD);
				break;
		}
	}
	
	/**
	 * Starts the score download and shows the Downloading dialog; downloadReady later switches to
	 * the score list.
	 */
	private void actionRecd()
	{
		RubikRecords.getInstance().downloadRecords();
		world.setState(RubikWorld.STATE_DOWN);
	}
	
	/**
	 * Fire in the score list only switches the cube size when a tab was pressed; TAB1 to TAB4 map
	 * to sizes 2 to 5.
	 */
	private void actionReco()
	{
		if (currentClick == CLICKED_TAB1)
			dialogCubesize = 2;
		
		if (currentClick == CLICKED_TAB2)
			dialogCubesize = 3;
		
		if (currentClick == CLICKED_TAB3)
			dialogCubesize = 4;
		
		if (currentClick == CLICKED_TAB4)
			dialogCubesize = 5;
	}
	
	/**
	 * Opens About, or resets the cube to solved and starts the tutorial script.
	 */
	private void actionHeld()
	{
		switch (heldMenuCurrent)
		{
			//Changing menus
			case 1:
				world.setState(RubikWorld.STATE_ABOU);
				break;
				
			case 2:	//Changing menus
				world.setState(RubikWorld.STATE_HELP);
				world.getCube().initializeVertexData();
				world.getCube().initializeNormals();
				movingTheCube();
				break;
		}
	}
	
	/**
	 * Fire in the level list. A pressed tab switches the cube size, a scroll release does nothing,
	 * and otherwise the selected row is played if it is unlocked. Row r on page p holds level
	 * p+r-1, and levels up to one past the last passed are playable, so the test is p+r <=
	 * passed+2. With passed 3 on page 0, rows 1 to 5 play, up to Level 4.
	 */
	private void actionComd()
	{
		int s, levelToPlay, numplay;
		
		if (currentClick == CLICKED_TAB1)
			dialogCubesize = 2;
		else if (currentClick == CLICKED_TAB2)
			dialogCubesize = 3;
		else if (currentClick == CLICKED_TAB3)
			dialogCubesize = 4;
		else if (currentClick == CLICKED_TAB4)
			dialogCubesize = 5;
		else if (currentClick != CLICKED_SCROLL)
		{
			s = dialogCubesize - 2;
			
			if (comdMenuScroll[s] + comdMenuCurrent[s] <= RubikRMS.getPassedlevel(dialogCubesize) + 2 &&
				comdMenuCurrent[s] > 0)
			{
				if (dialogCubesize != RubikRMS.getCubesize())
				{
					// If the world cannot switch to this size, nothing starts.
					if (!world.setCubesize(dialogCubesize))
					{
						currentClick = CLICKED_NONE;
						RubikWorld.setRepaint(true);
						return;
					}
					
					cubesize = dialogCubesize;
					dist = cubesize * RubikWorld.mCubeMinDist;
				}
				
				// levelToPlay 1 is the Training row, and any higher value n scrambles n-1 turns.
				// Page 6 with row 3 gives levelToPlay 9 and scrambleCube(8), which sets
				// challengeLevel to 8, matching the row's label.
				levelToPlay = comdMenuScroll[s] + comdMenuCurrent[s];
				
				numplay = RubikRMS.getNumPlayings();
				RubikRMS.setNumPlayings(numplay+1);
				
				if (levelToPlay == 1)
				{
					world.setState(RubikWorld.STATE_FREE);
					// Training keeps the cube as it is, so isSolved is read from the cube to grey
					// or enable Solve.
					isSolved = world.getCube().isSolved();
					
					if (RubikRMS.getRotMethod() == 2)
						world.initCamBack();
					
					world.flyBack(true);
				}
				else
				{
					world.setState(RubikWorld.STATE_SCRA);
					// The scramble must start from a solved cube.
					world.getCube().initializeVertexData();
					world.getCube().initializeNormals();
					scrambleCube(levelToPlay-1);
				}
			}
		}
		
		RubikWorld.setRepaint(true);
	}
	
	/**
	 * Starts the challenge: it clears the label so setTime can fill it, starts the timer at 0 and
	 * enters the timed state.
	 */
	private void actionRead()
	{
		setUpperLabel("");
		startTimer(0);
		world.setState(RubikWorld.STATE_COMP);
	}
	
	/**
	 * Opens the name box in submit mode and shows Submitting behind it.
	 */
	private void actionName()
	{
		changeName(true);
		world.setState(RubikWorld.STATE_SUBM);
	}
	
	/**
	 * A tie counts as no new record here: an old record of 523 and a run of 523 go to STATE_TIME.
	 */
	private void actionSolv()
	{
		int oldRec = RubikRMS.getRecord(RubikRMS.getCubesize(), challengeLevel);
		// A stored record of 0 means no record, and the new-record dialog follows.
		world.setState(oldRec <= runningTime && oldRec > 0 ? RubikWorld.STATE_TIME : RubikWorld.STATE_NEWR);
	}
	
	private void actionTime()
	{
		world.setState(RubikWorld.STATE_COMD);
	}
	
	private void actionFail()
	{
		world.setState(comeBackState);
	}
	
	/**
	 * Stores the new record locally, then submits it; a false result goes to the name prompt, as
	 * in leftSoftkey.
	 */
	private void actionNewr()
	{
		RubikRMS.setRecord(challengeLevel, runningTime);
		
		if (RubikRecords.getInstance().submitRecord(RubikRMS.getCubesize(), challengeLevel, runningTime))
			world.setState(RubikWorld.STATE_SUBM);
		else
			world.setState(RubikWorld.STATE_NAME);
	}
	
	/**
	 * Fire or middle soft key. Name entry serves both the name prompt and the name-taken dialog,
	 * and both network error dialogs return to comeBackState. Other states ignore the key but
	 * still repaint.
	 */
	public void fireKey(int state)
	{
		if (state == RubikWorld.STATE_MAIN) actionMain();										//Starting the selected option
		else if (state == RubikWorld.STATE_RECD) actionRecd();
		else if (state == RubikWorld.STATE_HELD)	actionHeld();
		else if (state == RubikWorld.STATE_COMD) actionComd();
		else if (state == RubikWorld.STATE_READ) actionRead();
		else if (state == RubikWorld.STATE_NAME || state == RubikWorld.STATE_EXIS) actionName();
		else if (state == RubikWorld.STATE_SOLV) actionSolv();
		else if (state == RubikWorld.STATE_TIME) actionTime();
		else if (state == RubikWorld.STATE_FAIL || state == RubikWorld.STATE_SECU) actionFail();
		else if (state == RubikWorld.STATE_NEWR) actionNewr();
		RubikWorld.setRepaint(true);
	}
	
	/**
	 * Sets the state that actionFail returns to after a network error.
	 */
	public void comeBackTo(int state)
	{
		comeBackState = state;
	}
	
	/**
	 * Exposes the main automat, which carries the scripts and their callbacks.
	 */
	public RubikAutomat getAuto()
	{
		return mAuto1;
	}
	
	/**
	 * Copies s into the label buffer and shows it whole. A string longer than 20 chars is ignored
	 * and the old label stays; an empty string shows nothing.
	 */
	public static void setUpperLabel(String s)
	{
		int len = s.length();
		if (len <= MAX_UPPER_LEN)
		{
			s.getChars(0, len, upperLabel, 0);
			upperLabelOffset = 0;
			upperLabelLength = len;
			RubikWorld.setRepaint(true);
		}
	}
	
	/**
	 * Formats a time in tenths of a second as five integer digits, a point, one decimal and " s",
	 * then hides up to four leading zeros by moving the offset, so at least "d.d s" stays. For
	 * 1234 the buffer holds "00123.4 s" and the shown part is "123.4 s"; 5 shows "0.5 s". Only the
	 * last six digits are kept.
	 */
	public static void setTime(long time)
	{
		int d0 = (int) time % 10;
		int d1 = (int) (time/10) % 10;
		int d2 = (int) (time/100) % 10;
		int d3 = (int) (time/1000) % 10;
		int d4 = (int) (time/10000) % 10;
		int d5 = (int) (time/100000) % 10;
		
		upperLabel[0] = convertInt(d5);
		upperLabel[1] = convertInt(d4);
		upperLabel[2] = convertInt(d3);
		upperLabel[3] = convertInt(d2);
		upperLabel[4] = convertInt(d1);
		upperLabel[5] = '.';
		upperLabel[6] = convertInt(d0);
		upperLabel[7] = ' ';
		upperLabel[8] = 's';
		
		upperLabelOffset = 0;
		upperLabelLength = 9;
		
		if (d5 == 0)
		{
			upperLabelOffset++;
			upperLabelLength--;
			
			if (d4 == 0)
			{
				upperLabelOffset++;
				upperLabelLength--;
				
				if (d3 == 0)
				{
					upperLabelOffset++;
					upperLabelLength--;
					
					if (d2 == 0)
					{
						upperLabelOffset++;
						upperLabelLength--;
					}
				}
			}
		}
		
		RubikWorld.setRepaint(true);
	}
	
	/**
	 * Writes "FPS: " and one to three digits of fps, so the length is 6 to 8; 57 shows "FPS: 57".
	 * Above 999 only the last three digits show. Unlike setTime, it requests no repaint.
	 */
	public static void setFPS(int fps)
	{
		upperLabel[0] = 'F';
		upperLabel[1] = 'P';
		upperLabel[2] = 'S';
		upperLabel[3] = ':';
		upperLabel[4] = ' ';
		
		if (fps>99)
		{
			upperLabel[5] = convertInt(fps/100 %10);
			upperLabel[6] = convertInt(fps/10 %10);
			upperLabel[7] = convertInt(fps %10);
			upperLabelLength = 8;
		}
		else if (fps>9)
		{
			upperLabel[5] = convertInt(fps/10);
			upperLabel[6] = convertInt(fps %10);
			upperLabelLength = 7;
		}
		else
		{
			upperLabel[5] = convertInt(fps);
			upperLabelLength = 6;
 		}
		
		upperLabelOffset = 0;
	}
	
	/**
	 * Maps 0 to 9 to their digit char and any other value to '?'.
	 */
	private static char convertInt(int i)
	{
		switch (i)
		{
			case 0: return '0';
			case 1: return '1';
			case 2: return '2';
			case 3: return '3';
			case 4: return '4';
			case 5: return '5';
			case 6: return '6';
			case 7: return '7';
			case 8: return '8';
			case 9: return '9';
		}
		
		return '?';
	}
	
	/**
	 * Fills four arrays with len random turns, each from one random int. The axis is num%3 and the
	 * turn amount is (num>>2)%14, mapped to -3, -2, -1, 1, 2, 3 with weights 1, 2, 4, 4, 2, 1 out
	 * of 14. The slice is 1 to cs from num>>6, and the speed is 10 to 19 from num%10. Later steps
	 * adjust the turns so three equal axes never follow each other.
	 */
	private void generateScramblingData(int[] vectors, int[] angles, int[] rowcols, int[] speeds, int len)
	{
		int i, num;
		boolean seenx, seeny, seenz;
		int cs = RubikRMS.getCubesize();
		
		for (i=0; i < len; i++)
		{
			num = rnd.nextInt();
			
			// Folds negative draws to positive before the remainders are taken.
			if (num < 0)
				num = -num;
			
			vectors[i] = num % 3;
			angles[i] = (num >> 2) % 14;
			rowcols[i] = (num >> 6) % cs + 1;
			speeds[i] = num % 10 + 10;
			
			switch (angles[i])
			{
				case 0: 
					angles[i] = -3;
					break;
				case 1:
				case 2:
					angles[i] = -2;
					break;
				case 3:
				case 4:
				case 5:
				case 6:
					angles[i] = -1;
					break;
				case 7:
				case 8:
				case 9:
				case 10:
					angles[i] = 1;
					break;
				case 11:
				case 12:
					angles[i] = 2;
					break;
				case 13:
					angles[i] = 3;
					break;
			}
			
			if (vectors[i] == 0)
				vectors[i] = 0;
			else if (vectors[i] == 1)
				vectors[i] = 1;
			else if (vectors[i] == 2)
				vectors[i] = 2;
			
			/*    
			 For example a sequence y y y is not optimal.
			 Things like that make cube solving more difficult.
			 */
			
			if (i > 0)
				if (vectors[i] == vectors[i-1])
					if (i > 1 && vectors[i] == vectors[i-2])
					{
						// Three equal
						if (vectors[i] == 0)
							vectors[i] = 1;
						else if (vectors[i] == 1)
							vectors[i] = 2;
						else if (vectors[i] == 2)
							vectors[i] = 0;
					}
					else
					{
						// Two equal
						if (rowcols[i] == rowcols[i-1])
						{
							// With two equal axes in a row, the slice moves on by one, wrapping cs
							// to 1, so the same slice is not turned twice. Three equal axes in a
							// row instead switch the third to the next axis.
							rowcols[i]++;
							if (rowcols[i] > cs)
								rowcols[i] = 1;
						}
						
						// Amounts that differ by a multiple of 4 are bumped by one, skipping 0 and
						// wrapping 4 to -3. For 2 after -2 the difference is 4, so 2 becomes 3; -1
						// after 3 becomes 1.
						if ((angles[i] - angles[i-1]) % 4 == 0)
						{
							angles[i]++;
							if (angles[i] == 0)
								angles[i] = 1;
							
							if (angles[i] == 4)
								angles[i] = -3;
						}
					}
		}
		
		// With more than three turns every axis must appear. A missing axis is forced onto the
		// first turn, and when two are missing the later check wins: z over y over x.
		if (len > 3)
		{
			seenx = false;
			seeny = false;
			seenz = false;
			
			for (i=0; i<len; i++)
			{
				if (vectors[i] == 0) seenx = true;
				if (vectors[i] == 1) seeny = true;
				if (vectors[i] == 2) seenz = true;
			}
			
			if (!seenx) vectors[0] = 0;
			if (!seeny) vectors[0] = 1;
			if (!seenz) vectors[0] = 2;
		}
		
	}
	
	/**
	 * Scrambles with times random turns while the camera roams. mAuto2 flies to a tilted view,
	 * then its callback 1 starts a random flight. mAuto1 runs the turns, sends callback 2 to stop
	 * further random flights, flies to the front view and sends callback 3, which callbackFunc
	 * turns into the Ready state. canRandom is reset first, because the previous scramble left it
	 * false.
	 */
	private void scrambleCube(int times)
	{
		int i;
		int[] vectors = new int[times];
		int[] angles = new int[times];
		int[] rowcols = new int[times];
		int[] speeds = new int[times];
		
		canRandom = true;
		generateScramblingData(vectors, angles, rowcols, speeds, times);
		
		tmpTran.setIdentity();
		tmpTran.postRotate(-30, 0, 1, 0);
		tmpTran.postRotate(30, 1, 0, 0);
		tmpTran.postRotate(180, 0, 0, 1);
		tmpTran.get(buf);
		
		mAuto2.assignFlyingTask(buf, RubikRMS.getCubesize() * 8.0F, 20, true);
		mAuto2.assignCallbackTask(this, 1); // Random flight while scrambling
		
		for (i=0; i<times; i++)
			mAuto1.assignRotationTask(vectors[i], angles[i],
									 rowcols[i], speeds[i], i == times-1);
		
		mAuto1.assignCallbackTask(this, 2); // Stop random flights
		
		tmpTran.setIdentity();
		tmpTran.postRotate(30, 0, 1, 0);
		tmpTran.postRotate(-30, 1, 0, 0);
		tmpTran.get(buf);
		
		mAuto1.assignFlyingTask(buf, RubikRMS.getCubesize() * RubikWorld.mCubeMaxDist, 20, true);
		mAuto1.assignCallbackTask(this, 3); // Show the ready dialog
		
		mAuto1.doWork();
		mAuto2.doWork();
		
		// The scramble length doubles as the level number for records.
		challengeLevel = times;
	}
	
	/**
	 * Called when the score download completes. It opens the score list on the stored cube size,
	 * with every size set back to Level 1.
	 */
	public void downloadReady()
	{
		int i;
		
		dialogCubesize = RubikRMS.getCubesize();
		
		for (i=0; i<MC; i++)
			recoMenuScroll[i] = 0;
		
		world.setState(RubikWorld.STATE_RECO);
		RubikWorld.setRepaint(true);
	}
	
	/**
	 * Ends a solved challenge. It stops the timer and keeps its time, then clears timer, so
	 * stopTimer returns -2 afterwards. It queues opposite spins of the first and last slice on
	 * axis 1, a flight to the identity pose, and callback 0, which callbackFunc handles when the
	 * world is in STATE_SOLV.
	 */
	public void winningSequence()
	{
		runningTime = timer.stop();
		timer = null;
		
		tmpTran.setIdentity();
		tmpTran.get(buf);
		
		mAuto1.assignRotationTask(1, 4, 1, 25, false);
		mAuto1.assignRotationTask(1, -4, RubikRMS.getCubesize(), 25, false);
		
		mAuto1.assignFlyingTask(buf, RubikRMS.getCubesize() * RubikWorld.mCubeMinDist, 10, true);
		mAuto1.assignCallbackTask(this, 0); // Finish
		mAuto1.doWork();
	}
	
	/**
	 * Returns the timer's stop value, or -2 when no timer is set.
	 */
	public int stopTimer()
	{
		return timer == null ? -2 : timer.stop();
	}
	
	/**
	 * Uses the shared RubikTimer instance, started at the given time.
	 */
	public void startTimer(int time)
	{
		timer = RubikTimer.getInstance();
		timer.start(time);
	}
	
	/**
	 * Runs a fixed turn sequence while mAuto2 flies at random. Callback 0 in STATE_SPEE ends it and
	 * shows the result.
	 */
	private void speedTest()
	{
		int size = RubikRMS.getCubesize();
		
		// FPS tracking starts here and is stopped by callbackFunc or by the right soft key.
		world.setFPSTracking(true);
		
		tmpTran.setIdentity();
		tmpTran.postRotate(145, 1, 0, 0);
		tmpTran.postRotate(145, 0, 1, 0);
		tmpTran.get(buf);
		
		mAuto2.assignFlyingTask(buf, size * 8.0F, 15, true);
		// After the flight, mAuto2 holds a random task; callbackFunc aborts mAuto2 when mAuto1's
		// turns end.
		mAuto2.assignRandomTask();
		
		mAuto1.assignRotationTask(1, 5, 1, 15, false);
		mAuto1.assignRotationTask(1, -10, 3, 20, false);
		mAuto1.assignRotationTask(1, 3, 2, 10, false);
		// Turns on slice 3 and on the last slice are added only for cubes larger than 2.
		if (size > 2) mAuto1.assignRotationTask(0, 3, 3, 15, false);
		mAuto1.assignRotationTask(1, -3, 2, 15, false);
		if (size > 2) mAuto1.assignRotationTask(1, 4, size, 10, false);
		mAuto1.assignRotationTask(1, 2, 1, 15, true);
		
		mAuto1.assignCallbackTask(this, 0); // Stop speedtest
		
		mAuto1.doWork();
		mAuto2.doWork();
	}
	
	/**
	 * Writes a pair of keypad keys in one row at index, from the middle column to a side key; type
	 * 1 gives 5 then 6. The key codes differ by 1, which getRotationString names a Rotation.
	 */
	private void generateHorzSingle(int index, long seed)
	{
		int type = (int) (seed % 6);
		
		switch (type)
		{
			case 0:
				buttonSeq[index+0] = Canvas.KEY_NUM2;
				buttonSeq[index+1] = Canvas.KEY_NUM3;
				break;
				
			case 1:
				buttonSeq[index+0] = Canvas.KEY_NUM5;
				buttonSeq[index+1] = Canvas.KEY_NUM6;
				break;
				
			case 2:
				buttonSeq[index+0] = Canvas.KEY_NUM8;
				buttonSeq[index+1] = Canvas.KEY_NUM9;
				break;
				
			case 3:
				buttonSeq[index+0] = Canvas.KEY_NUM2;
				buttonSeq[index+1] = Canvas.KEY_NUM1;
				break;
				
			case 4:
				buttonSeq[index+0] = Canvas.KEY_NUM5;
				buttonSeq[index+1] = Canvas.KEY_NUM4;
				break;
				
			case 5:
				buttonSeq[index+0] = Canvas.KEY_NUM8;
				buttonSeq[index+1] = Canvas.KEY_NUM7;
				break;
		}
	}
	
	/**
	 * Writes a pair spanning a whole keypad row, from one outer key to the other; type 2 gives 4
	 * then 6. The codes differ by 2, which is a Double Rotation.
	 */
	private void generateHorzDouble(int index, long seed)
	{
		int type = (int) (seed % 6);
		
		switch (type)
		{
			case 0:
				buttonSeq[index+0] = Canvas.KEY_NUM1;
				buttonSeq[index+1] = Canvas.KEY_NUM3;
				break;
				
			case 1:
				buttonSeq[index+0] = Canvas.KEY_NUM3;
				buttonSeq[index+1] = Canvas.KEY_NUM1;
				break;
				
			case 2:
				buttonSeq[index+0] = Canvas.KEY_NUM4;
				buttonSeq[index+1] = Canvas.KEY_NUM6;
				break;
				
			case 3:
				buttonSeq[index+0] = Canvas.KEY_NUM6;
				buttonSeq[index+1] = Canvas.KEY_NUM4;
				break;
				
			case 4:
				buttonSeq[index+0] = Canvas.KEY_NUM7;
				buttonSeq[index+1] = Canvas.KEY_NUM9;
				break;
				
			case 5:
				buttonSeq[index+0] = Canvas.KEY_NUM9;
				buttonSeq[index+1] = Canvas.KEY_NUM7;
				break;
		}
	}
	
	/**
	 * Writes a pair in one keypad column, from the middle row to the top or bottom; type 1 gives 5
	 * then 8. The codes differ by 3.
	 */
	private void generateVertSingle(int index, long seed)
	{
		int type = (int) (seed % 6);
		
		switch (type)
		{
			case 0:
				buttonSeq[index+0] = Canvas.KEY_NUM4;
				buttonSeq[index+1] = Canvas.KEY_NUM7;
				break;
				
			case 1:
				buttonSeq[index+0] = Canvas.KEY_NUM5;
				buttonSeq[index+1] = Canvas.KEY_NUM8;
				break;
				
			case 2:
				buttonSeq[index+0] = Canvas.KEY_NUM6;
				buttonSeq[index+1] = Canvas.KEY_NUM9;
				break;
				
			case 3:
				buttonSeq[index+0] = Canvas.KEY_NUM4;
				buttonSeq[index+1] = Canvas.KEY_NUM1;
				break;
				
			case 4:
				buttonSeq[index+0] = Canvas.KEY_NUM5;
				buttonSeq[index+1] = Canvas.KEY_NUM2;
				break;
				
			case 5:
				buttonSeq[index+0] = Canvas.KEY_NUM6;
				buttonSeq[index+1] = Canvas.KEY_NUM3;
				break;
		}
	}
	
	/**
	 * Writes a pair spanning a whole keypad column; type 0 gives 1 then 7. The codes differ by 6,
	 * which is a Double Rotation.
	 */
	private void generateVertDouble(int index, long seed)
	{
		int type = (int) (seed % 6);
		
		switch (type)
		{
			case 0:
				buttonSeq[index+0] = Canvas.KEY_NUM1;
				buttonSeq[index+1] = Canvas.KEY_NUM7;
				break;
				
			case 1:
				buttonSeq[index+0] = Canvas.KEY_NUM2;
				buttonSeq[index+1] = Canvas.KEY_NUM8;
				break;
				
			case 2:
				buttonSeq[index+0] = Canvas.KEY_NUM3;
				buttonSeq[index+1] = Canvas.KEY_NUM9;
				break;
				
			case 3:
				buttonSeq[index+0] = Canvas.KEY_NUM7;
				buttonSeq[index+1] = Canvas.KEY_NUM1;
				break;
				
			case 4:
				buttonSeq[index+0] = Canvas.KEY_NUM8;
				buttonSeq[index+1] = Canvas.KEY_NUM2;
				break;
				
			case 5:
				buttonSeq[index+0] = Canvas.KEY_NUM9;
				buttonSeq[index+1] = Canvas.KEY_NUM3;
				break;
		}
	}
	
	/**
	 * Picks the tutorial moves from the clock. Bit 0 sets the directions: 0 makes moves one and
	 * three horizontal and move two vertical, and 1 does the reverse. (seed>>1)%3 picks which of
	 * the three moves is a double, and each move's pair comes from the seed shifted by 3, 6 or 9
	 * bits. A 2 cube gets a fixed pair of single moves: 1 then 2, and 5 then 2.
	 */
	private void generateButtonSequence()
	{
		long randomSeed = System.currentTimeMillis();
		
		if (RubikRMS.getCubesize() > 2)
		{
			int seq = (int) (randomSeed % 2);
			int dou = (int) ((randomSeed >> 1) % 3);
			boolean horz1 = seq == 0;
			boolean horz2 = seq == 1;
			boolean horz3 = seq == 0;
			boolean dou1 = dou == 0;
			boolean dou2 = dou == 1;
			boolean dou3 = dou == 2;
			
			if (dou1 && horz1)
				generateHorzDouble(0, randomSeed >> 3); // FIRST input
			else if (!dou1 && horz1)
				generateHorzSingle(0, randomSeed >> 3); // FIRST input
			else if (dou1 && !horz1)
				generateVertDouble(0, randomSeed >> 3); // FIRST input
			else
				generateVertSingle(0, randomSeed >> 3); // FIRST input
			
			if (dou2 && horz2)
				generateHorzDouble(2, randomSeed >> 6); // SECOND input
			else if (!dou2 && horz2)
				generateHorzSingle(2, randomSeed >> 6); // SECOND input
			else if (dou2 && !horz2)
				generateVertDouble(2, randomSeed >> 6); // SECOND input
			else
				generateVertSingle(2, randomSeed >> 6); // SECOND input
			
			if (dou3 && horz3)
				generateHorzDouble(4, randomSeed >> 9); // THIRD input
			else if (!dou3 && horz3)
				generateHorzSingle(4, randomSeed >> 9); // THIRD input
			else if (dou3 && !horz3)
				generateVertDouble(4, randomSeed >> 9); // THIRD input
			else
				generateVertSingle(4, randomSeed >> 9); // THIRD input
		}
		else
		{
			// Do not generate random sequence, use a fixed one
			buttonSeq[0] = Canvas.KEY_NUM1;
			buttonSeq[1] = Canvas.KEY_NUM2;
			
			buttonSeq[2] = Canvas.KEY_NUM5;
			buttonSeq[3] = Canvas.KEY_NUM2;
		}
	}
	
	/**
	 * Names a move from the key code difference. A difference of 2 or 6, either way, is a Double
	 * Rotation, 1 or 3 is a Rotation, and anything else gets no text. Keypad codes are
	 * consecutive, so 1 then 3 gives -2.
	 */
	private String getRotationString(int diff)
	{
		if (diff ==  2 || diff == -2 || diff ==  6 || diff == -6)
			return "Double Rotation";
		else if (diff ==  1 || diff == -1 || diff ==  3 || diff == -3)
			return "Rotation";
		else
			return "";
	}
	
	/**
	 * Returns the digit text of a keypad code, or "FIRE" for any other code.
	 */
	private String buttonName(int button)
	{
		switch (button)
		{
			case Canvas.KEY_NUM1:
				return "1";
			case Canvas.KEY_NUM2:
				return "2";
			case Canvas.KEY_NUM3:
				return "3";
			case Canvas.KEY_NUM4:
				return "4";
			case Canvas.KEY_NUM5:
				return "5";
			case Canvas.KEY_NUM6:
				return "6";
			case Canvas.KEY_NUM7:
				return "7";
			case Canvas.KEY_NUM8:
				return "8";
			case Canvas.KEY_NUM9:
				return "9";
			default:
				return "FIRE";
		}
	}
	
	/**
	 * Queues the undo of a shown move. Horizontal moves (difference 1 or 2) and vertical ones (3
	 * or 6) each get their own tilted camera view; any other difference queues nothing. The keys
	 * are shown and turned in reverse order, from but2 to but1. On cubes larger than 2, a single
	 * move's keys first shift by the difference: 5 then 6 (diff -1) becomes 4 and 5, replayed as 5
	 * then 4.
	 */
	private void solveRotation(int but1, int but2)
	{
		int diff = but1 - but2;
		
		tmpTran.setIdentity();
		
		if (diff ==  2 || diff == -2)
			tmpTran.postRotate(70, 0, 3, 1);
		else if (diff ==  1 || diff == -1)
			tmpTran.postRotate(70, 0, 3, 1);
		else if (diff ==  3 || diff == -3)
			tmpTran.postRotate(-70, 3, -1, 0);
		else if (diff ==  6 || diff == -6)
			tmpTran.postRotate(-70, 3, -1, 0);
		else
			return;
		
		if (RubikRMS.getCubesize() > 2)
			if (diff ==  1 || diff == -1 || diff ==  3 || diff == -3)
			{
				but1 += diff;
				but2 += diff;
			}
		
		tmpTran.get(buf);
		mAuto1.assignFlyingTask(buf, RubikRMS.getCubesize() * RubikWorld.mCubeMaxDist, 12, true);
		mAuto1.assignDigitTask(but2);
		mAuto1.assignWaitTask(1200);
		mAuto1.assignDigitTask(but1);
		mAuto1.assignWaitTask(800);
		mAuto1.assignDigitTask(0);
		mAuto1.assignWaitTask(400);
		mAuto1.assignRotationDigitTask(but2, but1, 15, true);
	}
	
	/**
	 * Queues the demonstration of one move. A "Pressing" label and a digit overlay appear for each
	 * key, with pauses adding up to 5.1 seconds. Then the rotation name shows while the cube turns
	 * from but1 to but2 at speed 10, and the label is cleared.
	 */
	private void showRotation(int but1, int but2)
	{
		mAuto1.assignLabelTask(new StringBuffer("Pressing '").append(buttonName(but1)).append("'").toString());
		mAuto1.assignWaitTask(800);
		mAuto1.assignDigitTask(but1);
		mAuto1.assignWaitTask(1000);
		mAuto1.assignLabelTask("");
		mAuto1.assignWaitTask(500);
		mAuto1.assignLabelTask(new StringBuffer("Pressing '").append(buttonName(but2)).append("'").toString());
		mAuto1.assignWaitTask(800);
		mAuto1.assignDigitTask(but2);
		mAuto1.assignWaitTask(1000);
		mAuto1.assignLabelTask("");
		mAuto1.assignWaitTask(1000);
		mAuto1.assignDigitTask(0);
		mAuto1.assignLabelTask(getRotationString(but1 - but2));
		mAuto1.assignRotationDigitTask(but1, but2, 10, true);
		mAuto1.assignLabelTask("");
	}
	
	/**
	 * Builds and starts the tutorial script on mAuto1. It demonstrates two moves, or three on
	 * cubes larger than 2, then undoes them with the last shown move first. Callback 0 at the end
	 * lets callbackFunc return to the help menu.
	 */
	private void movingTheCube()
	{	
		generateButtonSequence();
		
		setUpperLabel("Moving the Cube");
		
		tmpTran.setIdentity();
		tmpTran.postRotate(-25, 1, -1, 1);
		tmpTran.get(buf);
		mAuto1.assignFlyingTask(buf, RubikRMS.getCubesize() * RubikWorld.mCubeMaxDist, 10, true);
		
		showRotation(buttonSeq[0], buttonSeq[1]);
		mAuto1.assignWaitTask(1000);
		showRotation(buttonSeq[2], buttonSeq[3]);
		mAuto1.assignWaitTask(1000);
		
		if (RubikRMS.getCubesize() > 2)
		{
			showRotation(buttonSeq[4], buttonSeq[5]);
			mAuto1.assignWaitTask(1000);
		}
		
		mAuto1.assignLabelTask("Solving");
		
		if (RubikRMS.getCubesize() > 2)
			solveRotation(buttonSeq[4], buttonSeq[5]);
		
		solveRotation(buttonSeq[2], buttonSeq[3]);
		solveRotation(buttonSeq[0], buttonSeq[1]);
		
		mAuto1.assignWaitTask(1000);
		mAuto1.assignDigitTask(0);
		mAuto1.assignCallbackTask(this, 0);
		
		mAuto1.doWork();
	}
	
	/**
	 * Callbacks are handled by the current world state and not by who sent them. Only the scramble
	 * state looks at the signal number.
	 */
	public void callbackFunc(int sig)
	{
		// Signals that arrive in a state not listed here are ignored.
		switch (world.getState())
		{
			case RubikWorld.STATE_HELP:
				// Tutorial finished: back to the help menu and the home view.
				world.setState(RubikWorld.STATE_HELD);
				world.flyTo(pos, dist, 10, true);
				break;
			
			case RubikWorld.STATE_SCRA:
				// Signal 1 starts a random flight only until signal 2 has arrived.
				if (sig == 1 && canRandom)
					world.flyRandom(10);
				
				if (sig == 2)
					canRandom = false;
				
				// Signal 3 ends the scramble. It stops the camera work, enters Ready and resets
				// the rotation state to the front.
				if (sig == 3)
				{
					mAuto2.abortWork();
					world.getFly().abortFlying();
					world.setState(RubikWorld.STATE_READ);
					world.setRotState(RubikWorld.FRONT_0);
					RubikWorld.setRepaint(true);
				}
				break;
				
			// Speed test finished: shows the result dialog and flies home.
			case RubikWorld.STATE_SPEE:
				mAuto2.abortWork();
				world.setFPSTracking(false);
				world.setState(RubikWorld.STATE_SPEF);
				world.flyTo(pos, dist, 10, true);
				RubikWorld.setRepaint(true);
				break;
			
			case RubikWorld.STATE_SOLV:
			{
				// A stored record of 0 counts as no record, so the first solve of a level always
				// goes to the new-record dialog.
				int oldRec = RubikRMS.getRecord(RubikRMS.getCubesize(), challengeLevel);
				// Only a strictly slower run goes to STATE_TIME, so a tie here opens the
				// new-record dialog: an old record of 523 and a run of 523 give STATE_NEWR.
				world.setState(oldRec < runningTime && oldRec > 0 ? RubikWorld.STATE_TIME : RubikWorld.STATE_NEWR);
				RubikWorld.setRepaint(true);
				break;
			}
		}
	}
	
	/**
	 * Moves the selection up in the main, help, level and score lists, wrapping at the ends.
	 */
	public void upKey(int state)
	{
		int index;
		int s;
		
		if (state == RubikWorld.STATE_MAIN)
		{
			index = RubikRMS.getMenuindex();
			// Entry 1 wraps to entry 4.
			if (--index<1)
				index = MAX_MAIN;
			RubikRMS.setMenuindex(index);
		}
		else if (state == RubikWorld.STATE_HELD)
		{
			heldMenuCurrent--;
			if (heldMenuCurrent < 1)
				heldMenuCurrent = MAX_HELD;
		}
		else if (state == RubikWorld.STATE_COMD)
		{
			s = dialogCubesize-2;
			
			// An out-of-range selection, such as row 0 after a scrollbar drag, resets to the
			// Training row on page 0.
			if (comdMenuCurrent[s] < 1 || comdMenuCurrent[s] > MAX_COMD || comdMenuScroll[s] < 0 || comdMenuScroll[s] > COMD_CONST)
			{
				comdMenuCurrent[s] = 1;
				comdMenuScroll[s] = 0;
			}
			else
			{
				if (comdMenuCurrent[s] > 1)
				{
					comdMenuCurrent[s]--;
				}
				else
				{
					// From the top row, the page moves up one level instead of the row. Above page
					// 0 it wraps to page 13, row 6, which is Level 18.
					comdMenuScroll[s]--;
					
					if (comdMenuScroll[s] < 0)
					{
						comdMenuCurrent[s] = MAX_COMD;
						comdMenuScroll[s] = COMD_CONST;
					}
				}
			}
		}
		else if (state == RubikWorld.STATE_RECO)
		{
			s = dialogCubesize-2;
			recoMenuScroll[s]--;
			// Wraps from Level 1 to the 18th level.
			if (recoMenuScroll[s] < 0)
				recoMenuScroll[s] = 17;
		}
	}
	
	/**
	 * Moves the selection down, mirroring upKey, with the same reset of out-of-range level list
	 * selections.
	 */
	public void downKey(int state)
	{
		int index;
		int s;
		
		if (state == RubikWorld.STATE_MAIN)
		{
			index = RubikRMS.getMenuindex();
			if (++index>MAX_MAIN)
				index = 1;
			RubikRMS.setMenuindex(index);
		}
		else if (state == RubikWorld.STATE_HELD)
		{
			heldMenuCurrent++;
			if (heldMenuCurrent > MAX_HELD)
				heldMenuCurrent = 1;
		}
		else if (state == RubikWorld.STATE_COMD)
		{
			s = dialogCubesize-2;
			
			if (comdMenuCurrent[s] < 1 || comdMenuCurrent[s] > MAX_COMD || comdMenuScroll[s] < 0 || comdMenuScroll[s] > COMD_CONST)
			{
				comdMenuCurrent[s] = 1;
				comdMenuScroll[s] = 0;
			}
			else
			{
				if (comdMenuCurrent[s] < MAX_COMD)
				{
					comdMenuCurrent[s]++;
				}
				else
				{
					// From the bottom row, the page moves down one level. Past page 13 it wraps to
					// page 0, row 1, the Training row.
					comdMenuScroll[s]++;
					
					if (comdMenuScroll[s] > COMD_CONST)
					{
						comdMenuCurrent[s] = 1;
						comdMenuScroll[s] = 0;
					}
				}
			}
		}
		else if (state == RubikWorld.STATE_RECO)
		{
			s = dialogCubesize-2;
			recoMenuScroll[s]++;
			// Wraps from the last level back to Level 1.
			if (recoMenuScroll[s] >= RubikRMS.MAX_LEVELS)
				recoMenuScroll[s] = 0;
		}
	}
	
	/**
	 * Switches the focused cube size in the level and score lists, wrapping from 2 to
	 * RubikRMS.MAX_CUBE.
	 */
	public void leftKey(int state)
	{
		if (state == RubikWorld.STATE_RECO || state == RubikWorld.STATE_COMD)
		{
			dialogCubesize--;
			if (dialogCubesize < 2)
				dialogCubesize = RubikRMS.MAX_CUBE;
		}
	}
	
	/**
	 * Switches the focused cube size up, wrapping from RubikRMS.MAX_CUBE to 2.
	 */
	public void rightKey(int state)
	{
		if (state == RubikWorld.STATE_RECO || state == RubikWorld.STATE_COMD)
		{
			dialogCubesize++;
			if (dialogCubesize > RubikRMS.MAX_CUBE)
				dialogCubesize = 2;
		}
	}
	
	/**
	 * Draws the top pane: a blue band, a 10 pixel edge strip from dialog.png rotated 180 degrees
	 * (transform 3) along its bottom, the state title and the debug text. The strip's source
	 * starts 10 pixels into the image to skip the corner, so the image must be at least
	 * scrWidth+10 wide.
	 */
	private void renderUpperPane(int state, int hei)
	{
		graphics.setColor(0x417AA2);
		// Skips the fill when its height would not be positive.
		if (mPaneHeight + hei > 9)
			graphics.fillRect(0, 0, scrWidth, mPaneHeight-9 + hei);
		graphics.drawRegion(mDialog, 0+10, 0, scrWidth, 10, 3, 0, mPaneHeight + hei, Graphics.BOTTOM | Graphics.LEFT);
		graphics.setColor(0);
		graphics.setFont(largeFont);
		drawUpperLabel(state, hei);
		graphics.drawString(debug, 5, hei, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws the bottom pane the same way, with the strip unrotated along its top. It then repaints
	 * the pressed soft key third in red with the pressed-image strip.
	 */
	private void renderLowerPane(int state, int hei)
	{
		graphics.setColor(0x417AA2);
		if (mPaneHeight + hei > 8)
			graphics.fillRect(0, scrHeight - mPaneHeight + 8 - hei, scrWidth, mPaneHeight-7 + hei);
		graphics.drawRegion(mDialog, 0+10, 0, scrWidth, 10, 0, 0, scrHeight - mPaneHeight - 2 - hei, Graphics.TOP | Graphics.LEFT);
		
		if (softkeyState == SOFT_LEF)
		{
			graphics.setColor(0xFF0000);
			graphics.fillRect(0, scrHeight - mPaneHeight + 8 - hei, scrWidth/MC, mPaneHeight-7 + hei);
			graphics.drawRegion(mDialogClicked, 0+10, 0, scrWidth/MC, 10, 0, 0, scrHeight - mPaneHeight - 2 - hei, Graphics.TOP | Graphics.LEFT);
		}
		else if (softkeyState == SOFT_MID)
		{
			graphics.setColor(0xFF0000);
			graphics.fillRect(scrWidth/MC, scrHeight - mPaneHeight + 8 - hei, scrWidth/MC, mPaneHeight-7 + hei);
			graphics.drawRegion(mDialogClicked, 0+10, 0, scrWidth/MC, 10, 0, scrWidth/MC, scrHeight - mPaneHeight - 2 - hei, Graphics.TOP | Graphics.LEFT);
		}
		else if (softkeyState == SOFT_RIG)
		{
			graphics.setColor(0xFF0000);
			graphics.fillRect(2*scrWidth/MC, scrHeight - mPaneHeight + 8 - hei, scrWidth/MC, mPaneHeight-7 + hei);
			graphics.drawRegion(mDialogClicked, 0+10, 0, scrWidth/MC, 10, 0, 2*scrWidth/MC, scrHeight - mPaneHeight - 2 - hei, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Draws the middle caption in the centre and the right and left captions in their corners. The
	 * middle caption is left out when either soft key caption sits at the top right. The left key
	 * has a caption only in training and in the level list.
	 */
	private void renderSoftkeyCaptions(int state, int hei)
	{
		graphics.setColor(0);
		
		if (leftSoftCorner != NE_CORNER && rightSoftCorner != NE_CORNER)
		{
			graphics.setFont(largeFont);
			graphics.drawString(getStateMiddle(state), scrWidth / 2, scrHeight - 2 - hei, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		graphics.setFont(mediumFont);
		
		if (rightSoftCorner == SE_CORNER)
			graphics.drawString(getStateRight(state), scrWidth - 5, scrHeight - 2 - hei, Graphics.BOTTOM | Graphics.RIGHT);
		else if (rightSoftCorner == SW_CORNER)
			graphics.drawString(getStateRight(state), 5, scrHeight - 2 - hei, Graphics.BOTTOM | Graphics.LEFT);
		else if (rightSoftCorner == NE_CORNER)
			graphics.drawString(getStateRight(state), scrWidth - 5, hei, Graphics.TOP | Graphics.RIGHT);
		
		if (state == RubikWorld.STATE_FREE)
		{
			// A solved cube greys Solve, matching leftSoftkey doing nothing in that case.
			if (isSolved)
				graphics.setColor(0x666666);
			
			if (leftSoftCorner == SE_CORNER)
				graphics.drawString("Solve", scrWidth - 5, scrHeight - 2 - hei, Graphics.BOTTOM | Graphics.RIGHT);
			else if (leftSoftCorner == SW_CORNER)
				graphics.drawString("Solve", 5, scrHeight - 2 - hei, Graphics.BOTTOM | Graphics.LEFT);
			else if (leftSoftCorner == NE_CORNER)
				graphics.drawString("Solve", scrWidth - 5, hei, Graphics.TOP | Graphics.RIGHT);
		}
		
		if (state == RubikWorld.STATE_COMD)
		{
			int level = comdMenuScroll[dialogCubesize-2] + comdMenuCurrent[dialogCubesize-2] - 1;
			
			// The "Submit" caption shows only when leftSoftkey would act in the level list.
			if (level > 0 && level <= RubikRMS.getPassedlevel(dialogCubesize) && !RubikRMS.isSubmitted(dialogCubesize, level))
			{
				if (leftSoftCorner == SE_CORNER)
					graphics.drawString("Submit", scrWidth - 5, scrHeight - 2 - hei, Graphics.BOTTOM | Graphics.RIGHT);
				else if (leftSoftCorner == SW_CORNER)
					graphics.drawString("Submit", 5, scrHeight - 2 - hei, Graphics.BOTTOM | Graphics.LEFT);
				else if (leftSoftCorner == NE_CORNER)
					graphics.drawString("Submit", scrWidth - 5, hei, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}
	
	/**
	 * Draws the state's dialog first and the panes and captions after it, so the panes are drawn
	 * over the dialog.
	 */
	public void render(int state)
	{
		// During STATE_INIT both panes slide in by the world's init fraction.
		int h = state == RubikWorld.STATE_INIT ? (int) (mPaneHeight * world.getInitFraction()) : 0;
		
		switch (state)
		{
			case RubikWorld.STATE_MAIN:
				renderMain();
				break;
			case RubikWorld.STATE_SPEF:
				renderSEnd();
				break;
			case RubikWorld.STATE_ABOU:
				renderAbout();
				break;
			case RubikWorld.STATE_HELD:
				renderHeld();
				break;
			case RubikWorld.STATE_COMD:
				renderComd();
				break;
			case RubikWorld.STATE_TIME:
				renderTime();
				break;
			case RubikWorld.STATE_NEWR:
				renderNewR();
				break;
			case RubikWorld.STATE_RECD:
				renderRecd();
				break;
			case RubikWorld.STATE_RECO:
				renderReco();
				break;
			case RubikWorld.STATE_NAME:
				renderName();
				break;
			case RubikWorld.STATE_FAIL:
				renderFail();
				break;
			case RubikWorld.STATE_DOWN:
				renderDown();
				break;
			case RubikWorld.STATE_SUBM:
				renderSubm();
				break;
			case RubikWorld.STATE_EXIS:
				renderExis();
				break;
			case RubikWorld.STATE_SECU:
				renderSecu();
				break;
		}
		
		renderUpperPane(state, h);
		renderLowerPane(state, h);
		renderSoftkeyCaptions(state, h);
	}
	
	/**
	 * Draws one tab from 10 pixel edge strips: the top unrotated, and the sides rotated 90 and 270
	 * degrees (transforms 5 and 6). It then fills the inside. A pressed tab without focus uses the
	 * pressed image and red. The focused tab adds concave corners where it meets the body, except
	 * at the dialog's outer edges, and its fill reaches below the strip into the body.
	 */
	private void drawTab(int x1, int x2, int y, boolean left, boolean right, boolean focused, boolean clicked)
	{
		if (clicked && !focused)
		{
			graphics.drawRegion(mDialogClicked, 0, 0, x2 - x1 - 9, 10, 0, x1, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawRegion(mDialogClicked, 0, 0, mTabH+(right ? 9 : 2), 10, 5, x2 - 10, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawRegion(mDialogClicked, 0+10, 0, mTabH+(left  ? 0 : -7), 10, 6, x1, y + 9, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xFF0000);
		}
		else
		{
			graphics.drawRegion(mDialog, 0, 0, x2 - x1 - 9, 10, 0, x1, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawRegion(mDialog, 0, 0, mTabH+(right ? 9 : 2), 10, 5, x2 - 10, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawRegion(mDialog, 0+10, 0, mTabH+(left  ? 0 : -7), 10, 6, x1, y + 9, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0x417AA2);
		}
		
		if (focused)
		{
			if (!left)
				graphics.drawRegion(mDialogConcave, 0, 0, 20, 20, 0, x1 - 11, y + mTabH - 11, Graphics.TOP | Graphics.LEFT);
			
			if (!right)
				graphics.drawRegion(mDialogConcave, 0, 0, 20, 20, 5, x2 - 9, y + mTabH - 11, Graphics.TOP | Graphics.LEFT);
		}
		
		graphics.fillRect(x1 + 8, y + 8, x2 - x1 - 16, mTabH + 10);
	}
	
	/**
	 * Draws the unfocused tabs, then the body, then the focused tab on top, so it overlaps the
	 * body's top edge. Tab i is len = width/tabs pixels wide, with a one pixel gap between tabs.
	 * The size labels are fixed as 2x2x2 to 4x4x4, centred at x1 + (2i-3)*len/2, the centres of
	 * the first three tabs; len 58 puts 2x2x2 at x1+29.
	 */
	private void drawTabbedDialog(int x1, int y1, int x2, int y2, int tabs, int focus, int click)
	{
		int i;
		int len = (x2-x1)/tabs;
		
		for (i = 0; i < tabs; i++)
		{
			if (i != focus)
				drawTab(x1 + i*len + (i>0 ? 1 : 0),
						i<tabs-1 ? x1 + (i+1)*len - 1 : x2,
						y1, i == 0, i == tabs-1, false, i == click-1);
		}
		
		drawDialog(x1, y1+mTabH, x2, y2, false);
		
		drawTab(x1 + focus*len + (focus>0 ? 1 : 0),
				focus<tabs-1 ? x1 + (focus+1)*len - 1 : x2,
				y1, focus == 0, focus == tabs-1, true, false);
		
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		int hei = (mTabH-mFontH)/2;
		
		for (i=2; i<=4; i++)
			graphics.drawString(new StringBuffer().append(i).append("x").append(i).append("x").append(i).toString(), x1 + (2*i - 3)*len/2, y1+hei, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Draws a dialog box from four 10 pixel edge strips of one image: the top unrotated, and the
	 * bottom, right and left rotated 180, 90 and 270 degrees. It then fills the inside, 8 pixels
	 * in. clicked selects the pressed image and a red fill.
	 */
	private void drawDialog(int x1, int y1, int x2, int y2, boolean clicked)
	{
		if (!clicked)
		{
			graphics.drawRegion(mDialog, 0, 0, x2 - x1 - 9, 10, 0, x1, y1, Graphics.TOP | Graphics.LEFT); // Up
			graphics.drawRegion(mDialog, 0, 0, x2 - x1 - 9, 10, 3, x1 + 9, y2 - 10,  Graphics.TOP | Graphics.LEFT); // Down
			graphics.drawRegion(mDialog, 0, 0, y2 - y1 - 9, 10, 5, x2 - 10, y1,  Graphics.TOP | Graphics.LEFT); // Right
			graphics.drawRegion(mDialog, 0, 0, y2 - y1 - 9, 10, 6, x1, y1 + 9,  Graphics.TOP | Graphics.LEFT); // Left
			graphics.setColor(0x417AA2);
		}
		else
		{
			graphics.drawRegion(mDialogClicked, 0, 0, x2 - x1 - 9, 10, 0, x1, y1, Graphics.TOP | Graphics.LEFT); // Up
			graphics.drawRegion(mDialogClicked, 0, 0, x2 - x1 - 9, 10, 3, x1 + 9, y2 - 10,  Graphics.TOP | Graphics.LEFT); // Down
			graphics.drawRegion(mDialogClicked, 0, 0, y2 - y1 - 9, 10, 5, x2 - 10, y1,  Graphics.TOP | Graphics.LEFT); // Right
			graphics.drawRegion(mDialogClicked, 0, 0, y2 - y1 - 9, 10, 6, x1, y1 + 9,  Graphics.TOP | Graphics.LEFT); // Left
			graphics.setColor(0xFF0000);
		}
		
		graphics.fillRect(x1 + 8, y1 + 8, x2 - x1 - 16, y2 - y1 - 16);
	}
	
	/**
	 * Maps a touch y to a level list page from 0 to 13, so the thumb's centre follows the finger.
	 * The track is six rows long, the thumb is 6*(track+5)/13 long, and the travel is the track
	 * minus the thumb minus 10. With mFontH 16 the track is 126, the thumb 60 and the travel 56.
	 * On a 320 high screen, y 160 is 28 into the travel, giving page 28*13/56 = 6.
	 */
	private void scrollComd(int y)
	{
		int len1 = 6 * (mFontH+5);
		int len2 = 6 * (len1+5) / COMD_CONST;
		int max = len1 - len2 - 10;
		
		y -= scrHeight/2 - 3 * (mFontH+5) + 5 + len2/2;
		
		if (y < 0) y = 0;
		if (y > max) y = max;
		
		comdMenuScroll[dialogCubesize-2] = y * COMD_CONST / max;
	}
	
	/**
	 * Maps a touch y to a zero-based score list level. The travel is four and a half rows minus
	 * 10, and y is clamped to max-1, so the result stays below RubikRMS.MAX_LEVELS. With mFontH 16
	 * on a 320 high screen, the travel is 84 pixels and starts at y 124.
	 */
	private void scrollReco(int y)
	{
		int h = mFontH+5;
		int max = 9*h/2 - 10;
		
		y -= 2 + (scrHeight+mFontH+4)/2 - 3*h + 3*h/4;
		
		if (y < 0) y = 0;
		if (y >= max) y = max-1;
		
		recoMenuScroll[dialogCubesize-2] = y * RubikRMS.MAX_LEVELS / max;
	}
	
	/**
	 * Shows the version and vendor from the application descriptor, above the icon.
	 */
	private void renderAbout()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		
		graphics.drawString(new StringBuffer().append("Rubik v. ").append(midlet.getAppProperty("MIDlet-Version")).toString(), scrWidth / 2, scrHeight / 2 - 3 * mFontH, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("(c) 2012", scrWidth / 2, scrHeight / 2 - 2 * mFontH, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(midlet.getAppProperty("MIDlet-Vendor"), scrWidth / 2, scrHeight / 2 - mFontH, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(mIcon, scrWidth / 2, scrHeight / 2 + mFontH/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderSubm()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString("Submitting...", scrWidth / 2, scrHeight / 2 - mFontH/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderDown()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString("Downloading...", scrWidth / 2, scrHeight / 2 - mFontH/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderSecu()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString("Transfer failed", scrWidth / 2, scrHeight / 2 - 3*mFontH/2, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("No permission", scrWidth / 2, scrHeight / 2 - mFontH/2, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("to use network", scrWidth / 2, scrHeight / 2 + mFontH/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderFail()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString("Transfer failed", scrWidth / 2, scrHeight / 2 - mFontH/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderExis()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString(new StringBuffer("'").append(name).append("' is").toString(), scrWidth / 2, scrHeight / 2 - 3*mFontH/2, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("already taken.", scrWidth / 2, scrHeight / 2 - mFontH/2, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("Choose another", scrWidth / 2, scrHeight / 2 + mFontH/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderName()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString("First you have", scrWidth / 2, scrHeight / 2 - mFontH, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("to set your name", scrWidth / 2, scrHeight / 2, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderNewR()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString("New record", scrWidth / 2, scrHeight / 2 - 2*mFontH, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("Submit it online?", scrWidth / 2, scrHeight / 2 + 2*mFontH, Graphics.BOTTOM | Graphics.HCENTER);
		
		// runningTime is in tenths of a second, so 1234 prints as 123.4 sec.
		int sec = runningTime/10, dec = runningTime%10;
		graphics.setFont(largeBoldFont);
		graphics.drawString(new StringBuffer().append(sec).append(".").append(dec).append(" sec").toString(), scrWidth / 2, scrHeight / 2 - lFontH/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderTime()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString("Time taken", scrWidth / 2, scrHeight / 2 - 3*mFontH/2, Graphics.TOP | Graphics.HCENTER);
		int sec = runningTime/10, dec = runningTime%10;
		graphics.setFont(largeBoldFont);
		graphics.drawString(new StringBuffer().append(sec).append(".").append(dec).append(" sec").toString(), scrWidth / 2, scrHeight / 2, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Draws the level list for the focused cube size: six rows from the page offset, Training at
	 * offset 0, stored times for passed levels, and a scrollbar.
	 */
	private void renderComd()
	{
		int s = dialogCubesize - 2;
		int h = mFontH + 5;
		int i, item, scrollLen, scrollPos, record;
		
		drawTabbedDialog((scrWidth-dialogX)/2, (scrHeight-dialogY1-mTabH)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY1+mTabH)/2, MC, s, currentClick);
		
		if (comdMenuCurrent[s] > 0 && comdMenuCurrent[s] <= MAX_COMD)
		{
			graphics.setColor(0xFF0000);
			// The highlight bar for row r sits at (scrHeight+mTabH)/2 + (r-4)h + 1.5, lined up
			// with that row's text at (r-4)h + 2.
			graphics.fillRect(scrWidth/2 - dialogX/2 + dialogM - 15, 4 + (scrHeight-5+mTabH)/2 + (2*comdMenuCurrent[s]-8)*h/2, dialogX-2*dialogM+18-dialogS, h-4);
		}
		
		graphics.setFont(mediumFont);
		int passed = RubikRMS.getPassedlevel(dialogCubesize);
		
		// Rows stop at RubikRMS.MAX_LEVELS, even partway through a page.
		for (i=0; i<MAX_COMD && i+comdMenuScroll[s]<=RubikRMS.MAX_LEVELS; i++)
		{
			item = i + comdMenuScroll[s];
			
			// Playable levels, up to one past the last passed, are black, and locked ones are
			// grey.
			graphics.setColor(item <= passed+1 ? 0 : 0x555555);
			
			graphics.drawString(i+comdMenuScroll[s] > 0 ? new StringBuffer().append("Level ").append(item).toString() : "Training",
								scrWidth/2 - dialogX/2 + dialogM - 10, (scrHeight + mTabH)/2 + (i - 3)*h + 2, Graphics.TOP | Graphics.LEFT);
			
			if (item <= passed)
			{
				record = RubikRMS.getRecord(dialogCubesize, item);
				
				if (record > 0)
				{
					// Submitted times are black and unsubmitted ones grey.
					graphics.setColor(RubikRMS.isSubmitted(dialogCubesize, item) ? 0 : 0x555555);
					
					// Times below 10000 tenths keep a decimal: 523 prints as 52.3 s, while 12345
					// prints as 1234 s.
					if (record < 10000)
						graphics.drawString(new StringBuffer().append(record/10).append(".").append(record%10) .append(" s").toString(),
										scrWidth/2 + dialogX/2 - dialogM - dialogS, (scrHeight + mTabH)/2 + (i - 3)*h + 2, Graphics.TOP | Graphics.RIGHT);
					else
						graphics.drawString(new StringBuffer().append(record/10).append(" s").toString(),
										scrWidth/2 + dialogX/2 - dialogM - dialogS, (scrHeight + mTabH)/2 + (i - 3)*h + 2, Graphics.TOP | Graphics.RIGHT);
				}
			}
		}
		
		// The thumb length and position use the same 13-step scale as scrollComd.
		scrollLen = 6 * (6*h + 5) / COMD_CONST;
		scrollPos = comdMenuScroll[s] * (6*h - 10 - scrollLen) / COMD_CONST;
		drawScrollbarV((scrWidth + dialogX)/2 - (dialogM + dialogS)/2, (scrHeight + mTabH)/2 - MC*h, 6*h, scrollLen, scrollPos, currentClick == CLICKED_SCROLL);
	}
	
	/**
	 * Draws a vertical scrollbar centred on x, with a track len1 long and a thumb len2 long at
	 * pos. The images load on first use; if loading fails, it is tried again on each call while
	 * scrollBar is null. The thumb is kept at least 20 long and inside the track, and the last 10
	 * pixels of each part are an end cap flipped top to bottom (transform 1).
	 */
	private void drawScrollbarV(int x, int y, int len1, int len2, int pos, boolean clicked)
	{
		if (scrollBar == null)
		{
			try
			{
				scrollBar = Image.createImage("/scrollbar.png");
				scrollUnc = Image.createImage("/scroll_unclicked.png");
				scrollCli = Image.createImage("/scroll_clicked.png");
			} catch (Exception e)
			{
			}
		}
		
		if (len2 < 20)
			len2 = 20;
		
		if (len2 > len1 - 10)
			len2 = len1 - 10;
		
		if (pos < 0)
			pos = 0;
		
		if (pos + len2 > len1 - 10)
			pos = len1 - len2 - 10;
		
		graphics.drawRegion(scrollBar, 0, 0, 16, len1-10, 0, x, y, Graphics.TOP | Graphics.HCENTER);
		graphics.drawRegion(scrollBar, 0, 0, 16, 10, 1, x, y + len1-10, Graphics.TOP | Graphics.HCENTER);
		graphics.drawRegion(clicked ? scrollCli : scrollUnc, 0, 0, 32, len2-10, 0, x, y + 5 + pos, Graphics.TOP | Graphics.HCENTER);
		graphics.drawRegion(clicked ? scrollCli : scrollUnc, 0, 0, 32, 10, 1, x, y + 5 + pos + len2-10, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Draws a red bar at scrHeight/2 plus h half-lines. renderHeld passes 4*entry-7, so entry 1
	 * gets -1.5 lines and entry 2 gets +0.5, the tops of their texts.
	 */
	private void drawHighlight(int h)
	{
		graphics.setColor(0xFF0000);
		graphics.fillRect(scrWidth/2 - dialogX/2 + dialogM - 1, scrHeight/2 + h*mFontH/2, dialogX-2*dialogM + 2, mFontH);
	}
	
	private void renderMain()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		// Highlight offset in quarter lines: entries 1 to 4 give -11, -5, 1 and 7, the tops of the
		// four entry texts.
		int h = 6*RubikRMS.getMenuindex() - 17;
		
		graphics.setColor(0xFF0000);
		graphics.fillRect(scrWidth/2 - dialogX/2 + dialogM - 1, scrHeight/2 + h*mFontH/4, dialogX-2*dialogM + 2, mFontH);
		
		graphics.setColor(0);
		graphics.setFont(mediumFont);
	
		graphics.drawString("Play", scrWidth / 2, scrHeight / 2 - 11*mFontH/4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("High Scores", scrWidth / 2, scrHeight / 2 - 5*mFontH/4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("Speedtest", scrWidth / 2, scrHeight / 2 + 1*mFontH/4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("Help", scrWidth / 2, scrHeight / 2 + 7*mFontH/4, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderSEnd()
	{
		final int SPEED_1 = 20;
		final int SPEED_2 = 15;
		final int SPEED_3 = 10;
		float average = world.getAverageFPS();
		
		// Cuts the average to one decimal: 17.86 becomes 17.8.
		average = (int) (average * 10) / 10f;
		
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString("Average FPS:", scrWidth / 2, scrHeight / 2 - 3*mFontH, Graphics.TOP | Graphics.HCENTER);
		
		// The thresholds are strict, so exactly 20 FPS rates as Enough.
		if (average > SPEED_1)
			verdict = "Kickass phone!";
		else if (average > SPEED_2)
			verdict = "Enough";
		else if (average > SPEED_3)
			verdict = "Upgrade";
		else
			verdict = "Hopeless";
		
		graphics.drawString(verdict, scrWidth / 2, scrHeight / 2 + mFontH, Graphics.TOP | Graphics.HCENTER);
		
			
		if (average <= SPEED_1 && average > SPEED_2)
			graphics.drawString("for Rubik", scrWidth / 2, scrHeight / 2 + 2*mFontH, Graphics.TOP | Graphics.HCENTER);
			
		if (average <= SPEED_2 && average > SPEED_3)
			graphics.drawString("graphics card", scrWidth / 2, scrHeight / 2 + 2*mFontH, Graphics.TOP | Graphics.HCENTER);
	
		graphics.setFont(largeBoldFont);
		
		graphics.drawString(new StringBuffer().append(average).toString(), scrWidth / 2, scrHeight / 2 - mFontH, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void renderRecd()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString("Download high", scrWidth / 2, scrHeight / 2 - 3*mFontH/2, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("scores from the", scrWidth / 2, scrHeight / 2 - mFontH/2, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("internet?", scrWidth / 2, scrHeight / 2 + mFontH/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Draws the score list: the level header, up to six rows of flag, name and time from
	 * RubikRecords, the player's own row in red, and a scrollbar.
	 */
	private void renderReco()
	{
		int s = dialogCubesize - 2;
		int h = mFontH + 5;
		int i, hei, step, time, scrollLen, scrollPos;
		boolean someone, you;
		String country, player, timeText;
		int shownLength;
		
		drawTabbedDialog((scrWidth-dialogX)/2, (scrHeight-dialogY1-mTabH)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY1+mTabH)/2, MC, s, currentClick);
		
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString(new StringBuffer().append("Level ").append(recoMenuScroll[s]+1).toString(), scrWidth/2, (scrHeight - dialogY1 + mTabH)/2, Graphics.TOP | Graphics.HCENTER);
		
		someone = false;
		you = false;
		RubikRecords rcd = RubikRecords.getInstance();
		
		// A negative time ends the list early. step is set in the loop header even when no row is
		// drawn, so the empty-list message below can use it.
		for (i=0, hei = (scrHeight - dialogY1 + mTabH)/2 + mFontH + 2, step = (dialogY-h)/6;
				i<6 && (time = rcd.getTime(s, recoMenuScroll[s], i))>=0;
				i++, hei += step)
		{
			someone = true;
			country = rcd.getCountry(s, recoMenuScroll[s], i);
			player = rcd.getName(s, recoMenuScroll[s], i);
			timeText = new StringBuffer().append(time/10).append(".").append(time%10).append(" s").toString();
			// A row whose name equals the stored verified name is the player's own.
			you = player.equals(RubikRMS.getVeri());
			
			if (you)
				graphics.setColor(0xFF0000);

			try
			{
				// Flags load from /flags/<country>.png on every frame; a missing flag skips only
				// the image.
				mFlags[i] = Image.createImage(new StringBuffer().append("/flags/").append(country).append(".png").toString());
				graphics.drawImage(mFlags[i], scrWidth/2 - dialogX/2 + dialogM - 12, hei + mFontH/2 - 5, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e)
			{
			}
			
			// Fits the name into the space left of the time; a result of 0 hides the name.
			shownLength = cutString(player, timeText, mediumFont, dialogX - 2*dialogM - dialogS - 6);
			
			if (shownLength > 0)
				graphics.drawString(shownLength < player.length() ? player.substring(0, shownLength) : player,
									scrWidth/2 - dialogX/2 + dialogM + 6, hei, Graphics.TOP | Graphics.LEFT);
			
			graphics.drawString(timeText, scrWidth/2 + dialogX/2 - dialogM - dialogS, hei, Graphics.TOP | Graphics.RIGHT);
			
			if (you)
				graphics.setColor(0);
		}
		
		if (!someone)
		{
			hei = (scrHeight - dialogY1 + mTabH)/2 + mFontH + 2*step;
			graphics.drawString("Nobody solved", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("this level yet", scrWidth / 2, hei + step, Graphics.TOP | Graphics.HCENTER);
		}
		
		scrollLen = 3 * h/2;
		// The thumb has a fixed length and moves over 17 steps.
		scrollPos = recoMenuScroll[s] * (6*h - 10 - scrollLen) / 17;
		drawScrollbarV((scrWidth+dialogX)/2 - (dialogM + dialogS)/2, (scrHeight + mTabH)/2 - MC*h, 6*h, scrollLen, scrollPos, currentClick == CLICKED_SCROLL);
	}
	
	/**
	 * Returns how many leading chars of s1 fit, so that their width plus the width of s2 stays
	 * below maxlen-1, dropping one char at a time. It returns the full length when the text
	 * already fits, and 0 when nothing fits.
	 */
	private int cutString(String s1, String s2, Font font, int maxlen)
	{
		int len1 = font.stringWidth(s1);
		int len2 = font.stringWidth(s2);
		int length = s1.length();
		
		if (len1 + len2 >= maxlen - 1) // Cut the first string
		{
			while (len1 + len2 >= maxlen - 1 && length > 0)
			{
				length--;
				len1 = font.stringWidth(s1.substring(0, length));
			}
		}
		
		return length;
	}
	
	private void renderHeld()
	{
		drawDialog((scrWidth-dialogX)/2, (scrHeight-dialogY)/2, (scrWidth+dialogX)/2, (scrHeight+dialogY)/2, false);
		drawHighlight(4*heldMenuCurrent - 7);
		
		graphics.setColor(0);
		graphics.setFont(mediumFont);
		graphics.drawString("About the Game", scrWidth / 2, scrHeight / 2 - 3*mFontH/2, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("Moving the Cube", scrWidth / 2, scrHeight / 2 + mFontH/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Opens a text box for the player name, at most 10 chars, prefilled with the current name. On
	 * Ok the text is trimmed and spaces become underscores; an empty result keeps the box open.
	 * Otherwise the world screen returns, and in submit mode the name is stored and the focused
	 * cube size, challenge level and time are submitted.
	 */
	private void changeName(boolean s)
	{
		final Rubik r = midlet;
		// Final copies for the anonymous listener, which can read only final locals.
		final boolean submit = s;
		final TextBox t = new TextBox("Set your name", name, 10, 0);
		Command c = new Command("Ok", Command.OK, 0);
		t.addCommand(c);
		t.setCommandListener(new CommandListener()
			{
				public void commandAction(Command c, Displayable s)
				{
					// Return to the game
					name = t.getString().trim().replace(' ', '_');
					
					if (name != null && name.length() > 0)
					{
						r.goToWorld();
						RubikWorld.setRepaint(true);
						
						if (submit)
						{
							RubikRMS.setName(name);
							RubikRecords.getInstance().submitRecord(dialogCubesize, challengeLevel, runningTime);
						}
					}
				}
			});
		midlet.setScreen(t);
	}
	
	private void drawUpperLabel(int state, int hei)
	{
		// States not listed here draw no title.
		switch (state)
		{
			case RubikWorld.STATE_MAIN:
			case RubikWorld.STATE_INIT:
				graphics.drawString("Rubik's Cube", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Shows the dynamic label (time, FPS, tutorial text)
			case RubikWorld.STATE_HELP:
			case RubikWorld.STATE_COMP:
			case RubikWorld.STATE_SPEE:
				graphics.drawChars(upperLabel, upperLabelOffset, upperLabelLength, scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Training
			case RubikWorld.STATE_FREE:
				graphics.drawString("Training", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Scrambling
			case RubikWorld.STATE_SCRA:
				graphics.drawString("Scrambling", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Finished
			case RubikWorld.STATE_SPEF:
				graphics.drawString("Finished", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// About info
			case RubikWorld.STATE_ABOU:
				graphics.drawString("About", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Help menu
			case RubikWorld.STATE_HELD:
				graphics.drawString("Help Menu", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Choose Level
			case RubikWorld.STATE_COMD:
				graphics.drawString("Choose Level", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Ready?
			case RubikWorld.STATE_READ:
				graphics.drawString("Ready?", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Solved!
			case RubikWorld.STATE_SOLV:
			case RubikWorld.STATE_TIME:
			case RubikWorld.STATE_NEWR:
				graphics.drawString("Solved!", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Internet scores
			case RubikWorld.STATE_RECD:
			case RubikWorld.STATE_RECO:
				graphics.drawString("High Scores", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			
			// First you have to set your name
			case RubikWorld.STATE_NAME:
				graphics.drawString("Set your name", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Network errors
			case RubikWorld.STATE_FAIL:
			case RubikWorld.STATE_SECU:
				graphics.drawString("Error", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Downloading screen
			case RubikWorld.STATE_DOWN:
				graphics.drawString("Downloading", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Submitting screen
			case RubikWorld.STATE_SUBM:
				graphics.drawString("Submitting", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
			// Name already taken
			case RubikWorld.STATE_EXIS:
				graphics.drawString("Name taken", scrWidth / 2, hei, Graphics.TOP | Graphics.HCENTER);
				break;
		}
	}
	
	private String getStateMiddle(int state)
	{
		switch (state)
		{
			case RubikWorld.STATE_MAIN:
			case RubikWorld.STATE_HELD:
				return "Enter";
			
			case RubikWorld.STATE_FREE:
			case RubikWorld.STATE_COMP:
				return "Digits";
			
			case RubikWorld.STATE_COMD:
				int index = comdMenuScroll[dialogCubesize-2] + comdMenuCurrent[dialogCubesize-2];
				// Play shows under the same unlock rule that actionComd uses: scroll plus row at
				// most passed plus 2.
				if (index <= RubikRMS.getPassedlevel(dialogCubesize) + 2)
					return "Play";
				break;
			
			case RubikWorld.STATE_READ:
				return "Start";
			
			case RubikWorld.STATE_SOLV:
			case RubikWorld.STATE_TIME:
			case RubikWorld.STATE_NAME:
			case RubikWorld.STATE_FAIL:
			case RubikWorld.STATE_EXIS:
			case RubikWorld.STATE_SECU:
				return "Ok";
				
			case RubikWorld.STATE_NEWR:
			case RubikWorld.STATE_RECD:
				return "Yes";
		}
		return "";
	}
	
	/**
	 * Right soft key caption for each state; states not listed show none.
	 */
	private String getStateRight(int state)
	{
		switch (state)
		{
			case RubikWorld.STATE_MAIN:
				return "Exit";
				
			case RubikWorld.STATE_NEWR:
			case RubikWorld.STATE_RECD:
				return "No";
				
			case RubikWorld.STATE_DOWN:
			case RubikWorld.STATE_SUBM:
				return "Abort";
				
			case RubikWorld.STATE_HELP:
			case RubikWorld.STATE_FREE:
			case RubikWorld.STATE_COMP:
			case RubikWorld.STATE_SCRA:
			case RubikWorld.STATE_SPEE:
			case RubikWorld.STATE_SPEF:
			case RubikWorld.STATE_ABOU:
			case RubikWorld.STATE_HELD:
			case RubikWorld.STATE_COMD:
			case RubikWorld.STATE_READ:
			case RubikWorld.STATE_TIME:
			case RubikWorld.STATE_RECO:
				return "Back";
		}
		
		return "";
	}
	
	/**
	 * Guesses the handset family. It checks the platform property text first, then probes vendor
	 * classes with Class.forName, then reads the names of three soft key codes, and finally runs
	 * more class probes. The first match wins, and PLATFORM_NOT_DEF is the fallback. Each probe
	 * catches Throwable, so a missing property or class moves on to the next check.
	 */
	private int getPlatform()
	{
		// Platform id
		String currentPlatform;
		
		try
		{
			currentPlatform = System.getProperty("microedition.platform");
			
			if (currentPlatform.indexOf("Nokia") != -1)
			{
				return RubikMenu.PLATFORM_NOKIA;
			}
			else if (currentPlatform.indexOf("SonyEricsson") != -1)
			{
				return RubikMenu.PLATFORM_SE;
			}
		} catch (Throwable t)
		{
		}
		
		// Samsung
		try
		{
			Class.forName("com.samsung.util.Vibration");
			return RubikMenu.PLATFORM_SAMSUNG;
		} catch (Throwable t)
		{
		}
		
		// Motorola
		try
		{
			Class.forName("com.motorola.multimedia.Vibrator");
			return RubikMenu.PLATFORM_MOTOROLA;
		} catch (Throwable t)
		{
		}
		
		// Motorola
		try
		{
			Class.forName("com.motorola.graphics.j3d.Effect3D");
			return RubikMenu.PLATFORM_MOTOROLA;
		} catch (Throwable t)
		{
		}
		
		// Motorola
		try
		{
			Class.forName("com.motorola.multimedia.Lighting");
			return RubikMenu.PLATFORM_MOTOROLA;
		} catch (Throwable t)
		{
		}
		
		// Motorola
		try
		{
			Class.forName("com.motorola.multimedia.FunLight");
			return RubikMenu.PLATFORM_MOTOROLA;
		} catch (Throwable t)
		{
		}
		
		String leftMoto = "";
		String leftMoto1 = "";
		String leftMoto2 = "";
		
		try
		{
			// A key name must contain SOFT and either 1 or LEFT. The next code is tried only when
			// reading this key name throws, not when the name fails to match.
			leftMoto = world.getKeyName(SOFT_KEY_LEFT_MOTOROLA).toUpperCase();
			if (leftMoto.indexOf("SOFT") >= 0)
				if (leftMoto.indexOf("1") >= 0 || leftMoto.indexOf("LEFT") >= 0)
					return RubikMenu.PLATFORM_MOTOROLA;
		} catch (Throwable t)
		{
			
			try
			{
				leftMoto1 = world.getKeyName(SOFT_KEY_LEFT_MOTOROLA1).toUpperCase();
				if (leftMoto1.indexOf("SOFT") >= 0)
					if (leftMoto1.indexOf("1") >= 0 || leftMoto1.indexOf("LEFT") >= 0)
						return RubikMenu.PLATFORM_MOTOROLA;
			} catch (Throwable t1)
			{
				try
				{
					leftMoto2 = world.getKeyName(SOFT_KEY_LEFT_MOTOROLA2).toUpperCase();
					if (leftMoto2.indexOf("SOFT") >= 0)
						if (leftMoto2.indexOf("1") >= 0 || leftMoto2.indexOf("LEFT") >= 0)
							return RubikMenu.PLATFORM_MOTOROLA;
				} catch (Throwable t2)
				{
				}
			}
		}
		
		// Siemens
		try
		{
			Class.forName("com.siemens.mp.io.File");
			return RubikMenu.PLATFORM_SIEMENS;
		} catch (Throwable t)
		{
		}
		
		// LG
		try
		{
			Class.forName("mmpp.media.MediaPlayer");
			return RubikMenu.PLATFORM_LG;
		} catch (Throwable t)
		{
		}
		
		// LG
		try
		{
			Class.forName("mmpp.phone.Phone");
			return RubikMenu.PLATFORM_LG;
		} catch (Throwable t)
		{
		}
		
		// LG
		try
		{
			Class.forName("mmpp.lang.MathFP");
			return RubikMenu.PLATFORM_LG;
		} catch (Throwable t)
		{
		}
		
		// LG
		try
		{
			Class.forName("mmpp.media.BackLight");
			return RubikMenu.PLATFORM_LG;
		} catch (Throwable t)
		{
		}
		
		return RubikMenu.PLATFORM_NOT_DEF;
	}
	
	/**
	 * Returns the left soft key code for platformName. Some families return a constant, and the
	 * others check key names, which must contain SOFT and either 1 or LEFT. Unknown handsets scan
	 * codes -125 to 125, skipping 0, and take the first match. No match gives -6, as does a
	 * Throwable that reaches the outer catch.
	 */
	private int getLeftSoftkeyCode()
	{
		int keyCode = 0;
		
		try
		{
			String s;
			
			switch (platformName)
			{
				case PLATFORM_MOTOROLA:
					String leftSoftMoto = "";
					String leftSoftMoto1 = "";
					String leftSoftMoto2 = "";
					
					// Each name read is guarded on its own, so one failing code does not stop the
					// others; they are checked in the order -21, -10, -20.
					try
					{
						leftSoftMoto = world.getKeyName(SOFT_KEY_LEFT_MOTOROLA).toUpperCase();
					} catch (Exception e)
					{
					}
					try
					{
						leftSoftMoto1 = world.getKeyName(SOFT_KEY_LEFT_MOTOROLA1).toUpperCase();
					} catch (Exception e)
					{
					}
					try
					{
						leftSoftMoto2 = world.getKeyName(SOFT_KEY_LEFT_MOTOROLA2).toUpperCase();
					} catch (Exception e)
					{
					}
					
					if (leftSoftMoto.indexOf("SOFT") >= 0)
						if (leftSoftMoto.indexOf("1") >= 0 || leftSoftMoto.indexOf("LEFT") >= 0)
							return SOFT_KEY_LEFT_MOTOROLA;
					
					if (leftSoftMoto1.indexOf("SOFT") >= 0)
						if (leftSoftMoto1.indexOf("1") >= 0 || leftSoftMoto1.indexOf("LEFT") >= 0)
							return SOFT_KEY_LEFT_MOTOROLA1;
					
					if (leftSoftMoto2.indexOf("SOFT") >= 0)
						if (leftSoftMoto2.indexOf("1") >= 0 || leftSoftMoto2.indexOf("LEFT") >= 0)
							return SOFT_KEY_LEFT_MOTOROLA2;
					
					break;
					
				case PLATFORM_NOKIA:
					return SOFT_KEY_LEFT_NOKIA;
					
				case PLATFORM_SAMSUNG:
					return SOFT_KEY_LEFT_SAMSUNG;
					
				case PLATFORM_SIEMENS:
					String leftKeySiemensName = world.getKeyName(SOFT_KEY_LEFT_SIEMENS).toUpperCase();
					
					if (leftKeySiemensName.indexOf("SOFT") >= 0)
					{
						if (leftKeySiemensName.indexOf("1") >= 0)
							return SOFT_KEY_LEFT_SIEMENS;
						if (leftKeySiemensName.indexOf("LEFT") >= 0)
							return SOFT_KEY_LEFT_SIEMENS;
					}
					
					break;
					
				case PLATFORM_SE:
					return SOFT_KEY_LEFT_SE;
					
				case PLATFORM_NOT_DEF:
					for (int i = -125; i <= 125; i++)
					{
						if (i == 0)
							i++;
						
						s = world.getKeyName(i).toUpperCase();
						
						if (s.indexOf("SOFT") >= 0)
						{
							if (s.indexOf("1") >= 0)
							{
								keyCode = i;
								// This break leaves the scan loop, not the switch.
								break;
							}
							if (s.indexOf("LEFT") >= 0)
							{
								keyCode = i;
								break;
							}
						}
					}
					break;
			}
			
			if (keyCode != 0)
				return keyCode;
			else
				return SOFT_KEY_LEFT_SE;
				
		} catch (Throwable iaEx)
		{
			return SOFT_KEY_LEFT_SE;
		}
	}
	
	/**
	 * Same scheme for the right soft key: names must contain SOFT plus 2, 4 or RIGHT, depending on
	 * the branch. A Throwable that reaches the outer catch gives -7.
	 */
	private int getRightSoftkeyCode()
	{
		int keyCode = 0;
		
		try
		{
			String s;
			String rightSoftMoto;
			
			switch (platformName)
			{
				case PLATFORM_MOTOROLA:
					rightSoftMoto = "";
					String rightSoftMoto1 = "";
					
					try
					{
						rightSoftMoto = world.getKeyName(SOFT_KEY_RIGHT_MOTOROLA).toUpperCase();
					} catch (Exception e)
					{
					}
					try
					{
						rightSoftMoto1 = world.getKeyName(SOFT_KEY_RIGHT_MOTOROLA1).toUpperCase();
					} catch (Exception e)
					{
					}
					
					if (rightSoftMoto.indexOf("SOFT") >= 0)
						if (rightSoftMoto.indexOf("2") >= 0 || rightSoftMoto.indexOf("RIGHT") >= 0)
							return SOFT_KEY_RIGHT_MOTOROLA;
					
					if (rightSoftMoto1.indexOf("SOFT") >= 0)
						if (rightSoftMoto1.indexOf("2") >= 0 || rightSoftMoto1.indexOf("RIGHT") >= 0)
							return SOFT_KEY_RIGHT_MOTOROLA1;
					
					break;
					
				case PLATFORM_NOKIA:
					return SOFT_KEY_RIGHT_NOKIA;
					
				case PLATFORM_SAMSUNG:
					return SOFT_KEY_RIGHT_SAMSUNG;
					
				case PLATFORM_SIEMENS:
					rightSoftMoto = world.getKeyName(SOFT_KEY_RIGHT_SIEMENS).toUpperCase();
					
					if (rightSoftMoto.indexOf("SOFT") >= 0)
					{
						if (rightSoftMoto.indexOf("4") >= 0)
							return SOFT_KEY_RIGHT_SIEMENS;
						if (rightSoftMoto.indexOf("RIGHT") >= 0)
							return SOFT_KEY_RIGHT_SIEMENS;
					}
					
					break;
					
				case PLATFORM_SE:
					return SOFT_KEY_RIGHT_SE;
					
				case PLATFORM_NOT_DEF:
					for (int i = -125; i <= 125; i++)
					{
						if (i == 0)
							i++;
						
						s = world.getKeyName(i).toUpperCase();
						
						if (s.indexOf("SOFT") >= 0)
						{
							if (s.indexOf("2") >= 0)
							{
								keyCode = i;
								break;
							}
							
							if (s.indexOf("4") >= 0)
							{
								keyCode = i;
								break;
							}
							
							if (s.indexOf("RIGHT") >= 0)
							{
								keyCode = i;
								break;
							}
						}
					}
					break;
			}
			
			// Unmatched platforms report no right soft key
			return keyCode;
				
		} catch (Throwable iaEx)
		{
			return SOFT_KEY_RIGHT_SE;
		}
	}
}
