package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * 画面のサイズ固有の差分を個別レイアウト調整変数内の値に適用するクラス
 * 
 * 
 * ■利用者が最初に呼び出すべきメソッド
 * 
 * public static synchronized void {@link #initialize(Context)}<br>
 * 
 * ■本クラスのアプリからの利用方法<br>
 * - 例
 * <pre>
 * {@code
 * 
 * // register
 * CompanionUtilAdjustRatio.initialize(this);
 * 
 * // get instance
 * mRatio = CompanionUtilAdjustRatio.getInstance();
 * 
 * // ExampleView
 * private CompanionUtilAdjustUtil mAdjustUtil = new CompanionUtilAdjustUtil(this);
 * mAdjustUtil.setRatio(mRatio.getRatio());
 * 
 * }
 * </pre>
 * 
 */
public class CompanionUtilAdjustRatio {
    private static final String TAG = CompanionUtilAdjustRatio.class.getSimpleName();

    /** 基準フォントサイズ */
    private static final float FONTSIZE_CONSTANT = 10f;

    /**
     * スマートフォン用のフォントサイズ算出基準値(SmallestDPとフォントサイズ)
     */
    private static final float SMART_WIDTH1 = 320f;
    private static final float SMART_WIDTH2 = 600f;
    private static final float SMART_FONT_SIZE1 = 10f;
    private static final float SMART_FONT_SIZE2 = 16f;

    /**
     * タブレット用のフォントサイズ算出基準値(SmallestDPとフォントサイズ)
     */
    private static final float TABLET_WIDTH1 = 600f;
    private static final float TABLET_WIDTH2 = 1024f;
    private static final float TABLET_FONT_SIZE1 = 8.5f;
    private static final float TABLET_FONT_SIZE2 = 14.5f;

    /** SmallestDPの基準値 この値以上の場合はTabletとする */
    private static final int TABLET_SMALLEST_SCREEN_WIDTH_DP = 600; // SmallestDP 600

    /** シングルトンインスタンス */
    private static CompanionUtilAdjustRatio mInstance;

    /** ratio倍率 */
    private static float mRatio = 0f;

    /**
     * density/160dpi(x dp=x px)<br>
     * 詳細：On a medium-density screen, 1 dp is equal to one pixel. On a 240 dpi screen, for instance, 1 dp equals 1.5 physical pixels.
     */
    private final float mDensity;

    /** scaledDensity */
    private final float mScaleDensity;

    // ------------------------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------------------------
    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    private CompanionUtilAdjustRatio(final Context context) {
        // Read once, on the first initialize; later configuration changes do not update these
        // values.
        mDensity = context.getResources().getDisplayMetrics().density;
        mScaleDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Static ratio, 0 until the first instance exists; e.g. a 360dp phone gives about 10.86 /
        // 10 = 1.086.
        mRatio = getFont(context) / FONTSIZE_CONSTANT;
    }

    // ------------------------------------------------------------------------------------------
    // singleton
    // ------------------------------------------------------------------------------------------
    /**
     * Singletonインタンスの生成<br>
     * 利用者が最初に呼び出すべき関数その1<br>
     * 
     * @param context コンテキスト <br>
     */
    public static synchronized void initialize(final Context context) {
        CompanionUtilLogUtil.v(TAG, "### initialize ####");
        // Only the first call builds the instance; later calls with another context are ignored.
        if (mInstance == null) {
            CompanionUtilLogUtil.v(TAG, "### initialize new ####");
            mInstance = new CompanionUtilAdjustRatio(context);
        }
    }

    /**
     * 自分のインタンスを返す<br>
     * 利用者が最初に呼び出すべき関数その2<br>
     * 
     * @return 本クラスのインスタンス(未初期化の場合はnull)
     */
    public static synchronized CompanionUtilAdjustRatio getInstance() {
        CompanionUtilLogUtil.v(TAG, "### getInstance ####");
        // Null until initialize has run; the views check this before resizing.
        return mInstance;
    }

    /**
     * @return 変倍処理実行に当たっての調整率(基準値比)
     */
    public float getRatio() {
        return mRatio;
    }

    /**
     * @return density/160dpi(x dp=x px)
     */
    public float getDensity() {
        return mDensity;
    }

    /**
     * @return sp
     */
    public float getScaleDensity() {
        return mScaleDensity;
    }

    /**
     * タブレットかどうかの判定
     * @param context コンテキスト
     * @return タブレットサイズであればtrue、スマートフォンサイズであればfalse
     */
    public static boolean isTablet(Context context) {
        // Smallest width 600dp or more counts as a tablet; smallest width does not change with
        // rotation.
        boolean result = false;
        Resources r = context.getResources();
        Configuration configuration = r.getConfiguration();
        // ------------------------------------------------------------------------------------------
        // Smallest Dp == Smallest Width(sw:Screen width)
        // ------------------------------------------------------------------------------------------
        if (configuration.smallestScreenWidthDp < TABLET_SMALLEST_SCREEN_WIDTH_DP) {
            // Smart Phone
            result = false;
        } else {
            // Multi Tablets
            result = true;
        }
        return result;
    }

    /**
     * 機種ごとフォントサイズ算出
     * @param context コンテキスト
     * @return フォントサイズ
     */
    public static float getFont(Context context) {
        // 共通処理
        float widthF = context.getResources().getConfiguration().smallestScreenWidthDp;
        float fontsize = 0;

        // Linear between the two reference points and not clamped; e.g. a 1280dp tablet gives 8.5
        // + 680 * 6 / 424 ≈ 18.1.
        if (isTablet(context)) {
            // Tablet
            fontsize = TABLET_FONT_SIZE1 + ((widthF - TABLET_WIDTH1) * (TABLET_FONT_SIZE2 - TABLET_FONT_SIZE1) / (TABLET_WIDTH2 - TABLET_WIDTH1));
        } else {
            // Smart
            fontsize = SMART_FONT_SIZE1 + ((widthF - SMART_WIDTH1) * (SMART_FONT_SIZE2 - SMART_FONT_SIZE1) / (SMART_WIDTH2 - SMART_WIDTH1));
        }
        return fontsize;
    }
    // end getFont
}
