/*
 * Queues every non-empty buffer handed to write and lets a daemon thread pass the queue on to a
 * gathering channel, so write returns before the bytes reach the wrapped channel. The constructor
 * starts that thread and ties its shutdown to the lifetime. Writers fill the shared pending queue,
 * and the thread drains it in batches through writeQueued. A write error closes the channel if it
 * is still open, and some errors are also stored in failure, which later writes rethrow. Reads and
 * close go straight to the wrapped channel, and the private functions at the end produce the
 * cached log strings.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.api.Connection
import com.intellij.platform.split.connection.session.logger
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit
import tlschannel.NeedsWriteException

// Buffers written data and flushes it to the underlying channel on a background thread.
class AsyncWriteChannel<out T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val pollTimeout: Duration,
) : Connection, ByteChannel where T : ByteChannel, T : GatheringByteChannel {
  /**
   * Unbounded, so put in write never blocks; writers fill it and only the flush thread drains it.
   */
  private val pending: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Holds the first error that recordFailure stores; once it is set the flush loop stops and every
   * later write throws this same instance.
   */
  private val failure = AtomicReference<Throwable>()
  override fun getName(): String {
    return name
  }

  private val name: String =
    decryptString(2109833790 + 40724, -2109833790 - 51028, 123297736033419L.toInt()) + channelName

  init {
    // Daemon, so it does not keep the JVM running, and it asks for the highest scheduling
    // priority.
    val thread = thread(
      isDaemon = true,
      name = decryptString(2109833790 + 40727, 2109833790 + 39637, 123297736033419L.toInt()) + channelName,
      priority = Thread.MAX_PRIORITY,
    ) {
      val key = 7471679498786L.toInt()
      logger.debug(
        decryptString(-1563665100 + 62139, -1563534030 - 62744, key) + channelName +
        decryptString(-1563665100 + 62124, -1563665100 + 56249, key)
      )
      try {
        while (true) {
          if (failure.get() != null || Thread.currentThread().isInterrupted) {
            break
          }
          logger.trace { name + decryptString(-1563665100 + 62125, -1563665100 + 65162, key) }
          // Waits at most one second, so the failure and interrupt checks run even when nothing is
          // being written.
          val firstElement = pending.poll(1000, TimeUnit.MILLISECONDS)
          logger.trace { name + decryptString(-1563665100 + 62126, 1563665100 - 55007, key) + pending.size }
          // The sleep after the first buffer arrives lets more writes pile up so they go out in
          // one gathering write: with a 5 ms pollTimeout, ten writes landing in that window leave
          // as one batch. It also runs when poll returned null.
          Thread.sleep(pollTimeout.toLong(DurationUnit.MILLISECONDS))
          writeQueued(firstElement)
          // Keeps draining while writers keep adding, and stops as soon as an error is stored.
          while (pending.isNotEmpty() && failure.get() == null) {
            writeQueued()
          }
        }
      } catch (_: InterruptedException) {
        // Reached when shutdownAsync interrupts the thread during poll or sleep, which is the
        // normal way out.
        logger.debug { name + decryptString(-1563665100 + 62127, -1563665100 + 45450, key) }
      } catch (e: Throwable) {
        logger.error(name + decryptString(-1563665100 + 62128, 1563665100 - 56925, key) + e.message, e)
      }
      logger.debug { name + decryptString(-1563665100 + 62129, -1563665100 + 51369, key) }
    }

    // Ending the lifetime stops the thread through the app executor, so the terminating code does
    // not wait on the joins.
    lifetime.onTerminationIfAlive {
      shutdownAsync(thread)
    }
  }

  override fun isOpen(): Boolean = channel.isOpen

  override fun close() {
    val key = 89714412689444L.toInt()
    logger.trace { name + decryptString(1135852620 - 32340, -1135852620 + 30103, key) }
    channel.close()
  }

  override fun read(buffer: ByteBuffer): Int {
    return channel.read(buffer)
  }

  override fun write(src: ByteBuffer): Int {
    val key = 78041385076024L.toInt()
    // Rejects data once the channel is closed, which handleWriteFailure can cause, or once the
    // lifetime has ended.
    if (!isOpen() || lifetime.isNotAlive) {
      logger.trace {
        name + decryptString(1829343990 - 29195, 1829343990 - 36188, key) + isOpen() +
        decryptString(1829343990 - 29198, -1829343990 + 21129, key) + lifetime.isAlive
      }
      throw ClosedChannelException()
    }
    // Every caller after the first stored error gets that error rethrown instead of queueing more
    // bytes.
    failure.get()?.let {
      logger.trace { name + decryptString(1829343990 - 29197, -1829343990 + 33264, key) }
      throw it
    }
    val remaining = src.remaining()
    // Empty input queues nothing.
    if (remaining <= 0) {
      return 0
    }

    // The whole remaining count is reported as written at once, so a successful return says
    // nothing about delivery; errors show up only on a later write.
    val copy = copyRemaining(src)
    pending.put(ByteBuffer.wrap(copy))
    logger.trace {
      name + decryptString(1829343990 - 29192, -1829343990 + 32947, key) + remaining +
      decryptString(1829343990 - 29191, -1829343990 + 10278, key)
    }
    return remaining
  }

  /**
   * The first buffer comes from the loop's poll and goes ahead of whatever drainTo takes, which
   * keeps the bytes in the order they were written.
   */
  private fun writeQueued(firstElement: ByteBuffer? = null) {
    val key = 122637478640133L.toInt()
    val buffers = buildList {
      firstElement?.let(::add)
      pending.drainTo(this)
    }
    if (buffers.isEmpty()) {
      return
    }

    try {
      val array = buffers.toTypedArray()
      logger.trace {
        name + decryptString(-1017496410 - 40149, 1017496410 + 31762, key) + buffers.sumOf { it.remaining() } +
        decryptString(-1017496410 - 40150, -1017496410 - 48021, key)
      }
      // A gathering write may write only part of the buffers, and each call resumes from their
      // current positions, so it repeats until none has bytes left.
      while (buffers.any(ByteBuffer::hasRemaining)) {
        channel.write(array)
      }
    } catch (e: ClosedByInterruptException) {
      handleWriteFailure(e, buffers)
    } catch (e: InterruptedException) {
      handleWriteFailure(e, buffers)
    } catch (e: ClosedChannelException) {
      handleWriteFailure(e, buffers)
    } catch (e: NeedsWriteException) {
      handleWriteFailure(e, buffers)
    } catch (e: Throwable) {
      // Any other error first goes to recordFailure, which may store it so writers see it.
      recordFailure(e)
      handleWriteFailure(e, buffers)
    }
  }

  private fun shutdownAsync(flushThread: Thread) {
    logger.trace { name + decryptString(1091157750 + 10999, 1091157750 + 6214, 31143899024423L.toInt()) }
    AppExecutorUtil.getAppExecutorService().execute {
      val key = 129030933963794L.toInt()
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        // The first join gives the loop up to 500 ms to keep flushing. The interrupt then ends it,
        // and the second join allows 500 ms more before the warning.
        flushThread.join(500)
        flushThread.interrupt()
        flushThread.join(500)
        if (flushThread.isAlive) {
          logger.warn(name + decryptString(1526441220 + 7378, 1526441220 - 8262, key))
        }
      } catch (e: Throwable) {
        errorLogger.error(
          decryptString(1526441220 + 7379, -1526441220 - 22916, key) + "${e.javaClass.name} ${e.message}",
          e
        )
      }
    }
  }

  /**
   * Logs the error, warns when the batch still had unwritten bytes because they are dropped, and
   * closes the channel if it is still open.
   */
  private fun handleWriteFailure(exception: Throwable, buffers: List<ByteBuffer>) {
    val key = 33098630016228L.toInt()
    logger.warn(name + decryptString(1612029930 - 5819, -1612029930 + 5081, key), exception)
    if (buffers.any(ByteBuffer::hasRemaining)) {
      logger.warn(name + decryptString(1612029930 - 5822, -1612029930 - 10909, key))
    }
    if (isOpen()) {
      logger.info(name + decryptString(1612029930 - 5821, -1612029930 + 2965, key))
      close()
    }
  }

  private fun recordFailure(exception: Throwable) {
    val key = 139461588434394L.toInt()
    // A failure whose message matches is only logged and not passed on to writers.
    if (exception.message?.contains(decryptString(-294645360 + 1668, 294645360 - 19501, key), ignoreCase = true) == true) {
      // The matching case only logs whether the channel is open.
      logger.warn(name + decryptString(-294645360 + 1669, -294645360 + 19718, key) + isOpen())
    } else {
      logger.warn(name + decryptString(-294645360 + 1670, -294645360 + 12176, key), exception)
      failure.set(exception)
    }
  }
}

