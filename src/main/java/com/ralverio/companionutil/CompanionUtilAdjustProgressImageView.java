/*
 * An ImageView that remembers the drawable resource id given by its "src" attribute, so the
 * progress view can put the initial image back after it has swapped images at random.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * プログレス用ImageView
 * 
 *
 */
public class CompanionUtilAdjustProgressImageView extends ImageView {

    /** 初期イメージID */
    private int mInitialResourceId = 0;

    /**
     * コンストラクタ
     * @param context 使用Context
     */
    public CompanionUtilAdjustProgressImageView(final Context context) {
        // This constructor reads no attributes, so the stored id stays 0.
        super(context);
    }

    /**
     * コンストラクタ
     * @param context 使用Context
     * @param attrs 属性
     */
    public CompanionUtilAdjustProgressImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        constructorInternal(attrs);
    }

    /**
     * コンストラクタ
     * @param context 使用Context
     * @param attrs 属性
     * @param defStyle 生成スタイル
     */
    public CompanionUtilAdjustProgressImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        constructorInternal(attrs);
    }

    private void constructorInternal(final AttributeSet attrs) {
        // Scans every attribute for the name "src"; if more than one matches, the last one wins.
        // The id is 0 when the value is not a resource reference.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("src")) {
                mInitialResourceId = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    /**
     * 初期化として初期画像を設定する
     */
    public void setInitialImageResource() {
        // Uses the id captured at inflation, or 0 if none was found.
        setImageResource(mInitialResourceId);
    }

    /**
     * 初期イメージリソースID取得
     * @return 初期イメージリソースID
     */
    public int getInitialImageResourceId() {
        return mInitialResourceId;
    }
}
