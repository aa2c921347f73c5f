/*
 * Groups three DeviceReports, for the camera, the microphone and the speaker. Only code in this
 * module can set a report's passed, and toString prints all three at once.
 */
package live.hms.video.diagnostics.models

/**
 * Each device report stays null until its check has run.
 */
class DeviceTestReport {
    val videoInputReport = DeviceReport()
    val audioInputReport = DeviceReport()
    val audioOutputReport = DeviceReport()

    class DeviceReport {
        var passed: Boolean? = null
            internal set

        override fun toString(): String {
            return "DeviceReport(passed=$passed)"
        }
    }

    override fun toString(): String {
        return "DeviceTestReport(videoInputReport=$videoInputReport, audioInputReport=$audioInputReport, audioOutputReport=$audioOutputReport)"
    }
}
