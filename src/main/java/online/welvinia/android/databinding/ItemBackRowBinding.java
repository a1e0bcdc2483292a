/*
 * Binds the item_back_row layout, a LinearLayout root holding one TextView under R.id.backLabel,
 * to a small object that inflate creates and bind fills.
 */
package online.welvinia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.welvinia.android.R;

public final class ItemBackRowBinding implements ViewBinding {
    public final TextView backLabel;
    private final LinearLayout rootView;

    private ItemBackRowBinding(LinearLayout rootView, TextView backLabel) {
        this.rootView = rootView;
        this.backLabel = backLabel;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemBackRowBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * The inflater never attaches. A true attachToParent adds the root by hand, so viewGroup must
     * then be non-null or addView throws NullPointerException.
     */
    public static ItemBackRowBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.item_back_row, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ItemBackRowBinding bind(View view) {
        // With a single view there is no id variable; the same constant is reused in the message.
        // A root that is not a LinearLayout throws ClassCastException when the object is built.
        TextView backLabel = (TextView) ViewBindings.findChildViewById(view, R.id.backLabel);
        if (backLabel != null) {
            return new ItemBackRowBinding((LinearLayout) view, backLabel);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.backLabel)));
    }
}
