package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;

import java.util.List;

/**
 * The users of the repository's own user store. An unknown name makes read, modifyPassword and
 * delete throw NotFoundException.
 */
public interface UserService {

    /**
     * @throws com.torrotro.deployit.security.authentication.UserAlreadyExistsException if the name is taken
     */
    void create(String username, String password);

    User read(String username);

    List<String> listUsernames();

    /**
     * Names containing q (all names for a null or empty q), in the given order and page.
     */
    List<String> listUsernames(String q, Paging paging, Ordering order);

    long countUsers(String q);

    void modifyPassword(String username, String newPassword);

    /**
     * @throws IllegalArgumentException if oldPassword is not the user's current password
     */
    void modifyPassword(String username, String newPassword, String oldPassword);

    void delete(String username);
}
