/*
 * Small list and stream helpers: subset enumeration by recursive head and tail selection, copying
 * prepend and concat, and a depth-first topological sort. The sort places each element after its
 * dependencies and rejects cycles. topologicalSortByClassName first resolves dependency names to
 * list members by runtime class name.
 */
package cinnamon.shaded.datastructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class Lists {

	/**
	 * Sizes run from list.size() down to 0, so larger subsets come first and the empty list comes
	 * last. For [a, b] the order is [a, b], [a], [b], [].
	 */
	public static <T> Stream<List<T>> allCombinations(final List<T> list) {
		return Streams.descendingRange(list.size(), 0).flatMap(n -> combinations(list, n));
	}

	/**
	 * Each index picks a head and recurses only into later elements, so the original order is kept
	 * and no element repeats. If n exceeds the list size, the stream is empty.
	 */
	public static <T> Stream<List<T>> combinations(final List<T> list, final int n) {
		if (n == 0) return Stream.of(Collections.<T>emptyList());

		return IntStream.range(0, list.size()).boxed().flatMap(i -> {
			final T head = list.get(i);
			final List<T> tail = list.subList(i + 1, list.size());

			return combinations(tail, n - 1).map(ts -> prepend(head, ts));
		});
	}

	public static <T> List<T> prepend(T head, List<T> rest) {
		final ArrayList<T> result = new ArrayList<T>(rest.size() + 1);
		result.add(0, head);
		result.addAll(1, rest);
		return result;
	}

	public static <T> List<T> concat(List<T> a, List<T> b) {
		final ArrayList<T> result = new ArrayList<T>(a.size() + b.size());
		result.addAll(a);
		result.addAll(b);
		return result;
	}

	public static <T> Optional<T> findFirst(
			final List<T> list, final Predicate<T> predicate) {

		return list.stream().filter(predicate).findFirst();
	}

	/**
	 * Lists of zero or one element are returned as they are, without a copy. Dependencies that are
	 * not in the list are still added to the result.
	 */
	public static <T> List<T> topologicalSort(List<T> list, Function<T, Iterable<T>> dependencies) {
		if (list.size() <= 1) return list;

		final LinkedList<T> result = new LinkedList<>();
		final Set<T> unmarked = new HashSet<>();
		final Set<T> marked = new HashSet<>();

		for (T element : list)
			Lists.topologicalVisit(element, dependencies, result, unmarked, marked);

		return result;
	}

	/**
	 * unmarked holds elements whose visit has started, and marked holds those that have finished.
	 * Meeting an element that has started but not finished means a cycle.
	 */
	private static <T> void topologicalVisit(T element, Function<T, Iterable<T>> dependencies, List<T> result, Set<T> unmarked, Set<T> marked) {
		// has this element not been visited yet?
		if (!unmarked.contains(element)) {
			unmarked.add(element);

			// visit all predecessors first.
			for (T pred : dependencies.apply(element)) {
				topologicalVisit(pred, dependencies, result, unmarked, marked);
			}

			// then add the current element to the result.
			result.add(element);
			marked.add(element);
		}
		else {
			// someone is currently visiting this element already!
			if (!marked.contains(element)) {
				throw new IllegalArgumentException("Cycle found during topological sort at " + element);
			}
		}
	}

	/**
	 * Each name maps to the first list element whose runtime class name equals it. Names with no
	 * such element are dropped.
	 */
	public static <T> List<T> topologicalSortByClassName(
			final List<T> list, final Function<T, List<String>> dependenciesByClassName) {

		return	Lists.topologicalSort(list,
					element -> dependenciesByClassName.apply(element).stream().flatMap(name ->
						Streams.maybe(findFirst(list, e -> name.equals(e.getClass().getName())))
					)::iterator);
	}
}
