# Stand-in for the app's backend. The real backend runs AI agent sessions on the user's other
# machines; this one runs no agent at all. It keeps everything in memory (sessions, setups,
# transcripts, ...), lets tests play the agent through the /stub/... endpoints, and treats each
# "machine" (setup) as a folder on this machine: its "root". Contract: stubs/API.md.
# Usage: python3 stubs/backend.py --port N [--state FILE.json]   (binds 127.0.0.1 only)
import argparse
import base64
import json
import os
import socket
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

PING_SECONDS = 10
FILE_TEXT_LIMIT = 1 << 20  # the files endpoint returns at most this many bytes of a file
SESSION_DEFAULTS = {
    "id": None, "setup": None, "setupName": None, "provider": None, "title": "", "model": None,
    "keepsOwnTranscript": False, "permissionMode": None, "effort": None, "takesEffort": False,
    "imported": False, "notify": False, "autoResume": False, "autoResumeMessage": "", "resumeAt": None,
    "cwd": None, "contextTokens": None, "maxImageEdge": None, "usageProvider": None,
    "status": "unknown", "lastActivity": 0.0, "subagents": 0}
SETUP_KEYS = ("id", "name", "address", "port", "identityFile", "attachmentsDir", "modelsDir", "providers")


class HttpError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


cond = threading.Condition()  # guards S; notified whenever a transcript changes
S = {}


def reset_state(data):
    """Replaces everything with `data` (the /stub/state format) but the stored images. Call with cond held."""
    S.update(sessions={}, setups={}, subagents={}, transcripts={}, gens={}, pending={}, images=S.get("images", {}),
             usage=list(data.get("usage") or []), defaultEffort=data.get("defaultEffort"),
             counter=S.get("counter", 0), epoch=S.get("epoch", 0) + 1)
    for st in data.get("setups") or []:
        add_setup(dict(st))
    for s in data.get("sessions") or []:  # fields left out are derived from the provider and the setup
        claude = s.get("provider") == "claude"
        setup_name = S["setups"].get(s.get("setup"), {}).get("name")
        S["sessions"][s["id"]] = {**SESSION_DEFAULTS, "takesEffort": claude, "keepsOwnTranscript": claude,
                                  "setupName": setup_name, **s}
    S["subagents"] = {k: [dict(a) for a in v] for k, v in (data.get("subagents") or {}).items()}
    for key, events in (data.get("events") or {}).items():
        for ev in events:
            append(key, ev, touch=False)
    cond.notify_all()


def next_id(prefix, taken):
    while True:
        S["counter"] += 1
        if prefix + str(S["counter"]) not in taken:
            return prefix + str(S["counter"])


def add_setup(st):
    st.setdefault("providers", [])
    for k in SETUP_KEYS:
        st.setdefault(k, None)
    if not st.get("root"):
        models = st.get("modelsDir")
        st["root"] = os.path.dirname(os.path.normpath(models)) if models else os.getcwd()
    S["setups"][st["id"]] = st
    return st


def setup_out(st):
    return {k: st.get(k) for k in SETUP_KEYS}


def session_out(s):
    out = dict(s)
    if s["id"] in S["subagents"]:
        out["subagents"] = len(S["subagents"][s["id"]])
    return out


def get_session(sid):
    if sid not in S["sessions"]:
        raise HttpError(404, f"no session {sid}")
    return S["sessions"][sid]


def get_setup(sid):
    if sid not in S["setups"]:
        raise HttpError(404, f"no setup {sid}")
    return S["setups"][sid]


def owner(key):
    """The session ("sid") or subagent ("sid/sub") whose transcript `key` is, or None."""
    sid, _, sub = key.partition("/")
    if not sub:
        return S["sessions"].get(sid)
    return next((a for a in S["subagents"].get(sid, []) if a.get("id") == sub), None)


