#!/usr/bin/env python3
"""Writes the placeholder resources read from /bin/ into src/main/resources/bin/.

Plain-colour art of the sizes the code draws, and data files in the byte layouts of
ResourceLoader.loadSection / SpriteAnimation.read / SpriteSheet.load ("s", "e", "ur"),
DataTables.load ("f"), MapRenderer ("uf"), TileMap.loadLevel ("m"), plus minimal MIDI files.
All numbers are big-endian. Run: python3 tools/gen_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'bin')


def h(n): return struct.pack('>h', n)
def i4(n): return struct.pack('>i', n)
def b1(n): return struct.pack('>b', n)
def u1(n): return struct.pack('>B', n)


# ---------------------------------------------------------------- PNG
def png(w, hgt, pix):
    """pix(x, y) -> 0xRRGGBB (opaque) or None (transparent); RGBA 8-bit PNG."""
    rows = bytearray()
    for y in range(hgt):
        rows.append(0)
        for x in range(w):
            c = pix(x, y)
            rows += b'\0\0\0\0' if c is None else bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, 255))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, hgt, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(rows), 9)) + chunk(b'IEND', b''))


def dark(c): return (c >> 1) & 0x7f7f7f


def box(w, hgt, c, hollow=False):
    """A block of colour c with a darker 1px border; hollow leaves the inside transparent."""
    def pix(x, y):
        edge = x == 0 or y == 0 or x == w - 1 or y == hgt - 1
        return dark(c) if edge else (None if hollow else c)
    return pix


def strip(frames):
    """frames: list of (w, h, pix); laid side by side. Returns (png, [(w,h,x,y)])."""
    W, H = sum(f[0] for f in frames), max(f[1] for f in frames)
    rects, x0 = [], 0
    for w, hgt, _ in frames:
        rects.append((w, hgt, x0, 0)); x0 += w
    def pix(x, y):
        for (w, hgt, fx, _), f in zip(rects, frames):
            if fx <= x < fx + w:
                return f[2](x - fx, y) if y < hgt else None
    return png(W, H, pix), rects


FONT = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
        '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


def digits(gw, gh, c, s):
    """10 glyphs 0-9 of gw x gh each, a 3x5 figure scaled by s, centred, on transparent."""
    ox, oy = (gw - 3 * s) // 2, (gh - 5 * s) // 2
    def pix(x, y):
        d, gx, gy = x // gw, (x % gw - ox), (y - oy)
        if 0 <= gx < 3 * s and 0 <= gy < 5 * s and FONT[d][gy // s * 3 + gx // s] == '1':
            return c
    return png(gw * 10, gh, pix)


# ---------------------------------------------------------------- sections (ResourceLoader.loadSection)
def sheet(png_bytes, rects):
    """SpriteSheet.load record: format 0, frames, sizes, positions, 1 palette, byteSize 0 (plain PNG)."""
    d = b'\0' + h(len(rects)) + b''.join(h(w) + h(hg) for w, hg, _, _ in rects)
    d += b''.join(h(x) + h(y) for _, _, x, y in rects)
    return d + b1(1) + h(0) + i4(len(png_bytes)) + png_bytes


def cell(ft, x, y): return (ft & 0x3ff) << 18 | (x & 0x1ff) << 9 | (y & 0x1ff)   # orientation 0


def anim(key, frames, entries):
    """SpriteAnimation.read record for one sheet `key`.
    frames: list of (sheetFrame, dx, dy, boxA, boxB), one cell each; entries: list of steps
    [(frame, duration, w1)]. Box records are shared when equal."""
    boxesA, boxesB = [], []
    def idx(lst, b):
        if b not in lst: lst.append(b)
        return lst.index(b)
    bidx = b''.join(u1(idx(boxesA, f[3])) + u1(idx(boxesB, f[4])) for f in frames)
    d = h(1) + h(key) + h(0) + b1(0)                       # keys, firstRefs, secondRefs
    d += h(len(frames)) + b''.join(i4(key << 16 | f[0]) for f in frames)   # frameTable
    d += h(len(frames)) + bidx + bytes([1] * len(frames))  # frames: box indices, 1 cell each
    d += b''.join(h(k) for k in range(len(frames) + 1))    # cellStart
    d += h(len(frames)) + b''.join(i4(cell(k, f[1], f[2])) for k, f in enumerate(frames))
    d += h(len(entries)) + bytes(len(entries)) + bytes(len(e) for e in entries)
    starts, n = [], 0
    for e in entries:
        starts.append(2 * n); n += len(e)
    d += b''.join(h(s) for s in starts + [2 * n])          # entryStarts, in shorts
    d += h(n) + b''.join(h(f | dur << 10) + h(w1) for e in entries for f, dur, w1 in e)
    d += h(len(boxesA)) + h(len(boxesB)) + b''.join(h(v) for bx in boxesA + boxesB for v in bx)
    return d + h(0)                                        # no extra data


def section(anims, sheets):
    def table(blobs):
        offs, n = [0], 0
        for b in blobs:
            n += len(b); offs.append(n)
        return b''.join(i4(o) for o in offs) + b''.join(blobs)
    return h(len(anims)) + h(len(sheets)) + table(anims) + table(sheets)


# ---------------------------------------------------------------- "s": 23 actor shapes, 100 entries each
# role: (colour, w, h); box A = the body, box B = the reach (body + 16 px each side, + 8 px up/down);
# projectile entries use a small frame 1 (8x8, white-ish) with a 16x16 hit box.
SHAPES = [(0, 16, 16), (0x40FFFF, 28, 32), (0x2060FF, 16, 24), (0x80C0FF, 12, 12), (0xE02020, 20, 28),
          (0xFF8000, 16, 24), (0xC08040, 16, 24), (0xA020F0, 16, 24), (0xFF40C0, 16, 24), (0x20C040, 16, 24),
          (0x606060, 16, 20), (0x8B5A2B, 16, 16), (0xFFFF00, 16, 16), (0x80FF80, 12, 12), (0xFFFFFF, 8, 8),
          (0x800000, 16, 24)] + [(0xFF6060, 16, 24)] * 6 + [(0x00C0C0, 16, 16)]
WARRIOR_SHOTS = {39} | set(range(47, 63))
SHOTS = {3: {27, 28}, 4: WARRIOR_SHOTS, 7: {63, 64}, 8: set(range(21, 37))}
SHOTS.update({k: WARRIOR_SHOTS for k in range(15, 22)})
ICONS = [0xFFD700, 0xC0C0C0, 0xFF3030, 0x3070FF, 0x30C030, 0xB060FF, 0xFF9020, 0x804020]


def shape_s(k):
    c, w, hgt = SHAPES[k]
    if k == 0:   # icons and drops: 8 colour variants, centred; entry e shows variant e % 8
        pngb, rects = strip([(16, 16, box(16, 16, ic)) for ic in ICONS])
        frames = [(f, -8, -8, (-8, -8, 8, 8), (-12, -12, 12, 12)) for f in range(8)]
        entries = [[(e % 8, 3, 0), (e % 8, 3, 1)] for e in range(100)]
        return anim(0, frames, entries), sheet(pngb, rects)
    pngb, rects = strip([(w, hgt, box(w, hgt, c, hollow=(k == 1))), (8, 8, box(8, 8, 0xFFFFE0))]
                        + ([(w, hgt, box(w, hgt, 0xC000C0))] if k == 22 else []))
    reach = (0, 0, 0, 0) if k == 2 else (-(w // 2) - 16, -hgt - 8, w // 2 + 16, 8)   # the hero hits through "e"
    frames = [(0, -(w // 2), -hgt, (-(w // 2), -hgt, w // 2, 0), reach), (1, -4, -4, (-4, -4, 4, 4), (-8, -8, 8, 8))]
    shots = SHOTS.get(k, set())
    # event step w1 = 0x201: flag set, nibble 0 = 1 (no frame-flag bits 2/4/8), nibble 2 = 2 px moved per tick
    entries = [[(1, 2, 1)] * 4 if e in shots else [(0, 3, 0), (0, 3, 0x201)] for e in range(100)]
    if k == 2:   # hero attacks (9..26): the combo moves on at the LAST step, so the strike must come before it
        for e in range(9, 27):
            entries[e] = entries[e] + [(0, 3, 0)]
            entries[e][1] = (0, 3, 0x209)   # nibble 0 bit 8: the strike plays the hit sound (World.playHitSound)
    # a plain last step follows, as the body holds its last step and would set the effect each tick
    if k == 15:  # an ambush enemy's fall (Warrior state 8: entries 30..32) shakes the screen: nibble 0 bit 2
        for e in (30, 31, 32):
            entries[e] = [(0, 3, 0), (0, 3, 0x203), (0, 3, 0)]
    if k == 10:  # the sentry breaking (state 8: entry 3) fades the screen to dark, actors drawn over: bit 4
        entries[3] = [(0, 3, 0), (0, 3, 0x205), (0, 3, 0)]
    if k == 22:  # the pivot's two sides (images 3 and 4) in two colours
        frames.append((2, -(w // 2), -hgt, frames[0][3], reach))
        entries[4] = [(2, 3, 0), (2, 3, 0x201)]
    if k == 13:  # a spent pickup (Pickup state 4: entry 2) shows the small mark instead of the herb
        entries[2] = [(1, 3, 0), (1, 3, 0x201)]
    return anim(k, frames, entries), sheet(pngb, rects)


# ---------------------------------------------------------------- "e": 24 effect banks, 8 entries each
def bank_e(k):
    if k == 17:   # Dialog's item action menu: its top-left at the cursor point, entry k = row k chosen
        def menu(sel):
            def bg(x, y):
                if x in (0, 43) or y in (0, 51): return 0x40422F
                return 0x40422F if 2 + 16 * sel <= y < 2 + 16 * sel + 16 else 0xF1EFD3
            return bg
        pngb, rects = strip([(44, 52, menu(i)) for i in range(3)])
        frames = [(i, 0, 0, (0, 0, 44, 52), (0, 0, 44, 52)) for i in range(3)]
        return anim(k, frames, [[(min(i, 2), 2, 0), (min(i, 2), 2, 1)] for i in range(8)]), sheet(pngb, rects)
    c = [0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF][k % 6] if k != 4 else 0xFFFFFF
    pngb, rects = strip([(16, 16, box(16, 16, c, hollow=(k != 4)))])
    frames = [(0, -8, -8, (-8, -8, 8, 8), (-24, -24, 24, 24))]
    return anim(k, frames, [[(0, 2, 0), (0, 2, 1)]] * 8), sheet(pngb, rects)


# ---------------------------------------------------------------- "ur": UI graphics, 1 animation, 1-step entries
# entry: (w, h, dx, dy, colour, hollow); dx, dy = cell offset from the centre of the uf rect
UR = [(40, 40, -55, -37, 0x2060FF, 0), (40, 40, -55, -37, 0x6040C0, 0), (40, 40, -55, -37, 0xFFFFFF, 0),
      (40, 40, -55, -37, 0xFFFFFF, 0), (28, 28, -14, -14, 0xFF8000, 0), (28, 28, -14, -14, 0x20C0C0, 0),
      (36, 16, -18, -8, 0x20A020, 0), (36, 16, -18, -8, 0xFFD700, 0), (36, 16, -18, -8, 0xFF2020, 0),
      (79, 27, -39, -13, 0xFFF899, 0), (6, 12, -3, -6, 0x40422F, 0), (10, 10, -5, -5, 0xFF2020, 0),
      (50, 25, -50, -12, 0xFF4040, 0), (50, 25, -50, -12, 0x000000, 1), (24, 4, -12, -2, 0xFF2020, 0)]


def ur():
    pngb, rects = strip([(w, hg, box(w, hg, c, bool(ho))) for w, hg, _, _, c, ho in UR])
    frames = [(k, dx, dy, (dx, dy, dx + w, dy + hg), (dx, dy, dx + w, dy + hg))
              for k, (w, hg, dx, dy) in enumerate([u[:4] for u in UR])]
    # entry 8, the finisher's combo cell on the HUD, plays for 12 ticks; the others for one
    return section([anim(0, frames, [[(k, 12 if k == 8 else 1, 1)] for k in range(len(frames))])], [sheet(pngb, rects)])


# ---------------------------------------------------------------- "uf": texts and 18 cells x 24 frames
TEXTS = ['', '属性', '装备', '任务', '武器', '防具', '饰品', '背包', '商店', '数量      金额', '<', '>',
         '购买数量', '出售数量', '任务列表', '任务说明']


def uf():
    # put(cell, frame, x, y, w, h): screen rect; t = text index, a = anchor index (0..9), g = "ur" entry
    L = {}
    def put(c, f, x, y, w, hg, t=-1, a=0, g=-1, fl=-1): L[(c, f)] = (x, y, w, hg, t, a, g, fl)   # fl: fill, Flags.colors index
    put(0, 1, 60, 36, 200, 150)                                   # pause menu
    put(0, 2, 145, 80, 100, 25, g=13); put(0, 8, 145, 80, 100, 25, g=12)
    for i in range(4):
        put(0, 3 + i, 62, 44 + 36 * i, 20, 25, g=11)
        if i != 1:   # frame 8 is the volume bar (Dialog draws no label for the sound entry)
            put(0, 7 + i, 80, 44 + 36 * i, 160, 25, a=3)
    put(1, 1, 8, 160, 304, 70); put(1, 2, 8, 160, 304, 70); put(1, 3, 8, 160, 304, 70)   # talk / confirm
    put(1, 10, 50, 80, 220, 90, fl=4); put(1, 12, 60, 88, 200, 40, a=3)
    for f, g in ((1, 0), (2, 1), (3, 2), (4, 3)): put(2, f, 45, 21, 40, 40, g=g)      # HUD
    put(2, 6, 0, 200, 40, 40, g=4); put(2, 13, 140, 200, 40, 40, g=5)
    for f, g in ((7, 6), (9, 7), (10, 8)): put(2, f, 270, 180, 40, 20, g=g)
    put(2, 12, 0, 200, 79, 27, g=9)
    put(4, 1, 40, 90, 240, 50)                                    # message box
    put(5, 1, 20, 20, 280, 200); put(5, 2, 20, 24, 280, 16, t=1, a=3)   # status
    put(5, 3, 150, 134, 120, 4); put(5, 4, 150, 156, 120, 4)
    for i in range(6): put(5, 5 + i, 80, 40 + 22 * i, 100, 16)
    put(5, 11, 80, 188, 60, 14)
    put(6, 1, 20, 20, 280, 200); put(6, 2, 20, 24, 280, 16, t=2, a=3)   # equipment
    put(6, 3, 40, 50, 80, 90)
    for i in range(3):
        put(6, 4 + i, 150 + 50 * i, 56, 32, 32); put(6, 10 + i, 150 + 50 * i, 92, 32, 8, g=14)
    put(6, 7, 40, 148, 240, 48); put(6, 9, 200, 200, 80, 14)
    for c, t in ((7, 4), (8, 5), (9, 6), (15, 7), (12, 8)):      # item lists, bag, shop
        put(c, 1 if c != 12 else 2, 10, 10, 300, 220)
        put(c, 2 if c != 12 else 1, 10, 14, 300, 16, t=t, a=3)
        for i in range(4):
            row = (20, 36 + 40 * i, 200, 36)
            if c == 12:
                put(c, 16 + i, *row); put(c, 3 + i, 22, 38 + 40 * i, 32, 32); put(c, 7 + i, 100, 38 + 40 * i, 110, 32, a=3)
            else:
                put(c, 3 + i, *row); put(c, 7 + i, 22, 38 + 40 * i, 32, 32)
                put(c, 11 + i, 60, 40 + 40 * i, 150, 14); put(c, 15 + i, 60, 56 + 40 * i, 150, 14)
        if c == 12:
            put(c, 11, 230, 36, 74, 150); put(c, 12, 212, 36, 6, 156); put(c, 14, 212, 36, 6, 12, g=10)
            put(c, 13, 230, 196, 74, 14); put(c, 20, 12, 110, 10, 16, t=10, a=3); put(c, 21, 298, 110, 10, 16, t=11, a=3)
        else:
            put(c, 19, 230, 36, 74, 150); put(c, 20, 212, 36, 6, 156); put(c, 23, 212, 36, 6, 12, g=10)
    put(11, 1, 20, 20, 280, 200); put(11, 2, 20, 24, 280, 16, t=3, a=3)   # quest tab
    put(11, 3, 20, 42, 280, 14, t=14, a=3); put(11, 4, 20, 110, 280, 14, t=15, a=3)
    put(11, 5, 40, 60, 200, 18); put(11, 6, 40, 84, 200, 18); put(11, 7, 40, 128, 240, 80)
    for c, t in ((16, 12), (17, 13)):                             # buy / sell quantity
        put(c, 2, 80, 70, 160, 100); put(c, 1, 80, 74, 160, 16, t=t, a=3); put(c, 3, 80, 98, 160, 14, t=9, a=3)
        put(c, 4, 80, 120, 80, 16, t=0, a=3); put(c, 5, 160, 120, 80, 16, t=0, a=3)
    d = h(len(TEXTS)) + b''.join(h(0) + h(len(s.encode())) + s.encode() for s in TEXTS)  # writeUTF (no NUL/surrogates)
    d += h(18)
    for c in range(18):
        d += h(24)
        for f in range(24):
            x, y, w, hg, t, a, g, fl = L.get((c, f), (20, 20, 280, 200, -1, 0, -1, -1))
            rec = [0, 0, 0 if g >= 0 else -1, g, -1, fl, -1, 0, t, x - 40, y + 40, w, hg, a, -1, 0, 0, 0]
            d += b''.join(h(v) for v in rec)
    return d


# ---------------------------------------------------------------- "m": 2 maps 40x30, 1 tile set, 1 tile sheet
def tile_png():
    floor = lambda c: (lambda x, y: dark(c) if x == 15 or y == 15 else c)
    return strip([(16, 16, floor(0x7FA060)), (16, 16, box(16, 16, 0x704030)), (16, 16, floor(0x8090B0))])


def maps():
    blocks = []
    for floor in (0, 2):
        tiles, types = bytearray(), bytearray()
        for r in range(30):
            for col in range(40):
                wall = r in (0, 29) or col in (0, 39)
                tiles.append(1 if wall else floor); types.append(1 if wall else 0)
        blocks.append(h(40) + h(30) + b1(16) + b1(16) + b1(0) + b1(0) + bytes(tiles) + b'\xff' * 1200 + bytes(types))
    def offs(blobs):
        o, n = [0], 0
        for b in blobs:
            n += len(b); o.append(n)
        return b''.join(i4(v) for v in o) + b''.join(blobs)
    d = b1(0) + i4(0)                                              # unused model table: 1 int
    d += b1(len(blocks)) + offs(blocks)
    tset = b1(1) + h(0) + h(0) + u1(3) + bytes([0, 0, 0, 1, 0, 2]) + u1(3) + bytes([0, 0, 1, 0, 2, 0])
    d += u1(1) + offs([tset])                                      # 1 tile set: sheet 0, tiles 0..2
    d += b1(1) + offs([b1(0) + b1(0) + b1(0)])                     # 1 empty object-record table
    pngb, rects = tile_png()
    return d + offs([sheet(pngb, rects)])                          # TileMap.objectCount = 1


# ---------------------------------------------------------------- "f": path tables for MovingSprite
def f_tables():
    path = h(1) + h(1) + h(0) + h(9) + h(3)                        # 1 path: 1 segment {pattern 0, repeat 9, entry 3}
    return path + h(0) + h(0) + h(1) + h(2) + bytes([32, 0, 224, 0]) + path   # pattern 0: (32,0), (-32,0)


# ---------------------------------------------------------------- MIDI
def midi(notes):
    ev = b'\x00\xff\x51\x03\x07\xa1\x20'                           # tempo 500000 us/quarter
    for n in notes:
        ev += b'\x00\x90' + bytes([n, 96]) + b'\x60\x80' + bytes([n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def main():
    os.makedirs(OUT, exist_ok=True)
    def w(name, data):
        with open(os.path.join(OUT, name), 'wb') as fh: fh.write(data)
    s = [shape_s(k) for k in range(23)]
    w('s', section([a for a, _ in s], [b for _, b in s]))
    e = [bank_e(k) for k in range(24)]
    w('e', section([a for a, _ in e], [b for _, b in e]))
    w('ur', ur()); w('uf', uf()); w('m', maps()); w('f', f_tables())
    w('gp.mid', midi([60, 64, 67, 72])); w('bgm.mid', midi([57, 60, 64, 60, 55, 59, 62, 59])); w('hit.mid', midi([72]))
    imgs = {   # name: (w, h, colour) -- sizes as drawn by IntroCanvas, ExitCanvas, Dialog, TileMap
        'gameLogo': (200, 60, 0xFFC020), 'hand': (32, 32, 0xFFE0C0), 'soundAsk': (200, 40, 0x4080FF),
        'bg': (320, 240, 0x102040), 'logo51': (48, 48, 0xC0C0C0), 'logo52': (48, 48, 0x808080),
        'last': (320, 240, 0x204010), 'ok': (40, 20, 0x20C040), 'back': (40, 20, 0xE04040),
        'red': (80, 6, 0xFF0000), 'lv': (24, 12, 0xFFFF80), 'jian': (50, 100, 0x40A0FF),
        'range': (32, 32, 0x80FF80), 'brange': (48, 48, 0xFF8080),
        'bg2': (320, 240, 0x305030), 'bg3': (320, 240, 0x503030), 'bg4': (320, 240, 0x303050),
        'bg5': (320, 240, 0x205060), 'bg6': (320, 240, 0x504020)}
    for k in range(6):
        imgs['logo%d' % k] = (48, 48, [0xFF4040, 0x40FF40, 0x4040FF, 0xFFFF40, 0xFF40FF, 0x40FFFF][k])
    for name, (iw, ih, c) in imgs.items():
        w(name + '.png', png(iw, ih, box(iw, ih, c)))
    w('level_num.png', digits(8, 10, 0xFFFFFF, 2))
    w('priceNumber.png', digits(8, 12, 0xFFE040, 2))
    w('propertyNumber.png', digits(8, 12, 0x80FFFF, 2))


if __name__ == '__main__':
    main()
