/*
 * A card that shows a header view with an arrow button beside it and, below it, a body view that
 * the card reveals or hides by animating its own height. The two child layouts come from XML
 * attributes and are inflated once the card's own inflation finishes, and each layout pass
 * reattaches them together with the button. onMeasure computes and stores the full height and the
 * header-only height. A click on the card or the button calls expand or collapse, which animate
 * the layout height toward the stored value while rotating the arrow. The click handler, the
 * measure pass and the animation share the isExpanded, isExpanding and isCollapsing flags, and an
 * optional listener hears each finished change.
 */
package de.zaltevel.fuplanner.tools.ui.cardview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.tools.UtilsUi;
import de.zaltevel.fuplanner.tools.logging.Logger;

public class ExpandableCardView extends CardView {
    /**
     * Animation types passed to animateViews; only EXPANDING is tested there, so any other value
     * is handled as a collapse.
     */
    private static final int COLLAPSING = 0;
    private static final int EXPANDING  = 1;

    private static final int DEFAULT_ANIM_DURATION = 350;

    private long    animDuration  = DEFAULT_ANIM_DURATION;

    private boolean isExpanded    = false;
    private boolean isExpanding   = false;
    private boolean isCollapsing  = false;
    /**
     * Read from the startExpanded attribute, copied into isExpanded by initView and used again by
     * reset; stays false with the one-argument constructor.
     */
    private boolean startExpanded = false;

    private View outerView;
    private View innerView;

    private int innerViewRes;
    private int outerViewRes;
    /**
     * Full and header-only card heights, stored by onMeasure only when the height spec is not
     * EXACTLY, and used as the targets of expand and collapse.
     */
    private int collapsedHeight = 0;
    private int expandedHeight  = 0;

    private ImageButton imageButton;
    private OnExpandedListener listener;

    private final Logger log = new Logger(this);

    /**
     * Shared WRAP_CONTENT params given to both children before each measure; the children are
     * inflated without a parent, so no params from their XML root apply.
     */
    FrameLayout.LayoutParams layoutParamsPreset = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Told once per animation, on its last frame, whether the card ended expanded (true) or
     * collapsed (false).
     */
    interface OnExpandedListener {
        void onExpandChanged(View v, boolean isExpanded);
    }

    public ExpandableCardView(Context context) {
        super(context);
        initView(context);
    }

