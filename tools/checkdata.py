#!/usr/bin/env python3
"""Reads back the files made by mkdata.py and checks them against the readers' layouts
(PACK, TEXT TABLE, SPRITE, tile layers, the parseScript record stream and the loadScripts format).
Run: python3 tools/checkdata.py   (exit status 1 on any error)"""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src', 'main', 'resources')
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import mkdata  # noqa: E402  (for CAMERA_ZONE_TYPE only)

ERRORS = []


def err(msg):
    ERRORS.append(msg)
    print('ERROR', msg)


def read_pack(name):
    d = open(os.path.join(RES, name), 'rb').read()
    n = struct.unpack_from('<H', d)[0]
    pos, out = 2 + 5 * n, []
    for i in range(n):
        t, ln = struct.unpack_from('<BI', d, 2 + 5 * i)
        out.append((t, d[pos:pos + ln]))
        pos += ln
    if pos != len(d):
        err('%s: pack size %d != %d' % (name, pos, len(d)))
    return out


def read_text(b):
    n = struct.unpack_from('<H', b)[0]
    pos, out = 2, []
    for _ in range(n):
        ln = struct.unpack_from('<H', b, pos)[0]
        out.append(b[pos + 2:pos + 2 + ln].decode('utf-8'))
        pos += 2 + ln
    assert pos == len(b)
    return out


def read_sprite(b, where):
    if len(b) <= 26:
        return None
    assert b[:2] == b'SP', where
    flags, npal, nf, na = struct.unpack_from('<BBHH', b, 2)
    pos = 8
    for _ in range(npal):
        ln = struct.unpack_from('<I', b, pos)[0]
        assert b[pos + 4:pos + 12] == b'\x89PNG\r\n\x1a\n', where
        pos += 4 + ln
    for _ in range(nf):
        nm = b[pos]
        pos += 1 + 13 * nm
        nr = b[pos]
        pos += 1 + 8 * nr
    anims = []
    for _ in range(na):
        n = b[pos]
        frames = [struct.unpack_from('<HHhhB', b, pos + 1 + 9 * k)[0] for k in range(n)]
        for f in frames:
            if f >= nf:
                err('%s: anim frame %d out of range' % (where, f))
        anims.append(n)
        pos += 1 + 9 * n
    if flags & 1:
        pos += 1 + 4 * b[pos]
    if pos != len(b):
        err('%s: sprite size %d != %d' % (where, pos, len(b)))
    return {'frames': nf, 'anims': na, 'empty': [i for i, n in enumerate(anims) if n == 0]}

# parseScript bodies: field formats (after the type byte)
REC = {1: 'B', 2: 'BHhh', 4: 'HhhBBBBBBh', 5: 'HhhBhhhhhhBhBBhBBhhBBBhBBhh', 8: '', 9: 'HhhBhhhhhbbbbbbbhb',
       17: 'HhhbhBbhh', 18: 'HhhhhB' + 'h' * 8, 19: 'Hbh', 24: 'HhhbhhhH', 23: 'HhhBBhhhhhhhhhhbh', 25: 'bhhiib', 50: 'BhbBBbhb', 110: 'Hhhbhhh' + 'h' * 7 + 'bb',
       111: 'Hhhhhhhbbhh', 113: 'bh', 114: 'b' + 'h' * 7, 120: 'hhbhhhhhh', 121: 'bhhhhbbbbhh', 122: 'h' * 10 + 'b'}
EVENTS = {60: 10, 61: 6, 62: 8, 63: 16, 64: 8, 65: 4, 66: 8, 67: 4, 68: 4, 69: 13, 70: 3, 80: 3, 81: 3, 82: 3,
          83: 4, 112: 8}
# parseScript body sizes of every type the code reads (data.md 2.1), to cross-check REC
SIZES = {1: 1, 2: 7, 4: 14, 5: 43, 6: 33, 7: 8, 8: 0, 9: 27, 10: 14, 11: 22, 12: 25, 14: 40, 15: 17, 17: 15,
         18: 27, 19: 5, 20: 21, 21: 11, 22: 6, 23: 31, 24: 15, 25: 14, 50: 10, 110: 29, 111: 20, 113: 3, 114: 15,
         120: 17, 121: 17, 122: 21}


