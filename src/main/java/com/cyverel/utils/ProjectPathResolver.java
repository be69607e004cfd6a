package com.cyverel.utils;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.GiftNote;
import com.cyverel.models.project.Project;

import java.io.File;

/**
 * Provides absolute path resolution for file-based data attached to a {@link Project}.
 *
 * <p>Delegates path construction to {@link PersistenceHandler}.
 */
public class ProjectPathResolver {
    /**
     * Stored as given, with no null check; every path method passes it on to PersistenceHandler.
     */
    Project project = null;

    public ProjectPathResolver(Project project) {
        this.project = project;
    }

    public String getGiftNoteDesignPath(GiftNote gn) {
        return PersistenceHandler.getGiftNoteDesignFile(project, gn).getAbsolutePath();
    }

    /**
     * Returns the frame-extraction directory for a FlipPad.
     */
    public File getFlipPadFrameDirectory(FlipPad fp) {
        return PersistenceHandler.getExtractedFrameDirectory(project, fp);
    }

    public String getFlipPadCoverFrontDesignPath(FlipPad fp){
        // Front and back cover designs are stored as fixed-name JSON files in the product's
        // directory.
        return new File(PersistenceHandler.getProductDirectory(project, fp), "front-design.json").getAbsolutePath();
    }

    public String getFlipPadCoverBackDesignPath(FlipPad fp){
        return new File(PersistenceHandler.getProductDirectory(project, fp), "back-design.json").getAbsolutePath();
    }

    public Project getProject() {
        return project;
    }
}
