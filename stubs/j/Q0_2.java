// Stand-in for the image-loading library's parts holder (outside library, not served).
package j;

public class Q0_2 {
    public Object t;
    public Object u;
    public Object v;
    public Object w;
    public Object x;
    public Object y;
    public Object z;
}
