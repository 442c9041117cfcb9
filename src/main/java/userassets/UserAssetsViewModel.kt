/*
 * load chooses the repository call for the list type and runs it in viewModelScope. A success is
 * wrapped into a page with one container collection holding one container, whose template shows
 * the value as a feed, and that page goes to results. A failure copies its code and error to
 * errors. The two LiveData are separate, so a later failure leaves the last page in results. Each
 * call starts a new coroutine and cancels none, so when loads overlap, the one that finishes last
 * wins.
 */
package userassets

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kl.Result
import kotlinx.coroutines.launch
import ol.UserRepository
import tv.accedo.one.app.user.UserAssetsType
import tv.accedo.one.core.model.components.Component
import tv.accedo.one.core.model.components.complex.ContainerComponent
import tv.accedo.one.core.model.components.complex.PageComponent
import tv.accedo.one.core.model.components.complex.PageResponse
import tv.accedo.one.core.model.components.template.ContainerTemplate
import javax.inject.Inject

/** Loads the signed-in user's favourites or watch history as a page of one list of items. */
class UserAssetsViewModel @Inject constructor(private val userRepository: UserRepository) : ViewModel() {

    private val resultData = MutableLiveData<Result.Success<PageResponse>>()
    private val errorData = MutableLiveData<Result.Error<PageResponse>>()

    /** The last page loaded. */
    val results: LiveData<Result.Success<PageResponse>> get() = resultData

    /** Each failed load. */
    val errors: LiveData<Result.Error<PageResponse>> get() = errorData

    fun load(type: UserAssetsType) {
        viewModelScope.launch {
            val result = when (type) {
                UserAssetsType.FAVORITES -> userRepository.getFavorites()
                UserAssetsType.WATCH_HISTORY -> userRepository.getWatchHistory()
            }
            // result.value.info serves as the page id, the container id and the container's feed.
            // The whole value goes to the template under the key "feed".
            when (result) {
                is Result.Success -> resultData.value = Result.Success(
                    PageResponse(
                        PageComponent(
                            id = result.value.info,
                            containerCollections = listOf(
                                PageComponent.ContainerCollection(
                                    listOf(ContainerComponent(id = result.value.info, feed = result.value.info, containerTemplate = ContainerTemplate(Component(Component.Type.FEED), mapOf("feed" to result.value)))),
                                ),
                            ),
                        ),
                    ),
                )
                is Result.Error -> errorData.value = Result.Error(result.errorCode, result.error)
            }
        }
    }
}
