#!/usr/bin/env python3
"""Writes the placeholder music tracks read by GameUtil.playSound(track): /snd<track>.mid.

Each file is a format-0 Standard MIDI File with one short phrase (program change + a few notes).
Tracks: 0 = map music (looped), 1 = battle music (looped), 4 = success jingle (played once).
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "resources")
OUT = os.path.normpath(OUT)

TRACKS = {
    0: (0x00, [60, 64, 67, 64]),   # piano, C major arpeggio
    1: (0x30, [57, 60, 64, 60]),   # strings, A minor arpeggio
    4: (0x38, [72, 76, 79]),       # trumpet, rising jingle
}


def midi(program, notes, tick=96):
    ev = bytearray()
    ev += bytes([0x00, 0xC0, program])
    for n in notes:
        ev += bytes([0x00, 0x90, n, 0x50])      # note on at delta 0
        ev += bytes([tick, 0x80, n, 0x40])      # note off after one beat (tick < 128: one-byte delta)
    ev += bytes([0x00, 0xFF, 0x2F, 0x00])       # end of track
    header = b"MThd" + struct.pack(">IHHH", 6, 0, 1, tick)
    return header + b"MTrk" + struct.pack(">I", len(ev)) + bytes(ev)


def main():
    os.makedirs(OUT, exist_ok=True)
    for track, (program, notes) in sorted(TRACKS.items()):
        path = os.path.join(OUT, "snd%d.mid" % track)
        with open(path, "wb") as f:
            f.write(midi(program, notes))
        print(path, os.path.getsize(path))


if __name__ == "__main__":
    main()
