/*
 * Body for postTemplate, holding module and station ids, name, description, file URL and file
 * name, each sent under its field name as the JSON key.
 */
package dev.android.create_and_assign.restservices.jsonpostobjects;

public class Template {
    private Integer ModuleId;
    private Integer StationId;
    private String Name;
    private String Description;
    private String Url;
    private String FileName;

    public Template(Integer moduleId, Integer stationId, String name, String description, String url, String fileName) {
       this.ModuleId=moduleId;
       this.StationId=stationId;
       this.Name=name;
       this.Description=description;
       this.Url=url;
       this.FileName=fileName;
    }
}
