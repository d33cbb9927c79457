"""Stand-in server plug-in: the menus' panels and requests, the result dialog and the pets.

Messages: 300 a panel's rows (answer to 1023 [short screen id, byte tab, int arg]): short screen
id, byte tab, title, then one string per row. 301 the player's pets (answer to 1130): byte count,
then per pet int id, int kind, name, short level, byte status (1 deployed or ridden), byte mount.
2 the result dialog (GameScreen2.onPacket): [1] short command, [2] int 0, [3] short input limit,
[4] byte answer code, [5] byte kind (1 line, 2 heading, 3 input prompt, 100 end), [6] text.
1130: [0] the list, [10, id, 0|1] standby or deploy/ride, [1, id] release, [2, id, name] rename.
"""
import server
from server import byte, short

PANELS = {
    38: ('Cao nhân điểm hoá', ['Trương lão: điểm hoá cấp 1 (1000 bạc)', 'Lý lão: điểm hoá cấp 2 (5000 bạc)']),
    60: ('Du khách đăng ký', ['Tài khoản du khách', 'Đăng ký để giữ nhân vật']),
    62: ('Bang phái bí thuật', ['Thiết bố sam (học được)', 'Kim cương quyền (cần bang cấp 2)']),
    63: ('Tìm khu vực', ['Làng Tân Thủ', 'Rừng phía nam', 'Thành Lạc Dương']),
    64: ('Người chơi xung quanh', ['Lữ khách Lv12']),
    65: ('Tự động tìm đường', ['Làng Tân Thủ', 'Rừng phía nam']),
    66: ('Hoạt động', ['Săn sói hoang 19:00', 'Đua thú cưỡi 20:00']),
    67: ('Thông tin nhân vật', ['Sức mạnh 12', 'Thân pháp 10', 'Trí tuệ 8', 'Thể lực 11']),
    68: ('Nhiệm vụ hoạt động', ['Diệt 10 Sói hoang (3/10)', 'Giao thư cho Trưởng làng']),
    69: ('Bạn thù', ['Bạn: Lữ khách', 'Thù: (trống)']),
    72: ('Danh vọng phe', ['Chính phái 120', 'Tà phái 0']),
    73: ('Thành tựu', ['Lần đầu vào game', 'Diệt 10 quái vật']),
    74: ('Quản lý bang', ['Bang chủ: (chưa có)', 'Thành viên 0/20']),
    75: ('Bảo khố bang', ['Bạc 0', 'Vật phẩm (trống)']),
    76: ('Công xưng bang', ['Bang chủ', 'Phó bang chủ', 'Trưởng lão', 'Bang chúng']),
    77: ('Kiểm tra đội', ['Đội trưởng: (bạn)']),
    78: ('Bang khác', ['Thiên Long bang Lv3', 'Hắc Phong bang Lv1']),
    79: ('Thông tin lãnh địa', ['Làng Tân Thủ: không bang nào chiếm']),
    81: ('Quan hệ sư đồ', ['Sư phụ: (chưa có)', 'Đệ tử: (chưa có)']),
    82: ('Nạp thẻ', ['Thẻ 10.000: 100 xu', 'Thẻ 50.000: 550 xu']),
    83: ('Bang phái bí thuật', ['Thiết bố sam: nghiên cứu 30%', 'Kim cương quyền: chưa nghiên cứu']),
    84: ('Hành trang', ['Bình máu x5', 'Kiếm gỗ', 'Áo vải']),
    86: ('Thương thành xu', ['Bình máu lớn: 10 xu', 'Thẻ đổi tên thú: 50 xu']),
    89: ('Thu nạp thành viên', ['Lữ khách Lv12']),
    90: ('Chiêu thức võ học', ['Kiếm pháp cơ bản Lv1', 'Hồi xuân thuật Lv1']),
    91: ('Kĩ năng sinh hoạt', ['Hái thuốc Lv1', 'Đào mỏ Lv1']),
    92: ('Thực lực nhân vật', ['Lực chiến 356', 'Xếp hạng 12']),
    228: ('Vào nông trang', ['Ruộng 1: lúa (chín sau 2 giờ)', 'Ruộng 2: trống']),
}
PETS = [{'id': 501, 'kind': 4100001, 'name': 'Hổ con', 'level': 5, 'status': 1, 'mount': 0},
        {'id': 502, 'kind': 4100002, 'name': 'Ngựa trắng', 'level': 3, 'status': 0, 'mount': 1}]


