/*
 * Keeps three 32-bit keys that start from fixed constants and are mixed with each password byte
 * through a CRC-32 step and a multiply-add step, while decryptByte derives one keystream byte from
 * the third key. initKeys resets all three keys before feeding the password, and each updateKeys
 * call changes them in order, first to third.
 */
package app.crc;

import ua.f_2;

public class ZipCryptoKeys {
  private static final int[] crc_table = new int[256];
  private final int[] key = new int[3];

  // CRC-32 lookup table
  static {
    int polynomial = 0xEDB88320;
    for (int i = 0; i < 256; i++) {
      int r = i;
      for (int j = 0; j < 8; j++) {
        if ((r & 1) == 1) {
          r = (r >>> 1) ^ (polynomial);
        } else {
          r >>>= 1;
        }
        // This runs on each inner pass, so the value kept is the one left after the eighth shift.
        crc_table[i] = r;
      }
    }
  }

  private int crc32(int oldCrc, byte b) {
    return (oldCrc >>> 8) ^ crc_table[(oldCrc ^ b) & 0xff];
  }

  public byte decryptByte() {
    int temp = key[2] | 2;
    return (byte) ((temp * (temp ^ 1)) >>> 8);
  }

  public void initKeys(char[] pass, boolean parity) {
    key[0] = 0x12345678;
    key[1] = 0x23456789;
    key[2] = 0x34567890;
    byte[] passToBytes = f_2.a(pass, parity);
    for (int i = 0; i < passToBytes.length; i++) {
      updateKeys((byte) (passToBytes[i] & 0xff));
    }
  }

  public void updateKeys(byte charAt) {
    key[0] = crc32(key[0], charAt);
    key[1] += key[0] & 0xff;
    key[1] = (key[1] * 134775813) + 1;
    key[2] = crc32(key[2], (byte) (key[1] >> 24));
  }
}
