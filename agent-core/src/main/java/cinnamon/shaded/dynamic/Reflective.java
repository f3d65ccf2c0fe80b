package cinnamon.shaded.dynamic;

import cinnamon.shaded.datastructure.Lists;
import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.datastructure.Streams;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Static helpers that pick constructors and static methods by argument types, plus a switch
 * between plain setAccessible and Unsafe field writes for reflective access.
 */
public final class Reflective {

    /**
     * Tries to create and return a new instance of the class with the given name using constructors with all possible
     * combinations of types from the given list of values.
     * @param className Name of the class to be created.
     * @param classLoader The class loader to use.
     * @param values A list of values representing the various values which will be combined in order to create the
     *               argument types.
     * @param logger A logger to use to output what happens during the creation process.
     * @param <T> The type signature of the class to be created.
     * @return An optional of an actual instance of the created class. If the class could not be created the returned
     *         optional is empty. Note: the class to be created is loaded dynamically using the given class loader.
     *         Thus, you have to use run-time type checking to assign the object to a concrete variable.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> createFirstInstance(final String className, final ClassLoader classLoader,
                                                      final List<Pair<Class<?>, Object>> values,
                                                      final Consumer<String> logger) {
        // This logs once per call; every attempted combination logs again inside createInstance.
        logger.accept(String.format("Creating class [%s] using first matching constructor", className));

        // The stream is lazy, so findFirst stops trying combinations as soon as one constructor
        // call returns a non-empty result. Every combination fails quietly, so when none fits the
        // result is empty rather than an exception.
        return Lists.allCombinations(values)
                .flatMap(combination -> Streams.maybe(Reflective.<T>createInstance(className, classLoader, combination, logger)))
                .findFirst();
    }

    /**
     * Tries to create and return a new instance of the fully qualified class name using the given values as
     * arguments to create the class.
     * @param className Name of the class to be created.
     * @param classLoader The class loader to use.
     * @param values A list of values used to create the object.
     * @param logger A logger to use to output what happens during the creation process.
     * @param <T> The type signature of the class to be created.
     * @return An actual instance of the class or an empty optional if the class could not be created.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> createInstance(final String className, final ClassLoader classLoader,
                                                 final List<Pair<Class<?>, Object>> values,
                                                 final Consumer<String> logger) {
        // Every failure, including an exception thrown by the constructor itself, ends in an empty
        // Optional; nothing is rethrown to the caller.
        try {
            // Load the class with the given class loader.
            final Class clazz = Class.forName(className, false, classLoader);

            // Assemble the argument types from the tuples.
            final Class[] types = values.stream().map(t -> t.v1).toArray(Class[]::new);

            // Try to invoke the constructor and create the new object.
            logger.accept(String.format("Trying to create class [%s] with arguments %s", className, Arrays.toString(types)));
            // getConstructor matches public constructors whose declared parameter types equal the
            // pair types exactly. A pair typed as ArrayList will not select a constructor taking
            // List.
            final Object instance = clazz.getConstructor(types).newInstance(values.stream().map(t -> t.v2).toArray());
            logger.accept(String.format("Created class [%s] with arguments %s", className, Arrays.toString(types)));
            // Erasure makes this cast unchecked, so a wrong T surfaces as a ClassCastException at
            // the caller's assignment, not here.
            return Optional.of((T)instance);
        } catch (InvocationTargetException e) {
            // The cause is logged rather than the wrapper, so the message shows what the
            // constructor itself threw.
            logger.accept(String.format("Could not create [%s] with given arguments due to: %s", className, e.getCause()));
            return Optional.empty();
        } catch (Exception e) {
            logger.accept(String.format("Could not create [%s] with given arguments due to: %s", className, e));
            return Optional.empty();
        }
    }

    /**
     * Tries to call the first public static method with the given name on the given class whose parameter types match
     * one of all possible combinations of types from the given list of values.
     * @param classLoader The class loader to use.
     * @param className Name of the class to invoke the static method on.
     * @param invokeMethodName Name of the method to invoke.
     * @param values A list of values representing the various values which will be combined in order to create the
     *               argument types.
     * @param resultClass A class representing the method return type.
     * @param logger A logger to use to output what happens during the creation process.
     * @param <T> The type signature of the method return type.
     * @return An optional of the return type of the method. If the method could not be invoked the returned
     *         optional is empty. Note: the method of the given class is loaded dynamically using the given
     *         class loader. Thus, you have to use run-time type checking to assign the object to a concrete variable.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> callFirstStaticMethod(final ClassLoader classLoader, final String className,
                                                        final String invokeMethodName,
                                                        final List<Pair<Class<?>, Object>> values,
                                                        final Class<T> resultClass, final Consumer<String> logger)
            throws Throwable {
        // Unlike createFirstInstance, the search can end in an exception: callStaticMethod
        // rethrows whatever a matched method throws.
        logger.accept(String.format("Calling first static method [%s.%s] found matching arguments", className,
                invokeMethodName));

        // callStaticMethod declares Throwable, which a plain stream lambda cannot throw, hence the
        // Streams.Exceptional.function wrapper.
        return Lists.allCombinations(values)
                .flatMap(Streams.Exceptional.function(combination -> Streams.maybe(callStaticMethod(
                        classLoader, className, invokeMethodName, combination, resultClass, logger))))
                .findFirst();
    }

    /**
     * Tries to invoke a public static method on an object with the given fully qualified class name using the given
     * values as arguments to select a matching target method. The values are also used as method arguments.
     * @param classLoader The class loader to use.
     * @param className Name of the class to invoke the static method on.
     * @param invokeMethodName Name of the method to invoke.
     * @param values A list of values used to select a matching method by its arguments.
     * @param resultClass A class representing the method return type.
     * @param logger A logger to use to output what happens during the creation process.
     * @param <T> The type signature of the method return type.
     * @return An actual instance of the result object of the static method call or an empty optional if the method
     *         could not be invoked.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> callStaticMethod(final ClassLoader classLoader, final String className,
                                                   final String invokeMethodName,
                                                   final List<Pair<Class<?>, Object>> values,
                                                   final Class<T> resultClass, final Consumer<String> logger)
            throws Throwable {
        try {
            // Load the class with the given class loader.
            final Class clazz = Class.forName(className, false, classLoader);

            // Assemble the necessary types and values from the tuples.
            final Class[] types = values.stream().map(t -> t.v1).toArray(Class[]::new);
            final Object[] args = values.stream().map(t -> t.v2).toArray();

            // Try to invoke the static method and return the result.
            logger.accept(String.format("Trying to call static method [%s.%s] with arguments %s",
                    className, invokeMethodName, Arrays.toString(types)));
            // getMethod finds only public methods, inherited ones included, with exactly these
            // parameter types.
            final Method method = clazz.getMethod(invokeMethodName, types);
            method.setAccessible(true);

            // Check the return type.
            final Class methodReturnType = method.getReturnType();
            // isAssignableFrom does not box. A method returning int is rejected when resultClass
            // is Integer.class, and passes only with int.class.
            if (!resultClass.isAssignableFrom(methodReturnType))
                throw new NoSuchMethodException(String.format("Method [%s.%s] has incompatible return type %s",
                clazz.getSimpleName(), method.getName(), methodReturnType.getSimpleName()));


            // The receiver is null because the method is expected to be static. For an instance
            // method invoke throws NullPointerException, which also ends in an empty Optional.
            final Object instance = method.invoke(null, args);

            logger.accept(String.format("Called static method [%s.%s] with arguments %s",
                    className, invokeMethodName, Arrays.toString(types)));
            return Optional.of((T)instance);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            logger.accept(String.format("Calling static method [%s.%s] threw an exception: %s",
                    className, invokeMethodName, cause));
            // The target's own exception is propagated unwrapped, so callers see the original type
            // instead of InvocationTargetException.
            throw cause;
        } catch (Exception e) {
            logger.accept(String.format("Could not call static method [%s.%s] with given arguments due to: %s",
                    className, invokeMethodName, e));
            return Optional.empty();
        }
    }

    /**
     * Interface to make accessibility modifying things transferable between Java 8 and Java 9+.
     */
    public interface Accessible {

