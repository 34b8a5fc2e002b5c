// Stand-in for the Login with Amazon SDK (a sign-in service that cannot be had here). It never asks a
// server: each request is granted later on the main looper, with a new authorization code, and the
// redirect URI and client id taken from the app's package.
package com.amazon.identity.auth.device.api.authorization;

import android.os.Handler;
import android.os.Looper;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import java.util.UUID;

public final class AuthorizationManager {
    public static void authorize(final AuthorizeRequest request) {
        final RequestContext context = request.context;
        context.lastRequest = request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String packageName = context.context.getPackageName();
                context.listener.onSuccess(new AuthorizeResult(UUID.randomUUID().toString(),
                        "amzn://" + packageName, "client." + packageName));
            }
        });
    }
}
