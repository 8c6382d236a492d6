/*
 * Binds ScoreFragment's view fields to an inflated layout and clears them again at teardown. The
 * constructor looks up each of the ten views by id under the given root and assigns it to the
 * fragment; the findRequired helpers throw if a view is absent or has the wrong type, and name the
 * field in the message. unbind sets the stored target to null first, so a second call finds null
 * and throws. It then nulls every bound field, leaving the fragment holding no views.
 */
package com.obrazo.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.obrazo.R;
import com.obrazo.ui.widgets.ArcProgressBar;

public class ScoreFragment_ViewBinding implements Unbinder {
  private ScoreFragment target;

  @UiThread
  public ScoreFragment_ViewBinding(ScoreFragment target, View source) {
    this.target = target;

    // Plain View lookups need no cast, while the typed lookups below check the view's class before
    // assigning it.
    target.webBrowsingContainer = Utils.findRequiredView(source, R.id.web_browsing_container, "field 'webBrowsingContainer'");
    target.videoStreamingContainer = Utils.findRequiredView(source, R.id.video_streaming_container, "field 'videoStreamingContainer'");
    target.webBrowsingMark = Utils.findRequiredViewAsType(source, R.id.web_browsing_mark, "field 'webBrowsingMark'", TextView.class);
    target.webBrowsingScore = Utils.findRequiredViewAsType(source, R.id.web_browsing_score, "field 'webBrowsingScore'", ArcProgressBar.class);
    target.videoStreamingMark = Utils.findRequiredViewAsType(source, R.id.video_streaming_mark, "field 'videoStreamingMark'", TextView.class);
    target.videoStreamingScore = Utils.findRequiredViewAsType(source, R.id.video_streaming_score, "field 'videoStreamingScore'", ArcProgressBar.class);
    target.infoContainer = Utils.findRequiredView(source, R.id.info_container, "field 'infoContainer'");
    target.infoTextView = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'infoTextView'", TextView.class);
    target.animationViewW = Utils.findRequiredViewAsType(source, R.id.web_browsing_animation, "field 'animationViewW'", LottieAnimationView.class);
    target.animationViewV = Utils.findRequiredViewAsType(source, R.id.video_streaming_animation, "field 'animationViewV'", LottieAnimationView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScoreFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webBrowsingContainer = null;
    target.videoStreamingContainer = null;
    target.webBrowsingMark = null;
    target.webBrowsingScore = null;
    target.videoStreamingMark = null;
    target.videoStreamingScore = null;
    target.infoContainer = null;
    target.infoTextView = null;
    target.animationViewW = null;
    target.animationViewV = null;
  }
}
