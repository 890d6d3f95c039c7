// Stand-in for the image-loading library's multi-model loader factory (outside library, not served).
package app.images;

public class MultiModelLoaderFactory {
}
