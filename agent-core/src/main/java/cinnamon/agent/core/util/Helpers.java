package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.scala.AnyVal;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.CodeInsertingTransformer.AfterCallAddingInsertionPoint;
import cinnamon.agent.core.util.CodeInsertingTransformer.AfterCallInsertionPoint;
import cinnamon.agent.core.util.CodeInsertingTransformer.BeforeCallAddingInsertionPoint;
import cinnamon.agent.core.util.CodeInsertingTransformer.BeforeCallInsertionPoint;
import cinnamon.agent.core.util.CodeInsertingTransformer.MethodReplacingInsertionPoint;
import cinnamon.shaded.asm.Opcodes;

import java.util.List;

import static cinnamon.agent.core.asm.NameAndAccess.convert;
import static cinnamon.shaded.asm.Opcodes.*;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;

/**
 * Static factories for agent transformers built from JVM descriptor strings. Varargs named "names"
 * or "nameAndTypes" are read as pairs: a name followed by its type descriptor.
 */
public class Helpers {


	public static String BOOLEAN_TYPE = "Z";
	public static String INT_TYPE = "I";
	public static String LONG_TYPE = "J";
	public static String VOID_TYPE = "V";
	public static String OBJECT_CLASS = "java/lang/Object";
	/**
	 * Computed once from OBJECT_CLASS during class initialization, giving "Ljava/lang/Object;".
	 * Reassigning OBJECT_CLASS later does not change it.
	 */
	public static String OBJECT_TYPE = objectType(OBJECT_CLASS);

	/**
	 * Wraps an internal class name into a field descriptor: "java/lang/String" becomes
	 * "Ljava/lang/String;". Use it only for class names, not for primitives or arrays.
	 */
	public static String objectType(String type) {
		return "L" + type + ";";
	}

