/*
 * Converts between byte arrays and hex text: bytes become spaced uppercase pairs, and hex, with or
 * without spaces, becomes bytes or chars holding each byte's unsigned value.
 */
package cn.normevel.serial.utils;

public class Convert {
    // 每个字节写成两位大写十六进制加一个空格，如 "01 AB "
    public static String ByteArrToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            stringBuilder.append(String.format("%02X ", b & 0xFF));
        }
        return stringBuilder.toString();
    }

    public static byte[] HexToByteArr(String hex) {
        // Spaces are removed first, so "01 AB " and "01AB" both give {0x01, (byte) 0xAB}. An odd
        // digit count throws, and a pair that is not hex makes parseInt throw.
        hex = hex.replace(" ", "");
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("十六进制长度错误");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static char[] HexToCharArr(String hex) {
        byte[] bytes = HexToByteArr(hex);
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return chars;
    }
}
