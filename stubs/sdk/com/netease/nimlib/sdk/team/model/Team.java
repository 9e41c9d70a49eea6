/*
 * Stand-in for the NIM SDK's Team (see com.netease.nimlib.sdk.NimService): a team by its id.
 */
package com.netease.nimlib.sdk.team.model;

public class Team {

    private final String id;

    public Team(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
