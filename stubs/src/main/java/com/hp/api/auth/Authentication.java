// Stand-in for the SDN controller SDK's Authentication: called members only.
package com.hp.api.auth;

/** An authentication with the controller, holding its token. */
public class Authentication {

    private final String token;

    public Authentication(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
