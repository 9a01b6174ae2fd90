package app.ui.fragments;

import android.graphics.Color;

/** Colour strings of the content API ("#RRGGBB", "#AARRGGBB", with or without '#') and colour maths. */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** @return the colour, or null when the text is missing or not a colour */
    public static Integer parseColor(String color) {
        if (color == null || color.trim().isEmpty()) return null;
        String text = color.trim();
        if (!text.startsWith("#")) text = "#" + text;
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static int parseColor(String color, int fallback) {
        Integer parsed = parseColor(color);
        return parsed != null ? parsed : fallback;
    }

    public static Integer toColorInt(String color) {
        return parseColor(color);
    }

    public static Integer colorValue(String color) {
        return parseColor(color);
    }

    public static int colorFromHex(String hex, int fallback) {
        return parseColor(hex, fallback);
    }

    /** WCAG contrast ratio of two colours, from 1 to 21. */
    public static double contrastRatio(int foreground, int background) {
        double l1 = androidx.core.graphics.ColorUtils.calculateLuminance(foreground | 0xFF000000);
        double l2 = androidx.core.graphics.ColorUtils.calculateLuminance(background | 0xFF000000);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    public static int toRgbValue(int color) {
        return color & 0xFFFFFF;
    }

    public static String toHexColorString(int rgb) {
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    public static String toHexString(int color) {
        return toHexColorString(toRgbValue(color));
    }

    public static int invert(int color) {
        return (color & 0xFF000000) | (~color & 0xFFFFFF);
    }
}
