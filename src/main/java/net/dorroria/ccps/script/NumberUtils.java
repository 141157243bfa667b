/*
 * Number helpers that scripts call through the ScriptCallable annotation; all are static and keep
 * no state. Arithmetic stays in Integer or Long when both operands have that type, and otherwise
 * uses double. Comparisons always compare double values and give false when either side is null.
 * The other methods parse, format and round numbers, and convert between fractions and
 * percentages, mostly with DecimalFormat.
 */
package net.dorroria.ccps.script;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import net.dorroria.ccps.ScriptCallable;

public class NumberUtils {
	@ScriptCallable
	public static Number fromString(String number) {
		// Tries Integer first, then Double, and gives null when both fail or the input is null:
		// "42" gives Integer 42, "4.2" gives Double 4.2, and "3000000000" is too large for int, so
		// it comes back as Double 3.0E9.
		Number result = null;
		if (number != null) {
			try {
				result = Integer.valueOf(number);			
			}
			catch (NumberFormatException e) {
				try {
					result = Double.valueOf(number);
				}
				catch (NumberFormatException ex) {}
			}
		}
		return result;
	}
	
	@ScriptCallable
	public static Number add(Number num1, Number num2) {
		if (num1 == null || num2 == null) {
			return null;
		}
		// Only two Integers or two Longs keep integer arithmetic, which wraps on overflow; a mix
		// such as Integer 2 plus Long 3 falls through to double and returns 5.0.
		if (num1 instanceof Integer && num2 instanceof Integer) {
			return (Integer)num1 + (Integer)num2;
		}
		if (num1 instanceof Long && num2 instanceof Long) { 
			return (Long)num1 + (Long)num2; 
		}
		return num1.doubleValue() + num2.doubleValue();
	}
	
	@ScriptCallable
	public static Number subtract(Number num1, Number num2) {
		if (num1 == null || num2 == null) {
			return null;
		}
		if (num1 instanceof Integer && num2 instanceof Integer) {
			return (Integer)num1 - (Integer)num2;
		}
		if (num1 instanceof Long && num2 instanceof Long) { 
			return (Long)num1 - (Long)num2; 
		}
		return num1.doubleValue() - num2.doubleValue();
	}
	
	@ScriptCallable
	public static Number multiply(Number num1, Number num2) {
		if (num1 == null || num2 == null) {
			return null;
		}
		if (num1 instanceof Integer && num2 instanceof Integer) {
			return (Integer)num1 * (Integer)num2;
		}
		if (num1 instanceof Long && num2 instanceof Long) { 
			return (Long)num1 * (Long)num2; 
		}
		return num1.doubleValue() * num2.doubleValue();
	}
	
	@ScriptCallable
	public static Number divide(Number num1, Number num2) {
		if (num1 == null || num2 == null) {
			return null;
		}
		// Two Integers or two Longs divide with truncation, so 7 / 2 gives 3 and a zero divisor
		// throws ArithmeticException; any other pair divides as double, giving 3.5, or Infinity or
		// NaN for a zero divisor.
		if (num1 instanceof Integer && num2 instanceof Integer) {
			return (Integer)num1 / (Integer)num2;
		}
		if (num1 instanceof Long && num2 instanceof Long) { 
			return (Long)num1 / (Long)num2; 
		}
		return num1.doubleValue() / num2.doubleValue();
	}
	
	@ScriptCallable
	public static Boolean greaterThan(Number num1, Number num2) {
		return (num1 != null && num2 != null) ?
				     ((num1.doubleValue() > num2.doubleValue()) ?
				     		Boolean.valueOf(true) : Boolean.valueOf(false))
				     : Boolean.valueOf(false);	
	}
	
	@ScriptCallable
	public static Boolean lessThan(Number num1, Number num2) {
		return (num1 != null && num2 != null) ?
				((num1.doubleValue() < num2.doubleValue()) ?
						Boolean.valueOf(true) : Boolean.valueOf(false))
				: Boolean.valueOf(false);	
	}
	
