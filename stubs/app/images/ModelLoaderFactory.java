// Stand-in for the image-loading library's model-loader factory (outside library, not served).
package app.images;

public interface ModelLoaderFactory {
    ModelLoader build(MultiModelLoaderFactory factory);
}
