#!/usr/bin/env python3
"""Writes the sprite data: src/main/resources/game/D1 and src/main/resources/CKR/BS0.png .. BS30.png.

Run from the repository root:  python3 data/sprites.py

The art is placeholder only: every bank is one flat colour. Each cell is its own rectangle in the
bank image, filled with the bank colour and outlined 1 px in a darker shade, so each sprite shows
where it is drawn. A few cells are outline-only ("frame": transparent inside) where the code draws
them over something that must stay visible (stat bar frame, speed gauge frame, unlit start lights).
The PNGs are RGBA, written with zlib + struct; pixels outside the cells are transparent.

D1 layout (read by GameScreen.loadCells):
  0..61      31 x int16 LE: number of cells of bank 0..30
  62..       the cells of bank 0, then bank 1, ...; 12 bytes per cell, 6 x int16 LE:
             source x, source y, width (bit 15 = mirrored, unused here), height,
             hot spot x, hot spot y   (the cell is drawn with its top-left at (x - hx, y - hy))

Banks (id = bank << 16 | cell, as GameScreen draws them):
  0,2,4,6    kart class 0..3, near (cells 0..7: q = p % 4: 0/2 wheels, 1 body, 3 top; p < 4 left half)
  1,3,5,7    same kart, size steps 1..7 at cells (step-1)*8 + part
  8..14 even driver of character 0..3, near, cells 0..6 = lean (cell 3 upright)
  9..15 odd  same driver, size steps 1..7 at cells (step-1)*7 + lean
  16,18,20   world 0/1/2 background layers 0..2 (132 wide, layer 0 as tall as the world's sky)
  17,19,21   world scenery: kind k (0..3) at size step n: cell k*16 + n
  22         race HUD (faces, digits, lap "/", places, start lights, item icons, speed gauge)
  23         shadow per size step
  24         road objects: item boxes, projectile, obstacle, rings, sparkles, hit overlay, explosion
  25         menu arrows: 0 right/cursor, 1 left, 2 up, 3 down
  26         menu: stat icons, stat bar frame, character icons, digits, separator
  27         world icons 0..2 and the lock overlay
  28         title picture, 29 splash pictures, 30 ending picture (centre hot spots)
"""
import os
import struct
import zlib

NBANKS = 31

# size steps 0 (near) .. 7 (far); the code picks the step from the projection scale
STEP = [1.0, 0.86, 0.74, 0.63, 0.53, 0.44, 0.36, 0.29]


def sc(v, r):
    return max(1, int(round(v * r)))


class Cell:
    def __init__(self, w, h, hx, hy, style="box"):
        self.w, self.h, self.hx, self.hy, self.style = w, h, hx, hy, style
        self.x = self.y = 0


def unused():
    return Cell(1, 1, 0, 0, "unused")