def parse_stream(b, where):
    REC[mkdata.CAMERA_ZONE_TYPE] = 'Hhhhhhhhh'
    pos, recs = 0, []
    while pos < len(b):
        t = b[pos]
        pos += 1
        if t in EVENTS:
            body = b[pos:pos + EVENTS[t]]
            recs.append((t, struct.unpack_from('<h', body)[0], body))
            pos += EVENTS[t]
        elif t in REC:
            fmt = '<' + REC[t]
            if t in SIZES and t != mkdata.CAMERA_ZONE_TYPE and struct.calcsize(fmt) != SIZES[t]:
                err('%s: record %d size %d != %d' % (where, t, struct.calcsize(fmt), SIZES[t]))
            recs.append((t, struct.unpack_from(fmt, b, pos), None))
            pos += struct.calcsize(fmt)
        else:
            err('%s: unknown record type %d at %d' % (where, t, pos - 1))
            return recs
    if pos != len(b):
        err('%s: stream overrun' % where)
    return recs

SKIP = {11: 4, 12: 4, 13: 5, 21: 4, 22: 2, 23: 4, 24: 4, 25: 2, 26: 2, 27: 2, 28: 8, 29: 5, 31: 4, 32: 4, 34: 4,
        35: 4, 36: 8, 37: 2, 38: 4, 39: 6, 41: 4, 42: 1, 43: 4, 44: 4, 45: 2, 46: 2, 47: 2, 50: 2, 51: 2, 52: 4,
        53: 6, 54: 1, 55: 2, 56: 0, 57: 2, 58: 0, 59: 1, 60: 4, 61: 22, 62: 5, 63: 0, 64: 6, 65: 12, 66: 1, 68: 2,
        69: 4, 70: 4, 71: 10, 72: 8, 73: 8, 74: 2, 75: 9, 76: 4, 77: 0, 79: 4, 80: 2, 81: 2, 82: 4, 83: 1, 84: 1,
        85: 0, 86: 2, 87: 2, 88: 0, 89: 20, 90: 0, 91: 0, 92: 2}
DISPUTED = {12, 32, 35, 52, 72, 74}


def parse_scripts(b, where):
    n = b[0]
    heads = [struct.unpack_from('<hb', b, 1 + 3 * i) for i in range(n)]
    pos, ops = 1 + 3 * n, []
    for sid, na in heads:
        for _ in range(na):
            atype, flags = struct.unpack_from('<Bb', b, pos)
            pos += 2
            extra = None
            if atype in (2, 3):
                extra = struct.unpack_from('<h', b, pos)[0]
                pos += 2
            steps = struct.unpack_from('<h', b, pos)[0]
            pos += 2
            for _ in range(steps):
                t, nc = struct.unpack_from('<hb', b, pos)
                pos += 3
                for _ in range(nc):
                    o = b[pos]
                    if o not in SKIP or o in DISPUTED:
                        err('%s: script %d uses opcode %d' % (where, sid, o))
                    ops.append((sid, atype, extra, o, b[pos + 1:pos + 1 + SKIP.get(o, 0)]))
                    pos += 1 + SKIP.get(o, 0)
    if pos != len(b):
        err('%s: scripts size %d != %d' % (where, pos, len(b)))
    return [h[0] for h in heads], ops


