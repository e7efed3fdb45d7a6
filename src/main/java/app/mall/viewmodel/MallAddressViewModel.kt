/*
 * Backs the address and order screens with saved-address access, consignee loading and creation,
 * order body assembly and a file-cached province list. The order fields live in one map-backed
 * AddressParams instance. Creating a consignee writes its id back into that instance, so a later
 * buildOrderBody sends the new address. The region list is read from the cache file when that file
 * exists, and otherwise it is fetched and then written to the file.
 */
package app.mall.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.repository.MallRepository
import app.media.player.getCacheFile
import app.util.JsonUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.FileReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext
import tech.velvivan.focusnow.data.entity.AddressDetail
import tech.velvivan.focusnow.data.entity.Consigne
import tech.velvivan.focusnow.data.entity.ConsigneeAddress
import tech.velvivan.focusnow.data.entity.OrderBody
import tech.velvivan.focusnow.data.entity.ProvinceData

class MallAddressViewModel(
    private val mallRepository: MallRepository,
) : ViewModel() {
    private val cacheKey = "RegionList"

    // All properties are stored in and read from the shared map
    class AddressParams(map: MutableMap<String, Int?>) {
        var skuId: Int by map

        var goodsId: Int by map

        var addressId: Int by map

        var activityPhaseId: Int? by map
    }

    /**
     * Created on first use with skuId, goodsId and addressId at 0 and activityPhaseId at null, so
     * reading any delegated property before it is assigned returns these defaults instead of
     * failing on a missing map key.
     */
    val addressParams: AddressParams by lazy {
        AddressParams(
            mutableMapOf(
                "skuId" to 0,
                "goodsId" to 0,
                "addressId" to 0,
                "activityPhaseId" to null
            )
        )
    }

    fun getAddress(): AddressDetail? {
        return mallRepository.address
    }

    suspend fun loadConsignee(): Consigne? {
        return mallRepository.getAddressList()
    }

    /**
     * The four fields are read at call time, so the body reflects every assignment made to
     * addressParams up to this call.
     */
    fun buildOrderBody(): OrderBody {
        return OrderBody(
            addressParams.skuId,
            addressParams.goodsId,
            addressParams.addressId,
            addressParams.activityPhaseId
        )
    }

    //省市区数据需缓存，先判断缓存文件是否存在，若不存在，再请求数据
    suspend fun getRegionList() = withContext(viewModelScope.coroutineContext + Dispatchers.IO) {

        // When a cache file for cacheKey is present, its JSON is parsed as a list of ProvinceData
        // and returned with no network call.
        val file = cacheKey.getCacheFile()
        if (file.exists()) {
            val fileReader = FileReader(file)
            val proType = object : TypeToken<List<ProvinceData>>() {}.type
            val region = fileReader.use { Gson().fromJson<List<ProvinceData>>(it, proType) }
            return@withContext region
        }

        val repository: MallRepository = GlobalContext.get()
            .get(MallRepository::class, null, null)

        val regionList = repository.getProvinceList()
        // Parent directories are created first so that writeBytes does not fail on a fresh cache
        // location.
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        val jsonString = JsonUtils.toJson(regionList)
        file.writeBytes(jsonString.toByteArray())
        return@withContext regionList
    }

    suspend fun postConsigneeAddRess(body: ConsigneeAddress): Consigne {
        val consigne = mallRepository.addConsigneeAddress(body)
        addressParams.addressId = consigne.id
        return consigne
    }

    fun saveAddress(address: AddressDetail?) {
        mallRepository.address = address
    }
}
