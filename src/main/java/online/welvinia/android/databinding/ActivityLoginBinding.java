/*
 * Ties the views of the activity_login layout to typed fields. inflate builds the view tree from
 * that layout and hands its root to bind. bind looks up the codeInput, errorText, loginBtn and
 * progress views by id and throws as soon as one is absent. Callers then read the four public
 * fields and use getRoot() as the screen's top view.
 */
package online.welvinia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.welvinia.android.R;

public final class ActivityLoginBinding implements ViewBinding {
    public final EditText codeInput;
    public final TextView errorText;
    public final TextView loginBtn;
    public final ProgressBar progress;
    private final FrameLayout rootView;

    private ActivityLoginBinding(FrameLayout rootView, EditText codeInput, TextView errorText, TextView loginBtn, ProgressBar progress) {
        this.rootView = rootView;
        this.codeInput = codeInput;
        this.errorText = errorText;
        this.loginBtn = loginBtn;
        this.progress = progress;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivityLoginBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * The parent is passed with attach set to false, so the inflater only uses it for the root's
     * layout parameters. The view is then added by hand, so viewGroup must be non-null whenever
     * attachToParent is true; otherwise addView throws NullPointerException.
     */
    public static ActivityLoginBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.activity_login, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ActivityLoginBinding bind(View view) {
        // id always holds the id last tried, so when a lookup returns null the message at the end
        // names that view. For example, if codeInput and errorText are found but loginBtn is not,
        // the error names loginBtn's resource and progress is never looked up.
        int id = R.id.codeInput;
        EditText codeInput = (EditText) ViewBindings.findChildViewById(view, id);
        if (codeInput != null) {
            id = R.id.errorText;
            TextView errorText = (TextView) ViewBindings.findChildViewById(view, id);
            if (errorText != null) {
                id = R.id.loginBtn;
                TextView loginBtn = (TextView) ViewBindings.findChildViewById(view, id);
                if (loginBtn != null) {
                    id = R.id.progress;
                    ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(view, id);
                    if (progress != null) {
                        // The root must itself be a FrameLayout, or this cast throws
                        // ClassCastException.
                        return new ActivityLoginBinding((FrameLayout) view, codeInput, errorText, loginBtn, progress);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
