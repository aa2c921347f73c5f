/*
 * Gson model of the diagnostics token reply, where each nullable field maps one snake_case JSON
 * key.
 */
package live.hms.video.diagnostics.models

import com.google.gson.annotations.SerializedName

data class DiagnosticTokenResponse(
    @SerializedName("token")
    val token: String?,
    @SerializedName("room_id")
    val roomId: String?,
    @SerializedName("user_id")
    val userId: String?
)
