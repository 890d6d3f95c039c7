// Stand-in for the purchase plug-in's channel-name helper (outside library, not served): appends the suffix.
package B;

public class a_2 {
    public static String D(String name, String suffix) {
        return name.concat(suffix);
    }
}
