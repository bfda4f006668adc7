#!/usr/bin/env python3
"""Stand-in for the outside servers the app calls, for machines without the internet.

It stands in for the public OpenStreetMap services (OSRM routing on router.project-osrm.org and
routing.openstreetmap.de, Photon search on photon.komoot.io, Nominatim search and reverse lookup on
nominatim.openstreetmap.org, map tiles on any host) and for the app's own account server
(account.php) and trip-sync server (history.php). The app fetches https://HOST/PATH?Q as
${stub.base}/HOST/PATH?Q (JVM property stub.base), so the first path segment names the real host.

Answers are worked out from the request: routes along a made-up street grid, searches over the
made-up town in places.json next to this file, and accounts and trips that clients stored while it
runs (kept in memory). The emailed sign-in code is printed on stdout; one line per request goes
to stderr.

    python3 stubs/server.py 8765
"""
import itertools, json, math, os, re, secrets, struct, sys, threading, time, traceback, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.json"), encoding="utf-8"))
AREA = DATA["area"]
PLACES = DATA["places"]


class Fail(Exception):
    """A non-2xx reply; the body is {"error": text} unless given."""
    def __init__(self, code, text, body=None):
        super().__init__(text)
        self.code, self.body = code, body or {"error": text}


def hav(a, b):
    """Great-circle metres between (lat, lon) points."""
    la1, lo1, la2, lo2 = map(math.radians, (*a, *b))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371008.8 * math.asin(math.sqrt(h))


def bearing(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (*a, *b))
    y = math.sin(lo2 - lo1) * math.cos(la2)
    x = math.cos(la1) * math.sin(la2) - math.sin(la1) * math.cos(la2) * math.cos(lo2 - lo1)
    return round(math.degrees(math.atan2(y, x))) % 360


# ---------------------------------------------------------------- places (Photon, Nominatim)

for i, p in enumerate(PLACES):
    p["i"], (p["key"], p["val"]), p["at"] = i, p["kind"].split(":"), (p["lat"], p["lon"])
    p["hay"] = " ".join([p["name"], p.get("house", ""), p.get("street", ""), p.get("suburb", ""), AREA["town"],
                         AREA["state"], AREA["postcode"], AREA["country"], p["val"].replace("_", " ")]).lower()
for p in PLACES:  # [south, north, west, east]: a town or suburb spans its places, anything else is a point
    inner = [q for q in PLACES if p["key"] == "place" and q["key"] != "place"
             and (p["val"] == "town" or q.get("suburb") == p["name"])]
    pad = 0.003 if inner else 0.0005
    lats, lons = [q["lat"] for q in inner + [p]], [q["lon"] for q in inner + [p]]
    p["box"] = [min(lats) - pad, max(lats) + pad, min(lons) - pad, max(lons) + pad]


def tag_ok(p, tag):
    """Photon's osm_tag filter: key, key:value or :value, negated by a leading '!'."""
    neg, (k, _, v) = tag.startswith("!"), tag.lstrip("!").partition(":")
    return ((not k or p["key"] == k) and (not v or p["val"] == v)) != neg


def find(text, tags=(), box=None, bounded=False, near=None):
    """Places holding every word of text: inside the box first, then name matches, then nearest
    to near (else town and suburbs first)."""
    m = re.search(r"\[(\w+)=(\w+)\]", text)  # Nominatim special phrase, e.g. [amenity=fuel]
    if m:
        tags, text = [*tags, f"{m[1]}:{m[2]}"], text.replace(m[0], " ")
    words = re.findall(r"[^\s,]+", text.lower())
    if not words and not m:
        return []
    hits = []
    for p in PLACES:
        inside = box is None or (box[0] <= p["lon"] <= box[2] and box[1] <= p["lat"] <= box[3])
        if all(w in p["hay"] for w in words) and all(tag_ok(p, t) for t in tags) and (inside or not bounded):
            name = p["name"].lower()
            fit = 0 if name.startswith(" ".join(words)) else 1 if all(w in name for w in words) else 2
            last = hav(near, p["at"]) if near else {"town": 0, "suburb": 1}.get(p["val"], 2)
            hits.append(((not inside, fit, last), p))
    return [p for _, p in sorted(hits, key=lambda h: h[0])]


