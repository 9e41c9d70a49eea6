/*
 * Stand-in for the NIM SDK's TeamService (see com.netease.nimlib.sdk.NimService): teams kept in
 * memory. createTeam makes a team owned by the logged-in account; queryTeamList lists the teams
 * it is in; dismissTeam (owner only), applyJoinTeam (809 when already a member), quitTeam (not
 * the owner) and addMembers (809 when all are members already) change them. 403 = not allowed,
 * 404 = no such team.
 */
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimService;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TeamService {

    public InvocationFuture<CreateTeamResult> createTeam(Map<TeamFieldEnum, Serializable> fields,
                                                         TeamTypeEnum type, String postscript, List<String> members) {
        return NimService.createTeam(members);
    }

    public InvocationFuture<List<Team>> queryTeamList() {
        return NimService.queryTeamList();
    }

    public InvocationFuture<Void> dismissTeam(String teamId) {
        return NimService.dismissTeam(teamId);
    }

    public InvocationFuture<Team> applyJoinTeam(String teamId, String postscript) {
        return NimService.applyJoinTeam(teamId);
    }

    public InvocationFuture<Void> quitTeam(String teamId) {
        return NimService.quitTeam(teamId);
    }

    public InvocationFuture<List<String>> addMembers(String teamId, List<String> accounts) {
        return NimService.addMembers(teamId, accounts);
    }
}
