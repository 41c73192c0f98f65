/*
 * Reads colour values from themes. One method resolves a theme attribute to the resource it names,
 * one pulls the primary text colour from a theme style, and one derives a translucent body-text
 * colour from any colour.
 */
package com.mivorio.dev453956.app912160;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the theme, e.g. the toolbar's through the theme attribute R.attr.toolbar_theme. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** Resource the context theme's attribute points to, 0 when the theme does not set it. */
	public static int getThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true the lookup follows references to the final resource.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** Text colour (android:textColorPrimary) the given theme style sets, white when it sets none. */
	public static int getThemeTextColor(Context context, int themeRes) {
		TypedArray attributes = context.obtainStyledAttributes(themeRes, new int[] { android.R.attr.textColorPrimary });
		int color = attributes.getColor(0, Color.WHITE);
		// Recycled only after the colour is read, since the array cannot be used afterwards.
		attributes.recycle();
		return color;
	}

	/** Body-text tint for a theme's text colour: that colour at primary-text opacity (0xdf alpha). */
	public static int getBodyTextColor(int color) {
		// Any alpha in the input is replaced: 0xff336699 becomes 0xdf336699.
		return (color & 0x00ffffff) | 0xdf000000;
	}
}
