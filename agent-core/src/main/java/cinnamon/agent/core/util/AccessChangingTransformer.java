/*
 * Rewrites the access flags of a class and of chosen fields and methods by putting an
 * AccessChangingClassVisitor in front of the visitor chain. Field and method entries are indexed
 * by name once, at construction, and the same maps are handed to every visitor that transform
 * creates.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.AccessChangingClassVisitor;
import cinnamon.agent.core.asm.NameAndAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessChangingTransformer extends AgentBuilder.Transformer {

    private final ClassBytesLoader classBytesLoader;

    private final NameAndAccess classAccess;
    private final Map<String, NameAndAccess> fields;
    private final Map<String, NameAndAccess> methods;

    public AccessChangingTransformer(ClassBytesLoader classBytesLoader, NameAndAccess classAccess, List<NameAndAccess> fieldAccesses, List<NameAndAccess> methodAccesses) {
        this.classBytesLoader = classBytesLoader;

        this.classAccess = classAccess;

        // Keyed by NameAndAccess name. A later entry with a duplicate name replaces the earlier
        // one, and a null list leaves the map empty.
        fields = new HashMap<>();
        if (fieldAccesses != null) {
            fieldAccesses.stream().forEach(access -> fields.put(access.getName(), access));
        }

        methods = new HashMap<>();
        if (methodAccesses != null) {
            methodAccesses.stream().forEach(access -> methods.put(access.getName(), access));
        }
    }

    public AccessChangingTransformer(ClassBytesLoader loader, List<NameAndAccess> fieldAccesses, List<NameAndAccess> methodAccesses) {
        this(loader, null, fieldAccesses, methodAccesses);
    }

    public AccessChangingTransformer(ClassBytesLoader loader, NameAndAccess access) {
        this(loader, access, null, null);
    }

    @Override
    public AgentBuilder.Transformation transform(String className, AgentBuilder.Transformation transformation) throws Exception {
        // When no explicit class access was given, a NameAndAccess built from just the class name
        // is used.
        NameAndAccess access = classAccess != null ? classAccess : new NameAndAccess(className);
        return transformation.withVisitor(new AccessChangingClassVisitor(transformation.visitor, access, fields, methods));
    }
}
