/*
 * Extends Spring's placeholder configurer so that each value string reaching placeholder parsing
 * is first passed through StringCoder.decode and only then resolved by the parent in the usual
 * way.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.conversion.StringCoder;

import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class DecodingPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
    private static final Logger logger = LoggerFactory.getLogger(DecodingPropertyPlaceholderConfigurer.class);

    @Override
    @SuppressWarnings("rawtypes")
    protected String parseStringValue(String strVal, Properties props, Set visitedPlaceholders) throws BeanDefinitionStoreException {
        // Decoding runs before the parent looks for placeholders, so any placeholder in the
        // decoded text is still resolved.
        final String strValDecoded = StringCoder.decode(strVal);
        // This logs only when decoding changed the string, and the equality test is skipped
        // entirely unless debug logging is on.
        if (logger.isDebugEnabled() && !strVal.equals(strValDecoded)) {
            logger.debug("Decoded property value: " + strVal);
        }
        return super.parseStringValue(strValDecoded, props, visitedPlaceholders);
    }
}
