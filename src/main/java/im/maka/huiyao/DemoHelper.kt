package im.maka.huiyao

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier

/**
 * Asks the OAID SDK for the device ids; the SDK answers through onSupport, which hands the OAID
 * (null when the device does not support it) to the updater.
 */
class DemoHelper(private val appIdsUpdater: AppIdsUpdater) : IIdentifierListener {

    interface AppIdsUpdater {
        fun onIdsValid(ids: String?)
    }

    fun getDeviceIds(context: Context) {
        MdidSdkHelper.InitSdk(context, false, this)
    }

    override fun onSupport(supplier: IdSupplier?) {
        appIdsUpdater.onIdsValid(supplier?.takeIf { it.isSupported }?.oaid)
    }
}