    public ExpandableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initAttributes must run before initView, because initView copies startExpanded into
        // isExpanded.
        initAttributes(context, attrs);
        initView(context);
    }

    public ExpandableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        imageButton = new ImageButton(context);
        imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down));
        imageButton.setPadding(
                (int) UtilsUi.convertDpToPixels(getContext(),10),
                (int) UtilsUi.convertDpToPixels(getContext(),10),
                (int) UtilsUi.convertDpToPixels(getContext(),10),
                (int) UtilsUi.convertDpToPixels(getContext(),10)
        );
        // Uses the theme's selectableItemBackground so the button shows touch feedback; on older
        // versions the ImageButton keeps its default background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            imageButton.setBackgroundResource(outValue.resourceId);
        }
        isExpanded = startExpanded;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableCardView);

        // A missing layout resource gives -1.
        innerViewRes = a.getResourceId(R.styleable.ExpandableCardView_innerViewLayout, -1);
        outerViewRes = a.getResourceId(R.styleable.ExpandableCardView_outerViewLayout, -1);
        animDuration = a.getInteger(R.styleable.ExpandableCardView_expandAnimDuration, DEFAULT_ANIM_DURATION);
        startExpanded = a.getBoolean(R.styleable.ExpandableCardView_startExpanded, false);

        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Inflated from the ids read in initAttributes; these views become children of the card
        // only in onLayout.
        innerView = inflateChild(innerViewRes);
        outerView = inflateChild(outerViewRes);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(UtilsUi.convertDpToPixels(getContext(), 4));
        }
        // Installs the expand/collapse toggle on both the card and the arrow button through the
        // overridden setOnClickListener.
        setOnClickListener(defaultClickListener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(outerView == null || innerView == null) {
            log.w("This should not happen (onLayout)! Inner views are null!", innerView, outerView);
            return;
        }
        // The three children are detached and re-added on each pass. Because the button is added
        // after outerView, it is drawn above it. innerView sits directly under outerView, past the
        // card's bottom edge while the card is measured at collapsedHeight.
        removeAllViews();

        int x = getPaddingLeft();
        int y = getPaddingTop();

        addView(outerView);
        outerView.layout(x,y,x + outerView.getMeasuredWidth(),y + outerView.getMeasuredHeight());

        addView(imageButton);
        imageButton.layout(getMeasuredWidth() - getPaddingRight() - imageButton.getMeasuredWidth(),y,getMeasuredWidth() - getPaddingRight(),y + imageButton.getMeasuredHeight());


        addView(innerView);
        innerView.layout(x,y + outerView.getMeasuredHeight(),x + innerView.getMeasuredWidth(),y + outerView.getMeasuredHeight() + innerView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A zero size under EXACTLY or AT_MOST falls back to a 10 pixel request reconciled with
        // the spec, as does a missing child below.
        if((MeasureSpec.getSize(widthMeasureSpec) == 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)|| (MeasureSpec.getSize(heightMeasureSpec) == 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)){
            log.w("This should not happen (onMeasure)! Invalid dimension size");
            setMeasuredDimension(reconcileSize(10, widthMeasureSpec), reconcileSize(10, heightMeasureSpec));
            return;
        }
        if(outerView == null || innerView == null) {
            log.w("This should not happen (onMeasure)! Inner views are null!", innerView, outerView);
            setMeasuredDimension(reconcileSize(10, widthMeasureSpec), reconcileSize(10, heightMeasureSpec));
            return;
        }

        // Measure imageButton
        imageButton.measure(
                atMostSpec(MeasureSpec.getSize(widthMeasureSpec),widthMeasureSpec),
                atMostSpec(MeasureSpec.getSize(heightMeasureSpec),heightMeasureSpec)
        );

        // Measure outerView in the space left after imageButton
        outerView.setLayoutParams(layoutParamsPreset);
        // Keeps the parent's mode with the width left beside the button: EXACTLY 1000 with a 120
        // pixel button gives EXACTLY 880, and Math.max stops the width going negative.
        outerView.measure(
                atMostExactlySpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec)-imageButton.getMeasuredWidth()),widthMeasureSpec),
                atMostSpec(MeasureSpec.getSize(heightMeasureSpec),heightMeasureSpec)
        );
        int headerWidth = imageButton.getMeasuredWidth() + outerView.getMeasuredWidth();
        int headerHeight = Math.max(imageButton.getMeasuredHeight(), outerView.getMeasuredHeight());

        // Measure inner view
        innerView.setLayoutParams(layoutParamsPreset);  // Otherwise measuring would every time return the width/height from the first measure
        innerView.measure(
                atMostSpec(MeasureSpec.getSize(widthMeasureSpec),widthMeasureSpec),
                atMostSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec)-headerHeight),heightMeasureSpec)
        );
        int innerWidth = innerView.getMeasuredWidth();
        int innerHeight = innerView.getMeasuredHeight();

        // Measure total width and height
        int width = Math.max(headerWidth,innerWidth) + (getPaddingLeft() + getPaddingRight());
        // Example: a header of 100, a body of 300 and padding of 16 top and bottom give a height
        // of 432, so the collapsed height is 132.
        int height = headerHeight + innerHeight + (getPaddingTop() + getPaddingBottom());

        // Set the height values for expanding respectively collapsing
        if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            expandedHeight = height;
            collapsedHeight = height - innerView.getMeasuredHeight();
        }

        // Under an EXACTLY spec the spec size wins, so during an animation the height in the
        // layout params decides the card height; otherwise the stored target for the current state
        // does.
        setMeasuredDimension(
                reconcileSize(width, widthMeasureSpec),
                reconcileSize(isExpanded ? expandedHeight : collapsedHeight, heightMeasureSpec));
    }

    private void expand(){
        int initialHeight = getHeight();
        // Example: a card 132 high with an expandedHeight of 432 animates over 300 pixels. At zero
        // distance nothing starts, and isExpanded and the listener are left untouched.
        int distance = expandedHeight - initialHeight;
        if(distance != 0) {
            animateViews(initialHeight, distance, EXPANDING);
        }
    }

    private void collapse(){
        int initialHeight = getHeight();
        int distance = initialHeight - collapsedHeight;
        if(distance != 0) {
            animateViews(initialHeight, distance, COLLAPSING);
        }
    }

    private boolean isExpanded(){
        return isExpanded;
    }

    private void animateViews(final int initialHeight, final int distance, final int animationType) {
        Animation expandAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the moving flags are cleared and the listener is told the
                // final state before the last height is applied.
                if (interpolatedTime == 1) {
                    isExpanding = false;
                    isCollapsing = false;
                    if(listener != null) {
                        if(animationType == EXPANDING) {
                            listener.onExpandChanged(ExpandableCardView.this, true);
                        } else {
                            listener.onExpandChanged(ExpandableCardView.this, false);
                        }
                    }
                }
                // Linear move from the start height: expanding from 132 by 300 at interpolatedTime
                // 0.5 gives 282. The card must already have layout params, and their height stays
                // a fixed pixel value afterwards.
                getLayoutParams().height = (int) (animationType == EXPANDING
                    ? initialHeight + distance * interpolatedTime
                    : initialHeight - distance * interpolatedTime
                );
                requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        RotateAnimation rotateAnimation;
        if(animationType == EXPANDING) {
            rotateAnimation = new RotateAnimation(
                    0, 180,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        } else {
            rotateAnimation = new RotateAnimation(
                    180, 0,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        }
        // Keeps the arrow turned at its end angle after the rotation finishes.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(animDuration);
        expandAnimation.setDuration(animDuration);
        isExpanding  = animationType == EXPANDING;
        isCollapsing = animationType == COLLAPSING;
        startAnimation(expandAnimation);
        imageButton.startAnimation(rotateAnimation);
        // isExpanded flips when the animation starts, not when it ends, so a click mid-animation
        // starts the opposite animation from the current height.
        isExpanded = animationType == EXPANDING;
    }

    private boolean isExpanding(){
        return isExpanding;
    }

    private boolean isCollapsing(){
        return isCollapsing;
    }

    private boolean isMoving() {
        return isExpanding() || isCollapsing();
    }

    public void setOnExpandedListener(OnExpandedListener listener) {
        this.listener = listener;
    }

    public void removeOnExpandedListener() {
        this.listener = null;
    }

    private View inflateChild(int layoutRes) {
        return inflate(getContext(), layoutRes, null);
    }

    public View getOuterView() {
        return outerView;
    }

    public View getInnerView() {
        return innerView;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The null check covers calls made before initView creates the button. After that the
        // button gets the same listener, so tapping the arrow acts like tapping the card.
        if(imageButton != null) {
            imageButton.setOnClickListener(listener);
        }
        super.setOnClickListener(listener);
    }

    private long getAnimDuration() {
        return animDuration;
    }

    private void setAnimDuration(long animDuration) {
        this.animDuration = animDuration;
    }

    /**
     * Toggles by the current isExpanded state, so each click reverses the direction started last.
     */
    private final View.OnClickListener defaultClickListener = v -> {
        if(isExpanded()) {
            collapse();
        } else {
            expand();
        }
    };

    /**
     * Example: content of 432 against AT_MOST 400 returns 400 with a cropping warning; content
     * equal to the spec size also warns.
     */
    private int reconcileSize(int contentSize, int measureSpec) {
        final int mode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.AT_MOST:
                if(contentSize < specSize) {
                    return contentSize;
                } else {
                    log.w("Your content may be cropped!");
                    return specSize;
                }
            case MeasureSpec.UNSPECIFIED:
                return contentSize;
        }
        return contentSize;
    }

    /**
     * An UNSPECIFIED parent spec is passed through unchanged, so the child is not limited;
     * otherwise the child may take at most contentSize.
     */
    private int atMostSpec(int contentSize, int measureSpec) {
        if(MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
            return measureSpec;
        } else {
            return MeasureSpec.makeMeasureSpec(contentSize, MeasureSpec.AT_MOST);
        }
    }

    /**
     * Like atMostSpec, but it keeps the parent's mode, so an EXACTLY parent forces the child to
     * exactly contentSize.
     */
    private int atMostExactlySpec(int contentSize, int measureSpec) {
        if(MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
            return measureSpec;
        } else {
            return MeasureSpec.makeMeasureSpec(contentSize, MeasureSpec.getMode(measureSpec));
        }
    }

    /**
     * Jumps to the startExpanded state without a visible animation. animateViews copies the
     * duration into its animations when called, so restoring it right after does not affect the
     * jump.
     */
    public void reset() {
        long prevAnimDuration = getAnimDuration();

        setAnimDuration(0);

        if(startExpanded) {
            expand();
        } else {
            collapse();
        }

        setAnimDuration(prevAnimDuration);
    }
}
