/*
 * A FrameLayout that passes every touch event routed through its intercept step to three
 * detectors, without consuming any of them. The first detector turns a confirmed single tap into a
 * call of the fullscreen-toggle Runnable. The second forwards single-tap-confirmed and double-tap
 * callbacks to a listener set from outside, and the scale detector forwards pinch callbacks in the
 * same way. Listeners can be set or replaced at any time after construction, and while one is null
 * its forwarded callbacks return false.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import androidx.core.view.ScaleGestureDetectorCompat;

public class PdfFrameLayout extends FrameLayout {
	
	private GestureDetector tapDetector;
	
	/**
	 * A separate detector with the same input lets a confirmed single tap reach both the
	 * fullscreen toggle and the outside double-tap listener.
	 */
	private GestureDetector doubleTapDetector;
	
	private ScaleGestureDetector scaleDetector;
	
	private GestureDetector.OnDoubleTapListener doubleTapListener;
	
	private ScaleGestureDetector.OnScaleGestureListener scaleListener;
	
	private Runnable fullscreenToggleListener;

    public PdfFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupDetectors(context);
    }
    
	private void notifyFullscreenToggle() {
		// Does nothing while no listener has been set.
		if (fullscreenToggleListener != null)
			fullscreenToggleListener.run();
	}

	/**
     * Create gesture detectors and set double tap listener
     * All events are passed to user-defined callbacks (if set)
     */
    private void setupDetectors(Context context) {
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
		tapDetector.setOnDoubleTapListener(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				notifyFullscreenToggle();
				return true;
			}
		});
		tapDetector.setIsLongpressEnabled(false);
		
    	doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    	doubleTapDetector.setOnDoubleTapListener(
    			new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return (doubleTapListener != null) ?
						doubleTapListener.onSingleTapConfirmed(e) :
						false;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return (doubleTapListener != null) ?
						doubleTapListener.onDoubleTapEvent(e) :
						false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return (doubleTapListener != null) ?
						doubleTapListener.onDoubleTap(e) :
						false;
			}
		});
    	doubleTapDetector.setIsLongpressEnabled(false);
    	
    	scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return (scaleListener != null) ?
						scaleListener.onScale(detector) :
						false;
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return (scaleListener != null) ?
						scaleListener.onScaleBegin(detector) : 
						false;
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (scaleListener != null)
					scaleListener.onScaleEnd(detector);
			}
		});
    	// Quick scale (double tap then drag) is disabled, so double taps are handled only by the
    	// double-tap detector and are not read as a zoom gesture.
    	ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, false);
    }
    
    /**
     * Intercept touch event passed from child <br>
     * Let the detectors do their jobs
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	// All three detectors see every event in the same order, and their return values are
    	// ignored.
    	tapDetector.onTouchEvent(event);
    	doubleTapDetector.onTouchEvent(event);
    	scaleDetector.onTouchEvent(event);

        // The parent's result is returned unchanged, so interception behaves as in a plain
        // FrameLayout and the detectors only observe the events.
        return super.onInterceptTouchEvent(event);
    }

    /**
     * This listener also receives onSingleTapConfirmed, so one confirmed tap reaches both this
     * listener and the fullscreen toggle.
     */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
    	doubleTapListener = listener;
    }

    public void setOnFullscreenToggleListener(Runnable listener) {
    	fullscreenToggleListener = listener;
    }
    
    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
    	// Receives onScaleBegin, onScale and onScaleEnd from the scale detector; the detector's
    	// return values come from this listener.
    	scaleListener = listener;
    }
}
