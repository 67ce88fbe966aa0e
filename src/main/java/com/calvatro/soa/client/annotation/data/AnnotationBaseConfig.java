/*
 * Carries the class-level SoaServiceClient annotation, which is null when it comes from
 * getAnnotation on an unannotated interface.
 */
package com.calvatro.soa.client.annotation.data;

import com.calvatro.soa.client.annotation.SoaServiceClient;

public class AnnotationBaseConfig {

    private SoaServiceClient soaServiceClient;

    public SoaServiceClient getSoaServiceClient() {
        return soaServiceClient;
    }

    public void setSoaServiceClient(SoaServiceClient soaServiceClient) {
        this.soaServiceClient = soaServiceClient;
    }
}
