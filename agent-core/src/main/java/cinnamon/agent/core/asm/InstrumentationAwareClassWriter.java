package cinnamon.agent.core.asm;

import cinnamon.agent.core.util.Resources;
import cinnamon.shaded.asm.ClassWriter;

/**
 * A ClassWriter that finds common super classes for frames from class bytes read through the
 * transformer's Resources, so no class is loaded while another is being defined.
 */
public class InstrumentationAwareClassWriter extends ClassWriter {
  private final ClassInfoFactory factory;

  public InstrumentationAwareClassWriter(int flags, Resources resources) {
    super(flags);
    this.factory = ClassInfoFactory.using(resources);
  }

  @Override
  protected String getCommonSuperClass(String type1, String type2) {
    return factory.getClassInfo(type1).getCommonClass(factory.getClassInfo(type2)).getInternalName();
  }
}
