/*
 * Base for class visitors that are chained so that each one knows the target class name and shares
 * a single error-message slot with the rest of the chain. A chain starts from root, which wraps a
 * plain ASM ClassVisitor and counts as done from the start; each later visitor is built from the
 * one before and copies its target class and container. A visitor that has not called workIsDone
 * by visitEnd stores its unfinishedWorkMessage, but only if no message is stored yet, so the first
 * one recorded is what getErrorMessage returns from any visitor in the chain.
 */
package cinnamon.agent.core.asm;

import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.Opcodes;

public abstract class BaseClassVisitor
  extends ClassVisitor
  implements Opcodes
{
  private static class RootClassVisitor
    extends BaseClassVisitor
  {
    private RootClassVisitor(ClassVisitor source, String cname)
    {
      // The root creates the one container that every visitor built from it shares.
      super(source, cname, new BaseClassVisitor.ErrorMessageContainer());
      workIsDone();
    }
    
    protected String unfinishedWorkMessage()
    {
      // Never consulted, since the constructor has already marked the work done.
      return null;
    }
  }
  
  private static final class ErrorMessageContainer
  {
    private String errorMessage = null;
    
    public String getErrorMessage()
    {
      return this.errorMessage;
    }
    
    public void setErrorMessageIfUnset(String message)
    {
      if (errorMessage == null) {
        errorMessage = message;
      }
    }
  }
  
  public static BaseClassVisitor root(ClassVisitor visitor, String cname)
  {
    return new RootClassVisitor(visitor, cname);
  }
  
  public final String targetClass;
  private final ErrorMessageContainer errorMessageContainer;
  private boolean workHasBeenDone = false;
  private String workingClass = "<unknown>";
  
  private BaseClassVisitor(ClassVisitor visitor, String targetClass, ErrorMessageContainer errorMessageContainer)
  {
    super(Opcodes.ASM7, visitor);
    this.targetClass = targetClass;
    this.errorMessageContainer = errorMessageContainer;
  }
  
  public BaseClassVisitor(BaseClassVisitor base)
  {
    this(base, true);
  }
  
  public BaseClassVisitor(BaseClassVisitor base, boolean passThrough)
  {
    // With passThrough false the delegate is null, so ASM drops the events this visitor forwards,
    // but the target class and error container are still shared.
    this(passThrough ? base : null, base.targetClass, base.errorMessageContainer);
  }
  
  public void workIsDone()
  {
    workHasBeenDone = true;
  }
  
  public String getWorkingClass()
  {
    return workingClass;
  }
  
  protected abstract String unfinishedWorkMessage();
  
  public void visit(int version, int access, String cname, String sig, String parent, String[] ifaces)
  {
    // The recorded name has the generic signature appended when there is one; it is used in
    // unfinished-work messages.
    workingClass = (cname + (sig != null ? sig : ""));
    super.visit(version, access, cname, sig, parent, ifaces);
  }
  
  public void visitEnd()
  {
    if (!workHasBeenDone) {
      // This runs before super.visitEnd, so an outer visitor records its message before the
      // visitors it delegates to.
      errorMessageContainer.setErrorMessageIfUnset(unfinishedWorkMessage());
    }
    super.visitEnd();
  }
  
  public String getErrorMessage()
  {
    return errorMessageContainer.getErrorMessage();
  }
}
