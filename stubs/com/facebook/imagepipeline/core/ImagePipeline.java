// Stand-in for Fresco (the image library; it renders nothing here): the image pipeline.
package com.facebook.imagepipeline.core;

public class ImagePipeline {

    // Nothing renders, so no image is ever decoded and the memory caches stay empty: there is
    // nothing to clear.
    public void clearMemoryCaches() {
    }
}
