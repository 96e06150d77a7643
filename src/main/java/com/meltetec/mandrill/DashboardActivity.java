/*
 * Shows an email-sending dashboard. On each resume it reads a stored API key and sends two
 * requests, one for account info and one for a time series, then fills the text stats and two
 * chart images from the answers. Account info feeds the username, quota, reputation, backlog alert
 * and per-segment counts. The time series is split into day, week and month sets that drive the
 * charts. The selected segment is shared state: the segment buttons change it, and both
 * updateFragments and updateCharts read it to choose what to show.
 */
package com.meltetec.mandrill;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.mandrill.adapter.DashboardPagerAdapter;
import com.meltetec.mandrill.api.MandrillRequest;
import com.meltetec.mandrill.api.MandrillResponseHandler;
import com.meltetec.mandrill.base.BaseFragmentActivity;
import com.meltetec.mandrill.model.AccountInfo;
import com.meltetec.mandrill.model.EmailStat;
import com.meltetec.mandrill.model.EmailStatSegment;
import com.meltetec.mandrill.model.EmailStatSet;
import com.meltetec.mandrill.util.RemoteImageLoader;
import com.meltetec.mandrill.util.SoundPlaya;
import com.meltetec.mandrill.util.Util;
import com.meltetec.mandrill.view.SlidingRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button and dispatches on the view id in onClick.
 */
public class DashboardActivity extends BaseFragmentActivity implements View.OnClickListener {
  protected Button usernameButton;
  protected ImageButton dayButton;
  protected ImageButton weekButton;
  protected ImageButton monthButton;
  protected ImageButton passwordButton;
  
  /**
   * Set by the info request and null until that request succeeds, unless restored from saved
   * state, so readers must check it first.
   */
  protected AccountInfo accountInfo;
  /**
   * All three sets are built from the same time-series response and stay null until it is parsed;
   * a segment button is ignored while its set is null.
   */
  protected EmailStatSet dayStatSet;
  protected EmailStatSet weekStatSet;
  protected EmailStatSet monthStatSet;
  /**
   * Starts as DAY to match the day button selected in onCreate; it chooses which account stats and
   * which stat set are displayed.
   */
  protected EmailStatSegment selectedSegment = EmailStatSegment.DAY;
  
