#!/usr/bin/env python3
"""Stand-in for the head unit in the car (its own program, not in this repo), for trying the
phone's car link without a car. Python 3 standard library only.

It speaks the phone's car-link protocol (CarLinkService): once a second it POSTs /car with the PIN,
a GPS fix of a drive along a straight line, OBD readings worked out from that drive, the engine
sound names and state, and a report of its own playback. When the phone queues a track it fetches
the track's /stream/<n> and "plays" it (its length in seconds taken from the bytes at 128 kbit/s),
reporting the track as ended when it is through; it fetches speech prompts and photos the phone
names, and prints what the phone answers.

    python3 stubs/car.py 127.0.0.1:8091 1234 [SECONDS] [LAT,LON] [BEARING]
"""
import json, math, sys, time
import urllib.error, urllib.request

HOST, PIN = sys.argv[1], sys.argv[2]
SECONDS = int(sys.argv[3]) if len(sys.argv) > 3 else 0  # 0: run until stopped
lat, lon = map(float, (sys.argv[4] if len(sys.argv) > 4 else "12.6200,77.4200").split(","))
BEARING = float(sys.argv[5]) if len(sys.argv) > 5 else 90.0
BASE = "http://" + HOST
SPEED_KMH = 50.0
ENGINES = ["V8", "Diesel", "Electric"]


def fetch(path, body=None):
    """(status, bytes, content type) of a GET, or of a POST of JSON when body is given."""
    data = None if body is None else json.dumps(body).encode()
    req = urllib.request.Request(BASE + path, data, {"Content-Type": "application/json"} if data else {})
    try:
        with urllib.request.urlopen(req, timeout=30) as r:
            return r.status, r.read(), r.headers.get("Content-Type", "")
    except urllib.error.HTTPError as e:
        return e.code, e.read(), e.headers.get("Content-Type", "")


def move(lat, lon, metres, bearing):
    """The point metres further along bearing (degrees clockwise from north)."""
    r, b = 6371000.0, math.radians(bearing)
    la, lo = math.radians(lat), math.radians(lon)
    d = metres / r
    la2 = math.asin(math.sin(la) * math.cos(d) + math.cos(la) * math.sin(d) * math.cos(b))
    lo2 = lo + math.atan2(math.sin(b) * math.sin(d) * math.cos(la), math.cos(d) - math.sin(la) * math.sin(la2))
    return math.degrees(la2), math.degrees(lo2)


stream, duration_ms, position_ms, epoch, playing = None, 0, 0, -1, False
ended = False
seen = {}  # what was last printed or fetched, by kind
engine_on, t0, n = False, time.time(), 0
while not SECONDS or time.time() - t0 < SECONDS:
    n += 1
    speed = SPEED_KMH if n > 2 else 0.0  # stands still for the first two seconds
    lat, lon = move(lat, lon, speed / 3.6, BEARING)
    rpm = 800 + speed * 40
    fuel_lph = 0.6 + speed * 0.1
    kmpl = round(speed / fuel_lph, 1)
    # What the unit's own adapter reads, keyed as the phone's readings are (dials and km/L included).
    readings = {"0D": speed, "SPDA": speed, "0C": rpm, "RPMA": rpm, "KMPL": kmpl, "05": 88.0, "2F": 62.0, "BATT": 13.9}
    body = {"pin": PIN, "gps": {"lat": lat, "lon": lon, "speedKmh": speed, "bearing": BEARING},
            "obd": {"readings": readings, "rpm": rpm, "mileage": kmpl},
            "engineOn": engine_on, "engines": ENGINES}
    if stream is not None:
        body["report"] = {"positionMs": position_ms, "playing": playing, "ended": ended, "epoch": epoch,
                          "duration": duration_ms}
    code, raw, _ = fetch("/car", body)
    if code != 200:
        print(f"[{n}] refused {code}: {raw.decode(errors='replace')}", flush=True)
        time.sleep(1)
        continue
    reply = json.loads(raw)
    music, nav = reply.get("music", {}), reply.get("nav", {})
    engine_on = bool(reply.get("engineSound"))  # the car plays its engine sound as the phone asks

    item = music.get("item")
    if item is None:
        stream = None
    elif item["stream"] != stream or music.get("epoch") != epoch:
        if item["stream"] != stream:
            code, data, ctype = fetch(item["stream"])
            stream, duration_ms = item["stream"], len(data) * 8 // 128  # 128 kbit/s: bytes*8/128 = ms
            print(f"[{n}] fetched {stream}: {code} {ctype}, {len(data)} bytes = "
                  f"'{item.get('title')}' by {item.get('artist')} ({duration_ms // 1000} s)", flush=True)
        epoch, position_ms, ended = music.get("epoch"), music.get("positionMs", 0), False
    playing = bool(music.get("playing")) and not reply.get("phonePlaying") and item is not None
    if playing and not ended:
        position_ms += 1000
        if duration_ms and position_ms >= duration_ms:
            position_ms, ended = duration_ms, True

    photos = reply.get("photos", {})  # a new picture every interval seconds, or at once when the set changes
    if photos.get("count", 0) > 0 and (photos.get("version") != seen.get("version") or n >= seen.get("next_photo", 0)):
        seen["version"], seen["next_photo"] = photos.get("version"), n + max(photos.get("interval", 8), 2)
        i = seen["photos"] = seen.get("photos", -1) + 1
        code, data, ctype = fetch(f"/photo/{i}?w=640")
        print(f"[{n}] photo {i} of {photos['count']}: {code} {ctype}, {len(data)} bytes", flush=True)
    message = reply.get("message")
    if message and message != seen.get("message"):
        seen["message"] = message
        print(f"[{n}] message from {message.get('app')}: {message.get('title')}: {message.get('text')}", flush=True)
    if nav.get("speech") and nav["speech"] != seen.get("speech"):
        seen["speech"] = nav["speech"]
        code, data, ctype = fetch(nav["speech"])
        print(f"[{n}] speech {nav['speech']}: {code} {ctype}, {len(data)} bytes", flush=True)

    obd = reply.get("obd", {})
    where = f"{lat:.5f},{lon:.5f} {speed:.0f} km/h"
    tune = f"'{item['title']}' {'playing' if playing else 'paused'} {position_ms // 1000}s" if item else "no track"
    if reply.get("phonePlaying"):
        tune += " (on the phone)"
    route = (f"{nav.get('step')} in {nav.get('distanceToStepM', 0):.0f} m, {nav.get('remainingDistanceM', 0):.0f} m to "
             f"{nav.get('destination')}") if nav.get("navigating") else "not navigating"
    print(f"[{n}] {where} | {tune}, vol {music.get('volume')}{' muted' if music.get('muted') else ''} | {route} | "
          f"engine {'on' if engine_on else 'off'} #{reply.get('engine')} | phone obd {sorted(obd.get('readings', {}))}, "
          f"mileage size {reply.get('mileageSize')}% visibility {reply.get('mileageVisibility')}%",
          flush=True)
    time.sleep(1)
