#!/usr/bin/env python3
"""Builds the game's data files (src/main/resources) from the tables in this script.

Python 3 standard library only. Run from anywhere:  python3 tools/mkdata.py
All multi-byte values are little-endian. Formats: see README.md ("Data files").
"""
import math
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')

# ---------------------------------------------------------------- basics

def pack(entries):
    """PACK: u16 n; n x {u8 type; u32 len}; then the entries' bytes. entries: bytes or (type, bytes)."""
    items = [(0 if isinstance(e, (bytes, bytearray)) else e[0],
              bytes(e) if isinstance(e, (bytes, bytearray)) else bytes(e[1])) for e in entries]
    head = struct.pack('<H', len(items))
    for t, b in items:
        head += struct.pack('<BI', t, len(b))
    return head + b''.join(b for t, b in items)


def text_table(strings):
    """TEXT TABLE: u16 n; n x {u16 byteLen; UTF-8 bytes}."""
    out = struct.pack('<H', len(strings))
    for s in strings:
        b = (s or '').encode('utf-8')
        out += struct.pack('<H', len(b)) + b
    return out


def png(w, h, px):
    """RGBA PNG from a list of (r,g,b,a) rows."""
    raw = b''.join(b'\x00' + bytes(c for p in row for c in p) for row in px)

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# 3x5 pixel letters for the placeholder art
GLYPHS = {
    'A': '010101111101101', 'B': '110101110101110', 'C': '011100100100011', 'D': '110101101101110',
    'E': '111100110100111', 'F': '111100110100100', 'G': '011100101101011', 'H': '101101111101101',
    'I': '111010010010111', 'J': '001001001101010', 'K': '101101110101101', 'L': '100100100100111',
    'M': '101111111101101', 'N': '110101101101101', 'O': '010101101101010', 'P': '110101110100100',
    'Q': '010101101110011', 'R': '110101110101101', 'S': '011100010001110', 'T': '111010010010010',
    'U': '101101101101111', 'V': '101101101101010', 'W': '101101111111101', 'X': '101101010101101',
    'Y': '101101010010010', 'Z': '111001010100111', '0': '111101101101111', '1': '010110010010111',
    '2': '110001010100111', '3': '110001010001110', '4': '101101111001001', '5': '111100110001110',
    '6': '011100111101111', '7': '111001010010010', '8': '111101111101111', '9': '111101111001110',
    '*': '000101010101000', '#': '101111101111101', '<': '001010100010001', '>': '100010001010100',
    '^': '010101000000000', 'v': '000000101010000', '+': '000010111010000', '-': '000000111000000',
    '!': '010010010000010', '?': '110001010000010', '.': '000000000000010', ' ': '000000000000000',
    '/': '001001010100100', '$': '011110010011110',
}


