/*
 * Provides a stateless Volley request filter that matches every request it sees, so a queue-wide
 * operation given this filter reaches all queued requests.
 */
package app.security.listeners;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * A {@link com.android.volley.RequestQueue.RequestFilter} that allows all requests.
 */
public final class AllowAllRequestFilter implements RequestQueue.RequestFilter {
    public static final AllowAllRequestFilter INSTANCE = new AllowAllRequestFilter();

    @Override
    public boolean apply(final Request<?> request) {
        return true;
    }
}
