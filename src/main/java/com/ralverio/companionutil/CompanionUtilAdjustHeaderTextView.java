/*
 * A TextView that scales its font by the shared ratio from CompanionUtilAdjustRatio, steps down
 * through a list of candidate sizes until the text fits its laid-out width, and then sets its left
 * padding so the text sits centred on the parent's width. The constructor reads the attributes
 * once, through CompanionUtilAdjustUtil.initAttribute and the numbered textSize attributes.
 * onMeasure and onLayout both call resize, and resize uses the edges that onLayout last stored.
 * All work is skipped in the layout editor and until CompanionUtilAdjustRatio.initialize has
 * created its singleton.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Headerテキスト
 * リサイズと中央表示を自動的に行うように構成
 *
 */
public class CompanionUtilAdjustHeaderTextView extends TextView {
    private final static String TAG = CompanionUtilAdjustHeaderTextView.class.getSimpleName();

    /** コンテキスト */
    private Context mContext;

    /** 自View座標 */
    private int mLeft = -1;
    private int mTop = -1;
    private int mRight = -1;
    private int mBottom = -1;

    /** フォントサイズ(複数の場合は配列表示) */
    private final List<Float> mTextSizeArray = new ArrayList<Float>();

    /** リサイズ調整クラス */
    private CompanionUtilAdjustUtil mAdjustUtil = new CompanionUtilAdjustUtil(this);

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     */
    public CompanionUtilAdjustHeaderTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        CompanionUtilLogUtil.v(TAG, "=============================================");

