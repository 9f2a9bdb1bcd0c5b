/*
 * Turns Spring Security authentication events into audit events on the shared event bus, with the
 * authentication's name as the username. Successes become a LoginEvent and bad-credential failures
 * an UnsuccessfulLoginEvent.
 */
package com.torrotro.deployit.audit;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.engine.spi.event.LoginEvent;
import com.torrotro.deployit.engine.spi.event.UnsuccessfulLoginEvent;
import com.torrotro.deployit.event.EventBusHolder;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationEventListener implements ApplicationListener<AbstractAuthenticationEvent> {

    @Override
    public void onApplicationEvent(AbstractAuthenticationEvent event) {

        final Authentication auth = event.getAuthentication();
        // Events with no authentication or an empty name are dropped, so no audit record has a
        // blank user.
        if (null != auth && Strings.isNotEmpty(auth.getName())) {
            String auditUsername = event.getAuthentication().getName();

            // Only bad-credential failures are audited; any other failure subtype falls through
            // and publishes nothing.
            if (event instanceof AuthenticationFailureBadCredentialsEvent) {
                EventBusHolder.publish(new UnsuccessfulLoginEvent(auditUsername));
            } else if (event instanceof AuthenticationSuccessEvent) {
                EventBusHolder.publish(new LoginEvent(auditUsername));
            }
        }
    }
}
