package com.garnetor.transport.jms;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

import org.garnetor.util.Base64;

/**
 * Generates callId using IP address, boot timestamp, current timestamp and counter.
 */

public final class CallIdGenerator {

  /**
   * Insures that this class may not be instantiated.
   */
  private CallIdGenerator() {
  }

  /**
   * The call counter.
   */
  private static long idCounter = 0;

  /**
   * The lock for increasing counter.
   */
  private static final Object LOCK = new Object() ;

  /**
   * The ip part of callId.
   */
  private static final byte[] IP = getIp();

  /**
   * The boot timestamp part of callId.
   */
  private static final byte[] BOOT_TIMESTAMP = getLoadTimestamp();

  /**
   * Returns 4 bytes of IP address.
   * Algorithm: xor (all combinations of 4 bytes) of bytes of IP address.
   * In case of IPv6 address this is not optimal but acceptable.
   *
   * @return 4 bytes of IP address
   */
  private static byte[] getIp() {
    // For a 4-byte IPv4 address m is 0, so the loop below is skipped and the result is the address
    // itself.
    try {
      final byte[] address = InetAddress.getLocalHost().getAddress();
      final byte[] ip = new byte[4];
      System.arraycopy(address, 0, ip, 0, 4);
      for (int i = 4, m = address.length - 4; i <= m; i += 4) {
        ip[0] ^= address[i];
        ip[1] ^= address[i + 1];
        ip[2] ^= address[i + 2];
        ip[3] ^= address[i + 3];
      }
      return ip;
    } catch (UnknownHostException ex) {
      // If the local host cannot be resolved, 4 random bytes take the place of the address, so ids
      // from this process still carry a per-process prefix.
      final byte[] ip = new byte[4];
      new Random().nextBytes(ip);
      return ip;
    }
  }


  /**
   * Returns 4 bytes of boot timestamp.
   *
   * @return 4 bytes of boot timestamp
   */
  private static byte[] getLoadTimestamp() {
    final long millis      = System.currentTimeMillis() ;
    // Keeps bits 8 to 39 of the millisecond clock, so the value fits 4 bytes and counts in steps
    // of 256 ms.
    final int  timestamp   = (int) (millis >>> 8);      // to have 4
    final byte[] bytes     = new byte[4];
    convertIntToBytes(timestamp, bytes, 0);
    return bytes;
  }

  private static void convertIntToBytes(int number, byte[] array, int startPosition) {
    // Big-endian, most significant byte first: 0x01020304 is written as 01 02 03 04.
    array[startPosition] = (byte) (number >>> 24);
    array[startPosition + 1] = (byte) ((number >>> 16) & 0xFF);
    array[startPosition + 2] = (byte) ((number >>> 8) & 0xFF);
    array[startPosition + 3] = (byte) (number & 0xFF);
  }

  private static void convertLongToBytes(long number, byte[] array, int startPosition) {
    // High word first, then low word, so 8 bytes are written in big-endian order starting at
    // startPosition.
    convertIntToBytes((int) (number >> 32), array, startPosition);
    convertIntToBytes((int) number, array, startPosition + 4);
  }

  /**
   * Returns callId string = BASE64(IP + BOOT_TIMESTAMP + TIMESTAMP + COUNTER);
   *
   * @return callId string
   */
  public static String getUUID() {
    // Layout: bytes 0-3 IP, 4-7 boot time, 8-15 current millis, 16-23 counter. 24 bytes encode to
    // 32 Base64 characters with no padding.
    final byte[] uuidBytes = new byte[24]; //4 ptc + 4 ptc + 16
    //ip
    System.arraycopy(IP, 0, uuidBytes, 0, 4);

    //boot timestamp
    System.arraycopy(BOOT_TIMESTAMP, 0, uuidBytes, 4, 4);

    //timestamp
    long timestamp = System.currentTimeMillis();
    convertLongToBytes(timestamp, uuidBytes, 8);

    //count next
    synchronized (LOCK) {
      // Only the increment needs the lock. Pre-increment makes the first counter value 1, and the
      // counter keeps ids from the same millisecond distinct.
      convertLongToBytes(++idCounter, uuidBytes, 16);
    }

    return Base64.encodeToString(uuidBytes, false);
  }
}
