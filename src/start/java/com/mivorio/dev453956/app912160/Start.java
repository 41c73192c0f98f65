/*
 * Runs the app's launch outside a test suite and reports what the first screen shows. main() runs
 * the single JUnit test through JUnitCore and turns its outcome into the exit code. The test
 * starts the app through Host, lets it settle, prints the action bar title and every visible text,
 * and writes a PNG of the window.
 */
package com.mivorio.dev453956.app912160;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, which plays Android here: launches the launcher screen, does the
 * host's part (Host), prints the toolbar title and the screen's text and writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// Failure traces are printed first; exit code 1 marks any failed or erroring test.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Host host = Host.start();
		// The condition never holds, so this always pumps for the full 1.5 s, giving background
		// loading time to finish.
		host.pumpUntil(() -> false, 1500);
		Activity screen = host.current();
		System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		StringBuilder text = new StringBuilder();
		collectText(screen.getWindow().getDecorView(), text);
		System.out.print(text);
		File png = new File("target/start-screen.png");
		// Creates target/ when it is missing, since FileOutputStream does not create directories.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			snapshot(screen.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	static Bitmap snapshot(View root) {
		// An exact 1080x1920 measure and layout gives the view tree a fixed size, so the bitmap
		// shows laid-out content.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		return bitmap;
	}

	private static void collectText(View view, StringBuilder out) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
