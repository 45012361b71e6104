/*
 * An ImageView whose layout size and padding are rescaled by CompanionUtilAdjustUtil using the
 * ratio held by the CompanionUtilAdjustRatio singleton. The attributes are read once, in the
 * constructor. resize runs when the view is attached and again before every draw, and each time it
 * fetches the ratio before applying the layout params and padding. Both paths do nothing in the
 * layout editor or before the singleton exists.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 画像リサイズView
 *
 */
public class CompanionUtilAdjustImageView extends ImageView {
    private final static String TAG = CompanionUtilAdjustImageView.class.getSimpleName();

    /** リサイズ調整クラス */
    private CompanionUtilAdjustUtil mAdjustUtil = new CompanionUtilAdjustUtil(this);

    /**
     * コンストラクタ
     * 
     * @param context 使用Context
     * @param attrs 使用属性セット
     */
    public CompanionUtilAdjustImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // 設定
        initAttribute(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        CompanionUtilLogUtil.d(TAG, "### onAttachedToWindow ###");
        super.onAttachedToWindow();

        // サイズ変更
        resize();
    }

    /**
     * resize runs before every draw, so setLayoutParams and setPadding are called on each frame
     * and not only once.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        CompanionUtilLogUtil.d(TAG, "### onDraw ###");

        // サイズ変更
        resize();

        super.onDraw(canvas);
    }

    /**
     * 画像VIEW本体のリサイズ
     */
    private void resize() {

        if (isInEditMode()) {
            // エラーが出ないようにVisual Editorのときは処理させない
            return;
        }

        // Without the singleton there is no ratio to apply, so the view keeps its layout size.
        if (!isReady()) {
            return;
        }

        // リサイズ
        mAdjustUtil.setRatio(CompanionUtilAdjustRatio.getInstance().getRatio());
        mAdjustUtil.setLayoutParams();
        mAdjustUtil.setPadding();
    }

    /**
     * 属性設定
     * @param context コンテキスト
     * @param attrs 属性
     */
    private void initAttribute(final Context context, final AttributeSet attrs) {
        if (isInEditMode()) {
            // エラーが出ないようにVisual Editorのときは処理させない
            return;
        }

        // If the singleton is created after construction, the attributes are never read, although
        // resize will still run later.
        if (!isReady()) {
            return;
        }

        // --------------------------------------------------
        // 属性設定
        // --------------------------------------------------
        mAdjustUtil.initAttribute(attrs);

    }

    /**
     * CompanionUtilAdjustRatioクラスが初期化されたかのフラグ
     * @return true:初期化済み、false:未初期化
     */
    private boolean isReady() {
        return (mAdjustUtil != null && CompanionUtilAdjustRatio.getInstance() != null);
    }
}
