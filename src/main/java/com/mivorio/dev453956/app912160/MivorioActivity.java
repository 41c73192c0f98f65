/*
 * Supplies the frame every screen shares. onCreate calls the subclass's setContentView(), whose
 * call to setContentView(int) wraps the screen's layout in the drawer frame, sets up the toolbar,
 * and then either locks the drawer for a detail screen or fills it with screen titles from
 * NavigationResolver. onPostCreate then syncs the drawer toggle, reads the toolbar colour and the
 * theme's text colour, and passes them to onToolbarSwatchReady. Menu, home, back and configuration
 * events go to the drawer toggle first when there is one. A delayed callback reloads the ad a
 * second after the screen restarts, and stopping cancels it.
 */
package com.mivorio.dev453956.app912160;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the app's screens. Each screen's layout (set in the setContentView() hook) is placed under a Toolbar inside a
 * DrawerLayout. A top screen's drawer lists the screens of getParentClassNamesArray() by title; a detail screen has no
 * drawer and shows up navigation to its manifest parent instead.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * This is the wait between onRestart and onDelayedAdLoad; onStop cancels it if the screen
	 * leaves sooner.
	 */
	private static final long DELAYED_AD_LOAD_MILLIS = 1000;

	protected Toolbar toolbar;
	protected DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Stays -1 when the theme gives no toolbar_theme, and as a colour int -1 is opaque white, so
	 * menu icons are then tinted white.
	 */
	private int toolbarTextColor = -1;
	/**
	 * Bound to the thread that creates the activity, which is the main thread, so the ad reload
	 * runs there.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout with setContentView(int); called from onCreate, before the screen looks up its views. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** True lets the status bar take the toolbar's colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** A detail screen is in no drawer entry: it shows up navigation to its parent instead of the drawer. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/** Class names, relative to the package, of the screens the drawer lists. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	@Override
	public void setContentView(int layoutResID) {
		// The shared frame is set first, and the screen's layout goes into its content container,
		// so ids from both can be found afterwards.
		super.setContentView(R.layout.mivorio_drawer);
		// With attachToRoot set to true, the views are added at once and get the container's
		// layout params.
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.mivorio_content), true);
		drawerLayout = (DrawerLayout) findViewById(R.id.mivorio_drawer_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled()) {
			// Only an enabled toolbar becomes the action bar, so getSupportActionBar may be null
			// otherwise; setToolbarTitle and the detail branch allow for that.
			setSupportActionBar(toolbar);
		} else {
			toolbar.setVisibility(View.GONE);
		}

		if (isDetailActivity()) {
			// Locked closed, so a swipe cannot open it.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			ActionBar actionBar = getSupportActionBar();
			// Up is shown only when the parent can be reached, but onOptionsItemSelected still
			// handles home for any detail screen.
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			// Detail screens get no list and no toggle, so drawerToggle stays null for them.
			return;
		}

		final String[] classNames = getParentClassNamesArray();
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; ++i) {
			// Titles are looked up by index, so item i must describe classNames[i] for a click to
			// open the screen it names.
			titles[i] = NavigationResolver.resolveTitle(this, i);
		}
		ListView list = (ListView) findViewById(R.id.mivorio_drawer_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.mivorio_drawer_item, titles));
		final int current = NavigationResolver.resolveNavigationIndex(this);
		// -1 means this screen is not in the list, so nothing is checked and every item opens a
		// screen.
		if (current != -1) {
			list.setItemChecked(current, true);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(GravityCompat.START);
				// Tapping the current screen only closes the drawer, without starting a second
				// copy.
				if (position != current) {
					// For example, the entry "Website685925" starts getPackageName() +
					// ".Website685925". No NEW_TASK flag is needed, since this is an Activity.
					startActivity(new Intent().setClassName(MivorioActivity.this, getPackageName() + "." + classNames[position]));
				}
			}
		});

		if (isToolbarEnabled()) {
			// The toggle needs the toolbar for its icon, so none is made when the toolbar is
			// hidden, and the drawer then opens only by swiping.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
					R.string.navigation_drawer_close);
			drawerLayout.addDrawerListener(drawerToggle);
		}
	}

	public void setToolbarTitle(int stringRes) {
		// Through the action bar, so the window title set later in onPostCreate does not replace it.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		} else if (toolbar != null) {
			toolbar.setTitle(stringRes);
		}
	}

	/**
	 * Runs after the screen's onCreate, so its views exist when onToolbarSwatchReady gets the toolbar's background
	 * colour and the text colour of the theme's toolbar_theme (-1 = white = none).
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// Sets the toggle icon to match whether the drawer was restored open or closed.
			drawerToggle.syncState();
		}
		int swatchColor = -1;
		// Only a plain colour background gives a swatch; a gradient or image leaves it at -1.
		if (toolbar != null && isToolbarEnabled() && toolbar.getBackground() instanceof ColorDrawable) {
			swatchColor = ((ColorDrawable) toolbar.getBackground()).getColor();
		}
		int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		// A resource id of 0 is skipped, and toolbarTextColor then keeps its earlier value.
		if (toolbarTheme != 0) {
			toolbarTextColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
		}
		// setStatusBarColor exists only from Lollipop on. Since -1 is also skipped, an opaque
		// white toolbar never colours the status bar.
		if (getHandleCustomWindowColor() && swatchColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(swatchColor);
		}
		// Called even when both values are -1, so overrides must handle that case.
		onToolbarSwatchReady(swatchColor, toolbarTextColor);
	}

	/**
	 * An empty hook that screens override to colour their own views once the toolbar colours are
	 * known.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int secondColor) {
	}

	/** Finishes the menu the screen inflated; tintIcons gives its icons the toolbar's text colour. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		if (tintIcons) {
			for (int i = 0; i < menu.size(); ++i) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					// mutate() keeps the tint off other users of the same drawable, and SRC_IN
					// paints the icon's shape in the text colour.
					icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		// The inflater is not used here, so the caller must inflate the menu before calling.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When a drawer exists, the toggle claims home taps first, so the up branch below runs
		// only for screens without one.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home && isDetailActivity()) {
			// Up: back to the manifest parent, clearing what lies above it.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (upIntent != null) {
				// Together with finish(), this means back from the parent does not return to this
				// screen.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
				finish();
				return true;
			}
		}
		// Also reached when a detail screen declares no manifest parent.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, and only a second press leaves the screen.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			// Keeps the toggle icon right after a change, such as rotation, that the activity
			// handles without being recreated.
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/** Back on the screen: the ad is loaded again a moment later. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Scheduled only on restart, since onCreate posts nothing, so the first load is up to the
		// screen itself.
		handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
	}

	@Override
	protected void onStop() {
		// Cancelled so the reload never runs for a stopped screen, and each restart posts it
		// afresh.
		handler.removeCallbacks(delayedAdLoad);
		super.onStop();
	}

	/** Screens load their ad here and call super first. */
	public void onDelayedAdLoad() {
	}

	/** Tells whether the screen that up or the drawer leads to (the manifest parent, else the screen itself) is a top screen. */
	public static class ParentNavigationHelper {
		/**
		 * A screen with no manifest parent checks itself, so a top screen listed in the drawer
		 * reports true for itself.
		 */
		public boolean isParentReachable(Activity activity, String navigationStyle) {
			String target = NavUtils.getParentActivityName(activity);
			if (target == null) {
				target = activity.getClass().getName();
			}
			return NavigationResolver.indexOf(activity, target) != -1;
		}
	}
}
