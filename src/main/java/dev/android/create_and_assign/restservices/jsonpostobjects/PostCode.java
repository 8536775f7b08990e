/*
 * Body for getRoles; Gson sends it as a single Code key.
 */
package dev.android.create_and_assign.restservices.jsonpostobjects;

public class PostCode {
    private String Code;

    public PostCode(String code) {
        this.Code = code;
    }
}
