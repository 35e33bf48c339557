/*
 * Queues outgoing data frames, sends them over whichever session is current, and keeps each one in
 * pendingFrames until an incoming frame acknowledges it, so unacknowledged frames can be replayed
 * on a new session. sendBytes and sendFrame push data frames into an unbounded channel. sendLoop,
 * started in init on the IO dispatcher, drains that channel under sendLock, storing each frame
 * before sending it. receiveFrame trims acknowledged frames and tracks the last in-order incoming
 * number. resendPending reports that number to the remote side, then replays what remains under
 * the same lock. Log text comes from a string table decoded by the companion object.
 */
package com.intellij.platform.split.connection.framing

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.intellij.platform.split.connection.api.Connection
import com.intellij.platform.split.connection.api.FrameProtocol
import com.intellij.platform.split.connection.session.ConnectionSession
import com.intellij.platform.split.connection.framing.channel.frame.Frame
import com.intellij.platform.split.connection.framing.channel.frame.DataFrame
import com.intellij.platform.split.connection.framing.channel.frame.ControlFrame
import com.intellij.platform.split.connection.framing.channel.frame.ClosedFrame
import com.intellij.platform.split.connection.framing.channel.frame.StatusFrame
import com.intellij.platform.split.connection.framing.channel.frame.ResendRequestFrame
import com.intellij.platform.split.connection.settings.timeouts.ReconnectTimeouts
import com.intellij.platform.split.connection.session.logger

import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends frames over a replaceable transport and keeps sent frames until the remote side
 * acknowledges them, so that they can be resent after the transport changes.
 */
class FrameChannel(lifetime: Lifetime, id: String, isNonBlockingFrameChannelEnabled: Boolean) : Connection {
  override fun getName(): String {
    return name
  }

  /**
   * The prefix comes from the decoded string table and is followed by id; getName returns this
   * value at the start of log messages.
   */
  private val name = decrypt(1513596360 + 14150, -1513596360 - 14115, 88835589939714L.toInt()) + id + ""
  private val openCount: AtomicInteger = AtomicInteger(1)

  /**
   * Number of the last frame received in order.
   */
  private val sequenceNumber: AtomicInteger = AtomicInteger(0)

  /**
   * Frames sent but not yet acknowledged by the remote side.
   */
  private val pendingFrames: LinkedBlockingQueue<DataFrame> = LinkedBlockingQueue()
  /**
   * Running total of size() over the frames in pendingFrames: enqueue adds to it and dequeue
   * subtracts from it. The queue and the total change in separate steps, so a concurrent reader of
   * getPendingBytes can briefly see a total that differs from the queue.
   */
  private val pendingBytes = AtomicLong(0)
  private val label: String = if (isNonBlockingFrameChannelEnabled) "" else ""
  /**
   * Capacity Int.MAX_VALUE is the kotlinx unlimited capacity, so trySend in offerFrame never fails
   * for lack of space; it can fail only after close has closed the channel.
   */
  private val frameChannel: Channel<DataFrame> = Channel(Int.MAX_VALUE)
  /**
   * Null until setTransport is called and again after disconnect. While it is null, sendLoop
   * stores frames without sending them, and the transport getter throws.
   */
  private val currentTransport = AtomicReference<ConnectionSession?>(null)
  /**
   * Held by sendLoop around each store-and-send and by resendPending for the whole replay. Frames
   * submitted during a replay are therefore sent only after the replayed ones.
   */
  private val sendLock = Mutex()
  /**
   * Set together with currentTransport. resendPending clears it only if it still holds the session
   * that was replayed; disconnect clears it unconditionally.
   */
  private val lastTransport = AtomicReference<ConnectionSession?>(null)

