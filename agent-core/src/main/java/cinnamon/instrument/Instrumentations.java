/*
 * Fans one instrumentation call out to a fixed list of instrumentations, each with its own context
 * object. With exactly one instrumentation, the context is passed in and returned as is. With
 * more, the context is an Object[] parallel to instrumentations, and a null context stands for
 * all-null entries. Callers feed a context returned by callMethod back into the context-taking
 * methods.
 */
package cinnamon.instrument;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class Instrumentations<T> {

  static final Object EMPTY_CONTEXT = null;

  public final T[] instrumentations;
  public final int length;
  public final Object[] emptyContexts;

  public Instrumentations(List<T> instrumentationList) {
    this.length = instrumentationList.size();
    // An Object[] typed as T[]. toArray fills it in place because it has exactly length slots.
    this.instrumentations = (T[]) new Object[length];
    instrumentationList.toArray(instrumentations);
    this.emptyContexts = new Object[length];
    Arrays.fill(this.emptyContexts, EMPTY_CONTEXT);
  }

  public final Object[] getContexts(Object currentContext) {
    if (currentContext == EMPTY_CONTEXT) {
      return emptyContexts;
    } else {
      // In the multi case, this assumes a non-null context is an array built by callMethod, one
      // entry per instrumentation.
      return (Object[]) currentContext;
    }
  }

  public final Object callMethod(Function<T, Object> methodWithReturnValue) {
    if (length == 1) {
      return methodWithReturnValue.apply(instrumentations[0]);
    } else {
      Object[] newContexts = new Object[length];
      for (int i = 0; i < length; i++) {
        newContexts[i] = methodWithReturnValue.apply(instrumentations[i]);
      }
      return newContexts;
    }
  }


  public final Object callMethod(BiFunction<T, Object, Object> methodWithReturnValue, Object currentContext) {
    if (length == 1) {
      return methodWithReturnValue.apply(instrumentations[0], currentContext);
    } else {
      Object[] contexts = getContexts(currentContext);
      Object[] newContexts = new Object[length];
      for (int i = 0; i < length; i++) {
        newContexts[i] = methodWithReturnValue.apply(instrumentations[i], contexts[i]);
      }
      return newContexts;
    }
  }

  /**
   * When before is true the calls run from last to first, so three instrumentations run in the
   * order 2, 1, 0. Otherwise they run 0, 1, 2.
   */
  public final void callMethodIn(BiConsumer<T, Object> method, Object currentContext, boolean before) {
    if (length == 1) {
      method.accept(instrumentations[0], currentContext);
    } else {
      Object[] contexts = getContexts(currentContext);

      if (before) {
        for (int i = length - 1; i >= 0; i--) {
          method.accept(instrumentations[i], contexts[i]);
        }
      } else {
        for (int i = 0; i < length; i++) {
          method.accept(instrumentations[i], contexts[i]);
        }
      }
    }
  }
}
