/*
 * A plain pair of trees. removeSubTree returns the detached branch as first and the tree it came
 * from as second.
 */
package cinnamon.shaded.datastructure;

public class TrailingWildcardTreeTuple<T> {
	private final TrailingWildcardTree<T> first;
	private final TrailingWildcardTree<T> second;

	public TrailingWildcardTreeTuple(TrailingWildcardTree<T> first, TrailingWildcardTree<T> second) {
		this.first = first;
		this.second = second;
	}

	public TrailingWildcardTree<T> getFirst() {
		return first;
	}

	public TrailingWildcardTree<T> getSecond() {
		return second;
	}
}
