"""Stand-in for the Parkiti back end, for local runs of the app (not the real server).

Usage: python3 stubs/server.py <port> [seed.json]
Serves /api/index.php?resource=<name> on 127.0.0.1:<port> (GET and POST, JSON). State lives in
memory, starts from the seed (default: seed.json beside this script) and is lost on exit.
Mail is not sent: verification and reset codes are printed on stdout as "[mail] ..." lines.
Standard library only.
"""
import json
import math
import re
import secrets
import sys
import threading
import traceback
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

FMT = "%Y-%m-%d %H:%M:%S"
try:
    from zoneinfo import ZoneInfo
    LOCAL_TZ = ZoneInfo("Africa/Casablanca")
except Exception:  # no tz database: Morocco's usual offset
    LOCAL_TZ = timezone(timedelta(hours=1))

LOCK = threading.Lock()
ACCOUNTS, PARKINGS, RESERVATIONS = {}, {}, {}
TOKENS = {}                       # bearer token -> account id
VERIFY_CODES, RESET_CODES = {}, {}  # account id -> 6-digit code
MANUAL = []                       # manual revenue entries
MANUAL_KEYS = set()
RESERVATION_DEFAULTS = {"status": "confirmed", "payment_method": "cash", "payment_status": "pending",
                        "arrival_confirmed_at": None, "departure_confirmed_at": None,
                        "parking_duration_seconds": None, "overtime_hours": 0, "overtime_amount_minor": 0}
ROLE_NAMES = {"driver": "driver", "customer": "driver", "client": "driver", "conducteur": "driver",
              "guardian": "guardian", "guard": "guardian", "gardien": "guardian"}


class ApiError(Exception):
    def __init__(self, status, code, **extra):
        super().__init__(code)
        self.status, self.body = status, {"error": code, **extra}


def fail(status, code, **extra):
    raise ApiError(status, code, **extra)


def bad_request():
    fail(400, "INVALID_REQUEST")


# ---- helpers -------------------------------------------------------------------------------

def now():
    return datetime.now(timezone.utc).replace(microsecond=0)


def stamp(dt=None):
    return (dt or now()).strftime(FMT)


def parse_stamp(value):
    try:
        return datetime.strptime(value.strip(), FMT).replace(tzinfo=timezone.utc)
    except (AttributeError, ValueError):
        return None


def new_id(table):
    return max(table, default=0) + 1


def as_int(value):
    """Whole numbers only: 7, 7.0 and "7" pass; 7.5, true and "x" give None."""
    if isinstance(value, bool):
        return None
    if isinstance(value, int):
        return value
    if isinstance(value, float) and value.is_integer():
        return int(value)
    if isinstance(value, str) and re.fullmatch(r"\s*-?\d+\s*", value):
        return int(value)
    return None


def as_num(value):
    """A finite number, from a JSON number or numeric text; None otherwise."""
    try:
        value = float(value) if isinstance(value, str) else value
    except ValueError:
        return None
    ok = isinstance(value, (int, float)) and not isinstance(value, bool) and math.isfinite(value)
    return value if ok else None


def as_bool(value):
    return value.strip().lower() in ("true", "1", "yes") if isinstance(value, str) else bool(value)


def text(body, key):
    value = body.get(key)
    return value.strip() if isinstance(value, str) else None


def phone_key(raw):
    """Digits, with the international form 212XXXXXXXXX folded onto 0XXXXXXXXX."""
    digits = re.sub(r"\D", "", raw or "")
    return "0" + digits[3:] if len(digits) == 12 and digits.startswith("212") else digits


def find_account(email=None, phone=None):
    for acc in ACCOUNTS.values():
        if email and acc["email"] == email.strip().lower():
            return acc
        if phone and phone_key(phone) and acc["phone"] == phone_key(phone):
            return acc
    return None


def send_code(codes, kind, acc):
    """New 6-digit code for the account; the stdout line stands in for the e-mail."""
    codes[acc["id"]] = f"{secrets.randbelow(10 ** 6):06d}"
    print(f"[mail] {kind} code for {acc['email']}: {codes[acc['id']]}", flush=True)


def user_json(acc):
    return {k: acc[k] for k in ("id", "name", "email", "phone", "role")}


def login_response(acc):
    token = secrets.token_urlsafe(32)
    TOKENS[token] = acc["id"]
    return {"success": True, "token": token, "user": user_json(acc)}


