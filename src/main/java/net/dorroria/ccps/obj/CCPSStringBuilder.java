/*
 * Collects text from script calls in one StringBuilder and returns it as a String or a Text. Each
 * append method converts its argument in its own way, and clear starts again from an empty buffer.
 */
package net.dorroria.ccps.obj;

import java.math.BigDecimal;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.I18N;

/**
 * Object for building strings with script
 *
 */
public final class CCPSStringBuilder {
  private StringBuilder builder;
  
  public CCPSStringBuilder() {
    super();
    builder = new StringBuilder();
  }
  
  @ScriptCallable
  public final void clear() {
    builder = new StringBuilder();
  }

  @ScriptCallable
  public final void appendList(List<String> value) {
	// Items are joined with a comma and a space, so a, b, c in a list becomes a, b, c in the text;
	// a null or empty list appends nothing.
	if(value != null && value.size() > 0){
	    builder.append(value.get(0).toString());
	    if(value.size() > 1){
	    	for(int i = 1; i < value.size(); i++){
	    		builder.append(", ");
	    		builder.append(value.get(i).toString());
	    	}
	    }
	}
  }
  
  @ScriptCallable
  public final void appendBoolean(Boolean value, String trueString, String falseString) {
	if(value){
	    builder.append(trueString);
	}else{
		builder.append(falseString);
	}
  }

  @ScriptCallable
  public final void append(Object value) {
	if(value != null){
	    builder.append(value.toString());
	}
  }
  
  @ScriptCallable
  public final void appendI18N(String value) {
	  // The argument is a lookup key for I18N.getString, and what that lookup returns is appended.
	  builder.append(I18N.getString(value));	
  }
  
  @ScriptCallable
  public final void appendLong(Long value) {
	if(value != null){
	    builder.append(value.toString());
	}
  }
  
  @ScriptCallable
  public final void appendNumber(Double value, int precision) {
	if(value != null){
	    // Rounds half to even from the exact binary value of the double, so 1.25 with precision 1
	    // gives 1.2 and 2.5 with precision 0 gives 2.
	    builder.append(new BigDecimal(value.doubleValue()).setScale(precision, BigDecimal.ROUND_HALF_EVEN).toString());
	}
  }

  @ScriptCallable
  public final void appendDoubleQuote() {
	    builder.append("\"");  
  }
  
  @ScriptCallable
  public final void appendNewLine() {
	  builder.append("\n");
  }
  
  @ScriptCallable
  public final void appendNewLine(Integer number) {
	  // A count of zero or less appends nothing; the same holds for appendTab.
	  for(int i=0;i<number.intValue();i++){
	      builder.append("\n");
	  }
  }
  
  @ScriptCallable
  public final void appendTab(Integer value) {
	  for(int i=0;i<value.intValue();i++){
	    builder.append("\t");
	  }
  }
  
  @Override
  @ScriptCallable
  public final String toString() {
    return builder.toString();
  }
  
  @ScriptCallable
  public final Text toText() {
    Text txt = null;
    // An empty buffer yields null instead of an empty Text. Otherwise the text is stored under the
    // default locale, so getValue on the result finds it and also expands any braced scripts in
    // it.
    if (builder != null && !builder.toString().equals("")) {

      // Create a new Text object
      txt = new Text();

      // Set its localized string to the set value/string.
      txt.setValueInDefaultLocal(builder.toString());
    }
    return txt;

  }
  

}
