/*
 * Runs a five-reel slot game on a full-screen canvas. paint reads the key state, advances the
 * frame timers and then calls the draw method chosen by screenId. Each draw method both renders
 * and decides which screen comes next, usually by calling changeScreen. changeScreen frees the
 * resources of the screen being left, prepares the next one and restarts timers 0 and 1, so every
 * screen measures its own time from zero. A background thread started for screen 2 loads the
 * assets and sets assetsLoaded only once every field is built. Key callbacks only record input for
 * paint to act on, and coins, bet choices and settings persist in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable, LayoutConstants
{
	/**
	 * Quarter-period samples read in loadAssets; waveSample and waveSampleMirror extend them to a
	 * full period of four times the length by mirroring and sign changes.
	 */
	private static int[] waveTable;

	/**
	 * Divisor read after the table that turns samples into pixels, as in radius = sample * 30 /
	 * waveScale in the pendulum round; it is also the factor by which targetPosition is stored.
	 */
	private static int waveScale;

	/**
	 * Settling offsets added to a stopped reel's position, indexed by reelTimers as it counts down
	 * from 5, so the reel shows 3, 0, -1, -2, -1 and then 0 pixels of overshoot.
	 */
	private static final int[] bounceOffsets = {0, -1, -2, -1, 0, 3};

	/**
	 * Vertical bob of the ball or a hit target, read from the last index down to 0 while jumpIndex
	 * is positive.
	 */
	private static final int[] jumpOffsets = {0, 1, 1, 2, 3, 2};

	/**
	 * Larger hop read at -jumpIndex while jumpIndex is negative; it is entered at -7 after a
	 * special drop is caught and counted back up to 0.
	 */
	private static final int[] jumpSequence = {0, 1, 2, 4, 6, 7, 5, 3};

	/**
	 * Target layouts for the pendulum round as x, y pairs; startTargetRound picks one row at
	 * random and raises every y by 10 pixels.
	 */
	private static int[][] pegPositions = {{90, 166, 144, 190, 32, 190, 144, 142, 32, 142}, {90, 162, 144, 142, 32, 142, 126, 190, 54, 190, 90, 120}, {111, 190, 67, 190, 111, 120, 67, 120, 139, 155, 37, 155}, {22, 155, 66, 120, 66, 155, 110, 155, 110, 190, 154, 155}, {34, 188, 44, 143, 90, 190, 90, 120, 134, 165, 139, 125}, {30, 190, 148, 190, 112, 120, 66, 120, 48, 155, 130, 155, 92, 180}};

	/**
	 * Sparkle paths for drawScrollPath. The first triple is base x, base y and the step at which
	 * the base sparkle starts. Every later triple is an x offset, a y offset and the step on which
	 * that point flashes.
	 */
	private static final int[][] scrollPaths = {{34, 41, 3, -13, 0, 1, -7, -10, 2, 7, -7, 3, 6, 2, 4, -7, -10, 5, 6, 2, 7, 7, -7, 8, -7, -10, 9, -13, 0, 10}, {126, 38, -1, 0, 0, 3, -12, -3, 4, 6, 4, 5, -16, 6, 6, -5, -10, 7, -7, -7, 11, 5, -1, 12, -6, 6, 13, -16, -6, 14, -5, -13, 15}};

	/**
	 * In-between frame count for blendPalettes, so frame arrays hold blendSteps + 2 entries and
	 * triangleWave(t, blendSteps + 1) reaches all of them; light mode sets it to 0.
	 */
	private static int blendSteps = 2;

	/**
	 * Indexed by tierIndex 1 to 4: the number of paylines checkWin scores (1, 3, 5 or 9) and the
	 * tier's factor in the bet.
	 */
	private static final int[] tierMultipliers = {0, 1, 3, 5, 9};

	/**
	 * Indexed by modeIndex 1 to 4: the mode's factor in the bet and in every line and bonus
	 * reward.
	 */
	private static final int[] modeMultipliers = {0, 1, 2, 3, 5};

	/**
	 * One row per payline giving, for each of the five reels, the strip offset from that reel's
	 * centre symbol; row 3, for example, reads one symbol to one side on the first two reels and
	 * to the other side on the last two.
	 */
	private static final int[][] directionVectors = {{0, 0, 0, 0, 0}, {1, 1, 1, 1, 1}, {-1, -1, -1, -1, -1}, {-1, -1, 0, 1, 1}, {1, 1, 0, -1, -1}, {1, 0, 0, 0, 1}, {1, 0, -1, 0, 1}, {-1, 0, 1, 0, -1}, {-1, 0, 0, 0, -1}};

	/**
	 * Each row holds five per-reel masks tested against bitMasks of the stopped symbol, then the
	 * payout. The mask 129 accepts symbol 6 or 7 and 65535 accepts any symbol. checkWin takes the
	 * first row that matches, so longer runs of a symbol are listed before shorter ones.
	 */
	private static final int[][] matchPatterns = {{1, 129, 129, 129, 129, 20}, {1, 129, 129, 129, 65535, 15}, {1, 129, 129, 65535, 65535, 5}, {1, 129, 65535, 65535, 65535, 3}, {2, 130, 130, 130, 130, 30}, {2, 130, 130, 130, 65535, 20}, {2, 130, 130, 65535, 65535, 10}, {4, 132, 132, 132, 132, 50}, {4, 132, 132, 132, 65535, 30}, {4, 132, 132, 65535, 65535, 15}, {8, 136, 136, 136, 136, 300}, {8, 136, 136, 136, 65535, 100}, {8, 136, 136, 65535, 65535, 25}, {16, 144, 144, 144, 144, 3000}, {16, 144, 144, 144, 65535, 500}, {16, 144, 144, 65535, 65535, 100}, {32, 160, 160, 160, 160, 5000}, {32, 160, 160, 160, 65535, 1000}, {32, 160, 160, 65535, 65535, 200}, {64, 64, 64, 64, 64, 50000}, {64, 64, 64, 64, 65535, 10000}, {64, 64, 64, 65535, 65535, 5000}};

	/**
	 * Maps symbol ids 0 to 10 to one bit each; ids 8, 9 and 10 get 256, 512 and 1024, the bits
	 * covered by 0x700 that checkWin and drawMainMenu treat as special.
	 */
	private static final int[] bitMasks = {64, 32, 16, 8, 4, 2, 1, 128, 256, 512, 1024};

	/**
	 * Five strips of 64 symbol ids; a reel position divided by reelSpacing indexes its strip
	 * modulo 64. Only the middle strip holds ids 8 to 10, and only that reel is checked for them.
	 */
	private static final byte[][] reelStrips = {
		{6, 4, 6, 5, 6, 6, 3, 6, 6, 5, 6, 2, 6, 6, 5, 4, 3, 4, 6, 5, 6, 6, 5, 6, 4, 5, 6, 5, 6, 5, 0, 4, 6, 5, 6, 6, 5, 1, 4, 6, 5, 6, 5, 1, 6, 3, 6, 5, 3, 6, 4, 2, 6, 3, 5, 2, 6, 4, 5, 6, 3, 6, 4, 6} ,
		{6, 7, 4, 6, 6, 2, 6, 6, 1, 4, 6, 5, 6, 5, 3, 6, 4, 6, 6, 2, 6, 5, 6, 3, 6, 4, 5, 6, 1, 5, 4, 6, 4, 5, 6, 5, 5, 4, 6, 5, 6, 5, 4, 5, 6, 5, 6, 5, 3, 6, 5, 6, 3, 0, 6, 3, 6, 5, 6, 3, 6, 4, 2, 6} ,
		{5, 6, 6, 8, 6, 4, 5, 6, 2, 0, 6, 5, 3, 4, 5, 6, 9, 6, 5, 6, 8, 6, 5, 3, 4, 6, 4, 3, 4, 6, 9, 5, 5, 6, 8, 6, 6, 2, 6, 5, 1, 4, 6, 5, 7, 6, 5, 2, 4, 6, 5, 3, 6, 1, 3, 6, 5, 6, 3, 6, 4, 6, 10, 6} ,
		{1, 6, 5, 3, 5, 6, 5, 6, 2, 5, 6, 4, 6, 6, 4, 5, 6, 2, 6, 5, 6, 3, 6, 4, 6, 4, 5, 6, 4, 5, 6, 5, 3, 6, 0, 6, 5, 1, 5, 6, 5, 6, 4, 6, 3, 6, 7, 6, 6, 3, 6, 3, 6, 4, 5, 4, 6, 6, 2, 6, 4, 5, 6, 5} ,
		{5, 6, 6, 5, 6, 4, 2, 5, 3, 6, 5, 6, 4, 6, 5, 6, 3, 6, 5, 3, 6, 5, 6, 5, 6, 6, 4, 6, 7, 4, 6, 5, 3, 6, 4, 6, 5, 6, 1, 2, 4, 6, 6, 3, 6, 3, 6, 4, 5, 6, 5, 6, 1, 6, 4, 6, 5, 4, 2, 5, 6, 0, 6, 5}
	};

	private Image[] edgeImages;

	private Sprite panelSprite;

	private Sprite[] cornerSprites;

	private Sprite[] ballSprites;

	private Sprite[] targetSprites;

	private Sprite gaugeSprite;

	private Sprite headerSprite;

	/**
	 * Frame set currently cycled on the selected button by drawGridFrame; its frames must be sized
	 * for that button's shape.
	 */
	private short[][] shownBlend;

	private Image arrowLeftImage;

	private Image arrowRightImage;

	/**
	 * Symbol pixel sets by blur level, then symbol id. Level 0 is the 26x26 original. Levels 1 and
	 * 2 are blurSymbol results with radius 5 and 10, taller by 10 and 20 rows, except in light
	 * mode, where all three levels share the original.
	 */
	private short[][][] palettes;

	private Sprite backgroundSprite;

	private Image digitFont;

	private Image digitBlankImage;

	private Image digitBonusImage;

	private Image negativeDigitImage;

	/**
	 * A 136x84 ARGB 4444 buffer (11424 pixels), filled with one constant in loadAssets and drawn
	 * with alpha over the stored reel picture by drawSnapshotOverlay.
	 */
	private short[] snapshotPixels;

	private Sprite resultSprite;

	private Sprite idleBadge;

	private Sprite activeBadge;

	private Image scoreCellImage;

	private Image digitSheet;

	private Image[] frameImages;

	private Sprite[] itemSprites;

	private Image bannerImage;

	private Sprite[] powerUpSprites;

	private Sprite[] titleSprites;

	private Sprite gridSprite;

	private Sprite menuSprite;

	private Sprite[] optionSprites;

	private Sprite spinnerSprite;

	private Sprite markerSprite;

	/**
	 * Pixels of the last renderScore drawing, scratchImage wide and digitSheet high. It is
	 * allocated on first use together with blurredPixels, which updateShine rewrites every frame
	 * for drawCellSprite.
	 */
	private short[] pixelBuffer;

	private short[] blurredPixels;

	/**
	 * Two ARGB 4444 sets each, drawn as 65x22 panels in the reel round.
	 */
	private short[][] frontPixelSets;

	private short[][] backPixelSets;

	/**
	 * Built by blendPalettes when screen 12 is entered and set to null when it is left.
	 */
	private short[][] frontBlend;

	private short[][] backBlend;

	/**
	 * Frame sets blended between the first two states of button shapes 9 and 4; these are the
	 * values shownBlend falls back to.
	 */
	private short[][] plainFrames;

	private short[][] alternateFrames;

	private Image sparkleImage;

	private Sprite statusIconOne;

	private Sprite statusIconTwo;

	private Sprite overlaySprite;

	private Image footerImage;

	private short[] defaultPalette;

	/**
	 * A 160x84 copy of the reel window, drawn at (9, 49) by drawHeader and the menus; it changes
	 * only when reels or the snapshot overlay are drawn into offscreenGraphics.
	 */
	private Image offscreenImage;

	private Graphics offscreenGraphics;

	private Image scratchImage;

	private Graphics scratchGraphics;

	private DirectGraphics scratchDirect;

	/**
	 * Pixel position of each reel within 0 to reelPixelLength; the quotient by reelSpacing is the
	 * strip index and the remainder is the scroll within one symbol.
	 */
	private int[] reelPositions;

	/**
	 * Position each reel had when the spin started; the acceleration phase adds the distance
	 * travelled to it.
	 */
	private int[] lastReelPositions;

	/**
	 * Target stop position of each reel, always a whole multiple of reelSpacing.
	 */
	private int[] reelOffsets;

	private int reelPixelLength;

	private int reelSpacing;

	private int symbolHeight;

	/**
	 * Blur level per reel, 0 to 2; it chooses the palettes set and the extra drawn height.
	 */
	private int[] reelStates;

	/**
	 * Bounce countdown per reel from 5 to 0, indexing bounceOffsets.
	 */
	private int[] reelTimers;

	/**
	 * Together with the five arrays below these form timers 0 to 3. Timer 0 measures the current
	 * screen, timer 1 a phase within it, and timer 2 the time since the last key press.
	 */
	private long[] startTimestamps;

	private long[] lastTimestamps;

	private long[] previousTimestamps;

	private int[] frameCounts;

	/**
	 * Milliseconds since the timer's last reset, recomputed on every paint.
	 */
	private int[] elapsedTimes;

	/**
	 * Milliseconds between the last two paints; resetFrameTimer sets it to 0.
	 */
	private int[] frameDeltas;

	/**
	 * Countdown used by isHoldActive to tell a quick tap of fire from a long hold.
	 */
	private int fadeTimer;

	/**
	 * Set by keyReleased and consumed by paint, which clears all input after any release.
	 */
	private static boolean keyHeld;

	private int lastKeyCode;

	private int gameAction;

	/**
	 * 1 on the first paint after a press, 2 on later paints until a release arrives, and 0 after
	 * clearInput.
	 */
	private int keyState;

	/**
	 * State of nextSeeded's generator; it starts at -1 and stays negative.
	 */
	private static int randomSeed = -1;

	private static Random random;

	public int screenId;

	private boolean needsRedraw;

	public static GameScreen instance;

	public static boolean lightMode = false;

	public static boolean assetsLoaded = false;

	/**
	 * Counts the assets read so far.
	 */
	public static int loadProgress;

	/**
	 * Particle records of 14 ints: 0 to 2 are position x, y and depth in 1/1024 pixel; 3 to 5 are
	 * velocity; 6 to 8 are the velocity each component relaxes toward. Index 9 is the response
	 * divisor, 10 the drag, 11 the remaining life in ms, 12 the kind (0 falling item, 1 fragment)
	 * and 13 the colour.
	 */
	private Vector particles;

	/**
	 * Number of gauge rows hidden from the top by drawFrame; the timed rounds grow it toward
	 * gaugeSprite.height.
	 */
	private int barFill;

	/**
	 * Vector index of the target hit in the pendulum round.
	 */
	private int hitIndex;

	/**
	 * Catches in the drop round, capped at 50; more catches lower key acceleration and raise how
	 * much speed carries over between steps.
	 */
	private int hitStreak;

	private int speed;

	/**
	 * Ball offset from centre in 1/10000 pixel; speed is its change per millisecond.
	 */
	private int position;

	/**
	 * Highlighted choice, 0 to 2, in the level select and option screens.
	 */
	private int selectedOption;

	/**
	 * Bit of the special symbol found by checkWin (256, 512 or 1024), or 0; it decides which bonus
	 * round drawPowerRound opens.
	 */
	private int specialMask;

	/**
	 * When positive it counts down through jumpOffsets, when negative it counts up through
	 * jumpSequence, and 0 means the sprite rests.
	 */
	private int jumpIndex;

	/**
	 * Step of the coin animation in drawMenuDetails; coinFrame / 2 picks the item sprite.
	 */
	private int coinFrame;

	/**
	 * Pendulum targets as int[3]: centre x, centre y and point value.
	 */
	private Vector targets;

	/**
	 * Launched spinner position, kept multiplied by waveScale so the integer motion keeps its
	 * precision.
	 */
	private int[] targetPosition;

	private int[] targetVelocity;

	/**
	 * Pendulum round phase: 0 swinging, 1 flying, 2 showing a hit.
	 */
	private int phase;

	private boolean movingRight;

	/**
	 * Drop round items as long[4]: special flag, x centre, spawn time in ms and the y drawn on the
	 * previous frame.
	 */
	private Vector drops;

	/**
	 * Payout per payline from the last line scoring in checkWin; 0 where the line did not match.
	 */
	private int[] rewardPerLane;

	/**
	 * Chosen mode 1 to 4, tied to buttons 5 to 8; 0 means none and is replaced by 1 before use.
	 */
	private int modeIndex;

	private boolean modeSelected;

	/**
	 * Chosen tier 1 to 4, tied to buttons 0 to 3.
	 */
	private int tierIndex;

	private boolean tierSelected;

	/**
	 * Part of the bet not yet taken from coins; drawMainMenu drains it.
	 */
	private int pendingCost;

	/**
	 * Winnings of the current round; they move into coins through the menu's coin animation, when
	 * the bet menu is left, or when the soft key leaves a screen.
	 */
	private int roundScore;

	/**
	 * Light animation layout used by screens 9, 11 and 20: 1 or 5, chosen at random.
	 */
	private int idleState;

	/**
	 * Light animation layout for the other screens: 0, 3 or 4, chosen by pickVariant.
	 */
	private int variantIndex;

	/**
	 * Set to 10 after a special win and lowered by one each time screen 6 opens; while it is
	 * positive, drawMainMenu re-rolls the middle reel's stop.
	 */
	private int penaltyTimer;

	/**
	 * Current state of each of 13 lights as set by drawLayout; states 1 and 2 choose the status
	 * icon, and any other value draws nothing.
	 */
	private int[] layerStates;

	/**
	 * In the reel round, true while the right panel is animated, which makes a hold go to the
	 * spinner round instead of the bet menu.
	 */
	private boolean useAlternate;

	/**
	 * Spinner round pointer: its sign chooses the arrow shown and the outcome of fire, and its
	 * size is the number of frames left before it flips. drawPowerRound adds an arrow row while it
	 * is non-zero.
	 */
	private int swingDirection;

	/**
	 * Arrow rows already stacked; more than 4 sends drawPowerRound to screen 20.
	 */
	private int stackHeight;

	public static int coins;

	private int currentBet;

	/**
	 * Lookup table for the reflected CRC-32, filled by the constructor.
	 */
	public static long[] crcTable = new long[256];

	private String errorMessage;

	private int selectedSlot;

	/**
	 * Button pixel sets by shape 0 to 9, then state: 0 normal, 1 selected, 2 pressed, 3 chosen, 4
	 * inactive. Shapes 4 and 9 hold only the first three sets, and drawGridFrame never gives
	 * button 4 a higher state.
	 */
	private short[][][] slotPalettes;

	/**
	 * Top-left corner of buttons 0 to 8: 0 to 3 form the tier row, 4 is the start button, and 5 to
	 * 8 form the mode row.
	 */
	private static final int[][] buttonPositions = {{55, 139}, {73, 139}, {92, 139}, {109, 139}, {127, 140}, {47, 154}, {70, 154}, {92, 154}, {111, 154}};

	/**
	 * Width and height per shape; shape 9 replaces shape 4 for the start button on screens 4, 12
	 * and 13.
	 */
	private static final int[][] buttonSizes = {{19, 11}, {17, 11}, {17, 11}, {18, 11}, {33, 29}, {24, 14}, {20, 14}, {20, 14}, {24, 14}, {33, 29}};

	/**
	 * Bit patterns for three rows of five segments drawn by drawSegments, using bits 0 to 4, 8 to
	 * 12 and 16 to 20; entry 20 is the resting pattern.
	 */
	private static final int[] segmentMasks = {
		0, 1, 3, 7, 15, 31, 256, 768, 1792, 3840, 7936, 65536, 196608, 458752, 983040, 2031616, 
		1, 3, 1027, 525315, 1573891, 16, 24, 1048, 132120, 197656, 
		1, 513, 262657, 264705, 264721, 1048576, 1050624, 1050628, 1051140, 1116676, 1, 513, 1537, 
		3585, 1052161, 16, 2064, 3088, 3600, 69136
	};

	/**
	 * Remembers which row the start button was entered from, so moving left or right off it
	 * returns to that row.
	 */
	private boolean cycleForward;

	/**
	 * Polyline vertices per payline in reel-window coordinates; drawPatternLine offsets them by
	 * (12, 56).
	 */
	private static final int[][][] lineLayouts = {
		{{0, 35}, {130, 35}}, {{0, 6}, {130, 6}}, {{0, 65}, {130, 65}}, {
			{0, 72}, {29, 72}, {101, 0}, {130, 0}
		}, {{0, 0}, {29, 0}, {101, 72}, {130, 72}}, {{0, 12}, {16, 12}, {44, 40}, {86, 40}, {114, 12}, {130, 12}}, {{0, 18}, {19, 18}, {64, 63}, {66, 63}, {111, 18}, {130, 18}}, {{0, 54}, {19, 54}, {65, 8}, {111, 54}, {130, 54}}, {{0, 60}, {16, 60}, {46, 30}, {84, 30}, {114, 60}, {130, 60}}
	};

	/**
	 * Builds only what does not come from resources; every sprite and table stays null until
	 * loadAssets has run. screenId 1 makes the first paint run drawSplash, and storing instance
	 * lets changeScreen start the loader thread later.
	 */
	public GameScreen()
	{
		offscreenImage = Image.createImage(160, 84);
		offscreenGraphics = offscreenImage.getGraphics();
		startTimestamps = new long[4];
		lastTimestamps = new long[4];
		previousTimestamps = new long[4];
		frameCounts = new int[4];
		elapsedTimes = new int[4];
		frameDeltas = new int[4];
		cycleForward = true;
		snapshotPixels = new short[11424];
		targets = new Vector();
		targetPosition = new int[2];
		targetVelocity = new int[2];
		drops = new Vector();
		instance = this;
		screenId = 1;
		initCrcTable();
	}

	/**
	 * Each entry is a byte value shifted right eight times, XOR-ing in the reflected polynomial
	 * whenever the bit shifted out is 1, as PNG's CRC-32 defines.
	 */
	private static void initCrcTable()
	{
		for(int index = 0; index < 256; index++)
		{
			long value = index;
			for(int bit = 0; bit < 8; bit++)
			{
				if((value & 1L) != 0L)
				{
					value = 0xEDB88320L ^ (value >> 1);
				}
				else
				{
					value = value >> 1;
				}
			}

			crcTable[index] = value;
		}
	}

	/**
	 * Standard CRC-32 with an all-ones start and a final inversion, the form PNG chunk CRCs use.
	 */
	public final static long checksum(byte data[], int start, int length)
	{
		return updateChecksum(0xFFFFFFFFL, data, start, length) ^ 0xFFFFFFFFL;
	}

	/**
	 * Table-driven step per byte: the low byte of crc XOR the data byte selects an entry, which is
	 * XORed with crc shifted right by eight. Every operand fits in 32 bits, so the result does
	 * too.
	 */
	public final static long updateChecksum(long crc, byte data[], int start, int length)
	{
		long result = crc;
		for(int i = start; i < start + length; i++)
		{
			// The data byte is sign-extended, but the mask after the XOR keeps only the low eight
			// bits, so negative bytes index correctly.
			int index = (int) (result ^ data[i]) & 0xff;
			result = crcTable[index] ^ (result >> 8);
		}
		return result;
	}

	// Recolors every palette entry of a PNG's PLTE chunk except magenta and rewrites the chunk CRC.
	public final static void recolorPalette(byte data[], int color)
	{
		byte marker[] = {80, 76, 84, 69};
		int pos = 0;
		int matched = 0;
		int bytesCount = data.length;
		// Scans for the first run of the four chunk-type bytes; pos ends just past them.
		while(pos < bytesCount)
		{
			if(data[pos++] == marker[matched])
			{
				matched++;
			}
			else
			{
				matched = 0;
			}
			if(matched >= 4)
			{
				break;
			}
		}
		// If the chunk is not found, the bytes are left unchanged.
		if(pos >= bytesCount)
		{
			return;
		}

		// Only the low two bytes of the four-byte big-endian length in front of the type are read,
		// which caps the palette at 65535 bytes.
		int blockSize = ((data[pos - 5] & 0xff) + ((data[pos - 6] & 0xff) << 8));

		// colorPos sits one byte before the first entry, so +1, +2 and +3 address red, green and
		// blue. crcPos is the start of the chunk type, because PNG's CRC covers the type and the
		// data.
		int colorPos = pos - 1;
		int crcPos = pos - 4;
		int totalPixels = blockSize / 3;
		while(totalPixels-- > 0)
		{
			int argb = ((data[colorPos + 1] & 0xff) << 16) + ((data[colorPos + 2] & 0xff) << 8) + (data[colorPos + 3] & 0xff);
			// Magenta entries are kept and all others become the tint; for example, 16744448
			// writes 255, 128 and 0.
			if(argb != 0xff00ff)
			{
				data[colorPos + 1] = (byte) ((color & 0xff0000) >> 16);
				data[colorPos + 2] = (byte) ((color & 0xff00) >> 8);
				data[colorPos + 3] = (byte) (color & 0xff);
			}
			colorPos += 3;
		}

		// The CRC runs over the 4 type bytes plus the palette data and is written big-endian right
		// after the data, where the chunk's CRC field lies.
		long crc = GameScreen.checksum(data, crcPos, blockSize + 4) & -1L;
		int crcIndex = colorPos + 1;
		data[crcIndex] = (byte) ((crc >> 24) & 0xff);
		crcIndex++;
		data[crcIndex] = (byte) ((crc >> 16) & 0xff);
		crcIndex++;
		data[crcIndex] = (byte) ((crc >> 8) & 0xff);
		crcIndex++;
		data[crcIndex] = (byte) (crc & 0xff);
	}

	/**
	 * Reads a full period of 4 * length samples from the stored quarter: the quadrant i / length %
	 * 4 picks a plain, mirrored, negated, or negated and mirrored read. With length 100 and i 150,
	 * quadrant 1 returns -waveTable[49].
	 */
	private static int waveSample(int i)
	{
		// Negative inputs are raised by whole periods so the quotient and remainders stay
		// non-negative.
		while(i < 0)
		{
			i += waveTable.length * 4;
		}

		switch(i / waveTable.length % 4)
		{
			case 0:
				return waveTable[i % waveTable.length];
			case 1:
				return -waveTable[waveTable.length - 1 - i % waveTable.length];
			case 2:
				return -waveTable[i % waveTable.length];
			case 3:
				return waveTable[waveTable.length - 1 - i % waveTable.length];
		}

		return 0;
	}

	/**
	 * Same period with the quadrants rotated so that waveSampleMirror(i) equals waveSample(i + 3 *
	 * length); paired with waveSample it gives the two coordinates of a point on the swing.
	 */
	private static int waveSampleMirror(int i)
	{
		while(i < 0)
		{
			i += waveTable.length * 4;
		}

		switch(i / waveTable.length % 4)
		{
			case 0:
				return waveTable[waveTable.length - 1 - i % waveTable.length];
			case 1:
				return waveTable[i % waveTable.length];
			case 2:
				return -waveTable[waveTable.length - 1 - i % waveTable.length];
			case 3:
				return -waveTable[i % waveTable.length];
		}

		return 0;
	}

	/**
	 * A negative index resets all four timers; otherwise only that timer restarts at the current
	 * time with zero counts.
	 */
	private void resetFrameTimer(int index)
	{
		long now = System.currentTimeMillis();
		if(index < 0)
		{
			int mark = 4;
			while(mark-- > 0)
			{
				startTimestamps[mark] = lastTimestamps[mark] = previousTimestamps[mark] = now;
				frameCounts[mark] = elapsedTimes[mark] = frameDeltas[mark] = 0;
			}

			return;
		}

		startTimestamps[index] = lastTimestamps[index] = previousTimestamps[index] = now;
		frameCounts[index] = elapsedTimes[index] = frameDeltas[index] = 0;
	}

	/**
	 * Called once per paint before drawing, so within a frame every draw method sees the same
	 * elapsed and delta values.
	 */
	private void updateFrameTimers()
	{
		long now = System.currentTimeMillis();
		for(int index = 4; index-- > 0;)
		{
			frameCounts[index]++;
			previousTimestamps[index] = lastTimestamps[index];
			lastTimestamps[index] = now;
			elapsedTimes[index] = (int) (lastTimestamps[index] - startTimestamps[index]);
			frameDeltas[index] = (int) (lastTimestamps[index] - previousTimestamps[index]);
		}
	}

	/**
	 * setClip followed by clipRect with the same rectangle leaves the clip at exactly that
	 * rectangle.
	 */
	public static final void clipTo(final Graphics graphics, final int x, final int y, final int width, final int height)
	{
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);
	}

	public final void reportError(String message)
	{
		App.quit();
	}

	/**
	 * Multiplicative generator: from -1 the seed runs -125, -15625 and so on, staying inside
	 * (-2796203, 0]. Its size times 125 always fits in an int, so nothing overflows. The result is
	 * the seed's size minus one, so the first call returns 124; callers reduce it with %, as in
	 * 124 % 10 = 4.
	 */
	public static final int nextSeeded()
	{
		randomSeed = randomSeed * 125 % 2796203;
		return Math.abs(randomSeed) - 1;
	}

	/**
	 * Input is handled first, timers next, then the screen draws; anything thrown is printed and
	 * passed to reportError, which quits. Screen ids: 1 splash, 2 loading, 4 bet menu, 5 spinning
	 * reels, 6 paying the bet, 7 error, 9 to 13 the screens after a spin, 14 to 19 bonus rounds
	 * and their results, 20 result, 21 info, 23 menu, 24 falling items.
	 */
	public final void paint(Graphics graphics)
	{
		clipTo(graphics, 0, 0, 176, 208);
		processAction();
		updateFrameTimers();

		try
		{
			switch(screenId)
			{
				case 1:
				{
					drawSplash(graphics);
					break;
				}

				case 2:
				{
					drawWait(graphics);
					break;
				}

				case 4:
				{
					drawModeMenu(graphics);
					break;
				}

				case 5:
				{
					drawPlayRound(graphics);
					break;
				}

				case 6:
				{
					drawMainMenu(graphics);
					break;
				}

				case 7:
				{
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 176, 208);
					graphics.setColor(0);
					graphics.drawString("Error: " + errorMessage, 0, 0, 20);
					break;
				}

				case 9:
				{

					drawSnapshotRound(graphics);
					break;
				}

				case 10:
				{

					drawEndRound(graphics);
					break;
				}

				case 11:
				{
					drawPowerRound(graphics);
					break;
				}

				case 12:
				{
					drawReelRound(graphics);
					break;
				}

				case 13:
				{

					drawSpinnerRound(graphics);
					break;
				}

				case 14:
				{
					drawLevelSelect(graphics);
					break;
				}

				case 15:
				{
					drawOptionRound(graphics);
					break;
				}

				case 16:
				{
					drawPendulumRound(graphics);
					break;
				}

				case 17:
				{
					drawShootRound(graphics);
					break;
				}

				case 18:
				{

					drawDropRound(graphics);
					break;
				}

				case 19:
				{
					drawChaseRound(graphics);
					break;
				}

				case 20:
				{
					drawResultScreen(graphics);
					break;
				}

				case 21:
				{
					InfoScreen.paint(graphics);
					break;
				}

				case 23:
				{
					MenuScreen.draw(graphics);
					break;
				}
				
				case 24:{
					drawFallingItems(graphics);
					break;
				}
			}

			// A press is reported as keyState 1 for exactly one frame; later frames see 2 until
			// the key is released.
			if(keyState == 1)
			{
				keyState = 2;
			}
			// After a release, every input field is cleared, so draw methods see the release on
			// this one frame only.
			if(GameScreen.keyHeld)
			{
				clearInput();
			}
			App.refresh();

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			reportError(exception.getMessage());
		}

	}

	/**
	 * Runs on the first paint: defaults are set first so that loadSave can overwrite them, then
	 * the page data loads. Any failure quits before a screen is shown.
	 */
	private void drawSplash(Graphics graphics)
	{
		try
		{
			initDefaults();
			loadSave();
			Pages.load();
		}
		catch(Exception exception)
		{
			App.quit();
			return;
		}

		MenuScreen.show(Pages.screens[8], 2);
	}

	/**
	 * Until the loader thread sets assetsLoaded, the menu screen keeps drawing; after that, page
	 * rendering takes over.
	 */
	private void drawWait(Graphics graphics)
	{
		if(!GameScreen.assetsLoaded)
		{
			MenuScreen.draw(graphics);
			return;
		}
		Pages.start();
	}

	// Bursts a falling item into particles shaped like a reel symbol.
	private void spawnFromPalette(int[] source)
	{
		// Picks one of the 11 symbols or, when the index equals the count, the default pixel set,
		// so 12 shapes are equally likely.
		int index = Math.abs(GameScreen.random.nextInt()) % (palettes[0].length + 1);
		// sx and sy tilt the burst in depth by -5 to 4; spread, 1 or 2, sets how far the rim is
		// pushed ahead of the middle.
		int sx = nextSeeded() % 10 - 5;
		int sy = nextSeeded() % 10 - 5;
		int spread = nextSeeded() % 2 + 1;
		int rows = 26;
		while(rows-- > 0)
		{
			int cols = 26;
			while(cols-- > 0)
			{
				short[] pixels = index == palettes[0].length ? defaultPalette : palettes[0][index];
				short pixel = pixels[rows * 26 + cols];
				// Expands a 4444 pixel to 8888 by moving each nibble to the top of its byte, so
				// 0xF842 becomes 0xF0804020.
				int argb = ((pixel & 0xf) << 4) + ((pixel & 0xf0) << 8) + ((pixel & 0xf00) << 12) + ((pixel & 0xf000) << 16);
				// Only pixels whose alpha nibble is 7 or more (above 96 after expansion) become
				// fragments.
				if((argb >> 24 & 0xff) > 96)
				{
					int[] particle = new int[14];
					particle[0] = source[0];
					particle[1] = source[1];
					particle[2] = source[2];
					particle[12] = 1;
					particle[9] = 3000;
					particle[13] = argb;
					int ox = cols - 13;
					int oy = rows - 13;
					// Fragments start at the item's position and fly outward at 9 velocity units
					// per pixel of distance from the centre of the 26x26 grid.
					particle[3] = source[3] + (ox * 9 << 10);
					particle[4] = source[4] + (oy * 9 << 10);
					// Depth velocity adds the tilt and a term that grows with squared distance, so
					// the rim moves in depth faster than the middle.
					particle[5] = source[5] + (oy * sy + ox * sx + (oy * oy + ox * ox) * spread / 4 << 10);
					// Velocity relaxes toward target / drag, here 30720 / 5 = 6144 units, 6 pixels
					// per second downward; each fragment lives 5 seconds.
					particle[7] = 30720;
					particle[10] = 5;
					particle[11] = 5000;
					particles.addElement(particle);
				}
			}
		}
	}

	/**
	 * Throws a red item from x 58 to 145, y 138 and depth 120 (in 1/1024-pixel units) upward at 93
	 * to 105 pixels per second, sideways toward the middle by 22 - x / 2. With divisor 100000 its
	 * velocity drifts only slowly toward 5120000 / 10, which is 500 pixels per second downward.
	 */
	private void spawnFallingItem()
	{
		int[] particle = new int[14];
		int x = nextSeeded() % 88;
		particle[0] = (58 + x) << 10;
		particle[1] = 141312;
		particle[2] = 122880;
		particle[12] = 0;
		particle[9] = 100000;
		particle[13] = 0xFFFF0000;
		particle[3] = (22 + (-x / 2)) << 10;
		particle[4] = (-93 - nextSeeded() % 208 / 16) << 10;
		particle[5] = (nextSeeded() % 10 - 20) << 10;
		particle[7] = 5120000;
		particle[10] = 10;
		particle[11] = 5000;
		particles.addElement(particle);
	}

	/**
	 * Advances and draws every particle in one pass. Removals step the index back so the next
	 * element is not skipped, and fragments appended by a burst are processed later in the same
	 * pass.
	 */
	private void drawFallingItems(Graphics graphics){
		SoundManager.play(0);
		int delta = frameDeltas[0];
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		int maxTTL = 0;
		for(int index = 0; index < particles.size(); index++)
		{
			int[] particle = (int[]) particles.elementAt(index);
			// An item bursts on the first frame its y velocity turns positive, that is, at the top
			// of its arc.
			if(particle[4] > 0 && particle[12] == 0)
			{
				spawnFromPalette(particle);
				particles.removeElementAt(index--);
				continue;
			}
			if(particle[11] < 0)
			{
				particles.removeElementAt(index--);
				continue;
			}
			// maxTTL is the longest life left among the particles; once every particle has less
			// than 2 seconds left, a new item is thrown, so one is always on its way.
			if(particle[11] > maxTTL)
			{
				maxTTL = particle[11];
			}
			particle[11] -= delta;
			// Each velocity component moves toward target / drag by v += (target - v * drag) * dt
			// / divisor. Only the y target is set, so the x and depth velocities just decay.
			particle[3] += ((particle[6] - particle[3] * particle[10]) * delta) / particle[9];
			particle[4] += ((particle[7] - particle[4] * particle[10]) * delta) / particle[9];
			particle[5] += ((particle[8] - particle[5] * particle[10]) * delta) / particle[9];
			particle[0] += (particle[3] * delta) / 1000;
			particle[1] += (particle[4] * delta) / 1000;
			particle[2] += (particle[5] * delta) / 1000;
			if(!drawParticle(graphics, particle))
			{
				particles.removeElementAt(index--);
			}
		}
		if(maxTTL < 2000)
		{
			spawnFallingItem();
		}
		if(particles.size() < 1 && nextSeeded() % 20 == 0)
		{
			spawnFallingItem();
		}
		graphics.drawImage(overlaySprite.getImage(), 0, 0, 20);
		if(keyState == 1)
		{
			InfoScreen.restart();
		}
	}

	/**
	 * Projects by depth: the offset from (88, 104) is multiplied by 100 / depth, so a depth of 100
	 * pixels is scale 1 and 120 shrinks offsets to 5/6. Brightness is 512 * life / size squared,
	 * clamped to 255, and scales each RGB channel; for life 5000 at depth 120 it is 177. A
	 * negative brightness, or a point left of, right of or below the screen, returns false so the
	 * caller drops the particle.
	 */
	private boolean drawParticle(Graphics graphics, int[] particle)
	{
		int size = particle[2] >> 10;
		int alpha = (512 * particle[11]) / (size * size);
		if(alpha < 0)
		{
			return false;
		}
		if(alpha > 255)
		{
			alpha = 255;
		}
		int px = ((particle[0] - 88 * 1024) * 100 / particle[2]) + 88;
		int py = ((particle[1] - 104 * 1024) * 100 / particle[2]) + 104;
		if(px < 0 || px > 176 || py > 208)
		{
			return false;
		}
		int argb = particle[13];
		int faded = 0;
		for(int i = 16; i >= 0; i -= 8)
		{
			int channel = (argb >> i) & 0xFF;
			channel = (channel * alpha) / 255;

			if(channel < 0)
			{
				channel = 0;
			}
			faded += (channel & 0xff) << i;
		}

		graphics.setColor(faded);
		graphics.drawLine(px - 1, py, px + 1, py);
		graphics.drawLine(px, py - 1, px, py + 1);
		return true;
	}

	/**
	 * Two switches: the first frees the resources of the screen being left and the second prepares
	 * the next one. screenId changes only after both, so the first switch always sees the old
	 * screen.
	 */
	public final void changeScreen(int next)
	{
		clearInput();
		switch(screenId)
		{
			// Leaving the bet menu banks roundScore into coins.
			case 4:
			{
				if(!GameScreen.lightMode)
				{
					for(int i = 0; i < itemSprites.length; i++)
					{
						itemSprites[i].release();
					}

				}
				coins += roundScore;
				roundScore = 0;
				coinFrame = 0;
				break;
			}

			case 5:
			{
				backgroundSprite.release();
				break;
			}

			case 10:
			case 11:
			{
				powerUpSprites[0].release();
				powerUpSprites[1].release();
				powerUpSprites[2].release();
				resultSprite.release();
				idleBadge.release();
				activeBadge.release();
				break;
			}

			case 12:
			{
				frontBlend = null;
				backBlend = null;
				break;
			}

			// Cases 14, 16 and 18 fall through into the shared release chain unless the next
			// screen is their own result screen (15, 17 or 19), so a bonus round and its result
			// share sprites. Leaving 15, 17 or 19 releases the option, target and shared sprites
			// alike.
			case 14:
			{
				if(next == 15)
				{
					break;
				}
			}

			case 16:
			{
				if(next == 17)
				{
					break;
				}
			}

			case 18:
			{
				if(next == 19)
				{
					break;
				}
			}

			case 15:
			{
				optionSprites[0].release();
				optionSprites[1].release();
				optionSprites[2].release();
				menuSprite.release();
			}

			case 17:
			{
				targetSprites[0].release();
				targetSprites[1].release();
			}

			case 19:
			{
				ballSprites[0].release();
				ballSprites[1].release();
				ballSprites[2].release();
				spinnerSprite.release();
				markerSprite.release();
				gridSprite.release();
				headerSprite.release();
				cornerSprites[0].release();
				cornerSprites[1].release();
				panelSprite.release();
				gaugeSprite.release();
				titleSprites[0].release();
				titleSprites[1].release();
				titleSprites[2].release();
				break;
			}

			case 21:
			{
				InfoScreen.unload();
				break;
			}

			case 23:
			{
				if(next != screenId)
				{
					if(GameScreen.assetsLoaded)
					{
						MenuScreen.show(null, 1);
					}
					Pages.unloadAll();
				}
				break;
			}

			case 24:{
				overlaySprite.release();
				break;
			}
		}

		// Collects the freed images before the next screen allocates its own.
		System.gc();
		Thread.yield();
		// Hold timing left over from the previous screen must not trigger an action on the new
		// one.
		fadeTimer = 0;
		switch(next)
		{
			case 2:
			{
				new Thread(GameScreen.instance).start();
				break;
			}

			case 4:
			{
				Pages.paused = true;
				resetRound();
				break;
			}

			case 5:
			{
				pickVariant();
				SoundManager.play(9);
				break;
			}

			// Entering the payment screen lowers the penalty count and makes the bet pendingCost
			// for drawMainMenu to charge.
			case 6:
			{
				if(penaltyTimer > 0)
				{
					penaltyTimer--;
				}
				shownBlend = alternateFrames;
				pendingCost = currentBet;
				break;
			}

			case 7:
			{
				App.quit();
				break;
			}

			case 9:
			{
				if(Math.abs(random.nextInt()) % 2 == 0)
				{
					idleState = 1;
				}
				else
				{
					idleState = 5;
				}
				break;
			}

			case 10:
			{
				pickVariant();
				shownBlend = alternateFrames;
				roundScore = 0;
				SoundManager.play(3);
				break;
			}

			case 11:
			{
				if(Math.abs(random.nextInt()) % 2 == 0)
				{
					idleState = 1;
				}
				else
				{
					idleState = 5;
				}
				shownBlend = alternateFrames;
				break;
			}

			case 12:
			{
				pickVariant();
				useAlternate = true;
				// frontBlend is blended from the back sets and backBlend from the front sets.
				// drawReelRound draws each next to the other set's first frame, so the left panel
				// always shows front imagery and the right panel back imagery.
				frontBlend = blendPalettes(backPixelSets[0], backPixelSets[1], blendSteps);
				backBlend = blendPalettes(frontPixelSets[0], frontPixelSets[1], blendSteps);
				shownBlend = plainFrames;
				renderScore(roundScore);
				break;
			}

			case 13:
			{
				pickVariant();
				// random.nextInt() % 2 can be -1, 0 or 1, so the spinner may start pointing either
				// way or at neither arrow.
				swingDirection = random.nextInt() % 2;
				SoundManager.play(14);
				shownBlend = alternateFrames;
				break;
			}

			case 14:
			{
				startOptionRound();
				break;
			}

			case 16:
			{
				startTargetRound();
				break;
			}

			case 18:
			{
				startSpinRound();
				break;
			}

			case 15:
			case 17:
			case 19:
			{
				// Result screens play a win or a loss sound depending on roundScore and prepare
				// the score picture.
				if(roundScore > 0)
				{
					SoundManager.play(13);
				}
				else
				{
					SoundManager.play(3);
				}
				renderScore(roundScore);
				break;
			}

			case 20:
			{
				if(!GameScreen.lightMode)
				{
					renderScore(roundScore);
				}
				if(Math.abs(random.nextInt()) % 2 == 0)
				{
					idleState = 1;
				}
				else
				{
					idleState = 5;
				}
				break;
			}
			
			// The falling-item screen restarts with an empty particle list and one new item.
			case 24:{
				overlaySprite.ensureImage();
				particles.removeAllElements();
				spawnFallingItem();
				break;
			}
		}

		screenId = next;
		System.gc();
		Thread.yield();
		System.gc();
		Thread.yield();
		// Timers 0 and 1 restart so each screen's time checks count from its own start.
		resetFrameTimer(0);
		resetFrameTimer(1);
		needsRedraw = true;
	}

	/**
	 * Frees the main game's sprites before a bonus round resets its own.
	 */
	private void resetSprites()
	{
		backgroundSprite.release();
		powerUpSprites[0].release();
		powerUpSprites[1].release();
		powerUpSprites[2].release();
		statusIconOne.release();
		statusIconTwo.release();
		resultSprite.release();
		idleBadge.release();
		activeBadge.release();
		if(!GameScreen.lightMode)
		{
			int count = itemSprites.length;
			while(count-- > 0)
			{
				itemSprites[count].release();
			}
		}
		System.gc();
	}

	/**
	 * Prepares the drop round (screen 18) with an empty drop list, no catches and no speed.
	 */
	private void startSpinRound()
	{
		resetSprites();
		gridSprite.ensureImage();
		headerSprite.ensureImage();
		cornerSprites[0].ensureImage();
		cornerSprites[1].ensureImage();
		panelSprite.ensureImage();
		gaugeSprite.ensureImage();
		titleSprites[0].ensureImage();
		ballSprites[0].ensureImage();
		ballSprites[1].ensureImage();
		ballSprites[2].ensureImage();
		spinnerSprite.ensureImage();
		markerSprite.ensureImage();
		roundScore = 0;
		drops.removeAllElements();
		hitStreak = 0;
		speed = 0;
	}

	/**
	 * Picks one random layout and reads its pegs back to front. Each target is worth 10, 20 or 30
	 * times the mode factor, so 20, 40 or 60 at mode 2.
	 */
	private void startTargetRound()
	{
		resetSprites();
		gridSprite.ensureImage();
		headerSprite.ensureImage();
		cornerSprites[0].ensureImage();
		cornerSprites[1].ensureImage();
		panelSprite.ensureImage();
		gaugeSprite.ensureImage();
		titleSprites[1].ensureImage();
		targetSprites[0].ensureImage();
		targetSprites[1].ensureImage();
		spinnerSprite.ensureImage();
		roundScore = 0;
		movingRight = true;
		phase = 0;
		targets.removeAllElements();
		int layout = Math.abs(random.nextInt()) % pegPositions.length;
		int count = pegPositions[layout].length / 2;
		while(count-- > 0)
		{
			int[] target = new int[3];
			target[0] = pegPositions[layout][count * 2] + 0;
			target[1] = pegPositions[layout][count * 2 + 1] - 10;
			target[2] = (Math.abs(random.nextInt()) % 3 + 1) * 10 * modeMultipliers[modeIndex];
			targets.addElement(target);
		}
	}

	/**
	 * The level select starts with the middle option highlighted.
	 */
	private void startOptionRound()
	{
		resetSprites();
		gridSprite.ensureImage();
		headerSprite.ensureImage();
		cornerSprites[0].ensureImage();
		cornerSprites[1].ensureImage();
		panelSprite.ensureImage();
		gaugeSprite.ensureImage();
		titleSprites[2].ensureImage();
		optionSprites[0].ensureImage();
		optionSprites[1].ensureImage();
		optionSprites[2].ensureImage();
		menuSprite.ensureImage();
		roundScore = 0;
		selectedOption = 1;
	}

	/**
	 * Tiles the grid sprite 4 across and 3 down from (2, 2).
	 */
	private void drawGrid(Graphics graphics)
	{
		clipTo(graphics, 0, 0, 176, 208);
		int w = gridSprite.width;
		int h = gridSprite.height;
		int i = 4;
		while(i-- > 0)
		{
			int j = 3;
			while(j-- > 0)
			{
				graphics.drawImage(gridSprite.getImage(), 2 + i * w, 2 + j * h, 20);
			}

		}

	}

	/**
	 * Draws the border, the header with title number header, both corner pieces and the gauge
	 * panel, then the coin total at the left and roundScore at the right.
	 */
	private void drawFrame(Graphics graphics, int header)
	{
		clipTo(graphics, 0, 0, 176, 208);
		graphics.drawImage(edgeImages[0], 0, 0, 20);
		graphics.drawImage(edgeImages[1], 0, 0, 20);
		graphics.drawImage(edgeImages[0], 0, 207, 20);
		graphics.drawImage(edgeImages[1], 175, 0, 20);
		graphics.setColor(0);
		graphics.drawRect(1, 1, 173, 205);
		graphics.drawImage(headerSprite.getImage(), (176 - headerSprite.width) / 2, 1, 20);
		graphics.drawImage(titleSprites[header].getImage(), (176 - titleSprites[header].width) / 2, 2, 20);
		graphics.drawImage(cornerSprites[0].getImage(), 3, 3, 20);
		graphics.drawImage(cornerSprites[1].getImage(), 173 - cornerSprites[1].width, 3, 20);
		int barY = 4 + cornerSprites[1].height;
		graphics.drawImage(panelSprite.getImage(), 176 - panelSprite.width - 3, barY, 20);
		// The gauge is drawn only below barFill rows and blinks on a 500 ms cycle once three
		// quarters of it are hidden.
		if(barFill < gaugeSprite.height * 3 / 4 || elapsedTimes[0] % 500 > 250)
		{
			clipTo(graphics, 0, barY + 14 + barFill, 176, panelSprite.height);
			graphics.drawImage(gaugeSprite.getImage(), 176 - panelSprite.width - 1, barY + 14, 20);
		}
		drawCounter(graphics, coins, 6, cornerSprites[0].width - 6, cornerSprites[0].height - 1, 0);
		drawCounter(graphics, roundScore, 6, 167, cornerSprites[0].height - 1, 0);
	}

	/**
	 * Result screen 20: a hold, or 3 seconds, returns to the bet menu.
	 */
	private void drawResultScreen(Graphics graphics)
	{
		if(keyState != 0 && isHoldActive())
		{
			changeScreen(4);
			return;
		}
		if(elapsedTimes[0] > 3000)
		{
			changeScreen(4);
			return;
		}
		drawHeader(graphics);
		drawCellSprite(graphics, 77, 68);
	}

	/**
	 * Drop round: the ball follows left and right keys along the bottom, and catching falling
	 * drops scores points.
	 */
	private void drawDropRound(Graphics graphics)
	{
		// The round ends after 30 seconds, once every drop has fallen.
		if(drops.size() == 0 && elapsedTimes[0] > 30000)
		{
			barFill = gaugeSprite.height;
			changeScreen(19);
			return;
		}
		// center is how many pixels the ball may move to either side.
		int center = (176 - ballSprites[0].width) / 2 - 5;
		if(elapsedTimes[0] < 30000)
		{
			barFill = (elapsedTimes[0] * gaugeSprite.height) / 30000;
		}
		else
		{
			barFill = gaugeSprite.height;
		}
		if(hitStreak > 50)
		{
			hitStreak = 50;
		}
		// Key acceleration shrinks as catches grow: 20 with no catches, 5 at the cap of 50.
		int damping = 20 * (100 - ((hitStreak * 10) / 7)) / 100;
		// The frame time is split into steps of at most 50 ms (120 ms gives 3 steps of 40 ms), so
		// the motion does not depend on the frame rate.
		int frames = (frameDeltas[0] / 50) + 1;
		int delta = frameDeltas[0] / frames;
		while(frames-- > 0)
		{
			if(lastKeyCode != 0)
			{
				if(gameAction == 2)
				{
					speed -= delta * damping;
				}
				else if(gameAction == 5)
				{
					speed += delta * damping;
				}
			}
			int bonus = (20000 * hitStreak) / 500;
			// The share of speed kept per step is 70% plus 0.4% per catch, so 90% at 50 catches.
			speed = (speed * (10000 - 3000 + bonus)) / 10000;
			position += speed * delta;
			if(position < -(center * 10000))
			{
				position = -(center * 10000);
			}
			if(position > (center * 10000))
			{
				position = (center * 10000);
			}
			// Until 28 seconds, one step in ten spawns a drop, about one in twenty of them
			// special, at x 17 to 157.
			if(elapsedTimes[0] < 28000 && nextSeeded() % 10 == 0)
			{
				long[] marker = new long[4];
				marker[0] = (Math.abs(nextSeeded() % 20) == 0) ? 1 : 0;
				marker[1] = (Math.abs(nextSeeded() % 141) + 10) + 7;
				marker[2] = System.currentTimeMillis();
				drops.addElement(marker);
			}
		}
		int offset = position / 10000;
		drawGrid(graphics);
		clipTo(graphics, 0, 0, 176, 208);
		// The first ball layer is drawn before the drops and the second after them, so drops pass
		// between the layers.
		if(jumpIndex >= 0)
		{
			graphics.drawImage(ballSprites[0].getImage(), (176 - ballSprites[0].width) / 2 + offset, 165 + jumpOffsets[jumpIndex], 20);
		}
		else if(jumpIndex < 0)
		{
			graphics.drawImage(ballSprites[0].getImage(), (176 - ballSprites[0].width) / 2 + offset, 165 + jumpSequence[-jumpIndex], 20);
		}
		int count = drops.size();
		while(count-- > 0)
		{
			long[] marker = (long[]) drops.elementAt(count);
			// Drops fall as age squared / 20000 pixels from y -5, reaching y 175 after about 1.9
			// seconds.
			int age = (int) (System.currentTimeMillis() - marker[2]);
			int y = ((age * age) / 2) / 10000;
			y = y - 15 + 10;
			// A drop is caught when it crosses y 175 on this frame (last y at most 175, now at
			// least 175) within 15 pixels of the ball centre, which is offset + 88.
			if((marker[3] <= 175 && y >= 175) && (Math.abs(((offset + 88) - (int) marker[1])) < 15))
			{
				// A special catch adds 40 to the streak and starts the big hop without points; a
				// normal catch adds 1 to the streak and 5 times the mode factor to the score.
				if(marker[0] == 1)
				{
					SoundManager.play(16);
					hitStreak += 40;
					jumpIndex = -(jumpSequence.length - 1);
				}
				else
				{
					SoundManager.play(15);
					hitStreak++;
					roundScore += modeMultipliers[modeIndex] * 5;
					jumpIndex = jumpOffsets.length - 1;
				}
				drops.removeElementAt(count);
				continue;
			}
			if(y > 208)
			{
				drops.removeElementAt(count);
				continue;
			}
			if(marker[0] == 0)
			{
				// Normal drops animate a strip of four 15-pixel frames, shifted 120 ms per index
				// so neighbouring drops are out of step.
				int tick = (elapsedTimes[0] + count * 120) / 100;
				int frameIndex = tick % 4;
				graphics.setClip((int) marker[1] - 7, y - 7, 15, 15);
				graphics.drawImage(spinnerSprite.getImage(), (int) marker[1] - 7 - frameIndex * 15, y - 7, 20);
			}
			else
			{
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(markerSprite.getImage(), (int) marker[1] - markerSprite.width / 2, y - markerSprite.height / 2, 20);
			}
			// Stores this frame's y for the next frame's crossing test.
			marker[3] = y;
		}
		graphics.setClip(0, 0, 176, 208);
		if(jumpIndex >= 0)
		{
			graphics.drawImage(ballSprites[2].getImage(), (176 - ballSprites[2].width) / 2 + offset, 200, 20);
			graphics.drawImage(ballSprites[1].getImage(), (176 - ballSprites[0].width) / 2 + offset, 165 + jumpOffsets[jumpIndex], 20);
		}
		else if(jumpIndex < 0)
		{
			graphics.drawImage(ballSprites[2].getImage(), (176 - ballSprites[2].width) / 2 + offset, 200, 20);
			graphics.drawImage(ballSprites[1].getImage(), (176 - ballSprites[0].width) / 2 + offset, 165 + jumpSequence[-jumpIndex], 20);
		}
		// jumpIndex moves one step toward 0 each frame.
		if(jumpIndex > 0)
		{
			jumpIndex--;
		}
		else if(jumpIndex < 0)
		{
			jumpIndex++;
		}
		drawFrame(graphics, 2);
	}

	/**
	 * Result of the drop round (screen 19): it shows the final ball position and the score between
	 * 0.25 and 2.75 seconds, then returns to the bet menu after 3 seconds.
	 */
	private void drawChaseRound(Graphics graphics)
	{
		// a key press skips the result
		if(keyState == 1 && elapsedTimes[0] > 100)
		{
			changeScreen(4);
			return;
		}
		drawGrid(graphics);
		int offset = position / 10000;
		graphics.drawImage(ballSprites[2].getImage(), (176 - ballSprites[2].width) / 2 + offset, 210, 20);
		graphics.drawImage(ballSprites[0].getImage(), (176 - ballSprites[0].width) / 2 + offset, 175, 20);
		graphics.drawImage(ballSprites[1].getImage(), (176 - ballSprites[0].width) / 2 + offset, 175, 20);
		if(elapsedTimes[0] > 250 && elapsedTimes[0] < 2750)
		{
			drawCellSprite(graphics, 88, 56);
		}
		else if(elapsedTimes[0] > 3000)
		{
			changeScreen(4);
			return;
		}
		drawFrame(graphics, 2);
	}

	/**
	 * Result of the pendulum round (screen 17): it shows the remaining targets and the score cell
	 * on the same timing as the drop result.
	 */
	private void drawShootRound(Graphics graphics)
	{
		// a key press skips the result
		if(keyState == 1 && elapsedTimes[0] > 100)
		{
			changeScreen(4);
			return;
		}
		drawGrid(graphics);
		int count = targets.size();
		while(count-- > 0)
		{
			int[] target = (int[]) targets.elementAt(count);
			graphics.drawImage(targetSprites[1].getImage(), target[0], target[1], 3);
			graphics.drawImage(targetSprites[0].getImage(), target[0], target[1], 3);
		}
		if(elapsedTimes[0] > 250 && elapsedTimes[0] < 2750)
		{
			drawCellSprite(graphics, 88, 56);
		}
		else if(elapsedTimes[0] > 3000)
		{
			changeScreen(4);
			return;
		}
		drawFrame(graphics, 1);
	}

	/**
	 * Triangle wave of period 2 * half that rises from 0 to half and falls back; with half 3,
	 * values 0 to 5 give 0, 1, 2, 3, 2, 1. A non-negative value is expected.
	 */
	public final static int triangleWave(int value, int half)
	{
		return half - Math.abs(value % (half << 1) - half);
	}

	/**
	 * The spinner swings on a 30-pixel radius around (88, 0); fire launches it along its current
	 * offset, and crossing the top of a target scores that target. Timer 0 limits the round to 30
	 * seconds, and timer 1 times each swing, flight and hit display.
	 */
	private void drawPendulumRound(Graphics graphics){
		drawGrid(graphics);
		if(elapsedTimes[0] < 30000){
			barFill = elapsedTimes[0] * gaugeSprite.height / 30000;
		}else{
			barFill = gaugeSprite.height;
		}
		int px = -15;
		int py = -15;
		int lpx = -15;
		int lpy = -15;
		int wave = 0;
		if(phase == 0){
			int h = 0;
			// For the first half-table of ticks (tens of ms) the angle ramps in and the spinner
			// keeps a fixed frame; after that, h swings between length / 2 and 3 * length / 2.
			if(elapsedTimes[1] / 10 < waveTable.length / 2){
				h = elapsedTimes[1] / 10;
				wave = 1;
			}else{
				h = triangleWave(elapsedTimes[1] / 10 - waveTable.length / 2, waveTable.length) + waveTable.length / 2;
			}
			// Mirrors the swing to the other side by turning h into 2 * length - h.
			if(movingRight){
				h = waveTable.length * 2 - h;
			}
			px = waveSample(h) * 30 / waveScale;
			py = waveSampleMirror(h) * 30 / waveScale;
			// A launch is accepted only after the ramp-in, and only on the frame fire is pressed.
			if(lastKeyCode != 0 && elapsedTimes[1] / 10 > waveTable.length / 2 && gameAction == 8 && keyState == 1){
				targetPosition[0] = px * waveScale;
				targetPosition[1] = py * waveScale;
				// Launch velocity is 100 / 30 times the current pixel offset per second, so a
				// spinner 30 pixels to the right flies right at 100 pixels per second.
				targetVelocity[0] = 100 * waveSample(h);
				targetVelocity[1] = 100 * waveSampleMirror(h);
				phase = 1;
			}
		}else if(phase == 1){
			// lpx and lpy keep the previous frame's position for the crossing test.
			lpx = targetPosition[0] / waveScale;
			lpy = targetPosition[1] / waveScale;
			targetPosition[0] += (targetVelocity[0] * frameDeltas[1]) / 1000;
			targetPosition[1] += (targetVelocity[1] * frameDeltas[1]) / 1000;
			px = targetPosition[0] / waveScale;
			py = targetPosition[1] / waveScale;
			// Leaving the screen below or at either side ends the throw, and the next swing starts
			// on the other side.
			if(py > 208 || px < -88 || px > 88){
				movingRight = !movingRight;
				phase = 0;
				resetFrameTimer(1);
			}
		}
		px += 88;
		py += 0;
		lpx += 88;
		lpy += 0;
		if(phase < 2){
			int count = targets.size();
			// Back layers are drawn first, then the flying spinner, then the front layers, so the
			// spinner appears inside the targets.
			while(count-- > 0){
				int[] target = (int[]) targets.elementAt(count);
				graphics.drawImage(targetSprites[0].getImage(), target[0], target[1], 3);
			}
			if(phase == 1){
				int frameIndex = elapsedTimes[1] / 50 % 4;
				clipTo(graphics, px - 7, py - 7, 15, 15);
				graphics.drawImage(spinnerSprite.getImage(), px - frameIndex * 15 - 7, py - 7, 20);
				clipTo(graphics, 0, 0, 176, 208);
			}
			count = targets.size();
			while(count-- > 0){
				int[] target = (int[]) targets.elementAt(count);
				graphics.drawImage(targetSprites[1].getImage(), target[0], target[1], 3);
				if(phase == 1){
					int y = target[1] - targetSprites[0].height / 4;
					int width = targetSprites[0].width * 3 / 8;
					// A hit needs the path to have crossed the line a quarter height above the
					// target centre on this frame, with either end of the step within 3/8 of the
					// target width horizontally.
					if((py >= y && lpy <= y) && ((Math.abs(px - target[0]) < width) || (Math.abs(lpx - target[0]) < width))){
						roundScore += target[2];
						jumpIndex = jumpOffsets.length - 1;
						phase = 2;
						hitIndex = count;
						resetFrameTimer(1);
						SoundManager.play(15);
					}
				}
			}
		}else{
			int count = targets.size();
			while(count-- > 0){
				int[] target = (int[]) targets.elementAt(count);
				// The hit target bobs first, then blinks while its value rises 100 pixels per 1.25
				// seconds for 750 ms. At 2 seconds it is removed and the swing restarts on the
				// other side.
				if(count == hitIndex){
					if(elapsedTimes[1] > 2000){
						movingRight = !movingRight;
						targets.removeElementAt(hitIndex);
						phase = 0;
						resetFrameTimer(1);
						continue;
					}else if(jumpIndex > 0){
						int offset = jumpOffsets[jumpIndex--];
						graphics.drawImage(targetSprites[0].getImage(), target[0], target[1] + offset, 3);
						graphics.drawImage(targetSprites[1].getImage(), target[0], target[1] + offset, 3);
						continue;
					}else{
						if(elapsedTimes[1] < 1500){
							int fy = target[1] - (100 * elapsedTimes[1] / 1250);
							if(elapsedTimes[1] < 500 || elapsedTimes[1] % 500 > 250){
								graphics.drawImage(targetSprites[0].getImage(), target[0], target[1], 3);
								graphics.drawImage(targetSprites[1].getImage(), target[0], target[1], 3);
							}
							if(elapsedTimes[1] < 750){
								drawBigNumber(graphics, target[2], target[0], fy);
							}
							clipTo(graphics, 0, 0, 176, 208);
						}
					}
				}else{
					graphics.drawImage(targetSprites[0].getImage(), target[0], target[1], 3);
					graphics.drawImage(targetSprites[1].getImage(), target[0], target[1], 3);
				}
			}
		}
		drawFrame(graphics, 1);
		if(phase == 0){
			int frameIndex = wave == 0 ? elapsedTimes[1] / 50 % 4 : 2;
			clipTo(graphics, px - 7, py - 7, 15, 15);
			graphics.drawImage(spinnerSprite.getImage(), px - frameIndex * 15 - 7, py - 7, 20);
			clipTo(graphics, 0, 0, 176, 208);
		}
		// Clearing every target, or reaching 30 seconds outside a hit display, goes to screen 17.
		if(targets.size() == 0){
			changeScreen(17);
			return;
		}
		// time-up
		if(elapsedTimes[0] > 30000 || targets.size() == 0){
			if(phase != 2){
				changeScreen(17);
			}
		}
	}

	/**
	 * Result of the level select (screen 15): the chosen option uses the win sprite when
	 * roundScore is positive, and the prize rises 50 pixels in 0.5 seconds. The score cell shows
	 * from 1 to 3 seconds, then the bet menu follows.
	 */
	private void drawOptionRound(Graphics graphics)
	{
		if(keyState == 1 && elapsedTimes[0] > 100)
		{
			changeScreen(4);
			return;
		}
		drawGrid(graphics);
		graphics.drawImage(menuSprite.getImage(), (176 - menuSprite.width) / 2, 111, 20);
		int x = (176 - optionSprites[1].width) / 2;
		int i = 3;
		while(i-- > 0)
		{
			if(i == selectedOption)
			{
				graphics.drawImage(optionSprites[roundScore > 0 ? 2 : 1].getImage(), x + (i - 1) * 50, 93, 20);
			}
			else
			{
				graphics.drawImage(optionSprites[0].getImage(), x + (i - 1) * 50, 93, 20);
			}
		}
		if(elapsedTimes[0] < 500 && roundScore > 0)
		{
			int y = 100 - (50 * elapsedTimes[0]) / 500;
			drawBigNumber(graphics, roundScore, 88 + (selectedOption - 1) * 50, y);
		}
		else if(elapsedTimes[0] > 1000 && elapsedTimes[0] < 3000)
		{
			drawCellSprite(graphics, 88, 56);
		}
		else if(elapsedTimes[0] >= 3000)
		{
			changeScreen(4);
			return;
		}
		drawFrame(graphics, 0);
	}

	/**
	 * Level select (screen 14): left and right move among three options. Fire after 0.5 seconds
	 * draws a prize of (1 to 4) * 5 times the mode factor, whichever option is highlighted. After
	 * 5 seconds the round moves on with roundScore still 0 from startOptionRound.
	 */
	private void drawLevelSelect(Graphics graphics)
	{
		if(lastKeyCode != 0)
		{
			if(gameAction == 8 && keyState == 1 && elapsedTimes[0] > 500)
			{
				roundScore = (Math.abs(GameScreen.random.nextInt()) % 4 + 1) * 5 * modeMultipliers[modeIndex];
				changeScreen(15);
				return;
			}
			else if(gameAction == 2 && keyState == 1)
			{
				if(selectedOption > 0)
				{
					selectedOption--;
				}
			}
			else if(gameAction == 5 && keyState == 1 && selectedOption < 2)
			{
				selectedOption++;
			}
		}
		if(elapsedTimes[0] < 5000)
		{
			barFill = (elapsedTimes[0] * gaugeSprite.height) / 5000;
		}
		else
		{
			barFill = gaugeSprite.height;
		}
		drawGrid(graphics);
		graphics.drawImage(menuSprite.getImage(), (176 - menuSprite.width) / 2, 111, 20);
		int x = (176 - optionSprites[1].width) / 2;
		int i = 3;
		while(i-- > 0)
		{
			if(i == selectedOption)
			{
				graphics.drawImage(optionSprites[1].getImage(), x + (i - 1) * 50, 93, 20);
			}
			else
			{
				graphics.drawImage(optionSprites[0].getImage(), x + (i - 1) * 50, 93, 20);
			}
		}
		drawFrame(graphics, 0);
		if(elapsedTimes[0] > 5000)
		{
			changeScreen(15);
		}
	}

	/**
	 * Draws stackHeight arrow pairs in 11-pixel rows rising from y 119, plus one arrow in the next
	 * row for swingDirection's sign. With stackHeight 2, the pairs sit at 108 and 119 and the
	 * single arrow at 97.
	 */
	private void drawArrowStack(Graphics g)
	{
		int i;

		clipTo(g, 0, 0, 176, 208);
		for(i = stackHeight; i-- > 0; )
		{
			g.drawImage(arrowLeftImage, 151, 130 - 11 * (i + 1), 20);
			g.drawImage(arrowRightImage, 159, 130 - 11 * (i + 1), 20);
		}
		clipTo(g, 0, 0, 176, 208);
		if(swingDirection > 0)
		{
			g.drawImage(arrowRightImage, 159, 130 - 11 * (stackHeight + 1), 20);
		}
		else if(swingDirection < 0)
		{
			g.drawImage(arrowLeftImage, 151, 130 - 11 * (stackHeight + 1), 20);
		}
	}

	/**
	 * Double-up screen 13: the arrow flips back and forth, and fire decides the outcome by which
	 * arrow is lit.
	 */
	private void drawSpinnerRound(Graphics graphics)
	{
		drawHeader(graphics);
		drawCellSprite(graphics, 77, 68);
		if(elapsedTimes[1] > 900)
		{
			SoundManager.play(14);
			resetFrameTimer(1);
		}
		drawArrowStack(graphics);
		graphics.drawImage(bannerImage, 149, 50, 20);
		// Fire while swingDirection is non-negative forces it to 1 and goes to screen 10, which
		// clears roundScore. While it is negative, fire doubles roundScore and goes to screen 11,
		// where the non-zero direction adds an arrow row.
		if(lastKeyCode != 0 && elapsedTimes[0] > 100 && keyState == 1 && gameAction == 8)
		{
			if(swingDirection >= 0)
			{
				swingDirection = 1;
				changeScreen(10);
				return;
			}
			roundScore *= 2;
			SoundManager.play(12);
			changeScreen(11);
			return;
		}
		// Steps toward zero each frame; at zero it picks 1 to 5 frames with the opposite sign, so
		// the arrows alternate with random dwell times.
		boolean reverse = swingDirection < 0;
		swingDirection += reverse ? 1 : -1;
		if(swingDirection == 0)
		{
			swingDirection = Math.abs(random.nextInt() % 5) + 1;
			swingDirection = reverse ? swingDirection : -swingDirection;
		}
	}

	/**
	 * Screen 12 offers two panels: one returns to the bet menu and the other leads to the
	 * double-up round.
	 */
	private void drawReelRound(Graphics graphics){
		// Sums the line payouts times the mode factor once, refreshing the score picture after
		// each line outside light mode.
		if(roundScore == 0){
			int level = tierMultipliers[tierIndex];
			while(level-- > 0){
				roundScore += rewardPerLane[level] * modeMultipliers[modeIndex];
				if(!GameScreen.lightMode){
					renderScore(roundScore);
				}
			}
		}
		if(lastKeyCode != 0 && elapsedTimes[0] > 100)
		{
			// Any of up, left, down or right swaps which panel animates.
			if((gameAction == 1 || gameAction == 2 || gameAction == 6 || gameAction == 5) && keyState == 1)
			{
				SoundManager.play(4);
				if(useAlternate)
				{
					shownBlend = alternateFrames;
				}
				else
				{
					shownBlend = plainFrames;
				}
				useAlternate = !useAlternate;
			}
			else if(isHoldActive())
			{
				// A hold goes back to the bet menu, whose coin animation pays roundScore out, when
				// the left panel is animated, and to the spinner round when the right one is.
				SoundManager.play(1);
				if(!useAlternate)
				{
					changeScreen(4);
					return;
				}
				changeScreen(13);
				return;
			}
		}
		drawHeader(graphics);
		if(elapsedTimes[0] % 500 > 250)
		{
			graphics.drawImage(bannerImage, 149, 50, 20);
		}
		drawArrowStack(graphics);
		// The animated panel's frame swings through 0 to blendSteps + 1, advancing every 100 ms.
		int frame = triangleWave(elapsedTimes[0] / 100, blendSteps + 1);
		DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
		if(!useAlternate)
		{
			direct.drawPixels(backBlend[frame], true, 0, 65, 11, 99, 65, 22, 0, 4444);
			direct.drawPixels(backPixelSets[0], true, 0, 65, 78, 99, 65, 22, 0, 4444);
		}
		else
		{
			direct.drawPixels(frontBlend[frame], true, 0, 65, 78, 99, 65, 22, 0, 4444);
			direct.drawPixels(frontPixelSets[0], true, 0, 65, 11, 99, 65, 22, 0, 4444);
		}
		drawCellSprite(graphics, 77, 68);
	}

	/**
	 * Screen 11 shows a badge for the win, then routes onward by arrow count and special symbol.
	 */
	private void drawPowerRound(Graphics g)
	{
		boolean skip = false;

		if(lastKeyCode != 0 && elapsedTimes[0] > 500)
			skip = isHoldActive();

		// After 2.75 seconds it moves on by itself; a hold after 0.5 seconds also moves on.
		if(elapsedTimes[0] > 2750)
			skip = true;

		if(skip)
		{

			// A non-zero direction left by a successful double adds an arrow row; more than four
			// rows finish on screen 20.
			if(swingDirection != 0)
			{
				swingDirection = 0;
				stackHeight++;
			}

			if(stackHeight > 4)
			{
				changeScreen(20);
			}
			else
			{
				// Otherwise the special symbol chooses the bonus round, and without one the reel
				// round follows.
				switch(specialMask)
				{
					case 256:
						changeScreen(14);
						return;
					case 512:
						changeScreen(16);
						return;
					case 1024:
						changeScreen(18);
						return;
					default:
						changeScreen(12);
						return;
				}
			}
		}
		else
		{
			drawHeader(g);
			drawArrowStack(g);
			if(elapsedTimes[0] < 2250)
			{
				if(swingDirection != 0)
					g.drawImage(idleBadge.getImage(), 47, 63, 20);
				// The badge blinks during the first second and then stays lit; the returns inside
				// the switch end the frame's drawing.
				if((elapsedTimes[0] - 250) % 500 > 250 || elapsedTimes[0] > 1000)
				{
					if(swingDirection != 0)
						g.drawImage(activeBadge.getImage(), 47, 63, 20);
					else
					{
						switch(specialMask)
						{
							case 256:
								g.drawImage(powerUpSprites[0].getImage(), 47, 63, 20);
								return;
							case 512:
								g.drawImage(powerUpSprites[1].getImage(), 47, 63, 20);
								return;
							case 1024:
								g.drawImage(powerUpSprites[2].getImage(), 47, 63, 20);
								return;
							default:
								g.drawImage(idleBadge.getImage(), 47, 63, 20);
								return;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the stored reel picture, the selected button and the light strip clipped to 135x23 at
	 * x 21; the light pattern advances every second frame.
	 */
	private void drawHeader(Graphics g)
	{
		g.drawImage(offscreenImage, 9, 49, 20);
		drawGridFrame(g, true);
		clipTo(g, 21, 0, 135, 23);
		g.drawImage(backgroundSprite.getImage(), 0, 0, 20);
		if(screenId == 9 || screenId == 20 || screenId == 11)
		{
			drawLayout(g, idleState, frameCounts[0] / 2 % LayoutConstants.ANIMATION_LENGTHS[idleState]);
		}
		else
		{
			drawLayout(g, variantIndex, frameCounts[0] / 2 % LayoutConstants.ANIMATION_LENGTHS[variantIndex]);
		}
	}

	/**
	 * Alpha-blends the 136x84 buffer onto the given graphics and outlines it; drawn into
	 * offscreenGraphics, it changes what drawHeader shows on later screens.
	 */
	private void drawSnapshotOverlay(Graphics g)
	{
		clipTo(g, 0, 0, 136, 84);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawPixels(snapshotPixels, true, 0, 136, 0, 0, 136, 84, 0, 4444);
		g.setColor(15243533);
		g.drawRect(0, 1, 135, 82);
	}

	/**
	 * Screen 9 flashes every winning line for 1 second on a 500 ms cycle, then marks the stored
	 * picture and goes to screen 11; a hold after 0.5 seconds goes to screen 12.
	 */
	private void drawSnapshotRound(Graphics g)
	{
		if(lastKeyCode != 0 && elapsedTimes[0] > 500)
		{
			if(isHoldActive())
			{
				drawSnapshotOverlay(offscreenGraphics);
				changeScreen(12);
			}
		}
		drawHeader(g);
		if(elapsedTimes[0] < 1000)
		{
			int level = tierMultipliers[tierIndex];
			while(level-- > 0)
				if(elapsedTimes[0] % 500 > 250 && rewardPerLane[level] > 0)
					drawPatternLine(g, level);
		}
		else
		{
			drawSnapshotOverlay(offscreenGraphics);
			changeScreen(11);
		}
	}

	/**
	 * Screen 10 blinks the result sprite and returns to the bet menu on a hold after 0.5 seconds
	 * or after 2.5 seconds.
	 */
	private void drawEndRound(Graphics g)
	{
		if(lastKeyCode != 0 && elapsedTimes[0] > 500)
		{
			if(isHoldActive())
			{
				changeScreen(4);
				return;
			}
		}
		if(elapsedTimes[0] > 2500)
		{
			changeScreen(4);
			return;
		}
		else
		{
			drawHeader(g);
			drawArrowStack(g);
			if((elapsedTimes[0] - 250) % 500 > 250 || elapsedTimes[0] > 1000)
				g.drawImage(resultSprite.getImage(), 47, 63, 20);
		}
	}

	/**
	 * Scores the stopped reels: a special symbol on the middle reel wins a bonus outright;
	 * otherwise each active payline is tested against matchPatterns.
	 */
	private boolean checkWin()
	{
		boolean hasWin = false;
		roundScore = 0;
		stackHeight = 0;
		swingDirection = 0;
		specialMask = 0;
		// Index of the middle reel's top visible symbol, one before the position's index; position
		// 280, for example, gives index 10, so the window is symbols 9, 10 and 11.
		int selected = (reelPositions[2] / reelSpacing - 1 + reelStrips[2].length) % reelStrips[2].length;
		for(int slot = 0; slot < 3; slot++)
		{
			int symbolIndex = (selected + slot) % reelStrips[2].length;
			// A special symbol anywhere in that window wins the bonus and skips line scoring.
			if((bitMasks[reelStrips[2][symbolIndex]] & 0x700) > 0)
			{
				specialMask = bitMasks[reelStrips[2][symbolIndex]];
				hasWin = true;
				return hasWin;
			}
		}

		int[] stops = new int[5];
		// Scores the first tierMultipliers[tierIndex] paylines.
		int level = tierMultipliers[tierIndex];
		while(level-- > 0)
		{
			rewardPerLane[level] = 0;
			int row = directionVectors[level].length;
			while(row-- > 0)
			{
				// Each reel's symbol on this line is its centre index plus the line's offset, kept
				// in range by adding the strip length before the modulo.
				int symbolIndex = (reelPositions[row] / reelSpacing + directionVectors[level][row] + reelStrips[row].length) % reelStrips[row].length;
				stops[row] = reelStrips[row][symbolIndex];
			}

			// For stops 6, 6, 7, 6, 3, row 0 fails on the last reel (129 & 8 = 0) but row 1
			// matches, because its last mask is 65535, and pays 15.
			for(int pattern = 0; pattern < matchPatterns.length; pattern++)
			{
				boolean match = true;
				row = directionVectors[level].length;
				while(row-- > 0)
				{
					if((matchPatterns[pattern][row] & bitMasks[stops[row]]) == 0)
					{
						match = false;
						break;
					}

				}

				if(match)
				{
					hasWin = true;
					rewardPerLane[level] = matchPatterns[pattern][5];
					break;
				}
			}

		}

		return hasWin;
	}

	/**
	 * Payment screen 6: confirms tier and mode, takes the bet from coins, then picks stop
	 * positions and starts the spin.
	 */
	private void drawMainMenu(Graphics graphics)
	{
		if(needsRedraw)
		{
			needsRedraw = false;
		}
		graphics.drawImage(backgroundSprite.getImage(), 0, 0, 20);
		graphics.drawImage(footerImage, 176, 208, 40);
		graphics.drawImage(frameImages[frameImages.length - 1], 27, 158, 20);
		drawSegments(graphics, 20);
		drawButtonPanel(graphics);
		graphics.drawImage(offscreenImage, 9, 49, 20);
		// A hold finishes both confirmation stages at once and charges whatever is still pending.
		if(lastKeyCode != 0 && isHoldActive())
		{
			if(!tierSelected)
			{
				if(tierIndex == 0)
				{
					tierIndex = 1;
					currentBet = tierMultipliers[tierIndex] * modeMultipliers[1];
					pendingCost = currentBet;
				}
				resetFrameTimer(1);
				tierSelected = true;
			}
			if(!modeSelected)
			{
				if(modeIndex == 0)
				{
					modeIndex = 1;
					currentBet = tierMultipliers[tierIndex] * modeMultipliers[modeIndex];
					pendingCost = currentBet;
				}
				resetFrameTimer(1);
				modeSelected = true;
			}
			if(pendingCost > 0)
			{
				coins -= pendingCost;
				pendingCost = 0;
			}
		}
		// Tier stage: the tier's paylines flash for 1 second while the bet is shown.
		if(!tierSelected)
		{
			if(tierIndex == 0)
			{
				tierIndex = 1;
				currentBet = tierMultipliers[tierIndex] * modeMultipliers[1];
				pendingCost = currentBet;
			}
			if(elapsedTimes[1] < 1000)
			{
				if(elapsedTimes[1] % 500 > 250)
				{
					int level = tierMultipliers[tierIndex];
					while(level-- > 0)
					{
						drawPatternLine(graphics, level);
					}
				}
				drawCounter(graphics, currentBet, 2, 153, 41, 0);
			}
			else
			{
				resetFrameTimer(1);
				tierSelected = true;
			}
		}
		else if(!modeSelected)
		{
			if(modeIndex == 0)
			{
				modeIndex = 1;
				currentBet = tierMultipliers[tierIndex] * modeMultipliers[modeIndex];
				pendingCost = currentBet;
			}
			// Mode stage: the bet blinks for 0.75 seconds.
			if(elapsedTimes[1] < 750)
			{
				if(elapsedTimes[1] % 500 > 250)
				{
					drawCounter(graphics, currentBet, 2, 153, 41, 0);
				}
			}
			else
			{
				resetFrameTimer(1);
				modeSelected = true;
			}
		}
		else if(pendingCost <= 0)
		{
			drawCounter(graphics, currentBet, 2, 153, 41, 0);
			int reel = 5;
			while(reel-- > 0)
			{
				// Stop positions are random strip indexes times reelSpacing.
				reelOffsets[reel] = Math.abs(random.nextInt() % 64) * reelSpacing;
				// while a penalty is pending, the middle reel must not stop on a special symbol
				if(reel == 2 && penaltyTimer > 0)
				{
					while(true)
					{
						int first = (reelOffsets[reel] / reelSpacing - 1 + 64) % 64;
						boolean special = false;
						for(int slot = 0; slot < 3; slot++)
						{
							int symbolIndex = (first + slot) % reelStrips[2].length;
							if((bitMasks[reelStrips[2][symbolIndex]] & 0x700) > 0)
							{
								special = true;
							}
						}
						if(!special)
						{
							break;
						}
						reelOffsets[reel] = Math.abs(random.nextInt() % 64) * reelSpacing;
					}
				}
				// The spin starts one pixel before the current position, wrapped into range, and
				// the bounce countdown restarts.
				lastReelPositions[reel] = reelPositions[reel] = (reelPositions[reel] + reelPixelLength - 1) % reelPixelLength;
				reelTimers[reel] = 5;
			}
			changeScreen(5);
		}
		else
		{
			// The bet is drained by a quarter per frame, or entirely once the quarter rounds to 0:
			// a cost of 20 goes 15, 12, 9, 7, 6, 5, 4, 3, 0.
			int step = pendingCost / 4;
			if(step == 0)
			{
				step = pendingCost;
			}
			coins -= step;
			pendingCost -= step;
		}
		drawCounter(graphics, coins, 6, 98, 41, 0);
	}

	/**
	 * Spinning screen 5 animates each reel through acceleration, steady spin, slowdown and bounce
	 * on fixed times, then scores the result.
	 */
	private void drawPlayRound(Graphics graphics)
	{
		boolean finished = false;
		if(lastKeyCode != 0 && isHoldActive())
		{
			finished = true;
		}
		if(elapsedTimes[1] > 1000)
		{
			SoundManager.play(9);
			resetFrameTimer(1);
		}
		int reel = 5;
		while(reel-- > 0)
		{
			if(elapsedTimes[0] < 3200)
			{
				// Reel r starts 200 + 100r ms after the screen opens.
				if(reel * 100 + 200 < elapsedTimes[0])
				{
					int time = elapsedTimes[0] - reel * 100 - 200;
					if(time < 1700)
					{
						// The reel accelerates as time squared / 3000 pixels. At 1700 ms it has
						// moved 963 pixels at about 1.13 pixels per millisecond, the same speed
						// (1700 / 1500) the steady phase uses, so there is no jump. Blur rises at
						// 566 and 1275 ms.
						reelPositions[reel] = (lastReelPositions[reel] + time * time / 3000) % reelPixelLength;
						if(time > 566)
						{
							reelStates[reel] = 1;
						}
						if(time > 1275)
						{
							reelStates[reel] = 2;
						}
						continue;
					}
					reelPositions[reel] = (lastReelPositions[reel] + 963 + (time - 1700) * 1700 / 1500) % reelPixelLength;
				}
				continue;
			}
			if(elapsedTimes[0] < 7400)
			{
				// From 3.2 seconds, time counts down toward reel r's stop, and the position is its
				// offset + 15 minus time squared / 3000. When time reaches 150, at 4750 + 500r ms,
				// the position is offset + 8 and the bounce takes over.
				int time = 4900 - elapsedTimes[0] + reel * 500;
				if(4900 - elapsedTimes[0] > -reel * 500 + 150)
				{
					reelPositions[reel] = (reelPixelLength - time * time / 3000 % reelPixelLength + reelOffsets[reel] + 15) % reelPixelLength;
					// Blur steps down as the reel slows: level 2 below 1416, level 1 below 1275,
					// level 0 below 850.
					if(time < 1416)
					{
						reelStates[reel] = 2;
					}
					if(time < 1275)
					{
						reelStates[reel] = 1;
					}
					if(time < 850)
					{
						reelStates[reel] = 0;
					}
					continue;
				}
				// Each frame of the bounce moves reelTimers one step through bounceOffsets.
				reelPositions[reel] = reelOffsets[reel] + bounceOffsets[reelTimers[reel]];
				if(reelTimers[reel] > 0)
				{
					reelTimers[reel]--;
				}
				reelStates[reel] = 0;
				continue;
			}
			// After 7.4 seconds the spin is over.
			finished = true;
		}
		// Static parts are drawn once after each screen change.
		if(needsRedraw)
		{
			graphics.drawImage(backgroundSprite.getImage(), 0, 0, 20);
			graphics.drawImage(footerImage, 176, 208, 40);
			graphics.drawImage(frameImages[frameImages.length - 1], 27, 158, 20);
			drawSegments(graphics, 20);
			drawButtonPanel(graphics);
			drawCounter(graphics, currentBet, 2, 153, 41, 0);
			drawCounter(graphics, coins, 6, 98, 41, 0);
			offscreenGraphics.drawImage(backgroundSprite.getImage(), -9, -49, 20);
			needsRedraw = false;
		}
		drawHeader(graphics);
		drawReels(graphics);
		// Snaps the reels to their targets, reopens both choices, draws the final reels into the
		// stored picture and scores. A special win sets the penalty to 10 and goes to 11, a line
		// win goes to 9, and no win goes to 10.
		if(finished)
		{
			int index = 5;
			while(index-- > 0)
			{
				reelStates[index] = 0;
				reelPositions[index] = reelOffsets[index];
			}
			modeSelected = false;
			tierSelected = false;
			SoundManager.stop();
			offscreenGraphics.drawImage(backgroundSprite.getImage(), -9, -49, 20);
			drawReels(offscreenGraphics, -9, 2);
			graphics.drawImage(offscreenImage, 9, 49, 20);
			if(checkWin())
			{
				if(specialMask != 0)
				{
					penaltyTimer = 10;
					SoundManager.play(13);
					drawSnapshotOverlay(offscreenGraphics);
					changeScreen(11);
					return;
				}
				SoundManager.play(11);
				changeScreen(9);
				return;
			}
			drawSnapshotOverlay(offscreenGraphics);
			changeScreen(10);
		}
	}

	private void drawButtonPanel(Graphics graphics)
	{
		drawGridFrame(graphics, false);
	}

	/**
	 * Draws buttons 8 to 0, or only the selected one. The selected button takes state 1, or 2
	 * while fire is down; the chosen mode or tier button takes 3. Every button except the start
	 * button takes 4 outside the bet menu.
	 */
	private void drawGridFrame(Graphics graphics, boolean selectedOnly)
	{
		clipTo(graphics, 0, 0, 176, 208);
		int button = 9;
		while(button-- > 0)
		{
			if(selectedOnly && button != selectedSlot)
			{
				continue;
			}
			int state = 0;
			if(selectedSlot == button)
			{
				state = 1;
				if(lastKeyCode != 0 && gameAction == 8)
				{
					state = 2;
				}
			}
			// Button number of the chosen mode, or -1 if none is chosen.
			int modeButton = modeIndex > 0 ? modeIndex + 4 : -1;
			if(modeButton == button && state != 2)
			{
				state = 3;
			}
			if(tierIndex - 1 == button && state != 2)
			{
				state = 3;
			}
			// The start button uses shape 9 on screens 4, 12 and 13 and shape 4 elsewhere.
			int shape = button;
			if(button == 4)
			{
				if(screenId != 4 && screenId != 12 && screenId != 13)
				{
					shape = 4;
				}
				else
				{
					shape = 9;
				}
			}
			else if(screenId != 4)
			{
				state = 4;
			}
			DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
			// The selected button shows the animated shownBlend frame instead of its fixed state
			// unless it is being pressed.
			if(button == selectedSlot && state != 2)
			{
				int frame = triangleWave(elapsedTimes[0] / 100, blendSteps + 1);
				direct.drawPixels(shownBlend[frame], true, 0, buttonSizes[shape][0], buttonPositions[button][0], buttonPositions[button][1], buttonSizes[shape][0],
					buttonSizes[shape][1], 0, 4444);
				continue;
			}
			direct.drawPixels(slotPalettes[shape][state], true, 0, buttonSizes[shape][0], buttonPositions[button][0], buttonPositions[button][1], buttonSizes[shape][0],
				buttonSizes[shape][1], 0, 4444);
		}
	}

	/**
	 * Base sparkle frame for d = step - start is d up to 3, then 6 - d, and nothing after d = 6;
	 * with start 3 at step 8, frame 1 shows. Each path point shows frame 3 only on its own step.
	 * Frames are square strip cells as wide as the image is high.
	 */
	private void drawScrollPath(Graphics graphics, int[] path, int step)
	{
		int size = sparkleImage.getHeight();
		int baseX = path[0];
		int baseY = path[1];
		int start = path[2];
		if(start >= 0)
		{
			int frame = step - start > 3 ? 6 - (step - start) : step - start;
			if(frame >= 0)
			{
				clipTo(graphics, baseX - size / 2, baseY - size / 2, size, size);
				graphics.drawImage(sparkleImage, baseX - size / 2 - frame * size, baseY - size / 2, 20);
			}
		}
		int point = path.length / 3;
		// Stops at point 1 because the first triple is the path's header.
		while(point-- > 1)
		{
			int dx = path[point * 3 + 0];
			int dy = path[point * 3 + 1];
			if(step == path[point * 3 + 2])
			{
				clipTo(graphics, baseX + dx - size / 2, baseY + dy - size / 2, size, size);
				graphics.drawImage(sparkleImage, baseX + dx - size / 2 - size * 3, baseY + dy - size / 2, 20);
			}
		}
	}

	/**
	 * Replays the animation from its start on every call: each step whose cumulative duration fits
	 * within frame sets its light's state, in order, and a negative light id sets all lights. Each
	 * light area is then clipped and filled from the icon its state selects.
	 */
	private void drawLayout(Graphics graphics, int layout, int frame)
	{
		int time = 0;
		for(int step = 0; step < LayoutConstants.ANIMATION_STEPS[layout].length; step++)
		{
			if((time += LayoutConstants.ANIMATION_STEPS[layout][step][1]) <= frame)
			{
				if(LayoutConstants.ANIMATION_STEPS[layout][step][0] < 0)
				{
					int light = layerStates.length;
					while(light-- > 0)
					{
						layerStates[light] = LayoutConstants.ANIMATION_STEPS[layout][step][2];
					}
					continue;
				}
				layerStates[LayoutConstants.ANIMATION_STEPS[layout][step][0]] = LayoutConstants.ANIMATION_STEPS[layout][step][2];
			}
		}
		int light = LayoutConstants.LIGHT_AREAS.length;
		while(light-- > 0)
		{
			int area = LayoutConstants.LIGHT_AREAS[light].length;
			while(area-- > 0)
			{
				clipTo(graphics, 22 + LayoutConstants.LIGHT_AREAS[light][area][0], 1 + LayoutConstants.LIGHT_AREAS[light][area][1],
					LayoutConstants.LIGHT_AREAS[light][area][2], LayoutConstants.LIGHT_AREAS[light][area][3]);
				if(layerStates[light] == 1)
				{
					graphics.drawImage(statusIconOne.getImage(), 22, 1, 20);
					continue;
				}
				if(layerStates[light] == 2)
				{
					graphics.drawImage(statusIconTwo.getImage(), 22, 1, 20);
				}
			}
		}
		clipTo(graphics, 0, 0, 176, 208);
	}

	/**
	 * Bet menu extras: the selected button's side animations, the coin payout, the sparkle paths,
	 * the lights and an occasional sound.
	 */
	private void drawMenuDetails(Graphics graphics)
	{
		clipTo(graphics, 0, 0, 176, 208);
		if(selectedSlot > 4 && selectedSlot < 9)
		{
			// With a mode button selected, the frames play up and then down at 250 ms each; with 7
			// frames the 14-tick cycle includes one blank tick at -1.
			int frame = frameImages.length - 1
				- Math.abs(elapsedTimes[0] / 250 % (frameImages.length * 2) - (frameImages.length - 1));
			if(frame >= 0)
			{
				graphics.drawImage(frameImages[frame], 27, 158, 20);
			}
		}
		else
		{
			graphics.drawImage(frameImages[frameImages.length - 1], 27, 158, 20);
		}
		if(selectedSlot > -1 && selectedSlot < 4)
		{
			// With a tier button selected, the segment patterns cycle every 250 ms.
			drawSegments(graphics, elapsedTimes[0] / 250 % segmentMasks.length);
		}
		else
		{
			drawSegments(graphics, 20);
		}
		// coinFrame / 2 picks the item sprite, and on odd frames a quarter of roundScore moves
		// into coins.
		if(!GameScreen.lightMode && (coinFrame > 0 || roundScore > 0))
		{
			graphics.drawImage(itemSprites[coinFrame / 2].getImage(), 55, 191, 20);
			if(coinFrame % 2 == 1 && roundScore > 0)
			{
				int step = roundScore / 4;
				if(step == 0)
				{
					step = roundScore;
				}
				coins += step;
				roundScore -= step;
			}
			// Once everything is paid, the frames play through 13 and reset to 0; while paying,
			// they loop from 6 to 11.
			if(roundScore <= 0 && coinFrame >= 3)
			{
				if(++coinFrame < 11)
				{
					coinFrame = 10 + coinFrame % 2;
				}
				else if(coinFrame > 13)
				{
					coinFrame = 0;
				}
			}
			else if(++coinFrame > 11)
			{
				coinFrame = 6;
			}
		}
		// Two paths run half a cycle apart over an 8-second loop.
		drawScrollPath(graphics, scrollPaths[0], elapsedTimes[0] / 100 % 80);
		drawScrollPath(graphics, scrollPaths[1], (elapsedTimes[0] / 100 + 40) % 80);
		// After 5 seconds without a key press, layout 2 replaces the variant.
		if(elapsedTimes[2] > 5000)
		{
			drawLayout(graphics, 2, frameCounts[0] / 2 % LayoutConstants.ANIMATION_LENGTHS[2]);
		}
		else
		{
			drawLayout(graphics, variantIndex, frameCounts[0] / 2 % LayoutConstants.ANIMATION_LENGTHS[variantIndex]);
		}
		// True on the frame in which elapsed time passes a multiple of 3.9 seconds; it plays one
		// of sounds 5 to 8.
		if(elapsedTimes[0] % 3900 - frameDeltas[0] < 0)
		{
			SoundManager.play(5 + Math.abs(random.nextInt()) % 4);
		}
	}

	/**
	 * Draws rows of five 3-pixel vertical strokes 3 pixels apart, each row 2 pixels further left
	 * and 3 pixels lower. Bit 0 is row 0, column 0, and each row starts 8 bits further up.
	 */
	private void drawSegments(Graphics graphics, int index)
	{
		graphics.setColor(0);
		int bit = 1;
		for(int row = 0; row < 3; row++)
		{
			int x = 38 + (2 - row) * 2;
			int y = 141 + row * 3;
			for(int col = 0; col < 5; col++)
			{
				if((segmentMasks[index] & bit) > 0)
				{
					graphics.drawLine(x, y, x, y + 2);
				}
				x += 3;
				bit <<= 1;
			}
			bit <<= 3;
		}
	}

	/**
	 * Starting values that loadSave may replace: 100 coins, mode 1, tier 1 and a bet of 1 x 1.
	 */
	public final void initDefaults()
	{
		coins = 100;
		modeIndex = 1;
		modeSelected = false;
		tierIndex = 1;
		tierSelected = false;
		currentBet = 1;
	}

	/**
	 * Tells a tap of fire from a hold. It changes fadeTimer, so each call in a frame counts down
	 * again. A press starts a 200 ms window, and later frames subtract their delta. It returns
	 * true when the key is released within that window, or once holding has run the count below
	 * zero. Any other action zeroes fadeTimer.
	 */
	private boolean isHoldActive()
	{
		if(gameAction != 8)
		{
			fadeTimer = 0;
			return false;
		}
		if(gameAction == 8 && keyState == 1)
		{
			fadeTimer = 200;
		}
		else if(gameAction == 8 && keyState == 2 && fadeTimer > 0)
		{
			fadeTimer -= frameDeltas[0];
			// An exact zero becomes -1 so it still reads as expired.
			if(fadeTimer == 0)
			{
				fadeTimer = -1;
			}
		}
		return gameAction == 8 && keyHeld && fadeTimer > 0 || fadeTimer < 0;
	}

	/**
	 * Entering the bet menu: reels snap to their stops and both choices reopen. The selected
	 * button animates from its selected state to its chosen state, or uses the plain set if it is
	 * the start button.
	 */
	private void resetRound()
	{
		int count = 5;
		while(count-- > 0)
		{
			reelStates[count] = 0;
			reelPositions[count] = reelOffsets[count];
		}
		modeSelected = false;
		tierSelected = false;
		backgroundSprite.ensureImage();
		statusIconOne.ensureImage();
		statusIconTwo.ensureImage();
		SoundManager.stop();
		pickVariant();

		if(selectedSlot == 4)
		{
			shownBlend = plainFrames;
			return;
		}
		shownBlend = blendPalettes(slotPalettes[selectedSlot][1], slotPalettes[selectedSlot][3], blendSteps);
	}

	/**
	 * Bet menu: keys move the selection over the nine buttons, fire chooses a mode or tier, and a
	 * hold on the start button goes to payment.
	 */
	private void drawModeMenu(Graphics graphics)
	{
		if(lastKeyCode != 0)
		{
			int previous = selectedSlot;
			// Left and right move within the tier row (0 to 3) or the mode row (5 to 8) and pass
			// through the start button, which returns to the row it was entered from as
			// cycleForward records.
			if(gameAction == 2 && keyState == 1)
			{
				if(selectedSlot == 4 && !cycleForward)
				{
					selectedSlot = 8;
				}
				else if(selectedSlot > 0)
				{
					selectedSlot--;
				}
				else
				{
					selectedSlot = 4;
				}
			}
			else if(gameAction == 5 && keyState == 1)
			{
				if(selectedSlot == 4 && cycleForward)
				{
					selectedSlot = 0;
				}
				else if(selectedSlot < 8)
				{
					selectedSlot++;
				}
				else
				{
					selectedSlot = 4;
				}
			}
			else if(gameAction == 1 && keyState == 1)
			{
				// Up and down switch rows while keeping the column.
				if(selectedSlot >= 5)
				{
					cycleForward = true;
					selectedSlot -= 5;
				}
			}
			else if(gameAction == 6 && keyState == 1)
			{
				if(selectedSlot < 4)
				{
					cycleForward = false;
					selectedSlot += 5;
				}
			}
			else if(gameAction == 8 && keyState == 1)
			{
				// Fire on the start button primes the hold timer; on a mode or tier button it sets
				// that choice and the bet. previous = -1 forces the highlight to be rebuilt
				// without the move sound.
				if(selectedSlot == 4)
				{
					isHoldActive();
				}
				else if(selectedSlot > 4 && selectedSlot < 9)
				{
					SoundManager.play(1);
					modeIndex = selectedSlot - 4;
					// For example, mode 3 with tier 2 gives 3 * 3 = 9.
					currentBet = modeMultipliers[modeIndex] * tierMultipliers[tierIndex == 0 ? 1 : tierIndex];
					modeSelected = true;
					previous = -1;
				}
				else if(selectedSlot > -1 && selectedSlot < 4)
				{
					SoundManager.play(1);
					tierIndex = selectedSlot + 1;
					currentBet = modeMultipliers[modeIndex == 0 ? 1 : modeIndex] * tierMultipliers[tierIndex];
					tierSelected = true;
					previous = -1;
				}
			}
			// A hold on the start button after 0.5 seconds goes to payment.
			if(isHoldActive() && elapsedTimes[0] > 500 && selectedSlot == 4)
			{
				SoundManager.play(1);
				changeScreen(6);
				return;
			}
			if(previous != selectedSlot)
			{
				if(previous >= 0)
				{
					SoundManager.play(4);
				}
				// A button already chosen animates from selected to chosen; any other button
				// animates from normal to selected.
				if(modeIndex == selectedSlot - 4 && selectedSlot > 4 && selectedSlot < 9 || tierIndex == selectedSlot + 1 && selectedSlot > -1 && selectedSlot < 4)
				{
					shownBlend = blendPalettes(slotPalettes[selectedSlot][1], slotPalettes[selectedSlot][3], blendSteps);
				}
				else if(selectedSlot == 4)
				{
					shownBlend = plainFrames;
				}
				else
				{
					shownBlend = blendPalettes(slotPalettes[selectedSlot][0], slotPalettes[selectedSlot][1], blendSteps);
				}
			}
		}
		// The stored reel picture is refreshed once after each screen change.
		if(needsRedraw)
		{
			clipTo(graphics, 0, 0, 176, 208);
			offscreenGraphics.drawImage(backgroundSprite.getImage(), -9, -49, 20);
			drawReels(offscreenGraphics, -9, 2);
			needsRedraw = false;
		}
		graphics.drawImage(backgroundSprite.getImage(), 0, 0, 20);
		graphics.drawImage(footerImage, 176, 208, 40);
		drawButtonPanel(graphics);
		graphics.drawImage(offscreenImage, 9, 49, 20);
		if(selectedSlot > 4 && selectedSlot < 9)
		{
			// On a mode button, the counter previews that mode's bet: orange if the mode is
			// chosen, blinking otherwise.
			int bet = modeMultipliers[selectedSlot - 4] * tierMultipliers[tierIndex == 0 ? 1 : tierIndex];
			if(modeIndex == selectedSlot - 4)
			{
				drawCounter(graphics, bet, 2, 153, 41, 16744448);
			}
			else if(elapsedTimes[0] % 500 > 250)
			{
				drawCounter(graphics, bet, 2, 153, 41, 0);
			}
		}
		else
		{
			drawCounter(graphics, currentBet, 2, 153, 41, 0);
		}
		// On a tier button, its paylines preview: steady if the tier is chosen, blinking
		// otherwise.
		if(selectedSlot > -1 && selectedSlot < 4 && (elapsedTimes[0] % 500 > 250 || tierIndex == selectedSlot + 1))
		{
			int level = tierMultipliers[selectedSlot + 1];
			while(level-- > 0)
			{
				drawPatternLine(graphics, level);
			}
		}
		drawCounter(graphics, coins, 6, 98, 41, 0);
		drawMenuDetails(graphics);
	}

	/**
	 * Draws the payline as a black outline one pixel above and below, then in its own colour, with
	 * a second pixel on sloped segments; horizontal end segments get short black caps.
	 */
	private void drawPatternLine(Graphics graphics, int line)
	{
		clipTo(graphics, 0, 0, 176, 208);
		int[] colors = {504844, 16777215, 47848, 1173729, 12124022, 410545, 16714242, 16504654, 16711896};
		graphics.setColor(0);
		int point = lineLayouts[line].length - 1;
		while(point-- > 0)
		{
			int x1 = lineLayouts[line][point][0] + 12;
			int y1 = lineLayouts[line][point][1] + 56;
			int x2 = lineLayouts[line][point + 1][0] + 12;
			int y2 = lineLayouts[line][point + 1][1] + 56;
			if(y1 != y2)
			{
				if(y1 > y2)
				{
					graphics.drawLine(x1, y1 - 2, x2 - 1, y2 - 1);
				}
				else
				{
					graphics.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
				}
			}
			else
			{
				graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
				if(point == 0)
				{
					graphics.drawLine(x1 - 1, y1 - 1, x1 - 1, y1 + 1);
				}
				if(point + 2 == lineLayouts[line].length)
				{
					graphics.drawLine(x2 + 1, y1 - 1, x2 + 1, y1 + 1);
				}
			}
			graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
		}
		graphics.setColor(colors[line]);
		point = lineLayouts[line].length - 1;
		while(point-- > 0)
		{
			int x1 = lineLayouts[line][point][0] + 12;
			int y1 = lineLayouts[line][point][1] + 56;
			int x2 = lineLayouts[line][point + 1][0] + 12;
			int y2 = lineLayouts[line][point + 1][1] + 56;
			if(y1 > y2)
			{
				graphics.drawLine(x1, y1 - 1, x2 - 1, y2);
			}
			else if(y1 < y2)
			{
				graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
			}
			graphics.drawLine(x1, y1, x2, y2);
		}
	}

	/**
	 * Renders the score cell and number into scratchImage, cropping 6 pixels off each side of the
	 * cell, then copies the pixels into pixelBuffer. drawCellSprite reads that buffer outside
	 * light mode, so this must run first.
	 */
	public final void renderScore(int value)
	{
		clipTo(scratchGraphics, 0, 0, scratchImage.getWidth(), scratchImage.getHeight());
		scratchGraphics.drawImage(scoreCellImage, scratchImage.getWidth() / 2, scratchImage.getHeight() / 2, 3);
		drawBigNumber(scratchGraphics, value, scratchImage.getWidth() / 2, scratchImage.getHeight());
		if(pixelBuffer == null)
		{
			pixelBuffer = new short[scratchImage.getWidth() * digitSheet.getHeight()];
			blurredPixels = new short[pixelBuffer.length];
		}
		scratchDirect.getPixels(pixelBuffer, 0, scratchImage.getWidth(), 0, 0, scratchImage.getWidth(), digitSheet.getHeight(), 4444);
	}

	public final void drawScoreCell(Graphics graphics, int x, int y, int value)
	{
		graphics.drawImage(scoreCellImage, x, y, 3);
		drawBigNumber(graphics, value, x, y + 7);
	}

	/**
	 * Outside light mode, draws the cell, then the captured picture with the moving shine on top,
	 * opaque and centred at x, y.
	 */
	public final void drawCellSprite(Graphics graphics, int x, int y)
	{
		if(GameScreen.lightMode && screenId != 21)
		{
			drawScoreCell(graphics, x, y, roundScore);
			return;
		}
		graphics.drawImage(scoreCellImage, x, y, 3);
		updateShine();
		int width = scoreCellImage.getWidth() - 12;
		DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
		direct.drawPixels(blurredPixels, false, 0, width, x - width / 2, y - digitSheet.getHeight() / 2, width, digitSheet.getHeight(), 0, 4444);
	}

	// Brightens warm pixels of the rendered score along a moving diagonal band.
	private void updateShine()
	{
		int width = scoreCellImage.getWidth() - 12;
		int x = width;
		while(x-- > 0)
		{
			int y = digitSheet.getHeight();
			while(y-- > 0)
			{
				int pixel = y * width + x;
				// Bands 5 pixels wide repeat every 20 pixels along x + y and shift by one pixel
				// each frame.
				if(Math.abs((frameCounts[0] + width * 2 - (x + y)) % 20) < 5)
				{
					int red = pixelBuffer[pixel] >> 8 & 0xf;
					int green = pixelBuffer[pixel] >> 4 & 0xf;
					int blue = pixelBuffer[pixel] & 0xf;
					// Only pixels with red > green > blue are lifted by 8 per channel, clamped at
					// 15 and given full alpha, so 0xFA62 becomes 0xFFEA.
					if(red > blue && green > blue && red > green)
					{
						red += 8;
						green += 8;
						blue += 8;
						if(red > 15)
						{
							red = 15;
						}
						if(green > 15)
						{
							green = 15;
						}
						if(blue > 15)
						{
							blue = 15;
						}
						blurredPixels[pixel] = (short) (61440 + (red << 8) + (green << 4) + blue);
						continue;
					}
					blurredPixels[pixel] = pixelBuffer[pixel];
					continue;
				}
				blurredPixels[pixel] = pixelBuffer[pixel];
			}
		}
	}

	/**
	 * Counts the decimal digits of a non-negative value; 0 counts as 1 and 1234 as 4.
	 */
	private int digitCount(int value)
	{
		int count = 1;
		while((value /= 10) > 0)
		{
			count++;
		}
		return count;
	}

	/**
	 * Draws digits right to left at a 14-pixel pitch, each a 12x14 cell cut from digitSheet by
	 * clipping, centred on centerX with bottom as the lower edge. The value 45 at centre 88 puts 5
	 * at x 90 and 4 at x 76. The minus sign is sheet cell 10, placed one pitch left of the last
	 * digit.
	 */
	private void drawBigNumber(Graphics graphics, int value, int centerX, int bottom)
	{
		int count = 0;
		int x = centerX;
		boolean negative = value < 0;
		int rest = negative ? -value : value;
		int digits = digitCount(rest);
		if(negative)
		{
			digits++;
		}
		for(; rest > 0 || count == 0; count++)
		{
			int digit = rest % 10;
			rest /= 10;
			x = centerX - 14 * count - 12 + digits * 14 / 2;
			clipTo(graphics, x, bottom - 14, 12, 14);
			graphics.drawImage(digitSheet, x - digit * 12, bottom - 14, 20);
		}
		if(negative)
		{
			x -= 14;
			clipTo(graphics, x, bottom - 14, 12, 14);
			graphics.drawImage(digitSheet, x - 120, bottom - 14, 20);
		}
	}

	/**
	 * Draws a right-aligned field of width cells, 7-pixel glyphs at an 8-pixel pitch ending at
	 * right. Unused cells get the blank glyph; negative values use the red glyphs and a minus bar
	 * in the leftmost cell.
	 */
	private void drawCounter(Graphics graphics, int value, int width, int right, int bottom, int highlight)
	{
		int count = 0;
		int x = right - 7;
		boolean negative = value < 0;
		int rest = negative ? -value : value;
		int digits = digitCount(rest);
		int scroll = 0;
		int overflow = digits - width;
		// numbers wider than the field slide back and forth on the mode menu
		if(overflow > 0 && screenId == 4)
		{
			// With 7 digits in 6 cells, span is 300: the number holds still for 1 second, slides 8
			// pixels by 1.3 seconds, holds until 2.3 seconds and slides back by 2.6 seconds.
			int span = overflow * 300;
			int time = elapsedTimes[0] % ((span + 1000) * 2);
			if(time > 2000 + span)
			{
				scroll = (span - (time - 2000 - span)) * overflow * 8 / span;
			}
			else if(time > 1000 + span)
			{
				scroll = overflow * 8;
			}
			else if(time > 1000)
			{
				scroll = (time - 1000) * overflow * 8 / span;
			}
		}
		int clipWidth = width * 8 - 1;
		for(; rest > 0 || count == 0; count++)
		{
			int digit = rest % 10;
			rest /= 10;
			x = right - 8 * count - 7 + scroll;
			// Each glyph is clipped both to the field and to its own cell.
			clipTo(graphics, right - clipWidth, bottom - 9, clipWidth, 9);
			graphics.clipRect(x, bottom - 9, 7, 9);
			if(negative)
			{
				graphics.drawImage(negativeDigitImage, x - digit * 7, bottom - 9, 20);
			}
			else if(highlight == 0)
			{
				graphics.drawImage(digitFont, x - digit * 7, bottom - 9, 20);
			}
			else
			{
				graphics.drawImage(digitBonusImage, x - digit * 7, bottom - 9, 20);
			}
		}
		// The minus sign takes one cell away from the blanks.
		if(negative)
		{
			width--;
		}
		for(; count < width; count++)
		{
			x = right - 8 * count - 7;
			clipTo(graphics, x, bottom - 9, 7, 9);
			graphics.drawImage(digitBlankImage, x, bottom - 9, 20);
		}
		if(negative)
		{
			graphics.setColor(0);
			x -= 8;
			clipTo(graphics, x, bottom - 9, 7, 9);
			graphics.fillRect(x + 1, bottom - 4 - 1, 5, 2);
		}
	}

	private void drawReels(Graphics graphics)
	{
		drawReels(graphics, 0, 51);
	}

	/**
	 * Draws five rows per reel around the centre: row r shows strip index symbol - r at y = top +
	 * 29 + shift + 28r, so higher positions move symbols downward. Blurred levels draw 5 or 10
	 * more rows of the taller image, except in light mode, where those pixel sets hold only 26
	 * rows.
	 */
	private void drawReels(Graphics graphics, int offsetX, int top)
	{
		int baseY = top;
		int[] columns = {11, 38, 65, 92, 119};
		clipTo(graphics, 10 + offsetX, top - 1, 136, 83);
		DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
		int reel = 5;
		while(reel-- > 0)
		{
			int symbol = reelPositions[reel] / reelSpacing;
			int shift = reelPositions[reel] % reelSpacing;
			int x = columns[reel] + offsetX + 12 - symbolHeight / 2;
			int row = 3;
			while(row-- > -2)
			{
				short[] pixels = palettes[reelStates[reel]][reelStrips[reel][(symbol + 64 - row) % 64]];
				int y = baseY + 42 + shift + row * reelSpacing - 13;
				int height = 26;
				if(!GameScreen.lightMode)
				{
					if(reelStates[reel] == 1)
					{
						height += 5;
					}
					if(reelStates[reel] == 2)
					{
						height += 10;
					}
				}
				int offset = 0;
				// Rows above y 0 are skipped in the source, 26 pixels per row.
				if(y < 0)
				{
					offset = -y * 26;
					height += y;
					y = 0;
				}
				direct.drawPixels(pixels, true, offset, 26, x, y, 26, height, 0, 4444);
			}
		}
	}

	/**
	 * Reads an image as an unsigned 16-bit byte count followed by the encoded bytes; it yields so
	 * the painting thread can run during loading.
	 */
	public static final Image readImage(DataInputStream stream) throws IOException
	{
		loadProgress++;
		Thread.yield();
		byte[] data = new byte[stream.readUnsignedShort()];
		stream.readFully(data);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Reads a byte count followed by big-endian 16-bit pixels, giving half as many pixels as
	 * bytes.
	 */
	public static final short[] readPixels(DataInputStream stream) throws IOException
	{
		loadProgress++;
		Thread.yield();
		byte[] data = new byte[stream.readUnsignedShort()];
		short[] pixels = new short[data.length / 2];
		stream.readFully(data, 0, data.length);
		int index = pixels.length;
		while(index-- > 0)
		{
			pixels[index] = (short) (((data[index << 1] & 0xff) << 8) + (data[(index << 1) + 1] & 0xff));
		}
		return pixels;
	}

	public static final Image[] readImages(DataInputStream stream, int count) throws IOException
	{
		loadProgress++;
		Thread.yield();
		Image[] images = new Image[count];
		for(int i = 0; i < count; i++)
		{
			images[i] = readImage(stream);
		}
		return images;
	}

	// Builds the frames from one 4444 pixel set to another, with the given number of in-between steps.
	private short[][] blendPalettes(short[] from, short[] to, int steps)
	{
		short[][] frames = new short[2 + steps][];
		frames[0] = from;
		frames[1 + steps] = to;
		int step = steps;
		while(step-- > 0)
		{
			frames[1 + step] = new short[from.length];
			int pixel = from.length;
			while(pixel-- > 0)
			{
				int value = from[pixel] & 0xf000;
				int shift = 12;
				while((shift -= 4) >= 0)
				{
					// Frame j (1 to steps) weights from by steps + 1 - j and to by j, over steps +
					// 1; with 2 steps, a red of 15 blending toward 0 gives 10 and then 5. Alpha
					// always comes from from.
					value += (((from[pixel] >> shift & 0xf) * (steps - step) + (to[pixel] >> shift & 0xf) * (step + 1)) / (steps + 1)
						& 0xf) << shift;
				}
				frames[1 + step][pixel] = (short) value;
			}
		}
		return frames;
	}

	/**
	 * Skips blocks that each start with a signed 16-bit length; used to pass over the item sprites
	 * in light mode.
	 */
	public static final void skipBlocks(DataInputStream stream, int count) throws IOException
	{
		while(count-- > 0)
		{
			stream.skip(stream.readShort());
		}
	}

	/**
	 * Reads three resource streams strictly in order, because nothing marks where an entry starts;
	 * inserting or moving a read shifts every later one. assetsLoaded is set last, so the wait
	 * screen switches only once every field exists.
	 */
	private void loadAssets() throws Exception
	{
		if(GameScreen.lightMode)
		{
			blendSteps = 0;
		}
		loadProgress = 0;
		slotPalettes = new short[10][][];
		selectedSlot = 4;
		// Stream 0 holds the arrows, symbol and button pixel sets, digit font, score cell, panels,
		// sparkle, digit sheet, frames, banner, default pixel set, wave table and sounds, in that
		// order.
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/0"));
		loadProgress++;
		arrowLeftImage = readImage(stream);
		arrowRightImage = readImage(stream);
		palettes = new short[3][][];
		palettes[0] = readPixelSets(stream, 11);
		slotPalettes[9] = readPixelSets(stream, 3);
		slotPalettes[4] = readPixelSets(stream, 3);
		// Ordinary button shapes carry five states; the start-button shapes carry three.
		slotPalettes[5] = readPixelSets(stream, 5);
		slotPalettes[6] = readPixelSets(stream, 5);
		slotPalettes[7] = readPixelSets(stream, 5);
		slotPalettes[8] = readPixelSets(stream, 5);
		slotPalettes[0] = readPixelSets(stream, 5);
		slotPalettes[1] = readPixelSets(stream, 5);
		slotPalettes[2] = readPixelSets(stream, 5);
		slotPalettes[3] = readPixelSets(stream, 5);
		loadProgress++;
		// The same encoded bytes are retinted in place four times and decoded after each tint;
		// magenta palette entries stay magenta throughout.
		byte[] digits = new byte[stream.readUnsignedShort()];
		stream.readFully(digits);
		digitFont = createTintedImage(digits, 0);
		digitBlankImage = createTintedImage(digits, 39710);
		digitBonusImage = createTintedImage(digits, 16744448);
		negativeDigitImage = createTintedImage(digits, 16711680);
		loadProgress++;
		scoreCellImage = readImage(stream);
		frontPixelSets = readPixelSets(stream, 2);
		backPixelSets = readPixelSets(stream, 2);
		sparkleImage = readImage(stream);
		digitSheet = readImage(stream);
		loadProgress++;
		frameImages = readImages(stream, 7);
		bannerImage = readImage(stream);
		defaultPalette = readPixels(stream);
		// An unsigned 16-bit value before the wave table is read and discarded to stay in step
		// with the stream.
		stream.readUnsignedShort();
		// The table is filled from its last entry back to its first.
		waveTable = new int[stream.readInt()];
		int index = waveTable.length;
		while(index-- > 0)
		{
			waveTable[index] = stream.readInt();
		}
		waveScale = stream.readInt();
		loadProgress++;
		SoundManager.load(stream);
		stream.close();
		DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/2"));
		gridSprite = Sprite.read(spriteStream);
		headerSprite = Sprite.read(spriteStream);
		cornerSprites = Sprite.readArray(spriteStream, 2);
		panelSprite = Sprite.read(spriteStream);
		gaugeSprite = Sprite.read(spriteStream);
		titleSprites = Sprite.readArray(spriteStream, 3);
		optionSprites = Sprite.readArray(spriteStream, 3);
		menuSprite = Sprite.read(spriteStream);
		ballSprites = Sprite.readArray(spriteStream, 3);
		targetSprites = Sprite.readArray(spriteStream, 2);
		spinnerSprite = Sprite.read(spriteStream);
		markerSprite = Sprite.read(spriteStream);
		overlaySprite = Sprite.read(spriteStream);
		spriteStream.close();
		DataInputStream screenStream = new DataInputStream(getClass().getResourceAsStream("/3"));
		backgroundSprite = Sprite.read(screenStream);
		powerUpSprites = Sprite.readArray(screenStream, 3);
		statusIconOne = Sprite.read(screenStream);
		statusIconTwo = Sprite.read(screenStream);
		resultSprite = Sprite.read(screenStream);
		idleBadge = Sprite.read(screenStream);
		activeBadge = Sprite.read(screenStream);
		// In light mode the item sprites are skipped and itemSprites stays null; every use of it
		// checks lightMode.
		if(GameScreen.lightMode)
		{
			skipBlocks(screenStream, 7);
		}
		else
		{
			itemSprites = Sprite.readArray(screenStream, 7);
		}
		footerImage = readImage(screenStream);
		screenStream.close();
		loadProgress++;
		ResourceReader.load("/4");
		ResourceReader.load("/1");
		ResourceReader.load("/5");
		InfoScreen.loadImages();
		loadProgress++;
		loadProgress++;
		random = new Random(System.currentTimeMillis());
		reelPositions = new int[5];
		lastReelPositions = new int[5];
		reelOffsets = new int[5];
		reelStates = new int[5];
		reelTimers = new int[5];
		int reel = 5;
		while(reel-- > 0)
		{
			reelPositions[reel] = 0;
			reelStates[reel] = 0;
		}
		// 26-pixel symbols at a 28-pixel pitch on 64-symbol strips give 1792 reel positions.
		symbolHeight = 26;
		reelSpacing = 28;
		reelPixelLength = reelSpacing * 64;
		loadProgress++;
		palettes[1] = new short[11][];
		palettes[2] = new short[11][];
		int symbol = 11;
		while(symbol-- > 0)
		{
			if(GameScreen.lightMode)
			{
				palettes[2][symbol] = palettes[1][symbol] = palettes[0][symbol];
				continue;
			}
			// Reel blur levels 1 and 2 use blur radii 5 and 10.
			palettes[1][symbol] = blurSymbol(palettes[0][symbol], 5);
			palettes[2][symbol] = blurSymbol(palettes[0][symbol], 10);
		}
		loadProgress++;
		pendingCost = 0;
		int pixel = snapshotPixels.length;
		while(pixel-- > 0)
		{
			snapshotPixels[pixel] = 16384;
		}
		rewardPerLane = new int[directionVectors.length];
		layerStates = new int[13];
		variantIndex = 0;
		loadProgress++;
		edgeImages = new Image[2];
		edgeImages[0] = createGradient(176, 1, 16754463, 16775922);
		edgeImages[1] = createGradient(1, 208, 16754463, 16775922);
		particles = new Vector();
		// Frame sets for the two start-button shapes, from their normal state to their selected
		// state.
		plainFrames = blendPalettes(slotPalettes[9][0], slotPalettes[9][1], blendSteps);
		alternateFrames = blendPalettes(slotPalettes[4][0], slotPalettes[4][1], blendSteps);
		// The scratch image is sized like the score cell minus 12 pixels, by the digit height.
		scratchImage = Image.createImage(scoreCellImage.getWidth() - 12, digitSheet.getHeight());
		scratchGraphics = scratchImage.getGraphics();
		scratchDirect = DirectUtils.getDirectGraphics(scratchGraphics);
		loadProgress++;
		// Both sound flags start off when the sound question was answered with its second item.
		SoundManager.soundEffectsEnabled = SoundManager.musicEnabled = !SoundManager.soundDeclined;
		GameScreen.assetsLoaded = true;
	}

	private short[][] readPixelSets(DataInputStream stream, int count) throws Exception
	{
		short[][] sets = new short[count][];
		for(int i = 0; i < count; i++)
		{
			sets[i] = readPixels(stream);
		}
		return sets;
	}

	/**
	 * Draws from both ends toward the centre of a 176-pixel row or a 208-pixel column. The edges
	 * get startColor and the centre endColor; at half 88, step 44 is the mean of the two.
	 */
	private Image createGradient(int width, int height, int startColor, int endColor)
	{
		int[] from = new int[3];
		int[] to = new int[3];
		for(int channel = 0; channel < 3; channel++)
		{
			from[channel] = startColor >> channel * 8 & 0xff;
			to[channel] = endColor >> channel * 8 & 0xff;
		}
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		int half = width > height ? width / 2 : height / 2;
		int step = half;
		while(step-- > 0)
		{
			int color = 0;
			for(int channel = 0; channel < 3; channel++)
			{
				color += ((to[channel] * step + from[channel] * (half - step)) / half & 0xff) << channel * 8;
			}
			graphics.setColor(color);
			if(width > height)
			{
				graphics.drawLine(step, 0, step + 1, height - 1);
				graphics.drawLine(176 - step, 0, 176 - step - 1, height - 1);
				continue;
			}
			graphics.drawLine(0, step, width - 1, step + 1);
			graphics.drawLine(0, 208 - step, width - 1, 208 - step - 1);
		}
		return image;
	}

	/**
	 * Retints data in place before decoding, so each later call starts from the previous tint.
	 */
	private Image createTintedImage(byte[] data, int color)
	{
		recolorPalette(data, color);
		return Image.createImage(data, 0, data.length);
	}

	// Vertically blurs a 26x26 symbol, padding it by the radius above and below.
	private short[] blurSymbol(short[] pixels, int radius)
	{
		// The result is 26 + 2r rows tall, so the blur spreads above and below the symbol.
		short[] result = new short[26 * (26 + radius * 2)];
		for(int x = 0; x < 26; x++)
		{
			for(int y = 0; y < 26 + radius * 2; y++)
			{
				int source = y - radius;
				short pixel;
				if(source >= 0 && source < 26)
				{
					pixel = pixels[x + source * 26];
				}
				else
				{
					// Rows outside the symbol count as 4095, a white pixel with zero alpha.
					pixel = 4095;
				}
				int alpha = (pixel & 0xf000) >> 12 & 0xf;
				int red = (pixel & 0xf00) >> 8 & 0xf;
				int green = (pixel & 0xf0) >> 4 & 0xf;
				int blue = pixel & 0xf;
				int tap = radius;
				while(tap-- > 0)
				{
					short above;
					if(source - tap >= 0 && source - tap < 26)
					{
						above = pixels[x + (source - tap) * 26];
					}
					else
					{
						above = 4095;
					}
					int sumAlpha = alpha + ((above & 0xf000) >> 12 & 0xf);
					int sumRed = red + ((above & 0xf00) >> 8 & 0xf);
					int sumGreen = green + ((above & 0xf0) >> 4 & 0xf);
					int sumBlue = blue + (above & 0xf);
					short below;
					if(source + tap < 26 && source + tap >= 0)
					{
						below = pixels[x + (source + tap) * 26];
					}
					else
					{
						below = 4095;
					}
					alpha = sumAlpha + ((below & 0xf000) >> 12 & 0xf);
					red = sumRed + ((below & 0xf00) >> 8 & 0xf);
					green = sumGreen + ((below & 0xf0) >> 4 & 0xf);
					blue = sumBlue + (below & 0xf);
				}
				// Each channel sum is divided by 2r + 1, which is 11 for radius 5.
				result[x + y * 26] = (short) ((alpha / (1 + radius * 2) << 12) + (red / (1 + radius * 2) << 8)
					+ (green / (1 + radius * 2) << 4) + blue / (1 + radius * 2));
			}
		}
		return result;
	}

	/**
	 * Chooses light layout 0, 3 or 4 with equal chance.
	 */
	private void pickVariant()
	{
		switch(Math.abs(random.nextInt()) % 3)
		{
			case 0:
				variantIndex = 0;
				return;
			case 1:
				variantIndex = 3;
				return;
			case 2:
				variantIndex = 4;
				break;
		}
	}

	private void clearInput()
	{
		lastKeyCode = 0;
		gameAction = 0;
		keyState = 0;
		GameScreen.keyHeld = false;
	}

	private void processAction()
	{
		try
		{
			if(keyState == 1)
			{
				// Fresh presses on the menu and info screens go to those screens; exceptions from
				// them are ignored.
				if(screenId == 23)
				{
					MenuScreen.handleKey(gameAction);
				}
				else if(screenId == 21)
				{
					InfoScreen.onKey(gameAction);
				}
			}

			if(GameScreen.keyHeld && screenId == 21)
			{
				InfoScreen.onKeyReleased(gameAction);
			}
		}
		catch(Exception exception) {}
		// After 5 seconds without a key press on the bet menu, a new variant is picked on every
		// frame.
		if(screenId == 4 && elapsedTimes[2] > 5000)
		{
			pickVariant();
		}
		if(keyState == 1)
		{

			switch(lastKeyCode)
			{
				// Soft key -7 on screens other than the bonus rounds, loading, menu, info and
				// falling items frees the game sprites, banks roundScore and opens the menu page.
				case -7:
				{
					switch(screenId)
					{
						case 17:
						case 16:
						case 21:
						case 18:
						case 23:
						case 19:
						case 15:
						case 2:
						case 24:
						case 14:
							break;
						default:
						{
							resetSprites();
							coins += roundScore;
							roundScore = 0;
							changeScreen(23);
							MenuScreen.show(Pages.screens[2]);
						}
					}
					break;
				}

				// The star key (42) on the same screens frees the game sprites and deactivates the
				// info screen.
				case 42:
				{
					switch(screenId)
					{
						case 17:
						case 16:
						case 21:
						case 18:
						case 23:
						case 19:
						case 15:
						case 2:
						case 24:
						case 14:
							break;
						default:
						{
							resetSprites();
							InfoScreen.start(false);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * '#' quits and '0' toggles sound. Soft keys become -7 and FIRE (8), keys 1, 3, 7 and 9 become
	 * GAME_A to GAME_D (9 to 12), and other keys use the canvas mapping.
	 */
	public final void keyPressed(int key)
	{
		lastKeyCode = key;
		if(lastKeyCode == 35)
		{
			App.quit();
			clearInput();
			return;
		}
		if(lastKeyCode == 48)
		{
			SoundManager.stop();
			// Both flags become true only if both were false before; if either was true, both
			// become false.
			SoundManager.musicEnabled = SoundManager.soundEffectsEnabled = !SoundManager.musicEnabled && !SoundManager.soundEffectsEnabled;
			clearInput();
			return;
		}
		if(lastKeyCode == -7)
		{
			gameAction = -7;
		}
		else if(lastKeyCode == -6)
		{
			gameAction = 8;
		}
		else if(lastKeyCode == 49)
		{
			gameAction = 9;
		}
		else if(lastKeyCode == 51)
		{
			gameAction = 10;
		}
		else if(lastKeyCode == 55)
		{
			gameAction = 11;
		}
		else if(lastKeyCode == 57)
		{
			gameAction = 12;
		}
		else
		{
			try
			{
				gameAction = getGameAction(lastKeyCode);
			}
			catch(Exception exception) {}
		}
		// Marks a fresh press and restarts idle timer 2.
		keyState = 1;
		resetFrameTimer(2);
	}

	/**
	 * Resolves the action again so the release frame reports the released key, then sets keyHeld,
	 * which paint turns into clearing all input after that frame.
	 */
	public final void keyReleased(int key)
	{
		lastKeyCode = key;
		try
		{
			if(lastKeyCode == -7)
			{
				gameAction = -7;
			}
			else if(lastKeyCode == -6)
			{
				gameAction = 8;
			}
			else if(lastKeyCode == 49)
			{
				gameAction = 9;
			}
			else if(lastKeyCode == 51)
			{
				gameAction = 10;
			}
			else if(lastKeyCode == 55)
			{
				gameAction = 11;
			}
			else if(lastKeyCode == 57)
			{
				gameAction = 12;
			}
			else
			{
				try
				{
					gameAction = getGameAction(lastKeyCode);
				}
				catch(Exception exception) {}
			}
		}
		catch(Exception exception) {}
		GameScreen.keyHeld = true;
	}

	/**
	 * Loader thread body; if loading fails, assetsLoaded stays false.
	 */
	public final void run(){
		try
		{
			instance.loadAssets();
		}
		catch(Exception exception) {}
	}

	/**
	 * Record 1 holds coins, mode, tier and sound level as ints, then the info screen state, then
	 * the first-run flag, matching saveRecord's order. The bet is recomputed, not stored. A
	 * missing record throws and leaves the defaults, but fields read before a failure keep their
	 * loaded values.
	 */
	public final void loadSave(){
		RecordStore db = null;
		try
		{
			db =
				RecordStore.openRecordStore("parameters", true);
			DataInputStream br = new DataInputStream(new ByteArrayInputStream(db.getRecord(1)));
			coins = br.readInt();
			modeIndex = br.readInt();
			tierIndex = br.readInt();
			currentBet = modeMultipliers[modeIndex] * tierMultipliers[tierIndex];
			SoundManager.volume = br.readInt();
			InfoScreen.load(br);
			Pages.paused = br.readBoolean();
			db.closeRecordStore();
			br.close();
		}
		catch(Exception exception)
		{
			// A new store has no record 1 yet; it is closed all the same.
			try { if(db != null) db.closeRecordStore(); } catch(Exception e) {}
		}
	}

	/**
	 * Writes the same order as loadSave; when the store is empty, addRecord creates the first
	 * record, which record stores number 1.
	 */
	public final void saveRecord(){
		try
		{
			RecordStore db =
				RecordStore.openRecordStore("parameters", true);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream bw = new DataOutputStream(bs);
			bw.writeInt(coins);
			bw.writeInt(modeIndex);
			bw.writeInt(tierIndex);
			bw.writeInt(SoundManager.volume);
			InfoScreen.save(bw);
			bw.writeBoolean(Pages.paused);
			byte[] records = bs.toByteArray();
			if(db.getNumRecords() == 0)
				db.addRecord(records, 0, records.length);
			else
				db.setRecord(1, records, 0, records.length);
			bs.close();
			bw.close();
			db.closeRecordStore();
		}
		catch(Exception exception) {}
	}
}
