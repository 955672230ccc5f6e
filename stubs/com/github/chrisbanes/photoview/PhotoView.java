// Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView library, not served): an image
// view the full-screen picture dialog inflates and fills with setImageURI; the library's pinch zoom
// is not called by the app and is left out.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for full-screen pictures (the library's class is an AppCompatImageView too).
 */
public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
