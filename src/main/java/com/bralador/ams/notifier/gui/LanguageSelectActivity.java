/*
 * Lets the user pick the app language from a list. On resume it registers for intent events, calls
 * LanguageHelper.updateTranslationResources and shows a progress bar. When
 * LanguageResourceDefinitionsLoaded arrives, init sorts the language codes, finds the current one
 * and fills the list with each language's translated name. A tap highlights the row, locks the
 * list and calls LanguageHelper.changeLanguage, and the later LanguageLoaded event closes the
 * activity. The static arrays and selectedIndex are shared by position with the inner adapter.
 */
package com.bralador.ams.notifier.gui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.settings.LanguageHelper;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.translation.AppTranslation;
import com.bralador.android.messaging.CallBackHandler;
import com.bralador.android.messaging.IntentReceiver;

import java.util.ArrayList;
import java.util.Arrays;

public class LanguageSelectActivity extends ListActivity implements CallBackHandler<IntentEvents>
{
  /**
   * Created in onCreate, registered in onResume and unregistered in onPause, so callbacks arrive
   * only while the activity is in the foreground.
   */
  private IntentReceiver<IntentEvents> receiver;
  
  private ListView listView;
  private LanguageListAdapter adapter;
  /**
   * True from a tap until the next onResume; while set, further taps are ignored so only one
   * language change is pending at a time.
   */
  private boolean isSaving = false;
  /**
   * Row view last highlighted by updateSelected(true, ...); a tap uses it to clear the old
   * highlight before marking the new row.
   */
  private View selectedView;
  
  private ProgressBar progressBar;
  private TextView empty;
  private TextView versionText;
  
  /**
   * Parallel lists: nativeLanguages.get(i) is the display name for availableLanguages[i], and both
   * follow the sorted order used as list positions.
   */
  private static String[] availableLanguages;
  private static ArrayList<String> nativeLanguages;
  /**
   * Stays -1 until a language matches the current setting. Each init starts again from -1.
   */
  private static int selectedIndex = -1;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.languageselectactivity);
    
    listView = findViewById(android.R.id.list);
    progressBar = findViewById(R.id.progressbar_languagesave);
    empty = findViewById(android.R.id.empty);
    empty.setText(AppTranslation.getTranslation(AppTranslation.Key.CommunicatingWithServer) + "\n" +
        AppTranslation.getTranslation(AppTranslation.Key.DownloadingLanguageTexts));
    
    versionText = findViewById(R.id.versionText);
    versionText.setText(NotifierApplication.getVersionName());
    
    receiver = new IntentReceiver<IntentEvents>(this, IntentEvents.class);
  }
  
  private void init()
  {
    availableLanguages = LanguageHelper.getAvailableLanguages();
    // Sorting happens before the loop, so selectedIndex and the adapter positions all refer to the
    // sorted order.
    Arrays.sort(availableLanguages);
    
    String currentLanguage = Settings.getLanguage();
    // A missing setting becomes an empty string, so equals below is never called on null.
    currentLanguage = currentLanguage != null ? currentLanguage : "";
    
    nativeLanguages = new ArrayList<String>();
    selectedIndex = -1;
    for(int i = 0; i < availableLanguages.length; ++i)
    {
      if(currentLanguage.equals(availableLanguages[i]))
      {
        selectedIndex = i;
      }
      
      // Each code is passed as both arguments of getTranslation, and the result is what the row
      // shows on its first line.
      String nativeLang = AppTranslation.getTranslation(availableLanguages[i], availableLanguages[i]);
      nativeLanguages.add(nativeLang);
    }
    
    adapter = new LanguageListAdapter(this, R.layout.languagerow, nativeLanguages);
    setListAdapter(adapter);
    
    // The bar shown by onResume stays visible until the list has been filled here.
    progressBar.setVisibility(LinearLayout.INVISIBLE);
  }
  
  @Override
  protected void onResume() 
  {
    NotifierApplication.onResume(getClass().getSimpleName());
    
    receiver.registerCallbacks(this);
    // Resetting here re-enables taps after returning from a save.
    isSaving = false;
    listView.setEnabled(true);
    LanguageHelper.updateTranslationResources();
    progressBar.setVisibility(LinearLayout.VISIBLE);
    super.onResume();
  }

  @Override
  protected void onPause() 
  {
    NotifierApplication.onPause(getClass().getSimpleName());
    receiver.unRegisterCallbacks();
    super.onPause();
  }
  
  @Override
  protected void onListItemClick(ListView listView, View v, int position, long id)
  {
    // Taps during a pending save are dropped, so a second changeLanguage call is never started.
    if(isSaving)
    {
      return;
    }
    super.onListItemClick(listView, v, position, id);
    selectedIndex = position;
    
    if(selectedView != null)
    {
      adapter.updateSelected(false, selectedView);
    }
    if(selectedIndex != -1)
    {
      adapter.updateSelected(true, v);
    }
    
    SaveLanguage();
  }
  
  private void SaveLanguage()
  {
    isSaving = true;
    listView.setEnabled(false);
    progressBar.setVisibility(LinearLayout.VISIBLE);
    // selectedIndex was just set from the tapped position, so it indexes the sorted
    // availableLanguages.
    LanguageHelper.changeLanguage(availableLanguages[selectedIndex]);
  }

  @Override
  public void handleCallBack(IntentEvents name, Bundle extras)
  {
    switch(name)
    {
      // The change requested in SaveLanguage is done, so the activity closes.
      case LanguageLoaded:
        this.finish();
        break;
        
      // Rebuilds the list and hides the progress bar.
      case LanguageResourceDefinitionsLoaded:
        init();
        break;
    }
  }
  
  private class LanguageListAdapter extends ArrayAdapter<String>
  {
    public LanguageListAdapter(Context context, int textViewResourceId, ArrayList<String> objects)
    {
      super(context, textViewResourceId, objects);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      return updateRowView(convertView, position);
    }
    
    public View updateRowView(View convertView, int position)
    {
      View v = convertView;
      
      if(v == null)
      {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.languagerow, null);
      }
      
      TextView nativeLangView = v.findViewById(R.id.languagenative);
      TextView englishLangView = v.findViewById(R.id.languageenglish);
      
      // Positions beyond availableLanguages show a placeholder, e.g. position 5 shows "@5" on both
      // lines.
      String nativeLang = "@"+position;
      String englishLang = "@"+position;
      
      if(position < availableLanguages.length)
      {
        nativeLang = nativeLanguages.get(position);
        englishLang = availableLanguages[position];
      }
      
      nativeLangView.setText(nativeLang);
      
      // The second line is filled only when the code differs from the native name; otherwise it is
      // cleared, because recycled rows may still hold text.
      if(!englishLang.equals(nativeLang))
      {
        englishLangView.setText(englishLang);
      }
      else
      {
        englishLangView.setText("");
      }
      
      // Both branches set the background, so a recycled row never keeps the highlight of the
      // position it showed before.
      if(selectedIndex == position)
      {
        updateSelected(true, v);
      }
      else
      {
        updateSelected(false, v);
      }
      
      return v;
    }
    
    public void updateSelected(boolean selected, View v)
    {
      LinearLayout wallPaper = v.findViewById(R.id.languageselectbackground);

      if(selected)
      {
        // Remembering the view lets onListItemClick clear this highlight when another row is
        // tapped.
        selectedView = v;
        wallPaper.setBackgroundResource(R.drawable.redgradient);
      }
      else
      {
        wallPaper.setBackgroundResource(R.drawable.greysolidborder);
      }
    }
  }
}
