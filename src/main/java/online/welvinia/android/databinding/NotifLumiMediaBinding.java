/*
 * Binds the views of the notif_lumi_media layout: two text views, an image view and four image
 * buttons under a LinearLayout root. Each field is final and set once by the private constructor.
 * Instances therefore come only from bind, reached directly or through either inflate overload.
 * bind looks up the seven IDs in a fixed order and throws naming the first one absent, so every
 * public field of a returned instance is non-null.
 */
package online.welvinia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.welvinia.android.R;

public final class NotifLumiMediaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView notifArtist;

  @NonNull
  public final ImageView notifCover;

  @NonNull
  public final ImageButton notifFav;

  @NonNull
  public final ImageButton notifNext;

  @NonNull
  public final ImageButton notifPlay;

  @NonNull
  public final ImageButton notifPrev;

  @NonNull
  public final TextView notifTitle;

  /**
   * Only bind calls this, after every lookup has returned a non-null view, so the constructor
   * itself does no checks.
   */
  private NotifLumiMediaBinding(@NonNull LinearLayout rootView, @NonNull TextView notifArtist,
      @NonNull ImageView notifCover, @NonNull ImageButton notifFav, @NonNull ImageButton notifNext,
      @NonNull ImageButton notifPlay, @NonNull ImageButton notifPrev,
      @NonNull TextView notifTitle) {
    this.rootView = rootView;
    this.notifArtist = notifArtist;
    this.notifCover = notifCover;
    this.notifFav = notifFav;
    this.notifNext = notifNext;
    this.notifPlay = notifPlay;
    this.notifPrev = notifPrev;
    this.notifTitle = notifTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotifLumiMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // This gives the layout no parent, so it is inflated without parent-supplied layout params and
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotifLumiMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated detached. It is attached by the separate addView call below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.notif_lumi_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotifLumiMediaBinding bind(@NonNull View rootView) {
    int id;
    // id records the lookup in progress, so after a break the exception names exactly the view
    // that failed. For example, if notif_fav is missing, the artist and cover lookups have already
    // succeeded, the remaining four are skipped, and the message reports notif_fav.
    missingId: {
      id = R.id.notif_artist;
      TextView notifArtist = ViewBindings.findChildViewById(rootView, id);
      if (notifArtist == null) {
        break missingId;
      }

      id = R.id.notif_cover;
      ImageView notifCover = ViewBindings.findChildViewById(rootView, id);
      if (notifCover == null) {
        break missingId;
      }

      id = R.id.notif_fav;
      ImageButton notifFav = ViewBindings.findChildViewById(rootView, id);
      if (notifFav == null) {
        break missingId;
      }

      id = R.id.notif_next;
      ImageButton notifNext = ViewBindings.findChildViewById(rootView, id);
      if (notifNext == null) {
        break missingId;
      }

      id = R.id.notif_play;
      ImageButton notifPlay = ViewBindings.findChildViewById(rootView, id);
      if (notifPlay == null) {
        break missingId;
      }

      id = R.id.notif_prev;
      ImageButton notifPrev = ViewBindings.findChildViewById(rootView, id);
      if (notifPrev == null) {
        break missingId;
      }

      id = R.id.notif_title;
      TextView notifTitle = ViewBindings.findChildViewById(rootView, id);
      if (notifTitle == null) {
        break missingId;
      }

      // This is reached only after all seven views were found. The root must be a LinearLayout, or
      // the cast throws ClassCastException.
      return new NotifLumiMediaBinding((LinearLayout) rootView, notifArtist, notifCover, notifFav,
          notifNext, notifPlay, notifPrev, notifTitle);
    }
    // The numeric ID is turned into its resource name so the message is readable. The code relies
    // on id having been set inside the block before any break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
