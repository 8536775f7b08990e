package com.quanetro.procedures.models;

/**
 * A video step. Duration is a primitive int, so it reads 0 when not set.
 */
public class VideoAbility extends BaseClass {

    private String VideoData =  null;
    private String VideoUrl =  null;
    private int Duration =  0;

    /**
     * @return the VideoData
     */
    public String getVideoData( ) {
        return this.VideoData;
    }

    /**
     * @param value VideoData to set
     */
    public void setVideoData(String value) {
        this.VideoData = value;
    }

    /**
     * @return the video url
     */
    public String getVideoUrl( ) {
        return this.VideoUrl;
    }

    /**
     * @param value the video url to set
     */
    public void setVideoUrl(String value) {
        this.VideoUrl = value;
    }

    /**
     * @return the duration
     */
    public int getDuration( ) {
        return this.Duration;
    }

    /**
     * @param value the duration to set
     */
    public void setDuration(int value) {
        this.Duration = value;
    }
}