def is_open(hours):
    # Hours are Casablanca wall-clock times; blank or free text ("24h/24") counts as always open.
    m = re.search(r"(\d{1,2})\s*[:hH]\s*(\d{2})\s*[-–]\s*(\d{1,2})\s*[:hH]\s*(\d{2})", hours or "")
    if not m:
        return True
    start, end = int(m[1]) * 60 + int(m[2]), int(m[3]) * 60 + int(m[4])
    local = now().astimezone(LOCAL_TZ)
    t = local.hour * 60 + local.minute
    if start < end:
        return start <= t < end
    return start == end or t >= start or t < end  # equal bounds: all day; else past midnight


def parking_json(p):
    return {"id": p["id"], "name": p["name"], "zone": p["zone"], "total": p["total"],
            "available": p["available"], "price": float(p["price"]), "hours": p["hours"],
            "latitude": p["latitude"], "longitude": p["longitude"], "photos": list(p["photos"]),
            "main_photo_index": p["main_photo_index"], "guardian": ACCOUNTS[p["guardian_id"]]["name"],
            "is_open": is_open(p["hours"]), "updated_at": p["updated_at"],
            "approval_status": p["approval_status"]}


def ticket(r):
    return f"PK-{r['id']:06d}"


def qr(r):  # what the driver's QR code encodes
    return f"PARKITI-RES-{r['id']}"


def reservation_json(r):
    p = PARKINGS[r["parking_id"]]
    out = {"id": r["id"], "ticket_number": ticket(r), "parking_id": p["id"], "parking_name": p["name"],
           "parking": {"id": p["id"], "name": p["name"]}, "driver_name": ACCOUNTS[r["driver_id"]]["name"],
           "scheduled_at": r["scheduled_at"], "duration_hours": float(r["duration_hours"]),
           "amount": r["amount_minor"] / 100, "qr_code": qr(r)}
    keys = ("amount_minor", "payment_method", "payment_status", "status", "created_at", "arrival_confirmed_at",
            "departure_confirmed_at", "parking_duration_seconds", "overtime_hours", "overtime_amount_minor")
    return {**out, **{k: r[k] for k in keys}}


def owned_parking(pid, user):
    p = PARKINGS.get(pid) or fail(404, "PARKING_NOT_FOUND")
    if p["guardian_id"] != user["id"]:
        fail(403, "PARKING_NOT_OWNED")
    return p


def find_reservation(body, keys):
    values = [body.get(k) for k in keys if body.get(k) not in (None, "")]
    if not values:
        bad_request()
    for value in values:
        wanted = str(as_int(value) if as_int(value) is not None else value).strip().upper()
        for r in RESERVATIONS.values():
            if wanted in (str(r["id"]), ticket(r), qr(r)):
                return r
    fail(404, "RESERVATION_NOT_FOUND")


def check_scan_ownership(body, r, user):
    # The scanning guardian must own the reservation's parking, and a parking_id sent along
    # must be that very parking (a ticket shown at the wrong parking is refused).
    sent = body.get("parking_id")
    if (sent is not None and as_int(sent) != r["parking_id"]) or PARKINGS[r["parking_id"]]["guardian_id"] != user["id"]:
        fail(403, "PARKING_NOT_OWNED")


def day_stats(pid, day):
    entries = exits = minor = 0
    for r in RESERVATIONS.values():
        if r["parking_id"] != pid:
            continue
        wallet = r["payment_method"] == "wallet"
        if (r["arrival_confirmed_at"] or "")[:10] == day:
            entries += 1
            minor += r["amount_minor"] if wallet else 0
        if (r["departure_confirmed_at"] or "")[:10] == day:
            exits += 1
            minor += r["overtime_amount_minor"] if wallet else 0
    minor += sum(m["amount_minor"] for m in MANUAL if m["parking_id"] == pid and m["recorded_at"][:10] == day)
    return {"period_date": day, "entries": entries, "exits": exits, "revenue": minor / 100}


