/*
 * Receives notice when a project is created, opened or closed.
 */
package com.cyverel.components.project;

import com.cyverel.models.project.Project;

public interface ProjectStateListener {
    void projectCreated(Project project);
    void projectOpened(Project project);
    void projectClosed(Project project);
}
