/*
 * Draws a drawer that slides sideways across its view, with a tab piece, an arrow and optional
 * chat and time icons, and keeps the owning Overlay's left margin equal to the drawer position.
 * onLayout works out the closed position and the tab's vertical place, and until it runs, drawing
 * and touches are skipped. Taps on the tab and the back key call slideIt, which jumps to the next
 * target, flips slidingClosed and tells the Overlay. SlideAnimation instead steps slidePos toward
 * slideTarget every 50 ms and posts margin updates through the view's handler. In portrait the
 * whole drawing turns 180 degrees, so the tab's hit box is mirrored.
 */
package com.game.drisk.ui.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.game.drisk.R;
import com.game.drisk.app.GameActivity;
import com.game.drisk.ui.LandscapeView;

//------------------------------------------------------------------------------
public class OverlaySlider extends LandscapeView
{
    //== PRIVATE CONSTANTS =====================================================

    private static final int SLIDE_OPEN_STEP = -80;
    /**
     * Pixels added to slidePos per animation step; opening uses the negative step because the open
     * position, 0, is left of the closed one.
     */
    private static final int SLIDE_CLOSE_STEP = 80;
    /**
     * Milliseconds between steps, so a 740-pixel travel takes ten 80-pixel steps, about half a
     * second.
     */
    private static final int SLIDE_STEP_PAUSE = 50;

    // How far to move the slide tag buttons up and down
    private static final int BUTTON_TOP_BOTTOM_MARGIN = -32;

    /**
     * Open is the left edge; closed stays -1 until onLayout sets it to the view width less the tab
     * width, and landscapeDraw treats -1 as not laid out yet.
     */
    private int slideTargetOpen = 0;
    private int slideTargetClose = -1;

    //== PRIVATE FIELDS ========================================================

    private boolean slidingClosed;
    /**
     * When slidingClosed is true the next slide moves toward the closed position; slidePos is the
     * tab's current x and slideTarget the x the current or last slide aims at.
     */
    private int slidePos;
    private int slideTarget;
    /**
     * Top y that centres the tab bitmap vertically; -1 until onLayout.
     */
    private int topMiddle;
    
    private Overlay overlay;

    /**
     * Touch area of the tab, null until onLayout; because the margin constant is negative it
     * reaches 32 pixels above and below the tab.
     */
    private Rect buttonBounds;

    private boolean chatNewVisible;
    private final Bitmap chatNew;

    private boolean timeWarningVisible;
    private final Bitmap timeWarning;

    /**
     * Shared by both icon draws; each draw resets it with setTranslate.
     */
    private Matrix iconMatrix = new Matrix();

    //== CONSTRUCTORS ==========================================================

