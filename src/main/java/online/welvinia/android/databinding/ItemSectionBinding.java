/*
 * Binds the item_section layout, whose only view is its TextView root, without any id lookup.
 * getRoot and sectionTitle both return that same view.
 */
package online.welvinia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import online.welvinia.android.R;

public final class ItemSectionBinding implements ViewBinding {
    private final TextView rootView;
    public final TextView sectionTitle;

    private ItemSectionBinding(TextView rootView, TextView sectionTitle) {
        this.rootView = rootView;
        this.sectionTitle = sectionTitle;
    }

    @Override // androidx.viewbinding.ViewBinding
    public TextView getRoot() {
        return this.rootView;
    }

    public static ItemSectionBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * When attachToParent is true, the TextView is added to viewGroup, which must then be
     * non-null; the inflater itself never attaches.
     */
    public static ItemSectionBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.item_section, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ItemSectionBinding bind(View view) {
        // Only a null view is rejected, with a NullPointerException naming rootView. A view that
        // is not a TextView throws ClassCastException on the cast instead.
        if (view != null) {
            // The root view itself is the section title
            TextView sectionTitle = (TextView) view;
            return new ItemSectionBinding(sectionTitle, sectionTitle);
        }
        throw new NullPointerException("rootView");
    }
}
