package com.fennorex.aghanimihjdi201;

import android.widget.AdapterView;

/** <p><code>ActionBarListActivity</code> is a subclass of <code>AndromoActivity</code>
 *  that implements <code>AdapterView.OnItemClickListener</code>.
 */
public abstract class ActionBarListActivity extends AndromoActivity implements
		AdapterView.OnItemClickListener {

}
