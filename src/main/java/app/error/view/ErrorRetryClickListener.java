/*
 * Forwards a view click to the retry listener held by an error fragment.
 */
package app.error.view;

import android.view.View;

import com.ixravio.ion.error.IonErrorFragment;

public final class ErrorRetryClickListener implements View.OnClickListener {
    public final IonErrorFragment errorFragment;

    public ErrorRetryClickListener(IonErrorFragment ionErrorFragment) {
        this.errorFragment = ionErrorFragment;
    }

    @Override
    public final void onClick(View view) {
        // Reads retryListener at click time, so a listener assigned after construction is the one
        // called; it must be non-null by then.
        this.errorFragment.retryListener.onRetry();
    }
}
