#!/usr/bin/env python3
"""Stand-in for the PC side of xtalk: not the real agent, only what the app's link needs to run here.

It keeps turns per channel ("default" always exists; a say to a new channel adds it) and serves the
app's protocol: GET /poll?channel=NAME and POST /say. The PC's replies are lines typed on its console
(they answer the channel that spoke last) or POST /reply {"channel", "text"}; each becomes a PC turn
that answers that channel's last user turn.

    python3 stubs/pc_agent.py [port]        listens on 127.0.0.1, port 8765 by default
"""
import json
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

lock = threading.Lock()
channels = {"default": []}
state = {"agentLastSeen": int(time.time() * 1000), "lastChannel": "default"}


def reply(channel, text):
    with lock:
        turns = channels.setdefault(channel, [])
        users = [t for t in turns if not t["fromPc"]]
        state["agentLastSeen"] = int(time.time() * 1000)
        turns.append({"id": uuid.uuid4().hex, "text": text, "ts": state["agentLastSeen"], "fromPc": True,
                      "replyTo": users[-1]["id"] if users else None})


class Handler(BaseHTTPRequestHandler):
    def send_json(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/poll":
            return self.send_json(404, {"error": "no such path"})
        channel = parse_qs(url.query).get("channel", ["default"])[0]
        with lock:
            self.send_json(200, {"agentLastSeen": state["agentLastSeen"],
                                 "channels": [{"name": name} for name in channels],
                                 "turns": list(channels.get(channel, []))})

    def do_POST(self):
        try:
            msg = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            channel, text = str(msg["channel"]), str(msg["text"])
        except (ValueError, KeyError, TypeError):
            return self.send_json(400, {"error": "needs JSON with channel and text"})
        if self.path == "/say":
            with lock:
                channels.setdefault(channel, []).append({
                    "id": str(msg.get("id") or uuid.uuid4().hex), "text": text,
                    "ts": int(msg.get("ts") or time.time() * 1000), "fromPc": False, "replyTo": None})
                state["lastChannel"] = channel
            print(f"[{channel}] {text}", flush=True)
        elif self.path == "/reply":
            reply(channel, text)
        else:
            return self.send_json(404, {"error": "no such path"})
        self.send_json(200, {"ok": True})

    def log_message(self, *args):
        pass


def console():
    for line in sys.stdin:
        if line.strip():
            reply(state["lastChannel"], line.strip())


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    threading.Thread(target=console, daemon=True).start()
    print(f"pc_agent: http://127.0.0.1:{port} (type a line to reply)", flush=True)
    server.serve_forever()
