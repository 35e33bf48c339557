/*
 * Runs a QUIC client connection to one peer over a shared datagram socket, driving the native
 * quiche library from a dedicated daemon thread. Socket callbacks queue the peer's datagrams and
 * post a token to wakeupQueue. The thread wakes on that token or on quiche's timer, feeds the
 * datagrams into quiche, and updates the connection state. It then copies readable stream data
 * into receivedQueue, writes toSendQueue payloads to stream 4, and flushes the packets quiche
 * produces back through the socket. The state starts at EmptyValue, becomes DisconnectedState once
 * the handshake is established, and ends as ClosedState or as an ActiveValue holding the error
 * that stopped the thread.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.framing.ActiveValue
import com.intellij.platform.split.connection.framing.ClosedState
import com.intellij.platform.split.connection.framing.DisconnectedState
import com.intellij.platform.split.connection.framing.EmptyValue
import com.intellij.platform.split.connection.framing.ObservableProperty
import com.intellij.platform.split.connection.framing.describeState
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.session.logger
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Arrays
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * The lifetime owns the background thread and the socket subscriptions. localSocket must already
 * have a local address when the object is built.
 */
class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {
  /**
   * Used as the prefix of every log line and, with the peer appended, of the thread name.
   */
  override val name: String = decryptString(1175773464, -1175773456, 131401405219220L.toInt()) + peer
  private val myConnectionState = ObservableProperty()
  /**
   * Filled by the socket callback and drained only by the QUIC thread. The queue is unbounded, so
   * datagrams pile up if the thread stalls.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Any producer adds a token to cut the thread's timed wait short. The token values are never
   * read.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()
  override val connected: ObservableProperty
    get() = myConnectionState
  /**
   * The non-null assertion makes construction fail if the socket has no local address yet.
   */
  private val localSockAddress: SockAddrI = localSocket.localAddress!!.quicheSockAddr
  private val peerSockAddr: SockAddrI = peer.quicheSockAddr

  private val connection: PointerByReference

