/*
 * Keeps a list of ProjectDescriptor summaries (id, name, created and modified dates) and acts as a
 * ProjectStateListener, adding a descriptor when a project is created and stamping its modified
 * date when one is opened. Each change fires LIST_MODIFIED with the whole list as the new value.
 */
package com.cyverel.models.project;

import com.cyverel.components.project.ProjectStateListener;
import com.cyverel.models.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class ProjectList extends BaseModel implements ProjectStateListener {
    public static final String LIST_MODIFIED = "list-modified";

    private List<ProjectDescriptor> projectList = new ArrayList<>();

    public void addProject(Project project) {
        // No id check is made here, so adding the same project twice yields two descriptors.
        projectList.add(createProjectDescriptor(project));
        pcs.firePropertyChange(LIST_MODIFIED, null, projectList);
    }

    public void removeProject(Project project) {
        // Match by id; remove the first matching descriptor and stop.
        java.util.Iterator<ProjectDescriptor> it = projectList.iterator();
        // The iterator's own remove is what allows deleting while looping; when no id matches,
        // nothing is removed and no event fires.
        while (it.hasNext()) {
            if (it.next().getId().equals(project.getId())) {
                it.remove();
                pcs.firePropertyChange(LIST_MODIFIED, null, projectList);
                break;
            }
        }
    }

    public List<ProjectDescriptor> getProjectDescriptors() {
        // Returns the backing list itself, so descriptors read here reflect later stamps from
        // projectOpened.
        return projectList;
    }

    private ProjectDescriptor createProjectDescriptor(Project project) {
        return new ProjectDescriptor(project.getId(), project.getName(), project.getDateCreated(), project.getLastModified());
    }

    @Override
    @JsonIgnore
    public void projectOpened(Project project) {
        // "Date modified" = last opened, stored as an ISO-8601 instant.
        ProjectDescriptor pd = getProjectDescriptor(project.getId());
        if (pd != null) {
            // Stored as an ISO-8601 instant in UTC; an unknown id leaves the list untouched and
            // fires nothing.
            pd.setDateModified(DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
            pcs.firePropertyChange(LIST_MODIFIED, null, projectList);
        }
    }

    private ProjectDescriptor getProjectDescriptor(String id) {
        for ( ProjectDescriptor projectDescriptor : projectList ) {
            if (projectDescriptor.getId().equals(id)) {
                return projectDescriptor;
            }
        }
        return null;
    }

    @Override
    @JsonIgnore
    public void projectCreated(Project project) {
        addProject(project);
    }

    @Override
    @JsonIgnore
    public void projectClosed(Project project) {
    }

}
