// Stand-in for LightCompressor's VideoQuality (com.abedelazizshe.lightcompressorlibrary): the
// quality asked of the compression; the stand-in VideoCompressor does not use it.
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    /**
     * LOW is the only level here, whereas LightCompressor's enum has several.
     */
    LOW
}