  /**
   * The callbacks are registered and the first wake token queued before the thread starts. The
   * connection is also created first, because the thread reads it from its first iteration.
   */
  init {
    val seed = 131401405219220L.toInt()
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(describeState(previous.asNullable, current))
    }
    // Only datagrams from the configured peer are queued, and each is tagged with the peer rather
    // than with the address the callback passed in.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decryptString(1581138468, -1581124625, 42938369204891L.toInt()) + peer.printToString() +
                     decryptString(1581138469, 1581124649, 42938369204891L.toInt()) + datagramBytes.size)
      }
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }
    // Datagrams from any other address are only logged and then dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decryptString(-324257724, 324260198, 41613613865207L.toInt()) + address.printToString() +
                     decryptString(-324257719, -324241851, 41613613865207L.toInt()) + datagramBytes.size)
      }
    }
    // Makes the first loop iteration start the handshake at once instead of waiting for a timeout.
    wakeupQueue.add(true) // init send

    connection = quicConnection()

    if (logger.isTraceEnabled) {
      logger.trace(name + decryptString(1175773467, -1175757966, seed))
    }

    val quicThread: Thread = thread(start = true, isDaemon = true, name = decryptString(1175773466, -1175762893, seed) + peer,
                                    priority = Thread.MAX_PRIORITY, block = ::quicThread)
    // The thread checks lifetime.isNotAlive after every wait, so joining lets it leave its loop
    // first. setIfChanged then avoids a second notification if the thread already set ClosedState.
    lifetime.onTermination {
      if (logger.isTraceEnabled) {
        logger.trace(name + decryptString(-1931306840, 1931309116, 76229443237914L.toInt()))
      }
      ThreadUtil.gracefullyJoinThread(quicThread)
      myConnectionState.setIfChanged(ClosedState)
    }
  }

  /**
   * Uses a random 16-byte source connection id and a config carrying the idle timeout and two
   * application protocols. The returned native connection is freed only in quicThread's finally
   * block.
   */
  private fun quicConnection(): PointerByReference {
    val seed = 64386549295476L.toInt()
    val scid: ByteArray = Random.nextBytes(16)

    val config = QuicheConfig().apply {
      setCommonSensibleOptions(idleTimeout)
      setSupportedProtocols(decryptString(694553077, 694567843, seed), decryptString(694553076, -694556130, seed))
    }

    return Quiche.library.quiche_connect(
      hostName,
      scid,
      NativeSize(scid.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      config.pointer,
    )
  }

  private fun quicThread() {
    val seed = 33920120357859L.toInt()
    // 512 bytes of native memory back the quiche_send_info that quiche fills on every send call.
    // It is cleared when the thread ends.
    val out = Memory(512L)
    var finishedNormally = false
    try {
      // One 64 KiB buffer serves both stream reads and outgoing packets, so its contents must be
      // copied out before the next quiche call reuses it.
      val mem = ByteBuffer.allocate(65536)
      val finFlag: ByteBuffer = ByteBuffer.allocate(1)
      logger.info(name + decryptString(-1531337887, -1531316020, seed))

      // Each pass waits, takes in datagrams, checks handshake and close, reads streams, queues
      // payloads and flushes packets, in that order.
      loop@ while (ObservableProperty.isNotFinished(myConnectionState)) { // runs repeatedly if the connection is ok
        if (logger.isTraceEnabled) {
          logger.trace(name + decryptString(-1531337882, 1531335987, seed) +
                       Quiche.library.quiche_conn_timeout_as_millis(connection) +
                       decryptString(-1531337881, -1531325840, seed))
        }
        // A value that is negative as a signed Long is replaced by one second, so the thread still
        // wakes periodically to re-check state and the lifetime.
        val timeoutAsNanos: Long = Quiche.library.quiche_conn_timeout_as_nanos(connection).let {
          if (it < 0) 1000000000L else it
        }
        // The polled value is ignored, because the call only serves as an interruptible wait.
        // Extra tokens merely cause extra passes.
        wakeupQueue.poll(timeoutAsNanos, TimeUnit.NANOSECONDS)
        if (lifetime.isNotAlive || !ObservableProperty.isNotFinished(myConnectionState)) {
          logger.info(name + decryptString(-1531337884, -1531334425, seed) + myConnectionState.value +
                      decryptString(-1531337883, 1531330672, seed) + lifetime.isAlive)
          break
        }

        // hand the datagrams received from the peer over to quiche
        while (true) {
          // pair contains address and datagram
          val datagram: Pair<InetSocketAddress, ByteArray> = socketReceivedDatagrams.poll() ?: break
          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(-1531337862, 1531344795, seed) + datagram.first.printToString() +
                         decryptString(-1531337861, -1531334362, seed) + QuicheCommon.toNativeSize(datagram.second.size))
          }
          // Built from the fixed peer and local addresses, which matches the datagrams because
          // only the peer's are queued.
          val recv_info = quiche_recv_info(
            peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
            localSockAddress.quicheSockAddr, localSockAddress.nativeSize
          )

          val recvResult: Long = Quiche.library.quiche_conn_recv(
            connection, ByteBuffer.wrap(datagram.second), QuicheCommon.toNativeSize(datagram.second.size), recv_info
          ).toLong()
          QuicheCommon.assertQuicheError(decryptString(-1531337864, -1531316847, seed), recvResult)
        }

        Quiche.library.quiche_conn_on_timeout(connection)

        // The handshake is checked only while the state is EmptyValue, so the move to
        // DisconnectedState happens once.
        if (myConnectionState.value == EmptyValue) {
          val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(-1531337863, 1531316434, seed) + established)
          }
          if (established) {
            myConnectionState.set(DisconnectedState)
          }
        }

        // If the connection had been established, closure is treated as a normal close. If it
        // closed before the handshake finished, it is reported as a QuicTimeoutException. In any
        // other state the loop keeps going.
        if (QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))) {
          when (myConnectionState.value) {
            DisconnectedState -> {
              myConnectionState.set(ClosedState)
              break@loop
            }
            EmptyValue -> {
              myConnectionState.set(ActiveValue(QuicTimeoutException(decryptString(-1531337858, -1531323475, seed))))
              break@loop
            }
            else -> {}
          }
        }

        // read the data of all readable streams
        if (ObservableProperty.isConnected(myConnectionState)) {
          // The iterator is freed in the finally block even when a read throws.
          val readable: PointerByReference = Quiche.library.quiche_conn_readable(connection)
          try {
            while (true) {
              val streamId = LongByReference()
              if (!QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(readable, streamId))) {
                break
              }
              // Each readable stream gets one read of up to the buffer's capacity per pass.
              // finFlag receives the stream's end marker.
              val recvCount: Long = Quiche.library.quiche_conn_stream_recv(
                connection, streamId.value, mem, QuicheCommon.toNativeSize(mem.capacity()), finFlag
              ).toLong()
              QuicheCommon.assertQuicheError(decryptString(-1531337857, -1531340362, seed), recvCount)
              if (logger.isTraceEnabled) {
                logger.trace(name + decryptString(-1531337860, -1531345765, seed) + streamId.value + " " + recvCount +
                             decryptString(-1531337859, 1531332775, seed))
              }
              // Only the first recvCount bytes are copied, so a 300-byte read yields a 300-byte
              // array and not 64 KiB of buffer.
              receivedQueue.add(Arrays.copyOf(mem.array(), recvCount.toInt()))
              // the stream is finished by the peer
              if (QuicheCommon.toBoolean(finFlag.get(0))) {
                // A finished stream closes the whole connection as an application close with code
                // 0 and no reason. Setting ClosedState ends the outer loop at its next condition
                // check.
                logger.info(name + decryptString(-1531337870, 1531341727, seed))
                val closeResult: Int = Quiche.library.quiche_conn_close(
                  connection, QuicheCommon.toByte(true), 0L, Pointer.NULL, QuicheCommon.toNativeSize(0)
                )
                if (closeResult < 0) {
                  logger.warn(decryptString(-1531337869, -1531334730, seed) + QuicheCommon.getQuicheErrorName(closeResult))
                }
                myConnectionState.set(ClosedState)
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(readable)
          }
        }

        // Payloads may be written once the handshake is complete, or earlier while early data is
        // allowed.
        val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
        val inEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
        if (logger.isTraceEnabled) {
          logger.trace(name + decryptString(-1531337872, 1531341046, seed) + established +
                       decryptString(-1531337871, 1531330190, seed) + inEarlyData)
        }

        // write the queued payloads into stream 4, leftovers go back to the head of the queue
        if (established || inEarlyData) {
          while (true) {
            val workload = toSendQueue.poll() ?: break // nothing to send
            // Everything goes to the fixed stream 4 with fin false, so the stream stays open.
            val sentCount = Quiche.library.quiche_conn_stream_send(
              connection,
              4L,
              workload,
              QuicheCommon.toNativeSize(workload.size),
              QuicheCommon.toByte(false),
            ).toLong()
            // When quiche has no send capacity, the whole payload goes back to the head of the
            // queue to keep its order, and writing stops for this pass.
            if (QuicheCommon.isQuicheErrDone(sentCount)) {
              if (logger.isTraceEnabled) {
                logger.trace(decryptString(-1531337866, -1531323467, seed) + workload.size)
              }
              addToSendQueue(workload)
              break
            }
            QuicheCommon.assertQuicheError(decryptString(-1531337865, -1531337264, seed), sentCount)
            if (sentCount > workload.size) {
              throw IOException(decryptString(-1531337868, 1531327611, seed) + sentCount +
                                decryptString(-1531337867, 1531331997, seed) + workload.size)
            }
            // With a 1000-byte payload and 600 bytes accepted, the 400-byte tail is requeued at
            // the head and polled again next. If 0 bytes are accepted, the loop breaks instead of
            // retrying.
            if (sentCount < workload.size) {
              if (logger.isTraceEnabled) {
                logger.trace(name + decryptString(-1531337910, 1531323111, seed) + sentCount +
                             decryptString(-1531337909, 1531334465, seed) + workload.size)
              }
              addToSendQueue(workload.copyOfRange(sentCount.toInt(), workload.size))
              if (sentCount == 0L) break
            }
          }
        }

        // send the packets produced by quiche until it has nothing more
        while (true) {
          // rewind only resets the buffer's position, because quiche writes through the buffer and
          // its length is passed explicitly.
          mem.rewind()
          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(-1531337912, 1531345137, seed) + mem.capacity() +
                         decryptString(-1531337911, -1531332411, seed) + mem.printToString())
          }
          val send_info = quiche_send_info(out)
          val sent_size: Long = Quiche.library.quiche_conn_send(
            connection, mem, QuicheCommon.toNativeSize(mem.capacity()), send_info
          ).toLong()
          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(-1531337906, -1531337326, seed) + sent_size +
                         decryptString(-1531337905, -1531326821, seed))
          }
          if (QuicheCommon.isQuicheErrDone(sent_size)) continue@loop
          QuicheCommon.assertQuicheError(decryptString(-1531337908, -1531324207, seed), sent_size)
          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(-1531337907, 1531317274, seed) + sent_size +
                         decryptString(-1531337918, -1531337279, seed))
          }
          try {
            if (logger.isTraceEnabled) {
              logger.trace(name + decryptString(-1531337917, -1531325544, seed) + sent_size +
                           decryptString(-1531337920, -1531341518, seed) + localSocket.localAddress.printToString() +
                           decryptString(-1531337919, 1531340711, seed) + peer.printToString())
            }
            // The copy is trimmed to the packet length, so only bytes quiche wrote this call are
            // sent.
            val sentBytes = mem.array().copyOf(sent_size.toInt())
            localSocket.send(sentBytes, peer)
          }
          catch (e: IOException) {
            // A failed socket send is logged and the loop continues; QUIC's retransmission is left
            // to quiche.
            logger.warn(name + decryptString(-1531337916, 1531318370, seed) + e.message, e)
          }
        }
      }
      // Reached only when the loop ends by its condition or a break, and this controls which exit
      // message is logged.
      finishedNormally = true
    } catch (ignored: InterruptedException) {
      // An interrupt during the wait ends the thread without recording an error state.
      logger.info(name + decryptString(-1531337894, 1531341294, seed))
    } catch (e: Throwable) {
      logger.warn(name + decryptString(-1531337896, 1531322398, seed) + e.message, e)
      // Any other failure, including an IOException from the send checks, becomes the error held
      // in the connection state.
      myConnectionState.set(ActiveValue(e))
    } finally {
      // The native connection is freed exactly once, here, after the loop has stopped using it.
      Quiche.library.quiche_conn_free(connection)
      out.clear()
      if (finishedNormally) {
        logger.info(name + decryptString(-1531337915, 1531333727, seed))
      }
      else {
        logger.info(name + decryptString(-1531337893, 1531328135, seed))
      }
    }
  }

  /**
   * addFirst preserves payload order on retry. The wake token guarantees another pass, so the
   * leftover is retried after the current wait.
   */
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  private companion object {
    /**
     * Indexed by the low byte of an encoded string's first character, giving the shift subtracted
     * from both starting keys in decryptString.
     */
    private val keyShifts = intArrayOf(
      7, 27, 22, 84, 208, 221, 178, 255, 150, 49, 175, 10, 134, 26, 187, 93,
      137, 244, 13, 100, 42, 17, 65, 1, 73, 62, 223, 171, 238, 50, 55, 143,
      94, 33, 204, 148, 79, 130, 141, 176, 245, 250, 191, 162, 53, 89, 67, 209,
      101, 167, 127, 220, 125, 142, 37, 239, 92, 202, 20, 95, 249, 85, 163, 103,
      38, 152, 230, 132, 222, 247, 254, 106, 113, 181, 30, 81, 16, 172, 136, 218,
      210, 233, 21, 235, 61, 196, 107, 75, 129, 32, 60, 56, 146, 252, 121, 126,
      207, 24, 180, 165, 34, 185, 157, 45, 88, 102, 39, 28, 170, 201, 35, 72,
      18, 179, 63, 112, 219, 159, 229, 68, 78, 253, 40, 158, 31, 5, 114, 11,
      216, 195, 96, 99, 104, 224, 237, 174, 156, 51, 66, 120, 44, 155, 193, 52,
      43, 117, 225, 59, 203, 41, 15, 243, 83, 4, 19, 214, 177, 8, 25, 147,
      128, 211, 246, 240, 188, 153, 183, 74, 168, 87, 109, 71, 186, 119, 12, 122,
      182, 197, 36, 205, 217, 184, 98, 161, 151, 232, 57, 138, 139, 212, 166, 118,
      241, 80, 29, 14, 3, 77, 135, 97, 91, 200, 215, 198, 70, 105, 86, 133,
      213, 48, 149, 169, 145, 234, 242, 231, 116, 140, 199, 23, 206, 123, 251, 226,
      194, 227, 131, 154, 228, 69, 6, 46, 173, 192, 236, 144, 90, 160, 111, 64,
      82, 0, 47, 108, 189, 124, 110, 54, 58, 115, 76, 9, 248, 2, 190, 164,
    )

    /**
     * Both arrays are indexed by slot. decodedStrings caches results and fills lazily.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // unpacks the string table from two length-prefixed blobs
    init {
      // The table has room for 60 entries, and decryptString reads slots from it without a bounds
      // check.
      val strings = arrayOfNulls<String>(60)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 8
      var position = -1
      var key = 112
      var lastBlob = false
      // position is advanced past a chunk's length character before each read. The character just
      // after a chunk gives the next chunk's length.
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          // The mask repeats every 7 characters and is combined with the blob's key before the
          // XOR.
          val mask = when (i % 7) {
            0 -> 69
            1 -> 122
            2 -> 69
            3 -> 23
            4 -> 121
            5 -> 20
            else -> 17
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        // The second blob uses key 30 and a first chunk length of 33. After it is read, the loop
        // ends.
        if (lastBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = '!'.code
        position = -1
        key = 30
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(60)
    }

    /**
     * The slot is (slotKey xor seed xor 0x2089) and 0xffff, and it must fall below 60. Even and
     * odd characters have separate keys, taken from the low and high byte of charKey xor seed
     * minus the shift, wrapped into 0..255. For example, 16 minus a shift of 20 gives 252. Each
     * decoded character is fed back into its key.
     */
    fun decryptString(slotKey: Int, charKey: Int, seed: Int): String {
      val slot = (slotKey xor seed xor 0x2089) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = keyShifts[chars[0].code and 0xff]
        val mixed = charKey xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and XORed with the decoded character:
            // 252 rotates to 159 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // There is no locking, so two first calls for the same slot may both decode it. Both
        // produce the same interned string.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
