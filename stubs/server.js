// Stand-in of the app's VPN account server, for local runs and tests (the real one can't be had).
// Node's own modules only, all state in memory (lost on exit), listens on 127.0.0.1.
// Mail is not sent: reset and verification codes are printed on this console.
// Payments stay unpaid until a test's own call: POST /stub/pay/<id> (a stand-in-only path).
// Usage: node stubs/server.js PORT [APK_FILE]   (APK_FILE feeds /app/api/version-tv)
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');

const PORT = Number(process.argv[2]);
const APK = process.argv[3];
if (!Number.isInteger(PORT) || PORT <= 0) {
  console.error('usage: node stubs/server.js PORT [APK_FILE]');
  process.exit(2);
}
const BASE = `http://127.0.0.1:${PORT}`;
const HOUR = 3600e3, DAY = 24 * HOUR;
const MIN_PASSWORD = 6, MIN_WITHDRAW = 500, FEE_PERCENT = 3;
const REFERRER_SHARE = 10, FRIEND_DISCOUNT = 10, REFERRAL_TRIAL_DAYS = 3;
// Plan code -> price in RUB and the time it adds (null: lifetime).
const PLANS = {
  '1m': [199, 30 * DAY], '3m': [549, 90 * DAY], '6m': [999, 180 * DAY],
  '12m': [1799, 365 * DAY], lifetime: [4990, null], test_hour: [10, HOUR],
};
const BUILTIN_PROMOS = { WELCOME7: 7 }; // code -> days added
const x25519 = () => crypto.generateKeyPairSync('x25519').publicKey.export({ format: 'jwk' }).x;
const LOCATIONS = [
  { label: 'Нидерланды', host: 'nl.vpn.test', security: 'reality', sni: 'www.nl.example', pbk: x25519(), sid: crypto.randomBytes(4).toString('hex') },
  { label: 'Германия', host: 'de.vpn.test', security: 'reality', sni: 'www.de.example', pbk: x25519(), sid: crypto.randomBytes(4).toString('hex') },
  { label: 'Финляндия', host: 'fi.vpn.test', security: 'tls' },
];

const users = new Map();    // email -> account
const sessions = new Map(); // token -> { email, device }
const payments = new Map(); // id -> { id, email, plan, amount, renew, paid }
let nextPaymentId = 1;

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };
const round2 = (x) => Math.round(x * 100) / 100;
const randomToken = () => crypto.randomBytes(24).toString('hex');
const sixDigits = () => String(crypto.randomInt(0, 1e6)).padStart(6, '0');
const hashPassword = (password, salt) => crypto.scryptSync(password, salt, 32);
const findByPromo = (code) => [...users.values()].find((u) => u.promo === code);

function newPromoCode() {
  for (;;) {
    const code = 'REF' + crypto.randomBytes(4).toString('hex').toUpperCase();
    if (!findByPromo(code) && !BUILTIN_PROMOS[code]) return code;
  }
}

function setPassword(user, password) {
  user.salt = crypto.randomBytes(16);
  user.hash = hashPassword(password, user.salt);
}

const isActive = (u) => u.expiry === 0 || u.expiry > Date.now();

/** Moves the expiry on by ms from max(now, current expiry); null makes it lifetime (0). */
function extend(user, ms) {
  if (user.expiry === 0) return;
  user.expiry = ms === null ? 0 : Math.max(Date.now(), user.expiry) + ms;
}

const profile = (u) => ({
  email: u.email, balance: round2(u.balance), sub_expiry_ms: u.expiry,
  email_verified: u.verified, phone: u.phone, country_code: u.countryCode,
});

const sessionReply = (u, token) => ({ token, email: u.email, is_admin: false, promo: u.promo, balance: round2(u.balance) });

function openSession(u, req) {
  const token = randomToken();
  sessions.set(token, { email: u.email, device: req.headers['x-device-id'] || '' });
  return token;
}

function priceFor(user, plan) {
  const base = PLANS[plan][0];
  return user.referrer ? round2(base * (100 - FRIEND_DISCOUNT) / 100) : base;
}

/** Applies a paid payment: the plan's time, then the referrer's share. */
function applyPaid(p) {
  p.paid = true;
  const user = users.get(p.email);
  extend(user, PLANS[p.plan][1]);
  const referrer = user.referrer && users.get(user.referrer);
  if (referrer) {
    const share = round2(p.amount * REFERRER_SHARE / 100);
    referrer.balance = round2(referrer.balance + share);
    referrer.earned = round2(referrer.earned + share);
  }
}

