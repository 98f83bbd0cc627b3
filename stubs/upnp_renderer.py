#!/usr/bin/env python3
"""Stand-in for a UPnP MediaRenderer network speaker, used to try RenleVo's "Play on" casting.

This is NOT a real speaker and plays no sound: it is a small stand-in written with the Python 3
standard library only. It listens on 127.0.0.1, answers SSDP searches sent straight to it, serves a
device description and the service descriptions (SCPD) of AVTransport, RenderingControl and
ConnectionManager, and answers the SOAP actions RenleVo's AvTransportClient sends. It keeps the
transport state the way a renderer does, fetches the stream URL it is given (reading a WAV header
for the duration, else taking the duration from the DIDL-Lite metadata, and counting the bytes), lets
the position run in real time while it "plays", and moves on to the next URI at the end of a track
without a gap.

  python3 stubs/upnp_renderer.py --port 49152 --name "Stand-in Speaker"
  RENLEVO_UPNP_HOSTS=127.0.0.1:49152   (RenleVo's search then asks it directly)

It can be added by address too: 127.0.0.1:49152, or http://127.0.0.1:49152/description.xml.

SSDP: the answer to an M-SEARCH goes back to its sender. Only searches sent to 127.0.0.1:PORT (UDP,
the same number as the HTTP port) reach it; it does not join the multicast group.

Faults, as UPnP renderers answer them: 705 "Transport is locked" for SetAVTransportURI while it plays
(a controller stops it first); 701 for Play/Pause/Seek with nothing to play; 710/711 for a seek unit or
target it cannot take; 718 for an InstanceID other than 0; 402 for missing or bad arguments; 401 for
an action it does not have. --fault-705-once answers the first SetAVTransportURI with 705 whatever the
state; --no-next refuses SetNextAVTransportURI (401), as renderers without gapless play do.

GET /state shows the transport as JSON.
"""
import argparse
import json
import struct
import sys
import threading
import time
import urllib.request
import uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from socket import AF_INET, SOCK_DGRAM, socket
from xml.sax.saxutils import escape

AVT = 'urn:schemas-upnp-org:service:AVTransport:1'
RCS = 'urn:schemas-upnp-org:service:RenderingControl:1'
CMS = 'urn:schemas-upnp-org:service:ConnectionManager:1'
DEVICE_TYPE = 'urn:schemas-upnp-org:device:MediaRenderer:1'
SERVICES = {'AVTransport': AVT, 'RenderingControl': RCS, 'ConnectionManager': CMS}
SINK = ','.join(f'http-get:*:{t}:*' for t in (
    'audio/mpeg', 'audio/mp4', 'audio/aac', 'audio/flac', 'audio/x-flac', 'audio/ogg', 'audio/wav',
    'audio/x-wav', 'audio/L16', 'image/jpeg', 'image/png'))

