#!/usr/bin/env python3
"""Makes a folder that stands in for a Rockbox player (an iPod running Rockbox) plugged in over USB.

This is NOT a device: it is a plain folder laid out the way a Rockbox player's disk is, written
with the Python 3 standard library only, so RenleVo can find, browse and sync "a player" here.
RenleVo finds players by polling mounts every two seconds; point it at this folder instead:

  python3 stubs/rockbox_device.py /tmp/ipod
  RENLEVO_ROCKBOX_MOUNTS=/tmp/ipod java ...        (a path list, ':'-separated; ';' on Windows)

Remove or rename the folder and the player is gone on the next poll; make it again and it is back.

What is written (names match the sample library of stubs/subsonic_server.py --write-sample, so
plays, covers and tags can be matched against that server):
  .rockbox/rockbox-info.txt     the target (model) and Rockbox version, as every install has it
  .rockbox/config.cfg           a few settings
  .rockbox/playback.log         plays logged by "Playback Settings > Logging" (timestamp:elapsed:length:path)
  .scrobbler.log                plays in the AudioScrobbler 1.1 format (L = listened, S = skipped)
  iPod_Control/Device/SysInfo   the serial number (iPod targets only)
  Music/Artist/Album/NN Title.mp3|wav   untagged audio: silent MP3 frames or a WAV tone
  Music/The Sine Waves/Pure Frequencies/cover.jpg   the only album with a cover
  Playlists/Road Trip.m3u8      a playlist made on the player
"""
import argparse
import math
import os
import struct
import sys
import time
from array import array

ALBUMS = [  # artist, album, extension, [titles], has cover
    ('Aurora Tones', 'First Light', 'mp3', ['Dawn Chorus', 'Morning Haze'], False),
    ('The Sine Waves', 'Pure Frequencies', 'wav', ['Four Forty', 'Octave Up'], True),
    ('Square Root', 'Harmonics', 'mp3', ['Perfect Fifth'], False),
]


def silent_mp3(seconds):
    # MPEG-1 Layer III, 128 kbps, 44.1 kHz, stereo, no CRC: 417-byte frames whose side information
    # is all zero, which decoders play as silence.
    frame = bytes([0xFF, 0xFB, 0x90, 0x00]) + bytes(413)
    return frame * int(seconds * 44100 / 1152)


def tone_wav(freq, seconds, rate=22050):
    n = int(seconds * rate)
    pcm = array('h', (int(8000 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n)))
    if sys.byteorder == 'big':
        pcm.byteswap()
    data = pcm.tobytes()
    header = b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + struct.pack(
        '<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16) + b'data' + struct.pack('<I', len(data))
    return header + data


def local_clock():
    # Rockbox logs the player's wall-clock time as if it were UTC (#TZ/UNKNOWN).
    now = time.time()
    return int(now + time.localtime(now).tm_gmtoff)


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    mode = 'wb' if isinstance(data, bytes) else 'w'
    with open(path, mode, **({} if mode == 'wb' else {'encoding': 'utf-8'})) as f:
        f.write(data)


def make(root, target, serial):
    music = os.path.join(root, 'Music')
    write(os.path.join(root, '.rockbox', 'rockbox-info.txt'),
          f'Target: {target}\nTarget id: 26\nMemory: 32\nCPU: PP5022\nVersion: 3.15\nBinary: rockbox.ipod\n')
    write(os.path.join(root, '.rockbox', 'config.cfg'), 'volume: -25\nplayback log: on\n')
    if target.startswith('ipod'):
        write(os.path.join(root, 'iPod_Control', 'Device', 'SysInfo'),
              f'ModelNumStr: xA450\npszSerialNumber: {serial}\n')
    for artist, album, ext, titles, cover in ALBUMS:
        folder = os.path.join(music, artist, album)
        for n, title in enumerate(titles, 1):
            data = silent_mp3(3) if ext == 'mp3' else tone_wav(220.0 * n, 2)
            write(os.path.join(folder, f'{n:02d} {title}.{ext}'), data)
        if cover:
            # A JPEG start and end marker around filler: enough for a cover file to be there.
            write(os.path.join(folder, 'cover.jpg'), b'\xff\xd8\xff\xe0' + bytes(600) + b'\xff\xd9')

    clock = local_clock()
    plays = [  # artist, album, title, track, length s, rating, minutes ago
        ('Aurora Tones', 'First Light', 'Dawn Chorus', 1, 12, 'L', 90),
        ('Aurora Tones', 'First Light', 'Morning Haze', 2, 9, 'S', 85),
        ('The Sine Waves', 'Pure Frequencies', 'Four Forty', 1, 20, 'L', 60),
        ('Square Root', 'Harmonics', 'Perfect Fifth', 1, 11, 'L', 30),
    ]
    lines = ['#AUDIOSCROBBLER/1.1', '#TZ/UNKNOWN', f'#CLIENT/Rockbox {target} $Revision$']
    lines += ['\t'.join([a, al, t, str(n), str(s), r, str(clock - m * 60), '']) for a, al, t, n, s, r, m in plays]
    write(os.path.join(root, '.scrobbler.log'), '\n'.join(lines) + '\n')
    # playback.log gives elapsed and length in milliseconds; these plays ran long enough to count.
    log = [f'{clock - m * 60}:{240000 if r == "L" else 20000}:{245000}:/Music/{a}/{al}/{n:02d} {t}.{ext}'
           for (a, al, t, n, s, r, m), ext in zip(plays, ['mp3', 'mp3', 'wav', 'mp3'])]
    write(os.path.join(root, '.rockbox', 'playback.log'), '\n'.join(log) + '\n')
    write(os.path.join(root, 'Playlists', 'Road Trip.m3u8'),
          '#EXTM3U\n/Music/Aurora Tones/First Light/01 Dawn Chorus.mp3\n'
          '/Music/Square Root/Harmonics/01 Perfect Fifth.mp3\n')
    print(f'wrote a stand-in Rockbox player ({target}) to {root}; '
          f'start RenleVo with RENLEVO_ROCKBOX_MOUNTS={os.path.abspath(root)}')


def main(argv=None):
    ap = argparse.ArgumentParser(description='Make a folder that stands in for a Rockbox player (not a device).')
    ap.add_argument('folder', help='where to lay out the player (created if missing)')
    ap.add_argument('--target', default='ipodvideo', help='the Rockbox target it claims to be (default ipodvideo)')
    ap.add_argument('--serial', default='8K6123ABC', help='the serial number an iPod target reports')
    a = ap.parse_args(argv)
    make(a.folder, a.target, a.serial)


if __name__ == '__main__':
    main()
