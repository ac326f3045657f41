/*
 * Names an app, a group and a permission; Packager nests these as app, then group, then a list of
 * permission names.
 */
package io.pelmevex.maven;

import org.apache.maven.plugins.annotations.Parameter;

public class RequiredPermission {
    @Parameter(property = "app")
    public String app;
    @Parameter(property = "group")
    public String group;
    @Parameter(property = "permission")
    public String permission;
}