# The actions each service declares: name -> [(argument, direction, related state variable)].
I = ('InstanceID', 'in', 'A_ARG_TYPE_InstanceID')
ACTIONS = {
    'AVTransport': {
        'SetAVTransportURI': [I, ('CurrentURI', 'in', 'AVTransportURI'), ('CurrentURIMetaData', 'in', 'AVTransportURIMetaData')],
        'SetNextAVTransportURI': [I, ('NextURI', 'in', 'NextAVTransportURI'), ('NextURIMetaData', 'in', 'NextAVTransportURIMetaData')],
        'Play': [I, ('Speed', 'in', 'TransportPlaySpeed')],
        'Pause': [I],
        'Stop': [I],
        'Seek': [I, ('Unit', 'in', 'A_ARG_TYPE_SeekMode'), ('Target', 'in', 'A_ARG_TYPE_SeekTarget')],
        'GetTransportInfo': [I, ('CurrentTransportState', 'out', 'TransportState'),
                             ('CurrentTransportStatus', 'out', 'TransportStatus'), ('CurrentSpeed', 'out', 'TransportPlaySpeed')],
        'GetPositionInfo': [I, ('Track', 'out', 'CurrentTrack'), ('TrackDuration', 'out', 'CurrentTrackDuration'),
                            ('TrackMetaData', 'out', 'CurrentTrackMetaData'), ('TrackURI', 'out', 'CurrentTrackURI'),
                            ('RelTime', 'out', 'RelativeTimePosition'), ('AbsTime', 'out', 'AbsoluteTimePosition'),
                            ('RelCount', 'out', 'RelativeCounterPosition'), ('AbsCount', 'out', 'AbsoluteCounterPosition')],
        'GetMediaInfo': [I, ('NrTracks', 'out', 'NumberOfTracks'), ('MediaDuration', 'out', 'CurrentMediaDuration'),
                         ('CurrentURI', 'out', 'AVTransportURI'), ('CurrentURIMetaData', 'out', 'AVTransportURIMetaData'),
                         ('NextURI', 'out', 'NextAVTransportURI'), ('NextURIMetaData', 'out', 'NextAVTransportURIMetaData'),
                         ('PlayMedium', 'out', 'PlaybackStorageMedium'), ('RecordMedium', 'out', 'RecordStorageMedium'),
                         ('WriteStatus', 'out', 'RecordMediumWriteStatus')],
    },
    'RenderingControl': {
        'GetVolume': [I, ('Channel', 'in', 'A_ARG_TYPE_Channel'), ('CurrentVolume', 'out', 'Volume')],
        'SetVolume': [I, ('Channel', 'in', 'A_ARG_TYPE_Channel'), ('DesiredVolume', 'in', 'Volume')],
        'GetMute': [I, ('Channel', 'in', 'A_ARG_TYPE_Channel'), ('CurrentMute', 'out', 'Mute')],
        'SetMute': [I, ('Channel', 'in', 'A_ARG_TYPE_Channel'), ('DesiredMute', 'in', 'Mute')],
    },
    'ConnectionManager': {
        'GetProtocolInfo': [('Source', 'out', 'SourceProtocolInfo'), ('Sink', 'out', 'SinkProtocolInfo')],
    },
}
STATE_TYPES = {'A_ARG_TYPE_InstanceID': 'ui4', 'CurrentTrack': 'ui4', 'NumberOfTracks': 'ui4', 'Volume': 'ui2',
               'Mute': 'boolean', 'RelativeCounterPosition': 'i4', 'AbsoluteCounterPosition': 'i4'}
FAULTS = {401: 'Invalid Action', 402: 'Invalid Args', 701: 'Transition not available', 705: 'Transport is locked',
          710: 'Seek mode not supported', 711: 'Illegal seek target', 716: 'Resource not found',
          717: 'Play speed not supported', 718: 'Invalid InstanceID'}


class Fault(Exception):
    def __init__(self, code):
        super().__init__(FAULTS[code])
        self.code = code


def hms(seconds):
    s = max(0, int(seconds or 0))
    return f'{s // 3600}:{s % 3600 // 60:02d}:{s % 60:02d}'


def parse_hms(text):
    """Seconds of H+:MM:SS[.F] (the fraction may be F0/F1), or None."""
    try:
        main, _, frac = text.strip().lstrip('+').partition('.')
        h, m, s = (int(x) for x in main.split(':'))
        f = 0.0
        if frac:
            a, _, b = frac.partition('/')
            f = int(a) / int(b) if b else float('0.' + a)
        return h * 3600 + m * 60 + s + f
    except (ValueError, ZeroDivisionError):
        return None


def didl_duration(meta):
    """The duration attribute of the first res in DIDL-Lite metadata, in seconds, or None."""
    try:
        for el in ET.fromstring(meta).iter():
            if el.tag.rsplit('}', 1)[-1] == 'res' and el.get('duration'):
                return parse_hms(el.get('duration'))
    except ET.ParseError:
        pass
    return None


