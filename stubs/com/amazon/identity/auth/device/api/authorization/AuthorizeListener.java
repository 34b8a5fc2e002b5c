// Stand-in for the Login with Amazon SDK (a sign-in service that cannot be had here): receives the authorization outcome.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

public abstract class AuthorizeListener {
    public abstract void onSuccess(AuthorizeResult result);

    public abstract void onError(AuthError error);

    public abstract void onCancel(AuthCancellation cancellation);
}
