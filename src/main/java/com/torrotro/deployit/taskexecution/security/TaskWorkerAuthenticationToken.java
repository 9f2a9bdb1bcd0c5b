package com.torrotro.deployit.taskexecution.security;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Authenticates a task worker as the owner of the task it runs; the owner's name is both principal
 * and credentials. Without authorities (null) it is the unauthenticated request a worker sends.
 */
public class TaskWorkerAuthenticationToken extends AbstractAuthenticationToken {
    private final String taskOwner;

    public TaskWorkerAuthenticationToken(String taskOwner, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.taskOwner = taskOwner;
        setAuthenticated(authorities != null);
    }

    @Override
    public Object getCredentials() {
        return taskOwner;
    }

    @Override
    public Object getPrincipal() {
        return taskOwner;
    }
}
