package brarorex.nextgen.network

import brarorex.nextgen.network.models.response.AppUpdateResponse
import retrofit2.Call
import retrofit2.http.GET

interface UpdateService {
    /**
     * GET MobileAppUpdates.Json - Check for app updates
     */
    @GET("MobileAppUpdates.Json")
    fun getAppUpdate(): Call<AppUpdateResponse>
}
