// Stand-in for the SDN controller's SharedSecret service: called members only.
package com.hp.sdn.auth;

import com.hp.api.auth.Authentication;

import java.util.UUID;

/** The controller's service token, made when the controller starts. */
public class SharedSecret {

    private final Authentication auth = new Authentication(UUID.randomUUID().toString());

    public Authentication auth() {
        return auth;
    }
}
