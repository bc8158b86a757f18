package app.live;

import java.util.ArrayList;
import java.util.List;

/**
 * Each list goes through ListUtils.copyOf at construction. EMPTY is one shared instance.
 */
public final class ImmutableLists {
	public static final ImmutableLists EMPTY = new ImmutableLists(
			new ArrayList<>(),
			new ArrayList<>(),
			new ArrayList<>(),
			new ArrayList<>()
	);


	public final List primaryList;
	public final List secondaryList;
	public final List tertiaryList;
	public final List quaternaryList;


	public ImmutableLists(
			ArrayList primary,
			ArrayList secondary,
			ArrayList tertiary,
			ArrayList quaternary) {
		primaryList = ListUtils.copyOf(primary);
		secondaryList = ListUtils.copyOf(secondary);
		tertiaryList = ListUtils.copyOf(tertiary);
		quaternaryList = ListUtils.copyOf(quaternary);
	}


	/** Extra value of the legal page kind: 1 is the terms page, 2 the privacy page. */
	public static String legalPageKey(int kind) {
		return kind == 2 ? "privacy" : "terms";
	}
}
