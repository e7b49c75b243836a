// The page scripts: each routes its plugin's Capacitor calls over its channel and hands the
// replies back. Run with: node --test src/test/js
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const assets = path.join(__dirname, '../../main/assets/public');

function page(script, channelName) {
  const sent = [];
  const other = [];
  const win = {
    Capacitor: { toNative: (pluginName) => other.push(pluginName), Exception: Error },
    [channelName]: { postMessage: (message) => sent.push(JSON.parse(message)) },
  };
  vm.runInNewContext(fs.readFileSync(path.join(assets, script), 'utf8'), { window: win });
  const reply = (result) => win[channelName].onmessage({ data: JSON.stringify(result) });
  return { cap: win.Capacitor, sent, other, reply };
}

test('files script sends RevierFiles calls on its channel and settles the promise', async () => {
  const { cap, sent, other, reply } = page('revier-files-bridge.js', 'revierFilesBridge');
  const token = new Promise((resolve, reject) => cap.toNative('RevierFiles', 'begin', { bytes: 3 }, { resolve, reject }));
  const failed = new Promise((resolve, reject) => cap.toNative('RevierFiles', 'share', {}, { resolve, reject }));
  cap.toNative('Console', 'log', {});

  assert.deepStrictEqual(other, ['Console']);
  assert.strictEqual(sent.length, 2);
  const { callbackId, ...call } = sent[0];
  assert.match(callbackId, /^[A-Za-z0-9_.-]{1,80}$/);
  assert.deepEqual(call, { pluginId: 'RevierFiles', methodName: 'begin', options: { bytes: 3 } });

  reply({ callbackId, pluginId: 'RevierFiles', methodName: 'begin', save: false, success: true, data: { token: 't' } });
  assert.deepEqual(await token, { token: 't' });
  reply({ callbackId: sent[1].callbackId, save: false, success: false, error: { message: 'm', code: 'file_export_failed' } });
  await assert.rejects(failed, { code: 'file_export_failed' });
});

test('purchases script keeps a listener callback while its replies say save', () => {
  const { cap, sent, reply } = page('revier-purchases-bridge.js', 'revierPurchasesBridge');
  const events = [];
  cap.toNative('RevierPurchases', 'addListener', { eventName: 'purchaseUpdated' }, { callback: (data) => events.push(data) });
  const { callbackId } = sent[0];
  assert.strictEqual(sent[0].pluginId, 'RevierPurchases');

  reply({ callbackId, save: true, success: true, data: { status: 'purchased' } });
  reply({ callbackId, save: true, success: true, data: { status: 'pending' } });
  assert.deepEqual(events, [{ status: 'purchased' }, { status: 'pending' }]);
});

test('without its channel a script leaves Capacitor alone', () => {
  const toNative = () => {};
  const win = { Capacitor: { toNative } };
  vm.runInNewContext(fs.readFileSync(path.join(assets, 'revier-files-bridge.js'), 'utf8'), { window: win });
  assert.strictEqual(win.Capacitor.toNative, toNative);
});
