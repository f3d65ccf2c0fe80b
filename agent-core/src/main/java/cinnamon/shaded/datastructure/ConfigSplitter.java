package cinnamon.shaded.datastructure;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The {@code ConfigSplitter} object contains only utilities for splitting configuration strings into
 * parts, based on package names, paths or both. Some of the most commonly needed split operations
 * are already implemented and easily accessible.
 */
public class ConfigSplitter {

	/** Supposed to be a stateless utility object. No instantiation allowed */
	private ConfigSplitter() { }

	/**
	 * Both '.' and '$' split, so nested class names break into one part per class, e.g. "a.B$C"
	 * gives a, B, C.
	 */
	public static final Pattern PACKAGE_DELIMITER = Pattern.compile("[$.]");
	public static final Pattern PATH_DELIMITER = Pattern.compile("[/]");

	public static final Function<String, Iterator<String>> PACKAGE = s ->
			Arrays.asList(PACKAGE_DELIMITER.split(s)).iterator();

	public static final Function<String, Iterator<String>> PATH = s ->
			Arrays.asList(PATH_DELIMITER.split(s)).iterator();

	public final static Function<String, Iterator<String>> PATH_OR_PACKAGE = s -> {
		// A leading '/' selects path splitting; the first part is then the empty string before the
		// slash.
		if (s.startsWith("/"))
			return PATH.apply(s);
		else
			return PACKAGE.apply(s);
	};


	/**
	 * A leading '.' is treated as a relative path: "./x" becomes "/./x", whose parts are "", ".",
	 * "x".
	 */
	public final static Function<String, Iterator<String>> EXCLUDE_PATH_OR_PACKAGE = s -> {
		if (s.startsWith("."))
			return PATH.apply("/" + s);
		else
			return PATH_OR_PACKAGE.apply(s);
	};

}
