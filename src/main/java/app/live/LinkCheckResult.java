/*
 * Turns the linkCheck object of a backend JSON reply into a verdict code plus an optional link
 * type. Anything missing, malformed or unrecognized collapses to the shared NONE_RESULT. parseJson
 * pulls linkCheck out of raw text and hands it to parse, and toString prints the verdict name with
 * the link type after a colon.
 */
package app.live;

import org.json.JSONObject;

public final class LinkCheckResult {
  public static final int NONE = 1;
  public static final int ACCEPTED = 2;
  public static final int NOT_FOUND = 3;
  public static final int UNVERIFIED = 4;

  public static final LinkCheckResult NONE_RESULT = new LinkCheckResult("", NONE);

  public final int verdict;
  public final String linkType;

  public LinkCheckResult(String linkType, int verdict) {
    this.linkType = linkType;
    this.verdict = verdict;
  }

  public static LinkCheckResult parse(JSONObject body) {
    if (body == null) return NONE_RESULT;
    String verdict = body.optString("verdict", "").trim();
    switch (verdict) {
      case "not_found":
        return new LinkCheckResult("", NOT_FOUND);
      case "unverified":
        return new LinkCheckResult("", UNVERIFIED);
      case "not_live_link":
        // not_live_link counts as ACCEPTED only for store, product or groupbuy. Any other or null
        // link type becomes NOT_FOUND, so every ACCEPTED result from parse carries a type.
        String linkType = body.isNull("linkType")
            ? ""
            : body.optString("linkType", "").trim();
        switch (linkType) {
          case "store":
          case "product":
          case "groupbuy":
            return new LinkCheckResult(linkType, ACCEPTED);
          default:
            return new LinkCheckResult("", NOT_FOUND);
        }
      default:
        return NONE_RESULT;
    }
  }

  public static LinkCheckResult parseJson(String responseText) {
    if (responseText == null || responseText.trim().isEmpty()) return NONE_RESULT;
    try {
      return parse(new JSONObject(responseText).optJSONObject("linkCheck"));
    } catch (Exception ignored) {
      return NONE_RESULT;
    }
  }

  @Override
  public String toString() {
    String base;
    switch (verdict) {
      case ACCEPTED:
        // ACCEPTED prints as the wire verdict, so a product link gives NOT_LIVE_LINK:product.
        base = "NOT_LIVE_LINK";
        break;
      case NOT_FOUND:
        base = "NOT_FOUND";
        break;
      case UNVERIFIED:
        base = "UNVERIFIED";
        break;
      case NONE:
        base = "NONE";
        break;
      default:
        base = "null";
    }
    return base + (linkType.isEmpty() ? "" : ":" + linkType);
  }
}
