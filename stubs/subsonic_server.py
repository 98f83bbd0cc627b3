#!/usr/bin/env python3
"""Stand-in for a Subsonic/OpenSubsonic music server, used to run and try RenleVo.

This is NOT a real music server: it is a small, single-user, in-memory stand-in written with the
Python 3 standard library only. It answers the calls the RenleVo client makes, from a folder laid
out as Artist/Album/NN Title.ext, and keeps what the client changes (stars, ratings, plays,
playlists, play queue, radio stations, shares, jukebox) in memory until it exits.

  python3 stubs/subsonic_server.py --write-sample /tmp/music
  python3 stubs/subsonic_server.py --port 4533 --user demo --password demo --api-key demokey --music /tmp/music

Library layout: each --music DIR is one music folder (ids 1, 2, ... in command-line order) holding
Artist/Album/ directories. An album directory holds the audio files ("NN Title.ext" or
"D-NN Title.ext"), an optional cover image (cover/folder/front.jpg|png ...), optional lyrics beside
a song with the same base name (.lrc, timestamps optional, enhanced <mm:ss.xx> word tags allowed;
or .txt), and an optional album.json side file {"year": 2020, "genre": "Ambient"} (or "genres": [...];
"recordLabels": [...] names the album's record labels)
since the stand-in reads no audio tags. Durations are read from WAV and FLAC headers, estimated
from the first frame for MP3, and 0 otherwise.

Ids are "ar-"/"al-"/"tr-" plus 10 hex digits of a SHA-1: of the artist directory name (case-folded)
for artists, and of "<music folder name>/<relative path>" for albums and songs, so they are stable
across restarts and rescans. Playlists are "pl-N", radio stations "rs-N", shares "sh-N".

Answers are always JSON (the f parameter is ignored) in the "subsonic-response" envelope; errors
use the Subsonic codes, with HTTP 200 except 404 for a missing stream/download/cover and an unknown
method. Auth: u + t/s (md5(password+salt)), u + p (plain or enc:hex) or apiKey (with --api-key);
--no-token-auth makes t/s answer 41 so the client falls back to p. Extensions advertised:
apiKeyAuthentication (with --api-key), formPost, songLyrics, playbackReport, transcodeOffset
(timeOffset is honoured for PCM WAV only; nothing is transcoded).

Besides /rest/*, it serves a small session-login API for the Library Doctor (SessionApiClient):
POST /auth/login {"username","password"} -> {"token", ...}; GET /api/song?_start=&_end= and
GET /api/song/<id> with header "x-nd-authorization: Bearer <token>" (or "Authorization: Bearer").
"""
import argparse
import hashlib
import json
import math
import os
import random
import re
import secrets
import struct
import sys
import threading
import time
import traceback
import zlib
from array import array
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API_VERSION = '1.16.1'
SERVER_TYPE = 'renlevo-stub'
SERVER_VERSION = '0.1.0 (stand-in)'
AUDIO_TYPES = {'mp3': 'audio/mpeg', 'flac': 'audio/flac', 'ogg': 'audio/ogg', 'oga': 'audio/ogg',
               'opus': 'audio/ogg', 'm4a': 'audio/mp4', 'aac': 'audio/aac', 'wav': 'audio/wav',
               'aif': 'audio/aiff', 'aiff': 'audio/aiff', 'wma': 'audio/x-ms-wma', 'wv': 'audio/x-wavpack'}
IMAGE_TYPES = {'jpg': 'image/jpeg', 'jpeg': 'image/jpeg', 'png': 'image/png', 'gif': 'image/gif', 'webp': 'image/webp'}
COVER_NAMES = ('cover', 'folder', 'front', 'album', 'albumart')
ARTICLES = ('the ', 'a ', 'an ', 'el ', 'la ', 'le ', 'les ', 'los ', 'las ')
TRACK_RE = re.compile(r'^(?:(\d{1,2})-)?(\d{1,3})[\s._-]+(.+)$')
MP3_KBPS = (0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)


class ApiError(Exception):
    """A Subsonic error: 0 generic, 10 missing parameter, 40 wrong credentials, 41 no token auth,
    42 mechanism not supported, 43 conflicting auth, 44 invalid API key, 70 not found."""

    def __init__(self, code, message, http=200):
        super().__init__(message)
        self.code, self.message, self.http = code, message, http


def iso(ts):
    if ts is None:
        return None
    dt = datetime.fromtimestamp(ts, timezone.utc)
    return dt.strftime('%Y-%m-%dT%H:%M:%S.') + f'{dt.microsecond // 1000:03d}Z'


def short_hash(text):
    return hashlib.sha1(text.encode('utf-8')).hexdigest()[:10]


def sort_key(name):
    n = name.casefold()
    for a in ARTICLES:
        if n.startswith(a):
            return n[len(a):]
    return n


def clean(d):
    return {k: v for k, v in d.items() if v is not None}


def envelope(payload=None, error=None):
    r = {'status': 'failed' if error else 'ok', 'version': API_VERSION, 'type': SERVER_TYPE,
         'serverVersion': SERVER_VERSION, 'openSubsonic': True}
    if error:
        r['error'] = {'code': error.code, 'message': error.message}
    else:
        r.update(payload or {})
    return {'subsonic-response': r}


# ---------------------------------------------------------------- audio, images, lyrics

def wav_header(channels, rate, bits, n):
    align = channels * bits // 8
    return struct.pack('<4sI4s4sIHHIIHH4sI', b'RIFF', 36 + n, b'WAVE', b'fmt ', 16, 1, channels, rate,
                       rate * align, align, bits, b'data', n)


def read_wav(path):
    """(fmt, data offset, data length) of a RIFF/WAVE file, or None."""
    with open(path, 'rb') as f:
        head = f.read(12)
        if len(head) < 12 or head[:4] != b'RIFF' or head[8:12] != b'WAVE':
            return None
        fmt = None
        while True:
            chunk = f.read(8)
            if len(chunk) < 8:
                return None
            cid, size = chunk[:4], struct.unpack('<I', chunk[4:])[0]
            if cid == b'fmt ':
                body = f.read(size + (size & 1))
                tag, chans, rate, _, align, bits = struct.unpack('<HHIIHH', body[:16])
                fmt = dict(tag=tag, channels=chans, rate=rate, align=align, bits=bits)
            elif cid == b'data':
                if not fmt:
                    return None
                off = f.tell()
                return fmt, off, min(size, os.path.getsize(path) - off)
            else:
                f.seek(size + (size & 1), 1)


def audio_info(path, suffix, size):
    """(duration s, bitRate kbps, samplingRate, channelCount, bitDepth); zeros when unknown."""
    try:
        if suffix == 'wav':
            w = read_wav(path)
            if w:
                fmt, _, n = w
                bps = fmt['rate'] * fmt['align']
                return (n / bps if bps else 0), bps * 8 // 1000, fmt['rate'], fmt['channels'], fmt['bits']
        elif suffix == 'flac':
            with open(path, 'rb') as f:
                head = f.read(26)
            if head[:4] == b'fLaC':
                x = int.from_bytes(head[18:26], 'big')
                rate, chans, bits, total = x >> 44, ((x >> 41) & 7) + 1, ((x >> 36) & 31) + 1, x & ((1 << 36) - 1)
                dur = total / rate if rate else 0
                return dur, (int(size * 8 / dur / 1000) if dur else 0), rate, chans, bits
        elif suffix == 'mp3':  # estimate: first MPEG-1 Layer III frame's bit rate over the whole file
            with open(path, 'rb') as f:
                data = f.read(10)
                start = 0
                if data[:3] == b'ID3':
                    start = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f))
                f.seek(start)
                data = f.read(8192)
            for i in range(len(data) - 3):
                if data[i] == 0xFF and data[i + 1] & 0xFE == 0xFA and 0 < data[i + 2] >> 4 < 15 and (data[i + 2] >> 2) & 3 != 3:
                    kbps = MP3_KBPS[data[i + 2] >> 4]
                    rate = (44100, 48000, 32000)[(data[i + 2] >> 2) & 3]
                    return (size - start - i) * 8 / (kbps * 1000), kbps, rate, (1 if data[i + 3] >> 6 == 3 else 2), 0
    except (OSError, struct.error, IndexError, ZeroDivisionError):
        pass
    return 0, 0, 0, 0, 0


