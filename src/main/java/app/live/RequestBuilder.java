package app.live;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.JsonBodies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The fields are untyped, and their meaning depends on how the instance was built. Each method
 * casts them for one mode only. build, setUrl and addHeader need the kind 6 constructor. onAck,
 * markAccepted and reset need the string and set state of the other kinds. The update-op methods
 * need lists in buffer and url, a pool in method and a callback in body.
 */
public final class RequestBuilder {
  public Object url;
  public Object method;
  public Object body;
  public Object entries;
  public Object buffer;

  public RequestBuilder() {
  }

  public RequestBuilder(int kind) {
      // Kind 6 is HTTP request mode: it defaults to GET with an empty tag map and a header
      // container. Every other kind starts the acknowledgement state with empty strings and an
      // insertion-ordered id set.
      if (kind == 6) {
          this.entries = new LinkedHashMap();
          this.method = "GET";
          this.buffer = new B.f(20);
      } else {
          this.body = new UuidSupplier();
          this.entries = new LinkedHashSet();
          this.method = "";
          this.url = "";
          this.buffer = "";
      }
  }

  public RequestBuilder(Context context, b1.q_2 httpClient, String token) {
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
   * setUrl must run first. An empty tag map uses a shared constant. Otherwise the tags are
   * snapshotted, so later builder changes do not alter the built request.
   */
  public HttpRequest build() {
    b1.m_2 requestUrl = (b1.m_2) url;
    if (requestUrl == null) {
      throw new IllegalStateException("url == null");
    }
    Map tags = (LinkedHashMap) entries;
    Map immutableTags;
    if (tags.isEmpty()) {
      immutableTags = M0.r_2.f;
    } else {
      immutableTags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
    }
    return new HttpRequest(
        requestUrl, (String) method, ((B.f) buffer).t(),
        (JsonBodies) body, immutableTags);
  }

  /**
   * Checks whether a pending add (1) or move (8) lands on the position once later ops in the list
   * are replayed.
   */
  public boolean isPositionUpdated(int position){
    ArrayList<Y.a_2> buffer = (ArrayList) this.buffer;
    int size = buffer.size();
    for (int i = 0; i < size; i++) {
      Y.a_2 item = buffer.get(i);
      int type = item.a;
      if (type == 8) {
        if (findPositionOffset(item.c, i + 1) != position) {
          continue;
        }
        return true;
      }
      if (type == 1) {
        int addStart = item.b;
        int addEnd = item.c + addStart;
        while (addStart < addEnd) {
          if (findPositionOffset(addStart, i + 1) == position) {
            return true;
          }
          addStart++;
        }
      }
    }
    return false;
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

  /**
   * Ops in buffer only reach callback.a, and ops in url are also dispatched by position. Both
   * lists are recycled, so their ops must not be used afterwards.
   */
  public void dispatchUpdates() {
    Y.z callback = (Y.z) body;
    ArrayList<Y.a_2> pendingUpdates = (ArrayList) buffer;
    int n = pendingUpdates.size();
    for (int i = 0; i < n; i++) {
      callback.a(pendingUpdates.get(i));
    }
    recycleUpdates(pendingUpdates);
    pendingUpdates = (ArrayList) url;
    n = pendingUpdates.size();
    for (int i = 0; i < n; i++) {
      Y.a_2 update = pendingUpdates.get(i);
      switch (update.a) {
        case 1:
          callback.a(update);
          callback.d(update.b, update.c);
          break;
        case 2:
          callback.a(update);
          int itemCount = update.c;
          RecyclerView recyclerView = callback.a;
          recyclerView.O(update.b, itemCount, true);
          recyclerView.k0 = true;
          recyclerView.h0.c += itemCount;
          break;
        case 4:
          callback.a(update);
          callback.c(update.b, update.c);
          break;
        case 8:
          callback.a(update);
          callback.e(update.b, update.c);
          break;
      }
    }
    recycleUpdates(pendingUpdates);
  }

  /**
   * Splits a remove (2) or update (4) into runs that stay contiguous after offsetting. Removes
   * step by 0 because the next item shifts into the same slot, while updates step by 1. For
   * example, an update at 5 with count 3, where 5, 6 and 7 map to 5, 6 and 9, dispatches (5,2) and
   * then (9,1).
   */
  public void dispatchUpdate(Y.a_2 update) {
    I.b pool = (I.b) method;
    if (update.a == 1 || update.a == 8) {
      throw new IllegalArgumentException("should not dispatch add or move for pre layout");
    }
    int offsetPositionForDispatch = updatePosition(update.b, update.a);
    int positionStart = update.b;
    int positionMultiplier;
    switch (update.a) {
      case 2:
        positionMultiplier = 0;
        break;
      case 4:
        positionMultiplier = 1;
        break;
      default:
        throw new IllegalArgumentException("op should be remove or update." + update);
    }
    // UPDATE and REMOVE
    int continuousRange = 1;
    for (int i = 1; i < update.c; i++) {
      int offsetNext = updatePosition(positionMultiplier * i + update.b, update.a);
      int type = update.a;
      boolean continuous = type == 2
          ? offsetNext == offsetPositionForDispatch
          : type == 4 && offsetNext == offsetPositionForDispatch + 1;
      if (continuous) {
        continuousRange++;
      } else {
        // need to dispatch this separately
        Y.a_2 tmp = obtainUpdateOp(type, offsetPositionForDispatch, continuousRange);
        dispatchFirstPass(tmp, positionStart);
        pool.c(tmp);
        if (update.a == 4) {
          // Only updates advance the start, because removed items no longer occupy positions.
          positionStart += continuousRange;
        }
        continuousRange = 1;
        offsetPositionForDispatch = offsetNext;
      }
    }
    pool.c(update);
    // continuousRange is at least 1 here, so the last run is always dispatched.
    if (continuousRange > 0) {
      Y.a_2 tmp = obtainUpdateOp(update.a, offsetPositionForDispatch, continuousRange);
      dispatchFirstPass(tmp, positionStart);
      pool.c(tmp);
    }
  }

  public void dispatchFirstPass(Y.a_2 update, int positionStart) {
    Y.z callback = (Y.z) this.body;
    callback.a(update);
    switch (update.a) {
      case 2:
        int itemCount = update.c;
        RecyclerView recyclerView = callback.a;
        recyclerView.O(positionStart, itemCount, true);
        recyclerView.k0 = true;
        recyclerView.h0.c += itemCount;
        break;
      case 4:
        callback.c(positionStart, update.c);
        break;
      default:
        throw new IllegalArgumentException("only remove and update ops can be dispatched in first pass");
    }
  }

  /**
   * Replays ops from firstOp onward and returns -1 if a later remove covers the position. For
   * example, 5 after a remove at 2 of 2 becomes 3, and after an add at 1 of 4 becomes 7.
   */
  public int findPositionOffset(int position, int firstOp) {
    ArrayList<Y.a_2> updates = (ArrayList) buffer;
    int n = updates.size();
    for (int i = firstOp; i < n; i++) {
      Y.a_2 nextOp = updates.get(i);
      switch (nextOp.a) {
        case 8:
          if (nextOp.b == position) {
            position = nextOp.c;
          } else {
            if (nextOp.b < position) {
              position--;
            }
            if (nextOp.c <= position) {
              position++;
            }
          }
          break;
        case 2:
          if (nextOp.b <= position) {
            if (position < nextOp.b + nextOp.c) {
              return -1;
            }
            position -= nextOp.c;
          }
          break;
        case 1:
          if (nextOp.b <= position) {
            position += nextOp.c;
          }
          break;
      }
    }
    return position;
  }

  public void useGet() {
    setMethod("GET", null);
  }

  public boolean hasPendingUpdates() {
    return ((ArrayList) url).size() > 0;
  }

  public void addHeader(String name, String value) {
    B.f headers = (B.f) buffer;
    headers.getClass();
    j1.l_2.l(name);
    j1.l_2.o(value, name);
    headers.y(name);
    headers.s(name, value);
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
   * allowed only where j1.d_2.y permits it.
   */
  public void setMethod(String method, JsonBodies body) {
    if (method.length() <= 0) {
      throw new IllegalArgumentException("method.isEmpty() == true");
    }

    if (body == null) {
      if (method.equals("POST")
          || method.equals("PUT")
          || method.equals("PATCH")
          || method.equals("PROPPATCH")
          || method.equals("REPORT")) {
        throw new IllegalArgumentException("method " + method + " must have a request body.");
      }
    } else {
      if (!j1.d_2.y(method)) {
        throw new IllegalArgumentException("method " + method + " must not have a request body.");
      }
    }

    this.method = method;
    this.body = body;
  }

  public Y.a_2 obtainUpdateOp(int cmd, int startPosition, int itemCount) {
    // A pooled op is reused when available, and all three fields are overwritten either way.
    Y.a_2 updateOp = (Y.a_2) ((I.b) method).a();
    if (updateOp == null) {
      updateOp = new Y.a_2();
      updateOp.a = cmd;
      updateOp.b = startPosition;
      updateOp.c = itemCount;
    } else {
      updateOp.a = cmd;
      updateOp.b = startPosition;
      updateOp.c = itemCount;
    }
    return updateOp;
  }

  /**
   * The op is recorded and the callback is notified immediately. Removes pass false here, where
   * the dispatch paths pass true.
   */
  public void addUpdate(Y.a_2 update) {
    Y.z callback = (Y.z) body;
    ((ArrayList) buffer).add(update);
    switch (update.a) {
      case 1:
        callback.d(update.b, update.c);
        break;
      case 2:
        int posStart = update.b;
        int itemCount = update.c;
        RecyclerView recyclerView = callback.a;
        recyclerView.O(posStart, itemCount, false);
        recyclerView.k0 = true;
        break;
      case 4:
        callback.c(update.b, update.c);
        break;
      case 8:
        callback.e(update.b, update.c);
        break;
      default:
        throw new IllegalArgumentException("Unknown update op type for " + update);
    }
  }

  public void recycleUpdates(ArrayList<Y.a_2> updates) {
    int n = updates.size();
    for (int i = 0; i < n; i++) {
      ((I.b) method).c(updates.get(i));
    }
    updates.clear();
  }

  /**
   * Walks pending ops from newest to oldest, undoing their shift of the position. Meanwhile it
   * moves those ops to make room for the new add (1) or remove (2). For example, a pending add at
   * 2 of 3 turns position 7 into 4.
   */
  public int updatePosition(int position, int removedType) {
    I.b pool = (I.b) method;
    ArrayList<Y.a_2> pending = (ArrayList) buffer;
    for (int i = pending.size() - 1; i >= 0; i--) {
      Y.a_2 updateOp = pending.get(i);
      int op = updateOp.a;
      if (op == 8) {
        int from = updateOp.b;
        int to = updateOp.c;
        if (from < to) {
          int min = from;
          from = to;
          to = min;
        }
        if ((to <= position) && (position <= from)) {
          // working at same spot
          if (to == updateOp.b) {
            if (removedType == 1) {
              updateOp.c = updateOp.c + 1;
            } else if (removedType == 2) {
              updateOp.c = updateOp.c - 1;
            }
            position++;
          } else {
            if (removedType == 1) {
              updateOp.b = updateOp.b + 1;
            } else if (removedType == 2) {
              updateOp.b = updateOp.b - 1;
            }
            position--;
          }
        } else if (position < updateOp.b) {
          if (removedType == 1) {
            updateOp.b = updateOp.b + 1;
            updateOp.c = updateOp.c + 1;
          } else if (removedType == 2) {
            updateOp.b = updateOp.b - 1;
            updateOp.c = updateOp.c - 1;
          }
        }
      } else {
        if (updateOp.b <= position) {
          if (op == 1) {
            position -= updateOp.c;
          } else if (op == 2) {
            position += updateOp.c;
          }
        } else {
          if (removedType == 1) {
            updateOp.b = updateOp.b + 1;
          } else if (removedType == 2) {
            updateOp.b = updateOp.b - 1;
          }
        }
      }
    }
    // Moves that became no-ops or negative, and ops left with no items, are dropped and returned
    // to the pool.
    for (int i = pending.size() - 1; i >= 0; i--) {
      Y.a_2 op = pending.get(i);
      if (op.a == 8) {
        if ((op.c == op.b) || (op.c < 0)) {
          pending.remove(i);
          pool.c(op);
        }
      } else if (op.c <= 0) {
        pending.remove(i);
        pool.c(op);
      }
    }
    return position;
  }

  public void setUrl(String url) {
    // Silently replace web socket URLs with HTTP URLs.
    if (a1.k_2.q0(url, "ws:", true)) {
      String substring = url.substring(3);
      url = "http:" + substring;
    } else if (a1.k_2.q0(url, "wss:", true)) {
      String substring = url.substring(4);
      url = "https:" + substring;
    }

    b1.l_2 builder = new b1.l_2();
    builder.d(null, url);
    this.url = builder.b();
  }
}
