"""Stand-in server plug-in: the menus' panels and requests, the result dialog and the pets.

Messages: 300 a panel's rows (answer to 1023 [short screen id, byte tab, int arg]): short screen
id, byte tab, title, then one string per row. 301 the player's pets (answer to 1130): byte count,
then per pet int id, int kind, name, short level, byte status (1 deployed or ridden), byte mount.
2 the result dialog (GameScreen2.onPacket): [1] short command, [2] int (the end's: the argument its
answer code sends), [3] short input limit, [4] byte answer code, [5] byte kind (1 line, 2 heading,
3 input prompt, 100 end), [6] text. 303 a trade offer, before its dialog (answer code 46 sends
1403 [18, partner, offer number, 0, item, count, price, 0, 0]): int partner, his name, item
name, int item, byte count, int price, byte 0, byte 0. Challenge: answer code 31 sends 1158 [6,
own id, wager]; leaving the guild: code 25 sends 1107 [30, guild id].
1130: [0] the list, [10, id, 0|1] standby or deploy/ride, [1, id] release, [2, id, name] rename.
302 a chat line (answer to 1060 [byte channel 0 all / 1 whisper, string whispered name, string
text]): byte channel, sender, text; a whisper goes to the named player and back to the sender.
A panel's rows may depend on its tab: TABS[(screen id, tab)] before PANELS[screen id].
"""
import itertools

import server
from server import byte, short

PANELS = {
    38: ('Cao nhân điểm hoá', ['Trương lão: cấp 1, 1000 bạc', 'Lý lão: cấp 2, 5000 bạc']),
    60: ('Du khách đăng ký', ['Tài khoản du khách', 'Đăng ký để giữ nhân vật']),
    62: ('Học bí thuật', ['Thiết bố sam: học được', 'Kim cương quyền: bang cấp 2']),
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
    83: ('Nghiên cứu bí thuật', ['Thiết bố sam: 30%', 'Kim cương quyền: chưa']),
    84: ('Hành trang', ['Bình máu x5', 'Kiếm gỗ', 'Áo vải']),
    86: ('Thương thành xu', ['Bình máu lớn: 10 xu', 'Thẻ đổi tên thú: 50 xu']),
    89: ('Thu nạp thành viên', ['Lữ khách Lv12']),
    90: ('Chiêu thức võ học', ['Kiếm pháp cơ bản Lv1', 'Hồi xuân thuật Lv1']),
    91: ('Kĩ năng sinh hoạt', ['Hái thuốc Lv1', 'Đào mỏ Lv1']),
    92: ('Thực lực nhân vật', ['Lực chiến 356', 'Xếp hạng 12']),
    228: ('Vào nông trang', ['Ruộng 1: lúa (chín sau 2 giờ)', 'Ruộng 2: trống']),
}
TABS = {
    (67, 2): ('Trang bị nhân vật', ['Vũ khí: Kiếm gỗ', 'Áo: Áo vải', 'Giày: (trống)']),
    (68, 1): ('Công cáo hệ thống', ['Bảo trì máy chủ 6:00 thứ hai', 'Sự kiện đua thú cuối tuần']),
    (68, 2): ('Phụ bản', ['Hang sói: cấp 10', 'Mộ cổ: cấp 20']),
    (68, 3): ('Sôi nổi hằng ngày', ['Điểm sôi nổi 20/100', 'Nhận thưởng ở 50 điểm']),
    (69, 3): ('Bạn nông trại', ['Lữ khách: nông trại cấp 1']),
    (72, 22): ('Cụ thể nhiệm vụ', ['Diệt 10 Sói hoang: 3/10', 'Thưởng: 200 kinh nghiệm']),
    (73, 1): ('Danh hiệu', ['Tân thủ (đang dùng)']),
    (74, 10): ('Công cáo bang', ['Chưa có công cáo']),
    (83, 34): ('Bí thuật hoàn thành', ['Chưa hoàn thành bí thuật nào']),
    (89, 1): ('Chọn người giao dịch', ['Lữ khách Lv12']),
    (89, 2): ('Chọn người thách đấu', ['Lữ khách Lv12']),
    (92, 1): ('Bảng xếp hạng', ['1. Lữ khách Lv12', '2. Tiểu Mai Lv8']),
}
WARE = ('Kiếm gỗ', 8000001, 1, 100)  # what the other player offers in a trade: name, item, count, price
offers = itertools.count(1)
PETS = [{'id': 501, 'kind': 4100001, 'name': 'Hổ con', 'level': 5, 'status': 1, 'mount': 0},
        {'id': 502, 'kind': 4100002, 'name': 'Ngựa trắng', 'level': 3, 'status': 0, 'mount': 1}]


def result(session, cmd, lines, code=0, ask=None, limit=0, arg=0):
    for text in lines:
        session.send(2, short(cmd), 0, short(0), byte(code), byte(1), text)
    if ask:
        session.send(2, short(cmd), 0, short(limit), byte(code), byte(3), ask)
    session.send(2, short(cmd), arg, short(0), byte(code), byte(100), '')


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
    sid, tab = args[0], args[1] if len(args) > 1 else 0
    if sid == 67 and tab == 10:
        name = present(args[2]) or 'Người chơi'
        session.send(300, short(sid), byte(tab), 'Thông tin ' + name, 'Cấp 12', 'Sức mạnh 15', 'Thân pháp 9')
    elif (sid, tab) in TABS or sid in PANELS:
        title, rows = TABS.get((sid, tab)) or PANELS[sid]
        session.send(300, short(sid), byte(tab), title, *rows)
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
    elif sub == 2 and found and args[2]:
        found['name'] = args[2]
    server.save()
    send_pets(session)


