# A stand-in for the messenger's gateway server and its resource file server, for local runs and
# tests only. It speaks the wire protocol as the client code fixes it (see the client's app/Login.java,
# app/StreamReader.java and MessengerEventHandler.handleCommand):
#   socket mode: one request a line "k=urlenc(v);...;\n"; exactly one reply line per request, in order,
#                "e_result=OK;k=urlenc(v);...;\n"; event lines "type:time:user:network:k=urlenc(v);...;\n"
#                at any time; after a proxy/retrieve_file reply, exactly e_length raw bytes.
#   HTTP mode:   POST .../dispatch[;k=v]?cnt=..; the reply fields are response headers, the body holds the
#                event lines queued for that client (events a request causes go out with a later reply).
# It also serves the resource files (languages, emoticon packs, pictures) and /_log, /_reset (and more, see do_POST) for tests.
# The language list (English from the app's en.txt, then stubs/languages/*.txt) makes a first run offer the
# language choice, so after /_reset it is empty until POST /_languages asks for it once.
# Python 3 standard library only.  Start: python3 stubs/server.py [--host H] [--socket-port N] [--http-port N]
import argparse, base64, json, os, random, socket, socketserver, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
NETWORKS = "MSN,YAHOO,AIM,GTALK,ICQ,FBCONNECT,MYSPACE,HYVES"
OFFLINE, HIDDEN = "FLN", "HDN"   # presence codes the server itself pushes; others are stored as sent
MIN_PASSWORD = 4
CLIENT_TIMEOUT = 120             # seconds a client may stay without connection/request before sign-out
BANNER_REFRESH_MS = 300000
LANG_NAMES = {"en": "English", "de": "Deutsch", "fr": "Francais", "es": "Espanol", "it": "Italiano",
              "nl": "Nederlands", "pt": "Portugues", "tr": "Turkce", "pl": "Polski", "ru": "Russkij"}
TIPS = ["Press # three times to see the details of your connection.",
        "Send a nudge from the chat menu to get a friend's attention.",
        "Use quick texts to answer with a single key.",
        "You can invite more friends into a chat to start a group conversation."]
BANNERS = [("1", "Invite your friends to chat"),   # served in turn: a text link (type 1)
           ("2", None),                            # or an image (type 2)
           ("1", "Get new emoticons")]


def enc(value):
    return quote(str(value), safe="")


def token():
    return "%016x" % random.getrandbits(64)


def now_ms():
    return int(time.time() * 1000)


def xml_escape(text):
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('"', "&quot;")


def parse_pairs(text, sep):
    out = {}
    for part in text.split(sep):
        if part:
            k, _, v = part.partition("=")
            out[k.strip()] = unquote_plus(v)
    return out


def cookie_jars(fields, cookies):
    """Where a request may carry its client's sid: the cookies given, a Cookie field, the fields themselves."""
    return list(cookies) + [parse_pairs(fields.get("Cookie", ""), ";"), fields]


def last_seq(fields):
    """The seq of the last event the client got, from its e_time (0: none)."""
    e_time = fields.get("e_time") or ""
    return int(e_time) if e_time.isdigit() else 0


