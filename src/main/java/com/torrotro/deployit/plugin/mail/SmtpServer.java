/*
 * Holds the settings of one SMTP server as a configuration item and sends plain-text or HTML mail
 * through Jakarta Mail. sendMessage builds a MimeMessage on a Session that is created on first
 * use. The session takes its properties from the host, port, from address, an auth flag and the
 * user-supplied smtpProperties map, and its authenticator supplies the stored credentials. The
 * sendTestMail control task returns one step that calls sendMessage with the test address when it
 * runs. The static getMailServer methods pick the server for an environment: the environment's own
 * smtpServer property first, then a repository-wide server named defaultSmtpServer, and an
 * IllegalArgumentException when neither exists.
 */
package com.torrotro.deployit.plugin.mail;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ControlTask;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.TypeIcon;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.List;
import java.util.Map;
import java.util.Properties;

@Metadata(
    root = Metadata.ConfigurationItemRoot.CONFIGURATION,
    description = "SMTP Mail Server Configuration"
)
@TypeIcon("icons/types/mail.SmtpServer.svg")
public class SmtpServer extends BaseConfigurationItem {
    /**
     * findDefaultSmtpServer falls back to a server with exactly this name when an environment has
     * no server of its own.
     */
    public static final String DEFAULT_SMTP_SERVER_NAME = "defaultSmtpServer";

    @Property(
        description = "SMTP host"
    )
    private String host;

    @Property(
        defaultValue = "25",
        description = "SMTP port"
    )
    private int port;

    @Property(
        required = false,
        description = "Username to authenticate with host"
    )
    private String username;

    @Property(
        required = false,
        password = true,
        description = "Password to authenticate with host"
    )
    private String password;

    @Property(
        description = "Default from address to use for messages sent with this server."
    )
    private String fromAddress;

    @Property(
        required = false,
        description = "The address to which a test mail is sent when using the 'Send Test Mail' control task."
    )
    private String testAddress;

    /**
     * These entries are copied over the built-in session properties last, so a key such as
     * mail.smtp.auth set here replaces the value derived from username and password.
     */
    @Property(
        required = false,
        description = "Refer to https://javaee.github.io/javamail/docs/api/com/sun/mail/smtp/package-summary.html for all properties that can be used."
    )
    private Map<String, String> smtpProperties = Maps.newHashMap();

    /**
     * Being transient, the session is not stored with the item; getSession builds it on first use
     * and then reuses it for every later message from this instance.
     */
    private transient Session session;

    public void sendMessage(String subject, String msg, List<String> toAddresses, String fromAddress) throws MessagingException {
        sendMessage(subject, msg, toAddresses, fromAddress, false);
    }

    /**
     * Recipients are joined with commas and parsed again as one address list, so a single entry
     * may hold several addresses: ["a@x", "b@y, c@z"] yields three TO recipients. A malformed
     * address surfaces as a MessagingException before anything is sent.
     */
    public void sendMessage(String subject, String msg, List<String> toAddresses, String fromAddress, boolean isHtmlMsg) throws MessagingException {
        session = getSession();
        MimeMessage message = new MimeMessage(session);
        String addresses = Joiner.on(',').join(toAddresses);
        InternetAddress[] internetAddresses = InternetAddress.parse(addresses);
        message.setRecipients(Message.RecipientType.TO, internetAddresses);
        message.setSubject(subject);

        // When fromAddress is null or empty, no From header is set here; otherwise only the first
        // of its parsed addresses is used.
        if (!Strings.isNullOrEmpty(fromAddress)) {
            message.setFrom(InternetAddress.parse(fromAddress)[0]);
        }

        if (isHtmlMsg) {
            // With a null charset and the subtype "html" the body is sent as text/html; the other
            // branch sends text/plain.
            message.setText(msg, null, "html");
        } else {
            message.setText(msg);
        }

        // The message carries the cached session, so the connection uses that session's properties
        // and authenticator.
        Transport.send(message);
    }