def png(size, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


TIME_TAG = re.compile(r'\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?\]')
WORD_TAG = re.compile(r'<(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?>')
META_TAG = re.compile(r'^\[([a-zA-Z]+):(.*)\]$')


def tag_ms(m):
    frac = (m.group(3) or '').ljust(3, '0')[:3]
    return int(m.group(1)) * 60000 + int(m.group(2)) * 1000 + int(frac)


def split_words(body):
    """Enhanced-LRC '<mm:ss.xx>word' tags -> (plain text, [(start ms, word, byteStart, byteEnd)])."""
    marks = list(WORD_TAG.finditer(body))
    if not marks:
        return body, []
    text, cues = body[:marks[0].start()], []
    for i, m in enumerate(marks):
        seg = body[m.end(): marks[i + 1].start() if i + 1 < len(marks) else len(body)]
        word = seg.strip()
        b0 = len((text + seg[:len(seg) - len(seg.lstrip())]).encode('utf-8'))
        if word:
            cues.append((tag_ms(m), word, b0, b0 + len(word.encode('utf-8'))))
        text += seg
    return text.rstrip(), cues


def parse_lyrics(text):
    """LRC, enhanced LRC or plain text -> (synced, [(start ms or None, text, cues)], {tag: value})."""
    lines, tags = [], {}
    for raw in text.splitlines():
        raw = raw.strip()
        meta = META_TAG.match(raw)
        if meta:
            tags[meta.group(1).lower()] = meta.group(2).strip()
            continue
        stamps = []
        while True:
            m = TIME_TAG.match(raw)
            if not m:
                break
            stamps.append(tag_ms(m))
            raw = raw[m.end():]
        body, cues = split_words(raw.strip())
        if stamps:
            lines += [(s, body, cues) for s in stamps]
        elif body:
            lines.append((None, body, cues))
    synced = any(s is not None for s, _, _ in lines)
    if synced:
        lines = sorted((ln for ln in lines if ln[0] is not None), key=lambda ln: ln[0])
    return synced, lines, tags


def read_text(path):
    with open(path, 'rb') as f:
        return f.read().decode('utf-8-sig', 'replace')


# ---------------------------------------------------------------- library scan

def subdirs(path):
    try:
        return sorted(n for n in os.listdir(path) if not n.startswith('.') and os.path.isdir(os.path.join(path, n)))
    except OSError:
        return []


class Library:
    """One scan of the music folders: artists, albums and songs as plain dicts keyed by id."""

    def __init__(self, roots):
        self.folders = roots  # [(id, name, path)]
        self.artists, self.albums, self.songs = {}, {}, {}
        self.dir_count = 0
        for fid, fname, root in roots:
            for artist_dir in subdirs(root):
                self.dir_count += 1
                aid = 'ar-' + short_hash(artist_dir.casefold())
                ar = self.artists.setdefault(aid, {'id': aid, 'name': artist_dir, 'albums': []})
                for album_dir in subdirs(os.path.join(root, artist_dir)):
                    self.dir_count += 1
                    self.scan_album(fid, fname, root, ar, artist_dir, album_dir)
        for aid in [a for a, ar in self.artists.items() if not ar['albums']]:
            del self.artists[aid]
        self.artist_list = sorted(self.artists.values(), key=lambda a: sort_key(a['name']))
        for ar in self.artist_list:
            ar['albums'].sort(key=lambda i: (self.albums[i]['year'] or 0, self.albums[i]['name'].casefold()))
        self.album_list = [self.albums[i] for ar in self.artist_list for i in ar['albums']]
        self.song_list = [self.songs[i] for al in self.album_list for i in al['songs']]
        self.scanned = time.time()

    def scan_album(self, fid, fname, root, ar, artist_dir, album_dir):
        path = os.path.join(root, artist_dir, album_dir)
        rel = f'{artist_dir}/{album_dir}'
        files = sorted(os.listdir(path))
        meta = {}
        if 'album.json' in files:
            try:
                meta = json.loads(read_text(os.path.join(path, 'album.json')))
            except ValueError:
                print(f'warning: unreadable {path}/album.json', file=sys.stderr)
        genres = meta.get('genres') or ([meta['genre']] if meta.get('genre') else [])
        try:
            year = int(meta.get('year') or 0) or None
        except (TypeError, ValueError):
            year = None
        images = [f for f in files if os.path.splitext(f)[1][1:].lower() in IMAGE_TYPES]
        cover = next((f for f in images if os.path.splitext(f)[0].lower() in COVER_NAMES), images[0] if images else None)
        al = {'id': 'al-' + short_hash(f'{fname}/{rel}'), 'name': meta.get('name') or album_dir, 'artistId': ar['id'],
              'folder': fid, 'year': year, 'genres': genres, 'labels': list(meta.get('recordLabels') or []), 'songs': [],
              'cover': os.path.join(path, cover) if cover else None}
        for fn in files:
            stem, ext = os.path.splitext(fn)
            suffix = ext[1:].lower()
            if suffix not in AUDIO_TYPES:
                continue
            fp = os.path.join(path, fn)
            st = os.stat(fp)
            m = TRACK_RE.match(stem)
            disc, track, title = (int(m.group(1) or 1), int(m.group(2)), m.group(3).strip()) if m else (1, None, stem)
            dur, kbps, rate, chans, bits = audio_info(fp, suffix, st.st_size)
            lyr = next((os.path.join(path, stem + e) for e in ('.lrc', '.txt') if stem + e in files), None)
            s = {'id': 'tr-' + short_hash(f'{fname}/{rel}/{fn}'), 'title': title, 'albumId': al['id'],
                 'artistId': ar['id'], 'folder': fid, 'track': track, 'disc': disc, 'year': year, 'genres': genres,
                 'file': fp, 'path': f'{rel}/{fn}', 'size': st.st_size, 'suffix': suffix,
                 'contentType': AUDIO_TYPES[suffix], 'duration': int(round(dur)), 'bitRate': kbps,
                 'samplingRate': rate or None, 'channelCount': chans or None, 'bitDepth': bits or None,
                 'created': st.st_mtime, 'lyrics': lyr}
            self.songs[s['id']] = s
            al['songs'].append(s['id'])
        if not al['songs']:
            return
        al['songs'].sort(key=lambda i: (self.songs[i]['disc'], self.songs[i]['track'] or 9999, self.songs[i]['title']))
        al['created'] = min(self.songs[i]['created'] for i in al['songs'])
        self.albums[al['id']] = al
        ar['albums'].append(al['id'])

    def kind(self, item_id):
        return 'song' if item_id in self.songs else 'album' if item_id in self.albums else \
            'artist' if item_id in self.artists else None


# ---------------------------------------------------------------- request parameters

class Params:
    def __init__(self, d):
        self.d = d

    def merge(self, other):
        for k, v in other.items():
            self.d.setdefault(k, []).extend(v)

    def get(self, k, default=None):
        v = self.d.get(k)
        return v[0] if v else default

    def all(self, k):
        return self.d.get(k, [])

    def need(self, k):
        v = self.get(k)
        if v is None or v == '':
            raise ApiError(10, f'Required parameter is missing: {k}')
        return v

    def number(self, k, default, lo=None, hi=None, kind=int):
        v = self.get(k)
        if v is None or v == '':
            return default
        try:
            n = kind(float(v))
        except (ValueError, OverflowError):
            raise ApiError(0, f'Invalid value for {k}: {v}')
        n = n if lo is None else max(lo, n)
        return n if hi is None else min(hi, n)

    def need_number(self, k, lo=None, hi=None, kind=int):
        self.need(k)
        return self.number(k, None, lo, hi, kind)

    def flag(self, k, default):
        v = self.get(k)
        return default if v in (None, '') else v.lower() in ('true', '1', 'yes')


# ---------------------------------------------------------------- the server state and API

class Raw:
    """A binary answer made of byte strings and (path, offset, length) file slices."""

    def __init__(self, ctype, parts, filename=None):
        self.ctype, self.parts, self.filename = ctype, parts, filename


class App:
    def __init__(self, args):
        self.cfg = args
        self.lock = threading.RLock()
        self.roots = [(i + 1, os.path.basename(os.path.normpath(p)) or p, p) for i, p in enumerate(args.music)]
        t0 = time.time()
        self.lib = Library(self.roots)
        self.scan = {'scanning': False, 'scanType': 'full', 'lastScan': time.time(),
                     'elapsed': time.time() - t0, 'started': t0}
        self.starred, self.ratings, self.plays, self.played = {}, {}, {}, {}
        self.playlists, self.radios, self.shares = {}, {}, {}
        self.counter = {'pl': 0, 'rs': 0, 'sh': 0}
        self.queue = None
        self.now_playing, self.players = {}, {}
        self.jukebox = {'ids': [], 'index': -1, 'playing': False, 'gain': 0.5, 'offset': 0.0, 'since': time.time()}
        self.sessions = {}

    def new_id(self, prefix):
        self.counter[prefix] += 1
        return f'{prefix}-{self.counter[prefix]}'

    # ---- authentication

    def authenticate(self, q):
        u, p, t, s, key = (q.get(k) for k in ('u', 'p', 't', 's', 'apiKey'))
        if key is not None:
            if u is not None or p is not None or t is not None:
                raise ApiError(43, 'Multiple conflicting authentication mechanisms provided')
            if not self.cfg.api_key:
                raise ApiError(42, 'Provided authentication mechanism not supported')
            if not secrets.compare_digest(key.encode(), self.cfg.api_key.encode()):
                raise ApiError(44, 'Invalid API key')
            return self.cfg.user
        if u is None:
            raise ApiError(10, 'Required parameter is missing: u')
        if p is not None and t is not None:
            raise ApiError(43, 'Multiple conflicting authentication mechanisms provided')
        if t is not None:
            if self.cfg.no_token_auth:
                raise ApiError(41, 'Token authentication not supported')
            if s is None:
                raise ApiError(10, 'Required parameter is missing: s')
            ok = hashlib.md5((self.cfg.password + s).encode()).hexdigest() == t.lower()
        elif p is not None:
            if p.startswith('enc:'):
                try:
                    p = bytes.fromhex(p[4:]).decode('utf-8')
                except ValueError:
                    raise ApiError(40, 'Wrong username or password')
            ok = p == self.cfg.password
        else:
            raise ApiError(10, 'Required parameter is missing: p, t and s, or apiKey')
        if not ok or u != self.cfg.user:
            raise ApiError(40, 'Wrong username or password')
        return u

    # ---- lookups and JSON shapes

    @staticmethod
    def find(table, i, what, http=200):
        if i not in table:
            raise ApiError(70, f'{what} not found: {i}', http)
        return table[i]

    def song(self, i, http=200):
        return self.find(self.lib.songs, i, 'Song', http)

    def folders(self, q):
        ids = set()
        for v in q.all('musicFolderId'):
            try:
                ids.add(int(v))
            except ValueError:
                raise ApiError(0, f'Invalid musicFolderId: {v}')
        for i in ids:
            if not any(f[0] == i for f in self.roots):
                raise ApiError(70, f'Music folder not found: {i}')
        return ids

    def songs_in(self, folders):
        return [s for s in self.lib.song_list if not folders or s['folder'] in folders]

    def albums_in(self, folders):
        return [a for a in self.lib.album_list if not folders or a['folder'] in folders]

    def artist_albums(self, ar, folders=()):
        return [self.lib.albums[i] for i in ar['albums'] if not folders or self.lib.albums[i]['folder'] in folders]

    def album_plays(self, al):
        return sum(self.plays.get(i, 0) for i in al['songs'])

    def album_played(self, al):
        return max((self.played[i] for i in al['songs'] if i in self.played), default=None)

    def song_json(self, s):
        al, ar = self.lib.albums[s['albumId']], self.lib.artists[s['artistId']]
        ref = {'id': ar['id'], 'name': ar['name']}
        return clean({
            'id': s['id'], 'parent': al['id'], 'isDir': False, 'title': s['title'], 'album': al['name'],
            'artist': ar['name'], 'track': s['track'], 'discNumber': s['disc'], 'year': s['year'],
            'genre': s['genres'][0] if s['genres'] else None, 'coverArt': al['id'] if al['cover'] else None,
            'size': s['size'], 'contentType': s['contentType'], 'suffix': s['suffix'], 'duration': s['duration'],
            'bitRate': s['bitRate'], 'path': s['path'], 'albumId': al['id'], 'artistId': ar['id'], 'type': 'music',
            'mediaType': 'song', 'isVideo': False, 'created': iso(s['created']), 'starred': iso(self.starred.get(s['id'])),
            'userRating': self.ratings.get(s['id']), 'playCount': self.plays.get(s['id'], 0),
            'played': iso(self.played.get(s['id'])), 'bpm': 0, 'comment': '', 'sortName': s['title'].casefold(),
            'musicBrainzId': '', 'isrc': [], 'genres': [{'name': g} for g in s['genres']], 'artists': [ref],
            'displayArtist': ar['name'], 'albumArtists': [ref], 'displayAlbumArtist': ar['name'], 'contributors': [],
            'displayComposer': '', 'moods': [], 'explicitStatus': '', 'replayGain': {},
            'samplingRate': s['samplingRate'], 'channelCount': s['channelCount'], 'bitDepth': s['bitDepth']})

    def album_json(self, al, songs=False):
        ar = self.lib.artists[al['artistId']]
        y = al['year']
        d = clean({
            'id': al['id'], 'name': al['name'], 'artist': ar['name'], 'artistId': ar['id'],
            'coverArt': al['id'] if al['cover'] else None, 'songCount': len(al['songs']),
            'duration': sum(self.lib.songs[i]['duration'] for i in al['songs']), 'playCount': self.album_plays(al),
            'played': iso(self.album_played(al)), 'created': iso(al['created']), 'starred': iso(self.starred.get(al['id'])),
            'userRating': self.ratings.get(al['id']), 'year': y, 'genre': al['genres'][0] if al['genres'] else None,
            'genres': [{'name': g} for g in al['genres']], 'artists': [{'id': ar['id'], 'name': ar['name']}],
            'displayArtist': ar['name'], 'releaseTypes': ['album'], 'moods': [], 'recordLabels': [{'name': n} for n in al['labels']],
            'musicBrainzId': '', 'isCompilation': False, 'sortName': sort_key(al['name']), 'explicitStatus': '',
            'originalReleaseDate': {'year': y} if y else None, 'releaseDate': {'year': y} if y else None})
        if songs:
            d['song'] = [self.song_json(self.lib.songs[i]) for i in al['songs']]
        return d

    def artist_json(self, ar, folders=(), albums=False):
        als = self.artist_albums(ar, folders)
        d = clean({
            'id': ar['id'], 'name': ar['name'], 'coverArt': ar['id'] if any(a['cover'] for a in als) else None,
            'albumCount': len(als), 'songCount': sum(len(a['songs']) for a in als),
            'starred': iso(self.starred.get(ar['id'])), 'userRating': self.ratings.get(ar['id']),
            'sortName': sort_key(ar['name']), 'musicBrainzId': '', 'roles': ['albumartist', 'artist']})
        if albums:
            d['album'] = [self.album_json(a) for a in als]
        return d

    def album_dir_json(self, al):
        ar = self.lib.artists[al['artistId']]
        return clean({'id': al['id'], 'parent': ar['id'], 'isDir': True, 'title': al['name'], 'album': al['name'],
                      'artist': ar['name'], 'albumId': al['id'], 'artistId': ar['id'], 'year': al['year'],
                      'genre': al['genres'][0] if al['genres'] else None,
                      'coverArt': al['id'] if al['cover'] else None, 'created': iso(al['created']),
                      'starred': iso(self.starred.get(al['id'])), 'userRating': self.ratings.get(al['id']),
                      'playCount': self.album_plays(al)})

    def index_groups(self, folders):
        groups = {}
        for ar in self.lib.artist_list:
            if self.artist_albums(ar, folders):
                k = sort_key(ar['name'])[:1].upper()
                groups.setdefault(k if k.isalpha() else '#', []).append(self.artist_json(ar, folders))
        return [{'name': k, 'artist': v} for k, v in sorted(groups.items())]

    # ---- system, user, folders

    def api_ping(self, q, ctx):
        return {}

    def api_getLicense(self, q, ctx):
        return {'license': {'valid': True, 'email': f'{self.cfg.user}@localhost', 'licenseExpires': '2099-12-31T00:00:00.000Z'}}

    def api_getOpenSubsonicExtensions(self, q, ctx):
        names = [('formPost', [1]), ('songLyrics', [1, 2]), ('playbackReport', [1]), ('transcodeOffset', [1])]
        if self.cfg.api_key:
            names.insert(0, ('apiKeyAuthentication', [1]))
        return {'openSubsonicExtensions': [{'name': n, 'versions': v} for n, v in names]}

    def api_tokenInfo(self, q, ctx):
        return {'tokenInfo': {'username': ctx['user']}}

    def api_getUser(self, q, ctx):
        name = q.get('username') or ctx['user']
        if name != self.cfg.user:
            raise ApiError(70, f'User not found: {name}')
        roles = ('scrobblingEnabled', 'adminRole', 'settingsRole', 'downloadRole', 'uploadRole', 'playlistRole',
                 'coverArtRole', 'commentRole', 'podcastRole', 'streamRole', 'jukeboxRole', 'shareRole')
        user = {'username': name, 'email': f'{name}@localhost', 'maxBitRate': 0, 'videoConversionRole': False,
                'folder': [f[0] for f in self.roots]}
        user.update({r: True for r in roles})
        return {'user': user}

    def api_getMusicFolders(self, q, ctx):
        return {'musicFolders': {'musicFolder': [{'id': i, 'name': n} for i, n, _ in self.roots]}}

    def api_startScan(self, q, ctx):
        if not self.scan['scanning']:
            self.scan.update(scanning=True, scanType='full' if q.flag('fullScan', False) else 'quick', started=time.time())
            threading.Thread(target=self.rescan, daemon=True).start()
        return {'scanStatus': self.scan_json()}

    def rescan(self):
        time.sleep(max(self.cfg.scan_delay, 0))
        lib = Library(self.roots)
        with self.lock:
            self.lib = lib
            self.scan.update(scanning=False, lastScan=time.time(), elapsed=time.time() - self.scan['started'])

    def scan_json(self):
        sc = self.scan
        elapsed = time.time() - sc['started'] if sc['scanning'] else sc['elapsed']
        return {'scanning': sc['scanning'], 'count': len(self.lib.songs), 'folderCount': self.lib.dir_count,
                'lastScan': iso(sc['lastScan']), 'scanType': sc['scanType'], 'elapsedTime': int(elapsed * 1e9)}

    def api_getScanStatus(self, q, ctx):
        return {'scanStatus': self.scan_json()}

    # ---- browsing

    def api_getIndexes(self, q, ctx):
        return {'indexes': {'lastModified': int(self.lib.scanned * 1000), 'ignoredArticles': 'The A An El La Le Les Los Las',
                            'index': self.index_groups(self.folders(q))}}

    def api_getArtists(self, q, ctx):
        return {'artists': {'ignoredArticles': 'The A An El La Le Les Los Las', 'index': self.index_groups(self.folders(q))}}

    def api_getArtist(self, q, ctx):
        return {'artist': self.artist_json(self.find(self.lib.artists, q.need('id'), 'Artist'), self.folders(q), albums=True)}

    def api_getAlbum(self, q, ctx):
        return {'album': self.album_json(self.find(self.lib.albums, q.need('id'), 'Album'), songs=True)}

    def api_getSong(self, q, ctx):
        return {'song': self.song_json(self.song(q.need('id')))}

    def api_getMusicDirectory(self, q, ctx):
        i = q.need('id')
        if i in self.lib.artists:
            ar = self.lib.artists[i]
            return {'directory': clean({'id': i, 'name': ar['name'], 'starred': iso(self.starred.get(i)),
                                        'userRating': self.ratings.get(i),
                                        'child': [self.album_dir_json(a) for a in self.artist_albums(ar)]})}
        if i in self.lib.albums:
            al = self.lib.albums[i]
            return {'directory': clean({'id': i, 'parent': al['artistId'], 'name': al['name'],
                                        'starred': iso(self.starred.get(i)), 'userRating': self.ratings.get(i),
                                        'playCount': self.album_plays(al),
                                        'child': [self.song_json(self.lib.songs[s]) for s in al['songs']]})}
        raise ApiError(70, f'Directory not found: {i}')

    def seed_artist(self, i):
        kind = self.lib.kind(i)
        if kind is None:
            raise ApiError(70, f'Not found: {i}')
        return self.lib.artists[i if kind == 'artist' else (self.lib.songs.get(i) or self.lib.albums.get(i))['artistId']]

    def api_getArtistInfo2(self, q, ctx):
        ar = self.seed_artist(q.need('id'))
        als = self.artist_albums(ar)
        genres = {g for a in als for g in a['genres']}
        years = sorted(a['year'] for a in als if a['year'])
        similar = [o for o in self.lib.artist_list if o is not ar
                   and genres & {g for a in self.artist_albums(o) for g in a['genres']}][:q.number('count', 20, 0)]
        bio = (f"{ar['name']} has {len(als)} album(s) and {sum(len(a['songs']) for a in als)} song(s) in this library"
               + (f", released {years[0]}" + (f"–{years[-1]}" if years[-1] != years[0] else '') if years else '')
               + (f", filed under {', '.join(sorted(genres))}" if genres else '') + '.')
        return {'artistInfo2': {'biography': bio, 'similarArtist': [self.artist_json(o) for o in similar]}}

    def api_getAlbumInfo2(self, q, ctx):
        i = q.need('id')
        al = self.lib.albums.get(i) or (self.lib.albums[self.lib.songs[i]['albumId']] if i in self.lib.songs else None)
        if al is None:
            raise ApiError(70, f'Album not found: {i}')
        secs = sum(self.lib.songs[s]['duration'] for s in al['songs'])
        notes = (f"{al['name']} by {self.lib.artists[al['artistId']]['name']}"
                 + (f" ({al['year']})" if al['year'] else '') + f": {len(al['songs'])} track(s), {secs // 60}:{secs % 60:02d}"
                 + (f", {', '.join(al['genres'])}" if al['genres'] else '') + '.')
        return {'albumInfo': {'notes': notes}}

    def api_getAlbumList2(self, q, ctx):
        t = q.need('type')
        als = self.albums_in(self.folders(q))
        plays, played = self.album_plays, self.album_played
        if t == 'random':
            als = random.sample(als, len(als))
        elif t == 'newest':
            als.sort(key=lambda a: -a['created'])
        elif t == 'highest':
            als = sorted((a for a in als if self.ratings.get(a['id'])), key=lambda a: -self.ratings[a['id']])
        elif t == 'frequent':
            als = sorted((a for a in als if plays(a)), key=lambda a: -plays(a))
        elif t == 'recent':
            als = sorted((a for a in als if played(a)), key=lambda a: -played(a))
        elif t == 'alphabeticalByName':
            als.sort(key=lambda a: sort_key(a['name']))
        elif t == 'alphabeticalByArtist':
            als.sort(key=lambda a: (sort_key(self.lib.artists[a['artistId']]['name']), a['year'] or 0, sort_key(a['name'])))
        elif t == 'starred':
            als = sorted((a for a in als if a['id'] in self.starred), key=lambda a: -self.starred[a['id']])
        elif t == 'byYear':
            lo, hi = q.need_number('fromYear'), q.need_number('toYear')
            als = sorted((a for a in als if a['year'] and min(lo, hi) <= a['year'] <= max(lo, hi)),
                         key=lambda a: (a['year'] if lo <= hi else -a['year'], sort_key(a['name'])))
        elif t == 'byGenre':
            g = q.need('genre').casefold()
            als = [a for a in als if g in (x.casefold() for x in a['genres'])]
        else:
            raise ApiError(0, f'Unknown album list type: {t}')
        off, size = q.number('offset', 0, 0), q.number('size', 10, 0, 500)
        return {'albumList2': {'album': [self.album_json(a) for a in als[off:off + size]]}}

    def api_getGenres(self, q, ctx):
        counts = {}
        for s in self.songs_in(self.folders(q)):
            for g in s['genres']:
                c = counts.setdefault(g.casefold(), [g, 0, set()])
                c[1] += 1
                c[2].add(s['albumId'])
        return {'genres': {'genre': [{'value': g, 'songCount': n, 'albumCount': len(a)}
                                     for g, n, a in sorted(counts.values(), key=lambda c: c[0].casefold())]}}

    def api_getSongsByGenre(self, q, ctx):
        g = q.need('genre').casefold()
        songs = [s for s in self.songs_in(self.folders(q)) if g in (x.casefold() for x in s['genres'])]
        off, count = q.number('offset', 0, 0), q.number('count', 10, 0, 500)
        return {'songsByGenre': {'song': [self.song_json(s) for s in songs[off:off + count]]}}

    def api_search3(self, q, ctx):
        terms = q.get('query', '').replace('"', ' ').replace('*', ' ').casefold().split()
        folders = self.folders(q)

        def match(*fields):
            hay = ' '.join(f for f in fields if f).casefold()
            return all(t in hay for t in terms)

        def page(items, kind, render):
            off = q.number(kind + 'Offset', 0, 0)
            return [render(x) for x in items[off:off + q.number(kind + 'Count', 20, 0)]]
        name = lambda i: self.lib.artists[i]['name']  # noqa: E731
        ars = [a for a in self.lib.artist_list if self.artist_albums(a, folders) and match(a['name'])]
        als = [a for a in self.albums_in(folders) if match(a['name'], name(a['artistId']))]
        songs = [s for s in self.songs_in(folders)
                 if match(s['title'], self.lib.albums[s['albumId']]['name'], name(s['artistId']))]
        return {'searchResult3': {'artist': page(ars, 'artist', lambda a: self.artist_json(a, folders)),
                                  'album': page(als, 'album', self.album_json), 'song': page(songs, 'song', self.song_json)}}

    def api_getRandomSongs(self, q, ctx):
        songs = self.songs_in(self.folders(q))
        g = (q.get('genre') or '').casefold()
        lo, hi = q.number('fromYear', None), q.number('toYear', None)
        songs = [s for s in songs if (not g or g in (x.casefold() for x in s['genres']))
                 and (lo is None or (s['year'] or 0) >= lo) and (hi is None or (s['year'] or 0) <= hi)]
        return {'randomSongs': {'song': [self.song_json(s) for s in
                                         random.sample(songs, min(len(songs), q.number('size', 10, 0, 500)))]}}

    def api_getSimilarSongs2(self, q, ctx, key='similarSongs2'):
        i = q.need('id')
        ar = self.seed_artist(i)
        seed = self.lib.songs.get(i)
        genres = set(seed['genres']) if seed else {g for a in self.artist_albums(ar) for g in a['genres']}
        same = [s for s in self.lib.song_list if s['artistId'] == ar['id'] and s['id'] != i]
        near = [s for s in self.lib.song_list if s['artistId'] != ar['id'] and genres & set(s['genres'])]
        picks = random.sample(same, len(same)) + random.sample(near, len(near))
        return {key: {'song': [self.song_json(s) for s in picks[:q.number('count', 50, 0)]]}}

    def api_getSimilarSongs(self, q, ctx):
        return self.api_getSimilarSongs2(q, ctx, 'similarSongs')

    def api_getTopSongs(self, q, ctx):
        name = q.need('artist').casefold()
        songs = [s for s in self.lib.song_list if self.lib.artists[s['artistId']]['name'].casefold() == name]
        songs.sort(key=lambda s: -self.plays.get(s['id'], 0))
        return {'topSongs': {'song': [self.song_json(s) for s in songs[:q.number('count', 50, 0)]]}}

    # ---- favourites and ratings

    def api_getStarred2(self, q, ctx, key='starred2'):
        folders = self.folders(q)
        when = lambda x: -self.starred[x['id']]  # noqa: E731
        return {key: {
            'artist': [self.artist_json(a, folders) for a in sorted(
                (a for a in self.lib.artist_list if a['id'] in self.starred and self.artist_albums(a, folders)), key=when)],
            'album': [self.album_json(a) for a in sorted(
                (a for a in self.albums_in(folders) if a['id'] in self.starred), key=when)],
            'song': [self.song_json(s) for s in sorted(
                (s for s in self.songs_in(folders) if s['id'] in self.starred), key=when)]}}

    def api_getStarred(self, q, ctx):
        return self.api_getStarred2(q, ctx, 'starred')

    def star_ids(self, q):
        ids = q.all('id') + q.all('albumId') + q.all('artistId')
        if not ids:
            raise ApiError(10, 'Required parameter is missing: id, albumId or artistId')
        for i in ids:
            if not self.lib.kind(i):
                raise ApiError(70, f'Not found: {i}')
        return ids

    def api_star(self, q, ctx):
        for i in self.star_ids(q):
            self.starred.setdefault(i, time.time())
        return {}

    def api_unstar(self, q, ctx):
        for i in self.star_ids(q):
            self.starred.pop(i, None)
        return {}

    def api_setRating(self, q, ctx):
        i, rating = q.need('id'), q.need_number('rating')
        if not self.lib.kind(i):
            raise ApiError(70, f'Not found: {i}')
        if not 0 <= rating <= 5:
            raise ApiError(0, 'rating must be between 0 and 5')
        if rating:
            self.ratings[i] = rating
        else:
            self.ratings.pop(i, None)
        return {}

    # ---- playback reporting

    def player_key(self, ctx):
        name = ctx['client'] or 'unknown'
        self.players.setdefault(name, len(self.players) + 1)
        return ctx['user'], name

    def set_now_playing(self, ctx, s, position_ms, state):
        self.now_playing[self.player_key(ctx)] = {'song': s['id'], 'since': time.time(),
                                                  'positionMs': position_ms, 'state': state}

    def count_play(self, s, ts):
        self.plays[s['id']] = self.plays.get(s['id'], 0) + 1
        self.played[s['id']] = ts

    def api_scrobble(self, q, ctx):
        ids, times = q.all('id'), q.all('time')
        if not ids:
            raise ApiError(10, 'Required parameter is missing: id')
        songs = [self.song(i) for i in ids]
        for n, s in enumerate(songs):
            try:
                ts = float(times[n]) if n < len(times) else time.time()
            except ValueError:
                raise ApiError(0, f'Invalid time: {times[n]}')
            ts = ts / 1000 if ts > 1e11 else ts  # the API sends ms; accept seconds too
            if q.flag('submission', True):
                self.count_play(s, ts)
            else:
                self.set_now_playing(ctx, s, q.number('position', 0, 0) * 1000, 'playing')
        return {}

    def api_reportPlayback(self, q, ctx):
        s, state = self.song(q.need('mediaId')), q.need('state')
        if q.get('mediaType', 'song') != 'song':
            raise ApiError(0, 'Only mediaType=song is supported')
        if state not in ('starting', 'playing', 'paused', 'stopped'):
            raise ApiError(0, f'Unknown state: {state}')
        pos = q.number('positionMs', 0, 0)
        if state == 'stopped':
            self.now_playing.pop(self.player_key(ctx), None)
            if not q.flag('ignoreScrobble', False) and pos >= s['duration'] * 500:
                self.count_play(s, time.time())
        else:
            self.set_now_playing(ctx, s, pos, state)
        return {}

    def api_getNowPlaying(self, q, ctx):
        out, now = [], time.time()
        for key, e in list(self.now_playing.items()):
            s, age = self.lib.songs.get(e['song']), now - e['since']
            if s is None or age > max(600, s['duration'] * 2):
                del self.now_playing[key]
                continue
            pos = e['positionMs'] + (age * 1000 if e['state'] in ('playing', 'starting') else 0)
            entry = self.song_json(s)
            entry.update(username=key[0], minutesAgo=int(age // 60), playerId=self.players[key[1]],
                         playerName=key[1], positionMs=int(min(pos, s['duration'] * 1000 or pos)), state=e['state'])
            out.append(entry)
        return {'nowPlaying': {'entry': out}}

    def api_savePlayQueue(self, q, ctx):
        ids = [self.song(i)['id'] for i in q.all('id')]
        current = q.get('current')
        if current:
            self.song(current)
        self.queue = {'ids': ids, 'current': current, 'position': q.number('position', 0, 0), 'changed': time.time(),
                      'changedBy': ctx['client'] or 'unknown', 'username': ctx['user']} if ids else None
        return {}

    def api_getPlayQueue(self, q, ctx):
        qu = self.queue
        if not qu:
            return {}
        return {'playQueue': clean({'entry': [self.song_json(self.lib.songs[i]) for i in qu['ids'] if i in self.lib.songs],
                                    'current': qu['current'], 'position': qu['position'], 'username': qu['username'],
                                    'changed': iso(qu['changed']), 'changedBy': qu['changedBy']})}

    # ---- playlists

    def playlist(self, i):
        return self.find(self.playlists, i, 'Playlist')

    def playlist_json(self, p, entries=False):
        songs = [self.lib.songs[i] for i in p['songs'] if i in self.lib.songs]
        cover = next((s['albumId'] for s in songs if self.lib.albums[s['albumId']]['cover']), None)
        d = clean({'id': p['id'], 'name': p['name'], 'comment': p['comment'], 'owner': p['owner'], 'public': p['public'],
                   'songCount': len(songs), 'duration': sum(s['duration'] for s in songs), 'created': iso(p['created']),
                   'changed': iso(p['changed']), 'coverArt': cover, 'readonly': False})
        if entries:
            d['entry'] = [self.song_json(s) for s in songs]
        return d

    def api_getPlaylists(self, q, ctx):
        if q.get('username') not in (None, '', ctx['user']):
            return {'playlists': {'playlist': []}}
        return {'playlists': {'playlist': [self.playlist_json(p) for p in self.playlists.values()]}}

    def api_getPlaylist(self, q, ctx):
        return {'playlist': self.playlist_json(self.playlist(q.need('id')), entries=True)}

    def api_createPlaylist(self, q, ctx):
        songs = [self.song(i)['id'] for i in q.all('songId')]
        if q.get('playlistId'):
            p = self.playlist(q.get('playlistId'))
            p.update(songs=songs, changed=time.time(), name=q.get('name') or p['name'])
        else:
            name, now = q.need('name'), time.time()
            p = {'id': self.new_id('pl'), 'name': name, 'comment': '', 'owner': ctx['user'], 'public': False,
                 'songs': songs, 'created': now, 'changed': now}
            self.playlists[p['id']] = p
        return {'playlist': self.playlist_json(p, entries=True)}

    def api_updatePlaylist(self, q, ctx):
        p = self.playlist(q.need('playlistId'))
        adds = [self.song(i)['id'] for i in q.all('songIdToAdd')]
        try:
            drop = {int(i) for i in q.all('songIndexToRemove')}
        except ValueError:
            raise ApiError(0, 'songIndexToRemove must be integers')
        for k in ('name', 'comment'):
            if q.get(k) is not None:
                p[k] = q.get(k)
        p['public'] = q.flag('public', p['public'])
        p['songs'] = [s for n, s in enumerate(p['songs']) if n not in drop] + adds
        p['changed'] = time.time()
        return {}

    def api_deletePlaylist(self, q, ctx):
        del self.playlists[self.playlist(q.need('id'))['id']]
        return {}

    # ---- internet radio and shares

    def api_getInternetRadioStations(self, q, ctx):
        return {'internetRadioStations': {'internetRadioStation': [clean(dict(r)) for r in self.radios.values()]}}

    def api_createInternetRadioStation(self, q, ctx):
        i = self.new_id('rs')
        self.radios[i] = {'id': i, 'name': q.need('name'), 'streamUrl': q.need('streamUrl'), 'homePageUrl': q.get('homepageUrl')}
        return {}

    def api_updateInternetRadioStation(self, q, ctx):
        station = self.find(self.radios, q.need('id'), 'Radio station')
        station.update(name=q.need('name'), streamUrl=q.need('streamUrl'), homePageUrl=q.get('homepageUrl'))
        return {}

    def api_deleteInternetRadioStation(self, q, ctx):
        del self.radios[self.find(self.radios, q.need('id'), 'Radio station')['id']]
        return {}

    def share_json(self, sh):
        return clean({'id': sh['id'], 'url': sh['url'], 'description': sh['description'], 'username': sh['username'],
                      'created': iso(sh['created']), 'expires': iso(sh['expires']), 'visitCount': 0,
                      'entry': [self.song_json(self.lib.songs[i]) for i in sh['songs'] if i in self.lib.songs]})

    def api_createShare(self, q, ctx):
        ids, songs = q.all('id'), []
        if not ids:
            raise ApiError(10, 'Required parameter is missing: id')
        for i in ids:
            kind = self.lib.kind(i)
            if kind is None:
                raise ApiError(70, f'Not found: {i}')
            als = [i] if kind == 'album' else self.lib.artists[i]['albums'] if kind == 'artist' else []
            songs += [i] if kind == 'song' else [s for a in als for s in self.lib.albums[a]['songs']]
        sid, expires = self.new_id('sh'), q.number('expires', 0, 0)
        self.shares[sid] = {'id': sid, 'url': f"http://{ctx['host']}/share/{sid}", 'description': q.get('description'),
                            'username': ctx['user'], 'created': time.time(), 'expires': expires / 1000 if expires else None,
                            'songs': songs}
        return {'shares': {'share': [self.share_json(self.shares[sid])]}}

    def api_getShares(self, q, ctx):
        return {'shares': {'share': [self.share_json(s) for s in self.shares.values()]}}

    # ---- lyrics

    def api_getLyrics(self, q, ctx):
        artist, title = (q.get('artist') or '').casefold(), (q.get('title') or '').casefold()
        for s in self.lib.song_list:
            ar = self.lib.artists[s['artistId']]['name']
            if s['lyrics'] and s['title'].casefold() == title and (not artist or ar.casefold() == artist):
                return {'lyrics': {'artist': ar, 'title': s['title'], 'value': WORD_TAG.sub('', read_text(s['lyrics']))}}
        return {'lyrics': {}}

    def structured_lyrics(self, s, enhanced):
        if not s['lyrics']:
            return []
        synced, lines, tags = parse_lyrics(read_text(s['lyrics']))
        try:
            offset = int(tags.get('offset', 0))
        except ValueError:
            offset = 0
        out = {'kind': 'main', 'lang': tags.get('la') or 'xxx', 'synced': synced, 'offset': offset,
               'displayArtist': self.lib.artists[s['artistId']]['name'], 'displayTitle': s['title'],
               'line': [clean({'start': st, 'value': v}) for st, v, _ in lines]}
        if enhanced and any(c for _, _, c in lines):
            out['cueLine'] = []
            for n, (st, v, cues) in enumerate(lines):
                if not cues:
                    continue
                line_end = lines[n + 1][0] if n + 1 < len(lines) else s['duration'] * 1000 or None
                ends = [c[0] for c in cues[1:]] + [line_end]
                out['cueLine'].append(clean({'index': n, 'start': st, 'end': line_end, 'value': v, 'cue': [
                    clean({'start': c[0], 'end': e, 'byteStart': c[2], 'byteEnd': c[3], 'value': c[1]})
                    for c, e in zip(cues, ends)]}))
        return [out]

    def api_getLyricsBySongId(self, q, ctx):
        return {'lyricsList': {'structuredLyrics': self.structured_lyrics(self.song(q.need('id')), q.flag('enhanced', False))}}

    # ---- binary answers

    def api_getCoverArt(self, q, ctx):
        i, lib = q.need('id'), self.lib
        cands = [i] if i in lib.albums else [lib.songs[i]['albumId']] if i in lib.songs else \
            lib.artists[i]['albums'] if i in lib.artists else \
            [lib.songs[s]['albumId'] for s in self.playlists[i]['songs'] if s in lib.songs] if i in self.playlists else []
        cover = next((lib.albums[a]['cover'] for a in cands if lib.albums[a]['cover']), None)
        if not cover or not os.path.isfile(cover):
            raise ApiError(70, f'Cover art not found: {i}', 404)
        return Raw(IMAGE_TYPES[os.path.splitext(cover)[1][1:].lower()], [(cover, 0, os.path.getsize(cover))])

    def api_stream(self, q, ctx):
        s = self.song(q.need('id'), 404)
        offset = q.number('timeOffset', 0.0, 0.0, kind=float)
        if offset > 0 and s['suffix'] == 'wav':  # transcodeOffset for PCM WAV: cut the data chunk, rewrite the header
            w = read_wav(s['file'])
            if w and w[0]['tag'] == 1:
                fmt, start, n = w
                skip = min(int(offset * fmt['rate']) * fmt['align'], n)
                return Raw('audio/wav', [wav_header(fmt['channels'], fmt['rate'], fmt['bits'], n - skip),
                                         (s['file'], start + skip, n - skip)])
        return Raw(s['contentType'], [(s['file'], 0, os.path.getsize(s['file']))])

    def api_download(self, q, ctx):
        s = self.song(q.need('id'), 404)
        return Raw(s['contentType'], [(s['file'], 0, os.path.getsize(s['file']))], os.path.basename(s['file']))

    # ---- jukebox (state only, no audio)

    def jukebox_tick(self):
        j, now = self.jukebox, time.time()
        if j['playing']:
            pos = j['offset'] + now - j['since']
            while 0 <= j['index'] < len(j['ids']):
                dur = self.lib.songs[j['ids'][j['index']]]['duration'] if j['ids'][j['index']] in self.lib.songs else 0
                if dur <= 0 or pos < dur:
                    break
                pos -= dur
                j['index'] += 1
            if j['index'] >= len(j['ids']):
                j.update(index=-1 if not j['ids'] else len(j['ids']) - 1, playing=False)
                pos = 0.0
            j['offset'] = pos
        j['since'] = now

    def jukebox_status(self):
        j = self.jukebox
        return {'currentIndex': j['index'], 'playing': j['playing'], 'gain': j['gain'], 'position': int(j['offset'])}

    def api_jukeboxControl(self, q, ctx):
        action, j = q.need('action'), self.jukebox
        self.jukebox_tick()
        ids = [self.song(i)['id'] for i in q.all('id')]

        def index():
            n = q.need_number('index')
            if not 0 <= n < len(j['ids']):
                raise ApiError(0, f'Index out of range: {n}')
            return n
        if action == 'get':
            return {'jukeboxPlaylist': dict(self.jukebox_status(), entry=[
                self.song_json(self.lib.songs[i]) for i in j['ids'] if i in self.lib.songs])}
        if action == 'set':
            j.update(ids=ids, index=0 if ids else -1, offset=0.0, playing=j['playing'] and bool(ids))
        elif action == 'start':
            j.update(playing=bool(j['ids']), index=max(j['index'], 0) if j['ids'] else -1)
        elif action == 'stop':
            j['playing'] = False
        elif action == 'skip':
            j.update(index=index(), offset=q.number('offset', 0.0, 0.0, kind=float))
        elif action == 'add':
            j['ids'] += ids
            j['index'] = max(j['index'], 0)
        elif action == 'clear':
            j.update(ids=[], index=-1, offset=0.0, playing=False)
        elif action == 'remove':
            n = index()
            del j['ids'][n]
            if n < j['index']:
                j['index'] -= 1
            elif n == j['index']:
                j.update(offset=0.0, index=min(n, len(j['ids']) - 1), playing=j['playing'] and bool(j['ids']))
        elif action == 'shuffle':
            cur = j['ids'][j['index']] if 0 <= j['index'] < len(j['ids']) else None
            random.shuffle(j['ids'])
            j['index'] = j['ids'].index(cur) if cur else j['index']
        elif action == 'setGain':
            j['gain'] = q.need_number('gain', 0.0, 1.0, kind=float)
        elif action != 'status':
            raise ApiError(0, f'Unknown jukebox action: {action}')
        return {'jukeboxStatus': self.jukebox_status()}

    # ---- session API for the Library Doctor (SessionApiClient)

    def session_login(self, body):
        try:
            data = json.loads(body or b'{}')
        except ValueError:
            return 400, {'error': 'Invalid JSON body'}
        if not isinstance(data, dict) or data.get('username') != self.cfg.user or data.get('password') != self.cfg.password:
            return 401, {'error': 'Invalid username or password'}
        token, salt = secrets.token_hex(16), secrets.token_hex(6)
        self.sessions[token] = time.time() + self.cfg.session_ttl
        return 200, {'id': 'user-1', 'name': self.cfg.user, 'username': self.cfg.user, 'isAdmin': True, 'token': token,
                     'subsonicSalt': salt, 'subsonicToken': hashlib.md5((self.cfg.password + salt).encode()).hexdigest()}

    def session_token(self, headers):
        for h in ('x-nd-authorization', 'Authorization'):
            v = headers.get(h) or ''
            if v.lower().startswith('bearer '):
                token = v[7:].strip()
                if self.sessions.get(token, 0) > time.time():
                    return token
        return None

    def session_song(self, s):
        al, ar = self.lib.albums[s['albumId']], self.lib.artists[s['artistId']]
        lyr = [{k: v for k, v in sl.items() if k in ('lang', 'line', 'synced', 'offset')}
               for sl in self.structured_lyrics(s, False)]
        return clean({'id': s['id'], 'title': s['title'], 'artist': ar['name'], 'artistId': ar['id'], 'album': al['name'],
                      'albumId': al['id'], 'albumArtist': ar['name'], 'trackNumber': s['track'], 'discNumber': s['disc'],
                      'year': s['year'], 'genre': s['genres'][0] if s['genres'] else None, 'duration': s['duration'],
                      'path': s['path'], 'size': s['size'], 'suffix': s['suffix'], 'bitRate': s['bitRate'],
                      'hasCoverArt': bool(al['cover']), 'starred': s['id'] in self.starred,
                      'lyrics': json.dumps(lyr) if lyr else ''})


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'RenleVoStandIn/0.1'

    def do_GET(self):
        self.dispatch(False)

    def do_HEAD(self):
        self.dispatch(True)

    def do_POST(self):
        self.dispatch(False)

    def log_message(self, fmt, *args):  # never log query strings: they carry credentials
        status = args[1] if len(args) > 1 else ''
        sys.stderr.write(f'{self.log_date_time_string()} {self.command} {urlsplit(self.path).path} {status}\n')

    def dispatch(self, head):
        app = self.server.app
        url = urlsplit(self.path)
        n = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(n) if n > 0 else b''
        path = url.path.rstrip('/') or '/'
        try:
            if path.startswith('/rest/'):
                q = Params(parse_qs(url.query, keep_blank_values=True))
                if 'application/x-www-form-urlencoded' in (self.headers.get('Content-Type') or ''):
                    q.merge(parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True))
                return self.rest(app, path[6:], q, head)
            with app.lock:
                if path == '/auth/login' and self.command == 'POST':
                    status, obj = app.session_login(body)
                    return self.send_json(status, obj, head)
                if path == '/api/song' or path.startswith('/api/song/'):
                    return self.session_songs(app, path, parse_qs(url.query), head)
            if path == '/':
                return self.send_bytes(200, 'text/plain; charset=utf-8', b'RenleVo stand-in Subsonic server: /rest/*\n', head)
            self.send_bytes(404, 'text/plain; charset=utf-8', b'not found\n', head)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def rest(self, app, name, q, head):
        name = name[:-5] if name.endswith('.view') else name
        try:
            with app.lock:
                user = app.cfg.user if name == 'getOpenSubsonicExtensions' else app.authenticate(q)
                fn = getattr(app, 'api_' + name, None)
                if fn is None:
                    raise ApiError(0, f'Unknown API method: {name}', 404)
                out = fn(q, {'user': user, 'client': q.get('c'), 'host': self.headers.get('Host') or f'127.0.0.1:{app.cfg.port}'})
        except ApiError as e:
            return self.send_json(e.http, envelope(error=e), head)
        except Exception as e:  # a bug in the stand-in: say so instead of dropping the connection
            traceback.print_exc()
            return self.send_json(500, envelope(error=ApiError(0, f'Internal error: {e}')), head)
        if isinstance(out, Raw):
            return self.send_raw(out, head)
        self.send_json(200, envelope(out), head)

    def session_songs(self, app, path, qs, head):
        token = app.session_token(self.headers)
        if not token:
            return self.send_json(401, {'error': 'Authorization token expired or missing'}, head)
        extra = {'x-nd-authorization': f'Bearer {token}'}
        song_id = path[len('/api/song/'):] if path.startswith('/api/song/') else (qs.get('id') or [None])[0]
        if song_id:
            s = app.lib.songs.get(song_id)
            if s is None:
                return self.send_json(404, {'error': 'Not found'}, head, extra)
            return self.send_json(200, app.session_song(s), head, extra)
        try:
            start = int((qs.get('_start') or ['0'])[0])
            end = int((qs.get('_end') or [str(start + 50)])[0])
        except ValueError:
            return self.send_json(400, {'error': '_start and _end must be integers'}, head, extra)
        songs = app.lib.song_list
        title = (qs.get('title') or [''])[0].casefold()
        if title:
            songs = [s for s in songs if title in s['title'].casefold()]
        extra['X-Total-Count'] = str(len(songs))
        self.send_json(200, [app.session_song(s) for s in songs[start:max(start, end)]], head, extra)

    def send_bytes(self, status, ctype, data, head, extra=None):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if not head:
            self.wfile.write(data)

    def send_json(self, status, obj, head=False, extra=None):
        data = json.dumps(obj, ensure_ascii=False).encode('utf-8')
        self.send_bytes(status, 'application/json; charset=utf-8', data, head, extra)

    def send_raw(self, raw, head):
        sizes = [len(p) if isinstance(p, bytes) else p[2] for p in raw.parts]
        total = sum(sizes)
        start, end, status = 0, total - 1, 200
        m = re.match(r'bytes=(\d*)-(\d*)$', (self.headers.get('Range') or '').strip())
        if m and (m.group(1) or m.group(2)):
            if m.group(1):
                start, end = int(m.group(1)), min(int(m.group(2)), total - 1) if m.group(2) else total - 1
            else:
                start = max(total - int(m.group(2)), 0)
            if start >= total or start > end:
                return self.send_bytes(416, 'text/plain', b'', head, {'Content-Range': f'bytes */{total}'})
            status = 206
        self.send_response(status)
        self.send_header('Content-Type', raw.ctype)
        self.send_header('Content-Length', str(max(end - start + 1, 0)))
        self.send_header('Accept-Ranges', 'bytes')
        if status == 206:
            self.send_header('Content-Range', f'bytes {start}-{end}/{total}')
        if raw.filename:
            self.send_header('Content-Disposition', f'attachment; filename="{raw.filename}"')
        self.end_headers()
        if head:
            return
        pos = 0
        for part, size in zip(raw.parts, sizes):
            lo, hi = max(start, pos), min(end + 1, pos + size)
            if lo < hi:
                if isinstance(part, bytes):
                    self.wfile.write(part[lo - pos:hi - pos])
                else:
                    with open(part[0], 'rb') as f:
                        f.seek(part[1] + lo - pos)
                        left = hi - lo
                        while left > 0:
                            chunk = f.read(min(65536, left))
                            if not chunk:
                                break
                            self.wfile.write(chunk)
                            left -= len(chunk)
            pos += size


# ---------------------------------------------------------------- sample library

SAMPLE = [  # artist, album, year, genres, colour, [(title, base frequency Hz, seconds)]
    ('Aurora Tones', 'First Light', 2019, ['Ambient'], (230, 160, 60),
     [('Dawn Chorus', 220.0, 12), ('Morning Haze', 246.9, 9), ('Sunrise', 261.6, 15)]),
    ('Aurora Tones', 'Evening Drift', 2021, ['Ambient', 'Electronic'], (70, 60, 140),
     [('Dusk', 196.0, 10), ('Starlight', 293.7, 7)]),
    ('The Sine Waves', 'Pure Frequencies', 2020, ['Electronic'], (40, 170, 150),
     [('Four Forty', 440.0, 20), ('Octave Up', 880.0, 6), ('Low End', 110.0, 8)]),
    ('Square Root', 'Harmonics', 2018, ['Jazz'], (190, 60, 70),
     [('Perfect Fifth', 329.6, 11), ('Major Third', 277.2, 5)]),
]
SAMPLE_LRC = """[ar:The Sine Waves]
[ti:Four Forty]
[00:00.50]A tone at four-forty
[00:03.00]<00:03.00>Steady <00:03.60>and <00:04.10>clear
[00:06.50]Concert pitch for the orchestra
[00:10.00]<00:10.00>Hold <00:10.80>the <00:11.30>note
[00:13.50]Until the fade
[00:17.00]Silence
"""
SAMPLE_TXT = "Birds at dawn\nA chord that rises\nLight through the window\n"


def tone(freq, seconds, rate=22050):
    n, fade = int(seconds * rate), int(0.3 * rate)
    out = array('h', bytes(2 * n))
    w1, w2, w3 = 2 * math.pi * freq / rate, 2 * math.pi * freq * 1.5 / rate, 2 * math.pi * 0.5 / rate
    for i in range(n):
        env = min(1.0, i / fade, (n - 1 - i) / fade) * (0.8 + 0.2 * math.sin(w3 * i))
        out[i] = int(9000 * env * (math.sin(w1 * i) + 0.4 * math.sin(w2 * i)))
    if sys.byteorder == 'big':
        out.byteswap()
    return out.tobytes()


def write_sample(root):
    count = 0
    for artist, album, year, genres, colour, tracks in SAMPLE:
        d = os.path.join(root, artist, album)
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'album.json'), 'w', encoding='utf-8') as f:
            json.dump({'year': year, 'genres': genres}, f, indent=2)
        with open(os.path.join(d, 'cover.png'), 'wb') as f:
            f.write(png(64, colour))
        for n, (title, freq, secs) in enumerate(tracks, 1):
            pcm = tone(freq, secs)
            with open(os.path.join(d, f'{n:02d} {title}.wav'), 'wb') as f:
                f.write(wav_header(1, 22050, 16, len(pcm)) + pcm)
            count += 1
            if title == 'Four Forty':
                with open(os.path.join(d, f'{n:02d} {title}.lrc'), 'w', encoding='utf-8') as f:
                    f.write(SAMPLE_LRC)
            if title == 'Dawn Chorus':
                with open(os.path.join(d, f'{n:02d} {title}.txt'), 'w', encoding='utf-8') as f:
                    f.write(SAMPLE_TXT)
    print(f'wrote a sample library of {count} songs in {len(SAMPLE)} albums to {root}')


