// Stand-in for Fresco (the image library; it renders nothing here): the entry point to the one
// image pipeline of the process.
package com.facebook.drawee.backends.pipeline;

import com.facebook.imagepipeline.core.ImagePipeline;

public class Fresco {
    private static ImagePipeline imagePipeline;

    public static synchronized ImagePipeline getImagePipeline() {
        // Works without Fresco.initialize here; Fresco throws when it was never initialized.
        if (imagePipeline == null) {
            imagePipeline = new ImagePipeline();
        }
        return imagePipeline;
    }
}