  /**
   * Runs sendLoop on Dispatchers.IO for the lifetime, passing the ReconnectTimeouts value as the
   * timeout argument. The termination callback calls close, which closes the channel so the for
   * loop in sendLoop ends after the frames already queued.
   */
  init {
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decrypt(1513596360 + 14151, -1513596360 - 21958, 88835589939714L.toInt()),
      ReconnectTimeouts.timeout.value,
      {
        close()
      },
      Dispatchers.IO,
    ) {
      sendLoop()
    }
  }

  /**
   * Throws IllegalStateException through error when no session is set. Every path that reads
   * transport or protocol, including the default argument of dispatchFrame, therefore fails while
   * disconnected.
   */
  private val transport: ConnectionSession
    get() = currentTransport.get() ?: error(getName() + decrypt(-1059832020 + 61432, -1059832020 + 55713, 86780873986094L.toInt()))

  private val protocol: FrameProtocol
    get() = transport.frameProtocol()

  fun getPendingBytes(): Long {
    return pendingBytes.get()
  }

  /**
   * Sets an active [transportInfo] that may be used to send out the frames.
   */
  fun setTransport(transportInfo: ConnectionSession) {
    // Setting a session does not replay anything. Callers pass the same session to resendPending,
    // which stops as soon as currentTransport no longer equals it.
    lastTransport.set(transportInfo)
    currentTransport.set(transportInfo)
  }

  fun sendBytes(bytes: ByteArray) {
    // The current sequenceNumber is read here, at submission, not when sendLoop later sends the
    // frame.
    sendFrame(DataFrame(0, sequenceNumber.get(), bytes))
  }

  /**
   * Data frames are queued and sent later by sendLoop. Closed and control frames are sent at once
   * on the caller's thread, bypassing the queue. They are never stored for resend and may go out
   * ahead of data frames still waiting in the channel. Any other type is logged as an error and
   * dropped.
   */
  fun sendFrame(frame: Frame) {
    // Every seed in this class is narrowed with toInt to its low 32 bits and passed as the salt
    // argument of decrypt.
    val seed = 98331689399099L
    when (frame) {
      is ClosedFrame -> {
        handleReceiptFrame(frame)
      }

      is DataFrame -> {
        submitFrame(frame)
      }

      is ControlFrame -> {
        handleResetFrame(frame)
      }

      else -> {
        // Nothing is thrown here, so an unsupported frame is lost once the error is logged.
        LOG.error(decrypt(1586864490 - 21805, -1586864490 + 28399, seed.toInt()) + ClosedFrame::class.simpleName +
                  decrypt(1586864490 - 21806, -1586864490 + 22152, seed.toInt()) + DataFrame::class.simpleName +
                  decrypt(1586864490 - 21803, 1586864490 - 36425, seed.toInt()) + frame +
                  decrypt(1586864490 - 21804, 1586864490 - 32546, seed.toInt()))
      }
    }
  }

  /**
   * If the protocol reports it is not open, the frame is silently dropped. If no session is set at
   * all, the transport getter throws instead.
   */
  private fun handleResetFrame(frame: ControlFrame) {
    if (transport.frameProtocol().isOpen()) {
      dispatchFrame(frame)
    }
  }

  private fun handleReceiptFrame(frame: ClosedFrame) {
    val seed = 84597005368618L
    // Same open check as in handleResetFrame; a closed frame skipped here is not retried later.
    if (transport.frameProtocol().isOpen()) {
      LOG.trace {
        getName() + decrypt(965461620 - 1100, -965461620 + 2843, seed.toInt()) + label +
        decrypt(965461620 - 1099, -965461620 - 5727, seed.toInt()) + frame
      }
      dispatchFrame(frame)
    }
  }

  /**
   * trySend never suspends, so sendFrame can be called from non-suspending code; it fails only
   * after close.
   */
  private fun submitFrame(frame: DataFrame) {
    offerFrame(frame) // cannot suspend
  }

  /**
   * Reads one frame from the current session's protocol. Failures other than cancellation are
   * logged as warnings, and every failure is rethrown after a trace, so callers such as
   * resendPending see the original exception.
   */
  suspend fun receiveNext(): ClosedFrame {
    val seed = 38260927800717L
    LOG.trace {
      getName() + decrypt(-1359064830 - 63093, 1359064830 + 54657, seed.toInt()) + currentTransport.get()?.name
    }
    val next = try {
      try {
        protocol.receive()
      }
      catch (e: Throwable) {
        if (e !is CancellationException) {
          LOG.warn(e)
        }
        throw e
      }
    }
    catch (e: Throwable) {
      LOG.trace { getName() + decrypt(-1359064830 - 63087, -1359064830 - 60054, seed.toInt()) }
      throw e
    }
    LOG.trace { getName() + decrypt(-1359064830 - 63094, -1359064830 - 62182, seed.toInt()) }
    return next
  }

  /**
   * The acknowledgement is applied before the order check, so even a duplicate or stale frame
   * still trims pendingFrames. The result is true only when the frame's number is greater than the
   * last accepted one.
   */
  fun receiveFrame(frame: DataFrame): Boolean {
    val seed = 93718299684181L
    LOG.trace {
      getName() + decrypt(-2113241610 - 43950, 2113241610 + 56265, seed.toInt()) + label +
      decrypt(-2113241610 - 43943, -2113241610 - 58681, seed.toInt()) + frame
    }
    processAcknowledgement(frame)
    val accepted = acceptFrame(frame)
    LOG.trace { getName() + decrypt(-2113241610 - 43944, 2113241610 + 38647, seed.toInt()) + accepted }
    return accepted
  }

  /**
   * Only the session references are dropped. pendingFrames keeps its frames, and sendLoop keeps
   * storing new ones without sending them until a new session is set and resendPending replays
   * them.
   */
  fun disconnect() {
    LOG.info(getName() + decrypt(174716310 + 24757, 174716310 + 34896, 105896538909011L.toInt()))
    clearTransports()
  }

  private fun offerFrame(frame: DataFrame) {
    checkSendResult(frameChannel.trySend(frame))
  }

  /**
   * A failed result that carries a cause is rethrown to the sender; a failed result without a
   * cause returns quietly, and the frame is dropped.
   */
  private fun checkSendResult(result: ChannelResult<Unit>) {
    if (result.isSuccess) return
    val cause = result.exceptionOrNull() ?: return
    throw cause
  }

  /**
   * ClosedChannelException and IOException are only logged, so a data frame that sendLoop already
   * stored stays in pendingFrames for a later resend. Any other exception is logged and rethrown;
   * in sendLoop it propagates out of the for loop and ends sending.
   */
  private fun dispatchFrame(frame: Frame, protocol: FrameProtocol = this.protocol) {
    val seed = 87345188693562L
    LOG.trace {
      getName() + decrypt(1561174770 + 30257, -1561174770 - 44136, seed.toInt()) + label +
      decrypt(1561174770 + 30266, -1561174770 - 38998, seed.toInt()) + frame
    }
    try {
      protocol.send(frame)
    }
    catch (e: Throwable) {
      when (e) {
        is ClosedChannelException, is IOException -> {
          LOG.warn(getName() + decrypt(1561174770 + 30267, 1561174770 + 39178, seed.toInt()) + e.message, e)
          LOG.warn(getName() + decrypt(1561174770 + 30268, -1561174770 - 54959, seed.toInt()))
        }

        else -> {
          LOG.error(getName() + decrypt(1561174770 + 30269, 1561174770 + 44032, seed.toInt()) + e.message)
          throw e
        }
      }
    }
  }

  /**
   * Reads acknowledgedNumber from the incoming frame and removes the pending frames it covers.
   */
  private fun processAcknowledgement(frame: DataFrame) {
    LOG.trace { decrypt(1868271780 - 64905, 1868271780 - 38981, 49300061383689L.toInt()) + frame }
    discardAcknowledged(frame.acknowledgedNumber())
  }

  /**
   * A gap only produces a warning; the second check decides. Example: with sequenceNumber 5, frame
   * 7 logs a gap, is accepted and sets sequenceNumber to 7. Frame 5 logs a warning and is
   * rejected. The read and the set are separate steps, not one atomic update.
   */
  private fun acceptFrame(frame: DataFrame): Boolean {
    val seed = 68820599562499L
    if (sequenceNumber.get() + 1 != frame.number()) {
      LOG.warn(getName() + decrypt(1956350820 + 37548, 1956350820 + 40779, seed.toInt()) + label +
               decrypt(1956350820 + 37551, -1956350820 - 42795, seed.toInt()) + (sequenceNumber.get() + 1) +
               decrypt(1956350820 + 37550, -1956350820 - 60391, seed.toInt()) + frame.number() + "")
    }
    if (sequenceNumber.get() < frame.number()) {
      LOG.trace {
        getName() + decrypt(1956350820 + 37577, -1956350820 - 56993, seed.toInt()) + sequenceNumber.get() +
        decrypt(1956350820 + 37576, -1956350820 - 57143, seed.toInt()) + frame.number() + ""
      }
      sequenceNumber.set(frame.number())
      return true
    }
    LOG.warn(getName() + decrypt(1956350820 + 37579, 1956350820 + 57344, seed.toInt()) + sequenceNumber.get() +
             decrypt(1956350820 + 37578, -1956350820 - 45438, seed.toInt()) + frame.number() +
             decrypt(1956350820 + 37573, 1956350820 + 60885, seed.toInt()))
    return false
  }

  /**
   * Must be called after setTransport with the same session; otherwise the replay loop returns
   * before sending anything. It sends a resend request carrying the last in-order number. It then
   * requires the next incoming frame to be a StatusFrame and throws IllegalStateException through
   * error for anything else.
   */
  suspend fun resendPending(originalTransport: ConnectionSession) {
    val seed = 4205778503931L
    LOG.info(getName() + decrypt(-1005569040 + 48096, -1005569040 + 39491, seed.toInt()) + pendingFrames.size)
    sendFrame(ResendRequestFrame.of(sequenceNumber.get()))

    val reply = receiveNext()
    if (reply !is StatusFrame) {
      error(decrypt(-1005569040 + 48099, -1005569040 + 42906, seed.toInt()) + reply + "")
    }
    LOG.debug {
      getName() + decrypt(-1005569040 + 48098, -1005569040 + 30449, seed.toInt()) + reply.confirmedFrameNumber()
    }
    // Frames the remote side has already confirmed are dropped before the replay, so only
    // unconfirmed ones are sent again.
    discardAcknowledged(reply.confirmedFrameNumber())

    // Replayed frames stay in pendingFrames until a later acknowledgement removes them, so another
    // reconnect replays them again.
    sendLock.withLock {
      pendingFrames.forEachIndexed { index, frame ->
        LOG.debug {
          getName() + decrypt(-1005569040 + 48109, -1005569040 + 43608, seed.toInt()) + (index + 1) +
          decrypt(-1005569040 + 48108, 1005569040 - 27736, seed.toInt()) + label +
          decrypt(-1005569040 + 48111, 1005569040 - 33113, seed.toInt()) + frame
        }
        // stop once the transport was replaced or the coroutine is cancelled
        if (currentTransport.get() != originalTransport || !coroutineContext.isActive) {
          // Because forEachIndexed and withLock are inline, this leaves resendPending entirely.
          // withLock still releases the lock, and lastTransport is left set.
          return
        }
        // A failure on one frame is logged, and the replay goes on with the next frame.
        runCatching { dispatchFrame(frame) }.getOrLogException(LOG)
      }
      // Cleared only if no other session was stored in the meantime, so a newer session's entry is
      // kept.
      lastTransport.compareAndExchange(originalTransport, null)
    }
  }

  // drops pending frames acknowledged by the remote side
  private fun discardAcknowledged(remoteFrameConfirmedNumber: Int) {
    val seed = 121872926822344L
    // Works from the head and stops at the first larger number, so frames are expected in
    // ascending order. Example with pending 3, 4, 5: confirmed 4 removes 3 and 4 and returns,
    // leaving 5. Confirmed 2 removes nothing, because 3 is already larger. Confirmed 9 empties the
    // queue.
    while (pendingFrames.isNotEmpty()) {
      val frame = peekFrame()
      if (frame.number() == remoteFrameConfirmedNumber) {
        dequeue()
        return
      }
      // A frame past the confirmed number is kept, along with every frame behind it.
      if (frame.number() >= remoteFrameConfirmedNumber) {
        LOG.trace {
          getName() + decrypt(1065205890 - 36775, 1065205890 - 48158, seed.toInt()) + label +
          decrypt(1065205890 - 36762, -1065205890 + 28816, seed.toInt()) + remoteFrameConfirmedNumber +
          decrypt(1065205890 - 36761, 1065205890 - 29661, seed.toInt()) + frame.number() +
          decrypt(1065205890 - 36777, -1065205890 + 26368, seed.toInt()) + remoteFrameConfirmedNumber + ""
        }
        break
      }
      LOG.trace {
        getName() + decrypt(1065205890 - 36775, 1065205890 - 48158, seed.toInt()) + label +
        decrypt(1065205890 - 36760, -1065205890 + 33462, seed.toInt()) + remoteFrameConfirmedNumber +
        decrypt(1065205890 - 36759, -1065205890 + 33849, seed.toInt()) + frame.number() +
        decrypt(1065205890 - 36777, -1065205890 + 26368, seed.toInt()) + remoteFrameConfirmedNumber + ""
      }
      dequeue()
    }
  }

  private fun enqueue(frame: DataFrame) {
    LOG.trace { getName() + decrypt(-41287050 + 15537, -41287050 + 828, 56234048077849L.toInt()) + frame }
    // Called only from sendLoop under sendLock and before the send, so a frame is stored even when
    // no session is set or the send fails.
    pendingFrames.offer(frame)
    pendingBytes.addAndGet(frame.size().toLong())
  }

  /**
   * Callers check that pendingFrames is non-empty first; the returned frame is the one whose size
   * was just subtracted.
   */
  private fun dequeue(): DataFrame {
    val frame = pendingFrames.poll()
    pendingBytes.addAndGet(-frame.size().toLong())
    return frame!!
  }

  /**
   * Used only after the isNotEmpty check in discardAcknowledged.
   */
  private fun peekFrame(): DataFrame {
    return pendingFrames.peek()
  }

  private fun clearTransports() {
    currentTransport.set(null)
    lastTransport.set(null)
  }

  /**
   * Called by the lifetime's termination callback. After it runs, data frames from sendBytes or
   * sendFrame end up in the failure path of checkSendResult.
   */
  private fun close() {
    frameChannel.close()
  }

  // sends queued frames until the channel is closed
  private suspend fun sendLoop() {
    // The lock makes store-and-send a single step with respect to resendPending. The session is
    // read once per frame, and when none is set the frame is only stored.
    for (frame in frameChannel) {
      sendLock.withLock {
        enqueue(frame)
        currentTransport.get()?.let { dispatchFrame(frame, it.frameProtocol()) }
      }
    }
  }

  companion object {
    /**
     * Fetched from logger on every access rather than stored.
     */
    private val LOG: Logger
      get() = logger

    /**
     * Filled once by the companion init with chunks already decoded by decodeChunk; decrypt
     * applies a second decoding to each entry on first use.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache with the same indexes as encryptedStrings, filled on demand by decrypt.
     */
    private val decryptedStrings: Array<String?>

    // decodes the string table when the class is loaded
    init {
      // Each chunk after the first is preceded by one character whose code gives the length of the
      // next chunk; the first chunk of each blob has a fixed length. When the first blob is used
      // up, the loop switches to the second blob and its key, and it ends when the second blob is
      // used up.
      val strings = arrayOfNulls<String>(51)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = 8
      var offset = -1
      var secondBlob = false
      var key = 34
      offset++
      var chunk = blob.substring(offset, offset + chunkLength)
      while (true) {
        // Entries are stored in the order their chunks appear, and decrypt selects them by that
        // position.
        strings[count++] = decodeChunk(chunk, key)
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
        }
        else if (!secondBlob) {
          blob = ""
          blobLength = "".length
          chunkLength = 9
          offset = -1
          secondBlob = true
        }
        else {
          break
        }
        key = if (secondBlob) 121 else 34
        offset++
        chunk = blob.substring(offset, offset + chunkLength)
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(51)
    }

    /**
     * XORs each character with the key combined with a mask that repeats every seven positions,
     * then interns the result.
     */
    private fun decodeChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        val mask = when (index % 7) {
          0 -> 71; 1 -> 31; 2 -> 127; 3 -> 73; 4 -> 38; 5 -> 22
          else -> 62
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // returns the decoded table entry selected by the given keys, caching it
    private fun decrypt(code: Int, key: Int, salt: Int): String {
      // Only the low 16 bits of code xor salt xor the constant choose the entry. The key argument
      // does not pick the slot; it only affects the decoding below.
      val index = (code xor salt xor 0xffffff0e.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first stored character picks a shift from the fixed table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 178; 1 -> 153; 2 -> 104; 3 -> 60; 4 -> 1; 5 -> 121; 6 -> 251; 7 -> 156; 8 -> 29; 9 -> 224
          10 -> 253; 11 -> 40; 12 -> 175; 13 -> 122; 14 -> 95; 15 -> 206; 16 -> 133; 17 -> 233; 18 -> 39; 19 -> 192
          20 -> 229; 21 -> 117; 22 -> 159; 23 -> 103; 24 -> 137; 25 -> 43; 26 -> 51; 27 -> 112; 28 -> 234; 29 -> 108
          30 -> 109; 31 -> 226; 32 -> 221; 33 -> 225; 34 -> 10; 35 -> 170; 36 -> 53; 37 -> 57; 38 -> 236; 39 -> 182
          40 -> 152; 41 -> 92; 42 -> 25; 43 -> 190; 44 -> 83; 45 -> 187; 46 -> 213; 47 -> 87; 48 -> 49; 49 -> 128
          50 -> 46; 51 -> 65; 52 -> 20; 53 -> 183; 54 -> 71; 55 -> 244; 56 -> 222; 57 -> 30; 58 -> 158; 59 -> 44
          60 -> 250; 61 -> 55; 62 -> 218; 63 -> 138; 64 -> 184; 65 -> 171; 66 -> 249; 67 -> 89; 68 -> 37; 69 -> 140
          70 -> 162; 71 -> 124; 72 -> 151; 73 -> 216; 74 -> 174; 75 -> 78; 76 -> 252; 77 -> 201; 78 -> 113; 79 -> 61
          80 -> 33; 81 -> 94; 82 -> 220; 83 -> 149; 84 -> 86; 85 -> 167; 86 -> 31; 87 -> 180; 88 -> 241; 89 -> 150
          90 -> 119; 91 -> 35; 92 -> 4; 93 -> 142; 94 -> 99; 95 -> 232; 96 -> 36; 97 -> 172; 98 -> 209; 99 -> 34
          100 -> 63; 101 -> 70; 102 -> 242; 103 -> 255; 104 -> 115; 105 -> 254; 106 -> 189; 107 -> 62; 108 -> 9; 109 -> 48
          110 -> 145; 111 -> 191; 112 -> 64; 113 -> 75; 114 -> 136; 115 -> 32; 116 -> 176; 117 -> 88; 118 -> 58; 119 -> 100
          120 -> 154; 121 -> 17; 122 -> 59; 123 -> 118; 124 -> 146; 125 -> 6; 126 -> 245; 127 -> 77; 128 -> 141; 129 -> 85
          130 -> 123; 131 -> 72; 132 -> 204; 133 -> 134; 134 -> 196; 135 -> 45; 136 -> 227; 137 -> 217; 138 -> 228; 139 -> 135
          140 -> 163; 141 -> 54; 142 -> 127; 143 -> 106; 144 -> 38; 145 -> 179; 146 -> 98; 147 -> 73; 148 -> 230; 149 -> 2
          150 -> 238; 151 -> 157; 152 -> 16; 153 -> 101; 154 -> 193; 155 -> 131; 156 -> 7; 157 -> 107; 158 -> 56; 159 -> 69
          160 -> 19; 161 -> 202; 162 -> 116; 163 -> 173; 164 -> 155; 165 -> 22; 166 -> 23; 167 -> 12; 168 -> 197; 169 -> 195
          170 -> 181; 171 -> 199; 172 -> 28; 173 -> 160; 174 -> 110; 175 -> 0; 176 -> 74; 177 -> 15; 178 -> 41; 179 -> 246
          180 -> 50; 181 -> 139; 182 -> 240; 183 -> 76; 184 -> 223; 185 -> 120; 186 -> 239; 187 -> 47; 188 -> 27; 189 -> 219
          190 -> 129; 191 -> 82; 192 -> 68; 193 -> 80; 194 -> 203; 195 -> 102; 196 -> 169; 197 -> 96; 198 -> 208; 199 -> 185
          200 -> 165; 201 -> 26; 202 -> 132; 203 -> 243; 204 -> 164; 205 -> 248; 206 -> 214; 207 -> 247; 208 -> 211; 209 -> 207
          210 -> 205; 211 -> 148; 212 -> 125; 213 -> 66; 214 -> 105; 215 -> 18; 216 -> 24; 217 -> 200; 218 -> 188; 219 -> 3
          220 -> 79; 221 -> 194; 222 -> 161; 223 -> 144; 224 -> 14; 225 -> 5; 226 -> 91; 227 -> 114; 228 -> 126; 229 -> 21
          230 -> 84; 231 -> 237; 232 -> 235; 233 -> 97; 234 -> 111; 235 -> 42; 236 -> 166; 237 -> 130; 238 -> 212; 239 -> 215
          240 -> 198; 241 -> 93; 242 -> 67; 243 -> 210; 244 -> 81; 245 -> 11; 246 -> 147; 247 -> 177; 248 -> 90; 249 -> 52
          250 -> 168; 251 -> 13; 252 -> 8; 253 -> 186; 254 -> 143
          else -> 231
        }
        // Example: if key xor salt has low byte 16 and the shift is 40, even starts at 16 - 40 +
        // 256 = 232; odd is derived the same way from the next byte.
        val mixed = key xor salt
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        // Characters alternate between the two running keys. After each step, that key is rotated
        // right by 3 within 8 bits and XORed with the decoded character; for example, 232 rotates
        // to 29 before the XOR. Each output therefore depends on every earlier character of the
        // same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached, so the table lookup and decoding happen once per entry.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
