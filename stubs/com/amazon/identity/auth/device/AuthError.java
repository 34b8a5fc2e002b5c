// Stand-in for the Login with Amazon SDK (a sign-in service that cannot be had here): an authorization error.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
