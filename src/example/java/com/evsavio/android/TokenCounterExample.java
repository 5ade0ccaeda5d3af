/*
 * Builds a bare Robolectric activity, drives one TokenCounter through a series of counts and
 * prints what its views show after each step. Each print call finds the counter's views by id on
 * the activity, so the counter must already be shown there. The step output reports text, colour,
 * animation, drawable names and position, and ends with a click on the counter.
 */
package com.evsavio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A plain activity shows the token counter and sets a few counts; it prints what the counter
 * shows after each, then clicks it. Run: mvn -q test -Dtest=TokenCounterExample
 */
@RunWith(RobolectricTestRunner.class)
public class TokenCounterExample {
	/**
	 * Set by run and read by print and name, so every step inspects the same activity's views.
	 */
	private Activity activity;

	@Test
	public void run() {
		// setup() takes the activity through create, start and resume, so the counter has a live
		// window to attach to.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		final TokenCounter counter = new TokenCounter(activity);
		// The counts are set before show(), so the first print already sees them.
		counter.setValues(12, 0, false);
		counter.show();
		print("setValues(12, 0) and show");
		counter.setValues(11, 0, false);
		print("setValues(11, 0)");
		counter.setValues(0, 0, false);
		print("setValues(0, 0)");
		counter.setValues(20, 0, false);
		print("setValues(20, 0)");
		counter.setValues(20, 3, false);
		print("setValues(20, 3)");
		counter.setValues(0, 0, true);
		print("setValues(0, 0, unlocked)");
		counter.setValues(1500, 0, false);
		counter.setMargins(16, 48);
		print("setValues(1500, 0) and setMargins(16, 48)");

		// Sends Robolectric's log output to standard output, so anything logged while handling the
		// click shows up after the "Click:" line.
		ShadowLog.stream = System.out;
		System.out.println("Click:");
		((View) activity.findViewById(R.id.pcTokenCountText).getParent()).performClick();
	}

	private void print(final String step) {
		final TextView count = (TextView) activity.findViewById(R.id.pcTokenCountText);
		// Checked before the looper is idled, because idling runs queued work that can end the
		// animation and clear it.
		final boolean decremented = count != null && count.getAnimation() != null;
		// Runs everything posted to the main thread by the last setValues or setMargins, so the
		// text, colours and layout read below are current.
		shadowOf(Looper.getMainLooper()).idle();
		if (count == null) {
			System.out.println(step + ": no counter");
			return;
		}
		final View counterView = (View) count.getParent();
		final TextView gifted = (TextView) activity.findViewById(R.id.pcGiftedTokenCountText);
		final TokenCounter.ContainerImageView container = TokenCounter.ContainerImageView.findContainerImage(counterView);
		// The gifted text over the counter's background is the default; when a container image is
		// found it replaces this description entirely.
		String look = gifted != null ? "gifted " + gifted.getText() + " over " + name(shadowOf(counterView.getBackground()).getCreatedFromResId()) : "";
		if (container != null) {
			look = "image " + name(shadowOf(container.getDrawable()).getCreatedFromResId());
			if (container.getBackground() instanceof AnimationDrawable) {
				look += ", background " + name(shadowOf(container.getBackground()).getCreatedFromResId())
					+ (((AnimationDrawable) container.getBackground()).isRunning() ? " running" : " stopped");
			}
		}
		// Any text colour other than Color.RED prints as white.
		System.out.println(step + ": count \"" + count.getText() + "\" in " + (count.getCurrentTextColor() == Color.RED ? "red" : "white")
			+ (decremented ? " (decrement animation)" : "") + ", " + look
			+ ", at " + counterView.getLeft() + "," + counterView.getTop() + " of a " + activity.getWindow().getDecorView().getWidth() + " wide screen");
	}

	/**
	 * Turns a resource id back into its entry name. For example, a drawable id prints as its file
	 * name without type or package.
	 */
	private String name(final int id) {
		return activity.getResources().getResourceEntryName(id);
	}
}