def wav_duration(head):
    """The duration of PCM data described by a WAV header at the start of `head`, or None."""
    if len(head) < 12 or head[:4] != b'RIFF' or head[8:12] != b'WAVE':
        return None
    pos, byte_rate = 12, None
    while pos + 8 <= len(head):
        cid, size = head[pos:pos + 4], struct.unpack('<I', head[pos + 4:pos + 8])[0]
        if cid == b'fmt ' and pos + 20 <= len(head):
            byte_rate = struct.unpack('<I', head[pos + 16:pos + 20])[0]
        elif cid == b'data':
            return size / byte_rate if byte_rate else None
        pos += 8 + size + (size & 1)
    return None


class Renderer:
    """One AVTransport instance (0) with its volume; every method runs under the lock."""

    def __init__(self, args, log):
        self.args, self.log = args, log
        self.lock = threading.RLock()
        self.state, self.status = 'NO_MEDIA_PRESENT', 'OK'
        self.uri = self.meta = self.next_uri = self.next_meta = ''
        self.offset, self.clock_at = 0.0, 0.0   # position at clock_at while PLAYING
        self.duration = None
        self.ready = False   # the stream of the current URI answered
        self.fetched = 0     # bytes of it read so far
        self.generation = 0  # counts the URIs made current, so a stale fetch leaves the new one alone
        self.volume, self.mute = 40, False
        self.fault_705 = args.fault_705_once

    # ---- clock

    def position(self):
        if self.state == 'PLAYING':
            return self.offset + (time.monotonic() - self.clock_at)
        return self.offset

    def set_position(self, seconds):
        self.offset, self.clock_at = seconds, time.monotonic()

    def tick(self):
        """Ends the track when its time is up: to the next URI without a gap, or to STOPPED."""
        with self.lock:
            if self.state != 'PLAYING' or self.duration is None:
                return
            over = self.position() - self.duration
            if over < 0:
                return
            if self.next_uri:
                self.log(f'end of track: on to the next URI without a gap ({self.next_uri})')
                self.load(self.next_uri, self.next_meta)
                self.set_position(over)
                self.state = 'PLAYING' if self.ready else 'TRANSITIONING'
            else:
                self.log('end of track: nothing next, STOPPED')
                self.state = 'STOPPED'
                self.set_position(0.0)

    # ---- media

    def load(self, uri, meta):
        """Makes `uri` current (clearing the next slot) and starts fetching it."""
        self.uri, self.meta, self.next_uri, self.next_meta = uri, meta, '', ''
        self.duration, self.ready, self.fetched, self.status = didl_duration(meta), False, 0, 'OK'
        self.generation += 1
        self.set_position(0.0)
        if uri:
            threading.Thread(target=self.fetch, args=(uri, self.generation), daemon=True).start()

    def fetch(self, uri, generation):
        try:
            with urllib.request.urlopen(uri, timeout=10) as resp:
                head = resp.read(65536)
                with self.lock:
                    if generation != self.generation:
                        return
                    self.ready, self.fetched = True, len(head)
                    self.duration = wav_duration(head) or self.duration
                    if self.state == 'TRANSITIONING':
                        self.state = 'PLAYING'
                        self.set_position(self.offset)
                    self.log(f'fetching {uri}: {resp.headers.get("Content-Type")}, duration '
                             f'{hms(self.duration) if self.duration else "unknown"}')
                while True:
                    chunk = resp.read(65536)
                    if not chunk:
                        break
                    with self.lock:
                        if generation != self.generation:
                            return
                        self.fetched += len(chunk)
                self.log(f'read {self.fetched} bytes of {uri}')
        except Exception as e:  # the stream could not be had: the transport stops with an error
            with self.lock:
                if generation == self.generation:
                    self.log(f'could not fetch {uri}: {e}')
                    self.state, self.status = 'STOPPED', 'ERROR_OCCURRED'
                    self.set_position(0.0)

    # ---- actions

    def call(self, service, action, a):
        with self.lock:
            if action not in ACTIONS.get(service, {}):
                raise Fault(401)
            for name, direction, _ in ACTIONS[service][action]:
                if direction == 'in' and name not in a:
                    raise Fault(402)
            if 'InstanceID' in a and a['InstanceID'].strip() != '0':
                raise Fault(718)
            return getattr(self, 'do_' + action)(a)

    def do_SetAVTransportURI(self, a):
        if self.fault_705:
            self.fault_705 = False
            self.log('SetAVTransportURI: answering 705 once, as asked (--fault-705-once)')
            raise Fault(705)
        if self.state in ('PLAYING', 'TRANSITIONING'):
            raise Fault(705)
        self.load(a['CurrentURI'].strip(), a['CurrentURIMetaData'])
        self.state = 'STOPPED' if self.uri else 'NO_MEDIA_PRESENT'
        self.log(f'SetAVTransportURI {self.uri or "(none)"}')
        return {}

    def do_SetNextAVTransportURI(self, a):
        if self.args.no_next:
            raise Fault(401)
        self.next_uri, self.next_meta = a['NextURI'].strip(), a['NextURIMetaData']
        self.log(f'SetNextAVTransportURI {self.next_uri or "(cleared)"}')
        return {}

    def do_Play(self, a):
        if not self.uri:
            raise Fault(701)
        if a['Speed'].strip() != '1':
            raise Fault(717)
        if self.state not in ('PLAYING', 'TRANSITIONING'):
            self.set_position(self.offset)
            self.state = 'PLAYING' if self.ready else 'TRANSITIONING'
        if self.status == 'ERROR_OCCURRED':  # after a failed fetch, Play tries the stream again
            self.load(self.uri, self.meta)
            self.state = 'TRANSITIONING'
        self.log(f'Play -> {self.state}')
        return {}

    def do_Pause(self, a):
        if self.state == 'PLAYING':
            self.set_position(self.position())
            self.state = 'PAUSED_PLAYBACK'
        elif self.state != 'PAUSED_PLAYBACK':
            raise Fault(701)
        self.log(f'Pause at {hms(self.offset)}')
        return {}

    def do_Stop(self, a):
        if self.uri:
            self.state = 'STOPPED'
            self.set_position(0.0)
        self.log('Stop')
        return {}

    def do_Seek(self, a):
        unit = a['Unit'].strip()
        if unit not in ('REL_TIME', 'ABS_TIME'):
            raise Fault(710)
        if not self.uri:
            raise Fault(701)
        target = parse_hms(a['Target'])
        if target is None or (self.duration is not None and target > self.duration):
            raise Fault(711)
        self.set_position(target)  # one track is the whole media, so both units mean the same here
        self.log(f'Seek {unit} {hms(target)}')
        return {}

    def do_GetTransportInfo(self, a):
        return {'CurrentTransportState': self.state, 'CurrentTransportStatus': self.status, 'CurrentSpeed': '1'}

    def do_GetPositionInfo(self, a):
        pos = hms(self.position()) if self.uri else '0:00:00'
        return {'Track': '1' if self.uri else '0', 'TrackDuration': hms(self.duration),
                'TrackMetaData': self.meta, 'TrackURI': self.uri, 'RelTime': pos, 'AbsTime': pos,
                'RelCount': '2147483647', 'AbsCount': '2147483647'}

    def do_GetMediaInfo(self, a):
        return {'NrTracks': '1' if self.uri else '0', 'MediaDuration': hms(self.duration),
                'CurrentURI': self.uri, 'CurrentURIMetaData': self.meta, 'NextURI': self.next_uri,
                'NextURIMetaData': self.next_meta, 'PlayMedium': 'NETWORK' if self.uri else 'NONE',
                'RecordMedium': 'NOT_IMPLEMENTED', 'WriteStatus': 'NOT_IMPLEMENTED'}

    def do_GetVolume(self, a):
        return {'CurrentVolume': str(self.volume)}

    def do_SetVolume(self, a):
        try:
            level = int(a['DesiredVolume'])
        except ValueError:
            raise Fault(402)
        if not 0 <= level <= 100:
            raise Fault(402)
        self.volume = level
        self.log(f'SetVolume {level}')
        return {}

    def do_GetMute(self, a):
        return {'CurrentMute': '1' if self.mute else '0'}

    def do_SetMute(self, a):
        value = a['DesiredMute'].strip().lower()
        if value not in ('0', '1', 'true', 'false', 'yes', 'no'):
            raise Fault(402)
        self.mute = value in ('1', 'true', 'yes')
        self.log(f'SetMute {int(self.mute)}')
        return {}

    def do_GetProtocolInfo(self, a):
        return {'Source': '', 'Sink': SINK}

    def snapshot(self):
        with self.lock:
            return {'state': self.state, 'status': self.status, 'uri': self.uri, 'nextUri': self.next_uri,
                    'position': round(self.position(), 3), 'duration': self.duration, 'bytesFetched': self.fetched,
                    'volume': self.volume, 'mute': self.mute}


