/*
 * Holds one setting definition, with every value kept as a string. Packager requires type to be
 * Global or Personal and property to be set. It parses textMaxLen as an int and numberMax and
 * numberMin as floats, but only for the matching property kind. All three choices fields are
 * required when property is choices, choicesType must be single or multiple, and choicesMethod
 * must be dropdown or boxes.
 */
package io.pelmevex.maven;

import org.apache.maven.plugins.annotations.Parameter;

public class Setting {
    @Parameter(property = "code")
    public String code;
    @Parameter(property = "name")
    public String name;
    @Parameter(property = "help")
    public String help;
    @Parameter(property = "property")
    public String property;
    @Parameter(property = "defaultValue")
    public String defaultValue;
    @Parameter(property = "validator")
    public String validator;
    @Parameter(property = "type")
    public String type;

    // property number
    @Parameter(property = "numberMax")
    public String numberMax;
    @Parameter(property = "numberMin")
    public String numberMin;

    // property text
    @Parameter(property = "textMaxLen")
    public String textMaxLen;

    // property choices
    @Parameter(property = "choicesType")
    public String choicesType;
    @Parameter(property = "choicesMethod")
    public String choicesMethod;
    @Parameter(property = "choicesValues")
    public String[] choicesValues;
}
