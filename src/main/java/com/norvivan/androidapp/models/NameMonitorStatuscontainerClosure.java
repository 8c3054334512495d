/*
 * Comparator declared over name-monitor qualification objects; its compare method reads the left
 * object's status.
 */
package com.norvivan.androidapp.models;

import java.util.Comparator;

class NameMonitorStatuscontainerClosure implements Comparator<NameMonitor.Statuscontainer.Qualificationobject> {
    @Override
    public final int compare(NameMonitor.Statuscontainer.Qualificationobject lhs, NameMonitor.Statuscontainer.Qualificationobject rhs) {
        int status = lhs.status;
        throw null;
    }
}
