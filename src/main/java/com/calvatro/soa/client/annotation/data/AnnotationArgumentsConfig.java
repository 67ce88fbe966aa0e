/*
 * Lists the per-argument configs; their order is expected to match the method's parameter order,
 * since names pair with arguments by position.
 */
package com.calvatro.soa.client.annotation.data;

import java.util.List;

public class AnnotationArgumentsConfig {

    private List<AnnotationArgumentConfig> argumentConfigs;

    public List<AnnotationArgumentConfig> getArgumentConfigs() {
        return argumentConfigs;
    }

    public void setArgumentConfigs(List<AnnotationArgumentConfig> argumentConfigs) {
        this.argumentConfigs = argumentConfigs;
    }
}
