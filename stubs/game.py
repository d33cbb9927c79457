"""Stand-in server plug-in (Python 3): skills and combat, HP/MP, death and revival, auto-hunt.

Messages it sends (ids as in Network.java): 202 skill rows, 208 shortcut bar, 209 bag items,
213 auto-potion settings, 205 the player's stats (also every 2 s while MP comes back), 210 party, 211 unread mail, 212 notice,
200 + 203 a result (hit rows, then the action), 204 kill rewards, 206 revive choices, 102 the
killed monster again 3 s later (stubs/world.py's being message) with its line (107),
219 score and money, 216 a potion dropped by a kill flying to its slot, 217 and 218 the hunt's
progress (10 kills: a 220 broadcast to all), 215 + 214 the countdown before the revive choices,
1040 auto-hunt runs left, 201 the cooldown table.
Commands: 1041 use a skill or item, 1415 cancel a cast, 1049 revive, 1040 auto-hunt on/off,
1311 cooldown table sync, 1157 party (1 asked again, 3 leave: answer 210, empty after leaving),
1002 the account's characters ([0]: answer 1002 count, names; [1, name]: that character entered
again with a login answer, 1001).
"""
import struct
import sys
import threading

import server
from server import byte, short

SKILLS = [  # id, MP cost, range, cast ms, cooldown group, damage
    (101, 5, 2, 0, 1, 25),
    (102, 10, 4, 1000, 2, 40),
]
POTION = (901, 801, 30)  # use row id, item number, HP healed
COOLDOWN = 5000
TABLE_VERSION = 1
REVIVE_WAIT = 5  # seconds of the countdown before the revive choices
HUNT = 10  # kills of the hunt
MP_REGEN = 2  # MP that comes back each second
monsters = {}  # monster id -> HP
casts = {}


def skill_row(sid, cost, rng, cast, group):
    """The 22 values of a use row (Resources.collectRows): [3] byte marks a skill."""
    return [9000000 + sid, sid, 1, byte(1), 0, 2, cost * 10 + 2, 1, 10, 0, 0, 0, rng, 0, 0, 0, cast, 0,
            group, 0, 0, 0]


def stats(p):
    """The player's stats by index (Resources.readStats)."""
    v = [0] * 47
    v[2], v[4], v[5], v[6] = p['id'], p['name'], byte(p.get('level', 1)), byte(10)
    v[10], v[11], v[12], v[13] = p['hp'], 100, p['mp'], 50
    v[14], v[18], v[19], v[22] = short(0), p.get('exp', 0), 100, byte(0)
    v[33] = 32 if p['hp'] <= 0 else 0
    v[38], v[39], v[41], v[42], v[45], v[46] = '', byte(0), byte(0), '', short(0), short(0)
    return v


@server.on_login
def enter(session):
    p = session.player
    p.setdefault('hp', 100)
    p.setdefault('mp', 50)
    session.send(205, *stats(p))
    rows = []
    for s in SKILLS:
        rows += skill_row(*s[:5])
    session.send(202, len(SKILLS), *rows)
    session.send(208, byte(0), 9000101, 28, 0, 101, 0, 0, 0, 9000102, 29, 0, 102, 0, 0, 0,
                 8000801, 30, 0, POTION[1], 0, 0, 0)
    send_bag(session)
    session.send(213, 0, 'Bình máu', POTION[1], 2, 0, '', 0, 0)
    session.in_party = True
    send_party(session)
    session.send(211, 1)
    session.send(212, 'Chào mừng!')
    send_hunt(session)
    if not getattr(session, 'regenerating', False):
        session.regenerating = True
        regen(session)


def regen(session):
    """Every 2 s while the player is connected and alive, MP comes back (205 the stats)."""
    p = session.player
    if session not in server.sessions:
        return
    if p['hp'] > 0 and p['mp'] < 50:
        p['mp'] = min(50, p['mp'] + 2 * MP_REGEN)
        session.send(205, *stats(p))
    threading.Timer(2.0, regen, (session,)).start()


def send_bag(session):
    """The bag's potions (209); each use takes one, and with none left the server heals no more."""
    potion = skill_row(POTION[0], 0, 0, 0, 3)
    potion[3], potion[8] = POTION[1], 50
    session.send(209, 1, 60, POTION[1], 'Bình máu', session.player.setdefault('potions', 5), *potion)


def send_stats(session):
    session.send(205, *stats(session.player))
    server.save()


def strike_back(session, monster):
    """The monster hits the player for 15; at 0 HP he dies and gets the revive choices."""
    p = session.player
    if p['hp'] <= 0:
        return
    p['hp'] = max(0, p['hp'] - 15)
    session.send(200, 2, byte(5), p['id'], 220, -15, p['hp'], 0)
    session.send(203, 0, monster, p['id'], 200033, 0)
    if p['hp'] <= 0:
        send_stats(session)
        session.send(215, byte(0))
        session.send(214, REVIVE_WAIT, byte(7))
        threading.Timer(REVIVE_WAIT, revive_ready, (session,)).start()


