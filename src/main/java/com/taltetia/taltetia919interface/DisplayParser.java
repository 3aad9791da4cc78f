package com.taltetia.taltetia919interface;

/**
 * The DisplayParser class provides a collection of functions to parse the Display Data string returned from
 * HandheldDisplay.displayData()
 */


public class DisplayParser {

	//Mask Bit Patterns
	public final static short BIT0 = 0x01;
	/**
	 * The BITn masks select one bit of a single display byte after it has been parsed from two hex
	 * characters. BIT7 is 0x80, so every mask fits in the low eight bits of a short.
	 */
	public final static short BIT1 = 0x02;
	public final static short BIT2 = 0x04;
	public final static short BIT3 = 0x08;
	public final static short BIT4 = 0x10;
	public final static short BIT5 = 0x20;
	public final static short BIT6 = 0x40;
	public final static short BIT7 = 0x80;

	public final static short OFF = 0x00;
	public final static short ON = 0x01;

	/**
	 * The SEGMENT_* values give the bit layout of the int returned by the *DigitNSegments methods.
	 * A is the top segment bit (0x40), G is the lowest (0x01) and the decimal point is 0x80. So
	 * 0x7F means all seven segments are lit without the point.
	 */
	public final static short SEGMENT_A = 0x40;
	public final static short SEGMENT_B = 0x20;
	public final static short SEGMENT_C = 0x10;
	public final static short SEGMENT_D = 0x08;
	public final static short SEGMENT_E = 0x04;
	public final static short SEGMENT_F = 0x02;
	public final static short SEGMENT_G = 0x01;
	public final static short SEGMENT_DP = 0x80;