        void setFor(final Field field);

        void setFor(final Method method);

        void setFor(final Constructor<?> constructor);

        /**
         * Removes the final flag from the given field.
         * @param field Field from which to flag should be removed.
         */
        void removeFinalModifier(final Field field);

        /**
         * Convenience method which calls the overloaded make method with forceDirect as false.
         * @return A new instance implementing this interface.
         */
        static Accessible make() {
            return make(false);
        }

        /**
         * Creates and returns the correct accessible instance depending on the currently used JVM.
         * @param forceDirect If true, the direct approach is used regardless of the JVM.
         * @return A new instance implementing this interface.
         */
        static Accessible make(final boolean forceDirect) {
            // Passing true forces the Direct strategy even on a JVM where the Unsafe variant would
            // be chosen.
            if (forceDirect) return new Direct();

            // Need to behave different on Java 9+, due to deeper JVM encapsulation with the module system.
            boolean jvm9OrGreater;
            // java.lang.Module exists only from Java 9 on, so whether it loads tells the two JVM
            // generations apart.
            try {
                Class.forName("java.lang.Module");
                jvm9OrGreater = true;
            } catch (final ClassNotFoundException cfe) {
                jvm9OrGreater = false;
            }

            if (jvm9OrGreater)
                return new UsingUnsafeOverride();
            else
                return new Direct();
        }

