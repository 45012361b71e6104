package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base Activity class of CompanionUtil.
 *
 * This class inherits directly from the Activity class
 * and provide the following functions.
 * <ul><li>call CompanionUtilCustomImageViewManager#initialize() in onCreate().</li>
 *     <li>can set the status bar color (companionutil_status_bar_background or transparent).</li>
 *     <li>can call some of the functions listed below.
 *     <ul><li>R_anim()</li>
 *         <li>R_attr()</li>
 *         <li>R_drawable()</li>
 *         <li>R_id()</li>
 *         <li>R_layout()</li>
 *         <li>R_string()</li></ul></li></ul>
 */
public abstract class CompanionUtilBaseActivity extends Activity {
    /**
     * Performs superclass initialization and do the following:
     * <ul><li>call CompanionUtilCustomImageViewManager#initialize()</li></ul>
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        // The singleton keeps the application context rather than this activity, so it does not
        // hold a reference to an activity after that activity is destroyed.
        super.onCreate(savedInstanceState);
        CompanionUtilCustomImageViewManager.INSTANCE.initialize(getApplicationContext());
        CompanionUtilAdjustRatio.initialize(getApplicationContext());
    }
    /**
     * Gets the ID number of a specified animation resource.
     * <pre>
     * e.g.1 R.anim.xxx => R_anim("xxx")
     * e.g.2 R.anim.xxx_yyy => R_anim("xxx_yyy")
     * </pre>
     * @param resourceName The name of the desired resource.
     * @return The associated resource identifier.
     */
    public int R_anim(final String resourceName) {
        // Resolves the id by name at run time against this activity's context instead of using a
        // compile-time R field.
        return CompanionUtilResource.getResourceId(this, "anim", resourceName);
    }
    /**
     * Gets the ID number of a specified attribute resource.
     * <pre>
     * e.g.1 R.attr.xxx => R_attr("xxx")
     * e.g.2 R.attr.xxx_yyy => R_attr("xxx_yyy")
     * </pre>
     * @param resourceName The name of the desired resource.
     * @return The associated resource identifier.
     */
    public int R_attr(final String resourceName) {
        return CompanionUtilResource.getResourceId(this, "attr", resourceName);
    }
    /**
     * Gets the ID number of a specified drawable resource.
     * <pre>
     * e.g.1 R.drawable.xxx => R_drawable("xxx")
     * e.g.2 R.drawable.xxx_yyy => R_drawable("xxx_yyy")
     * </pre>
     * @param resourceName The name of the desired resource.
     * @return The associated resource identifier.
     */
    public int R_drawable(final String resourceName){
        return CompanionUtilResource.getResourceId(this, "drawable", resourceName);
    }
    /**
     * Gets the ID number of a specified id resource.
     * <pre>
     * e.g.1 R.id.xxx => R_id("xxx")
     * e.g.2 R.id.xxx_yyy => R_id("xxx_yyy")
     * </pre>
     * @param resourceName The name of the desired resource.
     * @return The associated resource identifier.
     */
    public int R_id(final String resourceName){
        return CompanionUtilResource.getResourceId(this, "id", resourceName);
    }
    /**
     * Gets the ID number of a specified layout resource.
     * <pre>
     * e.g.1 R.layout.xxx => R_layout("xxx")
     * e.g.2 R.layout.xxx_yyy => R_layout("xxx_yyy")
     * </pre>
     * @param resourceName The name of the desired resource.
     * @return The associated resource identifier.
     */
    public int R_layout(final String resourceName){
        return CompanionUtilResource.getResourceId(this, "layout", resourceName);
    }
    /**
     * Gets the ID number of a specified string resource.
     * <pre>
     * e.g.1 R.string.xxx => R_string("xxx")
     * e.g.2 R.string.xxx_yyy => R_string("xxx_yyy")
     * </pre>
     * @param resourceName The name of the desired resource.
     * @return The associated resource identifier.
     */
    public int R_string(final String resourceName){
        return CompanionUtilResource.getResourceId(this, "string", resourceName);
    }
    /**
     * Set the status bar color after the API version 21. ( Android 5 or later.) - Optional Implementation.
     *
     * For details of the color which is configured,
     * refer to {companionutil_status_bar_background}.
     */
    protected void setStatusBarColor(){

        // Uses the shared static overload, so activities, dialogs and list activities all set the
        // status bar the same way.
        setStatusBarColor(this,getWindow());
    }
    /**
     * Set the status bar color after the API version 21. ( Android 5 or later.)
     *
     * For details of the color which is configured,
     * refer to {companionutil_status_bar_background}.
     *
     * @param context Context
     * @param window  Window
     */
    public static void setStatusBarColor(Context context,Window window){
        // ContextCompat.getColor is used because Context.getColor exists only from API 23, while
        // this runs from API 21.
        int color = ContextCompat.getColor(context, R.color.companionutil_status_bar_background);
        setStatusBarColor(context,window,color);
    }
    /**
     * Set the status bar color after the API version 21. ( Android 5 or later.) - Optional Implementation.
     * set transparent color.
     */
    protected void setStatusBarTransparentColor(){
        // Same flag handling as setStatusBarColor(), but with the framework transparent color
        // instead of companionutil_status_bar_background.
        int color = ContextCompat.getColor(this, android.R.color.transparent);
        setStatusBarColor(this,getWindow(),color);
    }
    /**
     * Set the status bar color after the API version 21. ( Android 5 or later.)
     *
     * @param context Context
     * @param window  Window
     * @param color   status bar color
     */
    private static void setStatusBarColor(Context context, Window window , int color){
        // Window.setStatusBarColor exists only from API 21, so older devices and a null window are
        // left unchanged. The translucent-status flag is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set first, because without them the color has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
    /**
     * Check if StatusBar already has color.
     *
     * @param window  Window
     * @return If Status bar already has color, return true.
     */
    public static boolean hasStatusBarColor (Window window) {
        // Checks only the two flags that setStatusBarColor sets, not the color value. A
        // transparent bar set through setStatusBarTransparentColor() also returns true. Returns
        // false below API 21 or for a null window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS ) == 0 && (attributes.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0) {
                return true;
            }
        }
        return false;
    }
}
