// Stand-in for the uni-app runtime (a host program no registry serves): the base class of a
// plugin module. The runtime creates the module and hands it its instance; only the field that
// HearingModule reads is here.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
