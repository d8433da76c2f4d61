// Stand-in for the uni-app runtime (a host program no registry serves): the page instance a
// module runs in, which gives the module the Android context.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
