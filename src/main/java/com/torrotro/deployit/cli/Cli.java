/*
 * Starts the command-line client: parses options, sets up the terminal, resolves credentials,
 * configures a shared HttpClient, checks the server, and then hands control to an Interpreter that
 * runs a source file or a REPL. Startup order matters. main must set the static consoleReader
 * before the constructor runs, because credentials may be prompted for. Objects registered through
 * the ScriptEngineBuilder only reach engines built after registration, so getNewInterpreter must
 * come after construction. The static authentication is shared with the Interpreter, which reads
 * the current user name from it for its prompt.
 */
package com.torrotro.deployit.cli;

import com.google.common.io.Closeables;
import com.torrotro.deployit.cli.api.Proxies;
import com.torrotro.deployit.cli.api.ProxiesInstance;
import com.torrotro.deployit.cli.help.HelpScanner;
import com.torrotro.deployit.cli.ssl.SelfSignedCertificateAcceptingSocketFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.script.ScriptException;

import jline.TerminalFactory;
import jline.console.ConsoleReader;

import nl.javadude.scannit.Configuration;
import nl.javadude.scannit.Scannit;
import nl.javadude.scannit.scanner.TypeAnnotationScanner;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnusedDeclaration")
public class Cli {
    /**
     * Contents of the configuration file, loaded on the first readFromProperties call and reused
     * afterwards, so the username and password lookups read the file only once.
     */
    private static final AtomicReference<Properties> properties = new AtomicReference<Properties>();
    /**
     * Set by main before a Cli is constructed; createCredentials prompts through it and
     * getNewInterpreter hands it to the Interpreter.
     */
    private static ConsoleReader consoleReader;

