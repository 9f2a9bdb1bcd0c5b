/*
 * Runs scripts in a Jython engine built from the ScriptEngineBuilder, either from a source file or
 * from an interactive loop reading lines through jline. The engine gets its own
 * SimpleScriptContext that shares the engine-scope bindings, so names registered by Cli and
 * definitions from extension scripts are visible to every evaluation. interpret restores the
 * terminal on each way out, whether through the file path, the REPL's exit, or the error exits
 * with status 1.
 */
package com.torrotro.deployit.cli;

import com.google.common.io.Closeables;
import com.torrotro.deployit.cli.help.HelpScanner;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import jline.TerminalFactory;
import jline.console.ConsoleReader;

/**
 * Interprets input from the REPL or from a source file.
 */
public class Interpreter {

    private ScriptEngine scriptEngine;
    private CliOptions options;
    private ScriptContext scriptContext;
    private ConsoleReader consoleReader;

    public Interpreter(ConsoleReader consoleReader, ScriptEngineBuilder scriptEngineBuilder, CliOptions options) {
        this.consoleReader = consoleReader;
        this.scriptEngine = scriptEngineBuilder.build(options);
        this.options = options;
        scriptContext = new SimpleScriptContext();
        // Sharing the ENGINE_SCOPE bindings is what makes builder attributes and ARGV visible to
        // code evaluated in this context.
        scriptContext.setBindings(scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE), ScriptContext.ENGINE_SCOPE);
    }

    /**
     * Interpret the user's input either from a source file or from a REPL.
     *
     * @throws Exception in case of any error.
     */
    void interpret() throws Exception{
        try {
            if (options.interpretSourceFile()) {
                // Setting FILENAME lets the engine name the source file in script error messages.
                scriptContext.setAttribute(ScriptEngine.FILENAME, options.getSourceFileName(), ScriptContext.ENGINE_SCOPE);
                FileReader fileReader = new FileReader(options.getSourceFileName());
                try {
                    evaluate(fileReader);
                } finally {
                    Closeables.closeQuietly(fileReader);
                    // The terminal is restored after a file run even when evaluation throws.
                    TerminalFactory.get().restore();
                }
            } else {
                try {
                    advancedRepl(consoleReader);
                } catch (Exception e) {
                    // Wrapping REPL failures means the catch blocks below only handle errors from
                    // the source-file path.
                    throw new IllegalStateException("The REPL gave an exception!", e);
                }
            }
        } catch (FileNotFoundException f) {
            // Both file errors print a reason and end the process with status 1.
            System.err.println("File " + options.getSourceFileName() + " could not be read, reason:" + f.getMessage() );
            TerminalFactory.get().restore();
            System.exit(1);
        } catch (ScriptException f) {
            System.err.println("An error occurred while interpreting file " + options.getSourceFileName() + ", reason:" + f.getMessage() );
            TerminalFactory.get().restore();
            System.exit(1);
        }
    }

    /**
     * Evaluate directly in the current thread.
     * @param reader  the reader
     * @return whatever the script returned
     * @throws ScriptException errors in the script
     */
    public Object evaluate(Reader reader) throws ScriptException {
        return scriptEngine.eval(reader, scriptContext);
    }

    /**
     * A null line evaluates to null rather than reaching the engine.
     */
    Object evaluate(String line) throws ScriptException {
        if (line == null) {
            return null;
        }
        return scriptEngine.eval(line, scriptContext);
    }

    /**
     * Ends on end of input (a null line) or a leading "quit" or "exit" word; "help" prints help
     * without evaluation. The untrimmed line is evaluated. A String result is printed as-is,
     * another non-null result is reported by its type's simple name, and a script error is printed
     * while the loop continues.
     */
    private void advancedRepl(ConsoleReader consoleReader) throws Exception {
        while (true) {
            String line = consoleReader.readLine(getPrompt());
            String trimmedLine = line != null ? line.trim() : null;
            if (trimmedLine == null || startsWithWord(trimmedLine, "quit") || startsWithWord(trimmedLine, "exit")) {
                break;
            } else if (startsWithWord(trimmedLine, "help")) {
                HelpScanner.printHelp();
                continue;
            }
            try {
                Object result = evaluate(line);
                if (result instanceof String) {
                    System.out.println((String) result);
                } else if (result != null) {
                    System.out.println("Ok [returned an object of type " + result.getClass().getSimpleName() + "]");
                }
            } catch (ScriptException e) {
                System.err.println("Exception: " + e);
            }
        }
        exit();
    }

    /**
     * Matches only a whole leading word: "quit" and "quit()" match because the next character is
     * missing or '(' , while "quitter" fails because 't' can continue an identifier.
     */
    private static boolean startsWithWord(String line, String word) {
        return line.startsWith(word)
                && (line.length() == word.length() || !Character.isJavaIdentifierPart(line.charAt(word.length())));
    }

    protected void exit() throws Exception {
        System.out.println("Bye bye!");
        TerminalFactory.get().restore();
    }

    /**
     * Shows the logged-in user's name, e.g. "admin > ", and falls back to "deployit > " after
     * logout has cleared the username.
     */
    String getPrompt() {
        String prompt = "deployit > ";
        String currentUser = Cli.getAuthentication().username;
        if (currentUser != null) {
            prompt = currentUser + " > ";
        }
        return prompt;

    }
}
