#!/usr/bin/env python3
"""Stand-in for the Last.fm web API 2.0 and its browser approval page, used to run and try RenleVo.

This is NOT Last.fm: it is a small in-memory stand-in written with the Python 3 standard library
only, listening on 127.0.0.1. It answers the calls RenleVo's EnrichmentClient makes and keeps what
it is sent (tokens, sessions, now playing, scrobbles, loves) until it exits. Similar tracks,
similar artists and listener counts are worked out from the scrobbles it was sent and the tracks it
knows (stubs/music_catalogue.py): no answer is canned.

  python3 stubs/lastfm_server.py --port 7301 --api-key demokey --secret demosecret --music /tmp/music

Point RenleVo at it:

  RENLEVO_LASTFM_URL=http://127.0.0.1:7301/2.0/
  RENLEVO_LASTFM_AUTH_URL=http://127.0.0.1:7301/api/auth/
  RENLEVO_LASTFM_API_KEY=demokey RENLEVO_LASTFM_API_SECRET=demosecret

API: GET or POST /2.0/?method=...&api_key=...&format=json. Signed methods (auth.*, track.love,
track.unlove, track.updateNowPlaying, track.scrobble) need api_sig = md5 of the parameters sorted
by name, each name followed by its value (format and callback left out), then the secret. Errors
answer {"error": code, "message": ...} with Last.fm's codes: 3 unknown method, 4 invalid token,
6 missing parameter, 9 invalid session key, 10 invalid API key, 13 invalid signature,
14 token not approved yet, 15 token expired (tokens last 60 minutes).

Approval: GET /api/auth/?api_key=...&token=... shows a page with a user name field and "Allow";
allowing approves the token for that user, and auth.getSession then gives the session.

Methods: auth.getToken, auth.getSession, track.updateNowPlaying, track.scrobble (single or
artist[i]/track[i]/timestamp[i] batches), track.love, track.unlove, track.getSimilar,
album.getInfo (listeners: distinct users who scrobbled a track of it; playcount: its scrobbles),
artist.getInfo (a biography stating what the stand-in knows, similar artists by co-listening),
user.getLovedTracks, user.getRecentTracks (limit, page, from, to; the track playing now first).
"""
import argparse
import hashlib
import html
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import music_catalogue  # noqa: E402

TOKEN_LIFETIME = 60 * 60
NOW_PLAYING_LIFETIME = 10 * 60
SIGNED = {'auth.getToken', 'auth.getSession', 'track.love', 'track.unlove', 'track.updateNowPlaying', 'track.scrobble'}


class LastFmError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code
        self.message = message


class State:
    def __init__(self, api_key, secret, default_user, catalogue):
        self.api_key = api_key
        self.secret = secret
        self.default_user = default_user
        self.catalogue = catalogue
        self.lock = threading.Lock()
        self.tokens = {}      # token -> {"created": t, "user": name or None}
        self.sessions = {}    # session key -> user
        self.now_playing = {}  # user -> {"artist", "track", "album", "since"}
        self.scrobbles = []   # {"user", "artist", "track", "album", "timestamp"}
        self.loves = {}       # user -> {key: {"artist", "track", "date"}}

    def plays(self):
        with self.lock:
            return [(s['user'], s['artist'], s['track'], s['timestamp']) for s in self.scrobbles]


def signature(params, secret):
    text = ''.join(k + params[k] for k in sorted(params) if k not in ('format', 'callback', 'api_sig')) + secret
    return hashlib.md5(text.encode('utf-8')).hexdigest()


def need(params, name):
    value = params.get(name, '').strip()
    if not value:
        raise LastFmError(6, 'Invalid parameters - Your request is missing a required parameter: %s' % name)
    return value


def images(seed):
    h = hashlib.sha1(seed.casefold().encode('utf-8')).hexdigest()[:12]
    return [{'#text': 'http://127.0.0.1/stand-in-art/%s-%s.png' % (h, size), 'size': size}
            for size in ('small', 'medium', 'large', 'extralarge')]


