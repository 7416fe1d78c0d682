package com.zalvitia.fgv;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's custom (video) view full screen: the view goes into the video container, which is
 * shown while the non-video view is hidden. onHideCustomView and onBackPressed undo it.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View m_vNoVideo;
    private final ViewGroup m_vgVideo;
    private final ToggledFullscreenCallback m_callback;
    private View m_vCustom;
    private CustomViewCallback m_cvc;
    boolean isVideoFullscreen;

    public VideoEnabledWebChromeClient(View noVideoView, ViewGroup videoView, ToggledFullscreenCallback callback) {
        m_vNoVideo = noVideoView;
        m_vgVideo = videoView;
        m_callback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (isVideoFullscreen) {
            // One custom view at a time; the new one is refused.
            callback.onCustomViewHidden();
            return;
        }
        isVideoFullscreen = true;
        m_vCustom = view;
        m_cvc = callback;
        m_vNoVideo.setVisibility(View.INVISIBLE);
        m_vgVideo.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_vgVideo.setVisibility(View.VISIBLE);
        m_callback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        if (!isVideoFullscreen) return;
        isVideoFullscreen = false;
        m_vgVideo.setVisibility(View.INVISIBLE);
        m_vgVideo.removeView(m_vCustom);
        m_vNoVideo.setVisibility(View.VISIBLE);
        m_cvc.onCustomViewHidden();
        m_vCustom = null;
        m_cvc = null;
        m_callback.toggledFullscreen(false);
    }

    /**
     * Returns true when it left full screen, so the caller skips its own back handling.
     */
    public boolean onBackPressed() {
        if (isVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
