// IMyAidlInterface.aidl
package com.selbeto.plugin.toolstext;

// Calls another app makes on PluginService once it has bound it.
interface IMyAidlInterface {
    String callString(String actionName, int actionID, String text);

    boolean callVoid(String actionName, int actionID, String text);
}
