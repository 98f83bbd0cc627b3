#!/usr/bin/env python3
"""Stand-in for the ListenBrainz API (and the labs similar-recordings call), used to run and try RenleVo.

This is NOT ListenBrainz: it is a small in-memory stand-in written with the Python 3 standard
library only, listening on 127.0.0.1. It answers the calls RenleVo's EnrichmentClient makes and
keeps what it is sent (listens, playing now, recording feedback) until it exits. Recording ids and
similar recordings are worked out from the tracks it knows and the listens it was sent
(stubs/music_catalogue.py): no answer is canned.

  python3 stubs/listenbrainz_server.py --port 7302 --token demotoken=demo --music /tmp/music

Point RenleVo at it (the labs call is served on the same port):

  RENLEVO_LISTENBRAINZ_URL=http://127.0.0.1:7302
  RENLEVO_LISTENBRAINZ_LABS_URL=http://127.0.0.1:7302

and link ListenBrainz with the token "demotoken".

Auth: header "Authorization: Token <token>" with a token given by --token TOKEN=USER.
Calls:
  GET  /1/validate-token                      {"code":200,"valid":true,"user_name":...} or valid false
  POST /1/submit-listens                      listen_type single | playing_now | import
  GET  /1/user/<user>/listens                 count, min_ts or max_ts (not both), newest first
  GET  /1/user/<user>/playing-now
  GET  /1/metadata/lookup/                    artist_name, recording_name -> recording_mbid (or {})
  POST /1/feedback/recording-feedback         {"recording_mbid" or "recording_msid", "score": 1|0|-1}
  GET  /1/feedback/user/<user>/get-feedback   score, count, offset, metadata=true adds track_metadata
  GET  /similar-recordings/json               recording_mbids, algorithm (labs): similar by
                                              co-listening, album and artist
Errors answer {"code": status, "error": message} with 400, 401 or 404.
"""
import argparse
import json
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import music_catalogue  # noqa: E402

NOW_PLAYING_LIFETIME = 10 * 60


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


class State:
    def __init__(self, tokens, catalogue):
        self.tokens = tokens          # token -> user
        self.catalogue = catalogue
        self.lock = threading.Lock()
        self.listens = []             # {"user", "listened_at", "track_metadata", "recording_msid"}
        self.playing = {}             # user -> {"since", "track_metadata"}
        self.feedback = {}            # user -> {mbid or msid: {"score", "created", "recording_mbid", "recording_msid"}}

    def plays(self):
        with self.lock:
            return [(l['user'], l['track_metadata']['artist_name'], l['track_metadata']['track_name'], l['listened_at'])
                    for l in self.listens]

    def recording(self, mbid):
        """The known track whose id is mbid, or None."""
        with self.catalogue.lock:
            tracks = list(self.catalogue.tracks.values())
        for t in tracks:
            if music_catalogue.mbid_for(t['artist'], t['title']) == mbid:
                return t
        return None


