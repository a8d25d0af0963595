#!/usr/bin/env python3
"""Builds the game's data and placeholder art in src/main/resources (run from the repo root).

Plain content only: two maps, two heroes, two monsters, a few items and skills, one-colour images
and one-note MIDI tracks. Each writer below mirrors the reader named in its comment; all numbers
are big-endian (java.io.DataInputStream) unless noted.
"""
import os, struct, zlib

OUT = 'src/main/resources'

def u8(v): return struct.pack('>B', v)
def s8(v): return struct.pack('>b', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def s64(v): return struct.pack('>q', v)
def boolean(v): return u8(1 if v else 0)
def utf(s): b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b
def shorts(a): return b''.join(s16(x) for x in a)
def sarr(a): return s8(len(a)) + shorts(a)          # byte count + shorts (records)

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def table_file(blocks):
    """/s<n>, /b<n>: u16 count, s32 offsets counted from the end of the table, the blocks."""
    offs, pos = [], 0
    for b in blocks:
        offs.append(pos); pos += len(b)
    return struct.pack('>H', len(blocks)) + b''.join(s32(o) for o in offs) + b''.join(blocks)

# ---- Images: indexed-colour PNGs (GameUtil patches the PLTE chunk), one colour each ----------

def png(name, w, h, rgb):
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + b'\0' * w) * h                   # filter 0, every pixel palette index 0
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
          + chunk(b'PLTE', bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]))
          + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# ---- Sprites (SpriteSheet.readRects/readFrames/readSequences) --------------------------------

def sheet(rects, frames, seqs, ticks=1):
    """rects: (x,y,w,h); frames: lists of plates (rect, offX, offY); seqs: lists of frame ids."""
    b = s32(len(rects)) + b''.join(s32(x) + s32(y) + s32(w) + s32(h) for x, y, w, h in rects)
    b += u8(len(frames))
    for plates in frames:
        b += b'\0\0' + u8(len(plates)) + b''.join(struct.pack('>HHhh', r, 0, x, y) for r, x, y in plates)
    b += u8(len(seqs))
    for steps in seqs:                              # step: u16 little-endian, frame | ticks << 10
        b += b'\0' + u8(len(steps)) + b''.join(struct.pack('<H', f | ticks << 10) for f in steps) + s16(0) + s16(0)
    return b

