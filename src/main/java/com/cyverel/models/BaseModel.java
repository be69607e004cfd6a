/*
 * Abstract base for Jackson-mapped models that gives subclasses a PropertyChangeSupport, a flag to
 * check before firing change events, and an ISO-8601 last-modified stamp. Subclasses fire through
 * pcs only while notifyListeners is true. The Once registration methods remove a listener before
 * adding it, so repeated calls leave a single registration.
 */
package com.cyverel.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseModel {

    @JsonIgnore
    protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Off by default; subclasses switch it on in their constructors, and setters that fire events
     * check it first.
     */
    @JsonIgnore
    protected boolean notifyListeners = false;

    public void setNotifyListeners(boolean notify) {
        notifyListeners = notify;
    }

    public boolean getNotifyListeners() {
        return notifyListeners;
    }

    protected String lastModified;

    public void updateDateModified() {
        lastModified = getDateTime();
    }

    public String getLastModified() {
        return lastModified;
    }

    /**
     * ISO_INSTANT prints the current moment in UTC with a trailing Z.
     */
    protected static String getDateTime() {
        Instant now = Instant.now();
        return DateTimeFormatter.ISO_INSTANT.format(now);
    }

    /**
     * The prefix uses the local date and the UUID supplies uniqueness, so an ID is 47 characters:
     * 10 for yyyy-MM-dd, one hyphen and 36 for the UUID.
     */
    protected static String generateID() {
        String datePrefix = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String uniquePart = UUID.randomUUID().toString();
        return datePrefix + "-" + uniquePart;
    }

    /**
     * PropertyChangeSupport accepts the same listener more than once, so removing it first stops
     * repeated calls from stacking duplicates.
     */
    public void addPropertyChangeListenerOnce(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
        pcs.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListenerOnce(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }
}
