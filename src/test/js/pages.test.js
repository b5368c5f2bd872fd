// The pages in src/main/assets under jsdom, with a window.Android that records the calls that the
// app's JavaScript interface takes on a phone.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const { JSDOM, ResourceLoader } = require('jsdom');
const createLicenceServer = require('../../../stubs/licence-server.js');

const ASSETS = path.join(__dirname, '../../main/assets');
const HOUR = 3600 * 1000;

class AssetLoader extends ResourceLoader {
  fetch(url) {
    return Promise.resolve(fs.readFileSync(path.join(ASSETS, new URL(url).pathname)));
  }
}

function authParam(login) {
  return encodeURIComponent(Buffer.from(JSON.stringify(login)).toString('base64'));
}

/** Loads a page (a phone loads it from file:///android_asset/) with the given localStorage. */
function open(page, query = '', storage = {}) {
  const calls = [];
  const Android = new Proxy({}, {
    get: (_, name) => (...args) => {
      calls.push([name, ...args]);
      return name === 'getNativeDeviceId' ? 'a_device1' : undefined;
    },
  });
  const dom = new JSDOM(fs.readFileSync(path.join(ASSETS, page)), {
    url: `http://localhost/${page}${query}`,
    runScripts: 'dangerously',
    resources: new AssetLoader(),
    beforeParse(w) {
      w.Android = Android;
      for (const [k, v] of Object.entries(storage)) w.localStorage.setItem(k, v);
    },
  });
  const w = dom.window;
  const $ = (id) => w.document.getElementById(id);
  const storageNow = () => Object.fromEntries(Object.keys(w.localStorage).map((k) => [k, w.localStorage.getItem(k)]));
  const left = () => Object.fromEntries([...w.document.querySelectorAll('[data-rank]')]
    .map((b) => [b.getAttribute('data-rank'), Number(b.querySelector('span').textContent)]));
  const named = (name) => calls.filter((c) => c[0] === name);
  return new Promise((resolve) => w.addEventListener('load', () => resolve({ w, $, calls, named, left, storageNow })));
}

async function until(what, done) {
  for (let i = 0; i < 250 && !done(); i++) await new Promise((r) => setTimeout(r, 20));
  assert.ok(done(), what);
}

const valid = { code: 'K1', validUntil: Date.now() + HOUR, tier: 'pro' };

test('card-key login asks the licence server and shows its refusal', async () => {
  const server = createLicenceServer();
  const bodies = [];
  server.on('request', (req) => {
    let body = '';
    req.on('data', (c) => { body += c; });
    req.on('end', () => { if (req.method === 'POST') bodies.push(JSON.parse(body)); });
  });
  await new Promise((r) => server.listen(0, '127.0.0.1', r));
  const serverUrl = `http://127.0.0.1:${server.address().port}`;
  try {
    const p = await open('poker.html', `?server=${encodeURIComponent(serverUrl)}`);
    assert.ok(!p.w.document.body.classList.contains('logged-in'));
    p.$('loginBtn').click();
    assert.strictEqual(p.$('msg').textContent, '请输入卡密');

    p.$('code').value = ' KEY-9 ';
    p.$('loginBtn').click();
    await until('refusal shown', () => p.$('msg').textContent === '卡密无效或已过期');
    assert.deepStrictEqual(bodies, [{ code: 'KEY-9', deviceId: 'a_device1' }]);
    assert.deepStrictEqual(p.named('passLogin'), []);
    assert.ok(!p.w.document.body.classList.contains('logged-in'));
  } finally {
    server.close();
  }
  const down = await open('poker.html', `?server=${encodeURIComponent(serverUrl)}`);
  down.$('code').value = 'KEY-9';
  down.$('loginBtn').click();
  await until('network failure shown', () => down.$('msg').textContent === '网络错误，无法连接授权服务器');
});

test('a valid auth opens the app view and is kept; an expired one shows the login', async () => {
  const p = await open('poker.html', `?auth=${authParam(valid)}&type=assistant`);
  assert.ok(p.w.document.body.classList.contains('logged-in'));
  assert.strictEqual(p.$('tier').textContent, 'pro');
  p.$('floatBtn').click();
  p.$('roomBtn').click();
  p.$('voiceBtn').click();
  p.$('voiceBtn').click();
  assert.deepStrictEqual(p.calls, [['startFloat'], ['openRoom'], ['startVoice'], ['stopVoice']]);
  p.w.onVoiceStatus('listening');
  assert.strictEqual(p.$('voiceStatus').textContent, '正在听…');
  p.w.onVoiceStatus('need-permission');
  assert.strictEqual(p.$('voiceStatus').textContent, '需要录音权限');

  // the bar started with no extras knows the login that the page saved
  const bar = await open('poker.html', '?float=1&type=assistant', p.storageNow());
  assert.ok(bar.w.document.body.classList.contains('logged-in'));

  const expired = { ...valid, validUntil: Date.now() - 1 };
  const old = await open('poker.html', `?auth=${authParam(expired)}`, { poker_auth: JSON.stringify(expired) });
  assert.ok(!old.w.document.body.classList.contains('logged-in'));
  assert.strictEqual(old.storageNow().poker_auth, undefined);
});

