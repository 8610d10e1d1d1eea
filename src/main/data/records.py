#!/usr/bin/env python3
"""Writes the hero, item, equipment, skill, monster and party tables:
/md1 /it /ad /sd /md /md2 /ot (no extension) into src/main/resources.

Layouts (big-endian) match the readers:
  Creature.readFromStream, TileInfo.readFromStream, Equipment.readFromStream, Item.readFrom,
  AnimationData.readFromReader, Game.readFromStream; /md2 = GameCanvas.readIntArray (s32 N, N x u16).
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def s8(v):
    return struct.pack('>b', v)


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def u16(v):
    return struct.pack('>H', v)


def boolean(v):
    return b'\x01' if v else b'\x00'


def utf(text):
    # DataInputStream.readUTF; BMP text without NUL is identical in modified UTF-8
    data = text.encode('utf-8')
    return u16(len(data)) + data


def lstr(text):
    # AnimationData strings: u16 byte length + UTF-8 bytes
    return utf(text)


# ---------------------------------------------------------------- heroes /md1
HEROES = [
    dict(name='林风', desc='山村少年，剑法初成', id=0, typeId=0, category=0,
         sprite='/spr_h0', frame=0, w=16, h=40, level=1, baseLevel=1, exp=0,
         stats=[10, 16, 6, 500, 800, 120], growth=[2, 3, 2, 20, 20, 18],
         inner=40, innerGrowth=6, maxMp=100, baseRate=100, speed=10, quote=20,
         skillType=0, text='看剑！', aggro=60,
         equip=[0, -1, -1, -1], skills=[0, 10]),
    dict(name='苏月', desc='精通医术的少女', id=1, typeId=1, category=1,
         sprite='/spr_h1', frame=0, w=16, h=40, level=1, baseLevel=1, exp=0,
         stats=[7, 11, 4, 1000, 500, 90], growth=[1, 2, 1, 30, 10, 12],
         inner=60, innerGrowth=10, maxMp=100, baseRate=100, speed=12, quote=20,
         skillType=1, text='好痛……', aggro=40,
         equip=[-1, -1, -1, -1], skills=[5, 11]),
]


def hero(h):
    b = utf(h['name']) + utf(h['desc'])
    b += s16(h['id']) + s16(h['typeId']) + s16(h['category'])
    b += utf(h['sprite']) + s16(h['frame']) + s16(h['w']) + s16(h['h'])
    b += s16(h['level']) + s16(h['baseLevel']) + s32(h['exp'])
    b += b''.join(s16(v) for v in h['stats'])
    b += b''.join(s16(v) for v in h['growth'])
    b += s16(h['inner']) + s16(h['innerGrowth'])
    b += s16(h['maxMp']) + s16(h['baseRate']) + s16(h['speed']) + s16(h['quote'])
    b += s8(h['skillType']) + utf(h['text']) + s16(h['aggro'])
    b += s8(len(h['equip'])) + b''.join(s16(v) for v in h['equip'])
    b += s8(len(h['skills'])) + b''.join(s16(v) for v in h['skills'])
    return b


# ---------------------------------------------------------------- items /it
# type 0 medicine, 1 skill book, 2 quest; category = target scope
ITEMS = [
    dict(name='金创药', desc='恢复一名队友80点生命', price=40, type=0, cat=0, count=1,
         fallen=False, fieldOnly=0, turn=True, hidden=False, hp=80, inner=0, revive=0,
         power=0, skill=-1, role=4),
    dict(name='回春散', desc='恢复全体队友60点生命和30点内力', price=120, type=0, cat=2, count=1,
         fallen=False, fieldOnly=0, turn=True, hidden=False, hp=60, inner=30, revive=0,
         power=0, skill=-1, role=4),
    dict(name='剑法秘籍', desc='林风专用，已会破风剑2级者可领悟3级', price=300, type=1, cat=0, count=1,
         fallen=False, fieldOnly=1, turn=True, hidden=False, hp=0, inner=0, revive=0,
         power=0, skill=2, role=0),
    dict(name='遁地符', desc='战斗中使用，可逃离非剧情战斗', price=80, type=0, cat=0, count=1,
         fallen=False, fieldOnly=0, turn=True, hidden=True, hp=0, inner=0, revive=0,
         power=0, skill=-1, role=4),
    dict(name='玉佩', desc='一块温润的玉佩，似乎大有来历', price=0, type=2, cat=0, count=1,
         fallen=False, fieldOnly=1, turn=True, hidden=False, hp=0, inner=0, revive=0,
         power=0, skill=-1, role=4),
]


def item(i, it):
    b = s16(i) + utf(it['name']) + utf(it['desc']) + s16(it['price'])
    b += s8(it['type']) + s8(it['cat']) + s8(it['count']) + boolean(it['fallen'])
    b += s8(it['fieldOnly']) + boolean(it['turn']) + boolean(it['hidden'])
    b += s16(it['hp']) + s16(it['inner']) + s16(it['revive']) + s16(it['power'])
    b += s16(it['skill']) + s8(it['role'])
    return b


# ---------------------------------------------------------------- equipment /ad
# bonuses: min atk, max atk, def, dodge x100, crit x100, max HP; extra = max inner power
EQUIPMENT = [
    dict(name='青锋剑', desc='青锋系列之剑，林风专用', price=400, slot=0, cat=2, role=0, level=1,
         bonus=[6, 9, 0, 0, 300, 0], extra=0),
    dict(name='青锋甲', desc='青锋系列之甲', price=350, slot=1, cat=2, role=4, level=1,
         bonus=[0, 0, 8, 0, 0, 40], extra=0),
    dict(name='青锋靴', desc='青锋系列之靴', price=250, slot=2, cat=2, role=4, level=1,
         bonus=[0, 0, 3, 400, 0, 0], extra=0),
    dict(name='青锋佩', desc='青锋系列之佩，增加内力', price=300, slot=3, cat=2, role=4, level=1,
         bonus=[0, 0, 0, 0, 200, 0], extra=30),
    dict(name='铁刀', desc='山贼用的铁刀，需2级', price=150, slot=0, cat=0, role=4, level=2,
         bonus=[4, 6, 0, 0, 0, 0], extra=0),
]


def equipment(i, e):
    b = s16(i) + utf(e['name']) + utf(e['desc']) + s16(e['price'])
    b += s8(e['slot']) + s8(e['cat']) + s8(e['role']) + s16(e['level'])
    b += b''.join(s16(v) for v in e['bonus']) + s16(e['extra'])
    return b


# ---------------------------------------------------------------- skills /sd
def skill(name, desc, usage, effect, tier=0, category=0, passive=0, costs=(0, 0, 0, 0, 0),
          scope=3, count=1, fallen=False, rng=5, radius=6, duration=0, changes=(0, 0, 0, 0, 0, 0),
          defense=0, aggro=0, attack=0, healing=0, restoring=0, reviving=0):
    b = utf(name) + utf(desc) + utf(usage) + utf(effect)
    b += s8(tier) + s8(category) + s8(passive)
    b += b''.join(s16(v) for v in costs)
    b += s8(scope) + s8(count) + boolean(fallen) + s8(rng) + s8(radius)
    b += s16(duration) + b''.join(s16(v) for v in changes)
    b += s16(defense) + s16(aggro) + s16(attack)
    b += s16(healing) + s16(restoring) + s16(reviving)
    return b


SKILLS = []
for k in range(5):  # 0..4 破风剑, one enemy, inner power
    nxt = '破风剑%d级：伤害%d' % (k + 2, 25 + 10 * (k + 1)) if k < 4 else '已是最高级'
    SKILLS.append(skill('破风剑', '剑气伤敌一人，伤害%d' % (25 + 10 * k),
                        '升级或剑法秘籍', nxt, costs=(0, 0, 8 + 4 * k, 0, 0), scope=3,
                        rng=5, radius=6, changes=(0, 0, 0, 0, 0, -(25 + 10 * k))))
for k in range(5):  # 5..9 回春术, one ally, inner power
    nxt = '回春术%d级：恢复%d生命' % (k + 2, 40 + 20 * (k + 1)) if k < 4 else '已是最高级'
    SKILLS.append(skill('回春术', '恢复一名队友%d生命' % (40 + 20 * k),
                        '升级领悟', nxt, costs=(0, 0, 10 + 4 * k, 0, 0), scope=0,
                        rng=5, radius=0, healing=40 + 20 * k))
# 10 天雷破: special, all enemies, rage 150 (> the 100 cap)
SKILLS.append(skill('天雷破', '引天雷攻击全体敌人，需怒气150', '怒气上限提为300后可用', '无',
                    tier=1, category=1, costs=(0, 0, 0, 0, 150), scope=5, rng=5, radius=7,
                    changes=(0, 0, 0, 0, 0, -40)))
# 11 护体术: buff, one ally, inner power: defence +20 for 2 rounds
SKILLS.append(skill('护体术', '一名队友防御提升20，持续2回合', '苏月自幼习得', '无',
                    costs=(0, 0, 8, 0, 0), scope=0, rng=5, radius=0, duration=2, defense=20))

# ---------------------------------------------------------------- monsters /md
MONSTERS = [
    dict(name='山贼', desc='拦路抢劫的山贼', sprite='/spr_m0', frame=0, w=32, h=40, level=1,
         stats=[6, 9, 3, 300, 500, 50], speed=8, quote=20, skillType=0, text='留下买路钱！',
         exp=3, money=30, item=0, itemChance=30, equip=4, equipChance=50,
         useChance=0, skills=[]),
    dict(name='野狼', desc='山中饿狼', sprite='/spr_m1', frame=0, w=32, h=40, level=1,
         stats=[7, 10, 2, 800, 800, 40], speed=12, quote=10, skillType=1, text='嗷呜——',
         exp=4, money=10, item=0, itemChance=20, equip=-1, equipChance=0,
         useChance=25, skills=[(0, 100)]),
    dict(name='鬼将', desc='山洞深处的鬼将', sprite='/spr_m2', frame=0, w=40, h=48, level=5,
         stats=[14, 20, 8, 300, 1000, 180], speed=10, quote=30, skillType=0, text='凡人，受死吧！',
         exp=20, money=300, item=1, itemChance=100, equip=-1, equipChance=0,
         useChance=35, skills=[(1, 60), (10, 40)]),
]


def monster(i, m):
    b = lstr(m['name']) + lstr(m['desc']) + lstr(m['sprite'])
    b += s16(i) + s16(m['frame']) + s16(m['w']) + s16(m['h']) + s16(m['level'])
    b += b''.join(s16(v) for v in m['stats'])
    b += s16(m['speed']) + s16(m['quote']) + s8(m['skillType']) + lstr(m['text'])
    b += s16(m['exp']) + s16(m['money'])
    b += s16(m['item']) + s8(m['itemChance']) + s16(m['equip']) + s8(m['equipChance'])
    b += s8(m['useChance']) + s8(len(m['skills']))
    for sid, chance in m['skills']:
        b += s16(sid) + s8(chance)
    return b


# ---------------------------------------------------------------- party /ot
PARTY = dict(money=500, members=[0, 1],
             items=[(0, 5), (1, 2), (2, 1), (3, 2), (4, 1)],
             equipment=[(1, 1), (2, 1), (3, 1)])


def party(p):
    b = s32(p['money'])
    b += s8(len(p['members'])) + b''.join(s16(v) for v in p['members'])
    b += s8(len(p['items'])) + b''.join(s16(i) + s16(c) for i, c in p['items'])
    b += s8(len(p['equipment'])) + b''.join(s16(i) + s16(c) for i, c in p['equipment'])
    return b


def check():
    for h in HEROES:
        assert h['level'] == h['baseLevel'] and h['speed'] != 0 and h['maxMp'] > 0 and h['inner'] > 0
        assert len(h['equip']) == 4
        for e in h['equip']:
            assert e == -1 or (0 <= e < len(EQUIPMENT) and EQUIPMENT[e]['slot'] == h['equip'].index(e))
        for s in h['skills']:
            assert 0 <= s < len(SKILLS)
    for it in ITEMS:
        assert it['skill'] < len(SKILLS)
    for i, m in enumerate(MONSTERS):
        assert m['speed'] != 0 and m['stats'][5] > 0
        assert m['item'] < len(ITEMS) and m['equip'] < len(EQUIPMENT)
        assert sum(c for _, c in m['skills']) <= 100
        for s, _ in m['skills']:
            assert 0 <= s < len(SKILLS)
    for i, _ in PARTY['items']:
        assert 0 <= i < len(ITEMS)
    for i, _ in PARTY['equipment']:
        assert 0 <= i < len(EQUIPMENT)
    for h in PARTY['members']:
        assert 0 <= h < len(HEROES)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    check()
    os.makedirs(OUT, exist_ok=True)
    write('md1', s16(len(HEROES)) + b''.join(hero(h) for h in HEROES))
    write('it', s16(len(ITEMS)) + b''.join(item(i, it) for i, it in enumerate(ITEMS)))
    write('ad', s16(len(EQUIPMENT)) + b''.join(equipment(i, e) for i, e in enumerate(EQUIPMENT)))
    write('sd', s16(len(SKILLS)) + b''.join(SKILLS))
    records = [monster(i, m) for i, m in enumerate(MONSTERS)]
    write('md', s16(len(records)) + b''.join(records))
    offsets = [2]
    for r in records:
        offsets.append(offsets[-1] + len(r))
    assert offsets[-1] < 65536
    write('md2', s32(len(offsets)) + b''.join(u16(v) for v in offsets))
    write('ot', party(PARTY))


if __name__ == '__main__':
    main()
