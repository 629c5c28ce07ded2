#!/usr/bin/env python3
"""Stand-in for the Dortavo worker API server, which is outside this project.

A plain local replacement that answers what the worker's clients (adapter/api) send, from the
state kept in one folder. It is no rebuild of the real server: one process, no database.

    python3 stubs/worker-api/server.py --port 18080 --state /tmp/api-state \
        [--token TOKEN ...] [--worker ID:SECRET ...]

State folder:
  queue/<jobId>.json   a queued job: its WorkerRenderPayload JSON, claimed in name order
  files/<name>         served at GET /files/<name> (render assets, ffmpeg archives, OpenH264)
  stop/<jobId>         present: the job's heartbeats answer stopRequested=true
  jobs/<jobId>.json    what was recorded for a claimed job: events, upload, failure message
  uploads/<objectKey>  uploaded render outputs
  workers.json         worker id -> secret, from --worker and from claimed install tokens
  tokens.json          install tokens and whether each was used
"""
import argparse
import base64
import hashlib
import hmac
import json
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import urlsplit, parse_qs

LOCK = threading.Lock()
JOB_ACTIONS = {"start", "heartbeat", "upload-url", "upload-complete", "complete", "fail"}


class State:
    def __init__(self, root: Path, port: int):
        self.root = root
        self.port = port
        for name in ("queue", "files", "stop", "jobs", "uploads"):
            (root / name).mkdir(parents=True, exist_ok=True)

    def read(self, name, default):
        path = self.root / name
        return json.loads(path.read_text()) if path.exists() else default

    def write(self, name, value):
        (self.root / name).write_text(json.dumps(value, indent=2))

    def record(self, job_id, **changes):
        record = self.read(f"jobs/{job_id}.json", {"jobId": job_id, "events": []})
        events = changes.pop("events", [])
        record["events"] += events
        record.update(changes)
        self.write(f"jobs/{job_id}.json", record)
        return record