def append(key, event, touch=True):
    """Stores one event as its JSON line (seq, ts assigned) and wakes the streams. cond held."""
    lines = S["transcripts"].setdefault(key, [])
    ts = time.time()
    ev = {k: v for k, v in event.items() if k not in ("seq", "ts")}
    lines.append(json.dumps({"seq": len(lines) + 1, "ts": ts, **ev}))
    target = owner(key) if touch else None
    if target is not None:
        target["lastActivity"] = ts
        if ev.get("type") == "status" and ev.get("state"):
            target["status"] = ev["state"]
    cond.notify_all()


def set_running(sid):
    if S["sessions"][sid]["status"] != "running":
        append(sid, {"type": "status", "state": "running"})


def flush_pending(sid):
    """The turn ended: each queued message now reaches the agent."""
    pending = S["pending"].pop(sid, [])
    for m in pending:
        append(sid, {"type": "userMessage", **m})
    if pending:
        set_running(sid)


def host_of(address):
    host = (address or "").strip().rsplit("@", 1)[-1]
    if host.count(":") == 1:
        host = host.split(":")[0]
    host = host.strip("[]")
    if not host:
        raise HttpError(400, f"address has no host: {address!r}")
    return host


def discover(address, models_dir, strict=True):
    """Providers of a machine: llama when its modelsDir holds a file, claude when it is this machine."""
    host = host_of(address)
    try:
        addrs = [info[4][0] for info in socket.getaddrinfo(host, None)]
    except OSError:
        if strict:
            raise HttpError(502, f"could not resolve {host}")
        addrs = []
    providers = []
    if models_dir and os.path.isdir(models_dir) and list_files(models_dir):
        providers.append({"name": "llama"})
    if any(a.startswith("127.") or a == "::1" for a in addrs):
        providers.append({"name": "claude"})
    return providers


def list_files(folder):
    try:
        return sorted((e for e in os.scandir(folder) if e.is_file()), key=lambda e: e.name)
    except OSError:
        return []


def importables():
    out = []
    for st in S["setups"].values():
        for e in list_files(os.path.join(st["root"], "conversations")):
            try:
                with open(e.path, encoding="utf-8", errors="replace") as f:
                    title = f.readline().strip()
            except OSError:
                continue
            out.append({"id": f"{st['id']}:{e.name}", "setupId": st["id"], "provider": "claude",
                        "title": title, "cwd": st["root"], "lastActivity": e.stat().st_mtime})
    return out


def spawn(body):
    st = get_setup(body.get("setupId"))
    provider, title, cwd, imported = body.get("providerId"), (body.get("title") or "").strip(), body.get("cwd"), False
    if body.get("importId"):
        imp = next((i for i in importables() if i["id"] == body["importId"]), None)
        if imp is None:
            raise HttpError(404, f"no importable {body['importId']}")
        provider, title, cwd, imported = provider or imp["provider"], imp["title"], cwd or imp["cwd"], True
    elif not title:
        raise HttpError(400, "a session needs a title")
    if provider not in [p["name"] for p in st["providers"]]:
        raise HttpError(404, f"no provider {provider} on {st['name']}")
    sid = next_id("s", S["sessions"])
    s = {**SESSION_DEFAULTS, "id": sid, "setup": st["id"], "setupName": st["name"], "provider": provider,
         "title": title, "model": body.get("model"), "keepsOwnTranscript": provider == "claude",
         "permissionMode": body.get("permissionMode"), "effort": body.get("effort"),
         "takesEffort": provider == "claude", "imported": imported, "cwd": cwd or st["root"],
         "status": "awaitingInput", "lastActivity": time.time()}
    S["sessions"][sid] = s
    return session_out(s)


def save_attachments(st, attachments):
    folder = st.get("attachmentsDir") or os.path.join(st["root"], "attachments")
    os.makedirs(folder, exist_ok=True)
    paths = []
    for a in attachments:
        try:
            data = base64.b64decode(a.get("data") or "")
        except ValueError:
            raise HttpError(400, f"attachment {a.get('name')!r} is not base64")
        name = os.path.basename(a.get("name") or "") or "attachment"
        path, n = os.path.join(folder, name), 1
        while os.path.exists(path):
            path, n = os.path.join(folder, f"{n}-{name}"), n + 1
        with open(path, "wb") as f:
            f.write(data)
        paths.append(os.path.abspath(path))
    return paths


