#!/usr/bin/env python3
"""Stand-in for the playback server, for runs and tests here; not the real server.

python3 stubs/playback_server.py FOLDER PORT serves FOLDER on 127.0.0.1:PORT: /playlist is its
playlist.json with this server's clock and addresses; any other file has a strong ETag and resumes
with Range: bytes=N- and If-Range."""
import hashlib, json, os, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urljoin

folder, port = sys.argv[1], int(sys.argv[2])


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/playlist":
            with open(os.path.join(folder, "playlist.json")) as file:
                playlist = json.load(file)
            playlist["serverTime"] = int(time.time() * 1000)
            for item in playlist["items"]:
                item["url"] = urljoin(f"http://127.0.0.1:{port}/", item["url"])
            return self.answer(200, json.dumps(playlist).encode(), {"Content-Type": "application/json"})
        path = os.path.join(folder, os.path.basename(self.path))
        if not os.path.isfile(path):
            return self.answer(404, b"", {})
        with open(path, "rb") as file:
            data = file.read()
        headers, start = {"ETag": '"%s"' % hashlib.sha1(data).hexdigest()}, 0
        wanted = self.headers.get("Range", "")
        if wanted.startswith("bytes=") and wanted.endswith("-") and self.headers.get("If-Range", headers["ETag"]) == headers["ETag"]:
            start = int(wanted[6:-1])
            if start >= len(data):
                return self.answer(416, b"", {"Content-Range": f"bytes */{len(data)}"})
            headers["Content-Range"] = f"bytes {start}-{len(data) - 1}/{len(data)}"
        self.answer(206 if "Content-Range" in headers else 200, data[start:], headers)

    def answer(self, status, body, headers):
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