function vlessLink(u, loc) {
  const q = new URLSearchParams({ encryption: 'none', type: 'tcp', security: loc.security });
  if (loc.security === 'reality') {
    Object.entries({ flow: 'xtls-rprx-vision', sni: loc.sni, fp: 'chrome', pbk: loc.pbk, sid: loc.sid }).forEach(([k, v]) => q.set(k, v));
  } else {
    Object.entries({ type: 'ws', sni: loc.host, host: loc.host, path: '/ws', fp: 'chrome' }).forEach(([k, v]) => q.set(k, v));
  }
  return `vless://${u.uuid}@${loc.host}:443?${q}#${encodeURIComponent(loc.label)}`;
}

const userLinks = (u) => (isActive(u) ? LOCATIONS.map((loc) => ({ link: vlessLink(u, loc), label: loc.label })) : []);

function requireFields(body, names) {
  for (const n of names) if (typeof body[n] !== 'string' || !body[n].trim()) fail(400, 'Заполните все обязательные поля');
}

// Paths under /app/api/: "METHOD path" -> handler(ctx). Handlers with auth get ctx.user.
const api = {
  'POST register': ({ body, req }) => {
    requireFields(body, ['email', 'password']);
    const email = body.email.trim().toLowerCase();
    if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) fail(400, 'Некорректный email');
    if (body.password.length < MIN_PASSWORD) fail(400, `Пароль должен быть не короче ${MIN_PASSWORD} символов`);
    if (users.has(email)) fail(409, 'Этот email уже зарегистрирован');
    const u = {
      email, balance: 0, expiry: -1, verified: false, phone: '', countryCode: '',
      promo: newPromoCode(), uuid: crypto.randomUUID(), subId: randomToken(),
      usedPromos: new Set(), referrer: null, invited: 0, earned: 0, withdrawals: [],
      emailCode: null, resetCode: null,
    };
    setPassword(u, body.password);
    users.set(email, u);
    return sessionReply(u, openSession(u, req));
  },
  'POST login': ({ body, req }) => {
    requireFields(body, ['email', 'password']);
    const u = users.get(body.email.trim().toLowerCase());
    if (!u || !crypto.timingSafeEqual(hashPassword(body.password, u.salt), u.hash)) fail(401, 'Неверный email или пароль');
    return sessionReply(u, openSession(u, req));
  },
  'POST logout': { auth: true, run: ({ token }) => (sessions.delete(token), { ok: true }) },
  'GET me': { auth: true, run: ({ user }) => profile(user) },
  'GET plans': () => ({ plans: Object.entries(PLANS).map(([plan, [price]]) => ({ plan, price })) }),
  'GET support': () => ({ site_url: `${BASE}/`, telegram_url: `${BASE}/telegram` }),
  'GET subscription': {
    auth: true,
    run: ({ user }) => ({
      active: isActive(user), lifetime: user.expiry === 0, expiry_ms: user.expiry,
      link_type: 'sub', link: isActive(user) ? `${BASE}/sub/${user.subId}` : '', links: userLinks(user),
    }),
  },
  'POST purchase': {
    auth: true,
    run: ({ user, body }) => {
      if (!PLANS[body.plan]) fail(400, 'Неизвестный тариф');
      const p = { id: nextPaymentId++, email: user.email, plan: body.plan, amount: priceFor(user, body.plan), renew: !!body.renew, paid: false };
      payments.set(p.id, p);
      if (body.use_balance && user.balance >= p.amount) {
        user.balance = round2(user.balance - p.amount);
        applyPaid(p);
        return { paid: true, method: 'balance', payment_id: p.id, balance: user.balance, sub_expiry_ms: user.expiry };
      }
      const url = `${BASE}/pay/${p.id}`;
      return { paid: false, method: 'sbp', payment_id: p.id, amount: p.amount, payment_url: url, qr_content: url };
    },
  },
  'POST promo': {
    auth: true,
    run: ({ user, body }) => {
      requireFields(body, ['code']);
      const code = body.code.trim().toUpperCase();
      const owner = findByPromo(code);
      let message;
      if (BUILTIN_PROMOS[code]) {
        if (user.usedPromos.has(code)) fail(409, 'Промокод уже использован');
        extend(user, BUILTIN_PROMOS[code] * DAY);
        message = `Промокод применён: +${BUILTIN_PROMOS[code]} дн.`;
      } else if (owner) {
        if (owner === user) fail(400, 'Нельзя применить свой промокод');
        if (user.referrer) fail(409, 'Промокод друга уже использован');
        user.referrer = owner.email;
        owner.invited++;
        extend(user, REFERRAL_TRIAL_DAYS * DAY);
        message = `Промокод друга применён: +${REFERRAL_TRIAL_DAYS} дн. и скидка ${FRIEND_DISCOUNT}% на оплату`;
      } else {
        fail(404, 'Промокод не найден');
      }
      user.usedPromos.add(code);
      return { message, profile: profile(user) };
    },
  },
  'GET invite': {
    auth: true,
    run: ({ user }) => ({
      promo: user.promo, invited: user.invited, earned: user.earned, discount_percent: FRIEND_DISCOUNT,
      rules: `Друг вводит ваш промокод и получает ${REFERRAL_TRIAL_DAYS} дн. бесплатно и скидку ${FRIEND_DISCOUNT}% на оплату. ` +
        `Вам на баланс начисляется ${REFERRER_SHARE}% от каждой его оплаты. Вывод от ${MIN_WITHDRAW} ₽, комиссия ${FEE_PERCENT}%.`,
    }),
  },
  'GET withdraw': { auth: true, run: ({ user }) => ({ balance: round2(user.balance), min_amount: MIN_WITHDRAW, fee_percent: FEE_PERCENT }) },
  'POST withdraw': {
    auth: true,
    run: ({ user, body }) => {
      const amount = Number(body.amount);
      if (!Number.isFinite(amount) || amount <= 0) fail(400, 'Некорректная сумма');
      if (amount < MIN_WITHDRAW) fail(400, `Минимальная сумма вывода ${MIN_WITHDRAW} ₽`);
      if (amount > user.balance) fail(400, 'Недостаточно средств на балансе');
      const required = { card: ['destination', 'cardholder'], sbp: ['destination', 'bank'], crypto: ['destination', 'network'] }[body.method];
      if (!required) fail(400, 'Неизвестный способ вывода');
      requireFields(body, required);
      const digits = body.destination.replace(/[\s()+-]/g, '');
      if (body.method === 'card' && !/^\d{16,19}$/.test(digits)) fail(400, 'Некорректный номер карты');
      if (body.method === 'sbp' && !/^\d{10,15}$/.test(digits)) fail(400, 'Некорректный номер телефона');
      const fee = round2(amount * FEE_PERCENT / 100);
      const request = { amount, fee, receive: round2(amount - fee), method: body.method, destination: body.destination.trim(),
        bank: body.bank || '', cardholder: body.cardholder || '', network: body.network || '', at: Date.now() };
      user.withdrawals.push(request);
      user.balance = round2(user.balance - amount);
      console.log(`[withdraw] ${user.email}: ${JSON.stringify(request)}`);
      return { balance: user.balance };
    },
  },
  'POST password-reset/request': ({ body }) => {
    requireFields(body, ['email']);
    const u = users.get(body.email.trim().toLowerCase());
    if (!u) fail(404, 'Аккаунт с таким email не найден');
    u.resetCode = { code: sixDigits(), until: Date.now() + 15 * 60e3 };
    console.log(`[mail] to ${u.email}: password reset code ${u.resetCode.code}`);
    return { min_length: MIN_PASSWORD };
  },
  'POST password-reset/confirm': ({ body }) => {
    requireFields(body, ['email', 'code', 'password']);
    const u = users.get(body.email.trim().toLowerCase());
    const rc = u && u.resetCode;
    if (!rc || rc.until < Date.now() || rc.code !== body.code.trim()) fail(400, 'Неверный или просроченный код');
    if (body.password.length < MIN_PASSWORD) fail(400, `Пароль должен быть не короче ${MIN_PASSWORD} символов`);
    setPassword(u, body.password);
    u.resetCode = null;
    return { ok: true };
  },
  'POST email/send-code': {
    auth: true,
    run: ({ user }) => {
      user.emailCode = sixDigits();
      console.log(`[mail] to ${user.email}: email verification code ${user.emailCode}`);
      return { ok: true };
    },
  },
  'POST email/verify': {
    auth: true,
    run: ({ user, body }) => {
      if (!user.emailCode || String(body.code || '').trim() !== user.emailCode) fail(400, 'Неверный код');
      user.verified = true;
      user.emailCode = null;
      return { ok: true, email_verified: true };
    },
  },
  'POST phone': {
    auth: true,
    run: ({ user, body }) => {
      const phone = String(body.phone || '').replace(/[\s()-]/g, '');
      const cc = String(body.country_code || '').trim();
      if (!/^\d{6,15}$/.test(phone)) fail(400, 'Некорректный номер телефона');
      if (!/^\+?\d{1,4}$/.test(cc)) fail(400, 'Некорректный код страны');
      user.phone = phone;
      user.countryCode = cc.startsWith('+') ? cc : '+' + cc;
      return profile(user);
    },
  },
  'GET version-tv': () => {
    const stat = APK && fs.existsSync(APK) && fs.statSync(APK);
    if (!stat || !stat.isFile()) fail(404, 'no build');
    const sha256 = crypto.createHash('sha256').update(fs.readFileSync(APK)).digest('hex');
    return { sha256, size: stat.size, mtime: Math.floor(stat.mtimeMs / 1000), download_url: `${BASE}/app/download/tv.apk` };
  },
};

