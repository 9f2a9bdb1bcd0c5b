/*
 * Turns Spring Security authentication events into the application's own failed-login, login and
 * logout events and publishes them on the shared event bus. Spring passes each
 * AbstractAuthenticationEvent to onApplicationEvent, which takes the username and chooses what to
 * publish from the event's concrete type.
 */
package com.torrotro.deployit.audit;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.engine.spi.event.LoginEvent;
import com.torrotro.deployit.engine.spi.event.LogoutEvent;
import com.torrotro.deployit.engine.spi.event.UnsuccessfulLoginEvent;
import com.torrotro.deployit.event.EventBusHolder;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.authentication.event.LogoutSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationEventListener implements ApplicationListener<AbstractAuthenticationEvent> {

	@Override
	public void onApplicationEvent(AbstractAuthenticationEvent event) {
		final Authentication authentication = event.getAuthentication();
		// An event with no authentication or an empty name publishes nothing, so nameless attempts
		// leave no audit trace.
		if (null != authentication && Strings.isNotEmpty(authentication.getName())) {
			String username = event.getAuthentication().getName();
			// Any other subtype, such as a failure other than bad credentials, matches no branch
			// and is dropped.
			if (event instanceof AuthenticationFailureBadCredentialsEvent) {
				EventBusHolder.publish(new UnsuccessfulLoginEvent(username));
			} else if (event instanceof AuthenticationSuccessEvent) {
				EventBusHolder.publish(new LoginEvent(username));
			} else if (event instanceof LogoutSuccessEvent) {
				EventBusHolder.publish(new LogoutEvent(username));
			}
		}
	}

}
