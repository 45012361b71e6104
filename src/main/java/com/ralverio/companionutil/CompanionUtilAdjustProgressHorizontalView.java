package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * プログレスVIEW(横配置)
 * 
 *
 */
public class CompanionUtilAdjustProgressHorizontalView extends CompanionUtilAdjustProgressView {

    /**
     * コンストラクタ
     * 
     * @param context 使用Context
     * @param attrs 属性セット
     * @param defStyle スタイル
     */
    public CompanionUtilAdjustProgressHorizontalView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * コンストラクタ
     * 
     * @param context 使用Context
     * @param attrs 属性セット
     */
    public CompanionUtilAdjustProgressHorizontalView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * 
     * @param context 使用Context
     */
    public CompanionUtilAdjustProgressHorizontalView(Context context) {
        super(context);
    }

    /**
     * layoutのinflate処理
     * @param context 使用Context
     */
    @Override
    protected View layoutInflate(final Context context) {
        // Attached to this view, so the returned root is this; the layout must hold the four image
        // view ids the base class looks up.
        return LayoutInflater.from(context).inflate(R_layout("companionutil_layout_progress_horizontal_view"), this);
    }
}
