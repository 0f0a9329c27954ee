/*
 * Saves the chosen font size as a FontStyle name under FONT_STYLE in a private preferences file
 * and reads it back, defaulting to Medium. Each FontStyle carries the style resource for its size.
 */
package ml.usefulappx.tspro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ml.usefulappx.tspro.R;

public class FontSizePrefs {

    private final Context context;

    public FontSizePrefs(Context context) {
        this.context = context;
    }

    protected SharedPreferences getPrefs() {
        // The preferences are looked up again on every call, in private mode.
        return this.context.getSharedPreferences("fontSizePref",
            Context.MODE_PRIVATE);
    }

    protected SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    public FontStyle getFontStyle() {
        // valueOf throws IllegalArgumentException if the stored string is not a FontStyle constant
        // name.
        return FontStyle.valueOf(getPrefs().getString("FONT_STYLE",
            FontStyle.Medium.name()));
    }

    public void setFontStyle(FontStyle fontStyle) {
        // commit writes synchronously before returning.
        getEditor().putString("FONT_STYLE", fontStyle.name()).commit();
    }

    public enum FontStyle {
        Small(R.style.FontStyle_Small, "Small"),
        Medium(R.style.FontStyle_Medium, "Medium"),
        Large(R.style.FontStyle_Large, "Large");

        private int styleRes;
        private String label;

        public int getStyleRes() {
            return styleRes;
        }

        FontStyle(int styleRes, String label) {
            this.styleRes = styleRes;
            this.label = label;
        }

        /**
         * Returns the constant names in declaration order (Small, Medium, Large), not the labels.
         */
        public static String[] getNames() {
            FontStyle[] values = values();
            String[] names = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                names[i] = values[i].name();
            }
            return names;
        }
    }
}
