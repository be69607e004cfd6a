/*
 * Keeps an ordered list of template IDs alongside a map from ID to Template. The ID list has a
 * public getter and sets the order, while the map is marked JsonIgnore and holds the loaded
 * objects. getTemplates walks the ID list and looks each ID up in the map, so an ID with no loaded
 * template is skipped. setTemplates and addTemplate rebuild or extend both structures together,
 * and they save the list through PersistenceHandler when the inherited notifyListeners flag is
 * set.
 */
package com.cyverel.models.template;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a list of templates.
 */
public class TemplateList extends BaseModel {
    @JsonIgnore
    private Map<String, Template> templates = null;
    private List<String> templateIds = new ArrayList<>();
    

    public TemplateList() {
    }

    /**
     * The starting order follows the given map's key iteration order.
     */
    public TemplateList(Map<String, Template> templates) {
        this.templates = templates;
        if (templates != null) {
            this.templateIds.addAll(templates.keySet());
        }
    }

    
    public List<String> getTemplateIds() {
        return templateIds;
    }

    /**
     * Replaces the ordering without touching the map, so listed IDs may have no loaded template.
     */
    void setTemplateIds(List<String> templateIds) {
        this.templateIds = templateIds;
    }

    /**
     * The contains check keeps IDs unique and leaves an existing ID in its current position.
     */
    void addTemplateId(String id) {
        if (!templateIds.contains(id)) {
            templateIds.add(id);
        }
    }

    /**
     * Removes the ID from the ordering only. The Template stays in the map, and getTemplate still
     * returns it.
     */
    public void removeTemplateId(String id) {
        templateIds.remove(id);
    }

    /**
     * newIndex counts positions after the removal. For example, moving "a" in [a, b, c] to index 2
     * gives [b, c, a]. An index outside 0 to size throws IndexOutOfBoundsException after the ID is
     * already removed.
     */
    void moveTemplateId(String id, int newIndex) {
        if (templateIds.remove(id)) {
            templateIds.add(newIndex, id);
        }
    }

    @JsonIgnore
    public Template getTemplate(String id) {
        // A null map means no templates were ever loaded. Both lookups return null in that case
        // rather than an empty result.
        if (this.templates == null) {
            return null; // No templates in the list
        }
        return this.templates.get(id);
    }

    @JsonIgnore
    public List<Template> getTemplates(Template.TemplateType type) {
        if (this.templates == null) {
            return null; // No templates in the list
        }
        List<Template> templateList = new ArrayList<>();
        for (String id : this.templateIds) {
            Template template = this.templates.get(id);
            // A null type matches every template, and results follow the order of templateIds.
            if (template != null && (type == null || template.getDigest().getType() == type)) {
                templateList.add(template);
            }
        }
        return templateList;
    }

    @JsonIgnore
    public void setTemplates(List<Template> templates) {
        // Both structures are cleared and then refilled in list order. If two templates share an
        // ID, the later one wins in the map, while the ID keeps the first position.
        this.templateIds.clear(); // Clear existing IDs
        if (this.templates == null) {
            this.templates = new HashMap<>(); // Initialize if null
        } else {
            this.templates.clear(); // Clear existing templates
        }
        for (Template template : templates) {
            this.templates.put(template.getId(), template);
            addTemplateId(template.getId()); // Add the ID to the list
        }
        if (notifyListeners) {
            PersistenceHandler.saveTemplateList(this); // Use PersistenceHandler to save
        }
    }

    @JsonIgnore
    public void addTemplate(Template template) {
        if (this.templates == null) {
            this.templates = new HashMap<>(); // Initialize if null
        }
        // An existing ID has its template replaced and keeps its place in the order.
        this.templates.put(template.getId(), template);
        addTemplateId(template.getId()); // Add the ID to the list
        if (notifyListeners) {
            PersistenceHandler.saveTemplateList(this); // Use PersistenceHandler to save
        }
    }
}