	/**
	 * Descriptors are joined with no separator, which is the form needed between the parentheses
	 * of a method descriptor. No arguments yield "", meaning no parameters.
	 */
	public static String objectTypes(String... types) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < types.length; i++) builder.append(objectType(types[i]));
		return builder.toString();
	}

	/**
	 * className always goes into the first list and forceClasses into the second. With no
	 * forceClasses, the second list is empty.
	 */
	public static ClassAddingTransformer addClass(ClassBytesLoader bytesLoader,
																								String className, String... forceClasses) {
		return new ClassAddingTransformer(bytesLoader, asList(className), asList(forceClasses));
	}

	/**
	 * All names go into the first list, and the second list is always empty.
	 */
	public static ClassAddingTransformer addClasses(ClassBytesLoader bytesLoader,
																									String... names) {
		return new ClassAddingTransformer(bytesLoader, asList(names), emptyList());
	}

	/**
	 * Add vars (fields) together with their accessor/mutator pairs
	 *
	 * @param classBytesLoader
	 * @param typeName
	 * @param names            pairs of name and type
	 * @return
	 */
	public static AgentBuilder.Transformer addScalaVars(ClassBytesLoader classBytesLoader, String typeName, String... names) {
		// Adds package-access fields plus a getter/setter pair for each name/type pair.
		return addScalaVarFieldsAndMethods(classBytesLoader, typeName, true,
				Access.DEFAULT, names);
	}

	public static AgentBuilder.Transformer addScalaAccessors(ClassBytesLoader classBytesLoader, String typeName, String... names) {
		return Helpers.addMethods(classBytesLoader, typeName, Helpers.scalaAccessors(names));
	}

	/**
	 * Adds the same getter/setter pairs as addScalaVars but no fields at all.
	 */
	public static AgentBuilder.Transformer addScalaAccessorsAndMutators(ClassBytesLoader classBytesLoader, String typeName, String... names) {
		return addScalaVarFieldsAndMethods(classBytesLoader, typeName, false,
				Access.DEFAULT, names);
	}

	/**
	 * An empty initArgs selects the no-argument constructor "<init>()V".
	 */
	public static AgentBuilder.Transformer addScalaFinalVarsNoArgsInit(ClassBytesLoader classBytesLoader, String typeName, String code, String... names) {
		return addScalaFinalVars(classBytesLoader, typeName, "", code, names);
	}

	/**
	 * The fields are private final. The initialization code goes before the return of the
	 * constructor whose parameters match initArgs, so the final fields are assigned inside <init>.
	 */
	public static AgentBuilder.Transformer addScalaFinalVars(ClassBytesLoader classBytesLoader, String typeName,
																													 String initArgs, String code, String... nameAndTypes) {
		return addScalaVarFieldsAndMethods(classBytesLoader, typeName, true, Access.PRIVATE_FINAL, nameAndTypes)
				.andThen(insertInitialization(classBytesLoader, typeName, initArgs, code));
	}


	/**
	 * When includeFields is false the field list is empty. The accessor/mutator methods are added
	 * in both cases.
	 */
	public static ItemAddingTransformer addScalaVarFieldsAndMethods(ClassBytesLoader classBytesLoader, String typeName,
																																	boolean includeFields, int access,
																																	String... names) {
		return new ItemAddingTransformer(classBytesLoader,
				includeFields ? fields(access, names) : emptyList(),
				Helpers.scalaAccessorsAndMutators(names), typeName);
	}

	/**
	 * Bit flags taken from ASM Opcodes, meant to be combined with |. For example, PRIVATE_FINAL =
	 * 0x0002 | 0x0010 = 0x0012.
	 */
	public static class Access {
		// Default means unqualified for use within the package!
		public static final int DEFAULT = 0;
		public static final int PUBLIC = Opcodes.ACC_PUBLIC;
		public static final int PRIVATE = Opcodes.ACC_PRIVATE;
		public static final int PROTECTED = Opcodes.ACC_PROTECTED;
		public static final int STATIC = Opcodes.ACC_STATIC;
		public static final int FINAL = Opcodes.ACC_FINAL;
		public static final int VOLATILE = Opcodes.ACC_VOLATILE;
		public static final int PUBLIC_FINAL = PUBLIC | FINAL;
		public static final int PRIVATE_FINAL = PRIVATE | FINAL;
		public static final int PRIVATE_STATIC_FINAL = PRIVATE | STATIC | FINAL;

		public static final int PRIVATE_VOLATILE = PRIVATE | VOLATILE;

	}

	/**
	 * @param classBytesLoader
	 * @param typeName
	 * @param access           access flags of the added fields
	 * @param names            pairs of name and type
	 * @return
	 */
	public static ItemAddingTransformer addFields(ClassBytesLoader classBytesLoader,
																								String typeName, int access, String... names) {
		return new ItemAddingTransformer(classBytesLoader,
				fields(access, names), emptyList(), typeName);
	}

	public static List<NameAndAccess> fields(String... names) {
		return fields(Access.DEFAULT, names);
	}

	/**
	 * Fields are never scala vals, they are java fields and therefore, I'm not transforming the names to $... names
	 *
	 * @param names pairs of name and type; only the names are used
	 * @return
	 */
	public static List<NameAndAccess> fields(int access, String... names) {
		// Only entries at even indexes are used. length / 2 rounds down, so 5 entries give 2
		// fields, taken from indexes 0 and 2.
		int length = names.length;
		NameAndAccess[] fields = new NameAndAccess[length / 2];
		for (int i = 0; i < (length / 2); i++) {
			fields[i] = new NameAndAccess(names[i * 2], access);
		}
		return asList(fields);
	}

	/**
	 * This is the way to add a getter equivalent to a scala val (access via a non-static method)
	 *
	 * @param names pairs of name and type
	 * @return
	 */
	public static List<NameAndAccess> scalaAccessors(String... names) {
		int length = names.length;
		String[] accessors = new String[length / 2];
		// Each pair becomes a no-argument getter: ("count", "I") gives "count()I". An odd number
		// of entries throws ArrayIndexOutOfBoundsException at names[i + 1].
		for (int i = 0; i < length; i += 2) {
			String name = names[i];
			String type = names[i + 1];
			accessors[i / 2] = name + "()" + type;
		}
		return convert(accessors);
	}

	/**
	 * This is the way to add a getter and setter equivalent to a scala var (the field is accessed via methods).
	 *
	 * @param names pairs of name and type
	 * @return
	 */
	public static List<NameAndAccess> scalaAccessorsAndMutators(String... names) {
		// Each pair fills two slots, so the output is as long as the input. ("count", "I") gives
		// "count()I" and "count_$eq(I)V", which is the Scala encoding of the setter count_=.
		int length = names.length;
		String[] accessorsAndMutators = new String[length];
		for (int i = 0; i < length; i += 2) {
			String name = names[i];
			String type = names[i + 1];
			accessorsAndMutators[i] = name + "()" + type;
			accessorsAndMutators[i + 1] = name + "_$eq(" + type + ")V";
		}
		return convert(accessorsAndMutators);
	}

	/**
	 * Insert code before the return of the no-argument constructor of the class
	 *
	 * @param classBytesLoader
	 * @param typeName
	 * @param code
	 * @return
	 */
	public static CodeInsertingTransformer insertInitialization(ClassBytesLoader classBytesLoader, String typeName, String code) {
		return insertInitialization(classBytesLoader, typeName, "", code);
	}

	/**
	 * @param classBytesLoader
	 * @param typeName
	 * @param initParams       the parameter descriptors of the constructor
	 * @param code
	 * @return
	 */
	public static CodeInsertingTransformer insertInitialization(ClassBytesLoader classBytesLoader, String typeName,
																															String initParams, String code) {
		// The constructor is chosen by its parameter descriptor, so "" targets the no-argument
		// constructor.
		return new CodeInsertingTransformer(classBytesLoader, initMethod(initParams),
				new CodeInsertingTransformer.BeforeReturnInsertionPoint(), typeName, code);
	}

	/**
	 * initMethod("I") gives "<init>(I)V".
	 */
	public static String initMethod(String args) {
		return method("<init>", args, VOID_TYPE);
	}

	/**
	 * Insert code before the return of the static initializer of the class
	 *
	 * @param classBytesLoader
	 * @param typeName
	 * @param code
	 * @return
	 */
	public static CodeInsertingTransformer insertStaticInitialization(ClassBytesLoader classBytesLoader, String typeName, String code) {
		// "<clinit>()V" is the fixed JVM descriptor of a static initializer.
		return new CodeInsertingTransformer(classBytesLoader, "<clinit>()V",
				new CodeInsertingTransformer.BeforeReturnInsertionPoint(), typeName, code);
	}

	/**
	 * Insert a call to a target method after the given call inside the calling method.
	 *
	 * @param classBytesLoader
	 * @param sourceClass
	 * @param callingMethod
	 * @param constructingMethod
	 * @param invokedMethodName   the name of the invoked method
	 * @param varsForTargetMethod the local variable indexes loaded as arguments for the target method
	 * @param targetClass
	 * @param targetReplacingCode
	 * @return
	 */
	public static CodeInsertingTransformer insertChainCall(ClassBytesLoader classBytesLoader,
																												 String sourceClass,
																												 String callingMethod, String constructingMethod,
																												 String invokedMethodName,
																												 int[] varsForTargetMethod,
																												 String targetClass, String targetReplacingCode) {
		// A null castType means no CHECKCAST is emitted.
		return insertChainCall(classBytesLoader, sourceClass, callingMethod, constructingMethod, invokedMethodName, null, varsForTargetMethod, targetClass, targetReplacingCode);
	}

	/**
	 *
	 * @param classBytesLoader
	 * @param sourceClass
	 * @param callingMethod
	 * @param constructingMethod
	 * @param invokedMethodName
	 * @param castType            this is the type for casting the returned value from the invokedMethodName. If null no cast is inserted
	 * @param varsForTargetMethod
	 * @param targetClass
	 * @param targetMethod
	 * @return
	 */

	public static CodeInsertingTransformer insertChainCall(ClassBytesLoader classBytesLoader,
																												 String sourceClass,
																												 String callingMethod, String constructingMethod,
																												 String invokedMethodName, String castType,
																												 int[] varsForTargetMethod,
																												 String targetClass, String targetMethod) {
		// targetMethod is a name and descriptor joined at the first '(':
		// "record(Ljava/lang/Object;)V" splits into "record" and "(Ljava/lang/Object;)V". Without
		// a '(', indexOf returns -1 and substring throws when the transformer is built.
		int paramsArgsStartIndex = targetMethod.indexOf('(');
		String targetMethodName = targetMethod.substring(0, paramsArgsStartIndex);
		String targetMethodDescriptor = targetMethod.substring(paramsArgsStartIndex);

		return new CodeInsertingTransformer(classBytesLoader, callingMethod,
				new AfterCallAddingInsertionPoint(constructingMethod, invokedMethodName, varInsnVisitor -> {
					if (castType != null) varInsnVisitor.visitTypeInsn(CHECKCAST, castType);
					// Every index is loaded with ALOAD, so only object references can be passed
					// this way.
					for (int i = 0; i < varsForTargetMethod.length; i++) {
						varInsnVisitor.visitVarInsn(ALOAD, varsForTargetMethod[i]);
					}
					varInsnVisitor.visitMethodInsn(INVOKEVIRTUAL, targetClass, targetMethodName, targetMethodDescriptor, false);
				}),
				sourceClass, callingMethod);
	}

	/**
	 * Build a method signature: e.g. method("foo", objectTypes("java/lang/String"), VOID_TYPE) => foo(Ljava/lang/String;)V
	 *
	 * @param methodName
	 * @param params
	 * @param returnType
	 * @return
	 */
	public static String method(String methodName, String params, String returnType) {
		// Nothing is validated: method("foo", "I", "V") gives "foo(I)V".
		return methodName + "(" + params + ")" + returnType;
	}

	public static ItemAddingTransformer addMethod(ClassBytesLoader classBytesLoader,
																								String typeName, String method) {
		return new ItemAddingTransformer(classBytesLoader,
				emptyList(), NameAndAccess.convert(method), typeName);
	}

	public static ItemAddingTransformer addMethod(ClassBytesLoader classBytesLoader,
																								String method) {
		// A null type name makes ItemAddingTransformer read the method from the transformed class
		// itself.
		return addMethod(classBytesLoader, null, method);
	}

	public static ItemAddingTransformer addMethods(ClassBytesLoader classBytesLoader,
																								 String... names) {
		// The null type name again means the methods are read from the transformed class.
		return addMethods(classBytesLoader, null, NameAndAccess.convert(names));
	}

	public static ItemAddingTransformer addMethods(ClassBytesLoader classBytesLoader,
																								 String typeName, List<NameAndAccess> methods) {
		return new ItemAddingTransformer(classBytesLoader,
				emptyList(), methods, typeName);
	}

	public static AgentBuilder.Transformer insertBeforeAndAfterCall(ClassBytesLoader classBytesLoader,
																																	String source, String constructingMethod, String invokedMethodName,
																																	String initializationClass, String beforeMethod,
																																	String afterMethod) {
		// Both insertions target the same call site and take their code from the same class.
		return insertBeforeCall(classBytesLoader, source, constructingMethod, invokedMethodName,
				initializationClass, beforeMethod)
				.andThen(insertAfterCall(classBytesLoader, source, constructingMethod, invokedMethodName, initializationClass, afterMethod));
	}


	/**
	 * Insert code to be executed before the given call inside the chained method
	 *
	 * @param classBytesLoader
	 * @param chainedMethod
	 * @param constructingMethod
	 * @param invokedMethodName
	 * @param initializationClass
	 * @param initializationCode
	 * @return
	 */
	public static CodeInsertingTransformer insertBeforeCall(ClassBytesLoader classBytesLoader,
																													String chainedMethod,
																													String constructingMethod,
																													String invokedMethodName,
																													String initializationClass, String initializationCode) {
		return new CodeInsertingTransformer(classBytesLoader, chainedMethod,
				new BeforeCallInsertionPoint(constructingMethod, invokedMethodName),
				initializationClass, initializationCode);
	}

	public static CodeInsertingTransformer insertBeforeCall(ClassBytesLoader classBytesLoader,
																													String chainedMethod,
																													String invokedMethodName,
																													String initializationClass, String initializationCode) {
		return insertBeforeCall(classBytesLoader, chainedMethod, null, invokedMethodName, initializationClass, initializationCode);
	}

	public static CodeInsertingTransformer insertAfterCall(ClassBytesLoader classBytesLoader,
																												 String chainedMethod,
																												 String constructingMethod,
																												 String invokedMethodName,
																												 String initializationClass, String initializationCode) {
		return new CodeInsertingTransformer(classBytesLoader, chainedMethod,
				new AfterCallInsertionPoint(constructingMethod, invokedMethodName),
				initializationClass, initializationCode);
	}

	public static CodeInsertingTransformer insertAfterCall(ClassBytesLoader classBytesLoader,
																												 String chainedMethod,
																												 String invokedMethodName,
																												 String initializationClass, String initializationCode) {
		return insertAfterCall(classBytesLoader, chainedMethod, null, invokedMethodName, initializationClass, initializationCode);
	}

	/**
	 * Replace the code of a method
	 *
	 * @param classBytesLoader
	 * @param method
	 * @param type
	 * @param code
	 * @return
	 */
	public static CodeInsertingTransformer replaceMethod(ClassBytesLoader classBytesLoader, String method, String type, String code) {
		return new CodeInsertingTransformer(classBytesLoader, method,
				new MethodReplacingInsertionPoint(), type, code);
	}

	/**
	 * Replace the code of a method
	 *
	 * @param classBytesLoader
	 * @param method
	 * @return
	 */
	public static CodeInsertingTransformer replaceMethod(ClassBytesLoader classBytesLoader, String method) {
		return new CodeInsertingTransformer(classBytesLoader, method,
				new MethodReplacingInsertionPoint());
	}

	/**
	 * @param loader  the bytecode loader of the class
	 * @param type    the class to modify
	 * @param methods The methods to 'wrap'
	 * @return
	 */
	public static MethodWrappingTransformer wrapMethods(ClassBytesLoader loader, String type, String... methods) {
		MethodWrappingTransformer transformer = new MethodWrappingTransformer(loader, type);
		for (int i = 0; i < methods.length; i++) {
			// wrap returns the transformer to keep, so the result is reassigned on every loop. An
			// empty methods array returns the transformer unchanged.
			transformer = transformer.wrap(methods[i]);
		}
		return transformer;
	}

	/**
	 * @param loader
	 * @param method
	 * @return
	 */
	public static MethodWrappingTransformer wrapMethod(ClassBytesLoader loader, String method) {
		return wrapMethods(loader, null, method);
	}

	/**
	 * @param loader
	 * @param trait
	 * @param method
	 * @param argTypes
	 * @param returnType
	 * @return
	 */
	public static MethodWrappingTransformer wrapTraitMethod(ClassBytesLoader loader, Trait trait, String method,
																													String wrapperMethod,
																													String argTypes, String returnType) {
		// The wrapped method and the wrapper are resolved with the same argTypes and returnType,
		// so their signatures must match.
		return new MethodWrappingTransformer(loader, trait.getImplementationName(),
				true).wrap(trait.getMethod(method, argTypes, returnType), trait.getMethod(wrapperMethod, argTypes, returnType));
	}

	/**
	 * @param loader
	 * @param val
	 * @param method
	 * @param argTypes
	 * @param returnType
	 * @return
	 */
	public static MethodWrappingTransformer wrapAnyValMethod(ClassBytesLoader loader, AnyVal val, String method,
																													 String argTypes, String returnType) {
		return wrapAnyValMethod(loader, val, method, method, argTypes, returnType);
	}

	public static MethodWrappingTransformer wrapAnyValMethod(ClassBytesLoader loader, AnyVal val, String method,
																													 String wrapperMethod, String argTypes, String returnType) {
		String fullSourceMethod = val.getMethod(method, argTypes, returnType);
		MethodWrappingTransformer transformer = new MethodWrappingTransformer(loader, val.getImplementationName());
		// When the wrapper has the same name as the method, the single-argument wrap is used.
		return wrapperMethod.equals(method) ? transformer.wrap(fullSourceMethod) :
				transformer.wrap(fullSourceMethod,
						val.getMethod(wrapperMethod, argTypes, returnType));
	}

	/**
	 * Wraps a private method of a trait
	 *
	 * @param loader
	 * @param trait
	 * @param method
	 * @param wrapperMethod
	 * @return
	 */
	public static MethodWrappingTransformer wrapTraitPrivateMethod(ClassBytesLoader loader, Trait trait,
																																 String method, String wrapperMethod, String argTypes, String returnType) {
		// The wrapped method is resolved as private, while the wrapper is resolved through the
		// ordinary getMethod.
		return new MethodWrappingTransformer(loader, trait.getImplementationName(),
				true).wrap(trait.getPrivateMethod(method, argTypes, returnType), trait.getMethod(wrapperMethod, argTypes, returnType));
	}

	/**
	 * @param currentOwner
	 * @param currentMethod
	 * @param newOwner      the class owning the new method
	 * @param newMethod
	 * @return
	 */
	public static AgentBuilder.Transformer redirectCall(String currentOwner, String currentMethod,
																											String newOwner, String newMethod) {
		return new CallChangingTransformer(currentOwner, currentMethod, newOwner, newMethod);
	}

	/**
	 * @param classBytesLoader
	 * @param typeName
	 * @param callingMethod
	 * @param constructorMethod
	 * @param invokedMethodName
	 * @param varsForNewMethod  These are the args of newMethod!!!
	 * @param newMethod
	 * @return
	 */
	public static AgentBuilder.Transformer redirectCall(ClassBytesLoader classBytesLoader, String typeName,
																											String callingMethod, String constructorMethod,
																											String invokedMethodName,
																											VarInsn[] varsForNewMethod,
																											String newMethod) {
		// The listed variables are pushed just before the matched call, and the call is then
		// rewritten to newMethod. The pushed values therefore become extra arguments of newMethod,
		// in array order.
		return new CodeInsertingTransformer(classBytesLoader, callingMethod,
				new BeforeCallAddingInsertionPoint(constructorMethod, invokedMethodName,
						varInsnVisitor -> {
							for (int i = 0; i < varsForNewMethod.length; i++) {
								VarInsn varInsn = varsForNewMethod[i];
								varInsnVisitor.visitVarInsn(varInsn.opcode, varInsn.index);
							}
						}),
				typeName, callingMethod).andThen(new CallChangingTransformer(callingMethod, constructorMethod, invokedMethodName, newMethod));
	}

	public static AgentBuilder.Transformer redirectCallStatically(String currentOwner, String currentMethod,
																																String newOwner, String newMethod, String desc) {
		return new CallChangingTransformer(currentOwner, currentMethod, newOwner, INVOKESTATIC, newMethod, desc, false);
	}

	/**
	 * @param classBytesLoader
	 * @param typeName
	 * @param callingMethod
	 * @param constructorMethod
	 * @param invokedMethodName
	 * @param argsForNewMethod
	 * @param newMethod
	 * @return
	 */
	public static AgentBuilder.Transformer redirectCallStatically(ClassBytesLoader classBytesLoader, String typeName,
																																String callingMethod, String constructorMethod,
																																String invokedMethodName,
																																Insn[] argsForNewMethod,
																																String newMethod, String newDesc) {
		// Each entry pushes one value before the matched call. The call is then rewritten to a
		// static call, so newDesc must cover both the original call's operands and these pushed
		// values, in stack order.
		return new CodeInsertingTransformer(classBytesLoader, callingMethod,
				new BeforeCallAddingInsertionPoint(constructorMethod, invokedMethodName,
						varInsnVisitor -> {
							for (int i = 0; i < argsForNewMethod.length; i++) {
								Insn insn = argsForNewMethod[i];
								if (insn instanceof VarInsn) {
									VarInsn varInsn = (VarInsn) insn;
									varInsnVisitor.visitVarInsn(varInsn.opcode, varInsn.index);
								} else if (insn instanceof FieldInsn) {
									FieldInsn fieldInsn = (FieldInsn) insn;
									varInsnVisitor.visitFieldInsn(fieldInsn.opcode, fieldInsn.owner, fieldInsn.name, fieldInsn.descriptor);
								} else {
									// Any Insn other than VarInsn or FieldInsn fails here, while
									// the code is being inserted, not when the transformer is
									// built.
									throw new IllegalArgumentException("Unknown instruction type: " + insn);
								}
							}
						}),
				typeName, callingMethod).andThen(Helpers.redirectCallStatically(callingMethod, constructorMethod,
				invokedMethodName, newMethod, newDesc));
	}

	/**
	 * Marker type for values pushed by redirectCallStatically. Only VarInsn and FieldInsn are
	 * handled there.
	 */
	public static interface Insn {
	}

	/**
	 * index is a local variable slot. long and double occupy two slots, so locals that follow one
	 * are two indexes further on.
	 */
	public static class VarInsn implements Insn {
		public final int opcode;
		public final int index;

		public VarInsn(int opcode, int index) {
			this.opcode = opcode;
			this.index = index;
		}

		public static VarInsn aload(int index) {
			return new VarInsn(ALOAD, index);
		}

		public static VarInsn iload(int index) {
			return new VarInsn(ILOAD, index);
		}

		public static VarInsn lload(int index) {
			return new VarInsn(LLOAD, index);
		}

		public static VarInsn fload(int index) {
			return new VarInsn(FLOAD, index);
		}

		public static VarInsn dload(int index) {
			return new VarInsn(DLOAD, index);
		}
	}

	public static class FieldInsn implements Insn {
		public final int opcode;
		public final String owner;
		public final String name;
		public final String descriptor;

		public FieldInsn(int opcode, String owner, String name, String descriptor) {
			this.opcode = opcode;
			this.owner = owner;
			this.name = name;
			this.descriptor = descriptor;
		}

		/**
		 * GETFIELD pops an object reference, so an argument list needs a load such as aload(0)
		 * placed just before this entry.
		 */
		public static FieldInsn getfield(String owner, String name, String descriptor) {
			return new FieldInsn(GETFIELD, owner, name, descriptor);
		}
	}

	/**
	 * "count" becomes "originalCount". An empty name throws StringIndexOutOfBoundsException.
	 */
	public static final NameAndAccess.NameTransformer PREPEND_ORIGINAL = (name) ->
			"original" + name.substring(0, 1).toUpperCase() + name.substring(1);
	/**
	 * "count" becomes "countOriginal".
	 */
	public static final NameAndAccess.NameTransformer APPEND_ORIGINAL = (name) -> name + "Original";

	public static AgentBuilder.Transformer replaceMethodAndKeepOriginal(ClassBytesLoader classBytesLoader,
																																			String... methodsToChange) {
		// Uses the "original" prefix and a null type name, so the original method is read from the
		// transformed class.
		return replaceMethodAndKeepOriginal(classBytesLoader, null, PREPEND_ORIGINAL, methodsToChange);
	}

	/**
	 * @param classBytesLoader
	 * @param methodsToChange
	 * @param typeName         optional
	 * @return
	 */
	public static AgentBuilder.Transformer replaceMethodAndKeepOriginal(ClassBytesLoader classBytesLoader,
																																			String typeName,
																																			NameAndAccess.NameTransformer nameTransformer,
																																			String... methodsToChange) {
		// Change the method name with original
		return new AccessChangingTransformer(classBytesLoader, emptyList(), convert(nameTransformer, methodsToChange))
				// put the original method
				.andThen(new ItemAddingTransformer(classBytesLoader, emptyList(), convert(methodsToChange), typeName));
	}

	/**
	 * "close" becomes "afterClose". An empty name throws StringIndexOutOfBoundsException.
	 */
	public static String afterMethod(String methodName) {
		String first = methodName.substring(0, 1).toUpperCase();
		return "after" + first + methodName.substring(1);
	}

	/**
	 * First call replaceMethodAndKeepOriginal  to call the original method, then use this to add code
	 *
	 * @param classBytesLoader
	 * @param methodName
	 * @return
	 */
	public static CodeInsertingTransformer afterMethod(ClassBytesLoader classBytesLoader, String methodName) {
		return afterMethod(classBytesLoader, null, methodName);
	}

	/**
	 * First call replaceMethodAndKeepOriginal  to call the original method, then use this to add code
	 *
	 * @param classBytesLoader
	 * @param methodName
	 * @return
	 */
	public static CodeInsertingTransformer afterMethod(ClassBytesLoader classBytesLoader, String sourceClass, String methodName) {
		// Inserts the code named afterMethod(methodName), for example "afterClose", before the
		// return of methodName.
		return new CodeInsertingTransformer(classBytesLoader, methodName,
				new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
				sourceClass, afterMethod(methodName));
	}
}
