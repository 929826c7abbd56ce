#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (or the folder given).

Art is placeholder: solid-coloured PNGs of the sizes the code needs. Sounds are short generated
WAV tones. Texts are real words in English and German. Run: python3 tools/makedata.py
"""
import math
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


class Out:
    """Big-endian writer matching java.io.DataInputStream."""
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)
        return self

    def bool(self, v):
        return self.byte(1 if v else 0)

    def short(self, v):
        self.b += struct.pack('>h', v)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def raw(self, data):
        self.b += data
        return self

    def utf(self, s):
        data = s.encode('utf-8')  # modified UTF-8 equals UTF-8 for these texts
        return self.short(len(data)).raw(data)

    def bytes_(self, values):
        self.short(len(values))
        for v in values:
            self.byte(v)
        return self

    def strings(self, values):
        self.short(len(values))
        for v in values:
            self.utf(v)
        return self

    def image(self, png):
        return self.short(len(png)).raw(png)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes(data))


def png(w, h, rgb):
    """A w x h PNG of one colour, or of a list of (x0, x1, colour) vertical bands."""
    bands = rgb if isinstance(rgb, list) else [(0, w, rgb)]
    row = bytearray([0])
    for x in range(w):
        c = next(c for (a, b, c) in bands if a <= x < b)
        row += bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255])
    raw = bytes(row) * h

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav(notes, rate=8000):
    """8-bit mono WAV of (frequency, seconds) square-wave notes."""
    samples = bytearray()
    for freq, secs in notes:
        for i in range(int(rate * secs)):
            samples.append(128 + (40 if math.sin(2 * math.pi * freq * i / rate) >= 0 else -40))
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', len(samples)) + bytes(samples))


# ---------------------------------------------------------------------------------------------
# Images of /l. Slots the code draws get the size it needs; the rest are 1x1.
THEME = 32
table = [png(1, 1, 0x000000) for _ in range(THEME)]
table[0] = png(120, 24, 0xF0A020)                 # title logo over every list, and the splash
table[1] = png(8, 8, 0x203040)
table[3] = png(10, 10, 0xFFFFFF)                  # menu arrows: 1x2 cells up/down, 2x1 left/right
table[4] = png(12, 12, 0x000000)                  # the level's tile sheet goes here
table[11] = png(50, 10, [(i * 10, i * 10 + 10, c) for i, c in enumerate([0xFFE000, 0xE04040, 0x40C0FF, 0x40E040, 0xC080FF])])
table[12] = png(66, 6, [(i * 6, i * 6 + 4, 0xFFFFFF) for i in range(11)] + [(i * 6 + 4, i * 6 + 6, 0x000000) for i in range(11)])
for v in range(6):                                 # stage icons: progress 0..4 and 5 (done)
    table[15 + v] = png(12, 12, [0x808080, 0xA0A0A0, 0xC0C0C0, 0xE0E0E0, 0xF0F0F0, 0xFFD700][v])
table[21] = png(12, 12, 0x404040)                 # locked stage
table[22] = png(24, 8, [(0, 8, 0x40E040), (8, 16, 0x606060), (16, 24, 0xE04040)])  # available/locked/lost
table[24] = png(24, 12, [(0, 12, 0xFF4040), (12, 24, 0x404040)])  # rescue stage: open/closed
table[25] = png(6, 6, 0xFFFF00)                   # open-stage marker
table[26] = png(20, 8, 0x3060C0)                  # HUD corner
table[28] = png(16, 16, 0x20404A)                 # menu background tile

# Sprite images from THEME on. Each pose of a template is a group of consecutive images, one per
# look (character or subType), so that Entity.setLook can step through them.
PLAYER_COLOURS = [0xE03030, 0x3060E0, 0x30B030, 0xE0A020, 0xA040C0]
frames = []        # /fr: (image offset from THEME, x, y)
images = []


def group(w, h, colours):
    start = len(images)
    for c in colours:
        images.append(png(w, h, c))
    return start


def frame(img, w, h, dx=None, dy=None):
    frames.append((img, -(w // 2) if dx is None else dx, -h if dy is None else dy))
    return len(frames) - 1


def body_poses(w, h, colours):
    """stand, walk, attack, crouch frame ids for one figure."""
    return {
        'stand': frame(group(w, h, colours), w, h),
        'walk': frame(group(w, h - 1, colours), w, h - 1),
        'attack': frame(group(w + 10, h, colours), w + 10, h, -(w // 2)),
        'crouch': frame(group(w, h * 2 // 3, colours), w, h * 2 // 3),
    }


LOOP, HOLD, HIDE = 1, 2, 4


def actor_actions(p, attack=2):
    """The 23 actions the actor code uses, from four poses."""
    s, w, a, c = p['stand'], p['walk'], p['attack'], p['crouch']
    one = lambda f, n=3: (0, [(f, n, 0)])
    hit = lambda f: (HOLD, [(f, 2, 0), (a, attack, 1), (f, 3, 0)])
    acts = [
        (LOOP, [(w, 3, 0), (s, 3, 0)]),     # 0 walk
        (LOOP, [(s, 6, 0), (w, 6, 0)]),     # 1 idle
        (LOOP, [(w, 4, 0)]),                # 2 jump
        (LOOP, [(s, 4, 0)]),                # 3 fall
        hit(s), hit(w),                     # 4, 5 attacks
        one(c, 2),                          # 6 crouch
        (LOOP, [(c, 6, 0)]),                # 7 crouched
        (HOLD, [(c, 2, 0), (a, 2, 1)]), (HOLD, [(c, 2, 0), (a, 2, 1)]),  # 8, 9 low attacks
        one(s, 2),                          # 10 stand up
        (0, [(a, 3, 1), (s, 3, 0)]),        # 11 jump attack
        (0, [(a, 3, 1), (s, 3, 0)]),        # 12 air attack
        one(c, 4),                          # 13 hit
        (0, [(c, 6, 0), (c, 6, 0)]),        # 14 die
        hit(s), hit(w),                     # 15, 16 attacks
        (HOLD, [(s, 4, 0), (a, 8, 0)]),     # 17 freeze special
        (HOLD, [(a, 4, 0), (s, 4, 0)]),     # 18 shooting special
        (HOLD, [(a, 4, 0), (s, 4, 0)]),     # 19 twin shot special
        (LOOP, [(a, 1, 1), (s, 1, 1)]),     # 20 spin
        (0, [(s, 2, 0), (w, 2, 0), (s, 2, 0)]),   # 21 companion appears
        (HIDE, [(w, 3, 0), (s, 3, 0)]),     # 22 companion leaves
    ]
    return acts


templates = []     # (variants, body, reach, actions)


def template(variants, body, reach, actions):
    templates.append((variants, body, reach, actions))
    return len(templates) - 1


player = body_poses(12, 28, PLAYER_COLOURS)
T_PLAYER = template(5, (-28, -6, 6, 0), (-24, 0, 16, -4), actor_actions(player))
eliot = body_poses(10, 20, [0xF0F0F0])
T_ELIOT = template(1, (-20, -5, 5, 0), (-18, 0, 14, -2), actor_actions(eliot))
grunt = body_poses(12, 24, [0x806040])
T_GRUNT = template(1, (-24, -6, 6, 0), (-20, 0, 14, -4), actor_actions(grunt))
jumper = body_poses(10, 20, [0x60A0A0])
T_JUMPER = template(1, (-20, -5, 5, 0), (-18, 0, 12, -2), actor_actions(jumper))
brute = body_poses(16, 30, [0x504080])
T_BRUTE = template(1, (-30, -8, 8, 0), (-26, 0, 18, -4), actor_actions(brute, 4))
# Shots and their blasts are centred on their point (Entity.fitBodyToImage).
shots = [frame(group(10, 16, [c]), 10, 16, -5, -8) for c in (0xFF8000, 0xFF00FF, 0xFFFF40, 0x40FFFF)]
T_SHOT = template(1, (-8, -5, 5, 8), (-8, -5, 5, 8), [(LOOP, [(f, 2, 0)]) for f in shots])
booms = [frame(group(14, 14, [c]), 14, 14, -7, -7) for c in (0xFFC080, 0xFF80FF, 0xFFFFC0, 0xC0FFFF)]
T_BOOM = template(1, (-7, -7, 7, 7), (0, 0, 0, 0), [(HIDE, [(f, 2, 0), (f, 2, 0)]) for f in booms])
T_SECOND = template(1, (-20, -5, 5, 0), (0, 0, 0, 0), [(LOOP, [(eliot['stand'], 4, 0)])])
spark = frame(group(6, 6, [0xFFFFFF]), 6, 6)
T_MARKER = template(1, (0, 0, 0, 0), (0, 0, 0, 0), [(0, [(spark, 2, 0), (spark, 2, 0)])])
hero = [(LOOP, [(frame(frames[player['stand']][0] + i, 12, 28), 4, 0),
                (frame(frames[player['walk']][0] + i, 12, 27), 4, 0)]) for i in range(5)]   # one per character
T_HERO = template(1, (-28, -6, 6, 0), (0, 0, 0, 0), hero)
coin = frame(group(8, 8, [0xFF3060]), 8, 8)
T_HEALTH = template(1, (-8, -4, 4, 0), (0, 0, 0, 0), [(LOOP, [(coin, 4, 0)])])
gems = frame(group(8, 8, [0x40E040, 0x40C0FF, 0xFFE000]), 8, 8)
T_GEM = template(3, (-8, -4, 4, 0), (0, 0, 0, 0), [(LOOP, [(gems, 4, 0)])])
star = frame(group(12, 12, [0x808080, 0xFFD700]), 12, 12)
T_STAR = template(2, (-12, -6, 6, 0), (0, 0, 0, 0), [(LOOP, [(star, 4, 0)])] * 3)
lift = frame(group(36, 6, [0xC0C0C0]), 36, 6, -18, 0)
T_LIFT = template(1, (0, -18, 18, 6), (0, 0, 0, 0), [(LOOP, [(lift, 4, 0)])])
gun = frame(group(12, 12, [0x606060]), 12, 12)
T_TURRET = template(1, (-12, -6, 6, 0), (0, 0, 0, 0), [(LOOP, [(gun, 4, 0)])])
sign = frame(group(10, 16, [0xA07040]), 10, 16)
T_SIGN = template(1, (-16, -5, 5, 0), (0, 0, 0, 0), [(LOOP, [(sign, 4, 0)])])
bird = frame(group(8, 6, [0xFFFFA0]), 8, 6)
T_BIRD = template(1, (-6, -4, 4, 0), (0, 0, 0, 0), [(LOOP, [(bird, 3, 0), (bird, 3, 0)])])

# The actor table of /l: (template, health, moveSpeed, flags, attackDelayMax, subType, facing)
ENGAGE_ON_SCREEN, ENGAGE_SAME_FLOOR, JUMPS, DROPS, OFF_EDGES, SHOOTS, BOSS = 8, 16, 1, 4, 2, 64, 128
actors = [
    (T_PLAYER, 8, 3, 0, 0, 0, 1),                                # 0 the chosen character
    (T_ELIOT, 8, 3, 0, 0, 0, 1),                                 # 1 the final level's hero
    (T_GRUNT, 2, 2, ENGAGE_ON_SCREEN, 6, 0, 3),                  # 2
    (T_JUMPER, 2, 2, ENGAGE_SAME_FLOOR | JUMPS | OFF_EDGES, 5, 0, 3),  # 3
    (T_BRUTE, 4, 1, ENGAGE_ON_SCREEN | DROPS | OFF_EDGES, 8, 0, 3),   # 4
    (T_GRUNT, 2, 2, ENGAGE_ON_SCREEN | SHOOTS, 10, 0, 3),        # 5 shooter
    (T_PLAYER, 10, 2, ENGAGE_ON_SCREEN | BOSS, 6, 0, 3),         # 6 boss: a character turned
    (T_PLAYER, 2, 2, ENGAGE_ON_SCREEN, 6, 0, 3),                 # 7 a character turned, no boss
]


# ---------------------------------------------------------------------------------------------
# Levels. A map is ASCII: '#' solid, '=' one-way floor, '.' sky. Row 17 is the ground's top.
W, H = 60, 20
SKY, SOLID, ONEWAY, DOOR = 1, 3, 4, 5


def tile_map(sheet, rows, objects, pit=None):
    rows = [r.ljust(W, '.') for r in rows]
    ground = '#' * W if pit is None else '#' * pit + '..' + '#' * (W - pit - 2)
    rows = ['.' * W] * (H - 3 - len(rows)) + rows + [ground] * 3
    rows = ['#' + r[1:W - 1] + '#' for r in rows]   # solid edge columns keep every actor inside
    code = {'.': SKY, '#': SOLID, '=': ONEWAY, 'D': DOOR}
    n = (H + 1) * 2
    data = bytearray()
    offsets = []
    for r in rows:
        offsets.append(len(data) + n)
        data += bytes([0, SKY, W, SKY]) + bytes(code[c] for c in r)
    o = Out().byte(sheet).byte(12).byte(0).short(W).short(H).byte(1).byte(10).byte(10).short(0).short(0)
    for v in offsets:
        o.short(v)
    o.short(len(data) + n).raw(data)
    o.byte(3).byte(2)                       # ids 3..5 map to sheet frames 2..4
    for tid in (SOLID, ONEWAY, DOOR):
        o.short(tid).byte(tid)
    o.byte(0).short(3).byte(SOLID).byte(1).byte(ONEWAY).byte(4).byte(DOOR).byte(1)
    o.short(0).byte(0)
    o.short(len(objects))
    for (x, y, w, h, script, keep, kind) in objects:
        o.int(x | y << 9 | script << 18 | keep << 25 | kind << 26).byte(w << 4 | h)
    return o.b


def script(loops, ops, header=0):
    words = [loops, header]
    for op in ops:
        words += list(op)
    o = Out().short(len(words) * 2)
    for w in words:
        o.short(w)
    return o.b


def place(o, tmpl, x, y, tags=None):
    o.byte(tmpl).short(x).short(y)
    if tags is not None:
        o.short(len(tags))
        for t in tags:
            o.raw(t)


def tag(kind, value=None):
    o = Out().byte(kind)
    if kind == 0:
        o.byte(value)
    elif kind in (1, 3):
        o.bool(value)
    elif kind == 2:
        o.short(value)
    return bytes(o.b)


def level(tileset, night=0, start=-1, win=-1, lose=-1, npcs=(), player_actor=0, enemies=(), items=(), lifts=(),
          turrets=(), platforms=(), followers=(), scripts=()):
    o = Out().byte(tileset).byte(night).byte(0)
    heads = [(k, v) for k, v in ((0, start), (1, win), (2, lose)) if v >= 0]
    o.short(len(heads))
    for k, v in heads:
        o.byte(k).byte(v)
    o.short(len(npcs))
    for (t, x, y) in npcs:
        place(o, t, x, y)
    o.short(0)
    o.byte(player_actor).short(3).short(17).short(0)
    o.short(len(enemies))
    for (a, x, y, tags) in enemies:
        o.byte(a).short(x).short(y).short(len(tags))
        for t in tags:
            o.raw(t)
    o.short(len(items))
    for (t, x, y, tags) in items:
        place(o, t, x, y, tags)
    o.short(len(lifts))
    for (top, moving, speed, x, y) in lifts:
        o.short(top).bool(moving).byte(speed).short(0)
        place(o, T_LIFT, x, y, [])
    o.short(len(turrets))
    for (speed, link, x, y) in turrets:
        o.byte(speed).byte(link).short(0)
        place(o, T_TURRET, x, y, [])
    o.short(len(platforms))
    for (t, x, y) in platforms:
        place(o, t, x, y)
    o.short(len(followers))
    for (t, x, y) in followers:
        place(o, t, x, y)
    o.short(len(scripts))
    for s in scripts:
        o.raw(s)
    return o.b


# Script opcodes (GameWorld.runScriptStep), each followed by its delay then its operands. A waiting
# step (12, 46, 49, 51, 52) blocks only when its delay is at least 1; with 0 the next steps run at once.
def say(actor_kind, index, group, text, w=120, h=50, delay=0):
    return (4, delay, actor_kind, index, group, text, w, h)


WIN = script(1, [(2, 0), (56, 20, 0, 0, 1)])          # lock input, let the player stand a moment
LOSE = script(1, [(2, 20)])
STAR = script(1, [(56, 0, 3, 1, 2), (18, 0)])   # platform 1, the last           # the finish star lights up, the screen shakes
FINISH_OBJECT = (57, 14, 1, 3, 1, 0, 0)                 # the level's end: runs script 1 (win)

plain = ['', '', '', '', '', '', '', '', '', '', '', '', '', '']
maps = {}
levels = {}

# Level 0: the intro. A message, a camera pan, a one-way floor, one enemy, pickups, the finish.
maps[0] = tile_map(0, [
    '..........................======..........................#',
    '..........................................................#',
    '..........................................................#',
    '..........................................................#',
], [FINISH_OBJECT, (14, 14, 2, 3, 3, 0, 0)])
levels[0] = level(0, start=0, win=1, lose=2, npcs=[(T_SIGN, 6, 17)],
                  enemies=[(2, 20, 17, [])],
                  items=[(T_HEALTH, 28, 13, []), (T_HEALTH, 34, 17, []), (T_GEM, 40, 17, [tag(0, 2)])],
                  scripts=[script(1, [say(0, 0, 2, 0, 130, 70), (0, 20, 400, 240, 6), (1, 0, 10), (3, 0)]),
                           WIN, LOSE, script(1, [(14, 0), say(0, 0, 2, 1, 130, 90, 90)])])

# Levels 1-5: the stages. Each adds features; 1-4 have two collectibles and a finish star.
def stage(n, enemies, extra_rows=None, extra_objects=(), lifts=(), turrets=(), followers=(),
          scripts_after=(), start_ops=(), star=True, collectibles=True, night=0, pit=None):
    rows = extra_rows or [
        '.............=====..............................=====.....#',
        '..........................................................#',
        '..........................................................#',
        '..........................................................#',
    ]
    objects = [FINISH_OBJECT, (49, 12, 3, 1, 3, 0, 0)] + list(extra_objects)
    items = []
    if collectibles:
        items = [(T_GEM, 15, 13, [tag(0, 0)]), (T_GEM, 24, 17, [tag(0, 1)]), (T_GEM, 30, 17, [tag(0, 2)])]
    items += [(T_HEALTH, 36, 17, [])]
    plats = [(T_SIGN, 2, 17)] + ([(T_STAR, 51, 13)] if star else [])
    start = script(1, [say(0, 0, 2, 2 + n, 130, 60), (1, 0, 10), (3, 0)] + list(start_ops))
    maps[n] = tile_map(n, rows, objects + ([(pit, 19, 2, 1, 2, 0, 0)] if pit else []), pit)
    levels[n] = level(n, night, start=0, win=1, lose=2, enemies=enemies, items=items, lifts=lifts, turrets=turrets,
                      platforms=plats, followers=followers,
                      scripts=[start, WIN, LOSE, STAR] + list(scripts_after))


stage(1, [(2, 22, 17, []), (3, 40, 17, [])])
stage(2, [(4, 26, 17, [tag(1, True)]), (5, 44, 17, [])],
      lifts=[(10, True, 1, 20, 15)], followers=[(T_BIRD, -2, -4)], pit=32)
# Stage 3's turned characters (subType 2) hand their death to the sleeping last enemy.
stage(3, [(7, 20, 17, [tag(0, 2)]), (3, 30, 17, [tag(3, False)]), (7, 44, 17, [tag(0, 2)]),
          (2, 50, 17, [tag(3, False)])],
      turrets=[(-4, 1, 45, 17)], night=1, lifts=[(12, False, 1, 10, 15)],
      extra_objects=[(26, 14, 1, 3, 4, 0, 0), (34, 14, 1, 2, 5, 0, 3), (38, 14, 1, 3, 5, 0, 4),
                     (42, 14, 1, 3, 5, 0, 5), (46, 14, 1, 2, 5, 0, 6)],
      start_ops=[(54, 0, 6, 0, 0, 0)],
      scripts_after=[script(1, [(42, 0, 1, 1), (7, 0, 1), (8, 0, 1), (52, 1), say(0, 0, 2, 16)]),  # 4: kill count
                     script(1, [(19, 0)]),                                                         # 5: bonus
                     script(0, [(47, 40, 0)])])                                                    # 6: turret fires
stage(4, [(2, 24, 17, []), (4, 44, 17, [tag(2, ENGAGE_ON_SCREEN | DROPS)]), (3, 50, 13, [])],
      extra_rows=[
          '..........................====............................#',
          '.............=====..................D.................=====#',
          '....................................D.....................#',
          '....................................D.....................#',
      ],
      extra_objects=[(33, 14, 1, 3, 4, 0, 0), (20, 14, 1, 3, 5, 0, 0)],
      start_ops=[(45, 0, 0, 36, 1)],
      scripts_after=[script(1, [(46, 1, 64), (55, 0, 3, 0, -2), (55, 0, 3, 1, -2), (44, 0, 36, 16, -2),
                                (45, 0, -1, -1, 0), say(0, 0, 2, 8)]),                              # 4: door
                     script(1, [(13, 0, 1), (9, 0, 1, 6), (12, 1, 6), (53, 30, 12), (53, 0, 0)]),  # 5
                     script(1, [say(0, 0, 2, 11)])])                                              # 6
stage(5, [(2, 20, 17, []), (4, 30, 17, []), (6, 46, 17, [tag(0, 1)])], star=False, collectibles=False,
      start_ops=[(15, 0, 4, 5)],
      scripts_after=[script(1, [say(1, 2, 2, 17)])])

# Level 6: the final level, played by the final hero; button 0 (the special) stays locked.
maps[6] = tile_map(6, plain, [FINISH_OBJECT])
levels[6] = level(6, 1, start=0, win=1, lose=2, player_actor=1,
                  enemies=[(2, 20, 17, []), (4, 34, 17, []), (6, 48, 17, [tag(0, 4)])],
                  scripts=[script(1, [(40, 0)] + [(41, 0, b) for b in (1, 2, 3, 4, 5, 6, 7, 8)]
                                  + [say(0, 0, 2, 18, 130, 60)]), WIN, LOSE])
# Level 7: the rescue level.
maps[7] = tile_map(7, plain, [FINISH_OBJECT])
levels[7] = level(7, start=0, win=1, lose=2, enemies=[(2, 24, 17, []), (3, 40, 17, [])],
                  scripts=[script(1, [say(0, 0, 2, 19, 130, 60)]), WIN, LOSE])
# Level 8: the bonus arena (only the header, npcs and player are read in bonus mode).
maps[8] = tile_map(8, plain, [])
levels[8] = level(8)

for n, data in maps.items():
    write('b%d' % n, Out().byte(1).raw(data).b)
    sheet = png(60, 12, [(0, 12, 0x80C0F0), (12, 24, 0x6090C0), (24, 36, 0x805030), (36, 48, 0x40A040),
                         (48, 60, 0xC06030)])
    night = png(60, 12, [(0, 12, 0x203050), (12, 24, 0x102040), (24, 36, 0x604030), (36, 48, 0x308030),
                         (48, 60, 0x904020)])
    write('bg%d' % n, Out().image(sheet).image(night).b)
for n, data in levels.items():
    write('l%d' % n, data)

# ---------------------------------------------------------------------------------------------
# /l
LEVELS = 5                                  # stages 1-5; stage slot 6 is the final level, 7 the rescue
o = Out().byte(LEVELS)
o.short(5)
for c in PLAYER_COLOURS:
    o.int(c >> 1 & 0x7F7F7F)                 # message box colour per character
o.bytes_([0, 1, 0, 1, 0, 1, 0, 1, 5, 5, 5, 5, 5, 5])   # stage progress defaults: star, collectible
o.bytes_([1, 2, 3])                          # levels whose finish stars open the final level
o.byte(T_HERO).byte(0).byte(8)               # hero template, -, collectibles in all
o.byte(T_SHOT).byte(T_BOOM).byte(T_HEALTH).byte(T_GEM).byte(T_SECOND).byte(T_ELIOT).byte(T_STAR).byte(T_MARKER)
o.bytes_([0, 1, 1, 2, 3])                    # progress each character needs
o.byte(7)                                    # the rescue level
o.bytes_([0, 1, 2, 3, 3, 4, 5])              # stage name per slot
o.byte(8)                                    # bonus mode's level
o.bytes_([2, 3, 2, 4])                       # bonus enemies (actor table)
o.bytes_([0, -1, 0, 1, -1, 0, 1, 2, -1, 0, 1, 2, 3, -1])   # waves: enemy slots, -1 ends a wave
o.bytes_([6, 17, 20, 17, 9, 17, 17, 17])     # spawn tiles x, y
o.byte(T_GRUNT).byte(T_JUMPER).byte(T_BRUTE).byte(T_PLAYER)   # points A, B, C; the characters' type
o.bytes_([2, 1, -2, -1, 1, 2, -1, -2, 2, 0, -2, 0])          # screen shake x, y
o.bytes_([-80, 0, -56, 0, -32, 0, -8, 0, 16, 0, 40, 0, 64, 0])  # stage icon offsets
o.short(0)
o.short(len(actors))
for (t, health, speed, flags, delay, sub, facing) in actors:
    o.byte(t).byte(health).byte(speed).byte(flags - 256 if flags > 127 else flags).short(delay).byte(sub)
    o.short(1).byte(1).byte(facing)
all_images = table + images
o.byte(len(all_images)).byte(THEME)
for img in all_images:
    o.image(img)
o.byte(0)
sounds = [([0], wav([(440, .15), (550, .15), (660, .3)])), ([1], wav([(330, .2), (392, .2), (494, .2)])),
          ([2], wav([(523, .1), (659, .1), (784, .3)])), ([3], wav([(392, .2), (330, .2), (262, .4)])),
          ([4], wav([(880, .04)])), ([5], wav([(1320, .06)]))]
# ids 0 menu tune, 1 level tune, 2 win, 3 lose, 4 move, 5 select
o.short(len(sounds))
for ids, data in sounds:
    o.byte(0).short(len(data)).raw(data).byte(1)     # trailing byte: MIME subtype 1, audio/x-wav
    o.bytes_(ids)
    o.short(0)
write('l', o.b)

# /fr and /spr (Entity.loadFrames and Entity.loadFrom)
o = Out().short(len(frames))
for (img, x, y) in frames:
    o.byte(img).byte(x).byte(y)
write('fr', o.b)
o = Out().short(len(templates))
for (variants, body, reach, acts) in templates:
    o.byte(variants)
    for v in body + reach:
        o.byte(v)
    o.byte(len(acts))
    for (flags, fs) in acts:
        o.byte(flags).byte(len(fs))
        for (f, ticks, attack) in fs:
            o.short(f).byte(ticks).byte(attack)
write('spr', o.b)

# /lm: intro logo and edge tile; /subtitle__xx; /font; /lpok; /lp__xx
write('lm', Out().image(png(100, 50, 0x2060C0)).image(png(16, 8, 0xF0A020)).b)
o = Out().short(4)
for colour, style, size in ((0xFFFFFF, 0, 8), (0xF07818, 0, 0), (0x909090, 0, 0), (0x102030, 1, 0)):
    o.int(colour).byte(style).byte(size)
write('font', o.b)
write('lpok', Out().image(png(16, 10, 0x40E040)).b)
write('lp__en', Out().image(png(40, 14, [(0, 20, 0x203080), (20, 40, 0xC02020)])).b)
write('lp__de', Out().image(png(40, 14, [(0, 20, 0x202020), (20, 40, 0xE0C000)])).b)
for code in ('en', 'de'):
    write('subtitle__' + code, Out().image(png(80, 12, 0xF0A020)).b)
write('lang', Out().strings(['en', 'de']).utf('portalURL').utf('http://127.0.0.1:8080/games')
      .utf('demoMsg__en').utf('The full game has five stages, the tower and the bonus mode.')
      .utf('demoMsg__de').utf('Das volle Spiel hat fünf Stufen, den Turm und den Bonusmodus.').b)

from texts import TEXTS  # noqa: E402  (beside this file)
for code, (texts, tables, helppage, aboutpage) in TEXTS.items():
    o = Out().strings(texts)
    for t in tables:
        o.strings(t)
    o.strings(helppage).strings(aboutpage)
    write('text__%s.txt' % code, o.b)