	/**
	 * Returns an integer with the segments of digit one of temperature one set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int Temp1Digit1Segments(String mRawData) {
		short byte1_0D;
		short byte1_0E;
		int segs = 0x00;

		byte1_0D = Short.parseShort(mRawData.substring(10,12), 16);
		byte1_0E = Short.parseShort(mRawData.substring(12,14), 16);

		// Bits 7..5 of the first byte shift right by one to become A, B and C (0x40, 0x20, 0x10).
		// Second-byte bit 0 becomes D (0x08) and bit 1 becomes E (0x04). Bit 3 becomes F (0x02)
		// and bit 2 becomes G (0x01). For example, 0xE0 and 0x0F give 0x70+0x08+0x04+0x02+0x01 =
		// 0x7F.
		segs = ((byte1_0D & BIT7) >> 1) + ((byte1_0D & BIT6) >> 1) + ((byte1_0D & BIT5) >> 1) + ((byte1_0E & BIT0) << 3) + ((byte1_0E & BIT1) << 1) + ((byte1_0E & BIT3) >> 2) + ((byte1_0E & BIT2) >> 2);

		return segs;
	}




	/**
	 * Returns an integer with the segments of digit two of temperature one set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int Temp1Digit2Segments(String mRawData) {
		short byte1_0B;
		short byte1_0C;
		int segs = 0x00;

		byte1_0B = Short.parseShort(mRawData.substring(8,10), 16);
		byte1_0C = Short.parseShort(mRawData.substring(10,12), 16);

		segs = ((byte1_0B & BIT7) >> 1) + ((byte1_0B & BIT6) >> 1) + ((byte1_0B & BIT5) >> 1) + ((byte1_0C & BIT0) << 3) + ((byte1_0C & BIT1) << 1) + ((byte1_0C & BIT3) >> 2) + ((byte1_0C & BIT2) >> 2);

		return segs;
	}




	/**
	 * Returns an integer with the segments of digit three of temperature one set,
	 * including the decimal point.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int Temp1Digit3Segments(String mRawData) {
		short byte1_09;
		short byte1_0A;
		int segs = 0x00;

		byte1_09 = Short.parseShort(mRawData.substring(6,8), 16);
		byte1_0A = Short.parseShort(mRawData.substring(8,10), 16);

		// The extra term moves bit 4 of the first byte up three places to the decimal point (0x10
		// << 3 = 0x80). The other seven terms follow the same layout as the other temperature
		// digits.
		segs = ((byte1_09 & BIT4) << 3) + ((byte1_09 & BIT7) >> 1) + ((byte1_09 & BIT6) >> 1) + ((byte1_09 & BIT5) >> 1) + ((byte1_0A & BIT0) << 3) + ((byte1_0A & BIT1) << 1) + ((byte1_0A & BIT3) >> 2) + ((byte1_0A & BIT2) >> 2);

		return segs;
	}


	 /**
	 * Returns an integer with the segments of digit four of temperature one set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int Temp1Digit4Segments(String mRawData) {
		short byte1_07;
		short byte1_08;
		int segs = 0x00;

		byte1_07 = Short.parseShort(mRawData.substring(4,6), 16);
		byte1_08 = Short.parseShort(mRawData.substring(6,8), 16);

		segs = ((byte1_07 & BIT7) >> 1) + ((byte1_07 & BIT6) >> 1) + ((byte1_07 & BIT5) >> 1) + ((byte1_08 & BIT0) << 3) + ((byte1_08 & BIT1) << 1) + ((byte1_08 & BIT3) >> 2) + ((byte1_08 & BIT2) >> 2);

		return segs;
	}





	/**
	 * Returns an integer with the segments of digit one of temperature two set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int Temp2Digit1Segments(String mRawData) {
		short byte2_15;
		short byte2_16;
		int segs = 0x00;

		byte2_15 = Short.parseShort(mRawData.substring(18,20), 16);
		byte2_16 = Short.parseShort(mRawData.substring(20,22), 16);

		segs = ((byte2_15 & BIT7) >> 1) + ((byte2_15 & BIT6) >> 1) + ((byte2_15 & BIT5) >> 1) + ((byte2_16 & BIT0) << 3) + ((byte2_16 & BIT1) << 1) + ((byte2_16 & BIT3) >> 2) + ((byte2_16 & BIT2) >> 2);

		return segs;
	}





	/**
	 * Returns an integer with the segments of digit two of temperature two set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int Temp2Digit2Segments(String mRawData) {
		short byte2_13;
		short byte2_14;
		int segs = 0x00;

		byte2_13 = Short.parseShort(mRawData.substring(16,18), 16);
		byte2_14 = Short.parseShort(mRawData.substring(18,20), 16);

		segs = ((byte2_13 & BIT7) >> 1) + ((byte2_13 & BIT6) >> 1) + ((byte2_13 & BIT5) >> 1) + ((byte2_14 & BIT0) << 3) + ((byte2_14 & BIT1) << 1) + ((byte2_14 & BIT3) >> 2) + ((byte2_14 & BIT2) >> 2);

		return segs;
	}



	/**
	 * Returns an integer with the segments of digit three of temperature two set,
	 * including the decimal point.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int Temp2Digit3Segments(String mRawData) {
		short byte2_11;
		short byte2_12;
		int segs = 0x00;

		byte2_11 = Short.parseShort(mRawData.substring(14,16), 16);
		byte2_12 = Short.parseShort(mRawData.substring(16,18), 16);

		segs = ((byte2_11 & BIT4) << 3) + ((byte2_11 & BIT7) >> 1) + ((byte2_11 & BIT6) >> 1) + ((byte2_11 & BIT5) >> 1) + ((byte2_12 & BIT0) << 3) + ((byte2_12 & BIT1) << 1) + ((byte2_12 & BIT3) >> 2) + ((byte2_12 & BIT2) >> 2);

		return segs;
	}



	/**
	 * Returns an integer with the segments of digit four of temperature two set.
	 * All segments of this digit are taken from a single byte.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int Temp2Digit4Segments(String mRawData) {
		short byte2_10;
		int segs = 0x00;

		byte2_10 = Short.parseShort(mRawData.substring(0,2), 16);

		segs = ((byte2_10 & BIT7) >> 1) + ((byte2_10 & BIT6) >> 1) + ((byte2_10 & BIT5) >> 1) + ((byte2_10 & BIT0) << 3) + ((byte2_10 & BIT1) << 1) + ((byte2_10 & BIT3) >> 2) + ((byte2_10 & BIT2) >> 2);

		return segs;
	}





	/**
	 * Returns an integer with the segments of time digit one set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int TimeDigit1Segments(String mRawData) {
		short byte2_21;
		int segs = 0x00;

		byte2_21 = Short.parseShort(mRawData.substring(32,34), 16);

		// Bits 3, 2 and 1 shift left by three to become A, B and C. Bit 4 becomes D (0x08) and bit
		// 5 becomes E (0x04). Bits 7 and 6 become F and G. For example, 0xFE gives
		// 0x40+0x20+0x10+0x08+0x04+0x02+0x01 = 0x7F.
		segs = ((byte2_21 & BIT3) << 3) + ((byte2_21 & BIT2) << 3) + ((byte2_21 & BIT1) << 3) + ((byte2_21 & BIT4) >> 1) + ((byte2_21 & BIT5) >> 3) + ((byte2_21 & BIT7) >> 6) + ((byte2_21 & BIT6) >> 6);

		return segs;
	}




	/**
	 * Returns an integer with the segments of time digit two set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int TimeDigit2Segments(String mRawData) {
		short byte2_1F;
		int segs = 0x00;

		byte2_1F = Short.parseShort(mRawData.substring(30,32), 16);

		segs = ((byte2_1F & BIT3) << 3) + ((byte2_1F & BIT2) << 3) + ((byte2_1F & BIT1) << 3) + ((byte2_1F & BIT4) >> 1) + ((byte2_1F & BIT5) >> 3) + ((byte2_1F & BIT7) >> 6) + ((byte2_1F & BIT6) >> 6);

		return segs;
	}


	/**
	 * Determine state of first hour/minute colon.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean TimeColon1(String mRawData) {
		short byte2_1F;

		byte2_1F = Short.parseShort(mRawData.substring(30, 32), 16);

		// Comparing with ON works only because ON and BIT0 are both 0x01. A wider mask would need
		// a != 0 test, as the other methods use.
		if ((byte2_1F & BIT0) == ON)
			return true;
		else
			return false;
	}



	/**
	 * Returns an integer with the segments of time digit three set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */

