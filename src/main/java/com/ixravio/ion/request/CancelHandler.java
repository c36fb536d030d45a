package com.ixravio.ion.request;

/**
 * Cleans up long-running work when a {@link CernRequest} is cancelled (see {@link CernRequest#setCancelHandler}).
 */
public interface CancelHandler {

    /**
     * Called from {@link CernRequest#cancel()}.
     *
     * @param request the request being cancelled
     * @return true to let Volley cancel the request, false to keep it running
     */
    boolean cancel(CernRequest<?> request);
}
