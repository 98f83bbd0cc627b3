#!/usr/bin/env python3
"""Stand-in for the MusicBrainz web service (musicbrainz.org/ws/2), used to try RenleVo's Library Doctor.

This is NOT MusicBrainz: it is a small server written with the Python 3 standard library that
answers, in MusicBrainz's JSON shapes, the calls the Library Doctor makes, from a catalogue file:

  GET /ws/2/release/?query=<lucene>&limit=&offset=&fmt=json   release search (scored)
  GET /ws/2/release/<mbid>?fmt=json                           release lookup
  GET /ws/2/recording/<mbid>?inc=releases&fmt=json            recording lookup with its releases

The catalogue is a JSON file:

  {"releases": [{"id": "<mbid>", "title": "...", "artist": "...", "date": "2001", "country": "XW",
                 "cover": "/optional/path/to/cover.jpg",
                 "tracks": [{"id": "<recording mbid>", "title": "...", "length": 180000}]}]}

--music DIR builds one from a folder laid out Artist/Album/NN Title.ext (the layout of
subsonic_server.py), with ids derived from the names (uuid5), the year of an optional album.json
and the folder's cover image; --write-catalogue FILE saves it (cover_server.py reads the same file).

  python3 stubs/musicbrainz_server.py --music /tmp/music --write-catalogue /tmp/catalogue.json
  python3 stubs/musicbrainz_server.py --catalogue /tmp/catalogue.json --port 4534
  RENLEVO_MUSICBRAINZ_URL=http://127.0.0.1:4534 ...

Query syntax understood: field:"phrase" or field:word for release, artist, date, country, and bare
words (matched against the title); AND/OR between terms are read as AND. Score 100 means every
term matched exactly, less for partial matches; results under 30 are left out. It listens on
127.0.0.1 only.
"""
import argparse
import json
import os
import re
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

AUDIO = {'mp3', 'flac', 'ogg', 'oga', 'opus', 'm4a', 'aac', 'wav', 'aif', 'aiff', 'wma', 'wv'}
IMAGES = ('.jpg', '.jpeg', '.png')
COVER_NAMES = ('cover', 'folder', 'front')
TRACK_RE = re.compile(r'^(?:\d{1,2}-)?(\d{1,3})[\s._-]+(.+)$')
TERM_RE = re.compile(r'(?:(\w+):)?(?:"((?:[^"\\]|\\.)*)"|(\S+))')


def stub_id(kind, *names):
    return str(uuid.uuid5(uuid.NAMESPACE_URL, 'renlevo-stub:' + kind + ':' + '/'.join(n.casefold() for n in names)))


def build_catalogue(music):
    releases = []
    for artist in sorted(d for d in os.listdir(music) if os.path.isdir(os.path.join(music, d))):
        for album in sorted(d for d in os.listdir(os.path.join(music, artist)) if os.path.isdir(os.path.join(music, artist, d))):
            folder = os.path.join(music, artist, album)
            files = sorted(os.listdir(folder))
            meta = {}
            if 'album.json' in files:
                with open(os.path.join(folder, 'album.json'), encoding='utf-8') as f:
                    meta = json.load(f)
            tracks = []
            for name in files:
                stem, ext = os.path.splitext(name)
                if ext[1:].lower() not in AUDIO:
                    continue
                m = TRACK_RE.match(stem)
                tracks.append({'id': stub_id('recording', artist, album, name), 'title': m.group(2).strip() if m else stem})
            if not tracks:
                continue
            cover = next((os.path.join(folder, n) for n in files
                          if os.path.splitext(n)[0].lower() in COVER_NAMES and n.lower().endswith(IMAGES)), None)
            release = {'id': stub_id('release', artist, album), 'title': meta.get('name') or album, 'artist': artist,
                       'date': str(meta['year']) if meta.get('year') else None, 'country': 'XW', 'tracks': tracks}
            if cover:
                release['cover'] = cover
            releases.append(release)
    return {'releases': releases}


def words(text):
    return re.findall(r'\w+', (text or '').casefold())


def parse_query(query):
    terms = []
    for field, phrase, word in TERM_RE.findall(query):
        text = (phrase.replace('\\"', '"').replace('\\\\', '\\') if phrase else word)
        if not field and text in ('AND', 'OR', 'NOT'):
            continue
        terms.append(((field or 'release').lower(), text))
    return terms


