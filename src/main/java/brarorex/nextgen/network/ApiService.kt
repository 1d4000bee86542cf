package brarorex.nextgen.network

import brarorex.nextgen.network.models.request.AccountCreateRequest
import brarorex.nextgen.network.models.response.AccountCreateResponse
import brarorex.nextgen.network.models.response.BrokerResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    /**
     * GET /brokers - Fetch list of available brokers
     */
    @GET("/brokers")
    fun getBrokers(): Call<Array<BrokerResponse>>

    /**
     * POST /account/create - Create trading account on the server
     * Base URL uses server IP on port 9004
     */
    @POST("account/create")
    fun createAccount(@Body request: AccountCreateRequest): Call<AccountCreateResponse>
}
