/*
 * Gathers what a connectivity check learns about the media server: the candidates for each side,
 * whether each side's ICE connected, the selected pair, the latest HMSRTCStatsReport and a quality
 * score. Every var has an internal setter, so only module code can change it, and the candidate
 * lists are exposed read-only. The misspelled subcribeICEConnected is the real property name.
 */
package live.hms.video.diagnostics.models

import live.hms.video.connection.stats.HMSRTCStatsReport
import org.webrtc.IceCandidate

/**
 * Both flags start false; the lists fill as candidates are gathered.
 */
class MediaServerReport {
    val publishIceCandidatesGathered: List<IceCandidate> = ArrayList()
    val subscribeIceCandidatesGathered: List<IceCandidate> = ArrayList()
    var publishICEConnected = false
        internal set
    var subcribeICEConnected = false
        internal set
    val publishICECandidatePairSelected = ICECandidatePair()
    val subscribeICECandidatePairSelected = ICECandidatePair()
    var stats: HMSRTCStatsReport? = null
        internal set
    var connectionQualityScore: Float? = null
        internal set

    /**
     * Local and remote both stay null until the selected pair is known.
     */
    class ICECandidatePair {
        var local: IceCandidate? = null
            internal set
        var remote: IceCandidate? = null
            internal set

        override fun toString(): String {
            return "ICECandidatePair(local=$local, remote=$remote)"
        }
    }

    override fun toString(): String {
        return "MediaServerReport(publishIceCandidatesGathered=$publishIceCandidatesGathered, subscribeIceCandidatesGathered=$subscribeIceCandidatesGathered, publishICEConnected=$publishICEConnected, subcribeICEConnected=$subcribeICEConnected, publishICECandidatePairSelected=$publishICECandidatePairSelected, subscribeICECandidatePairSelected=$subscribeICECandidatePairSelected, stats=$stats, connectionQualityScore=$connectionQualityScore)"
    }
}