def blank_png(width, height):
    """A plain light-grey PNG placeholder of the given size."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b"".join(b"\x00" + b"\xdd\xdd\xdd" * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def image_type(data):
    if data.startswith(b"\x89PNG"):
        return "png", "image/png"
    if data.startswith(b"GIF8"):
        return "gif", "image/gif"
    return "jpg", "image/jpeg"


class Fail(Exception):
    """A request that is answered with e_result=KO, e_error and any extra reply fields."""
    def __init__(self, error, **extra):
        Exception.__init__(self, error)
        self.fields = dict(extra, e_error=error)


class Conn:
    """One socket connection; writes are serialised by the gateway lock."""
    def __init__(self, sock):
        self.sock, self.client, self.alive = sock, None, True

    def write(self, data):
        if not self.alive:
            return False
        try:
            self.sock.sendall(data)
            return True
        except OSError:
            self.alive = False
            return False


class Client:
    """One running client: the socket it is bound to (or none in HTTP mode), its event queue, its master
    login and the network sessions signed in through it."""
    def __init__(self):
        self.sid, self.conn, self.queue = token(), None, []
        self.master, self.hash = None, None
        self.sessions = set()            # identity keys
        self.last_seen = time.time()


class Master:
    def __init__(self, user, password, fields):
        self.user, self.password = user, password
        self.email = fields.get("e_email", "")
        self.newsletter = fields.get("e_newsletter") == "true"
        self.gender, self.dob = fields.get("e_gender", ""), fields.get("e_dob", "")
        self.phone_uuid = None
        self.logins = []                 # {"service", "user", "password", "signin"}
        self.status, self.away = "NLN", ""
        self.picture = None
        self.profile, self.targeting, self.feature_log, self.survey = {}, None, [], []

    def find_login(self, f, must=True):
        for login in self.logins:
            if login["service"] == f.get("e_service") and login["user"].lower() == f.get("e_user", "").lower():
                return login
        if must:
            raise Fail("UNKNOWN_LOGIN")


class Identity:
    """An account on one IM network (the stand-in plays the networks too); registered at its first
    sign-in with the password given then."""
    def __init__(self, net, login):
        self.net, self.login, self.key = net, login, (net, login.lower())
        self.password, self.client, self.hash = None, None, None
        self.screen, self.status, self.cs, self.busy, self.dp = login, OFFLINE, "", False, None
        self.contacts = {}               # key -> {"user", "group", "blocked"}
        self.groups = {}                 # group id -> name
        self.allow, self.blocked = set(), set()   # who may see this identity's presence / is blocked
        self.pending = {}                # key -> login of users asking to add this identity
        self.offline = []                # (from, msg, time)
        self.last_chat = {}              # key -> (login, time)
        self.stream = (False, 0)         # lifestream (enabled, limit)


class Gateway:
    def __init__(self, host, socket_port, http_port):
        self.host, self.socket_port, self.http_port = host, socket_port, http_port
        self.lock = threading.Condition(threading.RLock())
        self.ctx = threading.local()
        self.reset()
        self.languages, self.languages_once = True, False

    def reset(self):
        for client in getattr(self, "clients", {}).values():
            if client.conn:
                client.conn.alive = False
                try:
                    client.conn.sock.shutdown(socket.SHUT_RDWR)
                except OSError:
                    pass
        self.clients, self.masters, self.idents, self.hashes = {}, {}, {}, {}
        self.rooms, self.files, self.posts, self.banners = {}, {}, {}, {}
        self.log, self.seq, self.counter, self.tip = [], 0, 0, 0
        self.banner_timeout = BANNER_REFRESH_MS
        self.sockets_off = False
        self.languages, self.check = False, {}

    def next_id(self, prefix):
        self.counter += 1
        return "%s%d" % (prefix, self.counter)

    def base_url(self):
        return "http://%s:%d" % (self.host, self.http_port)

    # ---- events -------------------------------------------------------------------------------
    def push(self, client, kind, user, net, params):
        self.seq = max(self.seq + 1, now_ms())
        body = "".join("%s=%s;" % (k, enc(v)) for k, v in params if v is not None)
        line = "%d:%d:%s:%s:%s\n" % (kind, self.seq, user, net, body)
        deferred = getattr(self.ctx, "deferred", None)
        if client.conn and getattr(self.ctx, "client", None) is client and deferred is not None:
            deferred.append(line)        # written right after the reply to the current request
        elif not (client.conn and client.conn.write(line.encode("utf-8"))):
            client.queue.append((self.seq, line))
        self.lock.notify_all()

    def emit(self, ident, kind, params, client=None):
        client = client or ident.client
        if client:
            self.push(client, kind, ident.login, ident.net, params)

    def emit_master(self, client, kind, params):
        self.push(client, kind, client.master.user if client.master else "", "MASTER", params)

    def take_queue(self, client, since):
        lines = [line for seq, line in client.queue if seq > since]
        client.queue = []
        return lines

    # ---- clients ------------------------------------------------------------------------------
    def client_for(self, fields, conn=None, cookies=()):
        if conn and conn.client:
            return conn.client
        client = None
        for jar in cookie_jars(fields, cookies):
            client = client or self.clients.get(jar.get("sid"))
        if client is None and fields.get("e_hash"):
            ident = self.hashes.get(fields["e_hash"])
            masters = [c for c in self.clients.values() if c.hash == fields["e_hash"]]
            client = ident.client if ident else (masters[0] if masters else None)
        if client is None:
            client = Client()
            self.clients[client.sid] = client
        if conn:
            self.bind(client, conn, fields)
        return client

    def bind(self, client, conn, fields):
        client.conn, conn.client = conn, client
        self.ctx.client = client
        self.ctx.deferred.extend(self.take_queue(client, last_seq(fields)))

    def drop_conn(self, conn):
        with self.lock:
            conn.alive = False
            if conn.client and conn.client.conn is conn:
                conn.client.conn = None
                conn.client.last_seen = time.time()

    def reap(self):
        while True:
            time.sleep(5)
            with self.lock:
                for client in list(self.clients.values()):
                    if client.conn is None and time.time() - client.last_seen > CLIENT_TIMEOUT:
                        self.sign_out_client(client)
                        del self.clients[client.sid]

    # ---- dispatch -----------------------------------------------------------------------------
    def dispatch(self, client, fields, mode):
        action = fields.get("e_action", "")
        ident = self.hashes.get(fields.get("e_hash"))
        user = client.master.user if client.master else (ident.login if ident else fields.get("e_user", ""))
        self.log.append({"action": action, "user": user, "fields": fields, "mode": mode})
        client.last_seen = time.time()
        handler = getattr(self, "a_" + action, None)
        try:
            if handler is None:
                raise Fail("UNKNOWN_ACTION")
            reply = handler(client, fields, mode) or {}
            reply = dict(reply, e_result="OK")
        except Fail as fail:
            reply = dict(fail.fields, e_result="KO")
        return reply

    def session(self, fields):
        ident = self.hashes.get(fields.get("e_hash"))
        if ident is None or ident.client is None:
            raise Fail("INVALID_SESSION")
        return ident

    def need_master(self, client):
        if client.master is None:
            raise Fail("NOT_LOGGED_IN")
        return client.master

    def ident(self, net, login):
        key = (net, login.lower())
        if key not in self.idents:
            self.idents[key] = Identity(net, login)
        return self.idents[key]

    # ---- connection actions -------------------------------------------------------------------
    def a_check(self, client, f, mode):
        server = self.host if mode == "socket" else "%s:%d" % (self.host, self.http_port)
        port = self.socket_port if mode == "socket" else self.http_port
        return dict({"e_server": server, "e_port": str(port), "e_status": "0", "e_updateavailable": "false"}, **self.check)

    def a_handshake(self, client, f, mode):
        if not f.get("e_protocol"):
            raise Fail("PROTOCOL_MISSING")

    def a_ping(self, client, f, mode):
        pass

    def a_poll(self, client, f, mode):
        if client.master is None and not client.sessions:
            raise Fail("Your session has expired.")

    def a_recover(self, client, f, mode):
        found = [c for c in self.clients.values() if c.hash and c.hash == f.get("e_hash")]
        if not found or found[0].master.user.lower() != f.get("e_user", "").lower():
            raise Fail("SESSION_EXPIRED")
        if found[0] is not client:
            if not client.master and not client.sessions:
                self.clients.pop(client.sid, None)
            if mode == "socket":
                self.bind(found[0], client.conn, f)
            return {"set-cookie": "sid=" + found[0].sid}

    def a_network_support(self, client, f, mode):
        return {"e_networks": NETWORKS}

    # ---- master account -----------------------------------------------------------------------
    def a_ea_create(self, client, f, mode):
        user, password = f.get("e_user", ""), f.get("e_password", "")
        if not user or not password:
            raise Fail("INVALID_INPUT")
        if user.lower() in self.masters:
            raise Fail("MASTER_EXISTS")
        if len(password) < MIN_PASSWORD:
            raise Fail("PASSWORD_LENGTH")
        master = self.masters[user.lower()] = Master(user, password, f)
        return self.master_login(client, master, f)

    def a_ea_login(self, client, f, mode):
        master = self.masters.get(f.get("e_user", "").lower())
        if master is None:
            raise Fail("UNKNOWN_ACCOUNT", e_code="MASTER_INVALID")
        if master.password != f.get("e_password"):
            raise Fail("INVALID_PASSWORD")
        return self.master_login(client, master, f)

    def master_login(self, client, master, f):
        for other in list(self.clients.values()):
            if other is not client and other.master is master:
                self.emit_master(other, 1, [("reason", "Signed in from another location")])
                self.sign_out_client(other)
        taken = list(client.sessions) if f.get("e_action") == "ea_create" else []   # a master made after a network sign-in
        if not taken:                                                                # keeps that session as its account
            self.sign_out_client(client)
        client.master, client.hash = master, token()
        master.status = f.get("e_status") or "NLN"
        master.phone_uuid = master.phone_uuid or f.get("e_phone_uuid") or token()
        for login in master.logins:
            known = self.idents.get((login["service"], login["user"].lower()))
            valid = known is None or known.password in (None, login["password"])
            self.emit_master(client, 23, [("service", login["service"]), ("user", login["user"]),
                                          ("signin", str(login["signin"]).lower()), ("valid", str(valid).lower())])
        if master.targeting:
            gender = {"M": "0", "F": "1"}.get(master.targeting["gender"], master.targeting["gender"])
            self.emit_master(client, 25, [("targetid", "1:%s;2:%s" % (gender, master.targeting["age"]))])
        signins = [(login, token()) for login in master.logins if login["signin"]]
        for login, session_hash in signins:      # first the accounts' sign-ins begin (20): the client then
            self.push(client, 20, login["user"], login["service"], [("hash", session_hash)])
        self.emit_master(client, 0, [])          # shows the contacts and reads its recent chats before they come
        for login, session_hash in signins:
            self.sign_in(client, login["service"], login["user"], login["password"], master.status, session_hash)
        master.logins += [{"service": i.net, "user": i.login, "password": i.password, "signin": True}
                          for i in map(self.idents.get, taken)]
        return {"e_hash": client.hash, "e_phone_uuid": master.phone_uuid, "set-cookie": "sid=" + client.sid}

    def a_ea_get_profile(self, client, f, mode):
        master = self.need_master(client)
        self.emit_master(client, 19, [("email", master.email), ("newsletter", "1" if master.newsletter else "0")])

    def a_ea_update_profile(self, client, f, mode):
        master = self.need_master(client)
        if "e_password" in f:
            if len(f["e_password"]) < MIN_PASSWORD:
                self.emit_master(client, 24, [("operation", "update_ea"), ("status", "FAIL"), ("msg", "PASSWORD_LENGTH")])
                raise Fail("PASSWORD_LENGTH")
            master.password = f["e_password"]
        master.email = f.get("e_email", master.email)
        if "e_newsletter" in f:
            master.newsletter = f["e_newsletter"] == "true"
        self.emit_master(client, 24, [("operation", "update_ea"), ("status", "OK")])

    def a_save_profile(self, client, f, mode):
        self.need_master(client).profile.update(parse_pairs(f.get("e_profile", ""), "&"))

    def a_ea_add_login(self, client, f, mode):
        master = self.need_master(client)
        service, user = f.get("e_service", ""), f.get("e_user", "")
        result = [("operation", "add_login"), ("user", user), ("service", service)]
        if not service or not user or master.find_login(f, must=False):
            self.emit_master(client, 24, result + [("status", "FAIL"), ("msg", "LOGIN_EXISTS" if user else "INVALID_INPUT")])
            return
        signin = f.get("e_signin") == "true"
        master.logins.append({"service": service, "user": user, "password": f.get("e_password", ""), "signin": signin})
        if signin:                       # the sign-in's event 20 comes first: it takes the client's pending session
            self.sign_in(client, service, user, f.get("e_password", ""), f.get("e_initial") or master.status)
        self.emit_master(client, 24, result + [("status", "OK")])

    def a_ea_update_login(self, client, f, mode):
        master = self.need_master(client)
        login = master.find_login(f)
        login["password"] = f.get("e_password", login["password"])
        login["signin"] = f.get("e_signin", "true") == "true"
        if f.get("e_newuser"):
            old = self.idents.get((login["service"], login["user"].lower()))
            if old and old.client is client:
                self.sign_out(old)
            self.emit_master(client, 22, [("user", login["user"]), ("newuser", f["e_newuser"]), ("service", login["service"])])
            login["user"] = f["e_newuser"]

    def a_ea_remove_login(self, client, f, mode):
        master = self.need_master(client)
        login = master.find_login(f)
        master.logins.remove(login)
        ident = self.idents.get((login["service"], login["user"].lower()))
        if ident and ident.client is client:
            self.sign_out(ident)
        self.emit_master(client, 24, [("operation", "remove_login"), ("status", "OK"), ("user", login["user"]),
                                      ("service", login["service"])])

    def a_ea_login_network(self, client, f, mode):
        master = self.need_master(client)
        login = master.find_login(f)
        self.sign_in(client, login["service"], login["user"], login["password"], f.get("e_status") or master.status)

    def a_login(self, client, f, mode):
        if not f.get("e_network"):
            raise Fail("INVALID_INPUT")
        self.sign_in(client, f["e_network"], f.get("e_user", ""), f.get("e_password", ""), f.get("e_status") or "NLN")
        return {"set-cookie": "sid=" + client.sid}

    def a_logout(self, client, f, mode):
        if f.get("e_network") == "MASTER":
            self.sign_out_client(client)
        else:
            self.emit(self.session(f), 1, [])    # the network answers its logout with a disconnect
            self.sign_out(self.session(f))

    # ---- network sessions and presence --------------------------------------------------------
    def sign_in(self, client, net, login, password, status, session_hash=None):
        ident = self.ident(net, login)
        if session_hash is None:                 # else its event 20 went out already
            session_hash = token()
            self.push(client, 20, login, net, [("hash", session_hash)])
        if not login or not password or ident.password is not None and ident.password != password:
            error = "Invalid password" if login and password else "Missing user name or password"
            self.push(client, 5, login, net, [("error", error)])
            self.push(client, 1, login, net, [("reason", error)])
            return
        if ident.client and ident.client is not client:
            self.emit(ident, 1, [("reason", "Signed in from another location")])
            self.sign_out(ident)
        elif ident.client is client:
            self.sign_out(ident, notify=False)
        ident.login, ident.password, ident.hash = login, password, session_hash
        ident.client, ident.status, ident.busy = client, status, False
        if client.master and client.master.picture:
            ident.dp = client.master.picture
        client.sessions.add(ident.key)
        self.hashes[ident.hash] = ident
        self.emit(ident, 0, [])
        for gid, name in ident.groups.items():
            self.emit(ident, 13, [("action", "add"), ("name", name), ("id", gid)])
        for key in ident.contacts:
            self.emit(ident, 2, self.contact_params(ident, key, "add"))
        self.emit(ident, 2, self.self_params(ident))
        for key, user in ident.pending.items():
            self.emit(ident, 2, [("action", "new"), ("user", user), ("screen", self.ident(*key).screen)])
        for sender, msg, when in ident.offline:
            self.emit(ident, 18, [("from", sender), ("msg", msg), ("time", when)])
        ident.offline = []
        for user, when in ident.last_chat.values():
            self.emit(ident, 32, [("user", user), ("time", when)])
        self.notify_watchers(ident)

    def sign_out(self, ident, notify=True):
        for rid, room in list(self.rooms.items()):
            if ident.key in room["members"]:
                self.leave_room(rid, ident)
        if ident.client:
            ident.client.sessions.discard(ident.key)
        self.hashes.pop(ident.hash, None)
        ident.client, ident.hash, ident.status = None, None, OFFLINE
        if notify:
            self.notify_watchers(ident)

    def sign_out_client(self, client):
        for key in list(client.sessions):
            self.sign_out(self.idents[key])
        client.master, client.hash = None, None

    def visible_status(self, ident, viewer):
        if (ident.client is None or ident.status in (OFFLINE, HIDDEN) or viewer.key in ident.blocked
                or viewer.key not in ident.allow):
            return OFFLINE
        return ident.status

    def contact_params(self, viewer, key, action):
        entry, other = viewer.contacts[key], self.ident(*key)
        status = self.visible_status(other, viewer)
        return [("action", action), ("user", entry["user"]), ("screen", other.screen), ("status", status),
                ("bi", "true" if other.busy and status != OFFLINE else "false"), ("cs", other.cs),
                ("dp", other.dp), ("group", entry["group"]), ("blocked", str(entry["blocked"]).lower())]

    def self_params(self, ident):
        return [("action", "update"), ("screen", ident.screen), ("status", ident.status),
                ("bi", str(ident.busy).lower()), ("cs", ident.cs), ("dp", ident.dp)]

    def watchers(self, ident):
        return [w for w in self.idents.values() if w.client and ident.key in w.contacts]

    def update_contact(self, viewer, key):
        """Sends the viewer (if signed in) its contact's entry anew, if it lists that contact."""
        if key in viewer.contacts:
            self.emit(viewer, 2, self.contact_params(viewer, key, "update"))

    def notify_watchers(self, ident):
        for watcher in self.watchers(ident):
            self.update_contact(watcher, ident.key)

    def a_status(self, client, f, mode):
        if f.get("e_network") == "MASTER":
            master = self.need_master(client)
            master.status, master.away = f.get("e_status") or master.status, f.get("e_message", "")
            targets = [self.idents[key] for key in client.sessions]
        else:
            targets = [self.session(f)]
            targets[0].busy = f.get("e_busy") == "true"
        for ident in targets:
            ident.status, ident.cs = f.get("e_status") or ident.status, f.get("e_message", ident.cs)
            self.emit(ident, 2, self.self_params(ident))
            self.notify_watchers(ident)

    def a_screen(self, client, f, mode):
        ident = self.session(f)
        ident.screen = f.get("e_screen") or ident.login
        self.emit(ident, 2, self.self_params(ident))
        self.notify_watchers(ident)

    # ---- contacts -----------------------------------------------------------------------------
    def a_add_contact(self, client, f, mode):
        me, user = self.session(f), f.get("e_user", "").strip()
        if not user or ":" in user or ";" in user or user.lower() == me.login.lower():
            raise Fail("Invalid contact id")
        other = self.ident(me.net, user)
        if other.key in me.contacts:
            raise Fail("The contact is already in your list")
        group = f.get("e_group") or ""
        if group and group not in me.groups:
            me.groups[group] = group
            self.emit(me, 13, [("action", "add"), ("name", group), ("id", group)])
        me.contacts[other.key] = {"user": user, "group": group, "blocked": other.key in me.blocked}
        me.allow.add(other.key)
        me.pending.pop(other.key, None)
        self.emit(me, 2, self.contact_params(me, other.key, "add"))
        if me.key not in other.allow and me.key not in other.blocked and me.key not in other.pending:
            other.pending[me.key] = me.login
            self.emit(other, 2, [("action", "new"), ("user", me.login), ("screen", me.screen)])
        self.update_contact(other, me.key)

    def a_delete_contact(self, client, f, mode):
        me = self.session(f)
        entry = me.contacts.pop((me.net, f.get("e_user", "").lower()), None)
        if entry is None:
            raise Fail("NOT_A_CONTACT")
        self.emit(me, 2, [("action", "del"), ("user", entry["user"])])

    def a_accept_contact(self, client, f, mode):
        me, user = self.session(f), f.get("e_user", "")
        other = self.ident(me.net, user)
        me.pending.pop(other.key, None)
        if f.get("e_add") == "true":
            me.allow.add(other.key)
            if other.key not in me.contacts:
                me.contacts[other.key] = {"user": user, "group": "", "blocked": False}
                self.emit(me, 2, self.contact_params(me, other.key, "add"))
        elif f.get("e_block") == "true":
            me.blocked.add(other.key)
        self.update_contact(other, me.key)

    def set_blocked(self, f, blocked):
        me = self.session(f)
        other = self.ident(me.net, f.get("e_user", ""))
        (me.blocked.add if blocked else me.blocked.discard)(other.key)
        if other.key in me.contacts:
            me.contacts[other.key]["blocked"] = blocked
        self.update_contact(me, other.key)
        self.update_contact(other, me.key)

    def a_block_contact(self, client, f, mode):
        self.set_blocked(f, True)

    def a_unblock_contact(self, client, f, mode):
        self.set_blocked(f, False)

    # ---- messages -----------------------------------------------------------------------------
    def deliver(self, me, user, kind, params):
        other = self.ident(me.net, user)
        if me.key in other.blocked:
            return
        if kind == 3:
            when = now_ms()
            me.last_chat[other.key] = (user, when)
            other.last_chat[me.key] = (me.login, when)
            if other.client is None:
                other.offline.append((me.login, dict(params)["msg"], when))
                return
        self.emit(other, kind, [("from", me.login)] + params)

    def a_send_message(self, client, f, mode):
        me = self.session(f)
        if not f.get("e_user"):
            raise Fail("INVALID_INPUT")
        self.deliver(me, f["e_user"], 3, [("msg", f.get("e_message", ""))])

    def a_typing(self, client, f, mode):
        self.deliver(self.session(f), f.get("e_user", ""), 4, [("mode", f.get("e_mode"))])

    def a_buzz(self, client, f, mode):
        self.deliver(self.session(f), f.get("e_user", ""), 12, [])

    def a_leave(self, client, f, mode):
        self.session(f)

    # ---- rooms --------------------------------------------------------------------------------
    def room_of(self, f, member=True):
        me, room = self.session(f), self.rooms.get(f.get("e_room"))
        if room is None or (member and me.key not in room["members"]):
            raise Fail("UNKNOWN_ROOM")
        return me, room

    def to_room(self, room, me, kind, params):
        for key in room["members"]:
            if key != me.key:
                self.emit(self.idents[key], kind, [("from", me.login)] + params)

    def a_invite_contact(self, client, f, mode):
        me = self.session(f)
        rid = f.get("e_room") or self.next_id("room")
        room = self.rooms.setdefault(rid, {"net": me.net, "members": {me.key}, "invited": {}})
        room["members"].add(me.key)
        for user in filter(None, [u.strip() for u in f.get("e_user", "").split(",")]):
            other = self.ident(me.net, user)
            if other.key not in room["members"] and me.key not in other.blocked:
                room["invited"][other.key] = me.key
                self.emit(other, 17, [("user", me.login), ("msg", f.get("e_message", "")), ("room", rid)])

    def a_accept_invitation(self, client, f, mode):
        me, room = self.room_of(f, member=False)
        if me.key not in room["invited"]:
            raise Fail("NOT_INVITED")
        del room["invited"][me.key]
        for key in room["members"]:
            self.emit(me, 10, [("user", self.idents[key].login), ("action", "joined"), ("room", f["e_room"])])
            self.emit(self.idents[key], 10, [("user", me.login), ("action", "joined"), ("room", f["e_room"])])
        room["members"].add(me.key)

    def a_decline_invitation(self, client, f, mode):
        me, room = self.room_of(f, member=False)
        inviter = room["invited"].pop(me.key, None)
        if inviter is None:
            raise Fail("NOT_INVITED")
        self.emit(self.idents[inviter], 3, [("from", me.login), ("msg", f.get("e_message", "")), ("room", f["e_room"])])

    def a_send_message_room(self, client, f, mode):
        me, room = self.room_of(f)
        self.to_room(room, me, 3, [("msg", f.get("e_message", "")), ("room", f["e_room"])])

    def a_typing_room(self, client, f, mode):
        me, room = self.room_of(f)
        self.to_room(room, me, 4, [])

    def a_buzz_room(self, client, f, mode):
        me, room = self.room_of(f)
        self.to_room(room, me, 12, [("room", f["e_room"])])

    def a_leave_room(self, client, f, mode):
        me, room = self.room_of(f)
        self.leave_room(f["e_room"], me)

    def leave_room(self, rid, me):
        room = self.rooms[rid]
        room["members"].discard(me.key)
        for key in room["members"]:
            self.emit(self.idents[key], 10, [("user", me.login), ("action", "left"), ("room", rid)])
        if not room["members"]:
            del self.rooms[rid]

    # ---- pictures and files -------------------------------------------------------------------
    def store_file(self, name, data):
        fid = self.next_id("f")
        self.files[fid] = (name, data)
        return "%s/files/%s/%s" % (self.base_url(), fid, name)

    def find_file(self, url):
        parts = urlsplit(url).path.split("/")
        if len(parts) >= 3 and parts[1] == "files" and parts[2] in self.files:
            return self.files[parts[2]]
        return None

    @staticmethod
    def decode(data):
        try:
            return base64.b64decode(data, validate=True)
        except ValueError:
            raise Fail("INVALID_DATA")

    def a_set_picture(self, client, f, mode):
        data = self.decode(f.get("e_data", ""))
        url = self.store_file("picture." + image_type(data)[0], data)
        if client.master:
            client.master.picture = url
        for key in client.sessions:
            ident = self.idents[key]
            ident.dp = url
            for target in [ident] + self.watchers(ident):
                self.emit(target, 14, [("type", "3"), ("user", ident.login), ("file", url)])

    def a_request_picture(self, client, f, mode):
        me = self.session(f)
        other = self.ident(me.net, f.get("e_user", ""))
        if other.dp:
            self.emit(me, 14, [("type", "3"), ("user", f["e_user"]), ("file", other.dp)])

    def a_send_file(self, client, f, mode):
        me = self.session(f)
        if str(len(f.get("e_data", ""))) != f.get("e_length"):
            raise Fail("FILE_TRANSFER_SIZE_MISMATCH")
        if self.ident(me.net, f.get("e_user", "")).client is None:
            raise Fail("RECIPIENT_OFFLINE")      # a file goes only to a contact who is signed in
        data = self.decode(f["e_data"])
        name = os.path.basename(f.get("e_file") or "file") or "file"
        self.deliver(me, f.get("e_user", ""), 3, [("msg", self.store_file(name, data))])

    def a_retrieve_file(self, client, f, mode):
        found = self.find_file(f.get("e_url", ""))
        if found is None:
            raise Fail("FILE_NOT_FOUND")
        return {"_payload": found[1]}

    def a_proxy(self, client, f, mode):
        if mode != "socket":
            raise Fail("NOT_SUPPORTED")
        return self.a_retrieve_file(client, f, mode)

    # ---- banners, survey, tips, logs ----------------------------------------------------------
    def a_get_banner(self, client, f, mode):
        try:
            width, height = int(f.get("e_width")), int(f.get("e_height"))
        except (TypeError, ValueError):
            raise Fail("INVALID_SIZE")
        if not (0 < width <= 2000 and 0 < height <= 2000):
            raise Fail("INVALID_SIZE")
        kind, text = BANNERS[len(self.banners) % len(BANNERS)]
        bid = self.next_id("b")
        self.banners[bid] = {"width": width, "height": height, "area": f.get("e_area"), "clicks": 0}
        content = ("text", text) if kind == "1" else ("content_base64", base64.b64encode(blank_png(width, height)).decode())
        self.emit_master(client, 35, [("status", "success"), ("type", kind), ("link", "%s/banner/%s" % (self.base_url(), bid)),
                                      ("banner_id", bid), content])
        return {"e_timeout": str(self.banner_timeout), "e_banner_id": bid}

    def a_request_survey(self, client, f, mode):
        master = self.need_master(client)
        if master.survey or not master.targeting:     # offered to users whose targeting data is known
            return {"e_enabled": "false"}
        return {"e_enabled": "true", "e_url": "%s/survey?user=%s" % (self.base_url(), enc(master.user)), "e_name": "Survey"}

    def a_targeting(self, client, f, mode):
        self.need_master(client).targeting = {"gender": f.get("e_gender", ""), "age": f.get("e_age", ""),
                                              "ratings": f.get("e_ratings", "")}

    def a_request_dyk(self, client, f, mode):
        self.tip += 1
        return {"e_dyk": TIPS[(self.tip - 1) % len(TIPS)]}

    def a_feature_log(self, client, f, mode):
        self.need_master(client).feature_log.append(f.get("e_log", ""))

    # ---- lifestream ---------------------------------------------------------------------------
    def entry_xml(self, post, viewer):
        comments = "".join("<comment><from>%s</from><date>%d</date><message>%s</message></comment>"
                           % (xml_escape(who), when, xml_escape(text)) for who, when, text in post["comments"])
        return ("<entry><id>%s</id><date>%d</date><user_likes>%s</user_likes><message>%s</message><likes>%d</likes>"
                "<comments>%s</comments></entry>" % (post["id"], post["date"], str(viewer.key in post["likes"]).lower(),
                                                     xml_escape(post["message"]), len(post["likes"]), comments))

    def send_entry(self, post, viewer):
        owner = self.idents[post["owner"]]
        self.emit(viewer, 27, [("type", "xml"), ("content", self.entry_xml(post, viewer)), ("from", owner.login)])

    def feed_readers(self, post):
        owner = self.idents[post["owner"]]
        return [r for r in [owner] + self.watchers(owner) if r.client and r.stream[0]]

    def a_enable_lifestream(self, client, f, mode):
        me = self.session(f)
        try:
            me.stream = (f.get("e_enabled") == "1", int(f.get("e_limit") or 10))
        except ValueError:
            raise Fail("INVALID_LIMIT")
        if me.stream[0]:
            posts = [p for p in self.posts.values() if p["owner"] == me.key or p["owner"] in me.contacts]
            for post in posts[-me.stream[1]:] if me.stream[1] > 0 else posts:   # -1: no limit
                self.send_entry(post, me)

    def a_post_message(self, client, f, mode):
        me = self.session(f)
        if not f.get("e_message"):
            raise Fail("EMPTY_MESSAGE")
        post = {"id": self.next_id("e"), "owner": me.key, "date": now_ms(), "message": f["e_message"],
                "likes": set(), "comments": []}
        self.posts[post["id"]] = post
        for reader in self.feed_readers(post):
            self.send_entry(post, reader)

    def find_post(self, f):
        post = self.posts.get(f.get("e_entry"))
        if post is None:
            raise Fail("UNKNOWN_ENTRY")
        return post

    def a_comment(self, client, f, mode):
        me, post = self.session(f), self.find_post(f)
        if not f.get("e_comment"):
            raise Fail("EMPTY_MESSAGE")
        post["comments"].append((me.login, now_ms(), f["e_comment"]))
        for reader in self.feed_readers(post):
            self.send_entry(post, reader)

    def a_like(self, client, f, mode):
        me, post = self.session(f), self.find_post(f)
        (post["likes"].add if f.get("e_enabled") == "1" else post["likes"].discard)(me.key)
        for reader in self.feed_readers(post):
            self.send_entry(post, reader)


