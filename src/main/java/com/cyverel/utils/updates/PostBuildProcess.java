package com.cyverel.utils.updates;

import java.io.File;

/**
 * Release-build step run before the update XML is generated.
 */
public class PostBuildProcess {

    /**
     * Jars copied with the dependencies but only used to build them: qdox comes in through
     * fop-events, whose build-time event tools are never run by the app.
     */
    private static final String[] DEV_ONLY_JAR_PREFIXES = {"qdox-"};

    /** Deletes the dev-only jars from libDir so they are not shipped. */
    public static void pruneDevOnlyJars(File libDir) {
        File[] jars = libDir.listFiles((dir, name) -> name.endsWith(".jar"));
        // listFiles returns null when libDir is not a directory or cannot be read, and nothing is
        // pruned then.
        if (jars == null) return;
        for (File jar : jars) {
            for (String prefix : DEV_ONLY_JAR_PREFIXES) {
                if (jar.getName().startsWith(prefix)) {
                    // A failed delete is only reported, so the build step never stops on it.
                    System.out.println((jar.delete() ? "Pruned " : "Could not prune ") + jar.getName());
                }
            }
        }
    }
}