test('the counter counts typed, tapped and spoken cards per table, kept across a reload', async () => {
  const p = await open('poker.html', `?float=1&auth=${authParam(valid)}&syncCode=T1`);
  assert.strictEqual(p.left()['3'], 4);
  assert.strictEqual(p.left()['大王'], 1);
  p.$('cards').value = '3 3 K 大王 好 1';
  p.$('cards').dispatchEvent(new p.w.Event('change'));
  p.w.onVoiceResult('大王 3 j 10 q');
  p.w.document.querySelector('[data-rank="A"]').click();
  const after = { ...p.left() };
  assert.deepStrictEqual([after['3'], after.K, after['大王'], after.J, after['10'], after.Q, after.A, after['小王']],
    [1, 3, 0, 3, 3, 3, 3, 1]);
  p.w.onVoiceResult('3 3 3');
  assert.strictEqual(p.left()['3'], 0);

  const room = await open('room.html', '', p.storageNow());
  room.$('table').value = 'T1';
  room.$('table').dispatchEvent(new room.w.Event('input'));
  assert.strictEqual(room.left().K, 3);
  room.$('table').value = 'T2';
  room.$('table').dispatchEvent(new room.w.Event('input'));
  assert.strictEqual(room.left().K, 4);

  const reloaded = await open('poker.html', `?float=1&syncCode=T1`, p.storageNow());
  assert.strictEqual(reloaded.left().K, 3);
  [...reloaded.w.document.querySelectorAll('.reset')][0].click();
  assert.strictEqual(reloaded.left()['3'], 4);
  assert.strictEqual(reloaded.left()['大王'], 1);
});

test('the bar controls call the app', async () => {
  const p = await open('poker.html', `?float=1&auth=${authParam(valid)}&type=assistant`);
  const body = p.w.document.body.classList;
  assert.ok(body.contains('float-mode'));
  assert.ok(p.named('setFloatHeight').length >= 1);
  p.$('cards').focus();
  p.$('cards').blur();
  p.$('collapseBtn').click();
  assert.ok(body.contains('collapsed'));
  p.$('expandBtn').click();
  assert.ok(!body.contains('collapsed'));
  const heights = p.named('setFloatHeight').length;
  body.add('collapsed');
  p.w.syncFloatExpand();
  assert.ok(!body.contains('collapsed'));
  assert.strictEqual(p.named('setFloatHeight').length, heights + 1);
  const pointer = (type, x, y) => new p.w.MouseEvent(type, { clientX: x, clientY: y, bubbles: true });
  p.$('handle').dispatchEvent(pointer('pointerdown', 10, 50));
  p.w.dispatchEvent(pointer('pointermove', 14, 20));
  p.w.dispatchEvent(pointer('pointerup', 14, 20));
  p.w.dispatchEvent(pointer('pointermove', 40, 40));
  p.$('barRoomBtn').click();
  p.$('mainBtn').click();
  p.$('closeBtn').click();
  assert.deepStrictEqual(p.calls.filter((c) => c[0] !== 'setFloatHeight'), [
    ['setImeTarget', true], ['setImeTarget', false], ['collapseFloat', true], ['collapseFloat', false],
    ['moveFloat', 4, 30], ['openRoom'], ['openMain'], ['closeFloat']]);

  const out = await open('poker.html', '?float=1&type=assistant');
  assert.ok(!out.w.document.body.classList.contains('logged-in'));
  out.$('mainBtn').click();
  assert.deepStrictEqual(out.named('openMain'), [['openMain']]);
});

test('the table page starts the bar for its table number', async () => {
  const out = await open('room.html');
  assert.ok(!out.w.document.body.classList.contains('logged-in'));
  assert.strictEqual(out.w.document.querySelector('.out a').getAttribute('href'), 'poker.html');

  const p = await open('room.html', `?auth=${authParam(valid)}&type=assistant`);
  p.$('startBtn').click();
  assert.strictEqual(p.$('msg').textContent, '请输入牌桌号');
  p.$('randomBtn').click();
  const number = p.$('table').value;
  assert.match(number, /^\d{6}$/);
  p.$('startBtn').click();
  assert.deepStrictEqual(p.named('startFloat'), [['startFloat', number]]);
});
