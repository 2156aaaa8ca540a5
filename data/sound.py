#!/usr/bin/env python3
"""Writes src/main/resources/game/SB (sound bank header) and src/main/resources/game/S0 (sound data).

Run from the repository root:  python3 data/sound.py

S0 is three Standard MIDI Files (format 0) back to back, composed here:
  sound 0  title tune        (played once on the title screen)
  sound 1  race won jingle   (the player finished first)
  sound 2  race lost jingle  (any other place)
Each file ends with a very long silent delta before End-of-Track: MicroEmulator's MIDI player
closes its sequencer at End-of-Track, and the game's next playTrack then fails in stop() on the
closed player, which would drop the next jingle. With the delta the player simply stays started.

SB (read by GameScreen.initialize, used by prepareSound / loadPlayer / playTrack):
  u8     groupCount = 1             prepareSound(group) needs group < groupCount; only group 0 is used
  int16  dataLen (LE)               length of the group table
  groupTable  group table: groupTable[2g] + groupTable[2g+1]<<8 = offset inside it of group g's record
         {u8 nTracks, nTracks x u8 soundId}; counts and ids < 128 (read as signed bytes)
  u8     soundCount = 3
  u8 x3  MIME index per sound (0)
  int16 x6 (LE)  offset in S0, length, for sounds 0, 1, 2 (signed, so each <= 32767)
  u8     nTypes = 1
  "audio/midi\\0"                   the only type MicroEmulator 2.0.4 plays without hanging
"""
import os
import struct

TPQ = 96                   # ticks per quarter note
E8, Q, H, W = TPQ // 2, TPQ, TPQ * 2, TPQ * 4
S16 = TPQ // 4
LONG_SILENCE = 0x0FFFFFFF  # largest delta a MIDI variable-length number holds (hundreds of hours)

NOTE = {"C": 0, "C#": 1, "D": 2, "D#": 3, "E": 4, "F": 5, "F#": 6, "G": 7, "G#": 8, "A": 9, "A#": 10, "B": 11}


def n(name):
    """'C5' -> MIDI note number (C4 = 60)."""
    return 12 * (int(name[-1]) + 1) + NOTE[name[:-1]]


def varlen(v):
    out = [v & 0x7F]
    v >>= 7
    while v:
        out.append(0x80 | (v & 0x7F))
        v >>= 7
    return bytes(reversed(out))


def line(channel, notes, start=0, velocity=96, gap=4):
    """notes: list of (name or None for a rest, duration). Returns timed events."""
    ev = []
    t = start
    for name, dur in notes:
        if name is not None:
            ev.append((t, 1, bytes([0x90 | channel, n(name), velocity])))
            ev.append((t + dur - gap, 0, bytes([0x80 | channel, n(name), 0])))
        t += dur
    return ev


def chord(channel, names, start, dur, velocity=72):
    ev = []
    for name in names:
        ev.append((start, 1, bytes([0x90 | channel, n(name), velocity])))
        ev.append((start + dur - 4, 0, bytes([0x80 | channel, n(name), 0])))
    return ev


def smf(bpm, programs, events):
    """Format-0 SMF: tempo, program per channel, the events, then a long rest and End-of-Track."""
    head = [(0, 0, b"\xFF\x51\x03" + struct.pack(">I", 60000000 // bpm)[1:])]
    for ch, prog in programs.items():
        head.append((0, 0, bytes([0xC0 | ch, prog])))
    body = sorted(events, key=lambda e: (e[0], e[1]))   # note-offs before note-ons at one tick
    trk = bytearray()
    last = 0
    for t, _, msg in head + body:
        trk += varlen(t - last) + msg
        last = t
    trk += varlen(LONG_SILENCE) + b"\xFF\x2F\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, TPQ) + b"MTrk" + struct.pack(">I", len(trk)) + trk


# --- sound 0: title tune, two bars at 150 bpm (about 3.5 s) ---
title = smf(150, {0: 80, 1: 38}, (
    line(0, [("C5", E8), ("E5", E8), ("G5", E8), ("C6", E8), ("B5", E8), ("G5", E8), ("A5", Q),
             ("F5", E8), ("A5", E8), ("G5", E8), ("E5", E8), ("D5", E8), ("E5", E8), ("C5", H)], velocity=100)
    + line(1, [("C3", Q), ("G2", Q), ("A2", Q), ("E2", Q), ("F2", Q), ("G2", Q), ("C3", H)], velocity=90)
))

# --- sound 1: race won, rising arpeggio into a held major chord (about 1.6 s) ---
won = smf(140, {0: 80, 1: 48}, (
    line(0, [("G4", S16), ("C5", S16), ("E5", S16), ("G5", S16), ("E5", S16), ("G5", S16), ("C6", H)], velocity=105)
    + chord(1, ["C4", "E4", "G4"], 6 * S16, H)
))

# --- sound 2: race lost, slow falling line over a low note (about 2.5 s) ---
lost = smf(120, {0: 80, 1: 38}, (
    line(0, [("G4", Q), ("F#4", Q), ("F4", Q), ("E4", H)], velocity=90, gap=12)
    + line(1, [("C3", W)], velocity=80, gap=12)
))

SOUNDS = [title, won, lost]
MIME_TYPES = ["audio/midi"]


def main():
    s0 = b"".join(SOUNDS)
    table = bytearray()
    offset = 0
    for s in SOUNDS:
        assert offset <= 32767 and len(s) <= 32767
        table += struct.pack("<hh", offset, len(s))
        offset += len(s)

    group0 = bytes([3, 0, 1, 2])                # three sounds: 0, 1, 2
    data = bytes([2, 0]) + group0               # group 0 record at offset 2 of data
    assert all(b < 128 for b in data)

    sb = bytearray()
    sb.append(1)                                # number of groups
    sb += struct.pack("<h", len(data)) + data
    sb.append(len(SOUNDS))                      # soundCount
    sb += bytes([0] * len(SOUNDS))              # MIME index of each sound
    sb += table
    sb.append(len(MIME_TYPES))
    for m in MIME_TYPES:
        sb += m.encode("ascii") + b"\0"

    outdir = os.path.join("src", "main", "resources", "game")
    os.makedirs(outdir, exist_ok=True)
    with open(os.path.join(outdir, "SB"), "wb") as fh:
        fh.write(sb)
    with open(os.path.join(outdir, "S0"), "wb") as fh:
        fh.write(s0)
    print("wrote %s/SB (%d bytes) and %s/S0 (%d bytes: %s)"
          % (outdir, len(sb), outdir, len(s0), ", ".join(str(len(s)) for s in SOUNDS)))


if __name__ == "__main__":
    main()
