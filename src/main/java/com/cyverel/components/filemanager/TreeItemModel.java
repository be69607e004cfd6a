/*
 * One node of the file tree, serialized to JSON through Jackson: name, path, type, children, id,
 * size and MIME type. Nodes built from a File take their data from disk once. A child list is
 * created for folders, and the no-arg constructor always creates one. Ids are made lazily on first
 * read.
 */
package com.cyverel.components.filemanager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.scene.image.Image;

/**
 * Null fields, such as a file node's children, are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreeItemModel {

    /**
     * isRoot counts a node as the root only when both its name and its path equal this value.
     */
    public final static String ROOT_NAME = "USB Drive";
    
    public static enum NodeType {
        FILE, FOLDER
    }

    @JsonProperty("name")
    private String name;

    @JsonProperty("path")
    private String path;

    @JsonProperty("type")
    private NodeType type;
    
    /**
     * The File and name-and-type constructors leave this null for files, so addChild, removeChild,
     * addChildren and removeChildren require a folder or a no-arg node.
     */
    @JsonProperty("children")
    private List<TreeItemModel> children;
    
    @JsonProperty("id")
    private String id;
    
    @JsonProperty("fileSize")
    private long fileSize;

    @JsonProperty("mimeType")
    private String mimeType;
    
    private final static Map<String, String> ICON_MAP;
    /**
     * A single icon lookup shared by all nodes; getIcon delegates to it.
     */
    private final static FileIconRepository FIR = new FileIconRepository();
    static {
        ICON_MAP = new HashMap<>();
        ICON_MAP.put("folder", "icons/folder.png");
        ICON_MAP.put("txt", "icons/text.png");
        ICON_MAP.put("image", "icons/image.png");
        ICON_MAP.put("video", "icons/video.png");
        ICON_MAP.put("default", "icons/file.png");
    }
    
    /**
     * No-arg form, as Jackson needs to deserialize; it starts with an empty child list whatever
     * the type.
     */
    public TreeItemModel() {
        children = new ArrayList<>();
    }

    /**
     * Name, absolute path, size and MIME type are read once here; later changes on disk are not
     * reflected.
     */
    public TreeItemModel(File file) {
        this.name = file.getName();
        this.type = file.isDirectory() ? NodeType.FOLDER : NodeType.FILE;
        this.path = file.getAbsolutePath();
        this.fileSize = file.length();
        this.mimeType = TreeViewUtil.getMimeType(file.toPath());
        if (type == NodeType.FOLDER) {
            children = new ArrayList<>();
        }
    }
    
    /**
     * The path is set to the name, so a folder created with ROOT_NAME satisfies isRoot.
     */
    public TreeItemModel(String name, NodeType type) {
        this.name = name;
        this.type = type;
        this.path = name;
        if (type == NodeType.FOLDER) {
            children = new ArrayList<>();
        }
    }

    public String getId() {
        // Assigns an id on first read, so every node queried through this getter ends up with one.
        if (id == null) {
            id = generateID();
        }
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    @JsonIgnore
    public boolean isRoot() {
        return ROOT_NAME.equals(name) && ROOT_NAME.equals(path);
    }
    
    public void setFileSize(long size) {
        this.fileSize = size;
    }
    
    public long getFileSize() {
        return this.fileSize;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public NodeType getType() {
        return type;
    }

    public void setType(NodeType type) {
        this.type = type;
    }

    public String getMimeType() {
        return this.mimeType;
    }
    
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    
    public void addChild(TreeItemModel child) {
        children.add(child);
    }

    public boolean removeChild(TreeItemModel child) {
        return children.remove(child);
    }
    
    public List<TreeItemModel> getChildren() {
        return children;
    }

    /**
     * Returns true if the list changed.
     */
    public boolean addChildren(List<TreeItemModel> add) {
        return children.addAll(add);
    }
    
    /**
     * Same order as the controller's sortList: folders first, then names ignoring case. Only this
     * level is sorted, not deeper ones.
     */
    public void sortChildren() {
        if (children != null) {
            children.sort((a, b) -> {
                if (a.isFolder() && !b.isFolder()) {
                    return -1; // Folders come before files
                } else if (!a.isFolder() && b.isFolder()) {
                    return 1; // Files come after folders
                } else {
                    return a.getName().compareToIgnoreCase(b.getName()); // Alphabetical order
                }
            });
        }
    }
    
    public boolean removeChildren(List<TreeItemModel> remove) {
        return children.removeAll(remove);
    }

    public void setChildren(List<TreeItemModel> children) {
        this.children = children;
    }
        
    @JsonIgnore
    public boolean isFolder() {
        return type == NodeType.FOLDER;
    }
    
    @JsonIgnore
    public boolean isFile() {
        return type == NodeType.FILE;
    }
    
    @JsonIgnore
    public Image getIcon() {
        return FIR.getIcon(this);
    }

    /**
     * The id is the current ISO local date text, a dash, then a random UUID; the UUID makes it
     * unique.
     */
    protected static String generateID() {
        String datePrefix = LocalDate.now().toString(); // Convert date to string
        String uniquePart = UUID.randomUUID().toString();
        return  datePrefix + "-" + uniquePart;
    }
}
