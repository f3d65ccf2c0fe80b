/*
 * Rewrites the access flags of the visited class, and the access flags and names of chosen fields
 * and methods, as class-file events pass through the visitor chain. Fields are looked up by name
 * and methods by name plus descriptor, and each entry is removed once matched, so the maps end up
 * holding only entries that were not found. When both maps are empty the visitor marks its work
 * done; otherwise, at visitEnd, the base class records the message built from the leftovers. Class
 * access is transformed in visit whatever the maps hold.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.FieldVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.logging.Logger;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class AccessChangingClassVisitor
  extends BaseClassVisitor
{
  private static final Logger LOG = CoreAgent.getLog(AccessChangingClassVisitor.class.getSimpleName());
  private final NameAndAccess classAccess;
  private final Map<String, NameAndAccess> fields;
  private final Map<String, NameAndAccess> methods;
  
  private static String showClassAccess(int access)
  {
    return showAccess(Modifier.classModifiers(), access);
  }
  
  private static String showFieldAccess(int access)
  {
    return showAccess(Modifier.fieldModifiers(), access);
  }
  
  private static String showMethodAccess(int access)
  {
    return showAccess(Modifier.methodModifiers(), access);
  }
  
  /**
   * Modifier.toString renders only the bits inside the mask, so other flags show only in the hex
   * suffix; for class access 0x21, 0x20 is outside classModifiers(), giving "public (0x21)".
   */
  private static String showAccess(int modifierMask, int access)
  {
    return Modifier.toString(modifierMask & access) + " (" + hex(access) + ")";
  }
  
  private static String hex(int value)
  {
    return "0x" + Integer.toHexString(value);
  }
  
  private boolean shouldChangeFields = true;
  private boolean shouldChangeMethods = true;
  private String className = null;
  
  public AccessChangingClassVisitor(BaseClassVisitor base, NameAndAccess classAccess, Map<String, NameAndAccess> fields, Map<String, NameAndAccess> methods)
  {
    super(base);
    this.classAccess = classAccess;
    // The maps are copied, so the removals below change only these copies and not the caller's
    // maps.
    this.fields = new HashMap<>(fields);
    if (this.fields.isEmpty()) {
      shouldChangeFields = false;
    }
    this.methods = new HashMap<>(methods);
    if (this.methods.isEmpty()) {
      shouldChangeMethods = false;
    }
    // With no field or method entries, there is nothing to match and only class access is
    // rewritten, so the work counts as done at once.
    if ((!shouldChangeMethods) && (!shouldChangeFields)) {
      workIsDone();
    }
  }
  
  public void visit(int version, int access, String cname, String sig, String parent, String[] ifaces)
  {
    className = cname;
    int targetClassAccess = this.classAccess.transformAccess(access);
    LOG.trace(() -> "Changing access of class " + className + " from " + showClassAccess(access) + " to " + showClassAccess(targetClassAccess));
    super.visit(version, targetClassAccess, cname, sig, parent, ifaces);
  }
  
  public FieldVisitor visitField(int access, String fieldName, String fieldDesc, String fieldSig, Object value)
  {
    int targetAccess = access;
    String targetName = fieldName;
    if ((shouldChangeFields) && (fields.containsKey(fieldName)))
    {
      // Removing the entry lets the emptiness check below and unfinishedWorkMessage see only the
      // entries that are still unmatched.
      NameAndAccess na = fields.remove(fieldName);
      targetAccess = na.transformAccess(access);
      targetName = na.transformName(fieldName);
      // The values are copied into effectively final locals because the logging lambda cannot
      // capture the reassigned variables.
      String newName = targetName;
      int newAccess = targetAccess;
      LOG.trace(() -> "Changing access and name of field " + className + "." + fieldName + " " + showFieldAccess(access) + " to " + newName + " " + showFieldAccess(newAccess));
      // Both maps are checked, because method entries may still be waiting after the last field is
      // matched.
      if ((fields.isEmpty()) && (methods.isEmpty())) {
        workIsDone();
      }
    }
    return super.visitField(targetAccess, targetName, fieldDesc, fieldSig, value);
  }
  
  public MethodVisitor visitMethod(int access, String methodName, String methodDesc, String methodSig, String[] exceptions)
  {
    int targetAccess = access;
    String targetName = methodName;
    if (shouldChangeMethods)
    {
      // methods are keyed by name followed by descriptor
      String key = methodName + methodDesc;
      // For example, a method run with descriptor ()V is found under the key "run()V"; an entry
      // for the same name with another descriptor does not match.
      if (methods.containsKey(key))
      {
        NameAndAccess na = methods.remove(key);
        targetAccess = na.transformAccess(access);
        targetName = na.transformName(methodName);
        String newName = targetName;
        int newAccess = targetAccess;
        LOG.trace(() -> "Changing access and name of method " + className + "." + key + " " + showMethodAccess(access) + " to " + newName + methodDesc + " " + showMethodAccess(newAccess));
        if ((fields.isEmpty()) && (methods.isEmpty())) {
          workIsDone();
        }
      }
    }
    return super.visitMethod(targetAccess, targetName, methodDesc, methodSig, exceptions);
  }
  
  /**
   * Only consulted when work is not done, and it lists the keys still in the maps, e.g. "Unable to
   * change access of fields `a` and methods `run()V` in `Foo`".
   */
  protected String unfinishedWorkMessage()
  {
    String result = "Unable to change access of ";
    if (shouldChangeFields) {
      result = result + "fields `" + String.join(", ", fields.keySet()) + (shouldChangeMethods ? "` and " : "` ");
    }
    if (shouldChangeMethods) {
      result = result + "methods `" + String.join(", ", methods.keySet()) + "`";
    }
    return result + " in `" + getWorkingClass() + "`";
  }
}