class Api:
    def __init__(self, state):
        self.s = state

    def user_for(self, headers, required=True):
        auth = headers.get('Authorization', '')
        token = auth[6:].strip() if auth.lower().startswith('token ') else ''
        user = self.s.tokens.get(token)
        if user is None and required:
            raise ApiError(401, 'You need to provide an Authorization header.' if not token else 'Invalid authorization token.')
        return user

    def validate_token(self, query, headers):
        token = (headers.get('Authorization', '')[6:].strip() or query.get('token', '')).strip()
        user = self.s.tokens.get(token)
        if user is None:
            return {'code': 200, 'message': 'Token invalid.', 'valid': False}
        return {'code': 200, 'message': 'Token valid.', 'valid': True, 'user_name': user}

    def submit_listens(self, body, headers):
        user = self.user_for(headers)
        kind = body.get('listen_type')
        payload = body.get('payload')
        if kind not in ('single', 'playing_now', 'import') or not isinstance(payload, list) or not payload:
            raise ApiError(400, 'Invalid listen_type or empty payload.')
        if kind in ('single', 'playing_now') and len(payload) != 1:
            raise ApiError(400, 'JSON document must contain exactly one listen for this listen_type.')
        checked = []
        for listen in payload:
            meta = listen.get('track_metadata') or {}
            if not str(meta.get('artist_name', '')).strip() or not str(meta.get('track_name', '')).strip():
                raise ApiError(400, 'artist_name and track_name are required in track_metadata.')
            if kind == 'playing_now':
                if 'listened_at' in listen:
                    raise ApiError(400, 'playing_now listens must not have listened_at.')
            elif not isinstance(listen.get('listened_at'), int):
                raise ApiError(400, 'listened_at is required and must be an integer.')
            checked.append((listen.get('listened_at'), meta))
        with self.s.lock:
            for listened_at, meta in checked:
                self.s.catalogue.add(meta['artist_name'], meta['track_name'], meta.get('release_name'))
                if kind == 'playing_now':
                    self.s.playing[user] = {'since': time.time(), 'track_metadata': meta}
                else:
                    self.s.listens.append({'user': user, 'listened_at': listened_at, 'track_metadata': meta,
                                           'recording_msid': music_catalogue.mbid_for(meta['artist_name'], meta['track_name'])})
        return {'status': 'ok'}

    def listens(self, user, query):
        count = max(1, min(1000, int(query.get('count') or 25)))
        min_ts, max_ts = query.get('min_ts'), query.get('max_ts')
        if min_ts and max_ts:
            raise ApiError(400, 'You may only specify max_ts or min_ts, not both.')
        with self.s.lock:
            mine = [l for l in self.s.listens if l['user'] == user]
        if max_ts:
            mine = [l for l in mine if l['listened_at'] < int(max_ts)]
        if min_ts:
            mine = sorted((l for l in mine if l['listened_at'] > int(min_ts)), key=lambda l: l['listened_at'])[:count]
        mine = sorted(mine, key=lambda l: -l['listened_at'])[:count]
        listens = [{'listened_at': l['listened_at'], 'recording_msid': l['recording_msid'], 'user_name': user,
                    'track_metadata': l['track_metadata']} for l in mine]
        return {'payload': {'count': len(listens), 'user_id': user, 'listens': listens,
                            'latest_listen_ts': listens[0]['listened_at'] if listens else 0}}

    def playing_now(self, user):
        with self.s.lock:
            entry = self.s.playing.get(user)
        listens = []
        if entry and time.time() - entry['since'] <= NOW_PLAYING_LIFETIME:
            listens.append({'playing_now': True, 'track_metadata': entry['track_metadata']})
        return {'payload': {'count': len(listens), 'user_id': user, 'playing_now': True, 'listens': listens}}

    def lookup(self, query):
        artist, title = query.get('artist_name', ''), query.get('recording_name', '')
        if not artist.strip() or not title.strip():
            raise ApiError(400, 'artist_name and recording_name are required.')
        t = self.s.catalogue.find(artist, title)
        if t is None:
            return {}
        return {'artist_credit_name': t['artist'], 'recording_name': t['title'], 'release_name': t.get('album'),
                'recording_mbid': music_catalogue.mbid_for(t['artist'], t['title'])}

    def recording_feedback(self, body, headers):
        user = self.user_for(headers)
        mbid, msid, score = body.get('recording_mbid'), body.get('recording_msid'), body.get('score')
        if not (mbid or msid) or score not in (1, 0, -1):
            raise ApiError(400, 'recording_mbid or recording_msid, and a score of 1, 0 or -1, are required.')
        if mbid and self.s.recording(mbid) is None:
            raise ApiError(400, 'Unknown recording_mbid.')
        with self.s.lock:
            mine = self.s.feedback.setdefault(user, {})
            if score == 0:
                mine.pop(mbid or msid, None)
            else:
                mine[mbid or msid] = {'score': score, 'created': int(time.time()), 'recording_mbid': mbid, 'recording_msid': msid}
        return {'status': 'ok'}

    def get_feedback(self, user, query):
        score = query.get('score')
        count = max(1, min(1000, int(query.get('count') or 100)))
        offset = max(0, int(query.get('offset') or 0))
        with self.s.lock:
            items = list(self.s.feedback.get(user, {}).values())
        if score is not None:
            items = [f for f in items if f['score'] == int(score)]
        items.sort(key=lambda f: -f['created'])
        chosen = items[offset:offset + count]
        out = []
        for f in chosen:
            row = {'created': f['created'], 'recording_mbid': f['recording_mbid'], 'recording_msid': f['recording_msid'],
                   'score': f['score'], 'user_id': user}
            if query.get('metadata') == 'true':
                t = self.s.recording(f['recording_mbid']) if f['recording_mbid'] else None
                if t is None and f['recording_msid']:
                    t = self.s.recording(f['recording_msid'])
                if t:
                    row['track_metadata'] = {'artist_name': t['artist'], 'track_name': t['title'], 'release_name': t.get('album')}
            out.append(row)
        return {'feedback': out, 'count': len(out), 'offset': offset, 'total_count': len(items)}

    def similar_recordings(self, query):
        mbids = [m for m in query.get('recording_mbids', '').split(',') if m.strip()]
        if not mbids or not query.get('algorithm'):
            raise ApiError(400, 'recording_mbids and algorithm are required.')
        rows = []
        plays = self.s.plays()
        for mbid in mbids:
            seed = self.s.recording(mbid.strip())
            if seed is None:
                continue
            for t, match in self.s.catalogue.similar(seed['artist'], seed['title'], plays, 100):
                rows.append({'recording_mbid': music_catalogue.mbid_for(t['artist'], t['title']),
                             'recording_name': t['title'], 'artist_credit_name': t['artist'],
                             'release_name': t.get('album'), 'score': int(match * 1000), 'reference_mbid': mbid.strip()})
        return rows