    public OverlaySlider(Overlay overlay)
    {
        super(overlay.getContext());
        this.overlay = overlay;

        topMiddle = -1;
        slidingClosed = false;

        chatNewVisible = false;
        chatNew = BitmapFactory.decodeResource(overlay.getResources(), R.drawable.chat_new);

        timeWarningVisible = false;
        timeWarning = BitmapFactory.decodeResource(overlay.getResources(), R.drawable.icon_time);

        // Starts at the -1 sentinel, so before layout slidePos equals slideTargetClose.
        setSlidePos(slideTargetClose);

        // Focus lets the view receive key events, which onKeyDown needs for the back key.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    //== OBJECT METHODS ========================================================

    private Runnable invalidator = new Runnable()
    {
        // Runs on the UI thread through the view's handler and reads slidePos at the moment it
        // runs.
        @Override
        public void run()
        {
            updateOverlayMargins();
        }
    };

    private Runnable getInvalidator()
    {
        return invalidator;
    }

    private boolean isSliding()
    {
        // Closing makes the position grow toward the target and opening makes it shrink; reaching
        // or passing the target counts as not sliding.
        return slidingClosed ? (slidePos < slideTarget) : (slidePos > slideTarget);
    }

    private void updateOverlayMargins()
    {
        overlay.setMarginLeft(slidePos);
    }

    //== PUBLIC METHODS ========================================================

    public void addSlidePos(int amount)
    {
        setSlidePos(slidePos + amount);
    }

    public void close()
    {
        // Does nothing unless the drawer rests exactly at the open position.
        if (isOpen())
            slideIt();
    }

    public void doneSliding()
    {
        // Button bounds are updated before the flip because they follow slideTarget, which the
        // caller has already set.
        updateButtonBounds();
        slidingClosed = !slidingClosed;
        overlay.doneSliding();
    }

    public int getSlidePos()
    {
        return slidePos;
    }

    public int getSlideTargetClose()
    {
        return slideTargetClose;
    }

    public int getSlideTargetOpen()
    {
        return slideTargetOpen;
    }

    public boolean isOpen()
    {
        // Only an exact match counts, so a drawer partway through a slide is not open.
        return (slidePos == slideTargetOpen);
    }

    //--------------------------------------------------------------------------
    /**
     * Draws the drawer once the view has been laid out
     */
    @Override
    public void landscapeDraw(Canvas canvas)
    {
        // Skips drawing until the view has a height and onLayout has replaced the -1 sentinel.
        if (getHeight() == 0 || slideTargetClose == -1)
            return;

        Bitmap overlayMiddle = overlay.getOverlayMiddle();
        Bitmap overlayTile = overlay.getOverlayTile();
        Bitmap overlayFill = overlay.getOverlayFill();

        canvas.save();

        boolean landscape = overlay.isLandscape();
        // In portrait the canvas turns 180 degrees about its centre, so the icon y positions below
        // are swapped to land on the same visual side as in landscape.
        if (!landscape)
            canvas.rotate(180, canvas.getWidth() / 2, canvas.getHeight() / 2);

        Bitmap overlayArrow = overlay.getOverlayArrow(slidePos == 0 || slidingClosed);

        canvas.drawBitmap(overlayMiddle, slidePos, topMiddle, null);
        canvas.drawBitmap(overlayArrow, slidePos + Overlay.ARROW_X, (getHeight() - overlayArrow.getHeight()) / 2, null);

        if (chatNewVisible)
        {
            // Centres the icon on the origin so the 90-degree turn rotates it about its own middle
            // before it is moved into place.
            iconMatrix.setTranslate(chatNew.getWidth() / -2, chatNew.getHeight() / -2);
            int iconY;
            if (!landscape)
            {
                iconMatrix.postRotate(90);
                // Below the arrow in canvas terms, which after the 180-degree turn shows it above
                // the arrow as in landscape.
                iconY = (getHeight() + overlayArrow.getHeight()) / 2 + chatNew.getHeight();
            }
            else
                iconY = (getHeight() - overlayArrow.getHeight()) / 2 - chatNew.getHeight();
            iconMatrix.postTranslate(slidePos + overlayTile.getWidth() - chatNew.getWidth() / 2 - 8, iconY);
            canvas.drawBitmap(chatNew, iconMatrix, null);
        }

        if (timeWarningVisible)
        {
            iconMatrix.setTranslate(timeWarning.getWidth() / -2, timeWarning.getHeight() / -2);
            int iconY;
            if (!landscape)
            {
                iconMatrix.postRotate(90);
                iconY = (getHeight() - overlayArrow.getHeight()) / 2 - timeWarning.getHeight() + 4;
            }
            else
                iconY = (getHeight() + overlayArrow.getHeight()) / 2 + timeWarning.getHeight() - 4;
            iconMatrix.postTranslate(slidePos + overlayTile.getWidth() - timeWarning.getWidth() / 2 - 2, iconY);
            canvas.drawBitmap(timeWarning, iconMatrix, null);
        }

        // The tile is stretched to fill the column above the tab, from the top to topMiddle, and
        // again below the tab to the bottom of the view.
        Rect buf = new Rect(0, 0, overlayTile.getWidth(), overlayTile.getHeight());
        Rect dst = new Rect(slidePos, 0, slidePos + overlayTile.getWidth(), topMiddle);
        canvas.drawBitmap(overlayTile, buf, dst, null);
        dst.set(slidePos, topMiddle + overlayMiddle.getHeight(), slidePos + overlayTile.getWidth(), getHeight());
        canvas.drawBitmap(overlayTile, buf, dst, null);

        buf.set(0, 0, overlayFill.getWidth(), overlayFill.getHeight());
        // The fill stretches from the tab's right edge to the view's right edge, so it covers more
        // as the drawer opens.
        dst.set(slidePos + overlayMiddle.getWidth(), 0, getWidth(), getHeight());
        canvas.drawBitmap(overlayFill, buf, dst, null);

        canvas.restore();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.v("drisk-o", "key down " + keyCode);

        boolean result = false;
        // Back closes an open drawer at rest and is consumed; otherwise false lets the default
        // back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (!isSliding() && isOpen())
            {
                slideIt();
                result = true;
            }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        Bitmap overlayMiddle = overlay.getOverlayMiddle();

        // Example: an 800-wide view with a 60-pixel tab gives a closed x of 740, and a 480-high
        // view with a 200-high tab gives topMiddle 140 and button bounds from (740, 108) to (800,
        // 372).
        slideTargetClose = getWidth() - overlayMiddle.getWidth();
        topMiddle = (getHeight() - overlayMiddle.getHeight()) / 2;

        // Every layout puts the drawer back to closed, and setting slideTarget equal to it makes
        // isSliding report false.
        setSlidePos(slideTargetClose);
        slideTarget = slidePos;

        buttonBounds = new Rect(slideTargetClose, topMiddle + BUTTON_TOP_BOTTOM_MARGIN, getWidth(), topMiddle + overlayMiddle.getHeight() - BUTTON_TOP_BOTTOM_MARGIN);

        updateOverlayMargins();
        updateButtonBounds();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches before layout pass through.
        if (buttonBounds != null) // when we're loaded
            if (buttonBounds.contains((int)event.getX(), (int)event.getY()))
            {
                Log.v("drisk-o", "button hit");
                // Any touch on the tab hides the game menu, not only the release.
                if (overlay.getActivity() != null && overlay.getActivity() instanceof GameActivity)
                    ((GameActivity)overlay.getActivity()).hideMenu();
                // Only the release toggles the drawer, and only while it is at rest, so a tap
                // during an animation is ignored.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    if (slidePos == slideTarget)
                        slideIt();
                // Consuming the down event is what makes Android deliver the later up event here.
                return true; // consume all touches on the button
            }
            else if (isOpen())
                return true; // consume all touches on the rest of the drawer if it's open
        return false;
    }

    public void setChatNewVisible(boolean visible)
    {
        chatNewVisible = visible;
        // postInvalidate may be called from any thread; the redraw happens later on the UI thread.
        postInvalidate();
    }

    public void setSlidePos(int slidePos)
    {
        // Not clamped, so callers may set any position.
        this.slidePos = slidePos;
    }

    public void setSlideTarget(int slideTarget)
    {
        this.slideTarget = slideTarget;
    }

    public void setTimeWarningVisible(boolean visible)
    {
        timeWarningVisible = visible;
        postInvalidate();
    }

    public void slideIt()
    {
        Log.v("drisk-o", "slideIt");
        // Jumps straight to the target without animation: with slidingClosed false it goes to 0,
        // then doneSliding flips the flag so the next call returns to slideTargetClose.
        slideTarget = slidingClosed ? slideTargetClose : slideTargetOpen;
        setSlidePos(slideTarget);
        updateOverlayMargins();
        doneSliding();
        invalidate();
    }

    public void updateButtonBounds()
    {
        if (buttonBounds == null)
            return;
        boolean landscape = overlay.isLandscape();
        int newLeft = slideTarget;
        // In portrait the drawing is mirrored, so the hit box for the open x sits at the closed x
        // and the other way round; any other target is used as it is, and the width is kept.
        if (!landscape)
            if (slideTarget == slideTargetOpen)
                newLeft = slideTargetClose;
            else if (slideTarget == slideTargetClose)
                newLeft = slideTargetOpen;
        buttonBounds.set(newLeft, buttonBounds.top, newLeft + buttonBounds.width(), buttonBounds.bottom);
    }

    //== PRIVATE CLASSES =======================================================

    //--------------------------------------------------------------------------
    private class SlideAnimation implements Runnable
    {
        @Override
        public void run()
        {
            // The last step can pass the target, for example 20 minus 80 gives -60, so after the
            // loop the position snaps to slideTarget.
            while (isSliding())
            {
                try
                {
                    Thread.sleep(SLIDE_STEP_PAUSE);
                }
                catch (InterruptedException e)
                {
                }

                getHandler().post(getInvalidator());
                addSlidePos(slidingClosed ? SLIDE_CLOSE_STEP : SLIDE_OPEN_STEP);

            } // while
            setSlidePos(slideTarget);
            doneSliding();
            getHandler().post(getInvalidator());

        } // run
    }
}
