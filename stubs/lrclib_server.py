#!/usr/bin/env python3
"""Stand-in for lrclib.net (the lyrics API), used to try RenleVo's Library Doctor.

This is NOT lrclib: it is a small server written with the Python 3 standard library that answers
the calls the Library Doctor makes from the .lrc files in a folder it is given:

  GET /api/get?artist_name=&track_name=&album_name=&duration=   one exact match, else 404
  GET /api/get/<id>                                            one record by id
  GET /api/search?q=  or  ?track_name=&artist_name=&album_name= matching records (a JSON array)

Each .lrc file is one record. Its artist, title, album and length come from the file's [ar:],
[ti:], [al:] and [length:] tags when present, else from its path: Artist/Album/NN Title.lrc, or
"Artist - Title.lrc". Lines with [mm:ss.xx] times make syncedLyrics; plainLyrics is the text
without them; a file with no text is an instrumental. Names are compared ignoring case; the
album only when both sides give one, the duration within 2 seconds when both give one.

  python3 stubs/lrclib_server.py --lyrics /tmp/lrclib --port 4535
  RENLEVO_LRCLIB_URL=http://127.0.0.1:4535 ...

It listens on 127.0.0.1 only.
"""
import argparse
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TAG_RE = re.compile(r'^\[(ar|ti|al|length):(.*)\]\s*$', re.I)
TIME_RE = re.compile(r'\[\d+:\d+(?:[.:]\d+)?\]')
TRACK_RE = re.compile(r'^(?:\d{1,2}-)?\d{1,3}[\s._-]+(.+)$')


def seconds(text):
    parts = text.strip().split(':')
    try:
        return int(round(sum(float(p) * 60 ** i for i, p in enumerate(reversed(parts)))))
    except ValueError:
        return None


def read_record(root, path, rid):
    with open(path, encoding='utf-8', errors='replace') as f:
        lines = f.read().splitlines()
    tags, body = {}, []
    for line in lines:
        m = TAG_RE.match(line.strip())
        if m:
            tags[m.group(1).lower()] = m.group(2).strip()
        elif line.strip():
            body.append(line.rstrip())
    rel = os.path.relpath(path, root).replace(os.sep, '/')
    stem = os.path.splitext(os.path.basename(rel))[0]
    parts = rel.split('/')
    artist = album = None
    title = stem
    if len(parts) >= 3:
        artist, album = parts[-3], parts[-2]
        m = TRACK_RE.match(stem)
        title = m.group(1).strip() if m else stem
    elif ' - ' in stem:
        artist, title = (s.strip() for s in stem.split(' - ', 1))
    synced = [l for l in body if TIME_RE.match(l)]
    plain = [TIME_RE.sub('', l).strip() for l in body]
    return {
        'id': rid,
        'name': tags.get('ti') or title,
        'trackName': tags.get('ti') or title,
        'artistName': tags.get('ar') or artist or '',
        'albumName': tags.get('al') or album or '',
        'duration': seconds(tags['length']) if tags.get('length') else None,
        'instrumental': not any(plain),
        'plainLyrics': '\n'.join(plain) if any(plain) else None,
        'syncedLyrics': '\n'.join(synced) if synced else None,
    }


def load(root):
    paths = sorted(os.path.join(d, n) for d, _, names in os.walk(root) for n in names if n.lower().endswith('.lrc'))
    return [read_record(root, p, i + 1) for i, p in enumerate(paths)]


def same(a, b):
    return (a or '').strip().casefold() == (b or '').strip().casefold()


class Handler(BaseHTTPRequestHandler):
    records = []

    def send_json(self, code, payload):
        body = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def not_found(self):
        self.send_json(404, {'code': 404, 'name': 'TrackNotFound', 'message': 'Failed to find specified track'})

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path.rstrip('/')
        if path.startswith('/api/get/'):
            rid = path.rsplit('/', 1)[1]
            hit = next((r for r in self.records if str(r['id']) == rid), None)
            return self.send_json(200, hit) if hit else self.not_found()
        if path == '/api/get':
            if not q.get('track_name') or not q.get('artist_name'):
                return self.send_json(400, {'code': 400, 'name': 'QueryParseError', 'message': 'track_name and artist_name are required'})
            want = seconds(q['duration']) if q.get('duration') else None
            for r in self.records:
                if not same(r['trackName'], q['track_name']) or not same(r['artistName'], q['artist_name']):
                    continue
                if q.get('album_name') and r['albumName'] and not same(r['albumName'], q['album_name']):
                    continue
                if want is not None and r['duration'] is not None and abs(r['duration'] - want) > 2:
                    continue
                return self.send_json(200, r)
            return self.not_found()
        if path == '/api/search':
            if not any(q.get(k) for k in ('q', 'track_name')):
                return self.send_json(400, {'code': 400, 'name': 'QueryParseError', 'message': 'q or track_name is required'})

            def matches(r):
                if q.get('q'):
                    hay = ' '.join((r['trackName'], r['artistName'], r['albumName'])).casefold()
                    return all(w in hay for w in q['q'].casefold().split())
                return all(q[k].strip().casefold() in (r[f] or '').casefold()
                           for k, f in (('track_name', 'trackName'), ('artist_name', 'artistName'), ('album_name', 'albumName'))
                           if q.get(k))
            return self.send_json(200, [r for r in self.records if matches(r)][:20])
        self.send_json(404, {'code': 404, 'name': 'NotFound', 'message': 'This is the RenleVo lrclib stand-in.'})

    def log_message(self, fmt, *args):
        sys.stderr.write('lrclib-stub: ' + fmt % args + '\n')


def main():
    ap = argparse.ArgumentParser(description='Stand-in for lrclib.net (/api/get, /api/search) from a folder of .lrc files.')
    ap.add_argument('--lyrics', required=True, help='folder of .lrc files (Artist/Album/NN Title.lrc or "Artist - Title.lrc")')
    ap.add_argument('--port', type=int, default=4535)
    args = ap.parse_args()
    Handler.records = load(args.lyrics)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print(f'lrclib stand-in on http://127.0.0.1:{args.port} ({len(Handler.records)} lyrics)')
    server.serve_forever()


if __name__ == '__main__':
    main()
