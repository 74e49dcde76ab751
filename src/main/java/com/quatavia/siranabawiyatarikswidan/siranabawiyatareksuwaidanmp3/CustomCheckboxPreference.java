/*
 * A checkbox preference whose title may wrap over several lines; each constructor passes straight
 * through to CheckBoxPreference, and only binding differs.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Customized CheckBoxPreferences which are multi-line Preferences with checkboxes
 * <p>
 * Provides custom look to the preference
 */
public class CustomCheckboxPreference
  extends
    CheckBoxPreference
{

  public CustomCheckboxPreference(Context context)
    { super(context); }

  public CustomCheckboxPreference(Context context,AttributeSet attrs)
    { super(context,attrs); }

  public CustomCheckboxPreference(Context context,AttributeSet attrs,int defStyle)
    { super(context,attrs,defStyle); }

  public CustomCheckboxPreference(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes)
    { super(context,attrs,defStyleAttr,defStyleRes); }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder)
  {
    // The default binding runs first, so the single-line change below applies to the title view it
    // has filled in.
    super.onBindViewHolder(holder);
    TextView titleView=(TextView)holder.findViewById(android.R.id.title);
    // A layout without the standard title id is left as bound.
    if(titleView!=null)
      titleView.setSingleLine(false);
  }
}