# ---------------------------------------------------------------- descriptions

def device_xml(name, udn):
    services = ''.join(
        f'<service><serviceType>{t}</serviceType><serviceId>urn:upnp-org:serviceId:{n}</serviceId>'
        f'<SCPDURL>/{n}.xml</SCPDURL><controlURL>/upnp/control/{n}</controlURL>'
        f'<eventSubURL>/upnp/event/{n}</eventSubURL></service>' for n, t in SERVICES.items())
    return ('<?xml version="1.0" encoding="utf-8"?>'
            '<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>'
            f'<device><deviceType>{DEVICE_TYPE}</deviceType><friendlyName>{escape(name)}</friendlyName>'
            '<manufacturer>RenleVo stand-in</manufacturer><modelName>Stand-in Renderer</modelName>'
            f'<modelNumber>1</modelNumber><UDN>{udn}</UDN><serviceList>{services}</serviceList></device></root>')


def scpd_xml(service):
    actions, variables = '', {}
    for action, args in ACTIONS[service].items():
        arg_xml = ''
        for name, direction, var in args:
            variables[var] = STATE_TYPES.get(var, 'string')
            arg_xml += (f'<argument><name>{name}</name><direction>{direction}</direction>'
                        f'<relatedStateVariable>{var}</relatedStateVariable></argument>')
        actions += f'<action><name>{action}</name><argumentList>{arg_xml}</argumentList></action>'
    table = ''.join(f'<stateVariable sendEvents="no"><name>{v}</name><dataType>{t}</dataType></stateVariable>'
                    for v, t in variables.items())
    return ('<?xml version="1.0" encoding="utf-8"?><scpd xmlns="urn:schemas-upnp-org:service-1-0">'
            '<specVersion><major>1</major><minor>0</minor></specVersion>'
            f'<actionList>{actions}</actionList><serviceStateTable>{table}</serviceStateTable></scpd>')


