/*
 * Numeric and text helpers for the tuner. They compute base-2 logs and a modulo that is never
 * negative for a positive divisor. They round frequencies and format them in Hz or kHz, parse
 * decimal strings that use either a comma or a dot as the radix, write digits right-aligned into a
 * char buffer, and size Paint text to fit a Rect. roundFrequency and formatRoundedToStep both
 * round through roundToMultiple, which snaps the step to a power of ten. formatFrequency joins the
 * rounded value with the suffix that roundFrequency writes into a one-element array.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

import android.graphics.Paint;
import android.graphics.Rect;

// Helper routines, generally for general-purpose value calculations or formatting
public class HelperMath {

    /**
     * Multiplying a natural log by this gives the base-2 log; log2 and nearestPowerOfTwo both use
     * it.
     */
    public static final double inverseLog2 = 1.0/Math.log(2.0);
    
    public static double log2(double value) {
        return Math.log(value) * inverseLog2;
    } // -- log2
    
	// % was giving negative numbers for negative values
	// result takes the sign of the divisor; 0 when the divisor is 0
	public static double modulo(double value, double divisor) {
	    if (divisor == 0) return 0.0;
	    
	    // floor rounds toward negative infinity, so value -1 with divisor 3 gives floor(-0.33) =
	    // -1 and a result of -1 + 3 = 2.
	    double numTimes = Math.floor(value/divisor);
	    return (value - numTimes*divisor);
	   
	}
	
	/**
	 * The suffix is written into element 0 only when the array is non-null. Up to 704 Hz the value
	 * keeps 0.1 Hz steps, and up to 2816 Hz whole hertz. Above that it is converted to kHz with
	 * 0.01 then 0.1 steps, so 12345 becomes 12.3 with " kHz".
	 */
	public static double roundFrequency(double frequency, String[] formattedFrequencySuffix) {
	    double retVal;
	    if (frequency <= 44.0) {
	        retVal = roundToMultiple(frequency, 0.1);
	        if (formattedFrequencySuffix != null) formattedFrequencySuffix[0] = " Hz";
	    }
	    else if (frequency <= 176.0) {
	        retVal = roundToMultiple(frequency, 0.1);
	        if (formattedFrequencySuffix != null) formattedFrequencySuffix[0] = " Hz";
	    }
	    else if (frequency <= 704.0) {
	        retVal = roundToMultiple(frequency, 0.1);
	        if (formattedFrequencySuffix != null) formattedFrequencySuffix[0] = " Hz";
	    }
	    else if (frequency <= 2816.0) {
	        retVal =  roundToMultiple(frequency, 1);
	        if (formattedFrequencySuffix != null) formattedFrequencySuffix[0] = " Hz";
	    }
	    else if (frequency <= 11264) {
	        retVal = roundToMultiple(frequency/1000.0, 0.01);
	        if (formattedFrequencySuffix != null) formattedFrequencySuffix[0] = " kHz";
	    }
	    else {
	        retVal = roundToMultiple(frequency/1000.0, 0.1);
	        if (formattedFrequencySuffix != null) formattedFrequencySuffix[0] = " kHz";
	    }
	    
	    return retVal;
	} // -- roundFrequency


    /**
     * Digits build the integer part until the first ',' or '.'. Only the first '+' or '-' counts,
     * even after digits, and every other character is skipped. A null string gives 0. For example,
     * "-1,25" gives 1, then 0.2 and 0.05, so -1.25.
     */
    public static double parseNumber(String numberStr) {
        double retVal = 0;
        if (numberStr == null) return 0;
        
        int len = numberStr.length();
        int i = 0;
        boolean pastRadix = false;
        boolean pastSign = false;
        // Starting at 10 gives the first fractional digit a weight of 0.1, and each later digit a
        // tenth of the one before.
        double dividend = 10.0;
        boolean negative = false;
        
        while (i < len && pastRadix == false) {
            if (numberStr.charAt(i) >= '0' && numberStr.charAt(i) <= '9') {
                retVal = retVal*10 + (numberStr.charAt(i)-'0');
            }
            else if (numberStr.charAt(i) == ',' || numberStr.charAt(i) == '.') {
                pastRadix = true;
            }
            else if ((numberStr.charAt(i) == '+' || numberStr.charAt(i) == '-') && pastSign == false) {
                if (numberStr.charAt(i) == '-') {
                    negative = true;
                    pastSign = true;
                }
                else {
                    pastSign = true;
                }
            }
            i++;
        }
        
        while (i < len) {
            if (numberStr.charAt(i) >= '0' && numberStr.charAt(i) <= '9') {
                retVal += (numberStr.charAt(i)-'0')/dividend;
                dividend *= 10;
            }
            i++;
        }
        
        if (negative) {
            retVal = -retVal;
        }
        
        return retVal;
    } // -- parseNumber
    
    /**
     * Characters are written from the end of the buffer backward: the fraction digits, '.', the
     * integer digits, then an optional sign. With shiftLeftTrim the text is moved to index 0, a 0
     * terminator follows it, and its length is returned. Otherwise buffer.length-1 is returned.
     * Any exception, such as a buffer too short, leaves retVal at 0.
     */
    public static int formatDecimal(double value, boolean prefixSign, boolean shiftLeftTrim, int decimals, char[] buffer) {
        int retVal = 0;
        try {
            int intSign = (value < 0 ? -1 : 1);
            value = (value < 0 ? -value : value);
            
            int intPart = (int)Math.floor(value);
            int scale = (int)Math.pow(10, decimals);
            
            int decimalsAsInt = (int)Math.round((value - intPart)*scale);
            // Rounding the fraction can reach the scale. For example, 2.999 with 2 decimals gives
            // round(99.9) = 100, which carries into the integer part to give "3.00".
            if (decimalsAsInt >= scale) {
                decimalsAsInt = 0;
                intPart++;
            }
            
            int bufPos = buffer.length-1;
            if (decimals > 0) {
                while (decimals> 0) {
                    buffer[bufPos--] = (char)('0' + (decimalsAsInt % 10));
                    decimalsAsInt /= 10;
                    decimals--;
                }
                buffer[bufPos--] = '.';
            }
            
            // The do-while writes at least one digit, so a zero integer part still shows "0".
            do {
                buffer[bufPos--] = (char)('0' + (intPart % 10));
                intPart /= 10;
            } while (intPart > 0);
    
            if (prefixSign) {
                buffer[bufPos--] = (intSign < 0 ? '-' : '+');
            }
            
            // bufPos >= 0 means at least one slot is still free, so after the shift the terminator
            // index stays inside the buffer.
            if (shiftLeftTrim && bufPos >= 0) {
                retVal = 0;
                bufPos++;
                while (bufPos < buffer.length) {
                    buffer[retVal++] = buffer[bufPos++];
                }
                buffer[retVal] = 0;
            }
            else {
                retVal = buffer.length-1;
            }
        }
        catch (Exception e) {
            // Safely swallow all errors
        }
        return retVal;
    } // -- formatDecimal
    
    /**
     * The text is measured at size 200, and the smaller of the width and height ratios is applied
     * so both dimensions fit. For example, 400x100 text in 100x50 bounds gives min(0.25, 0.5) =
     * 0.25, which with multiplier 1 gives size 50. A null or empty string leaves the paint
     * unchanged.
     */
    public static void fitTextSize(Rect bounds, String stringToFit, Paint paint, float sizeMultiplier) {
        Rect resultBounds;
        // Measure the text at a reference size, then scale the size so the text fits the bounds
        
        if (stringToFit != null && stringToFit.length() >= 1) {
            resultBounds = new Rect();
            paint.setTextSize(200);
            paint.getTextBounds(stringToFit, 0, stringToFit.length(), resultBounds);
            
            float heightRatio = bounds.height() / (float)resultBounds.height();
            float widthRatio = bounds.width() / (float)resultBounds.width();
    
            float dpfactor = Math.min(widthRatio, heightRatio);
            paint.setTextSize((int)Math.floor(dpfactor*sizeMultiplier*paint.getTextSize()));
        }
    } // -- fitTextSize
    
    /**
     * The step is rounded to the nearest power of ten through log10, so 0.3 becomes 0.1 and 400
     * becomes 100. Negative exponents multiply then divide, for example round(value*100)/100 for
     * 0.01. A step near 1 rounds to a whole number.
     */
    public static double roundToMultiple(double value, double modulus) {
        // The modulus is snapped to the nearest power of ten
        double logMod = Math.round(Math.log10(modulus));
        if (logMod > 0) {
            double newMod = Math.round(Math.pow(10, logMod));
            return newMod * Math.round(value / newMod);
        }
        else if (logMod < 0) {
            double newMod = Math.round(Math.pow(10, -logMod));
            return Math.round(value * newMod)/newMod;
        }
        else return Math.round(value);
	} // -- roundToMultiple

    public static String formatFrequency(double frequency) {
        String[] freqSuffix = new String[1];
        double roundedFreq = HelperMath.roundFrequency(frequency, freqSuffix);
        // Double.toString gives text such as "440.0 Hz" or "12.3 kHz".
        return Double.toString(roundedFreq) + freqSuffix[0];
    } // -- formatFrequency
    
    /**
     * The base-2 log is rounded, so the result is nearest on a log scale. For example, 3000 has
     * log2 of about 11.55, which rounds to 12 and gives 4096, although 2048 is linearly closer.
     */
    public static int nearestPowerOfTwo(double reference) {
        int powerLog = (int)Math.round(Math.log(reference) * inverseLog2);
        return (int)Math.round(Math.pow(2.0, powerLog));
    } // -- nearestPowerOfTwo
    
    public static String formatRoundedToStep(double value, double step) {
        // The step goes through roundToMultiple, so it snaps to a power of ten before rounding.
        return Double.toString(roundToMultiple(value, step));
    } // -- formatRoundedToStep
    
} // -- class HelperMath
