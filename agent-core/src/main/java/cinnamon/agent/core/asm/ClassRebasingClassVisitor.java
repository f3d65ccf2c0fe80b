/*
 * Renames references to one class (cname) to the chain's target class inside the fields and
 * methods of the visited class: their descriptors and signatures, annotations, instruction
 * operands, invokedynamic handles and arguments, constants, try-catch types, local variables and
 * stack map frames. Every rename goes through one regex replacement over raw strings, so internal
 * names, descriptors and generic signatures follow the same rule. The visitor marks itself done at
 * visitEnd, so it never leaves an error message. Type annotations and unknown field attributes
 * pass through unchanged with a warning.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.AnnotationVisitor;
import cinnamon.shaded.asm.Attribute;
import cinnamon.shaded.asm.FieldVisitor;
import cinnamon.shaded.asm.Handle;
import cinnamon.shaded.asm.Label;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.Type;
import cinnamon.shaded.asm.TypePath;
import cinnamon.shaded.logging.Logger;

import java.util.regex.Pattern;

public class ClassRebasingClassVisitor
  extends BaseClassVisitor
{
  private static final Logger LOG = CoreAgent.getLog(ClassRebasingClassVisitor.class.getSimpleName());
  private final Pattern sourceClassRegex;
  private final String targetClassEscaped;
  private final String sourceClass;
  
  public ClassRebasingClassVisitor(BaseClassVisitor base, String cname)
  {
    super(base);
    LOG.trace(() -> "Rebasing " + cname + " -> " + targetClass);
    sourceClass = cname;
    // The class name is matched verbatim, and only where neither '/' nor an identifier character
    // other than '$' follows it
    sourceClassRegex = Pattern.compile(Pattern.quote(cname) + "(?![\\p{javaJavaIdentifierPart}&&[^$]]|/)");
    // replaceAll treats '$' in the replacement as a group reference, so a target of "x/Bar$In"
    // must be passed as "x/Bar\$In" to be inserted literally.
    targetClassEscaped = targetClass.replace("$", "\\$");
  }
  
  /**
   * For example, with source a/Foo and target x/Bar, "(La/Foo;)La/Foo$In;" becomes
   * "(Lx/Bar;)Lx/Bar$In;"; null input gives null.
   */
  private String translate(String desc)
  {
    // Its nested classes are rewritten with it; longer names that only share its prefix are kept.
    String result = desc == null ? null : sourceClassRegex.matcher(desc).replaceAll(targetClassEscaped);
    // Logging happens only when the replacement changed something.
    if ((result != null) && (!desc.equals(result))) {
      LOG.trace(() -> "Translated " + desc + " -> " + result);
    }
    return result;
  }
  
  private Handle translate(Handle handle)
  {
    String newOwner = translate(handle.getOwner());
    String newDesc = translate(handle.getDesc());
    // Owner and descriptor are renamed, while the member name, tag and interface flag are kept.
    return new Handle(handle.getTag(), newOwner, handle.getName(), newDesc, handle.isInterface());
  }
  
  private Type translate(Type type)
  {
    // The Type is rebuilt from its descriptor string, so object, array and method types are all
    // covered.
    return Type.getType(translate(type.toString()));
  }
  
  /**
   * In ASM frames, String entries are internal class names and are renamed, while Integer type
   * codes and Label entries are copied as they are. Only the first nLocal entries are copied, and
   * when the count is zero the original array, possibly null, is returned.
   */
  private Object[] translate(int nLocal, Object[] local)
  {
    Object[] newLocal = local;
    if (nLocal > 0)
    {
      newLocal = new Object[nLocal];
      for (int i = 0; i < nLocal; i++)
      {
        Object entry = local[i];
        if ((entry instanceof String)) {
          entry = translate((String)entry);
        }
        newLocal[i] = entry;
      }
    }
    return newLocal;
  }
  
  public FieldVisitor visitField(int access, String fieldName, String fieldDesc, String fieldSig, Object value)
  {
    // Only the descriptor and signature are renamed; the field name and its access are kept.
    fieldDesc = translate(fieldDesc);
    fieldSig = translate(fieldSig);
    LOG.trace(() -> "Rebasing field " + fieldName + " " + sourceClass + " -> " + targetClass);
    // The field visitor is wrapped so that annotations on the field are renamed too.
    return new CRFieldVisitor(super.visitField(access, fieldName, fieldDesc, fieldSig, value));
  }
  
  public MethodVisitor visitMethod(int access, String methodName, String methodDesc, String methodSig, String[] exceptions)
  {
    methodDesc = translate(methodDesc);
    methodSig = translate(methodSig);
    LOG.trace(() -> "Rebasing method " + methodName + " " + sourceClass + " -> " + targetClass);
    return new CRMethodVisitor(super.visitMethod(access, methodName, methodDesc, methodSig, exceptions));
  }
  
  protected String unfinishedWorkMessage()
  {
    return "Unable to translate class `" + sourceClass + "` to `" + targetClass + "`";
  }
  
  public void visitEnd()
  {
    // The work is marked done whatever was translated, so this visitor never records an
    // unfinished-work message.
    workIsDone();
    super.visitEnd();
  }
  
  private class CRFieldVisitor
    extends FieldVisitor
    implements Opcodes
  {
    public CRFieldVisitor(FieldVisitor base)
    {
      super(Opcodes.ASM7, base);
    }
    
    public AnnotationVisitor visitAnnotation(String desc, boolean visible)
    {
      return super.visitAnnotation(translate(desc), visible);
    }
    
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible)
    {
      // Type annotation descriptors are not renamed; only a warning is logged.
      LOG.warn(() -> "Unhandled visitTypeAnnotation: " + desc);
      return super.visitTypeAnnotation(typeRef, typePath, desc, visible);
    }
    
    public void visitAttribute(Attribute attr)
    {
      LOG.warn(() -> "Unhandled visitAttribute: " + attr.type);
      super.visitAttribute(attr);
    }
  }
  
  private class CRMethodVisitor
    extends MethodVisitor
    implements Opcodes
  {
    public CRMethodVisitor(MethodVisitor base)
    {
      super(Opcodes.ASM7, base);
    }
    
    public void visitParameter(String name, int access)
    {
      super.visitParameter(name, access);
    }
    
    public AnnotationVisitor visitAnnotation(String desc, boolean visible)
    {
      return super.visitAnnotation(translate(desc), visible);
    }
    
    public void visitTypeInsn(int opcode, String type)
    {
      super.visitTypeInsn(opcode, translate(type));
    }
    
    public void visitFieldInsn(int opcode, String owner, String name, String desc)
    {
      // The owner and descriptor are renamed; the field name is kept.
      super.visitFieldInsn(opcode, translate(owner), name, translate(desc));
    }
    
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean iface)
    {
      super.visitMethodInsn(opcode, translate(owner), name, translate(desc), iface);
    }
    
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs)
    {
      desc = translate(desc);
      bsm = translate(bsm);
      // Type and Handle arguments are rewritten; other constants pass unchanged.
      Object[] args = new Object[bsmArgs.length];
      int i = 0;
      for (Object arg : bsmArgs)
      {
        if ((arg instanceof Type))
        {
          args[i] = translate((Type)arg);
        }
        else if ((arg instanceof Handle))
        {
          args[i] = translate((Handle)arg);
        }
        else
        {
          args[i] = arg;
        }
        i++;
      }
      super.visitInvokeDynamicInsn(name, desc, bsm, args);
    }
    
    public void visitLdcInsn(Object value)
    {
      // Class constants (Type) and method handles are renamed, while strings and numbers pass
      // unchanged.
      super.visitLdcInsn(value instanceof Type ? translate((Type)value) : value instanceof Handle ? translate((Handle)value) : value);
    }
    
    public void visitMultiANewArrayInsn(String desc, int dims)
    {
      super.visitMultiANewArrayInsn(translate(desc), dims);
    }
    
    /**
     * The catch type is translated too, so a handler for the source class names the target.
     */
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type)
    {
      super.visitTryCatchBlock(start, end, handler, translate(type));
    }
    
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index)
    {
      super.visitLocalVariable(name, translate(desc), translate(signature), start, end, index);
    }
    
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack)
    {
      // The stack array follows the same rule as the locals, with nStack as its count.
      super.visitFrame(type, nLocal, translate(nLocal, local), nStack, translate(nStack, stack));
    }
  }
}
