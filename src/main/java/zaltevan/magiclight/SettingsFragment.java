/*
 * Settings screen with a language spinner and an analytics checkbox, both backed by shared
 * preferences through App.adManager. setupViews loads the stored values into the widgets before
 * registering listeners. onItemSelected stores a new language code and rebuilds the fragment, and
 * onCheckedChanged stores the analytics flag. The language field mirrors the stored code, so
 * choosing the entry that is already active does nothing and doesn't reload the screen.
 */
package zaltevan.magiclight;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    MainScreenActivity activity;
    private View rootView;
    /**
     * Holds the stored language code ("no", "en" or "ar" in the spinner mapping) and is compared
     * in onItemSelected to skip needless writes.
     */
    private String language = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.adManager.applyLanguage();
        rootView = inflater.inflate(R.layout.settings_fragment, container,false);
        setupViews();
        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        // The language is applied before super.onCreate, and again in onCreateView.
        App.adManager.applyLanguage();

        super.onCreate(savedInstanceState);
    }
    protected void setupViews() {
        activity = (MainScreenActivity) getActivity();
        Spinner sp = (Spinner) rootView.findViewById(R.id.slanguages);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.languages,R.layout.spinner_item);
        sp.setAdapter(adapter);
        // With nothing stored the code is "no", which maps to spinner position 0.
        language = App.adManager.preferences.getString(getString(R.string.spInterfaceLangauge),"no");
        sp.setId(6666);
        // Codes map to positions 0, 1 and 2; any other stored code leaves the spinner at its
        // default selection.
        if (language.equals("no")) {
            sp.setSelection(0);
        } else if (language.equals("en")) {
            sp.setSelection(1);
        } else if (language.equals("ar")) {
            sp.setSelection(2);
        }
        // The listener is attached after the selection is set, and since language already matches
        // that entry, the spinner's first selection callback returns without reloading.
        sp.setOnItemSelectedListener(this);
        CheckBox ga=(CheckBox)rootView.findViewById(R.id.cbAnalytics);
        // The box is checked only when the stored flag is true, with true as the default;
        // otherwise it keeps its state from the layout.
        if(App.adManager.preferences.getBoolean(getString(R.string.spSendAnalytics),true)){
            ga.setChecked(true);
        }
        ga.setOnCheckedChangeListener(this);

    }
        @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()){
                // The disable event is sent before the flag is stored and the enable event after
                // it, so in both cases the event goes out while the stored flag reads true.
                case R.id.cbAnalytics:if(!isChecked){
                    App.adManager.trackEvent("user","Settings","Analytics - Disabled");
                }
                App.adManager.editor.putBoolean(getString(R.string.spSendAnalytics),isChecked).commit();
                if(isChecked){
                    App.adManager.trackEvent("user","Settings","Analytics - Enabled");
                }
                break;
            }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        try{
            ((TextView)parent.getChildAt(0)).setTextColor(Color.BLUE);
        }catch (Exception e){
            App.adManager.trackEvent("ex","Settings","item selected 107="+e.toString());
        }
        // Positions 0 to 2 store "no", "en" or "ar"; choosing the active code returns early, and
        // any other position skips the write but still reloads.
        switch (position) {
            case 0:
                if (language.equals("no")) {
                    return;
                }
                App.adManager.editor.putString(getString(R.string.spInterfaceLangauge), "no").commit();
                language = "no";
                break;
            case 1:
                if (language.equals("en")) {
                    return;
                }
                App.adManager.editor.putString(getString(R.string.spInterfaceLangauge), "en").commit();
                language = "en";
                break;
            case 2:
                if (language.equals("ar")) {
                    return;
                }
                App.adManager.editor.putString(getString(R.string.spInterfaceLangauge), "ar").commit();
                language = "ar";
                break;
            default:
                break;
        }
        // reload the screen so the new language takes effect
        App.adManager.applyLanguage();
        // The back stack is popped before a new SettingsFragment is shown, so the screen is
        // rebuilt with the freshly applied language.
        activity.getSupportFragmentManager().popBackStack();
        activity.showFragment(new SettingsFragment(),true,true);
    }
}
