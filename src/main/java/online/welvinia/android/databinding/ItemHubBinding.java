/*
 * Binds the item_hub layout. inflate builds the tree and bind finds hubIcon (an ImageView) and the
 * hubSubtitle and hubTitle TextViews under the LinearLayout root. bind throws if any of them is
 * absent, so a built instance always holds all three views.
 */
package online.welvinia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.welvinia.android.R;

public final class ItemHubBinding implements ViewBinding {
    public final ImageView hubIcon;
    public final TextView hubSubtitle;
    public final TextView hubTitle;
    private final LinearLayout rootView;

    private ItemHubBinding(LinearLayout rootView, ImageView hubIcon, TextView hubSubtitle, TextView hubTitle) {
        this.rootView = rootView;
        this.hubIcon = hubIcon;
        this.hubSubtitle = hubSubtitle;
        this.hubTitle = hubTitle;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemHubBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * When attachToParent is true, the root is added to viewGroup after inflating, which needs a
     * non-null viewGroup. When it is false, the parent only provides layout parameters.
     */
    public static ItemHubBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.item_hub, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ItemHubBinding bind(View view) {
        // Lookups run icon, then subtitle, then title, with id tracking the one being searched.
        // For example, if hubSubtitle is missing, the message names it and hubTitle is never
        // searched.
        int id = R.id.hubIcon;
        ImageView hubIcon = (ImageView) ViewBindings.findChildViewById(view, id);
        if (hubIcon != null) {
            id = R.id.hubSubtitle;
            TextView hubSubtitle = (TextView) ViewBindings.findChildViewById(view, id);
            if (hubSubtitle != null) {
                id = R.id.hubTitle;
                TextView hubTitle = (TextView) ViewBindings.findChildViewById(view, id);
                if (hubTitle != null) {
                    // The root is cast to LinearLayout only after all three views were found;
                    // another root class throws ClassCastException here.
                    return new ItemHubBinding((LinearLayout) view, hubIcon, hubSubtitle, hubTitle);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
