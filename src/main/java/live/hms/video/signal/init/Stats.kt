package live.hms.video.signal.init

import o8.c_2

/**
 * Both fields are nullable, so callers must handle missing values.
 */
data class Stats(
    /**
     *  number of samples the rolling average is calculated over.
     */
    @c_2("maxSampleWindowSize")
    val maxSampleWindowSize:Float?,

    /**
     * time interval in secs between sorted stat pushes
     */
    @c_2("maxSamplePushInterval")
    val maxSamplePushInterval:Float?
)
