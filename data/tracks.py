#!/usr/bin/env python3
"""Writes src/main/resources/game/D3: the nine track records and the two menu key maps.

Run from the repository root:  python3 data/tracks.py          (writes the file)
                               python3 data/tracks.py --show   (also prints each track's layout)

Layout of D3 (read by GameScreen.loadTrack and GameScreen.initialize):
  0..305   nine track records back to back, track t = world*3 + stage (levelIndex), zero padding after
  306      menu key map, 35 x int32 LE (menuKeyMap, the active map in all menus)
  446      text-entry key map, 35 x int32 LE (nameKeyMap, swapped in by editName)
  586      end

Track record:
  u8 halfWidth                       trackWidth = 2*halfWidth
  groups, each 9 bytes:
    u8 len                           the group adds 2*len segments (one segment = 65536 units)
    u8 curveCount                    curves placed at random segments of the group
    u8 curveFreq                     curve strength: |curve| in [2/3*f, f), random sign
    u8 n101..n106                    objects per kind: 101 item box, 102 boost ring, 103 (unused, must
                                     be 0), 104 big boost ring, 105 pit (jump over it), 106 slow patch
  0xFF                               end of record

The loader fills curves and objects from java.util.Random seeded with (t << 7) + 151293, so every
track always has the same layout; --show replays that generator to print it.
"""
import os
import struct
import sys

# ---------------------------------------------------------------------------------------------
# Tracks. Each entry: (name, halfWidth, [groups]); a group is
# (len, curveCount, curveFreq, items101, rings102, kind103, bigRings104, pits105, slow106).
# World 0 is wide and gentle, world 1 narrower with the first hazards, world 2 narrow, twisty
# and full of pits. Pits and slow patches are kept out of the first group (the start line is in
# segment 0 and the grid starts just before it).
# ---------------------------------------------------------------------------------------------
TRACKS = [
    # world 0
    ("0-1 oval", 128, [
        (3, 1, 9, 1, 1, 0, 0, 0, 0),
        (3, 2, 12, 1, 1, 0, 0, 0, 0),
        (2, 1, 9, 1, 0, 0, 0, 0, 0),
    ]),  # 16 segments
    ("0-2 esses", 124, [
        (2, 0, 0, 1, 1, 0, 0, 0, 0),
        (4, 4, 15, 2, 1, 0, 0, 0, 0),
        (3, 1, 12, 1, 0, 0, 1, 0, 0),
    ]),  # 18 segments
    ("0-3 long bend", 120, [
        (3, 2, 12, 1, 1, 0, 0, 0, 0),
        (3, 2, 18, 1, 0, 0, 0, 1, 0),
        (4, 2, 15, 2, 1, 0, 1, 0, 0),
    ]),  # 20 segments
    # world 1
    ("1-1 switchback", 116, [
        (2, 1, 15, 1, 1, 0, 0, 0, 0),
        (4, 4, 24, 1, 0, 0, 0, 1, 0),
        (4, 3, 21, 2, 1, 0, 1, 0, 1),
    ]),  # 20 segments
    ("1-2 lake", 110, [
        (3, 2, 18, 1, 1, 0, 0, 0, 0),
        (2, 2, 27, 1, 0, 0, 0, 1, 0),
        (3, 1, 15, 1, 1, 0, 1, 0, 1),
        (3, 3, 24, 1, 0, 0, 0, 1, 0),
    ]),  # 22 segments
    ("1-3 marsh", 106, [
        (2, 1, 18, 1, 1, 0, 0, 0, 0),
        (4, 3, 24, 2, 0, 0, 0, 1, 1),
        (3, 2, 21, 1, 1, 0, 1, 0, 1),
        (3, 3, 27, 1, 0, 0, 0, 1, 0),
    ]),  # 24 segments
    # world 2
    ("2-1 canyon", 102, [
        (2, 1, 21, 1, 1, 0, 0, 0, 0),
        (3, 3, 30, 1, 0, 0, 1, 1, 0),
        (3, 2, 27, 1, 1, 0, 0, 1, 1),
        (3, 3, 33, 1, 0, 0, 1, 0, 0),
    ]),  # 22 segments
    ("2-2 zigzag", 98, [
        (3, 2, 24, 1, 1, 0, 0, 0, 0),
        (3, 4, 33, 1, 0, 0, 0, 2, 0),
        (3, 2, 30, 1, 1, 0, 1, 0, 1),
        (4, 4, 30, 2, 0, 0, 1, 1, 0),
    ]),  # 26 segments
    ("2-3 summit", 96, [
        (2, 1, 24, 1, 1, 0, 0, 0, 0),
        (4, 5, 36, 2, 0, 0, 1, 2, 0),
        (4, 3, 30, 1, 1, 0, 0, 1, 1),
        (4, 4, 36, 2, 0, 0, 1, 1, 1),
    ]),  # 28 segments
]

# ---------------------------------------------------------------------------------------------
# Key maps. Index = GameScreen.mapKeyToButton(keyCode); value = the bit mask the key sets.
# Menu bits: 0x01 left, 0x02 right, 0x04 up, 0x08 down, 0x10 select, 0x80 back. Several menu tests
# are equalities (keysPressed == 16 and so on), so every key sets exactly one bit. 0x100 is tested
# nowhere: it only makes a key "non-zero", which name entry needs for the digits (editName acts on
# keysPressed != 0 and then on the digit's key code). Digits 2/4/6/8 also move and 5 selects, as
# on a phone keypad; in name entry every digit types letters instead (the digit branch runs first).
# ---------------------------------------------------------------------------------------------
LEFT, RIGHT, UP, DOWN, SELECT, BACK, FILLER = 0x01, 0x02, 0x04, 0x08, 0x10, 0x80, 0x100