	@ScriptCallable
	public static Boolean greaterThanOrEqualTo(Number num1, Number num2) {
		return (num1 != null && num2 != null) ?
				     ((num1.doubleValue() >= num2.doubleValue()) ?
				    		 Boolean.valueOf(true) : Boolean.valueOf(false))
				     : Boolean.valueOf(false);
	}
	
	@ScriptCallable
	public static Boolean lessThanOrEqualTo(Number num1, Number num2) {
		return (num1 != null && num2 != null) ?
				((num1.doubleValue() <= num2.doubleValue()) ?
						Boolean.valueOf(true) : Boolean.valueOf(false))
				: Boolean.valueOf(false);
	}
	
	@ScriptCallable
	public static Boolean equalTo(Number num1, Number num2) {
		// Compares as double, so Integer 1 and Double 1.0 count as equal.
		return (num1 != null && num2 != null) ? 
				   ((num1.doubleValue() == num2.doubleValue()) ?
				    		 Boolean.valueOf(true) : Boolean.valueOf(false))
				   : Boolean.valueOf(false);
	}
	
	@ScriptCallable
	public static Integer intValue(Number num) {
		return num.intValue();
	}
	
	@ScriptCallable
	public static Double abs(Double d) {
		return Math.abs(d);
	}
	
	@ScriptCallable
	public static String formatNumber(Number num, String pattern) {
		return (num != null && pattern != null) ? 
				new DecimalFormat(pattern).format(num.doubleValue()) :
				null; 
	}
	
	@ScriptCallable
	public static String stringWithDecimalPlaces(Double theNumber, Integer decimalPlaces) {
	    // Setting the minimum and maximum fraction digits to the same count pads or rounds to
	    // exactly that many places: 2.5 with 2 gives "2.50". The pattern keeps at least one
	    // integer digit, so 0.5 with 1 gives "0.5".
	    DecimalFormat decimalFormatter = new DecimalFormat("#0.#");
	    decimalFormatter.setMinimumFractionDigits(decimalPlaces.intValue());
	    decimalFormatter.setMaximumFractionDigits(decimalPlaces.intValue());
	    return decimalFormatter.format(theNumber.doubleValue());
	}

	@ScriptCallable
	public static Integer floatAsPercent(Double floatValue) {
		// The int cast truncates toward zero: 0.125 becomes 12.5 and then 12.
		return (int) (floatValue.doubleValue() * 100);
	}
	
	@ScriptCallable
	public static Double percentAsFloat(Integer percentValue) {
		return percentValue.doubleValue()/100.0d;
	}
	
	@ScriptCallable
	public static Double percentAsFloat(String percentValue) {
		return percentValue == null ? 
			null : 
			Double.valueOf(Double.valueOf(percentValue).doubleValue() / 100.0d);
	}
	
	@ScriptCallable
	public static String roundNumberToSignificantDigits(Number number, int sigDigits){
		
		  // new BigDecimal(double) keeps the exact binary value. For 1234.5 the unscaled value is
		  // 12345 with scale 1 and precision 5, so unscaledFigures is 4; asking for 3 significant
		  // digits gives scale -1, and setScale rounds to 1.23E+3, which is 1230.
		  BigDecimal bd = new BigDecimal(number.doubleValue());
		  int unscaledFigures = bd.precision() - bd.scale();
		   
		  // Figure out the scale we need for required significant figures
		  int scale = sigDigits - unscaledFigures;
		 
		  BigDecimal newNumber = bd.setScale(scale, RoundingMode.HALF_DOWN);
		  
		  // This pattern groups thousands: 1230 prints as "1,230". Fraction digits follow the
		  // scale.
		  DecimalFormat formatter = new DecimalFormat("#,##0.#");
		  // A scale of zero or below has already rounded the value to a whole number, so the one
		  // fraction digit allowed here prints nothing.
		  formatter.setMaximumFractionDigits(Math.max(scale, 1));
		  return formatter.format(newNumber.doubleValue());
	}
	
}
