#!/usr/bin/env python3
"""Writes src/main/resources/bin/l, the level contents World reads (big-endian, DataInputStream).

Layout:
  short tileSheetCount                      (TileMap.objectCount: tile sheets in "m")
  byte  typeCount, then per type: short typeFlags, short typeTable (shape), short objectKinds
  byte  destinationCount, then per destination: UTF string (Marker labels)
  byte  levelCount, then per level:
    byte mapCount, mapCount bytes           (World.levelObjects[level], ascending map ids)
    byte routeCount, per route: short n, n bytes (9-byte route points, World.routes[level])
    byte actorCount, per actor:
      byte classCode, byte ctorArg, byte spawner (actor index of its Spawner, -1 none),
      byte route (pathIndex, -1 none), byte attrCount, attrCount shorts (Sprite.load buffer)
The actor at index i of a level gets the sprite id i + 2 (id 1 is the hero). The PlayerHero record
(class 0) is the hero's start: its attributes for a new game, its position on every level.
"""
import os
import struct

TILE = 16
N_ATTR = 72

# class codes (World.createActor)
HERO, MONSTER, WARRIOR, WANDERER, WANDERAI, CHASER, CHASER2, NPC, SENTRY, HELPER, PICKUP, PIVOT, \
    PORTAL, MARKER, SPAWNER, TILE_BLOCK, TRIGGER, SCROLLER, CAMERA = range(19)

# types (attributes[0]): (typeFlags, shape, objectKinds); type 4 is ItemDrop (shape 0)
TYPES = [
    (0, 2, 0),    # 0 hero
    (0, 3, 0),    # 1 pet
    (1, 4, 0),    # 2 warrior
    (1, 5, 0),    # 3 wanderer
    (0, 0, 0),    # 4 item drop
    (0, 6, 0),    # 5 villager (WanderAi)
    (1, 7, 0),    # 6 chaser
    (1, 8, 0),    # 7 chaser2
    (0, 9, 0),    # 8 NPC
    (1, 10, 0),   # 9 sentry (breakable)
    (0, -1, 0),   # 10 quest arrow (Helper)
    (0, 13, 0),   # 11 pickup
    (0, 22, 0),   # 12 pivot
    (0, -1, 0),   # 13 portal
    (0, 16, 0),   # 14 exit sign (Marker)
    (0, -1, 0),   # 15 spawner
    (0, 11, 0),   # 16 push block
    (0, 12, 0),   # 17 trigger plate
    (0, 17, 0),   # 18 scroller
    (0, -1, 0),   # 19 camera zone
    (1, 15, 0),   # 20 spawned enemy
]
DESTINATIONS = ["村庄", "森林"]


def at(col, row):
    return col * TILE + TILE // 2, row * TILE + TILE // 2


def base(typ, col, row, flags=24, layer=50, entry=0, half=(8, 8), facing=3):
    a = [0] * N_ATTR
    x, y = at(col, row)
    a[0] = typ
    a[2] = flags
    a[4] = layer
    a[5] = -1
    a[6] = TYPES[typ][1]
    a[7] = entry
    a[8], a[9] = x, y
    a[10], a[11], a[12], a[13] = x - half[0], y - half[1], x + half[0], y + half[1]
    a[15] = facing
    return a


def rect(a, c0, r0, c1, r1):
    a[10], a[11], a[12], a[13] = c0 * TILE, r0 * TILE, c1 * TILE, r1 * TILE


def moving(a):
    """MovingSprite 16..24: start at once, no activation step, no entry image, no path."""
    a[16] = 0
    a[17] = 0
    a[18] = a[19] = a[20] = 0
    a[21] = a[22] = a[23] = a[24] = -1
    return a


def hero(col, row):
    a = base(0, col, row, flags=24, entry=0)
    a[11] -= 56        # the box's top at y - 64, above the soul orbs' chase point (y - 50)
    a[16] = 4          # speed
    a[17] = a[18] = a[19] = a[20] = 0
    return (HERO, 0, -1, a)


