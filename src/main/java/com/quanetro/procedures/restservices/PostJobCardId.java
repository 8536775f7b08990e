/*
 * Body for postAssigned; Gson writes TemplateId, TimestampTicks and Description as JSON keys, and
 * drops Description when it is null.
 */
package com.quanetro.procedures.restservices;

public class PostJobCardId {

    final int TemplateId;
    final long TimestampTicks;
    private String Description;

    public PostJobCardId(int templateId,  long timestampTicks, String description) {
        TemplateId = templateId;
        TimestampTicks = timestampTicks;
        Description = description;
    }

}
