// Routes the page's Capacitor calls of RevierPurchases over the verified web-message channel
// window.revierPurchasesBridge (PurchaseOriginBridge), and hands each reply to the promise or
// callback waiting on its callback id. Calls of other plugins keep Capacitor's own path. Without
// the channel this does nothing, and the app refuses RevierPurchases calls with untrusted_origin.
(function (win) {
  var channel = win.revierPurchasesBridge;
  var cap = win.Capacitor;
  if (!channel || !cap || typeof cap.toNative !== 'function') return;
  var pluginId = 'RevierPurchases';
  var callbacks = new Map();
  var count = Math.floor(Math.random() * 134217728);
  var toNative = cap.toNative;

  cap.toNative = function (pluginName, methodName, options, storedCallback) {
    if (pluginName !== pluginId) return toNative.apply(this, arguments);
    var callbackId = String(++count);
    if (storedCallback && (typeof storedCallback.callback === 'function' || typeof storedCallback.resolve === 'function')) {
      callbacks.set(callbackId, storedCallback);
    }
    channel.postMessage(JSON.stringify({
      callbackId: callbackId,
      pluginId: pluginId,
      methodName: methodName,
      options: options || {}
    }));
    return callbackId;
  };

  channel.onmessage = function (event) {
    var result = JSON.parse(event.data);
    var stored = callbacks.get(result.callbackId);
    if (!stored) return;
    var error = result.error && Object.assign(new (cap.Exception || Error)(result.error.message), result.error);
    if (typeof stored.callback === 'function') {
      if (result.success) stored.callback(result.data);
      else stored.callback(null, error);
    } else if (result.success) {
      stored.resolve(result.data);
    } else {
      stored.reject(error);
    }
    // A promise is answered once; a callback stays while its replies say save.
    if (typeof stored.callback !== 'function' || result.save === false) callbacks.delete(result.callbackId);
  };
})(window);
