package com.mivorio.dev453956.app912160;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** Playback (issue 7), each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private AudioService audio;

	@Before
	public void media() {
		// The device's media framework: every source is a 60 s episode, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
	}

	private void start() {
		host = Host.start();
		audio = host.service(AudioService.class);
		assertTrue(host.pumpUntil(() -> audio.getPlaylist() != null && audio.getPlaylist().size() == 5
				&& rows(host.current()).getAdapter().getItemCount() == 5, 10000));
	}

	private static RecyclerView rows(Activity screen) {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 2400);
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private String rowStatus(int position) {
		host.pump();
		View row = rows(host.current()).findViewHolderForAdapterPosition(position).itemView;
		return ((TextView) row.findViewById(R.id.row_status)).getText().toString();
	}

	/** Long-presses a row and picks the entry of its menu. */
	private void rowMenu(int position, String entry) {
		View row = rows(host.current()).findViewHolderForAdapterPosition(position).itemView;
		assertTrue(row.performLongClick());
		host.pump();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(entry)) {
				shadowOf(dialog).clickOnItem(i);
				host.pump();
				return;
			}
		}
		throw new AssertionError("no " + entry);
	}

	private void click(int id) {
		assertTrue(host.current().findViewById(id).performClick());
		host.pump();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void playFromTheListAndFromTheEpisodeScreen() {
		start();
		rowMenu(0, "Stream");
		assertTrue(audio.isPlaying());
		assertTrue(audio.isStreaming());
		assertEquals(0, audio.trackIndex);
		assertEquals("Streaming", rowStatus(0));

		rows(host.current()).findViewHolderForAdapterPosition(4).itemView.performClick();
		Activity episode = host.follow();
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		System.err.println("DBG " + audio.getState() + " " + audio.trackIndex + " " + text(episode, R.id.status_text) + " " + text(host.current(), R.id.title_text));
		assertTrue(audio.isPlaying());
		assertEquals(4, audio.trackIndex);
		assertEquals("Welcome", audio.getCurrentItem().title);
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
	}
}
