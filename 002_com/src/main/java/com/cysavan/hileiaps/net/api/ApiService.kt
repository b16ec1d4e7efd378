package com.cysavan.hileiaps.net.api

import com.cysavan.hileiaps.database.entity.MarkEntity
import com.cysavan.hileiaps.database.entity.RecordEntity
import com.cysavan.hileiaps.manager.data.PSConferenceModel
import com.cysavan.hileiaps.net.model.ContactResponse
import com.cysavan.hileiaps.net.model.InfoListResponse
import com.cysavan.hileiaps.net.model.StateResponse
import com.cysavan.publiclib.urlmanager.RetrofitUrlManager
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * The PS backend. A conference is named by its room id, a person by the employee number, which is
 * also the account id.
 */
interface ApiService {

    @GET("conference/state")
    fun checkConferenceState(
        @Query("conferenceId") conferenceId: String,
        @Query("employeeNo") employeeNo: String
    ): Observable<StateResponse>

    /** A number without a profile answers with no body. */
    @GET("contact/info")
    fun getInfo(@Query("no") no: String): Observable<ContactResponse>

    /** [ids]: employee numbers joined by commas. */
    @GET("contact/list")
    fun getInfoList(@Query("ids") ids: String): Observable<InfoListResponse>

    @GET("conference/detail")
    fun getConferenceDetail(@Query("conferenceId") conferenceId: String): Observable<PSConferenceModel>

    /** One inspection record: its fields as JSON, a JSON part per mark, the video as the file part "video". */
    @Multipart
    @POST("record/upload")
    fun uploadRecord(
        @Part("record") record: RecordEntity,
        @Part("marks") marks: List<MarkEntity>,
        @Part video: MultipartBody.Part
    ): Observable<ResponseBody>
}

private var service: ApiService? = null
private var serviceDomain: String? = null

/**
 * The backend at [RetrofitUrlManager]'s global domain, built at first use and again when the
 * domain changes.
 */
val apiService: ApiService
    @Synchronized get() {
        val domain = RetrofitUrlManager.getInstance().getGlobalDomain()
        if (service == null || domain != serviceDomain) {
            service = Retrofit.Builder()
                .baseUrl(domain)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
            serviceDomain = domain
        }
        return service!!
    }
