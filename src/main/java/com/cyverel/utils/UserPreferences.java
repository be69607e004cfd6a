package com.cyverel.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;

/**
 * The user's preferences, kept as JSON in the file given to {@link #load(File)}. Every setter
 * writes the file at once; an instance made with the constructor has no file and is kept in
 * memory only.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class UserPreferences {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Transient, so it is not written to the JSON. */
    private transient File file;

    private String authToken;
    /** ISO date (yyyy-MM-dd) of the last setAuthToken call. */
    private String tokenCreatedDate;
    private String userId;
    private String downloadId;
    private String email;
    private String username;
    /**
     * A key missing from the file keeps this default, because Jackson sets only the fields present
     * in the JSON.
     */
    private boolean telemetryEnabled = true;
    private String lastAccessedDirectory;
    private String logoFilePath;
    /**
     * These Double fields stay null until their setter is first called; the setters take double,
     * so none of them can be reset to null.
     */
    private Double bookPhotosThumbnailScale;
    private Double bookCoverThumbnailScale;
    private Double bookPagesThumbnailScale;
    private Double bookCoverSplitPosition;
    private Double bookPagesSplitPosition;
    private String defaultBoxTheme;

    /**
     * Reads the preferences from the file, or starts with defaults when it does not exist or
     * cannot be read, and writes the file back, so it exists afterwards.
     */
    public static UserPreferences load(File file) {
        UserPreferences prefs = new UserPreferences();
        if (file.exists()) {
            try {
                // Fields are bound directly, not through getters or setters, so a field's name is
                // its JSON key. With the default mapper settings, an unknown key in the file fails
                // the read.
                prefs = MAPPER.readValue(file, UserPreferences.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set after reading because the transient field is never read from the JSON.
        prefs.file = file;
        // This runs even after a failed read, so an unreadable file is replaced by defaults.
        prefs.save();
        return prefs;
    }

    /**
     * Synchronized so concurrent setters do not write the file at the same time.
     */
    private synchronized void save() {
        if (file == null) return;
        try {
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, this);
        } catch (IOException e) {
            // A failed write is only printed; the new value stays in memory.
            e.printStackTrace();
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    /** Stores the token and records today as its creation date. */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        // ISO text in the system default time zone, which LocalDate.parse in getTokenCreatedDate
        // reads back.
        this.tokenCreatedDate = LocalDate.now().toString();
        save();
    }

    public LocalDate getTokenCreatedDate() {
        return tokenCreatedDate == null ? null : LocalDate.parse(tokenCreatedDate);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        save();
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
        save();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        save();
    }

    /**
     * There is no setter; the value comes only from the file.
     */
    public String getUsername() {
        return username;
    }

    public boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }

    public void setTelemetryEnabled(boolean telemetryEnabled) {
        this.telemetryEnabled = telemetryEnabled;
        save();
    }

    /** Null when unset or no longer a folder, since file choosers reject a missing folder. */
    public File getLastAccessedDirectory() {
        if (lastAccessedDirectory == null) return null;
        File dir = new File(lastAccessedDirectory);
        return dir.isDirectory() ? dir : null;
    }

    public void setLastAccessedDirectory(File dir) {
        // Stored as an absolute path so a relative folder keeps pointing at the same place.
        this.lastAccessedDirectory = dir == null ? null : dir.getAbsolutePath();
        save();
    }

    public String getLogoFilePath() {
        return logoFilePath;
    }

    public void setLogoFilePath(String logoFilePath) {
        this.logoFilePath = logoFilePath;
        save();
    }

    public Double getBookPhotosThumbnailScale() {
        return bookPhotosThumbnailScale;
    }

    public void setBookPhotosThumbnailScale(double scale) {
        this.bookPhotosThumbnailScale = scale;
        save();
    }

    public Double getBookCoverThumbnailScale() {
        return bookCoverThumbnailScale;
    }

    public void setBookCoverThumbnailScale(double scale) {
        this.bookCoverThumbnailScale = scale;
        save();
    }

    public Double getBookPagesThumbnailScale() {
        return bookPagesThumbnailScale;
    }

    public void setBookPagesThumbnailScale(double scale) {
        this.bookPagesThumbnailScale = scale;
        save();
    }

    public Double getBookCoverSplitPosition() {
        return bookCoverSplitPosition;
    }

    public void setBookCoverSplitPosition(double position) {
        this.bookCoverSplitPosition = position;
        save();
    }

    public Double getBookPagesSplitPosition() {
        return bookPagesSplitPosition;
    }

    public void setBookPagesSplitPosition(double position) {
        this.bookPagesSplitPosition = position;
        save();
    }

    public boolean hasDefaultBoxTheme() {
        // False until a theme is set or read from the file.
        return defaultBoxTheme != null;
    }

    /** A Box.Theme name, "LIGHT" or "DARK". */
    public String getDefaultBoxTheme() {
        return defaultBoxTheme;
    }

    public void setDefaultBoxTheme(String theme) {
        this.defaultBoxTheme = theme;
        save();
    }
}
