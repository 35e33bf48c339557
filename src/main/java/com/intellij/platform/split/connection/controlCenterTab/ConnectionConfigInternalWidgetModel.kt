/*
 * Holds the reactive state behind a connection-configuration widget: editable duration properties
 * for two ping delays and three connection settings, formatted ping readouts, the current wire
 * connection state and an enabled flag. Edits flow from each duration property's callback into
 * ConnectionSettings, into a UI delay processor, or through a private duration property that
 * pushes the direct delay to the current client's proxy while the widget service is enabled. Saved
 * values are copied from componentState into the properties at construction, and every later edit
 * is written back into componentState. Subclasses supply the state object, wire storage and ping
 * sources, and construction already reads them. The companion decodes the literal texts used by
 * the properties, logs and formatting.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.settings.transport.ConnectionSettings
import com.intellij.platform.split.connection.transport.WireConnectionState
import com.intellij.platform.split.connection.transport.wire.storage.WireStorage
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(protected val lifetime: Lifetime, private val project: Project) {
  /**
   * Like the three members below, this is read while the base class is still being constructed, in
   * property initializers and init, so an implementation must return it before the subclass's own
   * fields are initialized, for example through a getter.
   */
  abstract val componentState: ConnectionConfigurationWidgetState
  abstract val wireStorage: WireStorage
  abstract fun getUiPings(project: Project): IPropertyView<Int>
  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  /**
   * Starts from the widget service's stored flag. The init block writes each later change back to
   * that service, and subscribeOnProxyState feeds message-bus updates into it.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)
  /**
   * Both ping readouts mirror their source through delayPresentation for as long as lifetime
   * lasts, so they hold formatted text rather than numbers.
   */
  val pingsDirectProperty: IProperty<String> = Property("").apply {
    getDirectPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }
  val pingUiProperty: IProperty<String> = Property("").apply {
    getUiPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }
  /**
   * Holds the direct delay after toTransportDelay conversion. This is the value that reaches the
   * client proxy, both when it changes (see init) and when any wire connects.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * Entries that toKotlinDurationOrNull cannot turn into a duration are ignored, so the last valid
   * delay stays in effect.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime, decodeString(-500687400 - 3287, 500687400 + 6940, 103809860218145L.toInt()), unit = DurationUnit.MILLISECONDS) { durationEntry ->
    durationEntry.toKotlinDurationOrNull()?.let { onDirectPingDelayChanged(it) }
  }

  /**
   * Unlike the direct delay, this one goes to uiThreadDelayProcessor rather than to the wire.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime, decodeString(-500687400 - 3286, -500687400 - -24923, 103809860218145L.toInt()), unit = DurationUnit.MILLISECONDS) { durationEntry ->
    durationEntry.toKotlinDurationOrNull()?.let { onUiPingDelayChanged(it) }
  }

  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(delayPingDirectProperty, delayPingUiProperty)
  val transportSpeedStateProperty: IProperty<String> = Property("")
  /**
   * Starts as the text of INITIAL and then tracks the current client's wire state, set on the EDT.
   * If storage has no entry for the current client, the error is logged and return@apply leaves
   * the whole block, so the reconnect handlers below are not installed for any entry either.
   */
  val wireConnectionStateProperty: IProperty<String> = Property(WireConnectionState.INITIAL.toString()).apply {
    val storage = wireStorage
    val wireEntry = storage.findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (wireEntry == null) {
      logger.error(decodeString(-500687400 - 3285, 500687400 - 7710, 103809860218145L.toInt()))
      return@apply
    }
    wireEntry.connection().wire().state().adviseSuspend(lifetime, Dispatchers.EDT) { state ->
      set(state.toString())
    }
    // Whenever any stored wire connects, the current one-side delay is reapplied to that wire's
    // proxy while the widget service is enabled. A null proxy or delay control skips the call.
    storage.allEntries().forEach { entry ->
      entry.connection().wire().connected.advise(lifetime) { connected ->
        if (connected && service<ConnectionConfigurationWidgetService>().isEnabled) {
          entry.connection().wire().clientProxy()?.delayControl()?.setDelay(delayPingDirectOneSideProperty.value)
        }
      }
    }
  }

  /**
   * Although declared lazy, _connectionConfigProperties reads all three of these during
   * construction, so each is created then. Edits go straight into ConnectionSettings, and invalid
   * durations are dropped.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.instance.connectionIdleTimeoutOption()) { durationEntry ->
      durationEntry.toKotlinDurationOrNull()?.let { ConnectionSettings.instance.setConnectionIdleTimeout(it) }
    }
  }

  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.instance.pingsIntervalOption()) { durationEntry ->
      durationEntry.toKotlinDurationOrNull()?.let { ConnectionSettings.instance.setPingsInterval(it) }
    }
  }

  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.instance.transportLifetimeTerminationDelayOption()) { durationEntry ->
      durationEntry.toKotlinDurationOrNull()?.let { ConnectionSettings.instance.setTransportLifetimeTerminationDelay(it) }
    }
  }

  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> =
    arrayOf(connectionIdleTimeoutProperty, pingsIntervalProperty, transportLifetimeTerminationDelayProperty)

  /**
   * Open so subclasses can expose a different set; _allConfigProperties, and through it
   * resetConfiguration, use whatever this returns.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>> get() = _connectionConfigProperties

  /**
   * A getter, so the combined array is rebuilt on each access and reflects any override of
   * connectionConfigProperties.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>> get() = _pingDelayProperties + connectionConfigProperties

  /**
   * Created with the lifetime's coroutine scope. Init starts its processing loop, and
   * onUiPingDelayChanged feeds it new delays.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  init {
    // Restoring before subscribing matters if a subscription reports the current value as soon as
    // it is made. In that case it writes back the restored values instead of replacing the saved
    // state with defaults.
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()
    enabledProperty.adviseNotNull(lifetime) { enabled ->
      service<ConnectionConfigurationWidgetService>().isEnabled = enabled
    }
    // Each new one-side delay reaches the current client's proxy only while the service is
    // enabled. Without a proxy, the handler logs at info level and does nothing, and the value is
    // pushed again later when a wire connects.
    delayPingDirectOneSideProperty.advise(lifetime) { oneSideDelay ->
      val clientProxy = wireStorage.findClientProxy(ClientSessionsUtil.getCurrentSession(application).clientId) ?: run {
        logger.info(decodeString(-95025750 - -14524, -95025750 - -9147, 81501394403924L.toInt()))
        return@advise
      }
      val configService = service<ConnectionConfigurationWidgetService>()
      if (configService.isEnabled) {
        clientProxy.delayControl().setDelay(oneSideDelay)
      }
    }
  }

  /**
   * Ties a listener on the application message bus to the given lifetime. Each state change is
   * traced and copied into enabledProperty, whose handler in init then stores it in the widget
   * service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      private val tracePrefix = unmaskTraceText("")

      override fun onStateChanged(state: Boolean) {
        logger.trace { "$tracePrefix$state" }
        enabledProperty.set(state)
      }
    })
  }

  /**
   * Loops on a non-urgent background coroutine bound to the given lifetime. Each round schedules a
   * child task on the UI thread, then sleeps 500 ms, until the coroutine is cancelled.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
        }
        delay(500)
      }
    }
  }

  /**
   * Each edit writes its number and unit into the matching componentState entry, so the saved
   * state follows the last edit.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  private fun onDirectPingDelayChanged(delay: Duration) {
    // The converted value, not the entered one, is what the proxy receives.
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Values of 1000 ms or more are shown in seconds through a decoded format string, padded to five
   * chars. Smaller ones are shown as whole milliseconds padded to four, followed by a decoded
   * suffix. For example, 1500 reaches the format as 1.5, 250 becomes " 250", and 999 stays in
   * milliseconds.
   */
  private fun delayPresentation(valueMs: Int): String {
    return if (valueMs >= 1000) {
      "${decodeString(-1053671730 + -(-822).toChar().code, -1053802800 - -(-10292).toChar().code, 5378352807466L.toInt()).format(valueMs / 1000.0).padStart(5)}${decodeString(-1053671730 + -(-820).toChar().code, 1053802800 - (-12365).toChar().code, 5378352807466L.toInt())}"
    }
    else {
      "${valueMs.toString().padStart(4)}${decodeString(-1053671730 + -(-823).toChar().code, -1053671730 + -(-10153).toChar().code, 5378352807466L.toInt())}"
    }
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    // The stored Long becomes text because the property's value holds what the field shows; the
    // unit is copied as is.
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  /**
   * Text that does not parse as a Long, including an empty field, is stored as 0.
   */
  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(lifetime: Lifetime, stateProperty: ConnectionConfigDurationStateProperty) {
    subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.unit = durationEntry.unit
    }
  }

  /**
   * Resets only properties that differ from their defaults, covering the two ping delays plus
   * whatever connectionConfigProperties returns.
   */
  open fun resetConfiguration() {
    _allConfigProperties.forEach {
      if (!it.isDefault) {
        it.reset()
      }
    }
  }

  /**
   * Shared by all instances: the masked string table, its lazily filled decoded cache, the logger
   * and the unit list.
   */
  companion object {
    // Masked string table, filled from two length-prefixed segments
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(26).also { strings ->
      val count = unpackStrings("", 8, 125, strings, 0)
      // The second segment is written starting at the index the first call returned, so both
      // segments fill one table without overlap.
      unpackStrings("", 13, 124, strings, count)
    }
    /**
     * Same size as the masked table. decodeString fills a slot on first use and returns the cached
     * text afterwards.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(26)
    private val logger = Logger.getInstance(Companion::class.java)

    /**
     * Keeps enum order, leaving MILLISECONDS, SECONDS, MINUTES, HOURS and DAYS.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    // The first chunk has the given length; every following chunk is preceded by a char holding its length
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, startIndex: Int): Int {
      var index = startIndex
      var position = 0
      var length = firstLength
      while (true) {
        // Each chunk is unmasked by XOR with key xor a mask that repeats every seven characters,
        // so position 7 uses the same mask as position 0.
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 5
            1 -> 10
            2 -> 45
            3 -> 84
            4 -> 92
            5 -> 123
            else -> 51
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Stores the chunk and advances, so the returned index is one past the last slot written.
        target[index++] = String(chars).intern()
        position += length
        // Stops once the read position reaches the end. Otherwise the char at that position is the
        // next chunk's length and is skipped before reading the chunk.
        if (position >= blob.length) return index
        length = blob[position].code
        position++
      }
    }

    /**
     * Works like the chunk unmasking in unpackStrings but on a single string, with a fixed key of
     * 17 and its own seven-step mask cycle.
     */
    private fun unmaskTraceText(masked: String): String {
      val chars = masked.toCharArray()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 105
          1 -> 58
          2 -> 120
          3 -> 121
          4 -> 104
          5 -> 25
          else -> 23
        }
        chars[i] = (chars[i].code xor (17 xor mask)).toChar()
      }
      return String(chars).intern()
    }

    // Decodes an entry of the string table once and caches the result
    private fun decodeString(index: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of index xor salt xor the constant select the slot, which must fall
      // within the 26 table entries.
      val slot = (index xor salt xor 0xffffbc25.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // The non-null assertion requires unpackStrings to have filled this slot.
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first masked char selects a base from a 256-way table, and that base
      // is subtracted from both starting keys below.
      val base = when (chars[0].code and 0xff) {
        0 -> 230; 1 -> 39; 2 -> 4; 3 -> 69; 4 -> 131; 5 -> 40; 6 -> 211; 7 -> 157
        8 -> 151; 9 -> 17; 10 -> 79; 11 -> 110; 12 -> 58; 13 -> 242; 14 -> 152; 15 -> 238
        16 -> 255; 17 -> 166; 18 -> 43; 19 -> 243; 20 -> 142; 21 -> 247; 22 -> 67; 23 -> 0
        24 -> 189; 25 -> 168; 26 -> 169; 27 -> 42; 28 -> 83; 29 -> 235; 30 -> 249; 31 -> 92
        32 -> 198; 33 -> 167; 34 -> 85; 35 -> 45; 36 -> 127; 37 -> 147; 38 -> 163; 39 -> 18
        40 -> 51; 41 -> 76; 42 -> 200; 43 -> 30; 44 -> 41; 45 -> 100; 46 -> 119; 47 -> 91
        48 -> 221; 49 -> 241; 50 -> 222; 51 -> 7; 52 -> 95; 53 -> 184; 54 -> 206; 55 -> 16
        56 -> 89; 57 -> 143; 58 -> 20; 59 -> 44; 60 -> 209; 61 -> 216; 62 -> 68; 63 -> 70
        64 -> 54; 65 -> 11; 66 -> 149; 67 -> 253; 68 -> 233; 69 -> 23; 70 -> 5; 71 -> 122
        72 -> 154; 73 -> 240; 74 -> 66; 75 -> 219; 76 -> 84; 77 -> 226; 78 -> 145; 79 -> 132
        80 -> 38; 81 -> 112; 82 -> 53; 83 -> 239; 84 -> 49; 85 -> 215; 86 -> 2; 87 -> 165
        88 -> 148; 89 -> 1; 90 -> 101; 91 -> 13; 92 -> 248; 93 -> 246; 94 -> 104; 95 -> 245
        96 -> 61; 97 -> 14; 98 -> 121; 99 -> 194; 100 -> 251; 101 -> 24; 102 -> 172; 103 -> 75
        104 -> 171; 105 -> 94; 106 -> 123; 107 -> 3; 108 -> 244; 109 -> 129; 110 -> 73; 111 -> 236
        112 -> 25; 113 -> 137; 114 -> 46; 115 -> 150; 116 -> 22; 117 -> 56; 118 -> 141; 119 -> 199
        120 -> 97; 121 -> 188; 122 -> 156; 123 -> 111; 124 -> 179; 125 -> 196; 126 -> 232; 127 -> 175
        128 -> 33; 129 -> 28; 130 -> 90; 131 -> 35; 132 -> 29; 133 -> 107; 134 -> 62; 135 -> 208
        136 -> 21; 137 -> 81; 138 -> 19; 139 -> 185; 140 -> 210; 141 -> 234; 142 -> 212; 143 -> 15
        144 -> 9; 145 -> 93; 146 -> 202; 147 -> 55; 148 -> 133; 149 -> 225; 150 -> 155; 151 -> 213
        152 -> 64; 153 -> 231; 154 -> 103; 155 -> 116; 156 -> 32; 157 -> 80; 158 -> 128; 159 -> 217
        160 -> 250; 161 -> 88; 162 -> 52; 163 -> 164; 164 -> 96; 165 -> 237; 166 -> 60; 167 -> 195
        168 -> 12; 169 -> 180; 170 -> 193; 171 -> 77; 172 -> 204; 173 -> 223; 174 -> 135; 175 -> 220
        176 -> 105; 177 -> 26; 178 -> 161; 179 -> 10; 180 -> 126; 181 -> 187; 182 -> 34; 183 -> 158
        184 -> 102; 185 -> 160; 186 -> 63; 187 -> 139; 188 -> 197; 189 -> 192; 190 -> 86; 191 -> 109
        192 -> 98; 193 -> 138; 194 -> 124; 195 -> 120; 196 -> 108; 197 -> 214; 198 -> 71; 199 -> 57
        200 -> 37; 201 -> 36; 202 -> 203; 203 -> 174; 204 -> 59; 205 -> 74; 206 -> 106; 207 -> 227
        208 -> 146; 209 -> 181; 210 -> 252; 211 -> 183; 212 -> 144; 213 -> 50; 214 -> 114; 215 -> 218
        216 -> 115; 217 -> 176; 218 -> 8; 219 -> 113; 220 -> 205; 221 -> 207; 222 -> 130; 223 -> 178
        224 -> 224; 225 -> 27; 226 -> 82; 227 -> 48; 228 -> 117; 229 -> 153; 230 -> 182; 231 -> 136
        232 -> 87; 233 -> 65; 234 -> 170; 235 -> 229; 236 -> 162; 237 -> 31; 238 -> 6; 239 -> 159
        240 -> 177; 241 -> 134; 242 -> 47; 243 -> 228; 244 -> 173; 245 -> 125; 246 -> 72; 247 -> 190
        248 -> 118; 249 -> 186; 250 -> 254; 251 -> 140; 252 -> 78; 253 -> 191; 254 -> 99
        else -> 201
      }
      val mixed = seed xor salt
      // Even positions start from the low byte of seed xor salt and odd positions from the next
      // byte, each minus base and wrapped into 0..255. For example, a low byte of 10 with base 40
      // gives -30, which wraps to 226.
      var evenKey = (mixed and 0xff) - base
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - base
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each decode, the key is rotated right by three bits within a byte and mixed with
          // the just-decoded char, so every output char depends on all earlier ones of the same
          // parity. For example, a key of 1 rotates to 32 before the XOR.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot skip decoding.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
