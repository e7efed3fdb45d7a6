package tech.velvivan.focusnow.data.entity

import android.os.Parcelable
import com.contrarywind.interfaces.IPickerViewData
import kotlinx.android.parcel.Parcelize
import java.io.Serializable

/** One sku of a goods item. */
data class Goods(
    val id: Int,
    val name: String,
    val price: Double,
    val stock: Int,
    val skuEntityType: Int,
    val skuEntityId: Int
)

data class GoodsInfo(
    val id: Int,
    val name: String,
    val banner: String,
    val masterBanner: String?,
    val confirmOrderBanner: String?,
    val intro: String?,
    val price: Double,
    val virtual: Boolean,
    val exchanged: Boolean,
    val exchangeable: Boolean,
    val skuList: List<Goods>?,
    val detail: String?,
    val detailContent: String?,
    val exchange: String?,
    val exchangeContent: String?
)

data class GoodsDetails(
    val id: Int,
    val name: String,
    val banner: String,
    val price: Double,
    var exchanged: Boolean
)

data class GoodsList(val list: List<GoodsDetails>?)

data class GoodsCategory(val id: Int, val name: String)

class RecommandGoods(
    val name: String,
    val banner: String,
    val progress: Double
)

class Theme

class Order

data class RecentlyActivity(
    val phases: List<Phase>,
    /** 0 not started, 1 running, 2 finished; times in epoch ms. */
    val status: Int,
    val startTime: Long,
    val endTime: Long,
    val nowTime: Long,
    val notice: String
) {
    data class Phase(val id: Int, val title: String, val brief: String)
}

data class PhaseGoodsList(
    val phases: RecentlyActivity.Phase,
    val goods: List<GoodsInfo>
)

@Parcelize
data class Items(
    val skuName: String,
    val skuBanner: String,
    val skuPrice: Double,
    val skuQuantity: Int
) : Parcelable

@Parcelize
data class OrderItem(
    val sn: String?,
    val createdAt: Long,
    val items: List<Items>
) : Parcelable

data class CategoryOrderList(val list: List<OrderItem>?)

data class OrderBody(
    val skuId: Int,
    val goodsId: Int,
    val addressId: Int,
    val activityPhaseId: Int?
)

data class OrderInfo(
    val banner: String,
    val name: String?,
    val price: Int
)

/** The goods picked for an order, shown on the address step. */
data class AddressDetail(
    val banner: String,
    val price: Int,
    val name: String
) : Serializable {
    val productLink: String get() = banner
    val coins: Int get() = price
}

data class ConsigneeAddress(
    val receiver: String,
    val phone: String,
    val provinceCode: String,
    val cityCode: String,
    val areaCode: String,
    val address: String
)

data class Consigne(val id: Int, val receiver: String?, val phone: String?, val address: String?)

/** A region with its sub-regions: provinces hold cities, cities hold areas. */
data class ProvinceData(
    val code: String,
    val name: String,
    val children: List<ProvinceData>
) : IPickerViewData {
    /** The region picker shows the name. */
    override fun getPickerViewText() = name
}