    /**
     * Selects extension scripts ending in ".py" or ".cli"; the match is case-sensitive, so
     * "tool.PY" is skipped.
     */
    private static final FilenameFilter CLI_EXTENSION_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".py") || name.endsWith(".cli");
        }
    };

    /**
     * Collects named objects until an Interpreter builds a real engine from them.
     */
    private ScriptEngineBuilder scriptEngine;

    private CliOptions options;
    /**
     * Static so that Interpreter.getPrompt can reach the logged-in user through getAuthentication.
     */
    private static Authentication authentication;

    /**
     * The constructor performs the whole startup, including the server check, so it throws when
     * the server cannot be reached or rejects the credentials.
     */
    public Cli(CliOptions options) throws Exception {
        this.options = options;
        scriptEngine = createEngine();
        initialize();
    }

    private void printBanner() {
        bannerPrint("Welcome to the Deployit Jython CLI!");
        bannerPrint("Type 'help' to learn about the objects you can use to interact with Deployit.");
        bannerPrint("");
    }

    /**
     * Credentials must be set before init, which copies the username and password into the
     * HttpClient. The https protocol is registered before the first request. The server check runs
     * before any CLI object is registered, so a failed check stops startup first.
     */
    private void initialize() throws Exception {
        setAuthentication(createCredentials());
        setupSecureCommunications();
        authentication.init(options);
        attemptToConnectToServer(authentication);
        printBanner();
        registerCliObjects(createAndRegisterProxies(authentication));
    }

    /**
     * Protocol.registerProtocol is process-wide: every HttpClient in the JVM then uses this socket
     * factory for "https", with 443 as the default port.
     */
    private void setupSecureCommunications() {
        if (options.isSecured()) {
            ProtocolSocketFactory secureSocketFactory = new SelfSignedCertificateAcceptingSocketFactory();
            Protocol secureProtocol = new Protocol("https", secureSocketFactory, 443);
            Protocol.registerProtocol("https", secureProtocol);
        }
    }

    /**
     * The Proxies object is always handed on to registerCliObjects; scripts can only see it
     * directly as "proxies" when the expose option is set.
     */
    private Proxies createAndRegisterProxies(Authentication authentication) {
        Proxies proxies = new Proxies(options, authentication);
        if (options.isExposeProxies()) {
            System.out.println("Exposing Proxies!");
            scriptEngine.put("proxies", proxies);
        }
        return proxies;
    }

    /**
     * A null result from CliOptions.parse ends the program before any terminal is created. On a
     * startup failure the terminal is restored before the exception is rethrown; on success,
     * interpret restores it itself.
     */
    public static void main(String[] args) throws Exception {
        CliOptions options = CliOptions.parse(args);
        if (options == null) {
            return;
        }
        consoleReader = setupConsole();
        try {
            Cli cli = new Cli(options);
            Interpreter interpreter = cli.getNewInterpreter();
            interpreter.interpret();
        } catch (Exception e) {
            TerminalFactory.get().restore();
            throw e;
        }
    }

    /**
     * The terminal is created through TerminalFactory before the ConsoleReader so the reader works
     * on the configured terminal.
     */
    private static ConsoleReader setupConsole() throws IOException {
        TerminalFactory.create();
        return new ConsoleReader();
    }

    private ScriptEngineBuilder createEngine() {
        return new ScriptEngineBuilder();
    }

    /**
     * Each call builds a fresh engine from the registered attributes and replays every extension
     * script into it.
     */
    public Interpreter getNewInterpreter() throws ScriptException, FileNotFoundException {
        Interpreter i = new Interpreter(consoleReader, scriptEngine, options);
        readExtensions(i);
        return i;
    }

    private void registerCliObjects(Proxies proxies) throws Exception {
        // Finds every @CliObject type under the com.torrotro packages and binds an instance under
        // the annotation's name. Two types with the same name leave only one binding, because
        // later puts replace earlier ones.
        Scannit scanner = new Scannit(Configuration.config().with(new TypeAnnotationScanner()).scan("com.torrotro"));
        Set<Class<?>> types = scanner.getTypesAnnotatedWith(CliObject.class);
        for (Class<?> cliObjectType : types) {
            Object cliObject = newCliObject(cliObjectType, proxies);
            CliObject annotation = cliObjectType.getAnnotation(CliObject.class);
            String attributeName = annotation.name();
            scriptEngine.put(attributeName, cliObject);
        }
        // Help is built from all scanned types, even when quiet mode suppresses the initial
        // printout.
        HelpScanner.init(types);
        if ( !options.isQuiet() ) {
            HelpScanner.printHelp();
        }
    }

    // CLI objects of the 3.x API take the Proxies, newer ones the typed ProxiesInstance.
    private static Object newCliObject(Class<?> type, Proxies proxies) throws Exception {
        // getConstructors returns only public constructors. The first one taking exactly one
        // ProxiesInstance wins. Otherwise a public (Proxies) constructor is required, and its
        // absence raises NoSuchMethodException out of startup.
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == ProxiesInstance.class) {
                return constructor.newInstance(proxies.getInstance());
            }
        }
        return type.getConstructor(Proxies.class).newInstance(proxies);
    }

    /**
     * Username and password are resolved separately, each first from the command line, then from
     * the configuration file, then by prompting. So a username given on the command line can be
     * paired with a password from the file. A key missing from an existing file yields null rather
     * than a prompt.
     */
    public Authentication createCredentials() throws IOException {
        Authentication credentials = new Authentication();

        if (options.isUsernameOnCommandline()) {
            credentials.username = options.getUsername();
        } else if (deployitConfigurationFileExists()) {
            credentials.username = readFromProperties("cli.username");
        } else {
            credentials.username = consoleReader.readLine("username >");
        }

        if (options.isPasswordOnCommandline()) {
            credentials.password = options.getPassword();
        } else if (deployitConfigurationFileExists()) {
            credentials.password = readFromProperties("cli.password");
        } else {
            // Mask character 0 makes jline read the password without echoing the typed characters.
            credentials.password = consoleReader.readLine("password >", (char) 0);
        }
        return credentials;
    }

    private boolean deployitConfigurationFileExists() {
        return options.getConfigurationFile().exists();
    }

    /**
     * Only called after deployitConfigurationFileExists returned true. A load failure propagates
     * as IOException and leaves the cache empty, so the next call tries again.
     */
    private String readFromProperties(String property) throws IOException {
        if (properties.get() == null) {
            Properties props = new Properties();
            FileInputStream fis = new FileInputStream(options.getConfigurationFile());
            try {
                props.load(fis);
            } finally {
                Closeables.closeQuietly(fis);
            }
            properties.set(props);
        }

        return properties.get().getProperty(property);
    }

    /**
     * Probes GET <url>/server/info with the configured client. A 200 returns; 401 or 403 report
     * bad credentials; any other code reports that code, e.g. 500 gives "...HTTP error code, 500".
     * I/O failures are wrapped in IllegalStateException, and the finally block releases the
     * connection on every path.
     */
    private void attemptToConnectToServer(Authentication authentication) {
        String url = options.getUrl();
        System.out.println("Connecting to the Deployit server at " + url + "...");
        try {
            HttpClient client = authentication.getHttpClient();
            GetMethod method = new GetMethod(url + "/server/info");
            try {
                int returnCode = client.executeMethod(method);
                if (returnCode == 200) {
                    System.out.println("Succesfully connected.");
                    return;
                }
                if (returnCode == 401 || returnCode == 403) {
                    throw new IllegalStateException("You were not authenticated correctly, did you use the correct credentials?");
                }
                throw new IllegalStateException(
                        "Could contact the server at " + url + " but received an HTTP error code, " + returnCode);
            } finally {
                method.releaseConnection();
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Could not contact the server at " + url, e);
        } catch (IOException e) {
            throw new IllegalStateException("Could not contact the server at " + url, e);
        }
    }

    /**
     * "ext" is resolved against the working directory. Each matching script is evaluated into the
     * interpreter's engine, so its definitions are visible in the session. A ScriptException in
     * one script stops the remaining ones.
     */
    private void readExtensions(Interpreter interpreter) throws ScriptException, FileNotFoundException {
        File extDir = new File("ext");
        if (extDir.exists() && extDir.isDirectory()) {
            for (File extensionFile : extDir.listFiles(CLI_EXTENSION_FILTER)) {
                bannerPrint("Reading extension: " + extensionFile);
                FileReader reader = new FileReader(extensionFile);
                try {
                    interpreter.evaluate(reader);
                } finally {
                    Closeables.closeQuietly(reader);
                }
            }
        } else {
            System.out.println("No extension directory present.");
        }
    }

    /**
     * Holds the session's credentials and the single HttpClient that every server call goes
     * through.
     */
    public static class Authentication {
        public Authentication() {
        }

        String username;
        String password;
        HttpClient httpClient;

        /**
         * Requires username and password to be set already. Preemptive authentication sends the
         * credentials with the first request instead of waiting for a challenge. Waiting for a
         * pooled connection is limited to 10000 ms, and the scheme becomes "https" or "http"
         * depending on the secured option.
         */
        void init(CliOptions options) {
            httpClient = new HttpClient();
            addCredentials();
            httpClient.getParams().setAuthenticationPreemptive(true);
            httpClient.getParams().setConnectionManagerTimeout(10000L);
            HostConfiguration hostConfig = new HostConfiguration();
            hostConfig.setHost(options.getHost(), options.getPort(), String.format("http%s", options.isSecured() ? "s" : ""));
            httpClient.setHostConfiguration(hostConfig);
        }

        private void addCredentials() {
            // AuthScope.ANY applies these credentials to every host and realm the client talks to.
            Credentials defaultcreds = new UsernamePasswordCredentials(username, password);
            httpClient.getState().setCredentials(AuthScope.ANY, defaultcreds);
        }

        /**
         * Clearing the stored credentials is what lets a later loginAs succeed, since loginAs
         * refuses while any credentials remain; cookies are cleared so the old session is not
         * reused.
         */
        public void logout() {
            username = null;
            password = null;
            httpClient.getState().clearCookies();
            httpClient.getState().clearCredentials();
        }

        public String getUserName() {
            return username;
        }

        /**
         * Switching user requires a prior logout; otherwise it only logs an error and keeps the
         * current user. Cookies are cleared after storing the new credentials so the next request
         * authenticates afresh.
         */
        public void loginAs( String username, String password ) {
            Credentials credentials = httpClient.getState().getCredentials(AuthScope.ANY);
            if (credentials == null) {
                this.username = username;
                this.password = password;
            } else {
                logger.error("You're still logged in as another user, please logout first.");
                return;
            }
            addCredentials();
            httpClient.getState().clearCookies();
        }

        public HttpClient getHttpClient() {
            return httpClient;
        }

        private final static Logger logger = LoggerFactory.getLogger(Authentication.class);
    }

    public static Authentication getAuthentication() {
        return authentication;
    }

    static void setAuthentication(Authentication authentication) {
        Cli.authentication = authentication;
    }

    /**
     * Quiet mode suppresses banner and extension messages; the connection messages use System.out
     * directly and still appear.
     */
    void bannerPrint(String line) {
        if ( !options.isQuiet() )
            System.out.println(line);
    }

}