def reply_fields(reply, client, fields, cookies):
    """Adds a cookie for a client that did not send one (so later requests find it again)."""
    sent = [jar.get("sid") for jar in cookie_jars(fields, cookies)]
    if client.sid not in sent and "set-cookie" not in reply:
        reply["set-cookie"] = "sid=" + client.sid
    return reply


class SocketHandler(socketserver.StreamRequestHandler):
    def handle(self):
        gateway = self.server.gateway
        if gateway.sockets_off:
            return
        self.request.setsockopt(socket.SOL_SOCKET, socket.SO_SNDTIMEO, struct.pack("ll", 10, 0))
        conn = Conn(self.request)
        try:
            for raw in self.rfile:
                line = raw.decode("utf-8", "replace").strip("\r\n")
                if not line:
                    continue
                fields = parse_pairs(line, ";")
                with gateway.lock:
                    gateway.ctx.deferred = []
                    try:
                        client = gateway.ctx.client = gateway.client_for(fields, conn=conn)
                        reply = reply_fields(gateway.dispatch(client, fields, "socket"), conn.client, fields, ())
                        payload = reply.pop("_payload", None)
                        if payload is not None:
                            reply["e_length"] = str(len(payload))
                        head = ["e_result=%s;" % reply.pop("e_result")] + ["%s=%s;" % (k, enc(v)) for k, v in reply.items()]
                        out = ("".join(head) + "\n").encode("utf-8") + (payload or b"")
                        if not conn.write(out + "".join(gateway.ctx.deferred).encode("utf-8")):
                            conn.client.queue.extend((int(l.split(":")[1]), l) for l in gateway.ctx.deferred)
                    finally:
                        gateway.ctx.deferred = gateway.ctx.client = None
        except OSError:
            pass
        finally:
            gateway.drop_conn(conn)


