/*
 * Holds one argument's name; GET calls use it as the query parameter key.
 */
package com.calvatro.soa.client.annotation.data;

public class AnnotationArgumentConfig {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
