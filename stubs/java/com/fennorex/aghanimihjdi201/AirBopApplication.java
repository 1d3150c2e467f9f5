package com.fennorex.aghanimihjdi201;

import android.app.Application;

/** <p>Stand-in for the push-messaging service's Application base class: it registers with no
 *  messaging service and receives no messages.
 */
public class AirBopApplication extends Application {
}
