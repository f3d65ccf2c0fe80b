package cinnamon.shaded.datastructure;

import java.util.List;

/**
 * Stores multiple path-like strings in a prefix-sharing tree in order to be able to check
 * efficiently if any of the paths match a searched path.
 *
 * Every stored path/string can optionally allow trailing wildcards at the end of the
 * string. A wildcard always matches any number of characters.
 */
public class TrailingWildcardMap {

    private final Node root;

    public TrailingWildcardMap(List<String> strings) {
        root = new Node();
        for (String string : strings) {
            add(string);
        }
    }

    private void add(String string) {
        root.add(string);
    }

    /**
     * Check if an argument matches any of the stored strings
     *
     * @param argument The argument to check
     * @return true if any of the strings matches the value within the map
     */
    public boolean matches(String argument) {
        return root.matches(argument, 0);
    }

    @Override
    public String toString() {
        return "TrailingWildcardMap:\n" + root.toString();
    }

    /**
     * Radix-tree node: the chars of each child do not overlap, and children are kept sorted by
     * their first char so lookups can stop early.
     */
    static class Node {

        static final Node[] EMPTY_CHILDREN = new Node[0];

        private CharSequence chars;
        private Node[] children;
        private boolean isWildcard;
        /**
         * Set when a stored string ends exactly at this node, not just passes through it.
         */
        private boolean isFullPath;

        private Node(final CharSequence chars, final Node[] children,
                     final boolean isWildcard, final boolean isFullPath) {
            this.chars = chars;
            this.children = children;
            this.isWildcard = isWildcard;
            this.isFullPath = isFullPath;
        }

        private Node(final CharSequence chars, boolean isWildcard, boolean isFullPath) {
            this(chars, EMPTY_CHILDREN, isWildcard, isFullPath);
        }

        Node() {
            this("", false, false);
        }

        /**
         * Add a string to the current node (tree). This will determine whether the string has a wildcard suffix
         * and then delegate to the appropriate method add(c, b) where b indicates whether to add the suffix as a
         * wildcard.
         * @param chars The character string to add to the tree
         */
        void add(CharSequence chars) {
            final int length = chars.length();
            // Empty strings are ignored; a lone "*" becomes an empty wildcard key, and on the root
            // that matches everything.
            if (length > 0) {
                final boolean suffixedWithWildcard = (chars.charAt(length - 1) == '*');
                if (!suffixedWithWildcard) {
                    add(chars, false);
                } else {
                    add(chars.subSequence(0, length - 1), true);
                }
            }
        }

        /**
         * Recursively add characters to an ever more precisely branching tree of strings.
         * If a path character sequence is a prefix of the stored key, then the paths are split.
         * If the path has a common prefix with the key, then this tree node is updated with the common
         * prefix, and its children are updated with the suffixes of both paths.
         * Finally, if the whole key of this node is a prefix of the path, then this method is
         * called recursively on the corresponding child of this node.
         * @param chars The character string to add to the tree
         * @param isWildcard Whether to add the string as a wildcard. That means any string that
         *                   is prefixed with this will match as well.
         */
        private void add(final CharSequence chars, final boolean isWildcard) {
            final CharSequence myChars = this.chars;
            final boolean iAmWildcard = this.isWildcard;

            final int myLength = myChars.length();
            final int length = chars.length();
            final int minLength = Integer.min(myLength, length);

            int i=0;
            for (; i < minLength && myChars.charAt(i) == chars.charAt(i); i++) {
            }

            // case 1: all the characters match the key, then it's either an exact match or a prefix
            if (i == length) {
                // it's a prefix: extend this node
                if (isWildcard) {
                    this.chars = chars;
                    this.isWildcard = true;
                    this.isFullPath = false;
                    this.children = EMPTY_CHILDREN;
                }
                // it's an exact match: a stored string now ends here
                else if (i == myLength) {
                    this.isFullPath = true;
                }
                // it's not an exact match and the prefix is too short: break up the key
                else {
                    // Example: the node holds "abc" and "ab" is added; the node becomes "ab" with
                    // a full-path mark and one child "c".
                    Node splicedNode = new Node(myChars.subSequence(i, myLength), children, iAmWildcard, this.isFullPath);
                    this.chars = chars;
                    this.isWildcard = false;
                    this.isFullPath = true;
                    this.children = new Node[] { splicedNode };
                }
            }
            // case 2: the entire tree prefix matches, but we have characters left
            else if (i == myLength) {
                // if we are a wildcard, then we are already matching the current path
                if (!iAmWildcard) {
                    int childIndex = 0, compare = -1;
                    char prefix = 0;
                    Node child = null;
                    prefix = chars.charAt(i);
                    CharSequence suffix = chars.subSequence(i, length);
                    for (; childIndex < children.length; childIndex++) {
                        child = children[childIndex];
                        // Children are never empty in this branch, so charAt(0) is safe; the scan
                        // stops at the first child that is greater than or equal.
                        compare = child.chars.charAt(0) - prefix;
                        if (compare >= 0) {
                            break;
                        }
                    }
                    // equal prefix, add suffix to child
                    if (compare == 0) {
                        child.add(suffix, isWildcard);
                        return;
                    }
                    // add suffix to list of children or split it
                    // we know, this child has a smaller prefix!
                    final Node[] joinedChildren = new Node[children.length + 1];
                    int rightDistance = children.length - childIndex;

                    // join left part
                    if (childIndex > 0) {
                        System.arraycopy(children, 0, joinedChildren, 0, childIndex);
                    }

                    // attach this node
                    Node inserted = new Node(suffix, isWildcard, true);
                    joinedChildren[childIndex] = inserted;

                    // join right part
                    if (rightDistance > 0) {
                        System.arraycopy(children, childIndex, joinedChildren, childIndex+1, rightDistance);
                    }
                    children = joinedChildren;
                }
            }
            // case 3: the key prefix doesn't fully match and we have characters left in the path
            else {
                // Example: the node holds "abc" and "abx" is added; the node becomes "ab" with
                // children "c" and "x", ordered by char.
                Node newChild = new Node(chars.subSequence(i, length), EMPTY_CHILDREN, isWildcard, true);
                Node modifiedMe = new Node(myChars.subSequence(i, myLength), children, iAmWildcard, this.isFullPath);

                final Node[] newChildren = new Node[2];
                if (chars.charAt(i) < myChars.charAt(i)) {
                    newChildren[0] = newChild;
                    newChildren[1] = modifiedMe;
                } else {
                    newChildren[0] = modifiedMe;
                    newChildren[1] = newChild;
                }
                this.chars = myChars.subSequence(0, i);
                this.isWildcard = false;
                // The shared prefix was never stored on its own, so it is not a full path.
                this.isFullPath = false;
                this.children = newChildren;
            }
        }

