package com.cyverel.models.project;

import com.cyverel.io.JsonUtils;

import java.util.Comparator;

/**
 * Tests for {@link ProjectDescriptor} as kept in projects.json and sorted by the project selector.
 */
public final class ProjectDescriptorTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            ProjectList list = new ProjectList();
            list.addProject(new Project("Never opened"));
            Project opened = new Project("Opened");
            list.addProject(opened);
            list.projectOpened(opened);

            ProjectList back = JsonUtils.fromJson(JsonUtils.toJson(list), ProjectList.class);
            ProjectDescriptor d = back.getProjectDescriptors().get(1);
            check("PD1 descriptors survive projects.json",
                    back.getProjectDescriptors().size() == 2 && opened.getId().equals(d.getId())
                            && "Opened".equals(d.getName()) && d.getDateModified() != null);

            // As in ProjectSelector: newest first; a descriptor without a date must not break the sort.
            back.getProjectDescriptors().sort(Comparator.comparing(ProjectDescriptor::getDateModifiedAsDate).reversed());
            check("PD2 sort puts the opened project first", "Opened".equals(back.getProjectDescriptors().get(0).getName()));
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        }
        System.out.println("ProjectDescriptorTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