class HttpHandler(BaseHTTPRequestHandler):
    server_version = "StandIn/1.0"

    def log_message(self, fmt, *args):
        pass

    def send(self, code, body=b"", ctype="text/plain; charset=UTF-8", headers=()):
        self.send_response(code)
        for key, value in headers:
            self.send_header(key, value)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        gateway = self.server.gateway
        parts = urlsplit(self.path)
        path, _, matrix = parts.path.partition(";")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        if path == "/_reset":
            with gateway.lock:
                gateway.reset()
            return self.send(200, b"reset\n")
        if path == "/_drop":                          # tests: the sockets of signed-in apps break (sessions kept)
            with gateway.lock:
                for client in gateway.clients.values():
                    if client.conn and client.master:
                        client.conn.sock.shutdown(socket.SHUT_RDWR)
            return self.send(200, b"dropped\n")
        if path == "/_sockets":                       # tests: ?off closes new sockets at once until /_reset
            gateway.sockets_off = parts.query == "off"
            return self.send(200, b"sockets\n")
        if path == "/_banners":                       # tests: the banner refresh time (ms) until /_reset
            gateway.banner_timeout = int(parse_pairs(parts.query, "&").get("timeout", BANNER_REFRESH_MS))
            return self.send(200, b"banners\n")
        if path == "/_check":                         # tests: fields the check replies add or change until /_reset
            gateway.check = parse_pairs(parts.query, "&")
            return self.send(200, b"check\n")
        if path == "/_push":                          # tests: ?type=N&k=v.. a master event to every signed-in client
            with gateway.lock:
                fields = parse_pairs(parts.query, "&")
                kind = int(fields.pop("type"))
                for client in [c for c in gateway.clients.values() if c.master]:
                    gateway.emit_master(client, kind, sorted(fields.items()))
            return self.send(200, b"pushed\n")
        if path == "/_languages":                     # tests: the next language list is full, even after /_reset
            gateway.languages_once = True
            return self.send(200, b"languages\n")
        if not path.endswith("/dispatch"):
            return self.send(404, b"not found\n")
        fields = parse_pairs(body, "&")
        cookies = [parse_pairs(matrix, ";"), parse_pairs(self.headers.get("Cookie", ""), ";")]
        with gateway.lock:
            client = gateway.client_for(fields, cookies=cookies)
            since = last_seq(fields)
            client.queue = [(seq, line) for seq, line in client.queue if seq > since]
            # events a request causes go out with a later reply; retrieve_file's body is the file alone
            held = fields.get("e_action") in ("poll", "retrieve_file")
            events = [] if held else gateway.take_queue(client, since)
            reply = reply_fields(gateway.dispatch(client, fields, "http"), client, fields, cookies)
            if fields.get("e_action") == "poll" and reply["e_result"] == "OK":
                timeout = min(int(fields.get("e_timeout", "5000")) if fields.get("e_timeout", "").isdigit() else 5000, 20000)
                end = time.time() + timeout / 1000.0
                while not client.queue and time.time() < end:
                    gateway.lock.wait(end - time.time())
                events = gateway.take_queue(client, since)
            client.last_seen = time.time()
        payload = reply.pop("_payload", None)
        headers = [("Set-Cookie" if k == "set-cookie" else k, v) for k, v in reply.items()]
        if payload is not None:
            return self.send(200, payload, "application/octet-stream", headers)
        self.send(200, "".join(events).encode("utf-8"), headers=headers)

    def do_GET(self):
        gateway = self.server.gateway
        parts = urlsplit(self.path)
        path, query = parts.path, parse_pairs(parts.query, "&")
        with gateway.lock:
            if path == "/_log":
                return self.send(200, "".join(json.dumps(e) + "\n" for e in gateway.log).encode("utf-8"), "application/json")
            gateway.log.append({"action": "GET", "user": query.get("user", ""), "fields": {"path": self.path}, "mode": "http"})
            name = os.path.basename(path)
            if path.startswith("/languages/") and name == "matrix.php":
                listed, gateway.languages_once = gateway.languages or gateway.languages_once, False
                return self.send(200, self.language_list(listed))
            if path.startswith("/languages/") and name == "en_US.txt":
                with open(os.path.join(HERE, "..", "src", "main", "resources", "com", "ralnerex", "messenger", "en.txt"), "rb") as en:
                    return self.send(200, b"English (en_US)\n**start**\n" + en.read())
            if path.startswith("/languages/") and name.endswith(".txt"):
                return self.send_file(os.path.join(HERE, "languages", name))
            if name.endswith(".eep"):
                return self.send_file(os.path.join(HERE, "packs", name), "application/octet-stream")
            found = gateway.find_file(self.path)
            if found:
                image = found[0].endswith((".jpg", ".jpeg", ".png", ".gif"))
                return self.send(200, found[1], image_type(found[1])[1] if image else "application/octet-stream")
            if path.startswith("/banner/") and name in gateway.banners:
                gateway.banners[name]["clicks"] += 1
                return self.send(200, ("<html><body><p>Banner %s (placeholder)</p></body></html>" % name).encode(), "text/html")
            if path == "/survey":
                return self.survey(gateway, query)
        self.send(404, b"not found\n")

    def send_file(self, filename, ctype="text/plain; charset=UTF-8"):
        if not os.path.isfile(filename):
            return self.send(404, b"not found\n")
        with open(filename, "rb") as handle:
            self.send(200, handle.read(), ctype)

    @staticmethod
    def language_list(listed):
        folder = os.path.join(HERE, "languages")
        codes = ["en_US"] + sorted(n[:-4] for n in os.listdir(folder) if n.endswith(".txt")) if listed else []
        lines = ["Language list 2.3", "**start**"] + ["%s = %s" % (LANG_NAMES.get(c[:2], c), c) for c in codes]
        return ("\n".join(lines) + "\n").encode("utf-8")

    def survey(self, gateway, query):
        master = gateway.masters.get(query.get("user", "").lower())
        if master and query.get("rating"):
            master.survey.append({k: v for k, v in query.items() if k != "user"})
            return self.send(200, b"<html><body><p>Thank you.</p></body></html>", "text/html")
        form = ("<html><body><form action='/survey'><input type='hidden' name='user' value='%s'/>"
                "<p>How do you like the messenger (1-5)? <input name='rating'/></p>"
                "<p>Comments: <input name='comment'/></p><input type='submit'/></form></body></html>"
                % xml_escape(query.get("user", "")))
        self.send(200, form.encode("utf-8"), "text/html")


def main():
    parser = argparse.ArgumentParser(description="Stand-in gateway and resource server for local tests.")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--socket-port", type=int, default=8110)
    parser.add_argument("--http-port", type=int, default=8080)
    args = parser.parse_args()
    gateway = Gateway(args.host, args.socket_port, args.http_port)

    socketserver.ThreadingTCPServer.allow_reuse_address = True
    tcp = socketserver.ThreadingTCPServer((args.host, args.socket_port), SocketHandler)
    tcp.daemon_threads, tcp.gateway = True, gateway
    servers = [tcp]
    for port in dict.fromkeys((args.http_port, 80)):
        try:
            http = ThreadingHTTPServer((args.host, port), HttpHandler)
        except OSError as error:
            if port == 80:           # the client's first HTTP request drops the port; 80 is optional
                print("port 80 not bound (%s)" % error, file=sys.stderr)
                continue
            raise
        http.daemon_threads, http.gateway = True, gateway
        servers.append(http)
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    threading.Thread(target=gateway.reap, daemon=True).start()
    print("stand-in server: socket %s:%d, http %s" % (args.host, args.socket_port,
          ", ".join(str(s.server_address[1]) for s in servers[1:])), file=sys.stderr, flush=True)
    try:
        tcp.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