def make_handler(state):
    api = Api(state)

    class Handler(BaseHTTPRequestHandler):
        protocol_version = 'HTTP/1.1'

        def log_message(self, fmt, *args):
            sys.stderr.write('[listenbrainz stand-in] %s\n' % (fmt % args))

        def send(self, status, payload):
            data = json.dumps(payload).encode('utf-8')
            self.send_response(status)
            self.send_header('Content-Type', 'application/json; charset=utf-8')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def route(self):
            url = urlsplit(self.path)
            query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            parts = [unquote(p) for p in url.path.strip('/').split('/') if p]
            body = {}
            if self.command == 'POST':
                length = int(self.headers.get('Content-Length') or 0)
                try:
                    body = json.loads(self.rfile.read(length).decode('utf-8') or '{}')
                except ValueError:
                    raise ApiError(400, 'Cannot parse JSON document.')
                if not isinstance(body, dict):
                    raise ApiError(400, 'The JSON document must be an object.')
            get, post = self.command == 'GET', self.command == 'POST'
            if get and parts == ['1', 'validate-token']:
                return api.validate_token(query, self.headers)
            if post and parts == ['1', 'submit-listens']:
                return api.submit_listens(body, self.headers)
            if get and len(parts) == 4 and parts[:2] == ['1', 'user'] and parts[3] == 'listens':
                return api.listens(parts[2], query)
            if get and len(parts) == 4 and parts[:2] == ['1', 'user'] and parts[3] == 'playing-now':
                return api.playing_now(parts[2])
            if get and parts == ['1', 'metadata', 'lookup']:
                return api.lookup(query)
            if post and parts == ['1', 'feedback', 'recording-feedback']:
                return api.recording_feedback(body, self.headers)
            if get and len(parts) == 5 and parts[:3] == ['1', 'feedback', 'user'] and parts[4] == 'get-feedback':
                return api.get_feedback(parts[3], query)
            if get and parts == ['similar-recordings', 'json']:
                return api.similar_recordings(query)
            raise ApiError(404, 'Not found.')

        def handle_any(self):
            try:
                self.send(200, self.route())
            except ApiError as e:
                self.send(e.status, {'code': e.status, 'error': e.message})
            except ValueError as e:
                self.send(400, {'code': 400, 'error': str(e)})

        def do_GET(self):
            self.handle_any()

        def do_POST(self):
            self.handle_any()

    return Handler


def main(argv=None):
    ap = argparse.ArgumentParser(description='Stand-in for the ListenBrainz API (not ListenBrainz).')
    ap.add_argument('--port', type=int, default=7302)
    ap.add_argument('--token', action='append', default=[], metavar='TOKEN=USER',
                    help='a user token and whose it is (repeat for more; default demotoken=demo)')
    ap.add_argument('--music', action='append', default=[], metavar='DIR', help='a music folder Artist/Album/NN Title.ext (repeat for more)')
    ap.add_argument('--catalogue', action='append', default=[], metavar='FILE', help='a JSON list of {"artist","title","album"}')
    a = ap.parse_args(argv)
    tokens = {}
    for item in a.token or ['demotoken=demo']:
        token, _, user = item.partition('=')
        if not token or not user:
            ap.error('--token takes TOKEN=USER')
        tokens[token] = user
    catalogue = music_catalogue.Catalogue()
    music_catalogue.load(catalogue, a.music, a.catalogue)
    server = ThreadingHTTPServer(('127.0.0.1', a.port), make_handler(State(tokens, catalogue)))
    print('ListenBrainz stand-in on http://127.0.0.1:%d (labs calls on the same address), %d track(s) known, user(s) %s'
          % (server.server_address[1], len(catalogue.tracks), ', '.join(sorted(set(tokens.values())))), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
