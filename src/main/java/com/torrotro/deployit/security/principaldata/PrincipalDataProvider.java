/*
 * Reports whether a user name exists in the server's user store. A successful read marks it found,
 * a NotFoundException marks it not found, and any other failure of the read propagates to the
 * caller.
 */
package com.torrotro.deployit.security.principaldata;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.UserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Looks a user name up in the server's user store. */
@Component
public class PrincipalDataProvider {
    @Autowired
    private UserService userService;

    public UserData getUserData(String username) {
        try {
            userService.read(username);
            return new UserData(username, true);
        } catch (NotFoundException e) {
            return new UserData(username, false);
        }
    }
}
