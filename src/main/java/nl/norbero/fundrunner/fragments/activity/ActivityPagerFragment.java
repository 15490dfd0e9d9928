/*
 * Shows a running activity on two swipeable pages, an overview and a map, kept in step with two
 * action bar tabs, and binds its panels and buttons to the shared ActivityViewModel singleton.
 * onAttach stores the application and the host's FragmentListener. onCreateView binds the views,
 * hooks the stop command and then builds the pager; the action bar must be set up before that,
 * because the tabs are added to it. When stop is invoked, the listener may replace this fragment
 * with the save screen through the host activity.
 */
package nl.norbero.fundrunner.fragments.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bindroid.ui.UiBinder;

import java.util.ArrayList;

import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.BaseActivity;
import nl.norbero.fundrunner.adapters.ActivityPagerAdapter;
import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.bindroid.converters.IntToStringConverter;
import nl.jalnedex.bindroid.converters.IntToVisibilityConverter;
import nl.jalnedex.core.viewmodels.ActivityDataViewModel;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.sybelix.common.interfaces.FragmentListener;

/**
 * Fragment that handles the ActivityFragment and the ActivityMapFragment.
 */
public class ActivityPagerFragment extends Fragment {
    private FundrunnerApp mApp;
    private FragmentListener mFragmentListener;
    /**
     * Created lazily in the stop listener on the first stop by a logged-in user.
     */
    protected ActivitySaveFragment mActivitySaveFragment;
    /**
     * Set by setupActionBar and read by initViewPager and the page change listener; it stays null
     * if the host has no support action bar.
     */
    private ActionBar mActionbar;
    /**
     * Kept in a field so onDestroyView can remove the exact instance that onCreateView added.
     */
    private CommandListener mStopListener;

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, together with setupActionBar, so tab navigation and the title are
        // applied again each time the fragment comes back.
        setHasOptionsMenu(true);

