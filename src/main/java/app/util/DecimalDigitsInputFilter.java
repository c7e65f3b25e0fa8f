package app.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter {

    Pattern mPattern;
    public DecimalDigitsInputFilter(int digitsBeforeZero,int digitsAfterZero) {
        // For (5, 3) this allows up to four digits, optionally a dot and up to two digits, or an
        // empty or lone-dot value.
        mPattern=Pattern.compile("[0-9]{0,"+(digitsBeforeZero-1)+"}+((\\.[0-9]{0,"+(digitsAfterZero-1)+"})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // The text before the edit is matched; "" drops the new input and null keeps it.
        Matcher matcher=mPattern.matcher(dest);
        if(!matcher.matches())
            return "";
        return null;

    }

}
