package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Type;
import cinnamon.shaded.asm.tree.AbstractInsnNode;
import cinnamon.shaded.asm.tree.ClassNode;
import cinnamon.shaded.asm.tree.InsnList;
import cinnamon.shaded.asm.tree.MethodInsnNode;
import cinnamon.shaded.asm.tree.MethodNode;
import cinnamon.shaded.asm.tree.VarInsnNode;
import cinnamon.shaded.logging.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps methods (name followed by descriptor) of the visited class: each method is kept under a
 * private name, and its wrapper (same descriptor) from the source class takes its place, with every
 * call of cinnamon.agent.api.OriginalMethod in the wrapper turned into a call of the kept original
 * with the wrapper's own receiver and arguments.
 */
public class MethodWrappingClassVisitor extends BaseClassVisitor {
  private static final Logger LOG = CoreAgent.getLog(MethodWrappingClassVisitor.class.getSimpleName());
  static final String ORIGINAL_METHOD_CLASS = "cinnamon/agent/api/OriginalMethod";
  /**
   * The kept original is named after the method with this suffix, the name the instrumenters'
   * already-instrumented checks look for (e.g. PlayInstrumenter's executeHandler$$original).
   */
  private static final String ORIGINAL_SUFFIX = "$$original";

  private final Map<String, String> methods;
  private final ClassReader source;
  private final String sourceClass;
  private final boolean isInterface;
  /**
   * The wrapped methods found in the visited class, with their original access.
   */
  private final Map<String, Integer> found = new LinkedHashMap<>();
  private boolean targetIsInterface = false;

  public MethodWrappingClassVisitor(BaseClassVisitor base, Map<String, String> methods, ClassReader source,
                                    String sourceClass, boolean isInterface) {
    super(base);
    this.methods = new HashMap<>(methods);
    this.source = source;
    this.sourceClass = sourceClass;
    this.isInterface = isInterface;
  }

  public void visit(int version, int access, String cname, String sig, String parent, String[] ifaces) {
    targetIsInterface = (access & ACC_INTERFACE) != 0;
    super.visit(version, access, cname, sig, parent, ifaces);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
    String key = name + desc;
    if (methods.containsKey(key) && !found.containsKey(key)) {
      found.put(key, access);
      LOG.trace(() -> "Keeping original of " + targetClass + "." + key + " as " + name + ORIGINAL_SUFFIX);
      return super.visitMethod(originalAccess(access), name + ORIGINAL_SUFFIX, desc, sig, exceptions);
    }
    return super.visitMethod(access, name, desc, sig, exceptions);
  }

  private static int originalAccess(int access) {
    return (access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE | ACC_SYNTHETIC;
  }

  public void visitEnd() {
    if (!found.isEmpty()) {
      ClassNode node = ItemAddingClassVisitor.readRebased(source, sourceClass, targetClass);
      for (Map.Entry<String, Integer> entry : found.entrySet()) {
        String wrapper = methods.get(entry.getKey());
        for (MethodNode method : node.methods) {
          if (wrapper.equals(method.name + method.desc)) {
            int nameEnd = entry.getKey().indexOf('(');
            String name = entry.getKey().substring(0, nameEnd);
            LOG.trace(() -> "Wrapping " + targetClass + "." + entry.getKey() + " with " + wrapper);
            method.name = name;
            method.access = entry.getValue();
            callOriginal(method, name + ORIGINAL_SUFFIX);
            method.accept(cv);
            methods.remove(entry.getKey());
            break;
          }
        }
      }
    }
    if (methods.isEmpty()) {
      workIsDone();
    }
    super.visitEnd();
  }

  /**
   * Turns each OriginalMethod call into a call of the kept original, passing on the receiver and
   * the arguments of the wrapper.
   */
  private void callOriginal(MethodNode method, String originalName) {
    boolean isStatic = (method.access & ACC_STATIC) != 0;
    boolean itf = isInterface || targetIsInterface;
    for (AbstractInsnNode insn : method.instructions.toArray()) {
      if (insn instanceof MethodInsnNode && ORIGINAL_METHOD_CLASS.equals(((MethodInsnNode) insn).owner)) {
        InsnList call = new InsnList();
        int slot = 0;
        if (!isStatic) {
          call.add(new VarInsnNode(ALOAD, 0));
          slot = 1;
        }
        for (Type arg : Type.getArgumentTypes(method.desc)) {
          call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
          slot += arg.getSize();
        }
        call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, targetClass, originalName, method.desc, itf));
        method.instructions.insert(insn, call);
        method.instructions.remove(insn);
      }
    }
  }

  protected String unfinishedWorkMessage() {
    return "Unable to wrap methods `" + String.join(", ", methods.keySet()) + "` with wrappers from `" + sourceClass
        + "` in `" + getWorkingClass() + "`";
  }
}
