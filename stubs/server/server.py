#!/usr/bin/env python3
"""Stand-in for the app's backend server: the JSON API and the S3 image buckets that the
R.string URLs in src/main/res/values/server.xml name. Python 3 standard library only.

Start: python3 stubs/server/server.py [--port N]   (or PORT=N; default 8765; binds 127.0.0.1)

Content (countries, cities, authors, landscapes, events, works, users, the travellers' group,
seed comments and ratings) comes from data.json next to this file. What arrives while it runs
(registered users, push tokens, comments, ratings, notifications, contact messages, problem
reports, password-reset requests) is kept in state/state.json (git ignores state/); delete that
file to start over.

Known accounts (passwords arrive as lowercase MD5 hex):
    docente@fadu.test / docente123   teacher (access_level 2), guide of the travellers' group
    alumna@fadu.test  / alumna123    plain user, traveller (member of the group)
    turista@fadu.test / turista123   plain user, not a traveller

Images: every name the data gives an article is served as a small solid-colour PNG (colour from
the name, size from the width folder) with ETag = the lowercase MD5 of the body; other names 404.
"""
import argparse
import hashlib
import json
import os
import re
import struct
import threading
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STATE_FILE = os.path.join(HERE, 'state', 'state.json')
WIDTHS = ('450', '600', '640', '750')
ARTICLE_TYPES = ('COUNTRY', 'CITY', 'AUTHOR', 'ATTRACTION', 'LANDSCAPE', 'EVENT')

with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)

lock = threading.Lock()
state = {'users': [], 'tokens': {}, 'comments': [], 'ratings': [], 'notifications': [],
         'contacts': [], 'issues': [], 'password_resets': []}
if os.path.exists(STATE_FILE):
    with open(STATE_FILE, encoding='utf-8') as f:
        state.update(json.load(f))


def save_state():
    os.makedirs(os.path.dirname(STATE_FILE), exist_ok=True)
    with open(STATE_FILE + '.tmp', 'w', encoding='utf-8') as f:
        json.dump(state, f, ensure_ascii=False, indent=1)
    os.replace(STATE_FILE + '.tmp', STATE_FILE)


def now():
    return datetime.now(timezone.utc).strftime('%Y-%m-%d %H:%M:%S')


# ---- look-ups -------------------------------------------------------------------------------

def by_id(table, id_):
    return next((x for x in DATA[table] if str(x['id']) == str(id_)), None)


def country(code):
    return next((c for c in DATA['countries'] if c['code'] == code), None)


def of_country(table, code):
    return [x for x in DATA[table] if x.get('country') == code or code in x.get('countries', [])]


def users():
    return DATA['users'] + state['users']


def find_user(user_id):
    return next((u for u in users() if str(u['id']) == str(user_id)), None)


def find_email(email):
    return next((u for u in users() if u['email'].lower() == str(email).strip().lower()), None)


def group_of(user_id):
    return next((g for g in DATA['groups'] if int(user_id) in g['members']), None)


def user_json(u):
    """The "usr" the app stores as its "user" preference: id and access_level as text."""
    return {'id': str(u['id']), 'name': u['name'], 'lastname': u['lastname'], 'email': u['email'],
            'country': u['country'], 'birth_date': u['birth_date'],
            'access_level': str(u['access_level']), 'traveller': group_of(u['id']) is not None}


def ratings_of(work_id):
    """One rating per user and work: seed ratings, replaced by those sent while running."""
    per_user = {}
    for r in DATA['ratings'] + state['ratings']:
        if r['attraction_id'] == work_id:
            per_user[r['user_id']] = r['rating']
    count = len(per_user)
    value = sum(per_user.values()) / count if count else 0.0
    return count, '%.2f' % value


def article(article_type, article_id):
    table = {'CITY': 'cities', 'AUTHOR': 'authors', 'ATTRACTION': 'works',
             'LANDSCAPE': 'landscapes', 'EVENT': 'events'}.get(article_type)
    return by_id(table, article_id) if table else None


# ---- wire shapes of the country download --------------------------------------------------

def gallery(images):
    """Gallery as JSON text: {"1": {"image": ..., "cite": ...}, ...} (the app parses it later)."""
    return json.dumps({str(i + 1): img for i, img in enumerate(images)}, ensure_ascii=False)


def common(x):
    return {'id': x['id'], 'name': x['name'], 'intro': x['intro'], 'latitude': x['latitude'],
            'longitude': x['longitude'], 'map_zoom': x['map_zoom'], 'main_image': x['main_image'],
            'main_image_cite': x['main_image_cite'], 'images': gallery(x.get('images', []))}


def city_json(c):
    out = common(c)
    out['mapZoom'] = out.pop('map_zoom')
    return out


