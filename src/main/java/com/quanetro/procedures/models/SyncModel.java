/*
 * Serializable pairing of a MyJobCards record and a title, both null by default. Java
 * serialization of this object also writes the MyJobCards value when it is non-null.
 */
package com.quanetro.procedures.models;

import com.quanetro.dbmodule.dbmodels.MyJobCards;

import java.io.Serializable;

public class SyncModel implements Serializable {

    private MyJobCards  myJobCards = null;
    private String title = null;

    public MyJobCards getMyJobCards() {
        return myJobCards;
    }

    public void setMyJobCards(MyJobCards myJobCards) {
        this.myJobCards = myJobCards;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
