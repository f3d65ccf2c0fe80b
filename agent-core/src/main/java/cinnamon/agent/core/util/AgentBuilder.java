/*
 * Registers prefix-scoped filters and applies bytecode transformers to classes, either at JVM
 * class-load time through installOn or over a directory of class files through runOn. For each
 * class, ClassTransformer first runs every filter whose prefix matches the name, and those filters
 * return matchers that are stored under an outermost class name. The matchers stored under the
 * class's outermost name then pick Transformers, which run in order, each fed the previous one's
 * bytes through an ASM reader, visitor chain and writer. A Transformer composes with others
 * through andThen and returns a Transformation carrying its visitor plus the classes to add or
 * force-load afterwards.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.FailedInstrumentationException;
import cinnamon.agent.core.asm.BaseClassVisitor;
import cinnamon.agent.core.asm.ClassInfo;
import cinnamon.agent.core.asm.ClassInfoFactory;
import cinnamon.agent.core.asm.InstrumentationAwareClassWriter;
import cinnamon.agent.core.asm.VerboseClassVisitor;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class AgentBuilder {

    /**
     * An unmodifiable empty result for filters that add nothing. addTransformers returns at once
     * on an empty list, and adding to this one would throw.
     */
    public static final List<AgentBuilder.Mapping<TransformerMatcher>> EMPTY_TRANSFORMER_LIST = Collections.unmodifiableList(Collections.emptyList());

    private static final Logger LOG = CoreAgent.getLog(AgentBuilder.class.getSimpleName());

    /**
     * Shared by reference with each ClassTransformer built by installOn or runOn, so that
     * transformer also sees filters added later.
     */
    private final List<Mapping<TransformerFilter>> filters;
    /**
     * Only runOn passes this on; installOn always builds its transformer with fatal errors off.
     */
    private final boolean fatalErrors;

    private AgentBuilder(List<Mapping<TransformerFilter>> filters) {
        this(filters, false);
    }

    private AgentBuilder(List<Mapping<TransformerFilter>> filters, boolean fatalErrors) {
        this.filters = filters;
        this.fatalErrors = fatalErrors;
    }

    public AgentBuilder filterStartsWith(String prefix, TransformerFilter filter) {
        return filterStartsWith(Collections.singletonList(prefix), filter);
    }

    /**
     * Each prefix gets its own mapping to the same filter object. Because transform locks on the
     * filter, a filter shared by several prefixes still runs for one thread at a time.
     */
    public AgentBuilder filterStartsWith(List<String> prefixes, TransformerFilter filter) {
        LOG.debug(() -> "Adding filter for " + String.join(", ", prefixes));
        for (String prefix : prefixes) {
            filters.add(new Mapping<>(prefix, filter));
        }

        return this;
    }

    public void installOn(Instrumentation instrumentation) {
        // Once registered, the JVM calls this transformer for the classes it defines, and failures
        // are logged rather than thrown.
        instrumentation.addTransformer(new CFTransformer(filters));
    }

    public void runOn(Path path, ClassLoader loader) {
        ClassDirectoryTransformer.transform(path, loader, new ClassTransformer(filters, fatalErrors));
    }

    public interface TransformerFilter {
        /**
         * The returned mappings must be named by outermost class names, since transform looks
         * matchers up by the loading class's outermost name.
         */
        List<AgentBuilder.Mapping<TransformerMatcher>> filter(Resources resources, String className);
    }

    public static final class Default extends AgentBuilder {
        public Default() {
            this(false);
        }

        public Default(boolean fatalErrors) {
            super(new LinkedList<>(), fatalErrors);
        }
    }

    private static final class CFTransformer implements ClassFileTransformer {
        private final ClassTransformer classTransformer;

        public CFTransformer(List<Mapping<TransformerFilter>> filters) {
            classTransformer = new ClassTransformer(filters, false);
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] classfileBuffer) throws IllegalClassFormatException {
            // A null return tells the JVM to keep the original bytes, which is what
            // ClassTransformer returns when nothing matched or the first transformer failed.
            return classTransformer.transform(className, classfileBuffer, Resources.in(loader, domain));
        }
    }

    public static final class ClassTransformer {
        private static final Logger LOG = CoreAgent.getLog(ClassTransformer.class.getSimpleName());

        private final List<Mapping<TransformerFilter>> filters;
        private final boolean fatalErrors;

        /**
         * A concurrent map of copy-on-write lists, so transform can read matchers without locking
         * while addTransformers appends under its own lock.
         */
        private final Map<String, List<TransformerMatcher>> transformers;

        public ClassTransformer(List<Mapping<TransformerFilter>> filters, boolean fatalErrors) {
            this.filters = filters;
            this.fatalErrors = fatalErrors;
            transformers = new ConcurrentHashMap<>();
        }

        /**
         * Synchronized so the get-then-put cannot create two lists for one name. Matchers are
         * appended without a duplicate check, so a filter that returns the same mapping twice gets
         * it applied twice.
         */
        private synchronized void addTransformers(List<Mapping<TransformerMatcher>> toAdd) {
            if (toAdd.isEmpty())
                return;

            for (final Mapping<TransformerMatcher> transformer : toAdd) {
                List<TransformerMatcher> byName = transformers.get(transformer.name);

                if (byName == null) {
                    byName = new CopyOnWriteArrayList<>();
                    transformers.put(transformer.name, byName);
                }

                LOG.debug(() -> "Installing transformer for " + transformer.name);
                byName.add(transformer.value);
            }
        }

        public byte[] transform(String className, byte[] bytes, Resources resources) {
            // The JVM may pass a null class name, and such classes are left untouched.
            if (className == null)
                return null;

            // Stays null until a transformer succeeds; a null result means the caller keeps the
            // original bytes.
            byte[] result = null;
            // Filters run on every call for a matching prefix, so they can register matchers when
            // a class under the prefix is first seen. Each filter runs for one thread at a time, so
            // classes loaded concurrently see its decision made once.
            for (final Mapping<AgentBuilder.TransformerFilter> filter : filters) {
                if (className.startsWith(filter.name)) {
                    synchronized (filter.value) {
                        addTransformers(filter.value.filter(resources, className));
                    }
                }
            }

            Transformer[] transformers = new Transformer[0];

            // nested classes are looked up under their outermost class name
            final int nestedIndex = className.indexOf("$");
            // For example, a/B$C$D finds '$' at index 3 and yields a/B. A name starting with '$'
            // gives index 0 and is used whole.
            final String outermostClassName = nestedIndex > 0 ? className.substring(0, nestedIndex) : className;
            final List<TransformerMatcher> matchers = this.transformers.get(outermostClassName);

            final ClassInfoFactory factory = ClassInfoFactory.using(resources);

            if (matchers != null) {
                // preserve ordering
                transformers = matchers.stream()
                                       .map(transformer -> {
                                           // Each matcher gets a fresh reader over the original
                                           // bytes, so every matcher judges the untransformed
                                           // class.
                                           final ClassReader reader = new ClassReader(bytes);
                                           return transformer.matches(className, reader, resources, factory) ? transformer.getTransformer() : null;
                                       })
                                       .filter(Objects::nonNull)
                                       .toArray(Transformer[]::new);
            }

            // Only logged; several matches are allowed and all of them are applied.
            if (transformers.length > 1) {
                final Transformer[] matchedTransformers = transformers;
                LOG.debug(() -> "Transforming " + className + " by multiple matching transformers " + Arrays.stream(matchedTransformers).map(Objects::toString).collect(Collectors.joining(", ", "[ ", " ]")));
            }

            // Each transformer receives the previous one's output. If one fails, the loop stops
            // and the bytes produced so far are kept: with three matches and the second failing,
            // the first one's output is returned and the third never runs.
            for (final Transformer transformer : transformers) {
                Optional<byte[]> out = transform(transformer, className, result == null ? bytes : result, resources);
                if (out.isPresent())
                    result = out.get();
                else
                    break;
            }

            return result;
        }

        /**
         * Runs one transformer over the bytes and returns the new class bytes, or empty when fatal
         * errors are off and anything throws.
         */
        private Optional<byte[]> transform(Transformer transformer, String className, byte[] bytes, Resources resources) {
            LOG.debug(() -> "Transforming " + className + " by " + transformer + " with " + resources);

            final ClassReader reader = new ClassReader(bytes);
            final Resources transformedResources = transformer.resources(resources);
            // Write flags start at 0 and each transformer may merge in its own; the writer is
            // given the transformer's resources.
            final ClassWriter writer = new InstrumentationAwareClassWriter(transformer.mergeWriteFlags(0), transformedResources);
            // The root visitor feeds the writer, and the transformer wraps its own visitors around
            // it. In trace mode a verbose visitor sits between the root and the transformer's
            // visitors.
            BaseClassVisitor visitor = BaseClassVisitor.root(writer, className);
            if (LOG.isTraceEnabled()) {
              visitor = new VerboseClassVisitor(visitor, className);
            }
            Optional<byte[]> result;

            try {
                final Transformation transformation = transformer.transform(className, new Transformation(visitor));
                visitor = transformation.visitor;

                final int flags = transformer.mergeReadFlags(0);
                LOG.trace(() -> "Read flags 0x" + Integer.toHexString(flags) + " for " + className);

                // The reader drives events through the whole visitor chain into the writer. Any
                // error message the visitors recorded during this pass is then read back and
                // turned into a failure.
                reader.accept(visitor, flags);
                final String errorMsg = visitor.getErrorMessage();

                if (errorMsg != null) {
                    throw new FailedInstrumentationException(errorMsg);
                }

                result = Optional.of(writer.toByteArray());
                LOG.trace(() -> "Finished transforming " + className);

                // Forced classes that are not yet loaded are fetched and run through the full
                // public transform, filters and matchers included, then added to the resources.
                for (String forceClass : transformation.forceClasses) {
                    if (transformedResources.isClassLoaded(forceClass)) {
                        LOG.trace(() -> "Not force loading already transformed class " + forceClass);
                        continue;
                    }

                    LOG.trace(() -> "Force loading class " + forceClass);

                    final byte[] loadBytes = transformedResources.getClassBytes(forceClass);

                    if (loadBytes != null) {
                        transformedResources.addClass(forceClass, transform(forceClass, loadBytes, transformedResources));
                    } else {
                        LOG.error("Could not find required class " + forceClass);
                    }
                }

                // New classes are copied as they are, skipping any name already added, so the same
                // helper requested by several transformations is added once.
                for (ClassReader newClassReader : transformation.newClasses) {
                    final String newClassName = newClassReader.getClassName();

                  if (transformedResources.isClassAdded(newClassName)) {
                    LOG.trace(() -> "Not adding already added class " + newClassName);
                        continue;
                    }

                    // Passing the reader to the writer lets ASM copy the unchanged parts of the
                    // class directly.
                    final ClassWriter localWriter = new ClassWriter(newClassReader, 0);
                    LOG.trace(() -> "Adding class " + newClassName);
                    newClassReader.accept(localWriter, 0);
                    transformedResources.addClass(newClassName, localWriter.toByteArray());
                }

            } catch (Exception e) {
                // This catch also covers the forced-class and new-class steps, so a failure there
                // discards the bytes already produced for this class too.
                if (fatalErrors) {
                    throw new FailedInstrumentationException("Failed to transform " + className, e);
                } else {
                    LOG.error("Failed to transform " + className, e);
                    CoreAgent.setLastErrorMessage(e.getMessage());
                    result = Optional.empty();
                }
            }

            return result;
        }
    }

    /**
     * Pairs a match test with the Transformer to apply when the test passes; copy keeps the same
     * test for another transformer.
     */
    public static abstract class TransformerMatcher {

        private Transformer transformer;

        protected TransformerMatcher(Transformer transformer) {
            this.transformer = transformer;
        }

        public Transformer getTransformer() {
            return transformer;
        }

        public abstract TransformerMatcher copy(Transformer transformer);

        public abstract boolean matches(String className, ClassReader reader, Resources resources, ClassInfoFactory factory);
    }

    public static final class Mapping<T> {
        public final String name;
        public final T value;

        public Mapping(String name, T value) {
            this.name = name;
            this.value = value;
        }
    }

    public static abstract class TransformerBuilder {

        private static final Logger LOG = CoreAgent.getLog(TransformerBuilder.class.getSimpleName());

        private final List<AgentBuilder.Mapping<TransformerMatcher>> transformers;

        private TransformerBuilder(List<AgentBuilder.Mapping<TransformerMatcher>> transformers) {
            this.transformers = transformers;
        }

        /**
         * Built-in matchers
         */

        public static class ClassNameTransformerMatcher extends TransformerMatcher {

            private final String className;

            public ClassNameTransformerMatcher(Transformer transformer, String className) {
                super(transformer);
                this.className = className;
            }

            @Override
            public TransformerMatcher copy(Transformer transformer) {
                return new ClassNameTransformerMatcher(transformer, className);
            }

            @Override
            public boolean matches(String className, ClassReader reader, Resources resources, ClassInfoFactory factory) {
                // Compares the full name, including any nested suffix, while registration uses the
                // outermost name. So a matcher for a/B$C is consulted for every a/B class but
                // fires only for a/B$C.
                return className.compareTo(this.className) == 0;
            }
        }

        public static class IsTypeMatcher extends TransformerMatcher {

            protected final String baseType;

            public IsTypeMatcher(String baseType, Transformer transformer) {
                super(transformer);
                this.baseType = baseType;
            }

            @Override
            public TransformerMatcher copy(Transformer transformer) {
                return new IsTypeMatcher(baseType, transformer);
            }

            @Override
            public boolean matches(String className, ClassReader reader, Resources resources, ClassInfoFactory factory) {
                ClassInfo targetType = factory.getClassInfo(className);
                ClassInfo instrumentedType = factory.getClassInfo(baseType);
                // Both names are resolved through the factory, with the base type as the receiver
                // of isAssignableFrom.
                return instrumentedType.isAssignableFrom(targetType);
            }
        }

        public static class IsTypeWithMethodMatcher extends IsTypeMatcher {

            protected final String method;

            public IsTypeWithMethodMatcher(String baseType, String method, Transformer transformer) {
                super(baseType, transformer);
                this.method = method;
            }

            @Override
            public TransformerMatcher copy(Transformer transformer) {
                return new IsTypeWithMethodMatcher(baseType, method, transformer);
            }

            @Override
            public boolean matches(String className, ClassReader reader, Resources resources, ClassInfoFactory factory) {
                // The && short-circuits, so the method scan of the reader runs only after the type
                // check passes.
                return super.matches(className, reader, resources, factory) && MethodChecker.containsMethod(reader, method);
            }
        }

        public TransformerBuilder transform(Function<TransformerBuilder, TransformerBuilder> consumer) {
            // Lets a caller apply a group of registrations to this builder in one call, returning
            // whatever the function returns.
            return consumer.apply(this);
        }

        public TransformerBuilder transform(String className, Transformer transformer) {
            LOG.debug(() -> "Adding transformer for " + className);

            final int nestedIndex = className.indexOf("$");
            final String outermostClassName = nestedIndex > 0 ? className.substring(0, nestedIndex) : className;

            // For example, a/B$C is stored under a/B with a matcher that accepts exactly a/B$C.
            transformers.add(new Mapping<>(outermostClassName, new ClassNameTransformerMatcher(transformer, className)));
            return this;
        }

        public TransformerBuilder transform(String baseType, TransformerMatcher matcher) {
            // The key is used as given, and these matchers are consulted only for classes whose
            // outermost name equals it.
            transformers.add(new Mapping<>(baseType, matcher));
            return this;
        }

        public List<Mapping<TransformerMatcher>> getTransformers() {
            // Returns the live list, not a copy.
            return transformers;
        }

        public static final class Default extends TransformerBuilder {
            public Default() {
                super(new LinkedList<>());
            }
        }
    }

    public abstract static class Transformer {

        public static ClassReader getClassReader(ClassBytesLoader loader, String name) throws IOException {
            try {
                // An IOException is rethrown with the class name added, keeping the original
                // exception as the cause.
                return new ClassReader(loader.getClassBytesAsStream(name));
            } catch (IOException e) {
                throw new IOException("Unable to find class " + name, e);
            }
        }

        private static final class JoinTransformer extends Transformer {
            private final Transformer first;
            private final Transformer then;

            public JoinTransformer(Transformer first, Transformer then) {
                this.first = first;
                this.then = then;
            }

            @Override
            public int mergeReadFlags(int flags) {
                // first merges its flags before then does, so then sees first's result and may
                // extend it.
                return then.mergeReadFlags(first.mergeReadFlags(flags));
            }

            @Override
            public int mergeWriteFlags(int flags) {
                return then.mergeWriteFlags(first.mergeWriteFlags(flags));
            }

            /**
             * Each transform wraps the visitor it receives, so then's visitor is built first and
             * first's is wrapped around it. As a result, first's visitor sees the reader's events
             * first.
             */
            @Override
            public Transformation transform(String className, Transformation transformation) throws Exception {
                // chain the transformations with first called first
                return first.transform(className, then.transform(className, transformation));
            }

            @Override
            public Resources resources(Resources resources) {
                // chain the transformations with first called first
                return then.resources(first.resources(resources));
            }
        }

        public final Transformer andThen(Transformer then) {
            return new JoinTransformer(this, then);
        }

        /**
         * When the condition is false, this same transformer is returned unchanged.
         */
        public final Transformer andThenIf(boolean condition, Transformer then) {
            if (condition) {
                return andThen(then);
            } else {
                return this;
            }
        }

        /**
         * By default adds no flags; JoinTransformer threads the value through both of its parts.
         */
        public int mergeReadFlags(int flags) {
            return flags;
        }

        public int mergeWriteFlags(int flags) {
            return flags;
        }

        /**
         * Returns the Transformation to use, typically built through withVisitor or withClasses.
         */
        public abstract Transformation transform(String className, Transformation transformation) throws Exception;

        /**
         * By default passes resources through unchanged; the result is what the writer and the
         * forced-class and new-class steps use.
         */
        public Resources resources(Resources resources) {
            return resources;
        }
    }

    /**
     * Each with-method returns a new instance. The default lists are immutable, so additions go
     * through withClasses.
     */
    public static final class Transformation {
        public final BaseClassVisitor visitor;
        public final List<ClassReader> newClasses;
        public final List<String> forceClasses;

        public Transformation(BaseClassVisitor visitor, List<ClassReader> newClasses, List<String> forceClasses) {
            this.visitor = visitor;
            this.newClasses = newClasses;
            this.forceClasses = forceClasses;
        }

        public Transformation(BaseClassVisitor visitor) {
            this(visitor, Collections.emptyList(), Collections.emptyList());
        }

        public Transformation withVisitor(BaseClassVisitor newVisitor) {
            return new Transformation(newVisitor, newClasses, forceClasses);
        }

        /**
         * New entries go before existing ones: adding [Y] to [X] gives [Y, X]. In a
         * JoinTransformer, first runs last, so its classes lead the list.
         */
        public Transformation withClasses(List<ClassReader> newMoreClasses, List<String> newMoreForceClasses) {
            final List<ClassReader> newClassesCopy = new ArrayList<>();
            newClassesCopy.addAll(newMoreClasses);
            newClassesCopy.addAll(newClasses);

            final List<String> newForceClassesCopy = new ArrayList<>();
            newForceClassesCopy.addAll(newMoreForceClasses);
            newForceClassesCopy.addAll(forceClasses);

            return new Transformation(visitor, newClassesCopy, newForceClassesCopy);
        }
    }
}