def author_json(a):
    city = by_id('cities', a['city_id'])
    return {'id': a['id'], 'type': {'type': a['type']}, 'name': a['name'], 'surname': a['surname'],
            'city': city['name'], 'city_id': city['id'], 'country': a['country'],
            'country_name': country(a['country'])['short_name'], 'birth_date': a['birth_date'],
            'death_date': a['death_date'], 'webpage': a['webpage'], 'social_media': a['social_media'],
            'intro': a['intro'], 'latitude': a['latitude'], 'longitude': a['longitude'],
            'map_zoom': a['map_zoom'], 'main_image': a['main_image'], 'main_image_cite': a['main_image_cite']}


def event_json(e):
    out = common(e)
    out['eventName'] = out.pop('name')
    out.update({'city_name': by_id('cities', e['city_id'])['name'], 'id_city': e['city_id'],
                'country_name': country(e['country'])['short_name'], 'date': e['date'],
                'access': {'title': e['access']}, 'access_details': e['access_details'],
                'frequency': e['frequency'], 'web': e['web']})
    return out


def work_json(w):
    out = common(w)
    authors = [by_id('authors', a) for a in w['author_ids']]
    count, value = ratings_of(w['id'])
    out.update({'city': by_id('cities', w['city_id'])['name'], 'city_id': w['city_id'],
                'year_start': w['year_start'], 'year_finish': w['year_finish'],
                'topic': {'title': w['topic']},
                'author_string': ', '.join(a['name'] + ' ' + a['surname'] for a in authors),
                'opening_time': w['opening_time'], 'address': w['address'], 'web': w['web'],
                'highlighted': 1 if w['highlighted'] else 0, 'tags': w['tags'],
                'ratings_count_travellers': count, 'ratings_value_travellers': value,
                'authors': [{'id': a['id']} for a in authors]})
    return out


def group(items):
    return {'count': len(items), 'data': items}


def country_payload(c):
    data = {k: c[k] for k in ('code', 'official_name', 'short_name', 'capital', 'population', 'area',
                              'official_languages', 'currency', 'intro', 'latitude', 'longitude',
                              'main_image', 'main_image_cite', 'position')}
    data.update({'mapZoom': c['map_zoom'], 'images': gallery(c['images']), 'release_number': c['release']})
    code = c['code']
    return {'country_data': data,
            'cities': group([city_json(x) for x in of_country('cities', code)]),
            'authors': group([author_json(x) for x in of_country('authors', code)]),
            'landscapes': group([common(x) for x in of_country('landscapes', code)]),
            'events': group([event_json(x) for x in of_country('events', code)]),
            'attractions': group([work_json(x) for x in of_country('works', code)])}


# ---- images -------------------------------------------------------------------------------

def image_names():
    """(bucket, key) -> names the data gives; countries_main holds <CODE>.jpg."""
    names = {('countries_main', ''): {c['code'] + '.jpg' for c in DATA['countries']}}
    for c in DATA['countries']:
        names[('countries', c['code'])] = {i['image'] for i in c['images']}
    for bucket, table in (('cities', 'cities'), ('authors', 'authors'), ('landscapes', 'landscapes'),
                          ('events', 'events'), ('attractions', 'works')):
        for x in DATA[table]:
            names[(bucket, str(x['id']))] = {x['main_image']} | {i['image'] for i in x.get('images', [])}
    return names


IMAGES = image_names()


def png(name, width):
    """Solid-colour PNG, colour from the name, width/10 by width/15 pixels."""
    w, h = int(width) // 10, int(width) // 15
    rgb = hashlib.md5(name.encode('utf-8')).digest()[:3]
    raw = (b'\x00' + rgb * w) * h

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---- GET ----------------------------------------------------------------------------------

def get_initial_download(m, q):
    return 200, [{'code': c['code'], 'short_name': c['short_name'], 'capital': c['capital'],
                  'main_image': c['main_image'], 'cities_count': len(of_country('cities', c['code']))}
                 for c in DATA['countries']]


def get_db_version(m, q):
    return 200, [{'code': c['code'], 'release': c['release'],
                  'cities_count': len(of_country('cities', c['code']))} for c in DATA['countries']]


def get_country_lastest_version(m, q):
    c = country(m.group(1))
    return (200, {'release': c['release']}) if c else (404, {'code': 404})


def get_country(m, q):
    c = country(m.group(1))
    if not c or str(c['release']) != m.group(2):
        return 404, {'code': 404}
    return 200, country_payload(c)


def get_comments(m, q):
    kind = q.get('type', [''])[0]
    field = 'country_code' if kind == 'COUNTRY' else 'article_id'
    value = q.get(field, [''])[0]
    out = []
    for c in DATA['comments'] + state['comments']:
        if c['article_type'] == kind and str(c.get(field)) == value:
            u = find_user(c['user_id'])
            item = {'comment_id': c['comment_id'], 'text': c['text'], 'date': c['date'],
                    'article_type': c['article_type'], 'user_id': c['user_id'],
                    'user': u['name'] + ' ' + u['lastname']}
            item.update({k: c[k] for k in ('article_id', 'country_code') if k in c})
            out.append(item)
    return 200, sorted(out, key=lambda c: c['date'], reverse=True)


