#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: main.dat, the .cha figures, the Scene*.dia scripts, font.f,
sound.dat, pages.dat and the placeholder pictures. The art is plain shapes and flat colours;
only the font has to be real. Run from the project root: python3 src/main/make_data.py.
The output is the same bytes every run."""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')

# ---------------------------------------------------------------- PNG and drawing helpers


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png_bytes(w, h, ctype, rows, extra=b''):
    # Filter byte 0 on every row; ctype 6 = 8-bit RGBA, 3 = 8-bit paletted (extra = PLTE, tRNS).
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0))
            + extra + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


class Img:
    """RGBA canvas; colours are 0xRRGGBB ints, drawn opaque. Starts transparent or filled."""

    def __init__(self, w, h, fill=None):
        self.w, self.h = w, h
        self.p = bytearray(w * h * 4)
        if fill is not None:
            self.rect(0, 0, w, h, fill)

    def px(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            i = (y * self.w + x) * 4
            self.p[i:i + 4] = bytes((c >> 16 & 255, c >> 8 & 255, c & 255, 255))

    def rect(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.px(i, j, c)

    def frame(self, x, y, w, h, c):
        self.rect(x, y, w, 1, c), self.rect(x, y + h - 1, w, 1, c)
        self.rect(x, y, 1, h, c), self.rect(x + w - 1, y, 1, h, c)

    def shape(self, x, y, w, h, test, c, edge=None):
        # test(u, v) gets the pixel centre mapped to -1..1 across the box (v grows downwards);
        # with edge, mask pixels next to a pixel outside the mask take the edge colour.
        m = {(i, j) for j in range(h) for i in range(w) if test((2 * i + 1) / w - 1, (2 * j + 1) / h - 1)}
        for (i, j) in sorted(m):
            inner = all(n in m for n in ((i - 1, j), (i + 1, j), (i, j - 1), (i, j + 1)))
            self.px(x + i, y + j, c if edge is None or inner else edge)

    def disc(self, cx, cy, r, c, edge=None):
        self.shape(cx - r, cy - r, 2 * r + 1, 2 * r + 1, ELLIPSE, c, edge)

    def line(self, x0, y0, x1, y1, c, r=0):
        n = max(abs(x1 - x0), abs(y1 - y0), 1)
        for k in range(n + 1):
            x, y = round(x0 + (x1 - x0) * k / n), round(y0 + (y1 - y0) * k / n)
            self.rect(x - r, y - r, 2 * r + 1, 2 * r + 1, c) if r else self.px(x, y, c)

    def vgrad(self, y0, y1, c0, c1):
        for y in range(y0, y1):
            self.rect(0, y, self.w, 1, mix(c0, c1, (y - y0) / max(1, y1 - y0 - 1)))

    def text(self, s, x, y, c, k=1):
        for ch in s:
            g = GLYPHS.get(ch)
            if g:
                for j, row in enumerate(g[2]):
                    for i, b in enumerate(row):
                        if b == '#':
                            self.rect(x + i * k, y + (g[1] - 1 + j) * k, k, k, c)
                x += (g[0] + 1) * k
            else:
                x += 4 * k

    def ctext(self, s, y, c, k=1, outline=None):
        x = (self.w - text_width(s) * k) // 2
        if outline is not None:
            for dx, dy in ((-1, 0), (1, 0), (0, -1), (0, 1), (1, 1)):
                self.text(s, x + dx, y + dy, outline, k)
        self.text(s, x, y, c, k)

    def png(self):
        return png_bytes(self.w, self.h, 6, [self.p[y * self.w * 4:(y + 1) * self.w * 4] for y in range(self.h)])


def mix(a, b, t):
    return sum(round((a >> s & 255) * (1 - t) + (b >> s & 255) * t) << s for s in (16, 8, 0))


def poly(*pts):
    # Even-odd point-in-polygon test over points given in -1..1 box coordinates.
    def test(u, v):
        inside = False
        for (x0, y0), (x1, y1) in zip(pts, pts[-1:] + pts[:-1]):
            if (y0 > v) != (y1 > v) and u < x0 + (v - y0) * (x1 - x0) / (y1 - y0):
                inside = not inside
        return inside
    return test


ELLIPSE = lambda u, v: u * u + v * v <= 1
HEART = lambda u, v: ((1.14 * u) ** 2 + (0.12 - 1.12 * v) ** 2 - 1) ** 3 - (1.14 * u) ** 2 * (0.12 - 1.12 * v) ** 3 <= 0
STAR = poly(*[(math.sin(k * math.pi / 5) * (1 if k % 2 == 0 else 0.45),
               0.1 - math.cos(k * math.pi / 5) * (1 if k % 2 == 0 else 0.45)) for k in range(10)])
DARK, PURPLE, WHITE = 0x310042, 0xbd00ff, 0xffffff

# ---------------------------------------------------------------- font (5x7 glyphs)
# One glyph a line: the character, then its rows from the cap line down ('.' alone is an empty
# row). Rows 1-7 sit on the baseline, rows 8-9 are descenders. Empty rows and columns are trimmed.
FONT_ROWS = r"""
! # # # # # . #
" #.# #.# #.#
# .#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.
$ ..#.. .#### #.#.. .###. ..#.# ####. ..#..
% ##... ##..# ...#. ..#.. .#... #..## ...##
& .##.. #..#. #.#.. .#... #.#.# #..#. .##.#
' .# .# #.
( ..# .#. #.. #.. #.. .#. ..#
) #.. .#. ..# ..# ..# .#. #..
* . ..#.. #.#.# .###. #.#.# ..#..
+ . ..#.. ..#.. ##### ..#.. ..#..
, . . . . . .# .# #.
- . . . #### 
. . . . . . ## ##
/ . ....# ...#. ..#.. .#... #....
0 .###. #...# #..## #.#.# ##..# #...# .###.
1 .#. ##. .#. .#. .#. .#. ###
2 .###. #...# ....# ...#. ..#.. .#... #####
3 ##### ...#. ..#.. ...#. ....# #...# .###.
4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.
5 ##### #.... ####. ....# ....# #...# .###.
6 ..##. .#... #.... ####. #...# #...# .###.
7 ##### ....# ...#. ..#.. .#... .#... .#...
8 .###. #...# #...# .###. #...# #...# .###.
9 .###. #...# #...# .#### ....# ...#. .##..
: . ## ## . . ## ##
; . ## ## . . ## .# #.
< ...#. ..#.. .#... #.... .#... ..#.. ...#.
= . . ##### . #####
> .#... ..#.. ...#. ....# ...#. ..#.. .#...
? .###. #...# ....# ...#. ..#.. . ..#..
@ .###. #...# ....# .##.# #.#.# #.#.# .###.
A .###. #...# #...# ##### #...# #...# #...#
B ####. #...# #...# ####. #...# #...# ####.
C .###. #...# #.... #.... #.... #...# .###.
D ###.. #..#. #...# #...# #...# #..#. ###..
E ##### #.... #.... ####. #.... #.... #####
F ##### #.... #.... ####. #.... #.... #....
G .###. #...# #.... #.### #...# #...# .####
H #...# #...# #...# ##### #...# #...# #...#
I ### .#. .#. .#. .#. .#. ###
J ..### ...#. ...#. ...#. ...#. #..#. .##..
K #...# #..#. #.#.. ##... #.#.. #..#. #...#
L #.... #.... #.... #.... #.... #.... #####
M #...# ##.## #.#.# #.#.# #...# #...# #...#
N #...# #...# ##..# #.#.# #..## #...# #...#
O .###. #...# #...# #...# #...# #...# .###.
P ####. #...# #...# ####. #.... #.... #....
Q .###. #...# #...# #...# #.#.# #..#. .##.#
R ####. #...# #...# ####. #.#.. #..#. #...#
S .#### #.... #.... .###. ....# ....# ####.
T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..
U #...# #...# #...# #...# #...# #...# .###.
V #...# #...# #...# #...# #...# .#.#. ..#..
W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.
X #...# #...# .#.#. ..#.. .#.#. #...# #...#
Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..
Z ##### ....# ...#. ..#.. .#... #.... #####
[ ### #.. #.. #.. #.. #.. ###
\ . #.... .#... ..#.. ...#. ....#
] ### ..# ..# ..# ..# ..# ###
^ ..#.. .#.#. #...#
_ . . . . . . . #####
` #. .#
a . . .###. ....# .#### #...# .####
b #.... #.... #.##. ##..# #...# #...# ####.
c . . .###. #.... #.... #...# .###.
d ....# ....# .##.# #..## #...# #...# .####
e . . .###. #...# ##### #.... .###.
f ..##. .#..# .#... ###.. .#... .#... .#...
g . . .#### #...# #...# #...# .#### ....# .###.
h #.... #.... #.##. ##..# #...# #...# #...#
i .#. . ##. .#. .#. .#. ###
j ...# . ..## ...# ...# ...# ...# #..# .##.
k #.... #.... #..#. #.#.. ##... #.#.. #..#.
l ##. .#. .#. .#. .#. .#. ###
m . . ##.#. #.#.# #.#.# #...# #...#
n . . #.##. ##..# #...# #...# #...#
o . . .###. #...# #...# #...# .###.
p . . ####. #...# #...# #...# ####. #.... #....
q . . .#### #...# #...# #...# .#### ....# ....#
r . . #.##. ##..# #.... #.... #....
s . . .###. #.... .###. ....# ####.
t .#... .#... ###.. .#... .#... .#..# ..##.
u . . #...# #...# #...# #..## .##.#
v . . #...# #...# #...# .#.#. ..#..
w . . #...# #...# #.#.# #.#.# .#.#.
x . . #...# .#.#. ..#.. .#.#. #...#
y . . #...# #...# #...# #...# .#### ....# .###.
z . . ##### ...#. ..#.. .#... #####
{ ..# .#. .#. #.. .#. .#. ..#
| # # # # # # #
} #.. .#. .#. ..# .#. .#. #..
~ . . .#... #.#.# ...#.
\xa9 .#####. #.....# #.###.# #.#...# #.###.# #.....# .#####.
"""
LINE_HEIGHT = 10  # 1 pixel above the cap line, 7 rows of glyph, 2 rows of descender


def parse_font():
    glyphs = {}
    for line in FONT_ROWS.strip('\n').split('\n'):
        ch = '\xa9' if line.startswith('\\xa9') else line[0]
        rows = [r if '#' in r else '' for r in line[5 if ch == '\xa9' else 2:].split()]
        used = [j for j, r in enumerate(rows) if '#' in r]
        cols = [i for r in rows for i, b in enumerate(r) if b == '#']
        x0, x1 = min(cols), max(cols)
        bits = [r[x0:x1 + 1].ljust(x1 - x0 + 1, '.') for r in rows[used[0]:used[-1] + 1]]
        glyphs[ch] = (x1 - x0 + 1, 1 + used[0], bits)  # width, y offset, rows
    return glyphs


GLYPHS = parse_font()


def text_width(s):
    return sum(GLYPHS[c][0] + 1 if c in GLYPHS else 4 for c in s) - 1


def make_font():
    # Five 256-byte tables (y offset, width, height, source x, source y), zero padding to 0x500,
    # then a paletted PNG whose PLTE data lands at 0x529 (Menu.loadFonts patches it there).
    tab = bytearray(0x500)
    tab[0] = LINE_HEIGHT           # char 0: width 0, its y offset is the line height
    tab[256 + 32] = 3              # space: 3 wide, nothing drawn; 0xAD (soft hyphen) stays width 0
    sheet_w, x, y, placed = 128, 0, 0, []
    for ch, (w, yo, bits) in GLYPHS.items():
        if x + w > sheet_w:
            x, y = 0, y + 10
        code = ord(ch)
        tab[code], tab[256 + code], tab[512 + code] = yo, w, len(bits)
        tab[768 + code], tab[1024 + code] = x, y
        placed.append((x, y, bits))
        x += w + 1
    h = y + 10
    pix = [bytearray(sheet_w) for _ in range(h)]
    for gx, gy, bits in placed:
        for j, row in enumerate(bits):
            for i, b in enumerate(row):
                if b == '#':
                    pix[gy + j][gx + i] = 1   # glyph pixels use palette entry 1 only
    # 0 transparent background, 1 the dark glyph colour (patched to white for the light copy)
    pal = chunk(b'PLTE', bytes.fromhex('ffffff' '300040' '9f1832' 'e0e0e0')) + chunk(b'tRNS', b'\0\xff\xff\xff')
    data = bytes(tab) + png_bytes(sheet_w, h, 3, pix, pal)
    assert data[0x525:0x529] == b'PLTE' and data[0x52c:0x52f] == b'\x30\x00\x40'
    return data

# ---------------------------------------------------------------- main pack images


def happy_image():
    im = Img(16, 16)
    im.disc(7, 7, 7, 0xffe040, 0x8a5a00)
    im.rect(5, 5, 1, 2, 0x402000), im.rect(9, 5, 1, 2, 0x402000)
    for x, y in ((4, 9), (5, 10), (6, 11), (7, 11), (8, 11), (9, 10), (10, 9)):
        im.px(x, y, 0x402000)
    return im


def cover_tile():
    im = Img(16, 16, 0x5a2a7a)
    im.shape(0, 0, 16, 16, lambda u, v: abs(u) + abs(v) <= 0.8, 0x8a4aaa, 0x3a1a5a)
    im.disc(7, 7, 1, 0xe0b0ff)
    return im


def effect_sheet():
    im = Img(40, 22)
    im.shape(0, 11, 6, 6, HEART, 0xff4070)
    im.shape(9, 0, 12, 12, HEART, 0xff3060, 0x900020)
    im.shape(21, 0, 18, 17, HEART, 0xff5080, 0x900020)
    im.shape(0, 0, 9, 9, STAR, 0xffe040, 0xa07000)
    im.shape(6, 12, 5, 5, ELLIPSE, 0xffffff, PURPLE)
    im.shape(11, 12, 7, 9, poly((-1, -1), (1, 0), (-1, 1)), PURPLE, DARK)
    return im


def slap_image():
    im = Img(24, 72)
    for k, (r, c) in enumerate(((5, 0xffffa0), (9, 0xffd040), (11, 0xff8030))):
        s = 2 * r + 1
        im.shape(12 - r, 24 * k + 12 - r, s, s, STAR, c, 0xc02000)
    return im


def anger_image():
    im = Img(32, 16)
    for cx in (8, 23):  # one puff of steam in each half; Effect pulls the halves apart
        for dx, dy, r in ((0, 0, 5), (-3, 4, 3), (3, 4, 3)):
            im.disc(cx + dx, 7 + dy, r, 0xff4040, 0xa00000)
        im.line(cx - 2, 5, cx + 2, 5, 0xffffff), im.line(cx, 3, cx, 7, 0xffffff)
    return im


def logo(words, fill, small):
    im = Img(120, 40)
    im.shape(0, 0, 120, 40, lambda u, v: (u ** 8 + v ** 8) <= 1, fill, DARK)
    im.ctext(words, 6, 0xffffff, 2)
    im.ctext(small, 26, 0xffffff)
    return im


def frame_corners():
    # The ten border rows Menu.drawFrame draws outside a box, bent round a 10-pixel radius.
    cols = (DARK, PURPLE, PURPLE, DARK, WHITE, WHITE, WHITE, WHITE, DARK, DARK)
    im = Img(20, 20)
    for y in range(20):
        for x in range(20):
            d = math.hypot(x + 0.5 - 10, y + 0.5 - 10)
            if d <= 10:
                im.px(x, y, cols[min(9, int(10 - d))])
    return im


def cursor_marks():
    im = Img(16, 16)
    up = poly((0, -0.8), (1, 0.6), (-1, 0.6))
    tests = (up, lambda u, v: up(u, -v), lambda u, v: up(v, u), lambda u, v: up(v, -u))
    for k, t in enumerate(tests):  # cells: 0 up, 1 down, 2 left, 3 right
        im.shape((k & 1) * 8, (k >> 1) * 8, 8, 8, t, PURPLE, DARK)
    return im


def win_icon(k):
    im = Img(16, 16)
    if k == 0:
        im.shape(0, 1, 16, 15, HEART, 0xff3060, 0x800020)
    elif k == 1:
        im.shape(0, 0, 16, 16, STAR, 0xffd020, 0x906000)
    else:
        for a in range(0, 360, 60):
            im.disc(7 + round(4 * math.cos(math.radians(a))), 7 + round(4 * math.sin(math.radians(a))), 3, 0xff80c0, 0xa02060)
        im.disc(7, 7, 2, 0xffe040)
    return im


def main_pack():
    e = [b''] * 30
    e[0], e[1], e[2] = happy_image().png(), cover_tile().png(), effect_sheet().png()
    e[5], e[6] = slap_image().png(), anger_image().png()
    e[8] = logo('ACME', 0x2050c0, 'GAMES').png()
    e[29] = logo('ACME', 0xe07020, 'STUDIOS').png()
    title = Img(140, 28)
    title.ctext('SPRUNG', 3, 0xff40a0, 3, DARK)
    e[9] = title.png()
    e[10], e[12] = frame_corners().png(), cursor_marks().png()
    e[15] = Img(150, 4, 0xc8a0e8).png()   # only its width counts (LevelScreen panel bound)
    e[16] = struct.pack('<91h', *[round(math.sin(math.radians(i)) * 16384) for i in range(91)])
    rec = bytearray(64)
    rec[0:3] = (1, 1, 1)          # Erica, Lucas, Kiki: clampBottom
    for r in (16, 32, 48):        # each scene's figure centres: actor 0 at x = 176*8/32, the others at 176*23/32
        rec[r + 14], rec[r + 15] = 8, 23
    rec[16:20] = (0xff, 5, 2, 3)  # scene 1: kept flag 5 set -> scene 2, else scene 3
    rec[24], rec[25], rec[28] = 3, 19, 1
    rec[32], rec[40], rec[41] = 3, 2, 20
    rec[48], rec[56], rec[57] = 0, 5, 21
    e[17] = bytes(rec)
    # State table (anim, pose, threshold): a pose value is the -50..50 target times 200, so
    # threshold t means target >= 5t (or <= 5t when negative). Checked in this order.
    e[18] = struct.pack('12b', 3, 1, -5, 2, 0, -4, 1, 0, 4, 4, 3, 6)
    for k in range(3):
        e[19 + k] = win_icon(k).png()
    return pack(e)


def pack(entries):
    offs, off = [], 2 + 4 * (len(entries) + 1)
    for d in entries:
        offs.append(off)
        off += len(d)
    return struct.pack('<h%dI' % (len(entries) + 1), len(entries), *offs, off) + b''.join(entries)

# ---------------------------------------------------------------- characters (.cha)
# Parts: 0 body 60x68 (one row), 1 head 32x30 a row (rows: 0 neutral, 1 happy, 2 sad, 3 angry,
# 4 surprised, 5 blink), 2 right arm 14x54 a row (rows: 0 down, 1 raised, 2 on the hip).
FIGURES = (  # name, targetX, shirt, hair, skin, hair style
    ('Erica', 10, 0xe0407a, 0x9a3b1b, 0xf6c9a6, 'long'),
    ('Lucas', 10, 0x3a66d0, 0x3b2a1a, 0xe8b48a, 'short'),
    ('Kiki', 10, 0x3aa04a, 0xf0c040, 0xfad7b8, 'buns'))
INK = 0x301020


def body_image(shirt, skin):
    im = Img(60, 68)
    im.rect(26, 24, 8, 8, skin)
    im.shape(14, 30, 32, 40, lambda u, v: v > -0.95 and abs(u) < 0.75 + 0.15 * v, shirt, INK)
    im.line(16, 34, 10, 56, INK, 3), im.line(16, 34, 10, 56, shirt, 2)   # left arm, drawn on the body
    im.disc(10, 59, 3, skin, INK)
    return im


def head_image(hair, skin, style):
    im = Img(32, 180)
    for r in range(6):
        y = 30 * r
        if style == 'long':
            im.shape(2, y + 2, 28, 28, lambda u, v: u * u + v * v <= 1 or v > 0, hair, INK)
        if style == 'buns':
            im.disc(4, y + 5, 4, hair, INK), im.disc(27, y + 5, 4, hair, INK)
        im.shape(5, y + 3, 22, 25, ELLIPSE, skin, INK)
        im.shape(4, y + 2, 24, 14, lambda u, v: u * u + v * v <= 1 and v < 0.25 - 0.5 * (abs(u) < 0.5), hair, INK)
        ey, my = y + 15, y + 21
        if r in (0, 2, 3):
            im.rect(11, ey, 2, 2, INK), im.rect(19, ey, 2, 2, INK)
        if r == 1:  # happy: closed arcs and a wide smile
            for ex in (10, 18):
                im.px(ex, ey + 1, INK), im.px(ex + 1, ey, INK), im.px(ex + 2, ey, INK), im.px(ex + 3, ey + 1, INK)
            im.line(12, my, 20, my, 0xc02040), im.line(13, my + 1, 19, my + 1, 0xc02040)
            im.px(11, my - 1, INK), im.px(21, my - 1, INK)
        if r == 0:
            im.line(14, my, 18, my, INK)
        if r == 2:  # sad: brows drooping outwards, frown
            im.line(9, ey - 1, 12, ey - 3, INK), im.line(19, ey - 3, 22, ey - 1, INK)
            im.line(14, my, 18, my, INK), im.px(13, my + 1, INK), im.px(19, my + 1, INK)
        if r == 3:  # angry: brows down to the middle, hard mouth
            im.line(9, ey - 3, 13, ey - 1, INK), im.line(18, ey - 1, 22, ey - 3, INK)
            im.rect(12, my, 8, 2, INK)
        if r == 4:  # surprised: wide eyes, round mouth
            for ex in (10, 18):
                im.rect(ex, ey - 1, 4, 4, 0xffffff), im.frame(ex, ey - 1, 4, 4, INK), im.rect(ex + 1, ey, 2, 2, INK)
            im.shape(14, my - 1, 5, 5, ELLIPSE, 0x801020, INK)
        if r == 5:  # blink: lids shut
            im.line(10, ey + 1, 13, ey + 1, INK), im.line(18, ey + 1, 21, ey + 1, INK)
            im.line(14, my, 18, my, INK)
    return im


def arm_image(shirt, skin):
    im = Img(14, 162)
    for r, (hx, hy) in enumerate(((5, 48), (8, 4), (11, 40))):
        y = 54 * r
        if r == 2:  # elbow out, hand back on the hip
            im.line(3, y + 26, 10, y + 34, INK, 3), im.line(3, y + 26, 10, y + 34, shirt, 2)
            im.line(10, y + 34, 6, y + 42, INK, 2), im.line(10, y + 34, 6, y + 42, shirt, 1)
            hx, hy = 5, 43
        else:
            im.line(4, y + 26, hx, y + hy, INK, 3), im.line(4, y + 26, hx, y + hy, shirt, 2)
        im.disc(hx, y + hy, 3, skin, INK)
    return im


def anim(aid, delay, jit, parts, blink):
    # 17 header bytes: unused, id, least frame, delay min/max, x/y jitter min then max, the
    # gap between mirrored (blink) spells min/max, how long one lasts; then the two lists.
    head = struct.pack('<BBBhhbbbbhhh', 0, aid, 0, delay[0], delay[1], jit[0], jit[1], jit[2], jit[3], 2000, 5000, 150)
    lists = b''
    for lst in (parts, blink):
        lists += bytes([len(lst)]) + b''.join(struct.pack('bb', p, f) for p, f in lst)
    return head + lists


def make_cha(target_x, shirt, hair, skin, style):
    # Parts stand around the origin (x -30..30): Character.load needs originX 0, effects are
    # centred on it, and getTargetX mirrors targetX about it to the side the figure stands on.
    parts = ((body_image(shirt, skin), (-30, 0, 68, 0, 0)),
             (head_image(hair, skin, style), (-16, 0, 30, 0, 1)),
             (arm_image(shirt, skin), (14, 8, 54, 0, 0)))
    out = bytearray(struct.pack('<hhhhB', 0, 0, target_x, 10, len(parts)))
    for i, (im, place) in enumerate(parts):
        data = im.png()
        p = len(out) + 11
        out += struct.pack('<BhII', i, len(data), p, p + len(data)) + data + struct.pack('<hhhhb', *place)
    blink = [(1, 5)]
    anims = [anim(0, (300, 900), (0, 0, 0, 1), [(1, 0), (2, 0)], blink),     # neutral
             anim(1, (300, 900), (0, -1, 0, 1), [(1, 1), (2, 1)], []),       # happy: bounces
             anim(2, (600, 1200), (0, 0, 0, 1), [(1, 2), (2, 0)], blink),    # sad
             anim(3, (200, 500), (-1, 0, 1, 0), [(1, 3), (2, 2)], []),       # angry: shakes
             anim(4, (300, 900), (0, -1, 0, 0), [(1, 4), (2, 1)], []),       # surprised
             anim(0, (300, 900), (0, 0, 0, 0), [(0, 0), (1, 0), (2, 0)], blink)]  # default
    return bytes(out) + bytes([len(anims) - 1]) + b''.join(anims)

# ---------------------------------------------------------------- sound.dat (MIDI)


def vlq(n):
    b = [n & 127]
    while n > 127:
        n >>= 7
        b.append(128 | n & 127)
    return bytes(reversed(b))


def midi(bpm, *voices):
    # Format 0, 96 ticks a quarter; voices are (channel, program, [(note or 0, sixteenths)]).
    ev, end = [], 0
    for ch, prog, notes in voices:
        if ch != 9:
            ev.append((0, 0, bytes((0xC0 | ch, prog))))
        t = 0
        for n, d in notes:
            if n:
                ev.append((t, 2, bytes((0x90 | ch, n, 100))))
                ev.append((t + d * 24 - 4, 1, bytes((0x80 | ch, n, 0))))
            t += d * 24
        end = max(end, t)
    ev.sort(key=lambda e: (e[0], e[1]))
    trk, now = b'\0\xff\x51\x03' + struct.pack('>I', 60000000 // bpm)[1:], 0
    for t, _, data in ev:
        trk += vlq(t - now) + data
        now = t
    trk += vlq(end - now) + b'\xff\x2f\0'  # ends on the bar line, so the theme loops in time
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def theme():
    melody = [(64, 4), (67, 4), (72, 4), (67, 4), (69, 4), (72, 4), (76, 4), (72, 4),
              (77, 2), (76, 2), (74, 4), (72, 4), (69, 4), (71, 4), (74, 4), (67, 8),
              (72, 2), (72, 2), (76, 4), (79, 4), (76, 4), (81, 4), (79, 2), (77, 2), (76, 4), (72, 4),
              (74, 2), (76, 2), (77, 4), (74, 4), (71, 4), (72, 8), (0, 4), (67, 4)]
    bass = [(48, 8), (55, 8), (45, 8), (52, 8), (41, 8), (48, 8), (43, 8), (50, 8)] * 2
    return midi(132, (0, 73, melody), (1, 33, bass))


def sounds():
    return pack([
        midi(160, (0, 61, [(43, 2), (42, 2), (41, 2), (40, 6)])),                        # anger
        midi(120, (9, 0, [(45, 2), (0, 1), (41, 3)])),                                   # bonk1
        midi(200, (0, 13, [(72, 1), (71, 1), (72, 1), (70, 1), (71, 1), (68, 1), (69, 1), (66, 4)])),  # dizzy
        midi(150, (0, 9, [(72, 2), (76, 2), (79, 2), (84, 6)])),                         # happy
        midi(120, (0, 8, [(84, 2), (79, 2), (84, 2), (88, 2), (91, 8)])),                # hearts
        b'\0\0',                                                                         # -
        midi(100, (0, 57, [(67, 4), (66, 4), (65, 4), (64, 12)])),                       # lose
        midi(120, (9, 0, [(39, 2), (37, 2)])),                                           # slap
        theme(),                                                                         # theme
        midi(140, (0, 56, [(72, 2), (72, 2), (72, 2), (76, 6), (74, 2), (76, 2), (79, 12)]))])  # win

# ---------------------------------------------------------------- pages.dat
PAGES = [
    "Erica has a busy summer ahead. Her best friends Lucas and Kiki are great fun, but put the "
    "three of them together and awkward moments are never far away. Say the right thing, keep "
    "everyone's spirits up, and the friendship might just survive. Good luck!",
    "Sprung\nA game about friends, feelings and saying the right thing at the right time.\n\n"
    "Version 1.0\n\xa9 2005 Acme Games",
    "Keys:\nArrows: move\nFire or left soft key: select\nRight soft key: back or pause\n"
    "#: page down in long text\n*: debug menu on the title screens\n\n"
    "When it is Erica's turn, pick one of the choices. Words in [brackets] are things to do, "
    "the rest are things to say.\n\nEach character's mood shows in their face and in the bars at "
    "the top right. Keep people happy to win a scene. Blow it, and the scene is lost.",
    "Why don't skeletons ever fight? They haven't got the guts.",
    "I was going to tell a joke about a broken pencil, but it was pointless.",
    "Why did the bicycle fall over? It was two tired.",
    "What do you call a bear with no teeth? A gummy bear.",
    "Why can't you trust stairs? They're always up to something.",
    "What did the sea say to the beach? Nothing, it just waved.",
    "Why did the maths book look so sad? It had too many problems.",
    "What do you call a fish with no eyes? A fsh.",
    "Why did the cookie go to the doctor? It was feeling crummy.",
    "What do you call cheese that isn't yours? Nacho cheese.",
    "Why did the golfer pack two pairs of trousers? In case he got a hole in one.",
    "How does a penguin build its house? Igloos it together.",
    "Why are frogs always so happy? They eat whatever bugs them.",
    "What did one wall say to the other wall? Meet you at the corner.",
    "Why did the tomato turn red? It saw the salad dressing.",
    "What kind of tree fits in your hand? A palm tree.",
    "Why was the broom late for school? It overswept.",
    "What do you call a sleeping dinosaur? A dino-snore.",
    "Why did the music teacher need a ladder? To reach the high notes.",
    "What has four wheels and flies? A rubbish truck.",
    "Why did the computer go to the doctor? It had caught a virus."]

# ---------------------------------------------------------------- pictures


def skyline(im, base, col, win, seed):
    x = 0
    while x < im.w:
        seed = (seed * 1103515245 + 12345) & 0x7fffffff
        w, h = 16 + seed % 14, 24 + (seed >> 8) % 40
        im.rect(x, base - h, w - 2, h, col)
        for wy in range(base - h + 4, base - 4, 7):
            for wx in range(x + 3, x + w - 6, 5):
                im.rect(wx, wy, 2, 3, win)
        x += w


def title_art():
    im = Img(176, 160)
    im.vgrad(0, 120, 0x8fd0ff, 0xffd8e8)
    im.disc(136, 36, 14, 0xfff080, 0xffc040)
    skyline(im, 122, 0x7a6aa8, 0xffe890, 7)
    im.vgrad(120, 160, 0x78c860, 0x4e9a3c)
    im.shape(60, 120, 56, 40, lambda u, v: abs(u) < 0.25 + 0.75 * (v + 1) / 2, 0xe8d8a0)
    return im


def ending_art():
    im = Img(176, 210)
    im.vgrad(0, 70, 0x6ab8ff, 0xc8e8ff)                    # row 1: sky, sun and clouds
    im.disc(30, 30, 16, 0xfff060, 0xffb020)
    for cx in (90, 110, 130):
        im.disc(cx, 40, 10, 0xffffff)
    im.rect(0, 70, 176, 70, 0xffc8e0)                      # row 2: the three friends
    for cx, (_, _, shirt, hair, skin, _) in zip((40, 88, 136), FIGURES):
        im.disc(cx, 118, 18, shirt, INK), im.disc(cx, 96, 13, hair, INK), im.disc(cx, 100, 10, skin, INK)
        im.rect(cx - 5, 98, 2, 2, INK), im.rect(cx + 3, 98, 2, 2, INK), im.line(cx - 3, 104, cx + 3, 104, INK)
    im.vgrad(140, 210, 0x70c858, 0x3f8a30)                 # row 3: meadow
    for k in range(12):
        fx, fy = 8 + k * 14, 150 + (k * 37) % 22
        im.disc(fx, fy, 2, (0xff6080, 0xffe040, 0xffffff)[k % 3])
    im.ctext('THE END', 180, 0xffffff, 2, DARK)
    return im


def park():
    im = Img(176, 140)
    im.vgrad(0, 95, 0x9ad8ff, 0xe0f4ff)
    im.vgrad(95, 140, 0x6cc04a, 0x4a9a34)
    im.rect(132, 50, 10, 50, 0x7a4a22), im.disc(137, 40, 24, 0x2f8f3a, 0x1f6f2a)
    im.rect(18, 96, 56, 5, 0x9a6030), im.rect(18, 86, 56, 4, 0x9a6030)
    im.rect(22, 101, 4, 10, 0x5a3010), im.rect(66, 101, 4, 10, 0x5a3010)
    return im


def cafe():
    im = Img(176, 140, 0xe8c9a0)
    im.rect(0, 92, 176, 48, 0x9a6a3a), im.rect(0, 90, 176, 3, 0x6a4020)
    im.rect(16, 16, 70, 54, 0xbfe6ff), im.frame(14, 14, 74, 58, 0x6a4020), im.rect(50, 14, 3, 58, 0x6a4020)
    im.rect(120, 0, 2, 30, 0x303030), im.shape(108, 28, 26, 12, lambda u, v: v > 0 or u * u + v * v <= 1, 0xffe080, 0x806020)
    im.rect(100, 100, 60, 6, 0xf0f0f0), im.rect(127, 106, 6, 34, 0x504030)
    return im


def night():
    im = Img(176, 140)
    im.vgrad(0, 110, 0x101840, 0x39437a)
    im.disc(140, 28, 12, 0xfff8d0)
    seed = 3
    for _ in range(30):
        seed = (seed * 1103515245 + 12345) & 0x7fffffff
        im.px(seed % 176, (seed >> 10) % 80, 0xffffff)
    skyline(im, 118, 0x181828, 0xffd860, 11)
    im.rect(0, 118, 176, 22, 0x404050), im.rect(0, 127, 176, 2, 0xc0c080)
    return im

# ---------------------------------------------------------------- scene scripts

# Writes the scene scripts Scene1.dia, Scene2.dia and Scene3.dia into resources/.
#
# The layout is the one SplashScene.load, LevelScreen (loadAll, readHeader, reset,
# findStep, selectNode, pickActor) and ScriptCommand read. Node ids are byte offsets in
# the file and their range gives the kind, so nodes are laid out lines, choices,
# set-flags, cinematics, scrolls, each node holding its own header and destinations.
#
# Key paths, from the first choice list. S = left soft key / FIRE, D = DOWN.
# A line takes one S once its text is shown (an S while it is still typing only shows
# the rest); the 'night' caption takes one S too; waits and straight-on nodes take none.
#
# Scene 1 (Lucas; every pose starts at 0, the limits are 0..0):
#   win, sets kept flag 5 (scene 2 next): S (tell him), S S, S (jacket, alternate list),
#       S S -> won, hearts, fade to white.
#   win, clears kept flag 5 (scene 3 next): S (tell him), S S, D S ("it suits you"),
#       S S -> won, happy, fade to white.
#   loss: D S ("dress in the dark?"), S S S S S -> lost, fade to black.
#   step (Erica's mood -25 twice reaches -50, the step armed by scene flag 120 fires):
#       D D S (tease; takes "dress in the dark?" out), S S, D S ([tug at the tag]), S
#       -> step: S S, dizzy wait, the list is cleared to two choices:
#       S ([run for the ice cream van]) S S -> lost, fade to black.
# Scene 2 (Kiki; poses carry over, no path below depends on them):
#   win: S (it happens to everyone; sets scene flag 3), S S S, S (cake: flag 3 is set),
#       S S -> won, happy, fade to white.
#   loss: D D D S ([wave the waiter over]: a line with no actor hides Kiki), S S S
#       -> lost, slap, fade to black.
#   (cake before flag 3: Kiki declines and the list comes back with cake still on it.)
# Scene 3 (Lucas; his patience is held to -10..10 on entry):
#   win: D S ([new shirt], patience +30), S S, S (admit: patience >= 20), S S
#       -> won, hearts, fade to white.
#   loss (runs out of choices): D D S (deny; takes the other two out), S S S
#       -> anger, fade to black, the empty list ends the scene lost.
# No scene but 1 touches kept flag 5 or has a step.


BACK, WIN, LOSE, CLEAR = -1, -2, -3, -2  # CLEAR: as a first child it empties the main list
NEUTRAL, HAPPY, SAD, ANGRY, SURPRISED = 0, 1, 2, 3, 4
ERICA, OTHER, NOBODY = 0, 1, None
FLAG = -1  # condition (FLAG, group, bit); a pose condition is (pose, min, max)
MOOD, PATIENCE = 0, 1  # no condition reads pose 2 (affection: the mood bars) or 3 (energy)
KINDS = ('line', 'choice', 'flag', 'cine', 'scroll')
OPEN = [-50, 50] * 4


def line(name, who, anim, text, nxt, poses=None):
    return ('line', name, (who, anim, text, nxt, poses))


def choice(name, anim, label, dests, kids=(), takes=(), alt=False):
    # dests: (next, poses, conditions); the first whose conditions all hold is taken
    return ('choice', name, (anim, label, dests, kids, takes, alt))


def setflag(name, group, bit, on, nxt):
    return ('flag', name, (group, bit, on, nxt, None))


def cine(name, a, b, caption, delay, nxt):
    return ('cine', name, (a, b, caption, delay, nxt, None))


def backdrop(name, image, nxt, caption=''):
    return cine(name, image, '', caption, -1, nxt)


def effect(name, kind, nxt, delay=0):
    # each effect has a sound of the same name in SoundPlayer.soundNames
    return cine(name, kind, kind, '', delay, nxt)


def fade(name, white, nxt):
    # x counts from 64 towards black, y from 0 towards white; 90/60 s
    args = (0, 0, 0, 64) if white else (64, 0, 0, 0)
    return ('scroll', name, args + (90, nxt, None))


def h16(v):
    return struct.pack('<h', v)


def i32(v):
    return struct.pack('<i', v)


def text(s):
    b = s.encode('iso-8859-1')
    return struct.pack('<H', len(b)) + b


def signed(*vals):
    return bytes(v & 0xFF for v in vals)


def header(nxt, poses, ids):
    ref = ids[nxt] if isinstance(nxt, str) else nxt
    if poses and any(poses):
        # high byte 0xFE marks packed pose changes for the next node's actor
        return signed(poses[0], 0xFE, *poses[1:]) + h16(ref)
    return h16(ref)


def encode(kind, f, pos, ids):
    if kind == 'line':
        who, anim, s, nxt, poses = f
        top = 0 if who is None else who + 1
        head = signed(top << 5 | anim + 1) + text(s)
        return head + i32(pos + len(head) + 4) + header(nxt, poses, ids)
    if kind == 'choice':
        anim, label, dests, kids, takes, alt = f
        out = signed(anim + 1) + text(label)
        out += signed(len(kids)) + b''.join(h16(ids.get(k, k)) for k in kids)
        out += signed(-1) if alt else signed(len(takes)) + b''.join(h16(ids[t]) for t in takes)
        out += i32(pos + len(out) + 4) + signed(len(dests))
        for nxt, poses, conds in dests:
            out += header(nxt, poses, ids)
            out += i32(pos + len(out) + 4) + signed(len(conds))
            out += b''.join(signed(*c) for c in conds)
        return out
    if kind == 'flag':
        group, bit, on, nxt, poses = f
        return signed(group << 1 | on, bit) + header(nxt, poses, ids)
    if kind == 'cine':
        a, b, caption, delay, nxt, poses = f
        head = text(a) + text(b) + text(caption) + text('') + h16(delay)
        return head + i32(pos + len(head) + 4) + header(nxt, poses, ids)
    x1, x2, y1, y2, delay, nxt, poses = f
    return h16(x1) + h16(x2) + h16(y1) + h16(y2) + h16(delay) + header(nxt, poses, ids)


def assemble(title, intro, actors, starts, steps, nodes):
    nodes = sorted(nodes, key=lambda n: KINDS.index(n[0]))  # stable: file order kept per kind
    ids = {n[1]: 0 for n in nodes}
    assert len(ids) == len(nodes), 'duplicate node name'
    for _ in range(2):  # sizes never depend on ids, so the second pass sees final ids
        out = text(title) + text(intro) + signed(len(actors))
        for name, limits in actors:
            out += text(name) + signed(*limits)
        out += i32(len(out) + 4) + signed(len(starts)) + b''.join(h16(ids[s]) for s in starts)
        out += i32(len(out) + 4) + signed(len(steps))
        out += b''.join(signed(t) + h16(ids[n]) for t, n in steps)
        pos = len(out) + 8
        bounds, body = [], b''
        for kind, name, f in nodes:
            while len(bounds) < KINDS.index(kind):
                bounds.append(pos)
            ids[name] = pos
            data = encode(kind, f, pos, ids)
            body += data
            pos += len(data)
        while len(bounds) < 4:
            bounds.append(pos)
        out += b''.join(h16(b) for b in bounds) + body
    assert len(out) < 0x7FFF, 'node ids are shorts'
    return out


SCENE1 = ('Scene 1: Inside Out',
          'A sunny morning in the park. Lucas waits by the fountain for the picnic,'
          ' and something about him is not quite right.',
          # Every pose starts at 0: scene 1 opens the story, and the key paths above rely on it.
          [('Erica', [0, 0] * 4), ('Lucas', [0, 0] * 4)],
          ['C_TELL', 'C_HINT', 'SF_ARM'],
          [(120, 'ST1')],
          [setflag('SF_ARM', 0, 120, 1, 'K_PARK'),
           backdrop('K_PARK', 'park', 'L_I1'),
           line('L_I1', OTHER, HAPPY, 'Erica! Over here! Ready for the picnic?', 'L_I2'),
           line('L_I2', ERICA, SURPRISED,
                '+His shirt is on inside out. And the price tag is still on it.', 'L_I3'),
           line('L_I3', OTHER, HAPPY,
                "|Lovely day for it, isn't it?|Perfect weather. Everyone's coming!", BACK),
           choice('C_TELL', NEUTRAL, 'Lucas, your shirt is inside out.', [('L_T1', None, [])]),
           line('L_T1', OTHER, SURPRISED, 'Inside out? I took the bus like this!', 'L_T2'),
           line('L_T2', ERICA, NEUTRAL, 'Only a few people saw. Probably.', 'X_JACKET'),
           choice('X_JACKET', NEUTRAL, 'Here, wear my jacket over it.',
                  [('L_J1', None, [(PATIENCE, -10, 50)]), ('L_J3', None, [])],
                  kids=['X_SUITS'], alt=True),
           line('L_J1', OTHER, HAPPY, "You'd lend me your jacket? You're the best.", 'K_HEARTS'),
           effect('K_HEARTS', 'hearts', 'SF_K5'),
           setflag('SF_K5', 1, 5, 1, 'S_WHITE1'),
           fade('S_WHITE1', True, 'L_J2'),
           line('L_J2', ERICA, HAPPY, 'Come on. The others are saving us a spot.', WIN),
           line('L_J3', OTHER, ANGRY, "Keep it. You've pulled at my shirt enough today.", BACK),
           choice('X_SUITS', HAPPY, 'Honestly? It suits you.', [('L_S1', (0, 0, 10, 0), [])]),
           line('L_S1', OTHER, HAPPY, 'Really? Then it stays like this all day!', 'K_HAPPY'),
           effect('K_HAPPY', 'happy', 'SF_K5OFF'),
           setflag('SF_K5OFF', 1, 5, 0, 'S_WHITE2'),
           fade('S_WHITE2', True, 'L_S2'),
           line('L_S2', ERICA, HAPPY, "+He looks happy. That's what counts... right?", WIN),
           choice('C_HINT', HAPPY, 'So... did you dress in the dark?',
                  [('L_H1', (0, -20, -15, 0), [])], kids=['C_TEASE', 'C_ACT']),
           line('L_H1', OTHER, NEUTRAL, '+Why is she staring at my shirt?', 'L_H2'),
           line('L_H2', OTHER, SURPRISED, "Wait. What's wrong with my shirt?", 'L_H3'),
           line('L_H3', ERICA, SURPRISED, "|Nothing! It's great.|What? Nothing. Why?", 'L_H4'),
           line('L_H4', OTHER, ANGRY, "A price tag? You saw it and made a joke?", 'S_BLACK1'),
           fade('S_BLACK1', False, 'L_H5'),
           line('L_H5', ERICA, SAD, '+I should have just told him.', LOSE),
           choice('C_TEASE', HAPPY, 'Bold look. Very inside-out chic.',
                  [('L_TE1', None, [])], takes=['C_HINT']),
           line('L_TE1', OTHER, HAPPY, 'Inside-out chic? Thanks! I think.', 'L_TE2',
                (-25, 0, 0, 0)),
           line('L_TE2', ERICA, SAD, '+He took it as a compliment. Great.', BACK),
           choice('C_ACT', SURPRISED, '[Tug at the price tag]',
                  [('L_AC1', (0, -15, 0, 0), [])]),
           line('L_AC1', OTHER, SURPRISED, 'Ow! Erica, what are you doing?', 'L_AC2',
                (-25, 0, 0, 0)),
           line('L_AC2', ERICA, SAD, '|Sorry! Reflex.|Sorry. There was a... thread.', BACK),
           # the step: Erica's mood has hit -50
           line('ST1', ERICA, SAD, "+That's it. This can't get any more awkward.", 'ST2'),
           line('ST2', OTHER, SURPRISED, "Erica? You've gone bright red.", 'K_DIZZY'),
           effect('K_DIZZY', 'dizzy', 'ST4', delay=1500),
           choice('ST4', SAD, '[Run for the ice cream van]', [('L_RUN1', None, [])],
                  kids=[CLEAR, 'ST5']),
           choice('ST5', SURPRISED, "Just say it: it's inside out!", [('L_T1', None, [])]),
           line('L_RUN1', ERICA, SAD, 'Ice cream! I need ice cream. Bye!', 'S_BLACK2'),
           fade('S_BLACK2', False, 'L_RUN2'),
           line('L_RUN2', OTHER, SURPRISED, '...Erica?', LOSE)])

SCENE2 = ('Scene 2: Hello, Mum',
          'The corner cafe, mid-afternoon. Kiki has just called the waiter "Mum". Loudly.',
          [('Erica', OPEN), ('Kiki', OPEN)],
          ['C2_CALM', 'C2_JOKE', 'K_CAFE'],
          [],
          [backdrop('K_CAFE', 'cafe', 'L2_I1'),
           line('L2_I1', OTHER, SURPRISED, "Did I just call the waiter Mum? Tell me I didn't.",
                'L2_I2'),
           line('L2_I2', ERICA, NEUTRAL, '+She did. The whole cafe went quiet.', 'L2_I3'),
           line('L2_I3', OTHER, SAD, "+If I stay very still, maybe I'll turn invisible.", BACK),
           choice('C2_CALM', NEUTRAL, 'It happens to everyone. Honestly.',
                  [('L2_C1', (10, 0, 5, 0), [])], kids=['C2_ORDER']),
           line('L2_C1', OTHER, NEUTRAL, 'Has that ever happened to you?', 'L2_C2'),
           line('L2_C2', ERICA, HAPPY, '|Twice. Once to a bus driver.|Last week. To my dentist.',
                'F2_TOLD'),
           setflag('F2_TOLD', 0, 3, 1, 'L2_C3'),
           line('L2_C3', OTHER, HAPPY, 'Really? Okay. I feel a bit better.', BACK),
           choice('C2_ORDER', HAPPY, "Let's get cake. My treat.",
                  [('L2_O1', None, [(FLAG, 0, 3)]), ('L2_O3', None, [])]),
           line('L2_O1', OTHER, HAPPY, 'Cake? ...Fine. But you do the ordering.', 'K2_HAPPY'),
           effect('K2_HAPPY', 'happy', 'S2_WHITE'),
           fade('S2_WHITE', True, 'L2_O2'),
           line('L2_O2', ERICA, HAPPY, 'Two slices, please! ...Thanks, Mum.', WIN),
           # back to its own choice: the list is shown again with this choice kept on it
           line('L2_O3', OTHER, SAD, "I can't. He'd have to bring it over.", 'C2_ORDER'),
           choice('C2_JOKE', HAPPY, 'Should I call him Dad, to even it out?',
                  [('L2_J1', None, [(MOOD, 10, 50)]), ('L2_J2', (-15, 0, 0, 0), [])],
                  kids=['C2_WAVE']),
           line('L2_J1', OTHER, HAPPY, "Ha! Don't you dare.", BACK),
           line('L2_J2', OTHER, ANGRY, 'Not funny. Not yet.', 'K2_ANGER'),
           effect('K2_ANGER', 'anger', 'L2_J3'),
           line('L2_J3', ERICA, SURPRISED, '|Sorry! Too soon.|Okay, okay. Too soon.', BACK),
           choice('C2_WAVE', SURPRISED, '[Wave the waiter over]', [('L2_W0', None, [])]),
           # no actor: nothing is shown and Kiki drops out of sight (under the table)
           line('L2_W0', NOBODY, NEUTRAL, '(Kiki ducks under the table.)', 'L2_W1'),
           line('L2_W1', ERICA, SURPRISED, 'Kiki? Are you under the table?', 'K2_SLAP'),
           effect('K2_SLAP', 'slap', 'L2_W2'),
           line('L2_W2', OTHER, ANGRY, "Ow! Now I've hit my head too.", 'S2_BLACK'),
           fade('S2_BLACK', False, 'L2_W3'),
           line('L2_W3', OTHER, SAD, "+I'm never coming back here.", LOSE)])

SCENE3 = ('Scene 3: The Photos',
          "That evening the picnic photos go online. Lucas's inside-out shirt is in every"
          ' one of them.',
          # Lucas's patience is held near 0 on entry, so the shirt (+30) decides the apology.
          [('Erica', OPEN), ('Lucas', [-50, 50, -10, 10, -50, 50, -50, 50])],
          ['C3_ADMIT', 'K_NIGHT'],
          [],
          [backdrop('K_NIGHT', 'night', 'L3_I1', "Later, outside Lucas's flat."),
           line('L3_I1', OTHER, ANGRY, 'Erica. Did you know my shirt was inside out?', 'L3_I2'),
           line('L3_I2', ERICA, SURPRISED, '+Every photo. Front row. Waving.', BACK),
           choice('C3_ADMIT', SAD, "Yes. I knew. I'm sorry.",
                  [('L3_F1', None, [(PATIENCE, 20, 50)]), ('L3_A1', (0, -10, -10, 0), [])],
                  kids=['C3_GIFT', 'C3_DENY']),
           line('L3_F1', OTHER, HAPPY, 'Well... you did bring me a shirt. Forgiven.',
                'K3_HEARTS'),
           effect('K3_HEARTS', 'hearts', 'S3_WHITE'),
           fade('S3_WHITE', True, 'L3_F2'),
           line('L3_F2', ERICA, HAPPY, "Next time I'll just tell you. Promise.", WIN),
           line('L3_A1', OTHER, SAD, 'You knew, and you let me wear it all day?', 'L3_A2'),
           line('L3_A2', ERICA, SAD, '+Maybe sorry needs a little help.', BACK),
           choice('C3_GIFT', HAPPY, '[Hand him a brand-new shirt]',
                  [('L3_G1', (0, 30, 10, 0), [])]),
           line('L3_G1', OTHER, SURPRISED, 'A new shirt? For me?', 'L3_G2'),
           line('L3_G2', ERICA, HAPPY, "|Right way out. I checked twice.|The tag's off and"
                ' everything.', BACK),
           choice('C3_DENY', SURPRISED, "Inside out? I hadn't noticed!",
                  [('L3_D1', (0, -20, -20, 0), [])], takes=['C3_ADMIT', 'C3_GIFT']),
           line('L3_D1', OTHER, ANGRY, 'You told me it suited me!', 'K3_ANGER'),
           effect('K3_ANGER', 'anger', 'L3_D2'),
           line('L3_D2', ERICA, SAD, '+Ah. I did say that.', 'S3_BLACK'),
           fade('S3_BLACK', False, 'L3_D3'),
           # the list is empty after this: the scene ends lost
           line('L3_D3', OTHER, ANGRY, 'Goodnight, Erica.', BACK)])


# ---------------------------------------------------------------- output


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'main.dat': main_pack(), 'font.f': make_font(), 'sound.dat': sounds(),
             'pages.dat': pack([struct.pack('<H', len(p)) + p.encode('latin-1') for p in PAGES]),
             'titleArt.png': title_art().png(), 'ending.png': ending_art().png(),
             'park.png': park().png(), 'cafe.png': cafe().png(), 'night.png': night().png()}
    for name, *fig in FIGURES:
        files[name + '.cha'] = make_cha(*fig)
    for n, scene in enumerate((SCENE1, SCENE2, SCENE3), 1):
        files['Scene%d.dia' % n] = assemble(*scene)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-12s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
