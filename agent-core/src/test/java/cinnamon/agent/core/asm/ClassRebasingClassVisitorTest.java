/*
 * Builds tiny classes in memory and reads them through ItemAddingClassVisitor.readRebased to check
 * which names in instructions and constants are turned from p/Src into p/Dst.
 */
package cinnamon.agent.core.asm;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.asm.Handle;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.Type;
import cinnamon.shaded.asm.tree.ClassNode;
import cinnamon.shaded.asm.tree.FieldInsnNode;
import cinnamon.shaded.asm.tree.InvokeDynamicInsnNode;
import cinnamon.shaded.asm.tree.LdcInsnNode;
import cinnamon.shaded.asm.tree.MethodNode;
import cinnamon.shaded.asm.tree.TypeInsnNode;
import org.junit.jupiter.api.Test;

import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Rebasing a small class p/Src, built here with a ClassWriter, onto p/Dst. */
class ClassRebasingClassVisitorTest {
    static final String SRC = "p/Src";
    static final String DST = "p/Dst";

    /** Builds p/Src with one method "m()V" whose body the code writes, and reads it rebased. */
    static MethodNode rebased(Consumer<MethodVisitor> code) {
        // Flags 0 compute nothing, so the max stack and locals are given by hand below; 4 each
        // covers these short bodies.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, SRC, null, "java/lang/Object", null);
        MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "m", "()V", null, null);
        mv.visitCode();
        code.accept(mv);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(4, 4);
        mv.visitEnd();
        writer.visitEnd();
        ClassNode node = ItemAddingClassVisitor.readRebased(new ClassReader(writer.toByteArray()), SRC, DST);
        // No constructor is written, so m is the class's only method and index 0 finds it.
        return node.methods.get(0);
    }

    @Test
    void lambdaHandleArgumentsNameTheTarget() {
        // The bootstrap handle names LambdaMetafactory; only the implementation handle, passed
        // second, refers to the source class.
        Handle metafactory = new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory",
            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false);
        MethodNode m = rebased(mv -> mv.visitInvokeDynamicInsn("run", "()Ljava/lang/Runnable;", metafactory,
            Type.getType("()V"), new Handle(Opcodes.H_INVOKESTATIC, SRC, "lambda$m$0", "(Lp/Src;)V", false), Type.getType("()V")));
        // bsmArgs holds the erased type, the implementation handle and the instantiated type, so
        // index 1 is the handle.
        Handle impl = (Handle) ((InvokeDynamicInsnNode) m.instructions.get(0)).bsmArgs[1];
        // Both the handle's owner and the source type inside its descriptor are rewritten.
        assertEquals(DST, impl.getOwner());
        assertEquals("(Lp/Dst;)V", impl.getDesc());
    }

    @Test
    void namesThatOnlyShareTheSourceNamesPrefixAreKept() {
        MethodNode m = rebased(mv -> {
            // p/SrcOther starts with the source's name but is another class, so it must stay.
            mv.visitTypeInsn(Opcodes.NEW, "p/SrcOther");
            mv.visitTypeInsn(Opcodes.CHECKCAST, "p/Src$Inner");
            mv.visitFieldInsn(Opcodes.GETSTATIC, "p/SrcOther", "f", "[Lp/Src;");
        });
        assertEquals("p/SrcOther", ((TypeInsnNode) m.instructions.get(0)).desc);
        // a nested class of the source is rewritten with it
        assertEquals("p/Dst$Inner", ((TypeInsnNode) m.instructions.get(1)).desc);
        FieldInsnNode field = (FieldInsnNode) m.instructions.get(2);
        // The field owner stays, while the array's element type in the descriptor is rewritten.
        assertEquals("p/SrcOther", field.owner);
        assertEquals("[Lp/Dst;", field.desc);
    }

    @Test
    void classLiteralNamesTheTarget() {
        MethodNode m = rebased(mv -> {
            // A class literal and an array type constant each name the source, and both are
            // rewritten.
            mv.visitLdcInsn(Type.getObjectType(SRC));
            mv.visitLdcInsn(Type.getType("[Lp/Src;"));
        });
        assertEquals(Type.getObjectType(DST).getDescriptor(), ((Type) ((LdcInsnNode) m.instructions.get(0)).cst).getDescriptor());
        assertEquals("[Lp/Dst;", ((Type) ((LdcInsnNode) m.instructions.get(1)).cst).getDescriptor());
    }
}
