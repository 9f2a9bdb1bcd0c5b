/*
 * Lets Spring property placeholders hold encoded values: each value is passed through
 * StringCoder.decode before it is substituted into bean definitions.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.conversion.StringCoder;

import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Extension of the {@link PropertyPlaceholderConfigurer} that decodes property values using the {@link
 * StringCoder}.
 *
 */
public class DecodingPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    @Override
    protected String convertPropertyValue(String strVal) {
        String decoded = StringCoder.decode(strVal);
        // Only values that decoding changed are logged, and the message shows the value as read,
        // before decoding.
        if (logger.isDebugEnabled() && !strVal.equals(decoded)) {
            logger.debug("Decoded property value: " + strVal);
        }
        return decoded;
    }

    private static final Logger logger = LoggerFactory.getLogger(DecodingPropertyPlaceholderConfigurer.class);
}
