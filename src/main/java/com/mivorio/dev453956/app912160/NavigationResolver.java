/*
 * Maps a screen to its position in the app's navigation array, and a position to a display title.
 * Both public methods read the array through classNames. An activity that supplies its own array
 * therefore gets indices and titles from that array, not from the resource.
 */
package com.mivorio.dev453956.app912160;

import android.content.Context;

/**
 * The app's navigation array (a MivorioActivity's getParentClassNamesArray(), else R.array.activity_000_classes):
 * class names relative to the package, each titled by its "<name>_activity_title" string.
 */
public final class NavigationResolver {
	private NavigationResolver() {
	}

	/** Index of the given screen in the navigation array, -1 when absent. */
	public static int resolveNavigationIndex(Context context) {
		// Uses the runtime class of context, so a match is found only when context is itself a
		// listed activity.
		return indexOf(context, context.getClass().getName());
	}

	/** Title of the entry at index, "" for an index outside the array. */
	public static String resolveTitle(Context context, int index) {
		String[] classNames = classNames(context);
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
		// getIdentifier returns 0 when no such string exists, and the raw entry, such as
		// "ui.Main", is then shown as the title.
		return (id != 0) ? context.getString(id) : classNames[index];
	}

	/** First index whose package name + "." + entry equals the fully qualified className, -1 when none does. */
	static int indexOf(Context context, String className) {
		String[] classNames = classNames(context);
		String packageName = context.getPackageName() + ".";
		for (int i = 0; i < classNames.length; ++i) {
			// With package "com.a", the entry "ui.Main" matches only "com.a.ui.Main".
			if (className.equals(packageName + classNames[i])) {
				return i;
			}
		}
		return -1;
	}

	private static String[] classNames(Context context) {
		if (context instanceof MivorioActivity) {
			return ((MivorioActivity) context).getParentClassNamesArray();
		}
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}
}
