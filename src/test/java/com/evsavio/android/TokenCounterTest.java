/*
 * Robolectric tests attach a TokenCounter to a bare Activity and drive it through setValues, show,
 * setMargins and remove, then inspect the views it adds to the window by id and by the resource
 * each drawable came from. The tests fix the call order: show before any setValues and remove
 * before show both throw IllegalStateException. Values set while hidden are shown on the next
 * show, and values set while shown update the views in place. Token counts below 100 are
 * zero-padded to two digits, and large ones get comma grouping. A non-zero gifted count switches
 * to a layout without the container image, and the unlocked flag hides the counter altogether.
 */
package com.evsavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TokenCounterTest {
	private Activity activity;
	private TokenCounter counter;

	@Before
	public void createCounter() {
		// setup runs the activity through to resumed, so its window and decor view exist for the
		// counter to attach to.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		counter = new TokenCounter(activity);
	}

	private TextView text(final int id) {
		return (TextView) activity.findViewById(id);
	}

	private TokenCounter.ContainerImageView container() {
		// Searches the whole decor view; it returns null while the gifted layout is shown, which
		// one test relies on.
		return TokenCounter.ContainerImageView.findContainerImage(activity.getWindow().getDecorView());
	}

	private static int resource(final Drawable drawable) {
		// Robolectric's shadow records the resource a drawable was created from, so drawables are
		// compared by that id rather than by instance.
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void gameShowsMovesAndRemovesTheCounterAndItsClickReachesTheBank() {
		counter.setValues(5, 0, false);
		counter.show();
		// Five tokens render zero-padded as "05".
		assertEquals("05", text(R.id.pcTokenCountText).getText().toString());
		assertEquals(R.drawable.pc_tokens_container, resource(container().getDrawable()));
		final View counterView = (View) text(R.id.pcTokenCountText).getParent();
		RelativeLayout.LayoutParams position = (RelativeLayout.LayoutParams) counterView.getLayoutParams();
		// Without margins the counter sits at the top right of its RelativeLayout parent.
		assertEquals(RelativeLayout.TRUE, position.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(RelativeLayout.TRUE, position.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

		counter.setMargins(10, 20);
		position = (RelativeLayout.LayoutParams) counterView.getLayoutParams();
		assertEquals(10, position.leftMargin);
		assertEquals(20, position.topMargin);
		// Setting margins removes the right alignment, so the left margin counts from the parent's
		// left edge; an absent rule reads as 0.
		assertEquals(0, position.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);

		counterView.performClick();
		// The click is expected to log under the tag PCSingleton, and only the first entry is
		// inspected.
		assertTrue(ShadowLog.getLogsForTag("PCSingleton").get(0).msg.contains("Token counter clicked"));

		counter.remove();
		assertNull(activity.findViewById(R.id.pcTokenCountText));
		counter.show();
		// Margins set before remove are kept and applied again on the next show.
		assertEquals(10, ((RelativeLayout.LayoutParams) ((View) text(R.id.pcTokenCountText).getParent()).getLayoutParams()).leftMargin);
	}

	@Test
	public void zeroTokensBlinkInRedUntilTokensAreAdded() {
		counter.setValues(0, 0, false);
		counter.show();
		assertEquals(Color.RED, text(R.id.pcTokenCountText).getCurrentTextColor());
		// At zero tokens the container image turns transparent and the blinking animation runs
		// behind it as the background.
		assertEquals(R.drawable.pc_transparent_container, resource(container().getDrawable()));
		assertEquals(R.drawable.pc_out_of_tokens_animation, resource(container().getBackground()));
		assertTrue(((AnimationDrawable) container().getBackground()).isRunning());

		counter.setValues(3, 0, false);
		assertEquals(Color.WHITE, text(R.id.pcTokenCountText).getCurrentTextColor());
		assertEquals("03", text(R.id.pcTokenCountText).getText().toString());
		// Going from 0 to 3 swaps the blink for the tokens-added animation and turns the text
		// white again.
		assertEquals(R.drawable.pc_tokens_added_animation, resource(container().getBackground()));
		assertTrue(((AnimationDrawable) container().getBackground()).isRunning());

		counter.setValues(0, 0, false);
		assertEquals(Color.RED, text(R.id.pcTokenCountText).getCurrentTextColor());
		assertEquals(R.drawable.pc_out_of_tokens_animation, resource(container().getBackground()));
	}

	@Test
	public void giftedTokensSwitchLayoutsAndDecrementsAnimate() {
		counter.setValues(5, 0, false);
		counter.show();
		assertNull(activity.findViewById(R.id.pcGiftedTokenCountText));
		counter.setValues(5, 3, false);
		// The gifted count is shown without padding, unlike the token count.
		assertEquals("3", text(R.id.pcGiftedTokenCountText).getText().toString());
		assertNull(container());

		counter.setValues(5, 2, false);
		// A decrease in gifted tokens animates only the gifted text, and a decrease in tokens
		// animates the token text.
		assertNotNull(text(R.id.pcGiftedTokenCountText).getAnimation());
		assertNull(text(R.id.pcTokenCountText).getAnimation());
		counter.setValues(4, 2, false);
		assertNotNull(text(R.id.pcTokenCountText).getAnimation());

		// A gifted count of zero brings back the plain layout with its container image.
		counter.setValues(4, 0, false);
		assertNull(activity.findViewById(R.id.pcGiftedTokenCountText));
		assertEquals(R.drawable.pc_tokens_container, resource(container().getDrawable()));
	}

	@Test
	public void unlockedShowsNoCounterUntilLockedAgain() {
		counter.setValues(5, 0, false);
		counter.show();
		// Unlocked removes the counter even though it is shown, and setting it locked again
		// restores the counter without another show call.
		counter.setValues(0, 0, true);
		assertNull(activity.findViewById(R.id.pcTokenCountText));
		counter.setValues(7, 0, false);
		assertEquals("07", text(R.id.pcTokenCountText).getText().toString());
	}

	@Test
	public void valuesSetWhileHiddenShowLater() {
		try {
			counter.show();
			fail("shown before its counts");
		} catch (final IllegalStateException expected) {
		}
		try {
			counter.remove();
			fail("removed before shown");
		} catch (final IllegalStateException expected) {
		}
		counter.setValues(1234567, 2, false);
		// Values set before show add no views.
		assertNull(activity.findViewById(R.id.pcTokenCountText));
		counter.show();
		// 1234567 gets comma grouping as "1,234,567" and no padding.
		assertEquals("1,234,567", text(R.id.pcTokenCountText).getText().toString());
		assertEquals("2", text(R.id.pcGiftedTokenCountText).getText().toString());
		counter.remove();
		counter.setValues(0, 0, true);
		counter.show();
		// show after an unlocked setValues adds nothing.
		assertNull(activity.findViewById(R.id.pcTokenCountText));
	}
}
