/*
 * Gives transformers one interface for reading class bytes and resources and for defining new
 * classes, over four back ends: a class loader, a directory of class files, a ClassBytesLoader,
 * and a pair chained with fallbackTo. Reads return null when nothing is found instead of throwing,
 * which is what lets FallbackResources try its second source. getClassBytes is built on
 * getResourceAsStream by default, so a subclass only needs to serve streams. Class names are
 * slash-separated internal names such as "a/b/C", turned into binary names only where a class
 * loader needs them.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.dynamic.Reflective;
import cinnamon.shaded.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.ProtectionDomain;

/**
 * Abstraction for handling classes and resources.
 */
public abstract class Resources {
    public abstract InputStream getResourceAsStream(String name);

    public abstract String getResourcePath(String name);

    public abstract void addClass(String name, byte[] classBytes);

    public abstract boolean isClassAdded(String name);

    public abstract boolean isClassLoaded(String name);

    /** Adds a fallback resources. */
    public Resources fallbackTo(Resources fallback) {
        // Wraps this as the primary source; reads that find nothing here go to the fallback, while
        // class definition and the class checks stay with this one.
        return new FallbackResources(this, fallback);
    }

    /** Creates a Resources from a classloader. */
    public static Resources in(ClassLoader loader) {
        // A null loader is replaced by the system class loader in the constructor, and the null
        // protection domain is handed as is to defineClass.
        return new ClassLoaderResources(loader, null);
    }

    /** Creates a Resources from a classloader. */
    public static Resources in(ClassLoader loader, ProtectionDomain protectionDomain) {
        return new ClassLoaderResources(loader, protectionDomain);
    }

    /** Creates a Resources from a class directory. */
    public static Resources in(Path directory) {
        return new ClassDirectoryResources(directory);
    }

    /** Creates a Resources from a ClassBytesLoader. */
    public static Resources in(ClassBytesLoader classBytesLoader) {
        return new ClassBytesLoaderResources(classBytesLoader);
    }

