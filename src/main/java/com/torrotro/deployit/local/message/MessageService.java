package com.torrotro.deployit.local.message;

import org.springframework.stereotype.Service;

/** The server's user messages: those of the deploy bundle, their {0}, {1}, … filled with the arguments. */
@Service
public class MessageService {
    public String getMessage(String key, Object... args) {
        return ProductName.DEPLOY.getMessage(key, args);
    }
}
