/*
 * Builds and toggles the on-screen container for banner ads, and leaves loading and display to
 * subclasses. init runs the superclass init, creates a bottom-aligned outer layout, nests an inner
 * ad layout sized from AdBannerCfg, attaches both to the activity content and hides them until
 * showBanner. preload and show are final and forward to the abstract preloadCacheAd, swap and
 * showCurrentAd, with swap always run before showCurrentAd.
 */
package com.facebook.appevents.a.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.appevents.a.cfg.AdBannerCfg;

/**
 * Banner 的基础适配器, 带有 Banner 操作的抽象处理
 *
 */
public abstract class AdAdapterBanner
        extends AdAdapter {
    /**
     * Banner 广告的 Android 布局,主要包括最外部的控制布局 + 内部真正展示广告的布局 + 一个背景布局
     */
    protected LinearLayout adLayout = null;
    protected LinearLayout adViewLayout = null;
    /**
     * Created only in the background-image branch of createAdViewLayout; it stays null when no
     * background image is configured.
     */
    protected LinearLayout adViewBgLayout = null;

    @Override
    public void init(Activity activity, String adapterKey, String adId, int payload) {
        super.init(activity, adapterKey, adId, payload);

        adLayout = createAdLayout();
        adViewLayout = createAdViewLayout();
        // The inner layout is nested before attaching; the outer layout fills the whole content
        // area, so its bottom gravity places the banner at the bottom of the screen.
        adLayout.addView(adViewLayout);
        /* 广告置底, 暂时没有任何广告填充到上面去 */
        this.activity.addContentView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden right after attaching, so nothing shows until showBanner makes the outer layout
        // visible.
        adLayout.setVisibility(View.GONE);
    }

    protected LinearLayout createAdLayout() {
        // Also assigns the field; init then assigns the same object to it again.
        adLayout = new LinearLayout(activity);
        adLayout.setGravity(Gravity.BOTTOM);
        return adLayout;
    }

    protected LinearLayout createAdViewLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pm.setMargins(0,
                0,
                0,
                AdBannerCfg.getBannerBottomMargin());

        // A fixed pixel height from AdBannerCfg replaces the WRAP_CONTENT given above.
        pm.height = (int) AdBannerCfg.getBannerPixHeight(activity);

        // A background resource id of -1 means no background image is configured.
        if (!isBannerWithBackgroundImage()) {
            layout.setBackgroundColor(Color.BLACK);
        } else {
            layout.setBackgroundResource(AdBannerCfg.getBackgroundImageResource());
            adViewBgLayout = createAdBackViewLayout();
            layout.addView(adViewBgLayout);
            // With a background image the frame grows by 25%: a 100 px banner with a 20 px margin
            // gets a 125 px frame and a 24 px bottom margin (1.25 * 20 - 1).
            pm.height = (int) (1.25 * AdBannerCfg.getBannerPixHeight(activity));
            pm.setMargins(0, 0, 0, (int) (1.25 * AdBannerCfg.getBannerBottomMargin() - 1));
        }

        // A clickable view consumes touches, so taps on the banner area do not reach the views
        // beneath it.
        layout.setClickable(true);
        layout.setLayoutParams(pm);

        return layout;
    }

    protected LinearLayout createAdBackViewLayout() {
        float height = AdBannerCfg.getBannerPixHeight(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);

        // Both sides derive from the banner height: 100 px gives 106 px high and 845 px wide after
        // truncating 845.35.
        layoutParams.height = (int) (1.06 * height);
        layoutParams.width = (int) (8.4535 * height);
        layout.setBackgroundResource(AdBannerCfg.getBackgroundImageResource2());
        return layout;
    }

    protected boolean isBannerWithBackgroundImage() {
        return AdBannerCfg.getBackgroundImageResource() != -1;
    }

    /**
     * 以下为 Android 逻辑调用入口, 类似于模板方法设计模式
     */
    @Override
    public final void preload() {
        preloadCacheAd();
    }

    @Override
    public final void show() {
        // swap runs first, so showCurrentAd displays whatever swap has just made current.
        swap();
        showCurrentAd();
    }

    @Override
    public void showBanner() {
        super.showBanner();
        // The superclass runs first; visibility is then set on the outer layout, which holds every
        // banner view.
        adLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBanner() {
        super.hideBanner();
        adLayout.setVisibility(View.GONE);
    }

    protected abstract void preloadCacheAd();

    protected abstract void showCurrentAd();

    protected abstract void swap();

}
