/*
 * Logs each stage of an update4j update run to System.out with a "[u4j]" prefix, as the
 * UpdateHandler that update4j calls during update checks, downloads and validation. init keeps the
 * UpdateContext so that succeeded can report how many files were updated. The other callbacks
 * print the path, URI or temp-file size they are given.
 */
package com.cyverel.utils.updates;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.update4j.FileMetadata;
import org.update4j.UpdateContext;
import org.update4j.service.UpdateHandler;

public class VerboseUpdateHandler implements UpdateHandler {

    /**
     * Set in init and read in succeeded, so init has to run before succeeded.
     */
    private UpdateContext ctx;

    @Override
    public void init(UpdateContext context) {
        this.ctx = context;
        System.out.println("[u4j] Update init. files=" + context.getConfiguration().getFiles().size());
    }

    @Override
    public void startCheckUpdates() {
        System.out.println("[u4j] startCheckUpdates()");
    }

    @Override
    public void startCheckUpdateFile(FileMetadata file) {
        System.out.println("[u4j]   checking: " + file.getPath() + " (uri=" + file.getUri() + ")");
    }

    @Override
    public void doneCheckUpdateFile(FileMetadata file, boolean requires) {
        System.out.println("[u4j]   requires? " + requires + " -> " + file.getPath());
    }

    @Override
    public void startDownloads() {
        System.out.println("[u4j] startDownloads()");
    }

    @Override
    public void startDownloadFile(FileMetadata file) {
        System.out.println("[u4j]   downloading: " + file.getUri() + " -> " + file.getPath());
    }

    @Override
    public void validatingFile(FileMetadata file, Path tempFile) {
        try {
            // If Files.size throws, the exception is dropped and nothing is logged for this file.
            System.out.println("[u4j]   validating temp=" + tempFile + " size=" + Files.size(tempFile));
        } catch (IOException ignored) {}
    }

    @Override
    public void doneDownloads() {
        System.out.println("[u4j] doneDownloads()");
    }

    @Override
    public void succeeded() {
        System.out.println("[u4j] update SUCCEEDED. updated=" + ctx.getUpdated().size());
    }

    @Override
    public void failed(Throwable t) {
        System.out.println("[u4j] update FAILED: " + t);
        // The trace goes to System.out rather than System.err, so it sits next to the other [u4j]
        // lines.
        t.printStackTrace(System.out);
    }

    @Override
    public void stop() {
        System.out.println("[u4j] stop()");
    }
}