def send_message(sid, body):
    s = get_session(sid)
    text, attachments = body.get("text") or "", body.get("attachments") or []
    if not text and not attachments:
        raise HttpError(400, "empty message")
    mid = body.get("id") or next_id("m", ())
    if text.startswith("/"):
        append(sid, {"type": "commandQueued", "id": mid, "text": text})
        append(sid, {"type": "commandSent", "id": mid, "text": text})
        return
    st = S["setups"].get(s["setup"]) or {"root": s["cwd"] or os.getcwd()}
    msg = {"text": text, "id": mid, "attachments": save_attachments(st, attachments)}
    if s["status"] == "running":
        append(sid, {"type": "messageQueued", "id": mid, "text": text, "attachments": msg["attachments"]})
        S["pending"].setdefault(sid, []).append(msg)
    else:
        append(sid, {"type": "userMessage", **msg})
        set_running(sid)


def transcript_page(key, q):
    def num(name):
        try:
            return int(q[name]) if name in q else None
        except ValueError:
            raise HttpError(400, f"{name} must be a number")
    before, limit, covered = num("before"), num("limit"), num("coveredUpTo")
    events = [json.loads(line) for line in S["transcripts"].get(key, [])]
    events = [e for e in events if (before is None or e["seq"] < before) and (covered is None or e["seq"] <= covered)]
    if q.get("coalesce") == "true":
        merged = []
        for e in events:
            if merged and e.get("type") == "assistantText" and merged[-1].get("type") == "assistantText":
                first = merged.pop()  # the run keeps its first seq, so paging below it misses nothing
                e = {**e, "seq": first["seq"], "delta": first["delta"] + e.get("delta", "")}
            merged.append(e)
        events = merged
    if limit is not None:
        events = events[-limit:] if limit > 0 else []
    return events


