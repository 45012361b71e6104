/*
 * A LinearLayout that inflates a layout holding four CompanionUtilAdjustProgressImageView children
 * and animates them as a staggered loop. Each child is wrapped in an AnimationData entry that
 * scales its size by the singleton ratio, keeps a start offset of index × 200 ms and keeps the
 * image's original alpha. onStart loads the same animation for every entry. When an animation
 * ends, the image is replaced with a random one of four drawables, and combinations that match
 * EXCLUSION_PATTERN are rejected. The end of the first entry's animation recomputes the start
 * times of all four. Resources are found by name through CompanionUtilResource, so those names
 * must exist in the app.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * プログレスVIEW
 *
 * LinearLayoutをextendsする。
 *
 *
 */
public class CompanionUtilAdjustProgressView extends LinearLayout {

    /** 4つある画像の再生間隔(ms) */
    private static final long ANIMATION_START_DELAY = 200;

    /** ランダム生成のリトライ回数 */
    private static final int PATTERN_CHECK_LIMIT = 7;

    /** 除外パターンのワイルドカード定数 */
    private static final int EXCLUSION_PATTERN_WILDCARD = -1;

    /** 必ず使用する画像IDリスト */
    private final int[] IMAGE_ID_LIST = {
            R_drawable("companionutil_drawable_progress_square"), R_drawable("companionutil_drawable_progress_triangle"),
            R_drawable("companionutil_drawable_progress_cross"), R_drawable("companionutil_drawable_progress_circle")
    };

    /** 除外する画像パターン */
    private final int[][] EXCLUSION_PATTERN = {
            {
                    EXCLUSION_PATTERN_WILDCARD,
                    R_drawable("companionutil_drawable_progress_cross"),
                    R_drawable("companionutil_drawable_progress_cross"),
                    R_drawable("companionutil_drawable_progress_cross")
            }
            , {
                    R_drawable("companionutil_drawable_progress_cross"),
                    EXCLUSION_PATTERN_WILDCARD,
                    R_drawable("companionutil_drawable_progress_cross"),
                    R_drawable("companionutil_drawable_progress_cross")
            }
            , {
                    R_drawable("companionutil_drawable_progress_cross"),
                    R_drawable("companionutil_drawable_progress_cross"),
                    EXCLUSION_PATTERN_WILDCARD,
                    R_drawable("companionutil_drawable_progress_cross")
            }
            , {
                    R_drawable("companionutil_drawable_progress_cross"),
                    R_drawable("companionutil_drawable_progress_cross"),
                    R_drawable("companionutil_drawable_progress_cross"),
                    EXCLUSION_PATTERN_WILDCARD
            }
    };

    /** アニメーションデータリスト */
    private final List<AnimationData> mAnimationData = new ArrayList<AnimationData>();

    /**
     * コンストラクタ
     * @param context 使用Context
     */
    public CompanionUtilAdjustProgressView(final Context context) {
        super(context);
        // The drawable ids in the field initializers are already resolved here, because field
        // initializers run after super() and so getContext() is available to them.
        ConstructorInternal(context);
    }