def block(w, h, nseq, ox=None, oy=None, ticks=1):
    """One rect, one frame, nseq one-step sequences; the origin is the bottom centre by default."""
    return sheet([(0, 0, w, h)], [[(0, -w // 2 if ox is None else ox, -h if oy is None else oy)]], [[0]] * nseq, ticks)

def bin_sprite(name, colour, w, h, body):
    """/<name>.bin: UTF image name (".png" appended by the reader), then the sheet."""
    png(name + '.png', w, h, colour)
    write(name + '.bin', utf('/' + name) + body)

def a_record(image, body):
    """/a record: s16 size, UTF image name, boolean hasPalette (false), the sheet."""
    rec = utf(image) + boolean(False) + body
    return s16(len(rec)) + rec

# ---- Scripts (GameWorld.execOp / evalCondition / runBranch) -----------------------------------

def flat(*xs):
    out = []
    for x in xs:
        out += flat(*x) if isinstance(x, (list, tuple)) else [x]
    return out

def L(v): return [0, v]                             # literal value
def VAR(i): return [2, i]                           # Game.vars[i]
def FLAG(k): return [1, k]                          # system flag: 2 = touched actor, 18 = talk key held
def D(i): return [2, i]                             # destination Game.vars[i]
def EQ(a, b): return [0] + a + [0] + b
def AND(*cs): return [1, len(cs)] + flat(*cs)
def op(code, *args):
    a = flat(*args)
    return [2 * (1 + len(a)), code] + a             # size = bytes of opcode + operands
def blk(*ops): return [0, len(ops)] + flat(*ops)
def IF(cond, then, els=()): return op(4, 0, cond, blk(*then), blk(*els))

class Scene:
    def __init__(self, name, map_id):
        self.name, self.map_id, self.strings, self.actors, self.branches = name, map_id, [], [], []

    def s(self, text):                              # a string operand: its index as a literal
        if text not in self.strings:
            self.strings.append(text)
        return L(self.strings.index(text))

    def actor(self, t, anim, flags, x, y, hit=(-8, -20, 16, 20), atk=(0, 0, 0, 0), params=()):
        """Actor.readFrom: s16 size, u8 type, u8 anim, s8 layer, s32 flags, u8, s16 x y, hit, atk, params."""
        body = (u8(t) + u8(anim) + s8(1) + s32(flags) + u8(0) + s16(x) + s16(y)
                + shorts(hit) + shorts(atk) + shorts(params))
        self.actors.append(s16(len(body)) + body)
        return len(self.actors) - 1

    def on(self, events, cond, *ops):
        self.branches.append((events, cond + [len(ops)] + flat(*ops)))

    def talk(self, idx, *ops):                      # event 5: the player is near actor idx and presses fire
        self.on([5], AND(EQ(FLAG(2), L(idx)), EQ(FLAG(18), L(1))), *ops, op(87))

    def data(self):
        """GameWorld.readScene."""
        b = utf(self.name) + s16(self.map_id) + s8(2) + s64(0x7F) + s64(0)   # sprite types 0..6 of /a
        b += s8(3) + s8(0) + s8(0) + s8(0)          # actor layers drawn after tile layer 0
        b += s16(len(self.strings)) + b''.join(utf(t) for t in self.strings)
        b += s16(len(self.actors)) + b''.join(self.actors) + s16(0)          # no cut-scenes
        b += s16(len(self.branches))
        for events, code in self.branches:
            b += s8(len(events)) + b''.join(s8(e) for e in events) + s16(2 * len(code)) + shorts(code)
        return b

# /a sprite types; actor flags (Actor.update / initFromFlags)
HERO0, HERO1, NPC, MONSTER, CHEST, GOLD, BUBBLE = range(7)
SHOWN, PARTY, WANDER, BOX, BUBBLE_F, PICKUP, EXIT = 0xC, 0x20, 0x800, 0x1000, 0x4000, 0x20000, 0x80000

def party(sc, x, y):
    sc.actor(HERO0, 1, PARTY | SHOWN, x, y, params=[0])        # hero 0 leads
    sc.actor(HERO1, 1, PARTY, x, y, params=[1])                # hero 1 follows once recruited (op 68)
    sc.actor(BUBBLE, 3, BUBBLE_F, 0, 0)

def map1():
    sc = Scene('村庄', 1)
    party(sc, 120, 240)
    npc = sc.actor(NPC, 1, SHOWN, 240, 120, atk=(-24, -36, 48, 52))
    shop = sc.actor(NPC, 1, SHOWN, 360, 120, atk=(-24, -36, 48, 52))
    # chest: equipment 4, item 0, 50 silver; needs the key Game.itemIds[0]
    sc.actor(CHEST, 0, BOX | SHOWN, 540, 120, hit=(-16, -20, 32, 28), params=[2, 4, 3, 0, 1, 50, 0, 0, 1, 1])
    sc.actor(GOLD, 0, PICKUP | SHOWN, 480, 360, hit=(-10, -14, 20, 18), params=[1, 100])
    # wandering monster: respawns, enemy group 0
    sc.actor(MONSTER, 0, WANDER | SHOWN, 240, 380, hit=(-12, -20, 24, 22), atk=(-32, -32, 64, 64),
             params=[1, 0, 0, 0, 0, 0, 0, 0, 0, 0])
    sc.actor(NPC, 0, EXIT | 4, 708, 240, hit=(-12, -24, 24, 48), params=[2, 60, 240, 3])
    sc.on([1], EQ(VAR(1), L(0)),                    # first entry: story hint and a message
          op(67, sc.s('去村子东边看看'), L(0)), op(27, L(0), sc.s('这里是村庄。')), op(1, D(1), L(1)))
    # the villager gives the chest's key once and starts quest 6 (op 81), which ends when hero 1 joins on map 2
    sc.talk(npc, IF(EQ(VAR(2), L(0)),
                    [op(26, sc.s('村民'), L(3), L(0), sc.s('宝箱要用钥匙打开，这把钥匙给你。')),
                     op(60, L(1), L(4), L(1)), op(1, D(2), L(1)), op(81, L(6), L(0))],
                    [op(26, sc.s('村民'), L(3), L(0), sc.s('路上小心。'))]))
    sc.talk(shop, op(65, L(0)))
    return sc

def map2():
    sc = Scene('郊外', 2)
    party(sc, 60, 240)
    sc.actor(NPC, 0, EXIT | 4, 12, 240, hit=(-12, -24, 24, 48), params=[1, 650, 240, 2])
    quest = sc.actor(NPC, 1, SHOWN, 120, 96, atk=(-24, -36, 48, 52))
    joins = sc.actor(HERO1, 1, SHOWN, 240, 96, atk=(-24, -36, 48, 52))
    gate = sc.actor(NPC, 1, SHOWN, 312, 240, atk=(-24, -36, 48, 52))
    sign = sc.actor(NPC, 1, SHOWN, 180, 300, atk=(-24, -36, 48, 52))
    # on entry (event 0) the hero who joined and the opened gate stay gone
    sc.on([0], EQ(L(0), L(0)), IF(EQ(VAR(6), L(1)), [op(21, L(joins))]), IF(EQ(VAR(7), L(1)), [op(21, L(gate))]))
    no_options = [L(0)] * 10
    # quest: a choice, then a battle with group 1; a win gives quest 5's reward (op 81)
    sc.talk(quest, IF(EQ(VAR(3), L(0)),
        [op(81, L(5), L(0)),                        # quest 5 started
         op(26, sc.s('村民'), L(3), L(0), sc.s('村外有怪物，能帮忙吗？')),
         op(37, D(4), 0, 0, L(0), L(0), sc.s('战斗|离开')),
         IF(EQ(VAR(4), L(0)),
            [op(1, D(5), L(0)),
             op(63, D(5), L(1), sc.s('怪物'), sc.s('郊外'), L(0), L(0), L(0), no_options),
             IF(EQ(VAR(5), L(1)), [op(81, L(5), L(1)), op(1, D(3), L(1))])])],
        [op(27, L(0), sc.s('多谢相助。'))]))
    # hero 1 joins the party (op 68), which completes quest 6, and its map figure goes
    sc.talk(joins, op(26, sc.s('同伴'), L(2), L(0), sc.s('我和你一起走。')),
            op(68, L(1)), op(81, L(6), L(1)), op(1, D(6), L(1)), op(21, L(joins)))
    # full-version gate (op 42, bit 0): the story goes on only when bought
    sc.talk(gate, op(42, D(7), sc.s('完整版'), L(0)),
            IF(EQ(VAR(7), L(1)), [op(41, L(-1), sc.s('故事继续。')), op(21, L(gate))],
               [op(27, L(0), sc.s('购买完整版后才能继续。'))]))
    # signpost: op 43 "2" opens tips page 2 for the D key
    sc.talk(sign, op(43, sc.s('2')), op(27, L(0), sc.s('新的提示：按D键查看。')))
    return sc

# ---- Tile maps (TileMap.load + MapLayer.readFrom) --------------------------------------------

def tilemap(w, h, gaps):
    """Walls on the border (tile -1 = block colour, cell 0), floor tile 0 / cell 4, door gaps cell -1."""
    tiles, cells = [], []
    for r in range(h):
        for c in range(w):
            wall = c in (0, w - 1) or r in (0, h - 1)
            gap = (c, r) in gaps
            tiles.append(-1 if wall and not gap else 0)
            cells.append(-1 if gap else 0 if wall else 4)
    b = s8(0) + s32(0x2A2A2A) + u8(24) + u8(24) + u8(w) + u8(h) + s16(2)
    b += u8(2) + utf('/tiles.png') + shorts(tiles)
    return b + u8(3) + b''.join(s8(c) for c in cells)

# ---- Records: heroes /h, monsters /m, groups /g (Hero/Monster.readState, BattleScene.readHeader)

def hero(name, sn, id, growth, atk, hp, rage, defense, dodge, crit, frost, skills, slots, path):
    return (utf(name) + utf(sn) + shorts([id, 1] + growth + atk) + s32(hp) + shorts([rage, defense, dodge, crit, 100, 95, 0, 5])
            + shorts([0, 0, 0] + frost + [0, 0]) + sarr(skills) + sarr(slots) + utf(path) + s8(0))

def monster(name, sn, id, level, atk, hp, defense, confuse, skills, chances, exp, gold, items, equips):
    return (utf(name) + utf(sn) + shorts([id, level] + atk) + s32(hp) + shorts([0, defense, 300, 300, 0, 90, 0, 5])
            + shorts([0, 0, 0, 0, 0, 0, 0] + confuse) + sarr(skills) + sarr(chances) + s32(exp) + s16(gold)
            + sarr(items[0]) + sarr(items[1]) + sarr(equips[0]) + sarr(equips[1]) + utf('a_npc08') + s8(0) + b'\0' * 8)

# ---- ItemDatabase /i0 /i1 /i2: every UnitData field in declaration order ----------------------

FIELDS = '''name:S kind:b description:S id:h level:b price:h sellPrice:h speed:h range:h targetScope:b targetCount:b flying:z
revives:z healHpPercent:b healHp:h healRagePercent:b healRage:h healAngerPercent:b healAnger:h curesFrost:z curesBurn:z curesConfuse:z escapes:z skillId:h
rewardGold:a rewardExp:a rewardItemIds:a rewardItemCounts:a rewardEquipIds:a rewardEquipCounts:a attackLowBonus:h attackHighBonus:h hpBonus:h rageBonus:h defenseBonus:h critBonus:h dodgeBonus:h
hitBonus:h resistBonuses:a setItemIds:a tier:b forHero:b learnLevel:b upgradeOf:h facing:b rageChangePercent:b rageChange:h angerChangePercent:b angerChange:h
hpChangePercent:b hpChange:h damageBonus:h damagePercent:h statusKind:b effectIds:a statusChance:h statusTurns:h hpPercent:b hpAmount:h
ragePercent:b rageAmount:h buffMode:b stacks:h effectTurns:h targetAnim:h castAnim:h hitDelay:h blackScreen:z hidesAllies:z hidesEnemies:z
centresUnits:z selected:z lane:b shakeMode:b flashMode:b effectDefense:h effectCrit:h effectDodge:h effectHit:h attackBonusPercent:b hpBonusPercent:b rageBonusPercent:b
dirty:z nextSkillId:h delay:h hitCount:h table:b ownedCount:h experience:i turnsLeft:i enabled:z debugMode:z'''.split()
PUT = {'S': lambda v: utf(v or ''), 'b': s8, 'h': s16, 'i': s32, 'z': boolean, 'a': lambda v: sarr(v or [])}

def table(*records):
    out = s16(len(records))
    for r in records:
        r = dict({'enabled': True, 'level': 1}, **r)
        out += b''.join(PUT[t](r.get(f, 0)) for f, t in (x.split(':') for x in FIELDS))
    return out

SKILL = dict(level=1, targetCount=1, forHero=2, learnLevel=1, nextSkillId=-1, upgradeOf=-1, hitCount=1, hitDelay=2)

# ---- Sound bank /s.bin (GameUtil.loadSoundTrack) ---------------------------------------------

def midi(note):
    track = bytes([0, 0xC0, 0, 0, 0x90, note, 96, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

def main():
    os.makedirs(OUT, exist_ok=True)
    # maps: /s0 holds map 1 and 2 (entries 0, 1), /b0 their tile maps 1 and 2
    write('s0', table_file([map1().data(), map2().data()]))
    write('b0', table_file([tilemap(30, 20, {(29, 9), (29, 10)}), tilemap(15, 15, {(0, 9), (0, 10)})]))
    png('tiles.png', 24, 24, 0x5A8A4A)

    # sprite archive /a: 67 size-prefixed records, types 0..6 used, the rest empty
    png('npc.png', 16, 24, 0xC0A030); png('chest.png', 20, 16, 0x8A5A2A)
    png('gold.png', 12, 12, 0xE0C040); png('bubble.png', 12, 12, 0xFFFFFF)
    recs = [a_record('/a_role01', sheet([(0, 0, 16, 24)], [[(0, -8, -24)]], [[0]] * 12)),
            a_record('/a_role02', sheet([(0, 0, 16, 24)], [[(0, -8, -24)]], [[0]] * 12)),
            a_record('/npc', block(16, 24, 4)),
            a_record('/a_npc08', sheet([(0, 0, 24, 24)], [[(0, -12, -24)]], [[0]] * 2)),
            a_record('/chest', sheet([(0, 0, 20, 16), (0, 0, 20, 8)], [[(0, -10, -16)], [(1, -10, -8)]], [[0], [1]])),
            a_record('/gold', block(12, 12, 1)),
            a_record('/bubble', block(12, 12, 4, ticks=8))]
    write('a', struct.pack('>H', 67) + b''.join(recs) + s16(0) * (67 - len(recs)))

    # standalone sprites: battle figures (also the portraits and menu previews), effects, HUD, menus
    bin_sprite('a_role01', 0x3060C0, 32, 48, block(32, 48, 14))
    bin_sprite('a_role02', 0x30A0A0, 32, 48, block(32, 48, 14))
    bin_sprite('a_npc08', 0xC03030, 40, 40, block(40, 40, 6))
    bin_sprite('tu8', 0xFFE060, 16, 16, block(16, 16, 3))
    bin_sprite('a_leida', 0x40C040, 16, 16, block(16, 16, 2))
    bin_sprite('baozha', 0xFF8000, 16, 16, block(16, 16, 1))
    bin_sprite('f_effect', 0xFFFFFF, 32, 32, block(32, 32, 6))
    bin_sprite('f_buff', 0x80C0FF, 24, 24, block(24, 24, 3))
    bin_sprite('a_xiaojian', 0xA0A0A0, 16, 16, block(16, 16, 1))
    bin_sprite('ui_27', 0xC0A060, 40, 40, block(40, 40, 1, -40, -40))
    # command ring: sequence i marks command (6, 1, 5, 2, 3, 4)[i] by a tab beside the ring (GameUi.runCommandRing)
    tabs = [(-40, -40), None, (-8, -48), (-48, -8), (-8, 32), (32, -8)]
    bin_sprite('a_zhiling', 0x806040, 64, 64, sheet([(0, 0, 64, 64), (0, 0, 16, 16)],
               [[(0, -32, -32)] + ([(1, t[0], t[1])] if t else []) for t in tabs], [[i] for i in range(6)]))

    # images the screens load (sizes the code cuts and draws)
    for name, w, h, rgb in [('laoding', 240, 160, 0x203040), ('loading2', 200, 30, 0x404040),
            ('c_1', 360, 360, 0x102030), ('c_2', 300, 150, 0x405080), ('UI_29', 300, 40, 0x303040),
            ('UI_30', 120, 120, 0x202020), ('u_2', 16, 32, 0x606060), ('UI_shuzi03', 326, 26, 0xFFFFFF),
            ('UI_shuzi04', 268, 28, 0xFFFFFF), ('UI_shuzi05', 326, 28, 0x60FF60), ('ui_12', 12, 8, 0xFFFFFF),
            ('ui_18', 84, 9, 0xE0C040), ('ui_21', 12, 12, 0xC0A060), ('b_bat3', 360, 360, 0x304030),
            ('u_lizi', 40, 40, 0xFFFFFF), ('u_cg1', 300, 120, 0x202840), ('speedImg', 32, 32, 0xFFFFFF),
            ('u_zi', 30, 60, 0x404040), ('link_0', 100, 40, 0x404040), ('link_1', 100, 40, 0x404040),
            ('link_2', 100, 40, 0x404040)]:
        png(name + '.png', w, h, rgb)

    # heroes and monsters: count, then records in id order; enemy groups: header, n, monster ids
    write('h', s16(2)
          + hero('主角', '主', 0, [2, 3, 20, 5, 1, 10, 10], [10, 15], 300, 50, 5, 500, 500, [0, 0], [0], [0, -1, -1, -1, -1, -1], 'a_role01')
          + hero('同伴', '伴', 1, [2, 2, 25, 5, 2, 10, 10], [8, 12], 320, 40, 8, 300, 300, [0, 0], [1], [-1] * 6, 'a_role02'))
    write('m', s16(2)
          + monster('怪物甲', '甲', 0, 1, [5, 8], 60, 2, [0, 0], [0], [20], 60, 20, ([0], [50]), ([3], [10]))
          + monster('怪物乙', '乙', 1, 2, [6, 9], 80, 4, [10, 1], [2], [30], 80, 40, ([1], [50]), ([3], [20])))
    write('g', s16(2) + shorts([0, 1, 0]) + shorts([0, 2, 0, 1]))

    # items: table 0 equipment (kind = slot), 1 items, 2 skills (97 = the guard effect of defend)
    write('i0', table(
        dict(name='木剑', kind=0, description='普通的剑', price=50, sellPrice=25, attackLowBonus=5, attackHighBonus=8, statusKind=1, statusChance=10, statusTurns=1),
        dict(name='布衣', kind=1, description='普通的衣服', price=40, sellPrice=20, hpBonus=20, defenseBonus=5),
        dict(name='布帽', kind=2, description='普通的帽子', price=30, sellPrice=15, rageBonus=10, defenseBonus=2),
        dict(name='布鞋', kind=3, description='普通的鞋子', price=30, sellPrice=15, dodgeBonus=300),
        dict(name='护符', kind=4, description='普通的护符', price=60, sellPrice=30, critBonus=300, hitBonus=5)))
    write('i1', table(
        dict(name='金创药', kind=0, description='恢复100点生命', price=20, sellPrice=10, targetCount=1, flying=True, healHp=100),
        dict(name='解毒丹', kind=2, description='解除冰冻、灼烧和混乱', price=30, sellPrice=15, targetCount=1, flying=True,
             curesFrost=True, curesBurn=True, curesConfuse=True),
        dict(name='遁地符', kind=2, description='战斗中逃跑', price=50, sellPrice=25, targetCount=1, flying=True, escapes=True),
        dict(name='技能书', kind=1, description='学会烈焰掌', price=100, sellPrice=50, skillId=2),
        dict(name='钥匙', kind=3, description='打开宝箱', enabled=False),
        dict(name='讨伐怪物', kind=5, description='击败郊外的怪物', enabled=False, rewardGold=[200], rewardExp=[100], rewardItemIds=[1],
             rewardItemCounts=[2], rewardEquipIds=[0], rewardEquipCounts=[0]),
        dict(name='寻找同伴', kind=6, description='去郊外找到同伴', enabled=False, rewardGold=[100], rewardExp=[50], rewardItemIds=[0],
             rewardItemCounts=[0], rewardEquipIds=[0], rewardEquipCounts=[0])))
    blank = dict(name='', enabled=False, level=0)
    write('i2', table(
        dict(SKILL, name='破空斩', kind=0, description='对一个敌人造成伤害', targetScope=3, rageChange=-10, damagePercent=50, damageBonus=5),
        dict(SKILL, name='回春术', kind=1, description='恢复一个同伴的生命', targetScope=0, rageChange=-10, hpPercent=20, hpAmount=50),
        dict(SKILL, name='烈焰掌', kind=0, description='造成伤害并灼烧两回合', targetScope=3, rageChange=-15, damagePercent=20, statusTurns=2, statusKind=2),
        *[blank] * 94,
        dict(name='防御', description='受到的伤害减少', dirty=True, effectDefense=50, nextSkillId=-1, upgradeOf=-1)))

    # sound bank: s32 N, N offsets (the last one an end sentinel), the MIDI files
    tracks = [midi(n) for n in (60, 64, 67, 72)]    # 0 map, 1 title, 2 battle, 3 victory
    offs = [sum(len(t) for t in tracks[:i]) for i in range(len(tracks) + 1)]
    write('s.bin', s32(len(offs)) + b''.join(s32(o) for o in offs) + b''.join(tracks))

if __name__ == '__main__':
    main()
