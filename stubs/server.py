#!/usr/bin/env python3
"""Stand-in for the game's server (Python 3, standard library only): the core.

It listens on a loopback port (default 127.0.0.1:17001, the client's default server address),
checks and decodes the client's frames, answers the login, and keeps every account's state in a
JSON file so that a later login starts where the player was. Run: python3 stubs/server.py
[--port N] [--state FILE].

Wire format (as SocketSession, ConstantWriter and GraphicsUtil.crc32 do it):
  client -> server frame: short 0xFEFE, byte seq, short len+2, len payload bytes XOR seq,
      int crc (over seq..payload, CRC-32 table, start -1, no final inversion), short 0xAAAA.
      Payload: short command id, then tagged values: 2 byte, 3 short, 4 int, 6 string
      (short byte count + UTF-8).
  server -> client frame: short length (counting itself), then the body: short status, then
      tagged values (the tags above and 7 blob: short count + bytes); the first value is the
      message id: the command's id for an answer, the server's own id for a push.
  1001 login: command (account, password). Answer status 0 (1 = wrong password): [1] byte
      column, [2] byte row, [3] int sprite id, [4] blob map in World's format (see World.load),
      then from [5] on the player's row, Castle.items (player_row: 47 values, [2] id, [4] name,
      [5] level; a plug-in sets others in player['stats'] = {index: value}).

Plug-ins: stubs/world.py, stubs/game.py and stubs/panels.py are imported when present. Each does
`import server` and uses:
  @server.handler(cmd)        def f(session, args): ...   handles command cmd; args are the
                              decoded values (int or str) after the command id.
  @server.on_login            def f(session): ...          runs after the login answer is sent.
  session.send(msg_id, *values, status=0)                  sends a message (an answer or a push).
      Values: str -> string, bytes -> blob, int -> int; server.byte(v), server.short(v),
      server.int32(v) pick the tag.
  session.player              the logged-in account's state (a dict: id, name, password, map,
                              col, row, ...); server.save() writes all states to the JSON file.
  server.make_map(player)     returns the bytes of the player's map in World's format; a plug-in
                              may replace it (server.make_map = ...).
  server.sessions             the open sessions (to push to other players).
"""
import argparse
import importlib
import json
import os
import socket
import struct
import sys
import threading
import traceback
import zlib

if __name__ == '__main__':
    sys.modules['server'] = sys.modules['__main__']

LOGIN = 1001
handlers = {}
login_hooks = []
sessions = []
states = {}
state_file = None
lock = threading.Lock()


class Tagged:
    def __init__(self, tag, value):
        self.tag, self.value = tag, value


def byte(v):
    return Tagged(2, v)


def short(v):
    return Tagged(3, v)


def int32(v):
    return Tagged(4, v)


def handler(cmd):
    def register(f):
        handlers[cmd] = f
        return f
    return register


def on_login(f):
    login_hooks.append(f)
    return f


def crc32(data):
    """GraphicsUtil.crc32: the standard table, start -1, no final inversion."""
    return zlib.crc32(data) ^ 0xFFFFFFFF


def encode(values):
    out = b''
    for v in values:
        if not isinstance(v, Tagged):
            v = Tagged(6, v) if isinstance(v, str) else Tagged(7, v) if isinstance(v, bytes) else Tagged(4, v)
        if v.tag == 2:
            out += struct.pack('>Bb', 2, v.value)
        elif v.tag == 3:
            out += struct.pack('>Bh', 3, v.value)
        elif v.tag == 4:
            out += struct.pack('>Bi', 4, v.value)
        else:
            data = v.value.encode('utf-8') if v.tag == 6 else v.value
            out += struct.pack('>BH', v.tag, len(data)) + data
    return out


def decode(payload):
    """ConstantWriter's payload: the command id and its values."""
    cmd, = struct.unpack_from('>h', payload, 0)
    pos, args = 2, []
    while pos < len(payload):
        tag = payload[pos]
        pos += 1
        if tag == 2:
            args.append(struct.unpack_from('>b', payload, pos)[0])
            pos += 1
        elif tag == 3:
            args.append(struct.unpack_from('>h', payload, pos)[0])
            pos += 2
        elif tag == 4:
            args.append(struct.unpack_from('>i', payload, pos)[0])
            pos += 4
        elif tag == 6:
            n, = struct.unpack_from('>H', payload, pos)
            args.append(payload[pos + 2:pos + 2 + n].decode('utf-8'))
            pos += 2 + n
        else:
            raise ValueError('unknown tag %d' % tag)
    return cmd, args


