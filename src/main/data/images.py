#!/usr/bin/env python3
"""Writes the placeholder images (blank PNGs) into src/main/resources.

Every image is an 8-bit-palette-style PNG of colour type 3 with bit depth 1 and a one-entry PLTE:
one flat colour, or fully transparent (tRNS alpha 0). ".bins" files are the same PNG data.
Sizes: at least what the code slices out of each image.
"""
import os
import struct
import sys
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')
if len(sys.argv) > 1:
    OUT = sys.argv[1]

CLEAR = None  # fully transparent

# path, width, height, colour (0xRRGGBB) or CLEAR
IMAGES = [
    ('/us_tb1.png', 120, 60, 0x3060a0),      # logo 1
    ('/us_tb.bins', 120, 60, 0xa06030),      # logo 2
    ('/us_01.bins', 8, 8, 0xc8a050),         # panel frame corner
    ('/us_02.bins', 8, 8, 0xc8a050),         # dialog frame corner
    ('/us_04.bins', 150, 42, 0x507090),      # bag tabs 3x2
    ('/us_05.bins', 40, 66, 0x607080),       # 6 stat labels, rows of 11
    ('/us_06.bins', 144, 16, 0x806040),      # 3 frames by roleId
    ('/us_07.bins', 40, 20, 0x40a060),       # jade dialog emblem
    ('/us_08.bins', 16, 16, 0x40a060),       # jade dialog emblem
    ('/us_09.bins', 36, 18, 0x806090),       # shop header halves
    ('/us_10.bins', 95, 19, 0x9090c0),       # battle command icons
    ('/us_11.bins', 48, 51, 0x705050),       # hero portrait 0
    ('/us_12.bins', 48, 51, 0x507050),       # hero portrait 1
    ('/us_13.bins', 48, 51, 0x505070),       # hero portrait 2
    ('/us_14.bins', 119, 12, 0xe0e0e0),      # digit strip, 7-px cells
    ('/us_15.bins', 119, 12, 0xf0d060),      # small digits, 7x12 cells
    ('/us_16.bins', 15, 60, 0x70a0a0),       # 4 row icons of 15
    ('/us_17.bins', 15, 45, 0xa07070),       # skill icons, 3 rows
    ('/us_18.bins', 9, 6, 0xffffff),         # list arrow
    ('/us_19.bins', 6, 9, 0xffffff),         # side arrow
    ('/us_20.bins', 50, 50, 0x40a060),       # jade dialog header
    ('/us_21.bins', 24, 12, 0x30c030),       # soft-key label yes
    ('/us_22.bins', 24, 12, 0xc03030),       # soft-key label back
    ('/us_23.bins', 6, 9, 0xffffff),         # quantity arrow
    ('/us_24.bins', 12, 12, 0xe0c040),       # money icon
    ('/us_25.bins', 9, 9, 0xff4040),         # battle target marker
    ('/us_26.bins', 60, 86, 0x606060),       # loading picture
    ('/us_28.bins', 64, 80, 0x8080a0),       # title labels, 5 rows
    ('/us_29.bins', 1, 1, CLEAR),            # never drawn
    ('/us_30.bins', 176, 208, 0x203040),     # title background
    ('/us_31.bins', 10, 40, 0xa0a040),       # battle status icons, 4 rows
    ('/us_32.bins', 10, 10, 0xe06020),       # rage gauge part
    ('/us_33.bins', 106, 13, 0x804020),      # rage bar frame
    ('/us_34.bins', 36, 15, 0x90b0d0),       # battle soft keys
    ('/us_35.bins', 74, 12, 0x6080c0),       # cost icons
    ('/us_36.bins', 40, 40, 0x705050),       # hero battle portrait 0
    ('/us_37.bins', 40, 40, 0x507050),       # hero battle portrait 1
    ('/us_38.bins', 40, 40, 0x505070),       # hero battle portrait 2
    ('/us_39.bins', 40, 40, 0x707050),       # hero battle portrait 3
    ('/us_50.bins', 120, 126, 0x405070),     # system menu, 9 rows
    ('/us_51.bins', 1, 1, CLEAR),            # never drawn
    ('/us_52.bins', 24, 12, 0x30c030),       # soft-key / status icon
    ('/us_53.bins', 24, 12, 0xc03030),       # soft-key / status icon
    ('/us_54.bins', 24, 12, 0x3090c0),       # status icon
    ('/us_57.bins', 24, 12, 0xc09030),       # status icon
    ('/us_58.bins', 50, 10, 0x9070b0),       # 3 slices
    ('/us_60.bins', 85, 85, 0x506080),       # battle command cross
    ('/us_61.bins', 68, 19, 0xb0b0e0),       # command faces
    ('/us_62.bins', 100, 22, 0x5080c0),      # title highlight bar
    ('/us_63.bins', 174, 36, 0x804060),      # special-attack portrait
    ('/us_64.bins', 14, 14, 0x40c080),       # 通灵玉 icon
    ('/us_u_back.bins', 80, 80, CLEAR),      # light hole on dark levels
    ('/us_dh1.bins', 176, 60, 0x604030),     # command-76 picture 1
    ('/us_dh2.bins', 176, 60, 0x304060),     # command-76 picture 2
    ('/us_zg.bins', 176, 20, 0x000000),      # command-76 bars
    ('/us_zddt1.bins', 176, 185, 0x406030),  # battle background 1
    ('/us_zddt2.bins', 176, 185, 0x303050),  # battle background 2
    ('/us_zddt3.bins', 176, 185, 0x503030),  # battle background 3
    ('/dh0.bins', 176, 124, 0x302820),       # command-33 picture 0
    ('/dh1.bins', 176, 124, 0x203028),       # command-33 picture 1
]


