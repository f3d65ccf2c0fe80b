/*
 * Stream helpers. function wraps a lambda that throws checked exceptions so it fits Function, and
 * rethrows any exception unchanged. maybe turns an Optional into a stream of zero or one element.
 * descendingRange counts down inclusively.
 */
package cinnamon.shaded.datastructure;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class Streams {

	public static class Exceptional {

		@FunctionalInterface
		public interface ExceptionalFunction<T, R, E extends Throwable> {
			R apply(T a) throws E;
		}

		public static <T, R, E extends Throwable>
		Function<T, R> function(ExceptionalFunction<T, R, E> safeFunction) {
			return element -> {
				try {
					return safeFunction.apply(element);
				} catch (Throwable e) {
					Exceptional.<RuntimeException>throwAsUnchecked(e);
					return null;
				}
			};
		}

		@SuppressWarnings("unchecked")
		private static <E extends Throwable> void throwAsUnchecked(Throwable e) throws E {
			throw (E)e;
		}
	}

	public static <T> Stream<T> maybe(final Optional<T> opt) {
		return opt.map(Stream::of).orElseGet(Stream::empty);
	}

	public static Stream<Integer> descendingRange(int from, int to) {
		// Maps each value k to from + to - k. For example, descendingRange(3, 0) yields 3, 2, 1,
		// 0.
		return IntStream.rangeClosed(to, from).map(n -> from + to - n).boxed();
	}
}
