// Stand-in for the image-loading library's options (outside library, not served).
package app.images;

public class Options {
}
