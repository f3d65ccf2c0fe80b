package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Wrapper class that reads java.util.jar.Manifest and stores the versions of the
 * matching packages by their title.
 */
public class ManifestInfo {

    private static Logger LOG = CoreAgent.getLog(ManifestInfo.class.getSimpleName());

    private static final String IMPL_TITLE = "Implementation-Title";
	private static final String IMPL_VERSION = "Implementation-Version";
	private static final String IMPL_VENDOR = "Implementation-Vendor-Id";

    private static final String BUNDLE_NAME = "Bundle-Name";
    private static final String BUNDLE_VERSION = "Bundle-Version";
    private static final String BUNDLE_VENDOR = "Bundle-Vendor";

    /**
     * Keyed by Implementation-Title, or Bundle-Name when that is absent; one Version per title.
     */
    private final Map<String, Version> manifests = new HashMap<>();

    /**
     * Constructs a new ManifestInfo for all bundles of a given vendor.
     *
     * @param vendor the vendor id
     */
    public ManifestInfo(String vendor) {
        this(vendor, "");
    }

    /**
     * Constructs a new ManifestInfo.
     *
     * @param vendor all bundles of this vendor will be loaded
     * @param bundle additional vendor id to accept. When empty only the given vendor is matched.
     */
    public ManifestInfo(String vendor, String bundle) {
        // Only manifests visible to the class loader of CoreAgent are scanned. An IOException from
        // any one of them ends the scan, but titles stored before it are kept.
        try {
            // Get all MANIFEST.MF in our environment
            Enumeration<URL> manifestUrls = CoreAgent.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            // And look for the ones by this vendor
            while (manifestUrls.hasMoreElements()) {
                URL manifestUrl = manifestUrls.nextElement();
                InputStream manifestStream = manifestUrl.openStream();
                try {
                    Manifest manifest = new Manifest(manifestStream);
                    Attributes attributes = manifest.getMainAttributes();
                    // Prefer the Implementation- attributes, fall back to the Bundle- ones
                    String implTitle = attributes.getValue(IMPL_TITLE) != null
                            ? attributes.getValue(IMPL_TITLE)
                            : attributes.getValue(BUNDLE_NAME);
                    String implVersion = attributes.getValue(IMPL_VERSION) != null
                            ? attributes.getValue(IMPL_VERSION)
                            : attributes.getValue(BUNDLE_VERSION);
                    String implVendor = attributes.getValue(IMPL_VENDOR) != null
                            ? attributes.getValue(IMPL_VENDOR)
                            : attributes.getValue(BUNDLE_VENDOR);
                    // A manifest needs both a title and a version to be stored; a matching vendor
                    // alone is not enough.
                    if (implTitle != null && implVersion != null) {
                        // Check the vendor and/or bundle
                        if (vendor.equals(implVendor) || bundle.equals(implVendor)) {
                           	// A later manifest with the same title replaces the earlier one, so
                           	// the class loader's resource order decides which version is kept.
                           	manifests.put(implTitle, new Version(implVersion));
                        }
                    }
                } finally {
                    // Closed in finally so a manifest that fails to parse does not leave its
                    // stream open.
                    manifestStream.close();
                }
            }
        } catch (IOException e) {
           	LOG.warn(()-> "Could not read manifest information for vendor: " + vendor + " bundle: " + bundle, e);
        }
    }

    /**
     * Get the version number for a package name (exact match).
     *
     * @param name package name
     * @return Optional Version
     */
    public Optional<Version> getVersion(String name) {
        // Exact, case-sensitive title lookup; an unknown title gives an empty Optional.
        return manifests.containsKey(name) ? Optional.of(manifests.get(name)) : Optional.empty();
    }
}
