// Stand-in for LightCompressor's CompressionListener (com.abedelazizshe.lightcompressorlibrary):
// told on the main thread how a VideoCompressor.start run goes.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {

    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    /**
     * percent runs from 0 to 100.
     */
    void onProgress(float percent);
}
