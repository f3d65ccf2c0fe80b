package cinnamon.agent.core.asm;

import cinnamon.shaded.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A field name, or a method name followed by its descriptor, with the access it gets and the name
 * it is given. Without an access the item keeps its own; without a name transformer, its name.
 */
public final class NameAndAccess {

    /**
     * Gives an item its new name.
     */
    @FunctionalInterface
    public interface NameTransformer {
        String transform(String name);
    }

    /**
     * The bits an access given here replaces; the others (static, synthetic, ...) stay.
     */
    private static final int REPLACED_ACCESS = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED
            | Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE;
    private static final int KEEP_ACCESS = -1;

    private final String name;
    private final int access;
    private final NameTransformer nameTransformer;

    public NameAndAccess(String name) {
        this(name, KEEP_ACCESS, null);
    }

    public NameAndAccess(String name, int access) {
        this(name, access, null);
    }

    public NameAndAccess(String name, int access, NameTransformer nameTransformer) {
        this.name = name;
        this.access = access;
        this.nameTransformer = nameTransformer;
    }

    public String getName() {
        return name;
    }

    public int transformAccess(int original) {
        return access == KEEP_ACCESS ? original : (original & ~REPLACED_ACCESS) | access;
    }

    public String transformName(String original) {
        return nameTransformer == null ? original : nameTransformer.transform(original);
    }

    public static List<NameAndAccess> convert(String... names) {
        return convert(null, names);
    }

    public static List<NameAndAccess> convert(NameTransformer nameTransformer, String... names) {
        List<NameAndAccess> result = new ArrayList<>(names.length);
        for (String name : names) {
            result.add(new NameAndAccess(name, KEEP_ACCESS, nameTransformer));
        }
        return result;
    }
}
