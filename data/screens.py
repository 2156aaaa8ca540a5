#!/usr/bin/env python3
"""Writes src/main/resources/game/D0: the screen flag table.

Run from the repository root:  python3 data/screens.py

D0 is 26 x int32 little-endian, one flag word per screen number (GameScreen.initGame reads it into
screenFlagTable; updateMenus copies screenFlagTable[currentScreen] into screenFlags while a screen fades in).

Flag bits (as the menu code uses them):
  0x0002  clear the menu area to the background colour every frame
  0x0008  no cursor arrow and no shake on menu items
  0x0010  item 0 is a title that cannot be selected (cursor starts at 1)
  0x0020  centre the item list vertically above y = 156
  0x0040  scroll mode: up/down scroll the page, select returns 1
  0x0080  the fade-in ends as soon as the screen is laid out
  0x0100  the fade-out ends at once
  0x0200  the clip includes the soft-key bar (bottom 15 rows)
  0x0800  the clip starts at y = 0
  0x1000  "band" items with a character icon (needs 0x0010 and at most 5 items)
  0x2000  no shake on the cursor item

Constraints checked below (from the code in GameScreen.updateMenus / runMenu / drawItem):
  * screen 2 (title) needs 0x80, or the title music never starts;
  * screens 9, 11 and 22 (text pages) set their remembered cursor to -1, so they need 0x40
    (without it runMenu reads itemPos[-1]); screen 9 page 8 also needs select to return 1;
  * multi-item menus 3, 4, 5, 6, 14 must not have 0x10 or 0x40; screens 8, 16, 17 not 0x40;
  * screens 1 and 12 draw their picture once, so no 0x02;
  * screen 1 needs 0x100: while it fades out, its timer branch keeps resetting stateFrame to 0,
    so the fade-out (which waits for stateFrame == 5) never ends on its own; 0x100 sets
    stateFrame to 5 at the top of each frame, and the frame where splashStep == 2 then switches;
  * 0x1000 only on screen 21 (5 items), together with 0x10.
"""
import os
import struct

FLAGS = [
    0x0000,  # 0  race (the code forces 1024 there)
    0x0B00,  # 1  splash pictures: full-screen clip, drawn once; 0x100 needed (see above)
    0x0082,  # 2  title
    0x00A2,  # 3  main menu
    0x00A2,  # 4  game mode menu
    0x00A2,  # 5  options
    0x00A2,  # 6  help menu
    0x0082,  # 7  best times
    0x00AA,  # 8  confirmation
    0x00CA,  # 9  text page (help)
    0x009A,  # 10 language
    0x00CA,  # 11 text page (about)
    0x0000,  # 12 ending picture, drawn once
    0x009A,  # 13 sound setting
    0x00A0,  # 14 pause menu (flat fill drawn by the code)
    0x0000,  # 15 forwarder
    0x008A,  # 16 world select
    0x008A,  # 17 level select
    0x0082,  # 18 character select
    0x0082,  # 19 name entry
    0x0082,  # 20 race results
    0x109A,  # 21 championship standings (band items)
    0x00CA,  # 22 text page (end of championship / unlock)
    0x008A,  # 23 next round
    0x0002,  # 24 race finished (transient)
    0x0000,  # 25 unlock (transient)
]


def check():
    assert len(FLAGS) == 26
    assert FLAGS[2] & 0x80
    for s in (9, 11, 22):
        assert FLAGS[s] & 0x40, s
    for s in (3, 4, 5, 6, 14):
        assert not FLAGS[s] & 0x50, s
    for s in (8, 16, 17):
        assert not FLAGS[s] & 0x40, s
    for s in (1, 12):
        assert not FLAGS[s] & 0x02, s
    assert FLAGS[1] & 0x100
    for s, f in enumerate(FLAGS):
        if f & 0x1000:
            assert s == 21 and f & 0x10, s


def main():
    check()
    out = os.path.join("src", "main", "resources", "game", "D0")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "wb") as f:
        f.write(struct.pack("<26i", *FLAGS))
    print("wrote", out, 26 * 4, "bytes")


if __name__ == "__main__":
    main()
