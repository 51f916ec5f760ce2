/*
 * Wraps the item_card layout so callers get its card, image and title as typed fields without
 * repeated lookups. inflate builds the view tree and passes its root to bind, which casts the root
 * to a CardView and looks up both children by ID. If either child is absent, bind throws with that
 * view's resource name.
 */
package com.example.blrlogistics.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.blrlogistics.R;

public final class ItemCardBinding implements ViewBinding {
    private final CardView rootView;

    /**
     * Holds the same object as rootView, because bind passes the cast root for both.
     */
    public final CardView coursesCard;
    public final ImageView imgCourse;
    public final TextView txtCourseTitle;

    private ItemCardBinding(CardView rootView, CardView coursesCard, ImageView imgCourse, TextView txtCourseTitle) {
        this.rootView = rootView;
        this.coursesCard = coursesCard;
        this.imgCourse = imgCourse;
        this.txtCourseTitle = txtCourseTitle;
    }

    @Override
    public CardView getRoot() {
        return rootView;
    }

    public static ItemCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false still sizes the view for the parent; adding it is done
        // separately, so parent must be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.item_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemCardBinding bind(View rootView) {
        CardView coursesCard = (CardView) rootView;
        // viewId keeps the ID just searched, so the exception names whichever child was missing.
        int viewId = R.id.imgCourse;
        ImageView imgCourse = (ImageView) ViewBindings.findChildViewById(rootView, viewId);
        if (imgCourse != null) {
            viewId = R.id.txtCourseTitle;
            TextView txtCourseTitle = (TextView) ViewBindings.findChildViewById(rootView, viewId);
            if (txtCourseTitle != null) {
                return new ItemCardBinding(coursesCard, coursesCard, imgCourse, txtCourseTitle);
            }
        }

        // Reached only when a lookup returned null, with viewId still holding that view's ID.
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
