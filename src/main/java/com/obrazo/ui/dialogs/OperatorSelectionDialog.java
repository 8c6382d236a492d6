/*
 * Builds a MaterialDialog with a custom layout listing operator scores. When the dialog is shown,
 * the builder wires the close button and the list, then fetches reviews for the current country on
 * an IO thread and fills the list on the main thread. Picking an operator dismisses the dialog and
 * reports the operator to the listener. A failed fetch dismisses the dialog. The ApiService has to
 * be supplied through apiService() before the dialog is shown, since loadReviews calls it.
 * Dismissal drops the listener and the pending request.
 */
package com.obrazo.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.R;
import com.obrazo.networking.ApiService;
import com.obrazo.networking.beans.response.Operator;
import com.obrazo.networking.beans.response.Review;
import com.obrazo.ui.adapters.OperatorsScoreListAdapter;
import com.obrazo.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class OperatorSelectionDialog extends MaterialDialog {
    public interface Listener {
        void onFinish(Operator operator);
    }

    protected OperatorSelectionDialog(OperatorSelectionDialog.Builder builder) {
        super(builder);
    }

    public static class Builder extends MaterialDialog.Builder {

        private ApiService api;
        /**
         * Cleared rather than disposed on dismissal, so the same builder can start a new request
         * when the dialog is shown again.
         */
        private CompositeDisposable disposables = new CompositeDisposable();
        private Listener selectionListener;

        public Builder(@NonNull Context ctx) {
            super(ctx);
            customView(R.layout.operator_selection_dialog, false);
            // The dialog closes only through the close button, a selection or a load error.
            autoDismiss(false);
            // Setup waits until the dialog is shown, because the custom view and its children are
            // only looked up from the live dialog.
            showListener(di -> setupDialog(ctx, di));
            // Drops the listener on dismissal, so the builder keeps no reference to it afterward,
            // and stops a reviews request still running.
            dismissListener(this::clearListener);
        }

        private void clearListener(DialogInterface di) {
            selectionListener = null;
            disposables.clear();
        }

        private void setupDialog(Context ctx, DialogInterface di) {
            MaterialDialog dialog = (MaterialDialog) di;
            View customView = dialog.getCustomView();
            // Without the custom view there is nothing to wire, and no reviews request is made.
            if (customView == null) {
                return;
            }

            ImageButton closeButton = customView.findViewById(R.id.close_button);
            closeButton.setOnClickListener(v -> di.dismiss());

            RecyclerView recyclerView = customView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
            recyclerView.setAdapter(new OperatorsScoreListAdapter(operator -> {
                // The dialog is dismissed before the listener receives the chosen operator.
                di.dismiss();
                if (selectionListener != null) {
                    selectionListener.onFinish(operator);
                }
            }));

            // Runs after the adapter is attached, so showReviews finds it on the RecyclerView.
            loadReviews(dialog, customView);
        }

        public void loadReviews(MaterialDialog dialog, View view) {
            ProgressBar progressBar = view.findViewById(R.id.progress_bar);
            View content = view.findViewById(R.id.content_view);
            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            // The country code comes from the shared Utils instance. doFinally swaps the spinner
            // for the content after both success and error. An error closes the dialog without a
            // message.
            disposables.add(api.getReviews(Utils.getInstance().iso)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> hideLoading(progressBar, content))
                    .subscribe(review -> showReviews(recyclerView, review), error -> dismissOnError(dialog, error)));
        }

        public OperatorSelectionDialog.Builder apiService(ApiService api) {
            this.api = api;
            return this;
        }

        public OperatorSelectionDialog.Builder listener(Listener listener) {
            this.selectionListener = listener;
            return this;
        }

        /**
         * Swaps the progress bar for the content view; runs after every finished request.
         */
        private static void hideLoading(ProgressBar bar, View content) throws Exception {
            bar.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }

        private static void showReviews(RecyclerView rv, Review review) throws Exception {
            // The adapter is the one installed in setupDialog; the null check skips the update if
            // none is set.
            OperatorsScoreListAdapter adapter = (OperatorsScoreListAdapter) rv.getAdapter();
            if (adapter != null) {
                adapter.setReview(review.operators);
            }
        }

        /**
         * The error itself is not shown; the dialog just closes.
         */
        private static void dismissOnError(MaterialDialog dialog, Throwable throwable) throws Exception {
            dialog.dismiss();
        }

    }
}
