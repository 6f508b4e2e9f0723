// Stand-in for the MSA OAID SDK, a device service that no registry serves here. It answers the
// listener at once with the OAID from the system property "msa.oaid", empty when unset.
package com.bun.miitmdid.core

import android.content.Context

object MdidSdkHelper {
    fun interface IdListener {
        fun onSupport(isSupport: Boolean, idSupplier: IdSupplier)
    }

    class IdSupplier(val oaid: String)

    @JvmStatic
    fun InitSdk(context: Context, isLogOn: Boolean, listener: IdListener) {
        val oaid = System.getProperty("msa.oaid", "")
        listener.onSupport(oaid.isNotEmpty(), IdSupplier(oaid))
    }
}
