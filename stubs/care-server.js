// Stand-in for the family-care server, which can't be had here: a small working replacement that keeps
// the elders of stubs/elders.json in memory and answers the elder app's GET and POST.
// The robot's replies are written by this stand-in from what was sent; the service's AI is not rebuilt.
// Run: node stubs/care-server.js [port]   (listens on 127.0.0.1, port 3000 by default)
const http = require('http');
const fs = require('fs');
const path = require('path');

const elders = JSON.parse(fs.readFileSync(path.join(__dirname, 'elders.json'), 'utf8'));
const port = Number(process.argv[2] || 3000);

function robotReply(text, mood) {
  if (mood === 'help') return `收到：“${text}” 我已经通知您的家人，请待在原地别走动。`;
  if (mood === 'unwell') return `听到您不舒服，我很担心。先坐下歇一歇，我会告诉家人。`;
  if (mood === 'fine') return '太好了，家人知道您挺好就放心了。';
  return `您说“${text}”，我记下了。还想跟我聊点什么？`;
}

function addMessage(elder, role, text, kind) {
  const id = elder.messages.reduce((max, m) => Math.max(max, m.id), 0) + 1;
  elder.messages.push({ id, role, text, kind, createdAt: new Date().toISOString() });
}

function act(elder, body) {
  if (body.action === 'message') {
    const text = String(body.text || '').trim();
    if (!text) return '消息不能为空';
    addMessage(elder, 'elder', text, body.mood || 'chat');
    addMessage(elder, 'robot', robotReply(text, body.mood), 'reply');
    elder.checkin = null;
  } else if (body.action === 'location') {
    if (!elder.locationRequest || elder.locationRequest.id !== body.requestId) return '没有待回复的位置请求';
    elder.locations = (elder.locations || []).concat({ requestId: body.requestId, latitude: body.latitude, longitude: body.longitude });
    elder.locationRequest = null;
  } else {
    return '不支持的操作';
  }
}

// The locations the elder sent stay on the stand-in; the app is answered with the rest.
const stateOf = ({ locations, ...state }) => ({ state });

function answer(res, code, json) {
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(json));
}

http.createServer((req, res) => {
  const match = /^\/api\/care\/elder\/([^/?]+)/.exec(req.url);
  const elder = match && elders[decodeURIComponent(match[1])];
  if (!elder) return answer(res, 404, { error: '找不到这位长辈' });
  if (req.method === 'GET') return answer(res, 200, stateOf(elder));
  let data = '';
  req.on('data', (chunk) => (data += chunk));
  req.on('end', () => {
    let body;
    try { body = JSON.parse(data); } catch {}
    if (typeof body !== 'object' || !body) return answer(res, 400, { error: '请求格式不对' });
    const error = act(elder, body);
    if (error) return answer(res, 400, { error });
    answer(res, 200, stateOf(elder));
  });
}).listen(port, '127.0.0.1', () => console.log(`care-server stand-in on http://127.0.0.1:${port}`));
