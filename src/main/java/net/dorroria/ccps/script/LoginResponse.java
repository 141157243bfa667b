/*
 * Pairs a login outcome with a locations array for scripts, exposing the status as its enum
 * constant name.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONArray;

final class LoginResponse {

    private LoginStatus loginStatus;
    private JSONArray locations;

    public LoginResponse(LoginStatus loginStatus, JSONArray locations) {
        super();
        this.loginStatus = loginStatus;
        this.locations = locations;
    }

    @ScriptCallable
    public final String getLoginStatus() {
        // Scripts receive the constant name, e.g. "INVALID_CREDENTIALS", and compare against these
        // strings.
        return loginStatus.toString();
    }

    @ScriptCallable
    public final JSONArray getLocations() {
        return locations;
    }

    enum LoginStatus {
        SUCCESS, NO_CONNECTION_DETECTED, CONNECTION_FAILED, INVALID_CREDENTIALS, UNKNOWN_ERROR
    }

}
