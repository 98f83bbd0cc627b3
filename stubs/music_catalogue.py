"""Shared part of the Last.fm and ListenBrainz stand-ins (stubs/lastfm_server.py,
stubs/listenbrainz_server.py). Not a real service: it only keeps the tracks a stand-in knows and
works out "similar" tracks and artists from the plays the stand-in was sent.

Tracks come from a music folder laid out Artist/Album/NN Title.ext (the layout
stubs/subsonic_server.py serves), from a JSON catalogue file ([{"artist", "title", "album"}, ...]),
and from every track played or loved through the stand-in.

Similarity of a candidate to a seed track: +1 for each time the same user played both within
30 minutes of each other, +0.5 when on the same album, +0.3 when by the same artist. Scores are
divided by the best one, so the closest candidate has a match of 1.0; candidates with no score are
left out.
"""
import hashlib
import json
import os
import re
import threading

AUDIO_EXTENSIONS = {'mp3', 'flac', 'ogg', 'oga', 'opus', 'm4a', 'aac', 'wav', 'aif', 'aiff', 'wma', 'wv'}
SESSION_GAP = 30 * 60
TRACK_NUMBER = re.compile(r'^(?:\d+-)?\d+[\s._-]*')


def key(artist, title):
    return (artist or '').strip().casefold(), (title or '').strip().casefold()


def mbid_for(artist, title):
    """A stable MusicBrainz-style id for a recording, from its artist and title."""
    h = hashlib.sha1(('%s\0%s' % key(artist, title)).encode('utf-8')).hexdigest()
    return '%s-%s-%s-%s-%s' % (h[:8], h[8:12], h[12:16], h[16:20], h[20:32])


class Catalogue:
    def __init__(self):
        self.lock = threading.Lock()
        self.tracks = {}  # key -> {"artist", "title", "album"}

    def add(self, artist, title, album=None):
        if not (artist or '').strip() or not (title or '').strip():
            return
        with self.lock:
            k = key(artist, title)
            known = self.tracks.get(k)
            if known is None:
                self.tracks[k] = {'artist': artist.strip(), 'title': title.strip(), 'album': (album or '').strip() or None}
            elif album and not known.get('album'):
                known['album'] = album.strip()

    def find(self, artist, title):
        with self.lock:
            return self.tracks.get(key(artist, title))

    def by_album(self, artist, album):
        a, al = (artist or '').strip().casefold(), (album or '').strip().casefold()
        with self.lock:
            return [t for t in self.tracks.values() if (t.get('album') or '').casefold() == al and t['artist'].casefold() == a]

    def by_artist(self, artist):
        a = (artist or '').strip().casefold()
        with self.lock:
            return [t for t in self.tracks.values() if t['artist'].casefold() == a]

    def load_music(self, folder):
        for artist in sorted(os.listdir(folder)):
            artist_dir = os.path.join(folder, artist)
            if not os.path.isdir(artist_dir):
                continue
            for album in sorted(os.listdir(artist_dir)):
                album_dir = os.path.join(artist_dir, album)
                if not os.path.isdir(album_dir):
                    continue
                for name in sorted(os.listdir(album_dir)):
                    base, _, ext = name.rpartition('.')
                    if base and ext.lower() in AUDIO_EXTENSIONS:
                        self.add(artist, TRACK_NUMBER.sub('', base) or base, album)

    def load_file(self, path):
        with open(path, encoding='utf-8') as f:
            for item in json.load(f):
                self.add(item.get('artist'), item.get('title'), item.get('album'))

    def similar(self, artist, title, plays, limit):
        """[(track, match)] most similar to artist/title first; plays are (user, artist, title, unix time)."""
        seed = key(artist, title)
        scores = {}
        by_user = {}
        for user, a, t, ts in plays:
            by_user.setdefault(user, []).append((ts, key(a, t)))
        for listens in by_user.values():
            listens.sort()
            seed_times = [ts for ts, k in listens if k == seed]
            for ts, k in listens:
                if k != seed and any(abs(ts - s) <= SESSION_GAP for s in seed_times):
                    scores[k] = scores.get(k, 0.0) + 1.0
        known = self.find(artist, title)
        if known:
            for t in self.by_album(known['artist'], known.get('album')) if known.get('album') else []:
                k = key(t['artist'], t['title'])
                if k != seed:
                    scores[k] = scores.get(k, 0.0) + 0.5
            for t in self.by_artist(known['artist']):
                k = key(t['artist'], t['title'])
                if k != seed:
                    scores[k] = scores.get(k, 0.0) + 0.3
        if not scores:
            return []
        best = max(scores.values())
        ranked = sorted(scores.items(), key=lambda kv: (-kv[1], kv[0]))[:limit]
        out = []
        for k, score in ranked:
            with self.lock:
                t = self.tracks.get(k)
            if t:
                out.append((t, round(score / best, 6)))
        return out

    def similar_artists(self, artist, plays, limit):
        """[(artist name, match)]: artists whose tracks were played near this artist's by the same user."""
        seed = (artist or '').strip().casefold()
        scores = {}
        names = {}
        by_user = {}
        for user, a, t, ts in plays:
            by_user.setdefault(user, []).append((ts, a))
        for listens in by_user.values():
            seed_times = [ts for ts, a in listens if a.strip().casefold() == seed]
            for ts, a in listens:
                k = a.strip().casefold()
                if k != seed and any(abs(ts - s) <= SESSION_GAP for s in seed_times):
                    scores[k] = scores.get(k, 0.0) + 1.0
                    names[k] = a.strip()
        if not scores:
            return []
        best = max(scores.values())
        return [(names[k], round(s / best, 6)) for k, s in sorted(scores.items(), key=lambda kv: (-kv[1], kv[0]))[:limit]]


def load(catalogue, music_dirs, catalogue_files):
    for d in music_dirs:
        catalogue.load_music(d)
    for f in catalogue_files:
        catalogue.load_file(f)
