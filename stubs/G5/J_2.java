// Stand-in for the purchase plug-in's purchases-updated message (outside library, not served): a the billing result, b the purchases.
package G5;

import java.util.List;

public class J_2 {
    public final List a;
    public final List b;

    public J_2(List billingResult, List purchases) {
        this.a = billingResult;
        this.b = purchases;
    }
}