def nearest(q):
    if not (q.get("lat") and q.get("lon")):
        raise Fail(400, "Need lat and lon")
    at = (float(q["lat"]), float(q["lon"]))
    return min((p for p in PLACES if p["key"] != "place"), key=lambda p: hav(at, p["at"]))


def parse_box(s):
    """lon,lat,lon,lat in either corner order (Photon bbox, Nominatim viewbox) -> w, s, e, n."""
    if not s:
        return None
    v = [float(x) for x in s.split(",")]
    return min(v[0], v[2]), min(v[1], v[3]), max(v[0], v[2]), max(v[1], v[3])


def address(p):
    a = {"road" if p["key"] == "highway" else p["val"] if p["key"] == "place" else p["key"]: p["name"]}
    for k, f in (("house_number", "house"), ("road", "street"), ("suburb", "suburb")):
        if p.get(f):
            a[k] = p[f]
    for k in ("town", "state", "postcode", "country", "country_code"):
        a.setdefault(k, AREA[k])
    return a


def nominatim_item(p, fmt):
    a = address(p)
    return {"place_id": p["i"] + 1, "licence": "Made-up data from stubs/places.json", "osm_type": "node",
            "osm_id": 1000 + p["i"], "lat": f"{p['lat']:.7f}", "lon": f"{p['lon']:.7f}",
            ("category" if fmt == "jsonv2" else "class"): p["key"], "type": p["val"], "addresstype": next(iter(a)),
            "name": p["name"], "display_name": ", ".join(dict.fromkeys(v for k, v in a.items() if k != "country_code")),
            "address": a, "boundingbox": [f"{v:.7f}" for v in p["box"]]}


def feature(p):
    town = p["val"] == "town"
    props = {"osm_id": 1000 + p["i"], "osm_type": "N", "osm_key": p["key"], "osm_value": p["val"],
             "type": {"place": "city" if town else "district", "highway": "street"}.get(p["key"], "house"),
             "name": p["name"], "housenumber": p.get("house"), "street": p.get("street"), "district": p.get("suburb"),
             "city": None if town else AREA["town"], "state": AREA["state"], "postcode": AREA["postcode"],
             "country": AREA["country"], "countrycode": AREA["country_code"].upper()}
    props = {k: v for k, v in props.items() if v}
    if p["key"] == "place":
        s, n, w, e = p["box"]
        props["extent"] = [w, n, e, s]
    return {"type": "Feature", "geometry": {"type": "Point", "coordinates": [p["lon"], p["lat"]]}, "properties": props}


def photon(q, qs):
    text = q.get("q", "").strip()
    if not text:
        raise Fail(400, "missing search term 'q'")
    near = (float(q["lat"]), float(q["lon"])) if q.get("lat") and q.get("lon") else None
    hits = find(text, qs.get("osm_tag", []), parse_box(q.get("bbox")), True, near)
    return {"type": "FeatureCollection", "features": [feature(p) for p in hits[:int(q.get("limit") or 15)]]}


def nominatim(q):
    fmt = q.get("format", "xml")
    if fmt not in ("json", "jsonv2"):
        raise Fail(400, "this stand-in answers format=json only")
    text = q.get("q", "").strip()
    if not text:
        raise Fail(400, "Nothing to search for")
    hits = find(text, (), parse_box(q.get("viewbox")), q.get("bounded") == "1")
    return [nominatim_item(p, fmt) for p in hits[:min(int(q.get("limit") or 10), 40)]]


# ---------------------------------------------------------------- routes (OSRM)

SPEED = 50 / 3.6  # m/s


def ordinal(n):
    return f"{n}{'th' if 10 <= n % 100 <= 20 else {1: 'st', 2: 'nd', 3: 'rd'}.get(n % 10, 'th')}"


def road(a, b):
    """The made-up grid: north-south roads named by their longitude, east-west ones by latitude."""
    if a[1] == b[1]:
        return f"{ordinal(int(round(a[1] * 400)) % 40 + 1)} Main Road"
    return f"{ordinal(int(round(a[0] * 400)) % 40 + 1)} Cross Road"


