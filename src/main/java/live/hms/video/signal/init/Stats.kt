package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

/**
 * Both fields are nullable, so callers must handle missing values.
 */
data class Stats(
    /**
     *  number of samples the rolling average is calculated over.
     */
    @SerializedName("maxSampleWindowSize")
    val maxSampleWindowSize:Float?,

    /**
     * time interval in secs between sorted stat pushes
     */
    @SerializedName("maxSamplePushInterval")
    val maxSamplePushInterval:Float?
)
