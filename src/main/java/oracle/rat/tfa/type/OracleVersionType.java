/*
 * Extracts the first five dot-separated numbers from a text and keeps them as ints. When none are
 * found, all parts stay 0 and toString returns null, which lets callers tell "no version" from
 * 0.0.0.0.0.
 */
package oracle.rat.tfa.type;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A five-part database release number (major.maintenance.fusion-middleware.component.platform), read
 * from an alert log banner line ("... Release 19.0.0.0.0 - Production") or from the stored "a.b.c.d.e".
 */
public class OracleVersionType {
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
    private final int[] parts = new int[5];
    private boolean parsed;

    public OracleVersionType(String text, boolean fromBanner) {
        // A null text is matched as "", so it never parses and never throws here.
        Matcher m = VERSION.matcher(text == null ? "" : text);
        // a banner carries the number after "Release"; a stored value is the number alone
        if (fromBanner ? text != null && m.find(Math.max(0, text.indexOf("Release"))) : m.matches()) {
            for (int i = 0; i < 5; i++)
                parts[i] = Integer.parseInt(m.group(i + 1));
            parsed = true;
        }
    }

    public int getMajorRelNum() { return parts[0]; }
    public int getMaintenanceRelNum() { return parts[1]; }
    public int getFusionMwRelNum() { return parts[2]; }
    public int getCompRelNum() { return parts[3]; }
    public int getPlatRelNum() { return parts[4]; }

    /** "a.b.c.d.e", or null when the text held no release number. */
    @Override
    public String toString() {
        return parsed ? parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3] + "." + parts[4] : null;
    }
}