def revive_ready(session):
    """After the countdown the respawn timer is set and the revive choices come."""
    session.send(215, byte(1))
    session.send(206, 'Bạn đã chết!', 'Về thành hồi sinh', 'Hồi sinh tại chỗ')


@server.handler(1041)
def use(session, args):
    kind, pid, _, target, _, sid, level = args[:7]
    p = session.player
    if kind == 2:  # a potion on himself
        if p.get('potions', 5) <= 0:
            return
        p['potions'] = p.get('potions', 5) - 1
        send_bag(session)
        p['hp'] = min(100, p['hp'] + POTION[2])
        session.send(200, 3, byte(5), p["id"], 220, POTION[2], p['hp'], 0)
        session.send(203, POTION[0] * 1000, p['id'], p['id'], 300002, POTION[0] * 1000)
        return
    skill = [s for s in SKILLS if s[0] == sid]
    if not skill or not target:
        return
    sid, cost, _, cast, group, damage = skill[0]
    p['mp'] = max(0, p['mp'] - cost)

    def result():
        if casts.pop(p['id'], None) != sid:
            return
        hp = max(0, monsters.get(target, 100) - damage)
        monsters[target] = hp if hp > 0 else 100
        session.send(200, 1, byte(5), target, 30221, -damage, hp, 0, p['id'], 370, group, COOLDOWN, 0)
        session.send(203, sid * 1000 + level, p['id'], target, 103001, 0)
        send_stats(session)
        if hp == 0:
            threading.Timer(3.0, respawn, (session, target)).start()
            p['exp'] = p.get('exp', 0) + 10
            session.send(204, 3, 10)
            send_stats(session)
            reward(session)
            if p.get('auto', 0) > 0:
                p['auto'] -= 1
                session.send(1040, p['auto'])
        else:
            strike_back(session, target)

    casts[p['id']] = sid
    if cast > 0:
        threading.Timer(cast / 1000.0, result).start()
    else:
        result()


def respawn(session, monster):
    """A killed monster stands up again with full HP (the world plug-in's being message)."""
    world = sys.modules.get('world')
    if world is not None and monster in world.CREATURES:
        session.send(102, *world.creature(monster))
        session.send(107, monster, 'Gừ... ta trở lại rồi!', 3000)


@server.handler(1415)
def cancel(session, args):
    casts.pop(session.player['id'], None)


@server.handler(1049)
def revive(session, args):
    p = session.player
    p['hp'] = 100 if args[1] == 1 else 50
    send_stats(session)


@server.handler(1040)
def auto(session, args):
    p = session.player
    p['auto'] = 30 if args[1] else 0
    if args[1]:
        session.send(1040, p['auto'])


@server.handler(1311)
def table(session, args):
    if args[1] != TABLE_VERSION:
        data = struct.pack('>hh', TABLE_VERSION, 0)
        session.send(201, byte(0), data)


def send_party(session):
    """The party (210): the player and Tiểu Mai, or none once he has left it."""
    p = session.player
    if not session.in_party:
        session.send(210)
        return
    session.send(210, p['id'], p['name'], short(p.get('level', 1)), 100, p['hp'], 1, p['mp'], 50,
                 9999, 'Tiểu Mai', short(8), 90, 60, 2, 30, 40)


@server.handler(1157)
def party(session, args):
    """[1] the members asked again, [3, id, ...] the player leaves the party."""
    if args[0] == 3:
        session.in_party = False
    if args[0] in (1, 3):
        send_party(session)


@server.handler(1002)
def characters(session, args):
    """[0] the account's characters (the one player), [1, name] enters it again as a login answer."""
    p = session.player
    if args[0] == 0:
        session.send(1002, 1, p['name'])
        return
    session.send(server.LOGIN, byte(p['col']), byte(p['row']), server.int32(p['sprite']), server.make_map(p),
                 *server.player_row(p))
    for hook in server.login_hooks:
        hook(session)


def send_hunt(session):
    """The score and money (219), the hunt's progress ring (217) and its status and hint lines (218)."""
    p = session.player
    session.send(219, p.setdefault('score', 0), p.setdefault('money', 100))
    session.send(217, byte(p.get('kills', 0) * 100 // HUNT))
    session.send(218, 'Săn sói', '%d/%d' % (p.get('kills', 0), HUNT))


def reward(session):
    """A kill: score and money, a potion flying from the middle to its slot, the hunt a step on."""
    p = session.player
    p['score'] = p.get('score', 0) + 10
    p['money'] = p.get('money', 100) + 15
    p['potions'] = p.get('potions', 5) + 1
    session.send(216, POTION[1], 0, 112, 150, 52, 296)  # the potion's slot on the 240x320 screen
    send_bag(session)
    p['kills'] = p.get('kills', 0) + 1
    if p['kills'] >= HUNT:
        p['kills'] = 0
        for s in list(server.sessions):
            if s.player is not None:
                s.send(220, '%s đã diệt %d Sói hoang!' % (p['name'], HUNT), 0xFFFF00)
    send_hunt(session)
    server.save()