def pet(col, row):
    a = base(1, col, row, flags=24, entry=0)
    a[16] = 120        # HP
    a[17] = 2          # defence
    a[18] = 8          # attack
    a[19] = 100
    a[20], a[21] = 160, 120   # outer box around the hero (beyond it the pet snaps back)
    a[22], a[23] = 48, 48     # inner box
    a[24] = 3          # speed
    a[25], a[26], a[27], a[28], a[29] = 0, 0, 0, 0, 0
    a[30] = 45         # recovery ticks
    a[31] = 0
    a[32] = 1          # home = the hero (id 1)
    return (MONSTER, 0, -1, a)


def warrior(col, row, typ=2, flags=24, drop=(100, 20, 2)):
    a = moving(base(typ, col, row, flags=flags, entry=0, half=(10, 10)))
    a[25] = 1          # level
    a[26] = 2          # speed
    a[27] = 90         # HP
    a[28] = 15         # exp
    a[29], a[30], a[31] = drop   # drop chance %, drop level / gold, drop kind
    a[32] = 0          # no kill counter
    a[33], a[34] = 2, 1  # small / large soul orbs released on death
    a[35] = 22         # attack (the hero's defence is 14)
    a[36] = 3          # defence
    a[37] = 20         # ticks between attacks
    a[38] = 0
    a[39], a[40] = 40, 120   # chase zone: half-width, reach
    a[41], a[42] = 12, 24    # melee zone: half-width, reach
    a[43] = 0          # 1 = shoots
    a[44] = 30
    a[45:53] = [-8, -16, 8, 0, 0, 0, 0, 0]
    a[53] = 0
    a[54] = 20
    a[55], a[56] = 16, 40
    a[57] = a[58] = 0
    a[59] = 0
    a[60:72] = [0] * 12
    return a


def wanderer(col, row):
    a = moving(base(3, col, row, entry=3, half=(10, 10)))
    a[25], a[26], a[27], a[28] = 1, 2, 60, 10
    a[29], a[30], a[31] = 100, 0, 1   # drops a red potion (item 0)
    a[32] = 0
    a[33] = a[34] = 0
    a[35], a[36] = 18, 1
    a[37], a[38], a[39] = 64, 12, 0
    a[40:48] = [-8, -16, 8, 0, 0, 0, 0, 0]
    a[48] = 0
    return (WANDERER, 0, -1, a)


def villager(col, row, quest):
    a = moving(base(5, col, row, entry=0))
    a[25] = 1          # speed
    a[26] = 0          # any direction
    a[27] = 48         # wander half-range
    a[28] = 0
    a[29] = 0
    a[30] = quest      # Flags.values index shown as a quest-state icon
    a[31] = -1
    a[32], a[33] = 15, 45   # walk length in ticks: random between these
    return (WANDERAI, 0, -1, a)


def chaser(col, row, waypoints):
    a = moving(base(6, col, row, entry=0, half=(56, 56)))   # the hero inside this box sets it off
    a[19] = 80
    a[27] = 70
    a[33] = 2          # small soul orbs
    a[35], a[36] = 20, 1
    a[60:64] = waypoints   # the ids of four marker sprites it teleports between
    return (CHASER, 0, -1, a)


def chaser2(col, row):
    a = moving(base(7, col, row, entry=3, half=(10, 10)))
    a[20] = 0
    a[26], a[27], a[28] = 3, 80, 20       # speed, HP, exp
    a[29], a[30] = 40, 120                # sight: half-width, reach
    a[31], a[32] = 12, 60                 # charge: half-width, reach
    a[33:43] = [100, 30, 2, 0, 1, 0, 20, 1, 0, 0]  # gold 30, 1 orb, attack 20, defence 1
    return (CHASER2, 0, -1, a)


