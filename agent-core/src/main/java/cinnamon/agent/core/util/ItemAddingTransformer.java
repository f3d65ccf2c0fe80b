package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.ItemAddingClassVisitor;
import cinnamon.agent.core.asm.NameAndAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds the given fields and methods to a class, copying them from a source class.
 */
public class ItemAddingTransformer extends AgentBuilder.Transformer {

	private final ClassBytesLoader classBytesLoader;
	private final Map<String, NameAndAccess> fields;
	private final Map<String, NameAndAccess> methods;
	private final String sourceClass;

	/**
	 * @param classBytesLoader
	 * @param fields
	 * @param methods
	 * @param sourceClass      the class the items are read from; if null the transformed class is used
	 */
	public ItemAddingTransformer(ClassBytesLoader classBytesLoader,
															 List<NameAndAccess> fields, List<NameAndAccess> methods, String sourceClass) {
		this.classBytesLoader = classBytesLoader;
		this.fields = new HashMap<>();
		// Both maps are keyed by getName(), so entries with an equal name keep only the last one.
		fields.stream().forEach(field -> this.fields.put(field.getName(), field));
		this.methods = new HashMap<>();
		methods.stream().forEach(method -> this.methods.put(method.getName(), method));
		this.sourceClass = sourceClass;
	}

	/**
	 * @param classBytesLoader
	 * @param fields           of the class
	 * @param methods          of the class
	 */
	public ItemAddingTransformer(ClassBytesLoader classBytesLoader,
															 List<NameAndAccess> fields, List<NameAndAccess> methods) {
		this(classBytesLoader, fields, methods, null);
	}

	@Override
	public AgentBuilder.Transformation transform(String typeName, AgentBuilder.Transformation transformation) throws Exception {
		// A null sourceClass falls back to the class being transformed, and the items are then
		// read from it.
		String actualSourceClass = sourceClass != null ? sourceClass : typeName;
		return transformation.withVisitor(new ItemAddingClassVisitor(transformation.visitor, fields, methods, getClassReader(classBytesLoader, actualSourceClass), actualSourceClass));
	}
}
