/*
 * Builds names for a Scala value class: the implementation name is the class name plus "$", and
 * method names get "$extension" appended before Class formats them.
 */
package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Version;

public class AnyVal extends Class {
    private final String implementationName;

    public AnyVal(Version version, String className) {
        super(version, className);
        this.implementationName = className + "$";
    }

    public String getImplementationName() {
        return this.implementationName;
    }

    @Override
    public String getMethod(String name, String paramTypes, String returnType) {
        // For example, getMethod("size", "", "I") gives "size$extension()I".
        return super.getMethod(name + "$extension", paramTypes, returnType);
    }
}
