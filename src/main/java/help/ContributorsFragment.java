/*
 * Fills two text views from the layout: the app name string and the installed versionName read
 * from the package manager.
 */
package help;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.daldanex.ncd.anm.staging.R;

/**
 * The Contributors page of the menu: the app's name and the version installed.
 */
public class ContributorsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contributors, container, false);
        // Stays empty when the package lookup fails, so the version view is then blank rather than
        // the screen failing.
        String version = "";
        try {
            version = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.getMessage();
        }
        ((TextView) view.findViewById(R.id.contributors_app_name)).setText(R.string.app_name);
        ((TextView) view.findViewById(R.id.contributors_version)).setText(version);
        return view;
    }
}
