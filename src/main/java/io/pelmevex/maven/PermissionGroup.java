/*
 * Holds a permission group's name and description, which Packager writes under permission-groups.
 */
package io.pelmevex.maven;

import org.apache.maven.plugins.annotations.Parameter;

public class PermissionGroup {
    @Parameter(property = "name")
    public String name;

    @Parameter(property = "description")
    public String description;
}
