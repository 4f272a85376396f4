// Stand-in for MaterialMenuIcon (com.balysv.materialmenu, not served), written from its callers.
// Puts a MaterialMenuDrawable on the activity's action bar as its home icon.
package com.balysv.materialmenu;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * Wraps a MaterialMenuDrawable set as the action bar icon; onSaveInstanceState saves its icon
 * state by name, and syncState restores it, BURGER when the key is missing.
 */
public class MaterialMenuIcon {
    private static final String STATE_KEY = "material_menu_icon_state";

    private final MaterialMenuDrawable drawable;

    public MaterialMenuIcon(Activity activity, int color, MaterialMenuDrawable.Stroke stroke) {
        drawable = new MaterialMenuDrawable(activity, color, stroke);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(drawable);
        }
    }

    public void setTransformationOffset(MaterialMenuDrawable.AnimationState animationState, float value) {
        drawable.setTransformationOffset(animationState, value);
    }

    public void setState(MaterialMenuDrawable.IconState state) {
        drawable.setIconState(state);
    }

    public void syncState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(STATE_KEY);
            setState(name != null ? MaterialMenuDrawable.IconState.valueOf(name) : MaterialMenuDrawable.IconState.BURGER);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_KEY, drawable.getIconState().name());
    }
}
