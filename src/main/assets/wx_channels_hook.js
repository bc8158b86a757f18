// Installed by WebHost in every frame of the WeChat Channels pages: hands each XHR and fetch
// response to the app's __HC_WX bridge (ResponseBridge.onResponse), which keeps the live messages
// and the account and drops the rest.
(function () {
  if (window.__hcWxHooked) return;
  window.__hcWxHooked = true;
  function report(url, body, status, method) {
    try {
      // The bridge reads its second argument as the URL and its fourth as the body.
      if (window.__HC_WX) window.__HC_WX.onResponse(String(method || 'GET'), String(url || ''), status | 0, String(body || ''));
    } catch (e) {}
  }
  var open = XMLHttpRequest.prototype.open;
  var send = XMLHttpRequest.prototype.send;
  XMLHttpRequest.prototype.open = function (method, url) {
    this.__hcMethod = method;
    this.__hcUrl = url;
    return open.apply(this, arguments);
  };
  XMLHttpRequest.prototype.send = function () {
    var xhr = this;
    xhr.addEventListener('load', function () {
      var body = '';
      try {
        body = xhr.responseType === '' || xhr.responseType === 'text' ? xhr.responseText : JSON.stringify(xhr.response);
      } catch (e) {}
      report(xhr.responseURL || xhr.__hcUrl, body, xhr.status, xhr.__hcMethod);
    });
    return send.apply(this, arguments);
  };
  if (window.fetch) {
    var originalFetch = window.fetch;
    window.fetch = function (input, init) {
      var method = (init && init.method) || (input && input.method) || 'GET';
      return originalFetch.apply(this, arguments).then(function (response) {
        try {
          response.clone().text().then(function (body) { report(response.url, body, response.status, method); });
        } catch (e) {}
        return response;
      });
    };
  }
})();
