/*
 * Stand-in for the recording badge, a Bluetooth LE device that can't be had here. It plays the
 * badge under Robolectric's Bluetooth shadows (ShadowBluetoothAdapter, -Device, -Gatt,
 * -LeScanner): it advertises its name, takes the app's GATT connection, offers a serial service
 * (the app writes commands to RX, the badge answers in notifications on TX) and answers the app's
 * ASCII commands in the form BleToothUtil reads. It holds its own recordings, storage, battery,
 * clock and recording state; every answer comes from them.
 *
 *   APP+LIST                LIST+<name>.opus:<bytes>,...   ("LIST+" when it holds none)
 *   APP+T+<yyyyMMddHHmmss>  T+OK                           its clock is set
 *   APP+BAT                 BAT+<percent>
 *   APP+SIZE                SIZE+<total GB>+<used GB>
 *   APP+STA                 STA+OK+<name>                  a recording starts, named by its clock
 *   APP+PAU / APP+RES       PAU+OK / RES+OK
 *   APP+SAVE                SAVE+OK                        <name>.opus joins its recordings
 *   APP+OFF                 OFF+OK                         a file it is sending stops
 *   APP+D+<name>            D+OK+<name>                    <name>.opus is deleted
 *   APP+U+<name>            U+<name>+<bytes>, then the bytes of <name>.opus
 * A command it can't carry out now (or doesn't know) gets "<CMD>+ERR" (or "ERR").
 *
 * Its recordings are 16 kHz 16-bit mono PCM, a tone as long as the recording ran (pauses left
 * out): the codec stand-in com.actions.asc.decoder.DecoderUtil reads a badge file as just that.
 *
 * The shadows call the app's GATT callback at once, on the calling thread; a phone's stack calls
 * it later, from a Binder thread. So each link puts itself between the shadow and the app's
 * callback and hands every event on, in order, from a thread of its own, and the first answer to a
 * connection comes after the app's current main-thread step (the app holds its BluetoothGatt by then).
 */
package stub.badge

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.sin

class Badge(val name: String, val address: String, var battery: Int = 80, val totalGb: Int = 8) {
    private val recordings = LinkedHashMap<String, ByteArray>()
    private val links = ArrayList<Link>()
    private var current: String? = null
    private var paused = false
    private var recordedMs = 0L
    private var runningSince = 0L
    private var clockOffset = 0L

    /** Off (or out of reach): it doesn't answer a connection. */
    @Volatile var switchedOn = true

    /** Whether the app has set its clock (APP+T). */
    @Volatile var clockSet = false
        private set

    /** Its recordings: file name to size. */
    @Synchronized fun files(): Map<String, Int> = recordings.mapValues { it.value.size }

    @Synchronized fun file(name: String): ByteArray? = recordings[name]

    /** A recording it already holds. */
    @Synchronized fun store(name: String, bytes: ByteArray) {
        recordings[name] = bytes
    }

    /** The recording running or paused now, if any. */
    @get:Synchronized val recording: String? get() = current

    @get:Synchronized val isPaused: Boolean get() = paused

    @get:Synchronized val connected: Boolean get() = links.isNotEmpty()