def npc(col, row, talk):
    a = base(8, col, row, entry=2, half=(20, 20))
    a[16] = -1
    a[17] = 1
    a[18] = talk
    return (NPC, 0, -1, a)


def helper(col, row, quest, value):
    a = base(10, col, row, layer=0)
    a[16] = quest
    a[17] = value
    return (HELPER, 0, -1, a)


def sentry(col, row):
    a = base(9, col, row, entry=0, half=(16, 16))
    a[16:24] = [-8, -16, 8, 0, 0, 0, 0, 0]
    a[24] = 1
    a[25] = 3          # hits allowed
    a[26] = 1          # one small soul orb
    a[27] = 0
    a[28] = 0
    return (SENTRY, 2, -1, a)


def pickup(col, row, counter):
    a = base(11, col, row, flags=0, layer=0, half=(8, 8))
    a[16] = 1          # charges
    a[17] = 30         # recharge ticks
    a[18] = counter    # Flags.values index counted
    a[19] = -1
    a[20] = 1          # visible
    return (PICKUP, 0, -1, a)


def pivot(col, row):
    a = base(12, col, row, flags=0, layer=50, entry=3)
    return (PIVOT, 0, -1, a)


def portal(c0, r0, c1, r1, target):
    a = base(13, c0, r0, flags=24, layer=0)
    a[1] = target
    a[8], a[9] = (c0 + c1) * TILE // 2, (r0 + r1) * TILE // 2
    rect(a, c0, r0, c1, r1)
    return (PORTAL, 1, -1, a)


def marker(col, row, dest, area):
    a = base(14, col, row, flags=0, layer=0, entry=0)
    rect(a, *area)
    a[16] = dest
    a[17] = 0
    return (MARKER, 1, -1, a)


def waypoint(col, row):
    """A marker that only stands still: no shape, an empty area, no destination."""
    a = base(14, col, row, flags=0, layer=0)
    a[6] = -1
    rect(a, col, row, col, row)
    return (MARKER, 0, -1, a)


def spawner(c0, r0, c1, r1, counter):
    a = base(15, c0, r0, flags=24, layer=0)
    a[8], a[9] = (c0 + c1) * TILE // 2, (r0 + r1) * TILE // 2
    rect(a, c0, r0, c1, r1)
    a[16] = 2          # spawn in rounds
    a[17] = 2          # done when every spawned sprite is dead
    a[18] = a[19] = 0
    a[20] = -1         # no flag on arming
    a[21] = -1         # no flag on completion
    a[22] = a[23] = a[24] = a[25] = 1
    a[26] = 0
    a[27] = counter    # completion counter (quest goal)
    # 2 in the first round, then one empty round: it comes once both are dead, and ends the ambush
    a[28], a[29], a[30], a[31] = 2, 1, 0, 1
    return (SPAWNER, 0, -1, a)


def block(col, row):
    a = base(16, col, row, flags=0, layer=50, entry=0, half=(8, 8))
    a[16:43] = [0] * 27
    a[43] = 4          # push speed
    return (TILE_BLOCK, 0, -1, a)


def plate(col, row, target_id, counter):
    # The plate's own cell blocks while it waits (Trigger.drawHighlight), so its box reaches
    # past that cell for a block pushed against it to touch it.
    a = base(17, col, row, flags=0, layer=0, entry=0, half=(12, 16))
    a[16] = 1          # mode 1: a sprite (the block) on the plate
    a[17] = 0
    a[18] = counter    # Flags.values index counted
    a[19] = target_id
    return (TRIGGER, 0, -1, a)


def scroller(col, row):
    a = base(18, col, row, flags=0, layer=100, entry=0, facing=0)
    a[16] = 1          # speed
    return (SCROLLER, 0, -1, a)


