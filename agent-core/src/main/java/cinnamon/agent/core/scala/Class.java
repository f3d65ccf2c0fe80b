/*
 * Formats method keys as a name, parenthesised parameter descriptors and a return descriptor for a
 * Scala class, choosing a name prefix by whether the given version is at least 2.12. Subclasses
 * adjust the name or parameters, then call these builders. The single-argument overloads assume no
 * parameters and a void return.
 */
package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Version;

public class Class {
    protected final boolean isScala212;
    protected final String className;
    protected final String qualifiedMethodPrepend;

    public Class(Version version, String className) {
        // Any version equal to or after 2.12 selects the newer naming.
        this.isScala212 = version.compareTo(ScalaVersions.SCALA_2_12) >= 0;
        this.className = className;
        // Slashes become '$' and "$$" is appended, so "a/B" gives the prefix "a$B$$".
        this.qualifiedMethodPrepend = className.replace('/', '$') + "$$";
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethod(String name, String paramTypes, String returnType) {
        return name + '(' + paramTypes + ')' + returnType;
    }

    public String getMethod(String name) {
        return getMethod(name, "", "V");
    }

    public String getPublicToPrivateMethod(String name, String paramTypes, String returnType) {
        String prepend;
        // From 2.12 on the plain name is used; earlier versions get the qualified prefix, e.g.
        // "a$B$$run()V".
        if (this.isScala212) {
            prepend = "";
        } else {
            prepend = this.qualifiedMethodPrepend;
        }

        return prepend + name + '(' + paramTypes + ')' + returnType;
    }

    public String getPublicToPrivateMethod(String name) {
        return getPublicToPrivateMethod(name, "", "V");
    }

    public String getReachablePrivateMethod(String name, String paramTypes, String returnType) {
        return this.qualifiedMethodPrepend + name + '(' + paramTypes + ')' + returnType;
    }

    public String getReachablePrivateMethod(String name) {
        return getReachablePrivateMethod(name, "", "V");
    }

    public String getReachablePrivateAssignment(String name, String paramType) {
        // Setter names end in "_$eq" and take one parameter with a void return, so "x" with "I"
        // gives "a$B$$x_$eq(I)V".
        return getReachablePrivateMethod(name + "_$eq", paramType, "V");
    }
}
