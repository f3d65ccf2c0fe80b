/*
 * Extends the Class naming rules for Scala traits, whose layout depends on the version. Before
 * 2.12 the implementation name is the trait name plus "$class". Also before 2.12, getMethod,
 * getPublicToPrivateMethod and getPrivateMethod prepend a self parameter of the self type, or else
 * the trait. From 2.12 on, the trait name is used and no parameter is added.
 */
package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Version;

public class Trait extends Class {
    private final String selfName;
    private final String traitImplName;
    private final String selfTypeDescriptor;

    public Trait(Version version, String traitName, String selfName) {
        super(version, traitName);
        this.selfName = selfName;

        if (isScala212) {
            this.traitImplName = traitName;
            this.selfTypeDescriptor = "";
        } else {
            this.traitImplName = traitName + "$class";
            // With trait "a/T" and no self name this is "La/T;", so getMethod("run", "I", "V")
            // yields "run(La/T;I)V".
            this.selfTypeDescriptor = 'L' + (selfName != null ? selfName : traitName) + ";";
        }
    }

    public Trait(Version version, String traitName) {
        this(version, traitName, null);
    }

    public String getImplementationName() {
        return this.traitImplName;
    }

    public String getTraitName() {
        return this.className;
    }

    @Override
    public String getPublicToPrivateMethod(String name, String paramTypes, String returnType) {
        return super.getPublicToPrivateMethod(name, this.selfTypeDescriptor + paramTypes, returnType);
    }

    @Override
    public String getMethod(String name, String paramTypes, String returnType) {
        return super.getMethod(name, this.selfTypeDescriptor + paramTypes, returnType);
    }

    public String getPrivateMethod(String name, String paramTypes, String returnType) {
        // Unlike getPublicToPrivateMethod, this keeps the qualified prefix even from 2.12 onward.
        return super.getReachablePrivateMethod(name, this.selfTypeDescriptor + paramTypes, returnType);
    }

    /**
     * Before 2.12 a known self type of this trait wins; otherwise, and always from 2.12, the given
     * trait's name is returned.
     */
    public String getSelfCallTargetClassName(Trait trait) {
        if (!isScala212) {
            if (this.selfName != null) {
                return this.selfName;
            }

            return trait.getTraitName();
        }

        return trait.getTraitName();
    }
}
