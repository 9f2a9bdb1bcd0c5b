/*
 * Console prompts for setup. Every question goes through one private reader: it prints the prompt,
 * reads a line from a single shared standard-input reader (or, for a secret on a real console,
 * without echo), handles the exit word and trims the answer. The public methods then map an empty
 * answer to a default, or loop until the answer can be used.
 */
package com.torrotro.deployit.setup;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * The setup's questions on the console, answered line by line from standard input (typed or piped).
 * An empty answer takes the default; "exitsetup" ends the program.
 */
public final class SetupHelperMethods {

    private static final String EXIT_SETUP = "exitsetup";
    /**
     * One reader is shared by all questions, so lines it has buffered ahead from piped input stay
     * available to the next question; it is never closed.
     */
    private static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));

    private SetupHelperMethods() {
    }

    public static void printEmptyLine() {
        System.out.println();
    }

    /**
     * The prompt is flushed before reading because print without a newline may otherwise stay
     * buffered while the program waits for input.
     */
    private static String readLine(String prompt, boolean secret) {
        System.out.print(prompt);
        System.out.flush();
        Console console = System.console();
        String line;
        try {
            // Echo is suppressed only when a console exists; with piped input System.console() is
            // null, and the password is read as an ordinary line from the shared reader.
            if (secret && console != null) {
                char[] chars = console.readPassword();
                line = chars == null ? null : new String(chars);
            } else {
                line = in.readLine();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the answer", e);
        }
        // End of input (or a console read that returns null) fails here instead of letting the
        // retrying methods below loop forever.
        if (line == null) {
            throw new IllegalStateException("Setup ended: no more answers on standard input");
        }
        // The exit word is compared after trimming and ignoring case, so ' ExitSetup ' also ends
        // the process with status 1.
        if (EXIT_SETUP.equalsIgnoreCase(line.trim())) {
            System.out.println("Exiting setup.");
            System.exit(1);
        }
        return line.trim();
    }

    public static String getStringResponse(String defaultValue) {
        // A null or empty default shows a bare '> ' prompt. Otherwise a default such as 'admin'
        // shows '[admin]: ', and an empty answer returns the default, which may itself be null.
        String answer = readLine(defaultValue == null || defaultValue.isEmpty() ? "> " : "[" + defaultValue + "]: ", false);
        return answer.isEmpty() ? defaultValue : answer;
    }

    /** Asks again until the answer is not empty. */
    public static String getStringResponseWithRetry(String question) {
        while (true) {
            String answer = readLine("> ", false);
            if (!answer.isEmpty()) {
                return answer;
            }
            System.out.println("An answer is required. " + question);
        }
    }

    public static boolean getBooleanResponse(boolean defaultValue) {
        while (true) {
            // Lower-cased, so 'Y' and 'YES' count. Any answer other than empty, yes, y, no or n
            // asks again.
            String answer = readLine(defaultValue ? "[yes]: " : "[no]: ", false).toLowerCase();
            if (answer.isEmpty()) {
                return defaultValue;
            }
            if (answer.equals("yes") || answer.equals("y")) {
                return true;
            }
            if (answer.equals("no") || answer.equals("n")) {
                return false;
            }
            System.out.println("Please answer yes or no.");
        }
    }

    public static int getValidIntegerResponse(int defaultValue) {
        while (true) {
            String answer = readLine("[" + defaultValue + "]: ", false);
            if (answer.isEmpty()) {
                return defaultValue;
            }
            try {
                // parseInt accepts a leading sign, so '-5' is returned as it is. Input such as
                // '8o', or a number beyond int range, throws and leads to another question.
                return Integer.parseInt(answer);
            } catch (NumberFormatException e) {
                System.out.println("Please enter a number.");
            }
        }
    }

    public static String getPasswordResponse(String prompt) {
        return readLine(prompt, true);
    }

    /** Asks for a password twice until both answers are the same. */
    public static String getConfirmedPassword() {
        while (true) {
            String password = getPasswordResponse("New password: ");
            // Both answers pass through the trimming reader, so surrounding spaces are dropped. An
            // empty password is accepted if it is entered twice.
            if (password.equals(getPasswordResponse("Re-type password: "))) {
                return password;
            }
            System.out.println("Passwords do not match.");
        }
    }
}