def files(s, q):
    path = q.get("path") or s["cwd"] or S["setups"].get(s["setup"], {}).get("root") or "/"
    if not os.path.isabs(path):
        raise HttpError(400, f"not an absolute path: {path}")
    path = os.path.normpath(path)
    parent = None if path == "/" else os.path.dirname(path)
    try:
        if os.path.isdir(path):
            entries = []
            with os.scandir(path) as it:
                for e in it:
                    is_dir = e.is_dir()
                    try:
                        size = 0 if is_dir else e.stat().st_size
                    except OSError:
                        size = 0
                    entries.append({"name": e.name, "dir": is_dir, "size": size})
            entries.sort(key=lambda e: (not e["dir"], e["name"]))
            return {"path": path, "parent": parent, "entries": entries}
        with open(path, "rb") as f:
            return {"path": path, "parent": parent, "text": f.read(FILE_TEXT_LIMIT).decode("utf-8", "replace")}
    except (FileNotFoundError, NotADirectoryError) as e:
        raise HttpError(404, str(e))
    except OSError as e:
        raise HttpError(403, str(e))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.handle_any(self.command)

    do_POST = do_PUT = do_DELETE = do_GET

    def handle_any(self, method):
        url = urlsplit(self.path)
        p = [unquote(x) for x in url.path.strip("/").split("/")]
        q = {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise HttpError(400, "body is not JSON")
            if method == "GET" and p[0] == "sessions" and p[-1] == "events" and (
                    len(p) == 3 or (len(p) == 5 and p[2] == "subagents")):
                return self.stream(p, q)
            if method == "GET" and len(p) == 2 and p[0] == "images":
                with cond:
                    data = S["images"].get(p[1])
                if data is None:
                    raise HttpError(404, f"no image {p[1]}")
                return self.reply(200, data, "image/png")
            with cond:
                result = self.route(method, p, q, body if isinstance(body, dict) else {})
            self.reply(200, json.dumps(result).encode())
        except HttpError as e:
            self.reply(e.code, json.dumps({"error": str(e)}).encode())
        except Exception as e:  # a bug in the stand-in: say so instead of dropping the connection
            self.reply(500, json.dumps({"error": f"{type(e).__name__}: {e}"}).encode())

    def reply(self, code, data, ctype="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, m, p, q, body):
        n = len(p)
        if p[0] == "sessions":
            if n == 1:
                if m == "GET":
                    return [session_out(s) for s in S["sessions"].values()]
                if m == "POST":
                    return spawn(body)
            s = get_session(p[1]) if n > 1 else None
            if n == 2 and m == "GET":
                return session_out(s)
            if n == 2 and m == "DELETE":
                sid = p[1]
                for key in [k for k in S["transcripts"] if k == sid or k.startswith(sid + "/")]:
                    del S["transcripts"][key]
                for table in ("sessions", "subagents", "pending"):
                    S[table].pop(sid, None)
                cond.notify_all()
                return {}
            if n == 3 and m == "GET" and p[2] == "subagents":
                return S["subagents"].get(s["id"], [])
            if n == 3 and m == "POST" and p[2] == "effort":
                s["effort"] = body.get("effort")
                return session_out(s)
            if n == 3 and m == "POST" and p[2] == "autoResume":
                s["autoResume"] = bool(body.get("on"))
                if "message" in body:
                    s["autoResumeMessage"] = body["message"]
                return session_out(s)
            if n == 3 and m == "POST" and p[2] == "answers":
                for a in body.get("answers") or []:
                    append(s["id"], {"type": "answered", "id": a.get("id"), "answers": a.get("labels") or []})
                set_running(s["id"])
                return {}
            if n == 3 and m == "POST" and p[2] == "messages":
                send_message(s["id"], body)
                return {}
            if n == 3 and m == "GET" and p[2] == "transcript":
                return transcript_page(s["id"], q)
            if n == 5 and m == "GET" and p[2] == "subagents" and p[4] == "transcript":
                return transcript_page(f"{s['id']}/{p[3]}", q)
            if n == 3 and m == "GET" and p[2] == "files":
                return files(s, q)
        if p == ["defaultEffort"]:
            if m == "PUT":
                S["defaultEffort"] = body.get("effort")
            return {"effort": S["defaultEffort"]}
        if p[0] == "setups":
            if n == 1 and m == "GET":
                return [setup_out(st) for st in S["setups"].values()]
            if n == 1 and m == "POST":
                if not (body.get("name") or "").strip():
                    raise HttpError(400, "a setup needs a name")
                st = {k: body.get(k) for k in SETUP_KEYS + ("root",) if k != "providers"}
                st["id"] = next_id("m", S["setups"])
                st["providers"] = discover(st["address"], st["modelsDir"], strict=False)
                return setup_out(add_setup(st))
            if n == 2 and m == "POST" and p[1] == "test":
                return discover(body.get("address"), body.get("modelsDir"))
            st = get_setup(p[1]) if n > 1 else None
            if n == 2 and m == "PUT":
                if not (body.get("name") or "").strip():
                    raise HttpError(400, "a setup needs a name")
                st["name"] = body["name"].strip()
                for s in S["sessions"].values():
                    if s["setup"] == st["id"]:
                        s["setupName"] = st["name"]
                return setup_out(st)
            if n == 2 and m == "DELETE":
                del S["setups"][st["id"]]
                return {}
            if n == 3 and m == "POST" and p[2] == "rediscover":
                st["providers"] = discover(st["address"], st["modelsDir"])
                return setup_out(st)
            if n == 3 and m == "GET" and p[2] == "models":
                return [{"key": e.path, "name": e.name, "size": e.stat().st_size}
                        for e in list_files(st["modelsDir"] or "")]
        if p == ["importables"] and m == "GET":
            return importables()
        if p == ["usage"] and m == "GET":
            return S["usage"]
        if p[0] == "stub" and m == "POST":
            return self.stub(p[1:], body)
        raise HttpError(404, f"no endpoint {m} {self.path}")

    def stub(self, p, body):
        if p == ["state"]:
            reset_state(body)
            return {}
        if p == ["images"]:
            try:
                S["images"][body["ref"]] = base64.b64decode(body.get("data") or "")
            except (KeyError, ValueError):
                raise HttpError(400, "needs ref and base64 data")
            return {}
        if len(p) >= 3 and p[0] == "sessions" and p[-1] in ("events", "reset"):
            sub = [x for x in p[2:-1] if x != "subagents"]  # .../{id}/{sub}/... or .../{id}/subagents/{sub}/...
            sid, _, sub0 = p[1].partition("/")
            get_session(sid)
            key = "/".join([sid] + ([sub0] if sub0 else []) + sub)
            if p[-1] == "reset":
                S["transcripts"][key] = []
                S["gens"][key] = S["gens"].get(key, 0) + 1
            for ev in body.get("events") or []:
                append(key, ev)
                if key == sid and ev.get("type") == "status" and ev.get("state") == "awaitingInput":
                    flush_pending(sid)
            if body.get("status") and owner(key) is not None:
                owner(key)["status"] = body["status"]
                if key == sid and body["status"] == "awaitingInput":
                    flush_pending(sid)
            cond.notify_all()
            return {}
        raise HttpError(404, f"no stub endpoint {'/'.join(p)}")

    def stream(self, p, q):
        """SSE: every stored event after `after`, then new ones; a reset frame when the transcript is replaced."""
        try:
            after = int(q.get("after") or 0)
        except ValueError:
            raise HttpError(400, "after must be a number")
        sid = p[1]
        key = sid if len(p) == 3 else f"{sid}/{p[3]}"
        with cond:
            get_session(sid)
            gen = (S["epoch"], S["gens"].get(key, 0))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        pos, last_write = after, time.monotonic()

        def collect():
            nonlocal pos, gen
            out = []
            now_gen = (S["epoch"], S["gens"].get(key, 0))
            if now_gen != gen:  # replaced: tell the client, then go on with the new transcript from seq 1
                gen, pos = now_gen, 0
                out.append(b"event: reset\ndata: \n\n")
            lines = S["transcripts"].get(key, [])
            out += [f"event: event\ndata: {line}\n\n".encode() for line in lines[pos:]]
            pos = max(pos, len(lines))
            return out

        try:
            while True:
                with cond:
                    frames = collect()
                    if not frames:
                        cond.wait(max(0.0, last_write + PING_SECONDS - time.monotonic()))
                        frames = collect()
                    alive = sid in S["sessions"]
                for frame in frames:
                    self.wfile.write(frame)
                    self.wfile.flush()
                if frames:
                    last_write = time.monotonic()
                elif time.monotonic() - last_write >= PING_SECONDS:
                    self.wfile.write(b": ping\n\n")
                    self.wfile.flush()
                    last_write = time.monotonic()
                if not alive:
                    return
        except OSError:  # the client went away
            return


def main():
    ap = argparse.ArgumentParser(description="In-memory stand-in for the app's backend.")
    ap.add_argument("--port", type=int, required=True, help="port on 127.0.0.1 (0: any free port)")
    ap.add_argument("--state", help="JSON file in the /stub/state format to start from")
    args = ap.parse_args()
    state = {}
    if args.state:
        with open(args.state, encoding="utf-8") as f:
            state = json.load(f)
    with cond:
        reset_state(state)
    try:
        server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    except OSError as e:
        raise SystemExit(f"backend stand-in: cannot listen on 127.0.0.1:{args.port}: {e.strerror}")
    server.daemon_threads = True
    print(f"backend stand-in listening on 127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
