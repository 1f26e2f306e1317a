#!/usr/bin/env python3
"""Writes the game's resource files /0 to /5 into src/main/resources as blank placeholders.

Each file is a run of entries with nothing between them, in exactly the order its readers take
them (see the comments below). Art is a single-colour PNG of the size the code draws; pixel sets
are 4444 ARGB shorts, big-endian, behind an unsigned 16-bit byte count; sounds are silent.
Run from the repository root: python3 tools/make_resources.py
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(width, height, argb=0xFF808080):
    """A single-colour RGBA PNG."""
    pixel = struct.pack(">I", ((argb & 0xFFFFFF) << 8) | (argb >> 24 & 0xFF))
    rows = b"".join(b"\0" + pixel * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def palette_png(width, height, rgb=0x808080):
    """A single-colour palette PNG, for the images whose PLTE chunk the game retints."""
    rows = b"".join(b"\0" + b"\0" * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", struct.pack(">I", rgb)[1:]) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def block(data):
    """An entry: unsigned 16-bit length, then the bytes."""
    assert len(data) < 65536
    return struct.pack(">H", len(data)) + data


def sblock(data):
    """An entry behind a signed 16-bit length (sounds, and sprites that light mode skips)."""
    assert len(data) < 32768
    return struct.pack(">h", len(data)) + data


def pixels(width, height, value=0xF888):
    """A 4444 pixel set of width x height, every pixel the same."""
    return block(struct.pack(">H", value) * (width * height))


def image(width, height, argb=0xFF808080):
    return block(png(width, height, argb))


def silent_midi():
    track = b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def silent_wav(samples=800):
    data = b"\x80" * samples
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE" + b"fmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(data)) + data)


# Column counts of Pages.TEXT_WIDTHS: language names, then eight menu texts per language.
LANGUAGE_WIDTHS = [70, 79, 76, 82, 74, 77, 30]
MENU_WIDTHS = [62, 72, 48, 53, 30, 44, 25, 25, 68, 93, 49, 65, 41, 44, 25, 30, 74, 82, 49, 63, 30, 44, 25, 62,
               69, 100, 49, 53, 30, 59, 25, 48, 62, 89, 53, 51, 35, 44, 25, 27, 86, 79, 58, 44, 58, 51, 90, 46,
               23, 35, 23, 23, 22, 23, 23, 23]
TEXT_HEIGHT = 12


def resource_1():
    """Pages.load, with Util.init and ResourceReader.loadBlocks first."""
    out = block(bytes(round(127 * math.sin(2 * math.pi * i / 256)) & 0xFF for i in range(256)))
    out += pixels(29, 29, 0xF840) + pixels(29, 29, 0xFFC0)          # the animated icon, from and to
    out += block(png(176, 208, 0xFF203060))                         # block 0: page background
    out += block(png(54, 34, 0xFF405070))                           # block 1: piece at (61, 170)
    out += block(png(8, 9, 0xFFFFFF00)) + block(png(8, 9, 0xFFFFFF00))  # blocks 2, 3: arrows
    for index in range(46):
        if index in (0, 1, 3, 4):
            continue                                                # taken from the blocks
        if 8 <= index <= 20 and index % 2 == 0:
            out += pixels(LANGUAGE_WIDTHS[(index - 8) // 2], TEXT_HEIGHT, 0xFFFF)
        elif 28 <= index <= 42 and index % 2 == 0:
            entry = (index - 28) // 2
            for language in range(7):
                out += pixels(MENU_WIDTHS[entry + language * 8], TEXT_HEIGHT, 0xFFFF)
        elif index in (43, 44):
            out += block(png(160, 150, 0xFF304060))                 # help and about pages
        elif index == 45:
            out += image(55, 7, 0xFFFFFFFF)                         # version digits and dot
        elif index == 2:
            out += image(168, 23, 0xFF6070A0)                       # header and dialog edge
        elif index in (5, 6):
            out += image(40, 20, 0xFF60A060)                        # yes and no
        else:
            out += image(20, 20, 0xFFA0A0A0)                        # menu icons
    out += image(176, 208, 0xFF102040)                              # intro background
    for _ in range(5):
        out += image(17, 16, 0xFF40C040)                            # loading bar pieces
    out += image(100, 60, 0xFF2040A0)                               # splash logo
    return out


BUTTON_SIZES = [(19, 11), (17, 11), (17, 11), (18, 11), (33, 29), (24, 14), (20, 14), (20, 14), (24, 14), (33, 29)]


def resource_0():
    """GameScreen.loadAssets, then SoundManager.load."""
    out = image(8, 10, 0xFFFF4040) + image(8, 10, 0xFF40FF40)       # arrows
    for symbol in range(11):
        out += pixels(26, 26, 0xF000 | (symbol * 0x111 + 0x222) & 0xFFF)
    for shape, states in ((9, 3), (4, 3), (5, 5), (6, 5), (7, 5), (8, 5), (0, 5), (1, 5), (2, 5), (3, 5)):
        width, height = BUTTON_SIZES[shape]
        for state in range(states):
            out += pixels(width, height, (0xF444, 0xF888, 0xFCCC, 0xFC80, 0xF222)[state])
    out += block(palette_png(70, 9, 0x000000))                      # digit font, retinted
    out += image(80, 30, 0xFF402010)                                # score cell
    for _ in range(4):
        out += pixels(65, 22, 0xF468)                               # front and back panels
    out += image(28, 7, 0xFFFFFFC0)                                 # sparkle strip
    out += image(132, 14, 0xFFFFC000)                               # digit sheet
    for _ in range(7):
        out += image(20, 20, 0xFF806040)                            # frames
    out += image(24, 40, 0xFFC04040)                                # banner
    out += pixels(26, 26, 0xFFFF)                                   # default pixel set
    out += struct.pack(">H", 0)                                     # skipped value
    length, scale = 100, 1000
    out += struct.pack(">i", length)
    out += b"".join(struct.pack(">i", round(scale * math.sin(math.pi / 2 * i / length))) for i in range(length))
    out += struct.pack(">i", scale)
    out += block(silent_midi())
    for _ in range(17):
        out += sblock(silent_wav())
    return out


def resource_2():
    """GameScreen.loadAssets: the Sprite entries of the bonus rounds."""
    sprites = [(43, 68, 0xFF203040),                                # grid, tiled 4 x 3
               (120, 20, 0xFF6070A0), (56, 14, 0xFF8090C0), (56, 14, 0xFF8090C0),  # header, corners
               (20, 150, 0xFF405060), (16, 130, 0xFF40C040),        # panel, gauge
               (100, 16, 0xFFFFFFFF), (100, 16, 0xFFFFFFFF), (100, 16, 0xFFFFFFFF),  # titles
               (40, 40, 0xFFC0C040), (40, 40, 0xFFFFFF60), (40, 40, 0xFF60FF60),  # options
               (150, 60, 0xFF304050),                                # menu
               (24, 24, 0xFFFF8000), (24, 24, 0xFFFFA040), (24, 6, 0xFF101010),  # balls, shadow
               (24, 24, 0xFFC04040), (24, 24, 0xFFE06060),           # targets
               (60, 15, 0xFFFFFF00), (15, 15, 0xFF00FFFF)]           # spinner strip, marker
    out = b"".join(block(png(w, h, argb)) for w, h, argb in sprites)
    return out + block(png(176, 208, 0x00000000))                   # full-screen overlay


def resource_3():
    """GameScreen.loadAssets: background, badges, lit header pictures, items, footer."""
    out = block(png(176, 208, 0xFF183050))                          # background
    out += b"".join(block(png(82, 60, 0xFF30A030)) for _ in range(3))  # power-ups
    out += block(png(135, 23, 0xFFFFFF80)) + block(png(135, 23, 0xFFFF8080))  # lit header pictures
    out += b"".join(block(png(82, 60, 0xFFA03030)) for _ in range(3))  # result and the two badges
    out += b"".join(sblock(png(16, 16, 0xFFFFD040)) for _ in range(7))  # items
    return out + image(176, 20, 0xFF204060)                         # footer


def resource_4():
    """InfoScreen.loadImages and loadFrames: gallery slots 0-6, 8, 10-15, 18 and 19."""
    out = b"".join(block(palette_png(40, 44, 0xC0A080)) for _ in range(5))   # slots 0-4
    out += image(40, 44, 0xFF80C0FF) + image(40, 44, 0xFF405060)    # 5 and its locked look, 6
    out += image(56, 8, 0xFFFFFFFF)                                 # 8: title
    out += image(48, 58, 0xFF604020)                                # 10: slot frame
    out += image(77, 10, 0xFFFFFFFF)                                # 11: digit strip
    out += image(12, 176, 0xFF806040) + image(12, 176, 0xFF806040)  # 12, 13: side pieces
    out += image(176, 16, 0xFF806040)                               # 14: top piece
    out += image(44, 11, 0xFFFFFF80)                                # 15: spark strip
    out += image(9, 8, 0xFFFFFF00) + image(9, 8, 0xFFFFFF00)        # 18, 19: up and down arrows
    return out


def resource_5():
    """InfoScreen: one picture per gallery slot 0-4."""
    return b"".join(block(png(200, 250, 0xFF000000 | 0x304050 * (n + 1))) for n in range(5))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for name, make in (("0", resource_0), ("1", resource_1), ("2", resource_2), ("3", resource_3),
                       ("4", resource_4), ("5", resource_5)):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(make())
