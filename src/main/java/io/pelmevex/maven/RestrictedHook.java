/*
 * Holds one restricted hook; Packager writes url, type and method, and adds exceptions under the
 * key except only when set.
 */
package io.pelmevex.maven;

import java.util.List;

import org.apache.maven.plugins.annotations.Parameter;

public class RestrictedHook {
    @Parameter(property = "url")
    public String url;
    @Parameter(property = "method")
    public String method;
    @Parameter(property = "type")
    public String type;
    @Parameter(property = "exceptions")
    public List exceptions;
}
