#!/usr/bin/env python3
"""Writes the map, scene, script and sprite data of the small world into src/main/resources.

Files (all big-endian; UTF = u16 length + modified UTF-8, as DataOutputStream.writeUTF):
  /z        s16 N, N x UTF: sprite definition paths; objects of "/s" name their sprite by index here
  /m        s16 L, L x s32 offset; level: s16 cols, rows, tileW, tileH, s16 music track, u8 step battles (1 = on),
            UTF tile-set ("" = colours), s16 P, P x s32 colour, cols*rows x s8 collision code, cols*rows x u8 colour index
  /s        s16 L, L x s32 offset; level: s16 E, E x (s16 x, y) entry points;
            s16 K, K x (u8 sprite index, u8 layer, object record of GameObject.load)
  /a        s16 T, T x UTF texts; s16 S, S x (s16 length, script bytes); script = (u8 cmd, u8 argc, argc x s16)*
  /spr_*    UTF bitmap; s16 F, F x (s16 sx, sy, w, h, ox, oy); s16 S, S x (s16 n, n x s16 (ticks<<10)|frame)
  /spr_*.bins  the bitmaps (PNG)
Run: python3 world.py [resource dir]
"""
import os
import re
import struct
import sys
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')
SRC = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'java')
if len(sys.argv) > 1:
    OUT = sys.argv[1]


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- text markers shared with GameUtil
# markChars[0] speaker colour, [3] keyword marker; a keyword ends at the next colour code.
MARK = ['Y', 'B', 'G', 'R']
KEYWORD = '通灵玉'


def read_gameutil():
    """Takes markChars and the first glossary word from GameUtil.java when it exists."""
    global KEYWORD
    path = os.path.join(SRC, 'GameUtil.java')
    if not os.path.exists(path):
        return
    src = open(path, encoding='utf-8').read()
    m = re.search(r'markChars\s*=\s*(?:new\s+char\s*\[\s*\]\s*)?\{([^}]*)\}', src)
    if m:
        chars = re.findall(r"'(\\u[0-9a-fA-F]{4}|\\.|[^'])'", m.group(1))
        chars = [c.encode().decode('unicode_escape') if c.startswith('\\') else c for c in chars]
        if len(chars) >= 4:
            MARK[:] = chars[:4]
    m = re.search(r'keywords\s*=\s*(?:new\s+String\s*\[\s*\]\s*\[\s*\]\s*)?\{\s*\{\s*"((?:[^"\\]|\\.)*)"', src)
    if m:
        KEYWORD = m.group(1).encode().decode('unicode_escape') if '\\u' in m.group(1) else m.group(1)