def parking_fields(body, total_code):
    """Validated parking fields present (non-null) in the body."""
    f = {}
    for key in ("name", "zone", "hours"):
        if body.get(key) is not None:
            if not isinstance(body[key], str):
                fail(422, "INVALID_PARKING")
            f[key] = body[key].strip()
    if "name" in f and not f["name"]:
        fail(422, "INVALID_PARKING")
    if body.get("total") is not None:
        f["total"] = as_int(body["total"])
        if f["total"] is None or f["total"] <= 0:
            fail(422, total_code)
    if body.get("price") is not None:
        price = as_num(body["price"])
        if price is None or price < 0:
            fail(422, "INVALID_PARKING")
        f["price"] = float(price)
    for key, limit in (("latitude", 90), ("longitude", 180)):
        if body.get(key) is not None:
            value = as_num(body[key])
            if value is None or abs(value) > limit:
                fail(422, "INVALID_PARKING")
            f[key] = float(value)
    if body.get("photos") is not None:
        photos = body["photos"]
        if not isinstance(photos, list) or not all(isinstance(s, str) for s in photos):
            fail(422, "INVALID_PARKING")
        index = as_int(body.get("main_photo_index"))
        if body.get("main_photo") in photos:
            index = photos.index(body["main_photo"])
        f["photos"] = photos
        f["main_photo_index"] = index if index is not None and 0 <= index < len(photos) else 0
    return f


