/*
 * Binds the item_playlist_tile layout to typed fields. inflate builds the tree, and bind looks up
 * the cover ImageView and the subtitle and title TextViews under a LinearLayout root. Once bind
 * returns, callers fill a tile through the three public fields.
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

public final class ItemPlaylistTileBinding implements ViewBinding {
    public final ImageView cover;
    public final TextView subtitle;
    public final TextView title;
    private final LinearLayout rootView;

    private ItemPlaylistTileBinding(LinearLayout rootView, ImageView cover, TextView subtitle, TextView title) {
        this.rootView = rootView;
        this.cover = cover;
        this.subtitle = subtitle;
        this.title = title;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemPlaylistTileBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * The inflater never attaches. Passing a parent still shapes the root's layout parameters, and
     * a true attachToParent then adds the root with addView, which needs a non-null viewGroup.
     */
    public static ItemPlaylistTileBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.item_playlist_tile, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ItemPlaylistTileBinding bind(View view) {
        // The order is cover, subtitle, title, and id records the id being searched. If only title
        // is absent, the thrown message names title's resource after the first two lookups
        // succeeded.
        int id = R.id.cover;
        ImageView cover = (ImageView) ViewBindings.findChildViewById(view, id);
        if (cover != null) {
            id = R.id.subtitle;
            TextView subtitle = (TextView) ViewBindings.findChildViewById(view, id);
            if (subtitle != null) {
                id = R.id.title;
                TextView title = (TextView) ViewBindings.findChildViewById(view, id);
                if (title != null) {
                    // A root of any class other than LinearLayout throws ClassCastException here.
                    return new ItemPlaylistTileBinding((LinearLayout) view, cover, subtitle, title);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
