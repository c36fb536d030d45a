/*
 * Base IntentService that tags each request it queues with a tag unique to the instance, so
 * onDestroy can cancel those requests and any pending failed requests carrying that tag.
 */
package com.ixravio.ion.security;

import android.app.IntentService;
import android.content.Context;

import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;

import java.util.UUID;

public abstract class IonIntentService extends IntentService implements IonRequestContext {

    private final String queueTag;

    public IonIntentService(final String name) {
        super(name);
        // Canonical class name plus a random UUID, so instances of the same service class get
        // distinct tags.
        queueTag = this.getClass().getCanonicalName() + UUID.randomUUID();
    }

    @Override
    public <T, S extends CernRequest<T>> S addRequest(final S request) {
        request.setTag(queueTag);
        IonApplication.getInstance().getQueue().add(request);
        return request;
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    @Override
    public void onDestroy() {
        IonApplication.getInstance().getQueue().cancelAll(queueTag);
        RequestHelper.cancelPendingFailedRequests(queueTag);
        super.onDestroy();
    }

    @Override
    public Context getIonContext() {
        return this;
    }
}
