/*
 * Holds one library dependency's actions and artifacts for the PKG-INFO libdeps list.
 */
package io.pelmevex.maven;

import org.apache.maven.plugins.annotations.Parameter;

public class LibDep {
    @Parameter(property = "actions")
    String[] actions;

    @Parameter(property = "artifacts")
    String[] artifacts;
}
