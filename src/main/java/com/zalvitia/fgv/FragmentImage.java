/*
 * A pager page that shows a snapshot bitmap of one WebView, chosen from LaunchPad's static WebView
 * list by the page number in the fragment's arguments. Tapping the page asks the parent
 * TabActivity to switch views.
 */
package com.zalvitia.fgv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.icecream.R;

public class FragmentImage extends Fragment {
    private static final String TAG = "FragImage";
    private TabActivity m_taParent;
    protected int mPageNumber;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Requires arguments carrying TabActivity.ARG_PAGE.
        mPageNumber = getArguments().getInt(TabActivity.ARG_PAGE);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_image, container, false);
        ImageView iv = root.findViewById(R.id.ivWebView);
        iv.setImageBitmap(LaunchPad.m_alWebView.get(mPageNumber).getSnapshot());
        // Relies on setParentAct having been called before the user can tap the page.
        root.setOnClickListener(v -> m_taParent.switchView());
        return root;
    }

    public void setParentAct(TabActivity ta) {
        m_taParent = ta;
    }
}
