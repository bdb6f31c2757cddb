package unlimited.core.util.archive;

import unlimited.core.util.ObjectUtil;

/**
 * Two values read as public fields, first and second (also an ObjectUtil.Pair).
 */
public class Pair<A, B> extends ObjectUtil.Pair<A, B> {

	public final A first;
	public final B second;

	public Pair(A first, B second) {
		super(first, second);
		this.first = first;
		this.second = second;
	}
}