def bottom_centre(w, h, style="box"):
    return Cell(w, h, w // 2, h, style)


def centre(w, h, style="box"):
    return Cell(w, h, w // 2, h // 2, style)


def part(w, h, dx, dy, style="box"):
    """A w x h cell whose centre lies at (dx, dy) from the drawing point."""
    return Cell(w, h, w // 2 - dx, h // 2 - dy, style)


# ------------------------------------------------------------------------------------------------
# cell tables per bank
# ------------------------------------------------------------------------------------------------
def kart_parts(r):
    cells = []
    for p in range(8):
        right = p >= 4
        q = p % 4
        if q in (0, 2):            # wheels, two animation frames (the second one pixel lower)
            w, h, up = sc(18, r), sc(8, r), 0 if q == 0 else 1
            hy = h - up
        elif q == 1:               # body
            w, h = sc(15, r), sc(10, r)
            hy = h + sc(5, r)
        else:                      # top piece, drawn at the offset point before the driver
            w, h = sc(10, r), sc(6, r)
            hy = h + sc(12, r)
        hx = 0 if right else w
        cells.append(Cell(w, h, hx, hy))
    return cells


def driver_cells(r):
    cells = []
    for lean in range(7):
        w, h = sc(12, r), sc(14, r)
        cells.append(Cell(w, h, w // 2 - int(round((lean - 3) * r)), h + sc(12, r)))
    return cells


def kart_near():
    return kart_parts(STEP[0])


def kart_far():
    cells = []
    for s in range(1, 8):
        cells += kart_parts(STEP[s])
    return cells


def driver_near():
    return driver_cells(STEP[0])


def driver_far():
    cells = []
    for s in range(1, 8):
        cells += driver_cells(STEP[s])
    return cells


def theme(ground_height):
    # drawn at the horizon (y 113 +-1), hot spot at the bottom left, tiled every 132 px
    return [Cell(132, ground_height, 0, ground_height, "plain"),
            Cell(132, 34, 0, 34),
            Cell(132, 16, 0, 16)]


SCENERY = [(14, 40), (26, 14), (6, 24), (22, 18)]   # kinds 0..3: tree, bush, post, sign


def scenery():
    cells = [None] * 56
    for k, (w, h) in enumerate(SCENERY):
        for n in range(16):
            i = k * 16 + n
            if i < 56:
                cells[i] = bottom_centre(sc(w, STEP[n]), sc(h, STEP[n])) if n < 8 else unused()
    return cells


def digits(h):
    return [Cell(4 if d == 1 else 6, h, 0, 0) for d in range(10)]


def hud():
    c = [unused() for _ in range(41)]
    for i in range(4):
        c[i] = Cell(10, 12, 0, 0)              # faces of characters 0..3
    c[4:14] = digits(8)                        # digits 0..9
    c[14] = Cell(3, 8, 0, 0)                   # time separator (the code steps 5 px)
    c[15] = Cell(5, 8, 0, 0)                   # lap "/"
    for i in range(17, 21):
        c[i] = Cell(9, 10, 0, 0)               # place 1..4
    c[28] = Cell(25, 10, 0, 0)                 # start light frame
    c[29] = Cell(25, 2, 0, -10)                # light frame animation (two widths)
    c[30] = Cell(21, 2, -2, -10)
    c[32] = Cell(7, 8, -1, -1, "frame")        # light off
    c[33] = Cell(7, 8, -1, -1)                 # light on
    for i in range(34, 38):
        c[i] = Cell(6, 10, 0, 0)               # item icons 1..4
    c[38] = Cell(31, 11, 2, 2, "frame")        # speed gauge frame
    c[39] = Cell(27, 7, 0, 0)                  # gauge fill (clipped to the speed by the code)
    c[40] = Cell(27, 7, 0, 0, "frame")         # boost overlay
    return c


def shadows():
    return [Cell(sc(40, r), max(2, sc(4, r)), sc(40, r) // 2, max(2, sc(4, r)) // 2) for r in STEP]


def objects():
    c = [unused() for _ in range(260)]
    for n, r in enumerate(STEP):
        for base in (0, 16, 32):                                # item box: left, middle, right
            c[base + n] = bottom_centre(sc(10, r), sc(10, r))
        c[48 + n] = bottom_centre(sc(8, r), sc(6, r))          # projectile
        c[64 + n] = bottom_centre(sc(12, r), sc(8, r))         # dropped obstacle
        # sparkle sets: 3 parts (112.., 160..) or 2 parts (208..) per size step
        for k, (dx, dy) in enumerate([(10, -24), (-10, -28), (0, -34)]):
            c[112 + n * 3 + k] = part(sc(3, r), sc(3, r), int(dx * r), int(dy * r))
        for k, (dx, dy) in enumerate([(-12, -22), (12, -26), (4, -36)]):
            c[160 + n * 3 + k] = part(sc(3, r), sc(3, r), int(dx * r), int(dy * r))
        for k, (dx, dy) in enumerate([(8, -30), (-6, -20)]):
            c[208 + n * 2 + k] = part(sc(4, r), sc(4, r), int(dx * r), int(dy * r))
        c[240 + n] = part(sc(34, r), sc(6, r), 0, int(-14 * r))  # hit overlay across the kart
    for m in range(16):                                         # ring dots, 16 sizes
        r = 1.0 - m * 0.055
        c[80 + m] = centre(sc(5, r), sc(5, r))
        c[96 + m] = centre(sc(7, r), sc(7, r))
    for f, s in enumerate((10, 18, 26, 34)):                    # explosion frames
        c[256 + f] = bottom_centre(s, s)
    return c


def arrows():
    return [Cell(6, 9, 3, 4), Cell(6, 9, 3, 4), Cell(9, 6, 4, 3), Cell(9, 6, 4, 3)]


def menu():
    c = [Cell(16, 9, 0, 0) for _ in range(3)]     # stat icons, drawn at the bar's top left
    c.append(Cell(22, 5, 0, -10, "frame"))        # bar frame around the 18 x 3 bar at (+2, +11)
    c += [Cell(12, 16, 0, 0) for _ in range(4)]   # character icons
    c += digits(8)                                # digits 0..9
    c.append(Cell(3, 8, 0, 0))                    # separator
    return c


def worlds():
    return [Cell(30, 32, 0, 0) for _ in range(3)] + [Cell(14, 14, -8, -9)]


# bank -> (colour 0xRRGGBB, cells)
BANKS = {
    0: (0xD03030, kart_near()), 1: (0xD03030, kart_far()),
    2: (0x3050D0, kart_near()), 3: (0x3050D0, kart_far()),
    4: (0xE0C020, kart_near()), 5: (0xE0C020, kart_far()),
    6: (0x9040C0, kart_near()), 7: (0x9040C0, kart_far()),
    8: (0xF0A070, driver_near()), 9: (0xF0A070, driver_far()),
    10: (0x60E0E0, driver_near()), 11: (0x60E0E0, driver_far()),
    12: (0xF070C0, driver_near()), 13: (0xF070C0, driver_far()),
    14: (0xA0E060, driver_near()), 15: (0xA0E060, driver_far()),
    # sky colours match the worlds' fill colour (skyColor) above the layers
    16: (0xF5D569, theme(122)), 17: (0x2E7D32, scenery()),
    18: (0x332277, theme(90)), 19: (0x9E9E9E, scenery()),
    20: (0x5BC5FF, theme(91)), 21: (0x8D5524, scenery()),
    22: (0xFFE000, hud()),
    23: (0x303030, shadows()),
    24: (0xFF8800, objects()),
    25: (0xFFFFFF, arrows()),
    26: (0xFFD040, menu()),
    27: (0x40A0FF, worlds()),
    28: (0xC02020, [centre(120, 80)]),
    29: (0x2040A0, [centre(100, 60), centre(100, 30), centre(110, 100)]),
    30: (0xFFE8A0, [centre(120, 110)]),
}

# highest cell each bank's code draws + 1 (checked against GameScreen.java by hand)
MIN_CELLS = {0: 8, 1: 55, 8: 7, 9: 46, 16: 3, 17: 56, 22: 41, 23: 8, 24: 260, 25: 4, 26: 19,
             27: 4, 28: 1, 29: 3, 30: 1}
for _b in (2, 4, 6):
    MIN_CELLS[_b], MIN_CELLS[_b + 1] = MIN_CELLS[0], MIN_CELLS[1]
for _b in (10, 12, 14):
    MIN_CELLS[_b], MIN_CELLS[_b + 1] = MIN_CELLS[8], MIN_CELLS[9]
for _b in (18, 20):
    MIN_CELLS[_b], MIN_CELLS[_b + 1] = MIN_CELLS[16], MIN_CELLS[17]


# ------------------------------------------------------------------------------------------------
# packing and images
# ------------------------------------------------------------------------------------------------
def pack(cells):
    """Shelf packing, 1 px apart; returns the image size."""
    width = max(132, max(c.w for c in cells))
    x = y = shelf = 0
    for c in cells:
        if x + c.w > width:
            x, y, shelf = 0, y + shelf + 1, 0
        c.x, c.y = x, y
        x += c.w + 1
        shelf = max(shelf, c.h)
    return width, y + shelf


def shade(rgb, f):
    return tuple(int(v * f) for v in rgb)


def render(cells, w, h, colour):
    rgb = ((colour >> 16) & 255, (colour >> 8) & 255, colour & 255)
    edge = shade(rgb, 0.55)
    px = [[(0, 0, 0, 0)] * w for _ in range(h)]
    for c in cells:
        for yy in range(c.h):
            for xx in range(c.w):
                border = xx == 0 or yy == 0 or xx == c.w - 1 or yy == c.h - 1
                if c.style == "frame":
                    col = edge + (255,) if border else (0, 0, 0, 0)
                elif c.style == "box" and border and c.w > 2 and c.h > 2:
                    col = edge + (255,)
                else:
                    col = rgb + (255,)
                px[c.y + yy][c.x + xx] = col
    return px


def png(px):
    h, w = len(px), len(px[0])
    raw = b"".join(b"\0" + bytes(v for p in row for v in p) for row in px)

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def main():
    res = os.path.join("src", "main", "resources")
    os.makedirs(os.path.join(res, "game"), exist_ok=True)
    os.makedirs(os.path.join(res, "CKR"), exist_ok=True)
    counts, records = [], b""
    for b in range(NBANKS):
        colour, cells = BANKS[b]
        assert len(cells) >= MIN_CELLS[b], (b, len(cells))
        w, h = pack(cells)
        for c in cells:
            assert 0 <= c.x and c.x + c.w <= w and 0 <= c.y and c.y + c.h <= h, b
            assert 0 < c.w < 0x8000 and 0 < c.h < 0x8000
            records += struct.pack("<6h", c.x, c.y, c.w, c.h, c.hx, c.hy)
        counts.append(len(cells))
        with open(os.path.join(res, "CKR", "BS%d.png" % b), "wb") as f:
            f.write(png(render(cells, w, h, colour)))
    data = struct.pack("<31h", *counts) + records
    with open(os.path.join(res, "game", "D1"), "wb") as f:
        f.write(data)
    print("wrote D1 (%d bytes, %d cells) and BS0..BS%d.png" % (len(data), sum(counts), NBANKS - 1))


if __name__ == "__main__":
    main()
