package com.branofen.android.glfilter;

import com.daasuu.gpuv.egl.filter.GlBrightnessFilter;
import com.daasuu.gpuv.egl.filter.GlContrastFilter;
import com.daasuu.gpuv.egl.filter.GlFilter;
import com.daasuu.gpuv.egl.filter.GlGrayScaleFilter;
import com.daasuu.gpuv.egl.filter.GlInvertFilter;
import com.daasuu.gpuv.egl.filter.GlSaturationFilter;
import com.daasuu.gpuv.egl.filter.GlSepiaFilter;

import java.util.Arrays;
import java.util.List;

/**
 * The video filters offered on the story editor. A display name also names the filter's
 * thumbnail asset: camera_filters/img_filter_<name in lower case, spaces as '_'>.jpg.
 */
public enum FilterType {
    DEFAULT,
    SEPIA,
    GRAY_SCALE,
    INVERT,
    BRIGHTNESS,
    CONTRAST,
    SATURATION;

    /**
     * Order follows the declaration, with DEFAULT first. The list has a fixed size.
     */
    public static List<FilterType> createFilterList() {
        return Arrays.asList(values());
    }

    public static String getFilterName(FilterType filterType) {
        switch (filterType) {
            case SEPIA: return "Sepia";
            case GRAY_SCALE: return "Gray Scale";
            case INVERT: return "Invert";
            case BRIGHTNESS: return "Brightness";
            case CONTRAST: return "Contrast";
            case SATURATION: return "Saturation";
            // DEFAULT falls through to "Normal", so its thumbnail is img_filter_normal.jpg.
            default: return "Normal";
        }
    }

    public static GlFilter createGlFilter(FilterType filterType) {
        // A null type (no filter chosen) gives the plain filter
        if (filterType == null) return new GlFilter();
        switch (filterType) {
            case SEPIA: return new GlSepiaFilter();
            case GRAY_SCALE: return new GlGrayScaleFilter();
            case INVERT: return new GlInvertFilter();
            case BRIGHTNESS: return new GlBrightnessFilter();
            case CONTRAST: return new GlContrastFilter();
            case SATURATION: return new GlSaturationFilter();
            default: return new GlFilter();
        }
    }

    /**
     * Only the three filters with a strength have an adjuster; the others return null. 50% is the
     * neutral setting: brightness -0.5..0.5, contrast and saturation 0..2.
     */
    public static FilterAdjuster createFilterAdjuster(FilterType filterType) {
        // Unlike createGlFilter, a null type is not accepted here: switching on a null enum throws
        // NullPointerException.
        switch (filterType) {
            case BRIGHTNESS:
                // For example, 75% gives 0.25 and 0% gives -0.5.
                return (filter, percentage) -> ((GlBrightnessFilter) filter).setBrightness((percentage - 50) / 100f);
            case CONTRAST:
                // For example, 25% gives 0.5 and 100% gives 2. Saturation below uses the same
                // scale.
                return (filter, percentage) -> ((GlContrastFilter) filter).setContrast(percentage / 50f);
            case SATURATION:
                return (filter, percentage) -> ((GlSaturationFilter) filter).setSaturation(percentage / 50f);
            default:
                return null;
        }
    }
}
