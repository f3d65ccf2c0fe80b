package cinnamon.agent.scala;

import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.ScalaVersionFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;

/**
 * This is a helper utility for instrumentation of Scala classes.
 */
public final class ScalaInstrumenter {
	//
	// Fields
	//

	/** Internal instance of the scala version filter. */
	private static final ScalaVersionFilter scalaVersionFilter = new ScalaVersionFilter(new Version("2.11.0"));

	/**
	 * Reads the version from the given resources through the shared filter rather than from the
	 * running class path.
	 */
	public static Version getScalaVersion(Resources resources) {
		return scalaVersionFilter.getScalaVersion(resources);
	}

	//
	// Instances
	//

	public static final TransformerFilterAdder instance =
		builder -> builder
			.filterStartsWith("scala/", ScalaInstrumenter.scalaVersionFilter);
}
