/*
 * Tests the shared frame of the top-level screens: the toolbar and its title, the navigation
 * drawer and its entries, the episode screen's up navigation, and Back with an open drawer.
 * Helpers act as a user would, tapping the toolbar button or picking drawer rows. They then let
 * Host advance the clock and draw frames so the drawer animation completes. Screens started by a
 * tap are opened explicitly with follow() and popped with back().
 */
package com.mivorio.dev453956.app912160;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {
	/**
	 * Parallel to TITLES: index i is drawer position i, and it gives that screen's class name and
	 * title resource; position 0 is the list screen itself.
	 */
	private static final String[] TOP_SCREENS = { "Podcast35571", "Website685921", "Website685925", "Website685930" };
	private static final int[] TITLES = { R.string.Podcast35571_activity_title, R.string.Website685921_activity_title,
			R.string.Website685925_activity_title, R.string.Website685930_activity_title };

	/** The process ends: no screen or playlist manager of this test hears or sends the next one's broadcasts. */
	@After
	public void endProcess() {
		assertTrue(Host.endAll());
	}

	private static Toolbar toolbar(Activity screen) {
		return (Toolbar) screen.findViewById(R.id.toolbar);
	}

	private static String shownTitle(Activity screen) {
		return String.valueOf(toolbar(screen).getTitle());
	}

	/** Lets the drawer slide: the clock runs on and the window is drawn frame by frame, as on a device. */
	private static void settle(Host host, Activity screen) {
		View decor = screen.getWindow().getDecorView();
		// Width and height are at least 1, since a bitmap cannot have a zero side before layout.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888));
		// 40 steps of 20 ms give 800 ms of clock time, each followed by a draw so that animations
		// advance frame by frame.
		for (int i = 0; i < 40; ++i) {
			host.advance(20);
			decor.draw(canvas);
		}
	}

	/** Taps the toolbar's navigation button (drawer toggle or up arrow) as a user does. */
	private static void tapNavigation(Host host, Activity screen) {
		Toolbar toolbar = toolbar(screen);
		for (int i = 0; i < toolbar.getChildCount(); ++i) {
			View child = toolbar.getChildAt(i);
			// The first ImageButton child is taken to be the navigation button.
			if (child instanceof ImageButton) {
				assertTrue(child.performClick());
				settle(host, screen);
				return;
			}
		}
		throw new AssertionError("no navigation button on " + screen);
	}

	private static DrawerLayout drawer(Activity screen) {
		return (DrawerLayout) screen.findViewById(R.id.mivorio_drawer_layout);
	}

	/** Opens the drawer with the toolbar button and picks the entry at position. */
	private static void pick(Host host, Activity screen, int position) {
		tapNavigation(host, screen);
		assertTrue(drawer(screen).isDrawerOpen(GravityCompat.START));
		ListView list = (ListView) screen.findViewById(R.id.mivorio_drawer_list);
		// getChildAt takes an index among the shown rows, so the adapter position is offset by the
		// first visible one; for example, position 2 with first visible 0 is child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		settle(host, screen);
	}

	/** The list screen with its episodes laid out, ready to be tapped. */
	private static RecyclerView loadedList(Host host, Activity list) {
		final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		// Waits for an adapter with at least two items; the explicit 1080x1600 layout then gives
		// findViewHolderForAdapterPosition rows to return.
		assertTrue(host.pumpUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 1, 10000));
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1600);
		return recycler;
	}

	/**
	 * The app's start, once its first list is built and saved: while the list builds, the refresh
	 * spinner's expanded action view takes the toolbar's navigation button away.
	 */
	private static Host startWithList() {
		Host host = Host.start();
		loadedList(host, host.current());
		assertTrue(host.pumpUntil(() -> Podcast35571_PlaylistManager.readStatus(host.current()) == PlaylistStatus.SAVED, 10000));
		return host;
	}

	@Test
	public void everyTopScreenShowsTheToolbarWithItsTitle() {
		Host host = startWithList();
		Activity list = host.current();
		assertTrue(list instanceof Podcast35571);
		assertNotNull(((AppCompatActivity) list).getSupportActionBar());
		assertEquals(View.VISIBLE, toolbar(list).getVisibility());
		assertEquals(list.getString(R.string.Podcast35571_activity_title), shownTitle(list));

		// Starts at 1 because entry 0 is this list screen, whose entry only closes the drawer.
		for (int i = 1; i < TOP_SCREENS.length; ++i) {
			pick(host, list, i);
			Activity screen = host.follow();
			assertEquals(TOP_SCREENS[i], screen.getClass().getSimpleName());
			assertEquals(View.VISIBLE, toolbar(screen).getVisibility());
			assertEquals(screen.getString(TITLES[i]), shownTitle(screen));
			// assertSame shows the list was resumed, not recreated, each time back() pops the
			// screen that was opened.
			assertSame(list, host.back());
		}
	}

	@Test
	public void drawerListsTheTopScreensAndOpensEach() {
		Host host = startWithList();
		Activity list = host.current();
		tapNavigation(host, list);
		ListView entries = (ListView) list.findViewById(R.id.mivorio_drawer_list);
		assertEquals(TOP_SCREENS.length, entries.getAdapter().getCount());
		for (int i = 0; i < TOP_SCREENS.length; ++i) {
			assertEquals(list.getString(TITLES[i]), entries.getAdapter().getItem(i));
		}
		// The list screen marks its own entry as checked.
		assertEquals(0, entries.getCheckedItemPosition());

		// The screen's own entry only closes the drawer.
		entries.performItemClick(entries.getChildAt(0), 0, 0);
		settle(host, list);
		assertFalse(drawer(list).isDrawerOpen(GravityCompat.START));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		// Each website screen opens from the list, and its own drawer leads on to every other top screen.
		for (int i = 1; i < TOP_SCREENS.length; ++i) {
			pick(host, list, i);
			Activity site = host.follow();
			assertEquals(TOP_SCREENS[i], site.getClass().getSimpleName());
			ListView siteEntries = (ListView) site.findViewById(R.id.mivorio_drawer_list);
			assertEquals(TOP_SCREENS.length, siteEntries.getAdapter().getCount());
			// Each website screen checks its own drawer entry.
			assertEquals(i, siteEntries.getCheckedItemPosition());
			// Wraps past the last screen to 1, never to 0: with four entries, 3 goes to 1 and 1
			// goes to 2, so the hop always lands on a different website screen.
			int next = (i == TOP_SCREENS.length - 1) ? 1 : i + 1;
			pick(host, site, next);
			Activity other = host.follow();
			assertEquals(TOP_SCREENS[next], other.getClass().getSimpleName());
			assertEquals(other.getString(TITLES[next]), shownTitle(other));
			// Entry 0 on a website screen starts a new list screen on top rather than returning to
			// the first one.
			pick(host, other, 0);
			Activity back = host.follow();
			assertTrue(back instanceof Podcast35571);
			assertEquals(back.getString(R.string.Podcast35571_activity_title), shownTitle(back));
			// Three pops remove the new list, the second website and the first website, leaving
			// the original list on top for the next round.
			host.back();
			host.back();
			host.back();
		}
	}

	@Test
	public void tappingAnEpisodeOpensTheEpisodeScreen() {
		Host host = Host.start();
		RecyclerView recycler = loadedList(host, host.current());
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		// The ad stand-in runs the start at once, before anything else is pumped.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertNotNull(started);
		// The tapped row's position travels as the TRACK_INDEX extra; -1 would mean the extra is
		// missing.
		assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
		Activity episode = host.follow();
		assertTrue(episode instanceof Podcast35571_Episode);
		assertEquals(episode.getString(R.string.Podcast35571_activity_title), shownTitle(episode));
	}

	@Test
	public void episodeScreenGoesUpToTheList() {
		Host host = Host.start();
		RecyclerView recycler = loadedList(host, host.current());
		recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
		Activity episode = host.follow();
		ActionBar actionBar = ((AppCompatActivity) episode).getSupportActionBar();
		// The episode screen shows the up arrow instead of the drawer toggle, and its drawer
		// cannot be swiped open.
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer(episode).getDrawerLockMode(GravityCompat.START));
		// The episode header takes the toolbar's colour once both exist.
		int primary = ContextCompat.getColor(episode, R.color.primary);
		assertEquals(primary, ((ColorDrawable) episode.findViewById(R.id.episode_header).getBackground()).getColor());

		tapNavigation(host, episode);
		// Up finishes the episode screen and asks for the list with CLEAR_TOP.
		assertTrue(episode.isFinishing());
		Intent up = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(Podcast35571.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Host does not apply CLEAR_TOP; follow() simply launches a new list screen on top.
		Activity list = host.follow();
		assertEquals(list.getString(R.string.Podcast35571_activity_title), shownTitle(list));
	}

	@Test
	public void backClosesAnOpenDrawerBeforeLeavingTheScreen() {
		Host host = startWithList();
		Activity list = host.current();
		tapNavigation(host, list);
		assertTrue(drawer(list).isDrawerOpen(GravityCompat.START));
		// Back with the drawer open only closes the drawer, and the screen keeps running.
		list.onBackPressed();
		settle(host, list);
		assertFalse(drawer(list).isDrawerOpen(GravityCompat.START));
		assertFalse(list.isFinishing());
	}
}
