#!/usr/bin/env python3
"""Stand-in for the Cover Art Archive (coverartarchive.org), used to try RenleVo's Library Doctor.

This is NOT the Cover Art Archive: it is a small server written with the Python 3 standard
library that serves release covers from image files, for the calls the Library Doctor makes:

  GET /release/<mbid>/front            the front cover
  GET /release/<mbid>/front-250|500|1200   the same image (nothing is resized here)
  GET /release/<mbid>                  the JSON index of the release's images
  (and the same under /release-group/<mbid>)

A release's image is found, in order: <images>/<mbid>.jpg|jpeg|png; the "cover" path the
catalogue gives the release; <images>/<Artist> - <Title>.jpg|jpeg|png (names compared ignoring
case). The catalogue is the file musicbrainz_server.py reads and writes (--write-catalogue), so
the ids the MusicBrainz stand-in hands out find their covers here. Missing covers answer 404.

  python3 stubs/cover_server.py --catalogue /tmp/catalogue.json --images /tmp/covers --port 4536
  RENLEVO_COVER_URL=http://127.0.0.1:4536 ...

It listens on 127.0.0.1 only.
"""
import argparse
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

TYPES = {'.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.png': 'image/png'}


class Handler(BaseHTTPRequestHandler):
    releases = {}
    images = None

    def find(self, mbid):
        names = {}
        if self.images and os.path.isdir(self.images):
            names = {n.casefold(): os.path.join(self.images, n) for n in os.listdir(self.images)}
        for ext in TYPES:
            if (mbid + ext).casefold() in names:
                return names[(mbid + ext).casefold()]
        release = self.releases.get(mbid)
        if release and release.get('cover') and os.path.isfile(release['cover']):
            return release['cover']
        if release:
            for ext in TYPES:
                key = f"{release.get('artist', '')} - {release.get('title', '')}{ext}".casefold()
                if key in names:
                    return names[key]
        return None

    def do_GET(self):
        parts = [p for p in urlsplit(self.path).path.split('/') if p]
        if len(parts) < 2 or parts[0] not in ('release', 'release-group'):
            return self.reply(404, b'Not Found', 'text/plain')
        image = self.find(parts[1])
        if image is None:
            return self.reply(404, b'No cover art found for this release.', 'text/plain')
        if len(parts) == 2:
            base = f'http://{self.headers.get("Host", "127.0.0.1")}/{parts[0]}/{parts[1]}'
            index = {'release': f'https://musicbrainz.org/release/{parts[1]}', 'images': [{
                'front': True, 'back': False, 'types': ['Front'], 'approved': True, 'image': base + '/front',
                'thumbnails': {size: f'{base}/front-{size}' for size in ('250', '500', '1200')}}]}
            return self.reply(200, json.dumps(index).encode(), 'application/json')
        if len(parts) == 3 and parts[2] in ('front', 'front-250', 'front-500', 'front-1200'):
            with open(image, 'rb') as f:
                return self.reply(200, f.read(), TYPES.get(os.path.splitext(image)[1].lower(), 'application/octet-stream'))
        self.reply(404, b'Not Found', 'text/plain')

    def reply(self, code, body, ctype):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write('cover-stub: ' + fmt % args + '\n')


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the Cover Art Archive (release front covers).')
    ap.add_argument('--catalogue', help='catalogue file of musicbrainz_server.py')
    ap.add_argument('--images', help='folder of <mbid>.jpg|png or "<Artist> - <Title>.jpg|png" images')
    ap.add_argument('--port', type=int, default=4536)
    args = ap.parse_args()
    if not args.catalogue and not args.images:
        ap.error('give --catalogue FILE and/or --images DIR')
    if args.catalogue:
        with open(args.catalogue, encoding='utf-8') as f:
            Handler.releases = {r['id']: r for r in json.load(f).get('releases', [])}
    Handler.images = args.images
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print(f'Cover Art Archive stand-in on http://127.0.0.1:{args.port}')
    server.serve_forever()


if __name__ == '__main__':
    main()
