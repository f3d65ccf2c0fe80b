/*
 * Tree node for an LDC instruction, which pushes the constant held in cst. accept replays it and
 * its annotations to a visitor, and clone shares the same constant object.
 */
package cinnamon.shaded.asm.tree;

import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;

import java.util.Map;

public class LdcInsnNode extends AbstractInsnNode {

  public Object cst;

  public LdcInsnNode(Object cst) {
    super(Opcodes.LDC);
    this.cst = cst;
  }

  @Override
  public int getType() {
    return LDC_INSN;
  }

  @Override
  public void accept(final MethodVisitor methodVisitor) {
    methodVisitor.visitLdcInsn(cst);
    acceptAnnotations(methodVisitor);
  }

  @Override
  public AbstractInsnNode clone(final Map<LabelNode, LabelNode> clonedLabels) {
    return new LdcInsnNode(cst).cloneAnnotations(this);
  }
}
