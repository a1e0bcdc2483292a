/*
 * Binds the root ConstraintLayout of the activity_main layout and 22 of its views to public typed
 * fields. inflate creates the tree from that layout and passes the root to bind. bind looks up
 * each view by id in a fixed order, stops at the first absent one and throws, so an instance
 * exists only when all 22 views were found. After that the fields are final and non-null, and
 * callers reach the navigation bar, the seven ImageButtons, the list and the other views directly.
 */
package online.welvinia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import online.welvinia.android.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Material BottomNavigationView found under R.id.bottomNav. Like every public field here, it
     * is set once by the private constructor and is never null, because bind refuses to build the
     * object otherwise.
     */
    public final BottomNavigationView bottomNav;
    /**
     * Seven ImageButton fields follow. Each is cast straight from the lookup result, so a view
     * with the matching id but another class makes bind throw ClassCastException rather than the
     * missing-view error.
     */
    public final ImageButton btnFav;
    public final ImageButton btnHeaderAction;
    public final ImageButton btnNext;
    public final ImageButton btnPlay;
    public final ImageButton btnPrev;
    public final ImageButton btnProfile;
    public final ImageButton btnSearch;
    /**
     * chipRow is a LinearLayout and chipScroll a HorizontalScrollView. Both are looked up
     * independently by id from the same root, so no nesting between them is assumed here.
     */
    public final LinearLayout chipRow;
    public final HorizontalScrollView chipScroll;
    public final TextView emptyText;
    public final LinearLayout header;
    public final TextView headerSubtitle;
    public final TextView headerTitle;
    /**
     * miniPlayer, like header and topBlock, is typed as LinearLayout. Changing that element's
     * class in the layout means changing both the field type and the cast in bind.
     */
    public final LinearLayout miniPlayer;
    public final ProgressBar miniProgress;
    public final TextView nowArtist;
    public final ImageView nowCover;
    public final TextView nowTitle;
    public final EditText searchInput;
    public final LinearLayout topBlock;
    /**
     * trackList is the only RecyclerView and is looked up last, so it is reported missing only
     * when all 21 earlier views were found.
     */
    public final RecyclerView trackList;
    /**
     * Kept private and exposed only through getRoot, already typed as ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    /**
     * Private, so bind is the only way to build an instance, which keeps the all-non-null
     * guarantee. Arguments arrive in the same alphabetical order as the lookups in bind.
     */
    private ActivityMainBinding(ConstraintLayout rootView, BottomNavigationView bottomNav, ImageButton btnFav, ImageButton btnHeaderAction, ImageButton btnNext, ImageButton btnPlay, ImageButton btnPrev, ImageButton btnProfile, ImageButton btnSearch, LinearLayout chipRow, HorizontalScrollView chipScroll, TextView emptyText, LinearLayout header, TextView headerSubtitle, TextView headerTitle, LinearLayout miniPlayer, ProgressBar miniProgress, TextView nowArtist, ImageView nowCover, TextView nowTitle, EditText searchInput, LinearLayout topBlock, RecyclerView trackList) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.btnFav = btnFav;
        this.btnHeaderAction = btnHeaderAction;
        this.btnNext = btnNext;
        this.btnPlay = btnPlay;
        this.btnPrev = btnPrev;
        this.btnProfile = btnProfile;
        this.btnSearch = btnSearch;
        this.chipRow = chipRow;
        this.chipScroll = chipScroll;
        this.emptyText = emptyText;
        this.header = header;
        this.headerSubtitle = headerSubtitle;
        this.headerTitle = headerTitle;
        this.miniPlayer = miniPlayer;
        this.miniProgress = miniProgress;
        this.nowArtist = nowArtist;
        this.nowCover = nowCover;
        this.nowTitle = nowTitle;
        this.searchInput = searchInput;
        this.topBlock = topBlock;
        this.trackList = trackList;
    }

    /**
     * Narrows the View returned by ViewBinding.getRoot to ConstraintLayout, the class bind cast
     * the root to. This is the top view to hand to whatever hosts the screen.
     */
    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Shorthand for inflating with no parent and no attaching, so the root gets no layout
     * parameters from a parent.
     */
    public static ActivityMainBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * The inflater is always told not to attach; the parent only supplies layout parameters for
     * the root. When attachToParent is true, the root is added here with addView, which needs a
     * non-null viewGroup or a NullPointerException is thrown. The new tree is bound at once, so a
     * layout lacking any required id fails right after inflating.
     */
    public static ActivityMainBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.activity_main, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View view) {
        // Each step stores the id about to be searched in id before the lookup. When a search
        // returns null, the throw below reports exactly that id, and later views are not searched.
        int id = R.id.bottomNav;
        // findChildViewById searches the views under the given root for this id and returns null
        // when none matches.
        BottomNavigationView bottomNav = (BottomNavigationView) ViewBindings.findChildViewById(view, id);
        if (bottomNav != null) {
            id = R.id.btnFav;
            ImageButton btnFav = (ImageButton) ViewBindings.findChildViewById(view, id);
            if (btnFav != null) {
                id = R.id.btnHeaderAction;
                ImageButton btnHeaderAction = (ImageButton) ViewBindings.findChildViewById(view, id);
                if (btnHeaderAction != null) {
                    id = R.id.btnNext;
                    ImageButton btnNext = (ImageButton) ViewBindings.findChildViewById(view, id);
                    if (btnNext != null) {
                        id = R.id.btnPlay;
                        ImageButton btnPlay = (ImageButton) ViewBindings.findChildViewById(view, id);
                        if (btnPlay != null) {
                            id = R.id.btnPrev;
                            ImageButton btnPrev = (ImageButton) ViewBindings.findChildViewById(view, id);
                            if (btnPrev != null) {
                                id = R.id.btnProfile;
                                ImageButton btnProfile = (ImageButton) ViewBindings.findChildViewById(view, id);
                                if (btnProfile != null) {
                                    id = R.id.btnSearch;
                                    ImageButton btnSearch = (ImageButton) ViewBindings.findChildViewById(view, id);
                                    if (btnSearch != null) {
                                        id = R.id.chipRow;
                                        LinearLayout chipRow = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                        if (chipRow != null) {
                                            id = R.id.chipScroll;
                                            HorizontalScrollView chipScroll = (HorizontalScrollView) ViewBindings.findChildViewById(view, id);
                                            if (chipScroll != null) {
                                                id = R.id.emptyText;
                                                TextView emptyText = (TextView) ViewBindings.findChildViewById(view, id);
                                                if (emptyText != null) {
                                                    id = R.id.header;
                                                    LinearLayout header = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                    if (header != null) {
                                                        id = R.id.headerSubtitle;
                                                        TextView headerSubtitle = (TextView) ViewBindings.findChildViewById(view, id);
                                                        if (headerSubtitle != null) {
                                                            id = R.id.headerTitle;
                                                            TextView headerTitle = (TextView) ViewBindings.findChildViewById(view, id);
                                                            if (headerTitle != null) {
                                                                id = R.id.miniPlayer;
                                                                LinearLayout miniPlayer = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                                if (miniPlayer != null) {
                                                                    id = R.id.miniProgress;
                                                                    ProgressBar miniProgress = (ProgressBar) ViewBindings.findChildViewById(view, id);
                                                                    if (miniProgress != null) {
                                                                        id = R.id.nowArtist;
                                                                        TextView nowArtist = (TextView) ViewBindings.findChildViewById(view, id);
                                                                        if (nowArtist != null) {
                                                                            id = R.id.nowCover;
                                                                            ImageView nowCover = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                            if (nowCover != null) {
                                                                                id = R.id.nowTitle;
                                                                                TextView nowTitle = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                if (nowTitle != null) {
                                                                                    id = R.id.searchInput;
                                                                                    EditText searchInput = (EditText) ViewBindings.findChildViewById(view, id);
                                                                                    if (searchInput != null) {
                                                                                        id = R.id.topBlock;
                                                                                        LinearLayout topBlock = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                                                        if (topBlock != null) {
                                                                                            id = R.id.trackList;
                                                                                            RecyclerView trackList = (RecyclerView) ViewBindings.findChildViewById(view, id);
                                                                                            if (trackList != null) {
                                                                                                // Reached only when all 22 lookups succeeded. The
                                                                                                // root is cast to ConstraintLayout, so a layout
                                                                                                // whose top element has another class throws
                                                                                                // ClassCastException here.
                                                                                                return new ActivityMainBinding((ConstraintLayout) view, bottomNav, btnFav, btnHeaderAction, btnNext, btnPlay, btnPrev, btnProfile, btnSearch, chipRow, chipScroll, emptyText, header, headerSubtitle, headerTitle, miniPlayer, miniProgress, nowArtist, nowCover, nowTitle, searchInput, topBlock, trackList);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only missing views end here. For example, if nowCover and trackList are both absent, the
        // walk finds the first 17 views and stops at the 18th, nowCover, with id set to
        // R.id.nowCover. The message names only that resource, and trackList stays unchecked until
        // nowCover is present.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