def turn(before, after):
    d = (after - before) % 360
    for limit, word in ((20, "straight"), (60, "slight right"), (150, "right"), (210, "uturn"),
                        (300, "left"), (340, "slight left"), (360, "straight")):
        if d < limit:
            return word


def step(d, name, man, pts):
    t = round(d / SPEED, 1)
    return {"distance": round(d, 1), "duration": t, "weight": t, "name": name, "mode": "driving",
            "driving_side": "right", "maneuver": man, "geometry": {"type": "LineString", "coordinates": pts}}


def leg(corners):
    """One leg through the corner points: a depart step, a turn step at each corner, an arrive step."""
    corners = [(round(lat, 6), round(lon, 6)) for lat, lon in corners]
    segs = [(a, b) for a, b in zip(corners, corners[1:]) if a != b] or [(corners[0], corners[-1])]
    coords, steps, before = [], [], 0
    for i, (a, b) in enumerate(segs):
        d = hav(a, b)
        n = max(1, int(d // 200))  # a vertex every ~200 m
        pts = [[round(a[1] + (b[1] - a[1]) * k / n, 6), round(a[0] + (b[0] - a[0]) * k / n, 6)] for k in range(n + 1)]
        coords += pts if i == 0 else pts[1:]
        after = bearing(a, b)
        man = {"type": "depart"} if i == 0 else {"type": "turn", "modifier": turn(before, after)}
        man.update(location=[a[1], a[0]], bearing_before=before if i else 0, bearing_after=after)
        steps.append(step(d, road(a, b), man, pts))
        before = after
    end = segs[-1][1]
    steps.append(step(0.0, steps[-1]["name"], {"type": "arrive", "location": [end[1], end[0]],
                                               "bearing_before": before, "bearing_after": 0}, [[end[1], end[0]]] * 2))
    dist = sum(s["distance"] for s in steps)
    return coords, {"steps": steps, "distance": round(dist, 1), "duration": round(dist / SPEED, 1),
                    "weight": round(dist / SPEED, 1), "summary": ", ".join(dict.fromkeys(s["name"] for s in steps))}


def detour(a, b):
    """Out past the destination's longitude and back: longer, with three turns."""
    e = math.copysign(abs(b[1] - a[1]) * 0.3 + 0.002, (b[1] - a[1]) or 1)
    return [a, (a[0], b[1] + e), (b[0], b[1] + e), b]


SHAPES = [lambda a, b: [a, (b[0], a[1]), b],  # north-south first, then east-west (an L)
          lambda a, b: [a, (a[0], b[1]), b],  # east-west first (the other L)
          detour]


def route(waypoints, shape):
    coords, legs = [], []
    for a, b in zip(waypoints, waypoints[1:]):
        c, lg = leg(shape(a, b))
        coords += c if not coords else c[1:]
        legs.append(lg)
    dist = round(sum(lg["distance"] for lg in legs), 1)
    return {"geometry": {"type": "LineString", "coordinates": coords}, "legs": legs, "distance": dist,
            "duration": round(dist / SPEED, 1), "weight": round(dist / SPEED, 1), "weight_name": "routability"}


def osrm(spec, q):
    try:
        pairs = [[float(v) for v in c.split(",")] for c in spec.split(";")]
        if len(pairs) < 2 or any(len(c) != 2 or abs(c[1]) > 90 or abs(c[0]) > 180 for c in pairs):
            raise ValueError
    except ValueError:
        raise Fail(400, "", {"code": "InvalidQuery", "message": f"Query string malformed close to {spec}"})
    if q.get("geometries", "polyline") != "geojson":
        raise Fail(400, "", {"code": "InvalidOptions", "message": "this stand-in answers geometries=geojson only"})
    pts = [(lat, lon) for lon, lat in pairs]
    alt = q.get("alternatives", "false")
    count = 1 if alt == "false" or len(pts) > 2 else min(3, 1 + (1 if alt == "true" else int(alt)))
    shapes = list(SHAPES)
    first = q.get("bearings", "").split(";")[0]
    if first:  # routes that leave within the asked bearing come first
        want, spread = (int(v) for v in first.split(","))
        start = lambda c: next((bearing(a, b) for a, b in zip(c, c[1:]) if a != b), want)
        shapes.sort(key=lambda s: abs((start(s(pts[0], pts[1])) - want + 180) % 360 - 180) > spread)
    routes = []
    for s in shapes:
        r = route(pts, s)
        if all(r["geometry"] != o["geometry"] for o in routes):
            routes.append(r)
    routes = routes[:count]
    ends = routes[0]["legs"]
    names = [ends[0]["steps"][0]["name"]] + [lg["steps"][-1]["name"] for lg in ends]
    return {"code": "Ok", "routes": routes, "waypoints": [
        {"hint": "", "distance": 0.0, "name": n, "location": [p[1], p[0]]} for n, p in zip(names, pts)]}


# ---------------------------------------------------------------- tiles

def png(width, rows):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, len(rows), 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(b"\0" + r for r in rows), 9)) + chunk(b"IEND", b""))


