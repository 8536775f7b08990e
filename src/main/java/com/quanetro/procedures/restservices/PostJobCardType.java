/*
 * Body for getRoleJobs; a null module or station id is left out of the JSON.
 */
package com.quanetro.procedures.restservices;

public class PostJobCardType {

    private Integer ModuleId;
    private Integer StationId;

    public PostJobCardType(Integer moduleId, Integer stationId) {
        ModuleId = moduleId;
        StationId = stationId;
    }
}
