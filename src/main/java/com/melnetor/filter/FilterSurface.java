package com.melnetor.filter;

/**
 * The preview surface's callbacks.
 */
public class FilterSurface {
    public interface SurfaceListener {
        void onSurfaceReady();
    }
}