def result(session, cmd, lines, code=0, ask=None, limit=0):
    for text in lines:
        session.send(2, short(cmd), 0, short(0), byte(code), byte(1), text)
    if ask:
        session.send(2, short(cmd), 0, short(limit), byte(code), byte(3), ask)
    session.send(2, short(cmd), 0, short(0), byte(code), byte(100), '')


def present(player_id):
    """A player who is there: one logged in, or the world's other player."""
    try:
        import world
        if player_id == world.OTHER['id']:
            return world.OTHER['name']
    except ImportError:
        pass
    for s in list(server.sessions):
        if s.player is not None and s.player['id'] == player_id:
            return s.player['name']
    return None


@server.handler(1023)
def panel(session, args):
    sid = args[0]
    if sid in PANELS:
        title, rows = PANELS[sid]
        session.send(300, short(sid), byte(args[1] if len(args) > 1 else 0), title, *rows)
    elif sid == 443:
        result(session, 1023, ['Đã gửi cho bộ phận phục vụ: ' + args[-1]])


def pets(session):
    p = session.player
    if 'pets' not in p:
        p['pets'] = [dict(x) for x in PETS]
    return p['pets']


def send_pets(session):
    values = []
    for x in pets(session):
        values += [x['id'], x['kind'], x['name'], short(x['level']), byte(x['status']), byte(x['mount'])]
    session.send(301, byte(len(pets(session))), *values)


@server.handler(1130)
def pet(session, args):
    sub, found = args[0], None
    for x in pets(session):
        if len(args) > 1 and x['id'] == args[1]:
            found = x
    if sub == 10 and found:
        for x in pets(session):
            if args[2] == 1 and x['mount'] == found['mount']:
                x['status'] = 0
        found['status'] = args[2]
    elif sub == 1 and found:
        pets(session).remove(found)
        result(session, 1130, ['Đã phóng sinh ' + found['name']])
    elif sub == 2 and found:
        found['name'] = args[2]
    server.save()
    send_pets(session)


@server.handler(1056)
def request(session, args):
    kind = {1: 'giao dịch', 2: 'thách đấu', 3: 'kết bạn'}.get(args[0], 'yêu cầu')
    name = present(args[1])
    if name:
        result(session, 1056, ['%s đã đồng ý %s.' % (name, kind)])
    else:
        result(session, 1056, ['Người chơi không ở đây, %s bị từ chối.' % kind])


@server.handler(1132)
def teacher(session, args):
    if args[0] == 28:
        session.send(300, short(38), byte(0), *((PANELS[38][0],) + tuple(PANELS[38][1])))
        return
    name = present(args[1]) if len(args) > 1 else None
    what = {26: 'điểm hoá', 1: 'nhận đệ', 4: 'bái sư'}.get(args[0], 'yêu cầu')
    result(session, 1132, ['%s: %s %s.' % (what, name or 'Người chơi', 'đã đồng ý' if name else 'không ở đây')])


@server.handler(1107)
def guild(session, args):
    if args[0] == 3:
        result(session, 1107, ['Bạn chưa vào bang nào.'])
    elif args[0] in (40, 41):
        result(session, 1107, ['Đã đặt: ' + args[1]])
    else:
        result(session, 1107, ['Bang hội: đã nhận yêu cầu.'])


@server.handler(1531)
def guide(session, args):
    result(session, 1531, ['Hướng dẫn giang hồ', 'Phím mềm trái mở menu, phím 0-9 dùng kỹ năng.',
                           'Chọn người chơi để kết bạn, giao dịch, tổ đội.'])


@server.handler(1508)
def shop(session, args):
    session.send(300, short(86), byte(1), *((PANELS[86][0],) + tuple(PANELS[86][1])))


def done(cmd):
    @server.handler(cmd)
    def answer(session, args):
        result(session, cmd, ['Đã xong.'])


for cmd in (1158, 1170, 1175, 1176, 1205, 1403, 1518):
    done(cmd)