LAND, EDGE = bytes((242, 239, 233)), bytes((205, 199, 188))
TILE = png(256, [EDGE * 256] + [EDGE + LAND * 255] * 255)  # flat land, darker top and left edge


def tile(z, x, y):
    if z > 22 or x >= 2 ** z or y >= 2 ** z:
        raise Fail(404, "No such tile")
    return TILE


# ---------------------------------------------------------------- accounts and trip sync (in memory)

LOCK = threading.Lock()  # held around every account and history call
USERS = {}    # id -> {id, name, email, mobile, data}
TOKENS = {}   # session token -> user id
CODES = {}    # email -> (code, expiry seconds)
STORES = {}   # sync owner -> {"trips": {id: (stamp, trip)}, "removed": {id: (stamp, deletedAt)}}
CLOCK = [0]
IDS = itertools.count(1)


def tick():
    """The server clock in ms, strictly increasing, so a change never shares a stamp with a "now"."""
    CLOCK[0] = max(int(time.time() * 1000), CLOCK[0] + 1)
    return CLOCK[0]


def need(body, key):
    v = str(body.get(key) or "").strip()
    if not v:
        raise Fail(400, f"Missing {key}")
    return v


def check_code(email, code):
    sent = CODES.get(email)
    if not sent or sent[0] != code or sent[1] < time.time():
        raise Fail(401, "That code is wrong or has expired")
    del CODES[email]


def public(u):
    return {k: u[k] for k in ("id", "name", "email", "mobile")}


def account(b):
    act = b.get("action")
    if act not in ("start", "verify", "profile", "get", "put", "logout", "delete"):
        raise Fail(400, f"Unknown action {act!r}")
    if act == "start":
        email = need(b, "email").lower()
        if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
            raise Fail(400, "That email address does not look right")
        code = f"{secrets.randbelow(10 ** 6):06d}"
        CODES[email] = (code, time.time() + 600)
        print(f"MAIL to {email}: your sign-in code is {code}", flush=True)
        return {"sent": True}
    if act == "verify":
        email = need(b, "email").lower()
        check_code(email, need(b, "code"))
        user = next((u for u in USERS.values() if u["email"] == email), None)
        if user is None:
            uid = str(next(IDS))
            user = USERS[uid] = {"id": uid, "name": "", "email": email, "mobile": "", "data": None}
        token = secrets.token_urlsafe(24)
        TOKENS[token] = user["id"]
        if not user["name"]:  # a new address, or one that never finished its profile
            return {"token": token, "needsProfile": True}
        return {"token": token, "needsProfile": False, "user": public(user)}
    token = need(b, "token")
    user = USERS.get(TOKENS.get(token))
    if user is None:
        raise Fail(401, "You are signed out. Please sign in again")
    if act == "profile":
        name, mobile = need(b, "name"), need(b, "mobile")
        email = str(b.get("email") or "").strip().lower()
        if email and email != user["email"]:  # a new address needs the code that start sent to it
            if any(u["email"] == email for u in USERS.values()):
                raise Fail(409, "That email belongs to another account")
            check_code(email, need(b, "code"))
            user["email"] = email
        user.update(name=name, mobile=mobile)
        return {"user": public(user)}
    if act == "get":
        return {"data": user["data"]}
    if act == "put":
        if not isinstance(b.get("data"), dict):
            raise Fail(400, "Missing data")
        user["data"] = b["data"]
        return {"ok": True}
    if act == "logout":
        del TOKENS[token]
        return {"ok": True}
    for t in [t for t, uid in TOKENS.items() if uid == user["id"]]:  # delete
        del TOKENS[t]
    del USERS[user["id"]]
    STORES.pop("user:" + user["id"], None)
    return {"ok": True}


