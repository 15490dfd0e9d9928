/*
 * Shows the landing screen of a multi-event app. It splits the configured sub-events into upcoming
 * and passed lists and lets the user search and sort them. When the user picks an event, it
 * restarts the app's main screen for that event. onCreate sorts the sub-events by date and moves
 * those dated more than five days ago into the passed list. It then gives the first three upcoming
 * events to the top adapter and the rest to the bottom adapter. Full copies of the upcoming and
 * passed lists feed two search adapters. The shared flag mShowingUpcoming and the search view's
 * state decide, through updateViewsVisibility, which sections and which up arrow are visible. A
 * device location, saved to settings, drives the near-me sort.
 */
package nl.jalnedex.mmt.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.core.interfaces.LocationUpdateListener;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.notifications.EventNotificationWrapper;
import nl.jalnedex.mmt.ui.adapters.multievent.BottomMultiEventAdapter;
import nl.jalnedex.mmt.ui.adapters.multievent.MultiEventAdapter;
import nl.jalnedex.mmt.ui.adapters.multievent.TopMultiEventAdapter;
import nl.jalnedex.mmt.ui.controls.DividerItemDecoration;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import nl.sybelix.common.AnalyticsWrapper;

import org.greenrobot.eventbus.Subscribe;

public class MultiEventActivity extends BaseActivity implements MultiEventAdapter.MultiEventAdapterListener,
    LocationUpdateListener {


  /**
   * Bundle key under which onSaveInstanceState stores mShowingUpcoming and onCreate reads it back.
   */
  public static final String SHOWING_UPCOMING = "meow";

  /**
   * The top, bottom and passed adapters drive the normal view. The two search adapters hold the
   * full upcoming and passed lists and are the only ones filtered and re-sorted.
   */
  private MultiEventAdapter mAdapterTop;
  private MultiEventAdapter mAdapterBottom;
  private MultiEventAdapter mAdapterSearchTop;
  private MultiEventAdapter mAdapterSearchBottom;
  private MultiEventAdapter mAdapterPassed;

  private RecyclerView mRecyclerViewBottom;
  private RecyclerView mRecyclerViewTop;
  private RecyclerView mRecyclerViewSearchTop;
  private RecyclerView mRecyclerViewSearchBottom;
  private RecyclerView mRecyclerViewPassed;
  /**
   * True shows the upcoming section, false shows the passed section. It is flipped by the
   * previous-events button and reset by the up arrow and the back key.
   */
  private boolean mShowingUpcoming = true;
  private MenuItem mSearchItem;
  private SearchView mSearchView;
  /**
   * Last location used by the near-me sort. It starts from the value saved in settings and is
   * replaced only by non-null fixes.
   */
  private LatLng mLastKnownLatLng;
  private TextView mSortDate;
  private TextView mSortName;
  private TextView mSortLocation;
  private TextView mSortNearMe;
  private View mSortView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!EventAppConfigManager.getInstance(this).getParentModel().Configuration.IsMultiEventApp) {
      finish();
    }

    if (savedInstanceState != null) {
      // A restored false reopens the passed list, unless the check on an empty passed list further
      // down forces it back to true.
      mShowingUpcoming = savedInstanceState.getBoolean(SHOWING_UPCOMING);
    }

    setContentView(R.layout.multi_event_activity);
    // Seeds the near-me sort with the location saved in an earlier session, so sorting can work
    // before a new fix arrives.
    setLastKnownLatLng(mApp.getLatLngFromSettings());

    AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_multi_event_landing));

    mRecyclerViewTop = findViewById(R.id.recycler_view_top);
    mRecyclerViewBottom = findViewById(R.id.recycler_view_bottom);
    mRecyclerViewPassed = findViewById(R.id.recycler_view_passed);

    mRecyclerViewSearchTop = findViewById(R.id.recycler_view_search_top);
    mRecyclerViewSearchBottom = findViewById(R.id.recycler_view_search_bottom);

    List<EventConfigurationModel> upcoming = new ArrayList<>(
        EventAppConfigManager.getInstance(this).getParentModel().SubEvents);

    // Sorts ascending by event date, so the earliest upcoming events end up in the top list.
    // Events without a date come after the dated ones.
    Collections.sort(upcoming, new Comparator<EventConfigurationModel>() {
      @Override
      public int compare(EventConfigurationModel t1, EventConfigurationModel t2) {
        if (t1.Configuration.EventDateUtc != null && t2.Configuration.EventDateUtc != null) {
          return Long.compare(t1.Configuration.EventDateUtc.getTime(), t2.Configuration.EventDateUtc
              .getTime());
        }
        // When both dates are null this returns 0, so undated events keep their relative order
        // from the stable sort.
        return Boolean.compare(t1.Configuration.EventDateUtc == null, t2.Configuration.EventDateUtc == null);
      }
    });

    List<EventConfigurationModel> passed = new ArrayList<>();
    // 1000 * 60 * 60 * 24 * 5 = 432,000,000 ms, which is five days and still fits in an int. An
    // event dated six days ago is moved to passed; one dated four days ago stays upcoming. Undated
    // events are never treated as passed.
    long passedCutoff = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 5;

    for (EventConfigurationModel event : upcoming) {
      if (event.Configuration.EventDateUtc != null && event.Configuration.EventDateUtc.getTime() < passedCutoff) {
        passed.add(event);
      }
    }

    // Removing in a second loop avoids changing upcoming while the first loop iterates over it.
    for (EventConfigurationModel event : passed) {
      upcoming.remove(event);
    }

    // Taken before the top entries are removed from upcoming, so search covers every upcoming
    // event and not just the bottom list.
    List<EventConfigurationModel> topSearchList = new ArrayList<>(upcoming);
    List<EventConfigurationModel> bottomSearchList = new ArrayList<>(passed);
    List<EventConfigurationModel> topList = new ArrayList<>();

    int count;

    // count is the smaller of 3 and the list size. With 5 upcoming events the top list gets 3 and
    // the bottom list 2. With 2 events the top list gets both and the bottom list is empty.
    if (upcoming.size() > 2) {
      count = 3;
    } else {
      count = upcoming.size();
    }

    for (int i = 0; i < count; i++) {
      // Removing index 0 repeatedly takes the earliest events, because upcoming is still in date
      // order.
      topList.add(upcoming.remove(0));
    }

    // Hides the "other upcoming" section when the top list took every upcoming event.
    if (upcoming.size() == 0) {
      findViewById(R.id.other_upcoming_events).setVisibility(View.GONE);
    }

    mAdapterTop = new TopMultiEventAdapter(topList, this);
    mAdapterBottom = new BottomMultiEventAdapter(upcoming, this);
    mAdapterPassed = new BottomMultiEventAdapter(passed, this);

    mAdapterSearchTop = new BottomMultiEventAdapter(topSearchList, this);
    mAdapterSearchBottom = new BottomMultiEventAdapter(bottomSearchList, this);

    mRecyclerViewTop.setAdapter(mAdapterTop);
    mRecyclerViewBottom.setAdapter(mAdapterBottom);
    mRecyclerViewPassed.setAdapter(mAdapterPassed);

    mRecyclerViewSearchTop.setAdapter(mAdapterSearchTop);
    mRecyclerViewSearchBottom.setAdapter(mAdapterSearchBottom);

    mRecyclerViewTop.setLayoutManager(new TopMultiEventAdapter.LayoutManager(this));
    mRecyclerViewBottom.setLayoutManager(new BottomMultiEventAdapter.LayoutManager(this));
    mRecyclerViewPassed.setLayoutManager(new BottomMultiEventAdapter.LayoutManager(this));

    mRecyclerViewSearchTop.setLayoutManager(new BottomMultiEventAdapter.LayoutManager(this));
    mRecyclerViewSearchBottom.setLayoutManager(new BottomMultiEventAdapter.LayoutManager(this));

    mRecyclerViewBottom.addItemDecoration(
        new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    mRecyclerViewPassed.addItemDecoration(
        new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    mRecyclerViewSearchTop.addItemDecoration(
        new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    mRecyclerViewSearchBottom.addItemDecoration(
        new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    mSortView = findViewById(R.id.multi_event_sort_layout);

    TextView buttonPreviousEvents = findViewById(R.id.button_previous_events);

    if (passed.size() == 0) {
      buttonPreviousEvents.setVisibility(View.GONE);
      // With nothing passed there is nothing to toggle to, so a restored passed view is
      // overridden.
      mShowingUpcoming = true;
    }

    buttonPreviousEvents.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Flipping the flag and refreshing the views is the whole toggle; onBackPressed reuses it
        // through performClick.
        mShowingUpcoming = !mShowingUpcoming;
        updateViewsVisibility(false);
      }
    });

    View buttonFindMoreEvents = findViewById(R.id.button_find_more_events);

    buttonFindMoreEvents.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String eventAppUrl = EventAppConfigManager.getInstance(MultiEventActivity.this)
            .getEventConfigurationModel().Configuration.getEventInfoUrl();
        // A URL containing "external" opens through an ACTION_VIEW intent outside the app. Any
        // other URL opens in the in-app BrowserActivity.
        if (eventAppUrl.contains("external")) {
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(eventAppUrl));
          startActivity(i);
        } else {
          BrowserActivity.start(MultiEventActivity.this, "", eventAppUrl, false);
        }
      }
    });

    // Applies the initial or restored mode once all adapters exist, because updateViewsVisibility
    // reads their item counts.
    updateViewsVisibility(false);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Location listening starts in onStart and stops in onStop, so it runs only while the screen
    // is visible.
    mApp.startGpsTracking(this);
    mApp.getLocationManager().init(this);
    mApp.getLocationManager().tryStartListening(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    mApp.getLocationManager().stopListening();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The up arrow is needed whenever there is a state to go back from: the passed list or an
    // expanded search view.
    updateBackArrowVisibility(mShowingUpcoming == false || (mSearchView != null && mSearchView.isIconified() == false));
  }

  private void updateBackArrowVisibility(final boolean isVisible) {
    getSupportActionBar().setDisplayHomeAsUpEnabled(isVisible);
  }

  /**
   * true shows search mode: only the search sections that have matches, the sort bar, and the
   * empty view when both search lists are empty. false shows the normal view with either the
   * upcoming or the passed section, chosen by mShowingUpcoming. Both paths end by updating the up
   * arrow.
   */
  private void updateViewsVisibility(final boolean isSearchViewOpen) {
    if (isSearchViewOpen == true) {
      // Search replaces both regular sections, whatever mShowingUpcoming is, and the flag is left
      // as it is for when search closes.
      findViewById(R.id.upcoming_events).setVisibility(View.GONE);
      findViewById(R.id.passed_events).setVisibility(View.GONE);

      findViewById(R.id.search_top).setVisibility(
          mAdapterSearchTop.getItemCount() == 0 ? View.GONE : View.VISIBLE);
      findViewById(R.id.search_bottom).setVisibility(
          mAdapterSearchBottom.getItemCount() == 0 ? View.GONE : View.VISIBLE);

      findViewById(R.id.button_previous_events).setVisibility(View.GONE);
      findViewById(R.id.button_find_more_events).setVisibility(View.GONE);

      findViewById(R.id.multi_event_sort_layout).setVisibility(View.VISIBLE);

      findViewById(R.id.empty_view).setVisibility(
          mAdapterSearchBottom.getItemCount() == 0 && mAdapterSearchTop.getItemCount() == 0 ?
              View.VISIBLE : View.GONE);
    } else {
      findViewById(R.id.upcoming_events).setVisibility(mShowingUpcoming ? View.VISIBLE : View.GONE);
      findViewById(R.id.passed_events).setVisibility(mShowingUpcoming ? View.GONE : View.VISIBLE);

      ((TextView) findViewById(R.id.button_previous_events)).setText(getString(
          mShowingUpcoming ? R.string.show_previous_events : R.string.show_upcoming_events));

      // On the passed list the toggle is hidden. The up arrow and the back key lead back to
      // upcoming instead. With no passed events it stays hidden.
      findViewById(R.id.button_previous_events).setVisibility(!mShowingUpcoming || mAdapterPassed.getItemCount() == 0 ? View.GONE : View.VISIBLE);

      findViewById(R.id.search_bottom).setVisibility(View.GONE);
      findViewById(R.id.search_top).setVisibility(View.GONE);

      findViewById(R.id.button_find_more_events).setVisibility(View.VISIBLE);

      findViewById(R.id.multi_event_sort_layout).setVisibility(View.GONE);
      findViewById(R.id.empty_view).setVisibility(View.GONE);

      // The find more events button is only shown when there is a configured url
      String eventAppUrl = EventAppConfigManager.getInstance(MultiEventActivity.this)
          .getEventConfigurationModel().Configuration.getEventInfoUrl();
      findViewById(R.id.button_find_more_events).setVisibility(eventAppUrl != null ? View.VISIBLE : View.GONE);
    }

    // This keeps the up arrow in step with the rule onResume applies and with the paths
    // onOptionsItemSelected handles.
    updateBackArrowVisibility(isSearchViewOpen || mShowingUpcoming == false);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keeps the upcoming or passed choice across recreation, for example on rotation.
    outState.putBoolean(SHOWING_UPCOMING, mShowingUpcoming);
  }

  @Subscribe
  public void onEvent(EventConfigurationModel eventConfigurationModel) {

  }

  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.multi_event_actions, menu);

    mSearchItem = menu.findItem(R.id.multi_event_action_search);
    mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
    // Expanding the search view switches to search mode before any text is typed, so the full
    // unfiltered search lists show at once.
    mSearchView.setOnSearchClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateViewsVisibility(true);
      }
    });
    mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        updateViewsVisibility(false);
        // Returning false lets SearchView carry out its own collapse after the views are restored.
        return false;
      }
    });
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

      public Filter.FilterListener mFilterListener = new Filter.FilterListener() {
        public void onFilterComplete(int count) {

        }
      };

      @Override
      public boolean onQueryTextSubmit(String query) {
        // Submit and each text change run the same filter, so results follow the text as it is
        // typed. Returning false leaves the default handling to SearchView.
        filter(query);
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        filter(newText);
        return false;
      }
    });

    // The sort buttons are looked up in the activity layout. Their listeners are only set here,
    // after the menu has been created.
    mSortDate = findViewById(R.id.multi_event_text_date);
    mSortName = findViewById(R.id.multi_event_text_name);
    mSortLocation = findViewById(R.id.multi_event_text_location);
    mSortNearMe = findViewById(R.id.multi_event_text_nearme);

    mSortDate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // All buttons are reset first and then the clicked one is highlighted, so only one sort
        // button is marked at a time.
        setAllSortingButtonsToDefault();
        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));

        mAdapterSearchTop.fixedSort(new Comparator<EventConfigurationModel>() {
          @Override
          public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
            // Events without a date come last, as in the lists.
            if (lhs.Configuration.EventDateUtc == null || rhs.Configuration.EventDateUtc == null) {
              return Boolean.compare(lhs.Configuration.EventDateUtc == null, rhs.Configuration.EventDateUtc == null);
            }
            return lhs.Configuration.EventDateUtc.compareTo(rhs.Configuration.EventDateUtc);
          }
        });
        mAdapterSearchBottom.fixedSort(new Comparator<EventConfigurationModel>() {
          @Override
          public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
            // Events without a date come last, as in the lists.
            if (lhs.Configuration.EventDateUtc == null || rhs.Configuration.EventDateUtc == null) {
              return Boolean.compare(lhs.Configuration.EventDateUtc == null, rhs.Configuration.EventDateUtc == null);
            }
            return lhs.Configuration.EventDateUtc.compareTo(rhs.Configuration.EventDateUtc);
          }
        });
      }
    });

    mSortName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        setAllSortingButtonsToDefault();
        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));

        // Both search adapters get the same comparator so the upcoming and passed results follow
        // one order. compareToIgnoreCase puts "apple" before "Banana".
        mAdapterSearchBottom.fixedSort(new Comparator<EventConfigurationModel>() {
          @Override
          public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
            return lhs.Configuration.Name.compareToIgnoreCase(rhs.Configuration.Name);
          }
        });
        mAdapterSearchTop.fixedSort(new Comparator<EventConfigurationModel>() {
          @Override
          public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
            return lhs.Configuration.Name.compareToIgnoreCase(rhs.Configuration.Name);
          }
        });
      }
    });

    mSortLocation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        setAllSortingButtonsToDefault();
        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));

        // String.compareTo is case-sensitive, so a city starting with an uppercase letter sorts
        // before any city starting with a lowercase one; for example "Zwolle" comes before
        // "amsterdam".
        mAdapterSearchBottom.fixedSort(new Comparator<EventConfigurationModel>() {
          @Override
          public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
            return lhs.Configuration.City.compareTo(rhs.Configuration.City);
          }
        });
        mAdapterSearchTop.fixedSort(new Comparator<EventConfigurationModel>() {
          @Override
          public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
            return lhs.Configuration.City.compareTo(rhs.Configuration.City);
          }
        });
      }
    });

    mSortNearMe.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sortNearMe();
      }
    });

    return true;
  }

  private void setAllSortingButtonsToDefault() {
    mSortDate.setBackgroundDrawable(
        getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
    mSortName.setBackgroundDrawable(
        getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
    mSortLocation.setBackgroundDrawable(
        getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
    mSortNearMe.setBackgroundDrawable(
        getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
  }

  /**
   * Tries to refresh the location from the GPS provider's last fix, or from the network provider
   * only when GPS is disabled. It then sorts both search lists by distance from that point. If
   * neither provider yields a fix, the earlier stored location is used. If there is none at all,
   * the button is highlighted but no sort happens.
   */
  private void sortNearMe() {

    setAllSortingButtonsToDefault();

    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      Location lastKnownLocation = mApp.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);

      if (lastKnownLocation != null) {
        setLastKnownLatLng(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
      }
    } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      Location lastKnownLocation = mApp.getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

      if (lastKnownLocation != null) {
        setLastKnownLatLng(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
      }
    }

    mSortNearMe.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));

    if (mLastKnownLatLng != null) {
      mAdapterSearchBottom.fixedSort(new Comparator<EventConfigurationModel>() {
        @Override
        public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
          // The reference point and both distances are computed again on every comparison, from
          // each event's configured latitude and longitude.
          Coordinate lastCoord = new Coordinate(mLastKnownLatLng.latitude, mLastKnownLatLng.longitude);
          Float dist1 = CoordinateUtil.distance(lastCoord, new Coordinate(lhs.Configuration.Latitude, lhs.Configuration.Longitude));
          Float dist2 = CoordinateUtil.distance(lastCoord, new Coordinate(rhs.Configuration.Latitude, rhs.Configuration.Longitude));
          // The boxed Float distances are compared, so the nearest events come first.
          return dist1.compareTo(dist2);
        }
      });

      mAdapterSearchTop.fixedSort(new Comparator<EventConfigurationModel>() {
        @Override
        public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
          Coordinate lastCoord = new Coordinate(mLastKnownLatLng.latitude, mLastKnownLatLng.longitude);
          Float dist1 = CoordinateUtil.distance(lastCoord, new Coordinate(lhs.Configuration.Latitude, lhs.Configuration.Longitude));
          Float dist2 = CoordinateUtil.distance(lastCoord, new Coordinate(rhs.Configuration.Latitude, rhs.Configuration.Longitude));
          return dist1.compareTo(dist2);
        }
      });
    }
  }

  /**
   * Only the search adapters are filtered; the normal lists always show every event. The
   * visibility refresh afterwards hides search sections that are left empty and shows the empty
   * view.
   */
  private void filter(String query) {
    mAdapterSearchBottom.filter(query);
    mAdapterSearchTop.filter(query);
    updateViewsVisibility(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    // The up arrow steps back one level: first it collapses an open search, then it leaves the
    // passed list, and only then does it act as back.
    if (item.getItemId() == android.R.id.home) {
      if (mSearchView != null && mSearchView.isIconified() == false) {
        mSearchView.setIconified(true);
      } else if (mShowingUpcoming == false) {
        mShowingUpcoming = true;
        updateViewsVisibility(false);
      } else {
        onBackPressed();
      }
    } else {
      consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  }

  @Override
  public void onEventSelected(EventConfigurationModel event) {
    // Clears follow registrations tied to the previous event before the new event becomes current.
    mApp.getLiveTrackingManager().resetFollowingRegistrations();
    // The chosen id is saved first; notification setup and MainActivity run after it.
    MultiEventSettingsHelper.setCurrentMultiEventId(this, event.Configuration.Id);

    EventNotificationWrapper notifications = new EventNotificationWrapper(mApp);
    notifications.setupNotifications();

    Intent i = new Intent(this, MainActivity.class);
    // makeRestartActivityTask starts MainActivity as the root of a new, cleared task. Combined
    // with finish(), this leaves no earlier screens to go back to.
    startActivity(Intent.makeRestartActivityTask(i.getComponent()));

    finish();

    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  @Override
  public void onSignalReceived(Location location) {
    // One fix is enough for the near-me sort, so listening stops after the first update.
    setLastKnownLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
    mApp.getLocationManager().stopListening();
  }

  @Override
  public void onLocationChanged(Location location) {
    // Handled the same way as onSignalReceived: store the fix, then stop listening.
    setLastKnownLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
    mApp.getLocationManager().stopListening();
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  /**
   * Null fixes are ignored so a known location is never wiped. Each accepted fix is also saved to
   * settings, which seeds the next onCreate.
   */
  private void setLastKnownLatLng(LatLng latLng) {
    if (latLng != null) {
      mLastKnownLatLng = latLng;
      mApp.saveLatLngToSettings(latLng);
    }
  }

  public void onBackPressed(){
    // On the passed list, back clicks the toggle programmatically. performClick runs its listener
    // even though the button is hidden, which returns the user to upcoming instead of closing the
    // screen.
    if(!mShowingUpcoming){
      findViewById(R.id.button_previous_events).performClick();
    } else {
      super.onBackPressed();
    }
  }
}
