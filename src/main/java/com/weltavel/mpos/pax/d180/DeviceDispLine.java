/*
 * Holds one display line for the display commands: its own copy of the content bytes, an alignment
 * code and an inverse-video flag.
 */
package com.weltavel.mpos.pax.d180;

public class DeviceDispLine {
    public static final byte DEV_DISP_LINE_ALIGN_CENTER = 0;
    public static final byte DEV_DISP_LINE_ALIGN_LEFT = 1;
    public static final byte DEV_DISP_LINE_ALIGN_RIGHT = 2;
    public byte alignment;
    public byte[] content;
    public boolean inverse;

    public DeviceDispLine(byte[] content, byte alignment, boolean inverse) {
        // Copying keeps the line unaffected by later changes to the caller's array.
        this.content = new byte[content.length];
        System.arraycopy(content, 0, this.content, 0, content.length);
        this.alignment = alignment;
        this.inverse = inverse;
    }
}