MENU_MAP = [0] * 35
for d in range(10):                 # 0..9: KEY_NUM0..KEY_NUM9
    MENU_MAP[d] = FILLER
MENU_MAP[2], MENU_MAP[4], MENU_MAP[5], MENU_MAP[6], MENU_MAP[8] = UP, LEFT, SELECT, RIGHT, DOWN
MENU_MAP[10] = FILLER               # *  (no menu action)
MENU_MAP[11] = FILLER               # #  (no menu action)
MENU_MAP[15] = SELECT               # keyCode -1: left soft key
MENU_MAP[16] = BACK                 # keyCode -4: right soft key
MENU_MAP[18] = UP                   # keyCode -59: joystick up
MENU_MAP[19] = DOWN                 # keyCode -60: joystick down
MENU_MAP[20] = LEFT                 # keyCode -61: joystick left
MENU_MAP[21] = RIGHT                # keyCode -62: joystick right
MENU_MAP[23] = UP                   # game action UP
MENU_MAP[24] = DOWN                 # game action DOWN
MENU_MAP[25] = LEFT                 # game action LEFT
MENU_MAP[26] = RIGHT                # game action RIGHT
MENU_MAP[27] = SELECT               # game action FIRE (joystick press, keyCode -5)
# 12, 14 (keyCodes -11, -12), 28..31 (GAME_A..D), 32, 33 and 34 (anything else) do nothing.

TEXT_MAP = list(MENU_MAP)           # name entry uses the same keys (see the report on which is active)

RECORDS_SIZE = 306


def build_record(half_width, groups):
    out = bytearray([half_width])
    for g in groups:
        out += bytes(g)
    out.append(0xFF)
    return out


def check_track(name, half_width, groups):
    assert 5 <= half_width <= 157, name
    total = sum(2 * g[0] for g in groups)
    assert 1 <= total <= 80, (name, total)
    for g in groups:
        length, count, freq = g[0], g[1], g[2]
        assert 1 <= length <= 40, name
        if count > 0:
            assert 3 <= freq <= 127, name
        assert g[5] == 0, name + ": kind 103 must be 0"
        assert all(0 <= v <= 255 for v in g), name
        # at most two objects fit on each segment of the group
        assert sum(g[3:]) <= 2 * length, name
    return total


# ---- replay of the loader's random layout (java.util.Random), for --show ----
class JavaRandom:
    MASK = (1 << 48) - 1

    def __init__(self, seed):
        self.seed = (seed ^ 0x5DEECE66D) & self.MASK

    def next_int(self):
        self.seed = (self.seed * 0x5DEECE66D + 0xB) & self.MASK
        v = self.seed >> 16
        return v - (1 << 32) if v >= (1 << 31) else v


def jmod(a, b):                      # Java's % (truncates towards zero)
    r = abs(a) % abs(b)
    return -r if a < 0 else r


def layout(t, groups):
    rnd = JavaRandom((t << 7) + 151293)
    curve = [jmod(rnd.next_int(), 5) for _ in range(80)]
    objs = [[None, None] for _ in range(80)]
    dropped = 0
    pos = 0
    for g in groups:
        n = 2 * g[0]
        f = g[2]
        for _ in range(g[1]):
            m = jmod(rnd.next_int(), f // 3)
            c = m - f * 2 // 3 if m < 0 else m + f * 2 // 3
            s = abs(jmod(rnd.next_int(), n))
            curve[pos + s] = c
            objs[pos + s] = [None, None]     # the whole entry is overwritten
        curve[0] = 0
        objs[0] = ["start", None]
        for i4 in range(6):
            for _ in range(g[3 + i4]):
                side = {-1: "L", 0: "C", 1: "R"}[jmod(rnd.next_int(), 2)]
                tag = "%d%s" % (101 + i4, side)
                for _ in range(10):
                    s = pos + abs(jmod(rnd.next_int(), n))
                    e = objs[s]
                    if e[0] is None and e[1] is None:
                        if (rnd.next_int() & 0xFF) >= 128:
                            e[1] = tag
                        else:
                            e[0] = tag
                        break
                    if e[0] is None:
                        e[0] = tag
                        break
                    if e[1] is None:
                        e[1] = tag
                        break
                else:
                    dropped += 1
        pos += n
    return pos, curve[:pos], objs[:pos], dropped


def main():
    records = bytearray()
    for t, (name, hw, groups) in enumerate(TRACKS):
        check_track(name, hw, groups)
        records += build_record(hw, groups)
    assert len(TRACKS) == 9
    assert len(records) <= RECORDS_SIZE, len(records)
    data = bytes(records) + bytes(RECORDS_SIZE - len(records))
    for table in (MENU_MAP, TEXT_MAP):
        assert len(table) == 35
        for v in table:
            assert v == 0 or v == FILLER or bin(v).count("1") == 1
        assert all(table[d] != 0 for d in range(10))
        data += struct.pack("<35i", *table)
    assert len(data) == 586

    path = os.path.join("src", "main", "resources", "game", "D3")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as fh:
        fh.write(data)
    print("wrote %s (%d bytes, track records %d of %d)" % (path, len(data), len(records), RECORDS_SIZE))

    if "--show" in sys.argv:
        for t, (name, hw, groups) in enumerate(TRACKS):
            n, curve, objs, dropped = layout(t, groups)
            print("track %d %-16s width %3d  %2d segments  dropped %d" % (t, name, hw, n, dropped))
            for s in range(n):
                o = " ".join(x or "-" for x in objs[s])
                print("   seg %2d  curve %4d  %s" % (s, curve[s], o))


if __name__ == "__main__":
    main()
