// Stand-in for the UI host's localization plug-in (Flutter engine, not served): context is its context, localeFromTag reads a locale tag.
package host;

import android.content.Context;

import java.util.Locale;

public class LocalizationPlugin {
    public final Context context;

    public LocalizationPlugin(Context context) {
        this.context = context;
    }

    public static Locale localeFromTag(String localeTag) {
        return Locale.forLanguageTag(localeTag.replace('_', '-'));
    }
}
