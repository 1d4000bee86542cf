/*
 * Holds a version string and a URL for each of two platforms; every field defaults to an empty
 * string rather than null.
 */
package brarorex.nextgen.network.models.response

data class AppUpdateResponse(
    val IOS_VERSION: String="",
    val ANDROID_VERSION: String="",
    val IOS_URL: String="",
    val ANDROID_URL: String=""
)