class Api:
    def __init__(self, state):
        self.s = state

    def call(self, params):
        method = params.get('method', '')
        if params.get('api_key') != self.s.api_key:
            raise LastFmError(10, 'Invalid API key - You must be granted a valid key by last.fm')
        if method in SIGNED:
            if params.get('api_sig', '').lower() != signature(params, self.s.secret):
                raise LastFmError(13, 'Invalid method signature supplied')
        handler = getattr(self, 'm_' + method.replace('.', '_'), None)
        if handler is None:
            raise LastFmError(3, 'Invalid Method - No method with that name in this package')
        return handler(params)

    def session_user(self, params):
        sk = need(params, 'sk')
        with self.s.lock:
            user = self.s.sessions.get(sk)
        if user is None:
            raise LastFmError(9, 'Invalid session key - Please re-authenticate')
        return user

    # ---- auth ----

    def m_auth_getToken(self, params):
        token = secrets.token_hex(16)
        with self.s.lock:
            self.s.tokens[token] = {'created': time.time(), 'user': None}
        return {'token': token}

    def m_auth_getSession(self, params):
        token = need(params, 'token')
        with self.s.lock:
            entry = self.s.tokens.get(token)
            if entry is None:
                raise LastFmError(4, 'Invalid authentication token supplied')
            if time.time() - entry['created'] > TOKEN_LIFETIME:
                del self.s.tokens[token]
                raise LastFmError(15, 'This token has expired')
            if entry['user'] is None:
                raise LastFmError(14, 'Unauthorized Token - This token has not been authorized')
            del self.s.tokens[token]
            sk = secrets.token_hex(16)
            self.s.sessions[sk] = entry['user']
        return {'session': {'name': entry['user'], 'key': sk, 'subscriber': 0}}

    def approve(self, token, user):
        with self.s.lock:
            entry = self.s.tokens.get(token)
            if entry is None or time.time() - entry['created'] > TOKEN_LIFETIME:
                return False
            entry['user'] = user
            return True

    # ---- plays ----

    def m_track_updateNowPlaying(self, params):
        user = self.session_user(params)
        artist, track = need(params, 'artist'), need(params, 'track')
        album = params.get('album') or None
        self.s.catalogue.add(artist, track, album)
        with self.s.lock:
            self.s.now_playing[user] = {'artist': artist, 'track': track, 'album': album, 'since': time.time(),
                                        'duration': int(params.get('duration') or 0)}
        return {'nowplaying': {'artist': {'#text': artist, 'corrected': '0'}, 'track': {'#text': track, 'corrected': '0'},
                               'album': {'#text': album or '', 'corrected': '0'}, 'ignoredMessage': {'code': '0', '#text': ''}}}

    def m_track_scrobble(self, params):
        user = self.session_user(params)
        batch = []
        if 'artist' in params or 'track' in params:
            batch.append((params.get('artist'), params.get('track'), params.get('album'), params.get('timestamp')))
        for i in range(50):
            if 'artist[%d]' % i in params:
                batch.append((params.get('artist[%d]' % i), params.get('track[%d]' % i),
                              params.get('album[%d]' % i), params.get('timestamp[%d]' % i)))
        if not batch:
            raise LastFmError(6, 'Invalid parameters - Your request is missing a required parameter: artist')
        accepted, ignored, results = 0, 0, []
        for artist, track, album, stamp in batch:
            if not (artist or '').strip() or not (track or '').strip() or not (stamp or '').strip().isdigit():
                ignored += 1
                continue
            self.s.catalogue.add(artist, track, album)
            with self.s.lock:
                self.s.scrobbles.append({'user': user, 'artist': artist.strip(), 'track': track.strip(),
                                         'album': (album or '').strip() or None, 'timestamp': int(stamp)})
                playing = self.s.now_playing.get(user)
                if playing and music_catalogue.key(playing['artist'], playing['track']) == music_catalogue.key(artist, track):
                    del self.s.now_playing[user]
            accepted += 1
            results.append({'artist': {'#text': artist}, 'track': {'#text': track}, 'album': {'#text': album or ''},
                            'timestamp': stamp, 'ignoredMessage': {'code': '0', '#text': ''}})
        return {'scrobbles': {'@attr': {'accepted': accepted, 'ignored': ignored},
                              'scrobble': results[0] if len(results) == 1 else results}}

    def love(self, params, loved):
        user = self.session_user(params)
        artist, track = need(params, 'artist'), need(params, 'track')
        self.s.catalogue.add(artist, track)
        with self.s.lock:
            mine = self.s.loves.setdefault(user, {})
            if loved:
                mine[music_catalogue.key(artist, track)] = {'artist': artist, 'track': track, 'date': int(time.time())}
            else:
                mine.pop(music_catalogue.key(artist, track), None)
        return {}

    def m_track_love(self, params):
        return self.love(params, True)

    def m_track_unlove(self, params):
        return self.love(params, False)

    # ---- reading ----

    def m_track_getSimilar(self, params):
        artist, track = need(params, 'artist'), need(params, 'track')
        limit = int(params.get('limit') or 100)
        plays = self.s.plays()
        counts = {}
        for _, a, t, _ in plays:
            counts[music_catalogue.key(a, t)] = counts.get(music_catalogue.key(a, t), 0) + 1
        found = []
        for t, match in self.s.catalogue.similar(artist, track, plays, limit):
            found.append({'name': t['title'], 'playcount': counts.get(music_catalogue.key(t['artist'], t['title']), 0),
                          'match': match, 'mbid': music_catalogue.mbid_for(t['artist'], t['title']),
                          'url': 'http://127.0.0.1/stand-in/%s/_/%s' % (t['artist'], t['title']),
                          'artist': {'name': t['artist'], 'mbid': '', 'url': ''},
                          'image': images(t.get('album') or t['title'])})
        return {'similartracks': {'track': found, '@attr': {'artist': artist}}}

    def m_album_getInfo(self, params):
        artist, album = need(params, 'artist'), need(params, 'album')
        tracks = self.s.catalogue.by_album(artist, album)
        with self.s.lock:
            mine = [s for s in self.s.scrobbles
                    if s['artist'].casefold() == artist.strip().casefold()
                    and ((s['album'] or '').casefold() == album.strip().casefold()
                         or any(music_catalogue.key(s['artist'], s['track']) == music_catalogue.key(t['artist'], t['title']) for t in tracks))]
        if not tracks and not mine:
            raise LastFmError(6, 'Album not found')
        return {'album': {'name': album, 'artist': artist, 'listeners': str(len({s['user'] for s in mine})),
                          'playcount': str(len(mine)), 'image': images(album),
                          'tracks': {'track': [{'name': t['title'], 'artist': {'name': t['artist']}} for t in tracks]}}}

    def m_artist_getInfo(self, params):
        artist = need(params, 'artist')
        tracks = self.s.catalogue.by_artist(artist)
        with self.s.lock:
            mine = [s for s in self.s.scrobbles if s['artist'].casefold() == artist.strip().casefold()]
        if not tracks and not mine:
            raise LastFmError(6, 'The artist you supplied could not be found')
        albums = sorted({t['album'] for t in tracks if t.get('album')})
        listeners = len({s['user'] for s in mine})
        summary = '%s: %d track(s) on %d album(s) known to this stand-in, %d scrobble(s) from %d listener(s).' % (
            artist, len(tracks), len(albums), len(mine), listeners)
        similar = [{'name': name, 'url': '', 'image': images(name)}
                   for name, _ in self.s.catalogue.similar_artists(artist, self.s.plays(), 5)]
        return {'artist': {'name': artist, 'stats': {'listeners': str(listeners), 'playcount': str(len(mine))},
                           'similar': {'artist': similar}, 'bio': {'summary': summary, 'content': summary}}}

    def m_user_getLovedTracks(self, params):
        user = need(params, 'user')
        limit = int(params.get('limit') or 50)
        with self.s.lock:
            loved = sorted(self.s.loves.get(user, {}).values(), key=lambda l: -l['date'])[:limit]
        return {'lovedtracks': {'track': [{'name': l['track'], 'mbid': '', 'url': '',
                                           'date': {'uts': str(l['date']), '#text': time.strftime('%d %b %Y, %H:%M', time.gmtime(l['date']))},
                                           'artist': {'name': l['artist'], 'mbid': '', 'url': ''},
                                           'image': images(l['track'])} for l in loved],
                                '@attr': {'user': user, 'page': '1', 'perPage': str(limit), 'total': str(len(loved))}}}

    def m_user_getRecentTracks(self, params):
        user = need(params, 'user')
        limit = max(1, min(200, int(params.get('limit') or 50)))
        page = max(1, int(params.get('page') or 1))
        start = int(params['from']) if params.get('from') else None
        end = int(params['to']) if params.get('to') else None
        with self.s.lock:
            mine = [s for s in self.s.scrobbles if s['user'] == user
                    and (start is None or s['timestamp'] >= start) and (end is None or s['timestamp'] <= end)]
            playing = self.s.now_playing.get(user)
        mine.sort(key=lambda s: -s['timestamp'])
        chosen = mine[(page - 1) * limit:page * limit]
        out = []
        if page == 1 and playing and time.time() - playing['since'] <= max(NOW_PLAYING_LIFETIME, playing['duration']):
            out.append({'artist': {'#text': playing['artist'], 'mbid': ''}, 'name': playing['track'],
                        'album': {'#text': playing['album'] or '', 'mbid': ''}, 'image': images(playing['album'] or playing['track']),
                        '@attr': {'nowplaying': 'true'}})
        for s in chosen:
            out.append({'artist': {'#text': s['artist'], 'mbid': ''}, 'name': s['track'],
                        'album': {'#text': s['album'] or '', 'mbid': ''}, 'image': images(s['album'] or s['track']),
                        'date': {'uts': str(s['timestamp']), '#text': time.strftime('%d %b %Y, %H:%M', time.gmtime(s['timestamp']))}})
        pages = max(1, (len(mine) + limit - 1) // limit)
        return {'recenttracks': {'track': out, '@attr': {'user': user, 'page': str(page), 'perPage': str(limit),
                                                          'totalPages': str(pages), 'total': str(len(mine))}}}


APPROVAL_PAGE = """<!doctype html><html><head><meta charset="utf-8"><title>Last.fm stand-in: approve</title></head>
<body style="font-family: sans-serif; max-width: 32em; margin: 3em auto">
<h1>Last.fm stand-in</h1>
<p>This is a local stand-in for Last.fm's approval page, not Last.fm.</p>
<p>Allow <b>RenleVo</b> to scrobble, love tracks and read your history as:</p>
<form method="post" action="allow">
<input type="hidden" name="token" value="{token}">
<input type="hidden" name="api_key" value="{api_key}">
<label>User name <input name="user" value="{user}"></label>
<button type="submit">Allow</button>
</form></body></html>"""


def make_handler(state):
    api = Api(state)

    class Handler(BaseHTTPRequestHandler):
        protocol_version = 'HTTP/1.1'

        def log_message(self, fmt, *args):
            sys.stderr.write('[lastfm stand-in] %s\n' % (fmt % args))

        def params(self):
            url = urlsplit(self.path)
            params = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            if self.command == 'POST':
                length = int(self.headers.get('Content-Length') or 0)
                body = self.rfile.read(length).decode('utf-8')
                params.update({k: v[-1] for k, v in parse_qs(body, keep_blank_values=True).items()})
            return url.path, params

        def send(self, status, body, kind='application/json; charset=utf-8'):
            data = body.encode('utf-8')
            self.send_response(status)
            self.send_header('Content-Type', kind)
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def handle_any(self):
            path, params = self.params()
            if path.rstrip('/') in ('/2.0', ''):
                try:
                    answer = api.call(params)
                    self.send(200, json.dumps(answer))
                except LastFmError as e:
                    status = 403 if e.code in (4, 9, 10, 13, 14, 15) else 400
                    self.send(status, json.dumps({'error': e.code, 'message': e.message}))
                return
            if path.rstrip('/') == '/api/auth' and self.command == 'GET':
                if params.get('api_key') != state.api_key or not params.get('token'):
                    self.send(400, '<p>Unknown application or missing token.</p>', 'text/html; charset=utf-8')
                    return
                self.send(200, APPROVAL_PAGE.format(token=html.escape(params['token']), api_key=html.escape(params['api_key']),
                                                    user=html.escape(state.default_user)), 'text/html; charset=utf-8')
                return
            if path.rstrip('/') == '/api/auth/allow' and self.command == 'POST':
                user = params.get('user', '').strip()
                if not user or not api.approve(params.get('token', ''), user):
                    self.send(400, '<p>That approval request is unknown or expired. Start linking again in RenleVo.</p>',
                              'text/html; charset=utf-8')
                    return
                self.send(200, '<p>Approved as %s. Go back to RenleVo and finish linking.</p>' % html.escape(user),
                          'text/html; charset=utf-8')
                return
            self.send(404, json.dumps({'error': 3, 'message': 'Not found'}))

        def do_GET(self):
            self.handle_any()

        def do_POST(self):
            self.handle_any()

    return Handler


def main(argv=None):
    ap = argparse.ArgumentParser(description='Stand-in for the Last.fm API and approval page (not Last.fm).')
    ap.add_argument('--port', type=int, default=7301)
    ap.add_argument('--api-key', default='demokey', help='the API key RenleVo must send (RENLEVO_LASTFM_API_KEY)')
    ap.add_argument('--secret', default='demosecret', help='the shared secret signing calls (RENLEVO_LASTFM_API_SECRET)')
    ap.add_argument('--user', default='demo', help='the user name the approval page offers')
    ap.add_argument('--music', action='append', default=[], metavar='DIR', help='a music folder Artist/Album/NN Title.ext (repeat for more)')
    ap.add_argument('--catalogue', action='append', default=[], metavar='FILE', help='a JSON list of {"artist","title","album"}')
    a = ap.parse_args(argv)
    catalogue = music_catalogue.Catalogue()
    music_catalogue.load(catalogue, a.music, a.catalogue)
    state = State(a.api_key, a.secret, a.user, catalogue)
    server = ThreadingHTTPServer(('127.0.0.1', a.port), make_handler(state))
    print('Last.fm stand-in on http://127.0.0.1:%d/2.0/ (approval page /api/auth/), %d track(s) known'
          % (server.server_address[1], len(catalogue.tracks)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
