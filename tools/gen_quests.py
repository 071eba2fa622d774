#!/usr/bin/env python3
"""Writes resource "q" (quests and NPC talks) to src/main/resources/bin/q, read by QuestLog.

Format (big-endian, as java.io.DataInputStream reads it; strings are readUTF):
  byte questCount
    per quest: byte id (= its state variable in Flags.values), byte type (0 main, 1 side),
               UTF title, UTF description ('&' breaks a line), byte goalVar, short goalCount,
               short slotA, short valueA, short slotB, short valueB (Quest reward slots, -1 none)
  byte talkCount
    per talk (index = the NPC's attributes[18]): byte questId (-1 none), byte shopMode (-1 none),
               4 line groups (before the quest, in progress, goal reached, reported; an empty
               group falls back to the first): byte n, n x UTF
"""
import os
import struct

# Reward slots (Quest.rewardNames index + 1): 10 experience, 11 money.
QUESTS = [
    (64, 0, "采集草药", "村口的药师需要三株草药。&在村子附近采集三株草药，然后回去找她。",
     70, 3, 10, 50, 11, 100),
    (65, 1, "清剿伏兵", "守卫请你清除前方的伏兵。&击败所有伏击你的敌人，然后回去复命。",
     71, 1, 10, 120, 11, 300),
]

TALKS = [
    # 0: herbalist, gives quest 64
    (64, -1, [
        ["年轻人，你能帮我个忙吗？", "我需要三株草药来配药，村子附近就有。", "采到三株草药后回来找我。"],
        ["草药还没采够吗？", "村子附近就能找到，一共要三株。"],
        ["这正是我要的草药！", "多谢你了，这是给你的报酬。"],
        ["多亏了你，村民们的病都好了。"],
    ]),
    # 1: guard, gives quest 65
    (65, -1, [
        ["站住！前面有伏兵出没。", "你若能击败他们，我必有重谢。"],
        ["伏兵还在，小心行事。"],
        ["你竟然击败了所有伏兵！", "这是说好的报酬，请收下。"],
        ["道路已经畅通了，多谢。"],
    ]),
    # 2: merchant, opens the shop (Dialog.subMode 0)
    (-1, 0, [
        ["欢迎光临！看看我的货物吧。"],
        [], [], [],
    ]),
    # 3: villager, plain lines
    (-1, -1, [
        ["最近村外不太平，出门要小心。", "听说药师正在找人帮忙。"],
        [], [], [],
    ]),
    # 4: potion seller, opens the potion list (Dialog.subMode 4)
    (-1, 4, [
        ["要买些治疗药水吗？出门在外可少不了它。"],
        [], [], [],
    ]),
]


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def build():
    out = bytearray(struct.pack(">b", len(QUESTS)))
    for qid, qtype, title, desc, goal_var, goal_count, sa, va, sb, vb in QUESTS:
        out += struct.pack(">bb", qid, qtype) + utf(title) + utf(desc)
        out += struct.pack(">bhhhhh", goal_var, goal_count, sa, va, sb, vb)
    out += struct.pack(">b", len(TALKS))
    for quest, shop, groups in TALKS:
        out += struct.pack(">bb", quest, shop)
        for lines in groups:
            out += struct.pack(">b", len(lines))
            for line in lines:
                out += utf(line)
    return bytes(out)


if __name__ == "__main__":
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    path = os.path.join(root, "src", "main", "resources", "bin", "q")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(build())
    print("wrote", path)
