// 桩服务器的一部分：音乐和听吧的处理器给出的音频文件。
package com.galdevia.stub;

/**
 * 一秒钟的 WAV：8 kHz、8 位、单声道，样本都是 0x7f（几乎是静音）。
 * 处理器的应答是按 UTF-8 写出的字符串，这里每个字节都小于 0x80，写出后字节不变。
 */
final class Wav {
    private Wav() {
    }

    private static final int RATE = 8000;

    static final String SILENCE = build();

    private static String build() {
        StringBuilder sb = new StringBuilder("RIFF");
        int32(sb, 36 + RATE);
        sb.append("WAVEfmt ");
        int32(sb, 16);
        sb.append((char) 1).append((char) 0);   // PCM
        sb.append((char) 1).append((char) 0);   // 单声道
        int32(sb, RATE);                        // 采样率
        int32(sb, RATE);                        // 每秒字节数
        sb.append((char) 1).append((char) 0);   // 每个样本的字节数
        sb.append((char) 8).append((char) 0);   // 位数
        sb.append("data");
        int32(sb, RATE);
        for (int i = 0; i < RATE; i++) sb.append((char) 0x7f);
        return sb.toString();
    }

    /** 小端的 32 位整数 */
    private static void int32(StringBuilder sb, int v) {
        for (int i = 0; i < 4; i++) sb.append((char) ((v >> (8 * i)) & 0xff));
    }
}
