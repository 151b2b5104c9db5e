// Page text in the app's language, as UiText picks it: Traditional Chinese by default, English
// otherwise. Fixed text sits in data-t attributes as "繁體中文|English".
(function () {
  var language = 'zh-Hant';
  window.ZeroXMobileText = {
    t: function (traditional, english) {
      return language === 'zh-Hant' ? traditional : english;
    },
    // Runs at load and again after Settings, which may have changed the language. changed is
    // set by the directory so that text made from data is redrawn as well.
    refresh: function () {
      language = ZeroXAndroid.language();
      document.documentElement.lang = language;
      document.querySelectorAll('[data-t]').forEach(function (element) {
        var text = ZeroXMobileText.t.apply(null, element.dataset.t.split('|'));
        if (element.tagName === 'INPUT') element.placeholder = text;
        else element.textContent = text;
      });
      if (ZeroXMobileText.changed) ZeroXMobileText.changed();
    }
  };
})();
