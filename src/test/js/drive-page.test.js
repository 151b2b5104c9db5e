// The device page in assets/drive under node --test: its scripts load as index.html loads them,
// over a tiny DOM, a stand-in RTCPeerConnection and a stand-in for the app's bridge whose ops
// answer from an account's presence files. The phone's side speaks as CastConnections does.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');
const {createHash, webcrypto} = require('node:crypto');

const DIR = __dirname + '/../../main/assets/drive/';
const id = (name) => name.padEnd(24, '_'), PEER = id('viewer-peer'), PHONE = id('phone-peer');
const CODE = '482913570', OWNER = 'a'.repeat(64);
const OFFER = 'v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n';
const say = (n, type, data, change) => ({n, sent: Date.now() / 1000, to: PEER, type, data, ...change});

function presence(peer, name, props) {
  return {name, appProperties: {zxKind: 'zerox-connect-presence-v1',
    zxProbe: '1', zxPeer: peer, zxDevice: 'b'.repeat(32), zxPlatform: 'mobile', zxSharing: '0',
    zxAvailable: '0', zxAudience: '*', zxSeq: '0', ...props}};
}
const sharing = () => presence(PHONE, 'Pixel\u202e8', {zxSharing: '1', zxFixedCode: CODE, zxOwner: OWNER});

function page(deviceId, files) {
  const timers = [], calls = [], viewing = [], peers = [], keys = {};
  const element = () => ({textContent: '', children: [], appendChild(child) { this.children.push(child); },
    replaceChildren() { this.children = []; }, getBoundingClientRect: () => ({left: 0, top: 0, width: 200, height: 200})});
  const elements = new Proxy({}, {get: (made, id) => made[id] ??= element()});
  const html = fs.readFileSync(DIR + 'index.html', 'utf8');
  for (const [, id, rest] of html.matchAll(/ id="(\w+)"([^>]*)>/g)) elements[id].hidden = / hidden/.test(rest);
  const drive = {files, owners: {[CODE]: [OWNER]}, inbox: {}, outbox: [],
    start: () => ({peer: PEER, deviceKey: 'c'.repeat(32), deviceId, ownCode: '123456789', now: Date.now()}),
    list: () => ({files: drive.files, now: Date.now()}),
    claims: ({code}) => ({owners: drive.owners[code] || []}),
    read: ({peer}) => drive.inbox[peer],
    write: ({messages}) => (drive.outbox = messages, {})};
  const window = vm.createContext({crypto: webcrypto, btoa, TextEncoder,
    localStorage: {getItem: (name) => keys[name] ?? null, setItem: (name, value) => keys[name] = value},
    document: {documentElement: {}, querySelectorAll: () => [], createElement: element, getElementById: (id) => elements[id]},
    setTimeout: (run) => timers.push(run), setInterval() {}, clearInterval() {},
    ZeroXAndroid: {language: () => 'en', viewing: (on) => viewing.push(on),
      call(id, op, payload) {
        calls.push(op);
        const body = drive[op] && JSON.stringify(drive[op](JSON.parse(payload)));
        if (body) setImmediate(() => window.ZeroXReply(id, 200, body));
      }},
    RTCPeerConnection: function () {
      peers.push(Object.assign(this, {iceGatheringState: 'complete',
        setRemoteDescription: async (offer) => this.remote = offer,
        createAnswer: async () => ({type: 'answer', sdp: OFFER.replace('v=0', 'v=0\r\no=answer')}),
        setLocalDescription: async (answer) => this.localDescription = answer,
        close: () => this.closed = true}));
    }});
  window.window = window;
  for (const [, name] of html.matchAll(/<script src="([^"]+)"/g)) {
    vm.runInContext(fs.readFileSync(DIR + name, 'utf8'), window);
  }
  // Lets time pass: queued polls run and bridge replies arrive until the condition holds.
  const until = async (condition) => {
    for (let round = 0; !condition(); round++) {
      assert.ok(round < 300, 'timed out');
      timers.splice(0).forEach((run) => run());
      await new Promise((resolve) => setTimeout(resolve, 10));
    }
  };
  // The phone's outbox as CastDirectory publishes it, its sequence advertised in zxSeq.
  const deliver = (phone, sequence, ...messages) => {
    drive.inbox[PHONE] = {sequence, messages, audience: ''};
    phone.appProperties.zxSeq = String(sequence);
  };
  const asked = async () => (await until(() => drive.outbox.length === 1), drive.outbox[0].data);
  return {elements, calls, viewing, peers, drive, until, deliver, asked};
}

