package codec;

import java.nio.charset.Charset;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    /**
     * 用指定的字符集从 byte[] 创建一个新的字符串
     *
     * @param bytes  从获取字符串的字节缓冲器（Java）
     * @param charset 使用的字符集
     * @return 一个新建的字符串, bytes 为 null 时返回 null.
     */
    private static String newString(final byte[] bytes, final Charset charset) {
        // Null in gives null out; malformed UTF-8 sequences become replacement characters rather
        // than throwing.
        return bytes == null ? null : new String(bytes, charset);
    }

    public static String newStringUtf8(final byte[] bytes) {
        return newString(bytes, StandardCharsets.UTF_8);
    }

}
