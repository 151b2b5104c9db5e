// The device directory: this phone's ID, the account's live devices, and opening one by its ID.
// Every Drive operation goes through the app's bridge. This screen's presence and outbox are
// published with "write", following the rules CastDirectory keeps for a sharing phone.
(function () {
  var t = ZeroXMobileText.t;
  var pending = {}, calls = 0;
  var self = null, offset = 0, devices = [], seen = {};
  var outbox = [], sequence = 0, written = 0, lastWrite = Date.now();

  function $(id) {
    return document.getElementById(id);
  }

  // The body arrives as a JSON string. A status other than 200 rejects with that status.
  window.ZeroXReply = function (id, status, body) {
    var waiting = pending[id];
    delete pending[id];
    if (waiting) status === 200 ? waiting.resolve(JSON.parse(body)) : waiting.reject(status);
  };

  function call(op, payload) {
    return new Promise(function (resolve, reject) {
      pending[++calls] = {resolve: resolve, reject: reject};
      ZeroXAndroid.call(calls, op, JSON.stringify(payload || {}));
    });
  }

  // Settings, Copy my ID, Share this phone and Exit get no reply.
  function command(op) {
    ZeroXAndroid.call(++calls, op, '{}');
  }

  // Drive time in seconds, the clock of the outbox's "sent" values.
  function now() {
    return (Date.now() + offset) / 1000;
  }

  function failure(status) {
    return status === 401 ? t('登入已到期，請重新登入。', 'Your sign-in expired. Sign in again.')
      : status === 429 ? t('裝置同步忙碌中，稍後會再試。', 'Device sync is busy. Trying again shortly.')
      : t('裝置同步中斷，正在重試…', 'Device sync was interrupted. Retrying…');
  }

  // Messages expire after 45 s. The outbox holds at most 64 messages and about 235000 bytes, and
  // a message that does not fit is dropped. n is sequence + 1, so numbers stay consecutive.
  function send(to, sid, type, data) {
    var time = now();
    outbox = outbox.filter(function (item) { return item.sent >= time - 45; });
    if (outbox.length >= 64) return;
    data.sid = sid;
    var message = {n: sequence + 1, sent: time, to: to, type: type, data: data};
    if (new TextEncoder().encode(JSON.stringify(outbox.concat(message))).length > 235000) return;
    outbox.push(message);
    sequence++;
  }

  // Writes when something was queued, and otherwise every 9 s, so the presence stays inside the
  // 35 s that other devices count as live.
  async function publish() {
    if (written === sequence && Date.now() - lastWrite < 9000) return;
    var time = now(), target = sequence;
    outbox = outbox.filter(function (item) { return item.sent >= time - 45; });
    await call('write', {sequence: target, messages: outbox});
    written = target;
    lastWrite = Date.now();
  }

  // Live devices as CastDirectory reads presence files: other screens of the account, not this
  // phone's own, each named without control or bidi override characters and cut to 80.
  async function refresh() {
    var listed = await call('list');
    offset = listed.now - Date.now();
    devices = [];
    listed.files.forEach(function (file) {
      var props = file.appProperties || {};
      if (props.zxKind !== 'zerox-connect-presence-v1' || props.zxProbe !== '1'
          || !/^(computer|mobile)$/.test(props.zxPlatform) || !/^[0-9a-f]{32}$/.test(props.zxDevice)
          || props.zxDevice === self.deviceKey || !/^[A-Za-z0-9_-]{24}$/.test(props.zxPeer)
          || props.zxPeer === self.peer
          || (props.zxAudience || '*') !== '*' && props.zxAudience !== self.peer) return;
      var name = (file.name || '').replace(/[\u0000-\u001f\u007f\u202a-\u202e\u2066-\u2069]/g, ' ')
        .trim().slice(0, 80);
      devices.push({
        peer: props.zxPeer, name: name || t('裝置', 'Device'), computer: props.zxPlatform === 'computer',
        sharing: props.zxSharing === '1', ready: props.zxSharing === '1' || props.zxAvailable === '1',
        code: props.zxFixedCode, owner: props.zxOwner, sequence: Number(props.zxSeq)
      });
    });
    render();
  }

  // Reads the device being viewed when its sequence moved past the last one read. A message
  // counts only if it is addressed here, its n is in (last read, sequence] and it was sent within
  // 48 s of the drive clock.
  async function receive() {
    var peer = ZeroXViewer.peer();
    if (!peer) return;
    var device = devices.find(function (item) { return item.peer === peer; });
    if (!device) return ZeroXViewer.gone();
    var before = seen[peer] || 0;
    if (!(device.sequence > before)) return;
    var source = await call('read', {peer: peer});
    if (!(source.sequence >= before) || !Array.isArray(source.messages)) return;
    source.messages.slice(0, 64).forEach(function (message) {
      var data = message && message.data;
      if (!data || message.to !== self.peer || !(message.n > before) || message.n > source.sequence
          || !(Math.abs(now() - message.sent) <= 48) || !/^[0-9a-f]{32}$/.test(data.sid)) return;
      ZeroXViewer.receive(peer, data.sid, message.type, data);
    });
    seen[peer] = source.sequence;
  }

  // Every 1.2 s while a device is being asked or viewed, as a sharing phone polls, and every 5 s
  // otherwise.
  async function poll() {
    try {
      await publish();
      await refresh();
      await receive();
      $('sync').textContent = '';
    } catch (status) {
      $('sync').textContent = failure(status);
    }
    setTimeout(poll, ZeroXViewer.peer() ? 1200 : 5000);
  }

  function render() {
    if (!self) return;
    $('own').textContent = self.ownCode.replace(/^(...)(...)/, '$1 $2 ');
    var list = $('devices');
    list.replaceChildren();
    devices.forEach(function (device) {
      var item = document.createElement('button');
      item.textContent = device.name + ' · '
        + (device.computer ? t('電腦', 'Computer') : t('手機', 'Phone')) + ' · '
        + (device.sharing ? t('分享中', 'Sharing') : device.ready ? t('可連線', 'Available')
          : t('未分享', 'Not sharing'));
      item.disabled = !device.ready;
      item.onclick = function () { ZeroXViewer.open(device, self.peer, send); };
      list.appendChild(item);
    });
    if (!devices.length) list.textContent = t('沒有其他裝置在線上。', 'No other devices are online.');
  }

  // The ID must name exactly one owner among the account's claims, and the device is the live
  // one whose presence carries that ID and owner.
  async function open(code) {
    var notice = $('notice');
    if (!/^[1-9][0-9]{8}$/.test(code)) {
      notice.textContent = t('請輸入九位數裝置 ID。', 'Enter the nine-digit device ID.');
      return;
    }
    notice.textContent = t('正在尋找裝置…', 'Looking for the device…');
    try {
      var owners = (await call('claims', {code: code})).owners;
      await refresh();
      var device = owners.length === 1 && devices.find(function (item) {
        return item.code === code && item.owner === owners[0];
      });
      notice.textContent = !device ? t('找不到這個裝置 ID。', 'No device with this ID was found.')
        : !device.ready ? t('這個裝置目前沒有分享畫面。', 'This device is not sharing its screen.') : '';
      if (device && device.ready) ZeroXViewer.open(device, self.peer, send);
    } catch (status) {
      notice.textContent = failure(status);
    }
  }

  $('lookup').onsubmit = function (event) {
    event.preventDefault();
    open($('code').value);
  };
  $('settings').onclick = function () { command('mobile-settings'); };
  $('copy').onclick = function () { command('copy-own-id'); };
  $('share').onclick = function () { command('phone-share'); };
  $('exit').onclick = function () { command('exit'); };
  ZeroXMobileText.changed = render;
  ZeroXMobileText.refresh();
  call('start').then(function (start) {
    self = start;
    offset = start.now - Date.now();
    render();
    poll();
    if (start.deviceId) open(start.deviceId);
  }, function (status) {
    $('sync').textContent = failure(status);
  });
})();
