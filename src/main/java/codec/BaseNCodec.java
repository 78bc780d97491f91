package codec;

import java.util.Arrays;

public abstract class BaseNCodec {

    /**
     * Padding byte; containsAlphabetOrPad also accepts it.
     */
    protected final byte pad = '=';
    private final int unencodedBlockSize;
    private final int encodedBlockSize;
    protected final int lineLength;
    private final int lineSeparatorLength;

    /**
     * 带参数的构造方法.
     *
     * @param unencodedBlockSize    the size of an unencoded block (e.g. Base64 = 3)
     * @param encodedBlockSize      the size of an encoded block (e.g. Base64 = 4)
     * @param lineLength            the maximum number of chars per line
     * @param lineSeparatorLength   the size of the line separator
     */
    protected BaseNCodec(int unencodedBlockSize, int encodedBlockSize, int lineLength, int lineSeparatorLength) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        // Line length is rounded down to whole encoded blocks, e.g. 75 with 4-byte blocks becomes
        // 72; chunking is off (0) if either length is not positive.
        this.lineLength = lineLength > 0 && lineSeparatorLength > 0 ? (lineLength / encodedBlockSize) * encodedBlockSize : 0;
        this.lineSeparatorLength = lineSeparatorLength;
    }

    /**
     * Per-call state; encode and decode each create their own, so one codec instance holds no call
     * state between calls.
     */
    static class Context2 {

        /**
         * 缓存
         */
        byte[] buffer;

        /**
         * 缓存写入位置
         */
        int pos;

        int readPos;

        /**
         * 当前行的位置
         */
        int currentLinePos;

        /**
         * 模数
         */
        int modulus;

        /**
         * 标识输入结束
         */
        boolean eof;

        /**
         * 位运算工作区
         */
        int ibitWorkArea;

        /**
         * 位运算工作区
         */
        long lbitWorkArea;

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, "
                            + "eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, "
                            + "modulus=%s, pos=%s, readPos=%s]",
                    this.getClass().getSimpleName(), Arrays.toString(buffer), Integer.valueOf(currentLinePos),
                    Boolean.valueOf(eof), Integer.valueOf(ibitWorkArea), Long.valueOf(lbitWorkArea),
                    Integer.valueOf(modulus),
                    Integer.valueOf(pos), Integer.valueOf(readPos));
        }
    }


    /**
     * Tests whether a given byte array contains any character of the alphabet or the pad.
     *
     * @param arrayOctet byte array to test
     * @return {@code true} if any byte is the pad or a character in the alphabet;
     * {@code false}, otherwise or if the array is null
     */
    protected boolean containsAlphabetOrPad(final byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (final byte element : arrayOctet) {
            if (pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encodes a byte[] containing binary data, into a byte[] containing
     * characters in the alphabet.
     *
     * @param binaryData a byte array containing binary data
     * @return a byte array containing only characters in the alphabet.
     */
    public byte[] encode(byte[] binaryData) {
        // Null and empty input are returned as the same reference, not a copy.
        if (binaryData == null || binaryData.length == 0) {
            return binaryData;
        }
        final Context2 context = new Context2();
        this.encodeBlock(binaryData, 0, binaryData.length, context);
        // Notify encoder of EOF.
        this.encodeBlock(binaryData, 0, EOF, context);

        // If no output was produced the buffer was never allocated and pos is 0, giving an empty
        // array.
        final byte[] buf = new byte[context.pos];
        this.readResults(buf, 0, buf.length, context);
        return buf;
    }

    /**
     * 编码阶段的核心函数
     *
     * @param in      编码消息的缓冲区
     * @param inPos   缓冲区
     * @param inAvail 缓冲区的有效长度
     * @param context 线程安全的上下文缓冲对象
     */
    abstract void encodeBlock(byte[] in, int inPos, int inAvail, Context2 context);

    /**
     * 用于索引的字节是否在Base64键中.
     *
     * @param octet 要进行索引定位的字节
     * @return 所指定的值
     */
    protected abstract boolean isInAlphabet(byte octet);

    /**
     * 解码编码的输入（直到EOF）
     *
     * @param input    输入字符缓冲区
     * @param inPos    要处理的第一个字符的开头的偏移量
     * @param inAvaildAvail: 偏移量可用的字符长度
     * @param context  线程安全的上下文缓冲i对象
     */
    abstract void decodeBlock(byte[] input, int inPos, int inAvaildAvail, Context2 context);

    /**
     * 可以解码一个整体的base64的核心进程.
     *
     * @param base64Data 以Base64编码的字节数据 如果base64Data为空，原样返回.
     * @return 已经被解码的数据, 并以字节为单位.
     */
    public byte[] decode(byte[] base64Data) {
        if (base64Data == null || base64Data.length == 0) {
            return base64Data;
        }
        final Context2 context = new Context2();
        this.decodeBlock(base64Data, 0, base64Data.length, context);
        this.decodeBlock(base64Data, 0, EOF, context); // Notify decoder of EOF.
        // Only unread bytes are copied out.
        final byte[] result = new byte[context.pos - context.readPos];
        this.readResults(result, 0, result.length, context);
        return result;
    }

    /**
     * EOF 用于 {@link #encodeBlock} 和 {@link #decodeBlock} 方法.
     */
    static final int EOF = -1;

    /**
     * 返回上下文中尚可读取的字节数
     *
     * @param context 包含有效数据的上下文
     * @return 可读取的字节数, 缓冲为空时返回0
     */
    int available(final Context2 context) {
        // Zero when no buffer exists yet or it was released after a full read.
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    /**
     * 所有扩展BaseNCodec应该提供固定的默认缓冲大小
     *
     * @return 合理的默认缓冲区大小.
     */
    protected int getDefaultBufferSize() {
        return 8192;
    }

    /**
     * 增加缓冲区的大小
     */
    private byte[] resizeBuffer(final Context2 context) {
        // First allocation uses the default size and resets both positions; later growth doubles
        // and copies the whole old buffer, so pos and readPos stay valid.
        if (context.buffer == null) {
            context.buffer = new byte[this.getDefaultBufferSize()];
            context.pos = 0;
            context.readPos = 0;
        } else {
            final byte[] b = new byte[context.buffer.length * DEFAULT_BUFFER_RESIZE_FACTOR];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }
        return context.buffer;
    }

    /**
     * 缓冲区扩容倍数
     */
    private static final int DEFAULT_BUFFER_RESIZE_FACTOR = 2;


    /**
     * 确保缓冲具有指定的大小，第一次调用此方法时创建缓冲区.
     *
     * @param minCapacity the minimum capacity 所需的最小数据量.
     * @param context     包含将要使用的数据的上下文.
     * @return the context's缓冲区.
     */
    protected byte[] ensureCapacity(final int minCapacity, final Context2 context) {
        // Room is needed for minCapacity bytes beyond the current write position.
        if(context.buffer != null && context.buffer.length >= (context.pos + minCapacity)){
            return context.buffer;
        }
        return resizeBuffer(context);
    }

    /**
     * 返回给定数据将具有的编码长度 若没有指定chunking参数，则忽略后者.
     *
     * @param arrayOctet 输入数组的长度的列阵 必须能够将数组代入返回的数组
     * @return 编码数据的长度.
     */
    public long getEncodedLength(final byte[] arrayOctet) {
        // Blocks are rounded up: 10 bytes with 3/4 blocks give 4*4 = 16; with line length 76 and
        // separator 2, one separator is added, giving 18, including after the final partial line.
        long len = ((arrayOctet.length + unencodedBlockSize-1) / unencodedBlockSize) * (long) encodedBlockSize;
        if (lineLength > 0) { // We're using chunking
            // Round up to nearest multiple
            len += ((len + lineLength - 1) / lineLength) * lineSeparatorLength;
        }
        return len;
    }

    int readResults(byte[] b, int bPos, int bAvail, Context2 context) {
        if(context.buffer != null) {
            int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            // Releasing the buffer makes the next call return EOF once eof is set, otherwise 0.
            if (context.readPos >= context.pos) {
                context.buffer = null; // all data read, so this method can return -1 once eof is set
            }
            return len;
        }
        return context.eof ? EOF : 0;
    }
}