def envelope(inner):
    return ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            f's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>{inner}</s:Body></s:Envelope>')


def fault_xml(code):
    return envelope('<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
                    f'<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>{code}</errorCode>'
                    f'<errorDescription>{FAULTS[code]}</errorDescription></UPnPError></detail></s:Fault>')


def local(tag):
    return tag.rsplit('}', 1)[-1]


def make_handler(renderer, name, udn, log):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = 'HTTP/1.1'

        def log_message(self, fmt, *args):
            pass

        def reply(self, code, body, ctype='text/xml; charset="utf-8"'):
            data = body.encode('utf-8')
            self.send_response(code)
            self.send_header('Content-Type', ctype)
            self.send_header('Content-Length', str(len(data)))
            self.send_header('Server', 'Linux UPnP/1.0 RenleVo-stand-in/1.0')
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            path = self.path.split('?', 1)[0]
            if path == '/description.xml':
                self.reply(200, device_xml(name, udn))
            elif path.endswith('.xml') and path[1:-4] in SERVICES:
                self.reply(200, scpd_xml(path[1:-4]))
            elif path == '/state':
                self.reply(200, json.dumps(renderer.snapshot()), 'application/json')
            else:
                self.reply(404, 'not found', 'text/plain')

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
            service = self.path.split('?', 1)[0].rsplit('/', 1)[-1]
            if not self.path.startswith('/upnp/control/') or service not in SERVICES:
                return self.reply(404, 'not found', 'text/plain')
            try:
                root = ET.fromstring(body)
                body_el = next(el for el in root if local(el.tag) == 'Body')
                call = next(iter(body_el))
            except (ET.ParseError, StopIteration):
                log(f'{service}: a request that is not a SOAP action')
                return self.reply(500, fault_xml(401))
            action = local(call.tag)
            header = (self.headers.get('SOAPACTION') or '').strip().strip('"')
            args = {local(el.tag): el.text or '' for el in call}
            try:
                if header and header != f'{SERVICES[service]}#{action}':
                    raise Fault(401)
                out = renderer.call(service, action, args)
            except Fault as f:
                log(f'{action}: fault {f.code} ({FAULTS[f.code]})')
                return self.reply(500, fault_xml(f.code))
            values = ''.join(f'<{k}>{escape(v)}</{k}>' for k, v in out.items())
            self.reply(200, envelope(f'<u:{action}Response xmlns:u="{SERVICES[service]}">{values}</u:{action}Response>'))

        def do_SUBSCRIBE(self):  # no events are sent; controllers poll
            self.reply(412, '', 'text/plain')

    return Handler