def main(argv=None):
    ap = argparse.ArgumentParser(description='Stand-in Subsonic/OpenSubsonic server for trying RenleVo (not a real server).')
    ap.add_argument('--port', type=int, default=4533)
    ap.add_argument('--user', help='the one user name')
    ap.add_argument('--password', help="that user's password")
    ap.add_argument('--api-key', help='accept this OpenSubsonic API key (apiKey=); without it apiKey answers error 42')
    ap.add_argument('--music', action='append', default=[], metavar='DIR', help='a music folder (repeat for more)')
    ap.add_argument('--write-sample', metavar='DIR', help='write a small generated library to DIR (then serve if --music)')
    ap.add_argument('--no-token-auth', action='store_true', help='refuse t/s token auth with error 41')
    ap.add_argument('--scan-delay', type=float, default=2.0, help='seconds a startScan reports scanning (default 2)')
    ap.add_argument('--session-ttl', type=int, default=3600, help='lifetime of session-API tokens in seconds')
    a = ap.parse_args(argv)
    if a.write_sample:
        write_sample(a.write_sample)
        if not a.music:
            return
    if not a.music:
        ap.error('--music DIR is required to serve (or use --write-sample DIR)')
    if not a.user or a.password is None:
        ap.error('--user and --password are required to serve')
    for d in a.music:
        if not os.path.isdir(d):
            ap.error(f'not a directory: {d}')
    app = App(a)
    srv = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    srv.daemon_threads = True
    srv.app = app
    print(f'stand-in Subsonic server on http://127.0.0.1:{a.port}/ : {len(app.lib.artists)} artists, '
          f'{len(app.lib.albums)} albums, {len(app.lib.songs)} songs in {len(app.roots)} music folder(s)', flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == '__main__':
    main()