class Handler(BaseHTTPRequestHandler):
    state: State = None

    def send_json(self, status, value):
        body = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        name = self.path.removeprefix("/files/")
        path = self.state.root / "files" / name
        if not self.path.startswith("/files/") or "/" in name or not path.is_file():
            return self.send_json(404, {"message": f"not found: {self.path}"})
        data = path.read_bytes()
        self.send_response(200)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_PUT(self):
        key = self.path.removeprefix("/uploads/")
        if not self.path.startswith("/uploads/") or "/" in key or not key:
            return self.send_json(404, {"message": f"not found: {self.path}"})
        (self.state.root / "uploads" / key).write_bytes(self.read_body())
        self.send_json(200, {"objectKey": key})

    def do_POST(self):
        raw = self.read_body()
        body = json.loads(raw or b"{}")
        url = urlsplit(self.path)
        with LOCK:
            if url.path == "/api/worker/install/claim":
                return self.claim_install_token(body)
        if not url.path.startswith("/api/worker/jobs/"):
            return self.send_json(404, {"message": f"not found: {self.path}"})
        refusal = self.check_signature(raw)
        if refusal:
            return self.send_json(401, {"message": refusal})
        if url.path == "/api/worker/jobs/claim":
            wait = float(parse_qs(url.query).get("longPoll", ["0"])[0])
            return self.send_json(200, self.claim_job(self.headers["X-Worker-Id"], wait))
        parts = url.path.split("/")
        if len(parts) != 6 or parts[5] not in JOB_ACTIONS:
            return self.send_json(404, {"message": f"not found: {self.path}"})
        job_id, action = parts[4], parts[5]
        with LOCK:
            if not (self.state.root / "jobs" / f"{job_id}.json").exists():
                return self.send_json(404, {"message": f"unknown job: {job_id}"})
            self.send_json(200, self.job_action(job_id, action, body))

    def claim_install_token(self, body):
        tokens = self.state.read("tokens.json", {})
        token = body.get("token")
        if tokens.get(token) != "unused":
            return self.send_json(403, {"message": "install token is unknown or already used"})
        tokens[token] = "used"
        worker_id = "worker-" + secrets.token_hex(4)
        secret = secrets.token_hex(24)
        workers = self.state.read("workers.json", {})
        workers[worker_id] = secret
        self.state.write("workers.json", workers)
        self.state.write("tokens.json", tokens)
        print(f"install token claimed: workerId={worker_id} name={body.get('name')}", flush=True)
        self.send_json(200, {"workerId": worker_id, "hmacSecret": secret})

    def check_signature(self, raw):
        worker_id = self.headers.get("X-Worker-Id")
        fields = [self.headers.get(h) for h in ("X-Timestamp", "X-Nonce", "X-Signature")]
        if not worker_id or not all(fields):
            return "missing signature headers"
        secret = self.state.read("workers.json", {}).get(worker_id)
        if secret is None:
            return f"unknown worker: {worker_id}"
        timestamp, nonce, signature = fields
        message = self.command + self.path + timestamp + nonce + raw.decode()
        expected = base64.b64encode(hmac.new(secret.encode(), message.encode(), hashlib.sha256).digest())
        if not hmac.compare_digest(expected.decode(), signature):
            return "bad signature"
        return None

    def claim_job(self, worker_id, wait):
        deadline = time.time() + wait
        while True:
            with LOCK:
                queued = sorted(self.state.root.glob("queue/*.json"))
                if queued:
                    job_id = queued[0].stem
                    payload = json.loads(queued[0].read_text())
                    queued[0].unlink()
                    record = self.state.read(f"jobs/{job_id}.json", {"attempt": 0})
                    attempt = record["attempt"] + 1
                    self.state.record(job_id, attempt=attempt, workerId=worker_id, payload=payload,
                                      events=[{"event": "claim", "attempt": attempt}])
                    return {"jobId": job_id, "attempt": attempt, "payload": payload}
            if time.time() >= deadline:
                return {}
            time.sleep(0.2)

    def job_action(self, job_id, action, body):
        event = {"event": action, "attempt": body.get("attempt")}
        if action == "heartbeat":
            stop = (self.state.root / "stop" / job_id).exists()
            self.state.record(job_id, events=[dict(event, stopRequested=stop)])
            return {"stopRequested": stop}
        if action == "upload-url":
            key = f"{job_id}.mp4"
            self.state.record(job_id, events=[dict(event, contentLength=body.get("contentLength"))])
            return {"objectKey": key, "uploadUrl": f"http://127.0.0.1:{self.state.port}/uploads/{key}"}
        if action == "upload-complete":
            key = f"{job_id}.mp4"
            self.state.record(job_id, upload=key, events=[event])
            return {"objectKey": key}
        if action == "fail":
            message = (body.get("error") or {}).get("message")
            self.state.record(job_id, status="failed", failure=message, events=[event])
            print(f"job {job_id} failed: {message}", flush=True)
            return {}
        changes = {"status": "completed"} if action == "complete" else {"status": "running"}
        self.state.record(job_id, events=[event], **changes)
        print(f"job {job_id}: {action}", flush=True)
        return {}


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Dortavo worker API")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--state", type=Path, required=True)
    parser.add_argument("--token", action="append", default=[], help="an install token, usable once")
    parser.add_argument("--worker", action="append", default=[], help="a known worker as ID:SECRET")
    args = parser.parse_args()
    state = State(args.state, args.port)
    tokens = state.read("tokens.json", {})
    for token in args.token:
        tokens.setdefault(token, "unused")
    state.write("tokens.json", tokens)
    workers = state.read("workers.json", {})
    workers.update(dict(w.split(":", 1) for w in args.worker))
    state.write("workers.json", workers)
    Handler.state = state
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"worker API stand-in on 127.0.0.1:{args.port}, state in {args.state}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
