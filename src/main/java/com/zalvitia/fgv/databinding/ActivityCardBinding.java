/*
 * Gives typed access to the views of layout activity_card. inflate() builds the layout with no
 * parent, the private constructor looks up the root and the four cards once by id, and getRoot()
 * hands the inflated top view back to the caller.
 */
package com.zalvitia.fgv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.icecream.R;

/**
 * View binding of layout activity_card: the root (id clRoot) and its four cards.
 */
public final class ActivityCardBinding implements ViewBinding {
    @NonNull
    private final ViewGroup rootView;
    @NonNull
    public final ViewGroup clRoot;
    @NonNull
    public final CardView cardXtr01;
    @NonNull
    public final CardView cardXtr02;
    @NonNull
    public final CardView cardXtr03;
    @NonNull
    public final CardView cardSoh;

    /**
     * Each lookup runs once here, so later use of the fields costs nothing; all five ids are
     * searched under the inflated root, which may itself be clRoot.
     */
    private ActivityCardBinding(@NonNull ViewGroup rootView) {
        this.rootView = rootView;
        clRoot = rootView.findViewById(R.id.clRoot);
        cardXtr01 = rootView.findViewById(R.id.cardXtr01);
        cardXtr02 = rootView.findViewById(R.id.cardXtr02);
        cardXtr03 = rootView.findViewById(R.id.cardXtr03);
        cardSoh = rootView.findViewById(R.id.cardSoh);
    }

    @Override
    @NonNull
    public ViewGroup getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCardBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated without a parent and not attached, so the caller decides where it goes; the top
        // element must be a ViewGroup or the cast throws.
        return new ActivityCardBinding((ViewGroup) inflater.inflate(R.layout.activity_card, null, false));
    }
}