/**
 * Seven values, cycled by character position in decodeChunks.
 */
private val CHUNK_KEYS = intArrayOf(99, 82, 2, 124, 86, 76, 90)

/**
 * 256 entries, so any low byte of a character picks a valid entry.
 */
private val STRING_KEYS = intArrayOf(
  14, 241, 245, 195, 9, 203, 137, 148, 20, 229,
  82, 62, 80, 81, 238, 10, 190, 202, 45, 233,
  114, 214, 30, 252, 171, 222, 17, 240, 207, 160,
  255, 48, 73, 153, 250, 161, 221, 140, 206, 92,
  167, 121, 63, 23, 247, 230, 41, 196, 113, 44,
  154, 150, 133, 197, 204, 36, 232, 253, 43, 135,
  236, 72, 111, 49, 98, 251, 12, 200, 56, 152,
  119, 223, 224, 210, 5, 11, 144, 55, 159, 102,
  87, 106, 47, 169, 51, 189, 61, 27, 157, 78,
  40, 88, 39, 158, 24, 94, 134, 217, 50, 235,
  237, 141, 116, 147, 187, 249, 122, 16, 193, 91,
  90, 227, 93, 126, 22, 165, 211, 248, 74, 146,
  38, 175, 172, 244, 25, 57, 75, 67, 46, 65,
  170, 101, 228, 33, 18, 201, 120, 166, 181, 180,
  85, 124, 199, 77, 239, 100, 246, 97, 53, 15,
  112, 226, 198, 192, 132, 174, 99, 29, 95, 194,
  34, 213, 109, 2, 219, 243, 26, 96, 205, 19,
  188, 68, 125, 103, 209, 231, 145, 182, 164, 35,
  184, 8, 54, 66, 162, 183, 179, 32, 28, 234,
  60, 128, 31, 136, 215, 21, 104, 115, 176, 149,
  131, 59, 225, 143, 129, 163, 4, 186, 178, 42,
  212, 118, 83, 37, 89, 79, 84, 151, 6, 0,
  254, 138, 139, 177, 220, 216, 185, 58, 130, 7,
  108, 142, 117, 13, 1, 191, 218, 70, 105, 76,
  64, 208, 71, 168, 52, 156, 123, 86, 173, 155,
  110, 3, 127, 242, 69, 107,
)

