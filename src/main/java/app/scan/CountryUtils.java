/*
 * Works out a country code for the device. It tries the SIM country first, then the default
 * locale, then the locale of the resources configuration. normalizeCountryCode handles
 * comma-separated values by picking one entry.
 */
package app.scan;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryUtils {

    public static String getCountryCode(Context context) {
        String countryCode = "";
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The SIM value can be empty, for example with no SIM, which sends control to the
            // locale fallbacks below.
            countryCode = normalizeCountryCode(telephonyManager.getSimCountryIso());
        }

        if (countryCode.isEmpty()) {
            countryCode = normalizeCountryCode(Locale.getDefault().getCountry().toUpperCase());

            if (countryCode.isEmpty())
                countryCode = context.getResources().getConfiguration().locale.getCountry();
        } else {
            countryCode = countryCode.toUpperCase();
        }

        return countryCode;
    }

    /**
     * Returns "" for null or empty input. A comma-separated value gives its first entry of two or
     * more characters. Example: ",us,ca" gives "us". If no entry is long enough, the whole string
     * is returned unchanged.
     */
    private static String normalizeCountryCode(String countryCode) {
        if (countryCode == null || countryCode.isEmpty())
            return "";
        if (countryCode.contains(",")) {
            boolean found = false;
            final String[] countryCodeArray = countryCode.split(",");
            int a;
            for (a = 0; a < countryCodeArray.length; a++) {
                if (countryCodeArray[a].length() >= 2) {
                    found = true;
                    break;
                }
            }
            if (found)
                countryCode = countryCodeArray[a];
        }
        return countryCode;
    }
}
