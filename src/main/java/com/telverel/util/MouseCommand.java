package com.telverel.util;

import java.nio.ByteBuffer;

/**
 * struct
 * 0	:	MouseCmd.BitFlag &= ~(1 << BUTTON_1);
 * 1	:	MouseCmd.BitFlag |= (1 << BUTTON_2);
 * 2	:	MouseCmd.BitFlag |= (1 << BUTTON_3);
 * 3	:   MouseCmd.BitFlag |= (1 << 3);
 * 4	:	MouseCmd.dx;
 * 5	:	MouseCmd.dy;
 * 6	:	MouseCmd.wheel;
 * <p/>
 * { byte BitFlag; byte dx; byte dy; byte wheel; }
 * MouseCmd.BitFlag &= ~(1 << BUTTON_1);
 * 0:       0 : button release / 1 : button press
 * 1:       0 : button 2 release / 1 : button 2 press
 * 2:       0 : button 3 release / 1 : button 3 press
 * 3:       0 : wheel up / 1 : wheel down
 * MouseCmd.BitFlag |= (1 << 3);
 */
public class MouseCommand {
    public byte BitFlag;    // bit 0 is left button, bit 1 is right button, and bit 2 is middle button, bit3 is wheel
    public byte dx;
    public byte dy;
    public byte wheel;

    // Rewinds the buffer and reads the four fields in order
    public void setData(ByteBuffer data) {
        data.rewind();

        BitFlag = data.get();
        dx = data.get();
        dy = data.get();
        wheel = data.get() ;
    }

}