def check_refs(where, recs, ops, script_ids, global_recs=(), layer1=()):
    ev = {r[1]: r for r in recs if r[0] in EVENTS}
    gev = {r[1]: r for r in global_recs if r[0] in EVENTS}
    ctl = {r[1][0] for r in list(recs) + list(layer1) if r[0] in (110, 111)}
    actors = {r[1][0] for r in recs if r[0] in (4, 5, 9, 17, 18, 19, 23, 24)}

    def event_ok(i, ctx):
        if i <= 0:
            return
        if not (i in gev if i >= 1000 else i in ev):
            err('%s: %s refers to missing event %d' % (where, ctx, i))

    for t, v, body in recs:
        if t == 2:
            event_ok(v[2], 'start record')
        elif t == 66:
            for k in struct.unpack_from('<hhh', body, 2):
                event_ok(k, 'event %d' % v)
        elif t == 60:
            event_ok(struct.unpack_from('<h', body, 8)[0], 'dialog %d' % v)
        elif t == 63:
            for k in struct.unpack_from('<hh', body, 10):
                event_ok(k, 'qte %d' % v)
        elif t == 62:
            sid = struct.unpack_from('<h', body, 2)[0]
            if sid not in script_ids:
                err('%s: event %d starts missing script %d' % (where, v, sid))
        elif t == 112:
            g, e, d = struct.unpack_from('<hhh', body, 2)
            if g not in ctl or (d > 0 and d not in ctl):
                err('%s: event %d names missing controller %d/%d' % (where, v, g, d))
        elif t == 23:
            event_ok(v[7], 'door %d' % v[0])
        elif t == 18:
            event_ok(v[11], 'region %d' % v[0])
            for k in v[6:11]:
                if k > 0 and k not in actors:
                    err('%s: region %d counts missing actor %d' % (where, v[0], k))
        elif t == 110:
            ctype, action = v[3], v[12]
            for nb in v[8:12]:
                if nb > 0 and nb not in ctl:
                    err('%s: controller %d neighbour %d missing' % (where, v[0], nb))
            if ctype in (6, 7, 9, 10, 4):
                event_ok(action, 'controller %d' % v[0])
            elif ctype in (0, 1, 2, 3, 8) and action > 0 and action not in script_ids:
                err('%s: controller %d plays missing script %d' % (where, v[0], action))
        elif t == 111 and v[10] > 0 and v[10] not in script_ids:
            err('%s: text box %d done script %d missing' % (where, v[0], v[10]))
        elif t == 113 and v[0] in (2, 3) and v[1] not in script_ids:
            err('%s: 113/%d script %d missing' % (where, v[0], v[1]))
        elif t == 113 and v[0] in (0, 1):
            event_ok(v[1], '113/%d' % v[0])
    for sid, atype, extra, o, args in ops:
        if atype == 2 and extra not in actors:
            err('%s: script %d acts on missing actor %d' % (where, sid, extra))
        if o in (79, 80, 81):
            c = struct.unpack_from('<h', args)[0]
            if c not in ctl:
                err('%s: script %d op %d on missing controller %d' % (where, sid, o, c))
        if o == 82:
            for e in struct.unpack_from('<hh', args):
                event_ok(e, 'script %d op 82' % sid)
        if o == 61:
            a, bb = struct.unpack_from('<hh', args, 18)
            event_ok(a, 'choice')
            event_ok(bb, 'choice')