        /**
         * @return Whether the chars parameter matches this tree. All children are walked down recursively.
         *         If this node is a wildcard, then the whole subtree is considered a match.
         * @param chars The character string to check
         * @param dropChars The number of leading characters of chars already matched by parent nodes
         */
        boolean matches(CharSequence chars, int dropChars) {
            // string matching cannot be successful if the string to match is so short that it does not
            // contain this node
            int pathLength = chars.length() - dropChars;
            CharSequence myChars = this.chars;
            int myLength = myChars.length();
            // The check passes when the path is shorter than this node's key, so it cannot contain
            // it.
            if (pathLength < myLength) {
                return false;
            }

            // see if we match our chars
            int i = 0;
            for (; i < myLength && chars.charAt(dropChars + i) == myChars.charAt(i); i++) {
            }

            // My chars do not match the string to check
            if (i < myLength) {
                return false;
            }

            // My chars match the string to check
            // If this is a wildcard node, then any path with a matching prefix matches this node.
            if (isWildcard) {
                return true;
            }

            // This is a full path node as the path ends here
            if (i == pathLength) {
                // The input ends exactly at the end of this node's key.
                return isFullPath;
            }

            // Let's search for some matching children
            {
                int childIndex = 0, compare = -1;
                char prefix = 0;
                Node child = null;
                prefix = chars.charAt(dropChars + i);
                for (; childIndex < children.length; childIndex++) {
                    child = children[childIndex];
                    compare = child.chars.charAt(0) - prefix;
                    if (compare >= 0) {
                        break;
                    }
                }
                // found matching prefix of child node, continue matching there
                return (compare == 0 && child.matches(chars, dropChars + i));
            }
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            appendStringRepresentation(buf, "");
            return buf.toString();
        }

        private void appendStringRepresentation(StringBuffer writeBuffer, String prefix) {
            int markerPosition = prefix.lastIndexOf("|");
            String modifiedPrefix;
            if (markerPosition >= 0) {
                StringBuffer prefixBuffer = new StringBuffer(prefix);
                prefixBuffer.setCharAt(markerPosition, '+');
                modifiedPrefix = prefixBuffer.toString();
            }
            else {
                modifiedPrefix = prefix;
            }
            // Each nesting level adds "  |" to the prefix; the last '|' of a child's prefix is
            // drawn as '+'.
            writeBuffer.append(modifiedPrefix + "[" + chars + (isWildcard ? "*" : "") + "]\n");
            prefix += "  |";

            for (Node node : children) {
                node.appendStringRepresentation(writeBuffer, prefix);
            }
        }
    }

}