    /**
     * コンストラクタ
     * @param context 使用Context
     * @param attrs 属性セット
     */
    public CompanionUtilAdjustProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ConstructorInternal(context);
    }

    /**
     * コンストラクタ
     * @param context 使用Context
     * @param attrs 属性セット
     * @param defStyle スタイル
     */
    public CompanionUtilAdjustProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        ConstructorInternal(context);
    }

    /**
     * layoutのinflate処理
     * サブクラスにて個別レイアウトが必要な場合は、本メソッドをオーバーライドして対応する。
     *
     * @param context 使用Context
     */
    protected View layoutInflate(final Context context) {
        // Inflates into this view with attachment, so the returned view is this layout. A layout
        // that replaces it must still contain the four image view ids used below.
        return LayoutInflater.from(context).inflate(R_layout("companionutil_layout_progress_view"), this);
    }

    /**
     * 実際のコンストラクタ処理
     * @param context 使用Context
     */
    private void ConstructorInternal(final Context context) {

        // In edit mode the list stays empty, so onStart, onStop and initialize loop over nothing.
        if (!isInEditMode()) {
            View view = layoutInflate(context);

            // Indexes 0 to 3 give start offsets of 0, 200, 400 and 600 ms. The cast requires these
            // views to be CompanionUtilAdjustProgressImageView, and isValidPattern reads exactly
            // these four entries.
            mAnimationData.add(new AnimationData(0, (CompanionUtilAdjustProgressImageView) (view
                    .findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview1")))));
            mAnimationData.add(new AnimationData(1, (CompanionUtilAdjustProgressImageView) (view
                    .findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview2")))));
            mAnimationData.add(new AnimationData(2, (CompanionUtilAdjustProgressImageView) (view
                    .findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview3")))));
            mAnimationData.add(new AnimationData(3, (CompanionUtilAdjustProgressImageView) (view
                    .findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview4")))));
        }
    }

    /**
     * プログレスアニメーション開始
     *
     */
    public void onStart() {
        // リスナをつけて画像をランダムに再描写しながら再起動
        for (final AnimationData animationData : mAnimationData) {

            // アニメーションの読み込みと開始オフセット設定
            animationData.mAnimation = AnimationUtils.loadAnimation(animationData.mImageView.getContext(), R_anim("companionutil_anim_progress"));
            // The offset delays only the first run; the end callback resets it to 0 and sets the
            // timing through mStartTime instead.
            animationData.mAnimation.setStartOffset(animationData.mStartOffset);
            animationData.mAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation a) {
                    // Brings back the alpha captured at construction, because the end callback
                    // sets it to 0.
                    animationData.mImageView.setAlpha(animationData.mAlpha);
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                    // ignore
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    // Hides the image while it is being swapped.
                    animationData.mImageView.setAlpha(0f);

                    int prevImageResourceId = animationData.mImageResourceId;
                    final Random random = new Random();
                    int i = 0;
                    // Makes up to 7 uniform picks from the four drawables and keeps the first pick
                    // for which the combination of all four entries, including this new pick, is
                    // allowed.
                    for (i = 0; i < PATTERN_CHECK_LIMIT; i++) {
                        animationData.mImageResourceId = IMAGE_ID_LIST[random.nextInt(IMAGE_ID_LIST.length)];

                        // 除外パターン内であるかチェック
                        if (isValidPattern()) {
                            break;
                        }
                    }
                    // i reaches the limit only when no pick passed, and then the previous image is
                    // kept.
                    if (i >= PATTERN_CHECK_LIMIT) {
                        animationData.mImageResourceId = prevImageResourceId;
                    }
                    animationData.mImageView.setImageResource(animationData.mImageResourceId);

                    // 次からのアニメーション開始時間が既にぞれぞれ指定されているので、ここでは待ち時間をリセットするだけで良い
                    animationData.mAnimation.setStartOffset(0);

                    // Only the end of entry 0 sets the timing: it reads the time once and gives
                    // each entry offset + now, so in the next cycle the four start 200 ms apart.
                    if (animationData == mAnimationData.get(0)) {
                        // 最初の要素のときは次からのアニメーション開始時間をすべて取得後、すべての開始時間を更新する
                        long now = AnimationUtils.currentAnimationTimeMillis();

                        for (final AnimationData animationDataTemp : mAnimationData) {
                            animationDataTemp.setNextAnimationStartTime(now);
                        }
                    }

                    // Restarts with the start time held in mStartTime.
                    animationData.startAnimation();
                }
            });
            // The first run uses the offset set above and whatever mStartTime holds at this point.
            animationData.startAnimation();
        }
    }

    /**
     * プログレスアニメーション停止
     *
     */
    public void onStop() {
        // stopAnimation skips entries that have no animation, so repeated calls do nothing
        // further.
        for (final AnimationData animationData : mAnimationData) {
            animationData.stopAnimation();
        }
    }

    /**
     * onDestroyで呼ぶべきメソッド(THISのsetVisibilityを実行する)
     * GoneにするわけではなくInvisibleのため注意が必要。
     *
     */
    public void onDestroy() {
        // 自分のViewのVisibilityをInvisibleにする
        setVisibility(View.INVISIBLE);
        // アニメーションがすでにStopしている場合は処理しない条件分岐を挟んでいるので問題なし.
        onStop();
    }

    /**
     * 画像とStartOffset,Animationの初期化
     */
    public void initialize() {
        // Resets only the images and their ids; any running animation is left alone.
        for (int i = 0; i < mAnimationData.size(); i++) {
            mAnimationData.get(i).initialize();
        }
    }

    /**
     * 除外パターン判定
     * 除外パターンとして定義されていないかチェック
     * すべての項目が合致した場合に除外パターンとみなす.
     *
     * @return 除外パターンの場合はfalse、OKな場合はtrue
     */
    private boolean isValidPattern() {
        // Builds the current combination from the four entries, which must all exist.
        int[] pattern = {
                mAnimationData.get(0).mImageResourceId,
                mAnimationData.get(1).mImageResourceId,
                mAnimationData.get(2).mImageResourceId,
                mAnimationData.get(3).mImageResourceId
        };

        // 除外判定
        for (final int[] exclusionPattern : EXCLUSION_PATTERN) {
            int i;
            for (i = 0; i < pattern.length; i++) {
                // 除外パターンがワイルドカードの場合は飛ばし、一致しない場合は他の除外パターンもチェックする
                if (exclusionPattern[i] == EXCLUSION_PATTERN_WILDCARD || exclusionPattern[i] == pattern[i]) {
                    continue;
                }
                break;
            }
            // i reaches the length only if all four positions matched, so the combination is
            // excluded.
            if (i >= pattern.length) {
                return false;
            }
        }

        return true;
    }

    /**
     * These helpers look up ids by resource type and name through CompanionUtilResource.
     */
    private int R_anim(String targetName) {
        return CompanionUtilResource.getResourceId(getContext(), "anim", targetName);
    }

    private int R_id(String targetName) {
        return CompanionUtilResource.getResourceId(getContext(), "id", targetName);
    }

    private int R_drawable(String targetName) {
        return CompanionUtilResource.getResourceId(getContext(), "drawable", targetName);
    }

    /**
     * Protected so that a subclass's layoutInflate can resolve its own layout by name.
     */
    protected int R_layout(String targetName) {
        return CompanionUtilResource.getResourceId(getContext(), "layout", targetName);
    }

    /**
     * アニメーションデータ
     * 
     *
     */
    private static class AnimationData {
        /** 画像VIEW */
        private CompanionUtilAdjustProgressImageView mImageView = null;
        /** アニメーション */
        private Animation mAnimation;
        /** 画像ID */
        private int mImageResourceId;
        /** 開始間隔(ms) */
        private long mStartOffset = 0;
        /** 開始時刻 */
        private long mStartTime = 0;
        /** 透明度(firstの透明度を継承させるので、一度設定した後はfinalになる) */
        private final float mAlpha;

        /**
         * コンストラクタ(アニメーションの初期化)
         * @param index 表示順のインデックス
         * @param imageView 自分の所持するImageView
         */
        public AnimationData(final int index, final CompanionUtilAdjustProgressImageView imageView) {
            // resize changes the image view's layout params in place, so the inflated layout must
            // give it params.
            mImageView = imageView;

            // リサイズ
            resize(mImageView);

            // Index 2 gives 400 ms.
            mStartOffset = index * ANIMATION_START_DELAY;
            // The alpha is captured from the inflated view, before any animation has run.
            mAlpha = mImageView.getAlpha();
            initialize();
        }

        /**
         * 画像VIEW本体のリサイズ
         * @param imageView 画像VIEW
         */
        private void resize(final ImageView imageView) {
            // Requires CompanionUtilAdjustRatio.initialize to have run before this view is built.
            final float ratio = CompanionUtilAdjustRatio.getInstance().getRatio();

            // LayoutParamsの更新
            final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Multiplies the inflated size directly, for example 40px × 1.2 = 48px. It runs once
            // per construction.
            layoutParams.height = (int)(layoutParams.height * ratio);
            layoutParams.width = (int)(layoutParams.width * ratio);

            // Paddingの更新
            final int padding = (int)(imageView.getPaddingTop() * ratio);
            // The top padding, scaled, is applied to all four sides, replacing whatever other
            // padding the layout set.
            imageView.setPadding(padding, padding, padding, padding);
        }

        /**
         * 画像とStartOffsetの初期化
         */
        public void initialize() {
            // Resetting the id lets isValidPattern compare against the restored images.
            mImageResourceId = mImageView.getInitialImageResourceId();
            mImageView.setInitialImageResource();
        }

        /**
         * アニメーション開始
         */
        public void startAnimation() {
            // The start time is set before the animation is attached, and the view runs the
            // animation from that time.
            mAnimation.setStartTime(mStartTime);
            mImageView.setAnimation(mAnimation);
        }

        /**
         * 次からのアニメーションStartTime設定
         * @param firstAnimationStartTime 最初のアニメーション開始時刻
         */
        public void setNextAnimationStartTime(final long firstAnimationStartTime) {
            // For example, now = 10000 and an offset of 400 give 10400.
            mStartTime = mStartOffset + firstAnimationStartTime;
        }

        /**
         * アニメーション停止
         */
        public void stopAnimation() {
            if (mAnimation != null) {
                // The listener is cleared before cancelling so that the end callback cannot swap
                // the image and restart. Setting the field to null makes later calls do nothing.
                mAnimation.setAnimationListener(null);
                mAnimation.cancel();
                mAnimation = null;
            }
        }
    }
}
