/*
 * Request body for postAssign. Gson writes each private field under its own name, so the keys are
 * RoleId, TemplateId, Timestamp, RefId and Description, and null fields are left out.
 */
package dev.android.create_and_assign.restservices.jsonpostobjects;

import java.util.List;

public class Assign {
    private List<Integer> RoleId;
    private Integer TemplateId;
    private Long Timestamp;
    private Integer RefId;
    private String Description;

    public Assign(List<Integer> RoleId, Integer TemplateId, Long Timestamp, Integer RefId, String Description) {
        this.RoleId = RoleId;
        this.TemplateId = TemplateId;
        this.Timestamp = Timestamp;
        this.RefId = RefId;
        this.Description = Description;
    }
}
