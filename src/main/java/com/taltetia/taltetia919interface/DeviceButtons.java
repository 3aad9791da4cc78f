package com.taltetia.taltetia919interface;

/**
 * The keypad of the Interface screen: button i is the view BUTTON_VIEW_IDS[i] and writes the key
 * code BUTTON_KEY_CODES[i], one for each constant of Keys.
 */
public class DeviceButtons {

    public static final int[] BUTTON_VIEW_IDS = {
            R.id.imageview_button_none,
            R.id.imageview_button_data,
            R.id.imageview_button_down,
            R.id.imageview_button_hold,
            R.id.imageview_button_light,
            R.id.imageview_button_rcl,
            R.id.imageview_button_bluetooth,
            R.id.imageview_button_set,
            R.id.imageview_button_sto,
            R.id.imageview_button_up,
            R.id.imageview_button_view,
            R.id.imageview_button_clr
    };

    public static final short[] BUTTON_KEY_CODES = {
            Keys.NONE,
            Keys.DATA,
            Keys.DOWN,
            Keys.HOLD,
            Keys.LIGHT,
            Keys.RCL,
            Keys.BLUETOOTH,
            Keys.SET,
            Keys.STO,
            Keys.UP,
            Keys.VIEW,
            Keys.CLR
    };
}
