/*
 * Maps one project entry of projects.json to an object that Jackson builds through the annotated
 * constructor. After that, id, name and creation date are fixed, and only the modification date
 * can change. getDateModifiedAsDate turns that string into an Instant for ordering, and
 * @JsonIgnore keeps it out of the written JSON.
 */
package com.cyverel.models.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * The entry kept per project in projects.json. Dates are ISO-8601 instants.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectDescriptor {

    private final String id;
    private final String name;
    private final String dateCreated;
    /**
     * The only non-final field, since setDateModified must be able to replace it.
     */
    private String dateModified;

    /**
     * Every field, dateModified included, is a creator parameter, so a property missing from the
     * JSON becomes null; getDateModifiedAsDate turns a null or empty dateModified into the epoch.
     */
    @JsonCreator
    public ProjectDescriptor(@JsonProperty("id") String id,
                             @JsonProperty("name") String name,
                             @JsonProperty("dateCreated") String dateCreated,
                             @JsonProperty("dateModified") String dateModified) {
        this.id = id;
        this.name = name;
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getDateModified() {
        return dateModified;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }

    /** For sorting; a project never modified sorts as the oldest. */
    @JsonIgnore
    public Instant getDateModifiedAsDate() {
        // Null or empty maps to Instant.EPOCH; any other text must parse as an ISO-8601 instant,
        // or Instant.parse throws a DateTimeParseException that is not caught here.
        return dateModified == null || dateModified.isEmpty() ? Instant.EPOCH : Instant.parse(dateModified);
    }

    /** The name, as shown in the support form's project list. */
    @Override
    public String toString() {
        return name;
    }
}