def camera_zone(c0, r0, c1, r1):
    a = base(19, c0, r0, flags=0, layer=0)
    a[8], a[9] = (c0 + c1) * TILE // 2, (r0 + r1) * TILE // 2
    rect(a, c0, r0, c1, r1)
    a[16] = a[17] = a[18] = a[19] = 1   # every side of the view stays inside the zone
    a[20] = -1
    a[21] = -1
    a[22] = a[23] = 0
    return (CAMERA, 0, -1, a)


def level0():
    acts = [
        hero(4, 4), pet(5, 5),
        npc(9, 4, 0), npc(14, 4, 2), npc(18, 4, 3),
        helper(9, 4, 64, 2), helper(9, 4, 64, 99),
        pickup(6, 10, 70), pickup(9, 12, 70), pickup(12, 10, 70),
        (WARRIOR, 0, -1, warrior(22, 6)), wanderer(27, 10), villager(6, 20, 64),
        chaser(31, 6, [25, 26, 27, 28]), sentry(12, 16), pivot(16, 8),
        block(20, 17), None, scroller(10, 2),
        camera_zone(20, 15, 40, 30),
        portal(36, 25, 38, 27, 1), marker(35, 26, 1, (33, 23, 39, 29)),
        npc(6, 7, 4),
        waypoint(28, 3), waypoint(34, 3), waypoint(28, 9), waypoint(34, 9),   # ids 25..28
    ]
    ids = {i: i + 2 for i in range(len(acts))}
    acts[17] = plate(20, 21, ids[16], 10)
    return [0], [route0()], acts


def level1():
    acts = [
        hero(4, 4), pet(5, 5),
        npc(9, 4, 1), helper(9, 4, 65, 2), helper(9, 4, 65, 99),
        chaser2(25, 6),
        spawner(14, 12, 30, 24, 71),
        None, None,
        portal(2, 26, 4, 28, 0), marker(5, 27, 0, (1, 24, 7, 29)),
    ]
    sp = 6
    w1 = warrior(20, 16, typ=20, flags=0, drop=(100, 1, 0))
    w2 = warrior(24, 20, typ=20, flags=0, drop=(50, 30, 2))
    acts[7] = (WARRIOR, 0, sp, w1)
    acts[8] = (WARRIOR, 0, sp, w2)
    return [1], [], acts


def route0():
    # two points: progress 0 at (64, 64), progress 10 at (96, 64); flag 8 ends
    pts = [(0, 0, 64, 64, 0), (10, 0, 96, 64, 8)]
    out = b""
    for prog, img, x, y, fl in pts:
        out += struct.pack(">hBBhhB", prog, img, 0, x, y, fl)
    return out


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    out = bytearray()
    out += struct.pack(">h", 1)
    out += struct.pack(">b", len(TYPES))
    for f, s, k in TYPES:
        out += struct.pack(">hhh", f, s, k)
    out += struct.pack(">b", len(DESTINATIONS))
    for d in DESTINATIONS:
        b = d.encode("utf-8")
        out += struct.pack(">H", len(b)) + b
    levels = [level0(), level1()]
    out += struct.pack(">b", len(levels))
    for maps, routes, acts in levels:
        out += struct.pack(">b", len(maps)) + bytes(maps)
        out += struct.pack(">b", len(routes))
        for r in routes:
            out += struct.pack(">h", len(r)) + r
        out += struct.pack(">b", len(acts))
        for i, (cls, arg, sp, a) in enumerate(acts):
            assert len(a) == N_ATTR, (cls, len(a))
            a = list(a)
            if cls != PORTAL:
                a[1] = 1 if cls == HERO else i + 2
            out += struct.pack(">bbbbb", cls, arg, sp, -1, len(a))
            out += struct.pack(">%dh" % len(a), *a)
    path = os.path.join(root, "src", "main", "resources", "bin", "l")
    with open(path, "wb") as fh:
        fh.write(out)
    print("wrote", path, len(out), "bytes")


if __name__ == "__main__":
    main()
