/*
 * ViewModel for an incoming-call screen. It fetches the conference state, one contact's info, and
 * info for a list of callers, and publishes each result as an UpdateUiState on its own
 * EventMutableLiveData. Each request goes through requestObservable with an API call, a success
 * handler and an AppException handler. Success posts a true state carrying data, and failure posts
 * false with null data and the error message. Every subscription is held in one
 * CompositeDisposable, which onCleared clears.
 */
package com.cysavan.presentation.ui.viewmodel

import androidx.lifecycle.ViewModel

import com.cysavan.hileiaps.manager.data.Caller
import com.cysavan.hileiaps.manager.data.UpdateUiState
import com.cysavan.hileiaps.net.api.AppException
import com.cysavan.hileiaps.net.api.apiService
import com.cysavan.hileiaps.net.model.ConferenceRes
import com.cysavan.hileiaps.net.model.ContactResponse
import com.cysavan.hileiaps.net.model.InfoListResponse
import com.cysavan.hileiaps.net.model.StateResponse
import com.cysavan.hileiaps.utils.StringUtils
import com.cysavan.hileiaps.utils.requestObservable
import com.cysavan.publiclib.utils.liveData.EventMutableLiveData

import io.reactivex.disposables.CompositeDisposable

class ComingCallViewModel : ViewModel(){

    private var memberListLiveData: EventMutableLiveData<UpdateUiState<ConferenceRes>> = EventMutableLiveData()
    private var avatarLiveData: EventMutableLiveData<UpdateUiState<ContactResponse>> = EventMutableLiveData()
    private var avatarListLiveData: EventMutableLiveData<UpdateUiState<InfoListResponse>> = EventMutableLiveData()

    private val compositeDisposable = CompositeDisposable()
    override fun onCleared() {
        super.onCleared()
        // Disposing every pending request here keeps late responses from posting to LiveData after
        // the screen's ViewModel is gone.
        compositeDisposable.clear()
    }

    fun getMemberList() = memberListLiveData
    val avatar get() = avatarLiveData
    fun getAvatarList() = avatarListLiveData

    //查询会议状态，发布会议成员信息
    fun checkState(conferenceId : String, employeeNo : String){
        compositeDisposable.add(
            requestObservable({
                apiService.checkConferenceState(conferenceId, employeeNo)
            }, { stateResponse : StateResponse? ->
                stateResponse?.run {
                        val updateUiState = UpdateUiState(true, stateResponse.conference)
                        memberListLiveData.postValue(updateUiState)
                }
            }, { e: AppException ->
                val updateUiState = UpdateUiState<ConferenceRes>(false, null, e.errorMsg)
                // Data is null on failure, so observers must check the success flag before reading
                // the conference.
                memberListLiveData.postValue(updateUiState)
            })
        )
    }

    fun getAvatar(no : String){
        compositeDisposable.add(
            requestObservable({
                apiService.getInfo(no)
            }, { response : ContactResponse? ->
                if (response!=null) {
                    val updateUiState = UpdateUiState(true, response)
                    avatarLiveData.postValue(updateUiState)
                } else {
                    //无资料时只用工号构造联系人
                    val updateUiState = UpdateUiState(true, ContactResponse(no))
                    avatarLiveData.postValue(updateUiState)
                }
            }, { e: AppException ->
                val updateUiState = UpdateUiState<ContactResponse>(false, null, e.errorMsg)
                avatarLiveData.postValue(updateUiState)
            })
        )
    }

    fun getAvatarList(callers: ArrayList<Caller>){
        // An empty caller list sends no request and posts nothing, leaving any previous avatar
        // list value in place.
        if (callers.isNotEmpty())
        {
            // The callers' userID values are turned into one ids argument, so all callers are
            // looked up in a single request instead of one per caller.
            val ids = StringUtils.connectString(callers.map { it.userID })
            compositeDisposable.add(
                requestObservable({
                    apiService.getInfoList(ids)
                }, { response : InfoListResponse? ->
                    if (response != null)
                    {
                        val updateUiState = UpdateUiState(true, response)
                        avatarListLiveData.postValue(updateUiState)
                    }
                    else
                    {
                        // A null response is still reported as success, with an empty
                        // InfoListResponse, so the UI can carry on without contact data.
                        val updateUiState = UpdateUiState(true, InfoListResponse())
                        avatarListLiveData.postValue(updateUiState)
                    }
                }, { e: AppException ->
                    val updateUiState = UpdateUiState<InfoListResponse>(false, null, e.errorMsg)
                    avatarListLiveData.postValue(updateUiState)
                })
            )
        }
    }
}
