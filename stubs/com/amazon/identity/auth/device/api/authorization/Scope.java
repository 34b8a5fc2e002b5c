// Stand-in for the Login with Amazon SDK (a sign-in service that cannot be had here): a requested scope.
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

public class Scope {
    public final String name;
    public final JSONObject data;

    Scope(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }
}