// As CastTrust.verifies: the key and signature forms, over the bytes of org.json's array text.
async function verifies(key, fields, sig) {
  assert.match(key, /^[A-Za-z0-9_-]{122}$/);
  assert.match(sig, /^[A-Za-z0-9_-]{86}$/);
  const ecdsa = {name: 'ECDSA', namedCurve: 'P-256', hash: 'SHA-256'};
  const publicKey = await webcrypto.subtle.importKey('spki', Buffer.from(key, 'base64url'), ecdsa, false, ['verify']);
  return webcrypto.subtle.verify(ecdsa, publicKey, Buffer.from(sig, 'base64url'),
    Buffer.from('["zerox-view-v1","' + fields.join('","') + '"]'));
}

test('opens a sharing phone by its ID and shows its screen', async () => {
  const phone = sharing(), p = page(CODE, [phone]), {sid, nonce, key, sig} = await p.asked();
  assert.deepStrictEqual([p.drive.outbox[0].n, p.drive.outbox[0].to, p.drive.outbox[0].type], [1, PHONE, 'request']);
  assert.match(sid + nonce, /^[0-9a-f]{64}$/);
  assert.ok(await verifies(key, [sid, PEER, PHONE, nonce, 'request'], sig));
  assert.strictEqual(p.elements.state.textContent, 'Waiting for the device to accept…');
  p.deliver(phone, 1, say(1, 'offer', {sid, sdp: OFFER}));
  await p.until(() => p.drive.outbox.length === 2);
  const answer = p.drive.outbox[1], pc = p.peers[0];
  assert.deepStrictEqual([answer.n, answer.type, pc.remote.sdp], [2, 'answer', OFFER]);
  const hash = createHash('sha256').update(answer.data.sdp).digest('hex');
  assert.ok(await verifies(key, [sid, PEER, PHONE, nonce, hash], answer.data.sig));
  pc.connectionState = 'connected';
  pc.onconnectionstatechange();
  p.deliver(phone, 2, say(2, 'end', {sid, reason: 'ended'}));
  await p.until(() => p.viewing.length === 2);
  assert.deepStrictEqual([p.viewing, pc.closed, p.elements.state.textContent], [[true, false], true, 'Viewing ended.']);
});

test('lists the live devices of the account, without this phone or screens meant for others', async () => {
  const other = (peer, props) => presence(peer, 'Hidden', props);
  const p = page('', [sharing(), presence(id('office'), 'Office PC', {zxPlatform: 'computer', zxAvailable: '1'}),
    presence(id('idle'), ' ', {}), other(PEER, {}), other(id('same-phone'), {zxDevice: 'c'.repeat(32)}),
    other(id('no-probe'), {zxProbe: '0'}), other(id('audience'), {zxAudience: id('someone-else')})]);
  const devices = () => p.elements.devices.children;
  await p.until(() => devices().length);
  assert.strictEqual(p.elements.own.textContent, '123 456 789');
  assert.deepStrictEqual(devices().map((item) => [item.textContent, item.disabled]), [
    ['Pixel 8 · Phone · Sharing', false], ['Office PC · Computer · Available', false],
    ['Device · Phone · Not sharing', true]]);
  devices()[0].onclick();
  await p.asked();
  p.drive.files = [];
  await p.until(() => p.elements.state.textContent === 'Viewing ended.');
  assert.strictEqual(p.elements.devices.textContent, 'No other devices are online.');
});

