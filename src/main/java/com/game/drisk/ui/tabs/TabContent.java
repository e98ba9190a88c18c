/*
 * Base for each tab's content. Subclasses must fill the shared frame, refresh after a load and
 * handle select, button and refresh clicks; back-key handling and the lifecycle and state hooks do
 * nothing by default.
 */
package com.game.drisk.ui.tabs;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public abstract class TabContent {
    public boolean backKey() {
        return false;
    }

    public abstract void fillView(FrameLayout contentFrame);

    public abstract void doneLoading();

    public abstract void launchSelect(View view);

    public abstract void launchButton(View view);

    public abstract void launchRefresh(View view);

    public void onPause() {
    }

    public void onRestore(Bundle bundle) {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle bundle) {
    }
}