	 public static int TimeDigit3Segments(String mRawData) {
		short byte2_1D;
		int segs = 0x00;

		byte2_1D = Short.parseShort(mRawData.substring(28,30), 16);

		segs = ((byte2_1D & BIT3) << 3) + ((byte2_1D & BIT2) << 3) + ((byte2_1D & BIT1) << 3) + ((byte2_1D & BIT4) >> 1) + ((byte2_1D & BIT5) >> 3) + ((byte2_1D & BIT7) >> 6) + ((byte2_1D & BIT6) >> 6);

		return segs;
	}






	/**
	 * Returns an integer with the segments of time digit four set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */

	 public static int TimeDigit4Segments(String mRawData) {
		short byte2_1B;
		int segs = 0x00;

		byte2_1B = Short.parseShort(mRawData.substring(26,28), 16);

		segs = ((byte2_1B & BIT3) << 3) + ((byte2_1B & BIT2) << 3) + ((byte2_1B & BIT1) << 3) + ((byte2_1B & BIT4) >> 1) + ((byte2_1B & BIT5) >> 3) + ((byte2_1B & BIT7) >> 6) + ((byte2_1B & BIT6) >> 6);

		return segs;
	}

	/**
	 * Determine state of second hour/minute colon.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean TimeColon2(String mRawData) {
		short byte2_1B;

		byte2_1B = Short.parseShort(mRawData.substring(26, 28), 16);

		if ((byte2_1B & BIT0) == ON)
			return true;
		else
			return false;
	}


	/**
	 * Returns an integer with the segments of time digit five set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int TimeDigit5Segments(String mRawData) {
		short byte2_19;
		int segs = 0x00;

		byte2_19 = Short.parseShort(mRawData.substring(24,26), 16);

		segs = ((byte2_19 & BIT3) << 3) + ((byte2_19 & BIT2) << 3) + ((byte2_19 & BIT1) << 3) + ((byte2_19 & BIT4) >> 1) + ((byte2_19 & BIT5) >> 3) + ((byte2_19 & BIT7) >> 6) + ((byte2_19 & BIT6) >> 6);

		return segs;
	}



	/**
	 * Returns an integer with the segments of time digit six set.
	 *
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 */
	 public static int TimeDigit6Segments(String mRawData) {
		short byte2_17;
		int segs = 0x00;
		byte2_17 = Short.parseShort(mRawData.substring(22,24), 16);

		segs = ((byte2_17 & BIT3) << 3) + ((byte2_17 & BIT2) << 3) + ((byte2_17 & BIT1) << 3) + ((byte2_17 & BIT4) >> 1) + ((byte2_17 & BIT5) >> 3) + ((byte2_17 & BIT7) >> 6) + ((byte2_17 & BIT6) >> 6);

		return segs;
	}

/*****************************************************************************************************
 * Temperature Units
 ******************************************************************************************************/

