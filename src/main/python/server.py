"""Serves oblaZo's page on 127.0.0.1; lists, opens and saves files for it through an Editor."""
import io
import json
import os
import pkgutil
import threading

try:
    from http.server import BaseHTTPRequestHandler, HTTPServer
    from urllib.parse import parse_qs, urlparse
except ImportError:  # Python 2
    from BaseHTTPServer import BaseHTTPRequestHandler, HTTPServer
    from urlparse import parse_qs, urlparse

from android.os import Environment
from com.oblaZo.oblaZo import Editor

server = None
editor = None


def folder():
    """Shared storage when it can be listed, else the app's own folder."""
    shared = str(Environment.getExternalStorageDirectory())
    try:
        os.listdir(shared)
        return shared
    except OSError:
        return os.environ['HOME']


def listing():
    where = folder()
    return [f for f in sorted(os.listdir(where)) if os.path.isfile(os.path.join(where, f))]


def open_file(name):
    global editor
    path = os.path.join(folder(), name)
    with io.open(path, encoding='utf-8', newline='') as f:
        text = f.read()
    if editor:
        editor.close()
    editor = Editor()
    editor.setText(text)
    editor.setReadOnly(not os.access(path, os.W_OK))
    return {'name': name, 'text': editor.getText(), 'readOnly': editor.isReadOnly()}


def save(name, text):
    if editor is None or editor.isReadOnly():
        raise IOError('%s is read-only' % name)
    editor.setText(text)
    with io.open(os.path.join(folder(), name), 'w', encoding='utf-8', newline='') as f:
        f.write(editor.getText())
    return {'saved': name}


class Page(BaseHTTPRequestHandler):
    jobs = {'/list': listing, '/open': open_file, '/save': save}

    def do_GET(self):
        url = urlparse(self.path)
        if url.path not in self.jobs:
            return self.send(200, pkgutil.get_data('server', 'page.html'), 'text/html')
        args = parse_qs(url.query).get('name', [])
        if self.command == 'POST':
            args.append(self.rfile.read(int(self.headers['Content-Length'])).decode('utf-8'))
        try:
            code, body = 200, self.jobs[url.path](*args)
        except (EnvironmentError, ValueError) as e:
            code, body = 400, {'error': str(e)}
        self.send(code, json.dumps(body).encode('utf-8'), 'application/json')

    do_POST = do_GET

    def send(self, code, data, kind):
        self.send_response(code)
        self.send_header('Content-Type', kind + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def start():
    """Serves the page at a free port from a background thread; returns its address."""
    global server
    server = HTTPServer(('127.0.0.1', 0), Page)
    thread = threading.Thread(target=server.serve_forever)
    thread.daemon = True
    thread.start()
    return 'http://127.0.0.1:%d/' % server.server_address[1]


def stop():
    global server
    if server:
        server.shutdown()
        server.server_close()
        server = None
