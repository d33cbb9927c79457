"""Stand-in server plug-in: maps, the player's place, routes to other maps and the beings.

Messages (see World.receive): 101 the player's place, 102 an NPC or monster, 103 another player,
104 a pet, 105 a being walks, 106 a being leaves; answers 1145 (a route: int map, byte column,
byte row, byte flag 1 = portal to the next row's map) and 1147 (an NPC's name). 1145 sub 3 moves
the player to the asked map and sends it (100) with his place; the place is kept in his state.
"""
import random
import struct
import threading
import time

import server
from server import byte, short, int32

# map id: name, walls (column, row) inside the border, portals (column, row, target map, column,
# row of arrival, column, row the client walks to there)
MAPS = {
    1: ('Tân Thủ Thôn', [(10, r) for r in range(3, 12)], [(18, 7, 101, 2, 7, 9, 3), (5, 13, 201, 9, 2, 9, 10)]),
    101: ('Rừng Phong', [(c, 5) for c in range(4, 15)], [(1, 7, 1, 17, 7, 12, 7)]),
    201: ('Hang Đá', [(c, 6) for c in range(2, 17)], [(9, 1, 1, 5, 12, 5, 9)]),
}
# map flags (World.worldFlags): 0x80000 no party work, 0x1 no PK; the other player is met there too
FLAGS = {101: 0x80000, 201: 0x80001}
NAMES = {9001: 'Trưởng thôn', 9002: 'Sói hoang'}
# id: type, sprite, home column, row, wander radius, level, map
CREATURES = {9001: (4, 312000, 7, 4, 0, 1, 1), 9002: (8, 413000, 6, 9, 3, 200, 1)}
OTHER = {'id': 8001, 'sprite': 110000, 'name': 'Lữ khách', 'col': 4, 'row': 8, 'map': 1,
         'pet': {'id': 8101, 'sprite': 210000, 'name': 'Mèo con'}}
OTHER_MAPS = [OTHER['map']] + list(FLAGS)  # where the other player is met
positions = {}


def blocked(map_id, col, row):
    return col <= 0 or row <= 0 or col >= 19 or row >= 14 or (col, row) in MAPS[map_id][1]


def make_map(player):
    map_id = player.get('map', 1)
    name, walls, portals = MAPS[map_id]
    w, h = 20, 15
    n = w * h
    collision = bytearray((n + 7) // 8)
    for i in range(n):
        if blocked(map_id, i % w, i // w):
            collision[i // 8] |= 1 << (i % 8)
    data = struct.pack('>i', map_id) + struct.pack('>H', len(name.encode())) + name.encode()
    data += struct.pack('>bbi', w, h, FLAGS.get(map_id, 0)) + struct.pack('>%dh' % n, *([-1] * n))
    data += bytes(collision) + bytes(len(collision)) + bytes(n) + struct.pack('>h', 0)
    data += struct.pack('>iii', 0, 0, 0) + struct.pack('>b', len(portals))
    for p in portals:
        target = MAPS[p[2]][0].encode()
        data += struct.pack('>bbibbH', p[0], p[1], p[2], p[5], p[6], len(target)) + target
    return data


server.make_map = make_map


def creature(cid):
    kind, sprite, col, row, radius, level, _ = CREATURES[cid]
    col, row = positions.get(cid, (col, row))
    return (byte(kind), int32(sprite), int32(cid), byte(col), byte(row), int32(radius), int32(0), int32(100),
            int32(50), int32(100), int32(50), int32(0), byte(level - 256 if level > 127 else level), '', int32(0), int32(0), byte(0),
            int32(0))


def send_beings(session):
    map_id = session.player.get('map', 1)
    for cid, c in CREATURES.items():
        if c[6] == map_id:
            session.send(102, *creature(cid))
    if map_id in OTHER_MAPS:
        o, p = OTHER, OTHER['pet']
        values = [int32(o['id']), int32(0), int32(0), int32(0), int32(0), short(12)] + [int32(0)] * 11
        values += [o['name'], int32(0), byte(1), int32(0), byte(0), int32(0), '', int32(0), byte(1), int32(0), '',
                   int32(0), int32(0), int32(0), int32(0), int32(0), short(0), short(0)]
        col, row = positions.get(o['id'], (o['col'], o['row']))
        session.send(103, int32(o['sprite']), byte(col), byte(row), *values)
        session.send(104, int32(o['id']), int32(p['sprite']), int32(p['id']), int32(0), int32(o['id']), p['name'],
                     short(0), byte(1), int32(0), int32(0), short(5), int32(0), '', short(100), short(50),
                     int32(0), int32(0), int32(0), int32(0), int32(0))


@server.on_login
def on_login(session):
    send_beings(session)


@server.handler(1147)
def name(session, args):
    session.send(1147, int32(args[1]), NAMES.get(args[1], '?'))


def find_portal(map_id, target):
    for p in MAPS[map_id][2]:
        if p[2] // 100 == target // 100:
            return p
    return None


@server.handler(1145)
def route(session, args):
    player = session.player
    if args[0] == 0:
        # from the current map through the portals to the asked place
        rows, here = [], player.get('map', 1)
        for _ in range(len(MAPS)):
            portal = find_portal(here, args[1])
            if portal is None or here // 100 == args[1] // 100:
                break
            rows += [int32(here), byte(portal[0]), byte(portal[1]), byte(1)]
            here = portal[2]
        if here // 100 == args[1] // 100:
            rows += [int32(args[1]), byte(args[2]), byte(args[3]), byte(0)]
        else:
            rows = []
        session.send(1145, *rows)
    elif args[0] == 3 and args[1] // 100 != player.get('map', 1) // 100:
        portal = find_portal(player.get('map', 1), args[1])
        if portal is None:
            return
        player['map'], player['col'], player['row'] = portal[2], portal[3], portal[4]
        server.save()
        session.send(100, make_map(player))
        session.send(101, byte(player['col']), byte(player['row']), byte(0))
        send_beings(session)


@server.handler(2032)
def talk(session, args):
    # the result dialog (GameScreen2.onPacket): a line (kind 1), then the end (kind 100) opens it
    if args[2] in NAMES:
        session.send(2, short(2032), int32(0), short(0), byte(0), byte(1),
                     '%s: Chào bạn, hãy cẩn thận với Sói hoang ở phía nam!' % NAMES[args[2]])
        session.send(2, short(2032), int32(0), short(0), byte(0), byte(100), '')


def wander():
    while True:
        time.sleep(5)
        for cid, (kind, sprite, col, row, radius, level, map_id) in CREATURES.items():
            if radius == 0:
                continue
            c, r = col + random.randint(-radius, radius), row + random.randint(-radius, radius)
            if blocked(map_id, c, r):
                continue
            positions[cid] = (c, r)
            push(map_id, cid, c, r)
        # the other player walks about his place too, and his pet follows him in the client
        c, r = OTHER['col'] + random.randint(-2, 2), OTHER['row'] + random.randint(-2, 2)
        if not any(blocked(m, c, r) for m in OTHER_MAPS):
            positions[OTHER['id']] = (c, r)
            for m in OTHER_MAPS:
                push(m, OTHER['id'], c, r)


def push(map_id, being, c, r):
    for s in list(server.sessions):
        if s.player is not None and s.player.get('map', 1) == map_id:
            try:
                s.send(105, int32(being), byte(c), byte(r))
            except OSError:
                pass


threading.Thread(target=wander, daemon=True).start()
