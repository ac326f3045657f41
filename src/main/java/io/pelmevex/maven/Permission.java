/*
 * Holds one permission; its group must name a declared PermissionGroup, or Packager fails the
 * build.
 */
package io.pelmevex.maven;

import org.apache.maven.plugins.annotations.Parameter;

public class Permission {
    @Parameter(property = "name")
    public String name;

    @Parameter(property = "description")
    public String description;

    @Parameter(property = "group")
    public String group;
}