def make_map(player):
    """A plain 20 x 15 map: grass inside a wall, no frame sheet (World draws plain colours)."""
    w, h = 20, 15
    n = w * h
    collision = bytearray((n + 7) // 8)
    for row in range(h):
        for col in range(w):
            if row in (0, h - 1) or col in (0, w - 1):
                i = col + row * w
                collision[i // 8] |= 1 << (i % 8)
    data = struct.pack('>i', player.get('map', 1)) + struct.pack('>H', len('Tân Thủ Thôn'.encode())) + \
        'Tân Thủ Thôn'.encode() + struct.pack('>bbi', w, h, 0)
    data += struct.pack('>%dh' % n, *([-1] * n)) + bytes(collision) + bytes(len(collision)) + bytes(n)
    return data + struct.pack('>h', 0) + struct.pack('>iiib', 0, 0, 0, 0)


# The types of the player's row (Castle.items) where it is not an int: [4] name, [5] level, ...
ROW_TYPES = {4: str, 5: byte, 6: byte, 14: short, 22: byte, 38: str, 39: byte, 42: str, 45: short, 46: short}


def player_row(player):
    """Castle.items: [2] id, [4] name, [5] level; a plug-in may set others in player['stats']."""
    values = {2: player['id'], 4: player['name'], 5: 1}
    values.update({int(k): v for k, v in player.get('stats', {}).items()})
    row = []
    for i in range(47):
        kind = ROW_TYPES.get(i, int32)
        v = values.get(i, '' if kind is str else 0)
        row.append(v if kind is str else kind(v))
    return row


def save():
    with lock:
        with open(state_file, 'w') as f:
            json.dump(states, f, ensure_ascii=False, indent=1)


class Session:
    def __init__(self, conn):
        self.conn = conn
        self.player = None
        self.out = threading.Lock()

    def send(self, msg_id, *values, status=0):
        body = struct.pack('>h', status) + encode((short(msg_id),) + values)
        with self.out:
            self.conn.sendall(struct.pack('>H', len(body) + 2) + body)

    def read(self, n):
        data = b''
        while len(data) < n:
            part = self.conn.recv(n - len(data))
            if not part:
                raise EOFError
            data += part
        return data

    def read_frame(self):
        head = self.read(5)
        marker, seq, length = struct.unpack('>HBH', head)
        rest = self.read(length - 2 + 6)
        payload, crc, trailer = rest[:-6], struct.unpack('>I', rest[-6:-2])[0], rest[-2:]
        if marker != 0xFEFE or trailer != b'\xaa\xaa' or crc != crc32(head[2:] + payload):
            raise ValueError('bad frame')
        return decode(bytes(b ^ seq for b in payload))

    def login(self, account, password):
        with lock:
            player = states.get(account)
            if player is None:
                player = states[account] = {'id': len(states) + 1, 'name': account, 'password': password,
                                            'sprite': 110000, 'map': 1, 'col': 5, 'row': 5}
        if player['password'] != password:
            self.send(LOGIN, status=1)
            return
        save()
        self.player = player
        self.send(LOGIN, byte(player['col']), byte(player['row']), int32(player['sprite']), make_map(player),
                  *player_row(player))
        for hook in login_hooks:
            hook(self)

    def serve(self):
        sessions.append(self)
        try:
            while True:
                cmd, args = self.read_frame()
                try:
                    if cmd == LOGIN:
                        self.login(*args)
                    elif cmd in handlers and self.player is not None:
                        handlers[cmd](self, args)
                    else:
                        print('unhandled command', cmd, args, flush=True)
                except (ConnectionError, OSError):
                    raise
                except Exception:
                    traceback.print_exc()
        except (EOFError, ConnectionError, OSError):
            pass
        except ValueError as e:
            print(e, flush=True)
        finally:
            sessions.remove(self)
            self.conn.close()


def main():
    global state_file, states
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=17001)
    parser.add_argument('--state', default=os.path.expanduser('~/.game_server_state.json'))
    opts = parser.parse_args()
    state_file = opts.state
    if os.path.exists(state_file):
        with open(state_file) as f:
            states = json.load(f)
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    for name in ('world', 'game', 'panels'):
        if os.path.exists(os.path.join(sys.path[0], name + '.py')):
            importlib.import_module(name)
    listener = socket.socket()
    listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    listener.bind(('127.0.0.1', opts.port))
    listener.listen(5)
    print('listening on 127.0.0.1:%d' % opts.port, flush=True)
    while True:
        conn, _ = listener.accept()
        threading.Thread(target=Session(conn).serve, daemon=True).start()


if __name__ == '__main__':
    main()