// Encrypted string table, filled from length-prefixed chunks.
private val encryptedStrings: Array<String?> = decodeStringTable()

/**
 * Cache of finished strings, one slot per table entry.
 */
private val decryptedStrings = arrayOfNulls<String>(32)

private fun decodeStringTable(): Array<String?> {
  val strings = arrayOfNulls<String>(32)
  // The second sequence starts at the slot after the last one the first sequence filled.
  val count = decodeChunks("", 8, 39, strings, 0)
  decodeChunks("", 55, 44, strings, count)
  return strings
}

/**
 * Reads a chunk of the given length, XORs each character with key xor CHUNK_KEYS[j % 7], and
 * stores the interned result. It then returns the count if the blob is used up, or else takes the
 * next character as the next chunk length.
 */
private fun decodeChunks(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
  var count = start
  var length = firstLength
  var index = 0
  while (true) {
    val chars = blob.substring(index, index + length).toCharArray()
    for (j in chars.indices) {
      chars[j] = (chars[j].code xor (key xor CHUNK_KEYS[j % 7])).toChar()
    }
    out[count++] = String(chars).intern()
    index += length
    if (index >= blob.length) {
      return count
    }
    length = blob[index].code
    index++
  }
}

private fun decryptString(first: Int, second: Int, key: Int): String {
  // Only the low 16 bits are kept. The result must fall within the 32 slots, and a cached string
  // is returned without further work.
  val index = (first xor key xor 0x25da) and 0xffff
  decryptedStrings[index]?.let { return it }
  val chars = encryptedStrings[index]!!.toCharArray()
  // The low byte of the first character picks the shift that is taken from both byte keys.
  val shift = STRING_KEYS[chars[0].code and 0xff]
  val mixed = second xor key
  // Subtraction wraps into 0 to 255: a low byte of 10 with a shift of 20 gives -10, which becomes
  // 246.
  var even = (mixed and 0xff) - shift
  if (even < 0) {
    even += 256
  }
  var odd = ((mixed and 0xffff) ushr 8) - shift
  if (odd < 0) {
    odd += 256
  }
  for (j in chars.indices) {
    if (j % 2 == 0) {
      chars[j] = (chars[j].code xor even).toChar()
      // Each key rotates right by 3 bits within a byte and is then XORed with the character just
      // decoded: 246 rotates to 222 before that XOR. Even and odd positions keep separate key
      // chains.
      even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
    } else {
      chars[j] = (chars[j].code xor odd).toChar()
      odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
    }
  }
  val result = String(chars).intern()
  decryptedStrings[index] = result
  return result
}
