/*
 * Shows the alarm list and keeps it in step with a shared background worker. onStart binds
 * NotificationService, and onResume registers for intent events, adds a placeholder row when the
 * list is empty and starts the worker. On DownloadedNotifications, and when the tap timer expires,
 * checkNewAlarmQueue drains the worker's queue into the static alarm list, prunes it, updates the
 * connection icon and redraws. Tapping an unconfirmed alarm opens DismissDialog; a dismiss answer
 * sends a confirmation request on a new thread and then forces a worker update. Tapping the
 * connection icon repeatedly within 30 seconds first turns it red and at the tenth tap clears the
 * preferences and closes the screen.
 */
package com.bralador.ams.notifier.gui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.alarm.Alarm;
import com.bralador.ams.notifier.alarm.AlarmIcon;
import com.bralador.ams.notifier.log.Log;
import com.bralador.ams.notifier.net.URLBuilderVcAlarm;
import com.bralador.ams.notifier.notification.NotificationHandler;
import com.bralador.ams.notifier.service.NotificationService;
import com.bralador.ams.notifier.service.NotificationServiceConnection;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.start.Startup;
import com.bralador.ams.notifier.translation.AppTranslation;
import com.bralador.ams.notifier.translation.Translations;
import com.bralador.android.http.Server;
import com.bralador.android.http.ServerResponse;
import com.bralador.android.messaging.CallBackHandler;
import com.bralador.android.messaging.IntentReceiver;
import com.bralador.android.tool.DateTime;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class NotificationList extends ListActivity implements CallBackHandler<IntentEvents>
{
  /**
   * Set in onCreate and again on each list click; launchConfirmActivity and the row animations use
   * it.
   */
  private static Context context;
  
  private ImageView flagImage;
  private ImageView soundState;
  private ImageView connectionState;
  
  private IntentReceiver<IntentEvents> intentReceiver;
  
  private static AlarmListAdapter adapter;
  /**
   * The list is static, so it survives this activity being recreated. Each new instance makes its
   * own adapter over it, since the adapter draws its rows through that instance.
   */
  private static ArrayList<Alarm> alarms = new ArrayList<Alarm>();
  private static Alarm selectedAlarm;
  /**
   * Static, so one worker and its alarm queue are shared by every instance of this screen.
   */
  private static GetAlarmsWorker alarmsWorker = new GetAlarmsWorker();
  
  private int maxAlarmId = 0;
  /**
   * Counts taps on the connection icon; timerRunnable resets it 30 seconds after the last tap.
   */
  private int connectionClickCounter = 0;

  Handler timerHandler = new Handler();
  /**
   * Runs once the 30-second tap window closes; rerunning checkNewAlarmQueue redraws the connection
   * icon from the worker's real state instead of the forced red.
   */
  Runnable timerRunnable = () ->
  {
    Log.d("AMS_NOTIFIER", "Reset connectionClickCounter ["+connectionClickCounter+"] on timeout");
    connectionClickCounter = 0;
    checkNewAlarmQueue();
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    context = this;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alarmlist);

    // The static adapter is reused only when it was built by this instance; a recreated screen
    // needs its own, because getView inflates rows through the enclosing instance.
    if(adapter == null || adapter.getContext() != this)
    {
      adapter = new AlarmListAdapter(this, R.layout.alarmrow, alarms);
    }
    
    setListAdapter(adapter);
    
    soundState = findViewById(R.id.soundstate);
    connectionState = findViewById(R.id.connectionstate);

    connectionState.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        connectionClickCounter+=1;
        Log.d("AMS_NOTIFIER", "connectionClickCounter: "+connectionClickCounter);
        // Tap counts: the sixth to ninth tap show the red icon, and the tenth resets the counter,
        // clears preferences and finishes.
        if(connectionClickCounter > 5){
          updateConnectionState(false);
        }
        if (connectionClickCounter > 9) {
          connectionClickCounter = 0;
          Log.d("AMS_NOTIFIER", "connectionClickCounter: "+connectionClickCounter + " Clearing prefs");
          Settings.clearPrefs();
          finish();
        }
        // Each tap restarts the 30-second window, so the counter resets only after 30 seconds with
        // no taps.
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable, 30000); // Half a minute to try to interact again.
      }
     });


    flagImage = findViewById(R.id.info);
    flagImage.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        NotifierApplication.launchLanguageSelectActivityForResult(NotificationList.this);
      }
    });
    
    soundState.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        NotifierApplication.launchSettingsEditorActivityForResult(NotificationList.this);
      }
    });
  }
  
  /** Defines callbacks for service binding, passed to bindService() */
  private final NotificationServiceConnection notificationServiceConnection = new NotificationServiceConnection();

  @Override
  protected void onStart()
  {
    super.onStart();
    Log.w("AMS_NOTIFIFER", "START GUI");

    // Bind to the service
    Intent intent = new Intent(this, NotificationService.class);
    // BIND_AUTO_CREATE creates the service if it is not running; onStop unbinds only when the
    // connection reports it is bound.
    bindService(intent, notificationServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Unbind from the service
    if (notificationServiceConnection.isBound)
    {
      unbindService(notificationServiceConnection);
    }
  }

  @Override
  public void onResume()
  {
    NotifierApplication.onResume(getClass().getSimpleName());
    Translations.setLanguageFromXML();
    showCommunication();
    super.onResume();
    
    intentReceiver = new IntentReceiver<IntentEvents>(this, IntentEvents.class);
    intentReceiver.registerCallbacks(this);
    
    if(alarms.size() == 0)
    {
      long startTime = System.currentTimeMillis();
      long endTime = System.currentTimeMillis();
      long ellapsedTime = endTime - startTime;
      Log.w("AMS_NOTIFIER","load time " + ellapsedTime + "ms");
    
    
      // The placeholder row keeps the list from being empty until real alarms arrive; addAlarm
      // removes it again.
      if(alarms.size() == 0)
      {
        Alarm theNoAlarmAlarm = Alarm.getTheNoAlarmAlarm();
        alarms.add(theNoAlarmAlarm);
      }
    
      newAlarmsReceived();
    }
    // Stops any sound or vibration as soon as the list is on screen.
    shutUp();
    updateMuteMenu();
    // The icon is reset to its waiting state only when start returns true.
    if (alarmsWorker.start()) showCommunication();
  }
  
  private void shutUp()
  {
    NotificationHandler.stopNotificationFeedback(NotifierApplication.getAppContext());
  }
  
  @Override
  public void onPause()
  {
    timerHandler.removeCallbacks(timerRunnable);
    alarmsWorker.forceUpdate();
    NotifierApplication.onPause(getClass().getSimpleName());
    super.onPause();
    
    if(intentReceiver != null)
    {
      intentReceiver.unRegisterCallbacks();
    }
    // Clearing the field makes the null check above skip the unregister on a later pause.
    intentReceiver = null;
  }

  @Override
  protected void onListItemClick(ListView listView, View v, int position, long id)
  {
    super.onListItemClick(listView, v, position, id);
    shutUp();
    selectedAlarm = alarms.get(position);
    context = this;
    
    if(selectedAlarm != null)
    {
      ImageView icon = v.findViewById(R.id.icon);
      AnimationSet iconAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.alarmiconselected);
      AnimationSet rowAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.alarmrowselected);
      icon.startAnimation(iconAnimation);
      v.startAnimation(rowAnimation);
    }

    // Only alarms with status 0 open the dismiss dialog; confirmed ones (status 1) just play the
    // animation.
    if(selectedAlarm != null && selectedAlarm.status == 0)
    {
      launchConfirmActivity(selectedAlarm);
    }
  }
  
  private void launchSystemLinqActivity()
  {
    // The flag is cleared before setResult and finish, so it is already false when result code 4
    // reaches the caller.
    Startup.ExitOnNextActivityResult = false;
    setResult(4);
    Log.d("AMS", "startSystemLinq");
    finish();
  }
  
  private void launchConfirmActivity(Alarm alarm)
  {
    Intent intent = new Intent(context, DismissDialog.class);
    intent.putExtra("device", alarm.device);
    intent.putExtra("datetime", DateTime.getFormatedDateAndTime(this, alarm.eventdatetime));
    intent.putExtra("message", alarm.translatedMessage);
    intent.putExtra("button", AppTranslation.getTranslation(AppTranslation.Key.Dismiss));
    // onActivityResult checks this request code for the dismiss answer.
    startActivityForResult(intent, NotifierApplication.DISMISS_REQ_CODE);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    try
    {
      super.onActivityResult(requestCode, resultCode, intent);
      
      // A null intent skips this branch, so no confirmation is sent unless the dialog returned
      // data with dismiss set to true.
      if(requestCode == NotifierApplication.DISMISS_REQ_CODE && intent != null)
      {
        boolean dismiss = intent.getBooleanExtra("dismiss", false);
        if(dismiss)
        {
          // selectedAlarm is the alarm stored when the row was tapped, which is the one the dialog
          // showed.
          confirmAlarm(selectedAlarm.id);
        }
      }
      else if(requestCode == NotifierApplication.LANGUAGE_REQ_CODE)
      {
        // Translate all messages to chosen language
        for(Alarm alarm : alarms)
        {
          translateAlarm(alarm);
        }
        
        // Replace the no-alarm placeholder so its text is updated
        if((alarms.size() == 1) && (alarms.get(0).isSame(Alarm.getTheNoAlarmAlarm())))
        {
          alarms.clear();
          alarms.add(Alarm.getTheNoAlarmAlarm());
        }
        
        adapter.notifyDataSetChanged();
      }
    }
    catch(Exception e)
    {
      Log.e("VMS", "onActivityResult exception " + e);
    }
  }
  
  private void confirmAlarm(final int confirmId)
  {
    try
    {
      // The server call runs on its own thread because Android forbids network access on the main
      // thread.
      new Thread(
              new Runnable()
              {
              public void run()
              {
                URL confirmAlarmServiceURL = URLBuilderVcAlarm.getConfirmAlarmServiceURL(
                        Settings.getId(), Settings.getSeed(), confirmId);
                ServerResponse response = new ServerResponse(Server.Query(confirmAlarmServiceURL));
                Log.e("AMS_NOTIFIER", "CONFIRM: " + response.response);
                // Force poll thread to notify us of all not dismissed alarms.
                alarmsWorker.forceUpdate();
              }}).start();
    }
    catch(Exception e)
    {
      Log.e("AMS_NOTIFIER", "Exception in confirmAlarm: " + e);
    }
  }

  private void updateMuteMenu()
  {
    if(Settings.getSettingBoolean(Settings.Setting.mute, "false"))
    {
      soundState.setImageResource(R.drawable.noalarms_white);
    }
    else
    {
      soundState.setImageResource(R.drawable.soundon_white);
    }
  }

  private void showCommunication()
  {
    alarmsWorker.requestConnectionStateUpdate();
    connectionState.setImageResource(R.drawable.list_comerror_b);
  }
  
  public void updateConnectionState(boolean active)
  {
    if(active)
    {
      connectionState.setImageResource(R.drawable.list_comerror_w);
    }
    else
    {
      connectionState.setImageResource(R.drawable.list_comerror_r);
    }
  }
  
  private void newAlarmsReceived()
  {
    if(alarms.size() == 0)
    {
      TextView empty = findViewById(android.R.id.empty);
      empty.setText("No messages.\nYou will be notified when an alarm occurs.");
    }
    
    Collections.sort(alarms);
    adapter.notifyDataSetChanged();
  }
  
  private void addAlarm(final Alarm alarm)
  {
    // A single entry with id -1 is treated as the placeholder and dropped before a real alarm is
    // added.
    if(alarms.size() == 1 && alarms.get(0).id == -1)
    {
      alarms.remove(0);
    }

    // An entry with the same id is replaced; the loop breaks right after removing, so iteration
    // never continues over the changed list.
    for(Alarm localAlarm : alarms)
    {
      if(localAlarm.id == alarm.id)
      {
        alarms.remove(localAlarm);
        break;
      }
    }
    
    if(maxAlarmId < alarm.id)
    {
      maxAlarmId = alarm.id;
    }

    // Marks remaining local entries that isSame reports as equal to the incoming alarm as
    // confirmed; it runs before the add, so the new alarm itself is not changed.
    confirmAlarm(alarm);

    // Alarms below UserNotification severity are not kept; they only remove an older entry with
    // the same id.
    if(alarm.severity.ordinal() >= Alarm.EnumSeverity.UserNotification.ordinal())
    {
      translateAlarm(alarm);
      alarms.add(alarm);
    }
  }
  
  private void confirmAlarm(Alarm alarm)
  {
    for(Alarm localAlarm : alarms)
    {
      if(localAlarm.isSame(alarm))
      {
        localAlarm.status = 1;
        localAlarm.confirmed = true;
      }
    }
  }

  private void translateAlarm(Alarm alarm)
  {
    try
    {
      Translations.getAlarmTextList().formatAlarmMessage(alarm);
    }
    catch(Exception ex)
    {
      // Fallback text when formatting throws, e.g. major "Door", minor "Open" and severity Alarm
      // give "Door, Open : Alarm".
      alarm.translatedMessage = alarm.major + ", " + alarm.minor + " : " + alarm.severity;
      Log.e("AMS_NOTIFIER", "Translation failed for " + alarm.toString());
    }
  }
  
  private void cleanupAlarmList()
  {
    if(alarms == null)
    {
      return;
    }
    
    Date now = DateTime.GetActualUTCDate();
    ArrayList<Alarm> itemsToRemove = new ArrayList<Alarm>();
    for(Alarm alarm : alarms)
    {
      // Age in milliseconds of the event, measured against the current UTC time.
      long diff = now.getTime() - alarm.eventdatetime.getTime();
      // Older than 72 hours.
      if(diff > DateTime.MilliSecMaxAlarmAge)
      {
        itemsToRemove.add(alarm);
      }
    }
    
    // Removal happens after the scan, so the list is never changed while it is being iterated.
    for(Alarm alarm : itemsToRemove)
    {
      alarms.remove(alarm);
    }
    
    // Sorting happens before trimming, so the entries that sort last are the ones removed once
    // there are more than Alarm.maxNumberOfAlarms.
    Collections.sort(alarms);
    
    while(alarms.size() > Alarm.maxNumberOfAlarms)
    {
      alarms.remove(alarms.size()-1);
    }
  }
  
  private class AlarmListAdapter extends ArrayAdapter<Alarm>
  {
    
    public AlarmListAdapter(Context context, int textViewResourceId, ArrayList<Alarm> objects)
    {
      super(context, textViewResourceId, objects);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View v = convertView;
      
      // Reads the static list directly; it is the same list the adapter was built over.
      Alarm alarm = alarms.get(position);
      
      if(v == null)
      {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.alarmrow, null);
      }
      
      if(alarm != null)
      {
        TextView device = v.findViewById(R.id.devicetext);
        TextView severity = v.findViewById(R.id.severitytext);
        TextView message = v.findViewById(R.id.messagetext);
        ImageView icon = v.findViewById(R.id.icon);
        
        device.setText(alarm.getDeviceText());
        severity.setText(DateTime.getFormatedDateAndTime(NotificationList.this, alarm.eventdatetime));
        message.setText(alarm.translatedMessage);

        int textColor;
        LinearLayout item = v.findViewById(R.id.alarmlistitembackground);
        // Confirmed alarms (status 1) are drawn in black on the inactive background; all others
        // are white, with the alert gradient only above UserNotification severity.
        if(alarm.status != 1)
        {
          textColor = Color.WHITE;
          
          if(alarm.severity.ordinal() > Alarm.EnumSeverity.UserNotification.ordinal())
          {
            item.setBackgroundResource(R.drawable.alarmbackgroundalertgradient);
          }
          else
          {
            item.setBackgroundResource(R.drawable.alarmbackgroundgradient);
          }
          
          icon.setImageResource(AlarmIcon.getAlarmIcon(alarm, false));
        }
        else
        {
          textColor = Color.BLACK;
          item.setBackgroundResource(R.drawable.alarmbackgroundinactivegradient);
          icon.setImageResource(AlarmIcon.getAlarmIcon(alarm, true));
        }
        
        device.setTextColor(textColor);
        severity.setTextColor(textColor);
        message.setTextColor(textColor);
      }
        
      return v;
    }
  }

  @Override
  public void handleCallBack(IntentEvents name, Bundle extras)
  {
    switch(name)
    {
      case ReceivedNotification:
        Log.v("AMS_NOTIFIER", "ReceivedNotification, force update.");
        showCommunication();
        alarmsWorker.forceUpdate();
        break;
        
      case DownloadedNotifications:
      {
        Log.v("AMS_NOTIFIER", "DownloadedNotifications, update local alarm list.");
        checkNewAlarmQueue();
        break;
      }
      case DeviceLinqMissing:
      {
        Log.v("AMS_NOTIFIER", "DeviceLinqMissing, launchSystemLinqActivity.");
        launchSystemLinqActivity();
        break;        
      }
    }
  }

  private void checkNewAlarmQueue()
  {
    Alarm alarm = null;
    // Drains the worker's queue completely before pruning, so cleanupAlarmList sees every new
    // alarm.
    while ((alarm = alarmsWorker.getNextAlarm()) != null)
    {
      addAlarm(alarm);
    }
    cleanupAlarmList();


    Boolean connected = alarmsWorker.getConnectionState();
    // A null state leaves the icon as it was and only logs.
    if (connected != null) {
      // Show communication as down while in error mode, from tap 6 on.
      updateConnectionState(connectionClickCounter < 6 && connected);
      Log.i("AMS_NOTIFIER", "Connection state " + connected);
    } else {
      Log.e("AMS_NOTIFIER", "Got NULL Connection state");
    }
    // Redraws once after all additions and removals, not once per alarm.
    adapter.notifyDataSetChanged();
  }


}