def main():
    common = None
    for name in ('FMT.png', 'F1.png'):
        p = read_pack(name)
        tables = [read_text(e[1]) for e in p]
        common = tables[0]
        print('%s: %d tables, common %d strings' % (name, len(tables), len(common)))
    fmt = [read_text(e[1]) for e in read_pack('FMT.png')]
    font = read_sprite(open(os.path.join(RES, 'jy.png'), 'rb').read(), 'jy.png')
    print('jy.png:', font)
    snd = read_pack('F15.png')
    assert len(snd) == 9 and all(e[1][:4] == b'RIFF' for e in snd)
    sprites = {}
    for name, base in (('F16.png', 0), ('F18.png', 1), ('F20.png', 10), ('F21.png', 16)):
        for i, (t, b) in enumerate(read_pack(name)):
            sprites[base + i] = read_sprite(b, '%s[%d]' % (name, i))
    f22 = read_pack('F22.png')
    sprites[7] = read_sprite(f22[0][1], 'F22[0]')
    sprites[6] = read_sprite(f22[2][1], 'F22[2]')
    for slot, s in sorted(sprites.items()):
        print('  sprites[%d]: %s' % (slot, s and '%d frames, %d anims' % (s['frames'], s['anims'])))
    # hard-wired numbers
    need = {2: (14, 11), 10: (5, 6), 11: (0, 5), 14: (24, 0), 15: (0, 39), 16: (49, 0), 17: (49, 0), 20: (83, 0),
            16 + mkdata.SHOTS: (31, 0), 19: (6, 0), 16 + mkdata.TURRET: (49, 0), 16 + mkdata.MOUNT: (11, 0)}
    for slot, (anim, frames) in need.items():
        s = sprites.get(slot)
        if not s or s['anims'] <= anim or s['frames'] < frames:
            err('sprites[%d] lacks anim %d / %d frames' % (slot, anim, frames))
        elif s['empty']:
            err('sprites[%d] empty anims %s' % (slot, s['empty']))
    # streams
    f2 = read_pack('F2.png')
    g = parse_stream(f2[1][1], 'F2[1]')
    parse_stream(f2[0][1], 'F2[0]')
    # F21 entries that GameScreen.isItemAvailable loads only in some stages: shared rows must not use them
    for t, v, body in g:
        if t == 120 and (v[0] in mkdata.STAGE_ONLY or v[7] in mkdata.STAGE_ONLY):
            err('projectile row %d uses a stage-only sprite (%d/%d)' % (v[2], 16 + v[0], 16 + v[7]))
    for s in range(6):
        parse_stream(f2[2 + s][1], 'F2[%d]' % (2 + s))
    f17 = read_pack('F17.png')
    recs = parse_stream(f17[0][1], 'F17[0]')
    ids, ops = parse_scripts(f17[1][1], 'F17[1]')
    check_refs('boot', recs, ops, ids)
    f19 = read_pack('F19.png')
    recs = parse_stream(f19[0][1], 'F19[0]')
    ids, ops = parse_scripts(f19[1][1], 'F19[1]')
    check_refs('menu', recs, ops, ids)
    text_ids = set()
    for t, v, body in recs:
        if t == 110 and v[7] >= 0:
            text_ids.add(v[7])
        if t == 111:
            text_ids.add(v[4])
    check_refs('F2[1]', g, [], [], g)
    layer1 = [r for r in g if r[0] in (110, 111)]
    for stage in range(6):
        p = read_pack('F%d.png' % (3 + stage))
        maps = read_pack('F%d.png' % (9 + stage))
        for area in range(len(p) // 2):
            where = 'stage %d area %d' % (stage, area)
            recs = parse_stream(p[2 * area][1], where)
            ids, ops = parse_scripts(p[2 * area + 1][1], where)
            check_refs(where, recs, ops, ids, g, layer1)
            for t, v, body in recs:
                used = [v[3]] if t in (4, 5, 9, 17, 24) else []
                used += [v[14]] if t == 9 else [v[13]] if t == 23 else []
                for e in used:
                    if e >= 0 and stage not in mkdata.STAGE_ONLY.get(e, (stage,)):
                        err('%s: record %d uses sprites[%d], not loaded in this stage' % (where, t, 16 + e))
            for t, v, body in recs:
                if t == 60 and not (251 <= struct.unpack_from('<h', body, 2)[0] < 251 + len(fmt[1 + stage])):
                    err('%s: dialog text missing' % where)
                if t == 61 and struct.unpack_from('<h', body, 2)[0] >= len(fmt[1 + stage]):
                    err('%s: message text missing' % where)
            lay = [maps[area * 15 + k][1] for k in range(15)]
            dims = []
            for layer in (0, 1, 4):
                c, r = struct.unpack('<HH', lay[layer * 3])
                if len(lay[layer * 3 + 1]) != c * r:
                    err('%s layer %d size' % (where, layer))
                dims.append((c, r))
            if len(set(dims)) != 1 or dims[0][0] < 15 or dims[0][1] < 20:
                err('%s: layer sizes %s' % (where, dims))
            print('%s: %d records, scripts %s, map %dx%d' % (where, len(recs), ids, dims[0][0], dims[0][1]))
    for t in sorted(text_ids):
        if t < 251 and not common[t]:
            err('menu text %d empty' % t)
    print('OK' if not ERRORS else '%d errors' % len(ERRORS))
    return 1 if ERRORS else 0


if __name__ == '__main__':
    sys.exit(main())