        setupActionBar();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        // Both casts throw ClassCastException unless the application is a FundrunnerApp and the
        // host activity implements FragmentListener.
        mApp = (FundrunnerApp) activity.getApplication();
        mFragmentListener = (FragmentListener) activity;
        super.onAttach(activity);
    }

    private void setupActionBar(){
        // The host must be a BaseActivity. When it has no support action bar, all action bar setup
        // here and all tab creation in initViewPager are skipped.
        mActionbar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (mActionbar != null) {
            // Tab navigation mode is needed for the tabs that initViewPager adds.
            mActionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            mActionbar.setDisplayUseLogoEnabled(true);
            mActionbar.setDisplayShowHomeEnabled(true);
            mActionbar.setDisplayHomeAsUpEnabled(true);
            mActionbar.setTitle("Fundrunner");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_activity_pager, container, false);

        ActivityViewModel viewModel = ActivityViewModel.getInstance();
        // Each panel gets its own State value, one of the STATE_ values, so each one's visibility
        // follows a different State.
        UiBinder.bind(view, R.id.pnlGpsUit, "Visibility", viewModel.mDataViewModel, "State",
                new IntToVisibilityConverter(ActivityDataViewModel.STATE_GPS_UIT));
        UiBinder.bind(view, R.id.pnlGpsZoeken, "Visibility", viewModel.mDataViewModel, "State",
                new IntToVisibilityConverter(ActivityDataViewModel.STATE_GPS_ZOEKEN));
        UiBinder.bind(view, R.id.pnlButtonsAan, "Visibility", viewModel.mDataViewModel, "State",
                new IntToVisibilityConverter(ActivityDataViewModel.STATE_RUNNING));

        UiBinder.bind(view, R.id.pnlButtonsUit, "Visibility", viewModel.mDataViewModel, "State",
                new IntToVisibilityConverter(ActivityDataViewModel.STATE_GESTOPT));

        // Button labels follow PausedState. Each converter gets one state constant and two label
        // strings to choose between.
        UiBinder.bind(view, R.id.btnStart, "Text", viewModel.mDataViewModel, "PausedState",
                new IntToStringConverter(ActivityDataViewModel.PAUSED_STATE_NIET_GESTART, getString(R.string.activity_button_start), getString(R.string.activity_button_continue)));

        UiBinder.bind(view, R.id.btnPauze, "Text", viewModel.mDataViewModel, "PausedState",
                new IntToStringConverter(ActivityDataViewModel.PAUSED_STATE_AUTOPAUZE, getString(R.string.activity_button_autopaused), getString(R.string.activity_button_pause)));


        // Each button invokes its view-model command. The stop command also gets the navigation
        // listener below.
        CommandBinder.bind(view.findViewById(R.id.btnStart), viewModel.getStartCommand());
        CommandBinder.bind(view.findViewById(R.id.btnStop), viewModel.getStopCommand());
        CommandBinder.bind(view.findViewById(R.id.btnPauze), viewModel.getPauseCommand());
        CommandBinder.bind(view.findViewById(R.id.btnSearchGPS), viewModel.getSearchGpsCommand());
        CommandBinder.bind(view.findViewById(R.id.btnEnableGPS), viewModel.getEnableGpsCommand());

        // After a stop, only logged-in users move on to the save screen. The same
        // ActivitySaveFragment instance is reused across stops. The listener goes with this view
        // (onDestroyView), so a view made again does not add a second one.
        mStopListener = new CommandListener() {
            @Override
            public void onAfterInvoke() {
                if (!mApp.isLoggedIn()) {
                    return;
                }

                if (mActivitySaveFragment == null) {
                    mActivitySaveFragment = new ActivitySaveFragment();
                }

                // Puts the save screen into the host activity's container in place of this pager.
                mFragmentListener.replaceFragment(R.id.activity_activity_container, mActivitySaveFragment);
            }
        };
        // Added on each view creation and removed in onDestroyView, so only one listener is active
        // at a time.
        viewModel.getStopCommand().addCommandListener(mStopListener);


        // Locate the ViewPager in the layout
        final ViewPager viewPager = view.findViewById(R.id.pager);


        setupActionBar();
        // Must run after setupActionBar, because the tabs are added to mActionbar.
        initViewPager(viewPager);


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener must be removed here as well; otherwise it would still navigate after this
        // view is gone.
        ActivityViewModel.getInstance().getStopCommand().removeCommandListener(mStopListener);
    }

    private void initViewPager(final ViewPager viewPager){
        //This is where you can set the swipe views.
        ActivityFragment activityFragment = new ActivityFragment();
        // Page positions follow list order, activity overview at 0 and map at 1. Tabs are added in
        // the same order, so a tab index and a page index match.
        ActivityMapFragment mapFragment = new ActivityMapFragment();

        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(activityFragment);
        fragments.add(mapFragment);

        // Uses the child fragment manager because the pages are nested inside this fragment.
        final ActivityPagerAdapter adapter = new ActivityPagerAdapter(
                getChildFragmentManager(), fragments, getActivity());
        // Set the ViewPagerAdapter into ViewPager
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Capture ViewPager page swipes
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tab mode is set again before selecting, because selecting a tab requires tab
                // navigation.
                mActionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                // A swipe to page 1 selects tab 1, the map tab. That selection calls
                // onTabSelected, which sets the pager to the page it already shows.
                mActionbar.setSelectedNavigationItem(position);
            }

        };
        // Setting this replaces any page change listener set before.
        viewPager.setOnPageChangeListener(pageChangeListener);

        // Capture tab button clicks
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                // Pass the position on tab click to ViewPager
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(
                    ActionBar.Tab tab,
                    android.support.v4.app.FragmentTransaction fragmentTransaction) {
            }

            @Override
            public void onTabReselected(
                    ActionBar.Tab tab,
                    android.support.v4.app.FragmentTransaction fragmentTransaction) {
            }

        };

        if (mActionbar != null) {
            // The view can be created again, so the old tabs are cleared first; otherwise tabs
            // would pile up, and each old tab would still point at an earlier pager.
            mActionbar.removeAllTabs();
            mActionbar.addTab(
                    mActionbar.newTab().setText("Overzicht")
                            .setTabListener(tabListener));
            mActionbar.addTab(
                    mActionbar.newTab().setText("Kaart")
                            .setTabListener(tabListener));

        }
    }
}
