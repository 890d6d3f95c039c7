// Stand-in for the purchase plug-in's handler reply (outside library, not served): c holds its error, if any.
package G5;

public class U_2 {
    public Object c;
}
