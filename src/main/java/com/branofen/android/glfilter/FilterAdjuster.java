package com.branofen.android.glfilter;

import com.daasuu.gpuv.egl.filter.GlFilter;

/**
 * Sets the strength of an adjustable filter from a seek bar percentage (0..100).
 */
public interface FilterAdjuster {
    /**
     * The filter must be of the type created for the same FilterType, or the cast throws.
     */
    void adjust(GlFilter filter, int percentage);
}
