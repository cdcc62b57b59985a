#!/usr/bin/env python3
"""Stand-in for the update downloads site (updates.example), for trying the update check locally.

Usage:  python3 stubs/update_server.py DIR [PORT]     (PORT defaults to 8765; binds 127.0.0.1 only)
Then start Synapse with SYNAPSE_UPDATES_URL=http://127.0.0.1:PORT (or -Dsynapse.updates.url=...).

It serves the files in DIR as they are, nothing else. DIR holds the manifest `latest.json` and the
installer files it names. The manifest (engine/UpdateManifest.kt):

    {
      "version": "1.0.1",
      "installers": {
        "linux":   {"file": "synapse_1.0.1_amd64.deb", "sha256": "<64 hex digits>"},
        "macos":   {"file": "Synapse-1.0.1.dmg",       "sha256": "<64 hex digits>"},
        "windows": {"file": "Synapse-1.0.1.msi",       "sha256": "<64 hex digits>"}
      }
    }

"version" is MAJOR.MINOR.PATCH; "file" is a bare file name in DIR; "sha256" is `sha256sum FILE`.
"""
import functools
import http.server
import sys

if len(sys.argv) not in (2, 3):
    sys.exit(__doc__)
port = int(sys.argv[2]) if len(sys.argv) == 3 else 8765
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=sys.argv[1])
with http.server.ThreadingHTTPServer(("127.0.0.1", port), handler) as server:
    print(f"Serving {sys.argv[1]} at http://127.0.0.1:{port}/ (Ctrl+C stops)")
    server.serve_forever()
