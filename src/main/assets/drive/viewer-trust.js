// This device's viewing key: an ECDSA P-256 pair made once and kept in the page's storage as a
// JWK. The public key goes out in the form CastTrust.key reads (base64url X.509
// SubjectPublicKeyInfo, 122 characters) and signatures in the form CastTrust.verifies reads
// (base64url raw r||s, 86 characters).
(function () {
  var P256 = {name: 'ECDSA', namedCurve: 'P-256'};

  function base64url(buffer) {
    return btoa(String.fromCharCode.apply(null, new Uint8Array(buffer)))
      .replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
  }

  var pair = (async function () {
    var jwk = JSON.parse(localStorage.getItem('zerox-view-key'));
    if (!jwk) {
      var made = await crypto.subtle.generateKey(P256, true, ['sign', 'verify']);
      jwk = await crypto.subtle.exportKey('jwk', made.privateKey);
      localStorage.setItem('zerox-view-key', JSON.stringify(jwk));
    }
    var publicKey = await crypto.subtle.importKey('jwk',
      {kty: 'EC', crv: 'P-256', x: jwk.x, y: jwk.y}, P256, true, ['verify']);
    return {
      privateKey: await crypto.subtle.importKey('jwk', jwk, P256, false, ['sign']),
      key: base64url(await crypto.subtle.exportKey('spki', publicKey))
    };
  })();

  window.ZeroXTrust = {
    key: async function () {
      return (await pair).key;
    },
    // Signs the JSON array of the fixed tag and the five fields, the message CastTrust.verifies
    // checks.
    sign: async function (fields) {
      var message = new TextEncoder().encode(JSON.stringify(['zerox-view-v1'].concat(fields)));
      return base64url(await crypto.subtle.sign(
        {name: 'ECDSA', hash: 'SHA-256'}, (await pair).privateKey, message));
    }
  };
})();
