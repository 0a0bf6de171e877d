#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources (the JAR root).

Standard library only and deterministic: run `python3 tools/make_resources.py`.
All binary files are big-endian, as DataInputStream reads them. Art is placeholder:
plain single-colour PNGs sized for the code that draws them (tile sheets are a row
of plain-colour 16x16 tiles).
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
P = struct.pack
FFFF = 0xFFFF


def png(w, h, colours):
    """PNG of w x h made of len(colours) equal vertical bands (one band = plain colour)."""
    band = w // len(colours)
    row = b''.join(bytes(colours[min(x // band, len(colours) - 1)]) for x in range(w))
    raw = (b'\0' + row) * h

    def chunk(t, d):
        return P('>I', len(d)) + t + d + P('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', P('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgb(n):
    return ((n >> 16) & 255, (n >> 8) & 255, n & 255)


def container(entries):
    """Indexed container (openEntryStream): u16 N, N x {u32 end, u16 alias}, data.
    An entry is bytes (own data, alias FFFF) or an int k (alias of entry k, no own data)."""
    index, data = b'', b''
    for e in entries:
        if isinstance(e, int):
            index += P('>IH', len(data), e)
        else:
            data += e
            index += P('>IH', len(data), FFFF)
    return P('>H', len(entries)) + index + data


def utf(s):
    b = s.encode('utf-8')  # no NUL or non-BMP chars, so equal to Java's modified UTF-8
    return P('>H', len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- UI images (ImagePaths)
# name -> (w, h, colour); sizes follow the drawFrame/drawDigits calls that use them
UI = [
    ('addLine', 66, 5, 0x8B5A2B), ('anyone', 84, 43, 0x4682B4), ('back', 60, 26, 0xB22222),
    ('biaotilan', 96, 40, 0x8B4513), ('choice', 20, 20, 0xFFD700), ('coverBg', 240, 320, 0x2F4F4F),
    ('cp', 16, 16, 0x808080), ('datou', 117, 48, 0xDEB887), ('DialogNameBg', 240, 79, 0x3B2F2F),
    ('directionPoint', 9, 12, 0xFFA500), ('ditu', 240, 320, 0x556B2F), ('fightBg01', 240, 200, 0x6B8E23),
    ('fightBg02', 240, 200, 0x2E8B57), ('fightBg03', 240, 200, 0x483D8B), ('fightBlood', 102, 6, 0xDC143C),
    ('fightOver', 180, 120, 0x5C4033), ('fightUIname', 156, 13, 0xCD853F), ('fightUIrect', 25, 27, 0xDAA520),
    ('goods', 64, 64, 0x9ACD32), ('goodsTitle', 80, 20, 0xA0522D), None, ('hl', 100, 30, 0x1E90FF),
    ('hwq', 100, 30, 0xFF6347), ('icon', 16, 16, 0x008080), ('jiantou', 17, 22, 0xFFFF00),
    ('jiantouX', 12, 15, 0xFF4500), ('life', 19, 22, 0xFF69B4), ('load1', 40, 40, 0x708090),
    ('load2', 50, 50, 0x778899), ('load3', 52, 52, 0x87CEEB), ('load4', 48, 52, 0x4169E1),
    ('loading', 100, 20, 0x696969), ('loadingRect', 100, 10, 0xA9A9A9), ('loadWord', 64, 16, 0xF5DEB3),
    ('lvIcon', 20, 10, 0x7FFF00), ('mainmenu', 56, 102, 0xD2691E), ('miss', 40, 12, 0xC0C0C0),
    ('mobile', 120, 60, 0x00CED1), ('nameB', 147, 20, 0xBC8F8F), ('nameB2', 49, 20, 0xBC8F8F),
    ('nameRect', 82, 27, 0x8FBC8F), ('nameX', 108, 11, 0xE9967A), ('otherBg', 240, 320, 0x191970),
    ('overImg', 66, 20, 0xFF8C00), ('shuxing', 84, 11, 0x20B2AA), ('shuzi1', 70, 8, 0xFFFFFF),
    ('shuzi2', 98, 10, 0xFFFACD), ('shuzi3', 84, 9, 0xE0FFFF), ('sign', 60, 20, 0x32CD32),
    ('sp', 120, 60, 0x9370DB), ('storyCallBg', 240, 42, 0x4B3621), ('sure', 60, 26, 0x228B22),
    ('systemMenu', 56, 68, 0xD2B48C), ('systemMenuRect', 16, 16, 0xFF1493), ('title', 196, 60, 0xB8860B),
    ('titleBg', 214, 116, 0x800000), ('txl', 100, 30, 0x6A5ACD), ('upDown', 14, 6, 0xFFDEAD),
    ('whoBg', 130, 70, 0x6B4226), ('xue', 98, 10, 0xFF0000), ('xue2', 98, 10, 0x00FF00),
    ('xue3', 98, 10, 0x00BFFF), ('yin', 16, 16, 0x404040), ('yun', 86, 40, 0xF0F8FF),
    ('zhuangbeiBg', 72, 18, 0xCD5C5C),
]

HELP = ('【操作】^2/4/6/8键：行走、选择^5键：对话、确定^左软键：打开菜单^右软键：暂停、返回'
        '^#键：查看任务^0键：开关遇敌^*键/#键：翻页',
        '【关于】^江湖小品（演示数据）^资源由 tools/make_resources.py 生成，^图像均为纯色占位图。')

# ---------------------------------------------------------------- /ai.bin images
# id: (w, h, colour)  -- ids are positions in /ai.bin (loadImagesSorted walks it in order)
AI = [(16, 24, 0x1E3CFF), (16, 24, 0x2E8B57), (16, 24, 0xDAA520), (16, 24, 0x708090),
      (16, 16, 0x00FFFF), (16, 24, 0x8A2BE2), (16, 24, 0xF5F5DC), (16, 16, 0x8B0000),
      (170, 200, 0xC8A878), (240, 70, 0x3C2A1E), (40, 48, 0x2E8B57), (40, 48, 0x8A2BE2),
      (24, 32, 0x1E3CFF), (24, 32, 0x3CB371), (24, 32, 0xEE82EE), (32, 32, 0x8B4513),
      (32, 32, 0x696969), (32, 32, 0xFFFF66), (32, 32, 0xFFD700), (16, 16, 0x00BFFF),
      (16, 16, 0xFF7F50)]


# ---------------------------------------------------------------- /a.bin animations
def anim(version, imgs, frames, parts, states):
    """AnimationData body. frames: [slot,x,y,w,h]; parts: (offsetsB or None, [(xform,frame,dx,dy)]);
    states: ([(part, ticks)], (vx, vy) or None). Field types: frames u16, offsets s8, parts s16,
    keys s8, info s8."""
    b = P('>iBHBHBBHBB', version, 1, len(frames), 0, len(parts), 1, 0, len(states), 0, len(imgs))
    b += b''.join(P('>H', i) for i in imgs) + b''.join(P('>5H', *f) for f in frames)
    for off, ents in parts:
        b += (P('>b4b', 1, *off) if off else P('>b', 0)) + P('>H', len(ents))
        b += b''.join(P('>B3h', *e) for e in ents)
    for keys, vel in states:
        b += P('>h', len(keys)) + b''.join(P('>bb', *k) for k in keys)
        b += P('>b4b', 0x31, vel[0], vel[1], 0, 0) if vel else P('>b', 0)
    return P('>H', len(b)) + b


def sprite(img, n_states, keys, version=0, off=None, vel=None):
    w, h = AI[img][:2]
    return anim(version, [img], [[0, 0, 0, w, h]], [(off, [(0, 0, -w // 2, -h)])],
                [(keys, vel[s] if vel else None) for s in range(n_states)])


BLANK = anim(1, [], [], [(None, [])], [([(0, 10)], None)])
WALK = lambda v: [(0, 0)] * 4 + [(0, -v), (0, v), (-v, 0), (v, 0)]
NPC_IMGS = [1, 2, 3, 4, 5, 6]  # anim 3 state k = look of NPC k (elder, shop, smith, crystal, teller, hermit)
A = {
    0: sprite(19, 1, [(0, 3), (0, 3)]),                                      # kind 0: timeline bird
    1: BLANK,                                                                # kind 1: script runner
    2: anim(1, [], [], [(None, [])], [([(0, 10)], None)] * 4),               # kind 2: trigger, states 0-3
    3: anim(0, NPC_IMGS, [[k, 0, 0, AI[i][0], AI[i][1]] for k, i in enumerate(NPC_IMGS)],
            [((-8, -6, 8, 0), [(0, k, -AI[i][0] // 2, -AI[i][1])]) for k, i in enumerate(NPC_IMGS)],
            [([(k, 10)], None) for k in range(len(NPC_IMGS))]),              # kind 3: NPCs
    4: sprite(0, 8, [(0, 10)], 2, (-6, -4, 6, 0), WALK(4)),                  # kind 4: player
    5: sprite(20, 1, [(0, 10)]),                                             # kind 5: prop
    42: anim(0, [8, 9], [[0, 0, 0, 170, 200], [1, 0, 0, 240, 48], [1, 0, 0, 240, 70]],
             [(None, [(0, 0, -85, -100)])] * 8 + [(None, [(0, 1, -120, -24)]), (None, []),
                                                  (None, [(0, 2, -120, -35)])],
             [([(0, 10)], None)]),                                            # UI panel, sub-parts 0-10
    43: anim(0, [7], [[0, 0, 0, 16, 16]], [((-6, -4, 6, 0), [(0, 0, -8, -16)])],
             [([(0, 6)] if s < 4 else [(0, 4), (0, 4)], WALK(2)[s]) for s in range(8)]),  # monster
    44: anim(0, [10], [[0, 0, 0, 40, 48]], [(None, [(0, 0, -20, -48)]), (None, [(1, 0, -20, -48)])],
             [([(0, 10)], None)]),                                            # portrait 1 (elder)
    45: anim(0, [11], [[0, 0, 0, 40, 48]], [(None, [(0, 0, -20, -48)]), (None, [(1, 0, -20, -48)])],
             [([(0, 10)], None)]),                                            # portrait 2 (storyteller)
    58: sprite(17, 2, [(0, 2)] * 3),                                         # skill effect, states = effectState
    100: sprite(18, 1, [(0, 2)] * 3),                                        # 乾坤一掷 effect
}
for i, img in ((53, 12), (54, 13), (55, 14), (56, 15), (57, 16)):            # party 53-55, enemies 56-57
    A[i] = sprite(img, 9, [(0, 3), (0, 3)])

# ---------------------------------------------------------------- strings (/s.bin)
S = ['', '村长', '后山一带不太平。这些盘缠你先拿着，信物也请代为保管。',
     '信物带回来了？好，这把青锋剑就送给你。再去林中拜访隐士吧。', '路上小心，有空常回来看看。',
     '清水村', '掌柜', '客官，要买些药吗？', '铁匠', '上好的兵器护具，随便看看。', '草丛里窜出了山贼！',
     '第二章　林中小径^^按5键继续', '说书人', '那只青鸟是隐士的信使，跟着它就能找到隐士。∧林中有野狼出没∨，千万小心。',
     '青鸟飞走了，树下留下一盏灯笼。', '阿青加入了队伍', '隐士', '年轻人，江湖路远，就此别过。', '林中传来一声狼嚎……']
s = {t: i for i, t in enumerate(S)}


# ---------------------------------------------------------------- levels (/c.bin, /p0.bin)
def ent(kind, st, flags, x, y, box, targets):
    body = P('>bbIBbHHhhhh', kind, st, flags, 0, 2 * len(targets), x, y, *box)
    body += b''.join(P('>H', t & FFFF) for t in targets)
    return P('>H', len(body) - 4) + body  # length field = record size - 6


def block(owner, ops):
    """Script block; ('label',) marks a place, '@label' in args is a jump (stored as target - 1)."""
    labels, ents, i = {}, [], 0
    for op in ops:
        if isinstance(op[0], str):
            labels[op[0]] = i
        else:
            ents.append(op)
            i += 1
    b = P('>hh', owner, len(ents))
    for op in ents:
        args = [labels[a[1:]] - 1 if isinstance(a, str) else a for a in op[1:]]
        b += P('>bb', op[0], len(args)) + b''.join(P('>h', a) for a in args)
    return b


def scene(preload, ents, layers, blocks):
    return (P('>bH', 0, len(preload)) + b''.join(P('>H', k) for k in preload)
            + P('>H', len(ents)) + b''.join(ents) + layers + P('>b', len(blocks)) + b''.join(blocks))


def tmap(cols, rows, walls, deco, over):
    """Layers 0-2 (s16 cells = tile+1) and collision layer 3 (bytes); border is wall."""
    def lay(cell, fmt):
        b = P('>bhhbb', 0, cols, rows, 16, 16)
        for r in range(rows):
            b += b''.join(P(fmt, cell(c, r)) for c in range(cols))
        return b
    wall = lambda c, r: c in (0, cols - 1) or r in (0, rows - 1) or (c, r) in walls
    return (P('>B', 4) + lay(lambda c, r: 1, '>h')
            + lay(lambda c, r: 2 if wall(c, r) else deco.get((c, r), 0), '>h')
            + lay(lambda c, r: over.get((c, r), 0), '>h') + lay(lambda c, r: 1 if wall(c, r) else 0, '>b'))


BOX = (-16, -16, 16, 16)
Z = (0, 0, 0, 0)
R = lambda nxt=-1: ent(1, 0, 8, 0, 0, Z, [nxt])  # script runner, asleep
END = [(7,), (7,)]                               # the last entry of a block never runs

# Level 0: 清水村 (20 x 24 tiles). Entity index = position in this list.
L0 = [ent(4, 1, 0, 160, 216, (-6, -4, 6, 0), []),             # 0 player
      ent(2, 2, 0, 0, 0, Z, [-1, 2]), R(),                       # 1 auto trigger -> 2
      ent(3, 0, 32, 160, 120, BOX, [4]), R(),                    # 3 elder -> 4
      ent(3, 1, 32, 80, 120, BOX, [6]), R(),                     # 5 shopkeeper -> 6
      ent(3, 2, 32, 240, 120, BOX, [8]), R(),                    # 7 smith -> 8
      ent(3, 3, 32, 80, 250, BOX, [10]), R(),                    # 9 save crystal -> 10
      ent(2, 1, 32, 264, 300, (-24, -24, 24, 24), [-1, 12]), R(),  # 11 battle zone (press 5) -> 12
      ent(2, 0, 0, 160, 352, (-24, -8, 24, 8), [-1, 14]), R(),   # 13 door to level 1 -> 14
      ent(5, 0, 0, 120, 200, Z, [])]                             # 15 lantern prop
B0 = [block(2, [(11, 0), (21, 1, 0), (23, 1, 3), (1, 12, 4, 0, 0, '@end'), (25, 160, 200),
                (9, 0, s['清水村'], 0, 1, 0), (0, 12, 0, 0, 1, 0), ('end',)] + END),
      block(4, [(1, 10, 4, 0, 0, '@talk2'), (9, 1, 2, 1, 0, 0), (14, 0, 1, 10),
                (16, 5), (16, 5), (16, 5), (16, 2), (16, 10), (0, 10, 0, 0, 1, 0), (2, '@bye'),
                ('talk2',), (1, 10, 4, 0, 1, '@bye'), (9, 1, 3, 1, 0, 1), (17, 10), (15, 0), (16, 0),
                (14, 1, 0, 4), (0, 10, 0, 0, 2, 0),
                ('bye',), (9, 1, 4, 1, 0, 0)] + END),
      block(6, [(9, s['掌柜'], 7, 0, 0, 0), (18, 1, 0, 99)] + END),
      block(8, [(9, s['铁匠'], 9, 0, 0, 0), (18, 0, 0, 99)] + END),
      block(10, [(28,)] + END),
      block(12, [(9, 0, 10, 0, 1, 0), (22, 0, 1, 1, 3)] + END),
      block(14, [(20, 1, 40, 168)] + END)]
HOUSE = {(c, r) for c in range(2, 18) for r in range(2, 5)}
GRASS = {(c, r): 3 for c in range(15, 18) for r in range(17, 20)}
GRASS.update({(9, 22): 4, (10, 22): 4})
MAP0 = tmap(20, 24, HOUSE, GRASS, {(c, 5): 4 for c in range(2, 18, 3)})

# Level 1: 林中小径 (30 x 21 tiles). In play the protection check stops a kind 0 or 43 object as it
# wakes (it throws), and a script runner retries its next object every frame: so the storyteller
# starts the bird itself and then sleeps (a press on him would start the bird again), and the wolf
# sleeps until the wolf den (press 5, off the path) wakes it.
L1 = [ent(4, 3, 0, 40, 168, (-6, -4, 6, 0), []),              # 0 player
      ent(2, 2, 0, 0, 0, Z, [-1, 2]), R(),                       # 1 auto trigger -> 2
      ent(3, 4, 32, 120, 100, BOX, [5]), R(6),                   # 3 storyteller -> bird 5; 4 -> 6
      ent(0, 0, 8, 200, 60, Z, [4]), R(),                        # 5 bird (timeline) -> 4
      ent(3, 5, 32, 420, 168, BOX, [8]), R(),                    # 7 hermit -> 8
      ent(43, 1, 8, 400, 280, (-8, -8, 8, 8), [10]), R(),        # 9 wolf (asleep) -> 10
      ent(2, 0, 0, 24, 168, (-8, -16, 8, 16), [-1, 12]), R(),    # 11 door back -> 12
      ent(5, 0, 16, 300, 100, Z, []),                            # 13 lantern (hidden)
      ent(2, 1, 32, 400, 280, (-24, -24, 24, 24), [-1, 15]), R()]  # 14 wolf den (press 5) -> 15
TL1 = P('>bhbhb', 1, 30, 1, 5, 2) + P('>hhBhhB', 0, 0, 0, 200, 60, 0) + P('>hhBhhB', 29, 0, 0, 440, 40, 2)
B1 = [block(2, [(11, 0), (21, 2, 0), (1, 11, 4, 0, 0, '@end'), (0, 11, 0, 0, 1, 0),
                (9, 0, 11, 0, 2, 0), (10, 7), (12, 7, 0), (13, 1, 8), (13, 0, 4), (12, 0, 0),
                (26, 1, 0), (27, 1, 2), (9, 0, s['阿青加入了队伍'], 0, 1, 0), ('end',)] + END),
      block(4, [(24, 3, 1, 1), (0, 30, 1, 0, 1, 0), (9, 12, 13, 2, 0, 0)] + END),
      block(6, [(9, 0, 14, 0, 1, 0), (24, 13, 0, 1)] + END),
      block(8, [(9, s['隐士'], 17, 0, 0, 0), (15, 1), (29,)] + END),
      block(10, [(23, 1, 3), (22, 1, 0, 0)] + END),
      block(12, [(20, 0, 160, 320)] + END),
      block(15, [(9, 0, 18, 0, 1, 0), (24, 9, 0, 1)] + END)]
TREES = {(c, r) for c in (14, 15) for r in (5, 6)} | {(c, r) for c in (22, 23) for r in (13, 14)}
MAP1 = tmap(30, 21, TREES, {}, {(c, r - 1): 3 for c, r in TREES if r in (5, 13)})

# ---------------------------------------------------------------- tables
GOODS = {  # id: name, desc, price, reqLv, hp, en, atk, def, evade, crit, type, targetAll, usable
    0: ('青锋剑', '村长所赠的长剑，攻击+20', 300, 1, 0, 0, 20, 0, 0, 0, 0, 0, 0),
    1: ('柳叶刀', '轻巧的短刀，攻击+15', 200, 1, 0, 0, 15, 0, 0, 0, 1, 0, 0),
    2: ('金疮药', '恢复生命200', 50, 1, 200, 0, 0, 0, 0, 0, 6, 0, 0),
    3: ('回神丹', '恢复灵力100', 80, 1, 0, 100, 0, 0, 0, 0, 6, 0, 0),
    4: ('还魂丹', '使倒下的同伴复活', 200, 1, 300, 0, 0, 0, 0, 0, 7, 0, 0),
    5: ('元宝', '沉甸甸的金元宝，可卖得好价钱', 32767, 99, 0, 0, 0, 0, 0, 0, 8, 0, 1),
    6: ('布甲', '防御+10', 150, 1, 0, 0, 0, 10, 0, 0, 3, 0, 0),
    7: ('铁盔', '防御+5', 100, 1, 0, 0, 0, 5, 0, 0, 4, 0, 0),
    8: ('护身符', '闪避+5，会心+3', 120, 1, 0, 0, 0, 0, 5, 3, 5, 0, 0),
    9: ('草药', '恢复生命50', 10, 0, 50, 0, 0, 0, 0, 0, 6, 0, 0),
    10: ('信物', '村长托付的玉佩', 0, 99, 0, 0, 0, 0, 0, 0, 10, 0, 1),
    11: ('百草丹', '全体恢复生命150', 150, 2, 150, 0, 0, 0, 0, 0, 6, 1, 0),
    90: ('止血草', '恢复生命30', 5, 0, 30, 0, 0, 0, 0, 0, 6, 0, 1),
    91: ('清心草', '恢复灵力30', 5, 0, 0, 30, 0, 0, 0, 0, 6, 0, 1)}
FILLER = ('杂物', '', 0, 99, 0, 0, 0, 0, 0, 0, 9, 0, 1)  # type 9 is never dropped
SKILLS = [  # name, desc, level, effectSprite, effectState, attack, heal, mp, slotB
    ('无', '', 99, 58, 0, 0, 0, 0, 0), ('剑气', '剑气伤敌', 1, 58, 0, 30, 0, 5, 0),
    ('回春术', '恢复同伴生命', 2, 58, 1, -1, 30, 5, 1), ('飞刀', '山贼的暗器', 1, 58, 0, 20, 0, 0, 0)]
JOBS = [('林风', 53, 1, 1, [1, 2]), ('阿青', 54, 1, 1, [1]), ('白芷', 55, 1, 1, [2, 1]),
        ('山贼', 56, 1, 3, [3]), ('野狼', 57, 1, 3, [3])]  # rows 0-2 party, 3+ enemy groups
TASKS = [('信物', '村长托你保管信物，^带着信物回去见村长。'), ('拜访隐士', '村长让你去林中小径^拜访隐士。')]


def table(rows):
    return P('>BH', 0, len(rows)) + b''.join(rows)


def goods_row(g):
    n, d, price, req, hp, en, atk, df, ev, cr, typ, alltgt, usable = g
    return utf(n) + utf(d) + P('>hbhhhhbbbbbbbbbbhbhbhbbb', price, req, hp, en, atk, df, 0, 0, 0, ev, cr,
                                typ, 0, 0, alltgt, usable, 0, 0, 0, 0, 0, 0, 0, 0)


def skill_row(k):
    n, d, lv, q, r, atk, heal, mp, slot_b = k
    return utf(n) + utf(d) + P('>bbbhhbbbhhhbbbbbb', lv, q, r, atk, heal, 0, 0, 0, heal, mp, mp,
                                0, 0, slot_b, 0, 0, 0)


# ---------------------------------------------------------------- music (/sd.bin)
def midi(notes, program, tempo=500000):
    """Format-0 MIDI, 96 ticks per quarter; notes = [(pitch, ticks)]."""
    def vlq(n):
        b = [n & 127]
        while n > 127:
            n >>= 7
            b.insert(0, (n & 127) | 128)
        return bytes(b)
    trk = b'\0\xff\x51\x03' + P('>I', tempo)[1:] + bytes([0, 0xC0, program])
    for pitch, dur in notes:
        trk += bytes([0, 0x90, pitch, 96]) + vlq(dur) + bytes([0x80, pitch, 64])
    trk += b'\0\xff\x2f\0'
    return b'MThd' + P('>IHHH', 6, 0, 1, 96) + b'MTrk' + P('>I', len(trk)) + trk


TUNES = [midi([(p, 96) for p in (67, 69, 72, 74, 76, 74, 72, 69, 67, 64, 67, 69, 72, 69, 67, 62)], 0),
         midi([(p, 72) for p in (60, 62, 64, 67, 64, 62, 60, 57, 60, 62, 64, 62)], 73),
         midi([(p, 120) for p in (57, 60, 64, 62, 60, 59, 57, 52, 57, 59, 60, 57)], 48, 600000)]


def main():
    os.makedirs(OUT, exist_ok=True)
    for i, e in enumerate(UI):
        if e is None:
            write('help.txt', b'\xfe\xff' + '\r\n'.join(HELP + ('',)).encode('utf-16-be'))
        else:
            write(e[0] + '.png', png(e[1], e[2], [rgb(e[3])]))
    tiles = [0x7CAE5A, 0x5A4632, 0x3F8F3F, 0x9C7B52]  # ground, wall, grass/tree, door/roof
    write('cunzhen.png', png(64, 16, [rgb(c) for c in tiles]))
    write('shinei.png', png(64, 16, [rgb(c) for c in (0x6E8B3D, 0x4A3A2A, 0x1F5F2F, 0x8B6B4B)]))
    write('ai.bin', container([P('>H', len(p)) + p for p in (png(w, h, [rgb(c)]) for w, h, c in AI)]))
    write('a.bin', container([A.get(i, 1) for i in range(101)]))
    write('c.bin', container([scene([1, 2, 3, 4, 5], L0, P('>b', 0), B0),
                              scene([0, 1, 2, 3, 4, 5, 43], L1, TL1, B1)]))
    write('p0.bin', container([MAP0, MAP1]))
    write('s.bin', P('>H', len(S)) + b''.join(utf(t) for t in S))
    write('goods.bin', table([goods_row(GOODS.get(i, FILLER)) for i in range(92)]))
    write('task.bin', table([utf(t) + utf(d) + utf('') + P('>b', 0) for t, d in TASKS]))
    write('Skill.bin', table([skill_row(k) for k in SKILLS]))
    write('NpcSkill.bin', table([utf(n) + P('>hbb', v, lo, hi) + P('>5b', *(ids + [0] * 5)[:5])
                                 for n, v, lo, hi, ids in JOBS]))
    write('sd.bin', container(TUNES))


if __name__ == '__main__':
    main()
