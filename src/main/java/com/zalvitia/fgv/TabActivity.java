/*
 * Shows each of LaunchPad's web views as a swipeable page, with a row of radio buttons, one per
 * tab, kept in step with the pager. It lets the user open, add or delete tabs. Choices go back to
 * the caller through setResult with a "tabaction" extra: the chosen index as a string, or "-1" to
 * ask for a new tab. Fragments are built once in onCreate. On delete, m_alFrags, the radio buttons
 * and LaunchPad's list shrink together, because button ids must equal page indices.
 */
package com.zalvitia.fgv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.icecream.R;

import java.util.ArrayList;

public class TabActivity extends BaseActivity {
    protected static final String ARG_PAGE = "page";

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    
    /**
     * m_nCurPos is the selected page index and also the checked radio id. m_nWebViewSize tracks
     * LaunchPad's web view count.
     */
    private int m_nCurPos, m_nWebViewSize;
    private Button btnPagerTitle;
    private ArrayList<FragmentImage> m_alFrags;
    private FragmentManager m_fm;
    /**
     * Time of the last tap seen by switchView, used to detect a double tap.
     */
    private long m_lTime;
    private RadioGroup mGroup;
    protected static final int TAB_LIMIT = 8;
    
    private static final String TAG = "tab";
  
    private class WebviewPagerAdapter extends FragmentStatePagerAdapter {

        public WebviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return m_alFrags.size();
        }

        @Override
        public Fragment getItem(int position) {
            return m_alFrags.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Present fragments keep their current index. Removed ones return POSITION_NONE, so
            // notifyDataSetChanged drops their pages.
            if (m_alFrags.contains(object)) {
                return m_alFrags.indexOf(object);
            }
            return POSITION_NONE;
        }
       
