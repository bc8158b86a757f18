package app.live;

import java.util.ArrayList;
import java.util.List;

/**
 * Each list goes through ListUtils.unmodifiableCopy at construction. EMPTY is one shared instance.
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
		primaryList = ListUtils.unmodifiableCopy(primary);
		secondaryList = ListUtils.unmodifiableCopy(secondary);
		tertiaryList = ListUtils.unmodifiableCopy(tertiary);
		quaternaryList = ListUtils.unmodifiableCopy(quaternary);
	}


}