def get_if_traveller(m, q):
    g = group_of(m.group(1))
    return 200, {'code': 200, 'is_traveller': g is not None, 'topic': g['topic'] if g else ''}


# ---- POST ---------------------------------------------------------------------------------

def login(b):
    u = find_email(b.get('email', ''))
    if u and u['pass'] == str(b.get('pass', '')).lower():
        return 200, {'code': 200, 'usr': json.dumps(user_json(u), ensure_ascii=False)}
    return 401, {'code': 401}


def register(b):
    if not b.get('email') or not b.get('pass'):
        return 400, {'code': 400}
    if find_email(b['email']):
        return 409, {'code': 409}
    u = {'id': max(x['id'] for x in users()) + 1, 'name': b.get('name', ''),
         'lastname': b.get('lastname', ''), 'email': b['email'].strip(), 'pass': b['pass'].lower(),
         'country': b.get('country', ''), 'birth_date': b.get('birth_date', ''), 'access_level': 1}
    state['users'].append(u)
    save_state()
    return 200, {'code': 200, 'usr': json.dumps(user_json(u), ensure_ascii=False)}


def forgot_password(b):
    if not find_email(b.get('email', '')):
        return 403, {'code': 403}
    state['password_resets'].append({'email': b['email'], 'date': now()})
    save_state()
    return 200, {'code': 200}


def topics(user_id):
    g = group_of(user_id)
    return [DATA['topics']['all'], DATA['topics']['android']] + ([g['topic']] if g else [])


def register_token(b):
    token, u = b.get('firebase_token'), find_user(b.get('user_id'))
    if not token or not u:
        return 404, {'code': '404'}
    state['tokens'][token] = {'user_id': u['id'], 'device': b.get('device', '')}
    save_state()
    g = group_of(u['id'])
    return 200, {'code': '200', 'topic': g['topic'] if g else ''}


def get_token_topics(b):
    t = state['tokens'].get(b.get('token', ''))
    if not t:
        return 404, {'code': '404', 'data': []}
    return 200, {'code': '200', 'data': topics(t['user_id'])}


def get_user_notifications(b):
    u = find_user(b.get('user_id'))
    if not u:
        return 404, {'code': 404, 'data': []}
    last = int(b.get('last_notification_id', -1))
    return 200, {'code': 200, 'data': [
        {'id': n['id'], 'created_at': n['created_at'],
         'data': json.dumps({'notification_title': n['title'], 'message': n['message'],
                             'itinerary': json.dumps(n['itinerary'], ensure_ascii=False)}, ensure_ascii=False)}
        for n in state['notifications'] if n['user_id'] == u['id'] and n['id'] > last]}


def save_comment(p, u):
    kind = p.get('article_type')
    if kind == 'COUNTRY':
        target = {'country_code': p.get('country_code')}
        ok = country(p.get('country_code')) is not None
    else:
        found = article(kind, p.get('article_id'))
        target = {'article_id': found['id'] if found else None}
        ok = found is not None
    if not ok or not p.get('text'):
        return {'code': 404}
    ids = [c['comment_id'] for c in DATA['comments'] + state['comments']]
    comment = {'comment_id': max(ids, default=0) + 1, 'article_type': kind, 'user_id': u['id'],
               'date': p.get('date') or now(), 'text': p['text']}
    comment.update(target)
    state['comments'].append(comment)
    return {'code': 200}


def save_rating(p, u):
    work, rating = by_id('works', p.get('attraction_id')), p.get('rating')
    if work is None or not isinstance(rating, int) or not 1 <= rating <= 5:
        return {'code': 404}
    work_id = work['id']
    state['ratings'] = [r for r in state['ratings'] if (r['user_id'], r['attraction_id']) != (u['id'], work_id)]
    state['ratings'].append({'user_id': u['id'], 'attraction_id': work_id, 'rating': rating,
                             'date': p.get('date') or now()})
    count, value = ratings_of(work_id)
    return {'code': 200, 'attraction_id': work_id, 'ratings_count': count, 'ratings_value': value}


def save_pending(b):
    out = []
    for p in b.get('pending', []):
        u = find_user(p.get('created_by'))
        save = {'comment': save_comment, 'rating': save_rating}.get(p.get('type'))
        res = save(p, u) if u and save else {'code': 403 if not u else 400}
        res.update({'pending_type': p.get('type', ''), 'pending_id': p.get('pending_id', 0)})
        out.append(res)
    save_state()
    return 200, out


