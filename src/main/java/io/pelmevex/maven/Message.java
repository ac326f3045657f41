/*
 * Holds one message; Packager groups messages by group and writes each index and body under its
 * group.
 */
package io.pelmevex.maven;

import org.apache.maven.plugins.annotations.Parameter;

public class Message {
    @Parameter(property = "index")
    public String index;

    @Parameter(property = "body")
    public String body;

    @Parameter(property = "group")
    public String group;
}
