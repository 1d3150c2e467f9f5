package com.fennorex.aghanimihjdi201;

import android.widget.AdapterView;

/** <p><code>ActionBarListDashboardActivity</code> is a subclass of <code>DashboardActivity</code>
 *  that implements <code>AdapterView.OnItemClickListener</code>.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity
implements AdapterView.OnItemClickListener {
}