def score(release, terms):
    if not terms:
        return 0
    fields = {'release': release.get('title'), 'artist': release.get('artist'), 'date': release.get('date'),
              'country': release.get('country')}
    total = 0.0
    for field, text in terms:
        have = fields.get(field) or ''
        if have.casefold() == text.casefold():
            total += 1
        else:
            want = words(text)
            got = set(words(have))
            total += 0.8 * (sum(w in got for w in want) / len(want)) if want else 0
    return int(round(100 * total / len(terms)))


class Catalogue:
    def __init__(self, data):
        self.releases = data.get('releases', [])
        self.by_id = {r['id']: r for r in self.releases}
        self.recordings = {}
        for r in self.releases:
            for t in r.get('tracks', []):
                self.recordings.setdefault(t['id'], (t, []))[1].append(r)


def credit(name):
    return [{'name': name, 'joinphrase': '', 'artist': {'id': stub_id('artist', name), 'name': name}}]


def release_json(r, with_score=None):
    out = {'id': r['id'], 'title': r['title'], 'status': 'Official', 'date': r.get('date') or '',
           'country': r.get('country') or '', 'track-count': len(r.get('tracks', [])), 'artist-credit': credit(r['artist'])}
    if with_score is not None:
        out['score'] = with_score
    return out


class Handler(BaseHTTPRequestHandler):
    catalogue = None

    def send_json(self, code, payload):
        body = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def not_found(self):
        self.send_json(404, {'error': 'Not Found', 'help': 'This is the RenleVo MusicBrainz stand-in.'})

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split('/') if p]
        cat = self.catalogue
        if parts[:2] != ['ws', '2'] or len(parts) < 3:
            return self.not_found()
        entity, mbid = parts[2], (parts[3] if len(parts) > 3 else None)
        if entity == 'release' and mbid is None:
            terms = parse_query(q.get('query', ''))
            limit = max(1, min(100, int(q.get('limit', 25))))
            offset = max(0, int(q.get('offset', 0)))
            scored = sorted(((score(r, terms), r) for r in cat.releases), key=lambda p: -p[0])
            hits = [(s, r) for s, r in scored if s >= 30]
            return self.send_json(200, {'created': '2000-01-01T00:00:00.000Z', 'count': len(hits), 'offset': offset,
                                        'releases': [release_json(r, s) for s, r in hits[offset:offset + limit]]})
        if entity == 'release' and mbid in cat.by_id:
            r = cat.by_id[mbid]
            out = release_json(r)
            out['media'] = [{'position': 1, 'track-count': len(r.get('tracks', [])), 'tracks': [
                {'position': i + 1, 'number': str(i + 1), 'title': t['title'], 'length': t.get('length'),
                 'recording': {'id': t['id'], 'title': t['title']}} for i, t in enumerate(r.get('tracks', []))]}]
            return self.send_json(200, out)
        if entity == 'recording' and mbid in cat.recordings:
            track, releases = cat.recordings[mbid]
            out = {'id': mbid, 'title': track['title'], 'length': track.get('length'),
                   'artist-credit': credit(releases[0]['artist'])}
            if 'releases' in re.split(r'[ +]', q.get('inc', '')):
                out['releases'] = [release_json(r) for r in releases]
            return self.send_json(200, out)
        self.not_found()

    def log_message(self, fmt, *args):
        sys.stderr.write('musicbrainz-stub: ' + fmt % args + '\n')


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the MusicBrainz web service (release/recording lookups).')
    ap.add_argument('--catalogue', help='JSON catalogue file to answer from')
    ap.add_argument('--music', help='build the catalogue from this Artist/Album/NN Title.ext folder')
    ap.add_argument('--write-catalogue', help='write the catalogue built from --music to this file and exit')
    ap.add_argument('--port', type=int, default=4534)
    args = ap.parse_args()
    if args.music:
        data = build_catalogue(args.music)
    elif args.catalogue:
        with open(args.catalogue, encoding='utf-8') as f:
            data = json.load(f)
    else:
        ap.error('give --catalogue FILE or --music DIR')
    if args.write_catalogue:
        with open(args.write_catalogue, 'w', encoding='utf-8') as f:
            json.dump(data, f, indent=2)
        print(f'wrote {len(data["releases"])} releases to {args.write_catalogue}')
        return
    Handler.catalogue = Catalogue(data)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print(f'MusicBrainz stand-in on http://127.0.0.1:{args.port} ({len(Handler.catalogue.releases)} releases)')
    server.serve_forever()


if __name__ == '__main__':
    main()
