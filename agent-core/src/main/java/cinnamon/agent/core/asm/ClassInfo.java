/*
 * Builds a lazy view of a class hierarchy from class file headers obtained through a
 * ClassInfoFactory, for subtype checks and for finding a common superclass. The constructor reads
 * only the access flags, the super class name and the interface names; ClassInfo objects for the
 * super class and interfaces are created on first request and cached. isAssignableFrom combines
 * equality, a walk up the superclass chain and a recursive interface search; getCommonClass builds
 * on it, falling back to java/lang/Object when either side is an interface. Equality and hashing
 * depend only on the type.
 */
package cinnamon.agent.core.asm;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.Type;

public final class ClassInfo
{
  public static final String JLO_TYPE_NAME = "java/lang/Object";
  public static final Type JLO_TYPE = Type.getObjectType(JLO_TYPE_NAME);
  public static final ClassInfo JLO_CLASS_INFO = new ClassInfo(JLO_TYPE, ClassInfoFactory.DEFAULT(null));
  /**
   * Offsets from reader.header follow the class file layout: access flags at 0, this_class at 2,
   * super_class at 4, the interface count at 6, then one two-byte constant pool index per
   * interface from 8.
   */
  private static final int HEADER_OFFSET_MODIFIERS = 0;
  private static final int HEADER_OFFSET_SUPER_CLASS_INDEX = 4;
  private static final int HEADER_OFFSET_NUMBER_OF_INTERFACES = 6;
  private static final int HEADER_OFFSET_FIRST_INTERFACE_INDEX = 8;
  private final Type type;
  private final ClassInfoFactory fetcher;
  private final Type superClass;
  private final Type[] interfaces;
  private final int modifiers;
  private ClassInfo superClassInfo;
  private ClassInfo[] interfacesClassInfo;
  
  public ClassInfo(String type, ClassInfoFactory fetcher)
  {
    this(Type.getObjectType(type), fetcher);
  }
  
  public ClassInfo(Type type, ClassInfoFactory fetcher)
  {
    superClassInfo = null;
    interfacesClassInfo = null;
    this.fetcher = fetcher;
    this.type = type;
    ClassReader reader = fetcher.getClassReader(this.type);
    // reads access flags, super class and interfaces directly from the class file header
    modifiers = reader.readUnsignedShort(reader.header + HEADER_OFFSET_MODIFIERS);
    // ASM's read methods decode names into this buffer, which must be large enough for the longest
    // name read.
    char[] buf = new char[2048];
    int superClassCPI = reader.readUnsignedShort(reader.header + HEADER_OFFSET_SUPER_CLASS_INDEX);
    int superClassIdx = reader.getItem(superClassCPI);
    // A zero item offset is treated as having no super class, leaving superClass null.
    superClass = (superClassIdx == 0 ? null : Type.getObjectType(reader.readUTF8(superClassIdx, buf)));
    int numInterfaces = reader.readUnsignedShort(reader.header + HEADER_OFFSET_NUMBER_OF_INTERFACES);
    interfaces = new Type[numInterfaces];
    int interfaceIdx = reader.header + HEADER_OFFSET_FIRST_INTERFACE_INDEX;
    for (int i = 0; i < numInterfaces; i++)
    {
      // readClass takes the two-byte constant pool index at interfaceIdx and resolves it to a
      // class name, which is why the offset advances by 2.
      interfaces[i] = Type.getObjectType(reader.readClass(interfaceIdx, buf));
      interfaceIdx += 2;
    }
  }
  
  public String getInternalName()
  {
    return type.getInternalName();
  }
  
  public boolean isInterface()
  {
    return (modifiers & Opcodes.ACC_INTERFACE) != 0;
  }
  
  public ClassInfo getSuperClass()
  {
    // When superClass is null, nothing is cached and null is returned on every call.
    if ((superClassInfo == null) && (superClass != null)) {
      superClassInfo = fetcher.getClassInfo(superClass);
    }
    return superClassInfo;
  }
  
  public ClassInfo[] getInterfaces()
  {
    if (interfacesClassInfo == null)
    {
      interfacesClassInfo = new ClassInfo[interfaces.length];
      for (int i = 0; i < interfaces.length; i++) {
        // Interface infos are built directly with the constructor rather than through
        // fetcher.getClassInfo.
        interfacesClassInfo[i] = new ClassInfo(interfaces[i], fetcher);
      }
    }
    return interfacesClassInfo;
  }
  
  public boolean isSubclassOf(ClassInfo parent)
  {
    ClassInfo current = getSuperClass();
    while (current != null)
    {
      // Comparison goes through equals, so two separate ClassInfo objects for the same type match.
      if (current.equals(parent)) {
        return true;
      }
      current = current.getSuperClass();
    }
    return false;
  }
  
  /**
   * The search recurses through each direct interface of this class and of every superclass, which
   * also covers superinterfaces; for ArrayList and Collection, ArrayList lists List, and List
   * lists Collection, which is equal, so the result is true.
   */
  public boolean implementsInterface(ClassInfo iface)
  {
    if (!iface.isInterface()) {
      return false;
    }
    if (equals(iface)) {
      return true;
    }
    for (ClassInfo current = this; current != null; current = current.getSuperClass())
    {
      ClassInfo[] indirectInterfaces = current.getInterfaces();
      for (int i = 0; i < indirectInterfaces.length; i++) {
        if (indirectInterfaces[i].implementsInterface(iface)) {
          return true;
        }
      }
    }
    return false;
  }
  
  public boolean isAssignableFrom(ClassInfo parent)
  {
    // Here parent is the candidate subtype: for Number.isAssignableFrom(Integer),
    // Integer.isSubclassOf(Number) is true.
    return (equals(parent)) || (parent.isSubclassOf(this)) || (parent.implementsInterface(this));
  }
  
  public ClassInfo getCommonClass(ClassInfo other)
  {
    if (isAssignableFrom(other)) {
      return this;
    }
    if (other.isAssignableFrom(this)) {
      return other;
    }
    if ((isInterface()) || (other.isInterface())) {
      return JLO_CLASS_INFO;
    }
    // This climbs this class's superclasses until other is a subclass of one of them; for Integer
    // and Long neither is assignable from the other and neither is an interface, current starts at
    // Number, and Long.isSubclassOf(Number) returns Number.
    ClassInfo current = getSuperClass();
    while (!other.isSubclassOf(current)) {
      current = current.getSuperClass();
    }
    return current;
  }
  
  public boolean equals(Object anObject)
  {
    if (this == anObject) {
      return true;
    }
    if (!(anObject instanceof ClassInfo)) {
      return false;
    }
    ClassInfo ci = (ClassInfo)anObject;
    return type != null ? type.equals(ci.type) : ci.type == null;
  }
  
  public int hashCode()
  {
    return type != null ? type.hashCode() : 0;
  }
  
  public String toString()
  {
    return "ClassInfo[" + type.getInternalName() + ']';
  }
}
