// Stand-in for the licence server that poker.html asks to log in with a card key (POST /api/login,
// body {code, deviceId}). The real one can't be had here, and this one refuses every login:
// {ok:false, msg}. It sends the CORS headers that the page, loaded from a file, needs.
// By itself: node stubs/licence-server.js PORT, then open poker.html?server=http://127.0.0.1:PORT
const http = require('http');

function createServer() {
  return http.createServer((req, res) => {
    res.setHeader('Access-Control-Allow-Origin', '*');
    res.setHeader('Access-Control-Allow-Methods', 'POST, OPTIONS');
    res.setHeader('Access-Control-Allow-Headers', 'Content-Type');
    if (req.method === 'OPTIONS') return res.writeHead(204).end();
    if (req.method !== 'POST' || req.url !== '/api/login') return res.writeHead(404).end();
    req.resume();
    req.on('end', () => {
      res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
      res.end(JSON.stringify({ ok: false, msg: '卡密无效或已过期' }));
    });
  });
}

if (require.main === module) {
  const port = Number(process.argv[2] || 8081);
  createServer().listen(port, '127.0.0.1', () => console.log(`licence stand-in on http://127.0.0.1:${port}`));
}
module.exports = createServer;
