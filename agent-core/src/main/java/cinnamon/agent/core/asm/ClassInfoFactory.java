/*
 * Builds ClassInfo objects and the ClassReaders they parse. Class files are looked up as resources
 * named after their internal names. DEFAULT wraps a class loader in Resources and passes it to
 * using. The anonymous factory from using returns the shared Object info and otherwise creates a
 * new ClassInfo on every call, without caching.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.Resources;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.Type;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

public abstract class ClassInfoFactory
{
  private static final Logger LOG = CoreAgent.getLog(ClassInfoFactory.class.getSimpleName());
  
  /**
   * Lookups of java/lang/Object must return ClassInfo.JLO_CLASS_INFO, since hierarchy walks stop
   * there.
   */
  public abstract ClassInfo getClassInfo(String internalName);
  
  public abstract ClassInfo getClassInfo(Type type);
  
  public abstract ClassReader getClassReader(Type type);
  
  public static ClassInfoFactory DEFAULT(ClassLoader loader)
  {
    return using(Resources.in(loader));
  }
  
  public static ClassInfoFactory using(Resources resources)
  {
    return new ClassInfoFactory()
    {
      public final ClassInfo getClassInfo(String type)
      {
        if (type.equals(ClassInfo.JLO_TYPE_NAME)) {
          return ClassInfo.JLO_CLASS_INFO;
        }
        // Each call reads and parses the class file again. Infos for the same type still compare
        // equal because equality depends only on the type.
        return new ClassInfo(type, this);
      }
      
      public final ClassInfo getClassInfo(Type type)
      {
        if (type.equals(ClassInfo.JLO_TYPE)) {
          return ClassInfo.JLO_CLASS_INFO;
        }
        return new ClassInfo(type, this);
      }
      
      public final ClassReader getClassReader(Type type)
      {
        // On IOException this logs and returns null, and the ClassInfo constructor then fails when
        // it reads the header.
        ClassReader result = null;
        // For type p/A the resource is "p/A.class". The stream is closed once the ClassReader has
        // read the bytes.
        try (InputStream stream = resources.getResourceAsStream(type.getInternalName() + ".class"))
        {
          result = new ClassReader(stream);
        }
        catch (IOException e)
        {
          LOG.error(() -> "Failed to load " + type.getInternalName());
        }
        return result;
      }
    };
  }
}
