#!/usr/bin/env python3
"""Stand-in for a self-hosted LibreTranslate server, which can't be installed here.

It answers POST /translate with JSON {"q", "source", "target"} by {"translatedText"}, word by word
from the small table below for the languages that the app offers, keeping unknown words.
Start: python3 stubs/translate_server.py [port]   (port 5000 by default)
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

WORDS = {
    "es": {"hello": "hola", "world": "mundo", "good": "bueno", "morning": "mañana", "the": "el",
           "cat": "gato", "dog": "perro", "house": "casa", "thank": "gracias", "you": "tú"},
    "fr": {"hello": "bonjour", "world": "monde", "good": "bon", "morning": "matin", "the": "le",
           "cat": "chat", "dog": "chien", "house": "maison", "thank": "merci", "you": "vous"},
    "de": {"hello": "hallo", "world": "Welt", "good": "gut", "morning": "Morgen", "the": "der",
           "cat": "Katze", "dog": "Hund", "house": "Haus", "thank": "danke", "you": "du"},
}


def translate(text, target):
    table = WORDS.get(target, {})

    def word(match):
        found = table.get(match.group(0).lower(), match.group(0))
        return found[:1].upper() + found[1:] if match.group(0)[:1].isupper() else found

    return re.sub(r"[A-Za-z]+", word, text)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/translate":
            self.send_error(404)
            return
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            body = {"translatedText": translate(request["q"], request["target"])}
            status = 200
        except (ValueError, KeyError, TypeError):
            body, status = {"error": "expected JSON with q, source and target"}, 400
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 5000
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
