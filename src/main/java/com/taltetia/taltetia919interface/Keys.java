package com.taltetia.taltetia919interface;

/**
 * The Keys class contains static constants that correspond to the individual bits in the keystroke data.
 */
public class Keys {

	/**
	 * Each key is a single bit, and all twelve fit below 0x1000, so the values stay positive in a
	 * short. Keys pressed together can be ORed into one value and tested with a bitwise AND. NONE
	 * (0) means no bit is set.
	 */
	public final static short NONE 		= 0x0;	//No key
	public final static short DATA 		= 0x0004;
	public final static short DOWN 		= 0x0001;
	public final static short HOLD 		= 0x0020;
	public final static short LIGHT 	= 0x0080;
	public final static short RCL 		= 0x0400;
	public final static short BLUETOOTH = 0x0200;
	public final static short SET 		= 0x0008;
	public final static short STO 		= 0x0040;
	public final static short UP 		= 0x0002;
	public final static short VIEW 		= 0x0010;
	public final static short CLR 		= 0x0800;

}
