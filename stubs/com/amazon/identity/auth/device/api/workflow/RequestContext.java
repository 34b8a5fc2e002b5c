// Stand-in for the Login with Amazon SDK (a sign-in service that cannot be had here): holds the
// listener that gets the outcome of the context's authorization requests.
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;

public class RequestContext {
    public final Context context;
    public AuthorizeListener listener;
    public AuthorizeRequest lastRequest;

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public void onResume() {
    }
}
