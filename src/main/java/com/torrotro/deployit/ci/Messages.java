package com.torrotro.deployit.ci;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;

/**
 * Each key below is looked up as a plain string, so the compiler does not check that a matching
 * entry exists in the bundle. Renaming a method or a property key means changing both sides
 * together. Each key has a String method and an underscore-prefixed Localizable twin that must
 * stay in step.
 */
public class Messages {

    /**
     * One holder is shared by every method here. It is bound to this class, so the bundle is the
     * one named after Messages in this package. Moving or renaming the class changes which bundle
     * is found.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    /**
     * @return
     *     A localized message for "DeployitNotifier.endDeployment". Arguments are substituted for positional parameters
     *     within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_endDeployment(Object arg0, Object arg1) {
        // Formats right away, in the locale that is current when this is called. Argument order
        // matters: arg0 fills {0} and arg1 fills {1}. For example, with a hypothetical value
        // "Deploying {0} to {1}", passing ("app", "env") yields "Deploying app to env". Under
        // MessageFormat, a placeholder with no argument stays as literal text such as "{1}", and
        // extra arguments are ignored.
        return holder.format("DeployitNotifier.endDeployment", arg0, arg1);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.endDeployment". Arguments are
     *     substituted for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_endDeployment(Object arg0, Object arg1) {
        // Nothing is formatted here; the key and arguments are kept and rendered later, in
        // whatever locale the caller then asks for. Use this form when the text is shown to
        // someone whose locale is not known yet.
        return new Localizable(holder, "DeployitNotifier.endDeployment", arg0, arg1);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.import". Arguments are substituted for positional parameters
     *     within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_import(Object arg0) {
        // Takes one argument, so the bundle value should use only {0}. Adding {1} to the text
        // without adding a parameter here leaves "{1}" in the output.
        return holder.format("DeployitNotifier.import", arg0);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.import". Arguments are substituted
     *     for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_import(Object arg0) {
        return new Localizable(holder, "DeployitNotifier.import", arg0);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.cleanup_error". Arguments are substituted for positional
     *     parameters within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_cleanup_error(Object arg0, Object arg1) {
        // Both this and import_error take two arguments. Their bundle values must keep
        // placeholders in the same order the callers pass them.
        return holder.format("DeployitNotifier.cleanup_error", arg0, arg1);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.cleanup_error". Arguments are
     *     substituted for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_cleanup_error(Object arg0, Object arg1) {
        return new Localizable(holder, "DeployitNotifier.cleanup_error", arg0, arg1);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.displayName".
     */
    public static String DeployitNotifier_displayName() {
        // No arguments are passed here. Any braces or single quotes in this value may still be
        // read by MessageFormat, so they need the same escaping as in the other messages.
        return holder.format("DeployitNotifier.displayName");
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.displayName".
     */
    public static Localizable _DeployitNotifier_displayName() {
        return new Localizable(holder, "DeployitNotifier.displayName");
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.errorDeploy". Arguments are substituted for positional parameters
     *     within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_errorDeploy(Object arg0) {
        // Single quotes in a value with placeholders are MessageFormat escape characters, so a
        // literal apostrophe must be written twice in the bundle. Otherwise the text after it,
        // including {0}, is printed unformatted.
        return holder.format("DeployitNotifier.errorDeploy", arg0);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.errorDeploy". Arguments are
     *     substituted for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_errorDeploy(Object arg0) {
        return new Localizable(holder, "DeployitNotifier.errorDeploy", arg0);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.import_error". Arguments are substituted for positional parameters
     *     within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_import_error(Object arg0, Object arg1) {
        return holder.format("DeployitNotifier.import_error", arg0, arg1);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.import_error". Arguments are
     *     substituted for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_import_error(Object arg0, Object arg1) {
        return new Localizable(holder, "DeployitNotifier.import_error", arg0, arg1);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.noArtifactsFound". Arguments are substituted for positional
     *     parameters within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_noArtifactsFound(Object arg0, Object arg1) {
        return holder.format("DeployitNotifier.noArtifactsFound", arg0, arg1);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.noArtifactsFound". Arguments are
     *     substituted for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_noArtifactsFound(Object arg0, Object arg1) {
        return new Localizable(holder, "DeployitNotifier.noArtifactsFound", arg0, arg1);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.TooManyFilesMatchingPattern".
     */
    public static String DeployitNotifier_TooManyFilesMatchingPattern() {
        // Takes no arguments, so any count shown to the user must be part of the bundle text
        // itself.
        return holder.format("DeployitNotifier.TooManyFilesMatchingPattern");
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.TooManyFilesMatchingPattern".
     */
    public static Localizable _DeployitNotifier_TooManyFilesMatchingPattern() {
        return new Localizable(holder, "DeployitNotifier.TooManyFilesMatchingPattern");
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.startDeployment". Arguments are substituted for positional
     *     parameters within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_startDeployment(Object arg0, Object arg1) {
        return holder.format("DeployitNotifier.startDeployment", arg0, arg1);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.startDeployment". Arguments are
     *     substituted for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_startDeployment(Object arg0, Object arg1) {
        return new Localizable(holder, "DeployitNotifier.startDeployment", arg0, arg1);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.deploy". Arguments are substituted for positional parameters
     *     within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_deploy(Object arg0, Object arg1) {
        return holder.format("DeployitNotifier.deploy", arg0, arg1);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.deploy". Arguments are substituted
     *     for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_deploy(Object arg0, Object arg1) {
        return new Localizable(holder, "DeployitNotifier.deploy", arg0, arg1);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.imported". Arguments are substituted for positional parameters
     *     within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_imported(Object arg0) {
        return holder.format("DeployitNotifier.imported", arg0);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.imported". Arguments are substituted
     *     for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_imported(Object arg0) {
        return new Localizable(holder, "DeployitNotifier.imported", arg0);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.packaged". Arguments are substituted for positional parameters
     *     within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_packaged(Object arg0, Object arg1) {
        // The keys "packaged" and "package" differ by only two letters. Each one maps to its own
        // bundle entry.
        return holder.format("DeployitNotifier.packaged", arg0, arg1);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.packaged". Arguments are substituted
     *     for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_packaged(Object arg0, Object arg1) {
        return new Localizable(holder, "DeployitNotifier.packaged", arg0, arg1);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.package". Arguments are substituted for positional parameters
     *     within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_package(Object arg0, Object arg1) {
        return holder.format("DeployitNotifier.package", arg0, arg1);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.package". Arguments are substituted
     *     for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_package(Object arg0, Object arg1) {
        return new Localizable(holder, "DeployitNotifier.package", arg0, arg1);
    }

    /**
     * @return
     *     A localized message for "DeployitNotifier.perform". Arguments are substituted for positional parameters
     *     within the message as specified by java.text.MessageFormat.
     */
    public static String DeployitNotifier_perform(Object arg0, Object arg1) {
        return holder.format("DeployitNotifier.perform", arg0, arg1);
    }

    /**
     * @return
     *     An instance of org.jvnet.localizer.Localizable for "DeployitNotifier.perform". Arguments are substituted
     *     for positional parameters within the message as specified by java.text.MessageFormat.
     */
    public static Localizable _DeployitNotifier_perform(Object arg0, Object arg1) {
        return new Localizable(holder, "DeployitNotifier.perform", arg0, arg1);
    }

}
