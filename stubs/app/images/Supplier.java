// Stand-in for a supplier interface of the image-loading library (outside library, not served).
package app.images;

public interface Supplier {
    Object get();
}
