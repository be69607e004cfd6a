package com.cyverel.components.filemanager;

import com.cyverel.utils.Resources;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

/**
 * Picks the file manager icon for a tree item by its type and MIME type; each image is loaded once.
 */
public class FileIconRepository {

    private final Map<String, Image> icons = new HashMap<>();

    public Image getIcon(TreeItemModel item) {
        // Images are cached by path, so every item with the same icon shares one Image, and the
        // map is never cleared.
        return icons.computeIfAbsent(getIconPath(item), path -> new Image(Resources.getResourceAsStream(path)));
    }

    private static String getIconPath(TreeItemModel item) {
        // A null MIME type counts as empty and falls through to the generic file icon.
        String mimeType = item.getMimeType() == null ? "" : item.getMimeType();
        // Folders are checked first, whatever their MIME type.
        if (item.isFolder()) return "icons/folder.png";
        if (mimeType.equals("text/plain")) return "icons/text.png";
        if (mimeType.startsWith("image/")) return "icons/image.png";
        if (mimeType.startsWith("video/")) return "icons/video.png";
        return "icons/file.png";
    }
}
