// Stand-in for the Login with Amazon SDK (a sign-in service that cannot be had here): builds scopes.
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

public final class ScopeFactory {
    public static Scope scopeNamed(String name, JSONObject data) {
        return new Scope(name, data);
    }
}
