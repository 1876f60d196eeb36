/*
 * Holds one transport, a 10240-byte scratch buffer and the PrinterConfig store, and creates three
 * handler objects that it exposes as public fields. Each handler receives the manager itself. The
 * package-level static accessors getTransport, getBuffer and getStore give access to the shared
 * pieces. getInstance creates the single instance on first use.
 */
package app.wire;

import android.content.Context;

/**
 * SessionManager - 会话管理器
 * 持有传输层、数据缓冲区和各个处理器
 */
public class SessionManager {

    // 打印机配置
    private static PrinterConfig store;

    // 会话类型常量
    public static final int TYPE_NONE = 0x00;
    public static final int TYPE_A = 0x01;
    public static final int TYPE_B = 0x02;
    public static final int TYPE_C = 0x03;
    public static final int TYPE_D = 0x04;
    public static final int TYPE_E = 0x05;
    public static final int TYPE_F = 0x06;
    public static final int TYPE_G = 0x07;
    public static final int TYPE_H = 0x08;

    // 安全等级常量
    public static final int LEVEL_1 = 0x01;
    public static final int LEVEL_2 = 0x02;
    public static final int LEVEL_3 = 0x03;
    public static final int LEVEL_4 = 0x04;

    // 状态常量
    public static final int STATE_IDLE = 0;

    // 错误码常量
    public static final int ERROR_BASE = 0x10;
    public static final int ERROR_CODE_A = 0x11;
    public static final int ERROR_CODE_B = 0x12;

    // 掩码常量
    public static final int MASK_ALL = 0x1F;

    // 实例变量
    private final TerminalProtocol transport;  // 传输接口
    private static final String key;
    /**
     * Static, so a single array serves every caller of getBuffer, and data one caller writes can
     * be overwritten by the next.
     */
    private static final byte[] buffer = new byte[10240]; // 数据缓冲区

    static {
        char[] chars = "".toCharArray();
        // 按5个数循环异或解码每个字符
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 104;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        key = new String(chars).intern();
    }

    // 管理器实例
    public ClssEntryCommands cardHandler;   // 卡片管理器
    public KernelClient keyHandler;          // 密钥管理器
    public ContactlessKernel deviceHandler; // 设备配置管理器

    // 单例实例
    private static SessionManager instance;

    /**
     * 私有构造函数
     * 初始化传输层和各个管理器
     */
    private SessionManager(Context context) {
        // transport is set before the handlers are built, so getTransport already works while they
        // are constructed. store is assigned last, so during handler construction getStore still
        // returns its earlier value, which is null on first creation.
        this.transport = TerminalProtocol.getInstance(context);
        this.cardHandler = new ClssEntryCommands(this);
        this.keyHandler = new KernelClient(this);
        this.deviceHandler = new ContactlessKernel(this);
        this.store = PrinterConfig.getInstance(context);
    }

    /**
     * 获取传输层
     * 供内部类访问
     *
     * @param manager SessionManager实例
     * @return TerminalProtocol传输层
     */
    static TerminalProtocol getTransport(SessionManager manager) {
        return manager.transport;
    }

    /**
     * 获取SessionManager实例
     * 非调试模式下按需创建单例
     *
     * @return SessionManager实例
     */
    public static SessionManager getInstance(Context context) {
        // With debugMode at 0 the instance is created on the first call and later contexts are
        // ignored. With debugMode nonzero the existing instance is returned, which is null if none
        // was created before.
        SessionManager result = instance;
        if (StatusException.debugMode == 0) {
            if (result == null) {
                instance = new SessionManager(context);
            }
            result = instance;
        }
        return result;
    }

    /**
     * 获取数据缓冲区
     * 供内部类访问
     *
     * @return 字节数组缓冲区
     */
    static byte[] getBuffer() {
        // Returns the same array on every call, not a copy.
        return buffer;
    }

    /**
     * 获取配置管理器
     * 供内部类访问
     *
     * @return PrinterConfig实例
     */
    static PrinterConfig getStore() {
        return store;
    }
}
