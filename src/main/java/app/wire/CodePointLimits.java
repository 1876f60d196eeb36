/*
 * Holds two package-visible negative int constants whose values differ by one.
 */
package app.wire;

public class CodePointLimits {
    static final int NEG_CODE_POINT_LIMIT = -1114112;
    static final int NEG_CODE_POINT_BEYOND = -1114113;
}
