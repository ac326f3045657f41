/*
 * Holds one app dependency; Packager copies all three fields into the PKG-INFO depends list.
 */
package io.pelmevex.maven;

import org.apache.maven.plugins.annotations.Parameter;

public class AppDependency {
    @Parameter(property = "provider_code")
    public String provider_code;
    @Parameter(property = "app_code")
    public String app_code;
    @Parameter(property = "pattern")
    public String pattern;
}
