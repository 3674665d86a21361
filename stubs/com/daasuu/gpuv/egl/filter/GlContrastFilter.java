// A stand-in for the GPUVideo library (a renderer): a filter here only carries its settings.
package com.daasuu.gpuv.egl.filter;

public class GlContrastFilter extends GlFilter {
    private float contrast;

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }
}
