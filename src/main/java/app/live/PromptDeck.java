/*
 * The constructor gives items and allItems separate copies of its list, and a null list gives two
 * empty lists. replaceItems stores the passed list itself as allItems and resets state to 1. Its
 * first call sets loaded and returns a copy for immediate use. Every later call puts a copy in
 * pendingItems and returns null, so a null return means the new items were deferred.
 */
package app.live;

import java.util.ArrayList;
import java.util.List;

// Prompt list state: loaded items, a deferred replacement and the page index.
public final class PromptDeck {
    public final int id;
    public final String title;
    public ArrayList<String> items;
    public ArrayList<String> allItems;
    public int pageIndex;
    public boolean loaded;
    public ArrayList<String> pendingItems;
    public int state = 1;

    public PromptDeck(int i, String str, ArrayList arrayList) {
        this.id = i;
        this.title = str;
        this.items = copyList(arrayList);
        this.allItems = copyList(arrayList);
    }

    public static ArrayList copyList(List<?> list) {
        if (list == null) {
            return new ArrayList();
        }
        return new ArrayList<>(list);
    }

    public final ArrayList replaceItems(ArrayList items) {
        this.allItems = items;
        this.state = 1;
        if (this.loaded) {
            this.pendingItems = copyList(items);
            return null;
        }
        this.loaded = true;
        return copyList(items);
    }
}
