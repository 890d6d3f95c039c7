// Stand-in for the purchase plug-in's message converters (outside library, not served).
package Z3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class k0_2 {
    public static List a(v2.e_2 billingResult) {
        return Arrays.asList(billingResult.a, billingResult.b);
    }

    public static List b(List purchases) {
        return purchases == null ? new ArrayList() : new ArrayList(purchases);
    }
}