def chunk(kind, data):
    body = kind + data
    return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)


def png(width, height, colour):
    """One-entry palette PNG, bit depth 1: every pixel is palette index 0."""
    ihdr = struct.pack('>IIBBBBB', width, height, 1, 3, 0, 0, 0)
    rgb = 0 if colour is None else colour
    plte = struct.pack('>BBB', (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)
    row = b'\x00' + b'\x00' * ((width + 7) // 8)
    idat = zlib.compress(row * height, 9)
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'PLTE', plte)
    if colour is None:
        out += chunk(b'tRNS', b'\x00')
    return out + chunk(b'IDAT', idat) + chunk(b'IEND', b'')


# 3x5 glyphs of the digits 0-9, drawn twice their size into the 7x12 cells of the digit strips
DIGIT_STRIPS = ('/us_14.bins', '/us_15.bins')
GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


def digits_png(width, height, colour):
    """Transparent strip, digit k in colour in cell k (7 px wide)."""
    ihdr = struct.pack('>IIBBBBB', width, height, 1, 3, 0, 0, 0)
    plte = b'\x00\x00\x00' + struct.pack('>BBB', (colour >> 16) & 255, (colour >> 8) & 255, colour & 255)
    raw = b''
    for y in range(height):
        bits = [0] * width
        gy = (y - 1) // 2
        for d in range(10):
            for gx in range(3):
                if 0 <= gy < 5 and y >= 1 and GLYPHS[d][gy * 3 + gx] == '1':
                    bits[d * 7 + gx * 2] = bits[d * 7 + gx * 2 + 1] = 1
        row = bytearray((width + 7) // 8)
        for x, v in enumerate(bits):
            if v:
                row[x // 8] |= 0x80 >> (x % 8)
        raw += b'\x00' + bytes(row)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'PLTE', plte) + chunk(b'tRNS', b'\x00')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def main():
    os.makedirs(OUT, exist_ok=True)
    total = 0
    for path, w, h, colour in IMAGES:
        data = digits_png(w, h, colour) if path in DIGIT_STRIPS else png(w, h, colour)
        with open(os.path.join(OUT, path.lstrip('/')), 'wb') as f:
            f.write(data)
        total += len(data)
    print('%d images, %d bytes, in %s' % (len(IMAGES), total, os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
