package com.quanetro.procedures.models;

/**
 * A procedure step that carries a message body. IsHTML defaults to false, so the body is treated
 * as plain unless it is set.
 */
public class Message extends BaseClass {


    /**
     * DelayTime is a wrapper Long and starts as null, so readers must handle a missing delay.
     */
    private Long DelayTime = null;
    private String MessageBody = null;
    private Boolean IsHTML = false;
    private String ShortDescription = null;
    /**
     * @return the delayTime
     */
    public Long getDelayTime( ) {
        return this.DelayTime;
    }
    /**
     * @param value the delayTime to set
     */
    public void setDelayTime(Long value) {
        this.DelayTime = value;
    }
    /**
     * @return the messageBody
     */
    public String getMessageBody() {
        return this.MessageBody;
    }
    /**
     * @param value the messageBody to set
     */
    public void setMessageBody(String value) {
        this.MessageBody = value;
    }
    /**
     * @return the IsHTML
     */
    public Boolean getIsHTML( ) {
        return this.IsHTML;
    }
    /**
     * @param value the isHTML to set
     */
    public void setIsHTML(Boolean value) {
        this.IsHTML = value;
    }
    /**
     * @return the ShortDescription
     */
    public String getShortDescription() {
        return this.ShortDescription;
    }
    /**
     * @param value the ShortDescription to set
     */
    public void setShortDescription(String value) {
        this.ShortDescription = value;
    }


}
