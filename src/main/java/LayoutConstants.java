/**
 * Light chase patterns of the header strip drawn by GameScreen.drawLayout: 13 lights in a row
 * across the 135x23 strip at x 21.
 */
public interface LayoutConstants
{
	/**
	 * Rectangles {x, y, width, height} of each light, as offsets from (22, 1).
	 */
	int[][][] LIGHT_AREAS = {
		{{2, 3, 8, 17}},
		{{12, 3, 8, 17}},
		{{22, 3, 8, 17}},
		{{32, 3, 8, 17}},
		{{42, 3, 8, 17}},
		{{52, 3, 8, 17}},
		{{62, 3, 8, 17}},
		{{72, 3, 8, 17}},
		{{82, 3, 8, 17}},
		{{92, 3, 8, 17}},
		{{102, 3, 8, 17}},
		{{112, 3, 8, 17}},
		{{122, 3, 8, 17}}
	};

	/**
	 * Steps of layouts 0 to 5: {light, or -1 for every light; frames the step lasts; state 0 off,
	 * 1 or 2 for the two lit pictures}. Layout 0 chases left to right, 1 and 5 blink while idle, 2
	 * runs one light on the bet menu, 3 chases right to left and 4 alternates odd and even lights.
	 */
	int[][][] ANIMATION_STEPS = {
		{{-1, 0, 0}, {0, 1, 1}, {1, 1, 1}, {2, 1, 1}, {3, 1, 1}, {4, 1, 1}, {5, 1, 1}, {6, 1, 1}, {7, 1, 1}, {8, 1, 1}, {9, 1, 1}, {10, 1, 1}, {11, 1, 1}, {12, 1, 1}},
		{{-1, 0, 1}, {-1, 2, 2}},
		{{-1, 0, 0}, {0, 0, 2}, {-1, 1, 0}, {1, 0, 2}, {-1, 1, 0}, {2, 0, 2}, {-1, 1, 0}, {3, 0, 2}, {-1, 1, 0}, {4, 0, 2}, {-1, 1, 0}, {5, 0, 2}, {-1, 1, 0}, {6, 0, 2}, {-1, 1, 0}, {7, 0, 2}, {-1, 1, 0}, {8, 0, 2}, {-1, 1, 0}, {9, 0, 2}, {-1, 1, 0}, {10, 0, 2}, {-1, 1, 0}, {11, 0, 2}, {-1, 1, 0}, {12, 0, 2}},
		{{-1, 0, 0}, {12, 1, 2}, {11, 1, 2}, {10, 1, 2}, {9, 1, 2}, {8, 1, 2}, {7, 1, 2}, {6, 1, 2}, {5, 1, 2}, {4, 1, 2}, {3, 1, 2}, {2, 1, 2}, {1, 1, 2}, {0, 1, 2}},
		{{-1, 0, 0}, {0, 0, 1}, {2, 0, 1}, {4, 0, 1}, {6, 0, 1}, {8, 0, 1}, {10, 0, 1}, {12, 0, 1}, {-1, 2, 0}, {1, 0, 2}, {3, 0, 2}, {5, 0, 2}, {7, 0, 2}, {9, 0, 2}, {11, 0, 2}},
		{{-1, 0, 2}, {-1, 3, 0}}
	};

	/**
	 * Frames in one cycle of each layout.
	 */
	int[] ANIMATION_LENGTHS = {14, 4, 13, 14, 4, 6};
}
