/*
 * Builds the drawer list from the drawer_titles array and reports a tapped position to the host
 * activity, which must implement NavigationDrawerCallbacks. selectItem highlights the row, closes
 * the drawer once setUp has supplied it, and forwards the position. The activity calls setUp after
 * the fragment is in its layout; until then isDrawerOpen returns false and closing is skipped.
 */
package com.taltetia.taltetia919interface;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The navigation drawer: a list of the screens at MainActivity's POSITION_* indices.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity hosting the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start the Interface screen is selected. onAttach has already set mCallbacks,
        // but the list view does not exist yet, so only the callback takes effect.
        if (savedInstanceState == null) {
            selectItem(MainActivity.POSITION_INTERFACE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        // Single-choice mode keeps exactly one row highlighted: the one setItemChecked marked
        // last.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                getResources().getStringArray(R.array.drawer_titles)));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * @param fragmentId the id of this fragment in the activity's layout
     * @param drawerLayout the DrawerLayout holding it
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied the DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setItemChecked(int position) {
        // Null before onCreateView, as during the first selectItem called from onCreate.
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
    }

    private void selectItem(int position) {
        setItemChecked(position);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement the callbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selections made after detaching do not reach the old activity.
        mCallbacks = null;
    }
}
