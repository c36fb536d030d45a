package com.ixravio.ion.request.security;

import android.content.Context;

import com.ixravio.ion.request.CernRequest;

/**
 * Something that sends requests on behalf of a screen or service (IonActivity, IonFragment, IonIntentService):
 * it tags the requests it adds, so they can be cancelled with it.
 */
public interface IonRequestContext {

    /**
     * Tags the request for this context and adds it to the application's request queue.
     *
     * @return the request given
     */
    <T, S extends CernRequest<T>> S addRequest(S request);

    /**
     * @return the context to build requests and dialogs with
     */
    Context getIonContext();

    /**
     * @return the base URL of the server, or null if none is known yet
     */
    String getBaseUrl();
}
