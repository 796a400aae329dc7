#!/usr/bin/env python3
"""Stand-in backend for the DradaZa TV app, on loopback only (Python 3 standard library).

It stands in for the app's three backend hosts - gateway.example, media-proxy.example and
tvbackend.example - and for the M3U playlist (iptv-org.github.io/iptv/countries/in.m3u). With the
Java system property `dradaza.backend` set to this server's URL, the app sends those requests here,
keeping path and query, so paths are served as they are whatever the host was (they do not collide).
Every answer is computed from the catalog file and the request: TMDB-style discover/search/details/
seasons/similar/providers, the catalog rows, the provider scan, the sports feed, the live channels.
Stream URLs in the answers point back at this server, where /media/... and /live/... serve a tiny
HLS/DASH/MP4/VTT body (or the HTTP error the catalog gives a source); each such request is recorded
and listed at GET /_requests (DELETE /_requests clears the list).
Outside services get plain stand-ins: the licence server (/auth/activate) always refuses; the pairing
service (/auth/tv/session, /auth/tv/poll) hands out codes that stay "waiting" until their lifetime
(--pair-ttl seconds) has passed and then are "expired" - it never pairs.

Usage: python3 stubs/backend.py stubs/catalog.json [--port N] [--pair-ttl SECONDS] [--verbose]
Port 0 (the default) picks a free port; "PORT <n>" is printed on stdout once it is listening.
"""
import argparse
import datetime
import json
import random
import string
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PAGE = 20
CAT = {}
ARGS = None
PAIRS = {}          # pair code -> creation time
REQUESTS = []       # recorded media requests
LOCK = threading.Lock()


# ---------- catalog helpers ----------
def day(v):
    """A catalog date: 'yyyy-MM-dd', or a whole number of days from today."""
    if isinstance(v, int):
        return (datetime.date.today() + datetime.timedelta(days=v)).isoformat()
    return v or ""


def titles(kind=None, anime=None):
    return [t for t in CAT["titles"] if (kind in (None, t["type"])) and (anime is None or bool(t.get("anime")) == anime)]


def by_id(tid, kind=None):
    return next((t for t in titles(kind) if t["id"] == tid), None)


def tmdb(t):
    """A title as TMDB lists it (discover, search, similar, trending)."""
    d = day(t["date"])
    o = {"id": t["id"], "media_type": t["type"], "original_language": t["lang"], "overview": t["overview"],
         "poster_path": t.get("poster", "/p%d.jpg" % t["id"]), "backdrop_path": t.get("backdrop", "/b%d.jpg" % t["id"]),
         "genre_ids": t["genres"], "vote_average": t["rating"], "vote_count": t["votes"], "popularity": t["popularity"],
         "adult": False}
    if t["type"] == "movie":
        o.update(title=t["title"], original_title=t["title"], release_date=d)
    else:
        o.update(name=t["title"], original_name=t["title"], first_air_date=d)
    o["origin_country"] = [t["country"]]
    return o


def item(t):
    """A title as the gateway/tvbackend catalog rows list it."""
    d = day(t["date"])
    return {"tmdbId": t["id"], "type": t["type"], "title": t["title"], "year": d[:4], "overview": t["overview"],
            "poster": t.get("poster", "/p%d.jpg" % t["id"]), "backdrop": t.get("backdrop", "/b%d.jpg" % t["id"]),
            "rating": t["rating"], "languages": [t["lang"]], "releaseDate": d, "genres": t["genres"]}