def distance_m(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 2 * 6371000 * math.asin(math.sqrt(a))


# ---- accounts ------------------------------------------------------------------------------

def sign_in(body, role):
    password = body.get("password")
    email, phone = text(body, "email"), text(body, "phone")
    if not isinstance(password, str) or not (email or phone):
        bad_request()
    acc = find_account(email=email, phone=phone)
    if acc is None and email and "@" not in email:  # a phone number typed in the e-mail field
        acc = find_account(phone=email)
    if acc is None or not secrets.compare_digest(acc["password"].encode(), password.encode()):
        fail(401, "INVALID_CREDENTIALS", message="Identifiants invalides")
    if not acc["verified"]:
        fail(403, "EMAIL_NOT_VERIFIED")
    if acc["role"] != role:
        fail(403, "ROLE_MISMATCH")
    return 200, login_response(acc)


def h_register(body, query, user):
    fields = {k: text(body, k) for k in ("name", "email", "phone", "password", "role")}
    if any(v is None for v in fields.values()):
        bad_request()
    role = ROLE_NAMES.get(fields["role"].lower())
    if not fields["name"] or "@" not in fields["email"] or role is None:
        fail(422, "INVALID_REGISTRATION")
    digits = re.sub(r"\D", "", fields["phone"])
    if not re.fullmatch(r"0[567]\d{8}|212\d{9}", digits):
        fail(422, "INVALID_PHONE")
    if len(body["password"]) < 6:
        fail(422, "Le mot de passe doit contenir au moins 6 caractères.")
    if find_account(email=fields["email"]) or find_account(phone=digits):
        fail(409, "ACCOUNT_IDENTITY_EXISTS")
    acc = {"id": new_id(ACCOUNTS), "name": fields["name"], "email": fields["email"].lower(),
           "phone": phone_key(digits), "password": body["password"], "role": role,
           "verified": False, "wallet_minor": 0}
    ACCOUNTS[acc["id"]] = acc
    send_code(VERIFY_CODES, "verification", acc)
    return 201, {"success": True, "message": "EMAIL_VERIFICATION_REQUIRED", "user": user_json(acc)}


def h_send_email_verification(body, query, user):
    email = text(body, "email")
    if not email:
        bad_request()
    acc = find_account(email=email) or fail(404, "ACCOUNT_NOT_FOUND")
    send_code(VERIFY_CODES, "verification", acc)
    return 200, {"success": True}


def h_verify_email(body, query, user):
    email, code = text(body, "email"), text(body, "code")
    if not email or code is None:
        bad_request()
    acc = find_account(email=email)
    if acc is None or not code or VERIFY_CODES.get(acc["id"]) != code:
        fail(422, "INVALID_CODE")
    del VERIFY_CODES[acc["id"]]
    acc["verified"] = True
    return 200, login_response(acc)


def h_forgot_password(body, query, user):
    email = text(body, "email")
    if not email:
        fail(400, "INVALID_REQUEST", success=False)
    acc = find_account(email=email) or fail(404, "ACCOUNT_NOT_FOUND", success=False)
    send_code(RESET_CODES, "password reset", acc)
    return 200, {"success": True}


def h_reset_password(body, query, user):
    email, code = text(body, "email"), text(body, "code")
    password, confirmation = body.get("password"), body.get("password_confirmation")
    if not email or code is None or not isinstance(password, str) or not isinstance(confirmation, str):
        fail(400, "INVALID_REQUEST", success=False)
    if password != confirmation:
        fail(422, "PASSWORD_MISMATCH", success=False)
    if len(password) < 6:
        fail(422, "PASSWORD_TOO_SHORT", success=False)
    acc = find_account(email=email)
    if acc is None or not code or RESET_CODES.get(acc["id"]) != code:
        fail(422, "INVALID_CODE", success=False)
    del RESET_CODES[acc["id"]]
    acc["password"] = password
    for token in [t for t, aid in TOKENS.items() if aid == acc["id"]]:
        del TOKENS[token]
    return 200, {"success": True}


# ---- parkings ------------------------------------------------------------------------------

def h_parkings(body, query, user):
    return 200, {"success": True, "data": [parking_json(p) for p in sorted(PARKINGS.values(), key=lambda p: p["id"])]}


def h_recommendations(body, query, user):
    coords = []
    for key in ("latitude", "longitude"):
        raw = query.get(key, "").strip()
        value = as_num(raw) if raw else None
        if raw and value is None:
            bad_request()
        coords.append(value)
    lat, lon = coords
    located = lat is not None and lon is not None
    items = []
    for p in PARKINGS.values():
        if p["available"] <= 0 or not is_open(p["hours"]):
            continue
        free = p["available"] / p["total"]
        cheap = 1 / (1 + p["price"] / 10)  # 0 DH -> 1.0, 10 DH/h -> 0.5
        dist = None
        if located and p["latitude"] is not None and p["longitude"] is not None:
            dist = distance_m(lat, lon, p["latitude"], p["longitude"])
        if located:  # a parking without coordinates gets no proximity credit
            score = 0.45 * free + 0.2 * cheap + 0.35 * (1 / (1 + dist / 1000) if dist is not None else 0)
        else:
            score = 0.7 * free + 0.3 * cheap
        items.append({"parking_id": p["id"], "score": round(score, 4),
                      "distance_m": round(dist, 1) if dist is not None else None})
    items.sort(key=lambda i: (-i["score"], i["parking_id"]))
    return 200, {"success": True, "data": items, "generatedAt": stamp()}


def h_parking_create(body, query, user):
    f = parking_fields(body, "INVALID_PARKING")
    if "name" not in f or "total" not in f:
        fail(422, "INVALID_PARKING")
    p = {"id": new_id(PARKINGS), "zone": "", "price": 0.0, "hours": "", "latitude": None,
         "longitude": None, "photos": [], "main_photo_index": 0, **f, "guardian_id": user["id"],
         "available": f["total"], "approval_status": "PENDING", "updated_at": stamp()}
    PARKINGS[p["id"]] = p
    return 201, {"success": True, "id": p["id"], "data": parking_json(p)}


def h_parking_update(body, query, user):
    pid = as_int(body.get("id"))
    if pid is None:
        bad_request()
    p = owned_parking(pid, user)
    f = parking_fields(body, "INVALID_CAPACITY")
    active = sum(1 for r in RESERVATIONS.values() if r["parking_id"] == pid and r["status"] == "active")
    if "total" in f and f["total"] < active:
        fail(409, "PARKING_HAS_BOOKINGS")
    needs_review = any(k in f and f[k] != p[k] for k in ("name", "zone", "price", "photos"))
    p.update(f)
    p["available"] = min(p["available"], p["total"])
    p["updated_at"] = stamp()
    if needs_review:
        p["approval_status"] = "PENDING"
    return 200, {"success": True, "approval_status": p["approval_status"], "data": parking_json(p)}


def set_status(body, user):
    p = PARKINGS.get(as_int(body.get("id"))) or fail(404, "PARKING_NOT_FOUND")
    if user is not None and p["guardian_id"] != user["id"]:
        fail(403, "PARKING_NOT_OWNED")
    available = as_int(body.get("available"))
    if available is None and as_int(body.get("occupied")) is not None:
        available = p["total"] - as_int(body["occupied"])
    if available is None:
        bad_request()
    p["available"] = max(0, min(p["total"], available))
    p["updated_at"] = stamp(parse_stamp(body.get("updated_at")))
    return 200, {"success": True, "data": parking_json(p)}


# ---- wallet, reservations ------------------------------------------------------------------

def h_wallet(body, query, user):
    minor = user["wallet_minor"]
    return 200, {"success": True, "balance_minor": minor, "balance_dh": f"{minor / 100:.2f}", "currency": "MAD"}


def h_book(body, query, user):
    pid = as_int(body.get("parking_id"))
    if pid is None:
        bad_request()
    p = PARKINGS.get(pid) or fail(404, "PARKING_NOT_FOUND")
    hours = as_num(body.get("duration_hours"))
    if hours is None or not 0 < hours <= 24:
        fail(422, "INVALID_DURATION")
    method = (text(body, "payment_method") or "cash").lower()
    if method not in ("cash", "wallet"):
        bad_request()
    if not is_open(p["hours"]):
        fail(409, "PARKING_CLOSED_AT_TIME")
    if p["available"] <= 0:
        fail(409, "PARKING_FULL")
    amount_minor = round(p["price"] * hours * 100)
    if method == "wallet":
        if user["wallet_minor"] < amount_minor:
            fail(402, "INSUFFICIENT_WALLET_BALANCE")
        user["wallet_minor"] -= amount_minor
    r = {**RESERVATION_DEFAULTS, "id": new_id(RESERVATIONS), "parking_id": pid, "driver_id": user["id"],
         "scheduled_at": stamp(), "created_at": stamp(), "duration_hours": float(hours),
         "amount_minor": amount_minor, "payment_method": method,
         "payment_status": "paid" if method == "wallet" else "pending"}
    RESERVATIONS[r["id"]] = r
    p["available"] -= 1
    p["updated_at"] = stamp()
    return 201, {"success": True, "reservation": reservation_json(r)}


def h_my_reservations(body, query, user):
    mine = [r for r in RESERVATIONS.values() if r["driver_id"] == user["id"]]
    return 200, {"success": True, "data": [reservation_json(r) for r in sorted(mine, key=lambda r: r["id"])]}


def h_guardian_reservations(body, query, user):
    theirs = [r for r in RESERVATIONS.values() if PARKINGS[r["parking_id"]]["guardian_id"] == user["id"]]
    return 200, {"success": True, "data": [reservation_json(r) for r in sorted(theirs, key=lambda r: r["id"])]}


# ---- guardian operations -------------------------------------------------------------------

def h_guardian_stats(body, query, user):
    pid = as_int(query.get("parking_id"))
    day = (query.get("date") or "").strip() or stamp()[:10]
    if pid is None or not re.fullmatch(r"\d{4}-\d{2}-\d{2}", day):
        bad_request()
    try:
        datetime.strptime(day, "%Y-%m-%d")
    except ValueError:
        bad_request()
    owned_parking(pid, user)
    return 200, {"success": True, "data": day_stats(pid, day)}


def h_confirm_arrival(body, query, user):
    r = find_reservation(body, ("reservation_id", "qr_code"))
    check_scan_ownership(body, r, user)
    if r["status"] in ("cancelled", "expired"):
        fail(409, "RESERVATION_EXPIRED")
    if r["status"] in ("active", "closed"):
        return 200, {"success": True, "already_confirmed": True, "reservation": reservation_json(r)}
    r["status"], r["arrival_confirmed_at"] = "active", stamp()
    if as_bool(body.get("payment_collected")) and r["payment_method"] == "cash":
        r["payment_status"] = "paid"
    return 200, {"success": True, "already_confirmed": False, "reservation": reservation_json(r)}


def h_confirm_departure(body, query, user):
    r = find_reservation(body, ("reservation_id", "reservationId", "ticket", "qr_code", "qrCode", "qr_content"))
    check_scan_ownership(body, r, user)
    p = PARKINGS[r["parking_id"]]
    if r["status"] == "closed":
        return 200, {"success": True, "already_confirmed": True, "reservation": reservation_json(r),
                     "daily_stats": day_stats(p["id"], stamp()[:10])}
    if r["status"] != "active":
        fail(409, "RESERVATION_NOT_ACTIVE")
    left = now()
    seconds = max(0, int((left - parse_stamp(r["arrival_confirmed_at"])).total_seconds()))
    over = seconds - r["duration_hours"] * 3600
    overtime_hours = math.ceil(over / 3600) if over > 0 else 0
    overtime_minor = round(overtime_hours * p["price"] * 100)
    if r["payment_method"] == "wallet":
        driver = ACCOUNTS[r["driver_id"]]
        if driver["wallet_minor"] < overtime_minor:
            fail(402, "INSUFFICIENT_WALLET_BALANCE_FOR_OVERTIME")
        driver["wallet_minor"] -= overtime_minor
    r.update(status="closed", departure_confirmed_at=stamp(left), parking_duration_seconds=seconds,
             overtime_hours=overtime_hours, overtime_amount_minor=overtime_minor)
    p["available"] = min(p["total"], p["available"] + 1)
    p["updated_at"] = stamp(left)
    return 200, {"success": True, "already_confirmed": False, "reservation": reservation_json(r),
                 "daily_stats": day_stats(p["id"], stamp(left)[:10])}


def h_manual_revenue(body, query, user):
    pid = as_int(body.get("parking_id"))
    if pid is None:
        bad_request()
    owned_parking(pid, user)
    amount = as_num(body.get("amount")) if not isinstance(body.get("amount"), str) else None
    if amount is None or amount <= 0:
        fail(422, "INVALID_AMOUNT")
    key = text(body, "transaction_key")
    if not key:
        bad_request()
    if key in MANUAL_KEYS:
        return 200, {"success": True, "duplicate": True}
    MANUAL_KEYS.add(key)
    MANUAL.append({"parking_id": pid, "amount_minor": round(amount * 100), "transaction_key": key,
                   "recorded_at": stamp()})
    return 201, {"success": True}


# resource -> method -> (handler, role required or None for public)
ROUTES = {
    "auth": {"POST": (lambda body, query, user: sign_in(body, "guardian"), None)},
    "customer-login": {"POST": (lambda body, query, user: sign_in(body, "driver"), None)},
    "register": {"POST": (h_register, None)},
    "send-email-verification": {"POST": (h_send_email_verification, None)},
    "verify-email": {"POST": (h_verify_email, None)},
    "forgot-password": {"POST": (h_forgot_password, None)},
    "reset-password": {"POST": (h_reset_password, None)},
    "parkings": {"GET": (h_parkings, None)},
    "parking-recommendations": {"GET": (h_recommendations, None)},
    "parking": {"POST": (h_parking_create, "guardian")},
    "parking-update": {"POST": (h_parking_update, "guardian")},
    "parking-status": {"POST": (lambda body, query, user: set_status(body, user), "guardian")},
    "parking-status-public": {"POST": (lambda body, query, user: set_status(body, None), None)},
    "wallet": {"GET": (h_wallet, "driver")},
    "reservations": {"GET": (h_guardian_reservations, "guardian"), "POST": (h_book, "driver")},
    "my-reservations": {"GET": (h_my_reservations, "driver")},
    "guardian-stats": {"GET": (h_guardian_stats, "guardian")},
    "confirm-arrival": {"POST": (h_confirm_arrival, "guardian")},
    "confirm-departure": {"POST": (h_confirm_departure, "guardian")},
    "manual-revenue": {"POST": (h_manual_revenue, "guardian")},
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def serve(self, method):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            routes = ROUTES.get(query.get("resource")) if url.path.endswith("/index.php") else None
            if routes is None:
                fail(404, "RESOURCE_NOT_FOUND")
            if method not in routes:
                fail(405, "METHOD_NOT_ALLOWED")
            handler, role = routes[method]
            body = self.read_body() if method == "POST" else {}
            with LOCK:
                header = self.headers.get("Authorization", "")
                token = header[7:].strip() if header[:7].lower() == "bearer " else ""
                user = ACCOUNTS.get(TOKENS.get(token))
                if role and user is None:
                    fail(401, "UNAUTHENTICATED")
                if role and user["role"] != role:
                    fail(403, "ROLE_MISMATCH")
                status, payload = handler(body, query, user)
        except ApiError as error:
            status, payload = error.status, error.body
        except Exception:  # keep the app's JSON parsing happy even on a stub bug
            traceback.print_exc()
            status, payload = 500, {"error": "INTERNAL_ERROR"}
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        except (UnicodeDecodeError, ValueError):
            bad_request()
        if not isinstance(body, dict):
            bad_request()
        return body


def load_seed(path):
    data = json.loads(Path(path).read_text(encoding="utf-8"))
    for a in data.get("accounts", []):
        ACCOUNTS[a["id"]] = {"verified": False, "wallet_minor": 0, **a,
                             "email": a["email"].strip().lower(), "phone": phone_key(a["phone"])}
    for p in data.get("parkings", []):
        PARKINGS[p["id"]] = {"zone": "", "price": 0.0, "hours": "", "latitude": None, "longitude": None,
                             "photos": [], "main_photo_index": 0, "approval_status": "APPROVED",
                             "available": p["total"], "updated_at": stamp(), **p}
    for r in data.get("reservations", []):
        RESERVATIONS[r["id"]] = {**RESERVATION_DEFAULTS, "scheduled_at": stamp(), "created_at": stamp(), **r}


def main():
    if len(sys.argv) not in (2, 3) or as_int(sys.argv[1]) is None:
        sys.exit("usage: python3 server.py <port> [seed.json]")
    load_seed(sys.argv[2] if len(sys.argv) == 3 else Path(__file__).with_name("seed.json"))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"Parkiti stub API on http://127.0.0.1:{server.server_address[1]}/api/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
