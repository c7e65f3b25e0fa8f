/*
 * Static checks for passwords, mobile numbers, integer ranges and preference keys, plus a field
 * check that shows a Toast and trims a rejected mobile number. The methods share no state; each
 * one works only on its arguments, KeyManager or SessionUtils.
 */
package app.util;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

import org.daldanex.ncd.anm.staging.R;

import crypto.KeyManager;

public class Validator {
    public static boolean matchesHashedPassword(String enteredPassword, String storedPassword) {
        // storedPassword names the stored value, which KeyManager decrypts for the comparison, so
        // enteredPassword must already be in the hashed form it was stored in. The comparison is
        // exact and case sensitive.
        String generateEncryptedPassword = KeyManager.getInstance().decrypt(storedPassword);
        return enteredPassword.equals(generateEncryptedPassword);
    }

    /**
     * Accepts 8 to 15 characters containing at least one of the symbols !@#$%&, one uppercase
     * letter, one lowercase letter and one digit. Checks stop at the first failure: "Abcdef1!"
     * passes, while "abcdef1!" fails for lack of an uppercase letter.
     */
    public static boolean isValidPassword(String password) {
        Pattern regex = Pattern.compile("[!@#$%&]", Pattern.CASE_INSENSITIVE);
        Pattern upper = Pattern.compile("[A-Z]");
        Pattern lower = Pattern.compile("[a-z]");
        Pattern digit = Pattern.compile("[0-9]");
        boolean pwdCond = true;
        if (!(password.length() >= 8 && password.length() <= 15)) {
            pwdCond = false;
        } else if (!regex.matcher(password).find()) {
            pwdCond = false;
        } else if (!upper.matcher(password).find()) {
            pwdCond = false;
        } else if (!lower.matcher(password).find()) {
            pwdCond = false;
        } else if (!digit.matcher(password).find()) {
            pwdCond = false;
        }
        return pwdCond;
    }

    public static boolean isValidMobileNumber(String mobileNumber) {
        // Rejects only numbers that start with 0 to 5. An empty string, or one that starts with
        // any other character, passes.
        return !mobileNumber.startsWith("0") &&
                !mobileNumber.startsWith("1") &&
                !mobileNumber.startsWith("2") &&
                !mobileNumber.startsWith("3") &&
                !mobileNumber.startsWith("4") &&
                !mobileNumber.startsWith("5");
    }

    public static void validateMobileField(EditText field, Activity activity) {
        String mobileNumber = field.getText().toString();
        if (!isValidMobileNumber(mobileNumber)) {
            Toast.makeText(activity, activity.getApplicationContext().getResources().getString(R.string.dotprovider_mobile_number_validation_text) + " " + mobileNumber, Toast.LENGTH_SHORT).show();
            // Drops one leading character per call: "0123" becomes "123", which is still invalid
            // until the next check.
            if (mobileNumber.length() > 1) {
                field.setText(mobileNumber.substring(1));
            } else {
                field.setText("");
            }
        }
    }

    public static boolean isInRange(int min, int max, int value) {
        // The bounds are inclusive and may come in either order: isInRange(10, 1, 5) is true. When
        // min equals max, only that value passes.
        return max > min ? value >= min && value <= max : value >= max && value <= min;
    }

    public static boolean hasStoredValue(String key) {
        // The preference is looked up under the key prefixed with "iv".
        return !SessionUtils.getStringPreference("iv" + key).isEmpty();
    }

    public static boolean isEqual(String first, String second) {
        return first.equals(second);
    }
}