def history(q, b):
    """Trip sync: a signed-in token syncs its account's trips; any other token has its own store."""
    if q.get("list") != "trips":
        raise Fail(400, "Unknown list")
    token = q.get("token") or ""
    if not token:
        raise Fail(400, "Missing token")
    owner = "user:" + TOKENS[token] if token in TOKENS else "key:" + token
    store = STORES.setdefault(owner, {"trips": {}, "removed": {}})
    since = int(b.get("since") or 0)
    for tid, at in (b.get("removed") or {}).items():
        if tid not in store["removed"]:
            store["removed"][tid] = (tick(), at)
        store["trips"].pop(tid, None)
    for t in b.get("trips") or []:
        tid = str(t.get("id", ""))
        if not tid or tid in store["removed"]:
            continue
        old = store["trips"].get(tid)
        if old is None or t.get("updatedAt", 0) > old[1].get("updatedAt", 0):
            store["trips"][tid] = (tick(), t)
    return {"now": tick(), "trips": [t for stamp, t in store["trips"].values() if stamp > since],
            "removed": {tid: at for tid, (stamp, at) in store["removed"].items() if stamp > since}}


# ---------------------------------------------------------------- HTTP

OSRM_HOSTS = ("router.project-osrm.org", "routing.openstreetmap.de")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.serve()

    do_POST = do_GET

    def log_message(self, fmt, *args):
        sys.stderr.write(f"{time.strftime('%H:%M:%S')} {fmt % args}\n")

    def serve(self):
        try:
            code, out = 200, self.answer()
        except Fail as f:
            code, out = f.code, f.body
        except Exception as e:
            traceback.print_exc()
            code, out = 500, {"error": f"{type(e).__name__}: {e}"}
        data = out if isinstance(out, bytes) else json.dumps(out).encode()
        self.send_response(code)
        self.send_header("Content-Type", "image/png" if isinstance(out, bytes) else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def answer(self):
        url = urlsplit(self.path)
        host, _, rest = url.path.lstrip("/").partition("/")
        path = "/" + unquote(rest)
        qs = parse_qs(url.query, keep_blank_values=True)
        q = {k: v[-1] for k, v in qs.items()}
        if path.endswith(("/history.php", "/account.php")):
            if self.command != "POST":
                raise Fail(405, "POST only")
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            except ValueError:
                body = None
            if not isinstance(body, dict):
                raise Fail(400, "The request body is not a JSON object")
            with LOCK:
                return history(q, body) if path.endswith("/history.php") else account(body)
        m = re.search(r"/(\d+)/(\d+)/(\d+)(?:@2x)?\.png$", path)
        if m:
            return tile(*map(int, m.groups()))
        m = re.fullmatch(r"(?:/routed-\w+)?/route/v1/\w+/([^/]+)", path)
        if host in OSRM_HOSTS and m:
            return osrm(m[1], q)
        if host == "photon.komoot.io" and path.rstrip("/") == "/api":
            return photon(q, qs)
        if host == "photon.komoot.io" and path.rstrip("/") == "/reverse":
            return {"type": "FeatureCollection", "features": [feature(nearest(q))]}
        if host == "nominatim.openstreetmap.org" and path in ("/search", "/search.php"):
            return nominatim(q)
        if host == "nominatim.openstreetmap.org" and path in ("/reverse", "/reverse.php"):
            return nominatim_item(nearest(q), q.get("format"))
        raise Fail(404, f"This stand-in does not serve {self.path}")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"stub server on http://127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
