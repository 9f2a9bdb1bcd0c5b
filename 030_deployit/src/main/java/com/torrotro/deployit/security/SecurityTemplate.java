/*
 * Runs a callback under a temporary Authentication in the thread's Spring SecurityContext.
 * executeAs swaps in a username/password token, calls the callback, and puts the previous
 * authentication back in a finally block, so it is restored even when the callback throws.
 */
package com.torrotro.deployit.security;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityTemplate {

    public static <T> T executeAsAdmin(SecurityCallback<T> callback){
        return executeAs("admin", "admin", callback);    	
    }

    public static <T> T executeAs(Authentication authentication, SecurityCallback<T> callback){
        // Only the name is carried over: the password is empty and the original's authorities and
        // details are not copied.
        return executeAs(authentication.getName(), "", callback);    	
    }

    public static <T> T executeAs(String user, String password,SecurityCallback<T> callback){
        Authentication oldAuth = setCredentials(user, password);
        try {
            return callback.doAs();
        } finally {
            restoreAuthentication(oldAuth);
        }
    }
    
    public static Authentication setCredentials(String user, String password){
        // The two-argument token constructor leaves the token marked unauthenticated.
        return setAuthentication(new UsernamePasswordAuthenticationToken(user,password));    	
    }

    public static Authentication setAuthentication(Authentication auth){
        SecurityContext ctx = SecurityContextHolder.getContext();
        Authentication oldAuth =  ctx.getAuthentication();
        ctx.setAuthentication(auth);
        return oldAuth;
    }

    public static void restoreAuthentication(Authentication oldAuth){
        SecurityContext ctx = SecurityContextHolder.getContext();
        ctx.setAuthentication(oldAuth);    	
    }
}
