// Views one sharing device with the exchange CastConnections speaks: a signed request, a signed
// answer to the device's offer, the video, and remote input on the "input" data channel in
// CastInput's messages.
(function () {
  var t = ZeroXMobileText.t, session = null, press = null;
  var ends = {
    declined: ['對方拒絕了觀看要求。', 'The request to view was declined.'],
    busy: ['對方正在和其他裝置連線。', 'The device is busy with another viewer.'],
    ended: ['觀看已結束。', 'Viewing ended.'],
    failed: ['連線失敗。', 'The connection failed.']
  };

  function $(id) {
    return document.getElementById(id);
  }

  function hex(buffer) {
    return Array.from(new Uint8Array(buffer), function (value) {
      return value.toString(16).padStart(2, '0');
    }).join('');
  }

  function random() {
    return hex(crypto.getRandomValues(new Uint8Array(16)));
  }

  // Ends the attempt and shows why. tell sends "end" so that the device stops waiting for it.
  function close(reason, tell) {
    var current = session;
    if (!current) return;
    session = null;
    if (tell) current.send(current.device.peer, current.sid, 'end', {});
    clearInterval(current.timer);
    if (current.pc) current.pc.close();
    if (current.live) ZeroXAndroid.viewing(false);
    $('video').srcObject = null;
    $('stats').textContent = '';
    controls(null);
    $('state').textContent = reason ? t.apply(null, ends[reason] || ends.ended) : '';
    $('stop').hidden = true;
    $('back').hidden = false;
  }

  async function open(device, own, send) {
    close(null, true);
    var current = session = {device: device, own: own, send: send, sid: random(), nonce: random()};
    $('directory').hidden = true;
    $('viewer').hidden = false;
    $('stop').hidden = false;
    $('back').hidden = true;
    $('name').textContent = device.name;
    $('state').textContent = t('正在等待對方接受…', 'Waiting for the device to accept…');
    try {
      var sig = await ZeroXTrust.sign([current.sid, own, device.peer, current.nonce, 'request']);
      var data = {nonce: current.nonce, key: await ZeroXTrust.key(), sig: sig};
      if (session === current) send(device.peer, current.sid, 'request', data);
    } catch (error) {
      if (session === current) close('failed', false);
    }
  }

  // Answers the offer once ICE gathering is complete, with every candidate in the answer, and
  // signs it over the SHA-256 of its exact text. There is no reconnect: a connection that drops
  // ends the attempt.
  async function answer(current, offer) {
    var pc = current.pc = new RTCPeerConnection();
    pc.ontrack = function (event) {
      $('video').srcObject = event.streams[0] || new MediaStream([event.track]);
    };
    pc.ondatachannel = function (event) {
      if (event.channel.label === 'input') control(current, event.channel);
    };
    pc.onconnectionstatechange = function () {
      if (session !== current) return;
      if (pc.connectionState === 'connected' && !current.live) {
        current.live = true;
        ZeroXAndroid.viewing(true);
        $('state').textContent = '';
        current.timer = setInterval(stats, 1000, current);
      }
      if (/^(disconnected|failed|closed)$/.test(pc.connectionState)) close('failed', true);
    };
    $('state').textContent = t('正在連線…', 'Connecting…');
    try {
      await pc.setRemoteDescription({type: 'offer', sdp: offer});
      await pc.setLocalDescription(await pc.createAnswer());
      await new Promise(function (resolve) {
        pc.onicegatheringstatechange = function () {
          if (pc.iceGatheringState === 'complete') resolve();
        };
        pc.onicegatheringstatechange();
      });
      var sdp = pc.localDescription.sdp;
      var digest = hex(await crypto.subtle.digest('SHA-256', new TextEncoder().encode(sdp)));
      var sig = await ZeroXTrust.sign([current.sid, current.own, current.device.peer, current.nonce, digest]);
      if (session === current) current.send(current.device.peer, current.sid, 'answer', {sdp: sdp, sig: sig});
    } catch (error) {
      if (session === current) close('failed', true);
    }
  }

  // Resolution and frame rate of the incoming video, while the app's setting shows them.
  async function stats(current) {
    var shown = '';
    if (ZeroXAndroid.showStats()) {
      (await current.pc.getStats()).forEach(function (report) {
        if (report.type === 'inbound-rtp' && report.kind === 'video' && report.frameWidth) {
          shown = report.frameWidth + '×' + report.frameHeight + ' · '
            + Math.round(report.framesPerSecond || 0) + ' FPS';
        }
      });
    }
    if (session === current) $('stats').textContent = shown;
  }

  // input is null while the device offers no control, then "ready", "asking" or "granted".
  function controls(input) {
    if (session) session.input = input;
    var button = $('control');
    button.hidden = !input;
    button.disabled = input === 'asking';
    button.textContent = input === 'granted' ? t('停止控制', 'Stop control')
      : input === 'asking' ? t('等待手機允許控制…', 'Waiting for the phone to allow control…')
      : t('要求控制', 'Ask for control');
    $('typing').hidden = input !== 'granted';
  }

  function control(current, channel) {
    current.channel = channel;
    channel.onmessage = function (event) {
      if (session !== current) return;
      var message = JSON.parse(event.data);
      if (message.type === 'ready' || message.type === 'end' && current.input) controls('ready');
      if (message.type === 'unavailable') controls(null);
      if (message.type === 'accepted' && current.input === 'asking') {
        // Input counts only with this geometry and a rising sequence.
        current.grant = message;
        current.sequence = 0;
        controls('granted');
      }
    };
  }

  function input(event) {
    var current = session;
    if (!current || current.input !== 'granted') return;
    current.channel.send(JSON.stringify({
      type: 'input', frame: current.grant.geometry, sequence: ++current.sequence, event: event
    }));
  }

  // A point on the video in the accepted size, allowing for the bars that object-fit: contain
  // leaves around the picture. A point on the bars gives null, or the nearest edge with clamp.
  function point(event, clamp) {
    var box = $('video').getBoundingClientRect(), width = session.grant.width, height = session.grant.height;
    var scale = Math.min(box.width / width, box.height / height);
    var x = Math.floor((event.clientX - box.left - (box.width - width * scale) / 2) / scale);
    var y = Math.floor((event.clientY - box.top - (box.height - height * scale) / 2) / scale);
    if (clamp) {
      x = Math.min(Math.max(x, 0), width - 1);
      y = Math.min(Math.max(y, 0), height - 1);
    }
    return x >= 0 && y >= 0 && x < width && y < height ? {x: x, y: y} : null;
  }

  // A short press that moves less than 10 pixels on screen is a tap. Anything else is a drag for
  // as long as the press lasted, so a press held in place is a long press.
  $('video').onpointerdown = function (event) {
    var at = session && session.input === 'granted' && point(event);
    press = at && {at: at, x: event.clientX, y: event.clientY, time: Date.now()};
  };
  $('video').onpointerup = function (event) {
    var start = press, at = start && session && session.input === 'granted' && point(event, true);
    press = null;
    if (!at) return;
    var ms = Date.now() - start.time;
    if (ms < 500 && Math.hypot(event.clientX - start.x, event.clientY - start.y) < 10) {
      input({kind: 'tap', x: start.at.x, y: start.at.y});
    } else {
      input({kind: 'drag', x: start.at.x, y: start.at.y, toX: at.x, toY: at.y, ms: ms});
    }
  };
  $('typing').onsubmit = function (event) {
    event.preventDefault();
    input({kind: 'text', text: $('text').value});
    $('text').value = '';
  };
  $('control').onclick = function () {
    if (session.input === 'ready') {
      session.channel.send(JSON.stringify({type: 'ask', videoControl: 1}));
      controls('asking');
    } else if (session.input === 'granted') {
      session.channel.send(JSON.stringify({type: 'end'}));
      controls('ready');
    }
  };
  $('stop').onclick = function () {
    close(null, true);
    $('back').onclick();
  };
  $('back').onclick = function () {
    $('viewer').hidden = true;
    $('directory').hidden = false;
  };

  window.ZeroXViewer = {
    open: open,
    // The peer of the attempt under way, whose messages the directory reads.
    peer: function () {
      return session && session.device.peer;
    },
    // The device left the directory, so it can no longer answer.
    gone: function () {
      close('ended', false);
    },
    receive: function (from, sid, type, data) {
      var current = session;
      if (!current || from !== current.device.peer || sid !== current.sid) return;
      if (type === 'offer' && !current.pc) answer(current, data.sdp);
      if (type === 'end') close(data.reason || 'ended', false);
    }
  };
})();
