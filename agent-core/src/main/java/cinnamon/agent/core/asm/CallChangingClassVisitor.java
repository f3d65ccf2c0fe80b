/*
 * Rewrites calls inside a single method of the class being visited. visitMethod compares each
 * method's name and descriptor with the target and wraps only the matching method's visitor. That
 * inner visitor compares each call's opcode, owner, name and descriptor with the original and
 * emits the replacement call instead. Both parts read the fields that the constructor parses once.
 * The visitor stays unfinished, and so reports its message at visitEnd, until at least one call
 * has been replaced.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.util.Printer;
import cinnamon.shaded.logging.Logger;

import java.util.Optional;

/**
 * Inside one method, given as name followed by descriptor, replaces calls to one method with calls
 * to another. Each name-and-descriptor argument must contain '(' or substring throws.
 */
public class CallChangingClassVisitor
  extends BaseClassVisitor
{
  private static final Logger LOG = CoreAgent.getLog(CallChangingClassVisitor.class.getSimpleName());
  /**
   * Zero works as the wildcard because no invoke opcode has that value.
   */
  public static final int ANYOP = 0;
  private final String methodToChangeName;
  private final String methodToChangeDesc;
  private final int originalOpcode;
  private final String originalClass;
  private final String originalMethodName;
  private final String originalMethodDesc;
  private final int replacementOpcode;
  private final String replacementClass;
  private final String replacementMethodName;
  private final String replacementMethodDesc;
  private final Optional<Boolean> replacementIsInterface;
  
  public CallChangingClassVisitor(BaseClassVisitor base, String nameAndDesc, int opcode, String cname, String originalNameAndDesc, int transformOpcode, String transformCName, String transformNameAndDesc, Optional<Boolean> isInterface)
  {
    super(base);
    // The split is at the first '(': "run(I)V" gives the name "run" and the descriptor "(I)V".
    int descStart = nameAndDesc.indexOf('(');
    methodToChangeName = nameAndDesc.substring(0, descStart);
    methodToChangeDesc = nameAndDesc.substring(descStart);
    originalOpcode = opcode;
    originalClass = cname;
    descStart = originalNameAndDesc.indexOf('(');
    originalMethodName = originalNameAndDesc.substring(0, descStart);
    originalMethodDesc = originalNameAndDesc.substring(descStart);
    replacementOpcode = transformOpcode;
    replacementClass = transformCName;
    descStart = transformNameAndDesc.indexOf('(');
    replacementMethodName = transformNameAndDesc.substring(0, descStart);
    replacementMethodDesc = transformNameAndDesc.substring(descStart);
    replacementIsInterface = isInterface;
  }
  
  public MethodVisitor visitMethod(int access, String mname, String desc, String sig, String[] exceptions)
  {
    // The next visitor is asked first, and only the visitor it returns is wrapped. Matching uses
    // the incoming name and descriptor.
    MethodVisitor base = super.visitMethod(access, mname, desc, sig, exceptions);
    // Both parts must be equal, so overloads with other descriptors are left alone.
    if ((methodToChangeName.equals(mname)) && (methodToChangeDesc.equals(desc))) {
      return new CallChangingMethodVisitor(base);
    }
    return base;
  }
  
  protected String unfinishedWorkMessage()
  {
    // Reported only when no call was replaced. It names the original call, the replacement call,
    // and the method that was searched.
    return "Unable to change call to `" + originalMethodName + originalMethodDesc + "` in class `" + originalClass + "` to call to `" + replacementMethodName + replacementMethodDesc + "` in class `" + replacementClass + "` in `" + methodToChangeName + methodToChangeDesc + "` in class `" + getWorkingClass() + "`";
  }
  
  /**
   * Non-static, so it reads the outer visitor's parsed fields and marks that outer visitor done.
   */
  private class CallChangingMethodVisitor
    extends MethodVisitor
  {
    public CallChangingMethodVisitor(MethodVisitor base)
    {
      super(Opcodes.ASM7, base);
    }
    
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface)
    {
      // ANYOP matches any opcode and keeps the original one in the replacement
      if (((originalOpcode != ANYOP) && (originalOpcode != opcode)) || (!originalClass.equals(owner)) || (!originalMethodName.equals(name)) || (!originalMethodDesc.equals(desc))) {
        // Any mismatch passes the call through exactly as it was.
        super.visitMethodInsn(opcode, owner, name, desc, isInterface);
      } else {
        // A replacement opcode of ANYOP keeps the original call's opcode.
        int targetOpcode = replacementOpcode == ANYOP ? opcode : replacementOpcode;
        // An empty Optional keeps the original call's interface flag.
        boolean targetIsInterface = replacementIsInterface.orElse(isInterface);
        LOG.trace(() -> "Changing call in " + methodToChangeName + " from " + Printer.OPCODES[opcode] + originalClass + "." + originalMethodName + originalMethodDesc + " -> " + Printer.OPCODES[targetOpcode] + replacementClass + "." + replacementMethodName + replacementMethodDesc + " isInterface=" + targetIsInterface);
        // No instructions are added around the call, so the replacement descriptor must take the
        // arguments already on the stack and leave the result the code expects.
        super.visitMethodInsn(targetOpcode, replacementClass, replacementMethodName, replacementMethodDesc, targetIsInterface);
        // Marked done after the first replacement; later matches in the same method are still
        // replaced.
        workIsDone();
      }
    }
  }
}