def ssdp_loop(sock, port, udn, log):
    """Answers each M-SEARCH for something this device is with one line per matching target."""
    location = f'http://127.0.0.1:{port}/description.xml'
    targets = ['upnp:rootdevice', udn, DEVICE_TYPE, *SERVICES.values()]
    while True:
        data, sender = sock.recvfrom(4096)
        lines = data.decode('utf-8', 'replace').split('\r\n')
        if not lines[0].upper().startswith('M-SEARCH'):
            continue
        headers = {k.strip().upper(): v.strip() for k, _, v in (l.partition(':') for l in lines[1:] if ':' in l)}
        st = headers.get('ST', '')
        matches = targets if st == 'ssdp:all' else [t for t in targets if t == st]
        for target in matches:
            usn = udn if target == udn else f'{udn}::{target}'
            answer = (f'HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: {location}\r\n'
                      f'SERVER: Linux/1.0 UPnP/1.0 RenleVo-stand-in/1.0\r\nST: {target}\r\nUSN: {usn}\r\n\r\n')
            sock.sendto(answer.encode('utf-8'), sender)
        log(f'M-SEARCH from {sender[0]}:{sender[1]} for {st or "(no ST)"}: {len(matches)} answer(s)')


def main(argv=None):
    ap = argparse.ArgumentParser(description='Stand-in UPnP MediaRenderer for trying RenleVo casting (not a real speaker).')
    ap.add_argument('--port', type=int, default=49152, help='HTTP port, and UDP port for searches sent to it (default 49152)')
    ap.add_argument('--name', default='Stand-in Speaker', help='the friendlyName it describes itself by')
    ap.add_argument('--udn', help='its UDN (default: derived from the name and port)')
    ap.add_argument('--fault-705-once', action='store_true', help='answer the first SetAVTransportURI with fault 705')
    ap.add_argument('--no-next', action='store_true', help='refuse SetNextAVTransportURI (no gapless play)')
    ap.add_argument('--quiet', action='store_true', help='print nothing but the start line')
    args = ap.parse_args(argv)

    udn = args.udn or f'uuid:{uuid.uuid5(uuid.NAMESPACE_URL, f"renlevo-stand-in-renderer:{args.name}:{args.port}")}'

    def log(message):
        if not args.quiet:
            print(f'[renderer] {message}', flush=True)

    renderer = Renderer(args, log)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), make_handler(renderer, args.name, udn, log))
    sock = socket(AF_INET, SOCK_DGRAM)
    sock.bind(('127.0.0.1', args.port))
    threading.Thread(target=ssdp_loop, args=(sock, args.port, udn, log), daemon=True).start()

    def ticker():
        while True:
            time.sleep(0.05)
            renderer.tick()

    threading.Thread(target=ticker, daemon=True).start()
    print(f'Stand-in UPnP renderer "{args.name}" ({udn}) at http://127.0.0.1:{args.port}/description.xml; '
          f'searches on udp 127.0.0.1:{args.port}', flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    return 0


if __name__ == '__main__':
    sys.exit(main())
