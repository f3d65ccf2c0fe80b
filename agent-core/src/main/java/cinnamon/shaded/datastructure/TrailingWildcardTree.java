/*
 * Maps keys, split into parts by a splitter, to values held in a tree with one node per part. A
 * trailing "*" part sets that node's defaultValue, which applies to longer keys passing through
 * it. findAllMatches collects every default on the path plus the exact value. findMostPreciseMatch
 * returns the exact value, or else the deepest default seen. Empty parts are skipped on insert and
 * between parts on lookup. removeSubTree detaches a child branch, and mergeRelativeWildcardTree
 * grafts branch contents under a key path.
 */
package cinnamon.shaded.datastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class TrailingWildcardTree<T> {

	private static final String WILDCARD_SYMBOL = "*";

	Optional<T> data;
	Optional<T> defaultValue;
	HashMap<String, TrailingWildcardTree<T>> children;

	public TrailingWildcardTree() {
		data = Optional.empty();
		defaultValue = Optional.empty();
		children = new HashMap<>();
	}

	/**
	 * Keys are inserted in the map's iteration order. A null map value makes Optional.of throw.
	 */
	public TrailingWildcardTree(Map<String,T> data, Function<String, Iterator<String>> keySplitter) {
		this.data = Optional.empty();
		this.defaultValue = Optional.empty();
		this.children = new HashMap<>();
		for (String key : data.keySet()) {
			insert(keySplitter.apply(key), Optional.of(data.get(key)));
		}
	}

	/**
	 * Both Optionals must be non-null. children is stored as passed, not copied.
	 */
	public TrailingWildcardTree(Optional<T> data, Optional<T> defaultValue, HashMap<String, TrailingWildcardTree<T>> children) {
		if (data.isPresent())
			this.data = data;
		else
			this.data = Optional.empty();
		if (defaultValue.isPresent())
			this.defaultValue = defaultValue;
		else
			this.defaultValue = Optional.empty();
		this.children = children;
	}

	/**
	 * Always returns this receiver. For example, "a.b.*" split by PACKAGE stores value as the
	 * default of node b. A "*" that is not the last part throws.
	 */
	public TrailingWildcardTree<T> insert(final Iterator<String> keyParts, final Optional<T> value) {
		if (!keyParts.hasNext()) {
			this.data = value;
		} else {
			final String part = keyParts.next();
			if (WILDCARD_SYMBOL.equals(part)) {
				if(keyParts.hasNext())
					throw new IllegalArgumentException("Wildcards only allowed as the last element. Elements remaining: " + keyParts);
				this.defaultValue = value;
			} else if (part.isEmpty()) {
				// skip empty key values
				// note: this could make empty keys overwrite values
				insert(keyParts, value);
			} else {
				children
						.computeIfAbsent(part, k -> new TrailingWildcardTree<T>())
						.insert(keyParts, value);
			}
		}
		return this;
	}

	/**
	 * Unlike the two-argument insert, this returns the node where the parts run out rather than
	 * the root.
	 */
	public TrailingWildcardTree<T> insert(final Iterator<String> keyParts, final Optional<T> value, final Optional<T> defaultValue) {
		if(!keyParts.hasNext()) {
			this.data = value;
			this.defaultValue = defaultValue;
		} else {
			final String part = keyParts.next();
			if (WILDCARD_SYMBOL.equals(part)) {
				throw new IllegalArgumentException("Wildcards not allowed when inserting with default values!");

			} else if (part.isEmpty()) {
				// skip empty key values
				// note: this could make empty keys overwrite values
				return insert(keyParts, value, defaultValue);

			} else {
				return children
						.computeIfAbsent(part, k -> new TrailingWildcardTree<T>())
						.insert(keyParts, value, defaultValue);
			}
		}
		return this;
	}


	public Object[] findAllMatches(final Iterator<String> keyParts) {
		return findAllMatches(keyParts, new ArrayList<>());
	}

	/**
	 * accumulated is mutated. If no child matches, the walk returns what it has collected so far.
	 * For example, with a.* → X and a.b → Y, key a.b yields [X, Y].
	 */
	public Object[] findAllMatches(final Iterator<String> keyParts, ArrayList<T> accumulated) {
		if (!keyParts.hasNext()) {
			return appendValue(accumulated, data).toArray();
		}
		accumulated = appendValue(accumulated, defaultValue);
		String part = keyParts.next();
		while (part.isEmpty() && keyParts.hasNext())
			part = keyParts.next();

		final TrailingWildcardTree<T> child = children.get(part);
		if (child != null)
			return child.findAllMatches(keyParts, accumulated);
		else
			return accumulated.toArray();
	}

	private ArrayList<T> appendValue(ArrayList<T> accumulated, Optional<T> value) {
		value.ifPresent(accumulated::add);
		return accumulated;
	}

	public Optional<T> findMostPreciseMatch(final Iterator<String> keyParts) {
		return findMostPreciseMatch(keyParts, Optional.empty());
	}

	/**
	 * The last node's own default is never consulted, so a.* matches a.b but not a. A trailing
	 * empty part finds no child and falls back to the default.
	 */
	public Optional<T> findMostPreciseMatch(final Iterator<String> keyParts, Optional<T> defaultValue) {
		if (!keyParts.hasNext()) {
			return data.isPresent() ? data : defaultValue;
		}
		String part = keyParts.next();
		while (part.isEmpty() && keyParts.hasNext())
			part = keyParts.next();
		defaultValue = this.defaultValue.isPresent() ? this.defaultValue : defaultValue;
		final TrailingWildcardTree<T> child = children.get(part);
		if (child != null)
			return child.findMostPreciseMatch(keyParts, defaultValue);
		else
			return defaultValue;
	}


	/**
	 * The detached branch is wrapped in a fresh root with no data or default. If there is no such
	 * child, first is an empty tree.
	 */
	public TrailingWildcardTreeTuple<T> removeSubTree(String key) {
		TrailingWildcardTree<T> removedTree = children.get(key);
		if (removedTree != null) {
			HashMap<String, TrailingWildcardTree<T>> subTree = new HashMap<>();
			subTree.put(key, removedTree);
			children.remove(key);
			TrailingWildcardTree<T> copy = new TrailingWildcardTree<>(Optional.empty(), Optional.empty(), subTree);
			return new TrailingWildcardTreeTuple<T>(copy, this);
		} else
			return new TrailingWildcardTreeTuple<T>(new TrailingWildcardTree<T>(), this);
	}

	/**
	 * keyParts are used as given, including empty parts. The children of tree's "." node replace
	 * any children with the same names and are shared, not copied.
	 */
	public TrailingWildcardTree<T> mergeRelativeWildcardTree(TrailingWildcardTree<T> tree, Iterator<String> keyParts) {
		String part;
		if (keyParts.hasNext()) {
			part = keyParts.next();
			if (!children.containsKey(part))
				children.put(part, new TrailingWildcardTree<T>());
			children.get(part).mergeRelativeWildcardTree(tree, keyParts);
		} else {
			// add the children of the tree's literal '.' node to this node
			TrailingWildcardTree<T> root = tree.children.get(".");
			if (root != null) {
				for (String key : root.children.keySet())
					children.put(key, root.children.get(key));
			}
		}
		return this;
	}
	

	@Override
	public String toString() {
		return toString(this, "", new StringBuilder());
	}

	private String toString(TrailingWildcardTree<T> tree, String prepend, StringBuilder stringBuilder) {
		if (tree == null)
			return stringBuilder.toString();
		TrailingWildcardTree<T> child;
		for (String key : tree.children.keySet()) {
			child = tree.children.get(key);
			if (child != null) {
				stringBuilder
						.append("\n").append(prepend).append("Key     : ").append(key)
						.append("\n").append(prepend).append("Data    : ").append(child.data)
						.append("\n").append(prepend).append("Default : ").append(child.defaultValue);

				toString(child, prepend + "  ", stringBuilder);
			}
			else return stringBuilder.toString();
		}
		return stringBuilder.toString();
	}

	/**
	 * The node's own data is ignored, so a tree holding only root data still counts as empty.
	 */
	public boolean isEmpty() {
		return this.children.isEmpty() && !this.defaultValue.isPresent();
	}

	public boolean nonEmpty() {
		return !isEmpty();
	}
}