def get_ratings(b):
    out = []
    for code in b.get('countries', []):
        if country(code):
            rows = []
            for w in of_country('works', code):
                count, value = ratings_of(w['id'])
                rows.append({'id': w['id'], 'ratings_count_travellers': count, 'ratings_value_travellers': value})
            out.append({'code': code, 'ratings': rows})
    return 200, out


def contact(b):
    if not b.get('content'):
        return 400, {'code': 400}
    state['contacts'].append({'user': b.get('user', ''), 'subject': b.get('subject', ''),
                              'content': b['content'], 'date': now()})
    save_state()
    return 200, {'code': 200}


def issue(b):
    if not b.get('description'):
        return 400, {'code': 400}
    state['issues'].append({'type': b.get('type', ''), 'user': b.get('user', ''),
                            'description': b['description'], 'date': now()})
    save_state()
    return 200, {'code': 200}


def share_itinerary(b):
    sender = find_user(b.get('user_id'))
    content = b.get('itinerary_content')
    if isinstance(content, str):
        content = json.loads(content)
    if not sender or not isinstance(content, dict):
        return 403, {'code': 403}
    unknown = []
    if b.get('recipient') == 'travellers':
        g = group_of(sender['id'])
        recipients = [find_user(i) for i in g['members'] if i != sender['id']] if g else []
    else:
        recipients = []
        for email in filter(None, (e.strip() for e in str(b.get('recipient', '')).split(','))):
            u = find_email(email)
            if u:
                recipients.append(u)
            else:
                unknown.append(email)
    # The app reads "items" with getString and parses it again, so it travels as JSON text.
    items = content.get('items', [])
    itinerary = {'name': content.get('name', b.get('itinerary_name', '')),
                 'items': items if isinstance(items, str) else json.dumps(items, ensure_ascii=False)}
    name = sender['name'] + ' ' + sender['lastname']
    for u in recipients:
        state['notifications'].append({
            'id': max((n['id'] for n in state['notifications']), default=0) + 1, 'user_id': u['id'],
            'created_at': now(), 'title': 'Itinerario compartido: ' + itinerary['name'],
            'message': b.get('message') or name + ' te compartió el itinerario ' + itinerary['name'],
            'itinerary': itinerary})
    save_state()
    if not recipients:
        return 404, {'code': 404, 'unknown': unknown}
    return 200, {'code': 200, 'recipients': len(recipients), 'unknown': unknown}


GET_ROUTES = [(re.compile(p + '$'), f) for p, f in (
    (r'/get_initial_download', get_initial_download),
    (r'/get_db_version', get_db_version),
    (r'/get_country_lastest_version/(\w+)', get_country_lastest_version),
    (r'/get_country/(\w+)/(\d+)', get_country),
    (r'/get_comments', get_comments),
    (r'/get_if_traveller/(\d+)', get_if_traveller))]

POST_ROUTES = {'/login': login, '/register': register, '/forgot_password': forgot_password,
               '/register_token': register_token, '/get_token_topics': get_token_topics,
               '/get_user_notifications': get_user_notifications, '/save_pending': save_pending,
               '/get_ratings': get_ratings, '/contact': contact, '/issue': issue,
               '/share_itinerary': share_itinerary}

IMAGE_PATH = re.compile(r'/images/(countries_main)/()([^/]+)$|/images/(\w+)/(\w+)/(\d+)/([^/]+)$')


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type='application/json; charset=utf-8', etag=None):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        if etag:
            self.send_header('ETag', '"%s"' % etag)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode('utf-8'))

    def do_GET(self):
        url = urlsplit(self.path)
        m = IMAGE_PATH.match(url.path)
        if m:
            bucket, key, name = m.group(1, 2, 3) if m.group(1) else m.group(4, 5, 7)
            width = m.group(6) or '600'
            if name in IMAGES.get((bucket, key), ()) and width in WIDTHS:
                body = png(name, width)
                return self.send(200, body, 'image/png', hashlib.md5(body).hexdigest())
            return self.send_json(404, {'code': 404})
        for pattern, handler in GET_ROUTES:
            m = pattern.match(url.path)
            if m:
                with lock:
                    return self.send_json(*handler(m, parse_qs(url.query)))
        self.send_json(404, {'code': 404})

    def do_POST(self):
        handler = POST_ROUTES.get(urlsplit(self.path).path)
        length = int(self.headers.get('Content-Length', 0))
        try:
            body = json.loads(self.rfile.read(length) or b'{}')
        except ValueError:
            return self.send_json(400, {'code': 400})
        if not handler or not isinstance(body, dict):
            return self.send_json(404, {'code': 404})
        with lock:
            self.send_json(*handler(body))


if __name__ == '__main__':
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=int(os.environ.get('PORT', 8765)))
    port = parser.parse_args().port
    print('Servidor de prueba en http://127.0.0.1:%d/' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
