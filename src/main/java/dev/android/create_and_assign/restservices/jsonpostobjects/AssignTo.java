/*
 * Request body for postAssignTo, carrying the role list plus module, station, name, description,
 * job card URL, timestamp and reference id.
 */
package dev.android.create_and_assign.restservices.jsonpostobjects;

import java.util.List;

public class AssignTo {
    //AssignJobCardUrlTo
    public AssignTo(List<Integer> RoleId, Integer ModuleId, Integer StationId, String Name, String Description, String JobCardUrl, Long Timestamp, Integer RefId) {

        this.ModuleId = ModuleId;
        this.RoleId = RoleId;
        this.Name = Name;
        this.Timestamp = Timestamp;
        this.Description = Description;
        this.StationId = StationId;
        this.JobCardUrl = JobCardUrl;
        this.RefId = RefId;
    }

    /**
     * Gson names the JSON keys after these fields, so renaming one changes the request the server
     * receives; null values are omitted.
     */
    private List<Integer> RoleId;
    private String Name;
    private Long Timestamp;
    private Integer ModuleId;
    private Integer StationId;
    private Integer RefId;
    private String Description;
    private String JobCardUrl;


}