        /**
         * Class which makes the objects accessible directly.
         *
         * This is ok, as long as the JVM allows it.
         */
        class Direct implements Accessible {

            @Override
            public void setFor(final Field field) {
                field.setAccessible(true);
            }

            @Override
            public void setFor(final Method method) {
                method.setAccessible(true);
            }

            @Override
            public void setFor(final Constructor<?> constructor) {
                constructor.setAccessible(true);
            }

            @Override
            public void removeFinalModifier(final Field field) {
                try {
                    // Looked up here, not when the class is made: Java 12 and later hide the
                    // modifiers field of java.lang.reflect.Field.
                    final Field modifiersField = Field.class.getDeclaredField("modifiers");
                    // The private modifiers field must be made accessible before setInt can write
                    // to it.
                    modifiersField.setAccessible(true);
                    // Only the FINAL bit (0x10) is cleared. For private static final, 0x2 | 0x8 |
                    // 0x10 = 0x1A becomes 0x0A.
                    modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                } catch (final NoSuchFieldException | IllegalAccessException iae) {
                    throw new IllegalStateException("Unable to remove final from modifiers", iae);
                }
            }
        }

        /**
         * We use reflective access to a private member from Unsafe. This allows us to write the override field
         * inside AccessibleObject and the modifiers of a field directly at their memory offsets, without calling
         * setAccessible on them.
         */
        class UsingUnsafeOverride implements Accessible {

            /**
             * The Unsafe instance is held as Object and reached only through reflective Method
             * handles, so this class needs sun.misc.Unsafe just at run time.
             */
            private final Object unsafe;

            private final long overrideOffset;

            private final long modifiersOffset;

            private final Method putBoolean;

            private final Method putInt;

            /**
             * All lookups happen once. Any failure, from a missing class or field to a denied
             * access, is wrapped in one IllegalStateException.
             */
            public UsingUnsafeOverride() {
                try {
                    final Class<?> clazzOfUnsafe = Class.forName("sun.misc.Unsafe");
                    final Field unsafeField = clazzOfUnsafe.getDeclaredField("theUnsafe");
                    unsafeField.setAccessible(true);
                    unsafe = unsafeField.get(null);

                    final Method objectFieldOffset = clazzOfUnsafe.getMethod("objectFieldOffset", Field.class);

                    final Field override = AccessibleObject.class.getDeclaredField("override");
                    // This is the memory offset of AccessibleObject's override flag, the flag
                    // setAccessible(true) would set. Fields, methods and constructors all inherit
                    // it, so one offset serves all three setFor overloads.
                    overrideOffset = (long)objectFieldOffset.invoke(unsafe, override);

                    final Field modifiers = Field.class.getDeclaredField("modifiers");
                    modifiersOffset = (long)objectFieldOffset.invoke(unsafe, modifiers);

                    putBoolean = clazzOfUnsafe.getMethod("putBoolean", Object.class, long.class, boolean.class);
                    putInt = clazzOfUnsafe.getMethod("putInt", Object.class, long.class, int.class);
                } catch (final Exception e) {
                    throw new IllegalStateException("Cannot use Unsafe for reflective accessibility", e);
                }
            }

            @Override
            public void setFor(final Field field) {
                try {
                    // Writing true straight into the override flag makes the field accessible
                    // without calling setAccessible on it.
                    putBoolean.invoke(unsafe, field, overrideOffset, true);
                } catch (final IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("Cannot make field accessible", e);
                }
            }

            @Override
            public void setFor(final Method method) {
                try {
                    putBoolean.invoke(unsafe, method, overrideOffset, true);
                } catch (final IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("Cannot make method accessible", e);
                }
            }

            @Override
            public void setFor(final Constructor<?> constructor) {
                try {
                    putBoolean.invoke(unsafe, constructor, overrideOffset, true);
                } catch (final IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("Cannot make constructor accessible", e);
                }
            }

            @Override
            public void removeFinalModifier(final Field field) {
                try {
                    // This is the same FINAL-bit clearing as in Direct, written at the modifiers
                    // offset instead of through Field.setInt.
                    putInt.invoke(unsafe, field, modifiersOffset, field.getModifiers() & ~Modifier.FINAL);
                } catch (final IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("Cannot remove final from field", e);
                }
            }
        }
    }
}
