/*
 * Turns a map of named patient groups into ViewPager2 pages, with one IndividualListFragment per
 * group list. The lists are copied out in the map's iteration order, and each page position
 * indexes that copy.
 */
package app.pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.dashboard2.IndividualListFragment;
import model.Individual;

public class GroupPagerAdapter extends FragmentStateAdapter {

    private ArrayList<List<Individual>> groups = new ArrayList<>();
    private HashMap<String,List<Individual>> groupMap;

    public GroupPagerAdapter(@NonNull  Fragment fragment, HashMap<String,List<Individual>> map) {
        super(fragment);
        // HashMap iteration order is unspecified, so page order is not key order, and the keys
        // themselves are dropped.
        for (HashMap.Entry<String,List<Individual>> entry :map.entrySet()){
            groups.add(entry.getValue());
        }
        groupMap = map;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return IndividualListFragment.newInstance(groups.get(position));
    }

    @Override
    public int getItemCount() {
        // The page count comes from the map passed in, while the pages come from the list built in
        // the constructor.
        return groupMap.size();
    }
}
