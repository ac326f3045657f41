/*
 * Holds one hook entry; Packager writes all five fields as one map in the PKG-INFO hook list, null
 * values included.
 */
package io.pelmevex.maven;

import org.apache.maven.plugins.annotations.Parameter;

public class Hook {
    @Parameter(property = "app")
    public String app;
    @Parameter(property = "url")
    public String url;
    @Parameter(property = "method")
    public String method;
    @Parameter(property = "type")
    public String type;
    @Parameter(property = "handler")
    public String handler;
}
