/**
 * Holds a seeded pseudo-random generator, a CRC-32 table built once at class load, and resource
 * loading. init reads a data block and builds resources from two short arrays on its first call
 * only. tintPalette finds a PNG palette chunk, moves each colour byte toward a target colour, then
 * recomputes the chunk CRC with crc32.
 */
public abstract class Util {

	public static int seed;
	
	public static byte[] data;
	
	public static long[] crcTable = new long[256];
	
	
	public static Object[] resources;
	
	
	
	static {
		// reseed until the first generated value is non-negative
		do {
			// A zero seed would stay zero, since 0 * 125 % 2796203 is 0.
			seed = (int)System.currentTimeMillis();

		} while (nextSeed() < 0);
		
		int j;
		for (int i = 0; i < 256; ++i) {
			long crc = i;
			for (j = 0; j < 8; ++j) {
				if ((crc & 1L) != 0L) {
					crc = 0xedb88320L ^ (crc >> 1);
				} else {
					crc = crc >> 1;
				}
			}
			crcTable[i] = crc;
		}
	}
	
	
	public static final void init() throws Exception {

		data = ResourceReader.readBlock();

	
		if (resources == null) {
			resources = Pages.blend(
					ResourceReader.readShorts(), 29,
					ResourceReader.readShorts(), 29, 9);
		} else {
			// Later calls skip the two entries, keeping the reader's position in step.
			ResourceReader.skipEntries(2);
		}
	}

	
	
	
	public static final int nextSeed() {
		// Example: seed 2 becomes 250 and 249 is returned.
		seed = seed * 125 % 2796203;
		return Math.abs(seed) - 1;
	}
	
	public static final int nextInt(int limit) {
		return nextSeed() % limit;
	}

	
	
	
	/**
	 * Blends every palette entry of the PNG's PLTE chunk toward the given colour
	 * and rewrites the chunk CRC.
	 */
	public static final void tintPalette(byte[] input, int color, int strength) {
		byte chunkType[] = {0x50, 0x4C, 0x54, 0x45};
		int matched = 0;
		int offset = 0;

		int length = input.length;
		int[] rgb = new int[3];
		int i = 3;
		// rgb holds red, green and blue, taken from bits 16-23, 8-15 and 0-7.
		while (--i >= 0) {
			rgb[i] = color >> ((2 - i) << 3) & 0xff;
		}

		while (offset < length) {
			if (input[offset++] == chunkType[matched]) {
				matched++;
			} else {
				matched = 0;
			}
			if (matched >= 4) {
				break;
			}
		}

		if (offset < length) {
			// Offset is on the first palette byte; the bytes six and five back are the low half of
			// the chunk length.
			int paletteLength = ((input[offset - 6] & 0xff) << 8) +
					(input[offset - 5] & 0xff);

			// CRC covers the chunk type and data
			int startOffset = offset - 4;
			i = 0;
			offset--;
			while (paletteLength-- > 0) {
				int target;
				++offset;
				if ((input[offset] & 0xff) < (target = rgb[i++ % 3])) {
					// With strength 128, byte 100 and target 200 give 100 + (100 * 128 >> 8) =
					// 150; strength is out of 256.
					input[offset] = (byte)((input[offset] & 0xff) + (((target - (input[offset] & 0xff)) * strength) >> 8));

				} else {
					input[offset] = (byte)(target + (((input[offset] & 0xff) - target) * (256 - strength) >> 8));

				}
			}
			// Steps from the last palette byte onto the four CRC bytes, written big-endian below.
			offset += 1;

			int crc = (int)(crc32(input, startOffset, offset - startOffset) & 0xFFFFFFFF);
			input[offset] = (byte)((crc >> 24) & 0xff);
			offset++;
			input[offset] = (byte)((crc >> 16) & 0xff);
			offset++;
			input[offset] = (byte)((crc >> 8) & 0xff);
			offset++;
			input[offset] = (byte)(crc & 0xff);
		}
	}
	
	
	private static long crc32(byte[] buf, int off, int len) {
		int end = off + len;
		long crc = 0xFFFFFFFFL;
		for (int i = off; i < end; i++) {
			crc = crcTable[(int) ((crc ^ buf[i]) & 0xff)] ^ (crc >> 8);
		}
		return crc ^ 0xFFFFFFFFL;
	}

}
