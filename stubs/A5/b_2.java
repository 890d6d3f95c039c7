// Stand-in for the UI host's localization plug-in (Flutter engine, not served): b is its context, a reads a locale tag.
package A5;

import android.content.Context;

import java.util.Locale;

public class b_2 {
    public final Context b;

    public b_2(Context context) {
        this.b = context;
    }

    public static Locale a(String localeTag) {
        return Locale.forLanguageTag(localeTag.replace('_', '-'));
    }
}