    /** Puts the badge in reach of the phone's Bluetooth (which must be on): scans find it, connections reach it. */
    fun install(adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()): Badge {
        val device = adapter.getRemoteDevice(address)
        val shadow = Shadow.extract<ShadowBluetoothDevice>(device)
        shadow.setName(name)
        shadow.setGattConnectionInterceptor { gatt -> accept(gatt) }
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner ?: error("Bluetooth is off"))
        scanner.addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos()))
        return this
    }

    /** Switches off: open links drop, as they do when a badge dies or walks out of reach. */
    fun switchOff() {
        switchedOn = false
        synchronized(this) { links.toList() }.forEach { link -> link.post { link.shadow.notifyDisconnection(address) } }
    }

    /** The advertising packet: flags, then the complete local name. */
    private fun advertisement(): ByteArray {
        val text = name.toByteArray(Charsets.UTF_8)
        return byteArrayOf(2, 0x01, 0x06, (text.size + 1).toByte(), 0x09) + text
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val link = Link(gatt, shadow, shadow.gattCallback)
        shadow.gattCallback = link
        val main = Handler(Looper.getMainLooper())
        if (!switchedOn) {
            // What a phone reports when nothing answers: GATT_ERROR (133), disconnected.
            main.post { link.post { link.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) } }
            return
        }
        shadow.addDiscoverableService(link.service)
        shadow.allowCharacteristicNotification(link.tx)
        synchronized(this) { links += link }
        main.post { link.post { shadow.notifyConnection(address) } }
    }

    private fun now() = System.currentTimeMillis() + clockOffset

    /** Carries out one command; the reply line, and the file to send after it (APP+U). */
    @Synchronized
    private fun carryOut(command: String, link: Link): Pair<String, ByteArray?> {
        val parts = command.split("+")
        val cmd = parts.getOrNull(1)
        if (parts[0] != "APP" || cmd == null) return "ERR" to null
        val arg = parts.getOrNull(2)
        val ok = when (cmd) {
            "LIST" -> return "LIST+" + recordings.entries.joinToString(",") { "${it.key}:${it.value.size}" } to null
            "BAT" -> return "BAT+$battery" to null
            "SIZE" -> return "SIZE+$totalGb+" + String.format(Locale.US, "%.3f", recordings.values.sumOf { it.size } / 1e9) to null
            "T" -> (arg?.let { runCatching { clock().parse(it) }.getOrNull() })?.let {
                clockOffset = it.time - System.currentTimeMillis()
                clockSet = true
            } != null
            "STA" -> (current == null).also {
                if (it) {
                    var start = now()
                    while (recordings.containsKey(clock().format(start) + ".opus")) start += 1000
                    current = clock().format(start)
                    paused = false
                    recordedMs = 0
                    runningSince = System.currentTimeMillis()
                    return "STA+OK+$current" to null
                }
            }
            "PAU" -> (current != null && !paused).also {
                if (it) {
                    recordedMs += System.currentTimeMillis() - runningSince
                    paused = true
                }
            }
            "RES" -> (current != null && paused).also {
                if (it) {
                    runningSince = System.currentTimeMillis()
                    paused = false
                }
            }
            "SAVE" -> (current != null).also {
                if (it) {
                    if (!paused) recordedMs += System.currentTimeMillis() - runningSince
                    recordings["$current.opus"] = tone(recordedMs)
                    current = null
                }
            }
            "OFF" -> {
                link.sending = null
                true
            }
            "D" -> return (if (recordings.remove("$arg.opus") != null) "D+OK+$arg" else "D+ERR+$arg") to null
            "U" -> {
                val bytes = recordings["$arg.opus"] ?: return "U+ERR" to null
                return "U+$arg+${bytes.size}" to bytes
            }
            else -> return "ERR" to null
        }
        return "$cmd+" + (if (ok) "OK" else "ERR") to null
    }

    private fun clock() = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)

    /** ms of 16 kHz 16-bit mono PCM: a 440 Hz tone. */
    private fun tone(ms: Long): ByteArray {
        val samples = (ms * 16).toInt()
        val out = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val v = (6000 * sin(2 * Math.PI * 440 * i / 16000)).toInt()
            out[2 * i] = v.toByte()
            out[2 * i + 1] = (v shr 8).toByte()
        }
        return out
    }

    /** One GATT connection: between the shadow and the app's callback. */
    private inner class Link(val gatt: BluetoothGatt, val shadow: ShadowBluetoothGatt, val app: BluetoothGattCallback) :
        BluetoothGattCallback() {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        private val binder = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
            Thread(r, "badge-$name").apply { isDaemon = true }
        }
        private val inbox = ByteArrayOutputStream()
        private var notifying = false
        @Volatile private var open = true
        @Volatile var sending: ByteArray? = null

        init {
            val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
            tx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(rx)
            service.addCharacteristic(tx)
        }

        fun post(event: () -> Unit) = binder.execute(event)

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                open = false
                sending = null
                synchronized(this@Badge) { links -= this }
            }
            post { app.onConnectionStateChange(g, status, newState) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = post { app.onServicesDiscovered(g, status) }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val value = descriptor.value?.copyOf()
            post {
                if (descriptor.uuid == CCCD) notifying = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                app.onDescriptorWrite(g, descriptor, status)
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val bytes = characteristic.value.copyOf()
            post {
                app.onCharacteristicWrite(g, characteristic, status)
                hear(bytes)
            }
        }

        /** Runs on the link's thread: collects command lines. */
        private fun hear(bytes: ByteArray) {
            for (b in bytes) {
                if (b != '\n'.code.toByte()) {
                    inbox.write(b.toInt())
                    continue
                }
                val command = inbox.toString("US-ASCII").trimEnd('\r')
                inbox.reset()
                if (command.isEmpty()) continue
                val (reply, file) = carryOut(command, this)
                notify((reply + "\r\n").toByteArray(Charsets.US_ASCII))
                if (file != null) {
                    sending = file
                    sendFile(file, 0)
                }
            }
        }

        /** One piece at a time, each behind what the app wrote meanwhile (so APP+OFF can stop it). */
        private fun sendFile(file: ByteArray, from: Int) {
            if (sending !== file || from >= file.size) {
                if (sending === file) sending = null
                return
            }
            notify(file.copyOfRange(from, minOf(from + PIECE, file.size)))
            post { sendFile(file, from + PIECE) }
        }

        /** Notifications carry 20 bytes each (the default MTU); none while the app hasn't asked for them. */
        private fun notify(bytes: ByteArray) {
            if (!notifying || !open) return
            for (i in bytes.indices step PIECE) {
                app.onCharacteristicChanged(gatt, tx, bytes.copyOfRange(i, minOf(i + PIECE, bytes.size)))
            }
        }
    }

    companion object {
        const val PIECE = 20
        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
