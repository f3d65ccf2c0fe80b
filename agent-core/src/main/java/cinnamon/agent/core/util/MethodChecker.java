/*
 * Reports whether a compiled class declares a method with a given name and descriptor, such as
 * "run()V". containsMethod builds a fresh checker for each call, lets the reader walk only member
 * declarations (code, debug info and frames skipped), and reads back the flag set during that
 * walk.
 */
package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;

/*
 * This class get used by transformers to check if a method is present in a bytecode compiled class.
 */
public final class MethodChecker extends ClassVisitor implements Opcodes {
	
	private final String method;
	private boolean found = false;

	private MethodChecker(String method) {
		super(Opcodes.ASM7);
		this.method = method;
	}
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// The key is the name and descriptor joined with no separator, so overloads with different
		// descriptors are told apart.
		if(!found && method.equals(name+desc)) {
			found = true;
		}

		return super.visitMethod(access, name, desc, signature, exceptions);
		
	}
	public static boolean containsMethod(ClassReader reader, String method) {
		
		MethodChecker checker = new MethodChecker(method);
		reader.accept(checker, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES ); 
		return checker.found;
		
	}
}
