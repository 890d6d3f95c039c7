// Stand-in for a bundled library's owner of an entry list (outside library, not served): u is the list.
package B;

import java.util.ArrayList;

public class B_2 {
    public final ArrayList u = new ArrayList();
}
