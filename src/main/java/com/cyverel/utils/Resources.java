/*
 * Resolves resource paths through this class's own class loader under a fixed root. It hands
 * resources out as nullable streams, failing streams, strings, copies on disk or URIs. The private
 * open method turns a missing stream into a FileNotFoundException for the three stream-based
 * public methods, which either pass it on as an IOException or wrap it unchecked. getResourceURI
 * reports a missing resource as an IllegalArgumentException instead. getPropertyOrEnv stands apart
 * and reads configuration from system properties before the environment.
 */
package com.cyverel.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads the app's bundled resources. Every path is relative to the classpath folder com/cyverel/,
 * e.g. "images/check-mark-green.png".
 */
public final class Resources {

    /**
     * Class loader resource names take no leading slash, so callers pass paths relative to this
     * root without one.
     */
    private static final String ROOT = "com/cyverel/";

    private Resources() {
    }

    /** The system property if set, else the environment variable, else null. */
    public static String getPropertyOrEnv(String sysProp, String envVar) {
        String value = System.getProperty(sysProp);
        // A system property that is set, even to an empty string, wins; only an unset property
        // falls back to the environment.
        return value != null ? value : System.getenv(envVar);
    }

    public static InputStream getResourceAsStreamOrNull(String path) {
        // The class loader, unlike Class.getResourceAsStream, resolves the name from the classpath
        // root, so ROOT plus path is always treated as absolute.
        return Resources.class.getClassLoader().getResourceAsStream(ROOT + path);
    }

    /** Like getResourceAsStreamOrNull, but a missing resource throws an UncheckedIOException. */
    public static InputStream getResourceAsStream(String path) {
        try {
            return open(path);
        } catch (FileNotFoundException e) {
            // Unchecked, so callers can open a resource inside an expression, such as an Image
            // constructor argument, without a try block.
            throw new UncheckedIOException(e);
        }
    }

    public static String loadResourceAsString(String path) throws IOException {
        // try-with-resources closes the stream even when reading fails; readAllBytes holds the
        // whole resource in memory.
        try (InputStream in = open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Copies the resource to the file, replacing any existing file. */
    public static void saveResourceToFile(String path, File file) throws IOException {
        try (InputStream in = open(path)) {
            // Without REPLACE_EXISTING, Files.copy would throw FileAlreadyExistsException when the
            // target exists.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static URI getResourceURI(String path) {
        URL url = Resources.class.getClassLoader().getResource(ROOT + path);
        // Unlike the stream methods, a missing resource here is an IllegalArgumentException, not
        // an IOException.
        if (url == null) {
            throw new IllegalArgumentException("Resource not found: " + ROOT + path);
        }
        try {
            // toURI fails only when the URL is not valid URI syntax, which is also reported as an
            // IllegalArgumentException.
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static InputStream open(String path) throws FileNotFoundException {
        InputStream in = getResourceAsStreamOrNull(path);
        if (in == null) {
            throw new FileNotFoundException("Resource not found: " + ROOT + path);
        }
        return in;
    }
}
