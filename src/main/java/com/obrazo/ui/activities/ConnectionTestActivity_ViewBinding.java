/*
 * ButterKnife binding for ConnectionTestActivity. The constructor looks up thirteen views under
 * the window's decor view, or under a given root, and stores them in the activity's fields; unbind
 * clears them again. The binding keeps a reference to the activity until unbind, and unbind may
 * run only once.
 */
package com.obrazo.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obrazo.R;
import com.obrazo.ui.widgets.ArcProgressBar;
import com.obrazo.ui.widgets.TextAlignedRoundCornerProgressBar;

/**
 * Binds ConnectionTestActivity's views by id. findRequired* throws if an id is missing from the
 * layout or has the wrong view type.
 */
public class ConnectionTestActivity_ViewBinding implements Unbinder {
  private ConnectionTestActivity target;

  @UiThread
  public ConnectionTestActivity_ViewBinding(ConnectionTestActivity target) {
    // The decor view is the search root, so the activity's content view must be set before this
    // binding is created, or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectionTestActivity_ViewBinding(ConnectionTestActivity target, View source) {
    this.target = target;

    // The four containers are bound as plain Views with no type check; the string argument only
    // names the field in the error message if the lookup fails.
    target.webBrowsingContainer = Utils.findRequiredView(source, R.id.web_browsing_container, "field 'webBrowsingContainer'");
    target.videoStreamingContainer = Utils.findRequiredView(source, R.id.video_streaming_container, "field 'videoStreamingContainer'");
    target.webProgressContainer = Utils.findRequiredView(source, R.id.web_progress_container, "field 'webProgressContainer'");
    target.videoProgressContainer = Utils.findRequiredView(source, R.id.video_progress_container, "field 'videoProgressContainer'");
    target.webProgressTextView = Utils.findRequiredViewAsType(source, R.id.web_progress_text, "field 'webProgressTextView'", TextView.class);
    target.videoProgressTextView = Utils.findRequiredViewAsType(source, R.id.video_progress_text, "field 'videoProgressTextView'", TextView.class);
    // These ids must point at exactly these progress widget classes in the layout, or the typed
    // lookup throws.
    target.webProgressView = Utils.findRequiredViewAsType(source, R.id.web_progress_view, "field 'webProgressView'", TextAlignedRoundCornerProgressBar.class);
    target.videoProgressView = Utils.findRequiredViewAsType(source, R.id.video_progress_view, "field 'videoProgressView'", TextAlignedRoundCornerProgressBar.class);
    target.webBrowsingScore = Utils.findRequiredViewAsType(source, R.id.web_browsing_score, "field 'webBrowsingScore'", ArcProgressBar.class);
    target.videoStreamingScore = Utils.findRequiredViewAsType(source, R.id.video_streaming_score, "field 'videoStreamingScore'", ArcProgressBar.class);
    target.webBrowsingMark = Utils.findRequiredViewAsType(source, R.id.web_browsing_mark, "field 'webBrowsingMark'", TextView.class);
    target.videoStreamingMark = Utils.findRequiredViewAsType(source, R.id.video_streaming_mark, "field 'videoStreamingMark'", TextView.class);
    // Only the view is bound; no click listener is attached here.
    target.startButton = Utils.findRequiredViewAsType(source, R.id.start_button, "field 'startButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read into a local and cleared first, so a second unbind finds null and throws
    // instead of clearing the fields twice.
    ConnectionTestActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field releases the views while the activity object lives on; the activity must
    // not use them after unbind.
    target.webBrowsingContainer = null;
    target.videoStreamingContainer = null;
    target.webProgressContainer = null;
    target.videoProgressContainer = null;
    target.webProgressTextView = null;
    target.videoProgressTextView = null;
    target.webProgressView = null;
    target.videoProgressView = null;
    target.webBrowsingScore = null;
    target.videoStreamingScore = null;
    target.webBrowsingMark = null;
    target.videoStreamingMark = null;
    target.startButton = null;
  }
}
