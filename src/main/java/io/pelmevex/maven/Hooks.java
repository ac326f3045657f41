/*
 * Groups hook entries and restricted hooks that Packager writes under the PKG-INFO hooks key.
 */
package io.pelmevex.maven;

import java.util.List;

import org.apache.maven.plugins.annotations.Parameter;

public class Hooks {
    @Parameter(property = "items")
    List<Hook> items;

    @Parameter(property = "restricts")
    List<RestrictedHook> restricts;
}
