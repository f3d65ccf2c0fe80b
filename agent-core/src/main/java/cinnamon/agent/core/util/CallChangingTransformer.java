/*
 * Redirects calls inside a chosen method from one target to another by wrapping the visitor chain
 * in a CallChangingClassVisitor. The constructors differ only in which parts of the original and
 * replacement call they fix. transform fills any missing class names from the class being
 * transformed before handing all the values to the visitor.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.CallChangingClassVisitor;

import java.util.Optional;

public class CallChangingTransformer extends AgentBuilder.Transformer {

    private final String methodToChange;
    private final int originalOpcode;
    private final String originalClass;
    private final String originalMethod;
    private final int replacementOpcode;
    private final String replacementClass;
    private final String replacementMethod;
    /**
     * Empty leaves the replacement's interface flag unspecified when it reaches the visitor.
     */
    private final Optional<Boolean> replacementIsInterface;

    /**
     * Every other constructor delegates here. Opcodes may be CallChangingClassVisitor.ANYOP, and
     * class names may be null.
     */
    public CallChangingTransformer(String methodToChange, int originalOpcode, String originalClass, String originalMethod,
                                   int replacementOpcode, String replacementClass, String replacementMethod,
                                   Optional<Boolean> replacementIsInterface) {
        this.methodToChange = methodToChange;
        this.originalOpcode = originalOpcode;
        this.originalClass = originalClass;
        this.originalMethod = originalMethod;
        this.replacementOpcode = replacementOpcode;
        this.replacementClass = replacementClass;
        this.replacementMethod = replacementMethod;
        this.replacementIsInterface = replacementIsInterface;
    }

    public CallChangingTransformer(String methodToChange, String originalClass, String originalMethod,
                                   int replacementOpcode, String replacementClass, String replacementMethod, boolean isInterface) {
        // The shorter constructors pass ANYOP for the opcodes they omit and empty for the interface
        // flag. The visitor receives these as given.
        this(methodToChange, CallChangingClassVisitor.ANYOP, originalClass, originalMethod, replacementOpcode, replacementClass, replacementMethod, Optional.of(isInterface));
    }

    public CallChangingTransformer(String methodToChange, String originalClass, String originalMethod,
                                   int replacementOpcode, String replacementClass, String replacementMethod) {
        this(methodToChange, CallChangingClassVisitor.ANYOP, originalClass, originalMethod, replacementOpcode, replacementClass, replacementMethod, Optional.empty());
    }

    public CallChangingTransformer(String methodToChange, String originalClass, String originalMethod,
                                   String replacementClass, String replacementMethod) {
        this(methodToChange, CallChangingClassVisitor.ANYOP, originalClass, originalMethod, CallChangingClassVisitor.ANYOP, replacementClass, replacementMethod, Optional.empty());
    }

    public CallChangingTransformer(String methodToChange, String originalClass, String originalMethod,
                                   String replacementClass) {
        // Leaves the replacement method name null.
        this(methodToChange, originalClass, originalMethod, null, replacementClass);
    }

    public CallChangingTransformer(String methodToChange, String originalClass,
                                   String replacementClass) {
        // Both class names are null, so transform uses the transformed class for each. The second
        // and third arguments go to the original-method and replacement-method positions.
        this(methodToChange, null, originalClass, null, replacementClass);
    }

    @Override
    public AgentBuilder.Transformation transform(String className, AgentBuilder.Transformation transformation) throws Exception {
        // The fallbacks chain: for class a/B with both class names null, the original class
        // becomes a/B and the replacement then copies it, so both are a/B.
        String actualOriginalClass = originalClass != null ? originalClass : className;
        String actualReplacementClass = replacementClass != null ? replacementClass : actualOriginalClass;
        return transformation.withVisitor(new CallChangingClassVisitor(transformation.visitor,
                methodToChange,
                originalOpcode, actualOriginalClass, originalMethod,
                replacementOpcode, actualReplacementClass, replacementMethod, replacementIsInterface));
    }
}
