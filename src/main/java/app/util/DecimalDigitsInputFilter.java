package app.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter {

    Pattern mPattern;
    public DecimalDigitsInputFilter(int digitsBeforeZero,int digitsAfterZero) {
        // For (5, 3) this allows up to five digits, optionally a dot and up to three digits, or an
        // empty or lone-dot value.
        mPattern=Pattern.compile("[0-9]{0,"+digitsBeforeZero+"}+((\\.[0-9]{0,"+digitsAfterZero+"})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // The text after the edit is matched; "" drops the new input and null keeps it.
        String result=dest.subSequence(0, dstart).toString()+source.subSequence(start, end)+dest.subSequence(dend, dest.length());
        Matcher matcher=mPattern.matcher(result);
        if(!matcher.matches())
            return "";
        return null;

    }

}
