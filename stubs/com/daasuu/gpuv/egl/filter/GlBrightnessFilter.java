// A stand-in for the GPUVideo library (a renderer): a filter here only carries its settings.
package com.daasuu.gpuv.egl.filter;

public class GlBrightnessFilter extends GlFilter {
    private float brightness;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
}