function userOf(req) {
  const m = /^Bearer\s+(\S+)$/.exec(req.headers.authorization || '');
  const s = m && sessions.get(m[1]);
  const user = s && users.get(s.email);
  if (!user) fail(401, 'Требуется вход: сессия не найдена');
  return { user, token: m[1] };
}

function payment(id, user) {
  const p = payments.get(Number(id));
  if (!p || (user && p.email !== user.email)) fail(404, 'Платёж не найден');
  return p;
}

async function readJson(req) {
  const chunks = [];
  for await (const c of req) chunks.push(c);
  const text = Buffer.concat(chunks).toString('utf8').trim();
  if (!text) return {};
  let body;
  try { body = JSON.parse(text); } catch { fail(400, 'Некорректный JSON'); }
  if (!body || typeof body !== 'object' || Array.isArray(body)) fail(400, 'Некорректный JSON');
  return body;
}

function send(res, status, body, type = 'application/json; charset=utf-8') {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': data.length });
  res.end(data);
}

async function handle(req, res) {
  const path = new URL(req.url, BASE).pathname;
  let m;
  if (path.startsWith('/app/api/')) {
    const key = `${req.method} ${path.slice('/app/api/'.length)}`;
    const body = req.method === 'POST' ? await readJson(req) : {};
    if ((m = /^GET payment\/(\d+)$/.exec(key))) return send(res, 200, { paid: payment(m[1], userOf(req).user).paid });
    const route = api[key];
    if (!route) fail(404, 'Не найдено');
    const ctx = { req, body };
    if (route.auth) Object.assign(ctx, userOf(req));
    return send(res, 200, (route.run || route)(ctx));
  }
  if (req.method === 'GET' && (m = /^\/sub\/([0-9a-f]+)$/.exec(path))) {
    const user = [...users.values()].find((u) => u.subId === m[1]);
    if (!user || !isActive(user)) fail(404, 'Подписка не найдена или не активна');
    const text = userLinks(user).map((l) => l.link).join('\n');
    return send(res, 200, Buffer.from(text).toString('base64'), 'text/plain; charset=utf-8');
  }
  if (req.method === 'GET' && (m = /^\/pay\/(\d+)$/.exec(path))) {
    const p = payment(m[1]);
    return send(res, 200, `<!doctype html><meta charset="utf-8"><title>Оплата №${p.id}</title>` +
      `<p>Оплата №${p.id}: тариф ${p.plan}, ${p.amount} ₽ — ${p.paid ? 'оплачено' : 'ожидает оплаты'}.</p>`, 'text/html; charset=utf-8');
  }
  if (req.method === 'POST' && (m = /^\/stub\/pay\/(\d+)$/.exec(path))) {
    const p = payment(m[1]);
    if (!p.paid) applyPaid(p);
    return send(res, 200, { paid: true, payment_id: p.id, sub_expiry_ms: users.get(p.email).expiry });
  }
  if (req.method === 'GET' && path === '/app/download/tv.apk') {
    if (!APK || !fs.existsSync(APK)) fail(404, 'no build');
    return send(res, 200, fs.readFileSync(APK), 'application/vnd.android.package-archive');
  }
  fail(404, 'Не найдено');
}

http.createServer((req, res) => {
  handle(req, res).catch((e) => {
    if (!(e instanceof HttpError)) console.error(e);
    send(res, e.status || 500, { error: e instanceof HttpError ? e.message : 'Внутренняя ошибка сервера' });
  });
}).listen(PORT, '127.0.0.1', () => console.log(`stand-in server on ${BASE}`));
