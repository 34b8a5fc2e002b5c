// Stand-in for the Login with Amazon SDK (a sign-in service that cannot be had here): the user cancelled.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
    private final String description;

    public AuthCancellation(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "AuthCancellation: " + description;
    }
}
