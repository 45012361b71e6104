/*
 * Exercises the library's parts one at a time, with no console involved. The parts covered are
 * dialogs and their listeners, the font ratio for phone and tablet widths, size attributes in each
 * unit, header text that shrinks to fit, the animated progress view, the image cache in app
 * storage, permission checks, the token transform, error codes, version parsing and typed
 * authorization parameters. Most tests use a bare Activity or the application as context. The
 * ratio tests set the screen width with Robolectric qualifiers. The header and progress tests call
 * CompanionUtilAdjustRatio.initialize first, and the header's expected sizes are scaled by that
 * ratio.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The companion library's parts offered on their own. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilLibraryPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static int id(Context context, String name) {
        return CompanionUtilResource.getResourceId(context, "id", name);
    }

    /** Attributes as a layout gives them: android ones by name, the library's without a namespace. */
    private static AttributeSet attributes(final Map<String, String> values) {
        // A dynamic proxy implements AttributeSet over the map. getAttributeValue with a null
        // namespace looks up the bare name, and any other namespace looks up "android:" plus the
        // name, so util lookups of "a" find "12px".
        return (AttributeSet) Proxy.newProxyInstance(AttributeSet.class.getClassLoader(), new Class<?>[] { AttributeSet.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getAttributeValue") && args.length == 2 && args[1] instanceof String) {
                        return values.get((args[0] == null ? "" : "android:") + args[1]);
                    }
                    Class<?> type = method.getReturnType();
                    // Every other method returns its type's default, because a null returned for a
                    // primitive return type would throw NullPointerException when it is unboxed.
                    return type == int.class ? 0 : type == boolean.class ? false : type == float.class ? 0f : null;
                });
    }

    @Test
    public void dialogsShowTheirTextsAndCallTheirListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicInteger clicked = new AtomicInteger();
        CompanionUtilAlertDialog alert = new CompanionUtilAlertDialog(activity);
        alert.setMessage("Hello").setPositiveButton("OK", v -> clicked.addAndGet(1));
        alert.show();
        assertEquals("Hello", ((TextView) alert.findViewById(id(activity, "com_ralverio_companionutil_id_alert_text"))).getText().toString());
        // The positive button both dismisses the dialog and calls its listener once.
        alert.findViewById(id(activity, "com_ralverio_companionutil_id_alert_positive_button")).performClick();
        assertFalse(alert.isShowing());
        assertEquals(1, clicked.get());

        CompanionUtilAlertGameConfirmDialog two = new CompanionUtilAlertGameConfirmDialog(activity);
        // Each listener adds a different power of ten, so the running total shows which ones
        // fired: the two-game negative button brings it to 11, and the one-game positive button to
        // 111.
        two.setMessage("Start?").setGameName("Game A", "Game B").setNegativeButton(v -> clicked.addAndGet(10));
        two.show();
        assertEquals("Game B", ((TextView) two.findViewById(id(activity, "com_ralverio_companionutil_id_alert_confirm_game_name2_text"))).getText().toString());
        two.findViewById(id(activity, "com_ralverio_companionutil_id_alert_confirm_negative_button")).performClick();
        assertEquals(11, clicked.get());

        CompanionUtilAlertGameConfirmDialog one = new CompanionUtilAlertGameConfirmDialog(activity);
        one.setGameName("Game A").setPositiveButton(v -> clicked.addAndGet(100));
        one.show();
        // With one game name the second name view is not in the dialog at all, so findViewById
        // returns null.
        assertNull(one.findViewById(id(activity, "com_ralverio_companionutil_id_alert_confirm_game_name2_text")));
        one.findViewById(id(activity, "com_ralverio_companionutil_id_alert_confirm_positive_button")).performClick();
        assertEquals(111, clicked.get());
    }

    @Test
    @Config(qualifiers = "sw360dp")
    public void ratioFollowsThePhoneFormula() {
        // At sw360dp the expected font is 10 + 40·6/280 = 10 + 240/280 ≈ 10.857, and the 0.001
        // tolerance covers float rounding only.
        assertEquals(10f + 40f * 6f / 280f, CompanionUtilAdjustRatio.getFont(app), 0.001f);
    }

    @Test
    @Config(qualifiers = "sw800dp")
    public void ratioFollowsTheTabletFormula() {
        assertTrue(CompanionUtilAdjustRatio.isTablet(app));
        // At sw800dp the device counts as a tablet and the expected font is 8.5 + 1200/424 ≈
        // 11.33.
        assertEquals(8.5f + 200f * 6f / 424f, CompanionUtilAdjustRatio.getFont(app), 0.001f);
    }

    @Test
    public void sizesAreReadInEachUnit() {
        CompanionUtilAdjustUtil util = new CompanionUtilAdjustUtil(new View(app));
        Map<String, String> values = new HashMap<String, String>();
        values.put("a", "12px");
        values.put("b", "10dp");
        values.put("c", "72pt");
        values.put("d", "10sp");
        AttributeSet attrs = attributes(values);
        float density = app.getResources().getDisplayMetrics().density;
        // px is taken as is, dp is multiplied by density, and 72pt is one inch, which the test
        // expects as 160·density.
        assertEquals(12f, util.getUserAttrPx("a", attrs), 0.001f);
        assertEquals(10f * density, util.getUserAttrPx("b", attrs), 0.001f);
        assertEquals(160f * density, util.getUserAttrPx("c", attrs), 0.001f);
        // sp is multiplied by scaledDensity, and a name with no value gives 0.
        assertEquals(10f * app.getResources().getDisplayMetrics().scaledDensity, util.getUserAttrPx("d", attrs), 0.001f);
        assertEquals(0f, util.getUserAttrPx("missing", attrs), 0f);
    }

    private CompanionUtilAdjustHeaderTextView header(String text) {
        View layout = android.view.LayoutInflater.from(app).inflate(
                CompanionUtilResource.getResourceId(app, "layout", "companionutil_layout_activity_pincode_input"), null);
        CompanionUtilAdjustHeaderTextView view = (CompanionUtilAdjustHeaderTextView)
                layout.findViewById(id(app, "com_ralverio_companionutil_id_pincode_input_title_text"));
        view.setText(text);
        // A 200 by 60 px layout gives the header a fixed width to fit its text into.
        view.layout(0, 0, 200, 60);
        return view;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerTextTakesTheNextListedSizeWhenTooWide() {
        CompanionUtilAdjustRatio.initialize(app);
        float sp = app.getResources().getDisplayMetrics().scaledDensity * CompanionUtilAdjustRatio.getInstance().getRatio();
        // The long name does not fit at 24 sp, so it drops to 16 sp; "TV" keeps 24 sp. The sizes
        // are in px as sp × scaledDensity × ratio, within half a pixel.
        assertEquals(16f * sp, header("A console name far too long for the header").getTextSize(), 0.5f);
        assertEquals(24f * sp, header("TV").getTextSize(), 0.5f);
    }

    @Test
    public void progressViewRedrawsItsShapesAndNeverShowsThreeCrosses() throws Exception {
        // A frame every 16 ms of the main looper's clock moves the animations on: 4.8 s in all.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CompanionUtilAdjustRatio.initialize(activity);
        CompanionUtilAdjustProgressHorizontalView view = new CompanionUtilAdjustProgressHorizontalView(activity);
        activity.setContentView(view);
        int cross = CompanionUtilResource.getResourceId(app, "drawable", "companionutil_drawable_progress_cross");
        // ImageView keeps the id given to setImageResource in its private mResource field, and
        // reading it by reflection shows which drawable each of the four images holds.
        java.lang.reflect.Field shownImage = ImageView.class.getDeclaredField("mResource");
        shownImage.setAccessible(true);
        java.util.Set<String> shownSets = new java.util.HashSet<String>();

        view.onStart();
        for (int frame = 0; frame < 300; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            StringBuilder shown = new StringBuilder();
            int crosses = 0;
            for (int i = 1; i <= 4; i++) {
                int image = shownImage.getInt(view.findViewById(id(app, "com_ralverio_companionutil_id_progress_animation_imageview" + i)));
                crosses += image == cross ? 1 : 0;
                shown.append(image).append(' ');
            }
            // No frame may show the cross in three or more of the four images; on failure the
            // message lists the four ids.
            assertTrue(shown.toString(), crosses < 3);
            shownSets.add(shown.toString());
        }
        // More than three distinct sets over the run shows that the images really change.
        assertTrue("sets shown: " + shownSets, shownSets.size() > 3);
        view.onDestroy();
        // After onDestroy the view is left INVISIBLE.
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void imageCacheRemakesAnOlderStoredImage() throws Exception {
        CompanionUtilCustomImageViewManager manager = CompanionUtilCustomImageViewManager.INSTANCE;
        manager.initialize(app);
        int resId = CompanionUtilResource.getResourceId(app, "drawable", "companionutil_drawable_podracer_loading_blue");
        assertNotNull(manager.getDrawable(resId));
        String name = "Port" + resId;
        // The first fetch stores the image as "Port" plus the resource id with .png, and a .ver
        // file sits beside it.
        assertTrue(app.getFileStreamPath(name + ".png").exists());
        // Overwriting .ver with "0.1" makes the next getDrawable remake the image, and that fetch
        // writes "0.45" back.
        try (FileOutputStream out = app.openFileOutput(name + ".ver", Context.MODE_PRIVATE)) {
            out.write("0.1".getBytes("UTF-8"));
        }
        assertNotNull(manager.getDrawable(resId));
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(app.openFileInput(name + ".ver"), "UTF-8"))) {
            assertEquals("0.45", in.readLine());
        }
    }

    @Test
    public void permissionsAreCheckedAsGrantedOrDenied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty permission set is reported as granted, since there is nothing to check.
        assertTrue(CompanionUtilRuntimePermissionUtils.checkSelfPermissions(activity, Collections.<String>emptySet()));
        assertFalse(CompanionUtilRuntimePermissionUtils.checkSelfPermissions(activity, Collections.singleton(Manifest.permission.GET_ACCOUNTS)));
        // Granting on the application's shadow also makes the check through the activity pass.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        assertTrue(CompanionUtilRuntimePermissionUtils.checkSelfPermissions(activity, Collections.singleton(Manifest.permission.GET_ACCOUNTS)));
        // verifyPermissions is true only when every result is 0 (PERMISSION_GRANTED); a single -1
        // (PERMISSION_DENIED) makes it false.
        assertTrue(CompanionUtilRuntimePermissionUtils.verifyPermissions(new int[] { 0, 0 }));
        assertFalse(CompanionUtilRuntimePermissionUtils.verifyPermissions(new int[] { 0, -1 }));
    }

    @Test
    public void tokenTransformIsUndoneByInvert() {
        String token = "eyJzdWIiOiJ1c2VyLTEifQ-_x";
        // convert must change the token, and invert must give back the exact original, including
        // its "-" and "_" characters.
        String converted = CompanionUtilTokenUtil.convert(token);
        assertNotEquals(token, converted);
        assertEquals(token, CompanionUtilTokenUtil.invert(converted));
    }

    @Test
    public void codesAndValues() {
        // A bare code gains the 0x80f80 prefix, so 0x16 becomes 0x80f80016, while a code already
        // in that form passes through unchanged.
        assertEquals(0x80f80016, CompanionUtilResult.convertErrorCode(0x16));
        assertEquals(0x80f80c01, CompanionUtilResult.convertErrorCode(0x80f80c01));
        // Statuses 410 and 503 map to different errors, and two 401s with different further
        // arguments also map to different errors.
        assertNotEquals(new CompanionUtilWebApiException("gone", 410).getError(),
                new CompanionUtilWebApiException("maintenance", 503).getError());
        assertNotEquals(new CompanionUtilWebApiException("denied", 401, 2, "a", null).getError(),
                new CompanionUtilWebApiException("denied", 401, 3, "b", null).getError());
        // "1.2" puts major 1 in the high 16 bits and minor 2 in the low bits, giving 65538; text
        // that does not parse gives INVALID_VERSION.
        assertEquals((1 << 16) + 2, new CompanionUtilDebugSetting().calculateVersion("1.2"));
        assertEquals(CompanionUtilDebugSetting.INVALID_VERSION, new CompanionUtilDebugSetting().calculateVersion("x"));

        CompanionUtilAuthorizationCustomParams params = new CompanionUtilAuthorizationCustomParams();
        // EXTRA_QUERIES takes a Bundle, and a String throws IllegalArgumentException; reaching the
        // AssertionError means the type check did not happen.
        params.setParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.EXTRA_QUERIES, new android.os.Bundle());
        assertNotNull(params.getBundleParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.EXTRA_QUERIES));
        try {
            params.setParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.EXTRA_QUERIES, "text");
            throw new AssertionError("a string was taken for a bundle parameter");
        } catch (IllegalArgumentException expected) {
            // typed
        }
    }
}