# ---------------------------------------------------------------- PNG and sprites
def png(w, h, pixels):
    """pixels: function (x, y) -> 0xAARRGGBB."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            p = pixels(x, y)
            raw += bytes(((p >> 16) & 255, (p >> 8) & 255, p & 255, (p >> 24) & 255))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def sprite(name, fw, fh, colours, states, ox=None, oy=None):
    """One row of frames fw x fh, frame k filled with colours[k]; states = list of [(ticks, frame), ...]."""
    ox = -(fw // 2) if ox is None else ox
    oy = -fh if oy is None else oy
    n = len(colours)

    def pix(x, y):
        c = colours[x // fw]
        edge = x % fw in (0, fw - 1) or y in (0, fh - 1)
        if edge:
            c = (c >> 1) & 0x7f7f7f
        return 0xff000000 | c
    write(name + '.bins', png(fw * n, fh, pix))
    d = utf(name + '.bins') + s16(n)
    for k in range(n):
        d += s16(k * fw) + s16(0) + s16(fw) + s16(fh) + s16(ox) + s16(oy)
    d += s16(len(states))
    for st in states:
        d += s16(len(st)) + b''.join(s16((t << 10) | f) for t, f in st)
    write(name, d)


def walker_states(count):
    """Idle states (s % 8 < 4) show the direction frame, walk states alternate with the step frame."""
    out = []
    for s in range(count):
        d = s % 4
        if s % 8 < 4:
            out.append([(4, d)])
        else:
            out.append([(2, d), (2, d + 4)])
    return out


def sprites():
    hero0 = [0x3050c0, 0x3868d0, 0x3060c8, 0x3060c8, 0x5070e0, 0x5888f0, 0x5080e8, 0x5080e8]
    hero1 = [0xc04080, 0xd05090, 0xc84888, 0xc84888, 0xe060a0, 0xf070b0, 0xe868a8, 0xe868a8]
    sprite('/spr_h0', 16, 24, hero0, walker_states(24))
    sprite('/spr_h1', 16, 24, hero1, walker_states(24))
    # monsters: battle states 0-12, two frames each so one-shot states finish
    for i, c in enumerate([0xa03020, 0x806040, 0x602080]):
        sprite('/spr_m%d' % i, 24, 24, [c, (c + 0x202020) & 0xffffff],
               [[(3, 0), (3, 1)] for _ in range(13)])
    sprite('/a_b_tx', 16, 16, [0xffe080, 0xffa040, 0xff6020],
           [[(2, 0), (2, 1), (2, 2)] for _ in range(13)], -8, -8)
    sprite('/spr_e', 12, 12, [0xffffff, 0xffe000], [[(6, 0), (6, 1)] for _ in range(8)], -6, -12)
    sprite('/spr_n', 16, 24, [0x30a040, 0x38b048, 0x30a848, 0x30a848,
                              0x50c060, 0x58d068, 0x50c868, 0x50c868], walker_states(8))
    sprite('/spr_c', 16, 16, [0x906020, 0xc09040], [[(4, 0)], [(4, 1)]], -8, -16)
    sprite('/spr_d', 16, 16, [0xe0c000, 0x40c0e0], [[(4, 0)], [(4, 1)], [(4, 0)], [(4, 1000)]], -8, -16)


# ---------------------------------------------------------------- maps
FLOOR, WALL = -1, 0
Z_NAMES = ['/spr_h0', '/spr_h1', '/spr_e', '/spr_n', '/spr_c', '/spr_d', '/spr_m0', '/spr_m2']
SPR = {n: i for i, n in enumerate(Z_NAMES)}


def grid(cols, rows):
    g = [[FLOOR] * cols for _ in range(rows)]
    for c in range(cols):
        g[0][c] = g[rows - 1][c] = WALL
    for r in range(rows):
        g[r][0] = g[r][cols - 1] = WALL
    return g


def level0_map():
    g = grid(24, 20)
    g[0][13] = FLOOR                    # gate in the north wall (toll door)
    g[6][23] = g[7][23] = FLOOR         # opening in the east wall (door to the cave)
    for r in (15, 16):                  # pond
        for c in (4, 5, 6):
            g[r][c] = WALL
    for c in range(14, 23):             # monster pen: wall along row 13 with a gap at column 18
        if c != 18:
            g[13][c] = WALL
    for r in range(13, 19):
        g[r][14] = WALL
    return g


def level1_map():
    g = grid(16, 14)
    g[6][0] = g[7][0] = FLOOR           # opening in the west wall (door back)
    for r in range(3, 6):               # rock
        for c in (12, 13):
            g[r][c] = WALL
    return g


def map_section(g, music, steps, floor_colour, wall_colour):
    rows, cols = len(g), len(g[0])
    d = s16(cols) + s16(rows) + s16(16) + s16(16) + s16(music) + bytes([steps]) + utf('')
    d += s16(3) + s32(floor_colour) + s32(wall_colour) + s32((floor_colour >> 1) & 0x7f7f7f)
    d += bytes((v & 255) for row in g for v in row)
    pic = []
    for r in range(rows):
        for c in range(cols):
            pic.append(1 if g[r][c] == WALL else (2 if (r + c) % 7 == 0 else 0))
    return d + bytes(pic)


def table(sections):
    head = 2 + 4 * len(sections)
    out, body = s16(len(sections)), b''
    for sec in sections:
        out += s32(head + len(body))
        body += sec
    return out + body


# ---------------------------------------------------------------- objects
def obj(sprite_name, kind, x, y, box=None, params=(), state=0, active=True, layer=1):
    left, top, right, bottom = box if box else (x - 8, y - 16, x + 8, y)
    rec = bytes((kind & 255, state & 255, 8 if active else 0, 0))
    rec += s16(x) + s16(y) + s16(left) + s16(top) + s16(right) + s16(bottom)
    rec += b''.join(s16(p) for p in params)
    return bytes((SPR[sprite_name], layer)) + s16(16 + 2 * len(params)) + rec


def npc_box(x, y):
    return (x - 12, y - 16, x + 12, y + 12)


# ---------------------------------------------------------------- scripts
END, IFEQ, IFGE, SETVAR, ADDVAR, SETFLAG, SETSTATE = 0, 11, 12, 17, 21, 22, 25
texts = []


def T(s):
    if s not in texts:
        texts.append(s)
    return texts.index(s)


class Script:
    def __init__(self):
        self.items = []

    def op(self, cmd, *args):
        self.items.append((cmd, args))
        return self

    def label(self, name):
        self.items.append(name)
        return self

    def bytes(self):
        where, pc = {}, 0
        for it in self.items:
            if isinstance(it, str):
                where[it] = pc
            else:
                pc += 2 + 2 * len(it[1])
        out = b''
        for it in self.items:
            if isinstance(it, str):
                continue
            cmd, args = it
            out += bytes((cmd, len(args))) + b''.join(s16(where[a] if isinstance(a, str) else a) for a in args)
        return out


NO_PORTRAIT = 6   # >= npcSlots.length: dialogue without a portrait
# script variables
V_ANSWER, V_CHEST, V_OFFER, V_HELP, V_GAIN, V_MENU, V_PAY, V_DONATED, V_BATTLE, V_ELDER_DONE, V_GHOST_DONE, V_OPENING = \
    0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12
PLAYER = 0        # object index of the player on both levels
GATE_Y = 16


def scripts():
    k, w = MARK[3], MARK[1]   # keyword marker; the normal colour code that ends the keyword
    s = {}
    # 0: door succeeded (kind-5 doors through Level, kind-6 doors directly): fade, reload, fade in
    s[0] = Script().op(6).op(37).op(7).op(END)
    # 4: chest refused; command 38 copies GameObject.hitCounter (1 locked, 0 already open)
    s[4] = (Script().op(38, V_CHEST).op(IFEQ, V_CHEST, 1, 'locked')
            .op(3, T('宝箱已经空了'), 0, 20).op(END)
            .label('locked').op(3, T('宝箱上了锁'), 0, 15)
            .op(20, V_OFFER, T('学会开锁术就能打开上锁的宝箱，是否学习？')).op(39, V_OFFER).op(END))
    # 5: key 9 while 通灵清怪 is not unlocked
    s[5] = Script().op(20, V_OFFER, T('开启通灵清怪后可用通灵玉清除本地图的怪物，是否开启？')).op(40, V_OFFER).op(END)
    s[6] = Script().op(3, T('银两不足'), 0, 20).op(END)
    s[7] = Script().op(3, T('还不能通过这里'), 0, 20).op(END)
    s[8] = Script().op(3, T('门被封住了'), 0, 20).op(END)
    # 10: village elder: dialogue with a keyword, yes/no, rewards once
    elder = T('村长')
    s[10] = (Script().op(IFGE, V_ELDER_DONE, 1, 'again')
             .op(2, elder, T('老夫是这山村的村长。|近来后山的山洞里闹鬼，|听说只有' + k + KEYWORD + w
                             + '能驱散鬼气。|村里人都不敢靠近那里。'), NO_PORTRAIT, 0)
             .op(13, V_HELP, T('少侠可愿相助？'))
             .op(IFEQ, V_HELP, 1, 'no')
             .op(2, elder, T('好！这些盘缠你先收下，|山洞就在村子东边。'), NO_PORTRAIT, 0)
             .op(54, 0, 600, V_GAIN)
             .op(24, 0, 2)
             .op(15, 4, 50)
             .op(SETVAR, V_ELDER_DONE, 1)
             .op(SETFLAG, 18, 1)
             .op(SETSTATE, 7, 1)
             .op(END)
             .label('no').op(2, elder, T('唉，那老夫再想想办法吧。'), NO_PORTRAIT, 0).op(END)
             .label('again').op(2, elder, T('山洞就在村子东边，|多加小心。'), NO_PORTRAIT, 0).op(END))
    # 11: villager: four-way menu, donation pays money
    villager = T('村民')
    s[11] = (Script().op(2, villager, T('少侠有什么事吗？'), NO_PORTRAIT, 0)
             .op(74, V_MENU, T('打听山洞|捐香火钱|告辞'))
             .op(IFEQ, V_MENU, 0, 'cave')
             .op(IFEQ, V_MENU, 1, 'donate')
             .op(3, T('慢走'), 0, 15).op(END)
             .label('cave').op(2, villager, T('山洞里黑得很，|要带上照明的东西。'), NO_PORTRAIT, 0).op(END)
             .label('donate').op(54, 1, 100, V_PAY)
             .op(IFEQ, V_PAY, 1, 'poor')
             .op(ADDVAR, V_DONATED, 1)
             .op(3, T('多谢施主，捐了一百两'), 5, 20).op(END)
             .label('poor').op(3, T('银两不够'), 0, 20).op(END))
    # 12: the ghost general: scripted battle, branch on the result
    ghost = T('鬼将')
    s[12] = (Script().op(IFGE, V_GHOST_DONE, 1, 'done')
             .op(2, ghost, T('何人擅闯此地！'), NO_PORTRAIT, 1)
             .op(31, 2, V_BATTLE)
             .op(IFEQ, V_BATTLE, 0, 'won')
             .op(2, ghost, T('哼，不自量力。'), NO_PORTRAIT, 1).op(48).op(END)
             .label('won').op(SETVAR, V_GHOST_DONE, 1).op(SETFLAG, 19, 1).op(SETSTATE, 7, 5)
             .op(3, T('鬼将被击退了'), 5, 30).op(END)
             .label('done').op(3, T('这里已经没有动静了'), 0, 20).op(END))
    # 13: storyteller: letterbox cut-scene with scrolling text and a picture (any key skips)
    s[13] = (Script().op(84, 4, 1, 1, 4, T('很久以前，|山中来了一位鬼将，|从此村子不得安宁……'), 1, T('us_dh1'))
             .op(3, T('说书人讲完了故事'), 5, 20).op(END))
    # 14: hermit in the cave; the story auto-saves here (command 70, record 5)
    s[14] = (Script().op(2, T('隐士'), T('洞里阴气太重，|早些回去吧。'), NO_PORTRAIT, 0)
             .op(SETFLAG, 18, 1).op(34, 1).op(IFGE, V_GHOST_DONE, 1, 'end').op(SETSTATE, 7, 4).label('end').op(70).op(END))
    # 15: toll gate refused: caption, the player steps back south of the gate
    s[15] = (Script().op(3, T('过路费千两，银两不够'), 0, 25)
             .op(4, PLAYER, 216, GATE_Y + 48, 0, 8, 0, 0).op(30).op(END))
    # 16: opening of a new game (trigger at the player start): chapter one of 剧情简介 opens
    s[16] = Script().op(SETVAR, V_OPENING, 1).op(SETFLAG, 17, 1).op(SETSTATE, 7, 0).op(END)
    # 17: old scholar in the cave: the end roll, then the closing text scrolls and the game returns to the title
    s[17] = (Script().op(2, T('老学究'), T('老夫把这段往事写成了书，|你且看看。'), NO_PORTRAIT, 0)
             .op(33, 1, 0, T('鬼影迷踪|策划 示例工作室|程序 示例工作室|美术 示例工作室|感谢游玩'))
             .op(65, T('山村重归安宁，|林风与苏月的故事|还将继续……|全剧终'), 3).op(END))
    # 18: the cursed well: game over
    s[18] = Script().op(19, T('井中鬼气冲天，|林风被吞噬了……|游戏结束')).op(END)
    # 24: village shrine: the story gate bought by SMS "07" (command 72); 71 reads what record 4 kept
    V_STORY = 20
    s[24] = (Script().op(71, V_STORY).op(IFGE, V_STORY, 1, 'open')
             .op(20, V_OFFER, T('供奉土地公即可开启后续剧情，是否供奉？')).op(IFEQ, V_OFFER, 1, 'no')
             .op(72, V_STORY, 1).op(IFGE, V_STORY, 1, 'open')
             .op(3, T('供奉未成'), 0, 20).op(END)
             .label('open').op(3, T('后续剧情已开启'), 5, 20).label('no').op(END))
    out = []
    for i in range(max(s) + 1):
        out.append(s[i].bytes() if i in s else b'')
    return out


def main():
    read_gameutil()
    os.makedirs(OUT, exist_ok=True)
    sprites()
    write('/z', s16(len(Z_NAMES)) + b''.join(utf(n) for n in Z_NAMES))
    write('/m', table([map_section(level0_map(), 0, 0, 0x4a7a3a, 0x6a5a4a),         # village: no step battles
                       map_section(level1_map(), 0, 1, 0x3a3a48, 0x202028)]))
    lv0 = [
        obj('/spr_h0', 1, 96, 112),                                        # 0 player (hero 0)
        obj('/spr_h1', 2, 96, 112, active=False),                          # 1 hero 1, follows
        obj('/spr_e', 7, 0, 0, (0, 0, 0, 0), active=False, layer=2),      # 2 emote
        obj('/spr_n', 19, 160, 80, npc_box(160, 80), [10]),                # 3 elder
        obj('/spr_n', 19, 208, 144, npc_box(208, 144), [11]),              # 4 villager
        obj('/spr_n', 19, 272, 80, npc_box(272, 80), [1, 0]),              # 5 shop: items, list 0
        obj('/spr_n', 20, 48, 80, npc_box(48, 80), [13]),                  # 6 storyteller
        obj('/spr_m2', 21, 48, 256, npc_box(48, 256), [12]),               # 7 ghost general
        obj('/spr_c', 17, 112, 208, (102, 196, 122, 216), [1, 0, 0, 0]),   # 8 chest: item 0
        obj('/spr_c', 17, 144, 208, (134, 196, 154, 216), [0, 1, 0, 1]),   # 9 locked chest: equipment 0
        obj('/spr_d', 13, 176, 256, (166, 244, 186, 264), state=1, layer=0),  # 10 save point
        obj('/spr_d', 5, 376, 112, (368, 96, 384, 128), [1, 0, 3, 0], layer=0),  # 11 door to the cave
        obj('/spr_d', 5, 216, GATE_Y, (208, 0, 224, 24), [1, 1, 1, 0, 1000, 15], layer=0),  # 12 toll gate
        obj('/spr_m0', 0, 304, 256, (296, 244, 312, 256), [1]),           # 13 wandering monster
        obj('/spr_d', 6, 96, 112, (88, 96, 104, 116), [16, V_OPENING, 0], state=3, layer=0),  # 14 opening trigger
        obj('/spr_n', 19, 320, 176, npc_box(320, 176), [24]),              # village shrine (story gate)
    ]
    lv1 = [
        obj('/spr_h0', 1, 48, 112),                                        # 0 player
        obj('/spr_h1', 2, 48, 112, active=False),                          # 1 hero 1
        obj('/spr_e', 7, 0, 0, (0, 0, 0, 0), active=False, layer=2),      # 2 emote
        obj('/spr_d', 5, 8, 112, (0, 96, 16, 128), [0, 2, 2, 0], layer=0),  # 3 door back to the village
        obj('/spr_n', 19, 160, 80, npc_box(160, 80), [14]),                # 4 hermit
        obj('/spr_n', 19, 64, 48, npc_box(64, 48), [17]),                  # 5 old scholar: end roll
        obj('/spr_c', 20, 208, 176, npc_box(208, 176), [18]),              # 6 cursed well: game over
        obj('/spr_d', 6, 96, 200, (88, 188, 104, 208), [0, 0, 0, 0, V_ELDER_DONE, 1], layer=0),  # 7 gate home
    ]
    spawns0 = [(96, 112), (216, 64), (344, 112)]
    spawns1 = [(48, 112), (128, 192)]

    def scene(spawns, objs):
        return (s16(len(spawns)) + b''.join(s16(x) + s16(y) for x, y in spawns)
                + s16(len(objs)) + b''.join(objs))
    write('/s', table([scene(spawns0, lv0), scene(spawns1, lv1)]))
    code = scripts()
    write('/a', s16(len(texts)) + b''.join(utf(t) for t in texts)
          + s16(len(code)) + b''.join(s16(len(c)) + c for c in code))
    print('markChars', MARK, 'keyword', KEYWORD, 'texts', len(texts), 'scripts', len(code))


if __name__ == '__main__':
    main()