        // 設定
        initAttribute(context, attrs);
    }

    /**
     * サイズ測定処理
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Runs before the first onLayout too, when the stored edges are still -1, so the fit check
        // and centring then use placeholder bounds.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // サイズ変更
        resize();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The edges are stored before resize is called so that the fit and centring below use this
        // layout's bounds.
        mLeft   = left;
        mTop    = top;
        mRight  = right;
        mBottom = bottom;
        CompanionUtilLogUtil.v(TAG, "onLayout" + left + "," + top + "," + right + "," + bottom);

        resize();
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

        // If the ratio singleton does not exist yet, the attributes are never read, even after it
        // is created later; the size list stays empty and resize only centres.
        if (!isReady()) {
            return;
        }

        // --------------------------------------------------
        // 属性設定
        // --------------------------------------------------
        mAdjustUtil.initAttribute(attrs);

        // --------------------------------------------------
        // プロポーショナルに設定用テキストサイズ
        // --------------------------------------------------
        for (int i = 0;; i++) {
            // Reads textSize0, textSize1 and so on, and stops at the first index whose value is 0,
            // so any gap in the numbering ends the list. For example, textSize0=20 and
            // textSize1=16 with no textSize2 gives [20, 16]; the first entry is the base size and
            // the last is the minimum.
            float textSize = mAdjustUtil.getUserAttrPx("textSize" + i, attrs);
            if (textSize == 0f) {
                break;
            } else {
                mTextSizeArray.add(Float.valueOf(textSize));
            }
        }
    }

    /**
     * テキストサイズ変更
     */
    void resize() {
        if (isInEditMode()) {
            // エラーが出ないようにVisual Editorのときは処理させない
            return;
        }

        if (!isReady()) {
            return;
        }

        // The ratio is fetched again on every pass, so the view follows the singleton's current
        // value.
        mAdjustUtil.setRatio(CompanionUtilAdjustRatio.getInstance().getRatio());

        CompanionUtilLogUtil.v(TAG, "-------------------resize()--------------------------");

        // The factor is found by passing 1000 through applyRatio and dividing the result back by
        // 1000, so it equals what applyRatio does to one unit.
        final float ratio = (mAdjustUtil.applyRatio(1000f) / 1000f);
        CompanionUtilLogUtil.v(TAG, "ratio:" + ratio + ", density:" + mAdjustUtil.getDensity());

        // Starts as the display width and is replaced by the parent's width whenever the parent is
        // a View.
        int width = (int)CompanionUtilAdjustUtil.getDisplayWidth(mContext);

        if (getParent() instanceof View) {
            View v = (View)getParent();
            width = v.getWidth(); // 親のwidthが入るのはこの処理のみ。
        }

        float targetFontSize = 0f;
        // The base size is the first entry times the ratio; for example, 20 × 1.2 gives 24px.
        if (mTextSizeArray.size() > 0) {
            // レスポンシブ対応のためまず基本サイズを設定
            targetFontSize = mTextSizeArray.get(0).floatValue() * ratio;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, targetFontSize);
        }

        final Paint paint = new Paint();
        // The size is read back from the view, so with an empty list the current text size is kept
        // and no shrinking happens.
        float fontSize = targetFontSize = getTextSize();
        CompanionUtilLogUtil.v(TAG, "fontSize(getTextSize):" + fontSize + "px");
        paint.setTextSize(fontSize);

        // テキスト幅チェック
        float textWidth = paint.measureText(getText().toString());
        CompanionUtilLogUtil.v(TAG, "textWidth(pre) :" + textWidth);

        // --------------------------------------------------
        // サイズチェック
        // --------------------------------------------------
        if (mTextSizeArray.size() > 0) {
            // Loops while the text is wider than the laid-out width minus one pixel.
            while ((mRight - mLeft - 1) < textWidth) {
                int dataNumber = mTextSizeArray.size();

                // 最小フォントサイズに達した時点でループ終了
                if ((mTextSizeArray.get(dataNumber - 1)).floatValue() * ratio >= targetFontSize) {
                    break;
                }

                // データ順に調べていって見合うまでサイズをあてはめる
                for (int i = 1; i < dataNumber; i++) {
                    if (targetFontSize > mTextSizeArray.get(i).floatValue() * ratio) {
                        targetFontSize = mTextSizeArray.get(i).floatValue() * ratio;
                        break;
                    }
                }

                // サイズ変更と再測定
                paint.setTextSize(targetFontSize);
                textWidth = paint.measureText(getText().toString());

                CompanionUtilLogUtil.v(TAG, "textWidth=" + textWidth + ", textSize=" + targetFontSize);
            }
        }
        CompanionUtilLogUtil.v(TAG, "textWidth(post):" + textWidth + ",fontSize:" + targetFontSize + "[" + getText().toString() + "]");
        // Applied even when nothing shrank, which restores the measured size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetFontSize);

        // --------------------------------------------------
        // 表示中央に持っていく処理
        // --------------------------------------------------
        int leftPadding = (width / 2) - ((int) (textWidth / 2)) - mLeft - 2;
        final int rightPadding = mRight - ((width / 2) + ((int) (textWidth / 2)));
        if (rightPadding < 0) {
            leftPadding += rightPadding;
            CompanionUtilLogUtil.v(TAG, "Right Padding Minus " + rightPadding);
        }

        CompanionUtilLogUtil.v(TAG, "width=" + width + ",(R-L)=" + (mRight - mLeft) + ",mLeft=" + mLeft + ",mTop=" + mTop + ",mRight=" + mRight + ",mBottom="
                + mBottom);
        // A negative value would push the text left, so it is clamped to 0.
        if (leftPadding < 0) {
            leftPadding = 0;
        }
        CompanionUtilLogUtil.v(TAG, "Padding: left=" + leftPadding + ",Top=" + getPaddingTop() + ",Right=" + getPaddingRight() + ",Bottom="
                + getPaddingBottom());
        setPadding(leftPadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    /**
     * CompanionUtilAdjustRatioクラスが初期化されたかのフラグ
     * @return true:初期化済み、false:未初期化
     */
    private boolean isReady() {
        return (mAdjustUtil != null && CompanionUtilAdjustRatio.getInstance() != null);
    }
}
