/*
 * Plain holder of display options for one widget rendering: the target surface as one of the three
 * TARGET constants, the widget id, a minimum height in dp and click handling.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.content.Intent;
import android.view.View;

public class Options {

    public static final int TARGET_HOME_SCREEN = 0;
    public static final int TARGET_LOCK_SCREEN = 1;
    public static final int TARGET_DAYDREAM = 2;
    
    public int     target;                 /*  HOME_SCREEN, LOCK_SCREEN, DAYDREAM. */
    
    public int appWidgetId = 0;            /* associated AppWidgetID */ 
    public int minHeightDp;
    public boolean newTaskOnClick;         /* Does click intent need FLAG_ACTIVITY_NEW_TASK? */
    public View.OnClickListener onClickListener;
    public Intent  clickIntentTemplate;
}
