/*
 * Detects the Scala library version once, by reading version.number from the library.properties
 * resource, and caches it. The filter hook is used only to trigger that detection: it always
 * returns an empty transformer list. Version.ZERO in scalaVersion means not looked up yet; a
 * failed lookup stores defaultVersion, so later calls do not retry unless defaultVersion is the
 * ZERO instance itself, since the check is by identity.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Looks up the Scala version from the Scala library properties.
 */
public class ScalaVersionFilter implements AgentBuilder.TransformerFilter {
    private final Logger LOG = CoreAgent.getLog(ScalaVersionFilter.class.getSimpleName());
    private Version scalaVersion = Version.ZERO;
    private final Version defaultVersion;

    public ScalaVersionFilter(Version defaultVersion) {
        this.defaultVersion = defaultVersion;
    }

    private Version lookupScalaVersion(Resources resources) {
        Version result = defaultVersion;

        // Both a missing file and a load error end in the catch, leaving the default as the
        // result.
        try (InputStream stream = resources.getResourceAsStream("library.properties")) {
            // Loads the library.properties file. Looks like this
            //     #Scala Properties
            //     version.name=2.10
            //     version.number=2.10.4
            if (stream == null) {
                throw new IOException("library.properties not found");
            }

            Properties props = new Properties();
            props.load(stream);

            String versionString = props.getProperty("version.number");

            if (versionString == null) {
                LOG.warn("Failed to find Scala Version property. Unknown Scala Version. Using " + result);
            } else {
                // For version.number=2.10.4 this parses to numbers 2, 10 and 4 with an empty rest,
                // and the module version is then registered with the agent.
                result = new Version(versionString);

                CoreAgent.addModuleVersionAndLog("Scala", "scala", result);
            }
        } catch (IOException ex) {
            LOG.warn("Failed to load Scala Version properties file. Unknown Scala Version. Using " + result);
        }

        return result;
    }

    @Override
    public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String packageName) {
        if (scalaVersion == Version.ZERO) {
            scalaVersion = lookupScalaVersion(resources);
        }

        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
    }

    public Version getScalaVersion(Resources resources) {
        if (scalaVersion == Version.ZERO) {
            LOG.debug("Scala version hasn't been detected yet. Trying to look it up.");
            scalaVersion = lookupScalaVersion(resources);
        }

        return scalaVersion;
    }

    public String getScalaVersionString(ClassLoader classLoader) {
        // The loader is wrapped with Resources.in, so a null loader reads through the system class
        // loader.
        return getScalaVersion(Resources.in(classLoader)).toString();
    }
}
