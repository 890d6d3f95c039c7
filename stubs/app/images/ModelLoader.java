// Stand-in for the image-loading library's model loader (outside library, not served).
package app.images;

public interface ModelLoader {
}
