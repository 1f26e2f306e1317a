/*
 * Builds menu and panel screens as nested Vectors of int headers and drawable groups, animates
 * switching between them, and routes keys and screen events to Pages. A screen body holds a header
 * array (type, saved focus id, client top, row height, previous and next key) and a Vector of
 * elements; each element holds its own header (type, id, flags, per-frame state, values) followed
 * by child groups. show() stages a screen, and each draw() call advances the transition,
 * activating the staged screen partway through, and then paints rows top to bottom while updating
 * each element's animation state. The static fields hold the active screen and so are shared by
 * every caller.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen {
	// header sizes per element type, followed by the default flags per element type
	private static final int[] ELEMENT_TABLE = {
		6, 9, 5, 5, 7, 4,
		1, 1, 7, 7, 7, 3
	};

	public static Vector currentScreen;
	public static Vector nextScreen;
	public static int screenType;
	public static int[] screenInfo;
	public static Vector screenItems;

	public static int focusId;
	public static boolean highlightShown;
	public static boolean highlightAtRest;
	public static boolean transitioning;

	public static Image frameImage;
	public static Graphics frameGraphics;

	public static int transitionMode;
	public static int transitionFrames;

	/**
	 * Only mode 1 needs the offscreen copy; the buffer is allocated once and reused until
	 * show(null) releases it.
	 */
	private static void prepareFrame () {
		if (transitionMode == 1) {
			if (frameGraphics == null) {
				frameImage = Image.createImage(176, 208);
				frameGraphics = frameImage.getGraphics();
			}

			paintScreen(frameGraphics);
		}
	}

	/**
	 * transitionFrames counts down the frames left. In mode 1 starting from 4, the frames draw
	 * with offsets 1, 0, 1, 2. The new screen is activated and captured on the third frame.
	 */
	public static final void draw (Graphics graphics) {
		if (transitionFrames > 0 || nextScreen != null) {
			switch (transitionMode) {
			case 0:
				// transitioning stays true while frames remain. During that time, slides are skipped and
				// buttons show frame 0.
				transitioning = --transitionFrames > 0;

				if (!transitioning)
					activate();

				paintScreen(graphics);
				break;
			case 1:
				// Frame 4 exists only when replacing a different screen, so the old screen is
				// captured first; from 2 there is no old screen and the first frame activates
				// directly.
				if (transitionFrames == 4)
					prepareFrame();

				int offset = 2 - --transitionFrames;

				if (transitionFrames == 1) {
					activate();
					prepareFrame();
				}

				drawTransition(graphics, (offset < 0 ? -1 : 1) * offset);
				break;
			case 2:
				activate();
				transitionFrames = 0;
				paintScreen(graphics);
				break;
			}

			// A static panel reports to Pages once, when its transition has finished.
			if (screenType == 1 && transitionFrames == 0)
				Pages.onEvent(5, currentScreen, -1);
		} else {
			// The idle path notifies Pages on every frame after the transition is over.
			Pages.onVisit(currentScreen);
			paintScreen(graphics);
		}
	}

	private static void drawTransition (Graphics g, int xOffset) {
		g.drawImage(frameImage, xOffset, 0, 0);
	}

	private static void paintScreen (Graphics graphics) {
		if (currentScreen != null) {
			switch (screenType) {
			case 0:
				paintItems(graphics);
				break;
			case 1:
				paintStatic(graphics);
				break;
			}
		}
	}

	public static final void handleKey (int key) {
		if (transitionFrames == 0) {
			// Key -7 reports event 3 with the focused id on both screen types and skips the normal
			// handling.
			if (key == -7) {
				Pages.onEvent(3, currentScreen, focusId);
				return;
			}

			switch (screenType) {
			case 0:
				moveFocus(key);
				break;
			case 1:
				Pages.onEvent(2, currentScreen, -1);
				break;
			}
		}
	}

	/**
	 * Previous and next keys walk only items flagged visible and focusable, wrapping at both ends.
	 * With eligible ids 3, 5, 7 and focus on 3, the previous key finds no earlier item, sets
	 * seekFocus and ends with penultimateId 7, so focus moves to 7. With focus on 7, the next key
	 * sets seekNext, finds no later item and wraps to firstId 3. Other keys act on the focused
	 * item according to its type.
	 */
	private static void moveFocus (int key) {
		int[] focusInfo = focusedInfo();
		boolean prevFocus;

		// screenInfo[4] and [5] are the previous and next keys set by newMenu(boolean): 1 and 6 for
		// vertical, 2 and 5 for horizontal.
		if ((prevFocus = (key == screenInfo[4])) || key == screenInfo[5]) {
			int firstId = -1;
			int penultimateId = -1;
			int itemId = -1;
			boolean seekFocus = false;
			boolean seekNext = false;
			Vector element;
			int[] info;

			for (int i = -1; ++i < screenItems.size(); ) {
				element = (Vector) screenItems.elementAt(i);
				info = (int[]) element.elementAt(0);

				// only visible and focusable items take part
				if ((info[2] & 3) == 3) {
					itemId = info[1];

					if (firstId == -1)
						firstId = itemId;

					if (seekNext) {
						focusId = itemId;
						return;
					}

					if (itemId == focusId) {
						if (prevFocus) {
							if (penultimateId != -1) {
								focusId = penultimateId;
								return;
							}

							seekFocus = true;
						} else {
							seekNext = true;
						}
					}

					penultimateId = itemId;
				}
			}

			// wrap around at either end of the list
			if (seekFocus && penultimateId != -1)
				focusId = penultimateId;

			if (seekNext && firstId != -1)
				focusId = firstId;
		} else {
			// The key codes 1, 6, 2, 5 and 8 equal the MIDP Canvas UP, DOWN, LEFT, RIGHT and FIRE
			// values.
			switch (key) {
			case 2:
			case 5:
				switch (focusInfo[0]) {
				case 4:
					// A slider's value stays in 0 to quality-1; for quality 5, value 4 ignores the
					// right key and no event is sent.
					int newValue = focusInfo[4] + (key == 2 ? -1 : 1);

					if (newValue >= 0 && newValue < focusInfo[5]) {
						focusInfo[4] = newValue;

						Pages.onEvent(1, currentScreen, focusId);
					}
					break;
				}
				break;
			case 8:
				// highlightAtRest is true only once the highlight slide has come to rest, so activation waits
				// for it.
				if (highlightAtRest) {
					switch (focusInfo[0]) {
					case 2:
					case 5:
						Pages.onEvent(0, currentScreen, focusId);
						break;
					case 3:
						// Flips the toggle's checked value between 0 and 1 before event 4 reports
						// it.
						focusInfo[4] ^= 1;
						Pages.onEvent(4, currentScreen, focusId);
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Rows begin at the client top, and each button, toggle or slider moves offsetY down by one
	 * row height. A null graphics draws nothing but still advances every element's state.
	 */
	private static void paintItems (Graphics graphics) {
		int offsetY = screenInfo[2];
		Vector body;
		int[] info;
		
		for (int i = -1; ++i < screenItems.size(); ) {
			body = (Vector) screenItems.elementAt(i);
			info = (int[]) body.elementAt(0);

			if ((info[2] & 1) == 0)
				continue;

			int state = info[3];

			switch (info[0]) {
			case 0:
				drawElement(graphics, (Vector) body.elementAt(1), info[4], info[5]);
				break;
			case 1:
				if (transitioning)
					break;

				// The highlight target is the client top plus one row height for each eligible
				// item listed before the focused one.
				int destBottom = screenInfo[2];
				Vector vector;
				int[] otherInfo;

				for (int j = -1; ++j < screenItems.size(); ) {
					vector = (Vector) screenItems.elementAt(j);
					otherInfo = (int[]) vector.elementAt(0);

					if (otherInfo[1] == focusId)
						break;

					if ((otherInfo[2] & 3) == 3)
						destBottom += screenInfo[3];
				}

				// Interpolates from the start position info[7] to the target info[5] over info[8]
				// frames while state counts down. With span 4, start 40 and target 60, states 4,
				// 3, 2, 1, 0 give 40, 45, 50, 55, 60.
				int newBottom = info[5] - (info[5] - info[7]) * state / info[8];

				// On a new target the slide restarts from the current position, or jumps straight
				// there when no highlight was showing before.
				if (info[5] != destBottom) {
					if (highlightShown)
						state = info[8];
					else
						state = 0;

					info[5] = destBottom;
					info[7] = newBottom;
					newBottom = destBottom - (destBottom - newBottom) * state / info[8];
				}

				highlightShown = (focusedInfo()[2] & 4) != 0;

				if (highlightShown)
					drawElement(graphics, (Vector) body.elementAt(1), 0, newBottom);

				// Tested before the decrement, so the frame drawn at the target is the first one
				// counted as at rest.
				highlightAtRest = state == 0;

				if (state > 0)
					state--;
				break;
			case 2:
				Vector[] pictures = (Vector[]) body.elementAt(2);

				// While transitioning, frame 0 is shown; otherwise the state picks a pressed
				// picture, capped at the last one.
				drawElement(graphics, pictures[transitioning ? 0 : (state < pictures.length ? state : pictures.length - 1)], 0, offsetY);
				drawElement(graphics, (Vector) body.elementAt(1), 0, offsetY);

				// The pressed animation climbs only while focused and once the highlight has
				// stopped, and winds back down otherwise.
				if (focusId == info[1]) {
					if (highlightAtRest) {
						if (state < info[4] - 1)
							state++;
					} else {
						if (state > 0)
							state--;
					}
				} else if (state > 0)
					state--;

				offsetY += screenInfo[3];
				break;
			case 3:
				// When checked, child 3 then child 1 are drawn; when unchecked, child 4 then child
				// 2.
				int selection = info[4] != 0 ? 1 : 0;

				drawElement(graphics, (Vector) body.elementAt(selection != 0 ? 3 : 4), 0, offsetY);
				drawElement(graphics, (Vector) body.elementAt(selection != 0 ? 1 : 2), 0, offsetY);

				if (focusId == info[1]) {
					if (state < info[4] - 1)
						state++;
				} else if (state > 0)
					state--;

				offsetY += screenInfo[3];
				break;
			case 4:
				drawElement(graphics, (Vector) body.elementAt(1), 0, offsetY);
				// Thumb position is value * thumbWidth / (quality-1); quality 5, thumb width 100
				// and value 2 put it at 50.
				drawElement(graphics, (Vector) body.elementAt(2), info[4] * info[6] / (info[5] - 1), offsetY);

				if (focusId == info[1]) {
					if (state < info[4] - 1)
						state++;
				} else if (state > 0)
					state--;

				offsetY += screenInfo[3];
				break;
			case 5:
				vector = (Vector) body.elementAt(1);

				// the focused item blinks
				if (focusId != info[1] || (System.currentTimeMillis() / 250 & 1) == 0)
					drawElement(graphics, vector);

				state++;
				break;
			}

			info[3] = state;
		}
	}

	/**
	 * Static panels draw only visible placed elements at their stored offsets and keep no per-item
	 * state.
	 */
	private static void paintStatic (Graphics graphics) {
		for (int i = -1; ++i < screenItems.size(); ) {
			Vector element = (Vector) screenItems.elementAt(i);
			int[] elementInfo = (int[]) element.elementAt(0);

			if ((elementInfo[2] & 1) == 0 || elementInfo[0] != 0)
				continue;

			drawElement(graphics, (Vector) element.elementAt(1), elementInfo[4],
					elementInfo[5]);
		}
	}

	public static final Vector newGroup () {
		return newGroup(0, 0);
	}

	public static final Vector newGroup (int groupId, int groupFlags) {
		Vector vector = new Vector(2);
		vector.addElement(new int[5]);

		int[] info = (int[]) vector.elementAt(0);
		info[0] = -1;
		info[1] = groupId;
		info[2] = groupFlags;
		info[3] = 0;
		info[4] = 0;

		return vector;
	}

	/**
	 * A rectangle is stored as a Pages-drawn part and then retagged as kind 4, with its color kept
	 * in entry 0.
	 */
	public static final void addRect (Vector group, int x, int y, int width, int height, int color) {
		int[] info = addPart(group, null, x, y, 0, width, 0, 0, width, height);
		info[3] = 4;
		info[0] = color;
	}

	public static final void addCustom (Vector group, int itemType, int x, int y, int width, int height, int flags) {
		int[] info = addPart(group, null, x, y, flags, width, 0, 0, width, height);
		info[0] = itemType;
	}

	/**
	 * A short[] picture carries its width and height in its last two entries.
	 */
	public static final void addPicture (Vector group, Object picture, int x, int y, int flags) {
		if (picture instanceof Image) {
			Image image = (Image) picture;
			int width;
			
			addPart(group, image, x, y, flags, width = image.getWidth(), 0, 0, width, image.getHeight());
		} else {
			int width = ((short[]) picture)[((short[]) picture).length - 2];
			addPart(group, picture, x, y, flags, width, 0, 0, width, ((short[]) picture)[((short[]) picture).length - 1]);
		}
	}

	/**
	 * Parts are appended in pairs, the header array then the Pages index of the image, so part
	 * headers sit at odd positions in the group.
	 */
	private static int[] addPart (Vector group, Object imageRef, int x, int y, int flags, int fullWidth, int srcX, int srcY, int width, int height) {
		int[] info = new int[9];

		group.addElement(info);
		group.addElement(Pages.toIndex(imageRef));

		// horizontal alignment: centered or right
		if ((flags & 1) != 0)
			x -= width >> 1;
		else if ((flags & 8) != 0)
			x -= width - 1;

		// vertical alignment: centered or bottom
		if ((flags & 2) != 0)
			y -= height >> 1;
		else if ((flags & 0x20) != 0)
			y -= height - 1;

		info[1] = x;
		info[2] = y;

		int ref;

		// Ref kinds: 3 is drawn by Pages, 0 is a whole image, 1 is an image region, 2 is a pixel
		// array, and 4 is a filled rectangle.
		if (imageRef == null)
			ref = 3;
		else if (imageRef instanceof Image)
			ref = (width != ((Image) imageRef).getWidth() || height != ((Image) imageRef).getHeight() || (srcX | srcY) != 0 ? 1 : 0);
		else if (imageRef instanceof short[])
			ref = 2;
		else
			throw new IllegalArgumentException();

		info[3] = ref;
		info[4] = fullWidth;
		info[5] = srcX;
		info[6] = srcY;
		info[7] = width;
		info[8] = height;

		// The bounds start at the origin, so a single part at x 10 with width 20 yields a group
		// width of 30, not 20.
		int minX = 0, minY = 0, maxX = 0, maxY = 0;

		// Steps down through the odd positions only, which hold the part headers.
		for (int i = group.size(); (i -= 2) >= 1; ) {
			int[] groupItem = (int[]) group.elementAt(i);
			int gx = groupItem[1];
			int gy = groupItem[2];
			int gw = groupItem[7];
			int gh = groupItem[8];

			if (gx < minX)
				minX = gx;

			if (gx + gw > maxX)
				maxX = gx + gw;

			if (gy < minY)
				minY = gy;

			if (gy + gh > maxY)
				maxY = gy + gh;
		}

		int[] header = (int[]) group.elementAt(0);
		header[3] = maxX - minX;
		header[4] = maxY - minY;

		return info;
	}

	private static void drawElement (Graphics graphics, Vector element) {
		drawElement(graphics, element, 0, 0);
	}

	private static void drawElement (Graphics graphics, Vector element, int x, int y) {
		Vector group;
		int[] info;
		int ref;
		int i, size;

		if (graphics == null)
			return;

		info = (int[]) element.elementAt(0);

		// The draw position is shifted by entries 1 and 2 of the group's own header, and each part
		// is drawn relative to that.
		int xOffset = x - info[1];
		int yOffset = y - info[2];

		group = element;
		size = group.size();

		for (i = -1; (i += 2) < size; ) {
			info = (int[]) group.elementAt(i);
			ref = info[3];

			switch (ref) {
			case 0:
				Image image = (Image) Pages.fromIndex(group.elementAt(i + 1));

				graphics.drawImage(image, xOffset + info[1], yOffset + info[2], 0);
				break;
			case 4:
				graphics.setColor(info[0]);
				graphics.fillRect(xOffset + info[1], yOffset + info[2], info[7], info[8]);
				break;
			case 2:
				DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
				// Reads from offset width*srcY + srcX with the part width as scan length, in the
				// 4444 ARGB pixel format.
				dg.drawPixels((short[]) Pages.fromIndex(group.elementAt(i + 1)), true, info[7] * info[6] + info[5], info[7], xOffset + info[1], yOffset + info[2], info[7], info[8], 0, 4444);
				break;
			case 3:
				Pages.paintItem(graphics, info[0], xOffset + info[1], yOffset + info[2], info[7], info[8]);
				break;
			}
		}
	}

	public static final int[] focusedInfo () {
		return findInfo(currentScreen, focusId);
	}

	public static final int[] findInfo (Vector body, int id) {
		Vector element = findElement(body, id);
		return element == null ? null : (int[]) element.elementAt(0);
	}

	/**
	 * Searches from the end, so when ids repeat the last element added wins.
	 */
	public static final Vector findElement (Vector body, int id) {
		Vector elements = (Vector) body.elementAt(1);
		Vector element;
		int[] info;

		for (int i = elements.size(); --i >= 0; ) {
			element = (Vector) elements.elementAt(i);
			info = (int[]) element.elementAt(0);

			if (info[1] == id)
				return element;
		}

		return null;
	}

	/**
	 * The id is saved in the body's header, so it is restored when the body is activated later;
	 * focusId changes now only for the active screen.
	 */
	public static final void setFocus (Vector body, int id) {
		((int[]) body.elementAt(0))[1] = id;

		if (body == currentScreen)
			focusId = id;
	}

	/**
	 * Only the first element with the id is changed, and only its visible bit.
	 */
	public static final void setVisible (Vector body, int id, boolean set) {
		Vector elements = (Vector) body.elementAt(1);

		for (int i = -1; ++i < elements.size(); ) {
			Vector element = (Vector) elements.elementAt(i);
			int[] info = (int[]) element.elementAt(0);

			if (info[1] != id)
				continue;

			info[2] &= ~1;

			if (set)
				info[2] |= 1;

			return;
		}
	}

	/**
	 * Works on entry 2 of the given vector's own header, not on its elements.
	 */
	public static final void setFlags (Vector body, int bits, boolean set) {
		int[] info = (int[]) body.elementAt(0);

		if (set)
			info[2] |= bits;
		else
			info[2] &= ~bits;
	}

	/**
	 * These accessors assume the id exists; findInfo returns null otherwise and the array access
	 * throws.
	 */
	public static final void setValue (Vector body, int id, int value) {
		findInfo(body, id)[4] = value;
	}

	public static final int getValue (Vector body, int id) {
		return findInfo(body, id)[4];
	}

	public static final void setChecked (Vector body, int id, boolean value) {
		findInfo(body, id)[4] = value ? 1 : 0;
	}

	public static final boolean isChecked (Vector body, int id) {
		return findInfo(body, id)[4] != 0;
	}

	public static final void show (Vector body, int mode) {
		transitionMode = mode;
		show(body);
	}

	/**
	 * Saves the focus of the menu being left so that returning to it restores the same item.
	 */
	public static final void show (Vector body) {
		if (currentScreen != null) {
			int[] info = (int[]) currentScreen.elementAt(0);

			if (screenType == 0)
				info[1] = focusId;
		}

		nextScreen = body;

		// A null body clears the active screen and releases the transition buffer at once, without
		// any transition.
		if (body == null) {
			currentScreen = null;
			screenItems = null;

			frameImage = null;
			frameGraphics = null;
			return;
		}

		ResourceReader.gc();

		try {
			// If Pages cannot load, the application quits instead of showing the screen.
			Pages.load();
		} catch (Exception e) {
			App.quit();
			return;
		}

		GameScreen.instance.changeScreen(23);

		switch (body != null ? transitionMode : -1) {
		case 0:
			// Replacing a different screen takes extra frames so the old one is still shown; a
			// first screen or a repeat of the same one takes fewer.
			transitionFrames = currentScreen != null && body != currentScreen ? 2 : 1;
			break;
		case 1:
			transitionFrames = currentScreen != null && body != currentScreen ? 4 : 2;
			break;
		case 2:
			transitionFrames = 1;
			break;
		}
	}

	/**
	 * Called partway through a transition by draw(), which does the actual swap from the staged
	 * screen.
	 */
	private static void activate () {
		currentScreen = nextScreen;
		screenInfo = (int[]) currentScreen.elementAt(0);
		nextScreen = null;
		screenType = screenInfo[0];

		switch (screenType) {
		case 0:
			focusId = screenInfo[1];
			break;
		}

		screenItems = (Vector) currentScreen.elementAt(1);

		// a paint pass without a target only updates the item state
		paintScreen(null);
		
		for (int i = screenItems.size(); --i >= 0; )
			((int[]) ((Vector) screenItems.elementAt(i)).elementAt(0))[3] = 0;

		ResourceReader.gc();
	}

	/**
	 * Menus built here are vertical and remember where rows start and how tall each row is.
	 */
	public static final Vector newMenu (int clientTop, int itemHeight) {
		Vector wrapper = newMenu(true);
		int[] bodyInfo = (int[]) wrapper.elementAt(0);

		bodyInfo[2] = clientTop;
		bodyInfo[3] = itemHeight;

		return wrapper;
	}

	public static final Vector newMenu (boolean vertical) {
		Vector body = new Vector(2);
		body.setSize(2);

		int[] info = new int[6];

		info[0] = 0;
		// keys that move the focus to the previous and the next item
		info[4] = vertical ? 1 : 2;
		info[5] = vertical ? 6 : 5;

		body.setElementAt(info, 0);
		body.setElementAt(new Vector(), 1);

		return body;
	}

	public static final Vector newPanel () {
		Vector panel = new Vector();
		panel.setSize(2);

		int[] panelInfo = new int[1];

		panelInfo[0] = 1;

		panel.setElementAt(panelInfo, 0);
		panel.setElementAt(new Vector(), 1);

		return panel;
	}

	public static final void addItem (Vector target, Vector item) {
		Vector children = (Vector) target.elementAt(1);

		// plain groups are wrapped into an element first
		if (((int[]) item.elementAt(0))[0] == -1) {
			item = newPlaced(item, 0, 0);
		}

		children.addElement(item);
	}

	private static Vector newElement (int type, int id) {
		Vector item = new Vector(2);

		// The header length comes from the table, so type 4 gets seven entries, enough for value,
		// quality and thumb width.
		int[] info = new int[ELEMENT_TABLE[type]];
		item.addElement(info);

		info[0] = type;
		info[1] = id;
		info[2] = ELEMENT_TABLE[type + 6];

		return item;
	}

	public static final Vector newPlaced (Vector slideInner, int relativeX, int relativeY) {
		Vector slide = newElement(0, -1);

		int[] info = (int[]) slide.elementAt(0);

		info[4] = relativeX;
		info[5] = relativeY;
		slide.addElement(slideInner);

		return slide;
	}

	public static final Vector newButton (int id, Vector released, Vector[] pressed) {
		Vector button = newElement(2, id);
		int[] info = (int[]) button.elementAt(0);

		// The pressed-picture count caps how far the button's press animation climbs.
		info[4] = pressed.length;
		button.addElement(released);
		button.addElement(pressed);

		return button;
	}

	public static final Vector newToggle (int id, Vector lineOn, Vector lineHi, Vector lineLo, Vector lineOff) {
		Vector toggle = newElement(3, id);
		((int[]) toggle.elementAt(0))[4] = 1;

		toggle.addElement(lineOn);
		toggle.addElement(lineHi);
		toggle.addElement(lineLo);
		toggle.addElement(lineOff);

		return toggle;
	}

	public static final Vector newSlider (int id, int quality, Vector notches, Vector thumb, int thumbWidth) {
		Vector scroll = newElement(4, id);
		int[] info = (int[]) scroll.elementAt(0);

		info[5] = quality;
		info[6] = thumbWidth;

		scroll.addElement(notches);
		scroll.addElement(thumb);

		return scroll;
	}

	public static final Vector newHighlight (Vector picture, int span) {
		Vector slide = newElement(1, -1);
		int[] slideInfo = (int[]) slide.elementAt(0);

		// The span is the number of frames the highlight takes to slide to a new row.
		slideInfo[8] = span;
		slide.addElement(picture);

		return slide;
	}

	public static final Vector newLabel (Vector picture, int id) {
		Vector label = newElement(5, id);
		label.addElement(picture);
		return label;
	}
}
