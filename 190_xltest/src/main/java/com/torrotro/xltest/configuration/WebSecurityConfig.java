/*
 * Sets up HTTP security and the authentication provider from the xlt.authentication.method
 * setting. configure() and configureGlobal() both resolve that setting through
 * getAuthenticationMethod(), so an invalid value fails context startup. With none, CSRF is
 * switched off and an anonymous provider is installed. With any other value, the static assets,
 * the boot pages and the license endpoints are public, and every other request needs an HTTP Basic
 * login. The ldap and file branches decide where user credentials come from.
 */
package com.torrotro.xltest.configuration;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.typesafe.config.Config;
import com.torrotro.xltest.SystemProperties;
import com.torrotro.xltest.authentication.Http401AuthenticationEntryPoint;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.security.authentication.AnonymousAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity
@PropertySource("classpath:users.conf")
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(WebSecurityConfig.class);

    @Autowired
    private Config config;

    private SystemProperties.AuthenticationMethods getAuthenticationMethod() {
        try {
            // Lower-cases the setting before matching it to the enum, so LDAP and ldap both select
            // ldap. An unknown value becomes a RuntimeException whose message lists the accepted
            // values.
            return SystemProperties.AuthenticationMethods.valueOf(config.getString("xlt.authentication.method").toLowerCase());
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(String.format("Invalid value for System Property %s. Valid values are %s",
                    "xlt.authentication.method", Lists.newArrayList(SystemProperties.AuthenticationMethods.values())));
        }
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        switch (getAuthenticationMethod()) {
            case none:
                // No authorization rules are added, so this branch restricts no request.
                http.csrf().disable();
                break;
            // Covers ldap, file and any other enum value. They all share the same URL rules and
            // differ only in where users are looked up.
            default:
                // public resources and the license endpoints stay reachable without login
                http.csrf().disable().authorizeRequests()
                        .antMatchers("/", "/info/**", "/js/**", "/styles/**", "/fonts/**", "/images/**",
                                "/public/**", "/wro.xml", "/dev.less", "/booting.html", "/upgrading.html",
                                "/favicon.ico", "/favicon.png", "/XL_Test_Free_Edition.pdf", "/api/internal/license", "/api/internal/license/reload",
                                "/xltest.js", "/libs.js", "/xltest.css").permitAll()
                        .anyRequest().fullyAuthenticated()
                        .and().httpBasic()
                        .authenticationEntryPoint(new Http401AuthenticationEntryPoint()).realmName("XL TestView");
                break;
        }
    }

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        // Declared static so that this BeanFactoryPostProcessor can be created before the
        // configuration class itself, which lets placeholders resolve from users.conf.
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Autowired
    public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception {
        switch (getAuthenticationMethod()) {
            case none:
                // The provider matches anonymous tokens against this key string.
                auth.authenticationProvider(new AnonymousAuthenticationProvider("_"));
                break;

            case ldap:
                LOG.info("Enabling LDAP security");
                String ldapUrl = config.getString("xlt.authentication.ldap.url");
                String ldapUserDnPattern = config.getString("xlt.authentication.ldap.user-dn");
                // An empty or null user-dn switches to search mode. For example, setting user-dn
                // to an empty string makes the code use user-search-base and user-search-filter
                // instead. Every one of these keys must still exist, because getString throws on a
                // missing key.
                if (Strings.isNullOrEmpty(ldapUserDnPattern)) {
                    String ldapUserSearchBase = config.getString("xlt.authentication.ldap.user-search-base");
                    String ldapUserSearchFilter = config.getString("xlt.authentication.ldap.user-search-filter");
                    auth.ldapAuthentication()
                            .userSearchBase(ldapUserSearchBase)
                            .userSearchFilter(ldapUserSearchFilter)
                            .contextSource().url(ldapUrl);
                } else {
                    auth.ldapAuthentication()
                            .userDnPatterns(ldapUserDnPattern)
                            .contextSource().url(ldapUrl);
                }
                break;

            case file:
                LOG.info("Enabling simple file based security");
                Properties users = new Properties();
                // Loaded from the classpath root, and try-with-resources closes the stream. Each
                // entry uses the username=password,authority[,authority][,enabled|disabled] format
                // that InMemoryUserDetailsManager expects.
                try (InputStream usersStream = getClass().getResourceAsStream("/users.conf")) {
                    users.load(usersStream);
                }
                InMemoryUserDetailsManager inMemoryUserDetailsManager = new InMemoryUserDetailsManager(users);
                auth.userDetailsService(inMemoryUserDetailsManager);
                break;

            default:
                // Any other enum value registers no provider here.
                break;
        }
    }
}
