/*
 * Bundles permission groups, permissions and requirements; Packager reads groups and permissions
 * without null checks, while requires may be absent.
 */
package io.pelmevex.maven;

import java.util.List;

import org.apache.maven.plugins.annotations.Parameter;

public class Permissions {
    @Parameter(property = "permissions")
    List<Permission> permissions;

    @Parameter(property = "requires")
    List<RequiredPermission> requires;

    @Parameter(property = "groups")
    List<PermissionGroup> groups;
}
