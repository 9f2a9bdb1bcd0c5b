/*
 * Static helpers that print permission maps to standard output, either as permission names mapped
 * to target sets or as targets mapped to permission sets. In these maps an empty-string target
 * marks a global grant, and printSetOfValues writes each set under a header line.
 */
package com.torrotro.deployit.cli.help;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class PermissionPrinter {
    private PermissionPrinter() {
    }

    public static void listPermissions(Map<String, Set<String>> permissionTargetSet) {
        // A null or empty map prints a single message and nothing else.
        if (permissionTargetSet == null || permissionTargetSet.isEmpty()) {
            System.out.print("There are no permissions set for the requested user, or the requested user doesn't exist!\n\n");
        } else {
            for (String permissionTarget : permissionTargetSet.keySet()) {
                // When a permission's target set contains the empty string, it is reported as
                // global and its other targets are not listed.
                if (permissionTargetSet.get(permissionTarget).contains("")) {
                    System.out.print(String.format("\nGranted global permission '%s'\n", permissionTarget));
                } else {
                    printSetOfValues(String.format("\nGranted permission '%s' on:\n", permissionTarget), permissionTargetSet.get(permissionTarget));
                    System.out.println();
                }
            }
        }
    }

    /**
     * Prints one block per target, in the collection's iteration order.
     */
    public static void listPermissionsOnTargets(Collection<? extends String> targets, Map<String, Set<String>> targetsWithPermissions) {
        for (String target : targets) {
            listPermissionsOnTarget(target, targetsWithPermissions);
        }
    }

    public static void listPermissionsOnTarget(String target, Map<String, Set<String>> targetsWithPermissions) {
        if (targetsWithPermissions == null || targetsWithPermissions.isEmpty()) {
            System.out.print(String.format("There are no permissions set for the requested user on '%s' or the requested user doesn't exist!\n\n", target));
        } else {
            System.out.println();
            if (targetsWithPermissions.containsKey(target)) {
                printSetOfValues(String.format("Permissions on '%s':\n", target), targetsWithPermissions.get(target));
            } else if (targetsWithPermissions.size() == 1 && targetsWithPermissions.containsKey("")) {
                printSetOfValues(String.format("Permissions on '%s':\n", target), targetsWithPermissions.get(""));
            } else {
                System.out.print(String.format("Permissions on '%s':\n\tNo permissions found\n", target));
            }
            System.out.println();
        }
    }

    public static void listPermissionsOnTargets(Map<String, Set<String>> targetsWithPermissions) {
        if (targetsWithPermissions == null || targetsWithPermissions.isEmpty()) {
            System.out.print("There are no permissions set for the requested user, or the requested user doesn't exist!\n\n");
        } else {
            // Global permissions print first, and the loop skips the empty key so they are not
            // printed twice.
            if (targetsWithPermissions.containsKey(""))
                printSetOfValues("\nGlobal permissions:\n", targetsWithPermissions.get(""));
            for (Map.Entry<String, Set<String>> target : targetsWithPermissions.entrySet()) {
                if (!target.getKey().equals("")) {
                    printSetOfValues(String.format("\nPermissions on '%s':\n", target.getKey()), target.getValue());
                }
            }
            System.out.println();
        }
    }

    private static void printSetOfValues(String text, Set<String> values) {
        System.out.print(text);
        // Each value goes on its own line after a tab and a space; an empty set prints only the
        // header.
        for (String value : values) {
            System.out.print(String.format("\t %s\n", value));
        }
    }
}
