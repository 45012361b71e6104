package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Base Dialog class of CompanionUtil.
 *
 * This class inherits directly from the Dialog class
 * and provide the following functions.
 * <ul><li>call requestWindowFeature(Window.FEATURE_NO_TITLE); in constructor.</li>
 *     <li>can call some of the functions listed below.
 *     <ul><li>R_anim()</li>
 *         <li>R_attr()</li>
 *         <li>R_drawable()</li>
 *         <li>R_id()</li>
 *         <li>R_layout()</li>
 *         <li>R_string()</li></ul></li></ul>
 */
public abstract class CompanionUtilBaseDialog extends Dialog {

    /**
     * Performs superclass initialization and do the following:
     * <ul><li>call requestWindowFeature(Window.FEATURE_NO_TITLE); </li></ul>
     */
    public CompanionUtilBaseDialog(Context context){
        super(context);
        // requestWindowFeature must run before any content is added, so it is called in the
        // constructor, ahead of any subclass setContentView call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    /**
     * Performs superclass initialization and do the following:
     * <ul><li>call requestWindowFeature(Window.FEATURE_NO_TITLE); </li></ul>
     */
    public CompanionUtilBaseDialog(Context context, int theme){
        // The themed constructor applies the same no-title rule, so both ways of building the
        // dialog behave alike.
        super(context,theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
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
        // Resolved against the dialog's own context, because a Dialog is not a Context itself.
        return CompanionUtilResource.getResourceId(getContext(), "anim", resourceName);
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
        return CompanionUtilResource.getResourceId(getContext(), "attr", resourceName);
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
        return CompanionUtilResource.getResourceId(getContext(), "drawable", resourceName);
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
        return CompanionUtilResource.getResourceId(getContext(), "id", resourceName);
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
        return CompanionUtilResource.getResourceId(getContext(), "layout", resourceName);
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
        return CompanionUtilResource.getResourceId(getContext(), "string", resourceName);
    }
    /**
     * Set the status bar color after the API version 21. ( Android 5 or later.) - Optional Implementation.
     *
     * For details of the color which is configured,
     * refer to {companionutil_status_bar_background}.
     */
    protected void setStatusBarColor(){
        // getWindow() here is the dialog's window, so the color applies to that window's status
        // bar and not to the host activity's. This class has no transparent variant.
        CompanionUtilBaseActivity.setStatusBarColor(getContext(), getWindow());
    }
}
