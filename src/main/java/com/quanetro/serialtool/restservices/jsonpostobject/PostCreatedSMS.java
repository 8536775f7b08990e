/*
 * Request body pairing a phone number with message text; both fields are final.
 */
package com.quanetro.serialtool.restservices.jsonpostobject;

public class PostCreatedSMS {

final String Phone, Message;

    public PostCreatedSMS(String mPhone, String mMessage){
        Phone = mPhone;
        Message = mMessage;
    }
}