def paged(lst, q):
    """A TMDB list page of PAGE titles."""
    page = max(1, int(q.get("page") or 1))
    return {"page": page, "results": [tmdb(t) for t in lst[(page - 1) * PAGE: page * PAGE]],
            "total_results": len(lst), "total_pages": (len(lst) + PAGE - 1) // PAGE}


SORT_KEYS = {"popularity": "popularity", "vote_average": "rating", "vote_count": "votes"}


def sort(lst, sort_by):
    field, _, order = (sort_by or "popularity.desc").partition(".")
    if field.endswith("date"):
        key = lambda t: day(t["date"])
    elif field in SORT_KEYS:
        key = lambda t: t[SORT_KEYS[field]]
    else:
        key = lambda t: t["title"].lower()
    return sorted(lst, key=key, reverse=(order != "asc"))


def any_of_all(spec, have):
    """TMDB list syntax: comma = AND, pipe = OR."""
    return any(all(p.strip() in have for p in part.split(",") if p.strip()) for part in spec.split("|"))


def discover(kind, q):
    out = []
    for t in titles(kind):
        d, ok = day(t["date"]), True
        genres = {str(g) for g in t["genres"]}
        for k, v in q.items():
            base, _, op = k.rpartition(".")
            if k == "with_genres":
                ok = any_of_all(v, genres)
            elif k == "with_original_language":
                ok = t["lang"] in v.split("|")
            elif k in ("with_origin_country", "without_origin_country"):
                ok = (t["country"] in v.split("|")) == (k == "with_origin_country")
            elif k == "with_watch_providers":
                ok = q.get("watch_region", "IN") == "IN" and any_of_all(v, {str(p) for p in t["providers"]})
            elif base in ("primary_release_date", "release_date", "first_air_date", "air_date") and op in ("gte", "lte"):
                ok = bool(d) and (d >= v if op == "gte" else d <= v)
            elif base in ("vote_count", "vote_average") and op in ("gte", "lte", "gt", "lt"):
                x, y = t["votes" if base == "vote_count" else "rating"], float(v)
                ok = {"gte": x >= y, "lte": x <= y, "gt": x > y, "lt": x < y}[op]
            if not ok:
                break
        if ok:
            out.append(t)
    return paged(sort(out, q.get("sort_by")), q)


def search(kind, q):
    needle = q.get("query", "").strip().lower()
    hits = [t for t in titles(None if kind == "multi" else kind) if needle and needle in t["title"].lower()]
    return paged(sort(hits, "popularity.desc"), q)


def detail(t):
    o = tmdb(t)
    o.pop("genre_ids")
    o["genres"] = [{"id": g, "name": CAT["genres"].get(str(g), "")} for g in t["genres"]]
    name = CAT["languages"].get(t["lang"], t["lang"])
    o["spoken_languages"] = [{"iso_639_1": t["lang"], "english_name": name, "name": name}]
    o["videos"] = {"results": [{"key": k, "site": "YouTube", "type": "Trailer" if i == 0 else "Teaser"}
                               for i, k in enumerate(t.get("trailers", []))]}
    if t["type"] == "movie":
        o["runtime"] = t.get("runtime", 0)
    else:
        o["number_of_seasons"] = len(t["seasons"])
        o["seasons"] = [{"season_number": s["number"], "name": "Season %d" % s["number"], "episode_count": len(s["episodes"]),
                         "air_date": day(s["date"]), "poster_path": "/p%d-s%d.jpg" % (t["id"], s["number"])} for s in t["seasons"]]
    return o


def season(t, n):
    s = next((s for s in t.get("seasons", []) if s["number"] == n), None)
    if s is None:
        return None
    start = datetime.date.fromisoformat(day(s["date"]))
    eps = [{"episode_number": i + 1, "season_number": n, "name": name, "overview": "%s S%dE%d" % (t["title"], n, i + 1),
            "air_date": (start + datetime.timedelta(days=7 * i)).isoformat(), "still_path": "/s%d-%d-%d.jpg" % (t["id"], n, i + 1)}
           for i, name in enumerate(s["episodes"])]
    return {"season_number": n, "name": "Season %d" % n, "air_date": day(s["date"]), "episodes": eps}


def related(t, kind):
    same = [o for o in titles(t["type"]) if o["id"] != t["id"]]
    if kind == "recommendations":
        hits = [o for o in same if o["country"] == t["country"]]
    else:
        hits = [o for o in same if set(o["genres"]) & set(t["genres"])]
    return paged(sort(hits, "popularity.desc"), {})


def providers(t):
    flat = [{"provider_id": p, "provider_name": CAT["providers"].get(str(p), str(p))} for p in t["providers"]]
    return {"id": t["id"], "results": {"IN": {"flatrate": flat}} if flat else {}}


# ---------- sources and media ----------
def absolute(url, base):
    return base + url if url and url.startswith("/") else url


def source(s, base, se=1, ep=1):
    sub = lambda x: x.replace("{s}", str(se)).replace("{e}", str(ep)) if isinstance(x, str) else x
    o = {k: sub(v) for k, v in s.items() if k != "status"}
    o["url"] = absolute(o["url"], base)
    o["subs"] = [dict(x, url=absolute(x["url"], base)) for x in s.get("subs", [])]
    return o


def scan(q, base):
    t = by_id(int(q.get("tmdb", "0") or 0), q.get("type") or None)
    se, ep = int(q.get("s", "1") or 1), int(q.get("e", "1") or 1)
    eps = season(t, se)["episodes"] if t and t["type"] == "tv" and season(t, se) else []
    if t is None or (t["type"] == "tv" and ep > len(eps)):
        return {"providers": []}
    groups = {}
    for s in t.get("sources", []):
        g = groups.setdefault(s["provider"], {"id": s["provider"], "label": s.get("label", s["provider"]), "ok": True, "sources": []})
        g["sources"].append(source(s, base, se, ep))
    return {"tmdb": t["id"], "type": t["type"], "providers": list(groups.values())}


def statuses():
    """Path -> HTTP error, for every source, stream or channel the catalog marks with a status."""
    out = {}
    for s in [s for t in CAT["titles"] for s in t.get("sources", [])] + CAT["channels"] + \
            [s for e in CAT["sports"]["events"] for s in e.get("streams", [])]:
        if s.get("status"):
            out[s["url"]] = s["status"]
    return out


TS_NULL = b"\x47\x1f\xff\x10" + b"\xff" * 184      # one MPEG-TS null packet


def media(path):
    """A tiny body for a /media or /live path: (content type, bytes)."""
    name = path.rsplit("/", 1)[-1]
    if name.endswith(".m3u8"):
        live = path.startswith("/live/")
        seq = int(time.time() // 4) if live else 0
        stem = name[:-5]
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:4", "#EXT-X-MEDIA-SEQUENCE:%d" % seq]
        for i in range(seq, seq + 3):
            lines += ["#EXTINF:4.0,", "%s/seg%d.ts" % (stem, i)]
        return "application/vnd.apple.mpegurl", ("\n".join(lines + ([] if live else ["#EXT-X-ENDLIST"])) + "\n").encode()
    if name.endswith(".mpd"):
        return "application/dash+xml", ('<?xml version="1.0"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" '
                                        'mediaPresentationDuration="PT12S" minBufferTime="PT2S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">'
                                        '<Period><AdaptationSet mimeType="video/mp4"><Representation id="v" bandwidth="100000">'
                                        '<BaseURL>%s.mp4</BaseURL></Representation></AdaptationSet></Period></MPD>' % name[:-4]).encode()
    if name.endswith(".vtt"):
        return "text/vtt", b"WEBVTT\n\n00:00:00.000 --> 00:00:04.000\nStand-in subtitle\n"
    if name.endswith(".mp4"):
        return "video/mp4", b"\x00\x00\x00\x18ftypisom\x00\x00\x02\x00isomiso2" + b"\x00" * 1000
    return "video/mp2t", TS_NULL * 20


# ---------- sports, live ----------
def event(e, base):
    o = {k: absolute(v, base) if k in ("banner", "image", "teamAFlag", "teamBFlag") else v
         for k, v in e.items() if k not in ("start", "streams")}
    o["startMs"] = int((time.time() + e["start"] * 60) * 1000)
    o["streams"] = [source(s, base) for s in e.get("streams", [])]
    o["formats"] = [{"mpd": "DASH", "mp4": "MP4"}.get(s["url"].rpartition(".")[2], "HLS") for s in e.get("streams", [])]
    return o


def sports_home(base):
    evs = CAT["sports"]["events"]
    return {"live": {"cats": [{"title": c} for c in CAT["sports"]["cats"]],
                     "channels": [event(e, base) for e in evs if not e.get("highlight")]},
            "highlights": {"channels": [event(e, base) for e in evs if e.get("highlight")]}}


def channels(base):
    return [{"name": c["name"], "group": c["group"], "logo": absolute(c.get("logo", ""), base),
             "url": absolute(c["url"], base), "alts": [absolute(a, base) for a in c.get("alts", [])]} for c in CAT["channels"]]


def m3u(base):
    lines = ["#EXTM3U"]
    for i, c in enumerate(channels(base)):
        lines += ['#EXTINF:-1 tvg-id="ch%d" tvg-logo="%s" group-title="%s",%s' % (i, c["logo"], c["group"], c["name"]), c["url"]]
    return "\n".join(lines) + "\n"


# ---------- catalog rows ----------
MM_LANG = {"bollywood": "hi", "hollywood": "en", "punjabi": "pa", "tamil": "ta"}
TRAKT_SORT = {"trending": "popularity.desc", "watched": "vote_count.desc", "conf": "vote_average.desc",
              "chains": "release_date.asc"}
ANIME_SORT = {"score": "vote_average.desc", "popularity": "vote_count.desc"}
ANILIST = {"trending": ("", "popularity.desc"), "popular": ("", "vote_count.desc"), "top": ("", "vote_average.desc"),
           "action": ("10759|28", "popularity.desc"), "light": ("35|18|10749", "vote_average.desc")}


def released(lst):
    return [t for t in lst if day(t["date"]) <= day(0)]


def rows(path, q):
    if path == "/catalog/bms":
        lo, hi = (day(-45), day(0)) if q.get("want", "now") == "now" else (day(1), "9999")
        return [t for t in sort(titles("movie"), "popularity.desc") if lo <= day(t["date"]) <= hi]
    if path == "/catalog/fr":
        ids = CAT["lists"].get(q.get("key", "").replace("FR.", "", 1), [])
        return [t for i in ids for t in titles() if t["id"] == i]
    if path == "/catalog/anime":
        want = [CAT["anime_genres"].get(g.strip(), [-1]) for g in q.get("genres", "").split(",") if g.strip()]
        lst = [t for t in titles(anime=True) if all(set(w) & set(t["genres"]) for w in want)]
        return sort(lst, ANIME_SORT.get(q.get("OrderBy", ""), "popularity.desc"))
    if path == "/catalog/anilist":
        g, s = ANILIST.get(q.get("kind", ""), ("", "popularity.desc"))
        return [t for t in sort(titles(anime=True), s) if not g or any_of_all(g, {str(x) for x in t["genres"]})]
    if path == "/catalog/trakt":
        typ = "tv" if q.get("type") == "shows" else "movie"
        return released(sort(titles(typ), TRAKT_SORT.get(q.get("kind"), "popularity.desc")))
    if path == "/catalog/imdb":
        return [t for t in sort(titles("movie"), "vote_average.desc") if t["rating"] > 0]
    if path == "/catalog/mm":
        seg = q.get("path", "").strip("/").rpartition("/")[2].split("-")[0]
        return [t for t in sort(titles("movie"), "release_date.desc") if MM_LANG.get(seg) in (None, t["lang"])]
    if path == "/catalog/ott":
        ids = CAT["ott_slugs"].get(q.get("p", ""), [])
        return [t for t in sort(titles(q.get("kind", "movie")), "popularity.desc") if set(ids) & set(t["providers"])]
    return None


def window(lst, q):
    """Paging of the catalog rows: limit/offset, or page (and size/limit)."""
    size = int(q.get("limit") or q.get("size") or PAGE)
    start = int(q.get("offset") or 0) or (max(1, int(q.get("page") or 1)) - 1) * size
    return lst[start: start + size]


# ---------- the handler ----------
class Handler(BaseHTTPRequestHandler):
    server_version = "DradazaStub/1"

    def log_message(self, fmt, *args):
        if ARGS.verbose:
            sys.stderr.write("stub: " + fmt % args + "\n")

    def send(self, code, body, ctype="application/json"):
        if not isinstance(body, bytes):
            body = (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype + ("; charset=utf-8" if ctype.startswith(("application/json", "text/")) else ""))
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_DELETE(self):
        if urlsplit(self.path).path == "/_requests":
            with LOCK:
                REQUESTS.clear()
            return self.send(200, {"ok": True})
        self.send(404, {"error": "not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        path = urlsplit(self.path).path
        if path == "/auth/activate":
            return self.send(403, {"ok": False, "error": "Licence server unavailable: this stand-in never activates a key"})
        if path == "/auth/tv/session":
            code = "".join(random.choice(string.ascii_uppercase + string.digits) for _ in range(6))
            with LOCK:
                PAIRS[code] = time.time()
            return self.send(200, {"ok": True, "pairCode": code, "qrText": "%s/pair?code=%s" % (self.base(), code),
                                   "expiresIn": ARGS.pair_ttl})
        self.send(404, {"error": "not found", "path": path, "bytes": len(body)})

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def do_GET(self):
        u = urlsplit(self.path)
        path, q = u.path, {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        try:
            r = self.route(path, q)
        except (ValueError, KeyError) as e:
            return self.send(400, {"error": "bad request: %s" % e})
        if r is None:
            return self.send(404, {"error": "not found", "path": path})
        if isinstance(r, tuple):
            return self.send(*r)
        self.send(200, r)

    def route(self, path, q):
        base, parts = self.base(), path.strip("/").split("/")
        if path == "/_requests":
            with LOCK:
                return list(REQUESTS)
        if parts[0] in ("media", "live"):
            with LOCK:
                REQUESTS.append({"method": self.command, "path": self.path, "headers": dict(self.headers.items())})
            code = statuses().get(path)
            if code:
                return code, {"error": "HTTP %d" % code}
            ctype, body = media(path)
            return 200, body, ctype
        if path == "/auth/tv/poll":
            with LOCK:
                born = PAIRS.get(q.get("code", ""))
            return {"status": "waiting" if born is not None and time.time() - born < ARGS.pair_ttl else "expired"}
        if path == "/sports/home":
            return sports_home(base)
        if path == "/s/live/list":
            return {"channels": channels(base)}
        if path == "/iptv/countries/in.m3u":
            return 200, m3u(base), "audio/x-mpegurl"
        if path == "/s/scan":
            return scan(q, base)
        if path == "/s/trailer":
            words = q.get("q", "").lower()
            hits = sorted((t for t in titles() if t["title"].lower() in words), key=lambda t: -len(t["title"]))
            return {"keys": hits[0].get("trailers", []) if hits else []}
        if path == "/sports/streams":
            e = next((e for e in CAT["sports"]["events"] if e["id"] == q.get("id")), None)
            return {"streams": [source(s, base) for s in e.get("streams", [])]} if e else (404, {"error": "no such event"})
        if path == "/mb/search":
            needle = q.get("q", "").strip().lower()
            return {"items": [dict(subjectId=m["subjectId"], title=m["title"], year=m["year"], cover=absolute(m["cover"], base),
                                   isSeries=m["series"]) for m in CAT["mb"] if needle and needle in m["title"].lower()]}
        if path == "/mb/streams":
            m = next((m for m in CAT["mb"] if m["subjectId"] == q.get("id")), None)
            se, ep = int(q.get("s") or 0), int(q.get("e") or 0)
            return {"streams": [source(s, base, se, ep) for s in m["sources"]]} if m else (404, {"error": "no such subject"})
        lst = rows(path, q)
        if lst is not None:
            return {"items": [item(t) for t in window(lst, q)], "total": len(lst)}
        if parts[0] == "tmdb":
            return self.tmdb_route(parts[1:], q)
        return None

    def tmdb_route(self, p, q):
        if len(p) == 2 and p[0] == "discover" and p[1] in ("movie", "tv"):
            return discover(p[1], q)
        if len(p) == 2 and p[0] == "search" and p[1] in ("multi", "movie", "tv"):
            return search(p[1], q)
        if len(p) >= 2 and p[0] == "trending":
            return paged(sort(released(titles(None if p[1] == "all" else p[1])), "popularity.desc"), q)
        if len(p) == 2 and p[0] in ("movie", "tv") and p[1] == "popular":
            return paged(sort(released(titles(p[0])), "popularity.desc"), q)
        if len(p) < 2 or p[0] not in ("movie", "tv") or not p[1].isdigit():
            return None
        t = by_id(int(p[1]), p[0])
        if t is None:
            return 404, {"success": False, "status_code": 34, "status_message": "The resource you requested could not be found."}
        rest = p[2:]
        if not rest:
            return detail(t)
        if rest in (["recommendations"], ["similar"]):
            return related(t, rest[0])
        if rest == ["watch", "providers"]:
            return providers(t)
        if len(rest) == 2 and rest[0] == "season" and rest[1].isdigit():
            return season(t, int(rest[1]))
        return None


def main():
    global ARGS, CAT
    ap = argparse.ArgumentParser(description="Stand-in backend for the DradaZa TV app (loopback only).")
    ap.add_argument("catalog")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--pair-ttl", type=float, default=120.0, help="lifetime of a pair code in seconds")
    ap.add_argument("--verbose", action="store_true", help="log each request on stderr")
    ARGS = ap.parse_args()
    with open(ARGS.catalog, encoding="utf-8") as f:
        CAT = json.load(f)
    srv = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    srv.daemon_threads = True
    print("PORT %d" % srv.server_port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