    @ControlTask
    public List<Step> sendTestMail() {
        // The check runs when the task is invoked, before any step is built, so a missing
        // testAddress fails early instead of during execution.
        Checks.checkArgument(
                !Strings.isNullOrEmpty(testAddress),
                "Please fill in the testAddress property before trying to send a test mail."
        );

        // The anonymous step reads testAddress when it describes or runs itself, not when it is
        // created.
        Step step = new Step() {
            public int getOrder() {
                return 1;
            }

            public String getDescription() {
                return "Sending test mail to " + testAddress;
            }

            @Override
            public StepExitCode execute(ExecutionContext ctx) throws Exception {
                ctx.logOutput("Sending test mail...");
                // Passing null as the sender makes sendMessage skip the From header.
                sendMessage("Test Mail", "Test message from XL Deploy.", Lists.newArrayList(testAddress), null);
                ctx.logOutput("Sent successfully.");
                return StepExitCode.SUCCESS;
            }
        };

        return Lists.newArrayList(step);
    }

    /**
     * Settings are read only when the session is first built, so changes to host, port or
     * credentials after the first send are not picked up by this instance.
     */
    private Session getSession() {
        if (session == null) {
            session = Session.getInstance(getSessionProperties(), new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // username or password could be null when auth is disabled
                    return new PasswordAuthentication(
                            Strings.nullToEmpty(username),
                            Strings.nullToEmpty(password)
                    );
                }
            });
        }

        return session;
    }

    private Properties getSessionProperties() {
        Properties props = new Properties();

        // Authentication is turned on only when both username and password are non-empty; for
        // example, username "ops" with a null password gives "false".
        String authEnabled = "true";
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
            authEnabled = "false";
        }
        props.put("mail.smtp.auth", authEnabled);

        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.from", fromAddress);
        // Because putAll runs after the built-in keys, any matching key in smtpProperties wins.
        props.putAll(smtpProperties);

        return props;
    }

    public static SmtpServer getMailServer(DeploymentPlanningContext ctx) {
        // Uses the application being deployed, or the previous one when the context has no current
        // deployed application.
        DeployedApplication application = ctx.getDeployedApplication() == null ? ctx.getPreviousDeployedApplication() : ctx.getDeployedApplication();
        return getMailServer(application.getEnvironment(), ctx.getRepository());
    }

    public static SmtpServer getMailServer(Environment environment, Repository repo) {
        // An SmtpServer set directly on the environment takes precedence over the repository-wide
        // default.
        SmtpServer smtpServer = environment.<SmtpServer>getProperty("smtpServer");
        if (smtpServer == null) {
            smtpServer = findDefaultSmtpServer(repo);
        }
        if (smtpServer == null){
           throw new IllegalArgumentException(String.format(
                   "No default SmtpServer [%s] found under Configuration root, and Environment [%s] " +
                           "does not have an SmtpServer configured.",
                   DEFAULT_SMTP_SERVER_NAME,
                   environment.getId()
           ));
        }
        return smtpServer;
    }

    private static SmtpServer findDefaultSmtpServer(Repository repo) {
        // All SmtpServer items are searched. The first one whose name equals
        // DEFAULT_SMTP_SERVER_NAME exactly is returned, or null if there is none, which
        // getMailServer turns into an exception.
        List<SmtpServer> search = repo.search(Type.valueOf(SmtpServer.class));
        Optional<SmtpServer> configurationItemOptional = Iterables.tryFind(search, new Predicate<SmtpServer>() {
            @Override
            public boolean apply(SmtpServer input) {
                return input.getName().equals(DEFAULT_SMTP_SERVER_NAME);
            }
        });
        return configurationItemOptional.orNull();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public Map<String, String> getSmtpProperties() {
        return smtpProperties;
    }

    /**
     * The new map replaces the old one and is read when the session properties are built.
     */
    public void setSmtpProperties(Map<String, String> smtpProperties) {
        this.smtpProperties = smtpProperties;
    }

}
