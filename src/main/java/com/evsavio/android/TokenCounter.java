/*
 * Overlays a token-count badge on an activity and keeps it in step with the counts it is given.
 * `setValues` stores the counts and, only while the badge is shown, chooses whether to re-inflate,
 * whether to switch from the out-of-tokens animation to the plain container, and which decrement
 * or tokens-added animation to play. While hidden, it just stores values for `inflateCounter` to
 * render at the next `show`. `show` needs counts set first unless unlocked, and `remove` needs a
 * preceding `show`. Resources are looked up through the resolver by name together with the `R`
 * constant, and clicks on the badge go to `PCSingleton`.
 */
package com.evsavio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TokenCounter {
    
    /**
     * Image view marked with one shared class-object tag, so `findContainerImage` can locate it in
     * either counter layout without an id; it ties a background `AnimationDrawable`'s running
     * state to window attachment.
     */
    public static class ContainerImageView extends ImageView {
        
        private static final Object viewTag = ContainerImageView.class;
        
        /**
         * Non-null only between `attachAnimation` and `detachAnimation`; started whenever the view
         * is attached while it is set.
         */
        private AnimationDrawable animation;
        private boolean attached;
        
        public ContainerImageView(Context context) {
            super(context);
            setTag(viewTag);
        }
        public ContainerImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTag(viewTag);
        }
        public ContainerImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setTag(viewTag);
        }
        
        /**
         * Starts an animation attached before the view reached a window, as happens when
         * `showOutOfTokens` runs inside `inflateCounter` before `counterView` is added to the
         * container.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
            if (animation != null) {
                animation.start();
            }
        }
        
        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            attached = false;
            if (animation != null) {
                animation.stop();
            }
        }
        
        /**
         * The background must already be an `AnimationDrawable`, so callers set the background
         * resource first; the animation starts here only if the view is attached, otherwise
         * `onAttachedToWindow` starts it.
         */
        void attachAnimation() {
            Drawable background = this.getBackground();
            if (background instanceof AnimationDrawable) {
                animation = (AnimationDrawable) background;
                if (attached) {
                    animation.start();
                }
            }
            else {
                throw new IllegalStateException("No animation to start");
            }
        }
        
        /**
         * Throws when no animation is attached, so a call must follow `showOutOfTokens`;
         * `setValues` calls it only when both previous counts were zero, where the out-of-tokens
         * animation is in place.
         */
        void detachAnimation() {
            if (animation != null) {
                animation.stop();
                animation = null;
            }
            else {
                throw new IllegalStateException("Animation was never started");
            }
        }
        
        static ContainerImageView findContainerImage(View root) {
            return (ContainerImageView) root.findViewWithTag(viewTag);
        }
    }
    
    /**
     * Both counts start at -1 to mean not yet set; `setValues` clamps negatives to zero, so -1 is
     * never stored again.
     */
    private boolean unlocked;
    private int tokenCount = -1;
    private int giftedTokenCount = -1;
    private boolean visible;
    private View counterView;
    /**
     * Null means the default corner: aligned to the parent's right and top.
     */
    private Integer leftMargin, topMargin;
    private Activity activity;
    private ResourceIdentifierResolver resolver;
    /**
     * Created and added to the activity's content on the first inflation, then reused; `remove`
     * empties it but leaves it in the activity.
     */
    private RelativeLayout container;
    
    public TokenCounter(Activity activity) {
        this.activity = activity;
        resolver = ResourceIdentifierResolverFactory.getResolver(activity);
    }
    
    /**
     * Repeated calls while visible do nothing.
     */
    public void show() {
        if (!visible) {
            if (!unlocked && (tokenCount == -1 || giftedTokenCount == -1)) {
                throw new IllegalStateException("Cannot show counter before initializing counts");
            }
            visible = true;
            inflateCounter();
        }
    }
    
    public void remove() {
        if (visible) {
            visible = false;
            container.removeAllViews();
            counterView = null;
        } else {
            throw new IllegalStateException("Cannot call remove without a preceeding call to show");
        }
    }
    
    /**
     * While hidden, the margins are only stored and are applied at the next inflation.
     */
    public void setMargins(Integer left, Integer top) { // null values indicate use default position
        if (left != leftMargin || top != topMargin) {
            leftMargin = left;
            topMargin = top;
            if (counterView != null) {
                counterView.setLayoutParams(createLayoutParams(leftMargin, topMargin));
            }
        }
    }
    
    /**
     * Counts passed with `unlocked` true are ignored, and a later call with `unlocked` false
     * leaves the unlocked state again.
     */
    public void setValues(int tokenCount, int giftedTokenCount, boolean unlocked) {
        // NOTE: This method also determines what animation to show, if any, and
        //		 uses the gifted token count to determine which counter to display
        if (unlocked) {
            // Re-inflating while unlocked empties the container, which removes the badge.
            if (!this.unlocked) {
                this.unlocked = true;
                // Leave counter view visibility as-is
                if (visible) {
                    inflateCounter();
                }
            }
            return;
        }
        // Clamping keeps zero as the lowest value, which the out-of-tokens checks below rely on.
        if (tokenCount < 0) {
            tokenCount = 0;
        }
        if (giftedTokenCount < 0) {
            giftedTokenCount = 0;
        }
        
        if (this.unlocked != unlocked ||
            this.tokenCount != tokenCount ||
            this.giftedTokenCount != giftedTokenCount)
        {
            if (visible) {
                // Old values are captured before being overwritten, because the inflation and
                // animation choices below compare old against new.
                boolean prevUnlocked = this.unlocked, prevGiftedTokensVisible = this.giftedTokenCount != 0;
                int prevTokenCount = this.tokenCount, prevGiftedTokenCount = this.giftedTokenCount;
                this.unlocked = false; // Can't be unlocked at this point since we already checked above
                this.tokenCount = tokenCount;
                this.giftedTokenCount = giftedTokenCount;
                // Re-inflates when leaving the unlocked state or when the gifted count crosses
                // between zero and nonzero, since the two cases use different layouts; e.g. gifted
                // 0 to 3 makes both sides false, so it re-inflates.
                if (prevUnlocked || 
                    ((giftedTokenCount == 0) == (prevGiftedTokensVisible))
                ) {
                    inflateCounter();
                } else if (!prevUnlocked && prevTokenCount == 0 && prevGiftedTokenCount == 0) { // When counter is displaying zero tokens, it may need to transition from showing the out of tokens animation to displaying the tokens container
                    // Example: counts (0,0) to (5,0) keep the same layout, so the out-of-tokens
                    // animation is detached here, and the tokens-added branch below then runs
                    // because 5 > 0 and gifted is 0.
                    showTokensContainer();
                }
                updateCountTexts();
                // Texts are updated first so that `showOutOfTokens` can recolour the refreshed
                // token text.
                if (tokenCount == 0 && giftedTokenCount == 0) {
                    showOutOfTokens();
                } else {
                    if (!prevUnlocked) {
                        // Each counter that dropped but stays nonzero gets its own decrement
                        // animation, so both may play in one call.
                        if (giftedTokenCount != 0 && giftedTokenCount < prevGiftedTokenCount) {
                            playDecrementAnimation(resolver.resolveId("pcGiftedTokenCountText", R.id.pcGiftedTokenCountText));
                        }
                        if (tokenCount != 0) {
                            if (tokenCount < prevTokenCount) {
                                playDecrementAnimation(resolver.resolveId("pcTokenCountText", R.id.pcTokenCountText));
                            }
                            else if (tokenCount > prevTokenCount && giftedTokenCount == 0) {
                                // The tokens-added animation applies only to the plain layout; a
                                // transparent foreground lets the animated background show
                                // through.
                                getContainerView().setImageResource(resolver.resolveDrawable("pc_transparent_container", R.drawable.pc_transparent_container));
                                getContainerView().setBackgroundResource(resolver.resolveDrawable("pc_tokens_added_animation", R.drawable.pc_tokens_added_animation));
                                AnimationDrawable animation = (AnimationDrawable) getContainerView().getBackground();
                                animation.setVisible(true, true); // Resets the animation
                                animation.start(); // Newer platforms restart only an animation already started
                            }
                        }
                    }
                }
            } else { // Defer view updates until counter is shown
                // Only stored; `show` later inflates straight from these values, so no animation
                // plays for changes made while hidden.
                this.unlocked = unlocked;
                this.tokenCount = tokenCount;
                this.giftedTokenCount = giftedTokenCount;
            }
        }
    }
    
    /**
     * Transparent foreground so the animated background is visible, with red count text;
     * `showTokensContainer` reverses both.
     */
    private void showOutOfTokens() {
        ContainerImageView container = getContainerView();
        container.setImageResource(resolver.resolveDrawable("pc_transparent_container", R.drawable.pc_transparent_container));
        container.setBackgroundResource(resolver.resolveDrawable("pc_out_of_tokens_animation", R.drawable.pc_out_of_tokens_animation));
        findTokenCountText().setTextColor(Color.RED);
        container.attachAnimation();
    }
    
    private void showTokensContainer() {
        ContainerImageView container = getContainerView();
        container.detachAnimation();
        container.setImageResource(resolver.resolveDrawable("pc_tokens_container", R.drawable.pc_tokens_container));
        findTokenCountText().setTextColor(Color.WHITE);
    }
    
    private ContainerImageView getContainerView() {
        return ContainerImageView.findContainerImage(counterView);
    }
    
    private TextView findTokenCountText() {
        return (TextView) counterView.findViewById(resolver.resolveId("pcTokenCountText", R.id.pcTokenCountText));
    }
    
    /**
     * Every call discards the previous badge view, so any running animation state is rebuilt from
     * the current counts.
     */
    private void inflateCounter() {
        if (container == null) {
            container = new RelativeLayout(activity);
            activity.addContentView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        else {
            container.removeAllViews();
        }
        if (unlocked) { // No counter is shown once unlocked
            counterView = null;
        } else {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The gifted layout is used whenever gifted tokens exist, even with zero regular
            // tokens; the out-of-tokens display happens only in the plain layout.
            if (giftedTokenCount > 0) {
                counterView = inflater.inflate(resolver.resolveLayout("pc_gifted_token_counter", R.layout.pc_gifted_token_counter), null);
            } else {
                counterView = inflater.inflate(resolver.resolveLayout("pc_token_counter", R.layout.pc_token_counter), null);
                if (tokenCount > 0) {
                    getContainerView().setImageResource(resolver.resolveDrawable("pc_tokens_container", R.drawable.pc_tokens_container));
                }
                else {
                    showOutOfTokens();
                }
            }
            counterView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PCSingleton.getInstance().onTokenCounterClick();
                }
            });
            updateCountTexts();
            container.addView(counterView, createLayoutParams(leftMargin, topMargin));
        }
    }
    
    /**
     * Each null margin becomes a parent-alignment rule instead; e.g. `(null, 40)` gives right
     * alignment with a top margin of 40.
     */
    private static RelativeLayout.LayoutParams createLayoutParams(Integer left, Integer top) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (left == null) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        else {
            layoutParams.leftMargin = left.intValue();
        }
        if (top == null) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        else {
            layoutParams.topMargin = top.intValue();
        }
        return layoutParams;
    }
    
    private void updateCountTexts() {
        // The pattern pads to at least two digits and groups by three using the default locale's
        // symbols: 5 gives "05" and 1234567 gives "1,234,567".
        NumberFormat format = new DecimalFormat("###,###,#00");
        findTokenCountText().setText(format.format(tokenCount));
        // The gifted text view exists only in the gifted layout, hence the guard; that count is
        // shown without padding or grouping.
        if (giftedTokenCount > 0) {
            ((TextView) counterView.findViewById(resolver.resolveId("pcGiftedTokenCountText", R.id.pcGiftedTokenCountText))).setText(Integer.toString(giftedTokenCount));
        }
    }
    
    /**
     * The animation is loaded again on every call, so a new decrement restarts it on the given
     * count text.
     */
    private void playDecrementAnimation(int id) {
        counterView.findViewById(id).startAnimation(
            AnimationUtils.loadAnimation(
                counterView.getContext(), 
                resolver.resolveAnim("pc_decrement_tokens", R.anim.pc_decrement_tokens)));
    }
}