	/**
	 * Returns true if the Celsius Units segment is displayed, otherwise false.
	 * @param mRawData string data returned from HandheldDisplay.displayData().
	 * returns true if the Celsius symbol is displayed, otherwise false.
	 */
	public static boolean TemperatureUnitC(String mRawData) {
		short bytex_04;

		bytex_04 = Short.parseShort(mRawData.substring(4,6), 16);
		if ((bytex_04 & BIT4) != 0)
			return true;
		else
			return false;
	}



	/**
	 * Returns true if the Fahrenheit Units segment is displayed, otherwise false.
	 * @param mRawData string data returned from HandheldDisplay.displayData().
	 * returns true if the Fahrenheit symbol is displayed, otherwise false.
	 */
	public static boolean TemperatureUnitF(String mRawData) {
		short bytex_08;

		bytex_08 = Short.parseShort(mRawData.substring(8,10), 16);
		if ((bytex_08 & BIT4) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if the Kelvin Units segment is displayed, otherwise false.
	 * @param mRawData string data returned from HandheldDisplay.displayData().
	 * returns true if the Kelvin symbol is displayed, otherwise false.
	 */
	public static boolean TemperatureUnitK(String mRawData) {
		short bytex_00;

		bytex_00 = Short.parseShort(mRawData.substring(0,2), 16);
		if ((bytex_00 & BIT4) != 0)
			return true;
		else
			return false;
	}

/*****************************************************************************************************
 * Thermocouple Types
 ******************************************************************************************************/

	/**
	 * Determine state of Thermocouple Types T.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean ThermocoupleTypeT(String mRawData) {
		short bytex_02;

		bytex_02 = Short.parseShort(mRawData.substring(2,4), 16);
		if ((bytex_02 & BIT7) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Determine state of Thermocouple Types S.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean ThermocoupleTypeS(String mRawData) {
		short bytex_02;

		bytex_02 = Short.parseShort(mRawData.substring(2,4), 16);
		if ((bytex_02 & BIT6) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Determine state of Thermocouple Types R.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean ThermocoupleTypeR(String mRawData) {
		short bytex_02;

		bytex_02 = Short.parseShort(mRawData.substring(2,4), 16);
		if ((bytex_02 & BIT5) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Determine state of Thermocouple Types N.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean ThermocoupleTypeN(String mRawData) {
		short bytex_02;

		bytex_02 = Short.parseShort(mRawData.substring(2,4), 16);
		if ((bytex_02 & BIT4) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Determine state of Thermocouple Types B.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean ThermocoupleTypeB(String mRawData) {
		short bytex_04;

		bytex_04 = Short.parseShort(mRawData.substring(4,6), 16);
		if ((bytex_04 & BIT3) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Determine state of Thermocouple Types E.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean ThermocoupleTypeE(String mRawData) {
		short bytex_04;

		bytex_04 = Short.parseShort(mRawData.substring(4,6), 16);
		if ((bytex_04 & BIT2) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Determine state of Thermocouple Types J.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean ThermocoupleTypeJ(String mRawData) {
		short bytex_04;

		bytex_04 = Short.parseShort(mRawData.substring(4,6), 16);
		if ((bytex_04 & BIT1) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Determine state of Thermocouple Types K.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean ThermocoupleTypeK(String mRawData) {
		short bytex_04;

		bytex_04 = Short.parseShort(mRawData.substring(4,6), 16);
		if ((bytex_04 & BIT0) != 0)
			return true;
		else
			return false;
	}


/*****************************************************************************************************
 * Battery State
 ******************************************************************************************************/

	 /**
	  * Determine state of Battery Border.
	  * @param mRawData string data returned from HandheldDisplay.displayData()
	  * returns true if the segment is displayed, otherwise false.
	  */
	 public static boolean BatteryBorder(String mRawData) {
		 short bytex_02;

		 bytex_02 = Short.parseShort(mRawData.substring(2,4), 16);
		 if ((bytex_02 & BIT3) != 0)
			 return true;
		 else
			 return false;
	 }

	 /**
	  * Determine state of Battery Bar 1.
	  * @param mRawData string data returned from HandheldDisplay.displayData()
	  * returns true if the segment is displayed, otherwise false.
	  */
	 public static boolean BatteryBar1(String mRawData) {
		 short bytex_02;

			bytex_02 = Short.parseShort(mRawData.substring(2,4), 16);
			if ((bytex_02 & BIT0) != 0)
				return true;
			else
				return false;
	 }

	 /**
	  * Determine state of Battery Bar 2.
	  * @param mRawData string data returned from HandheldDisplay.displayData()
	  * returns true if the segment is displayed, otherwise false.
	  */
	 public static boolean BatteryBar2(String mRawData) {
		 short bytex_02;

		 bytex_02 = Short.parseShort(mRawData.substring(2,4), 16);
		 if ((bytex_02 & BIT1) != 0)
			 return true;
		 else
			 return false;
	 }

	 /**
	  * Determine state of Battery Bar 3.
	  * @param mRawData string data returned from HandheldDisplay.displayData()
	  * returns true if the segment is displayed, otherwise false.
	  */
	 public static boolean BatteryBar3(String mRawData){
		 short bytex_02;

		 bytex_02 = Short.parseShort(mRawData.substring(2,4), 16);
		 if ((bytex_02 & BIT2) != 0)
			 return true;
		 else
			 return false;
	 }

/*****************************************************************************************************
 * Temperature Indicator Flags and Text
 ******************************************************************************************************/


	/**
	 * Determine if HOLD indicator is displayed
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorHOLD(String mRawData) {
		short bytex_0E;

		bytex_0E = Short.parseShort(mRawData.substring(12,14), 16);
		if ((bytex_0E & BIT6) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Determine if OFFSET indicator is displayed
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */

	public static boolean IndicatorOFFSET(String mRawData) {
		short bytex_0E;

		bytex_0E = Short.parseShort(mRawData.substring(12,14), 16);
		if ((bytex_0E & BIT7) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Determine if temperature one of the thermocouple indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorT1(String mRawData) {
		short bytex_0E;

		bytex_0E = Short.parseShort(mRawData.substring(12,14), 16);
		if ((bytex_0E & BIT5) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if T1 up arrow is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorT1Up(String mRawData) {
		short bytex_0D;

		// The up arrow is bit 4 of byte 5, a bit that neither temperature digit sharing the byte
		// reads.
		bytex_0D = Short.parseShort(mRawData.substring(10,12), 16);
		if ((bytex_0D & BIT4) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if T1 down arrow is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorT1Down(String mRawData) {
		short bytex_0E;

		bytex_0E = Short.parseShort(mRawData.substring(12,14), 16);
		if ((bytex_0E & BIT4) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if temperature one is below 0 indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorT1Minus(String mRawData){
		short bytex_0F;

		// Byte 7 bits 0..3 hold T1 minus, T2, T2 down and T2 up. Its high bits belong to
		// temperature two digit three.
		bytex_0F = Short.parseShort(mRawData.substring(14,16), 16);
		if ((bytex_0F & BIT0) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if temperature two of the thermocouple indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorT2(String mRawData) {
		short bytex_0F;

		bytex_0F = Short.parseShort(mRawData.substring(14,16), 16);
		if ((bytex_0F & BIT1) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if T2 up arrow is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorT2Up(String mRawData) {
		short bytex_0F;

		bytex_0F = Short.parseShort(mRawData.substring(14,16), 16);
		if ((bytex_0F & BIT3) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if T2 down arrow is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorT2Down(String mRawData) {
		short bytex_0F;

		bytex_0F = Short.parseShort(mRawData.substring(14,16), 16);
		if ((bytex_0F & BIT2) != 0)
			return true;
		else
			return false;

	}


/*****************************************************************************************************
 * Mode Indicator Flags and Text
 ******************************************************************************************************/

	/**
	 * Returns true if DATA mode indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorDATA(String mRawData) {
		short bytex_21;

		bytex_21 = Short.parseShort(mRawData.substring(32,34), 16);
		if ((bytex_21 & BIT0) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if minimum indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorMIN(String mRawData) {
		short bytex_1D;

		bytex_1D = Short.parseShort(mRawData.substring(28,30), 16);
		if ((bytex_1D & BIT0) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if maximum indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorMAX(String mRawData) {
		short bytex_19;

		bytex_19 = Short.parseShort(mRawData.substring(24,26), 16);
		if ((bytex_19 & BIT0) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if average value indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorAVG(String mRawData) {
		short bytex_17;

		bytex_17 = Short.parseShort(mRawData.substring(22,24), 16);
		if ((bytex_17 & BIT0) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Determine if Range mode indicator is displayed
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorRNG(String mRawData) {
		short bytex_13;

		bytex_13 = Short.parseShort(mRawData.substring(18,20), 16);
		if ((bytex_13 & BIT4) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if Standard deviation mode indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorSTDEV(String mRawData) {
		short bytex_11;

		bytex_11 = Short.parseShort(mRawData.substring(16,18), 16);
		if ((bytex_11 & BIT4) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if a clock character is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorCLK(String mRawData) {
		short bytex_15;

		bytex_15 = Short.parseShort(mRawData.substring(20,22), 16);
		if ((bytex_15 & BIT7) != 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns true if the interval indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorINT(String mRawData) {
		short bytex_15;

		bytex_15 = Short.parseShort(mRawData.substring(20,22), 16);
		if ((bytex_15 & BIT6) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns true if the recall indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorRCL(String mRawData) {
		short bytex_15;

		bytex_15 = Short.parseShort(mRawData.substring(20,22), 16);
		if ((bytex_15 & BIT5) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns true if the bluetooth indicator is displayed.
	 * @param mRawData string data returned from HandheldDisplay.displayData()
	 * returns true if the segment is displayed, otherwise false.
	 */
	public static boolean IndicatorBluetooth(String mRawData) {
		short bytex_15;

		bytex_15 = Short.parseShort(mRawData.substring(20,22), 16);
		if ((bytex_15 & BIT4) != 0)
			return true;
		else
			return false;
	}


}