@server.handler(1056)
def request(session, args):
    kind = {1: 'giao dịch', 2: 'thách đấu', 3: 'kết bạn'}.get(args[0], 'yêu cầu')
    name = present(args[1])
    if name and args[0] == 1:
        session.offer = (args[1], next(offers))
        session.send(303, args[1], name, WARE[0], WARE[1], byte(WARE[2]), WARE[3], byte(0), byte(0))
        result(session, 1056, ['%s mời giao dịch: %s x%d, giá %d bạc.' % ((name,) + WARE[:1] + WARE[2:])], 46,
               arg=session.offer[1])
    elif name and args[0] == 2:
        session.challenged = name
        result(session, 1056, ['%s nhận thách đấu.' % name], 31, 'Bạc đặt cược:', 6)
    elif name:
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


GUILD = (7001, 'Thiên Long bang')


@server.handler(1107)
def guild(session, args):
    if args[0] == 3 and session.player.get('guild', GUILD[0]):
        result(session, 1107, ['Rời khỏi %s?' % GUILD[1]], 25, arg=GUILD[0])
    elif args[0] == 3:
        result(session, 1107, ['Bạn chưa vào bang nào.'])
    elif args[0] == 30 and args[1] == session.player.get('guild', GUILD[0]):
        session.player['guild'] = 0
        server.save()
        result(session, 1107, ['Đã rời khỏi ' + GUILD[1]])
    elif args[0] in (40, 41):
        result(session, 1107, ['Đã đặt: ' + args[1]])
    else:
        result(session, 1107, ['Bang hội: đã nhận yêu cầu.'])


@server.handler(1531)
def guide(session, args):
    for text in ('*6Hướng dẫn giang hồ*0', '*2Phím mềm trái*0 mở menu, *2phím mềm phải*0 mở menu hệ thống.',
                 'Phím *30-9*0 dùng kỹ năng và vật phẩm trên thanh phím tắt.',
                 'Chọn người chơi để *3kết bạn*0, *3giao dịch*0, *3tổ đội*0.'):
        session.send(2, short(1531), 0, short(0), byte(0), byte(2), text)
    session.send(2, short(1531), 0, short(0), byte(0), byte(100), '')


def chained(cmd):
    """Handles cmd for the menus' cases; other cases go to the handler another plug-in set."""
    before = server.handlers.get(cmd)

    def register(f):
        def both(session, args):
            if not f(session, args) and before:
                before(session, args)
        server.handlers[cmd] = both
        return f
    return register


@chained(1157)
def team(session, args):
    if args[0] != 2:
        return False
    name = present(args[1])
    result(session, 1157, ['%s đã vào đội.' % name if name else 'Người chơi không ở đây, mời tổ đội bị từ chối.'])
    return True


@chained(1023)
def team_panel(session, args):
    """The team panel (77) of a player in a party also asks whether he leaves it: the dialog's
    answer code 29 sends 1157 [3, id, the farewell typed]."""
    if args[0] != 77 or not getattr(session, 'in_party', False):
        return False
    panel(session, args)
    result(session, 1157, ['Rời khỏi đội? Bấm phím giữa để rời đội, Quay lại để ở lại.'], code=29,
           ask='Lời chào đội (có thể để trống):')
    return True


@chained(2032)
def channel(session, args):
    if args[2] != 150000:
        return False
    result(session, 2032, ['Bạn đang ở thông đạo 1.', 'Thông đạo 2 và 3 đã đầy.'])
    return True


@server.handler(1060)
def chat(session, args):
    channel, target, text = args[0], args[1], args[2]
    me = session.player['name']
    if channel == 1:
        to = [s for s in list(server.sessions) if s.player is not None and s.player['name'] == target]
        if not to and not present_name(target):
            session.send(302, byte(0), 'Hệ thống', target + ' không ở đây.')
            return
        session.send(302, byte(1), 'Bạn -> ' + target, text)
        for s in to:
            s.send(302, byte(1), me, text)
        if not to:
            session.send(302, byte(1), target, 'Chào %s!' % me)
    else:
        for s in list(server.sessions):
            if s.player is not None:
                s.send(302, byte(0), me, text)


def present_name(name):
    try:
        import world
        return name == world.OTHER['name']
    except ImportError:
        return False


@server.handler(1508)
def shop(session, args):
    session.send(300, short(86), byte(1), *((PANELS[86][0],) + tuple(PANELS[86][1])))


def done(cmd):
    @server.handler(cmd)
    def answer(session, args):
        result(session, cmd, ['Đã xong.'])


for cmd in (1158, 1170, 1175, 1176, 1205, 1403, 1518):
    done(cmd)


@chained(1403)
def trade(session, args):
    if args[0] != 18:
        return False
    ok = args[1:3] == list(getattr(session, 'offer', None) or ()) and present(args[1])
    result(session, 1403, ['Đã mua %s x%d của %s với %d bạc.' % (WARE[0], args[5], ok, args[6]) if ok else 'Giao dịch đã huỷ.'])
    session.offer = None
    return True


@chained(1158)
def challenge(session, args):
    if args[0] != 6 or not getattr(session, 'challenged', None):
        return False
    result(session, 1158, ['Thách đấu %s, đặt cược %s bạc.' % (session.challenged, args[2])])
    session.challenged = None
    return True