class Img:
    def __init__(self, w, h, fill=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for j in range(max(0, y), min(self.h, y + h)):
            row = self.px[j]
            for i in range(max(0, x), min(self.w, x + w)):
                row[i] = c

    def frame(self, c, t=1):
        self.rect(0, 0, self.w, t, c)
        self.rect(0, self.h - t, self.w, t, c)
        self.rect(0, 0, t, self.h, c)
        self.rect(self.w - t, 0, t, self.h, c)

    def text(self, s, c, scale=1, x=None, y=None):
        s = s.upper()
        tw = (4 * len(s) - 1) * scale
        x = (self.w - tw) // 2 if x is None else x
        y = (self.h - 5 * scale) // 2 if y is None else y
        for n, ch in enumerate(s):
            g = GLYPHS.get(ch, GLYPHS['?'])
            for k, bit in enumerate(g):
                if bit == '1':
                    self.rect(x + (n * 4 + k % 3) * scale, y + (k // 3) * scale, scale, scale, c)


def block(w, h, color, label='', border=(255, 255, 255, 255), tc=(255, 255, 255, 255), scale=1):
    im = Img(w, h, color + (255,) if len(color) == 3 else color)
    if border:
        im.frame(border)
    if label:
        im.text(label, tc, scale)
    return im


class SpriteBuilder:
    """SPRITE: "SP"; u8 flags; u8 nPal; u16 nFrames; u16 nAnims; nPal x {u32 len; PNG}; frames; anims [; colours]."""

    def __init__(self):
        self.images = []   # Img
        self.frames = []   # [(modules=[(img, ox, oy, flip, sub)], rects=[(x,y,w,h)])]
        self.anims = []    # [[(frame, ms, ox, oy, flip)]]

    def image(self, im):
        self.images.append(im)
        return len(self.images) - 1

    def frame(self, modules, rects=()):
        """modules: (img, ox, oy[, flip[, (sx,sy,w,h) sub-rect of the image]])."""
        self.frames.append(([tuple(m) + (0, None)[len(m) - 3:] if len(m) < 5 else tuple(m) for m in modules],
                            list(rects)))
        return len(self.frames) - 1

    def anim(self, aframes, index=None):
        af = [tuple(a) + (0, 0, 0)[len(a) - 2:] if len(a) < 5 else tuple(a) for a in aframes]
        if index is None:
            self.anims.append(af)
            return len(self.anims) - 1
        while len(self.anims) <= index:
            self.anims.append(None)
        self.anims[index] = af
        return index

    def build(self, palettes=(None,), colours=None):
        # shelf-pack the images into one atlas
        order = sorted(range(len(self.images)), key=lambda i: -self.images[i].h)
        aw = max([128] + [im.w for im in self.images])
        pos, x, y, sh = {}, 0, 0, 0
        for i in order:
            im = self.images[i]
            if x + im.w > aw:
                x, y, sh = 0, y + sh, 0
            pos[i] = (x, y)
            x += im.w
            sh = max(sh, im.h)
        ah = max(1, y + sh)
        atlas = Img(aw, ah)
        for i, (px_, py_) in pos.items():
            im = self.images[i]
            for j in range(im.h):
                atlas.px[py_ + j][px_:px_ + im.w] = im.px[j]
        anims = [a if a is not None else [] for a in self.anims]
        out = b'SP' + struct.pack('<BBHH', 1 if colours else 0, len(palettes), len(self.frames), len(anims))
        for pal in palettes:
            px = atlas.px if pal is None else [[pal(p) if p[3] else p for p in row] for row in atlas.px]
            data = png(aw, ah, px)
            out += struct.pack('<I', len(data)) + data
        for modules, rects in self.frames:
            out += struct.pack('<B', len(modules))
            for img, ox, oy, flip, sub in modules:
                sx, sy = pos[img]
                im = self.images[img]
                if sub is None:
                    sub = (0, 0, im.w, im.h)
                out += struct.pack('<HHHHhhB', sx + sub[0], sy + sub[1], sub[2], sub[3], ox, oy, flip)
            out += struct.pack('<B', len(rects))
            for r in rects:
                out += struct.pack('<hhHH', *r)
        for af in anims:
            out += struct.pack('<B', len(af))
            for f, ms, ox, oy, fl in af:
                out += struct.pack('<HHhhB', f, ms, ox, oy, fl)
        if colours:
            out += struct.pack('<B', len(colours))
            for c in colours:
                out += struct.pack('<i', c)
        return out


def flash(p):
    """palette 1 of actor sprites: a bright 'hit' flash."""
    return (min(255, p[0] + 120), min(255, p[1] + 120), min(255, p[2] + 120), p[3])


def grey(p):
    v = (p[0] + p[1] + p[2]) // 3
    return (v, v, v, p[3])

WHITE, BLACK = (255, 255, 255, 255), (0, 0, 0, 255)

# ---------------------------------------------------------------- sprites

def sprite_logo():
    s = SpriteBuilder()
    im = Img(200, 90, (20, 40, 90, 255))
    im.frame(WHITE, 2)
    im.text('PROGRAM', (255, 220, 60, 255), 4, y=22)
    im.text('PRESENTED BY THE TEAM', WHITE, 1, y=70)
    s.anim([(s.frame([(s.image(im), -100, -45)]), 30000)])            # 0 boot splash
    more = block(200, 90, (60, 20, 80), 'MORE GAMES', WHITE, scale=3)
    s.anim([(s.frame([(s.image(more), -100, -45)]), 2500)])            # 1 'more games' page
    return s.build()


def sprite_fullscreen():
    """F18[0] -> sprites[1]: frame 0 loading picture, frame 1 shop background (240x320)."""
    s = SpriteBuilder()
    a = block(240, 320, (10, 30, 60), 'LOADING', (80, 120, 200, 255), scale=3)
    b = Img(240, 320, (30, 20, 10, 255))
    b.frame((200, 150, 60, 255), 3)
    for yy in range(40, 320, 40):
        b.rect(3, yy, 234, 1, (60, 40, 20, 255))
    s.frame([(s.image(a), 0, 0)])
    s.frame([(s.image(b), 0, 0)])
    s.anim([(0, 1000)])
    s.anim([(1, 1000)])
    return s.build()


def sprite_ui():
    """F18[1] -> sprites[2]: frame 9 infinity icon, frame 10 HUD bottom bar; anim 13 dialog arrow, anim 14 shop cursor."""
    s = SpriteBuilder()
    cols = [(200, 60, 60), (60, 200, 60), (60, 60, 200), (200, 200, 60), (200, 60, 200),
            (60, 200, 200), (200, 120, 40), (120, 120, 120), (240, 240, 240)]
    for k in range(9):
        s.frame([(s.image(block(8, 8, cols[k])), -4, -4)])
    inf = Img(14, 8)
    inf.text('OO', (255, 255, 255, 255), 1, y=1)
    s.frame([(s.image(inf), 0, 2)])                                   # 9: drawn at text position (x, 304)
    bar = Img(240, 20, (20, 20, 30, 230))
    bar.rect(0, 0, 240, 1, (150, 150, 170, 255))
    s.frame([(s.image(bar), 0, -20)])                                 # 10: drawn at (0, 320)
    arrow = Img(9, 6)
    for j in range(5):
        arrow.rect(j, j, 9 - 2 * j, 1, (255, 220, 0, 255))
    s.frame([(s.image(arrow), -9, -10)])                              # 11: dialog arrow
    left, right = Img(7, 11), Img(7, 11)
    for j in range(11):
        d = j if j < 6 else 10 - j
        left.rect(6 - d, j, d + 1, 1, (255, 220, 0, 255))
        right.rect(0, j, d + 1, 1, (255, 220, 0, 255))
    li, ri = s.image(left), s.image(right)
    s.frame([(li, -70, -6), (ri, 63, -6)])                            # 12: shop cursor around the preview
    s.frame([])                                                       # 13: empty
    for k in range(13):
        s.anim([(k if k < 11 else 0, 500)])
    s.anim([(11, 400), (13, 200)], 13)
    s.anim([(12, 300), (12, 300, 2, 0)], 14)
    return s.build()


def sprite_hud():
    """F20[0] -> sprites[10]: frames 0 HP frame, 1 HP fill, 5 soft-key arrow; anims 0..5 dialog portraits."""
    s = SpriteBuilder()
    hpf = Img(102, 10, (0, 0, 0, 160))
    hpf.frame(WHITE)
    fill = block(100, 8, (220, 40, 40), '', None)
    fill.rect(0, 0, 100, 2, (255, 120, 120, 255))
    s.frame([(s.image(hpf), 0, 0)])                                   # 0
    s.frame([(s.image(fill), 1, 1)])                                  # 1
    s.frame([(s.image(block(6, 6, (80, 80, 80))), 0, 0)])            # 2
    s.frame([(s.image(block(6, 6, (80, 80, 80))), 0, 0)])            # 3
    s.frame([(s.image(block(6, 6, (80, 80, 80))), 0, 0)])            # 4
    arr = Img(8, 8)
    for j in range(4):
        arr.rect(j, 3 - j, 8 - 2 * j, 1, WHITE)
        arr.rect(j, 4 + j, 8 - 2 * j, 1, WHITE)
    s.frame([(s.image(arr), -4, -4)])                                 # 5 soft-key arrow
    pcols = [(40, 90, 200), (200, 60, 60), (60, 160, 60), (160, 120, 40), (140, 60, 160), (90, 90, 90)]
    for k in range(6):
        p = block(40, 40, pcols[k], 'P%d' % k, WHITE, scale=2)
        s.frame([(s.image(p), -20, -42)])                             # 6+k portraits, above the panel top
    for k in range(6):
        s.anim([(6 + k, 600), (6 + k, 600, 0, -1)])
    return s.build()


def sprite_tooltip():
    """F20[1] -> sprites[11]: tooltip parts 0 tail, 1..4 corners (TL, TR, BR, BL)."""
    s = SpriteBuilder()
    tail = Img(8, 6)
    for j in range(6):
        w = 8 - j
        tail.rect(0, j, w, 1, WHITE)
        tail.rect(0, j, 2, 1, BLACK)
        tail.rect(w - 2, j, 2, 1, BLACK)
    s.frame([(s.image(tail), 0, -1)])
    c = Img(4, 4, WHITE)
    c.rect(0, 0, 2, 4, BLACK)
    c.rect(0, 0, 4, 2, BLACK)
    ci = s.image(c)
    s.frame([(ci, 0, 0, 0)])          # 1 top-left at (x, y)
    s.frame([(ci, -4, 0, 1)])         # 2 top-right at (x+w, y)
    s.frame([(ci, -4, -4, 3)])        # 3 bottom-right at (x+w, y+h)
    s.frame([(ci, 0, -4, 2)])         # 4 bottom-left at (x, y+h)
    s.anim([(0, 1000)])
    return s.build()


PICKUP_ICONS = [('+', (220, 40, 40)), ('A', (200, 170, 40)), ('G', (60, 140, 60)), ('$', (240, 200, 40))]


def sprite_pickups():
    """F20[2] -> sprites[12]: pickup icons, anims 0 medkit, 1 ammo, 2 grenades, 3 intel (rect 0 body, 1 hit)."""
    s = SpriteBuilder()
    for lab, col in PICKUP_ICONS:
        f = s.frame([(s.image(block(14, 14, col, lab, WHITE)), -7, -14)], [(-7, -14, 14, 14), (-7, -14, 14, 14)])
        s.anim([(f, 300), (f, 300, 0, -2)])
    return s.build(palettes=(None, flash))


SHOP_ITEMS = ['PIST', 'SMG', 'SHOT', 'RIFL', 'LNCH', 'ARM0', 'ARM1', 'ARM2', 'ARM3', 'ARM4',
              'HP1', 'HP2', 'HP3', 'HP4', 'HP5', 'TRIG', 'FIST', 'AMMO', 'GREN', 'SKIL', 'CASH', 'FULL']


def sprite_shop():
    """F20[4] -> sprites[14]: anims 0..21 item previews, 22 owned, 23 buyable, 24 locked."""
    s = SpriteBuilder()
    for k, lab in enumerate(SHOP_ITEMS):
        f = s.frame([(s.image(block(44, 28, (40 + 9 * k, 80, 160 - 5 * k), lab, WHITE)), -22, -14)])
        s.anim([(f, 1000)])
    for lab, col in (('OWN', (40, 160, 40)), ('BUY', (200, 160, 20)), ('LOCK', (150, 40, 40))):
        f = s.frame([(s.image(block(26, 11, col, lab, WHITE)), 34, -5)])
        s.anim([(f, 1000)])
    return s.build()


def sprite_loadbar():
    """F20[5] -> sprites[15]: loading bar frames 0..38 drawn at (120, 290)."""
    s = SpriteBuilder()
    out = Img(204, 12)
    out.frame(WHITE)
    fill = block(200, 8, (60, 140, 230), '', None)
    oi, fi = s.image(out), s.image(fill)
    for k in range(39):
        w = 200 * k // 38
        mods = [(oi, -102, -6)]
        if w > 0:
            mods.append((fi, -100, -4, 0, (0, 0, w, 8)))
        s.frame(mods)
    s.anim([(k, 60) for k in range(39)])
    return s.build()


def sprite_actor(color, letter, n_anims=52):
    """Hero / enemy: anims in facing groups base+0..3 (0 up, 1 right, 2 down, 3 left); anim a uses group a//4.
    Origin at the feet; rect 0 = body (collision), rect 1 = hit box."""
    s = SpriteBuilder()
    body, hit = (-6, -6, 12, 6), (-8, -24, 16, 24)
    for a in range(n_anims):
        g, d = a // 4, a % 4
        shade = tuple(max(0, min(255, c - 12 * (g % 6) + (40 if g >= 12 else 0))) for c in color)
        im = block(16, 24, shade, letter, WHITE)
        im.text('%X' % (g % 16), (255, 255, 0, 255), 1, y=2)
        mark = (255, 255, 255, 255)
        if d == 0:
            im.rect(4, 0, 8, 2, mark)
        elif d == 1:
            im.rect(14, 8, 2, 8, mark)
        elif d == 2:
            im.rect(4, 22, 8, 2, mark)
        else:
            im.rect(0, 8, 2, 8, mark)
        f = s.frame([(s.image(im), -8, -24)], [body, hit])
        s.anim([(f, 150), (f, 150, 0, -1)])
    return s.build(palettes=(None, flash))


def sprite_shots():
    """F21[5] -> sprites[21]: projectile rows (see PROJECTILES): 0..15 bullet directions, 18 spark,
    20..23 impact, 24 grenade, 25 grenade landed, 26 explosion, 28..31 enemy shot."""
    s = SpriteBuilder()
    r = [(-2, -2, 4, 4), (-2, -2, 4, 4)]
    bullet = s.frame([(s.image(block(4, 4, (255, 240, 80), '', None)), -2, -2)], r)
    spark = s.frame([(s.image(block(6, 6, (255, 255, 255), '', (255, 200, 0, 255))), -3, -3)], r)
    imp = s.frame([(s.image(block(8, 8, (255, 160, 40), '', (255, 80, 0, 255))), -4, -4)], r)
    gren = s.frame([(s.image(block(6, 6, (40, 120, 40), '', BLACK)), -3, -6)], [(-3, -6, 6, 6), (-3, -6, 6, 6)])
    ex = [s.frame([(s.image(block(sz, sz, (255, 140 - 30 * k, 20), '', (255, 230, 0, 255))), -sz // 2, -sz // 2)],
                  [(-sz // 2, -sz // 2, sz, sz), (-sz // 2, -sz // 2, sz, sz)]) for k, sz in enumerate((16, 28, 36))]
    eshot = s.frame([(s.image(block(5, 5, (255, 60, 60), '', None)), -2, -2)], r)
    for a in range(32):
        if a < 16 or a in (16, 17, 19):
            s.anim([(bullet, 100)], a)
        elif a == 18:
            s.anim([(spark, 80), (imp, 80)], a)
        elif 20 <= a <= 23:
            s.anim([(imp, 80), (spark, 80)], a)
        elif a == 24:
            s.anim([(gren, 100), (gren, 100, 0, -2)], a)
        elif a == 25:
            s.anim([(gren, 200)], a)
        elif a == 26:
            s.anim([(ex[0], 80), (ex[1], 80), (ex[2], 120)], a)
        elif a == 27:
            s.anim([(ex[2], 100)], a)
        else:
            s.anim([(eshot, 100)], a)
    return s.build()


def sprite_mount():
    """F21[6] -> sprites[22]: a grabbable mounted gun (type-30 actor, record 24). Anims in facing groups
    (0 up, 1 right, 2 down, 3 left): 0..3 idle (Actor.playAnimation), 4..7 firing (playAltAnimation, played once
    while the hero holds it), 8..11 the 'grab me' highlight overlay. Rect 0 body, rect 1 hit."""
    s = SpriteBuilder()
    # the hit box (grab reach) is wider than the body, and must meet the hero's body (-6, -6, 12, 6) at each spot
    # Actor.copyPosWithOffset holds it at: 20 px to either side, 10 px above, 25 px below (facing up)
    body, hit = (-6, -6, 12, 6), (-22, -20, 44, 46)
    barrel = {0: (7, 0, 2, 8), 1: (12, 9, 8, 2), 2: (7, 12, 2, 8), 3: (0, 9, 8, 2)}
    for g in range(3):
        for d in range(4):
            im = Img(20, 20)
            if g == 2:
                im.frame((255, 230, 60, 255))
            else:
                im.rect(4, 5, 12, 10, (90, 110, 60, 255))
                im.rect(*barrel[d], (30, 30, 30, 255))
                if g == 1:
                    fx = {0: (6, 0), 1: (16, 8), 2: (6, 16), 3: (0, 8)}[d]
                    im.rect(fx[0], fx[1], 4, 4, (255, 220, 60, 255))
            f = s.frame([(s.image(im), -10, -20)], [body, hit])
            if g == 1:
                s.anim([(f, 120), (f, 120, 0, 1)])
            else:
                s.anim([(f, 400), (f, 400, 0, -1 if g == 2 else 0)])
    return s.build(palettes=(None, flash))


def sprite_props():
    """F21[3] -> sprites[19]: 0 crate, 1 crate breaking, 2 hit flash, 3 debris, 4 debris (rest), 5 exit pad, 6 flag."""
    s = SpriteBuilder()
    crate_r = [(-12, -12, 24, 12), (-12, -24, 24, 24)]
    crate = s.frame([(s.image(block(24, 24, (150, 100, 50), 'BOX', (90, 60, 20, 255))), -12, -24)], crate_r)
    broken = s.frame([(s.image(block(24, 12, (110, 70, 35), '', (90, 60, 20, 255))), -12, -12)], crate_r)
    hitf = s.frame([(s.image(block(24, 24, (255, 255, 255), '', None)), -12, -24)])
    debris = s.frame([(s.image(block(6, 6, (120, 80, 40), '', None)), -10, -8),
                      (s.image(block(5, 5, (120, 80, 40), '', None)), 5, -6)])
    pad = s.frame([(s.image(block(32, 16, (40, 160, 60), 'EXIT', WHITE)), -16, -8)], [(-16, -8, 32, 16), (-16, -8, 32, 16)])
    flag = s.frame([(s.image(block(16, 24, (230, 230, 230), 'END', (200, 0, 0, 255), (200, 0, 0, 255))), -8, -24)],
                   [(-8, -8, 16, 8), (-8, -24, 16, 24)])
    s.anim([(crate, 1000)])
    s.anim([(broken, 150), (broken, 150, 0, 1)])
    s.anim([(hitf, 80)])
    s.anim([(debris, 120), (debris, 120, 0, -2)])
    s.anim([(debris, 1000)])
    s.anim([(pad, 400), (pad, 400, 0, -1)])
    s.anim([(flag, 300), (flag, 300, 1, 0)])
    return s.build(palettes=(None, flash))


QTE_LABELS = {16: '0', 19: '1', 22: '^', 25: '3', 28: '<', 31: '5', 34: '>', 37: '7', 40: 'V', 43: '9'}


def sprite_qte():
    """F21[4] -> sprites[20]: QTE icons anims 16+3k (idle), +1 (ok), +2 (fail) for k = 0..9; 83 grab icon;
    every other anim 0..89 is a small placeholder."""
    s = SpriteBuilder()
    misc = s.frame([(s.image(block(12, 12, (90, 90, 140), '', WHITE)), -6, -6)])
    for a in range(90):
        if a in QTE_LABELS:
            lab = QTE_LABELS[a]
            idle = s.frame([(s.image(block(28, 28, (40, 60, 140), lab, WHITE, scale=3)), -14, -14)])
            ok = s.frame([(s.image(block(28, 28, (40, 170, 60), lab, WHITE, scale=3)), -14, -14)])
            bad = s.frame([(s.image(block(28, 28, (190, 40, 40), lab, WHITE, scale=3)), -14, -14)])
            s.anim([(idle, 250), (idle, 250, 0, -2)], a)
            s.anim([(ok, 400)], a + 1)
            s.anim([(bad, 400)], a + 2)
        elif a == 83:
            s.anim([(s.frame([(s.image(block(14, 14, (230, 200, 40), '*', BLACK, BLACK)), -7, -7)]), 300),
                    (misc, 300)], a)
        elif len(s.anims) <= a or s.anims[a] is None:
            s.anim([(misc, 500)], a)
    return s.build()


def sprite_tiles(kind):
    """Tilesets, 16x16. kind 0 (layer 0): 0 floor, 1 wall, 2 exit floor, 3 cover block, 4 floor b.
    kind 1 (layer 1 decoration): 0 crack, 1 plant, 2 lamp, 3 stripe."""
    s = SpriteBuilder()
    if kind == 0:
        ims = [block(16, 16, (70, 70, 80), '', (60, 60, 70, 255)), block(16, 16, (120, 110, 100), '', (60, 50, 40, 255)),
               block(16, 16, (50, 120, 60), '', (40, 90, 50, 255)), block(16, 16, (100, 80, 60), '', BLACK),
               block(16, 16, (75, 75, 88), '', (62, 62, 74, 255))]
    else:
        crack = Img(16, 16)
        for j in range(10):
            crack.rect(3 + j, 4 + (j * 7) % 9, 1, 1, (40, 40, 45, 255))
        plant = Img(16, 16)
        plant.rect(6, 4, 4, 9, (40, 160, 50, 255))
        plant.rect(5, 12, 6, 4, (120, 70, 30, 255))
        lamp = Img(16, 16)
        lamp.rect(5, 5, 6, 6, (255, 240, 150, 200))
        stripe = Img(16, 16)
        stripe.rect(0, 7, 16, 2, (220, 200, 40, 255))
        ims = [crack, plant, lamp, stripe]
    for im in ims:
        s.frame([(s.image(im), 0, 0)])
    s.anim([(0, 1000)])
    return s.build()


def sprite_font():
    """/jy.png: font sprite (flag bit0): text drawn with the MIDP system font in colour[palette]."""
    colours = [0xFFFFFF, 0xFFFFFF, 0x000000, 0xFFE040, 0x60E0FF, 0x808080,
               0xFFB020, 0xD0D0D0, 0x60FF60, 0xFF4040, 0x4080FF, 0xFFD700]
    s = SpriteBuilder()
    s.image(Img(1, 1))
    return s.build(colours=colours)

# ---------------------------------------------------------------- record streams (parseScript)

def rec(t, fmt, *v):
    return struct.pack('<B' + fmt, t, *v)


def area_rec(area):                     # 1: current area (+1)
    return rec(1, 'B', area + 1)


def start_rec(active, event, party=0):  # 2: party, hero id, start event
    return rec(2, 'BHhh', party, active, event, 0)


def hero_rec(id_, x, y, spr=0, p8=400):  # 4: hero
    return rec(4, 'HhhBBBBBBh', id_, x, y, spr, 0, 0, 0, 0, 0, p8)


def creature_rec(id_, x, y, spr, kind, health, weapon, attack, sight, rng, score, box=(-8, -24, 16, 24),
                 faction=1, active=1, anim_base=0, anim_off=0, loot=-1, defense=0, speed=1, turn=1, state=0):
    return rec(5, 'HhhBhhhhhhBhBBhBBhhBBBhBBhh', id_, x, y, spr, id_, anim_base, box[0], box[1], box[2], box[3],
               kind, health, weapon, defense, attack, faction, active, sight, rng, state, speed, turn, anim_off,
               0, 0, loot, score)


def object_rec(id_, x, y, spr, anim, box, enabled=1, active=1):
    # 6: type-11 object; its sprite collision (row of tiles under its feet) blocks the way; enabled = highlighted
    return rec(6, 'HhhbhhhhhBhhhBBBhhBB', id_, x, y, spr, anim, *box, 0, 0, 0, 0, 1, enabled, active, -1, -1, 0, 0)


def pickup_rec(id_, x, y, row, highlight=0):
    # 11: type-16 pickup on the map (v0 -1 = free to take), with the icon (sprites[10+v]) and anim of the pickup row
    return rec(11, 'HhhBBhhhhhbbh', id_, x, y, 1, PICKUPS[row][0], PICKUPS[row][1], -1, -1, -1, -1, row, highlight, 0)


def container_rec(id_, x, y, spr, anim, drop1, drop2, power, broken_anim, third=(-1, -1), sound=5):
    return rec(9, 'HhhBhhhhhbbbbbbbhb', id_, x, y, spr, anim, 0, drop1, drop2, power, broken_anim,
               -1, -1, -1, -1, third[0], third[1], sound, 0)


def mount_rec(id_, x, y, spr, anim=0, sub=0, power=1, duration=0):   # 24: type-30 object the hero grabs with '*'
    return rec(24, 'HhhbhhhH', id_, x, y, spr, anim, sub, power, duration)


def region_rec(id_, x, y, w, h, counters, event, effect=-1, active=1):
    # 18: type-20 region, top-left x,y; counters = up to 5 type-21 ids; event/effect when all are done
    c = (list(counters) + [0] * 5)[:5]
    return rec(18, 'HhhhhB' + 'h' * 8, id_, x, y, w, h, active, *(c + [event, effect, 0]))


def marker_rec(id_, kind, count):
    # 19: type-21 counter/objective; kind 1 + count -1 = all creatures dead
    return rec(19, 'Hbh', id_, kind, count)


def exit_rec(id_, x, y, spr, anim, to_area, arrive_x, arrive_y):   # 17: type-18 actor, leads to area power-1
    return rec(17, 'HhhbhBbhh', id_, x, y, spr, anim, 1, to_area + 1, arrive_x, arrive_y)


def door_rec(id_, x, y, box, event, spr=-1, anim=0, repeat=0, effect=-1, act=-1, deact=-1, kill=-1):
    # 23: type-61 touch trigger; box = (offX, offY, w, h) of its hit box
    return rec(23, 'HhhBBhhhhhhhhhhbh', id_, x, y, 1, 0, box[2], box[3], event, act, deact, kill,
               box[0], box[1], spr, anim, repeat, effect)


def camera_zone_rec(id_, bounds, trigger):
    # camera zone: u16 id, i16 x,y,w,h, i16 tx,ty (relative to x,y), i16 tw,th  (readCameraZone)
    return rec(CAMERA_ZONE_TYPE, 'Hhhhhhhhh', id_, *(tuple(bounds) + tuple(trigger)))


def controller_rec(id_, x, y, ctype, text=-1, up=0, down=0, left=0, right=0, action=0, show=64,
                   sprite=-1, anim=-1, hilite=-1, height=0, anim_state=0):
    return rec(110, 'Hhhbhhh' + 'h' * 7 + 'bb', id_, x, y, ctype, sprite, anim, show, text, up, down, left, right,
               action, hilite, height, anim_state)


def textbox_rec(id_, x, y, text, w, h, scroll, speed=1, done_script=0, show=64):
    return rec(111, 'Hhhhhhhbbhh', id_, x, y, show, text, w, h, 0, scroll, speed, done_script)


def which_rec(which, id_):              # 113: 0 pause event, 1 game-over event, 2 main-menu script, 3 debrief script
    return rec(113, 'bh', which, id_)


# events (cached by parseScript; ids >= 1000 global)
def ev_dialog(id_, text, speaker=-1, portrait=0, nxt=-1):
    return rec(60, 'hhhhh', id_, text, speaker, portrait, nxt)


def ev_message(id_, text, ms):          # shows level text 251+text
    return rec(61, 'hhh', id_, text, ms)


def ev_script(id_, script, wait=0, allow=0, repeat=0):
    return rec(62, 'hhhBB', id_, script, wait, allow, repeat)


def ev_qte(id_, k1, k2, k3, ms, ok, fail, mode=0):
    return rec(63, 'hhhhhhhh', id_, k1, k2, k3, ms, ok, fail, mode)


def ev_drop_zone(id_, zone):          # 65: drops camera zone number zone (0 = the first read)
    return rec(65, 'hh', id_, zone)


def ev_kill(id_, actor):                # 67: removes actor (die: its collision goes too)
    return rec(67, 'hh', id_, actor)


def ev_multi(id_, a, b=-1, c=-1):
    return rec(66, 'hhhh', id_, a, b, c)


def ev_screen(id_, target):             # 80: 0 game, 1 menu, 2 shop
    return rec(80, 'hb', id_, target)


def ev_stage(id_, target):              # 81: <=100 enterStage (-1 next), >100 finishStage
    return rec(81, 'hb', id_, target)


def ev_hero(id_, action):               # 82: 0 revive, 1 retry from checkpoint
    return rec(82, 'hb', id_, action)


def ev_option(id_, option, action):     # 83: option 0 sound, 1 vibration; action 0 toggle
    return rec(83, 'hbb', id_, option, action)


def ev_group(id_, group, event, default=0):  # 112: show (8) / hide (64) a controller group, focus default
    return rec(112, 'hhhh', id_, group, event, default)

# ---------------------------------------------------------------- scripts (loadScripts)

OPS = {92: 'h', 89: 'h' * 10, 82: 'hh', 11: 'hh', 21: 'hh', 22: 'h', 41: 'hh', 42: 'B', 55: 'bB', 57: 'h', 58: '', 61: 'h' * 11, 62: 'bhh',
       66: 'B', 79: 'hh', 80: 'h', 81: 'h', 83: 'b', 84: 'b', 85: '', 86: 'h', 88: '', 90: '', 91: ''}


def op(code, *args):
    return struct.pack('<B' + OPS[code], code, *args)


def scripts(table):
    """table: [(scriptId, [(actionType, flags, extra|None, [(time_0.1s, [op bytes])])])]"""
    out = struct.pack('<B', len(table))
    for sid, actions in table:
        out += struct.pack('<hb', sid, len(actions))
    for sid, actions in table:
        for atype, flags, extra, steps in actions:
            out += struct.pack('<Bb', atype, flags)
            if atype in (2, 3):
                out += struct.pack('<h', extra)
            out += struct.pack('<h', len(steps))
            for t, cmds in steps:
                out += struct.pack('<hb', t, len(cmds)) + b''.join(cmds)
    return out

# ---------------------------------------------------------------- text

COMMON = {
    1: 'Select', 2: 'Back', 3: 'Next stage', 4: 'Exit', 5: 'Skip', 6: 'Yes', 7: 'No', 8: 'Menu',
    9: 'New game', 10: 'Continue', 11: 'Stage select', 12: 'Buy', 13: 'Sound', 14: 'Vibration', 15: 'Shop',
    16: 'Help', 17: 'About', 18: 'More games', 19: 'Main menu', 20: 'On', 21: 'Off', 22: 'Resume',
    23: 'Retry from checkpoint', 24: 'Revive', 25: 'PAUSED', 26: 'GAME OVER', 27: 'Buy this item?',
    28: 'Stage 1', 29: 'Stage 2', 30: 'Stage 3', 31: 'Stage 4', 32: 'Stage 5', 33: 'Stage 6', 34: 'RESULTS',
    35: '%s picked up', 57: 'PROGRAM', 58: 'Reloading...', 60: 'The demo ends here.', 66: 'SHOP',
    75: 'All stages unlocked!', 76: 'Back on your feet!',
    80: ('Move: arrows or 2/4/6/8.\nFire / melee: 5.\nGrenade: 0.\nGrab an object: *.\n'
         'Pause: right soft key.\nSkip a cut-scene: left soft key.'),
    81: 'Program %s\nA small action game.\n\nMade with placeholder art.\n\nThanks for playing!',
    124: 'Medkit', 125: 'Ammo', 126: 'Grenades', 127: 'Intel',
    132: 'Weapons', 133: 'Armor', 134: 'Health', 135: 'Items', 136: 'Special', 137: 'Out of ammo!',
    138: 'Not enough money.', 139: 'Purchased!', 141: 'Current: ', 142: 'Money: ', 143: 'Name: ', 144: 'Price: ',
    145: 'Info: ', 149: 'Clips: ', 150: 'Armor: ', 151: 'Max HP +', 152: 'Clear a stage to open the shop.',
    154: 'Fire delay: ', 155: 'Clips: ', 156: 'Melee: ', 157: 'Grenades: ', 158: 'Skill: ', 159: 'Unlimited',
    161: 'First clear bonus: 100000!', 199: 'Intel: ', 200: 'Kills: ', 202: 'Retries: ', 205: 'Total reward: ',
}

# weapon rows (record 121): id, name, desc, maxClips, price, shopAnim, projectileRow, clips (-1 inf), magazine,
# fire interval ms, damage.  Row 0 is "no weapon"; 1 = hero pistol, 2..5 shop, 6 enemy gun, 11 grenade.
WEAPONS = [
    (0, 'None', 'No weapon.', 0, 0, 0, 1, -1, 1, 1000, 0),
    (1, 'Pistol', 'Standard issue.', 9, 0, 0, 1, -1, 12, 400, 5),
    (2, 'SMG', 'Fast and light.', 6, 1000, 1, 1, 4, 30, 150, 4),
    (3, 'Shotgun', 'Slow but hits hard.', 5, 2500, 2, 1, 4, 8, 700, 12),
    (4, 'Rifle', 'Long range shots.', 5, 5000, 3, 3, 4, 20, 250, 8),
    (5, 'Launcher', 'The heavy one.', 3, 8000, 4, 1, 3, 5, 900, 20),
    (6, 'Guard gun', 'Used by the guards.', 0, 0, 0, 3, -1, 10, 900, 3),
    (11, 'Grenade', 'Thrown with 0.', 9, 0, 18, 2, 3, 1, 1000, 30),
]
# upgrade rows (record 25): row (= type for 10..16), name, desc, value, price, preview anim
UPGRADES = [
    (0, 'No armor', 'Nothing.', 0, 0, 5), (1, 'Vest', 'Blocks 1 damage.', 1, 1500, 6),
    (2, 'Plate', 'Blocks 2 damage.', 2, 3000, 7), (3, 'Kevlar', 'Blocks 3 damage.', 3, 6000, 8),
    (4, 'Exo suit', 'Blocks 4 damage.', 4, 10000, 9),
    (5, 'Health I', 'Max HP 100.', 100, 0, 10), (6, 'Health II', 'Max HP 125.', 125, 1000, 11),
    (7, 'Health III', 'Max HP 150.', 150, 2000, 12), (8, 'Health IV', 'Max HP 175.', 175, 4000, 13),
    (9, 'Health V', 'Max HP 200.', 200, 7000, 14),
    (10, 'Quick trigger', 'Shorter fire delay.', 250, 3000, 15), (11, 'Iron fist', 'Stronger melee.', 20, 2000, 16),
    (12, 'Ammo crate', 'Nine clips.', 9, 1500, 17), (13, 'Grenade belt', 'Five grenades.', 5, 1000, 18),
    (14, 'Training', 'Skill level 1.', 1, 5000, 19),
    (15, 'Money pack', 'Adds money.', 100000, 0, 20), (16, 'Full version', 'Unlocks everything.', 0, 0, 21),
]
WEAPON_TEXT0, UPGRADE_TEXT0 = 162, 206     # name/desc ids: 162..177 and 206..239
for i, w in enumerate(WEAPONS):
    COMMON[WEAPON_TEXT0 + 2 * i], COMMON[WEAPON_TEXT0 + 2 * i + 1] = w[1], w[2]
for i, u in enumerate(UPGRADES):
    COMMON[UPGRADE_TEXT0 + 2 * i], COMMON[UPGRADE_TEXT0 + 2 * i + 1] = u[1], u[2]
assert WEAPON_TEXT0 + 2 * len(WEAPONS) <= 199 and UPGRADE_TEXT0 + 2 * len(UPGRADES) <= 251

# F21 entries (sprites[16+i]). GameScreen.isSpriteNeeded loads sprites[18] only in stage 0 and sprites[26] only in
# stages 0 and 5: shared sprites (hero, shots, props, QTE icons = sprites[20] hard-wired) use the other slots,
# slot 2 (18) holds the stage-0 turret.
HERO, ENEMY, TURRET, PROPS, QTE, SHOTS, MOUNT = 0, 1, 2, 3, 4, 5, 6
STAGE_ONLY = {2: (0,), 10: (0, 5)}   # F21 entry -> stages that load it

# projectile rows (record 120): sprite (+16), anim, row, speed, radius, damage bonus, -, sprite2 (+16), anim2
PROJECTILES = [(SHOTS, 0, 0, 8, 4, 0, 0, SHOTS, 18), (SHOTS, 0, 1, 8, 4, 0, 0, SHOTS, 18),
               (SHOTS, 24, 2, 4, 24, 0, 0, SHOTS, 26), (SHOTS, 28, 3, 6, 4, 0, 0, SHOTS, 18)]
# pickup rows (record 50): icon (sprites[10+v]), anim, kind, text (124+v), text2 (124+v), a, b, row
# Kind 2 refills by ROW (Unit state 14): row 1 -> hero slot 1 (grenades), row 2 -> slot 0 (clips of the weapon).
PICKUPS = [(2, 0, 0, 0, 0, 1, 25, 0), (2, 2, 2, 2, 2, 2, 0, 1), (2, 1, 2, 1, 1, 1, 0, 2), (2, 3, 4, 3, 3, 0, 0, 3)]
P_MEDKIT, P_GRENADES, P_AMMO, P_INTEL = 0, 1, 2, 3
# levelStats / rewardTable (record 122): [1] reward per intel, [2] start bonus, [3] clear reward,
# [4..6] bonus rate for stages <=3, 4..5, >5, [10] melee damage (i8)
LEVEL_STATS = (0, 100, 0, 5000, 10, 20, 30, 0, 0, 0, 10)


def tables():
    out = b''
    for i, w in enumerate(WEAPONS):
        out += rec(121, 'bhhhhbbbbhh', w[0], WEAPON_TEXT0 + 2 * i, WEAPON_TEXT0 + 2 * i + 1, *w[3:])
    for i, u in enumerate(UPGRADES):
        out += rec(25, 'bhhiib', u[0], UPGRADE_TEXT0 + 2 * i, UPGRADE_TEXT0 + 2 * i + 1, *u[3:])
    for p in PROJECTILES:
        out += rec(120, 'hhbhhhhhh', *p)
    for p in PICKUPS:
        out += rec(50, 'BhbBBbhb', *p)
    out += rec(122, 'h' * 10 + 'b', *LEVEL_STATS)
    return out

# ---------------------------------------------------------------- menus

SHOW, HIDE = 8, 64
GROUPS = {}          # group head id -> member ids (in record order)


def group(head, members):
    """A controller group: head record (ctype 5) then its members (controller / text-box records)."""
    GROUPS[head] = []
    out = controller_rec(head, 120, 0, 5)
    for m in members:
        GROUPS[head].append(struct.unpack('<H', m[1:3])[0])
        out += m
    return out


def run_event(e):
    """Script op 82 runs event A if checkpointValue > 0, else B: both = e, so it always runs e. Menu groups with
    soft-key labels are shown by an event (112 -> ControllerLayer.sendGroupEvent, which registers the soft keys)."""
    return op(82, e, e)


def show_ops(head, state):
    """Script ops showing/hiding a group: op 79 on the head and on each member, so it works whether op 79
    acts on the whole group (ControllerLayer.sendGroupEvent) or on the one controller (handleEvent)."""
    return [op(79, i, state) for i in [head] + GROUPS[head]]

# menu screen (F19): groups, scripts and scene events
G_MAIN, G_STAGES, G_RESULTS, G_HELP, G_ABOUT, G_MORE = 100, 200, 300, 400, 450, 470
S_MAIN, S_DEBRIEF, S_ABOUT_DONE, S_NEWGAME, S_MORE, S_EXIT = 10, 11, 12, 20, 24, 25
E_MENU_START, E_CONTINUE, E_SOUND, E_VIBRA, E_SHOP, E_STAGE0, E_NEXT = 1, 50, 51, 52, 53, 60, 66
E_TO_STAGES, E_TO_HELP, E_TO_ABOUT, E_BACK_STAGES, E_BACK_HELP, E_BACK_ABOUT, E_BACK_RESULTS = 80, 81, 82, 83, 84, 85, 86
E_SHOW_MAIN, E_SHOW_RESULTS = 70, 71


STAGE_ITEMS = [202 + k for k in range(6)]   # stage-select entries of stages 0..5


def vlist(ids):
    """up/down neighbours of a vertical list (wrapping)."""
    return {i: (ids[(k - 1) % len(ids)], ids[(k + 1) % len(ids)]) for k, i in enumerate(ids)}


def items_list(items, y0, dy):
    nb = vlist([i[0] for i in items])
    return [controller_rec(id_, 120, y0 + dy * k, ctype, text, nb[id_][0], nb[id_][1], action=action)
            for k, (id_, text, ctype, action) in enumerate(items)]


def swap(id_, hide, show, focus, e1, e2):
    """event id_: hide group `hide`, show group `show` focusing `focus` (events e1, e2 are its parts)."""
    return ev_multi(id_, e1, e2) + ev_group(e1, hide, HIDE) + ev_group(e2, show, SHOW, focus)


def menu_stream():
    out = which_rec(2, S_MAIN) + which_rec(3, S_DEBRIEF)
    # cinematicTable rows 0..3 (row = MIDlet-Area code, op 90): about text 81, then the ctype-3 pages shown in turn
    for row in range(4):
        out += rec(114, 'b' + 'h' * 7, row, 81, 471, 0, 0, 0, 0, 0)
    # main menu: 102 Continue is the focus item (skipped while no stage is cleared), then New game ...
    out += group(G_MAIN, [controller_rec(101, 120, 50, 1, text=57)] + items_list([
        (102, 10, 9, E_CONTINUE), (103, 9, 0, S_NEWGAME), (104, 11, 9, E_TO_STAGES), (105, 13, 6, E_SOUND),
        (106, 14, 7, E_VIBRA), (107, 15, 9, E_SHOP), (108, 16, 9, E_TO_HELP), (109, 17, 9, E_TO_ABOUT),
        (110, 18, 0, S_MORE), (112, 4, 0, S_EXIT)], 96, 20) + [controller_rec(111, 30, 308, 2, text=1)])
    # stage select (entries 202..207 = stages 0..5; locked by op 89 in S_MAIN)
    out += group(G_STAGES, [controller_rec(201, 120, 50, 1, text=11)]
                 + items_list([(STAGE_ITEMS[k], 28 + k, 9, E_STAGE0 + k) for k in range(6)], 100, 24)
                 + [controller_rec(208, 30, 308, 2, text=1), controller_rec(209, 210, 308, 4, text=2, action=E_BACK_STAGES)])
    # results (debrief after a stage clear): 199/200/202/205 get "a X b = c" / the total appended by the code
    out += group(G_RESULTS, [controller_rec(301, 120, 50, 1, text=34)]
                 + [textbox_rec(302 + k, 20, 90 + 26 * k, t, 200, 20, 2) for k, t in enumerate((199, 200, 202, 205))]
                 + items_list([(306, 3, 9, E_NEXT), (307, 19, 9, E_BACK_RESULTS)], 230, 26)
                 + [controller_rec(308, 30, 308, 2, text=1)])
    # help (static text box) and about (vertical credits scroll; when scrolled out: script S_ABOUT_DONE)
    out += group(G_HELP, [controller_rec(401, 120, 40, 1, text=16), textbox_rec(402, 20, 70, 80, 200, 200, 2),
                          controller_rec(403, 210, 308, 4, text=2, action=E_BACK_HELP)])
    out += group(G_ABOUT, [controller_rec(451, 120, 40, 1, text=17),
                           textbox_rec(452, 20, 70, 81, 200, 200, 0, speed=1, done_script=S_ABOUT_DONE),
                           controller_rec(453, 210, 308, 4, text=2, action=E_BACK_ABOUT)])
    # 'more games' page (op 90 -> ControllerLayer.startCinematic -> cinematicTable[area][2] = 471)
    out += group(G_MORE, [controller_rec(471, 120, 160, 3, sprite=0, anim=1, action=S_ABOUT_DONE, hilite=2000)])
    # events
    out += ev_script(E_MENU_START, S_MAIN)
    out += ev_group(E_SHOW_MAIN, G_MAIN, SHOW) + ev_group(E_SHOW_RESULTS, G_RESULTS, SHOW)
    out += ev_stage(E_CONTINUE, -1)
    out += ev_option(E_SOUND, 0, 0) + ev_option(E_VIBRA, 1, 0) + ev_screen(E_SHOP, 2)
    for k in range(6):
        out += ev_stage(E_STAGE0 + k, k)
    out += ev_stage(E_NEXT, -1)
    out += swap(E_TO_STAGES, G_MAIN, G_STAGES, 202, 90, 91)
    out += ev_multi(E_TO_HELP, 90, 92) + ev_group(92, G_HELP, SHOW, 402)
    out += ev_multi(E_TO_ABOUT, 90, 93) + ev_group(93, G_ABOUT, SHOW, 452)
    out += swap(E_BACK_STAGES, G_STAGES, G_MAIN, 102, 94, 95)
    out += ev_multi(E_BACK_HELP, 96, 95) + ev_group(96, G_HELP, HIDE)
    out += ev_multi(E_BACK_ABOUT, 97, 95) + ev_group(97, G_ABOUT, HIDE)
    out += ev_multi(E_BACK_RESULTS, 98, 95) + ev_group(98, G_RESULTS, HIDE)
    out += start_rec(0, E_MENU_START)
    return out


def menu_scripts():
    return scripts([
        # op 89: the stage entries (index = stage) that ControllerLayer.isSkipped locks above unlockedStage
        (S_MAIN, [(0, 0, None, [(0, [op(89, *(STAGE_ITEMS + [0] * (10 - len(STAGE_ITEMS))))]
                                 + [run_event(E_SHOW_MAIN), op(80, 102)])])]),
        (S_DEBRIEF, [(0, 0, None, [(0, [run_event(E_SHOW_RESULTS), op(81, 306)])])]),
        (S_ABOUT_DONE, [(0, 0, None, [(0, [run_event(97), run_event(E_SHOW_MAIN), op(80, 102)])])]),
        (S_NEWGAME, [(0, 0, None, [(0, [op(91), op(83, 0)])])]),
        # op 92: GameScreen.openMoreGames (platformRequest), op 90: the 'more games' page (cinematicTable)
        (S_MORE, [(0, 0, None, [(0, [op(92, 0), run_event(90), op(90)])])]),
        (S_EXIT, [(0, 0, None, [(0, [op(88)])])]),                   # op 88: leave the MIDlet
    ])


def boot_stream():
    out = group(1, [controller_rec(2, 120, 150, 3, sprite=0, anim=0, hilite=30000)])   # splash: sprites[0] = F16[0]
    out += ev_script(1, 1)
    out += start_rec(0, 1)
    return out


def boot_scripts():
    # show the splash, then after 1.5 s finishStage(104) -> menu load (delayed: a screen switch made during
    # the last loading step is overwritten by requestScreen(loadingNextState))
    return scripts([(1, [(0, 0, None, [(0, show_ops(1, SHOW) + [op(81, 2)]), (15, [op(83, 104)])])])])

# in-game pause and game-over menus: in F2[1] (global events >= 1000, controllers on layer 1), which an
# area change keeps
G_PAUSE, G_OVER = 500, 600
E_OVER, E_PAUSE = 1900, 1901


def ingame_menus():
    out = which_rec(0, E_PAUSE) + which_rec(1, E_OVER)
    out += group(G_PAUSE, [controller_rec(501, 120, 60, 1, text=25)] + items_list([
        (502, 22, 9, 1910), (503, 13, 6, 1911), (504, 14, 7, 1912), (505, 15, 9, 1913), (506, 23, 9, 1914),
        (507, 19, 9, 1915)], 110, 24) + [controller_rec(508, 30, 308, 2, text=1),
                                         controller_rec(509, 210, 308, 4, text=22, action=1910)])
    out += group(G_OVER, [controller_rec(601, 120, 80, 1, text=26)] + items_list([
        (602, 24, 9, 1930), (603, 23, 9, 1931), (604, 19, 9, 1932)], 140, 26) + [controller_rec(605, 30, 308, 2, text=1)])
    out += ev_multi(E_PAUSE, 1944, 1941)                       # show the pause menu, switch to the menu screen
    out += ev_multi(E_OVER, 1940, 1941)                        # show the game-over menu, menu screen
    out += ev_group(1944, G_PAUSE, SHOW, 502) + ev_group(1940, G_OVER, SHOW, 602)
    out += ev_group(1920, G_PAUSE, HIDE) + ev_group(1942, G_OVER, HIDE)
    out += ev_screen(1941, 1) + ev_screen(1921, 0) + ev_hero(1922, 1) + ev_stage(1923, 101) + ev_hero(1943, 0)
    out += ev_multi(1910, 1920, 1921)                          # resume
    out += ev_option(1911, 0, 0) + ev_option(1912, 1, 0) + ev_screen(1913, 2)
    out += ev_multi(1914, 1920, 1921, 1922)                    # retry from checkpoint
    out += ev_multi(1915, 1920, 1923)                          # main menu
    out += ev_multi(1930, 1942, 1921, 1943)                    # revive
    out += ev_multi(1931, 1942, 1921, 1922)                    # retry
    out += ev_multi(1932, 1942, 1923)                          # main menu
    return out


# ---------------------------------------------------------------- maps

def layer_entries(cols, rows, tiles, flips=None):
    return [struct.pack('<HH', cols, rows), bytes(tiles), bytes(flips) if flips else b'']


def make_area(cols, rows, cover=(), pillars=(), exit_tiles=(), seed=1):
    """Returns the 15 tile-layer entries of one area: layers 0 (floor), 1 (decoration), 4 (collision)."""
    floor, deco, coll = [], [], []
    for r in range(rows):
        for c in range(cols):
            edge = r == 0 or c == 0 or r == rows - 1 or c == cols - 1
            if edge:
                floor.append(1)
                coll.append(4)
            elif (c, r) in cover:
                floor.append(3)
                coll.append(3)
            elif (c, r) in pillars:
                floor.append(1)
                coll.append(255)
            else:
                floor.append(2 if (c, r) in exit_tiles else (0 if (c + r) % 5 else 4))
                coll.append(1)
            h = (c * 7 + r * 13 + seed * 5) % 23
            deco.append(h % 4 if (not edge and h < 3) else 0xFF)
    e = layer_entries(cols, rows, floor) + layer_entries(cols, rows, deco)
    e += [b'', b'', b'', b'', b'', b'']                         # layers 2 and 3: never read
    e += layer_entries(cols, rows, coll)
    return e

# ---------------------------------------------------------------- stages

ZONES_RESET = rec(8, '')     # record 8: initCameraZones (an area change keeps the old zones otherwise)


def stage0_area0():
    out = ZONES_RESET + start_rec(1, 1)
    out += hero_rec(1, 160, 440)
    out += creature_rec(2, 90, 200, ENEMY, 0, 30, 6, 4, 120, 90, 100)                    # Creature (type 12)
    out += creature_rec(3, 270, 110, TURRET, 2, 40, 6, 3, 140, 140, 150, speed=0)         # SequenceLayer turret
    out += container_rec(4, 250, 330, PROPS, 0, P_MEDKIT, P_AMMO, 20, 1, third=(PROPS, 3))  # crate: medkit + ammo
    out += door_rec(5, 160, 360, (-160, -8, 320, 16), 10)                                # cut-scene trigger band
    out += exit_rec(6, 160, 40, PROPS, 5, 1, 120, 280)                                    # exit to area 1
    out += mount_rec(8, 80, 400, MOUNT)                                                    # grab with '*' (job 17); 45 px free around it
    out += camera_zone_rec(1, (40, 0, 240, 320), (-40, 0, 320, 160))                     # top room: the view stays at x 40..280
    # events: start dialog -> message; cut-scene; choice results; quick-time event
    out += ev_dialog(1, 251, 1, 0, 2)
    out += ev_message(2, 1, 3000)
    out += ev_script(10, 30)
    out += ev_multi(11, 13, 14)
    out += ev_message(12, 8, 3000)
    out += ev_message(13, 5, 1500)
    out += ev_qte(14, 32, 36, 0, 2000, 15, 16)
    out += ev_message(15, 6, 2500)
    out += ev_message(16, 7, 2500)
    return out


def stage0_area0_scripts():
    choice = op(61, 253, 0, 0, 254, 255, -1, -1, -1, 0, 11, 12)
    return scripts([(30, [
        (1, 0, None, [(0, [op(66, 1), op(62, 1, 40, 500), op(11, 40, 200)]),
                      (20, [op(11, 40, 40)]),
                      (25, [op(57, 400), op(55, 4, 0)]),
                      (32, [choice])]),
        (2, 0, 2, [(0, [op(22, 10)]), (25, [op(22, 8)])]),
    ])])


def stage0_area1():
    out = ZONES_RESET + start_rec(1, 1)
    out += hero_rec(1, 120, 280)
    out += door_rec(7, 120, 50, (-12, -16, 24, 24), 20, spr=PROPS, anim=6)              # the stage clear
    out += ev_message(1, 9, 3000)
    out += ev_stage(20, 102)
    return out


def simple_area(text):
    out = ZONES_RESET + start_rec(1, 1)
    out += hero_rec(1, 120, 280)
    out += door_rec(7, 120, 50, (-12, -16, 24, 24), 20, spr=PROPS, anim=6)
    out += ev_message(1, text, 3000)
    out += ev_stage(20, 102)
    return out


def objects_area():
    """Stage 2 (index 1): a wall of pillars (row 10) with a gap at x 112..143, closed by a highlighted crate (type 11,
    record 6) whose sprite collision blocks it. The left trigger (record 23) runs event 40, which removes the crate.
    Two pickups (type 16, record 11) lie below the wall, the intel one highlighted. A camera zone holds the lower half;
    the right trigger drops it (event 65)."""
    out = simple_area(0)
    out += object_rec(12, 128, 176, PROPS, 0, (-12, -24, 24, 24))
    out += door_rec(13, 40, 240, (-8, -8, 16, 16), 40)
    out += ev_kill(40, 12)
    out += pickup_rec(14, 80, 208, P_GRENADES)
    out += pickup_rec(15, 168, 208, P_INTEL, highlight=1)
    out += camera_zone_rec(2, (0, 0, 240, 320), (0, 160, 240, 160))
    out += door_rec(16, 200, 240, (-8, -8, 16, 16), 41)
    out += ev_drop_zone(41, 0)
    return out


def arena_area():
    """Stage 3 (index 2), a 15x40 map: an arena (job 30). Walking up, the hero enters the top 240x320 region (type 20,
    record 18; the region must be at least one screen, the view is clamped to it) and is kept inside it
    (GameScreen.boundsActor) until its counter (type 21, record 19: all creatures dead) is done; then the region
    dies and runs event 30 ('Area clear!'). The END flag is inside the region too."""
    out = ZONES_RESET + start_rec(1, 1)
    out += hero_rec(1, 120, 600)
    out += door_rec(7, 120, 50, (-12, -16, 24, 24), 20, spr=PROPS, anim=6)
    out += ev_message(1, 0, 3000)
    out += ev_stage(20, 102)
    out += creature_rec(9, 120, 150, ENEMY, 0, 30, 6, 4, 120, 90, 100)
    out += region_rec(10, 0, 0, 240, 320, [11], 30)
    out += marker_rec(11, 1, -1)
    out += ev_message(30, 1, 3000)
    return out


LEVEL_TEXT = [
    ['Welcome, agent. Reach the exit at the top of the map.', 'Find the exit!', 'A guard is ahead. What now?',
     'Fight', 'Sneak past', 'Quick! Press UP, then FIRE!', 'Well done!', 'Too slow!',
     'You slip by quietly.', 'Area 2: touch the END flag.'],
] + [['Stage %d: touch the END flag.' % (s + 1)] + (['Area clear!'] if s == 2 else []) for s in range(1, 6)]

# ---------------------------------------------------------------- sounds

def wav(samples, rate=8000):
    data = bytes(max(0, min(255, int(128 + 100 * v))) for v in samples)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def tone(notes, rate=8000, square=True):
    out = []
    for f, ms in notes:
        n = rate * ms // 1000
        for i in range(n):
            env = min(1.0, (n - i) / (rate * 0.01 + 1))
            if f <= 0:
                out.append(0)
            else:
                ph = (i * f / rate) % 1.0
                out.append(((0.6 if ph < 0.5 else -0.6) if square else 0.6 * math.sin(2 * math.pi * ph)) * env)
    return out


def noise(ms, rate=8000, seed=7, decay=True):
    x, out, n = seed, [], rate * ms // 1000
    for i in range(n):
        x = (x * 1103515245 + 12345) & 0x7fffffff
        out.append(((x >> 16) / 32768.0 - 1.0) * 0.7 * ((n - i) / n if decay else 1))
    return out


def sounds():
    return [
        (0, wav(tone([(523, 120), (659, 120), (784, 120), (659, 120)]))),   # 0 menu / level music (looped)
        (0, wav(tone([(523, 100), (659, 100), (784, 100), (1047, 300)]))),  # 1 stage clear
        (0, wav(tone([(392, 150), (330, 150), (262, 300)]))),               # 2 level start / game over
        (0, wav(tone([(220, 200), (262, 200), (330, 200), (262, 200)]))),   # 3 area music
        (0, wav(noise(70))),                                                # 4 shot
        (0, wav(noise(300, seed=3))),                                       # 5 grenade / explosion
        (0, wav(tone([(880, 80), (1175, 80)]))),                            # 6 confirm
        (0, wav(tone([(440, 120), (330, 120), (220, 240)], square=False))), # 7 hero death
        (0, wav(tone([(660, 60)]))),                                        # 8 spare beep
    ]

# ---------------------------------------------------------------- camera-zone record type

def find_camera_zone_type():
    """The record type of parseScript that calls readCameraZone() (added by the runner owner)."""
    path = os.path.join(ROOT, 'src', 'main', 'java', 'ScriptRunner.java')
    try:
        src = open(path, encoding='utf-8').read().split('\n')
    except OSError:
        return None
    last_case = None
    for line in src:
        s = line.strip()
        if s.startswith('case ') and s.endswith(':') and s[5:-1].strip().isdigit():
            last_case = int(s[5:-1])
        if 'readCameraZone' in s and last_case is not None:
            return last_case
    return None


CAMERA_ZONE_TYPE = find_camera_zone_type()

# ---------------------------------------------------------------- main

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-10s %7d bytes' % (name, len(data)))


def main():
    global CAMERA_ZONE_TYPE
    if CAMERA_ZONE_TYPE is None:
        CAMERA_ZONE_TYPE = 3
        print('note: no parseScript record calls readCameraZone; camera zone written as type 3', file=sys.stderr)
    os.makedirs(OUT, exist_ok=True)
    common = [COMMON.get(i, '') for i in range(251)]
    # text: FMT entry 0 common, 1..6 level text of stages 0..5; F1 entry 0 common, 1 menu level text
    write('FMT.png', pack([text_table(common)] + [text_table(t) for t in LEVEL_TEXT]))
    write('F1.png', pack([text_table(common), text_table(['Main menu'])]))
    write('jy.png', sprite_font())
    write('F0.png', pack([]))
    write('F15.png', pack(sounds()))
    write('F16.png', pack([sprite_logo()]))
    write('F17.png', pack([boot_stream(), boot_scripts()]))
    # F2: 0 menu-time tables; 1 in-game tables (global); 2+s stage s: current area record
    write('F2.png', pack([tables(), tables() + ingame_menus()] + [area_rec(0) for _ in range(6)]))
    write('F18.png', pack([sprite_fullscreen(), sprite_ui(), b'', b'']))
    write('F19.png', pack([menu_stream(), menu_scripts()]))
    write('F20.png', pack([sprite_hud(), sprite_tooltip(), sprite_pickups(), b'', sprite_shop(), sprite_loadbar()]))
    f21 = {HERO: sprite_actor((40, 90, 200), 'H'), ENEMY: sprite_actor((190, 50, 50), 'E'), SHOTS: sprite_shots(),
           PROPS: sprite_props(), QTE: sprite_qte(), TURRET: sprite_actor((110, 110, 120), 'T'), MOUNT: sprite_mount()}
    write('F21.png', pack([f21.get(i, b'') for i in range(16)]))
    write('F22.png', pack([sprite_tiles(1), b'', sprite_tiles(0)]))
    # area scripts F3..F8 (entry 2a: records, 2a+1: scripts) and maps F9..F14 (15 entries per area)
    write('F3.png', pack([stage0_area0(), stage0_area0_scripts(), stage0_area1(), scripts([])]))
    cover = {(c, 16) for c in range(3, 8)} | {(c, 16) for c in range(13, 17)}
    pillars = {(5, 8), (14, 8), (5, 9), (14, 9)}
    write('F9.png', pack(make_area(20, 30, cover, pillars, {(9, 2), (10, 2)}, 1) + make_area(15, 20, seed=2)))
    for s in range(1, 6):
        area = {1: objects_area, 2: arena_area}.get(s, lambda: simple_area(0))
        write('F%d.png' % (3 + s), pack([area(), scripts([])]))
        wall = {(c, 10) for c in range(1, 14) if c not in (7, 8)} if s == 1 else ()
        write('F%d.png' % (9 + s), pack(make_area(15, 40 if s == 2 else 20,
                                                  {(c, 10) for c in range(4, 11)} if s in (3, 5) else (), wall, seed=3 + s)))


if __name__ == '__main__':
    main()
