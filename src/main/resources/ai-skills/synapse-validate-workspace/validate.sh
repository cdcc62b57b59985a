#!/bin/sh
# Checks a Synapse project folder. Usage: validate.sh <project folder>
exec python3 - "${1:-.}" <<'PY'
import json, pathlib, re, sys
root = pathlib.Path(sys.argv[1]); problems = []
def load(path):
    try: return json.loads(path.read_text(encoding="utf-8"))
    except Exception as e: problems.append(f"{path}: not valid JSON ({e})")
config = root / "workspace.json"
if not config.is_file(): problems.append(f"{config}: missing")
elif not str((load(config) or {}).get("name", "")).strip(): problems.append(f"{config}: no name")
selectors = set()
for path in sorted((root / "selectors").glob("*.json")):
    s = load(path) or {}
    if not s.get("id") or not s.get("name") or not isinstance(s.get("options"), list):
        problems.append(f"{path}: needs id, name and options")
    elif any(not o.get("value") or not o.get("label") for o in s["options"]):
        problems.append(f"{path}: every option needs value and label")
    selectors.add(s.get("id"))
requests = {}
for path in sorted((root / "collections").rglob("*.json")):
    r = load(path)
    if r is None: continue
    if not all(r.get(k) for k in ("id", "name", "method")) or "url" not in r:
        problems.append(f"{path}: needs id, name, method and url"); continue
    if r["method"] not in ("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS"):
        problems.append(f"{path}: unknown method {r['method']}")
    if r.get("bodyType", "none") not in ("none", "raw", "table", "multipart", "graphql"):
        problems.append(f"{path}: unknown bodyType {r['bodyType']}")
    if r["id"] in requests: problems.append(f"{path}: id {r['id']} also used by {requests[r['id']][0]}")
    requests[r["id"]] = (path, r)
    for ref in re.findall(r"\{\{\s*selector\.([^.{}\s]+)", json.dumps(r)):
        if ref not in selectors: problems.append(f"{path}: no selector with id {ref}")
def deps(r): return ((r.get("settings") or {}).get("dependencies")) or []
for rid, (path, r) in requests.items():
    for d in deps(r):
        if d not in requests: problems.append(f"{path}: depends on unknown id {d}")
    seen, todo = set(), list(deps(r))
    while todo:
        d = todo.pop()
        if d == rid: problems.append(f"{path}: its dependencies loop back to it"); break
        if d in requests and d not in seen: seen.add(d); todo += deps(requests[d][1])
print("\n".join(problems) if problems else "OK")
sys.exit(1 if problems else 0)
PY