        @Override
        public CharSequence getPageTitle(int position) {
            return LaunchPad.getPageTitle(position, true);
        }
    }

    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // position is the page's offset from the centre in page widths: 0 is centred, and -1
            // or 1 is one full page away.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: at position 0.1, scaleFactor is max(0.85, 0.9) = 0.9. Each margin is 5%
                // of that dimension, and alpha is 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // Shifts the shrunken page back toward the centre so the gap left by scaling
                    // is partly closed on the side nearest the middle.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1
                        - MIN_ALPHA));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tab_main);
        
        setTitle(R.string.tab);

        // Snapshots LaunchPad's tab count and current tab; later edits to the lists update these
        // fields by hand.
        m_nWebViewSize = LaunchPad.m_alWebView.size();
        m_nCurPos = LaunchPad.m_nCurWebView;

        // One fragment per web view, each given its page index as an argument and a back reference
        // to this activity.
        m_alFrags = new ArrayList<FragmentImage>(m_nWebViewSize);
        for (int i = 0; i < m_nWebViewSize; ++i) {
            FragmentImage fgv = new FragmentImage();
            fgv.setParentAct(this);
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE, i);
            fgv.setArguments(args);
            m_alFrags.add(fgv);
        }
        
        // A long press deletes every tab except the first.
        findViewById(R.id.btnDelTab).setOnLongClickListener((v) -> {
            delTabs();
            return true;
        });

        btnPagerTitle = findViewById(R.id.btnPagerTitle);
        if (Util.V9P) {
            btnPagerTitle.setLineSpacing(-Util.dp2px(this, 3.0f), 1.0f);
        }
        // Instantiate a ViewPager(id pager) and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        
        m_fm = getSupportFragmentManager();
        mPagerAdapter = new WebviewPagerAdapter(m_fm);
        mPager.setAdapter(mPagerAdapter);
        // The true argument draws pages in reverse order while the zoom transform runs.
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                m_nCurPos = position;
                // This relies on radio ids equalling page indices. mGroup is assigned further
                // down, before the check call that can first change the page.
                mGroup.check(position);
            }
        });
        
        // The limit equals the tab count, so every page stays alive.
        mPager.setOffscreenPageLimit(m_nWebViewSize);
        
        mGroup = findViewById(R.id.radioGroup);
        
        float d = getResources().getDisplayMetrics().density;
        // Buttons are 30dp square with 6dp margins. For example, density 2 gives 60px buttons with
        // 12px margins.
        RadioGroup.LayoutParams rp = new RadioGroup.LayoutParams((int)(d * 30), (int)(d * 30));
        int mar = (int)(d * 6);
        rp.setMargins(mar, mar, mar, mar);
        
        LayoutInflater li = LayoutInflater.from(this);
        
        for (int i = 0; i < m_nWebViewSize; ++i) {
        	RadioButton radioButton = (RadioButton)li.inflate(R.layout.tab_radio, null);
        	// The id is the tab index, so the check listener can pass checkedId straight to the
        	// pager.
        	radioButton.setId(i);
        	if (i == 0) {
        	    radioButton.setChecked(true);  
        	}
        	mGroup.addView(radioButton, rp);
        }
        
        mGroup.setOnCheckedChangeListener((group, checkedId) -> {
            mPager.setCurrentItem(checkedId, false);
            m_nCurPos = checkedId;            
            setPagerTitle();
        });
        // When m_nCurPos is 0, the button is already checked and no change event fires, which is
        // why setPagerTitle is also called directly below.
        mGroup.check(m_nCurPos);
        
        setPagerTitle();
        
        // After a restore, the controls are disabled and hidden, since onSaveInstanceState keeps
        // nothing.
        if (savedInstanceState != null) {
            findViewById(R.id.btnAddTab).setEnabled(false);
            findViewById(R.id.btnDelTab).setEnabled(false);
            findViewById(R.id.btnAllTab).setEnabled(false);            
            btnPagerTitle.setVisibility(View.INVISIBLE);
            mPager.setVisibility(View.INVISIBLE);
            mGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Not calling super means no fragment or view state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // intentionally saves no state
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup errors are swallowed so onDestroy cannot throw.
        try {
            m_alFrags.clear(); 
            m_alFrags = null;
            mPager.setVisibility(View.GONE);
            mPager.removeAllViews();
        }
        catch (Throwable err) {
            
        }
    }
    
    private void gotoTab(int pos) {
        Intent intent = new Intent();
        // The index is passed as a string; addTab uses "-1" in the same extra.
        intent.putExtra("tabaction", String.valueOf(pos)); 
        setResult(Activity.RESULT_OK, intent);
    	finish();
    }
     
    /**
     * Opens the current tab only on a second call within 500 ms. For example, calls at 1000 and
     * 1300 give a gap of 300, which opens it; the first call only records the time.
     */
    protected void switchView() {
        long lNow = Util.rnow();
        
        if (lNow - m_lTime > 500) {
            m_lTime = lNow;
            return;
        }

        gotoTab(m_nCurPos);
    }
    
    public void openTab(View view) {
    	gotoTab(m_nCurPos);
    }
    
    private void setPagerTitle() {
        int t;
        String title;
        
        t = mPagerAdapter.getCount();
        // Clamps the index when it equals the page count, as after a deletion: with 3 pages, 3
        // becomes 2.
        if (m_nCurPos == t) {
            --m_nCurPos;
        }
        
        title = (String)mPagerAdapter.getPageTitle(m_nCurPos); 
        if (title == null || title.length() == 0) {
            title = getString(R.string.newtab);
        }
        // For example, page index 1 of 3 gives the button "2: title" and an activity title of the
        // tab string followed by " 2/3".
        btnPagerTitle.setText((m_nCurPos + 1) + ": " + title);
        setTitle(getString(R.string.tab) + " " + (m_nCurPos + 1) + "/" + t);
    }
    
    public void allTab(View view) {
        int t, s;
        
        t = mPagerAdapter.getCount();
        // The marker uses LaunchPad's current tab, not m_nCurPos: that entry gets ": " and the
        // others ". ".
        s = LaunchPad.m_nCurWebView;
        String[] tabs = new String[t];
        String title;
        
        for (int i = 0; i < t; ++i) {
            title = (String)mPagerAdapter.getPageTitle(i);
            if (title == null || title.length() == 0) {
                title = getString(R.string.newtab);
            }
            else if (Util.isNoPage(title)) {
                // Titles that Util.isNoPage accepts get the tab's snapshot URL on a second line.
                title += "\n" + LaunchPad.m_alWebView.get(i).m_sSnapshotUrl;
            }

            tabs[i] = (i + 1) + ((i == s) ? ": ": ". ") + title;
        }
        new AlertDialog.Builder(this).
            setItems(tabs, (d, which) -> {
                gotoTab(which);
            })
            .setTitle(getString(R.string.opentab) + " (" + (s + 1) + "/" + t + ")")
            .setNegativeButton(R.string.cancel, null).show();     
    }
    
    private void delTabs() {
        int t, s;
        
        t = m_alFrags.size();
        if (t == 1) {
            return;
        }
        
        // The first button is checked before the others are removed, so the checked button stays
        // in the group.
        m_nCurPos = 0;
        mGroup.check(m_nCurPos);
        
        // Deletes from the end so the remaining indices stay valid. For example, 4 tabs delete 3,
        // then 2, then 1.
        for (s = t - 1; s > 0; --s) {
            LaunchPad.deleteWebView(s);
            m_alFrags.get(s).onDestroy();
            m_alFrags.remove(s);
            mGroup.removeViewAt(s);   
        }
        
        m_nWebViewSize = 1;

        mPager.getAdapter().notifyDataSetChanged();
        mPager.setOffscreenPageLimit(1);
        setPagerTitle();
        LaunchPad.setSupportMW(true);
    }
    
    public void delTab(View view) {
        if (m_alFrags.size() == 1) {
            return;
        }    
        LaunchPad.deleteWebView(m_nCurPos);
        m_nWebViewSize = LaunchPad.m_alWebView.size();
        
        // The fragment is removed at the deleted index, and the rest are renumbered to match their
        // new positions.
        m_alFrags.get(m_nCurPos).onDestroy();
        m_alFrags.remove(m_nCurPos);           
        for (int i = 0; i < m_nWebViewSize; ++i) {
            m_alFrags.get(i).mPageNumber = i;
        }    
        mPager.getAdapter().notifyDataSetChanged();
        mPager.setOffscreenPageLimit(m_nWebViewSize);  
        // Removing the last button keeps the ids 0..n-1 in line with the pages. For example,
        // deleting index 1 of 3 leaves buttons 0 and 1.
        mGroup.removeViewAt(m_nWebViewSize);
        // Deleting the last tab moves the selection back by one. For example, index 2 of 3 becomes
        // 1.
        if (m_nCurPos >= m_nWebViewSize){
        	m_nCurPos = m_nWebViewSize - 1;
        }
        mGroup.check(m_nCurPos);
        setPagerTitle();
        LaunchPad.setSupportMW(true);
    }
    
    public void addTab(View view) {
        // At the limit, the activity stays open and setSupportMW(false) is called instead of
        // returning a result.
        if (m_alFrags.size() >= TAB_LIMIT) {
            Util.toast2(R.string.tablimited);
            LaunchPad.setSupportMW(false);
            return;
        }
        
        Intent i = new Intent();
        i.putExtra("tabaction", "-1"); 
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}
