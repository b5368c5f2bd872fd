/* Shared by poker.html and room.html: the login state, the card counter, the app's callbacks. */
var Poker = (function () {
  var params = new URLSearchParams(location.search);
  var AUTH_KEY = 'poker_auth';
  var RANKS = ['3', '4', '5', '6', '7', '8', '9', '10', 'J', 'Q', 'K', 'A', '2', '小王', '大王'];
  var STATUS = { listening: '正在听…', 'need-permission': '需要录音权限', idle: '' };
  var current = null;

  function byId(id) { return document.getElementById(id); }

  function valid(a) { return !!(a && a.code && Number(a.validUntil) > Date.now()); }

  function save(a) {
    localStorage.setItem(AUTH_KEY, JSON.stringify({ code: a.code, validUntil: Number(a.validUntil), tier: a.tier || 'basic' }));
  }

  /** ?auth= (Base64 of UTF-8 JSON) while unexpired, else the login saved earlier, else null. */
  function login() {
    var a = null;
    try { a = JSON.parse(decodeURIComponent(escape(atob(params.get('auth'))))); } catch (e) {}
    if (valid(a)) { save(a); return a; }
    try { a = JSON.parse(localStorage.getItem(AUTH_KEY)); } catch (e) { a = null; }
    if (valid(a)) return a;
    localStorage.removeItem(AUTH_KEY);
    return null;
  }

  function fullDeck() {
    var d = {};
    RANKS.forEach(function (r) { d[r] = r === '小王' || r === '大王' ? 1 : 4; });
    return d;
  }

  /** The cards that a text names; a word that is not made of card names is ignored. */
  function parseCards(text) {
    var cards = [];
    String(text).split(/[\s,，、。.]+/).forEach(function (word) {
      var m = word.match(/10|小王|大王|[2-9jqka]/gi);
      if (m && m.join('').length === word.length) m.forEach(function (c) { cards.push(c.toUpperCase()); });
    });
    return cards;
  }

  /** Shows what remains of each rank in el, for one table (kept in localStorage). */
  function counter(el, table) {
    var key = 'poker_counts_' + (table || 'default');
    var left = null;
    try { left = JSON.parse(localStorage.getItem(key)); } catch (e) {}
    left = left || fullDeck();

    function take(cards) {
      cards.forEach(function (r) { if (left[r] > 0) left[r]--; });
      store();
    }
    function store() {
      localStorage.setItem(key, JSON.stringify(left));
      render();
    }
    function render() {
      el.innerHTML = '';
      RANKS.forEach(function (r) {
        var b = document.createElement('button');
        b.className = left[r] ? 'card' : 'card gone';
        b.setAttribute('data-rank', r);
        b.innerHTML = '<b>' + r + '</b><span>' + left[r] + '</span>';
        b.onclick = function () { take([r]); };
        el.appendChild(b);
      });
      var reset = document.createElement('button');
      reset.className = 'reset';
      reset.textContent = '重置';
      reset.onclick = function () { left = fullDeck(); store(); };
      el.appendChild(reset);
    }
    render();
    current = { count: function (text) { take(parseCards(text)); } };
    return current;
  }

  /** A 语音 button that starts and stops the app's voice input. */
  function voiceButton(btn) {
    var on = false;
    btn.onclick = function () {
      on = !on;
      if (on) Android.startVoice(); else Android.stopVoice();
      btn.classList.toggle('on', on);
    };
  }

  function count(text) { if (current) current.count(text); }

  window.onVoiceResult = count;
  window.onVoiceStatus = function (status) {
    var el = byId('voiceStatus');
    if (el) el.textContent = status in STATUS ? STATUS[status] : status;
  };
  window.__setDiag = function (version, name) {
    var el = byId('diag');
    if (el) el.textContent = name + ' v' + version;
  };

  return {
    params: params,
    server: params.get('server') || 'https://poker-helper.example',
    byId: byId,
    login: login,
    save: save,
    counter: counter,
    count: count,
    voiceButton: voiceButton,
    say: function (text) { byId('msg').textContent = text; }
  };
})();
