package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.draratro.snei.np.android.sso.client.BrowserActivity;

import java.lang.ref.WeakReference;

/**
 * Sign in page for SSO SDK.
 * This class extends BrowserActivity class and shows a rotating loading image.
 * Please declare this class in your Android Manifest
 *<pre>
 * &ltactivity android:name="com.ralverio.companionutil.CompanionUtilBrowserActivity" /&gt
 *</pre>
 */
public class CompanionUtilBrowserActivity extends BrowserActivity {

    /**
     * 12 degrees every 40 ms gives 30 ticks per full turn, which is 1.2 s per revolution or 300
     * degrees per second.
     */
    private static final int PROGRESS_ROTATE_DEGREE = 12;
    private static final int PROGRESS_TIMER = 40; // milliseconds.
    private static final int MSG_PROGRESS_TIMER = 1;

    /**
     * The handler holds only a weak reference, so delayed messages still queued cannot keep a
     * finished activity alive.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private Bitmap mLoadingBitmap;
    private float mDegree = 0.0f;

    /**
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so the window already exists when its flags are changed.
        CompanionUtilBaseActivity.setStatusBarColor(this, getWindow());
        updateView();
    }

    /**
     *  Stops the progress update timer.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Disable progress update timer.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    /**
     *  Starts the progress update timer.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Enable progress update timer.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        // Any pending tick is removed before a new one is posted, so repeated onStart calls never
        // run two timers at once.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    /**
     *@param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflating lets the layout for the new orientation be picked. The next tick finds the
        // new ImageView by id, and the decoded bitmap and angle carry over.
        updateView();
    }

    /**
     * Called when the activity has detected the user's press of the back key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // finish() is overridden below to suppress the exit animation, so leaving through back
        // also closes without a transition.
        finish();
    }

    /**
     *  Always returns false.
     */
    @Override
    protected boolean isCancelTaskOnSecondResume() {
        return false;
    }

    private void updateView(){
        setContentView(R_layout("companionutil_layout_activity_signin"));
    }

    /**
     * The public (View) signature is the form an XML onClick attribute needs.
     */
    public void onButtonCancelClick(View v){
        finish();
    }

    /**
     *  Rotate animating loading icon.
     */
    private void rotateProgressImage(){
        // If the layout has no loading view, drawing is skipped but the timer is still posted
        // again.
        ImageView imageView = ((ImageView)findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view")));
        if (imageView != null) {
            if (mLoadingBitmap == null) {
                // The loading bitmap is decoded once, on the first tick, and reused for every
                // later frame.
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
            }
            final int bitmapWidth           = mLoadingBitmap.getWidth();
            final int bitmapHeight          = mLoadingBitmap.getHeight();
            final float imageViewWidth      = imageView.getWidth();
            final float imageViewHeight     = imageView.getHeight();
            final float centerWidth         = bitmapWidth / 2.0f;
            final float centerHeight        = bitmapHeight / 2.0f;

            Matrix matrix = new Matrix();
            // Rotation comes first, around the bitmap's own center, then the scale to view size;
            // the reverse order would move the pivot. Example: a 64x64 bitmap in a 128x96 view
            // rotates about (32,32), then scales by 2.0 x 1.5.
            matrix.postRotate(mDegree, centerWidth, centerHeight);
            matrix.postScale((imageViewWidth / bitmapWidth), (imageViewHeight / bitmapHeight));
            mDegree += PROGRESS_ROTATE_DEGREE;

            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
        }

        // Cancel and reset progress update timer.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        // Each tick schedules the next one, so the loop runs until onStop removes the message or
        // the activity starts finishing.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    /**
     * Gets the ID number of a specified drawable resource.
     * @param resourceName The name of the desired resource.
     * @return The associated resource identifier.
     */
    private int R_drawable(final String resourceName){
        return CompanionUtilResource.getResourceId(this, "drawable", resourceName);
    }
    /**
     * Gets the ID number of a specified id resource.
     * @param resourceName The name of the desired resource.
     * @return The associated resource identifier.
     */
    private int R_id(final String resourceName){
        return CompanionUtilResource.getResourceId(this, "id", resourceName);
    }
    /**
     *  Gets the ID number of a specified layout resource.
     * @param resourceName The name of the desired resource.
     * @return The associated resource identifier.
     */
    private int R_layout(final String resourceName){
        return CompanionUtilResource.getResourceId(this, "layout", resourceName);
    }

    /**
     * Finish this Activity without a transition animation.
     */
    @Override
    public void finish() {
        super.finish();
        // Must come right after super.finish() to replace the exit animation with none.
        this.overridePendingTransition(0, 0);
    }

    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilBrowserActivity> mActivity;

        private MyHandler(CompanionUtilBrowserActivity activity) {
            mActivity = new WeakReference<CompanionUtilBrowserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilBrowserActivity activity = mActivity.get();
            // Ticks are dropped once the activity is collected or finishing. Since no new tick is
            // posted then, this also ends the loop.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {

                    case MSG_PROGRESS_TIMER: {
                        activity.rotateProgressImage();
                        break;
                    }

                    default:
                        break;

                } // case MSG_

            } // if activity

        } // handleMessage

    }

}
