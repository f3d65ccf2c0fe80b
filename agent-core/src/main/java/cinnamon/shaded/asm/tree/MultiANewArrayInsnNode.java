/*
 * Tree node for a MULTIANEWARRAY instruction, which allocates an array of the type in desc, taking
 * dims dimension sizes from the operand stack. accept replays it and its annotations, and clone
 * copies both fields.
 */
package cinnamon.shaded.asm.tree;

import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;

import java.util.Map;

public class MultiANewArrayInsnNode extends AbstractInsnNode {

  public String desc;
  public int dims;

  public MultiANewArrayInsnNode(String desc, int dims) {
    super(Opcodes.MULTIANEWARRAY);
    this.desc = desc;
    this.dims = dims;
  }

  @Override
  public int getType() {
    return MULTIANEWARRAY_INSN;
  }

  @Override
  public void accept(final MethodVisitor methodVisitor) {
    methodVisitor.visitMultiANewArrayInsn(desc, dims);
    acceptAnnotations(methodVisitor);
  }

  @Override
  public AbstractInsnNode clone(final Map<LabelNode, LabelNode> clonedLabels) {
    return new MultiANewArrayInsnNode(desc, dims).cloneAnnotations(this);
  }
}
