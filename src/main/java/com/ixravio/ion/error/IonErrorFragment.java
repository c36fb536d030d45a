package com.ixravio.ion.error;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.error.view.ErrorRetryClickListener;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.R;

/**
 * A full-view error panel with a message and a Retry button, placed over a container of the
 * activity. Retry calls {@link #retryListener}; the host activity is taken as the listener when it
 * implements {@link RetryListener}.
 */
public class IonErrorFragment extends Fragment {
    private static final String TAG = IonErrorFragment.class.getSimpleName();
    private static final String FRAGMENT_TAG = IonErrorFragment.class.getName();
    private static final String ERROR_ARG = "error";

    /**
     * Called when the user taps Retry.
     */
    public interface RetryListener {
        void onRetry();
    }

    public RetryListener retryListener;

    /**
     * Shows the panel for the error in the given container, replacing a panel already shown.
     */
    public static void showErrorFragment(FragmentActivity activity, IonError error, int containerId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Logger.d(TAG, "showErrorFragment " + error);
        IonErrorFragment fragment = new IonErrorFragment();
        Bundle args = new Bundle();
        args.putString(ERROR_ARG, error != null ? error.name() : IonError.SYSTEM_ERROR.name());
        fragment.setArguments(args);
        if (activity instanceof RetryListener) {
            fragment.retryListener = (RetryListener) activity;
        }
        // State loss is allowed: the panel is shown from web view callbacks that may come late.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Removes the panel, if one is shown.
     */
    public static void removeErrorFragment(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A fragment restored by the system has no listener yet.
        if (retryListener == null && context instanceof RetryListener) {
            retryListener = (RetryListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ion_error_fragment, container, false);

        IonError error = IonError.SYSTEM_ERROR;
        Bundle args = getArguments();
        if (args != null && args.getString(ERROR_ARG) != null) {
            error = IonError.valueOf(args.getString(ERROR_ARG));
        }
        TextView message = view.findViewById(R.id.ion_error_message);
        message.setText(error == IonError.NO_CONNECTION ? R.string.error_no_connection_message : R.string.error_system_message);

        view.findViewById(R.id.ion_error_retry_button).setOnClickListener(new ErrorRetryClickListener(this));
        return view;
    }
}
