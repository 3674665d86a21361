// A stand-in for the GPUVideo library (a renderer): a filter here only carries its settings.
package com.daasuu.gpuv.egl.filter;

/**
 * The plain filter; the subclasses name a colour effect and hold its settings.
 */
public class GlFilter {
}
