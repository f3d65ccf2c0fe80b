package cinnamon.instrument.scala.future;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import scala.concurrent.Future;
import scala.concurrent.impl.Promise.DefaultPromise;

/**
 * Keeps one value per future in the cnmMetadata field that the agent adds to the Scala library's
 * promises, through the accessors cnmMetadata() and cnmMetadata_$eq that it adds with the field;
 * attaching replaces whatever was there before. Futures of other classes keep nothing.
 */
public class ScalaFutureMetadata {

    /**
     * The one for the running Scala library: before 2.13 scala.concurrent.impl.Promise is the
     * trait that gets the accessors, from 2.13 on it is no trait and DefaultPromise gets them.
     */
    public static final ScalaFutureMetadata DEFAULT = ForPromise.PROMISE.isInterface() ? new ForPromise() : new ForDefaultPromise();

    private final Class<?> owner;
    private final MethodHandle getter;
    private final MethodHandle setter;

    /**
     * For subclasses that keep the value elsewhere and override every method.
     */
    protected ScalaFutureMetadata() {
        this.owner = null;
        this.getter = null;
        this.setter = null;
    }

    protected ScalaFutureMetadata(Class<?> owner) {
        this.owner = owner;
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            this.getter = lookup.findVirtual(owner, "cnmMetadata", MethodType.methodType(Object.class));
            this.setter = lookup.findVirtual(owner, "cnmMetadata_$eq", MethodType.methodType(void.class, Object.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No metadata accessors on " + owner + ": Scala futures are not instrumented", e);
        }
    }

    public void attachTo(Future<?> future, Object value) {
        if (owner.isInstance(future)) {
            try {
                setter.invoke(future, value);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Object extractFrom(Future<?> future) {
        if (owner.isInstance(future)) {
            try {
                return getter.invoke(future);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    public Object removeFrom(Future<?> future) {
        Object value = extractFrom(future);
        // Clears the field so that a later extractFrom returns null.
        attachTo(future, null);
        return value;
    }

    /**
     * Scala 2.13: the accessors are on scala.concurrent.impl.Promise$DefaultPromise.
     */
    public static final class ForDefaultPromise extends ScalaFutureMetadata {
        public ForDefaultPromise() {
            super(DefaultPromise.class);
        }
    }

    /**
     * Scala 2.11 and 2.12: the accessors are on the trait scala.concurrent.impl.Promise.
     */
    public static final class ForPromise extends ScalaFutureMetadata {
        static final Class<?> PROMISE = promiseClass();

        public ForPromise() {
            super(PROMISE);
        }

        private static Class<?> promiseClass() {
            try {
                return Class.forName("scala.concurrent.impl.Promise", false, Future.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