  private ViewPager viewPager;
  private DashboardPagerAdapter pagerAdapter;
  protected SlidingRelativeLayout accountLayout;
  private View.OnTouchListener gestureListener;
  private GestureDetector gestureDetector;
  /**
   * Progress dialog for the fetch; set back to null once hideDialogIfLoaded dismisses it.
   */
  private ProgressDialog dialog;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dashboard);
    
    // Swipes
    viewPager = (ViewPager)findViewById(R.id.pager);
    viewPager.setAdapter(pagerAdapter);
    
    pagerAdapter = new DashboardPagerAdapter(this, viewPager);

    // Segment Buttons
    usernameButton = (Button)findViewById(R.id.usernameButton);
    usernameButton.setOnClickListener(this);
    
    dayButton = (ImageButton)findViewById(R.id.dayButton);
    dayButton.setOnClickListener(this);
    // Day starts highlighted to agree with the default segment; restored state further down can
    // change this.
    dayButton.setSelected(true);
    weekButton = (ImageButton)findViewById(R.id.weekButton);
    weekButton.setOnClickListener(this);
    monthButton = (ImageButton)findViewById(R.id.monthButton);
    monthButton.setOnClickListener(this);
    
    passwordButton = (ImageButton)findViewById(R.id.passwordButton);
    passwordButton.setOnClickListener(this);
    
    ImageButton logoutButton = (ImageButton)findViewById(R.id.logoutButton);
    logoutButton.setOnClickListener(this);
    
    ImageButton searchButton = (ImageButton)findViewById(R.id.searchButton);
    searchButton.setOnClickListener(this);
    
    // Swipe detection
    accountLayout = (SlidingRelativeLayout)findViewById(R.id.account);
    // One GestureDetector, whose listener wraps accountLayout, receives touches from both the
    // account panel and the pager, so a swipe on either view acts on the panel.
    gestureDetector = new GestureDetector(
      new SlidingRelativeLayout.SlidingRelativeLayoutSwipeListener(accountLayout)
    );
    gestureListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returns whether the detector consumed the event; unconsumed touches go on to the view's
        // own handling.
        return gestureDetector.onTouchEvent(event);
      }
    };
    accountLayout.setOnTouchListener(gestureListener);
    viewPager.setOnTouchListener(gestureListener);
    
    // Runs only when the activity is recreated: restores the segment and any fetched data, then
    // sets each segment button so the highlight matches the restored segment.
    if (savedInstanceState != null) {
      selectedSegment = (EmailStatSegment)savedInstanceState.getSerializable("selectedSegment");
      accountInfo = (AccountInfo)savedInstanceState.getSerializable("accountInfo");
      dayStatSet = (EmailStatSet)savedInstanceState.getSerializable("dayStatSet");
      weekStatSet = (EmailStatSet)savedInstanceState.getSerializable("weekStatSet");
      monthStatSet = (EmailStatSet)savedInstanceState.getSerializable("monthStatSet");
      dayButton.setSelected(selectedSegment == EmailStatSegment.DAY);
      weekButton.setSelected(selectedSegment == EmailStatSegment.WEEK);
      monthButton.setSelected(selectedSegment == EmailStatSegment.MONTH);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle instanceState) {
    // These keys must match the ones read back in onCreate; a field that is null is saved as null
    // and comes back null.
    instanceState.putSerializable("selectedSegment", selectedSegment);
    instanceState.putSerializable("accountInfo", accountInfo);
    instanceState.putSerializable("dayStatSet", dayStatSet);
    instanceState.putSerializable("weekStatSet", weekStatSet);
    instanceState.putSerializable("monthStatSet", monthStatSet);
    super.onSaveInstanceState(instanceState);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    // Dismisses a fetch dialog that is still showing when the screen pauses; onResume creates a
    // new one.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Refreshes the lock icon because the passcode pref may have changed while the screen was
    // away.
    updatePasswordButton();
    String apiKey = Util.getStringPref("api_key_key");
    
    // Indeterminate dialog. It is dismissed by hideDialogIfLoaded on the first completion of
    // either request, success or failure, or by onPause.
    dialog = ProgressDialog.show(this, null, "Fetching Account Data", true);
    
    MandrillRequest infoRequest = new MandrillRequest();
    // On success, accountInfo is replaced and the account text is redrawn, including the counts
    // for the current segment.
    infoRequest.getUserInfo(apiKey, new MandrillResponseHandler() {
      @Override
      public void onSuccess(JSONObject response) {
        accountInfo = new AccountInfo(response);
        updateAccountInterface();
        hideDialogIfLoaded();
      }

      @Override
      public void onFailure(Throwable e) {
        // On failure, accountInfo keeps its earlier value: null on a first launch, or whatever was
        // restored.
        Log.d("Mandrill", e.toString());
        hideDialogIfLoaded();
      }
    });
    
    // Sent right after the info request without waiting for it, so the two callbacks can arrive in
    // either order.
    MandrillRequest timeSeriesRequest = new MandrillRequest();
    timeSeriesRequest.getTimeSeries(apiKey, new MandrillResponseHandler() {
      @Override
      public void onSuccess(final JSONArray response) {
        // The three sets are parsed off the UI thread. They are handed back through runOnUiThread
        // so the fields and views are only written on the UI thread.
        new Thread(new Runnable() {
          public void run() {
            final EmailStatSet daySet = new EmailStatSet(EmailStatSegment.DAY, response);
            final EmailStatSet weekSet = new EmailStatSet(EmailStatSegment.WEEK, response);
            final EmailStatSet monthSet = new EmailStatSet(EmailStatSegment.MONTH, response);
            
            runOnUiThread(new Runnable() {
              public void run() {
                dayStatSet = daySet;
                weekStatSet = weekSet;
                monthStatSet = monthSet;
                // updateCharts draws only the set for selectedSegment; the other two are drawn
                // when their segment is tapped.
                updateCharts();
              }
            });
          }
        }).start();

      }

      @Override
      public void onFailure(Throwable e) {
        Log.d("Mandrill", e.toString());
        hideDialogIfLoaded();
      }
    });
  }
  
  /**
   * Called from both request callbacks and from updateCharts; the null and isShowing checks make
   * repeated calls harmless.
   */
  private void hideDialogIfLoaded() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
  }

  @Override
  public void onAttachedToWindow() {
      super.onAttachedToWindow();
      Window window = getWindow();
      // Requests a 32-bit RGBA surface for this window.
      window.setFormat(PixelFormat.RGBA_8888);
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Plays two SoundPlaya sounds, then closes the panel and opens the activity screen.
      case R.id.searchButton:
        SoundPlaya.playSound(1, 1);
        SoundPlaya.playSound(3, 1);
        // Close the account panel before showing the activity screen
        accountLayout.closeView();
        showActivity();
        break;
      case R.id.usernameButton:
        // Opens or closes the account panel; the password and logout dialogs close it again when
        // they finish.
        SoundPlaya.playSound(2, 1);
        accountLayout.toggleView();
        break;
      case R.id.passwordButton:
        passwordPressed();
        break;
      case R.id.logoutButton:
        logOut();
        break;
      case R.id.dayButton:
        // Taps are ignored until that segment's time-series set exists, because setStatSegment
        // always redraws the charts from it.
        if (dayStatSet != null) { setStatSegment(EmailStatSegment.DAY); };
        break;
      case R.id.weekButton:
        if (weekStatSet != null) { setStatSegment(EmailStatSegment.WEEK); };
        break;
      case R.id.monthButton:
        if (monthStatSet != null) { setStatSegment(EmailStatSegment.MONTH); };
    }
  }
  
  private void updatePasswordButton() {
    // The icon reflects whether a passcode is set: a fixed drawable when enabled, a selector
    // drawable otherwise.
    if (Util.isPasswordEnabled()) {
      passwordButton.setImageResource(R.drawable.ic_lock_enabled);
    } else {
      passwordButton.setImageResource(R.drawable.selector_lock);
    } 
  }
  
  private void showActivity() {
    Intent intent = new Intent().setClass(DashboardActivity.this, ActivityActivity_.class);
    // SINGLE_TOP reuses the target activity when it is already on top instead of stacking a second
    // copy; the extra records that it was opened from here.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("fromDashboard", true);
    startActivity(intent);
    // Applies a custom transition to the launch that was just started.
    overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
  }
  
  private void passwordPressed() {
    // Works as a toggle. With a passcode set, it asks for confirmation and removes it; otherwise
    // it asks for a new one.
    if (Util.isPasswordEnabled()) {
      //disable password
      
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.dialog_disable_title)
             .setCancelable(true)
             .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
             })
             .setPositiveButton(R.string.dialog_disable_password, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // The pref is removed before updatePasswordButton, so the icon shows the
                  // disabled state.
                  Util.removePref("passcode_key");
                  updatePasswordButton();
                  dialog.dismiss();
                  accountLayout.closeView();
                }
             });
               
      builder.show();
      
    } else {
     //enable password
      @SuppressWarnings("static-access")
      LayoutInflater factory = (LayoutInflater)getSystemService(this.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent because the AlertDialog hosts it through setView.
      final View passwordEntryView = factory.inflate(R.layout.password_entry_dialog, null);
      final EditText textField = (EditText)passwordEntryView.findViewById(R.id.password_text);


      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.dialog_password_title)
             .setMessage(R.string.dialog_password_description)
             .setView(passwordEntryView)
             .setCancelable(true)
             .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                     // Stores whatever was typed as the passcode, including an empty string.
                     Util.setPref("passcode_key", textField.getText().toString());
                     updatePasswordButton();
                     dialog.dismiss();
                     accountLayout.closeView();
                   }
              })
              .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 dialog.dismiss();
                 }
              });
         final AlertDialog passwordDialog = builder.create();
         // Asks for the soft keyboard once the dialog is on screen, so the field can be typed into
         // without an extra tap.
         passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
           @Override
           public void onShow(DialogInterface dialog) {
             InputMethodManager imm = (InputMethodManager)
                 getSystemService(Context.INPUT_METHOD_SERVICE);
             imm.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT);
           }
         });
         
         passwordDialog.show();
    }
  }
  
  private void logOut() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Asks for confirmation before any stored credentials are cleared; choosing cancel only closes
    // the panel.
    builder.setTitle(R.string.dialog_logout_title)
           .setMessage(R.string.dialog_logout_description)
           .setCancelable(true)
           .setNegativeButton(R.string.dialog_negative, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                accountLayout.closeView();
              }
           })
           .setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // Removes both the API key and the passcode, so neither carries over to the next
                // login.
                Util.removePref("api_key_key");
                Util.removePref("passcode_key");
                dialog.dismiss();
                accountLayout.closeView();
                
                // Kick to the Login screen
                Intent mainIntent = new Intent().setClass(DashboardActivity.this, LoginActivity.class);
                startActivity(mainIntent);
                // finish() takes the dashboard off the back stack, so Back from the login screen
                // does not return here.
                finish();
              }
           });
    builder.show();
  }
  
  private void updateAccountInterface() {
    // Reads accountInfo without a null check, so callers must run it only after the info request
    // has succeeded.
    usernameButton.setText(accountInfo.getUsername());
    
    TextView quota = (TextView)findViewById(R.id.hourlyquota);
    quota.setText(Util.commaFormatter.format(accountInfo.getHourlyQuota()));
    
    TextView reputationView = (TextView)findViewById(R.id.reputation);
    ImageView reputationIndicator = (ImageView)findViewById(R.id.reputationIndicator);
    String verbalReputation;
    
    // Hardcoded 'default'
    reputationIndicator.setBackgroundResource(R.drawable.status_good);
    
    // The good indicator set just above is overwritten by whichever branch below runs.
    int reputation = accountInfo.getReputation();
    
    Log.d("Mandrill", "REP:" + reputation);
    
    // Thresholds are strict: 76 and up is excellent, 41 to 75 is good, and 40 or less is poor. A
    // reputation of exactly 75 shows as good.
    if (reputation > 75) {
      verbalReputation = getString(R.string.excellent);
      reputationIndicator.setBackgroundResource(R.drawable.status_excellent);
    } else if (reputation > 40) {
      verbalReputation = getString(R.string.good); 
      reputationIndicator.setBackgroundResource(R.drawable.status_good);
    } else {
      verbalReputation = getString(R.string.poor);
      reputationIndicator.setBackgroundResource(R.drawable.status_poor); 
    }
    
    reputationView.setText(verbalReputation);
    
    long backlog = accountInfo.getBacklog();
    // The alert is shown only when messages are waiting; a zero backlog leaves its visibility
    // unchanged.
    if (backlog > 0) {
      TextView alertMessage = (TextView)findViewById(R.id.alertMessage);
      alertMessage.setVisibility(View.VISIBLE);
      alertMessage.setText("You have "+ accountInfo.getBacklog() + " messages in the backlog.");   
    }
    // Finishes by refreshing the counts for the selected segment.
    updateFragments();
  }

  private void updateFragments() {
    // Takes today, weekly or monthly stats from accountInfo according to selectedSegment.
    EmailStat stats = null;
    switch (selectedSegment) {
      case DAY:
        stats = accountInfo.getTodayStats();
        break;
      case WEEK:
        stats = accountInfo.getWeeklyStats();
        break;
      case MONTH:
        stats = accountInfo.getMonthlyStats();
        break;
    }
    
    long sent = stats.getSent();
    long delivered = 0;
    float deliverability = 0;
    // With nothing sent, delivered and deliverability stay zero and no division happens. Example:
    // 200 sent with 5 hard and 15 soft bounces gives 180 delivered and 0.9 passed to the percent
    // formatter.
    if (sent > 0) {
      delivered = sent - (stats.getHardBounces() + stats.getSoftBounces());
      deliverability = ((float)delivered / (float)sent);
    }
    
    TextView sentView = (TextView)findViewById(R.id.sent);
    sentView.setText(Util.commaFormatter.format(sent));
    
    TextView deliveredView = (TextView)findViewById(R.id.delivered);
    deliveredView.setText(Util.commaFormatter.format(delivered));
    
    TextView deliverabilityView = (TextView)findViewById(R.id.deliverability);
    deliverabilityView.setText(Util.percentFormatter.format(deliverability));
    
    TextView hardBouncesView = (TextView)findViewById(R.id.hardbounces);
    hardBouncesView.setText(Util.commaFormatter.format(stats.getHardBounces()));
    
    TextView softBouncesView = (TextView)findViewById(R.id.softbounces);
    softBouncesView.setText(Util.commaFormatter.format(stats.getSoftBounces()));
    
    TextView rejectsView = (TextView)findViewById(R.id.rejects);
    rejectsView.setText(Util.commaFormatter.format(stats.getRejects()));

    long uniqueOpens = stats.getUniqueOpens();
    long uniqueClicks = stats.getUniqueClicks();
    
    float openRate = 0;
    float clickRate = 0;
    // Open and click rates are unique counts divided by sent. For example, 50 unique opens out of
    // 200 sent gives 0.25.
    if (uniqueOpens > 0) { openRate = ((float)uniqueOpens / (float)sent); }
    if (uniqueClicks > 0) { clickRate = ((float)uniqueClicks / (float)sent); }
    
    TextView uniqueopensView = (TextView)findViewById(R.id.uniqueopens);
    uniqueopensView.setText(Util.commaFormatter.format(uniqueOpens));
    
    TextView uniqueclicksView = (TextView)findViewById(R.id.uniqueclicks);
    uniqueclicksView.setText(Util.commaFormatter.format(uniqueClicks));
    
    TextView openRateView = (TextView)findViewById(R.id.openrate);
    openRateView.setText(Util.percentFormatter.format(openRate));
    
    TextView clickRateView = (TextView)findViewById(R.id.clickrate);
    clickRateView.setText(Util.percentFormatter.format(clickRate));
    
    TextView complaintsView = (TextView)findViewById(R.id.complaints);
    complaintsView.setText(Util.commaFormatter.format(stats.getComplaints()));
    
    TextView unsubsView = (TextView)findViewById(R.id.unsubscribes);
    unsubsView.setText(Util.commaFormatter.format(stats.getUnsubs()));
  }
  
  private void updateCharts() {
    // Chooses the stat set for selectedSegment. Both callers reach this point only after that set
    // has been assigned.
    EmailStatSet graphDataSet = null;
    switch (selectedSegment) {
      case DAY:
        graphDataSet = dayStatSet;
        break;
      case WEEK:
        graphDataSet = weekStatSet;
        break;
      case MONTH:
        graphDataSet = monthStatSet;
        break;
    }
    
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    
    // Chart size depends on screen density
    String chartWidth  = "320";
    String chartHeight = "156";
    // The default of 320x156 covers medium density and any density not listed. The other sizes
    // scale it by 0.75, 1.5 and 2.
    switch (dm.densityDpi) {
      case DisplayMetrics.DENSITY_LOW:
        chartWidth = "240";
        chartHeight = "117";
        break; 
      case DisplayMetrics.DENSITY_HIGH:
        chartWidth = "480";
        chartHeight = "234";
        break;
      case DisplayMetrics.DENSITY_XHIGH:
        chartWidth = "640";
        chartHeight = "312";
        break;
    }

    // Round the maxima up to the next multiple of 10
    long maxOpen = ( (graphDataSet.getMaxOpen()/10) + 1) * 10;
    // Integer division plus one always lands above the maximum: 37 becomes 40, 40 becomes 50, and
    // 0 becomes 10. The divisors below are therefore never zero, and the top point sits below the
    // chart's edge.
    long maxSent = ( (graphDataSet.getMaxSent()/10) + 1) * 10;
    
    List<Long> pointsOpensNormalized   = new ArrayList<Long>();
    List<Long> pointsClicksNormalized = new ArrayList<Long>();
    List<Long> pointsSentNormalized    = new ArrayList<Long>();
    
    // Points are scaled to 0–100 for the chart's text data format; 20 opens against a max of 40
    // gives 50. Clicks are also scaled by maxOpen, so both lines share one y axis.
    for (Long l:graphDataSet.getOpens()) {
      pointsOpensNormalized.add((long)(((l / (double)maxOpen) * 100)));
    }
    for (Long l:graphDataSet.getClicks()) {
      pointsClicksNormalized.add((long)(((l / (double)maxOpen) * 100)));
    }
    for (Long l:graphDataSet.getSent()) {
      pointsSentNormalized.add((long)(((l / (double)maxSent) * 100 )));
    }
    
    String opensPointsString = TextUtils.join(",", pointsOpensNormalized);
    String clicksPointsString = TextUtils.join(",", pointsClicksNormalized);
    String sentPointsString = TextUtils.join(",", pointsSentNormalized);
    // Joined with pipes as the x-axis label list expects. The base URL below can be overridden
    // through the chart.base_url system property.
    String labelsString = TextUtils.join("|", graphDataSet.getLabels());

    // Set base attributes for LineChart with visible x and y axes
    String chartBaseUrl = System.getProperty("chart.base_url", "http://chart.apis.google.com/chart") + "?chs=" + chartWidth + "x" + chartHeight + "&cht=lc&chxt=x,y";
    // Grid lines
    chartBaseUrl += "&chg=0,-1,0,0";
    // Set background color to transparent
    chartBaseUrl += "&chf=bg,s,00000000";
    // Set chart margins to 22px
    chartBaseUrl += "&chma=22,22,22,22";
    // Style axis labels in white
    chartBaseUrl += "&chxs=0,FFFFFF,18.0,0,lt,FFFFFF|1,FFFFFF,18.0,0,lt,FFFFFF";
    
    // chart data for opens and clicks chart
    String opensClicksChartUrl = chartBaseUrl;
    // opens and clicks have the same max, so just use the max open
    // Y axis range
    opensClicksChartUrl += "&chxr=1,0," + maxOpen;
    // opens and clicks data 
    opensClicksChartUrl += "&chd=t:" + opensPointsString + "|" + clicksPointsString;
    // legend
    opensClicksChartUrl += "&chdlp=t";
    // X axis labels
    opensClicksChartUrl += "&chxl=0:|" + labelsString;
    // Gives each of the two series a line thickness of 1.
    opensClicksChartUrl += "&chls=1|1";
    // Fill in region below lines, lines have width of 1  
    opensClicksChartUrl += "&chm=B,008EC4CD,0,0,0|B,35BBE9CD,1,0,0,1";
    // Both series use the same line colour; only their fills, set in the chm markers above,
    // differ.
    opensClicksChartUrl += "&chco=36bde6|36bde6";
   
    // chart data for sends chart
    String sendsChartUrl = chartBaseUrl;
    // Y axis range
    sendsChartUrl += "&chxr=1,0," + maxSent;
    // sent data 
    sendsChartUrl += "&chd=t:" + sentPointsString;
    // X axis labels
    sendsChartUrl += "&chxl=0:|" + labelsString;
    // Line thickness: 1
    sendsChartUrl += "&chls=1";
    // Fill in region below line, line will have width of 1
    sendsChartUrl += "&chm=B,008EC499,0,0,0";
    // Sets the colour of the single sent series.
    sendsChartUrl += "&chco=36bde6";
 
    ImageView opensClicksSpinner = (ImageView)findViewById(R.id.opensClicksSpinner);
    ImageView opensClicksImageView = (ImageView)findViewById(R.id.opensClicksChart);
    
    // Each loader receives its chart URL, the target image view and a spinner view, and load()
    // starts the fetch.
    RemoteImageLoader opensClicksImageLoader = new RemoteImageLoader(opensClicksChartUrl, opensClicksImageView, opensClicksSpinner, this);
    opensClicksImageLoader.load();
    
    ImageView sendsImageView = (ImageView)findViewById(R.id.sendsChart);
    ImageView sendsSpinner = (ImageView)findViewById(R.id.sendsSpinner);
    RemoteImageLoader sendsImageLoader = new RemoteImageLoader(sendsChartUrl, sendsImageView, sendsSpinner, this);
    sendsImageLoader.load();
    // Also dismisses the fetch dialog, so charts finishing first end the progress dialog even
    // while account info is still loading.
    hideDialogIfLoaded();
  }
  
  private void setStatSegment(EmailStatSegment tappedSegment) {
    SoundPlaya.playSound(3, 1);
    // Clears all three highlights and then sets the tapped one, so only one segment button appears
    // selected.
    selectedSegment = tappedSegment;
    dayButton.setSelected(false);
    weekButton.setSelected(false);
    monthButton.setSelected(false);
    switch (selectedSegment) {
      case DAY:
        dayButton.setSelected(true);
        break;
      case WEEK:
        weekButton.setSelected(true);
        break;
      case MONTH:
        monthButton.setSelected(true);
        break;
    };
    
    // The stat text comes from accountInfo, while the charts come from the time-series sets, so
    // both must be refreshed on a switch; without accountInfo yet, its arrival fills the text.
    if (accountInfo != null) { updateFragments(); }
    updateCharts();
  }

}
