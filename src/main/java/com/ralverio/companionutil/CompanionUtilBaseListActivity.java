package com.ralverio.companionutil;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Base ListActivity class of CompanionUtil.
 *
 * This class inherits directly from the ListActivity class
 * and provide the following functions.
 * <ul><li>call CompanionUtilCustomImageViewManager#initialize() in onCreate().</li>
 *     <li>can set the status bar color (companionutil_status_bar_background).</li>
 *     <li>can call some of the functions listed below.
 *     <ul><li>R_anim()</li>
 *         <li>R_attr()</li>
 *         <li>R_drawable()</li>
 *         <li>R_id()</li>
 *         <li>R_layout()</li>
 *         <li>R_string()</li></ul></li></ul>
 */
public abstract class CompanionUtilBaseListActivity extends ListActivity {
    /**
     * Performs superclass initialization and do the following:
     * <ul><li>call CompanionUtilCustomImageViewManager#initialize()</li></ul>
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        // ListActivity cannot extend CompanionUtilBaseActivity, so this onCreate repeats the same
        // initialization: super first, then the image manager with the application context.
        super.onCreate(savedInstanceState);
        CompanionUtilCustomImageViewManager.INSTANCE.initialize(getApplicationContext());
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
        // The lookup goes through this list activity's context, like the R_ helpers in
        // CompanionUtilBaseActivity.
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
        // Shares the static implementation in CompanionUtilBaseActivity. Unlike that class, this
        // one offers no transparent variant.
        CompanionUtilBaseActivity.setStatusBarColor(this,getWindow());
    }
}
