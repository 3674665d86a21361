// A stand-in for the GPUVideo library (a renderer): a filter here only carries its settings.
package com.daasuu.gpuv.egl.filter;

public class GlInvertFilter extends GlFilter {
}
