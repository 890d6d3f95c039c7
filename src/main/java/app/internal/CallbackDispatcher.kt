/*
 * Maps an integer kind, fixed at construction, to one fixed behaviour applied to a single
 * argument: formatting values or USB devices as text, building sort clauses, logging handler
 * errors, or returning constants. Each call casts the argument to the type its kind expects, so a
 * mismatched argument throws ClassCastException. Any kind not matched, including negatives and
 * values above 28, falls to the last branch.
 */
package app.internal

import E.U0_2
import E5.I0_2
import E5.z0_2
import G5.U_2
import android.hardware.usb.UsbDevice
import android.util.Log
import kotlinx.coroutines.Job

class CallbackDispatcher(val kind: Int) : (Any?) -> Any? {
    /**
     * The source argument is not stored; only kind decides the behaviour.
     */
    constructor(source: z0_2, kind: Int) : this(kind)

    override fun invoke(o: Any?): Any? {
        return when (kind) {
            // Nested arrays are formatted recursively.
            0 -> if (o is Array<*>) o.joinToString(prefix = "[", postfix = "]", transform = { CallbackDispatcher(0)(it) as CharSequence }) else o.toString()
            1 -> Unit
            2 -> {
                // Kinds 2 to 6 differ only in the label they pass; when d is set, c must be
                // non-null or the !! throws.
                o as I0_2
                if (o.d) {
                    z0_2.a("Analyzer.analyze", o.c!!)
                }
                null
            }
            3 -> {
                o as I0_2
                if (o.d) {
                    z0_2.a("DeviceOrientationManager.onDeviceOrientationChanged", o.c!!)
                }
                null
            }
            4 -> {
                o as I0_2
                if (o.d) {
                    z0_2.a("Observer.onChanged", o.c!!)
                }
                null
            }
            5 -> {
                o as I0_2
                if (o.d) {
                    z0_2.a("SystemServicesManager.onCameraError", o.c!!)
                }
                null
            }
            6 -> {
                o as I0_2
                if (o.d) {
                    z0_2.a("VideoRecordEventListener.onEvent", o.c!!)
                }
                null
            }
            7 -> {
                o as U_2
                // A null c means nothing is logged, and the branch still returns Unit.
                o.c?.let { error ->
                    Log.e("IN_APP_PURCHASE", "userSelectedalternativeBilling handler error: $error")
                }
                Unit
            }
            8 -> {
                o as U_2
                o.c?.let { error ->
                    Log.e("IN_APP_PURCHASE", "onBillingServiceDisconnected handler error: $error")
                }
                Unit
            }
            9 -> {
                o as U_2
                o.c?.let { error ->
                    Log.e("IN_APP_PURCHASE", "onPurchaseUpdated handler error: $error")
                }
                Unit
            }
            10 -> (o as U0_2).i
            11 -> a0.j_2.b
            // Pads to eight uppercase hex digits, e.g. 255 gives 0x000000FF; kind 13 gives the
            // same digits without the prefix.
            12 -> String.format("0x%08X", o as Int)
            13 -> String.format("%08X", o as Int)
            14 -> {
                o as UsbDevice
                // A device with zero interfaces yields an empty list, so the class part of the
                // label is empty.
                val interfaceClasses = (0..<o.interfaceCount).map { o.getInterface(it).interfaceClass }
                // Duplicate interface classes are dropped, e.g. classes 14, 14, 1 print as 14/1,
                // and IDs print as four hex digits, e.g. 255 as 0x00FF.
                String.format("%s(0x%04X:0x%04X 接口类 %s)", o.productName ?: "未知设备", o.vendorId, o.productId, interfaceClasses.distinct().joinToString("/"))
            }
            15 -> {
                o as UsbDevice
                o.productName ?: "相机"
            }
            16 -> {
                o as UsbDevice
                val interfaceClasses = (0..<o.interfaceCount).map { o.getInterface(it).interfaceClass }
                String.format("%s(0x%04X:0x%04X 接口类 %s)", o.productName ?: "未知设备", o.vendorId, o.productId, interfaceClasses.distinct().joinToString("/"))
            }
            17 -> "?"
            18 -> o == null
            19 -> {
                o as m3.f_2
                if (o.b) "${o.a} ${"asc"}" else "${o.a} ${"desc"}"
            }
            20 -> {
                o as Map<*, *>
                // Both keys must be present with these types or the casts throw; column=name with
                // isAsc=true gives name ASC.
                val sortColumn = o["column"] as String
                val isAsc = o["isAsc"] as Boolean
                if (isAsc) "$sortColumn ${"ASC"}" else "$sortColumn ${"DESC"}"
            }
            21 -> "?"
            22 -> "?"
            23 -> {
                n3.e_2.a
                "?"
            }
            // A null argument is concatenated as the text null.
            24 -> "media_type = " + (o as Int?)
            // An argument that is not a Job yields null instead of throwing.
            25 -> o as? Job
            26 -> null
            27 -> true
            28 -> {
                if (Z3.J_2.e("CXCP")) {
                    Log.d("CXCP", "setTorchIfRequired: torch control completed")
                }
                Unit
            }
            else -> {
                // Logging is gated by Z3.J_2.e on the CXCP tag, as in kind 28.
                if (Z3.J_2.e("CXCP")) {
                    Log.d("CXCP", "setExternalFlashAeModeAsync: state3AControl.updateSignal completed")
                }
                Unit
            }
        }
    }
}
