package app.live;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The fields are untyped, and their meaning depends on how the instance was built. Each method
 * casts them for one mode only. build, setUrl and addHeader need the kind 6 constructor. onAck,
 * markAccepted and reset need the string and set state of the other kinds.
 */
public final class RequestBuilder {
  public Object url;
  public Object method;
  public Object body;
  public Object entries;
  public Object buffer;
  /** A go-live start preset (GoLiveStartArgs): the platform and the WeChat Channels account. */
  public Object liveOptions, channelsAccount;

  public RequestBuilder() {
  }

  public RequestBuilder(int kind) {
      // Kind 6 is HTTP request mode: it wraps an OkHttp Request.Builder, which defaults to GET.
      // Every other kind starts the acknowledgement state with empty strings and an
      // insertion-ordered id set.
      if (kind == 6) {
          this.buffer = new Request.Builder();
      } else {
          this.body = new UuidSupplier();
          this.entries = new LinkedHashSet();
          this.method = "";
          this.url = "";
          this.buffer = "";
      }
  }

  public RequestBuilder(Context context, OkHttpClient httpClient, String token) {
    // Only the application context is kept, so the builder does not hold a shorter-lived context
    // alive.
    Context applicationContext = context.getApplicationContext();
    this.url = applicationContext;
    this.buffer = new PreferenceStore(applicationContext);
    this.body = new UpdateChecker(httpClient);
    this.entries = new CommercialCredentialStore(applicationContext);
    this.method = token == null ? "" : token;
  }

  public RequestBuilder(String token, String url, String query, String body, List<String> entries) {
    this.method = token == null ? "" : token.trim();
    this.url = url == null ? "" : url.trim();
    this.buffer = query == null ? "" : query.trim();
    this.body = body == null ? "" : body.trim();
    // The list is copied, so later changes to the caller's list are not seen.
    this.entries =
        Collections.unmodifiableList(
            new ArrayList<>(entries == null ? Collections.<String>emptyList() : entries));
  }

  /**
   * The call is ignored unless the query equals the stored method, tracking is active (url is
   * non-empty) and the id is non-blank. Once an event is accepted, only its own id resets the
   * state. Until then, ids are remembered so a later markAccepted can match them.
   */
  public synchronized void onAck(String query, String url) {
    String requestId = url == null ? "" : url.trim();
    if (!((String) method).equals(query == null ? "" : query.trim())
        || ((String) this.url).isEmpty()
        || requestId.isEmpty()) {
      return;
    }
    if (!((String) buffer).isEmpty()) {
      if (((String) buffer).equals(requestId)) {
        reset();
      }
      return;
    }
    ((LinkedHashSet) entries).add(requestId);
    // At most 32 ids are kept. The 33rd evicts the first one added.
    while (((LinkedHashSet) entries).size() > 32) {
      // LinkedHashSet iterates from oldest to newest, so this preserves FIFO eviction.
      Iterator iterator = ((LinkedHashSet) entries).iterator();
      iterator.next();
      iterator.remove();
    }
  }

  /**
   * The first accepted id wins, and a different id is ignored afterwards. If that id was already
   * acknowledged, the state resets at once.
   */
  public synchronized void markAccepted(String query, String url, String buffer) {
    if (!matches(query, url)) {
      return;
    }
    String eventId = buffer.trim();
    if (eventId.isEmpty()) {
      throw new IllegalArgumentException("Accepted audio event ID is required.");
    }
    if (!((String) this.buffer).isEmpty() && !((String) this.buffer).equals(eventId)) {
      return;
    }
    this.buffer = eventId;
    if (((LinkedHashSet) entries).contains(eventId)) {
      reset();
    }
  }

  /**
   * setUrl must run first.
   */
  public Request build() {
    return ((Request.Builder) buffer).build();
  }

  /**
   * With a null executor nothing runs and the callback is never called.
   */
  public void submit(ExecutorService executor, final ResultCallback2 callback) {
    if (executor == null) {
      return;
    }
    executor.execute(new ActionRunnable4(this, 13, callback));
  }

  /**
   * Clearing url makes matches() false until tracking starts again.
   */
  public void reset() {
    url = "";
    buffer = "";
    ((LinkedHashSet) entries).clear();
  }

  public void useGet() {
    setMethod("GET", null);
  }

  public void addHeader(String name, String value) {
    ((Request.Builder) buffer).header(name, value);
  }

  public boolean hasMethod() {
    return method instanceof String && !((String) method).isEmpty();
  }

  public boolean isCompleted() {
    return "completed".equals(url);
  }

  public boolean isReady() {
    return !((String) method).isEmpty() && !((String) url).isEmpty();
  }

  public boolean matches(String query, String url) {
    if (((String) this.url).isEmpty()) {
      return false;
    }
    return this.method.equals(query == null ? "" : query.trim())
        && this.url.equals(url == null ? "" : url.trim());
  }

  /**
   * An empty method throws. POST, PUT, PATCH, PROPPATCH and REPORT require a body, and a body is
   * allowed only where OkHttp permits it.
   */
  public void setMethod(String method, RequestBody body) {
    ((Request.Builder) buffer).method(method, body);
  }

  public void setUrl(String url) {
    ((Request.Builder) buffer).url(url);
  }
}