    /** Returns the byte contents of a class. */
    public byte[] getClassBytes(String name) {
        // For "a/b/C" this reads the resource "a/b/C.class".
        String resourceName = name + ".class";

        // A null stream is allowed here because try-with-resources skips closing null resources,
        // so the null check can sit inside the block.
        try (InputStream inputStream = getResourceAsStream(resourceName);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            if (inputStream == null) return null;
            byte[] buffer = new byte[8192];

            int count;
            // Copies in 8192-byte chunks until read returns -1 at end of stream.
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }

            outputStream.flush();

            return outputStream.toByteArray();
        } catch (Exception e) {
            // Any read failure gives null, the same answer as a missing class, so callers cannot
            // tell the two apart.
            return null;
        }
    }

    public static final class ClassLoaderResources extends Resources {
        private static final Logger LOG = CoreAgent.getLog(ClassLoaderResources.class.getSimpleName());

        private final ClassLoader loader;
        private final ProtectionDomain protectionDomain;


        /**
         * The protected ClassLoader methods are looked up once and made accessible through
         * Reflective, so each helper below is a plain Method.invoke on the given loader.
         */
        private static final Reflective.Accessible accessible;
        private static final Method defineClassMethod;
        private static final Method findLoadedClassMethod;
        private static final Method getClassLoadingLockMethod;

        static {
            try {
                accessible = Reflective.Accessible.make(CoreAgent.SAFE);
                defineClassMethod = ClassLoader.class
                        .getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class,
                                ProtectionDomain.class);
                accessible.setFor(defineClassMethod);
                findLoadedClassMethod = ClassLoader.class
                        .getDeclaredMethod("findLoadedClass", String.class);
                accessible.setFor(findLoadedClassMethod);
                getClassLoadingLockMethod = ClassLoader.class
                        .getDeclaredMethod("getClassLoadingLock", String.class);
                accessible.setFor(getClassLoadingLockMethod);
            } catch (Exception e) {
                // A failure here makes the class fail to initialize, so no ClassLoaderResources
                // can be used at all.
                throw new RuntimeException(e);
            }
        }

        protected static Class<?> defineClass(ClassLoader loader, String name, byte[] buf, int off, int len,
                                              ProtectionDomain pd) throws Exception {
            return (Class<?>) defineClassMethod.invoke(loader, name, buf, off, len, pd);
        }

        protected static Class<?> findLoadedClass(ClassLoader loader, String name) throws Exception {
            return (Class<?>) findLoadedClassMethod.invoke(loader, name);
        }

        protected static Object getClassLoadingLock(ClassLoader loader, String className) throws Exception {
            return getClassLoadingLockMethod.invoke(loader, className);
        }

        protected static String binaryName(String name) {
            // Turns an internal name such as "a/b/C" into "a.b.C", the form the ClassLoader
            // methods expect.
            return name.replace("/", ".");
        }

        public ClassLoaderResources(ClassLoader loader, ProtectionDomain protectionDomain) {
            this.loader = loader == null ? ClassLoader.getSystemClassLoader() : loader;
            this.protectionDomain = protectionDomain;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            LOG.debug(() -> "Reading resource " + name + " from " + this.loader);
            return loader.getResourceAsStream(name);
        }

        @Override
        public String getResourcePath(String name) {
            LOG.debug(() -> "Getting resource " + name + " path from " + this.loader);
            URL url = loader.getResource(name);
            return url == null ? null : url.toString();
        }

        @Override
        public void addClass(String name, byte[] classBytes) {
            try {
                // Holding the loader's lock for this name makes the loaded check and the define
                // one step, so two calls adding the same class do not both reach defineClass.
                synchronized (getClassLoadingLock(loader, binaryName(name))) {
                    if (isClassAdded(name)) {
                        LOG.debug(() -> "Already added class " + name);
                    } else {
                        LOG.debug(() -> "Adding class " + name + " to " + loader);
                        defineClass(loader, binaryName(name), classBytes, 0, classBytes.length, protectionDomain);
                    }
                }
            } catch (Throwable e) {
                // Errors, including a failed define, are logged and swallowed, so a caller learns
                // of failure only by checking isClassAdded afterwards.
                LOG.error("Failed to add class " + name + " to " + loader, e);
            }
        }

        @Override
        public boolean isClassAdded(String name) {
            // A class counts as added once this loader has it loaded, whether or not addClass
            // defined it.
            return isClassLoaded(name);
        }

        @Override
        public boolean isClassLoaded(String name) {
            try {
                LOG.debug(() -> "Checking for loaded class " + name + " in " + loader);
                // findLoadedClass asks only about classes already recorded for this loader and
                // never starts loading one.
                return findLoadedClass(loader, binaryName(name)) != null;
            } catch (Throwable e) {
                LOG.error("Failed to check for loaded class " + name + " in " + loader, e);
                return false;
            }
        }
    }

    public static final class ClassDirectoryResources extends Resources {
        private static final Logger LOG = CoreAgent.getLog(ClassDirectoryResources.class.getSimpleName());
        private final Path directory;

        public ClassDirectoryResources(Path directory) {
            this.directory = directory;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            try {
                LOG.debug(() -> "Reading resource " + name + " from " + this.directory);
                // The name is resolved against the directory, so "a/b/C.class" is read from
                // directory/a/b/C.class; a missing file raises an IOException that becomes null.
                return Files.newInputStream(directory.resolve(name));
            } catch (IOException e) {
                LOG.debug(() -> "No resource " + name + " in " + this.directory);
                return null;
            }
        }

        @Override
        public String getResourcePath(String name) {
            try {
                LOG.debug(() -> "Getting resource " + name + " path from " + this.directory);
                // A missing file gives null, as it does for a class loader.
                Path path = directory.resolve(name);
                return Files.exists(path) ? path.toString() : null;
            } catch (InvalidPathException e) {
                LOG.debug(() -> "No resource " + name + " path in " + this.directory);
                return null;
            }
        }

        @Override
        public void addClass(String name, byte[] classBytes) {
            try {
                LOG.debug(() -> "Adding class " + name + " to " + this.directory);
                Path file = directory.resolve(name + ".class");
                // Package directories are created first, since Files.write does not create missing
                // parents.
                Files.createDirectories(file.getParent());
                Files.write(file, classBytes);
            } catch (IOException e) {
                LOG.error("Failed to add class " + name + " to " + this.directory, e);
            }
        }

        @Override
        public boolean isClassAdded(String name) {
            Path file = directory.resolve(name + ".class");
            LOG.debug(() -> "Checking for added class at " + file);
            return Files.exists(file);
        }

        @Override
        public boolean isClassLoaded(String name) {
            // A directory has no loaded state, so every class is treated as loaded.
            return true;
        }
    }

    public static final class ClassBytesLoaderResources extends Resources {
        private static final Logger LOG = CoreAgent.getLog(ClassBytesLoaderResources.class.getSimpleName());

        private final ClassBytesLoader loader;

        public ClassBytesLoaderResources(ClassBytesLoader loader) {
            this.loader = loader;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            LOG.debug(() -> "Reading resource " + name + " from " + this.loader);
            return loader.getResourceAsStream(name);
        }

        @Override
        public String getResourcePath(String name) {
            LOG.debug(() -> "Getting resource " + name + " path from " + this.loader);
            return loader.getResourcePath(name);
        }

        @Override
        public byte[] getClassBytes(String name) {
            LOG.debug(() -> "Reading bytes for " + name + " from " + this.loader);
            return loader.getClassBytes(name);
        }

        @Override
        public void addClass(String name, byte[] classBytes) {
            // Classes cannot be defined through this source; the call only logs an error, and both
            // checks below always report false.
            LOG.error("Can't add classes");
        }

        @Override
        public boolean isClassAdded(String name) {
            return false;
        }

        @Override
        public boolean isClassLoaded(String name) {
            return false;
        }
    }

    public static final class FallbackResources extends Resources {
        /**
         * Primary source, and the only one used for addClass and the two class checks.
         */
        private final Resources resources;
        private final Resources fallback;

        public FallbackResources(Resources resources, Resources fallback) {
            this.resources = resources;
            this.fallback = fallback;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            // Null from the primary is the signal to ask the fallback; a non-null stream is
            // returned without consulting the fallback.
            InputStream stream = resources.getResourceAsStream(name);
            return stream != null ? stream : fallback.getResourceAsStream(name);
        }

        @Override
        public String getResourcePath(String name) {
            String path = resources.getResourcePath(name);
            return path != null ? path : fallback.getResourcePath(name);
        }

        @Override
        public byte[] getClassBytes(String name) {
            byte[] classBytes = resources.getClassBytes(name);
            return classBytes != null ? classBytes : fallback.getClassBytes(name);
        }

        @Override
        public void addClass(String name, byte[] classBytes) {
            // Writes never go to the fallback, so a class added here is defined only in the
            // primary source.
            resources.addClass(name, classBytes);
        }

        @Override
        public boolean isClassAdded(String name) {
            return resources.isClassAdded(name);
        }

        @Override
        public boolean isClassLoaded(String name) {
            return resources.isClassLoaded(name);
        }
    }
}
