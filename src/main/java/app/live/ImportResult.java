package app.live;

import java.util.List;

/**
 * The links the backend found in a pasted text (KeyValue2: key the short link, value its label)
 * and the ones it set aside (StringPair3: first the link, second the reason, such as "duplicate"
 * or "not_douyin_short_link").
 */
public final class ImportResult {
    public final List<KeyValue2> links;
    public final List<StringPair3> issues;

    public ImportResult(List<KeyValue2> links, List<StringPair3> issues) {
        this.links = links;
        this.issues = issues;
    }
}