test('opens an ID only when one owner claims it and its live presence carries it', async () => {
  const p = page('', [sharing(), presence(id('other'), 'Other', {zxSharing: '1', zxFixedCode: '555555555',
    zxOwner: 'd'.repeat(64)}), presence(id('idle'), 'Idle', {zxFixedCode: '777777777', zxOwner: OWNER})]);
  const open = async (code, owners, shown) => {
    p.drive.owners[code] = owners;
    p.elements.notice.textContent = '';
    p.elements.code.value = code;
    p.elements.lookup.onsubmit({preventDefault() {}});
    await p.until(() => p.elements.notice.textContent === shown);
  };
  for (const code of ['48291357', '048291357', '48291357x']) await open(code, [OWNER], 'Enter the nine-digit device ID.');
  assert.ok(!p.calls.includes('claims'));
  for (const owners of [[], ['e'.repeat(64)], ['d'.repeat(64), 'e'.repeat(64)]]) {
    await open('555555555', owners, 'No device with this ID was found.');
  }
  await open('777777777', [OWNER], 'This device is not sharing its screen.');
  await open(CODE, [OWNER], '');
  await p.asked();
});

test('takes only the phone\'s messages for this attempt and shows a decline', async () => {
  const phone = sharing(), p = page(CODE, [phone]), {sid} = await p.asked();
  p.deliver(phone, 5, say(1, 'offer', {sid, sdp: OFFER}, {to: id('someone-else')}),
    say(2, 'offer', {sid, sdp: OFFER}, {sent: Date.now() / 1000 - 50}),
    say(3, 'offer', {sid: 'f'.repeat(32), sdp: OFFER}), say(6, 'offer', {sid, sdp: OFFER}),
    say(5, 'end', {sid, reason: 'declined'}));
  await p.until(() => p.elements.state.textContent === 'The request to view was declined.');
  assert.deepStrictEqual([p.peers.length, p.viewing.length], [0, 0]);
});

test('asks for control and sends taps, drags and text in the accepted size', async () => {
  const phone = sharing(), p = page(CODE, [phone]), {sid} = await p.asked(), sent = [];
  p.deliver(phone, 1, say(1, 'offer', {sid, sdp: OFFER}));
  await p.until(() => p.drive.outbox.length === 2);
  const channel = {label: 'input', send: (text) => sent.push(JSON.parse(text))};
  const phoneSays = (message) => channel.onmessage({data: JSON.stringify(message)});
  const press = (down, up) => {
    p.elements.video.onpointerdown({clientX: down[0], clientY: down[1]});
    p.elements.video.onpointerup({clientX: up[0], clientY: up[1]});
  };
  p.peers[0].ondatachannel({channel});
  assert.strictEqual(p.elements.control.hidden, true);
  phoneSays({type: 'ready', platform: 'android', surface: 'video', text: true, gamepad: 1});
  p.elements.control.onclick();
  press([100, 100], [100, 100]);
  phoneSays({type: 'accepted', geometry: 7, width: 1080, height: 2400, gameScope: 'a'.repeat(64)});
  // The 200 x 200 video shows the 1080 x 2400 screen 90 pixels wide between 55-pixel bars.
  press([100, 100], [104, 103]);
  press([20, 100], [100, 100]);
  press([60, 50], [199, 150]);
  p.elements.text.value = 'hello';
  p.elements.typing.onsubmit({preventDefault() {}});
  phoneSays({type: 'end'});
  press([100, 100], [100, 100]);
  assert.strictEqual(p.elements.control.textContent, 'Ask for control');
  const inputs = sent.slice(1).map(({type, frame, sequence, event}) => [type, frame, sequence, event]);
  assert.deepStrictEqual(sent[0], {type: 'ask', videoControl: 1});
  assert.deepStrictEqual(inputs, [['input', 7, 1, {kind: 'tap', x: 540, y: 1200}],
    ['input', 7, 2, {kind: 'drag', x: 60, y: 600, toX: 1079, toY: 1800, ms: inputs[1][3].ms}],
    ['input', 7, 3, {kind: 'text', text: 'hello'}]]);
});
